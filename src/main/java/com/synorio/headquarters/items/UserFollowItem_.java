/*
 * Inflates user_list_view into a UserFollowItem, binds its view fields and click handlers, and
 * moves the annotated methods onto the right threads. The constructor registers the instance with
 * its own notifier, and build then forces onFinishInflate, which inflates once and triggers
 * onViewChanged. onViewChanged assigns all fields, attaches listeners for avatar, name, follow and
 * unfollow, and then calls afterViews, so uClient is set only after the views exist. doFollow and
 * doUnFollow are queued on BackgroundExecutor, onFollow is posted to UiThreadExecutor, and each
 * then calls the superclass body.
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

public final class UserFollowItem_ extends UserFollowItem
        implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate so a later framework call does not inflate the layout a
     * second time.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public UserFollowItem_(Context context) {
        super(context);
        init_();
    }

    public static UserFollowItem build(Context context) {
        UserFollowItem_ instance = new UserFollowItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.user_list_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier only for the registration, then restores whichever
        // notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        userAvatar = ((ImageView) hasViews.findViewById(R.id.user_avatar));
        onlineStatus = ((View) hasViews.findViewById(R.id.online_status));
        userName = ((TextView) hasViews.findViewById(R.id.user_name));
        userJoined = ((TextView) hasViews.findViewById(R.id.user_joined));
        btnFollow = ((LinearLayout) hasViews.findViewById(R.id.btn_follow));
        btnUnFollow = ((LinearLayout) hasViews.findViewById(R.id.btn_unfollow));
        progressContainer = ((LinearLayout) hasViews.findViewById(R.id.follow_progress));
        userVirtual = ((TextView) hasViews.findViewById(R.id.virtual));
        // Each listener is attached only when its view exists in the layout; a missing id leaves
        // that click unhandled instead of failing.
        if (userAvatar != null) {
            userAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserFollowItem_.this.onUserClick();
                }
            });
        }
        if (userName != null) {
            userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserFollowItem_.this.onUserNameClick();
                }
            });
        }
        if (btnFollow != null) {
            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserFollowItem_.this.follow();
                }
            });
        }
        if (btnUnFollow != null) {
            btnUnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserFollowItem_.this.unfollow();
                }
            });
        }
        // Called last, so uClient is assigned only after view binding completes.
        afterViews();
    }

    @Override
     void onFollow(final Integer following, final RetrofitError err) {
        // Posted to the main thread with zero delay, where it runs the superclass onFollow.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UserFollowItem_.super.onFollow(following, err);
            }
        }, 0L);
    }

    @Override
     void doFollow() {
        // Queued with zero delay. Any Throwable that escapes the superclass body, which is
        // anything other than the RetrofitError it catches itself, goes to the default uncaught
        // exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UserFollowItem_.super.doFollow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
     void doUnFollow() {
        // Works like doFollow, but for the unfollow request.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UserFollowItem_.super.doUnFollow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
