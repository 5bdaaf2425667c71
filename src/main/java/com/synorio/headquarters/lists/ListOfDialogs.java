/*
 * Lists the user's chat dialogs and opens a chat with the other party when one is tapped. Load and
 * reload both call the adapter's loadData: false for a normal load and true for a fresh one. The
 * getters give the ListOfView base the bound views and the adapter, and each start of the fragment
 * sends one analytics event.
 */
package com.synorio.headquarters.lists;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.ChatActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.ChatDialogsAdapter;
import com.synorio.headquarters.utils.ListOfView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_of_view)
public class ListOfDialogs extends ListOfView {
    @Bean
    ChatDialogsAdapter adapter;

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
    public void loadData() {
        // There is no type or id to pick, so the call goes straight to the adapter with fresh set
        // to false.
        adapter.loadData(false);
    }

    @Override
    public void reloadData() {
        adapter.loadData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Dialogs").build());
    }

    @Override
    protected void _onItemClick(int position) {
        // The dialog's companion id, not the dialog's own id, goes in the "friendId" extra.
        getActivity().startActivity(
                new Intent(getActivity(), ChatActivity_.class)
                        .putExtra("friendId", adapter.getItem(position).companion.id)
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
