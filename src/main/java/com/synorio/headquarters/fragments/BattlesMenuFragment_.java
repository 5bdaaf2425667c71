/*
 * Extends BattlesMenuFragment to bind its views, route its button clicks and put its network calls
 * on the right threads. onCreate puts this instance's OnViewChangedNotifier in place while init_
 * registers the fragment as a listener. Once the view exists, onViewCreated notifies it, and
 * onViewChanged assigns the view fields, attaches the click handlers and calls afterViews.
 * onLogout and getNotificationCount run the parent's body on BackgroundExecutor; afterLogout and
 * onGetNotificationCount post theirs to the UI thread, so results from those background calls
 * update views safely.
 */
package com.synorio.headquarters.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BattlesMenuFragment_
    extends BattlesMenuFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public void onCreate(Bundle savedInstanceState) {
        // Only this window, init_ and the parent's onCreate, sees onViewChangedNotifier_ as the
        // static notifier; the old one is put back so registrations outside it go elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view to search and every lookup
        // yields null.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins if it returns one; otherwise fragment_battles_menu is inflated,
        // not attached to container, since the framework adds the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_battles_menu, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment may live on without a view, so the old hierarchy is released here and
        // rebound in onViewChanged for the next view.
        contentView_ = null;
        logoutButton = null;
        loginButton = null;
        userContainer = null;
        userAvatar = null;
        userName = null;
        ntfyCnt = null;
        userNotification = null;
        version = null;
    }

    private void init_(Bundle savedInstanceState) {
        // onCreate has made onViewChangedNotifier_ the current notifier, so this registration
        // attaches to it.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after contentView_ is set, so every findViewById in onViewChanged searches
        // the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Ids absent from the layout leave the matching field null, and the later null checks skip
        // wiring them.
        logoutButton = ((LinearLayout) hasViews.findViewById(R.id.logout_button));
        loginButton = ((LinearLayout) hasViews.findViewById(R.id.login_button));
        userContainer = ((LinearLayout) hasViews.findViewById(R.id.user_container));
        userAvatar = ((ImageView) hasViews.findViewById(R.id.user_avatar));
        userName = ((TextView) hasViews.findViewById(R.id.user_name));
        ntfyCnt = ((TextView) hasViews.findViewById(R.id.ntfy_cnt));
        userNotification = ((LinearLayout) hasViews.findViewById(R.id.user_notification));
        version = ((TextView) hasViews.findViewById(R.id.version));
        // These three buttons only need a click handler, so they are held in locals instead of
        // fields.
        View view_create_battle_btn = hasViews.findViewById(R.id.create_battle_btn);
        View view_about_button = hasViews.findViewById(R.id.about_button);
        View view_share_btn = hasViews.findViewById(R.id.share_btn);
        // Each listener forwards to the parent's handler; the logout button reaches onLogout
        // below, which moves the request off the UI thread.
        if (userContainer!= null) {
            userContainer.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    onUserClick();
                }
            });
        }
        if (userNotification!= null) {
            userNotification.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    openNotifications();
                }
            });
        }
        if (view_create_battle_btn!= null) {
            view_create_battle_btn.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    onCreateBattle();
                }
            });
        }
        if (view_about_button!= null) {
            view_about_button.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    onAbout();
                }
            });
        }
        if (loginButton!= null) {
            loginButton.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    onLogin();
                }
            });
        }
        if (logoutButton!= null) {
            logoutButton.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    onLogout();
                }
            });
        }
        if (view_share_btn!= null) {
            view_share_btn.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    onShareBtn();
                }
            });
        }
        // afterViews runs last, when apiClient can be read and all view fields are assigned.
        afterViews();
    }

    void afterLogout(final int result) {
        // Lets the background logout deliver its result: the parent's afterLogout runs on the main
        // thread, where it may touch views.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                BattlesMenuFragment_.super.afterLogout(result);
            }
        }, 0);
    }

    void onGetNotificationCount(final int cnt) {
        // The count fetched in the background is handed to the main thread before the parent sets
        // the text.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                BattlesMenuFragment_.super.onGetNotificationCount(cnt);
            }
        }, 0);
    }

    void onLogout() {
        // A tap on logout lands here, so the parent's network call runs on BackgroundExecutor; any
        // Throwable it throws goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    BattlesMenuFragment_.super.onLogout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    void getNotificationCount() {
        // Called from onResume on the UI thread; the parent's request runs on the background pool
        // with the same Throwable forwarding.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    BattlesMenuFragment_.super.getNotificationCount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BattlesMenuFragment_.FragmentBuilder_, BattlesMenuFragment>
    {


        @Override
        public BattlesMenuFragment build() {
            // Returns this subclass so the bindings above apply, carrying the args that
            // FragmentBuilder gathered as the fragment's arguments.
            BattlesMenuFragment_ fragment_ = new BattlesMenuFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
