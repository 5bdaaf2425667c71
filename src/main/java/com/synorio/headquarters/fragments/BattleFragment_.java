/*
 * Extends BattleFragment to look up its views, attach its click handlers and move its network work
 * between threads. onCreate installs this instance's OnViewChangedNotifier while init_ and the
 * parent's onCreate run, so the listener that init_ registers lands on that notifier.
 * onViewCreated then fires the notifier, and onViewChanged fills the view fields, wires the clicks
 * and calls afterViews. getBattle, doFollow and doUnfollow run the parent's body on
 * BackgroundExecutor, while bind and processFollow post the parent's body to the UI thread.
 */
package com.synorio.headquarters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.data.models.BattleVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import retrofit.RetrofitError;

public final class BattleFragment_
    extends BattleFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only around init_ and super.onCreate, so registrations
        // made then go to this instance's notifier; the previous notifier is restored afterwards
        // so later registrations are not captured here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why onViewChanged
        // checks each clickable view for null before wiring it.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent's onCreateView takes precedence; fragment_battle is inflated only
        // when it returns null, with attachToRoot false because the framework attaches the
        // returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_battle, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so every view reference is dropped here;
        // onViewChanged assigns them again when a new view is created.
        contentView_ = null;
        battleDescr = null;
        battleCreator = null;
        onlineStatus = null;
        battleDate = null;
        battleFollowers = null;
        battleType = null;
        typeImage = null;
        battlePrivacy = null;
        followContainer = null;
        followProgress = null;
        battleFollow = null;
        battleUnFollow = null;
        progressContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentView_ is already set by onCreateView, so the lookups that this notification
        // triggers in onViewChanged can find views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through this fragment's findViewById and searches contentView_; an id
        // missing from the layout leaves its field null.
        battleDescr = ((TextView) hasViews.findViewById(R.id.battle_descr));
        battleCreator = ((TextView) hasViews.findViewById(R.id.battle_creator));
        onlineStatus = hasViews.findViewById(R.id.online_status);
        battleDate = ((TextView) hasViews.findViewById(R.id.battle_date));
        battleFollowers = ((TextView) hasViews.findViewById(R.id.battle_followers));
        battleType = ((TextView) hasViews.findViewById(R.id.battle_type));
        typeImage = ((ImageView) hasViews.findViewById(R.id.type_image));
        battlePrivacy = ((TextView) hasViews.findViewById(R.id.battle_privacy));
        followContainer = ((LinearLayout) hasViews.findViewById(R.id.follow_container));
        followProgress = ((LinearLayout) hasViews.findViewById(R.id.follow_progress));
        battleFollow = ((Button) hasViews.findViewById(R.id.battle_follow));
        battleUnFollow = ((Button) hasViews.findViewById(R.id.battle_unfollow));
        progressContainer = ((LinearLayout) hasViews.findViewById(R.id.progress_container));
        // Only views that were found get a listener, and each listener calls the parent's handler
        // from the UI thread, where clicks are delivered.
        if (battleCreator!= null) {
            battleCreator.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    openCreator();
                }
            });
        }
        if (battleUnFollow!= null) {
            battleUnFollow.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    unFollow();
                }
            });
        }
        if (battleFollow!= null) {
            battleFollow.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    follow();
                }
            });
        }
        // Called last so that afterViews sees every field assigned and every listener in place.
        afterViews();
    }

    void bind(final BattleVO value, final RetrofitError err) {
        // Lets a background caller deliver a result: the parent's bind runs later on the main
        // thread, where views may be touched.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                BattleFragment_.super.bind(value, err);
            }
        }, 0);
    }

    void processFollow(final Integer followers, final RetrofitError err) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                BattleFragment_.super.processFollow(followers, err);
            }
        }, 0);
    }

    public void getBattle() {
        // The parent's getBattle runs on BackgroundExecutor and this call returns at once; any
        // Throwable is passed to the default uncaught-exception handler rather than being dropped
        // inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    BattleFragment_.super.getBattle();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    void doUnfollow() {
        // The parent's doUnfollow runs off the UI thread, with the same Throwable forwarding as
        // getBattle.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    BattleFragment_.super.doUnfollow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    void doFollow() {
        // The parent's doFollow runs off the UI thread, with the same Throwable forwarding as
        // getBattle.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    BattleFragment_.super.doFollow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BattleFragment_.FragmentBuilder_, BattleFragment>
    {


        @Override
        public BattleFragment build() {
            // Builds this subclass rather than BattleFragment, so the wiring above takes effect,
            // and hands it the args gathered by FragmentBuilder.
            BattleFragment_ fragment_ = new BattleFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
