/*
 * Backs a list of game accounts found by a text search through WotClient. findUsers runs the
 * search in the background and hands either the result or the RetrofitError to onLoad on the main
 * thread, which replaces the whole list or shows the error. There is no paging; each search shows
 * only its own results.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.items.WotUserItem;
import com.synorio.headquarters.items.WotUserItem_;
import com.synorio.headquarters.social.wot.data.WotClient;
import com.synorio.headquarters.social.wot.models.WotAccountHelperVO;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import retrofit.RetrofitError;

@EBean
public class WotUsersAdapter extends BaseAdapter {


    WotClient wotClient;

    @RootContext
    Context context;

    /**
     * Runs after the context is injected and takes the shared client from UApplication.
     */
    @AfterInject
    void initAdapter() {
        wotClient = UApplication.wotClient;
    }


    /**
     * Replaced as a whole by each successful search.
     */
    List<WotAccountHelperVO> usersList = new ArrayList<WotAccountHelperVO>();

    /**
     * Does not notify and is not moved to the main thread; onLoad calls it on the main thread and
     * notifies afterwards.
     */
    public void clearData() {
        usersList.clear();
    }

    @Background
    public void findUsers(String query) {

        try {

            // The data field of the search response becomes the list; the third argument is sent
            // as an empty string.
            onLoad((ArrayList) wotClient.searchAccounts("YOUR_WOT_APPLICATION_ID", query, "").data, null);

        }catch (RetrofitError err) {
            onLoad(null, err);
        }

    }

    @UiThread
    void onLoad(ArrayList<WotAccountHelperVO> list, RetrofitError err) {

        // On error the previous results stay on screen.
        if (err != null) {
            UApplication.showError(err);
        } else {
            clearData();
            usersList.addAll(list);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return usersList.size();
    }

    /**
     * Ids count as stable because getItemId returns each account's account_id rather than its
     * position.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public WotAccountHelperVO getItem(int position) {
        return usersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).account_id;
    }


    @Override
    public WotUserItem getView(int position, View convertView, ViewGroup parent) {
        WotUserItem v;

        // A recycled view is cast to WotUserItem, so only views built here may come back.
        if (convertView == null) {
            v = WotUserItem_.build(context);
        } else {
            v = (WotUserItem) convertView;
        }

        v.bind(getItem(position));

        return v;
    }
}
