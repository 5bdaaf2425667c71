/*
 * Exercises the profile screen for the signed-in user and for another user: counters and stats,
 * the dialog of friends already on the service, a photo upload through the picker, following, the
 * memo, messaging, tab choice and list paging. registerElsewhere creates accounts through a
 * separate session before the app signs in, so they exist when the screens load. openOwnProfile
 * and openFriend reach each screen through its clicks, and followDiffRow finds a player's row in
 * the dialog. Tests that stop the stub server restart it in finally, and check that follow buttons
 * return to their state when requests fail.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.lists.ListOfFollowdiff_;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The own profile and another user's profile. */
public class ProfileTest extends AppTestBase {

    /** Another player signs up on the service from his own device; returns his user id. */
    static int registerElsewhere(String nickname) throws Exception {
        // session opens a separate session for the nickname; the id is read from that session's
        // own GET user answer.
        return UApplication.gson.fromJson(call(session(nickname), "GET", API + "user", null, null), UserVO.class).id;
    }

    /** Signs in and opens the own profile from the side menu. */
    static ProfileActivity_ openOwnProfile(String nickname) throws Exception {
        BattlesListActivity_ battles = signIn(nickname);
        battles.findViewById(R.id.user_container).performClick();
        // The click only starts the profile Intent; launchNext builds the Activity from it.
        return launchNext(battles);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row of the "friends already here" dialog that shows the given player. */
    static View followDiffRow(String nickname) {
        // The dialog appears only after its data loads, so it is awaited as showing before its
        // list is read.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's ListView is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        // getView with a null convertView builds a fresh row even when it is not laid out; the
        // method returns null when no row has the nickname.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((UserVO) list.getAdapter().getItem(i)).nickname.equals(nickname))
                return list.getAdapter().getView(i, null, list);
        return null;
    }

    @Test
    public void ownProfile() throws Exception {
        // Registering first means the dialog of friends already on the service has this player's
        // row.
        registerElsewhere("Zlata"); // Tanker_One's WoT friend, already on the service
        ProfileActivity_ profile = openOwnProfile("Tanker_One");
        // The wins text is filled last among the stats, so a non-empty value marks the profile as
        // loaded.
        idleUntil(() -> text(profile, R.id.user_wins).length() > 0);
        assertEquals("0", text(profile, R.id.user_followers));
        int joined = REGISTERUSER.getInstance(profile).getUser().created_at;
        // created_at is in seconds, hence the times 1000 for Date; the pattern and default locale
        // must match what the screen uses.
        assertEquals(new SimpleDateFormat("dd.MMM.yy", Locale.getDefault()).format(new Date(joined * 1000L)), text(profile, R.id.user_joined));
        assertEquals("5421", text(profile, R.id.user_rating));
        // 1712 / 3200 = 0.535, shown as 53.5.
        assertEquals("53.5% of 3200", text(profile, R.id.user_wins)); // 1712 wins of 3200
        // The own profile has six tabs; another user's has four.
        assertEquals(6, profile.getSupportActionBar().getTabCount());

        assertNotNull(followDiffRow("Zlata"));
        ShadowDialog.getLatestDialog().dismiss();

        // the photo: the picker answers with an image made here
        profile.findViewById(R.id.user_image).performClick();
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 40 by 30 red PNG is registered under a content Uri, so the screen's content resolver
        // reads it when the picker's result names that Uri.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView photo = profile.findViewById(R.id.user_image);
        // A width of 40 shows that the picked image itself was decoded and displayed.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Спасибо, Ваше фото загружено", ShadowToast.getTextOfLatestToast());
        // The user's avatar is set only after the upload answers; UserHelper.getMedium then gives
        // the address the image loader fetches.
        idleUntil(() -> REGISTERUSER.getInstance(profile).getUser().avatar != null);
        String avatar = UserHelper.getMedium(REGISTERUSER.getInstance(profile).getUser());
        assertTrue(avatar.startsWith("https://headquarters.example/media/"));
        idleUntil(() -> UApplication.imageLoader.getDiskCache().get(avatar) != null); // fetched from /media/

        // follow_users shows with the following tab and opens find users to follow
        profile.getSupportActionBar().selectTab(profile.getSupportActionBar().getTabAt(4));
        idleUntil(() -> profile.followUsers.isVisible());
        shadowOf(profile).clickMenuItem(R.id.follow_users);
        IntentForResult find = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(FindUsersActivity_.class.getName(), find.intent.getComponent().getClassName());
        assertSame(FindUsersActivity.FindType.follow, find.intent.getSerializableExtra("findType"));
    }

    @Test
    public void ownProfileOpensOnTheTabAskedFor() throws Exception {
        BattlesListActivity_ battles = signIn("Lonely_Wolf");
        ProfileActivity_ profile = launch(new Intent(battles, ProfileActivity_.class).putExtra("extraTab", ProfileActivity.Tabs.battles));
        // The extraTab extra picks the first selected tab, whose tag is the Tabs value.
        assertSame(ProfileActivity.Tabs.battles, profile.getSupportActionBar().getSelectedTab().getTag());
        idleUntil(() -> profile.battleAdd != null && profile.battleAdd.isVisible());
    }

    /** A WoT friend's profile, reached from Tanker_One's dialog of friends already on the service. */
    static ProfileActivity_ openFriend(String nickname) throws Exception {
        // Opens the own profile, clicks the player's avatar in the dialog row and builds the
        // screen it started, returning once its stats are loaded.
        registerElsewhere(nickname);
        ProfileActivity_ own = openOwnProfile("Tanker_One");
        followDiffRow(nickname).findViewById(R.id.user_avatar).performClick();
        ProfileActivity_ friend = launchNext(own);
        idleUntil(() -> text(friend, R.id.user_wins).length() > 0);
        return friend;
    }

    @Test
    public void anotherUsersProfile() throws Exception {
        ProfileActivity_ zlata = openFriend("Zlata");
        assertEquals(4, zlata.getSupportActionBar().getTabCount());
        // 1090 / 2150 = 50.6976..., shown as 50.69, so the value is cut to two decimals; rounding
        // would give 50.70.
        assertEquals("50.69% of 2150", text(zlata, R.id.user_wins)); // 1090 of 2150, cut to two decimals

        assertEquals("0", text(zlata, R.id.user_followers));
        zlata.findViewById(R.id.btn_follow).performClick();
        // The follower count changes only after the server answers, and the follow and unfollow
        // buttons swap.
        idleUntil(() -> text(zlata, R.id.user_followers).equals("1"));
        assertEquals(View.VISIBLE, zlata.findViewById(R.id.btn_unfollow).getVisibility());
        zlata.findViewById(R.id.btn_unfollow).performClick();
        idleUntil(() -> text(zlata, R.id.user_followers).equals("0"));
        assertEquals(View.VISIBLE, zlata.findViewById(R.id.btn_follow).getVisibility());

        EditText memo = zlata.findViewById(R.id.user_memo);
        memo.setText("plays arty");
        // The memo is sent by the keyboard's send action; the OK toast is the server's acceptance.
        memo.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idleUntil(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));

        zlata.findViewById(R.id.btn_message).performClick();
        Intent chat = shadowOf(zlata).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(zlata.userId, chat.getIntExtra("friendId", 0));
    }

    @Test
    public void followToggleInListsFlipsOnlyWhenTheServerAgrees() throws Exception {
        ProfileActivity_ oleg = openFriend("Oleg_T34");
        oleg.findViewById(R.id.btn_follow).performClick();
        idleUntil(() -> text(oleg, R.id.user_followers).equals("1"));
        // Tab 3 lists his followers, which after the follow above is only the signed-in user.
        oleg.getSupportActionBar().selectTab(oleg.getSupportActionBar().getTabAt(3)); // his followers: Tanker_One himself
        idleUntil(() -> oleg.findViewById(R.id.content_list) != null && ((ListView) oleg.findViewById(R.id.content_list)).getChildCount() == 1);
        View me = ((ListView) oleg.findViewById(R.id.content_list)).getChildAt(0);
        // Following oneself is refused by the server, so the error toast shows and the row's
        // buttons stay as they were.
        me.findViewById(R.id.btn_follow).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(oleg.getString(R.string.error), ShadowToast.getTextOfLatestToast()); // no following oneself
        assertEquals(View.VISIBLE, me.findViewById(R.id.btn_follow).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.btn_unfollow).getVisibility());
    }

    /**
     * Visibility check for the button waits below.
     */
    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void followButtonsComeBackWhenTheServerIsUnreachable() throws Exception {
        ProfileActivity_ zlata = openFriend("Zlata");
        // Following through the API, after the first screen loaded, leaves that screen showing
        // follow while the screen launched next shows unfollow.
        UApplication.apiClient.userFollow(zlata.userId);
        ProfileActivity_ followed = launch(new Intent(zlata, ProfileActivity_.class).putExtra("userId", zlata.userId));
        followed.getSupportActionBar().selectTab(followed.getSupportActionBar().getTabAt(3)); // her followers: Tanker_One himself
        // The Retrofit log entry for the offset=1 page shows that the followers list's last
        // request has answered before the server is stopped.
        idleUntil(() -> shown(followed.findViewById(R.id.btn_unfollow)) && ShadowLog.getLogsForTag("Retrofit").stream()
                .anyMatch(l -> l.msg.startsWith("<--- HTTP 200") && l.msg.contains("/followers?offset=1&"))); // her list's last page
        idleUntil(() -> ((ListView) followed.findViewById(R.id.content_list)).getChildCount() == 1);
        View me = ((ListView) followed.findViewById(R.id.content_list)).getChildAt(0);
        StubsServer.stop();
        try {
            // With the server down, each of the three clicks fails, and each button must come back
            // to what it showed before the click.
            zlata.findViewById(R.id.btn_follow).performClick();
            followed.findViewById(R.id.btn_unfollow).performClick();
            me.findViewById(R.id.btn_follow).performClick();
            idleUntil(() -> shown(zlata.findViewById(R.id.btn_follow)) && shown(followed.findViewById(R.id.btn_unfollow))
                    && shown(me.findViewById(R.id.btn_follow)));
        } finally {
            StubsServer.restart();
        }
    }

    @Test
    public void followingTabPagesOnFromTheEndAndRefreshStartsAfresh() throws Exception {
        int wolf = registerElsewhere("Lonely_Wolf");
        ProfileActivity_ profile = openOwnProfile("Steel_Hedgehog");
        // Following through the API before the tab opens gives the following list exactly one row.
        UApplication.apiClient.userFollow(wolf);
        int[] changes = {0};
        profile.getSupportActionBar().selectTab(profile.getSupportActionBar().getTabAt(4));
        // Running the pending transaction creates the tab's fragment now, so the observer is
        // registered before the first page arrives.
        profile.getSupportFragmentManager().executePendingTransactions(); // the tab's list; its first page not yet shown
        ListOfFollowdiff_ following = (ListOfFollowdiff_) profile.getSupportFragmentManager().findFragmentByTag("following");
        following.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Two changes: the first page, then the empty next page that its last row asked for.
        idleUntil(() -> changes[0] == 2); // the first page, then the next one asked for by its last row
        assertEquals(1, following.adapter.getCount());
        SwipeRefreshLayout refresh = profile.findViewById(R.id.refresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // A refresh adds three more changes, clearing, the first page, the next page, and the
        // count stays 1, so nothing is duplicated.
        idleUntil(() -> changes[0] == 5); // cleared, the first page again, the next one
        assertEquals(1, following.adapter.getCount());
        assertEquals("Lonely_Wolf", following.adapter.getItem(0).nickname);
    }
}
