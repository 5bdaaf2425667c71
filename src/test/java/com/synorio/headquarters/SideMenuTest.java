/*
 * Drives the battles list's side menu under Robolectric: each test signs in, clicks menu views,
 * and checks either the views' state or the Intent the application was asked to start next. The
 * first test also has a second session follow a WoT account over plain HTTP. It then waits until
 * that follow shows as a count of 1 on the menu before checking where each item leads. The other
 * tests log out and check that the stored user id drops to 0 in three cases: the server answers,
 * the server is stopped, or the answers come back after the menu's view is gone.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class SideMenuTest extends AppTestBase {

    /** The signed-in menu, its count on the action bar, and where each item leads. */
    @Test
    public void sideMenuOfSignedInUser() throws Exception {
        // This runs before signIn, so the follow exists by the time the menu asks for its count.
        followAccount("Tanker_One", 1002);
        BattlesListActivity_ list = signIn("Zlata");
        Application app = list.getApplication();
        TextView name = list.findViewById(R.id.user_name);
        // The count comes back later than the screen is built, so the test waits for the text
        // rather than asserting at once.
        idleUntil(() -> "1".equals(((TextView) list.findViewById(R.id.ntfy_cnt)).getText().toString()));
        assertEquals("Zlata", name.getText().toString());
        // getCompoundDrawables gives left, top, right, bottom, so index 2 is the drawable to the
        // right of the name.
        assertEquals(R.drawable.online_circle, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ic_contact_picture,
                shadowOf(((ImageView) list.findViewById(R.id.user_avatar)).getDrawable()).getCreatedFromResId());
        assertEquals("Ver: 0.57 (48)", ((TextView) list.findViewById(R.id.version)).getText().toString());

        // The button is found by its text, the count "1" that the wait above made sure of.
        Button count = countButton(list);
        assertEquals("1", count.getText().toString());
        count.performClick();
        assertEquals(ProfileActivity.Tabs.notifications, next(app).getSerializableExtra("extraTab"));
        list.findViewById(R.id.user_container).performClick();
        // The profile is opened for the signed-in user; a missing extra would read as 0 and fail
        // against a real id.
        assertEquals(REGISTERUSER.getInstance(app).getUserId(), next(app).getIntExtra("userId", 0));
        list.findViewById(R.id.user_notification).performClick();
        assertEquals(ProfileActivity.Tabs.notifications, next(app).getSerializableExtra("extraTab"));
        list.findViewById(R.id.create_battle_btn).performClick();
        assertEquals(BattleCreateActivity_.class.getName(), next(app).getComponent().getClassName());
        list.findViewById(R.id.about_button).performClick();
        assertEquals(AboutActivity_.class.getName(), next(app).getComponent().getClassName());
        list.findViewById(R.id.share_btn).performClick();
        // The share button starts a chooser, and the shared Intent travels inside it as
        // EXTRA_INTENT, so the text is read from the inner Intent.
        Intent chooser = next(app), share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(list.getString(R.string.share_app_text) + "\n" + list.getString(R.string.share_link),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Log out: back to the signed-out menu; coming back to the list afterwards must not crash. */
    @Test
    public void logOutShowsSignedOutMenu() throws Exception {
        signIn("Zlata");
        // The controller is kept so that the same activity can be paused and resumed after logging
        // out.
        ActivityController<BattlesListActivity_> c = Robolectric.buildActivity(BattlesListActivity_.class).setup();
        BattlesListActivity_ list = c.get();
        list.findViewById(R.id.logout_button).performClick();
        idleUntil(() -> list.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.user_container).getVisibility());
        assertEquals(0, REGISTERUSER.getInstance(list).getUserId());
        // Pause and resume runs the menu's resume path again on a signed-out state; the login
        // button must still show afterwards.
        c.pause().resume();
        assertEquals(View.VISIBLE, list.findViewById(R.id.login_button).getVisibility());
    }

    /** Log out with the server out of reach: the local user is cleared all the same. */
    @Test
    public void logOutWithoutTheServer() throws Exception {
        signIn("Zlata");
        BattlesListActivity_ list = Robolectric.buildActivity(BattlesListActivity_.class).setup().get();
        // With the server stopped the log-out request cannot be answered, yet the local user must
        // still be cleared.
        StubsServer.stop();
        try {
            list.findViewById(R.id.logout_button).performClick();
            idleUntil(() -> list.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        } finally {
            // The restart sits in finally so later tests get a server, with empty state, even if
            // the wait fails.
            StubsServer.restart();
        }
        assertEquals(0, REGISTERUSER.getInstance(list).getUserId());
    }

    /** The log out's and the count's results come back after the menu's view is gone: the user is still signed out. */
    @Test
    public void resultsAfterTheMenuViewIsGone() throws Exception {
        signIn("Zlata");
        BattlesListActivity_ list = Robolectric.buildActivity(BattlesListActivity_.class).setup().get();
        list.findViewById(R.id.logout_button).performClick();
        // Hiding the menu fragment's view right after the click lets the log-out's answer arrive
        // with no view to update.
        BattleScreenTest.showView(list, list.menuFragment, false);
        BattleScreenTest.showView(list, list.menuFragment, true); // resumed again: asks for the count
        BattleScreenTest.showView(list, list.menuFragment, false);
        // The user id and the login button are checked only after the outstanding answers have
        // been let through.
        BattleScreenTest.settle();
        assertEquals(0, REGISTERUSER.getInstance(list).getUserId());
        // The view is shown once more so that the signed-out menu can be checked on screen.
        BattleScreenTest.showView(list, list.menuFragment, true);
        assertEquals(View.VISIBLE, list.findViewById(R.id.login_button).getVisibility());
    }

    /**
     * Takes the next recorded activity start off Robolectric's queue, so each click is matched
     * with its own Intent; a start left unread would shift every later check.
     */
    private static Intent next(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * findViewsWithText matches any view whose text contains "1", ignoring case, across the whole
     * window. Matches that are not Buttons are skipped, and finding no Button fails the test.
     */
    private static Button countButton(BattlesListActivity_ list) {
        ArrayList<View> found = new ArrayList<>();
        list.getWindow().getDecorView().findViewsWithText(found, "1", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button)
                return (Button) v;
        throw new AssertionError("no count button");
    }

    /** A second person, a plain HTTP client beside the app, signs in and follows a WoT account. */
    private static void followAccount(String nickname, long accountId) throws Exception {
        // The follower is taken from the session's cookie. If the account has no user on the
        // backend yet, the backend creates a virtual one for it. That lets this follow succeed
        // before the account's owner signs in, and signIn later takes over that same user.
        call(session(nickname), "POST", API + "register/" + accountId + "/follow?access_token=", "", null);
    }
}
