/*
 * Lists the user's notifications. A tap opens the profile, battle or chat a notification points to
 * and marks that notification read, while a long-press starts a multi-select action mode. During
 * that mode the list's normal click listener is swapped for onContextClickListener, which keeps
 * the count in the title and ends the mode once nothing is checked. Ending the mode marks each
 * still-checked notification read on a background thread, reloads once, then clears the checks and
 * turns selection off on the UI thread. A single read follows the same pattern: a background
 * request, then a UI-thread reload only when the server returns a positive result.
 */
package com.synorio.headquarters.lists;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.synorio.headquarters.BattleActivity_;
import com.synorio.headquarters.ChatActivity_;
import com.synorio.headquarters.ProfileActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.adapters.NotificationsAdapter;
import com.synorio.headquarters.data.models.NotificationVO;
import com.synorio.headquarters.utils.ListOfView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.list_of_view)
public class ListOfNotifications extends ListOfView implements ActionMode.Callback{
    @Bean
    NotificationsAdapter adapter;

    @ViewById(R.id.content_list)
    ListView list;

    @ViewById(R.id.refresh)
    SwipeRefreshLayout swipeRefresh;

    @ViewById(R.id.progress_holder)
    LinearLayout progressHolder;

    /**
     * Non-null only while the selection mode is active; the long-press handler checks it to refuse
     * a second mode.
     */
    ActionMode mActionMode;
    /**
     * Holds the click listener that was in place after the base setup, so it can be restored when
     * the mode ends.
     */
    AdapterView.OnItemClickListener onItemClickListener;

    @AfterViews
    void afterViews() {
        super._afterViews();
        // Saved after super._afterViews so it captures whatever listener that setup installed.
        onItemClickListener = list.getOnItemClickListener();
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActionMode != null) {
                    // Returning false leaves the long-press unconsumed while a mode is already
                    // running.
                    return false;
                }
                // Multiple choice comes first, so the check set below and later taps are tracked
                // as selections.
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                list.setOnItemClickListener(onContextClickListener);
                // The host activity must be an ActionBarActivity, or this cast throws. This
                // fragment is the callback, so menu creation and the end of the mode come back
                // here.
                mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(ListOfNotifications.this);
                list.setItemChecked(position, true);
                // Exactly one item is checked at this point, hence the title "1".
                mActionMode.setTitle("1");
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        UApplication.googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Notifications").build());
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
        NotificationVO ntfy = adapter.getItem(position);

        // Types without a case open nothing, but they are still marked read below.
        switch (ntfy.type){
            case user:
                getActivity().startActivity(
                        new Intent(getActivity(), ProfileActivity_.class)
                                .putExtra("userId", ntfy.user.id)
                );
                break;
            case battle:
                getActivity().startActivity(
                        new Intent(getActivity(), BattleActivity_.class)
                                .putExtra("battleId", ntfy.battle_id)
                );
                break;
            case chat:
                getActivity().startActivity(
                        new Intent(getActivity(), ChatActivity_.class)
                                .putExtra("friendId", ntfy.user.id)
                );
                break;
        }

        readNotification(ntfy);
    }

    @Background
    void readNotification(NotificationVO ntfy) {
        try {
            onReadNotification(UApplication.apiClient.readNotification(ntfy.user.id, ntfy.id));
        } catch (RetrofitError err) {
            onReadNotification(0);
        }
    }

    @UiThread
    void onReadNotification(int res) {
        if (res <= 0) {
            return;
        }
        reloadData();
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

    /**
     * Used only during selection mode. In multiple choice mode ListView toggles the tapped item's
     * check before this runs, so the checked set already includes the tap.
     */
    AdapterView.OnItemClickListener onContextClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SparseBooleanArray checked = list.getCheckedItemPositions();
            boolean hasCheckedElement = false;
            // The checked array can hold entries whose value is false, so the entries are scanned;
            // the loop stops at the first true one.
            for (int i = 0; checked != null && i < checked.size() && !hasCheckedElement; i++) {
                hasCheckedElement = checked.valueAt(i);
            }

            if (!hasCheckedElement) {
                // Finishing triggers onDestroyActionMode; with no checks left, that sends no read
                // requests.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                return;
            }

            // The activated state mirrors the check so the row shows whether it is selected. The
            // title then shows the count, for example "3" when three rows are checked.
            view.setActivated(list.isItemChecked(position));
            mActionMode.setTitle("" + list.getCheckedItemCount());
        }
    };

    @Override
    public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.action_notifications, menu);

        // Only the cancel item gets a listener; other items from the menu fall to
        // onActionItemClicked.
        MenuItem cancelItem = menu.findItem(R.id.cab_cancel);
        cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unchecking everything before finishing means setSelectedAsRead finds no true
                // entries and marks nothing read. Ending the mode any other way keeps the checks,
                // so those notifications are marked read.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; checked != null && i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        list.setItemChecked(checked.keyAt(i), false);
                    }
                }
                actionMode.finish();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // False tells the framework the menu needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // No menu item is handled here; cancel uses its own listener.
        return false;
    }


    @Background
    void setSelectedAsRead() {
        // Positions are list positions and index straight into the adapter. The choice mode stays
        // multiple, and the checks stay, until onSetSelectedAsRead, after the requests.
        SparseBooleanArray sparr = getList().getCheckedItemPositions();

        for (int i = 0; sparr != null && i < sparr.size(); i++) {
            if (!sparr.valueAt(i)) {
                continue;
            }
            NotificationVO ntfy = adapter.getItem(sparr.keyAt(i));
            try {
                UApplication.apiClient.readNotification(ntfy.user.id, ntfy.id);
            } catch (RetrofitError err) {
                // The first failed request stops the loop, so later checked items are not sent.
                break;
            }
        }

        // One reload for the whole batch, reusing onReadNotification with a positive result. It
        // runs even if every entry is false or a request failed, and shows what the server has.
        if(sparr != null && sparr.size() >0)
            onReadNotification(1);
        onSetSelectedAsRead();
    }

    @UiThread
    void onSetSelectedAsRead() {
        list.clearChoices();
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Only queues the background work and returns at once, so the listener restore below may
        // run before any request is sent.
        setSelectedAsRead();
        // Restores the normal click handling, so a tap opens a notification again.
        list.setOnItemClickListener(onItemClickListener);
        // Cleared so the next long-press can start a new mode.
        mActionMode = null;
    }
}
