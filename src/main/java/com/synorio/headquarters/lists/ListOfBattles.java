/*
 * Lists battles from one source picked by a Type: all battles, those of a user, clan or group,
 * available ones, or followed ones. The id setters record an id and switch the source without
 * loading, so their effect shows on the next load. setType switches the source and reloads at
 * once. Every load goes through _loadData, whose switch maps the current source to one adapter
 * call with the matching id and the fresh flag. A tap opens the battle screen for that battle.
 */
package com.synorio.headquarters.lists;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.BattleActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.BattlesAdapter;
import com.synorio.headquarters.utils.ListOfView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_of_view)
public class ListOfBattles extends ListOfView {
    /**
     * Defaults to all, so a fragment that never calls a setter lists every battle.
     */
    private Type type = Type.all;
    private int userId;
    /**
     * Each id is read only when type selects its source; the others keep zero or earlier values.
     */
    private long groupId;
    private long clanId;

    public static enum Type {all, user, clan, group, available, following};

    @Bean
    BattlesAdapter adapter;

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

    /**
     * Nothing loads here; the new source is used from the next loadData or reloadData call.
     */
    public void setUserId(int userId) {
        this.userId = userId;
        type = Type.user;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
        type = Type.group;
    }

    public void setClanId(long clanId) {
        this.clanId = clanId;
        type = Type.clan;
    }

    /**
     * Setting the current type again does nothing. A new type reloads with fresh set to true; for
     * example, switching from all to following calls loadFollowedBattles(true).
     */
    public void setType(Type type) {
        if(this.type != type) {
            this.type = type;
            _loadData(true);
        }
    }

    @Override
    public void loadData() {
        _loadData(false);
    }

    private void _loadData(Boolean fresh) {
        // Example: after setClanId(12), loadData calls loadClanBattles(12, false). Every Type
        // value has a case, so each source reaches the adapter.
        switch (type) {
            case user:
                adapter.loadUserBattles(userId, fresh);
                break;
            case all:
                adapter.loadAllBattles(fresh);
                break;
            case available:
                adapter.loadAllowedBattles(fresh);
                break;
            case following:
                adapter.loadFollowedBattles(fresh);
                break;
            case group:
                adapter.loadGroupBattles(groupId, fresh);
                break;
            case clan:
                adapter.loadClanBattles(clanId, fresh);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Battles")
                .setAction("List").build());
    }

    @Override
    public void reloadData() {
        _loadData(true);
    }

    @Override
    protected void _onItemClick(int position) {
            // The tapped battle's id goes in the "battleId" extra.
            getActivity().startActivity(
                    new Intent(getActivity(), BattleActivity_.class)
                            .putExtra("battleId", adapter.getItem(position).id)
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
