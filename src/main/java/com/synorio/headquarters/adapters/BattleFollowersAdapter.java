/*
 * Pages the users of one battle, ten at a time, into a list for an Android list view.
 * loadFollowers fetches on a background thread through uClient and hands the page or the error to
 * onLoad on the main thread. onLoad appends the rows, sets offset to the row count and refreshes
 * the view. battleId and battleOwner are passed unchanged to every row's bind, so all rows share
 * the same battle context.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.BattleUserVO;
import com.synorio.headquarters.items.BattleUserItem;
import com.synorio.headquarters.items.BattleUserItem_;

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
public class BattleFollowersAdapter extends BaseAdapter {

    UClient uClient;
    private final int count = 10;
    private int offset = 0;
    List<BattleUserVO> usersList = new ArrayList<>();
    private int battleId;

    @RootContext
    Context context;

    /**
     * Set by the caller before rows are drawn. Every row receives the same value through bind.
     */
    public boolean battleOwner;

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

    @Background
    public void loadFollowers(int battleId, Boolean fresh)
    {
        // Kept so that getView can hand the battle to each row.
        this.battleId = battleId;

        // fresh is unboxed, so it must not be null. clearData is posted to the main thread before
        // onLoad, so a fresh page lands in an empty list.
        if(fresh)
        {
            clearData();
            offset = 0;
        }

        try
        {
            onLoad(uClient.getBattleFollowers(battleId, offset, count), null);
        }
        catch (RetrofitError err)
        {
            onLoad(null, err);
        }
        // Moves offset past the page just requested. onLoad also sets offset to the list size when
        // it runs on the main thread.
        offset += count;
    }

    @UiThread
    void onLoad(BattleUserVO[] users, RetrofitError err) {
        if(err != null)
            UApplication.showError(err);
        else
            usersList.addAll(Arrays.asList(users));

        // After three pages of 10 the list holds 30 rows, so the next request starts at 30. After
        // an error the size is unchanged, so the same page is asked for again.
        this.offset = getCount();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return usersList.size();
    }

    @Override
    public BattleUserVO getItem(int position) {
        return usersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public BattleUserItem getView(int position, View convertView, ViewGroup parent) {
        BattleUserItem v;
        // Reuses a recycled row when the list view offers one; otherwise builds a new row with the
        // root context.
        if(convertView == null)
        {
            v = BattleUserItem_.build(context);
        }
        else
            v = (BattleUserItem)convertView;

        v.bind(getItem(position), battleId, battleOwner);
        return v;
    }


}
