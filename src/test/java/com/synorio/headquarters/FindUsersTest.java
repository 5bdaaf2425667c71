/*
 * Exercises the find-users screen: its list navigation, which switches between search, following
 * and followers, and picking several rows in a contextual action mode. It then hands the picks
 * back to whichever screen started it, the battle screen for invites or the profile screen for
 * follows. navigate finds the screen's Spinner through the generic depth-first view search.
 * pickAndConfirm taps rows, fires the action mode's cab_add item, waits for the screen to finish
 * with RESULT_OK and returns its result intent. Each test then feeds that intent back to the
 * caller with receiveResult and checks the server's state. Other users are registered through
 * ProfileTest and followed over the api client before any screen opens.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.synorio.headquarters.data.models.BattleUserVO;
import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.data.models.UserVO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Find users, pick several, and invite them to a battle or follow them. */
public class FindUsersTest extends AppTestBase {

    /** Picks an entry of the action bar's list navigation (search, following, followers) as a tap would. */
    static void navigate(FindUsersActivity_ find, int position) {
        // The first Spinner in the window, found depth-first, is taken as the navigation list.
        // Passing false selects without animation.
        find(find.getWindow().getDecorView(), Spinner.class).setSelection(position, false);
    }

    /**
     * The search is depth-first and pre-order: v itself if it matches, else the first match among
     * its children in order, else null. For a view that is not a ViewGroup, the loop does not run.
     */
    static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the given rows, then the action mode's Invite / Follow button; returns the caller's result. */
    static Intent pickAndConfirm(FindUsersActivity_ find, int... rows) {
        ListView list = find.findViewById(android.R.id.list);
        for (int row : rows)
            list.performItemClick(null, row, list.getAdapter().getItemId(row));
        // ListView does not expose its action mode, so the private field is read by reflection. A
        // null here makes the next line throw.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Firing cab_add confirms the choice. The screen must then finish with RESULT_OK, which
        // the next lines wait for and check.
        mode.getMenu().performIdentifierAction(R.id.cab_add, 0);
        idleUntil(find::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        return shadowOf(find).getResultIntent();
    }

    @Test
    public void inviteFollowedUsersToOwnBattle() throws Exception {
        int zlata = ProfileTest.registerElsewhere("Zlata"), oleg = ProfileTest.registerElsewhere("Oleg_T34");
        BattlesListActivity_ battles = signIn("Tanker_One");
        // Both users are followed, so the following page lists exactly two rows.
        UApplication.apiClient.userFollow(zlata);
        UApplication.apiClient.userFollow(oleg);
        BattleVO b = new BattleVO();
        b.type = BattleVO.Type.platoon;
        b.privacy = BattleVO.Privacy.ALL;
        b.descr = "Evening platoon";
        int battleId = UApplication.apiClient.createBattle(b);

        // The battle screen is opened on the new battle by its id in the battleId extra.
        BattleActivity_ battle = launch(new Intent(battles, BattleActivity_.class).putExtra("battleId", battleId));
        // inviteBtn stays null until the options menu is built, hence the null check before
        // isVisible.
        idleUntil(() -> battle.inviteBtn != null && battle.inviteBtn.isVisible());
        shadowOf(battle).clickMenuItem(R.id.invite_users);
        IntentForResult started = shadowOf(battle).getNextStartedActivityForResult();
        FindUsersActivity_ find = launch(started.intent);
        navigate(find, 1); // following: service users, invited by user id
        ListView list = find.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        // Both rows are picked; the checks after receiveResult confirm the two picks.
        Intent result = pickAndConfirm(find, 0, 1);

        shadowOf(battle).receiveResult(started.intent, Activity.RESULT_OK, result);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invited: 1", ShadowToast.getTextOfLatestToast());
        // Both picked users are now battle followers, each with isInvited set to 1.
        BattleUserVO[] members = UApplication.apiClient.getBattleFollowers(battleId, 0, 20);
        assertEquals(2, members.length);
        for (BattleUserVO u : members)
            assertEquals(1, u.isInvited);
    }

    @Test
    public void followWotAccountsFoundBySearch() throws Exception {
        ProfileActivity_ profile = ProfileTest.openOwnProfile("Lonely_Wolf");
        // Tab index 4 is the following list, which is empty for this new user.
        profile.getSupportActionBar().selectTab(profile.getSupportActionBar().getTabAt(4)); // following, empty
        // The wait is for the progress holder to be gone, so the empty list has loaded before the
        // menu item is clicked.
        idleUntil(() -> profile.findViewById(R.id.progress_holder) != null && profile.findViewById(R.id.progress_holder).getVisibility() == View.GONE);
        shadowOf(profile).clickMenuItem(R.id.follow_users);
        IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        FindUsersActivity_ find = launch(started.intent);
        idleUntil(() -> find.searchView != null);

        // Passing true submits the query. Two characters are refused with the toast below, and no
        // search is run.
        find.searchView.setQuery("St", true);
        assertEquals("Запрос должен быть больше 3х символов", ShadowToast.getTextOfLatestToast());
        find.searchView.setQuery("Steel_", true);
        ListView list = find.findViewById(android.R.id.list);
        // Six characters pass, and the search finds the one matching account.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        Intent result = pickAndConfirm(find, 0); // a WoT account, followed by account id with the token

        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("Follow: 1", ShadowToast.getTextOfLatestToast());
        ListView following = profile.findViewById(R.id.content_list);
        idleUntil(() -> following.getAdapter().getCount() == 1);
        UserVO steel = (UserVO) following.getAdapter().getItem(0);
        assertEquals("Steel_Hedgehog", steel.nickname);
        // virtual is 1 because the followed account is known only by its WoT account.
        assertEquals(1, steel.virtual); // not on the service himself
    }

    @Test
    public void listNavigationPagesOnFromTheEndAndStartsAfreshOnSwitch() throws Exception {
        int zlata = ProfileTest.registerElsewhere("Zlata"), oleg = ProfileTest.registerElsewhere("Oleg_T34");
        BattlesListActivity_ battles = signIn("Tanker_One");
        UApplication.apiClient.userFollow(zlata);
        UApplication.apiClient.userFollow(oleg);
        int me = REGISTERUSER.getInstance(battles).getUserId();
        // A raw POST from another user's session makes that user follow the app user, so the
        // followers list has one row.
        call(session("Zlata"), "POST", API + "user/" + me + "/follow", null, null); // one follower
        FindUsersActivity_ find = launch(new Intent(battles, FindUsersActivity_.class).putExtra("findType", FindUsersActivity.FindType.follow));
        ListView list = find.findViewById(android.R.id.list);
        // The count lives in a one-element array because the anonymous observer can only capture
        // effectively final locals.
        int[] changes = {0};
        find.followingAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        navigate(find, 1); // cleared, first page, then the next page asked for by the last row on screen
        String nextPage = "<--- HTTP 200 https://headquarters.example/api/user/" + me + "/following?offset=2&count=20";
        // Three changes match the clear, the first page and the follow-up page. The follow-up
        // request starts at offset 2, the size of the first page, and asks for 20 rows.
        idleUntil(() -> changes[0] == 3);
        assertTrue(ShadowLog.getLogsForTag("Retrofit").stream().anyMatch(l -> l.msg.startsWith(nextPage)));
        assertEquals(2, list.getAdapter().getCount());
        navigate(find, 2); // one row, fewer than the two before: its next page is asked for all the same
        // The followers list, of one row, likewise requests its next page starting at offset 1.
        idleUntil(() -> ShadowLog.getLogsForTag("Retrofit").stream().anyMatch(l -> l.msg.contains("/followers?offset=1&")));
        assertEquals(1, list.getAdapter().getCount());
        // Switching back starts again from offset zero, so the two rows return in the server's
        // order.
        navigate(find, 1);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Oleg_T34", ((UserVO) list.getAdapter().getItem(0)).nickname);
        assertEquals("Zlata", ((UserVO) list.getAdapter().getItem(1)).nickname);
    }

    @Test
    public void closingTheSelectionSendsNothing() throws Exception {
        BattlesListActivity_ battles = signIn("Oleg_T34");
        FindUsersActivity_ find = launch(new Intent(battles, FindUsersActivity_.class).putExtra("findType", FindUsersActivity.FindType.follow));
        idleUntil(() -> find.searchView != null);
        find.searchView.setQuery("Steel_", true);
        ListView list = find.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // A single row is checked, which starts the action mode.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // The appcompat close button ends the action mode without firing cab_add.
        find.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        long end = System.currentTimeMillis() + 1000; // time enough for a request, were one sent
        idleUntil(() -> find.isFinishing() || System.currentTimeMillis() > end);
        assertFalse(find.isFinishing());
        // The server holds no follows for the user, so closing sent no request.
        assertEquals(0, UApplication.apiClient.getUserFollowing(REGISTERUSER.getInstance(find).getUserId(), 0, 20).length);
    }
}
