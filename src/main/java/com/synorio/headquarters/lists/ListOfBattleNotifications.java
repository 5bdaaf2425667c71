/*
 * Lists the notifications of one battle; a tap opens the profile of the user a notification names.
 * onCreate reads the battle id from the fragment arguments, and afterViews hands it to the adapter
 * before the base setup runs. loadData and reloadData both call the adapter's loadNotification,
 * differing only in the fresh flag. The getters give the ListOfView base the bound views and the
 * adapter.
 */
package com.synorio.headquarters.lists;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.ProfileActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.NotificationsAdapter;
import com.synorio.headquarters.data.models.NotificationVO;
import com.synorio.headquarters.utils.ListOfView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_of_battle_notifications)
public class ListOfBattleNotifications extends ListOfView {
    @Bean
    NotificationsAdapter adapter;

    @ViewById(R.id.content_list)
    ListView list;

    @ViewById(R.id.refresh)
    SwipeRefreshLayout swipeRefresh;

    @ViewById(R.id.progress_holder)
    LinearLayout progressHolder;

    /**
     * Boxed, so it stays null when the fragment has no arguments; with arguments but no such key,
     * Bundle.getInt gives 0.
     */
    private Integer battleId;

    public static final String BATTLE_ID = "battleId";

    @AfterViews
    void afterViews() {
        // loadNotification takes no battle id of its own, so the id stored here must be in place
        // before the base setup runs.
        adapter.setBattleId(battleId);
        super._afterViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Battle")
                .setAction("Notifications").build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(getArguments() !=null) {
            // Runs before super.onCreate, and the view, and so afterViews, comes later in the
            // fragment lifecycle.
            battleId = getArguments().getInt(BATTLE_ID);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadData() {
        _loadData(false);
    }

    private void _loadData(Boolean fresh) {
        adapter.loadNotification(fresh);
    }

    @Override
    public void reloadData() {
        _loadData(true);
    }

    @Override
    protected void _onItemClick(int position) {
        // The position indexes the adapter directly; the user id goes in the "userId" extra.
        NotificationVO ntfy = adapter.getItem(position);
        getActivity().startActivity(
                new Intent(getActivity(), ProfileActivity_.class)
                        .putExtra("userId", ntfy.user.id)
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
