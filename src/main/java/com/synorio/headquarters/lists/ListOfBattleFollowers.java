/*
 * Shows the followers of one battle in a swipe-to-refresh list, as an AndroidAnnotations fragment
 * built on ListOfView. onCreate reads the battle id and owner flag from the fragment arguments.
 * afterViews copies the owner flag into the adapter. Both loads then ask the adapter for that
 * battle's followers, differing only in the fresh flag. The getters give the ListOfView base the
 * bound views and the adapter.
 */
package com.synorio.headquarters.lists;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.BattleFollowersAdapter;
import com.synorio.headquarters.utils.ListOfView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_of_view)
public class ListOfBattleFollowers extends ListOfView {
    @Bean
    BattleFollowersAdapter adapter;

    @ViewById(R.id.content_list)
    ListView list;

    @ViewById(R.id.refresh)
    SwipeRefreshLayout swipeRefresh;

    @ViewById(R.id.progress_holder)
    LinearLayout progressHolder;

    /**
     * Both keep their defaults, false and 0, when the fragment has no arguments.
     */
    private boolean battleOwner;
    private int battleId;

    public static final String BATTLE_ID = "battleId";
    public static final String BATTLE_OWNER = "battleOwner";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These are read in onCreate, and the fragment builds its view after onCreate, so
        // afterViews sees the values read here.
        if(getArguments() !=null) {
            battleId = getArguments().getInt(BATTLE_ID);
            battleOwner = getArguments().getBoolean(BATTLE_OWNER);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Battle")
                .setAction("Followers").build());
    }

    @AfterViews
    void afterViews() {
        // Copied ahead of super._afterViews so the adapter holds the flag before the base setup
        // runs.
        adapter.battleOwner = battleOwner;
        super._afterViews();
    }

    @Override
    public void loadData() {
        _loadData(false);
    }

    /**
     * The flag tells the adapter whether to fetch afresh: loadData passes false and reloadData
     * passes true, always with the same battleId.
     */
    private void _loadData(Boolean fresh) {
        adapter.loadFollowers(battleId, fresh);
    }

    @Override
    public void reloadData() {
        _loadData(true);
    }

    @Override
    protected void _onItemClick(int position) {

    }

    @Override
    protected BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected ListView getList() {
        return list;
    }

    @Override
    protected SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    @Override
    protected ViewGroup getProgressHolder() {
        return progressHolder;
    }
}
