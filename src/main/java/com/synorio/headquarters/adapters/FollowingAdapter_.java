/*
 * Wraps the following adapter so that list changes and network loads run on the right threads. A
 * static factory builds it around a Context, copies that Context into the inherited context field
 * and calls initAdapter. clearData and onLoad are handed to the UI thread, while loadFollowing and
 * loadFollowers run on a background executor. When the background work calls onLoad, the call
 * comes back through the override here, so the results are applied on the UI thread.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.UserVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class FollowingAdapter_ extends FollowingAdapter {
  private Context context_;

  private FollowingAdapter_(Context context) {
    context_ = context;
    init_();
  }

  /**
   * The only way to create one, since the constructor is private.
   */
  public static FollowingAdapter_ getInstance_(Context context) {
    return new FollowingAdapter_(context);
  }

  private void init_() {
    context = context_;
    initAdapter();
  }

  /**
   * Swaps in a new Context and repeats setup, so initAdapter runs again for it.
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
        FollowingAdapter_.super.clearData();
      }
    }
    , 0);
  }

  /**
   * Defers the superclass onLoad to the UI thread; users and error are final so the Runnable can
   * carry them there.
   */
  void onLoad(final UserVO[] users, final RetrofitError error) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        FollowingAdapter_.super.onLoad(users, error);
      }
    }
    , 0);
  }

  @Override
  public void loadFollowing(final int uid, final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          FollowingAdapter_.super.loadFollowing(uid, fresh);
        } catch (Throwable e) {
          // Any throwable from the load is passed to the process-wide default handler instead of
          // ending silently on the executor thread.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public void loadFollowers(final int uid, final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          FollowingAdapter_.super.loadFollowers(uid, fresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }
}
