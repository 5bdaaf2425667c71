/*
 * Tests PushService_, which keeps the socket, and holds helpers that the chat tests share. Peer is
 * a second person outside the app with its own cookie, REST calls and WebSocket, and it records
 * every frame it receives. startPush plays the host: it waits for the service start the app
 * requested at sign-in, builds the service from that Intent and hands its binder to later binds.
 * The AndroidBinds shadow gives each ServiceConnection one onServiceConnected, as Android does,
 * and bindPush feeds a screen's bind Intent to onBind. The tests cover notifications for unread
 * chat, restart after unbind and connectivity changes, and routing each socket event to the bound
 * screen by its ids.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synorio.headquarters.data.Config;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.services.PushService;
import com.synorio.headquarters.services.PushService_;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import com.synorio.headquarters.data.models.UserVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.net.CookieHandler;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The push service; and the host's part and a second person for the chat tests. */
public class PushServiceTest extends AppTestBase {

    @Test
    public void aChatMessageOutsideTheChatIsNotifiedUntilRead() throws Exception {
        BattlesListActivity_ start = signIn("Tanker_One");
        // startPush waits for the service start that signIn requested, so it must follow signIn.
        startPush();
        Peer zlata = Peer.signIn("Zlata");
        int me = REGISTERUSER.getInstance(start).getUserId();
        // the socket went up with the session cookie: the server knows who is online
        idleUntil(() -> zlata.call("GET", "/user/" + me, null).contains("\"is_online\":1"));
        String session = Peer.app().cookie;
        // No Cookie log entry may contain the session value.
        assertTrue(ShadowLog.getLogsForTag("Cookie").stream().noneMatch(l -> l.msg.contains(session))); // not in the system log

        zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"hello\"}");
        NotificationManager nm = (NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(nm).getNotification(PushService.NOTIFICATION_EX) != null);
        Notification n = shadowOf(nm).getNotification(PushService.NOTIFICATION_EX);
        // The first of the notification's text lines holds the message.
        assertEquals("hello", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        // The last saved Intent is the screen the tap shows on top.
        Intent[] tapped = shadowOf(n.contentIntent).getSavedIntents();
        ProfileActivity_ profile = launch(tapped[tapped.length - 1]);
        assertEquals(ProfileActivity.Tabs.notifications, profile.getSupportActionBar().getSelectedTab().getTag());
        ListView list = (ListView) profile.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.content_list);
        idleUntil(() -> list.getChildCount() == 1);
        // Tapping the row reads it; with no unread left the service cancels the notification.
        list.performItemClick(list.getChildAt(0), 0, 0); // read: no unread left
        idleUntil(() -> shadowOf(nm).getNotification(PushService.NOTIFICATION_EX) == null);
    }

    @Test
    public void restartAfterUnbindAndStartStopOnConnectivity() throws Exception {
        BattlesListActivity_ start = signIn("Tanker_One");
        PushService_ push = startPush();
        // Unbinding schedules an alarm that restarts the service, and the service stops itself.
        push.onUnbind(new Intent(start, PushService_.class));
        AlarmManager alarms = (AlarmManager) start.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PushService_.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf(push).isStoppedBySelf());

        Application app = start.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the recorded starts means the start checked next comes from the broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(PushService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With no active network, the next connectivity broadcast stops the service instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void eachEventReachesTheScreenItIsFor() {
        // Created without a start command.
        PushService_ s = Robolectric.buildService(PushService_.class).create().get();
        List<String> got = new ArrayList<>();
        ResultReceiver screen = new ResultReceiver(null) {
            protected void onReceiveResult(int code, Bundle b) {
                got.add(code + ":" + (b.containsKey("mid") ? b.getLong("mid") : ((ChatMessageVO) b.getSerializable("message")).text));
            }
        };
        // The bind sets which events reach the receiver: friend 7 and battle 3.
        s.onBind(new Intent().putExtra("receiver", screen).putExtra("friendId", 7).putExtra("battleId", 3L));
        // Traced: b3 matches battle 3 and gives code 3; b4 is another battle and g3 a group not
        // bound, so both are dropped; chat is passed on with code 1 when 7 is either sender or
        // receiver; read_chat from 7 gives code 2 with its mid, and from 8 is dropped.
        s.onTextMessage(ev("battle_chat", "\"battle_id\":3,\"text\":\"b3\""));
        s.onTextMessage(ev("battle_chat", "\"battle_id\":4,\"text\":\"b4\""));
        s.onTextMessage(ev("group_chat", "\"group_id\":3,\"text\":\"g3\""));
        s.onTextMessage(ev("chat", "\"sid\":7,\"rid\":1,\"text\":\"from\""));
        s.onTextMessage(ev("chat", "\"sid\":1,\"rid\":7,\"text\":\"to\""));
        s.onTextMessage(ev("read_chat", "\"sid\":7,\"mid\":42"));
        s.onTextMessage(ev("read_chat", "\"sid\":8,\"mid\":43"));
        assertEquals(List.of("3:b3", "1:from", "1:to", "2:42"), got);
        // A new bind replaces the filters: group 3 now passes with code 4, and only clan 501
        // passes with CLAN_CHAT.
        s.onBind(new Intent().putExtra("receiver", screen).putExtra("groupId", 3L));
        s.onTextMessage(ev("group_chat", "\"group_id\":3,\"text\":\"g3\""));
        s.onBind(new Intent().putExtra("receiver", screen).putExtra("clanId", 501L));
        s.onTextMessage(ev("clan_chat", "\"clan_id\":502,\"text\":\"c502\""));
        s.onTextMessage(ev("clan_chat", "\"clan_id\":501,\"text\":\"c501\""));
        assertEquals("4:g3", got.get(4));
        assertEquals(PushService.CLAN_CHAT + ":c501", got.get(5));
        assertEquals(6, got.size());

        // a private message from someone else: the system notification; a count of 0 cancels it
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        // A chat from 8, who is not the bound friend, is not sent to the screen; it becomes the
        // system notification, and the receiver still has six entries.
        s.onTextMessage(ev("chat", "\"sid\":8,\"rid\":1,\"text\":\"other\""));
        idleUntil(() -> shadowOf(nm).getNotification(PushService.NOTIFICATION_EX) != null);
        assertEquals("other", shadowOf(nm).getNotification(PushService.NOTIFICATION_EX).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(6, got.size());
        // An unread count of 0 cancels the notification before the assert, with no wait.
        s.onTextMessage(ev("unread", "\"count\":0"));
        assertNull(shadowOf(nm).getNotification(PushService.NOTIFICATION_EX));
    }

    /**
     * Wraps content, given as bare JSON members, in a type and content envelope.
     */
    private static String ev(String type, String content) {
        return "{\"type\":\"" + type + "\",\"content\":{" + content + "}}";
    }

    static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * A second signed-in person outside the app: WoT sign-in and registration over plain HTTPS
     * requests (its own cookie, not the app's), REST calls, and the chat socket, whose frames it keeps.
     */
    static final class Peer {
        final int id;
        final String cookie;
        /**
         * The socket thread appends while frame() iterates on the test thread, hence a
         * copy-on-write list.
         */
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();
        WebSocketClient socket;

        Peer(String cookie, int id) {
            this.cookie = cookie;
            this.id = id;
        }

        /** Signs in as nickname and opens the chat socket. */
        static Peer signIn(String nickname) throws Exception {
            String sid = session(nickname);
            // The cookie is sessionid plus the session value; the id comes from that session's own
            // GET user.
            Peer p = new Peer("sessionid=" + sid, UApplication.gson.fromJson(AppTestBase.call(sid, "GET", API + "user", null, null), UserVO.class).id);
            // The Cookie header on the handshake tells the server who this socket belongs to.
            p.socket = new WebSocketClient(URI.create(Config.wsUrl), Map.of("Cookie", p.cookie)) {
                public void onMessage(String s) {
                    p.frames.add(JsonParser.parseString(s).getAsJsonObject());
                }

                public void onOpen(ServerHandshake h) { }
                public void onClose(int code, String reason, boolean remote) { }
                public void onError(Exception e) { }
            };
            // Blocks until the handshake is done, so a send that follows finds the socket open.
            p.socket.connectBlocking();
            return p;
        }

        /** The app's own signed-in user, for setting up what other jobs' screens do (REST only). */
        static Peer app() throws Exception {
            // The app's cookie for the REST address, taken from the default CookieHandler.
            String cookie = CookieHandler.getDefault().get(URI.create(Config.restUrl), new HashMap<>()).get("Cookie").get(0);
            return new Peer(cookie, REGISTERUSER.getInstance(RuntimeEnvironment.getApplication()).getUserId());
        }

        /** A REST call under /api as this person; the answer's text. */
        String call(String method, String path, String json) {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(Config.restUrl + path)).header("Cookie", cookie);
            // A null json sends no body; Content-Type is set to JSON in every case.
            b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
            try {
                return HTTP.send(b.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString()).body();
            } catch (Exception e) {
                // Checked exceptions are wrapped so call can run inside idleUntil's lambdas.
                throw new RuntimeException(e);
            }
        }

        void send(String type, String content) {
            // Unlike ev, content here is a whole JSON value inserted as given.
            socket.send("{\"type\":\"" + type + "\",\"content\":" + content + "}");
        }

        /** The first frame of this type whose content has text, waiting for it. */
        JsonObject frame(String type, String text) {
            // The array lets the lambda hand back the match; frames are scanned oldest first, and
            // a null text matches any frame of the type.
            JsonObject[] f = new JsonObject[1];
            idleUntil(() -> {
                for (JsonObject o : frames)
                    if (o.get("type").getAsString().equals(type) && (text == null || text.equals(o.getAsJsonObject("content").get("text").getAsString())))
                        return (f[0] = o) != null;
                return false;
            });
            return f[0];
        }
    }

    /**
     * Kept so the next startPush destroys the previous test's service and closes its socket.
     */
    private static PushService_ started;

    /**
     * The host's part: starts PushService_ as the app asked at sign-in and answers binds with
     * its Messenger (bindPush hands each bind's Intent to onBind).
     */
    static PushService_ startPush() {
        if (started != null)
            started.onDestroy(); // the previous test's service: its socket closes
        // BOUND is static, so it is cleared here so that this test's connections get connected
        // again.
        AndroidBinds.BOUND.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent[] i = new Intent[1];
        idleUntil(() -> (i[0] = shadowOf(app).getNextStartedService()) != null);
        // The service is built from the Intent the app started, then created and started, as
        // Android would.
        PushService_ s = Robolectric.buildService(PushService_.class, i[0]).create().startCommand(0, 1).get();
        // The binder from one onBind is what every later bindService for PushService_ receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService_.class), s.onBind(new Intent()));
        return started = s;
    }

    /**
     * Android calls onServiceConnected once while a ServiceConnection stays bound, however often
     * it is bound again (the chat fragments bind from afterViews and from onResume); Robolectric
     * calls it for every bindService. This host does as Android does.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class AndroidBinds extends ShadowContextImpl {
        /**
         * Connections bound now; shared across tests and cleared in startPush.
         */
        static final Set<ServiceConnection> BOUND = new HashSet<>();

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            // add is false for a connection already bound, so true is returned without super and
            // no second onServiceConnected runs; the first bind goes to super.
            return !BOUND.add(conn) || super.bindService(intent, conn, flags);
        }

        @Implementation
        protected void unbindService(ServiceConnection conn) {
            // Removing the connection lets its next bind connect again.
            BOUND.remove(conn);
            super.unbindService(conn);
        }
    }

    /** onBind with the Intent of the screen's latest bindService. */
    static void bindPush(PushService_ s) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] i = new Intent[1];
        // Each poll takes the next recorded Intent off the queue, so Intents without a receiver
        // extra are dropped until the screen's bind appears.
        idleUntil(() -> (i[0] = shadowOf(app).getNextStartedService()) != null && i[0].hasExtra("receiver"));
        s.onBind(i[0]);
    }
}
