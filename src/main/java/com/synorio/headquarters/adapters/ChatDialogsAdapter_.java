/*
 * Subclass that posts clearData and addMessages to the main thread through UiThreadExecutor and
 * runs loadData as a BackgroundExecutor task. Its private constructor is reached only through
 * getInstance_. The constructor keeps the context and runs init_, which sets the root context and
 * calls initAdapter to pick up the API client.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.ChatDialogVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class ChatDialogsAdapter_
    extends ChatDialogsAdapter
{

    private Context context_;

    private ChatDialogsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ChatDialogsAdapter_ getInstance_(Context context) {
        return new ChatDialogsAdapter_(context);
    }

    private void init_() {
        context = context_;
        initAdapter();
    }

    /**
     * Points the adapter at a new context and reads the API client again. Dialogs already loaded
     * stay in the list.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void clearData() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ChatDialogsAdapter_.super.clearData();
            }
        }, 0);
    }

    @Override
    void addMessages(ChatDialogVO[] msgs, RetrofitError err) {
        // Delay 0 posts the append behind any clearData already queued on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ChatDialogsAdapter_.super.addMessages(msgs, err);
            }
        }, 0);
    }

    @Override
    public void loadData(final boolean fresh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ChatDialogsAdapter_.super.loadData(fresh);
                } catch (Throwable e) {
                    // Throwables from the load are passed to the default uncaught exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
