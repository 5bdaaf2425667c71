/*
 * Lists users from one of five UserListType sources: a follow diff, a user's followers or
 * followings, a group's members, or a clan's members. The setters only record the source and its
 * id. _loadData maps the current type to one adapter call with the fresh flag. loadSocialData is a
 * separate path that hands an array of ids straight to the adapter, whatever the type. A tap on a
 * user starts nothing.
 */
package com.synorio.headquarters.lists;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.adapters.UsersAdapter;
import com.synorio.headquarters.utils.ListOfView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_of_view)
public class ListOfFollowdiff extends ListOfView {
    @Bean
    public
    UsersAdapter adapter;

    @ViewById(R.id.content_list)
    ListView list;

    @ViewById(R.id.refresh)
    SwipeRefreshLayout swipeRefresh;

    @ViewById(R.id.progress_holder)
    LinearLayout progressHolder;

    int userId;
    long groupId;
    long clanId;
    /**
     * Defaults to diff, which the switch serves in its default branch.
     */
    UserListType type = UserListType.diff;

    /**
     * The caller picks the type, so this one setter serves both followers and following. Passing
     * group or clan here would load with whatever groupId or clanId already holds.
     */
    public void setUserId(UserListType t, int userId) {
        this.type = t;
        this.userId = userId;
    }

    public void setGroupId(long groupId) {
        this.type = UserListType.group;
        this.groupId = groupId;
    }

    public void setClanId(long clanId) {
        this.type = UserListType.clan;
        this.clanId = clanId;
    }


    @AfterViews
    void afterViews() {
        super._afterViews();
    }

    @Override
    public void loadData() {
        _loadData(false);
    }

    /**
     * Ignores type and the fresh flag, and neither loadData nor reloadData calls it, so a later
     * reload goes back to the type's own source.
     */
    public void loadSocialData(Integer[] ids) {
        adapter.loadFollowDiff(ids);
    }

    private void _loadData(Boolean fresh){
        switch (type) {
            case followers:
                adapter.loadFollowers(userId, fresh);
                break;
            case following:
                adapter.loadFollowing(userId, fresh);
                break;
            case group:
                adapter.loadGroupUsers(groupId, fresh);
                break;
            case clan:
                adapter.loadClanUsers(clanId, fresh);
                break;
            // Only diff reaches this branch, since the other four values have their own cases.
            default:
                adapter.loadFollowDiff(fresh);
                break;
        }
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

   public enum UserListType {
        diff,
        following,
        followers,
        group,
        clan
    }
}
