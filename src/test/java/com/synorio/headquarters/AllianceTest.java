/*
 * Checks that the fourth action-bar tab, reached without signing in, shows the alliance fragment
 * and hides the battles one.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The alliance tab. */
public class AllianceTest extends AppTestBase {

    @Test
    public void allianceTabShowsItsView() throws Exception {
        // The launcher is left through skip_button, not through sign-in.
        MainActivity_ start = Robolectric.buildActivity(MainActivity_.class).setup().get();
        start.findViewById(R.id.skip_button).performClick();
        BattlesListActivity_ main = launchNext(start);
        ActionBar bar = main.getSupportActionBar();
        bar.selectTab(bar.getTabAt(3));
        // The fragment is added through the main looper, so the test waits for it before reading
        // its view.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("alliance") != null);
        View view = main.getSupportFragmentManager().findFragmentByTag("alliance").getView();
        assertTrue(view.isShown());
        assertTrue(!main.getSupportFragmentManager().findFragmentByTag("battles").isVisible());
    }
}
