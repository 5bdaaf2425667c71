/*
 * Shows one clan, passed in as the clan extra, in three action-bar tabs: chat, battles and
 * members. afterViews closes the screen when no clan arrived; otherwise it sets the title and adds
 * the tabs. The tab listener creates each tab's fragment on its first selection, and after that
 * only hides and shows it. The options menu lets a logged-in user start creating a battle for this
 * clan.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.synorio.headquarters.fragments.ClanChatFragment_;
import com.synorio.headquarters.lists.ListOfBattles;
import com.synorio.headquarters.lists.ListOfBattles_;
import com.synorio.headquarters.lists.ListOfFollowdiff;
import com.synorio.headquarters.lists.ListOfFollowdiff_;
import com.synorio.headquarters.social.wot.models.ClanVO;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;

@EActivity(android.R.layout.activity_list_item)
@OptionsMenu(R.menu.activity_group)
public class ClanActivity extends NoConnectionActivity implements ActionBar.TabListener {


    /**
     * Read from the launching intent. Every tab and the battle action use it, so afterViews closes
     * the activity when it is null.
     */
    @Extra
    ClanVO clan;

    @OptionsMenuItem(R.id.battle_add)
    MenuItem battleAdd;

    @AfterViews
    void afterViews() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        // Tab mode is set before any tab is added. Adding the first tab selects it, so
        // onTabSelected builds the chat fragment right away.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        if (clan == null) {
            Toast.makeText(this, "Bad clan", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setTitle(clan.name);

            ActionBar.Tab tab = getSupportActionBar().newTab();

            tab.setTabListener(this);
            // The tag must be set before addTab. onTabSelected and onTabUnselected look the
            // fragment up by the tag's string form, and onTabSelected also casts the tag to Tabs.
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
        // BattleCreateActivity_ with the clan's clan_id under the clanId extra.
        if (u.getUserId() != 0) {
            startActivity(new Intent(this, BattleCreateActivity_.class).putExtra("clanId", clan.clan_id));
        } else {
            Toast.makeText(this, getString(R.string.please_log_in), Toast.LENGTH_LONG).show();
        }
    }

    @OptionsItem(android.R.id.home)
    void onBack() {
        finish();
    }

    public enum Tabs {
        battles, chat, members
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Fragments are tagged with the enum name, such as battles. A fragment already added for
        // this tab is found here and shown again rather than rebuilt, so it keeps its state.
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());

        if (mFragment == null) {

            switch ((Tabs) tab.getTag()) {
                case battles:
                    mFragment = ListOfBattles_.builder().build();
                    ((ListOfBattles) mFragment).setClanId(clan.clan_id);
                    break;

                case chat:
                    mFragment = ClanChatFragment_.builder().arg("clan", clan).build();
                    break;

                case members:
                    mFragment = ListOfFollowdiff_.builder().build();
                    ((ListOfFollowdiff) mFragment).setClanId(clan.clan_id);
                    break;
            }

            if (mFragment != null) {
                // Added into the activity's content view under the same tag string that the
                // lookups in both tab callbacks use.
                ft.add(android.R.id.content, mFragment, tab.getTag().toString());
            }
        } else {
            ft.show(mFragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        // Hides the fragment rather than removing it, so switching back finds it again with its
        // views intact.
        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());

        if (myFragment != null) {
            ft.hide(myFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
