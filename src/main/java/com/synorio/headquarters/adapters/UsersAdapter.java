/*
 * Backs a list view of users that the app's API client returns as UserVO arrays: a user's
 * followings or followers, the members of a group or clan, or the users matching the friend ids
 * read from the signed-in account's private profile through WotClient. Each load method does its
 * network call off the main thread and passes either the array or the RetrofitError to onLoad,
 * which appends on the main thread and moves offset to the new list size. One offset serves every
 * loader, so switching source needs fresh set to true to restart from zero.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.items.UserFollowItem;
import com.synorio.headquarters.items.UserFollowItem_;
import com.synorio.headquarters.social.wot.data.WotClient;
import com.synorio.headquarters.social.wot.data.WotStorage;
import com.synorio.headquarters.social.wot.models.WotAccountHelperVO;
import com.synorio.headquarters.social.wot.models.WotAccountPrivateVO;
import com.synorio.headquarters.social.wot.models.WotAccountResponseVO;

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
public class UsersAdapter extends BaseAdapter {

    /**
     * Changed only through clearData and onLoad, both marked to run on the main thread, and read
     * by getCount, getItem and getView.
     */
    List<UserVO> usersList;

    @RootContext
    Context context;

    /**
     * Runs after the context is injected and copies the shared clients from UApplication, so those
     * must exist before the adapter is built.
     */
    @AfterInject
    void initAdapter() {
        uClient = UApplication.apiClient;
        wotclient = UApplication.wotClient;
    }

    UClient uClient;
    WotClient wotclient;

    /**
     * Start index for the next page request; onLoad sets it to the number of loaded users, so
     * after two full pages of 20 it is 40.
     */
    private int offset = 0;
    /**
     * Page size sent with every paged request.
     */
    private final int count = 20;

    public UsersAdapter() {
        usersList = new ArrayList<>();
    }

    @UiThread
    public void clearData() {
        usersList.clear();
        notifyDataSetChanged();
    }

    @Background
    public void loadFollowDiff(Boolean fresh) {
        // With fresh false this method requests nothing.
        if (fresh) {
            // The clear is queued for the main thread while offset is reset at once, before the
            // new request goes out.
            clearData();
            offset = 0;

            try {
                //you should get wot token and account id to send request
                WotAccountResponseVO response = wotclient.getProfile(WotStorage.getInstance(context).get_wot_access_token(), "YOUR_WOT_APPLICATION_ID", REGISTERUSER.getInstance(context).getUser().account_id, "private.friends");

                // The profile is requested with the stored access token for the signed-in account
                // id, asking only for the private.friends field.
                if(response.data!=null) {
                    // Response data is keyed by account id, so the entry is looked up with the
                    // same id used in the request; a missing entry or missing private fields leave
                    // the list empty.
                    WotAccountHelperVO helper = response.data.get(REGISTERUSER.getInstance(context).getUser().account_id);
                    if (helper!=null) {
                        WotAccountPrivateVO privateFields = helper.privateFields;
                        // The friend ids go to the array overload, which clears the list again and
                        // fetches all matching users in one request without offset or count.
                        if (privateFields!=null) {

                            //request user list from server
                            loadFollowDiff(privateFields.friends);

                        }
                    }
                }else{
                    Log.e("Wot friends" , response.error.message);
                }
            }catch (RetrofitError err) {
                onLoad(null, err);
            }
        }


    }

    @Background
    public void loadFollowDiff(Integer[] array) {

        // Ignores offset and always replaces the list with this single result.
        clearData();
        try {

            onLoad(uClient.getFriendsBySocial(array), null);
        }catch (RetrofitError err) {
            onLoad(null, err);
        }

    }


    @Background
    public void loadFollowing(int user_id, Boolean fresh) {
        // Without fresh, the request continues from offset and onLoad appends the next page after
        // the users already shown.
        if (fresh) {
            clearData();
            offset = 0;
        }

        try{
            onLoad(uClient.getUserFollowing(user_id, offset, count), null);
        }catch (RetrofitError err) {
            onLoad(null, err);
        }

    }

    @Background
    public void loadFollowers(int user_id, Boolean fresh) {
        if (fresh) {
            clearData();
            offset = 0;
        }

        try {
            onLoad(uClient.getUserFollowers(user_id, offset, count), null);
        } catch (RetrofitError err) {
            onLoad(null, err);
        }
    }

    /**
     * Same flow as loadFollowers, paging the members of one group by its id.
     */
    @Background
    public void loadGroupUsers(long group_id, Boolean fresh) {
        if (fresh) {
            clearData();
            offset = 0;
        }
        try {


            onLoad(uClient.getGroupUsers(group_id, offset, count), null);

        }catch (RetrofitError err) {
            onLoad(null, err);
        }

    }

    @Background
    public void loadClanUsers(long clan_id, Boolean fresh) {
        if (fresh) {
            clearData();
            offset = 0;
        }
        try {

            onLoad(uClient.getClanUsers(clan_id, offset, count), null);


        }catch (RetrofitError err) {
            onLoad(null, err);
        }

    }

    /**
     * Expects either a non-null err or a non-null list. On error the list is left as it was and
     * UApplication shows the error.
     */
    @UiThread
    void onLoad(UserVO[] list, RetrofitError err) {



        if (err != null) {
            UApplication.showError(err);
        } else {

            usersList.addAll(Arrays.asList(list));

        }
        // Recomputed on success and failure alike, so after a failed page the next call asks again
        // from the same position.
        offset = getCount();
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
        // The item id is the user's own id, not the row position.
        return getItem(position).id;
    }

    @Override
    public UserFollowItem getView(int position, View convertView, ViewGroup parent) {
        UserFollowItem v;

        // A recycled view is cast to UserFollowItem, so this list must only get back views that
        // this adapter built.
        if (convertView == null) {
            v = UserFollowItem_.build(context);
        } else {
            v = (UserFollowItem) convertView;
        }

        v.bind(getItem(position));

        return v;
    }
}
