/*
 * Adds the threading to MultiChatMessagesAdapter: the three history loaders run on a background
 * executor, and clearMessages, addMessages and addMessage are posted to the UI thread. The factory
 * sets the inherited context and calls initAdapter before returning, so uClient is set before the
 * first load. When a loader's superclass body calls addMessages, that call comes back through the
 * override here, so the page is applied on the UI thread. Because every list change is posted,
 * they all run on that one thread.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;

import com.synorio.headquarters.data.models.ChatMessageVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

public final class MultiChatMessagesAdapter_ extends MultiChatMessagesAdapter {
  private Context context_;

  private MultiChatMessagesAdapter_(Context context) {
    context_ = context;
    init_();
  }

  /**
   * The only way to create one, since the constructor is private.
   */
  public static MultiChatMessagesAdapter_ getInstance_(Context context) {
    return new MultiChatMessagesAdapter_(context);
  }

  private void init_() {
    context = context_;
    initAdapter();
  }

  /**
   * Points the bean at a new context and repeats initAdapter.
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
        MultiChatMessagesAdapter_.super.clearMessages();
      }
    }
    , 0);
  }

  /**
   * items and err are final so the Runnable can carry them to the UI thread.
   */
  public void addMessages(final ChatMessageVO[] items, final RetrofitError err) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MultiChatMessagesAdapter_.super.addMessages(items, err);
      }
    }
    , 0);
  }

  /**
   * Can be called from any thread for one new message; the insert itself happens on the UI thread.
   */
  public void addMessage(final ChatMessageVO item) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MultiChatMessagesAdapter_.super.addMessage(item);
      }
    }
    , 0);
  }

  /**
   * Returns at once; the request runs later on the executor.
   */
  @Override
  public void loadBattleMessages(final long battleId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          MultiChatMessagesAdapter_.super.loadBattleMessages(battleId);
        } catch (Throwable e) {
          // Errors the superclass does not catch are handed to the default uncaught handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public void loadGroupMessages(final long groupId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          MultiChatMessagesAdapter_.super.loadGroupMessages(groupId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public void loadClanMessages(final long clanId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          MultiChatMessagesAdapter_.super.loadClanMessages(clanId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }
}
