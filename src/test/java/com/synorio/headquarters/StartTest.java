package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsSignInAndSkip() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UApplication);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.skip_button).getVisibility());
    }
}
