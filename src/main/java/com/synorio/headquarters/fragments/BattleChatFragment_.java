/*
 * Concrete BattleChatFragment that carries out what its annotations declare. onCreate registers it
 * with a view-change notifier, copies the battle_id argument and obtains the adapter; onCreateView
 * inflates activity_chat when the parent returns no view; onViewCreated fires the notifier, whose
 * callback looks up the three views and then runs afterViews. loadHistory and onMessage are queued
 * onto the main thread, and onDestroyView drops the view references. FragmentBuilder_ creates
 * instances with the battle id stored in their arguments.
 */
package com.synorio.headquarters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.adapters.MultiChatMessagesAdapter_;
import com.synorio.headquarters.data.models.ChatMessageVO;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BattleChatFragment_
    extends BattleChatFragment
    implements HasViews, OnViewChangedListener
{

    public static final String BATTLE_ID_ARG = "battle_id";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is swapped in only around init_ and super.onCreate, so listeners
        // registered then attach to this fragment; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // There is no view before onCreateView or after onDestroyView, so lookups return null
        // then.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates without attaching; the container adds the returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.activity_chat, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields lets the old views be collected while the fragment instance
        // lives on, for example on the back stack.
        contentView_ = null;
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
        // Calls onViewChanged with this fragment as the view source, which fills the view fields
        // and then runs afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        chatQuery = ((EditText) hasViews.findViewById(R.id.chat_query));
        list = ((ListView) hasViews.findViewById(R.id.chat_list));
        progressbarHolder = ((LinearLayout) hasViews.findViewById(R.id.progressbar_holder));
        // Called only after all three fields are assigned, because afterViews uses list, chatQuery
        // and progressbarHolder.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(BATTLE_ID_ARG)) {
                // Read as a Serializable and cast to Long, the same way the builder stores it; an
                // argument stored as an Integer would fail the cast.
                battleId = ((Long) args_.getSerializable(BATTLE_ID_ARG));
            }
        }
    }

    @Override
    void loadHistory() {
        // Queued onto the main thread with an empty id and no delay, so callers such as
        // onServiceConnected and onScroll can reach view code from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BattleChatFragment_.super.loadHistory();
            }


        }, 0L);
    }

    @Override
    void onMessage(final ChatMessageVO m) {
        // Messages from ChatResultReceiver can arrive on another thread; queuing them here keeps
        // adapter and list changes on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BattleChatFragment_.super.onMessage(m);
            }


        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BattleChatFragment_.FragmentBuilder_, BattleChatFragment>
    {


        @Override
        public BattleChatFragment build() {
            // Builds this subclass so the injection above runs, even though the declared return
            // type is the base class.
            BattleChatFragment_ fragment_ = new BattleChatFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public BattleChatFragment_.FragmentBuilder_ battleId(Long battleId) {
            // Stored as a Serializable under battle_id, matching how injectFragmentArguments_
            // reads it.
            args.putSerializable("battle_id", battleId);
            return this;
        }

    }

}
