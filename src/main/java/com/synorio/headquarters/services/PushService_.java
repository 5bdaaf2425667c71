/*
 * Subclass of PushService that the app starts, binds and schedules. It adds thread dispatch to two
 * methods: showNotification is posted to the main thread and loadUnread runs on a background
 * executor, and each then calls the parent's body.
 */
package com.synorio.headquarters.services;

import android.content.Context;

import com.synorio.headquarters.data.models.NotificationVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class PushService_
        extends PushService
{


    @Override
    public void showNotification(final int count, final NotificationVO msg, final NotificationVO[] notifications) {
        // Posted with an empty id and no delay, so the notification is built on the main thread
        // even when the call comes from the background task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                PushService_.super.showNotification(count, msg, notifications);
            }
        }, 0);
    }

    @Override
    void loadUnread(final int count, final NotificationVO msg) {
        // Runs on an executor thread. Any Throwable escaping the parent body, such as a
        // non-Retrofit failure, is passed to the default uncaught exception handler instead of
        // vanishing in the pool.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PushService_.super.loadUnread(count, msg);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static PushService_.IntentBuilder_
    intent(Context context) {
        return new PushService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<PushService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, PushService_.class);
        }

    }

}
