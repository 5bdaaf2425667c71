/*
 * Drives the clans tab of the battles list and the clan screen, and checks which of three
 * containers shows in each case: progress, clan data or no clan. It also checks the toast that
 * goes with each case. clansTab selects the tab and waits for its fragment, and shown reads one
 * view's visibility; the tests combine several shown calls into one assertion. The clan screen is
 * checked with GroupScreenTest's helpers for tab lists and new battles. The unreachable-server
 * test stops the shared stub server and restarts it in a finally block, so later tests find it
 * running.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.social.wot.data.WotStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The clans tab and the clan screen. */
public class ClanTest extends AppTestBase {

    /**
     * Index 2 is the third tab. The fragment tagged "clans" exists only after the selection is
     * processed, so it is polled for first; otherwise the lookup below returns null and getView
     * throws.
     */
    static View clansTab(BattlesListActivity_ main) {
        ActionBar bar = main.getSupportActionBar();
        bar.selectTab(bar.getTabAt(2));
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("clans") != null);
        return main.getSupportFragmentManager().findFragmentByTag("clans").getView();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden. The id must exist
     * under root or the call throws.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void clanTabShowsTheClanAndOpensItsScreen() throws Exception {
        BattlesListActivity_ main = signIn("Zlata");
        View tab = clansTab(main);
        idleUntil(() -> shown(tab, R.id.clan_data_container));
        assertEquals("Iron Guard", GroupScreenTest.text(tab, R.id.clan_name));
        assertEquals("IRON", GroupScreenTest.text(tab, R.id.clan_moto));
        // The clan the tab loaded is also kept on the signed-in user held by the shared api
        // client.
        assertEquals(501, UApplication.apiClient.getUser().clan.clan_id);

        tab.findViewById(R.id.clan_btn).performClick();
        ClanActivity_ screen = launchNext(main);
        assertEquals("Iron Guard", screen.getTitle().toString());
        View chat = screen.getSupportFragmentManager().findFragmentByTag("chat").getView();
        assertEquals("IRON", GroupScreenTest.text(chat, R.id.clan_moto));

        // Tab 2 of the clan screen lists members; the signed-in user is the only member, so the
        // count is 1.
        ListView members = GroupScreenTest.tabList(screen, 2, "members");
        idleUntil(() -> members.getAdapter().getCount() == 1);
        assertEquals("Zlata", ((UserVO) members.getAdapter().getItem(0)).nickname);

        // The clan screen offers the same battle_add menu item as a group screen, so the group
        // screen's form helper is reused.
        GroupScreenTest.newBattle(screen, "Clan wars at eight");

        ListView battles = GroupScreenTest.tabList(screen, 1, "battles");
        idleUntil(() -> battles.getAdapter().getCount() == 1);
        assertEquals("Clan wars at eight", ((BattleVO) battles.getAdapter().getItem(0)).descr);
    }

    @Test
    public void signedOutClansTabOnlyToasts() throws Exception {
        // Skip leaves no signed-in user, so the tab has no clan to ask for.
        MainActivity_ start = Robolectric.buildActivity(MainActivity_.class).setup().get();
        start.findViewById(R.id.skip_button).performClick();
        View tab = clansTab(launchNext(start));
        assertEquals(tab.getContext().getString(R.string.please_log_in), ShadowToast.getTextOfLatestToast());
        // With no user, the tab stays blank: the progress, result and no-clan containers are all
        // hidden.
        assertTrue(!shown(tab, R.id.progress_container) && !shown(tab, R.id.clan_data_container) && !shown(tab, R.id.no_clan_container));
    }

    @Test
    public void noClanShowsMessageAndRetryLoadsAgain() throws Exception {
        BattlesListActivity_ main = signIn("Steel_Hedgehog");
        View tab = clansTab(main);
        idleUntil(() -> shown(tab, R.id.no_clan_container));
        // The no-clan state is announced by a clan_no toast as well as the container.
        assertEquals(main.getString(R.string.clan_no), ShadowToast.getTextOfLatestToast());
        assertTrue(!shown(tab, R.id.progress_container) && !shown(tab, R.id.clan_data_container));

        // The toast is reset so the assertion after the retry sees a new toast rather than the
        // first one.
        ShadowToast.reset();
        tab.findViewById(R.id.clan_retry).performClick();
        // This is checked before any idling: the retry click switches to the progress container at
        // once.
        assertTrue(shown(tab, R.id.progress_container) && !shown(tab, R.id.no_clan_container));
        idleUntil(() -> shown(tab, R.id.no_clan_container));
        assertEquals(main.getString(R.string.clan_no), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredTokenShowsTheErrorAndNoClan() throws Exception {
        BattlesListActivity_ main = signIn("Zlata");
        // With this token stored, the stub server answers INVALID_ACCESS_TOKEN, and that code is
        // shown as the toast text unchanged.
        WotStorage.getInstance(main).set_wot_access_token("expired");
        View tab = clansTab(main);
        idleUntil(() -> shown(tab, R.id.no_clan_container));
        assertEquals("INVALID_ACCESS_TOKEN", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsTheErrorAndNoClan() throws Exception {
        BattlesListActivity_ main = signIn("Zlata");
        // With the stub server down, every request fails. The finally block restarts it even if an
        // assertion throws.
        StubsServer.stop();
        try {
            View tab = clansTab(main);
            idleUntil(() -> shown(tab, R.id.no_clan_container));
            assertNotNull(ShadowToast.getTextOfLatestToast());
            // The failure toast must differ from clan_no, which tells a network error apart from a
            // user without a clan.
            assertNotEquals(main.getString(R.string.clan_no), ShadowToast.getTextOfLatestToast());
            assertTrue(!shown(tab, R.id.progress_container) && !shown(tab, R.id.clan_data_container));
        } finally {
            StubsServer.restart();
        }
    }
}
