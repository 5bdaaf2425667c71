/*
 * Checks the battle, group and clan chats end to end. The app sends from its screen, and a second
 * member signed in as a Peer outside the app receives it. That member's reply then has to appear
 * in the app's open chat. The Config line installs PushServiceTest.AndroidBinds so screens can
 * bind to the push service from startPush; bindPush runs after each screen opens. roundTrip does
 * the exchange both ways. The battle test also pages the chat history ten messages at a time and
 * clears the adapter. The group test checks that pausing releases the service connection after a
 * disconnect.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.ActionBar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.synorio.headquarters.PushServiceTest.Peer;
import com.synorio.headquarters.adapters.MultiChatMessagesAdapter;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.services.PushService_;
import com.synorio.headquarters.social.wot.models.ClanVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** Battle, group and clan chats, with a second member outside the app. */
@Config(shadows = PushServiceTest.AndroidBinds.class)
public class MultiChatTest extends AppTestBase {

    @Test
    public void battleChatPagesHistoryAndCarriesMessagesBothWays() throws Exception {
        BattlesListActivity_ list = signIn("Tanker_One");
        PushService_ push = PushServiceTest.startPush();
        Peer zlata = Peer.signIn("Zlata");
        // The POST answers with the new battle's id as its body.
        int battle = Integer.parseInt(zlata.call("POST", "/battle", "{\"type\":\"team\",\"privacy\":\"ALL\",\"descr\":\"Evening\"}"));
        // Twelve messages, two more than one page of ten.
        for (int i = 1; i <= 12; i++)
            zlata.send("battle_chat", "{\"battle_id\":" + battle + ",\"text\":\"m" + i + "\"}");
        zlata.frame("battle_chat", "m12");
        // follow and accept are the battle screen's job: done over REST here
        Peer me = Peer.app();
        // Peer.app acts over REST as the app's own user; following and being accepted give the
        // chat tab.
        me.call("POST", "/battle/" + battle + "/follow", null);
        zlata.call("POST", "/battle/" + battle + "/accept/" + me.id, null);

        BattleActivity_ screen = launch(new Intent(list, BattleActivity_.class).putExtra("battleId", battle));
        ActionBar bar = screen.getSupportActionBar();
        idleUntil(() -> bar.getTabCount() == 3); // the accepted user gets the chat tab
        bar.selectTab(bar.getTabAt(2));
        PushServiceTest.bindPush(push);
        ListView chat = (ListView) screen.findViewById(R.id.chat_list);
        // The first load is the ten newest messages, with the newest, m12, in the bottom row.
        idleUntil(() -> chat.getAdapter().getCount() == 10);
        assertEquals("m12", text(chat, 9));
        chat.setSelection(0); // scrolled to the top: the next page
        // At the top, the remaining two older messages load, with m1 first.
        idleUntil(() -> chat.getAdapter().getCount() == 12);
        assertEquals("m1", text(chat, 0));
        // back at the bottom, where new messages show (a smooth scroll from the top does not end under Robolectric)
        chat.setSelection(11);

        roundTrip(screen, zlata, "battle_chat", "\"battle_id\":" + battle);

        ((MultiChatMessagesAdapter) chat.getAdapter()).clearMessages(); // the list view hears of it
        idleUntil(() -> chat.getAdapter().getCount() == 0);
        // The ListView's own count is checked as well as the adapter's.
        assertEquals(0, chat.getCount());
    }

    @Test
    public void groupAndClanChatsCarryMessagesBothWays() throws Exception {
        BattlesListActivity_ list = signIn("Tanker_One");
        PushService_ push = PushServiceTest.startPush();
        Peer zlata = Peer.signIn("Zlata");
        Peer me = Peer.app();
        int group = Integer.parseInt(zlata.call("POST", "/group", "{\"name\":\"Platoon\",\"descr\":\"Evenings\"}"));
        // Both users follow the group, so both are in its chat.
        me.call("POST", "/group/" + group + "/follow", null); // the group screen's follow
        zlata.call("POST", "/group/" + group + "/follow", null);
        ActivityController<GroupActivity_> groupController = Robolectric.buildActivity(GroupActivity_.class,
                new Intent(list, GroupActivity_.class).putExtra("group", UApplication.apiClient.getGroups(0, 10).get(0))).setup();
        GroupActivity_ groupScreen = groupController.get();
        PushServiceTest.bindPush(push);
        roundTrip(groupScreen, zlata, "group_chat", "\"group_id\":" + group);
        // the service went away (Android keeps the binding to reconnect): the pause still releases it
        List<ServiceConnection> bound = shadowOf(groupScreen.getApplication()).getBoundServiceConnections();
        // The last connection in the list is taken as the group screen's chat binding, the one
        // made most recently.
        ServiceConnection chatConnection = bound.get(bound.size() - 1);
        // onServiceDisconnected is called directly, as the system does when the service goes away.
        chatConnection.onServiceDisconnected(null);
        groupController.pause();
        assertTrue(shadowOf(groupScreen.getApplication()).getUnboundServiceConnections().contains(chatConnection));
        groupScreen.finish();

        ClanVO clan = new ClanVO();
        clan.clan_id = 501;
        clan.name = "Iron Guard";
        clan.tag = "IRON";
        // The app user's clan and the peer's clan are the same clan, so both are in its chat.
        UApplication.apiClient.setClan(clan);
        zlata.call("POST", "/clan", UApplication.gson.toJson(clan));
        ClanActivity_ clanScreen = launch(new Intent(list, ClanActivity_.class).putExtra("clan", clan));
        PushServiceTest.bindPush(push);
        roundTrip(clanScreen, zlata, "clan_chat", "\"clan_id\":501");
    }

    /** The app's message reaches the other member; his reaches the app's open chat. */
    private static void roundTrip(Activity screen, Peer other, String type, String target) {
        // The text is typed into the open screen's chat field and sent with the keyboard's send
        // action.
        EditText query = (EditText) screen.findViewById(R.id.chat_query);
        query.setText("hello");
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // An emptied field shows the screen took the message.
        assertEquals("", query.getText().toString());
        other.frame(type, "hello");
        other.send(type, "{" + target + ",\"text\":\"hi\"}");
        ListView chat = (ListView) screen.findViewById(R.id.chat_list);
        // The wait ends only when the last row holds the reply. It also checks the adapter is not
        // empty first, so a count of 0 never gives index -1.
        idleUntil(() -> chat.getAdapter().getCount() > 0 && "hi".equals(text(chat, chat.getAdapter().getCount() - 1)));
    }

    private static String text(ListView chat, int row) {
        // Adapter items are ChatMessageVO; the text field is read directly.
        return ((ChatMessageVO) chat.getAdapter().getItem(row)).text;
    }
}
