/*
 * Checks the dialogs tab of the profile screen. It should show one row per companion carrying that
 * companion's latest message, highlight unread rows, survive a refresh, and open the chat on a
 * tap. Two other users, signed in as PushServiceTest peers, send chat messages addressed to the
 * app user's id. One notification is then read over the api client, so the two rows differ in read
 * state.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.PushServiceTest.Peer;
import com.synorio.headquarters.data.models.NotificationVO;
import com.synorio.headquarters.lists.ListOfDialogs;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The dialogs tab. */
public class DialogsTest extends AppTestBase {

    @Test
    public void oneRowPerCompanionWithTheLatestMessage() throws Exception {
        BattlesListActivity_ start = signIn("Tanker_One");
        // This id goes in the rid field of each payload below, so the messages reach the app user.
        int me = REGISTERUSER.getInstance(start).getUserId();
        Peer zlata = Peer.signIn("Zlata"), oleg = Peer.signIn("Oleg_T34");
        zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"z1\"}");
        // Two messages come from one companion; the tab must still show a single row with the
        // later text.
        zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"z2\"}");
        zlata.frame("chat", "z2");
        oleg.send("chat", "{\"rid\":" + me + ",\"text\":\"o1\"}");
        oleg.frame("chat", "o1");
        // Only the first entry of a one-item page is taken; reading it leaves row 0 unhighlighted
        // below.
        NotificationVO fromOleg = UApplication.apiClient.getNotifications(0, 1)[0];
        UApplication.apiClient.readNotification(fromOleg.user.id, fromOleg.id); // read: Oleg's message too

        // The extraTab extra opens the profile straight on its dialogs tab.
        ProfileActivity_ profile = launch(new Intent(start, ProfileActivity_.class).putExtra("extraTab", ProfileActivity.Tabs.dialogs));
        ListView list = (ListView) profile.getSupportFragmentManager().findFragmentByTag("dialogs").getView().findViewById(R.id.content_list);
        // Child views are awaited rather than the adapter count, because assertRow reads the
        // rendered rows.
        idleUntil(() -> list.getChildCount() == 2);
        // A background colour of 0 means no highlight, against the highlight colour on the unread
        // row below.
        assertRow(list, 0, "Oleg_T34", "o1", 0);
        assertRow(list, 1, "Zlata", "z2", 0xFFFFF59D); // unread: highlighted

        // a refresh while the rows show: they change only with the list view told
        ShadowLog.clear();
        ((ListOfDialogs) profile.getSupportFragmentManager().findFragmentByTag("dialogs")).reloadData();
        // This polls the Retrofit log for the dialogs response for at most 20 seconds. It sleeps
        // the test thread rather than idling, so the response has arrived but nothing queued on
        // the main thread has run.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && ShadowLog.getLogsForTag("Retrofit").stream().noneMatch(l -> l.msg.startsWith("<--- HTTP 200 " + API + "chat/dialogs")); )
            Thread.sleep(10); // the load is under way, the main looper not run meanwhile
        // ListView remembers the count from its last notification. Equality shows the adapter's
        // count did not change without the list being told.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idleUntil(() -> list.getChildCount() == 2);

        // Position 1 and id 1 select the second row, the unread companion.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        // The chat intent names the companion by user id under friendId.
        assertEquals(zlata.id, chat.getIntExtra("friendId", 0));
    }

    /**
     * The message view's background must be a ColorDrawable, or the cast throws.
     */
    private static void assertRow(ListView list, int row, String companion, String text, int background) {
        assertEquals(companion, ((TextView) list.getChildAt(row).findViewById(R.id.companion_name)).getText().toString());
        TextView message = (TextView) list.getChildAt(row).findViewById(R.id.message);
        assertEquals(text, message.getText().toString());
        assertEquals(background, ((ColorDrawable) message.getBackground()).getColor());
    }
}
