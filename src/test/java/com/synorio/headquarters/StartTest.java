package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.synorio.headquarters.social.wot.data.WotStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Tests the launcher screen's start-up. With a stored session and a network, the screen checks the
 * session, gets a new WoT token and opens the battles list. Offline, it shows a no-connection view
 * whose retry goes on only once a network is back. Skipping sign-in and the about and terms
 * screens are covered too. launcher and idleFor are package-level helpers that SignInTest also
 * uses.
 */
public class StartTest extends AppTestBase {

    /** The screen the manifest's launcher entry starts. */
    static MainActivity_ launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The screen comes from the package manager's launch intent, so the test follows the
        // manifest's launcher entry instead of naming the activity.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Waits by wall clock: the condition turns true only once the current time passes end, for
     * example now plus 2000 for idleFor(2000).
     */
    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Sign-in and skip show; connected, the stored session is checked, its token prolonged, the list opens. */
    @Test
    public void launcherChecksStoredSessionAndGoesOn() throws Exception {
        signIn("Tanker_One");
        WotStorage wot = WotStorage.getInstance(RuntimeEnvironment.getApplication());
        // The old token is kept to show that the start-up check replaced it.
        String token = wot.get_wot_access_token();

        MainActivity_ main = launcher();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.skip_button).getVisibility());
        assertTrue(launchNext(main) instanceof BattlesListActivity_);
        assertNotEquals(token, wot.get_wot_access_token());
    }

    /** Offline: the no-connection view and no check; retry, once connected, runs the check. */
    @Test
    public void offlineRetryRunsTheCheckOnceConnected() throws Exception {
        signIn("Tanker_One");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network is saved so it can be put back before the second retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app should treat itself as offline and skip the session
        // check.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity_ main = launcher();
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "Retry", View.FIND_VIEWS_WITH_TEXT);
        // The retry button is found by its text, and its parent is taken as the no-connection view
        // to check for visibility.
        View retry = found.get(0), noConnection = (View) retry.getParent();
        assertTrue(noConnection.isShown());
        retry.performClick();
        // Still offline after a second: the view stays and no screen has been started.
        idleFor(1000);
        assertTrue(noConnection.isShown());
        assertNull(shadowOf(main.getApplication()).peekNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        // Once connected, the view is gone right after the click, before any waiting.
        assertEquals(View.GONE, noConnection.getVisibility());
        assertTrue(launchNext(main) instanceof BattlesListActivity_);
    }

    /** Skip opens the battles list, not signed in; the side menu offers sign-in. */
    @Test
    public void skipOpensBattlesListSignedOut() throws Exception {
        MainActivity_ main = launcher();
        main.findViewById(R.id.skip_button).performClick();
        BattlesListActivity_ list = launchNext(main);
        assertEquals(0, REGISTERUSER.getInstance(list).getUserId());
        assertEquals(View.GONE, list.findViewById(R.id.user_container).getVisibility());
        list.findViewById(R.id.login_button).performClick();
        // Sign-in from the signed-out list finishes the list and starts the launcher screen again.
        assertTrue(list.isFinishing());
        assertTrue(launchNext(list) instanceof MainActivity_);
    }

    /** About opens terms, whose text shows; up closes each screen. */
    @Test
    public void aboutOpensTermsAndUpClosesThem() throws Exception {
        AboutActivity_ about = Robolectric.buildActivity(AboutActivity_.class).setup().get();
        about.findViewById(R.id.terms_of_user).performClick();
        TermsActivity_ terms = launchNext(about);
        assertEquals(terms.getString(R.string.terms), ((TextView) terms.findViewById(R.id.terms_text)).getText().toString());
        // clickMenuItem with android.R.id.home imitates a tap on the action bar's up button.
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
