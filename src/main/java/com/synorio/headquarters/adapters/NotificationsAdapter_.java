/*
 * Gives NotificationsAdapter its threading: loadNotification and readNotification run on a
 * background executor, and clearData, onLoad and onReadNotification are posted to the UI thread.
 * The factory sets the inherited context and calls initAdapter, so the client is ready before any
 * request. A row's delete reaches readNotification here, and the server call happens in the
 * background. Its result returns through onReadNotification to the UI thread before ntfyList
 * changes.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.NotificationVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class NotificationsAdapter_ extends NotificationsAdapter {
  private Context context_;

  private NotificationsAdapter_(Context context) {
    context_ = context;
    init_();
  }

  /**
   * The only entry point, as the constructor is private.
   */
  public static NotificationsAdapter_ getInstance_(Context context) {
    return new NotificationsAdapter_(context);
  }

  private void init_() {
    context = context_;
    initAdapter();
  }

  /**
   * Swaps the context and reruns initAdapter.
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
        NotificationsAdapter_.super.clearData();
      }
    }
    , 0);
  }

  void onLoad(final NotificationVO[] ntfys, final RetrofitError error) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        NotificationsAdapter_.super.onLoad(ntfys, error);
      }
    }
    , 0);
  }

  /**
   * The boxed read value and ntfy are carried to the UI thread unchanged.
   */
  void onReadNotification(final Integer read, final NotificationVO ntfy) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        NotificationsAdapter_.super.onReadNotification(read, ntfy);
      }
    }
    , 0);
  }

  @Override
  public void loadNotification(final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          NotificationsAdapter_.super.loadNotification(fresh);
        } catch (Throwable e) {
          // Throwables other than the RetrofitError caught by the superclass end up here.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  void readNotification(final NotificationVO ntfy) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          NotificationsAdapter_.super.readNotification(ntfy);
        } catch (Throwable e) {
          // Anything that escapes readNotification reaches the default uncaught handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }
}
