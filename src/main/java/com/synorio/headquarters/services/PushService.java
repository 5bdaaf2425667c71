/*
 * Keeps one websocket open to Config.wsUrl for the registered user, carries chat traffic both
 * ways, and turns events nobody is viewing into a status-bar notification. A client binds with a
 * ResultReceiver and the ids of the conversation it shows, then sends outgoing messages through
 * the Messenger, whose handler wraps each one in a websocket envelope and writes it as JSON.
 * Incoming frames are dispatched by their type field. Frames for the bound conversation go back
 * through the ResultReceiver under the same integer codes. Unmatched private chats and unread
 * counts feed loadUnread, which fetches recent notifications and passes them to showNotification.
 * The background and main-thread hops happen only when calls go through the PushService_ subclass,
 * which is the class that is started, bound and rescheduled.
 */
package com.synorio.headquarters.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.synorio.headquarters.ProfileActivity;
import com.synorio.headquarters.ProfileActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.Config;
import com.synorio.headquarters.data.models.BattleMessageVO;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.ClanMessageVO;
import com.synorio.headquarters.data.models.GroupMessageVO;
import com.synorio.headquarters.data.models.NotificationVO;
import com.synorio.headquarters.data.models.ws.ReadMessageContentVO;
import com.synorio.headquarters.data.models.ws.WebsocketBattleMessage;
import com.synorio.headquarters.data.models.ws.WebsocketChatMessage;
import com.synorio.headquarters.data.models.ws.WebsocketClanMessage;
import com.synorio.headquarters.data.models.ws.WebsocketGroupMessage;
import com.synorio.headquarters.data.models.ws.WebsocketMessage;
import com.synorio.headquarters.data.models.ws.WebsocketReadMessage;
import com.synorio.headquarters.data.models.ws.WebsocketUnreadMessage;
import com.synorio.headquarters.utils.PersistentCookieManager;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;
import org.apache.http.message.BasicNameValuePair;

import retrofit.RetrofitError;

@EService
public class PushService extends Service implements WebSocket.ConnectionHandler {

    /**
     * One fixed notification id, so each new notification replaces the previous one and cancelling
     * this id clears it.
     */
    public static final int NOTIFICATION_EX = 16627;

    public static long lastUpdate = 0;

    /**
     * Codes shared by both directions: the Messenger handler reads them as msg.what for outgoing
     * requests, and sendChatBroadcast uses them as result codes for incoming events.
     */
    public static final int CHAT = 1;
    public static final int READ_CHAT = 2;
    public static final int BATTLE_CHAT = 3;
    public static final int GROUP_CHAT = 4;
    public static final int CLAN_CHAT = 5;

    /**
     * Constant names must match the websocket type strings exactly, because onTextMessage resolves
     * them with valueOf; an unknown type throws and the frame is dropped in its catch.
     */
    public enum PushEvent {
        chat, battle_chat, group_chat, clan_chat, read_chat, unread
    }

    /**
     * Created once per service instance and reused; later initSocket calls reopen this object
     * instead of making a new one.
     */
    WebSocketConnection socket;
    int userId;

    /**
     * Ids of the conversation shown by the bound client, copied from the bind intent and set to -1
     * when an extra is absent; they decide which incoming frames are forwarded.
     */
    private long battleId;
    private long groupId;
    private long clanId;
    private int friendId;

    /**
     * True from onBind until onUnbind; chat, battle, group and clan frames reach the client only
     * while it holds.
     */
    private Boolean mBounded = false;
    ResultReceiver resultReceiver;

    /**
     * Binder handed to clients; its handler turns their Message requests into websocket sends.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind overwrites the receiver and the conversation ids, so the most recent bind
        // decides which frames are forwarded.
        mBounded = true;
        resultReceiver = intent.getParcelableExtra("receiver");
        friendId = intent.getIntExtra("friendId", -1);
        battleId = intent.getLongExtra("battleId", -1);
        groupId = intent.getLongExtra("groupId", -1);
        clanId = intent.getLongExtra("clanId", -1);
        return mMessenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBounded = false;
        resultReceiver = null;
        // Schedules a restart about 100 ms from now, waking the device if needed, before stopping.
        // onDestroy closes the socket, and the fresh onStartCommand reconnects with no client
        // bound.
        Intent intent_service = new Intent(getApplicationContext(), PushService_.class);
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent_service, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, pintent);
        stopSelf();
        return super.onUnbind(intent);
    }

    private void sendChatBroadcast(int code, Bundle b) {
        // Requires a bound client, because onUnbind sets resultReceiver to null.
        resultReceiver.send(code, b);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        // Closes the socket and removes the notification on every stop, including the stop
        // performed in onUnbind.
        if (socket != null && socket.isConnected()) {
            socket.disconnect();
        }
        Log.d("CHAT SERVICE", "GOODBAY");
        if (notificationManager != null)
            notificationManager.cancel(NOTIFICATION_EX);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Runs on every start: from the network receiver, from the unbind alarm and from a sticky
        // restart. A user id of zero or less means nobody is registered, so the service stops
        // instead of connecting.
        userId = REGISTERUSER.getInstance(getApplicationContext()).getUserId();
        if (userId > 0) {
            initSocket();
        } else {
            stopSelf();
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // START_STICKY asks the system to recreate the service after it is killed, which opens the
        // socket again.
        return START_STICKY;
    }

    void initSocket() {
        try {

            if (socket == null) {
                socket = new WebSocketConnection();

                CookieManager cm = new PersistentCookieManager(getApplicationContext());
                String cookieHeader;

                // The stored session cookies go out as one Cookie header; for example, stored
                // cookies a=1 and b=2 produce the header "a=1; b=2; ".
                List<String> cookies = cm.get(URI.create(Config.wsUrl), null).get("Cookie");

                cookieHeader = "";
                for (String c : cookies) {
                    cookieHeader += c + "; ";
                }
                List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
                headers.add(new BasicNameValuePair("Cookie", cookieHeader));

                Log.d("Cookie", cookies.size() + " cookies sent with the socket");
                if (!socket.isConnected()) {
                    socket.connect(Config.wsUrl, null, this, new WebSocketOptions(), headers);
                }
            } else {
                // An existing connection object is reopened in place rather than replaced.
                socket.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            socket = null; // the next start makes a new one
        }
    }

    @Background
    void loadUnread(int count, NotificationVO ntf) {
        NotificationVO[] notifications;
        try {
            notifications = UApplication.apiClient.getNotifications(0, 6);
            showNotification(count, ntf, notifications);
        } catch (RetrofitError e) {
            showNotification(count, ntf, new NotificationVO[]{ntf});
        }
    }

    /**
     * Static, so it is shared across service instances. It is set in onStartCommand and fetched
     * lazily wherever it is used, in case it is still null.
     */
    private static NotificationManager notificationManager;

    @UiThread
    public void showNotification(int count, NotificationVO ntf, NotificationVO[] ntfns) {
        // Builds one inbox-style notification: the title carries the count ("Новых уведомлений"
        // means new notifications), the collapsed text is ntf, and each entry of ntfns adds one
        // expanded line. create_date is in seconds, so 90 becomes 90000 ms for setWhen.
        if (notificationManager == null)
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Новых уведомлений " + count)
                .setContentText(ntf.text)
                .setWhen(ntf.create_date * 1000L);


        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle("Новых уведомлений " + count);

        for (int i = 0; i < ntfns.length; i++) {
            inboxStyle.addLine(ntfns[i].text);
        }

        mBuilder.setStyle(inboxStyle);

        // Tapping the notification opens the profile screen on its notifications tab.
        Intent notificationIntent = new Intent(getApplicationContext(), ProfileActivity_.class).putExtra("extraTab", ProfileActivity.Tabs.notifications);

        // The stack builder object will contain an artificial back stack for the started Activity.
        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ProfileActivity_.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
        // are refreshed each time.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        // Waits 500 ms, then vibrates for 400 ms.
        mBuilder.setVibrate(new long[]{500, 400});
        notificationManager.notify(NOTIFICATION_EX, mBuilder.build());
    }

    /**
     * The frame is written only while the socket is connected; otherwise the message is dropped
     * with no retry. The send methods below follow the same pattern, each with its own envelope
     * type.
     */
    public void sendMessage(ChatMessageVO m) {
        WebsocketChatMessage chm = new WebsocketChatMessage();
        chm.content = m;
        if (socket != null && socket.isConnected()) {
            socket.sendTextMessage(UApplication.gson.toJson(chm));
        }
    }

    public void sendBattleMessage(BattleMessageVO m) {
        WebsocketBattleMessage chm = new WebsocketBattleMessage();
        chm.content = m;
        if (socket != null && socket.isConnected()) {
            socket.sendTextMessage(UApplication.gson.toJson(chm));
        }
    }

    public void sendGroupMessage(GroupMessageVO m) {
        WebsocketGroupMessage chm = new WebsocketGroupMessage();
        chm.content = m;
        if (socket != null && socket.isConnected()) {
            socket.sendTextMessage(UApplication.gson.toJson(chm));
        }
    }

    public void sendClanMessage(ClanMessageVO m) {
        WebsocketClanMessage chm = new WebsocketClanMessage();
        chm.content = m;
        if (socket != null && socket.isConnected()) {
            socket.sendTextMessage(UApplication.gson.toJson(chm));
        }
    }

    /**
     * Sends a read receipt made of the message id and sid that the handler took from the client's
     * Bundle.
     */
    public void readMessage(ReadMessageContentVO m) {
        WebsocketReadMessage chm = new WebsocketReadMessage();
        chm.content = m;
        if (socket != null && socket.isConnected()) {
            socket.sendTextMessage(UApplication.gson.toJson(chm));
        }
    }

    /**
     * Created while the service is constructed, so it runs on that thread's Looper, the main
     * thread, and every send starts from there.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Bundle keys must match what clients put: "message" for chat payloads, "mid" and
            // "sid" for read receipts.
            switch (msg.what) {
                case CHAT:
                    PushService.this.sendMessage((ChatMessageVO) msg.getData().getSerializable("message"));
                    break;
                case READ_CHAT:
                    ReadMessageContentVO content = new ReadMessageContentVO();
                    content.mid = msg.getData().getLong("mid");
                    content.sid = msg.getData().getInt("sid");
                    readMessage(content);
                    break;
                case BATTLE_CHAT:
                    sendBattleMessage((BattleMessageVO) msg.getData().getSerializable("message"));
                    break;
                case GROUP_CHAT:
                    sendGroupMessage((GroupMessageVO) msg.getData().getSerializable("message"));
                    break;
                case CLAN_CHAT:
                    sendClanMessage((ClanMessageVO) msg.getData().getSerializable("message"));
                    break;
                default:
                    // Unknown codes go to the base Handler, which does nothing with them.
                    super.handleMessage(msg);
            }
        }
    }

    // WEBSOCKET LISTENER

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose(int i, String s) {
        // Reconnects whenever the connection closes while a network is up. With no network the
        // socket stays closed until NetworkConnectionReceiver starts the service again.
        if (UApplication.isConnectionAvailable())
            initSocket();
    }

    @Override
    public void onTextMessage(String s) {
        try {
            // Each frame is parsed twice: first as the generic envelope to read its type, then as
            // the concrete class for that type.
            WebsocketMessage message = UApplication.gson.fromJson(s, WebsocketMessage.class);
            PushEvent event = PushEvent.valueOf(message.type);
            Bundle b = new Bundle();
            switch (event) {
                case chat:
                    WebsocketChatMessage chm = UApplication.gson.fromJson(s, WebsocketChatMessage.class);
                    // A private message goes to the client only when a client is bound and the
                    // friend it shows is the sender or the recipient; otherwise it becomes a
                    // notification with a count of 1.
                    if (mBounded && (friendId == chm.content.sid || friendId == chm.content.rid)) {
                        b.putSerializable("message", chm.content);
                        sendChatBroadcast(CHAT, b);
                    } else {
                        NotificationVO n = new NotificationVO();
                        n.type = NotificationVO.Type.chat;
                        n.text = chm.content.text;
                        n.user = chm.content.user;
                        n.create_date = chm.content.create_date;
                        loadUnread(1, n);
                    }
                    break;
                case battle_chat:
                    WebsocketBattleMessage bm = UApplication.gson.fromJson(s, WebsocketBattleMessage.class);
                    // Battle, group and clan frames are forwarded only to a bound client viewing
                    // that room; otherwise they are dropped with no notification.
                    if (mBounded && battleId == bm.content.battle_id) {
                        b.putSerializable("message", bm.content);
                        sendChatBroadcast(BATTLE_CHAT, b);
                    }
                    break;
                case group_chat:
                    WebsocketGroupMessage gm = UApplication.gson.fromJson(s, WebsocketGroupMessage.class);
                    if (mBounded && groupId == gm.content.group_id) {
                        b.putSerializable("message", gm.content);
                        sendChatBroadcast(GROUP_CHAT, b);
                    }
                    break;
                case clan_chat:
                    WebsocketClanMessage cm = UApplication.gson.fromJson(s, WebsocketClanMessage.class);
                    if (mBounded && clanId == cm.content.clan_id) {
                        b.putSerializable("message", cm.content);
                        sendChatBroadcast(CLAN_CHAT, b);
                    }
                    break;
                case read_chat:
                    WebsocketReadMessage chr = UApplication.gson.fromJson(s, WebsocketReadMessage.class);
                    // Only the message id is passed on; a receipt applies when its sid equals the
                    // stored friendId.
                    if (friendId == chr.content.sid) {
                        b.putLong("mid", chr.content.mid);
                        sendChatBroadcast(READ_CHAT, b);
                    }
                    break;
                case unread:
                    WebsocketUnreadMessage chu = UApplication.gson.fromJson(s, WebsocketUnreadMessage.class);
                    // A positive unread count refreshes the notification; a count of zero or less
                    // means everything was read, so the notification is removed.
                    if (chu.content.count > 0) {
                        loadUnread(chu.content.count, chu.content.message);
                    } else {
                        if (notificationManager == null)
                            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(NOTIFICATION_EX);
                    }
                    break;
                default:
            }

        } catch (Exception e) {
            // Any parse failure, unknown type or missing field ends here, and the frame is
            // ignored.
            e.printStackTrace();
        }
    }

    /**
     * Raw and binary frames are ignored; events arrive only as text frames.
     */
    @Override
    public void onRawTextMessage(byte[] bytes) {

    }

    @Override
    public void onBinaryMessage(byte[] bytes) {

    }
}
