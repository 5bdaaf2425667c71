/*
 * Supplies NotificationItem rows for notifications fetched in pages of ten, either for one battle
 * or for the user. It also removes a row once the server confirms it was read. loadNotification
 * runs on a background thread and passes the page to onLoad on the UI thread, which appends it or
 * shows the error and sets offset to the list size. Each row gets this adapter as its delete
 * listener. A delete calls readNotification in the background, and onReadNotification then drops
 * the row on the UI thread. setBattleId picks the endpoint, so it must be called before loading.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.NotificationVO;
import com.synorio.headquarters.items.NotificationItem;
import com.synorio.headquarters.items.NotificationItem_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import retrofit.RetrofitError;

@EBean
public class NotificationsAdapter extends BaseAdapter implements NotificationItem.OnNotificationDeleteListener {

    @RootContext
    Context context;

    List<NotificationVO> ntfyList = new ArrayList<>();

    /**
     * Page size for each request.
     */
    private final int count = 10;

    /**
     * Zero by default; a positive value switches loading to that battle's notifications.
     */
    private int battleId;

    /**
     * Next index to request; it equals the list size after every onLoad.
     */
    private int offset = 0;

    UClient uClient;

    public NotificationsAdapter(){
        super();

    }

    public void setBattleId(int battleId){
        this.battleId = battleId;
    }

    @AfterInject
    void initAdapter() {
        uClient = UApplication.apiClient;
    }

    @UiThread
    public void clearData() {
        ntfyList.clear();
        notifyDataSetChanged();
    }

    @Background
    public void loadNotification(Boolean fresh) {
        if (fresh) {
            clearData();
            // Reset here so the request below starts at zero.
            offset = 0;
        }

        try {
            NotificationVO[] notifications;


            // A battleId of 0 or less falls back to the user's general notifications.
            if (battleId > 0)
                notifications = uClient.getBattleNotifications(battleId, offset, count);

            else
                notifications = uClient.getNotifications(offset, count);


            onLoad(notifications, null);

        } catch (RetrofitError err) {
            onLoad(null, err);
        }

    }

    @UiThread
    void onLoad(NotificationVO[] ntfys, RetrofitError error) {
        if (error != null)
            UApplication.showError(error);
        else
            ntfyList.addAll(Arrays.asList(ntfys));

        // Also set on error, so offset stays equal to the number of items in the list.
        offset = this.getCount();
        notifyDataSetChanged();
    }



    /**
     * Ids are positions, which shift as rows are removed, so they are not stable.
     */
    @Override
    public boolean hasStableIds(){
        return false;
    }



    @Override
    public int getCount() {
        return ntfyList.size();
    }

    @Override
    public NotificationVO getItem(int i) {
        return ntfyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public NotificationItem getView(int i, View view, ViewGroup viewGroup) {
        NotificationItem item;
        if (view == null) { // if it's not recycled, initialize some attributes

            item = NotificationItem_.build(context);
        } else {
            item = (NotificationItem) view;
        }
        item.bind(getItem(i));
        // Set on every bind, so a recycled row reports deletes to this adapter.
        item.setOnNotificationDeleteListener(this);

        return item;
    }

    @Override
    public void onNotificationDelete(NotificationVO ntfy) {
        // Does not remove the row; removal waits for the server reply in onReadNotification.
        readNotification(ntfy);
    }

    @Background
    void readNotification(NotificationVO ntfy){
        // Runs off the UI thread; the row is looked up on the UI thread after the server replies.
        try {
            onReadNotification(UApplication.apiClient.readNotification(ntfy.user.id, ntfy.id), ntfy);
        } catch (RetrofitError err) {
            // A failed read reuses onLoad with a null page, which only shows the error and
            // refreshes the list.
            onLoad(null, err);
        }
    }

    @UiThread
    void onReadNotification(Integer read, NotificationVO ntfy){
        // read must not be null. Removes only when the server returned a positive value and the
        // item is still in the list.
        if (read > 0 && ntfyList.remove(ntfy)){
            notifyDataSetChanged();
        }


    }
}
