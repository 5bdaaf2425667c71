/*
 * Robolectric tests for the battles list. They cover paging in steps of ten, pull to refresh and
 * opening a battle, then the filter spinner, the filter after recreation, and what a signed-out
 * user sees. Because the server restarts before each test, counts and ids start fresh. Battles
 * come from the app's API client or from another user's HTTP session, and the checks wait with
 * idleUntil for the list's adapter to reflect them.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.lists.ListOfBattles;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class BattlesListTest extends AppTestBase {

    /** Each test counts the battles on the list, so each starts with no battles. */
    @Before
    public void emptyServer() throws Exception {
        StubsServer.restart();
    }

    static Menu menu(Activity a) {
        // Waiting for battle_add means the menu, and with it the filter spinner, has been built.
        return BattleScreenTest.menu(a, R.id.battle_add);
    }

    static ListView list(BattlesListActivity_ main) {
        // The list fragment is found by the tag "battles"; its view holds content_list.
        ListOfBattles battles = (ListOfBattles) main.getSupportFragmentManager().findFragmentByTag("battles");
        return (ListView) battles.getView().findViewById(R.id.content_list);
    }

    static BattleVO battle(String descr) {
        BattleVO b = new BattleVO();
        b.descr = descr;
        b.type = BattleVO.Type.team;
        b.privacy = BattleVO.Privacy.ALL;
        // One hour ahead, in seconds, of type team and open to everyone.
        b.battle_date = System.currentTimeMillis() / 1000 + 3600;
        return b;
    }

    static Spinner filter(BattlesListActivity_ main) {
        return (Spinner) MenuItemCompat.getActionView(menu(main).findItem(R.id.battle_filter));
    }

    static BattlesListActivity_ skip() throws Exception {
        MainActivity_ start = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // The skip button leads to the battles list without signing in.
        start.findViewById(R.id.skip_button).performClick();
        return launchNext(start);
    }

    @Test
    public void listPagesRefreshesAndOpensBattle() throws Exception {
        BattlesListActivity_ main = signIn("Tanker_One");
        ListView list = list(main);
        // The adapter must exist before battles are added, so that the refresh below is what
        // fetches them.
        idleUntil(() -> list.getAdapter() != null);
        for (int i = 1; i <= 12; i++)
            UApplication.apiClient.createBattle(battle("Battle " + i));

        // pull to refresh: the listener the list set on its SwipeRefreshLayout
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // Reaches the private mListener field of SwipeRefreshLayout by reflection and calls its
        // onRefresh, as a pull would. If the library renames that field, getDeclaredField throws
        // NoSuchFieldException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        // The first page holds 10 of the 12 battles, and not all of them fit on screen.
        idleUntil(() -> list.getAdapter().getCount() == 10);
        assertTrue(list.getLastVisiblePosition() < 9);

        // scrolled to the end: the next page, from offset 10
        list.setSelection(9);
        idleUntil(() -> list.getAdapter().getCount() == 12);
        // Newest first: Battle 12 sits at position 0 and Battle 1 at position 11.
        assertEquals("Battle 12", ((BattleVO) list.getAdapter().getItem(0)).descr);
        assertEquals("Battle 1", ((BattleVO) list.getAdapter().getItem(11)).descr);

        // The item id becomes the "battleId" extra. The test expects 12, the twelfth battle since
        // the restart.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BattleActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("battleId", 0));
    }

    @Test
    public void filterShowsAvailableAndFollowedBattles() throws Exception {
        String oleg = session("Oleg_T34");
        int first = BattleScreenTest.battleOf(oleg, "ALL"), second = BattleScreenTest.battleOf(oleg, "ALL");
        BattlesListActivity_ main = signIn("Zlata");
        // Zlata follows only the second battle, so the filters below can tell the two apart.
        UApplication.apiClient.battleFollow(second);
        ListView list = list(main);
        Spinner filter = filter(main);
        idleUntil(() -> list.getAdapter().getCount() == 2); // the first page is in

        // The test expects position 2 to show only the followed battle, position 1 only the other
        // one, and position 0 both.
        filter.setSelection(2);
        idleUntil(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItemId(0) == second);
        filter.setSelection(1);
        idleUntil(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItemId(0) == first);
        filter.setSelection(0);
        idleUntil(() -> list.getAdapter().getCount() == 2);
    }

    /** Recreated from saved state, the filter still reaches the battles list the fragment manager restored. */
    @Test
    public void filterAfterRecreation() throws Exception {
        BattleScreenTest.battleOf(session("Oleg_T34"), "ALL");
        signIn("Zlata");
        // recreate tears the activity down and rebuilds it from saved state, so the list fragment
        // comes back from the fragment manager.
        BattlesListActivity_ main = Robolectric.buildActivity(BattlesListActivity_.class).setup().recreate().get();
        ListView list = list(main);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        filter(main).setSelection(2); // following: none
        idleUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void signedOutFilterAndNewBattleAskToSignIn() throws Exception {
        BattlesListActivity_ main = skip();
        Spinner filter = filter(main);
        // A signed-out user who picks following gets the sign-in toast, and the spinner goes back
        // to position 0.
        filter.setSelection(2);
        idleUntil(() -> "Please sign in".equals(ShadowToast.getTextOfLatestToast()) && filter.getSelectedItemPosition() == 0);

        // The toast is cleared so the next check cannot pass on the earlier one.
        ShadowToast.reset();
        // The add item is not handled for a signed-out user and starts no activity.
        assertFalse(menu(main).performIdentifierAction(R.id.battle_add, 0));
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
