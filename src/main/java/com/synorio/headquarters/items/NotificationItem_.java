/*
 * Builds a NotificationItem in code. The constructor registers the instance with its own
 * OnViewChangedNotifier, build triggers inflation of notification_battle_item, and the notifier
 * then calls onViewChanged, which fills the view fields and wires the delete button. Until that
 * sequence runs, every view field of the row is null.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synorio.headquarters.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationItem_ extends NotificationItem
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice when onFinishInflate is called both by build and by the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public NotificationItem_(Context context) {
        super(context);
        init_();
    }

    public static NotificationItem build(Context context) {
        NotificationItem_ instance = new NotificationItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.notification_battle_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier the current one just long enough for the registration to
        // land on it, then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        avatar = ((ImageView) hasViews.findViewById(R.id.user_avatar));
        onlineStatus = ((View) hasViews.findViewById(R.id.online_status));
        checkMark = ((ImageView) hasViews.findViewById(R.id.check_mark));
        ntfyUser = ((TextView) hasViews.findViewById(R.id.ntfy_user));
        ntfyText = ((TextView) hasViews.findViewById(R.id.ntfy_text));
        ntfyDate = ((TextView) hasViews.findViewById(R.id.ntfy_date));
        View view_btn_del = hasViews.findViewById(R.id.btn_del);
        // The null check lets layouts without btn_del inflate without failing; in that case no
        // delete click is handled.
        if (view_btn_del != null) {
            view_btn_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationItem_.this.onDelClick();
                }
            });
        }
    }
}
