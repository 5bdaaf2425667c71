/*
 * Lists groups, either all of them or those of the registered user, and opens a group screen for
 * the tapped group. setType switches the source: it reads the user id from REGISTERUSER, shows the
 * refresh spinner and reloads. _loadData then maps the type to one adapter call with the fresh
 * flag. The getters give the ListOfView base the bound views and the adapter.
 */
package com.synorio.headquarters.lists;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.GroupActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.GroupsAdapter;
import com.synorio.headquarters.utils.ListOfView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_of_view)
public class ListOfGroups extends ListOfView {

    public static enum Type {all, user};

    @Bean
    GroupsAdapter adapter;

    @ViewById(R.id.content_list)
    ListView list;

    @ViewById(R.id.refresh)
    SwipeRefreshLayout swipeRefresh;

    @ViewById(R.id.progress_holder)
    LinearLayout progressHolder;


    @AfterViews
    void afterViews() {
        super._afterViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Battles")
                .setAction("Groups").build());
    }

    private int userId;
    /**
     * Starts as all, and userId stays 0 until the first change of type.
     */
    private Type type = Type.all;



    /**
     * Only a real change acts. For example, switching from all to user reads the id, shows the
     * spinner and calls loadUserGroups(id, true).
     */
    public void setType(Type value) {
        if(this.type != value) {
            this.type = value;
            // Read on every change, even a change to all, where the id goes unused.
            this.userId = REGISTERUSER.getInstance(getActivity().getApplicationContext()).getUserId();
            swipeRefresh.setRefreshing(true);
            reloadData();
        }
    }



    @Override
    public void loadData() {
        _loadData(false);
    }

    private void _loadData(Boolean fresh) {
        switch (type) {
            case user:
                adapter.loadUserGroups(userId, fresh);
                break;
            case all:
                adapter.loadAllGroups(fresh);
                break;
        }
    }

    @Override
    public void reloadData() {
        _loadData(true);
    }

    @Override
    protected void _onItemClick(int position) {
        // The whole item, not an id, goes in the "group" extra.
        getActivity().startActivity(
                new Intent(getActivity(), GroupActivity_.class)
                        .putExtra("group", adapter.getItem(position))
        );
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
