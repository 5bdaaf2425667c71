/*
 * Subclass of BattleItem that inflates R.layout.battle_item into itself and then assigns every
 * view field by id. The constructor registers the instance as a view-change listener.
 * onFinishInflate inflates once and notifies onViewChanged to fill the fields, so bind may only
 * run after that.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.synorio.headquarters.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BattleItem_ extends BattleItem
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BattleItem_(Context context) {
        super(context);
        init_();
    }

    public static BattleItem build(Context context) {
        BattleItem_ instance = new BattleItem_(context);
        // A view created in code gets no onFinishInflate call from an inflater, so build makes
        // that call to inflate the layout and fill the fields.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes a second onFinishInflate call skip inflation, so the children are not
        // added twice.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.battle_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier current just long enough to register itself, then
        // restores the previous one, so the listener lands on this view's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        userAvatar = ((ImageView) hasViews.findViewById(R.id.user_avatar));
        onlineStatus = hasViews.findViewById(R.id.online_status);
        descr = ((TextView) hasViews.findViewById(R.id.descr));
        nickname = ((TextView) hasViews.findViewById(R.id.nickname));
        timedate = ((TextView) hasViews.findViewById(R.id.timedate));
        followers = ((TextView) hasViews.findViewById(R.id.followers));
        accepted = ((TextView) hasViews.findViewById(R.id.accepted));
        battleType = ((TextView) hasViews.findViewById(R.id.battle_type));
        typeImage = ((ImageView) hasViews.findViewById(R.id.type_image));
        privacyRect = hasViews.findViewById(R.id.privacy_rect);
    }

}
