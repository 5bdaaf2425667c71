/*
 * Inflates follower_list_view into a UserItem and fills its view fields, with no click listeners
 * attached. The constructor registers the instance with its own notifier, build forces
 * onFinishInflate, and the notifier then calls onViewChanged.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.synorio.headquarters.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserItem_ extends UserItem
        implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation when onFinishInflate runs again after build.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public UserItem_(Context context) {
        super(context);
        init_();
    }

    public static UserItem build(Context context) {
        UserItem_ instance = new UserItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.follower_list_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The instance's notifier is current only during registration, and the previous one is put
        // back right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        userAvatar = ((ImageView) hasViews.findViewById(R.id.user_avatar));
        onlineStatus = hasViews.findViewById(R.id.online_status);
        checkMark = ((ImageView) hasViews.findViewById(R.id.check_mark));
        userName = ((TextView) hasViews.findViewById(R.id.user_name));
        userJoined = ((TextView) hasViews.findViewById(R.id.user_joined));
        userVirtual = ((TextView) hasViews.findViewById(R.id.virtual));
        // Called after every field is assigned, so afterViews runs on a fully bound view and sets
        // uClient.
        afterViews();
    }
}
