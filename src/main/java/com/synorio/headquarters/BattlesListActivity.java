/*
 * Hosts the main screen: a navigation drawer holding BattlesMenuFragment and four action-bar tabs
 * whose fragments share one content frame. afterViews builds the drawer, both spinner adapters and
 * the tabs. onTabSelected and onTabUnselected then add, show or hide each tab's fragment, using
 * its Tabs name as the tag, and record currentTab. Every tab change and every notification count
 * invalidates the options menu, so onCreateOptionsMenu rebuilds it for currentTab: the filter
 * spinner is wired to the current list fragment and the add item to a create screen. The drawer
 * toggle is created in afterViews, so onPostCreate, onConfigurationChanged and the home button
 * rely on that having run first.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.synorio.headquarters.fragments.AlliansFragment_;
import com.synorio.headquarters.fragments.BattlesMenuFragment;
import com.synorio.headquarters.fragments.BattlesMenuFragment_;
import com.synorio.headquarters.fragments.ClanFragment_;
import com.synorio.headquarters.lists.ListOfBattles;
import com.synorio.headquarters.lists.ListOfBattles_;
import com.synorio.headquarters.lists.ListOfGroups;
import com.synorio.headquarters.lists.ListOfGroups_;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_battle_list)
public class BattlesListActivity extends NoConnectionActivity implements BattlesMenuFragment.MenuFragmentSelectListener, ActionBar.TabListener {

    @ViewById(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @ViewById(R.id.content_frame)
    FrameLayout contentFrame;

    @ViewById(R.id.left_drawer)
    FrameLayout leftDrawer;

    /**
     * Built in afterViews and placed into the left drawer; the activity also serves as its
     * MenuFragmentSelectListener.
     */
    BattlesMenuFragment menuFragment;

    /**
     * Both adapters are built once in afterViews and attached again each time the menu is rebuilt,
     * so the spinners reuse the same string arrays instead of reloading them.
     */
    private ArrayAdapter<String> groupAdapter;
    private ArrayAdapter<String> filterAdapter;

    private ActionBarDrawerToggle myDrawerToggle;

    /**
     * Selects which menu onCreateOptionsMenu inflates. It starts at battles, which is also the
     * first tab added, so the first menu build matches the tab on screen.
     */
    Tabs currentTab = Tabs.battles;

    /**
     * toString of each constant doubles as the fragment tag, which links a tab, its fragment in
     * the FragmentManager and the menu lookup for groups.
     */
    public enum Tabs {
        battles,
        clans,
        groups,
        alliance,
    };

    /**
     * Kept so the battle filter spinner can reach the list directly; it stays null until the
     * battles tab is selected, and the spinner listener checks for that.
     */
    ListOfBattles battlesFragment;

    /**
     * Shown on the ntfy_cnt menu badge; changing it through onNotificationCount rebuilds the menu.
     */
    private int notificationCount = 0;

    @AfterViews
    void afterViews(){

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The same app_name string serves as both the open and the close description for the
        // drawer.
        myDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name);

        drawerLayout.setDrawerListener(myDrawerToggle);

        // The drawer covers 80% of the screen width; for example, 1080 px wide gives (int)(1080 *
        // 0.8) = 864 px.
        int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.8f);

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) leftDrawer.getLayoutParams();
        params.width = width;
        leftDrawer.setLayoutParams(params);

        menuFragment = BattlesMenuFragment_.builder().build();
        // replace rather than add, so only one menu fragment ever sits in the drawer container.
        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, menuFragment).commit();

        String[] dropdownValues = getResources().getStringArray(R.array.battle_filters);
        String[] groupValues = getResources().getStringArray(R.array.group_filters);

        // The action bar's themed context makes the spinner text follow the action bar theme
        // instead of the window theme.
        filterAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, dropdownValues);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        groupAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, groupValues);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setTabListener(this);
        // The tag is what onTabSelected and onTabUnselected read to find or create the fragment,
        // so every tab must carry one.
        tab.setTag(Tabs.battles);
        tab.setText(R.string.main_battles_tab);
        tab.setIcon(R.drawable.ic_action_battle);

        // Tabs appear in the order added: battles, groups, clans, alliance. This differs from the
        // enum's declaration order; only the tag matters.
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setTabListener(this);
        tab.setTag(Tabs.groups);
        tab.setText(R.string.main_groups_tab);
        tab.setIcon(R.drawable.ic_followers);

        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setTabListener(this);
        tab.setTag(Tabs.clans);
        tab.setText(R.string.main_clans_tab);
        tab.setIcon(R.drawable.ic_followers);

        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setTabListener(this);
        tab.setTag(Tabs.alliance);
        tab.setText(R.string.main_allians_tab);
        tab.setIcon(R.drawable.ic_followers);

        getSupportActionBar().addTab(tab);
    }

    @OptionsItem(android.R.id.home)
    void onBack(MenuItem item) {

        // The home button opens or closes the drawer through the toggle instead of navigating up.
        myDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's open or closed state once creation,
        // including any restore, has finished.
        myDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        myDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The result from the superclass is what gets returned, whatever is inflated below.
        final boolean ret = super.onCreateOptionsMenu(menu);

        MenuInflater mi = getMenuInflater();

        // The clans and alliance tabs have no case, so nothing is inflated here for them.
        switch (currentTab){
            case battles:

                mi.inflate(R.menu.activity_battle_list,menu);

                MenuItem battleFilter = menu.findItem(R.id.battle_filter);
                Spinner filterSpinner = (Spinner) MenuItemCompat.getActionView(battleFilter);

                filterSpinner.setAdapter(filterAdapter);
                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // A user id of 0 counts as not logged in. Any filter except the first
                        // entry then shows the log-in toast and the spinner is reset to entry 0.
                        if(position > 0 && (REGISTERUSER.getInstance(getApplicationContext()).getUserId() == 0)){
                            Toast.makeText(BattlesListActivity.this,getString(R.string.please_log_in),Toast.LENGTH_LONG).show();
                            parent.setSelection(0);
                        }

                        // Positions map to types: 0 is all, 1 is available, and any other position
                        // is following.
                        if(battlesFragment != null)
                            battlesFragment.setType(position == 0 ? ListOfBattles.Type.all : position == 1 ? ListOfBattles.Type.available : ListOfBattles.Type.following);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                MenuItem newBattle = menu.findItem(R.id.battle_add);
                newBattle.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Without a logged-in user the item returns false and no create screen
                        // opens.
                        if(REGISTERUSER.getInstance(getApplicationContext()).getUserId() == 0){
                            Toast.makeText(BattlesListActivity.this,getString(R.string.please_log_in),Toast.LENGTH_LONG).show();
                            return false;
                        }else {
                            startActivity(new Intent(BattlesListActivity.this,BattleCreateActivity_.class));
                        }
                        return true;
                    }
                });
                break;
            case groups:

                mi.inflate(R.menu.activity_group_list,menu);

                MenuItem groupFilter = menu.findItem(R.id.group_filter);
                Spinner groupSpinner = (Spinner) MenuItemCompat.getActionView(groupFilter);

                groupSpinner.setAdapter(groupAdapter);
                groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(position > 0 && (REGISTERUSER.getInstance(getApplicationContext()).getUserId() == 0)){
                            Toast.makeText(BattlesListActivity.this,getString(R.string.please_log_in),Toast.LENGTH_LONG).show();
                            parent.setSelection(0);
                        }

                        // The groups list has no field of its own, so it is found through its tag
                        // "groups", the same tag onTabSelected adds it under.
                        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.groups.toString());
                        if(mFragment != null) {
                            ((ListOfGroups) mFragment).setType(position == 0 ? ListOfGroups.Type.all : ListOfGroups.Type.user);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                MenuItem newGroup = menu.findItem(R.id.group_add);
                newGroup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(REGISTERUSER.getInstance(getApplicationContext()).getUserId() == 0){
                            Toast.makeText(BattlesListActivity.this,getString(R.string.please_log_in),Toast.LENGTH_LONG).show();
                            return false;
                        }else {
                            startActivity(new Intent(BattlesListActivity.this,GroupCreateActivity_.class));
                        }
                        return true;
                    }
                });

                break;
        }

        // The badge is set up only when an inflated menu contains ntfy_cnt; otherwise the block is
        // skipped.
        MenuItem ntfyCntMenu = menu.findItem(R.id.ntfy_cnt);
        if(ntfyCntMenu != null){

            Button notifCount = (Button) MenuItemCompat.getActionView(ntfyCntMenu);
            notifCount.setText(String.valueOf(notificationCount));
            // A count of 0 gets the no-circle background; any positive count gets the circle.
            notifCount.setBackgroundResource(notificationCount > 0 ? R.drawable.ntfy_circle:R.drawable.ntfy_no_circle);

            notifCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the profile screen with its notifications tab preselected through the
                    // extraTab extra.
                    startActivity(new Intent(BattlesListActivity.this, ProfileActivity_.class).putExtra("extraTab",ProfileActivity.Tabs.notifications));
                }
            });
        }

        return ret;
    }

    @Override
    public void onNotificationCount(int cnt) {
        notificationCount = cnt;
        // Rebuilding the menu is how the new count reaches the badge button.
        invalidateOptionsMenu();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // The fragment is looked up by the tag's enum name, so a fragment created by an earlier
        // selection is reused instead of built again.
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());
        currentTab = (Tabs) tab.getTag();
        // A list restored with the activity's saved state is kept too, so the filter reaches it.
        if (mFragment instanceof ListOfBattles)
            battlesFragment = (ListOfBattles) mFragment;
        // First selection of a tab: build its fragment and add it under the tag string so later
        // lookups find it.
        if (mFragment == null) {

            switch ((Tabs) tab.getTag()) {
                case battles:
                    ListOfBattles battles = ListOfBattles_.builder().build();
                    mFragment = battles;
                    battlesFragment = battles;
                    break;
                case groups:
                    mFragment = ListOfGroups_.builder().build();
                    break;
                case clans:
                    mFragment = ClanFragment_.builder().build();
                    break;
                case alliance:
                    mFragment = AlliansFragment_.builder().build();
                    break;
            }

            if(mFragment != null)
                fragmentTransaction.add(R.id.content_frame, mFragment, tab.getTag().toString());

        } else {
            // An existing fragment was only hidden by onTabUnselected, so showing it brings back
            // its former state.
            fragmentTransaction.show(mFragment);
        }

        // Rebuilds the menu for the currentTab that was just set.
        invalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // Hiding instead of removing keeps the fragment in the manager, ready for onTabSelected to
        // show it again.
        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());

        if (myFragment != null)
            fragmentTransaction.hide(myFragment);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

}
