/*
 * Robolectric tests that drive the battle screen against the server reached through call and the
 * app's API client. The helpers create battles over HTTP with a session and open the screen by
 * battle id, waiting until its details fragment has loaded. They also switch tabs to reach the
 * followers list and hand a screen's result back to the screen that started it. Each test sets up
 * server state with another user's session, then clicks views and waits with idleUntil until the
 * UI shows the server's answer. The tests cover the owner's view, following and unfollowing,
 * refused or failed requests, and results that arrive while the details fragment has no view.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.fragments.BattleFragment;
import com.synorio.headquarters.social.wot.data.WotStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BattleScreenTest extends AppTestBase {

    /**
     * The options menu is built after the activity starts, so this waits until the menu exists and
     * holds the wanted item. It returns the whole menu so callers can find or perform that item.
     */
    static Menu menu(Activity a, int id) {
        idleUntil(() -> shadowOf(a).getOptionsMenu() != null && shadowOf(a).getOptionsMenu().findItem(id) != null);
        return shadowOf(a).getOptionsMenu();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int visibility(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    /** A battle that person creates; its id. */
    static int battleOf(String sid, String privacy) throws Exception {
        // Posts a "platoon" battle described as "Night raid", dated two hours ahead (seconds now
        // plus 7200), with the given privacy string. What call returns is parsed as the new
        // battle's id, so a non-numeric reply makes parseInt throw NumberFormatException.
        return Integer.parseInt(call(sid, "POST", API + "battle", "{\"descr\":\"Night raid\",\"type\":\"platoon\",\"privacy\":\""
                + privacy + "\",\"battle_date\":" + (System.currentTimeMillis() / 1000 + 7200) + "}", null));
    }

    /** The battle screen as the list opens it, with its details loaded. */
    static BattleActivity_ open(Activity from, int id) throws Exception {
        // The battle id travels as the "battleId" extra; waiting for getBattleData lets callers
        // read the details view straight away.
        BattleActivity_ screen = launch(new Intent(from, BattleActivity_.class).putExtra("battleId", id));
        idleUntil(() -> profile(screen).getBattleData() != null);
        return screen;
    }

    static BattleFragment profile(BattleActivity_ screen) {
        // findFragmentByTag returns null when no fragment with the tag "profile" has been added.
        return (BattleFragment) screen.getSupportFragmentManager().findFragmentByTag("profile");
    }

    static ListView followers(BattleActivity_ screen) {
        // Tab index 1 is the followers tab. Selecting it adds the fragment tagged "followers",
        // whose view can come later, so the code waits for both before it reaches content_list.
        screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(1));
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("followers") != null
                && screen.getSupportFragmentManager().findFragmentByTag("followers").getView() != null);
        return (ListView) screen.getSupportFragmentManager().findFragmentByTag("followers").getView().findViewById(R.id.content_list);
    }

    /** The host's part when a screen started for a result finishes: its result goes back to the caller. */
    static void returnResult(Activity from, Activity to) {
        // Consumes the recorded for-result starts in order until it finds the one aimed at the
        // class of from. It then delivers from's result code and intent to to, as the system would
        // on finish.
        ShadowActivity.IntentForResult req;
        do req = shadowOf(to).getNextStartedActivityForResult();
        while (!req.intent.getComponent().getClassName().equals(from.getClass().getName()));
        shadowOf(to).receiveResult(req.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Takes the fragment's view away, as the back stack does, or gives it back; the fragment keeps its activity. */
    static void showView(FragmentActivity a, Fragment f, boolean show) {
        // Detaching tears down the fragment's view but keeps the fragment with its activity, and
        // attaching builds a new view. executePendingTransactions applies the change at once, so
        // the caller sees it on the next line.
        FragmentTransaction t = a.getSupportFragmentManager().beginTransaction();
        (show ? t.attach(f) : t.detach(f)).commit();
        a.getSupportFragmentManager().executePendingTransactions();
    }

    /** Lets the requests under way come back and their results run. */
    static void settle() throws InterruptedException {
        // The fixed one-second sleep gives background requests time to return. The always-true
        // condition then makes idleUntil run whatever they queued.
        Thread.sleep(1000);
        idleUntil(() -> true);
    }


    @Test
    public void ownerSeesDetailsAcceptsInvitesDeletes() throws Exception {
        // Oleg needs a session of his own before Tanker_One signs in, so that he can follow the
        // battle over HTTP.
        String oleg = session("Oleg_T34");
        BattlesListActivity_ main = signIn("Tanker_One");
        BattleVO b = BattlesListTest.battle("Tonight");
        // Created through the app's client while Tanker_One is signed in, so Tanker_One owns the
        // battle.
        int id = UApplication.apiClient.createBattle(b);
        call(oleg, "POST", API + "battle/" + id + "/follow", "", null);

        BattleActivity_ screen = open(main, id);
        View details = profile(screen).getView();
        assertEquals("Tanker_One", text(details, R.id.battle_creator));
        assertEquals("Team battle", text(details, R.id.battle_type));
        assertEquals("Everyone", text(details, R.id.battle_privacy));
        assertEquals("Tonight", text(details, R.id.battle_descr));
        // With Oleg's follow still pending, the test expects 0 / 1. After Oleg is accepted and
        // Zlata invited, it expects 1 / 1.
        assertEquals("0 / 1", text(details, R.id.battle_followers));
        int delta = REGISTERUSER.getInstance(screen).getTimedelta();
        // battle_date is in seconds and is shifted by the timedelta the app keeps before
        // formatting. For example, battle_date 5000 and delta 200 give new Date(4800000).
        assertEquals(new SimpleDateFormat("HH:mm, dd.MMM", Locale.getDefault()).format(new Date(1000L * (b.battle_date - delta))),
                text(details, R.id.battle_date));
        // The owner gets no follow or unfollow buttons.
        assertEquals(View.GONE, visibility(details, R.id.follow_container));
        assertTrue(menu(screen, R.id.action_edit).findItem(R.id.action_edit).isVisible());
        // profile, followers, notifications (the owner's), chat (the owner is in his battle)
        assertEquals(4, screen.getSupportActionBar().getTabCount());

        ListView followers = followers(screen);
        // Waits for the row to be laid out, not just for the adapter, because the row's own
        // buttons are clicked next.
        idleUntil(() -> followers.getChildCount() == 1);
        View row = followers.getChildAt(0);
        assertEquals("Oleg_T34", text(row, R.id.user_name));
        row.findViewById(R.id.btn_accept).performClick();
        // Accepting is asynchronous; the reject button appearing marks that the server's answer
        // has been applied to the row.
        idleUntil(() -> visibility(row, R.id.btn_reject) == View.VISIBLE);
        assertEquals("Accepted", text(row, R.id.accepted));

        // the notifications tab lists Oleg's request
        screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(2));
        // Tab index 2 holds the owner's notifications. As with followers, the fragment and its
        // view can arrive after the tab is selected.
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("notifications") != null
                && screen.getSupportFragmentManager().findFragmentByTag("notifications").getView() != null);
        ListView notes = (ListView) screen.getSupportFragmentManager().findFragmentByTag("notifications").getView().findViewById(R.id.content_list);
        idleUntil(() -> notes.getAdapter() != null && notes.getAdapter().getCount() == 1);

        // invite Zlata, found by name, through the find-users screen
        menu(screen, R.id.invite_users).performIdentifierAction(R.id.invite_users, 0);
        // The invite action starts the find-users screen, which launchNext picks up as the next
        // started activity.
        FindUsersActivity_ find = launchNext(screen);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu(find, R.id.action_search).findItem(R.id.action_search));
        // Passing true submits the query, which starts the search for the name.
        search.setQuery("Zlata", true);
        ListView found = (ListView) find.findViewById(android.R.id.list);
        idleUntil(() -> found.getAdapter().getCount() == 1);
        FindUsersTest.pickAndConfirm(find, 0); // the action mode's Invite button sends the picked row
        // The find-users screen was started for a result, so its result is handed back here before
        // the toast that counts the invited users is checked.
        returnResult(find, screen);
        assertEquals("Invited: 1", ShadowToast.getTextOfLatestToast());
        // The invited user adds a second row to the followers list.
        idleUntil(() -> "1 / 1".equals(text(details, R.id.battle_followers)) && followers.getAdapter().getCount() == 2);

        menu(screen, R.id.action_delete).performIdentifierAction(R.id.action_delete, 0);
        // Deleting asks for confirmation first; only the positive button goes on to delete the
        // battle and finish the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(screen::isFinishing);
        assertEquals("Battle deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followAndUnfollowChangeTheCounts() throws Exception {
        // Tanker_One owns the battle and Zlata views it, so she is not the owner.
        int id = battleOf(session("Tanker_One"), "ALL");
        BattleActivity_ screen = open(signIn("Zlata"), id);
        View details = profile(screen).getView();
        assertEquals("0 / 0", text(details, R.id.battle_followers));
        // A viewer who is neither owner nor member gets only the profile and followers tabs.
        assertEquals(2, screen.getSupportActionBar().getTabCount());
        // The edit item stays in the menu but is hidden for a non-owner.
        assertFalse(menu(screen, R.id.action_edit).findItem(R.id.action_edit).isVisible());

        details.findViewById(R.id.battle_follow).performClick();
        // On a battle open to everyone, following swaps the buttons and the second counter goes
        // from 0 to 1.
        idleUntil(() -> visibility(details, R.id.battle_unfollow) == View.VISIBLE);
        assertEquals(View.GONE, visibility(details, R.id.battle_follow));
        assertEquals("0 / 1", text(details, R.id.battle_followers));

        details.findViewById(R.id.battle_unfollow).performClick();
        idleUntil(() -> visibility(details, R.id.battle_follow) == View.VISIBLE);
        assertEquals(View.GONE, visibility(details, R.id.battle_unfollow));
        assertEquals("0 / 0", text(details, R.id.battle_followers));

        // Tapping the creator's name opens ProfileActivity with that user's id as the "userId"
        // extra.
        details.findViewById(R.id.battle_creator).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(profile(screen).getBattleData().user.id, next.getIntExtra("userId", 0));
    }

    @Test
    public void refusedFollowChangesNothingAndAnInvitedUserJoinsTheChat() throws Exception {
        String tanker = session("Tanker_One");
        // A PRIVATE battle, so Zlata's follow below is refused.
        int id = battleOf(tanker, "PRIVATE");
        BattlesListActivity_ main = signIn("Zlata");
        BattleActivity_ screen = open(main, id);
        View details = profile(screen).getView();
        details.findViewById(R.id.battle_follow).performClick(); // the server answers -1
        idleUntil(() -> visibility(details, R.id.battle_follow) == View.VISIBLE);
        assertEquals(View.GONE, visibility(details, R.id.battle_unfollow));
        // A refused follow leaves the buttons and the counters as they were.
        assertEquals("0 / 0", text(details, R.id.battle_followers));

        // The owner invites Zlata by posting follow with her user id in the path.
        call(tanker, "POST", API + "battle/" + id + "/follow/" + REGISTERUSER.getInstance(main).getUserId(), "", null);
        // A fresh screen loads the invitation; an invited user sees both buttons, to take it up or
        // refuse it.
        BattleActivity_ invited = open(main, id);
        View again = profile(invited).getView();
        assertEquals(View.VISIBLE, visibility(again, R.id.battle_follow));
        assertEquals(View.VISIBLE, visibility(again, R.id.battle_unfollow));
        again.findViewById(R.id.battle_follow).performClick(); // taking up the invitation: accepted
        // Once the invitation is accepted Zlata is in the battle, so a third tab, the chat,
        // appears.
        idleUntil(() -> invited.getSupportActionBar().getTabCount() == 3);
        assertEquals("1 / 1", text(again, R.id.battle_followers));
    }

    @Test
    public void followerRowsAcceptRejectAndARefusedAcceptKeepsTheState() throws Exception {
        String oleg = session("Oleg_T34");
        // Zlata's session only has to exist; the owner's client adds the second row below.
        session("Zlata");
        BattlesListActivity_ main = signIn("Tanker_One");
        int id = UApplication.apiClient.createBattle(BattlesListTest.battle("Rows"));
        call(oleg, "POST", API + "battle/" + id + "/follow", "", null);
        // Registers account 1002 to the battle with the token from WotStorage. The test expects
        // this row to read Invited.
        UApplication.apiClient.battleRegisterAccount(id, 1002, WotStorage.getInstance(main).get_wot_access_token());

        ListView rows = followers(open(main, id));
        idleUntil(() -> rows.getChildCount() == 2);
        View olegRow = rows.getChildAt(0), zlataRow = rows.getChildAt(1);
        // A pending follower shows Following with only the accept button, and an invited row shows
        // no buttons.
        assertEquals("Following", text(olegRow, R.id.accepted));
        assertEquals(View.VISIBLE, visibility(olegRow, R.id.btn_accept));
        assertEquals(View.GONE, visibility(olegRow, R.id.btn_reject));
        assertEquals("Invited", text(zlataRow, R.id.accepted));
        assertEquals(View.GONE, visibility(zlataRow, R.id.btn_accept));
        assertEquals(View.GONE, visibility(zlataRow, R.id.btn_reject));

        olegRow.findViewById(R.id.btn_accept).performClick();
        idleUntil(() -> visibility(olegRow, R.id.btn_reject) == View.VISIBLE);
        // Rejecting an accepted follower returns the row to the pending state: Following, with the
        // accept button.
        olegRow.findViewById(R.id.btn_reject).performClick();
        idleUntil(() -> visibility(olegRow, R.id.btn_accept) == View.VISIBLE);
        assertEquals("Following", text(olegRow, R.id.accepted));
        assertEquals(View.GONE, visibility(olegRow, R.id.btn_reject));

        // Oleg unfollows behind the screen's back, so the row is stale. The accept that follows
        // fails, shows the Error toast and leaves the row unchanged.
        call(oleg, "POST", API + "battle/" + id + "/unfollow", "", null);
        olegRow.findViewById(R.id.btn_accept).performClick(); // the server answers -1
        idleUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, visibility(olegRow, R.id.btn_accept));
        assertEquals("Following", text(olegRow, R.id.accepted));
    }

    @Test
    public void resultsAfterTheViewIsGoneAndAFailedFollow() throws Exception {
        String tanker = session("Tanker_One");
        int id = battleOf(tanker, "ALL");
        BattleActivity_ screen = open(signIn("Zlata"), id);
        BattleFragment profile = profile(screen);
        // The follow request is sent while the view exists. The view is then removed, and
        // getBattle starts a reload whose result also comes back while there is no view.
        profile.getView().findViewById(R.id.battle_follow).performClick();
        showView(screen, profile, false); // the follow's result and a reload's come back to no view
        profile.getBattle();
        settle();
        showView(screen, profile, true);
        // Reattaching built a new view, so it is fetched again; it must show the followed state
        // that arrived while there was no view.
        View details = profile.getView();
        idleUntil(() -> visibility(details, R.id.battle_unfollow) == View.VISIBLE);
        assertEquals("0 / 1", text(details, R.id.battle_followers));

        // The owner deletes the battle, so the unfollow that follows fails. The unfollow button
        // stays and the progress indicator is hidden again.
        call(tanker, "POST", API + "battle/" + id + "/delete", "", null);
        details.findViewById(R.id.battle_unfollow).performClick(); // the server answers 404
        idleUntil(() -> visibility(details, R.id.battle_unfollow) == View.VISIBLE);
        assertEquals(View.GONE, visibility(details, R.id.follow_progress));
    }
}
