/*
 * Gives GroupsAdapter its threading: list changes run on the UI thread and group requests on a
 * background executor. The factory sets the inherited context and calls initAdapter, so the API
 * client is in place before any load. A call to loadUserGroups or loadAllGroups runs the
 * superclass method off the UI thread. Its calls to clearData and onLoad come back through the
 * overrides here and are posted to the UI thread.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.GroupVO;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class GroupsAdapter_ extends GroupsAdapter {
  private Context context_;

  private GroupsAdapter_(Context context) {
    context_ = context;
    init_();
  }

  /**
   * The only way to create one, since the constructor is private.
   */
  public static GroupsAdapter_ getInstance_(Context context) {
    return new GroupsAdapter_(context);
  }

  private void init_() {
    context = context_;
    initAdapter();
  }

  /**
   * Replaces the context and reruns initAdapter.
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
        GroupsAdapter_.super.clearData();
      }
    }
    , 0);
  }

  /**
   * Carries the page or the error to the UI thread, where groupsList may be changed.
   */
  void onLoad(final List<GroupVO> groups, final RetrofitError error) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        GroupsAdapter_.super.onLoad(groups, error);
      }
    }
    , 0);
  }

  @Override
  public void loadUserGroups(final int uid, final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          GroupsAdapter_.super.loadUserGroups(uid, fresh);
        } catch (Throwable e) {
          // Throwables other than the RetrofitError caught by the superclass end up in the default
          // uncaught handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public void loadAllGroups(final Boolean fresh) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          GroupsAdapter_.super.loadAllGroups(fresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }
}
