/*
 * Subclass that carries out the wiring that GroupChatFragment's annotations declare. onCreate
 * installs this instance's view-change notifier around init_, which reads the "group" argument and
 * fetches the adapter. onCreateView inflates fragment_group_chat when the parent returns no view,
 * and onViewCreated then fires onViewChanged. That method looks up each view, attaches the follow
 * and unfollow click handlers and finally calls afterViews. Methods marked for the UI or a
 * background thread are overridden to hand the parent body to UiThreadExecutor or
 * BackgroundExecutor. FragmentBuilder_ creates instances with the group argument set.
 */
package com.synorio.headquarters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.adapters.MultiChatMessagesAdapter_;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.GroupVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupChatFragment_
    extends GroupChatFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument key; it must equal the literal used by injectFragmentArguments_ and
     * FragmentBuilder_.group.
     */
    public static final String GROUP_ARG = "group";
    /**
     * Root view that findViewById searches; null before onCreateView and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps the shared current notifier so the registration in init_ lands on this instance's
        // notifier; the previous one is put back once onCreate ends.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so group and the adapter are set before any parent code sees
        // them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no view yet, every lookup returns null, and onViewChanged would then store null
        // fields.
        return (contentView_ == null)?null:contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onCreateView may return null; the layout is then inflated here, without
        // attaching it to the container, as a fragment's root view must be.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_group_chat, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the destroyed views; onViewChanged reassigns them and reruns afterViews when a
        // new view is created.
        contentView_ = null;
        groupUsers = null;
        btnFollow = null;
        btnUnfollow = null;
        followProgress = null;
        friendsActionContainer = null;
        chatQuery = null;
        list = null;
        progressbarHolder = null;
        groupDesc = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier onCreate installed, which is this instance's own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // The adapter comes from getInstance_ with the hosting activity as context.
        adapter = MultiChatMessagesAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the parent has seen the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static GroupChatFragment_.FragmentBuilder_ builder() {
        return new GroupChatFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts require the layout ids to have these widget types; any other type throws
        // ClassCastException here.
        groupUsers = ((TextView) hasViews.findViewById(R.id.group_users));
        btnFollow = ((Button) hasViews.findViewById(R.id.btn_follow));
        btnUnfollow = ((Button) hasViews.findViewById(R.id.btn_unfollow));
        followProgress = ((LinearLayout) hasViews.findViewById(R.id.follow_progress));
        friendsActionContainer = ((LinearLayout) hasViews.findViewById(R.id.friends_action_container));
        chatQuery = ((EditText) hasViews.findViewById(R.id.chat_query));
        list = ((ListView) hasViews.findViewById(R.id.chat_list));
        progressbarHolder = ((LinearLayout) hasViews.findViewById(R.id.progressbar_holder));
        groupDesc = ((TextView) hasViews.findViewById(R.id.group_desc));
        {
            View view = hasViews.findViewById(R.id.btn_unfollow);
            // A click handler is attached only when the layout contains the button.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        GroupChatFragment_.this.unFollow();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_follow);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        GroupChatFragment_.this.follow();
                    }

                });
            }
        }
        // Called last, so afterViews sees every field and click handler already set.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Without arguments or the "group" key, group stays null, and afterViews dereferences it,
        // so instances need the argument, as the builder supplies.
        if (args_!= null) {
            if (args_.containsKey("group")) {
                group = ((GroupVO) args_.getSerializable("group"));
            }
        }
    }

    @Override
    void processFollow(final Integer followers) {
        // Passes the parent body to UiThreadExecutor with an empty id and no delay, so callers on
        // background threads, such as doFollow, can use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupChatFragment_.super.processFollow(followers);
            }

        }, 0L);
    }

    @Override
    void loadHistory() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupChatFragment_.super.loadHistory();
            }

        }, 0L);
    }

    @Override
    void onMessage(final ChatMessageVO m) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GroupChatFragment_.super.onMessage(m);
            }

        }, 0L);
    }

    @Override
    void doUnfollow() {
        // The parent body runs on BackgroundExecutor, off the UI thread, because it makes a
        // blocking API call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GroupChatFragment_.super.doUnfollow();
                } catch (Throwable e) {
                    // A throwable from the worker goes to the default uncaught handler, so a
                    // failed call is reported like any uncaught exception.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void doFollow() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GroupChatFragment_.super.doFollow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Collects arguments in the inherited args bundle and returns the subclass typed as
     * GroupChatFragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<GroupChatFragment_.FragmentBuilder_, GroupChatFragment>
    {


        @Override
        public GroupChatFragment build() {
            GroupChatFragment_ fragment_ = new GroupChatFragment_();
            // Arguments are attached when the fragment is created, before the fragment manager can
            // add it.
            fragment_.setArguments(args);
            return fragment_;
        }

        public GroupChatFragment_.FragmentBuilder_ group(GroupVO group) {
            // The group is stored as a Serializable, so GroupVO must implement it;
            // injectFragmentArguments_ reads it back with the same key.
            args.putSerializable("group", group);
            return this;
        }

    }

}
