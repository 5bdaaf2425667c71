/*
 * Subclass that posts clearMessages, addMessages and addMessage to the main thread with
 * UiThreadExecutor and runs loadMessages as a BackgroundExecutor task. The list and offset changes
 * made by the three posted methods therefore happen on the main thread. Instances are created only
 * through getInstance_. Its private constructor stores the context and runs init_, which sets the
 * root context and the API client.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.ChatMessageVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class ChatMessagesAdapter_
    extends ChatMessagesAdapter
{

    private Context context_;

    private ChatMessagesAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ChatMessagesAdapter_ getInstance_(Context context) {
        return new ChatMessagesAdapter_(context);
    }

    private void init_() {
        context = context_;
        initAdapter();
    }

    /**
     * Replaces the context and reads the API client again. Messages, offset and friend are kept.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void clearMessages() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ChatMessagesAdapter_.super.clearMessages();
            }
        }, 0);
    }

    @Override
    public void addMessages(ChatMessageVO[] msgs, RetrofitError err) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ChatMessagesAdapter_.super.addMessages(msgs, err);
            }
        }, 0);
    }

    @Override
    public void addMessage(ChatMessageVO msg) {
        // Posted with delay 0, so it lands after any page append already queued on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChatMessagesAdapter_.super.addMessage(msg);
            }
        }, 0);
    }

    @Override
    public void loadMessages() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ChatMessagesAdapter_.super.loadMessages();
                } catch (Throwable e) {
                    // Throwables from the load are passed to the default uncaught exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
