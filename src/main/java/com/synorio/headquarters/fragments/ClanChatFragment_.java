/*
 * Subclass that supplies the wiring ClanChatFragment's annotations ask for. onCreate reads the
 * "clan" argument and takes the adapter instance. Views are looked up when onViewCreated fires,
 * and afterViews runs right after that. loadHistory and onMessage are sent through
 * UiThreadExecutor, so their bodies run on the main thread whatever thread calls them.
 * onDestroyView clears the view fields, and FragmentBuilder_ creates instances with their clan
 * argument.
 */
package com.synorio.headquarters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.adapters.MultiChatMessagesAdapter_;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.social.wot.models.ClanVO;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ClanChatFragment_ extends ClanChatFragment implements HasViews, OnViewChangedListener {

    /**
     * Argument key shared by the builder and injectFragmentArguments_, matching the name on the
     * clan field.
     */
    public final static String CLAN_ARG = "clan";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current while init_ registers with it, then the
        // previous notifier is restored, so other components keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before the base onCreate, so clan and adapter are already set when it runs.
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
        // A view from the base class is used if one is given; otherwise the layout is inflated
        // without attaching, and the container adds it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_clan_chat, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old view tree is released; onViewChanged sets these fields again for the next view.
        contentView_ = null;
        clanName = null;
        clanMoto = null;
        clanLogo = null;
        clanDesc = null;
        chatQuery = null;
        list = null;
        progressbarHolder = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        adapter = MultiChatMessagesAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing here runs onViewChanged, which fills the view fields and then calls afterViews,
        // now that the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        clanName = (TextView) hasViews.findViewById(R.id.clan_name);
        clanMoto = (TextView) hasViews.findViewById(R.id.clan_moto);
        clanLogo = (ImageView) hasViews.findViewById(R.id.clan_logo);
        clanDesc = (TextView) hasViews.findViewById(R.id.clan_desc);
        chatQuery = (EditText) hasViews.findViewById(R.id.chat_query);
        list = (ListView) hasViews.findViewById(R.id.chat_list);
        progressbarHolder = (LinearLayout) hasViews.findViewById(R.id.progressbar_holder);
        // afterViews comes last because it uses list, chatQuery, progressbarHolder and the header
        // labels set above.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without the key, clan keeps its earlier value, which is null on a fresh instance.
            if (args_.containsKey(CLAN_ARG)) {
                clan = (ClanVO) args_.getSerializable(CLAN_ARG);
            }
        }
    }

    @Override void loadHistory() {
        // Posted to the main thread with an empty id and no delay; the super body runs after this
        // call returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ClanChatFragment_.super.loadHistory();
            }
        }, 0);

    }

    /**
     * m is final so the Runnable can carry it to the main thread.
     */
    @Override void onMessage(final ChatMessageVO m) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ClanChatFragment_.super.onMessage(m);
            }
        }, 0);

    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ClanChatFragment> {

        @Override
        public ClanChatFragment build() {
            // build returns the subclass, so the wiring above applies; clan(...) stores the
            // argument under CLAN_ARG for injectFragmentArguments_ to read.
            ClanChatFragment_ fragment_ = new ClanChatFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ clan(ClanVO clan) {
            args.putSerializable(CLAN_ARG, clan);
            return this;
        }

    }

}
