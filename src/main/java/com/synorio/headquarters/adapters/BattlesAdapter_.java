/*
 * Subclass that moves each annotated method onto its thread. clearData and onLoad are posted to
 * the main thread through UiThreadExecutor, and each of the six loaders runs the parent's body as
 * a BackgroundExecutor task. The constructor is private, so construction goes only through
 * getInstance_. It keeps the context and calls init_, which assigns the root context before
 * initAdapter, so the context and the API client are both set before any load.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.BattleVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class BattlesAdapter_
    extends BattlesAdapter
{

    /**
     * Held for init_, which copies it into the inherited root context field.
     */
    private Context context_;

    private BattlesAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static BattlesAdapter_ getInstance_(Context context) {
        return new BattlesAdapter_(context);
    }

    private void init_() {
        context = context_;
        initAdapter();
    }

    /**
     * Replaces the context and reruns initAdapter. The battle list and offset are left as they
     * are.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void clearData() {
        // Delay 0 posts to the main thread behind earlier queued work. This keeps clearData ahead
        // of the onLoad from the same fresh load.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BattlesAdapter_.super.clearData();
            }
        }, 0);
    }

    @Override
    void onLoad(BattleVO[] battles, RetrofitError err) {
        // battles and err are captured by the anonymous Runnable and handed unchanged to the
        // parent's onLoad.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BattlesAdapter_.super.onLoad(battles, err);
            }
        }, 0);
    }

    @Override
    public void loadUserBattles(final int id, final Boolean fresh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BattlesAdapter_.super.loadUserBattles(id, fresh);
                } catch (Throwable e) {
                    // A Throwable from the load goes to the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadAllBattles(final Boolean fresh) {
        // Returns at once; the page arrives later through onLoad on the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BattlesAdapter_.super.loadAllBattles(fresh);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadFollowedBattles(final Boolean fresh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BattlesAdapter_.super.loadFollowedBattles(fresh);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadAllowedBattles(final Boolean fresh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    BattlesAdapter_.super.loadAllowedBattles(fresh);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadGroupBattles(final long gId, final Boolean fresh) {
        // gId and fresh are final, so the anonymous task can capture them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BattlesAdapter_.super.loadGroupBattles(gId, fresh);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadClanBattles(final long gId, final Boolean fresh) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BattlesAdapter_.super.loadClanBattles(gId, fresh);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
