/*
 * Robolectric tests for the private chat screen, with the friend played by a Peer who signs in,
 * sends push frames and records the frames it receives. The first test starts the push service,
 * launches the chat and binds the service to it. It then checks paging, sending, read receipts
 * both ways, vibration on an incoming message, the friend menu and clearing the list. The other
 * two use friend id 99 with no bound service. They check that unsent text stays and that
 * ChatMessageDetail rows mark only the friend's message read after two seconds. Small helpers
 * upload an avatar and read messages, rows and row colours.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.synorio.headquarters.PushServiceTest.Peer;
import com.synorio.headquarters.adapters.ChatMessagesAdapter;
import com.synorio.headquarters.data.Config;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.items.ChatMessageDetail;
import com.synorio.headquarters.items.ChatMessageDetail_;
import com.synorio.headquarters.services.PushService_;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

/** The private chat, with the friend outside the app. */
public class ChatTest extends AppTestBase {

    @Test
    public void privateChatPagesSendsReceivesAndReads() throws Exception {
        BattlesListActivity_ list = signIn("Tanker_One");
        // The push service starts before the peer sends, so messages sent to this user can reach
        // the app.
        PushService_ push = PushServiceTest.startPush();
        Peer zlata = Peer.signIn("Zlata");
        // The uploaded avatar later replaces the friend menu's icon with a bitmap.
        uploadAvatar(zlata);
        int me = REGISTERUSER.getInstance(list).getUserId();
        for (int i = 1; i <= 12; i++)
            zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"m" + i + "\"}");
        zlata.frame("chat", "m12");

        ChatActivity_ chat = launch(new Intent(list, ChatActivity_.class).putExtra("friendId", zlata.id));
        // Binding after launch connects the running service to the chat screen.
        PushServiceTest.bindPush(push);
        ListView rows = (ListView) chat.findViewById(R.id.chat_list);
        // The first page holds 10 of the 12 messages; scrolling to the top loads the rest, oldest
        // first.
        idleUntil(() -> rows.getAdapter().getCount() == 10);
        assertEquals("Chat - Zlata", chat.getSupportActionBar().getTitle());
        idleUntil(() -> chat.friendMenu != null && chat.friendMenu.getIcon() instanceof BitmapDrawable); // her avatar
        rows.setSelection(0);
        idleUntil(() -> rows.getAdapter().getCount() == 12);
        assertEquals("m1", message(rows, 0).text);
        rows.setSelection(11);

        // two seconds on screen: the friend's messages are read, and she hears of it
        long m12 = message(rows, 11).id;
        // Waits until Zlata has received a read_chat frame whose content.mid is m12's id.
        idleUntil(() -> zlata.frames.stream().anyMatch(f -> f.get("type").getAsString().equals("read_chat") && f.getAsJsonObject("content").get("mid").getAsLong() == m12));

        EditText query = (EditText) chat.findViewById(R.id.chat_query);
        query.setText("hello");
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A send that goes through empties the input field.
        assertEquals("", query.getText().toString());
        // The frame Zlata receives carries the new message's id, which her read receipt below
        // refers to.
        JsonObject hello = zlata.frame("chat", "hello").getAsJsonObject("content");
        // The colour 0xFFFFF59D marks an unread row; the new row is the user's own message.
        idleUntil(() -> rows.getAdapter().getCount() == 13 && background(lastRow(rows)) == 0xFFFFF59D); // own, unread
        // Zlata's read_chat frame names the message and the sender id, and the row's colour drops
        // to 0.
        zlata.send("read_chat", "{\"mid\":" + hello.get("id").getAsLong() + ",\"sid\":" + me + "}");
        idleUntil(() -> background(lastRow(rows)) == 0); // she read it

        zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"hi\"}");
        idleUntil(() -> rows.getAdapter().getCount() == 14 && "hi".equals(message(rows, 13).text));
        // An incoming message makes the device vibrate.
        assertTrue(shadowOf((Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        shadowOf(chat).clickMenuItem(R.id.action_friend);
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertEquals(zlata.id, profile.getIntExtra("userId", 0));

        ((ChatMessagesAdapter) rows.getAdapter()).clearMessages(); // the list view hears of it
        idleUntil(() -> rows.getAdapter().getCount() == 0);
        assertEquals(0, rows.getCount());
    }

    @Test
    public void textSentBeforeTheServiceConnectsStays() throws Exception {
        BattlesListActivity_ list = signIn("Tanker_One");
        // Friend 99 never binds a service, so the send cannot go out and the text stays in the
        // field.
        ChatActivity_ chat = launch(new Intent(list, ChatActivity_.class).putExtra("friendId", 99)); // never binds
        EditText query = (EditText) chat.findViewById(R.id.chat_query);
        query.setText("hello");
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("hello", query.getText().toString());
    }

    @Test
    public void onlyTheFriendsUnreadMessageIsMarkedReadAfterTwoSeconds() throws Exception {
        BattlesListActivity_ list = signIn("Tanker_One");
        ChatActivity_ chat = launch(new Intent(list, ChatActivity_.class).putExtra("friendId", 99));
        UserVO friend = new UserVO();
        friend.id = 99;
        ChatMessageVO fromFriend = new ChatMessageVO(), own = new ChatMessageVO(), reused = new ChatMessageVO();
        fromFriend.sid = reused.sid = 99;
        own.sid = REGISTERUSER.getInstance(list).getUserId();
        // Three rows: one with the friend's message, one with the user's own and one that is
        // rebound.
        ChatMessageDetail a = ChatMessageDetail_.build(chat), b = ChatMessageDetail_.build(chat), c = ChatMessageDetail_.build(chat);
        a.bind(fromFriend, friend);
        b.bind(own, friend);
        c.bind(reused, friend);
        c.bind(own, friend); // the row shows another message before its two seconds are up
        // Both unread rows are coloured, whatever their sender.
        idleUntil(() -> background(a) == 0xFFFFF59D && background(b) == 0xFFFFF59D);
        // Sleeping past two seconds lets the rows' read timers run out.
        Thread.sleep(2500);
        idleUntil(() -> fromFriend.is_read && background(a) == 0);
        assertFalse(own.is_read);
        // The rebound row shows the user's own message by the time its time is up, so the friend's
        // earlier message stays unread.
        assertFalse(reused.is_read);
        assertEquals(0xFFFFF59D, background(b));
    }

    /** The friend's photo, as the profile's upload sends it. */
    static void uploadAvatar(Peer p) throws Exception {
        // Builds a multipart body with boundary b and a "photo" part holding an 8x8 PNG. It is
        // posted to /user/avatar with the peer's cookie, so the avatar becomes hers.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("--b\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"a.png\"\r\n\r\n".getBytes());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", body);
        body.write("\r\n--b--\r\n".getBytes());
        PushServiceTest.HTTP.send(HttpRequest.newBuilder(URI.create(Config.restUrl + "/user/avatar")).header("Cookie", p.cookie)
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static ChatMessageVO message(ListView rows, int i) {
        return (ChatMessageVO) rows.getAdapter().getItem(i);
    }

    private static View lastRow(ListView rows) {
        return rows.getChildAt(rows.getChildCount() - 1);
    }

    private static int background(View row) {
        // Returns -1 when there is no row or its background is not a plain colour; 0 means no
        // colour is set.
        return row != null && row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : -1;
    }
}
