/*
 * Loads the chat dialog list page by page and shows each dialog as a DialogItemDetail row.
 * loadData fetches on a background thread and hands the page or the error to addMessages on the
 * main thread, which appends the rows and refreshes the view. clearData empties the list on the
 * main thread. A fresh load queues clearData before its page.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.ChatDialogVO;
import com.synorio.headquarters.items.DialogItemDetail;
import com.synorio.headquarters.items.DialogItemDetail_;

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
public class ChatDialogsAdapter extends BaseAdapter {

    /**
     * The API client, read from the application in initAdapter; it is null until that runs.
     */
    UClient apiClient;
    List<ChatDialogVO> dialogsList = new ArrayList<>();
    private boolean initialized = false;

    @RootContext
    Context context;

    @AfterInject
    void initAdapter() {
        this.apiClient = UApplication.apiClient;

    }

    @Background
    public void loadData(boolean fresh)
    {
        if(fresh)
        {
            // Posted to the main thread. It runs before the addMessages queued below, so a fresh
            // page is not appended behind old rows.
            clearData();
        }
        try
        {
            // The current size serves as the offset: with 15 dialogs held, the request starts at
            // 15. A fresh load starts at 0; the queued clearData empties the list first.
            addMessages(apiClient.getChatDialogs(fresh ? 0 : getCount()), null);
        }
        catch (RetrofitError err)
        {
            addMessages(null, err);
        }
    }

    @UiThread
    public void clearData()
    {
        dialogsList.clear();
        notifyDataSetChanged();
    }

    @UiThread
    void addMessages(ChatDialogVO[] msgs, RetrofitError err) {
        // On error the list is left as it was, so the next non-fresh load asks for the same offset
        // again.
        if(err != null)
            UApplication.showError(err);
        else
            dialogsList.addAll(Arrays.asList(msgs));

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dialogsList.size();
    }

    @Override
    public ChatDialogVO getItem(int position) {
        return dialogsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public DialogItemDetail getView(int position, View convertView, ViewGroup parent) {
        DialogItemDetail v;
        // Reuses a recycled row when the list offers one; otherwise builds a new one with the root
        // context.
        if(convertView == null)
        {
            v = DialogItemDetail_.build(context);
        }
        else
            v = (DialogItemDetail)convertView;

        v.bind(getItem(position));
        return v;
    }
}
