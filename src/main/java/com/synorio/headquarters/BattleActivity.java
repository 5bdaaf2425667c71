/*
 * Shows one battle, chosen by the battleId extra, as action-bar tabs whose fragments are built on
 * first selection and then hidden or shown, never rebuilt. The profile fragment reports back
 * through the listener interface: invalidateOptionsMenu(boolean) stores the owner flag, toggles
 * the edit, delete and invite menu items and adds a notifications tab, and onAccepted adds a chat
 * tab. Edit and invite start other screens for a result; when they return OK, the profile fragment
 * and the followers list reload. Delete asks for confirmation, calls the API on a background
 * thread and reports on the UI thread.
 */
package com.synorio.headquarters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.synorio.headquarters.fragments.BattleChatFragment_;
import com.synorio.headquarters.fragments.BattleFragment;
import com.synorio.headquarters.fragments.BattleFragment_;
import com.synorio.headquarters.lists.ListOfBattleFollowers;
import com.synorio.headquarters.lists.ListOfBattleFollowers_;
import com.synorio.headquarters.lists.ListOfBattleNotifications_;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_battle)
@OptionsMenu(R.menu.activity_battle)
public class BattleActivity extends NoConnectionActivity implements ActionBar.TabListener, BattleFragment.OnBattleFragmentInteractionListener {

    /**
     * Each constant's name is used as the tag of its tab's fragment, so
     * findFragmentByTag(tag.toString()) finds a fragment built earlier.
     */
    private enum Tabs {
        profile, followers, notifications, chat;
    }

    /**
     * Required: when it is null, afterViews shows a toast and finishes before any tab is added.
     */
    @Extra
    Integer battleId;

    /**
     * Set only through invalidateOptionsMenu(boolean); it controls the owner menu items and is
     * passed to the followers list as battleOwner.
     */
    boolean showMenu = false;
    /**
     * Together with hasChat, ensures the notifications and chat tabs are each added at most once.
     */
    boolean hasNotifications = false;
    boolean hasChat = false;

    @OptionsMenuItem(R.id.action_delete)
    MenuItem delBtn;

    @OptionsMenuItem(R.id.action_edit)
    MenuItem editButton;

    @OptionsMenuItem(R.id.invite_users)
    MenuItem inviteBtn;

    /**
     * The two request codes only need to differ, so that onActivityResult can tell an edit result
     * from an invite result.
     */
    public static final int REQUEST_CODE_EDIT = 656;
    public static final int REQUEST_CODE_INVITE = 657;

    @AfterViews
    void afterViews(){
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(battleId == null){
            Toast.makeText(this, "Нет экстра", Toast.LENGTH_SHORT).show();
            finish();
        }else {
            // ActionBar.addTab(tab) selects the tab when it is the first one added, so
            // onTabSelected builds the profile fragment at once; the followers tab is added
            // unselected and its fragment waits until the user picks it.
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            ActionBar.Tab tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.profile);
            tab.setText(R.string.profile_info);
            tab.setIcon(R.drawable.ic_about);
            getSupportActionBar().addTab(tab);

            tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.followers);
            tab.setText(R.string.battle_followers);
            tab.setIcon(R.drawable.ic_followers);
            getSupportActionBar().addTab(tab, false);
        }

    }

    @OptionsItem(android.R.id.home)
    void onBack(){
        this.finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass call comes first so the menu exists; afterwards every call to
        // invalidateOptionsMenu() re-runs this and applies the current showMenu value.
        boolean ret = super.onCreateOptionsMenu(menu);
        editButton.setVisible(showMenu);
        delBtn.setVisible(showMenu);
        inviteBtn.setVisible(showMenu);
        return ret;
    }

    @OptionsItem(R.id.invite_users)
    void inviteUsers(){
        // Passes the battle id to the user search; its OK result may carry an invited count, which
        // onActivityResult handles.
        startActivityForResult(new Intent(this, FindUsersActivity_.class).putExtra("battleId", battleId), REQUEST_CODE_INVITE);
    }

    @OptionsItem(R.id.action_delete)
    void onDel(){
        // Only the positive button starts the deletion; the negative button, Back or a touch
        // outside (cancelable) just closes the dialog.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.battle_delete));
        ad.setMessage(getString(R.string.are_you_shure));
        ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                _deleteBattle();
                dialog.dismiss();
            }
        });

        ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });

        ad.setCancelable(true);

        ad.create().show();
    }

    /**
     * Runs off the UI thread. A RetrofitError becomes a result of 0, so every failure ends in the
     * error toast.
     */
    @Background
    void _deleteBattle(){
        try{
            onBattleDeleted( UApplication.apiClient.deleteBattle(battleId));
        }catch (RetrofitError e){
            onBattleDeleted(0);
        }
    }

    @UiThread
    void onBattleDeleted(int res){
        // A positive server result counts as deleted and closes the battle screen; 0 or a negative
        // value keeps it open.
        if(res > 0){
            Toast.makeText(this, getString(R.string.battle_deleted), Toast.LENGTH_SHORT).show();
            finish();
        }else{
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @OptionsItem(R.id.action_edit)
    void onEdit(){
        // The battle data comes from the profile fragment; if that fragment is not found, the menu
        // item does nothing. The "battle" extra matches BattleCreateActivity's @Extra("battle"),
        // which opens the form in edit mode.
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.profile.toString());
        if(mFragment != null){
            startActivityForResult(new Intent(this, BattleCreateActivity_.class).putExtra("battle", ((BattleFragment)mFragment).getBattleData()), REQUEST_CODE_EDIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the form makes the profile fragment fetch the battle again, so the
        // edits show.
        if(requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK){
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.profile.toString());
            if(mFragment != null){
                ((BattleFragment)mFragment).getBattle();
            }
        }else if(requestCode == REQUEST_CODE_INVITE && resultCode == RESULT_OK){
            // Invite results without the invited extra are ignored; with it, the count is shown
            // and both the profile and the followers list reload.
            if(data.hasExtra("invited")){
                Toast.makeText(this, "Invited: " + data.getExtras().getInt("invited"), Toast.LENGTH_SHORT).show();
                Fragment mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.profile.toString());
                if(mFragment != null){
                    ((BattleFragment)mFragment).getBattle();
                }
                mFragment = getSupportFragmentManager().findFragmentByTag(Tabs.followers.toString());
                if(mFragment != null){
                    ((ListOfBattleFollowers)mFragment).reloadData();
                }

            }
        }
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The first selection of a tab builds and adds its fragment; later selections show the
        // instance hidden by onTabUnselected, so its state is kept.
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());
        if(mFragment == null){
            switch ( (Tabs) tab.getTag()){
                case profile:
                    mFragment = BattleFragment_.builder().build();
                    Bundle args = new Bundle();
                    args.putInt("battleId", battleId);
                    mFragment.setArguments(args);
                    break;
                case notifications:
                    Bundle nargs = new Bundle();
                    nargs.putInt("battleId", battleId);
                    mFragment = ListOfBattleNotifications_.builder().arg(nargs).build();
                    break;
                case followers:
                    Bundle fargs = new Bundle();
                    fargs.putInt("battleId", battleId);
                    // showMenu is copied when the fragment is first built, so a later change does
                    // not reach a followers list that already exists.
                    fargs.putBoolean("battleOwner", showMenu);
                    mFragment = ListOfBattleFollowers_.builder().arg(fargs).build();
                    break;
                case chat:
                    Bundle chargs = new Bundle();
                    // Unlike the other tabs, the chat fragment takes the id as a long under the
                    // key battle_id.
                    chargs.putLong("battle_id", battleId);
                    mFragment = BattleChatFragment_.builder().arg(chargs).build();
                    break;
            }
            if(mFragment != null){
                // Fragments go straight into android.R.id.content, tagged with the enum name that
                // later lookups use.
                fragmentTransaction.add(android.R.id.content, mFragment, tab.getTag().toString());
            }
        }else{
            fragmentTransaction.show(mFragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Hiding rather than removing keeps the fragment in the manager for the next
        // onTabSelected.
        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(tab.getTag().toString());
        if (myFragment != null)
            fragmentTransaction.hide(myFragment);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void invalidateOptionsMenu(boolean showMenu) {
        // Stores the flag before invalidateOptionsMenu() rebuilds the menu, because
        // onCreateOptionsMenu reads it.
        this.showMenu = showMenu;
        invalidateOptionsMenu();

        // The notifications tab appears only for owners and only once; it is not removed if the
        // flag later turns false.
        if(showMenu && !hasNotifications){
            ActionBar.Tab tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.notifications);
            tab.setText(R.string.profile_ntfy_tab);
            tab.setIcon(R.drawable.ic_action_notification);
            getSupportActionBar().addTab(tab, false);
            hasNotifications = true;
        }
    }

    @Override
    public void onAccepted() {
        // The chat tab is added once, unselected, whatever the number of onAccepted calls.
        if(!hasChat){
            ActionBar.Tab tab = getSupportActionBar().newTab();
            tab.setTabListener(this);
            tab.setTag(Tabs.chat);
            tab.setText(R.string.chat_title);
            tab.setIcon(R.drawable.ic_action_content_email);
            getSupportActionBar().addTab(tab, false);
            hasChat = true;
        }
    }
}
