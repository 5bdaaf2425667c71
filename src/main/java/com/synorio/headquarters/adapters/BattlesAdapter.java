/*
 * Pages battles, ten at a time, into one list for an Android list view. There are six server
 * sources: a user's battles, all battles, followed, allowed, a group's and a clan's. Each loader
 * runs on a background thread, fetches a page at the current offset and hands the result or the
 * error to onLoad on the main thread. onLoad appends the rows, sets offset to the row count and
 * refreshes the view. All loaders share battlesList and offset. Changing source without fresh=true
 * would therefore append the new source's page, requested at the old source's offset, after the
 * old rows.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.items.BattleItem;
import com.synorio.headquarters.items.BattleItem_;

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
public class BattlesAdapter extends BaseAdapter {

    UClient uClient;
    /**
     * Page size sent with every source's request.
     */
    private final int count = 10;
    private int offset = 0;
    List<BattleVO> battlesList = new ArrayList<>();

    @RootContext
    Context context;

    @AfterInject
    void initAdapter() {
        this.uClient = UApplication.apiClient;
    }

    @UiThread
    public void clearData()
    {
        battlesList.clear();
        notifyDataSetChanged();
    }

    @Background
    public void loadUserBattles(int id, Boolean fresh)
    {
        // fresh is unboxed and must not be null. clearData is posted to the main thread ahead of
        // this call's onLoad, so a fresh page lands in an empty list. offset is reset here on the
        // background thread, so the request itself uses 0.
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            onLoad(uClient.getUserBattles(id, offset, count), null);
        }
        catch (RetrofitError e)
        {
            // The stack trace is printed, and the error is then also shown to the user through
            // onLoad.
            e.printStackTrace();
            onLoad(null, e);
        }
    }

    @Background
    public void loadAllBattles(Boolean fresh)
    {
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            // Takes no id, unlike the user, group and clan loaders; only the shared offset and
            // page size are sent.
            onLoad(uClient.getAllBattles(offset, count), null);
        }
        catch (RetrofitError e)
        {
            e.printStackTrace();
            onLoad(null, e);
        }
    }

    @Background
    public void loadFollowedBattles(Boolean fresh)
    {
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            onLoad(uClient.getFollowedBattles(offset, count), null);
        }
        catch (RetrofitError e)
        {
            e.printStackTrace();
            onLoad(null, e);
        }
    }

    @Background
    public void loadAllowedBattles(Boolean fresh)
    {
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            onLoad(uClient.getAllowedBattles(offset, count), null);
        }
        catch (RetrofitError e)
        {
            e.printStackTrace();
            onLoad(null, e);
        }
    }

    @Background
    public void loadGroupBattles(long gId, Boolean fresh)
    {
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            // gId is a long here, while loadUserBattles takes an int id.
            onLoad(uClient.getGroupBattles(gId, offset, count), null);
        }
        catch (RetrofitError e)
        {
            e.printStackTrace();
            onLoad(null, e);
        }
    }

    @Background
    public void loadClanBattles(long gId, Boolean fresh)
    {
        if(fresh)
        {
            clearData();
            offset = 0;
        }
        try
        {
            onLoad(uClient.getClanBattles(gId, offset, count), null);
        }
        catch (RetrofitError e)
        {
            e.printStackTrace();
            onLoad(null, e);
        }
    }

    @UiThread
    void onLoad(BattleVO[] battles, RetrofitError err) {
        if(err != null)
            UApplication.showError(err);
        else
            battlesList.addAll(Arrays.asList(battles));

        // With 20 battles held, the next request uses offset 20. After an error the list size is
        // unchanged, so the same page is requested again.
        this.offset = getCount();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return battlesList.size();
    }

    @Override
    public BattleVO getItem(int position) {
        return battlesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the battle model's id.
        return getItem(position).id;
    }

    @Override
    public BattleItem getView(int position, View convertView, ViewGroup parent) {
        BattleItem v;
        // Reuses a recycled BattleItem when one is given. The cast holds because this adapter
        // builds every row it returns as a BattleItem.
        if(convertView == null)
        {
            v = BattleItem_.build(context);
        }
        else
            v = (BattleItem)convertView;

        v.bind(getItem(position));
        return v;
    }


}
