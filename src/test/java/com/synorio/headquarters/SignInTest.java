/*
 * Checks the sign-in path from the launcher screen. A successful answer to the WoT sign-in page
 * must leave a stored token and account, a registered user, the push service started and the
 * battles list showing the nickname. A refusal by the WoT page, or by the backend's register, must
 * leave no token or user and start no screen. REGISTERUSER's storage is also checked on its own: a
 * new instance reads back what another stored, and the time delta goes in as minutes and comes out
 * as seconds. A last test checks that an expired token sends the start-up screen back to sign-in.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.services.PushService_;
import com.synorio.headquarters.social.wot.data.WotStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    /** Token stored, registered, user stored, push started, then the list with the nickname. */
    @Test
    public void signInLeadsToBattlesList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BattlesListActivity_ list = signIn("Zlata");
        assertEquals(1002, WotStorage.getInstance(app).get_account_id());
        assertTrue(WotStorage.getInstance(app).get_wot_access_token().length() > 0);
        assertTrue(REGISTERUSER.getInstance(app).getUserId() > 0);
        assertEquals("Zlata", REGISTERUSER.getInstance(app).getUser().nickname);
        // getNextStartedService takes the first recorded service start, so the push service must
        // be the first service the app started.
        assertEquals(PushService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Zlata", ((TextView) list.findViewById(R.id.user_name)).getText().toString());
    }

    /** The user is kept for the next start, hello's minutes as seconds, and signed out there is none. */
    @Test
    public void registerUserKeepsUserAndTimeDelta() {
        Application app = RuntimeEnvironment.getApplication();
        UserVO vo = new UserVO();
        vo.id = 7;
        vo.nickname = "Zlata";
        REGISTERUSER.getInstance(app).setUser(vo);
        // Minus 3 is in minutes; the new instance below reads it back as -180 seconds.
        REGISTERUSER.getInstance(app).setTimedelta(-3);

        // A new instance rather than the shared one, so the assertions read what was kept for the
        // next start, not what one object holds.
        REGISTERUSER next = new REGISTERUSER(app);
        assertEquals(7, next.getUserId());
        assertEquals("Zlata", next.getUser().nickname);
        assertEquals(-180, next.getTimedelta());
        // After setUser(null), getUser still returns an object, an empty one whose nickname is
        // null, and the id is 0.
        next.setUser(null);
        assertEquals(0, next.getUserId());
        assertNull(next.getUser().nickname);
    }

    /** An unknown nickname is refused by the WoT sign-in: its message shows, the screen stays. */
    @Test
    public void refusedSignInStaysOnSignInScreen() throws Exception {
        MainActivity_ main = StartTest.launcher();
        main.findViewById(R.id.sign_in).performClick();
        answerWotSignIn("Nobody_Here");
        assertEquals("AUTH_CANCEL", ShadowToast.getTextOfLatestToast());
        assertNull(WotStorage.getInstance(main).get_wot_access_token());
        // peek leaves the queue as it is; null means no screen was started.
        assertNull(shadowOf(main.getApplication()).peekNextStartedActivity());
    }

    /** A token the backend does not know is refused at register: no user, the screen stays. */
    @Test
    public void refusedRegisterStaysOnSignInScreen() throws Exception {
        MainActivity_ main = StartTest.launcher();
        main.findViewById(R.id.sign_in).performClick();
        // The sign-in page is shown in a dialog holding a WebView. The test waits for it, then
        // hands its client a redirect URL directly instead of loading a page.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // expires_at is an hour ahead, so the token is refused for being unknown, not for being
        // expired. The backend's register compares the token's account with account_id and answers
        // 0 when they differ.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.worldoftanks.ru/wot/blank/?status=ok"
                + "&access_token=forged&account_id=1002&expires_at=" + (System.currentTimeMillis() / 1000 + 3600));
        // A refusal changes nothing the test could wait for, so it waits 2 seconds of wall time
        // for any screen that is wrongly started.
        StartTest.idleFor(2000);
        assertNull(shadowOf(main.getApplication()).peekNextStartedActivity());
        assertEquals(0, REGISTERUSER.getInstance(main).getUserId());
        assertTrue(main.findViewById(R.id.main_container).isShown());
    }

    /** An expired WoT token makes the start's check ask for sign-in again, which then goes on. */
    @Test
    public void expiredTokenAsksForSignInAgain() throws Exception {
        signIn("Zlata");
        Application app = RuntimeEnvironment.getApplication();
        // One second in the past, in epoch seconds like the expires_at of the sign-in redirect.
        WotStorage.getInstance(app).set_expires_at(System.currentTimeMillis() / 1000 - 1);
        // Kept to tell the new sign-in dialog apart from the one the earlier sign-in left behind.
        Dialog first = ShadowDialog.getLatestDialog();

        MainActivity_ main = StartTest.launcher();
        idleUntil(() -> ShadowDialog.getLatestDialog() != first);
        assertNull(shadowOf(app).peekNextStartedActivity());
        answerWotSignIn("Zlata");
        assertTrue(launchNext(main) instanceof BattlesListActivity_);
    }
}
