/*
 * Pages users, twenty at a time, into one list for an Android list view. The list holds either the
 * accounts a user follows or that user's followers. Both loaders fetch on a background thread at
 * the current offset and pass the page or the error to onLoad on the main thread. onLoad appends
 * the rows, sets offset to the row count and refreshes the view. The two loaders share usersList
 * and offset, so switching between them needs fresh=true.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.items.UserItem;
import com.synorio.headquarters.items.UserItem_;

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
public class FollowingAdapter extends BaseAdapter {

    UClient uClient;
    private final int count = 20;
    private int offset = 0;
    List<UserVO> usersList = new ArrayList<>();

    @RootContext
    Context context;

    @AfterInject
    void initAdapter() {
        this.uClient = UApplication.apiClient;
    }

    @UiThread
    public void clearData()
    {
        usersList.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds()
    {
        // Declares ids stable, and getItemId returns the user id. Ids therefore stay unique only
        // while each user appears once in the list.
        return true;
    }

    @Background
    public void loadFollowing(int userId, Boolean fresh)
    {
        // fresh is unboxed and must not be null. The clearData posted here runs on the main thread
        // before this load's onLoad.
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            onLoad(uClient.getUserFollowing(userId, offset, count), null);
        }
        catch (RetrofitError err)
        {
            onLoad(null, err);
        }
    }

    @Background
    public void loadFollowers(int userId, Boolean fresh)
    {
        // Same paging as loadFollowing; only the server request differs.
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            onLoad(uClient.getUserFollowers(userId, offset, count), null);
        }
        catch (RetrofitError err)
        {
            onLoad(null, err);
        }
    }

    @UiThread
    void onLoad(UserVO[] users, RetrofitError err) {
        if(err != null)
            UApplication.showError(err);
        else
            usersList.addAll(Arrays.asList(users));

        // After one page of 20 the next request starts at 20. An error leaves the size, and so the
        // offset, unchanged.
        this.offset = getCount();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return usersList.size();
    }

    @Override
    public UserVO getItem(int position) {
        return usersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public UserItem getView(int position, View convertView, ViewGroup parent) {
        UserItem v;
        // Reuses a recycled UserItem when the list offers one; otherwise builds a new one with the
        // root context.
        if(convertView == null)
        {
            v = UserItem_.build(context);
        }
        else
            v = (UserItem)convertView;

        v.bind(getItem(position));
        return v;
    }


}
