/*
 * Subclass of BattleUserItem that inflates R.layout.battle_user_list_view once, fills the view
 * fields, attaches click listeners and then calls afterViews. It also moves work between threads:
 * doAccept and doReject are queued on BackgroundExecutor, and onAccept is posted to the UI thread.
 * A tap therefore runs follow or reject on the UI thread, the API call on a background thread, and
 * the result handling back on the UI thread.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import retrofit.RetrofitError;

public final class BattleUserItem_ extends BattleUserItem
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BattleUserItem_(Context context) {
        super(context);
        init_();
    }

    public static BattleUserItem build(Context context) {
        BattleUserItem_ instance = new BattleUserItem_(context);
        // A view created in code gets no onFinishInflate call from an inflater, so build makes
        // that call to inflate and wire everything before returning.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Guards against a second call adding the layout's children twice.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.battle_user_list_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier only while registering, so the listener is tied to this
        // instance, and then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        userAvatar = ((ImageView) hasViews.findViewById(R.id.user_avatar));
        userName = ((TextView) hasViews.findViewById(R.id.user_name));
        userJoined = ((TextView) hasViews.findViewById(R.id.user_joined));
        btnAccept = ((LinearLayout) hasViews.findViewById(R.id.btn_accept));
        btnReject = ((LinearLayout) hasViews.findViewById(R.id.btn_reject));
        progressContainer = ((LinearLayout) hasViews.findViewById(R.id.accept_progress));
        userVirtual = ((TextView) hasViews.findViewById(R.id.virtual));
        accepted = ((TextView) hasViews.findViewById(R.id.accepted));
        onlineStatus = hasViews.findViewById(R.id.online_status);
        {
            View view = hasViews.findViewById(R.id.user_avatar);
            // A layout without this id simply gets no listener instead of failing.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BattleUserItem_.this.onUserClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.user_name);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BattleUserItem_.this.onUserNameClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_accept);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BattleUserItem_.this.follow();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_reject);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BattleUserItem_.this.reject();
                    }
                });
            }
        }
        // Runs last, once the fields and listeners are in place. Until then uClient and loader are
        // null, and bind would fail on the loader.
        afterViews();
    }

    @Override
    void onAccept(final Integer accepted, final RetrofitError err) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Calling the base method through super runs the real body rather than this
                // override, which would only post itself again.
                BattleUserItem_.super.onAccept(accepted, err);
            }
        }
        , 0);
    }

    @Override
    void doAccept() {
        // The network call runs off the UI thread, and its result returns through onAccept, which
        // this class posts back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BattleUserItem_.super.doAccept();
                } catch (Throwable e) {
                    // Anything other than a RetrofitError that escapes the base method goes to the
                    // default uncaught-exception handler rather than being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void doReject() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // As in doAccept, the base body runs on the background executor.
                    BattleUserItem_.super.doReject();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
