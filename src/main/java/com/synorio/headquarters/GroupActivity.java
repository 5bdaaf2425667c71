/*
 * Shows one group, passed in as the group extra, in three action-bar tabs: chat, battles and
 * members. The tabs are built in onCreate after the super call, and only when a group arrived;
 * otherwise the screen shows a toast and closes. Each tab's fragment is created on its first
 * selection, then only hidden and shown. The options menu lets a logged-in user start creating a
 * battle for this group.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.synorio.headquarters.data.models.GroupVO;
import com.synorio.headquarters.fragments.GroupChatFragment_;
import com.synorio.headquarters.lists.ListOfBattles;
import com.synorio.headquarters.lists.ListOfBattles_;
import com.synorio.headquarters.lists.ListOfFollowdiff;
import com.synorio.headquarters.lists.ListOfFollowdiff_;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;

@EActivity(android.R.layout.activity_list_item)
@OptionsMenu(R.menu.activity_group)
public class GroupActivity extends NoConnectionActivity implements ActionBar.TabListener {

    /**
     * Read from the launching intent and used by every tab and by the battle action, which is why
     * onCreate closes the activity when it is null.
     */
    @Extra
    GroupVO group;

    @OptionsMenuItem(R.id.battle_add)
    MenuItem battleAdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (group == null) {
            Toast.makeText(this, "Bad group", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Tab navigation is set only when a group is present, so a missing group never gets
            // tabs or fragments.
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            setTitle(group.name);

            ActionBar.Tab tab = getSupportActionBar().newTab();

            tab.setTabListener(this);
            // The tag must be set before addTab. The tab callbacks find fragments by the tag's
            // string form, and onTabSelected casts it to Tabs.
            tab.setTag(Tabs.chat);
            tab.setText(R.string.group_info_tab);
            tab.setIcon(R.drawable.ic_about);
            getSupportActionBar().addTab(tab);


            tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.battles);
            tab.setText(R.string.group_battles_tab);
            tab.setIcon(R.drawable.ic_action_battle);
            getSupportActionBar().addTab(tab);

            tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.members);
            tab.setText(R.string.group_followers_tab);
            tab.setIcon(R.drawable.ic_followers);
            getSupportActionBar().addTab(tab);
        }
    }

    @OptionsItem(R.id.battle_add)
    void createBattle() {
        REGISTERUSER u = REGISTERUSER.getInstance(getApplicationContext());
        // A user id of 0 counts as not logged in and only shows the toast. Any other id opens
        // BattleCreateActivity_ with the group's id under the groupId extra.
        if (u.getUserId() != 0) {
            startActivity(new Intent(this, BattleCreateActivity_.class).putExtra("groupId", group.id));
        } else {
            Toast.makeText(this, getString(R.string.please_log_in), Toast.LENGTH_LONG).show();
        }
    }

    @OptionsItem(android.R.id.home)
    void onBack() {
        finish();
    }

    public enum  Tabs {
        battles, chat, members
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Fragments are tagged with the enum name, such as members, so a fragment already added
        // for this tab is shown again rather than rebuilt.
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());

        if (mFragment == null) {

            switch ((Tabs) tab.getTag()) {
                case battles:
                    mFragment = ListOfBattles_.builder().build();
                    ((ListOfBattles) mFragment).setGroupId(group.id);
                    break;

                case chat:
                    // The chat fragment gets the whole group as its group argument, while the two
                    // lists receive only the id through setters.
                    mFragment = GroupChatFragment_.builder().arg("group", group).build();
                    break;

                case members:
                    mFragment = ListOfFollowdiff_.builder().build();
                    ((ListOfFollowdiff) mFragment).setGroupId(group.id);
                    break;
            }

            if (mFragment != null) {
                // Added into the activity's content view under the tag string that both tab
                // callbacks use for lookups.
                ft.add(android.R.id.content, mFragment, tab.getTag().toString());
            }
        } else {
            ft.show(mFragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        // Hides the fragment rather than removing it, so returning to the tab keeps its state and
        // views.
        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());

        if (myFragment != null) {
            ft.hide(myFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
