/*
 * Shows a user's profile as action-bar tabs, each backed by a fragment that is created on first
 * selection and afterwards only shown or hidden. Each fragment is found again through a tag equal
 * to its tab's enum name. afterViews builds the tabs and selects the one named in the extraTab
 * extra; the dialogs and notifications tabs exist only on the own profile, which is the case when
 * userId is 0 or equals the stored id. Selecting a tab rebuilds the options menu, whose follow and
 * add-battle items launch other screens, and a follow result refreshes the profile and following
 * fragments. Image picking comes from UploadImageActivity, and the chosen photo is handed to the
 * profile fragment.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.synorio.headquarters.fragments.UserProfileFragment;
import com.synorio.headquarters.fragments.UserProfileFragment_;
import com.synorio.headquarters.lists.ListOfBattles;
import com.synorio.headquarters.lists.ListOfBattles_;
import com.synorio.headquarters.lists.ListOfDialogs_;
import com.synorio.headquarters.lists.ListOfFollowdiff;
import com.synorio.headquarters.lists.ListOfFollowdiff_;
import com.synorio.headquarters.lists.ListOfNotifications_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;

@EActivity(R.layout.activity_profile)
@OptionsMenu(R.menu.activity_profile)
public class ProfileActivity extends UploadImageActivity
        implements ActionBar.TabListener, UserProfileFragment.OnProfileFragmentInteractionListener {

    /**
     * Each constant's name is the fragment tag for its tab, so renaming a constant changes which
     * stored fragment is found.
     */
    public enum Tabs { profile, dialogs, battles, notifications, followers, following }
    @OptionsMenuItem(R.id.follow_users) MenuItem followUsers;
    @OptionsMenuItem(R.id.battle_add)
    MenuItem battleAdd;

    /**
     * Tab to open first; when it is null or not among the built tabs, the first tab (profile) is
     * selected.
     */
    @Extra
    Tabs extraTab;
    /**
     * 0 means the signed-in user; afterViews replaces it with the stored id.
     */
    @Extra int userId;

    /**
     * Request code for the follow search, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_FOLLOW = 658;

    @AfterViews
    void afterViews()
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setTabListener(this);
        tab.setTag(Tabs.profile);
        tab.setText(R.string.profile_info);
        tab.setIcon(R.drawable.ic_about);
        // Passing false keeps addTab from selecting the tab; the single selection happens after
        // all tabs exist.
        getSupportActionBar().addTab(tab, false);

        if (userId == 0)
        {
            // With no user given, the profile is the signed-in user's, which also turns on the
            // own-profile tabs below.
            userId = REGISTERUSER.getInstance(getApplicationContext()).getUserId();
        }

        /* Dialogs */
        if (userId == REGISTERUSER.getInstance(getApplicationContext()).getUserId())
        {
            tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.dialogs);
            tab.setText(R.string.profile_dialogs_tab);
            tab.setIcon(R.drawable.ic_action_content_email);
            getSupportActionBar().addTab(tab, false);
        }

        /* Battles */
        tab = getSupportActionBar().newTab();
        tab.setTabListener(this);
        tab.setTag(Tabs.battles);
        tab.setText(R.string.profile_battles_tab);
        tab.setIcon(R.drawable.ic_action_battle);
        getSupportActionBar().addTab(tab, false);


        /* Notifications */
        if (userId == REGISTERUSER.getInstance(getApplicationContext()).getUserId())
        {
            tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.notifications);
            tab.setText(R.string.profile_ntfy_tab);
            tab.setIcon(R.drawable.ic_action_notification);
            getSupportActionBar().addTab(tab, false);
        }


        /* Following */
        tab = getSupportActionBar().newTab();
        // Following is added before Followers, so the tab order differs from the enum order.
        tab.setTabListener(this);
        tab.setTag(Tabs.following);
        tab.setText(R.string.profile_following_tab);
        tab.setIcon(R.drawable.ic_followers);
        getSupportActionBar().addTab(tab, false);

        /* Followers */
        tab = getSupportActionBar().newTab();
        tab.setTabListener(this);
        tab.setTag(Tabs.followers);
        tab.setText(R.string.profile_followers_tab);
        tab.setIcon(R.drawable.ic_followers);
        getSupportActionBar().addTab(tab, false);

        /* Select Tab */
        int tabsCnt = getSupportActionBar().getTabCount();
        // Tab positions depend on ownership. The own profile has profile, dialogs, battles,
        // notifications, following and followers at 0 to 5, while another user's has profile,
        // battles, following and followers at 0 to 3. Asking for notifications on another user's
        // profile finds no match and leaves 0, the profile tab.
        int selectedTab = 0;
        for (int i = 0; i < tabsCnt; i++)
        {
            // Comparing references works because both the tags and extraTab are enum constants.
            if (getSupportActionBar().getTabAt(i).getTag() == extraTab)
            {
                selectedTab = i;
                break;
            }
        }
        // Selecting here fires onTabSelected, which creates the first fragment.
        getSupportActionBar().setSelectedNavigationItem(selectedTab);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        // On the own profile the selected tab decides: follow_users on following and followers,
        // battle_add on battles. Each tab selection builds the menu again.
        Object tab = getSupportActionBar().getSelectedTab().getTag();
        boolean own = userId == REGISTERUSER.getInstance(getApplicationContext()).getUserId();
        followUsers.setVisible(own && (tab == Tabs.following || tab == Tabs.followers));

        battleAdd.setVisible(own && tab == Tabs.battles);
        return ret;
    }

    @OptionsItem(android.R.id.home)
    void onBack() {
        // Up in the action bar just closes this screen.
        finish();
    }

    @Override
    public void requestImageSelect() {

        startSelectingImage();
    }

    @Override
    protected void onImageSelected() {

        // The profile fragment exists only if its tab was selected at least once; otherwise
        // nothing is passed on.
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.profile.toString());
        if (mFragment != null) {
            ((UserProfileFragment)mFragment).onImageSelected(photo);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // Rebuilds the menu so onCreateOptionsMenu can set item visibility for the new tab.
        supportInvalidateOptionsMenu();
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());
        // On the first visit the fragment for this tab is built; later visits reuse it, so its
        // state survives tab switches.
        if (mFragment == null) {

            switch ((Tabs)tab.getTag()) {
                case profile:
                    mFragment = UserProfileFragment_.builder().build();
                    Bundle args = new Bundle();
                    // The profile fragment reads the user from its arguments, while the list
                    // fragments get the id through setters.
                    args.putInt("userId", userId);
                    mFragment.setArguments(args);
                    break;
                case dialogs:
                    mFragment = ListOfDialogs_.builder().build();
                    break;
                case battles:
                    mFragment = ListOfBattles_.builder().build();
                    ((ListOfBattles)mFragment).setUserId(userId);
                    break;
                case notifications:
                    mFragment = ListOfNotifications_.builder().build();
                    break;
                case following:
                    mFragment = ListOfFollowdiff_.builder().build();
                    ((ListOfFollowdiff)mFragment).setUserId(ListOfFollowdiff.UserListType.following, userId);
                    break;
                case followers:
                    mFragment = ListOfFollowdiff_.builder().build();
                    ((ListOfFollowdiff)mFragment).setUserId(ListOfFollowdiff.UserListType.followers, userId);
                    break;
            }

            if (mFragment != null) {
                // Fragments are stacked in the window's content view, and onTabUnselected hides
                // the previous one so only the selected one shows.
                fragmentTransaction.add(android.R.id.content, mFragment, tab.getTag().toString());
            }
        } else {
            fragmentTransaction.show(mFragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Hidden rather than removed, so the fragment and its loaded data remain for the next
        // selection.
        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());
        if (myFragment != null) {
            fragmentTransaction.hide(myFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @OptionsItem(R.id.follow_users)
    void inviteUsers() {

        // The search opens in follow mode, and its result comes back under REQUEST_CODE_FOLLOW.
        startActivityForResult(new Intent(this, FindUsersActivity_.class).putExtra("findType", FindUsersActivity.FindType.follow), REQUEST_CODE_FOLLOW);
    }

    @OptionsItem(R.id.battle_add)
    void createBattle() {

        // A stored id of 0 means no user is signed in, so a prompt is shown instead of the create
        // screen.
        if (REGISTERUSER.getInstance(getApplicationContext()).getUserId() == 0)
        {
            Toast.makeText(this, getString(R.string.please_log_in), Toast.LENGTH_LONG).show();
        }
        else
        {
            startActivity(new Intent(this, BattleCreateActivity_.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FOLLOW)
        {
            // Only a successful result that carries the invited count triggers a refresh; a
            // cancelled search changes nothing.
            if (resultCode == RESULT_OK && data.hasExtra("invited"))
            {
                Toast.makeText(this, "Follow: " + data.getExtras().getInt("invited"), Toast.LENGTH_SHORT).show();

                // Each refresh is skipped for a tab never opened, since its fragment does not
                // exist yet.
                Fragment mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.profile.toString());
                if (mFragment != null) {
                    ((UserProfileFragment)mFragment).getUserData();
                }

                mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.following.toString());
                if (mFragment != null) {
                    ((ListOfFollowdiff)mFragment).reloadData();
                }
            }
        }
    }
}
