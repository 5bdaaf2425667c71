package com.synorio.headquarters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.lists.ListOfBattles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app run in its host, against the stubs server that README's command started. Robolectric
 * creates UApplication and the launcher from the manifest; this example does the rest of the
 * host's part (the browser of the sign-in page, starting what the app asks to start) and prints
 * where the app went. Run: mvn -q test -Dtest=StartExample -Dnickname=Tanker_One
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        String nickname = System.getProperty("nickname", "Tanker_One");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", tapping sign in as " + nickname);
        main.findViewById(R.id.sign_in).performClick();
        AppTestBase.answerWotSignIn(nickname);

        // The app goes on by itself: register, the push service, hello, the battles list.
        Intent[] next = new Intent[1];
        AppTestBase.idleUntil(() -> ShadowToast.getLatestToast() != null
                || (next[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null);
        if (next[0] == null) {
            System.out.println("Screen: " + main.getClass().getSimpleName() + ", toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        if (service != null)
            Robolectric.buildService(com.synorio.headquarters.services.PushService_.class, service).create().startCommand(0, 1);
        Activity screen = AppTestBase.launch(next[0]);
        ListView list = (ListView) ((ListOfBattles) ((BattlesListActivity_) screen).getSupportFragmentManager()
                .findFragmentByTag(BattlesListActivity.Tabs.battles.toString())).getView().findViewById(R.id.content_list);
        AppTestBase.idleUntil(() -> screen.findViewById(R.id.progress_holder).getVisibility() != View.VISIBLE);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", signed in as "
                + ((TextView) screen.findViewById(R.id.user_name)).getText()
                + " (user id " + REGISTERUSER.getInstance(screen).getUserId() + "), push service "
                + (service != null ? "started" : "not started"));
        System.out.println("Rows: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));
    }

    private static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
