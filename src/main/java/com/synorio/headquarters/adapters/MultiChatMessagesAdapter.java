/*
 * Supplies BattleMessageDetail rows for a chat history of battle, group or clan messages fetched
 * in pages of ten. Each loader runs on a background thread, asks the server for the page at the
 * current offset and passes it to addMessages on the UI thread. addMessages appends the page or
 * shows the error, then sets offset to the list size. addMessage inserts single messages at index
 * 0, pages are appended at the end, and getItem reads the list backwards, so the item at index 0
 * is shown as the last row. clearMessages empties the list and resets offset.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.items.BattleMessageDetail;
import com.synorio.headquarters.items.BattleMessageDetail_;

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
public class MultiChatMessagesAdapter extends BaseAdapter {

    @RootContext
    Context context;

    /**
     * Set in initAdapter from the application's shared client.
     */
    UClient uClient;

    List<ChatMessageVO> messagesList = new ArrayList<>();


    /**
     * Page size sent with every history request.
     */
    private final int count = 10;

    /**
     * Number of messages already held, e.g. 10 after one full page and 20 after two.
     */
    private int offset = 0;

    @AfterInject
    void initAdapter() {
        uClient = UApplication.apiClient;
    }

    @Background
    public void loadBattleMessages(long battleId) {
        try {
            // addMessages sets offset to the list size when it runs on the UI thread.
            addMessages(uClient.getBattleChatHistory(battleId, offset, count), null);

        } catch (RetrofitError err) {
            // A failed request still goes through addMessages, which shows the error on the UI
            // thread.
            this.addMessages(null, err);
        }
    }

    @Background
    public void loadGroupMessages(long groupId) {
        try {
            addMessages(uClient.getGroupChatHistory(groupId, offset, count), null);
        } catch (RetrofitError err) {
            this.addMessages(null, err);
        }
    }

    @Background
    public void loadClanMessages(long clanId) {
        try {
            addMessages(uClient.getClanChatHistory(clanId, offset, count), null);
        } catch (RetrofitError err) {
            this.addMessages(null, err);
        }
    }

    @UiThread
    public void clearMessages() {
        messagesList.clear();
        // Reset here so the next load starts at the first page.
        this.offset = 0;
        notifyDataSetChanged();
    }

    @UiThread
    public void addMessages(ChatMessageVO[] items, RetrofitError err) {

        if (err != null)  {
            UApplication.showError(err);
        } else
        messagesList.addAll(Arrays.asList(items));

        // Also runs on error, so offset simply stays at the current size.
        this.offset = this.getCount();
        notifyDataSetChanged();

    }

    @UiThread
    public void addMessage(ChatMessageVO item) {
        // getItem shows index 0 last, so a message added here appears at the bottom of the list
        // view.
        messagesList.add(0, item);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return messagesList.size();
    }

    @Override
    public ChatMessageVO getItem(int i) {
        // Reverses positions: with 3 messages, position 0 reads index 2 and position 2 reads index
        // 0.
        return messagesList.get(getCount() - i - 1);

    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public BattleMessageDetail getView(int i, View view, ViewGroup viewGroup) {
        BattleMessageDetail item;
        if (view == null) { // if it's not recycled, initialize some attributes

            item = BattleMessageDetail_.build(context);
        } else {
            // A recycled row is cast back and rebound with the message at this position.
            item = (BattleMessageDetail) view;
        }
        item.bind(getItem(i));

        return item;
    }
}
