/*
 * Drives the notifications list of the profile screen and of a battle screen under Robolectric
 * against the stub server. A second signed-in Peer produces the follow, battle invitation and chat
 * events that become rows. The first test pages the list and taps each kind of row, checking the
 * screen it opens and that a read row drops out after the reload. It then deletes rows by button
 * and by multi-selection, pulls to refresh, and deletes while the server is stopped. tap scrolls a
 * row into view, clicks it and returns the Intent that the click started.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.synorio.headquarters.PushServiceTest.Peer;
import com.synorio.headquarters.data.models.NotificationVO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The notifications tab and the battle's notifications tab. */
public class NotificationsTest extends AppTestBase {

    @Test
    public void notificationsPageOpenTheirSubjectAndGetRead() throws Exception {
        BattlesListActivity_ start = signIn("Tanker_One");
        Peer zlata = Peer.signIn("Zlata");
        // The app user's id, so that the peer's follow, invitation and chat messages are all
        // addressed to this user.
        int me = REGISTERUSER.getInstance(start).getUserId();
        zlata.call("POST", "/user/" + me + "/follow", null);
        int battle = Integer.parseInt(zlata.call("POST", "/battle", "{\"type\":\"team\",\"privacy\":\"ALL\",\"descr\":\"Evening\"}"));
        zlata.call("POST", "/battle/" + battle + "/follow/" + me, null);
        // Nine chats plus the invitation fill the first load, and the follow falls beyond it;
        // waiting for the c9 frame on the peer's socket lets all nine land before the screen asks
        // for its list.
        for (int i = 1; i <= 9; i++)
            zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"c" + i + "\"}");
        zlata.frame("chat", "c9");

        ProfileActivity_ profile = launch(new Intent(start, ProfileActivity_.class).putExtra("extraTab", ProfileActivity.Tabs.notifications));
        ListView list = (ListView) profile.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.content_list);
        idleUntil(() -> list.getCount() == 10); // newest first: c9 .. c1, the invitation
        // Scrolling to position 9 brings the last row into view, which asks for the next page; the
        // follow row arrives as position 10.
        list.setSelection(9); // the last row: the next page
        idleUntil(() -> list.getCount() == 11);

        // Rows leave on tap because they are read, so the counts fall 11, 10, 9, 8 and positions
        // shift after each reload.
        assertEquals(zlata.id, tap(list, 10).getIntExtra("userId", 0)); // "follows you" opens her profile
        idleUntil(() -> list.getCount() == 10); // read: the list is loaded again without it
        assertEquals(battle, tap(list, 9).getIntExtra("battleId", 0));
        idleUntil(() -> list.getCount() == 9);
        // Row 0 is the newest chat, c9; it opens the chat with the peer instead of a profile or
        // battle.
        Intent chat = tap(list, 0);
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(zlata.id, chat.getIntExtra("friendId", 0));
        idleUntil(() -> list.getCount() == 8);

        // The delete button removes one row, and the client's notification count must agree with
        // the list: 8 becomes 7.
        list.getChildAt(0).findViewById(R.id.btn_del).performClick();
        idleUntil(() -> list.getCount() == 7);
        assertEquals(7, (int) UApplication.apiClient.getNotificationCount());

        // A long press starts the selection with row 0 checked and a click adds row 1; closing the
        // action mode here removes both checked rows, 7 becomes 5.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(2, list.getCheckedItemCount());
        profile.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        idleUntil(() -> list.getCount() == 5);
        assertEquals(5, (int) UApplication.apiClient.getNotificationCount());

        // This message arrives after the list was loaded, so only the refresh below shows it, as
        // the newest row at position 0.
        zlata.send("chat", "{\"rid\":" + me + ",\"text\":\"fresh\"}");
        zlata.frame("chat", "fresh");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) profile.findViewById(R.id.refresh);
        // SwipeRefreshLayout keeps its listener in this private field; calling onRefresh directly
        // runs what a pull runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // the user's pull
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil(() -> list.getCount() == 6 && "fresh".equals(((NotificationVO) list.getItemAtPosition(0)).text));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(1, list.getCheckedItemCount()); // a new selection holds nothing of the last one
        // With the server stopped, the delete request fails; finally restarts it so later tests
        // find a server.
        StubsServer.stop();
        try {
            list.getChildAt(1).findViewById(R.id.btn_del).performClick();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null); // the failed request's error
            profile.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
            // Even after the failure, closing the action mode must leave choice mode, here shown
            // by CHOICE_MODE_NONE.
            idleUntil(() -> list.getChoiceMode() == ListView.CHOICE_MODE_NONE); // the selection ends all the same
        } finally {
            StubsServer.restart();
        }
    }

    @Test
    public void theOwnersBattleNotificationOpensTheUser() throws Exception {
        BattlesListActivity_ start = signIn("Tanker_One");
        // Peer.app() creates the battle as the app's own user, so the screen below belongs to its
        // owner and the peer's follow becomes that owner's notification.
        int battle = Integer.parseInt(Peer.app().call("POST", "/battle", "{\"type\":\"team\",\"privacy\":\"ALL\",\"descr\":\"Evening\"}"));
        Peer zlata = Peer.signIn("Zlata");
        zlata.call("POST", "/battle/" + battle + "/follow", null);

        BattleActivity_ screen = launch(new Intent(start, BattleActivity_.class).putExtra("battleId", battle));
        ActionBar bar = screen.getSupportActionBar();
        // An owner's battle screen has four tabs, and the notifications tab is at index 2.
        idleUntil(() -> bar.getTabCount() == 4); // the owner: notifications (and chat)
        bar.selectTab(bar.getTabAt(2));
        // selectTab adds the fragment later, so both the fragment and its view are awaited before
        // the list is looked up.
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("notifications") != null
                && screen.getSupportFragmentManager().findFragmentByTag("notifications").getView() != null);
        ListView list = (ListView) screen.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.content_list);
        idleUntil(() -> list.getCount() == 1);
        assertEquals(zlata.id, tap(list, 0).getIntExtra("userId", 0));
    }

    /** Taps a row; the screen it started. */
    private static Intent tap(ListView list, int position) {
        list.setSelection(position);
        // ListView only has child views for visible rows, so the child index is position minus the
        // first visible position: position 10 with first visible 2 is child 8.
        idleUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // getNextStartedActivity takes the Intent off the shadow's queue, so each tap reads only
        // the screen it started.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }
}
