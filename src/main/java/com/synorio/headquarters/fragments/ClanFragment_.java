/*
 * Subclass that supplies ClanFragment's annotation wiring. Views and the two click listeners are
 * bound once the view is created, and afterViews runs after them. getClanData runs on
 * BackgroundExecutor, and onClan and onClanError run through UiThreadExecutor, so network work
 * stays off the main thread and view updates happen on it. onDestroyView clears the view fields,
 * and FragmentBuilder_ builds instances with whatever arguments it holds.
 */
package com.synorio.headquarters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.social.wot.models.ClanVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ClanFragment_ extends ClanFragment implements HasViews, OnViewChangedListener {

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current only while init_ registers this fragment; the previous one is
        // restored so other components keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no view (before onCreateView or after onDestroyView), lookups return null instead
        // of throwing.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the base class is kept if one is given; otherwise the layout is inflated
        // without attaching, and the container adds it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_clan, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old view tree is released; onViewChanged sets these fields again for the next view.
        contentView_ = null;
        dataContainer = null;
        progressContainer = null;
        noClanContainer = null;
        clanName = null;
        clanMoto = null;
        clanLogo = null;
        clanDesc = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Only registration is needed here, since this fragment reads no arguments or injected
        // beans.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing here runs onViewChanged, which binds views and listeners and then calls
        // afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        dataContainer = (LinearLayout) hasViews.findViewById(R.id.clan_data_container);
        progressContainer = (LinearLayout) hasViews.findViewById(R.id.progress_container);
        noClanContainer = (LinearLayout) hasViews.findViewById(R.id.no_clan_container);
        clanName = (TextView) hasViews.findViewById(R.id.clan_name);
        clanMoto = (TextView) hasViews.findViewById(R.id.clan_moto);
        clanLogo = (ImageView) hasViews.findViewById(R.id.clan_logo);
        clanDesc = (TextView) hasViews.findViewById(R.id.clan_desc);
        View view_clan_btn = hasViews.findViewById(R.id.clan_btn);
        View view_clan_retry = hasViews.findViewById(R.id.clan_retry);
        // Each listener is attached only when its view exists in the layout, so a missing id is
        // skipped instead of throwing.
        if (view_clan_btn != null) {
            view_clan_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClanFragment_.this.onClanClick();
                }
            });
        }
        if (view_clan_retry != null) {
            view_clan_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClanFragment_.this.onRetry();
                }
            });
        }
        // afterViews runs last because it uses the containers bound above and may start the fetch.
        afterViews();
    }

    @Override
    void onClan(final ClanVO clan) {
        // Posted to the main thread with no delay, so it runs after the background task that
        // called it has moved on.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ClanFragment_.super.onClan(clan);
            }
        }, 0);
    }

    @Override
    void onClanError(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ClanFragment_.super.onClanError(msg);
            }
        }, 0);
    }

    @Override
    void getClanData() {
        // Queued with an empty id and serial and no delay, so the fetch runs on the executor's
        // pool instead of the calling thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ClanFragment_.super.getClanData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ClanFragment> {

        @Override
        public ClanFragment build() {
            // build returns the subclass, so the wiring above applies to every instance built this
            // way.
            ClanFragment_ fragment_ = new ClanFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
