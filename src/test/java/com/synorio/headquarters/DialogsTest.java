package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.PushServiceTest.Peer;
import com.synorio.headquarters.data.models.NotificationVO;

import org.junit.Test;

/** J17: the dialogs tab. */
public class DialogsTest extends AppTestBase {

    @Test
    public void oneRowPerCompanionWithTheLatestMessage() throws Exception {
        BattlesListActivity_ start = signIn("Tanker_One");
        int me = REGISTERUSER.getInstance(start).getUserId();
        Peer zlata = Peer.signIn("Zlata"), oleg = Peer.signIn("Oleg_T34");
        zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"z1\"}");
        zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"z2\"}");
        zlata.frame("chat", "z2");
        oleg.send("chat", "{\"rid\":" + me + ",\"text\":\"o1\"}");
        oleg.frame("chat", "o1");
        NotificationVO fromOleg = UApplication.apiClient.getNotifications(0, 1)[0];
        UApplication.apiClient.readNotification(fromOleg.user.id, fromOleg.id); // read: Oleg's message too

        ProfileActivity_ profile = launch(new Intent(start, ProfileActivity_.class).putExtra("extraTab", ProfileActivity.Tabs.dialogs));
        ListView list = (ListView) profile.getSupportFragmentManager().findFragmentByTag("dialogs").getView().findViewById(R.id.content_list);
        idleUntil(() -> list.getChildCount() == 2);
        assertRow(list, 0, "Oleg_T34", "o1", 0);
        assertRow(list, 1, "Zlata", "z2", 0xFFFFF59D); // unread: highlighted

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(zlata.id, chat.getIntExtra("friendId", 0));
    }

    private static void assertRow(ListView list, int row, String companion, String text, int background) {
        assertEquals(companion, ((TextView) list.getChildAt(row).findViewById(R.id.companion_name)).getText().toString());
        TextView message = (TextView) list.getChildAt(row).findViewById(R.id.message);
        assertEquals(text, message.getText().toString());
        assertEquals(background, ((ColorDrawable) message.getBackground()).getColor());
    }
}
