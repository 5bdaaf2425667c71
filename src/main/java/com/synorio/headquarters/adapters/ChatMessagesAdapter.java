/*
 * Holds the chat history with one friend and shows messagesList in reverse. A message that
 * addMessage puts at index 0 becomes the last row, and each history page appended at the end
 * appears above earlier rows. loadMessages fetches ten messages at offset on a background thread.
 * addMessages appends them on the main thread and sets offset to the row count. setFriend must be
 * called before loading or drawing, because both read friend's fields.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.items.ChatMessageDetail;
import com.synorio.headquarters.items.ChatMessageDetail_;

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
public class ChatMessagesAdapter extends BaseAdapter {


    UClient uClient;
    List<ChatMessageVO> messagesList = new ArrayList<>();

    private final int count = 10;
    private int offset = 0;

    @RootContext
    Context context;
    /**
     * Read by loadMessages to build the request and passed to each row; it is null until setFriend
     * runs.
     */
    private UserVO friend;

    @AfterInject
    void initAdapter() {
        this.uClient = UApplication.apiClient;
    }

    public void setFriend(UserVO f)
    {
        this.friend = f;
        // Reads f's fields at once, so a null argument throws here.
        Log.e("setFriend", friend.nickname+" id: "+friend.id);
    }

    public void setMessageRead(long id)
    {
        // Marks only the first message with a matching id. The view is refreshed even when no
        // message matches.
        for(ChatMessageVO m : messagesList)
            if(m.id == id)
            {
                m.is_read = true;
                break;
            }

        notifyDataSetChanged();
    }

    @Background
    public void loadMessages()
    {
        try
        {
            // addMessages sets offset to the row count when it runs on the UI thread.
            this.addMessages(this.uClient.getChatHistory(friend.id, offset, count), null);
        }
        catch (RetrofitError err)
        {
            addMessages(null, err);
        }
    }


    @UiThread
    public void clearMessages()
    {
        this.messagesList.clear();
        // Resetting offset here makes the next loadMessages start again from zero.
        this.offset = 0;
        notifyDataSetChanged();
    }

    @UiThread
    public void addMessages(ChatMessageVO[] msgs, RetrofitError err) {
        if(err != null)
            UApplication.showError(err);
        else
            this.messagesList.addAll(Arrays.asList(msgs));

        // After two pages of 10 the next request starts at 20. On error the size is unchanged, so
        // the same page is retried.
        this.offset = getCount();
        notifyDataSetChanged();
    }

    @UiThread
    public void addMessage(ChatMessageVO msg)
    {
        // getItem maps index 0 to the last position, so the new message shows as the bottom row.
        this.messagesList.add(0, msg);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.messagesList.size();
    }

    @Override
    public ChatMessageVO getItem(int position) {
        // With 3 messages, position 0 reads index 2 and position 2 reads index 0.
        return this.messagesList.get(getCount()-position-1);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public ChatMessageDetail getView(int position, View convertView, ViewGroup parent) {
        ChatMessageDetail v;
        if(convertView == null)
        {
            v = ChatMessageDetail_.build(context);
        }
        else
            v = (ChatMessageDetail)convertView;

        v.bind(getItem(position), friend);
        return v;
    }
}
