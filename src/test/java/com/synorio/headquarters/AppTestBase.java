package com.synorio.headquarters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.synorio.headquarters.services.PushService;
import com.synorio.headquarters.social.wot.data.WotStorage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Robolectric is the app's host here: it creates UApplication from the manifest and runs the
 * screens; this base does the rest of the host's part (a fresh stubs server per test class, a
 * browser for the WoT sign-in page, starting the activity that an Intent names).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startStubs() throws Exception {
        StubsServer.restart();
    }

    @AfterClass
    public static void stopStubs() throws Exception {
        StubsServer.stop();
    }

    /** The app's singletons outlive a test's Application inside Robolectric's sandbox. */
    @Before
    public void resetSingletons() throws Exception {
        clearStatic(REGISTERUSER.class, "instance");
        clearStatic(REGISTERUSER.class, "user");
        clearStatic(WotStorage.class, "instance");
        clearStatic(PushService.class, "notificationManager");
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper (where @UiThread work and socket callbacks land) until cond holds. */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity the Intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A launch(Intent intent) throws Exception {
        Class<A> c = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The next activity that app code started, launched. */
    public static <A extends Activity> A launchNext(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from.getApplication()).getNextStartedActivity()) != null);
        return launch(next[0]);
    }

    /**
     * Plays the device's browser for the WoT sign-in dialog: loads the page the app opened,
     * submits the nickname and hands the redirect to the app's WebViewClient.
     */
    public static void answerWotSignIn(String nickname) throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&nickname=" + nickname).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView)
            return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }

    public static final String API = "https://headquarters.example/api/";

    /** A second person on the service, beside the app: signs in through the WoT stand-in, returns the session id. */
    public static String session(String nickname) throws Exception {
        String location = call(null, "GET", "https://api.worldoftanks.ru/wot/auth/login/?redirect_uri=http://localhost/&nickname=" + nickname, null, "Location");
        String q = location.substring(location.indexOf('?') + 1);
        String token = q.replaceAll(".*access_token=([^&]*).*", "$1"), account = q.replaceAll(".*account_id=([^&]*).*", "$1");
        String cookie = call(null, "GET", "https://headquarters.example/api/user/wot?access_token=" + token + "&account_id=" + account, null, "Set-Cookie");
        return cookie.replaceAll("sessionid=([^;]*).*", "$1");
    }

    /** One request of that person; the app's cookie handler is set aside meanwhile. */
    public static String call(String sid, String method, String url, String body, String header) throws Exception {
        CookieHandler app = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (sid != null)
                c.setRequestProperty("Cookie", "sessionid=" + sid);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (header != null)
                return c.getHeaderField(header);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            CookieHandler.setDefault(app);
        }
    }

    /** Signs in from the launcher as a user does, and returns the battles list it leads to. */
    public static BattlesListActivity_ signIn(String nickname) throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.sign_in).performClick();
        answerWotSignIn(nickname);
        return launchNext(main);
    }
}
