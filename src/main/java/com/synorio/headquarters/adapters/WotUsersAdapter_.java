/*
 * Subclass that runs WotUsersAdapter.findUsers in a BackgroundExecutor task and posts onLoad to
 * the main thread through UiThreadExecutor, so search results reach the list on the UI thread.
 * getInstance_ builds it and copies the context into the parent before initAdapter runs.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.social.wot.models.WotAccountHelperVO;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class WotUsersAdapter_
    extends WotUsersAdapter {

  private Context context_;

  private WotUsersAdapter_(Context context) {
    context_ = context;
    init_();
  }

  public static WotUsersAdapter_ getInstance_(Context context) {
    return new WotUsersAdapter_(context);
  }

  private void init_() {
    context = context_;
    initAdapter();
  }

  /**
   * Swaps the context and runs initAdapter again, which rereads the client.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  /**
   * Only onLoad is posted; clearData is not overridden and runs on the caller's thread.
   */
  @Override
  void onLoad(final ArrayList<WotAccountHelperVO> list, final RetrofitError err) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WotUsersAdapter_.super.onLoad(list, err);
      }
    }, 0L);
  }

  @Override
  public void findUsers(final String query) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          WotUsersAdapter_.super.findUsers(query);
        } catch (Throwable e) {
          // A throwable that escapes the parent search goes to the default uncaught exception
          // handler with this worker thread.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

}
