/*
 * Subclass that moves the annotated methods onto their threads. clearData and onLoad are posted to
 * the main thread through UiThreadExecutor, and loadFollowers runs the parent's body as a
 * BackgroundExecutor task. The constructor is private, so instances come only from getInstance_.
 * It stores the context and runs init_, which sets the root context and then calls initAdapter.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.BattleUserVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class BattleFollowersAdapter_
    extends BattleFollowersAdapter
{

    private Context context_;

    private BattleFollowersAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static BattleFollowersAdapter_ getInstance_(Context context) {
        return new BattleFollowersAdapter_(context);
    }

    private void init_() {
        context = context_;
        initAdapter();
    }

    /**
     * Swaps in a new context and reruns initAdapter, which reads the API client again. Loaded rows
     * and offset are kept.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void clearData() {
        // With delay 0 the call is posted, so it runs after any work already queued on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BattleFollowersAdapter_.super.clearData();
            }
        }, 0);
    }

    @Override
    void onLoad(BattleUserVO[] users, RetrofitError err) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BattleFollowersAdapter_.super.onLoad(users, err);
            }
        }, 0);
    }

    @Override
    public void loadFollowers(final int battleId, final Boolean fresh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BattleFollowersAdapter_.super.loadFollowers(battleId, fresh);
                } catch (Throwable e) {
                    // Any Throwable thrown by the load is passed to the default uncaught exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
