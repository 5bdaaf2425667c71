/*
 * Supplies GroupItem rows for a list of groups fetched in pages of ten. loadUserGroups and
 * loadAllGroups fetch one page at the current offset on a background thread and hand it to onLoad.
 * onLoad runs on the UI thread, appends the groups or shows the error, and moves offset to the new
 * list size. Passing fresh as true first clears the list and resets offset, so the next page
 * starts from the beginning. Both loaders share groupsList and offset, so they feed the same list.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.GroupVO;
import com.synorio.headquarters.items.GroupItem;
import com.synorio.headquarters.items.GroupItem_;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import retrofit.RetrofitError;

@EBean
public class GroupsAdapter extends BaseAdapter {

    @RootContext
    Context context;

    /**
     * Changed only by clearData and onLoad, which run on the UI thread; getCount, getItem and
     * getView read it for the list view.
     */
    List<GroupVO> groupsList = new ArrayList<>();

    /**
     * Page size sent with each request.
     */
    private final int count = 10;

    /**
     * Index of the next item to request; after each load it equals the list size, e.g. 0, then 10
     * after a full first page, then 17 if the second page held 7.
     */
    private int offset = 0;

    UClient uClient;

    /**
     * Runs after the root context is injected and takes the shared API client from the
     * application.
     */
    @AfterInject
    void initAdapter() {
        uClient = UApplication.apiClient;
    }

    @UiThread
    public void clearData() {
        groupsList.clear();
        notifyDataSetChanged();
    }

    @Background
    public void loadUserGroups(int uid, Boolean fresh) {
        if (fresh) {
            clearData();
            offset = 0;
        }

        try {
            // The server call blocks this background thread until the page or an error arrives.
            onLoad(uClient.getUserGroups(uid, offset, count), null);

        } catch (RetrofitError err) {
            err.printStackTrace();
            onLoad(null, err);
        }

    }

    @Background
    public void loadAllGroups(Boolean fresh) {
        if (fresh) {
            clearData();
            offset = 0;
        }

        try {
            onLoad(uClient.getGroups(offset, count), null);

        } catch (RetrofitError err) {
            err.printStackTrace();
            onLoad(null, err);
        }

    }

    @UiThread
    void onLoad(List<GroupVO> groups, RetrofitError error) {
        if (error != null) {

            UApplication.showError(error);
        } else {
            groupsList.addAll(groups);
        }
        // Also runs on error, leaving offset at the current size so a retry asks for the same
        // page.
        offset = getCount();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groupsList.size();
    }

    @Override
    public GroupVO getItem(int i) {
        return groupsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the group's own id, so ids follow the data rather than the row position.
        return getItem(i).id;
    }

    @Override
    public GroupItem getView(int i, View view, ViewGroup viewGroup) {
        GroupItem item;
        if (view == null) { // if it's not recycled, initialize some attributes

            item = GroupItem_.build(context);
        } else {
            // A recycled view is cast back and rebound with the new group.
            item = (GroupItem) view;
        }
        item.bind(getItem(i));

        return item;
    }
}
