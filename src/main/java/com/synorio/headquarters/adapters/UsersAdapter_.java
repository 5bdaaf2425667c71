/*
 * Subclass that gives UsersAdapter's annotated methods their threads: each load method wraps the
 * parent call in a BackgroundExecutor task, while clearData and onLoad post the parent call to the
 * main thread through UiThreadExecutor. getInstance_ builds it, copies the context into the
 * parent's field and runs initAdapter. Because the parent's loaders call clearData and onLoad on
 * this object, those calls made from worker threads are carried out on the main thread, where the
 * list changes and the adapter notifies its views.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.UserVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class UsersAdapter_
    extends UsersAdapter {

  /**
   * Held so that init_ and rebind can copy it into the parent's context field.
   */
  private Context context_;

  private UsersAdapter_(Context context) {
    context_ = context;
    init_();
  }

  /**
   * The constructor is private, so this factory is the way to get an instance.
   */
  public static UsersAdapter_ getInstance_(Context context) {
    return new UsersAdapter_(context);
  }

  /**
   * The context is set before initAdapter, in the order field injection and then the after-inject
   * method.
   */
  private void init_() {
    context = context_;
    initAdapter();
  }

  /**
   * Swaps in a new context and reruns initAdapter, which reads the clients from UApplication
   * again.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  public void clearData() {
    // With a delay of 0 the clear is posted to the main thread at once; calls from one thread stay
    // in order, so a clear posted before an onLoad runs first.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        UsersAdapter_.super.clearData();
      }
    }, 0L);
  }

  @Override
  void onLoad(final UserVO[] list, final RetrofitError err) {
    // list and err are captured as finals for the runnable that runs the parent onLoad on the main
    // thread.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        UsersAdapter_.super.onLoad(list, err);
      }
    }, 0L);
  }

  @Override
  public void loadFollowDiff(final Boolean fresh) {
    // Anything the parent lets escape, any throwable other than the RetrofitError it catches, is
    // handed to the default uncaught exception handler with the worker thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          UsersAdapter_.super.loadFollowDiff(fresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * When the profile load calls this overload, the friends request becomes a background task of
   * its own.
   */
  @Override
  public void loadFollowDiff(final Integer[] array) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          UsersAdapter_.super.loadFollowDiff(array);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void loadFollowing(final int user_id, final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          UsersAdapter_.super.loadFollowing(user_id, fresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void loadFollowers(final int user_id, final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          UsersAdapter_.super.loadFollowers(user_id, fresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void loadGroupUsers(final long group_id, final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          UsersAdapter_.super.loadGroupUsers(group_id, fresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * As in every wrapper here, the arguments are final copies, so the task uses the values given at
   * call time.
   */
  @Override
  public void loadClanUsers(final long clan_id, final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          UsersAdapter_.super.loadClanUsers(clan_id, fresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

}
