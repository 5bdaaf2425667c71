/*
 * Generated subclass that carries out the annotations of UserProfileFragment. It inflates the
 * layout, injects the adapter, looks up the annotated views and click targets once the view
 * exists, and then calls afterViews. Each @Background method is overridden to run on
 * BackgroundExecutor, and each @UiThread method posts its superclass body to the main thread. The
 * call order is fixed: onCreate registers this instance as a view listener, onViewCreated notifies
 * it, and onViewChanged binds fields, listeners and afterViews. Instances must come from builder()
 * or this class, because the base class alone has none of this wiring.
 */
package com.synorio.headquarters.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.adapters.UsersAdapter_;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.social.wot.models.WotAccountResponseVO;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import retrofit.RetrofitError;

public final class UserProfileFragment_
    extends UserProfileFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; it receives the listeners registered while onCreate runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; it is null before that and after onDestroyView.
     */
    private View contentView_;

    /**
     * Entry point for creating the fragment; arguments set on the builder, such as USER_ID, reach
     * onCreate.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static registration in init_ goes to whichever notifier is current, so this
        // instance's notifier is swapped in around it and the previous one restored afterwards.
        // init_ runs before super.onCreate, so diffAdapter exists by then.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups outside the view's lifetime return null instead of searching a stale view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class gives no view of its own, so the layout is inflated here; attachToRoot is
        // false because the container adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_user_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Drops references to the destroyed view hierarchy; onViewChanged assigns them again for
        // the next view.
        super.onDestroyView();
        contentView_ = null;
        progressContainer = null;
        followProgress = null;
        userImage = null;
        uploadIndicator = null;
        onlineStatus = null;
        userFollowers = null;
        userRating = null;
        userWins = null;
        userJoined = null;
        userMemo = null;
        btnFollow = null;
        btnUnfollow = null;
        userVirtual = null;
        friendsActionContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this instance so onViewChanged runs when the view is created; the adapter
        // comes from its generated factory, bound to the activity.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        diffAdapter = UsersAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes this instance as the view source, so every lookup in onViewChanged goes through
        // findViewById above.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is cast to the declared field type; an id absent from the layout leaves the
        // field null.
        progressContainer = ((LinearLayout) hasViews.findViewById(R.id.progress_container));
        followProgress = ((LinearLayout) hasViews.findViewById(R.id.follow_progress));
        userImage = ((ImageView) hasViews.findViewById(R.id.user_image));
        uploadIndicator = ((ImageView) hasViews.findViewById(R.id.upload_indicator));
        onlineStatus = ((View) hasViews.findViewById(R.id.online_status));
        userFollowers = ((TextView) hasViews.findViewById(R.id.user_followers));
        userRating = ((TextView) hasViews.findViewById(R.id.user_rating));
        userWins = ((TextView) hasViews.findViewById(R.id.user_wins));
        userJoined = ((TextView) hasViews.findViewById(R.id.user_joined));
        userMemo = ((EditText) hasViews.findViewById(R.id.user_memo));
        btnFollow = ((Button) hasViews.findViewById(R.id.btn_follow));
        btnUnfollow = ((Button) hasViews.findViewById(R.id.btn_unfollow));
        userVirtual = ((TextView) hasViews.findViewById(R.id.virtual));
        friendsActionContainer = ((LinearLayout) hasViews.findViewById(R.id.friends_action_container));
        {
            // A listener is attached only when the view exists; each one forwards to the matching
            // annotated method in the base class.
            View view = hasViews.findViewById(R.id.btn_message);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UserProfileFragment_.this.startChat();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_unfollow);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UserProfileFragment_.this.unFollow();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_follow);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UserProfileFragment_.this.follow();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.user_image);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UserProfileFragment_.this.selectUserImage();
                    }

                }
                );
            }
        }
        // Called last because initialize uses the view fields assigned above.
        afterViews();
    }

    @Override
    void onSetUserMemo(final Integer result, final RetrofitError err) {
        // Posts the base body to the main thread with an empty id and no delay; bind, bindWot,
        // processFollow and showUploadResult use the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserProfileFragment_.super.onSetUserMemo(result, err);
            }

        }
        , 0);
    }

    @Override
    void bind(final UserVO user, final RetrofitError err) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserProfileFragment_.super.bind(user, err);
            }

        }
        , 0);
    }

    @Override
    void bindWot(final WotAccountResponseVO response, final RetrofitError err) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserProfileFragment_.super.bindWot(response, err);
            }

        }
        , 0);
    }

    @Override
    void processFollow(final Integer followers) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserProfileFragment_.super.processFollow(followers);
            }

        }
        , 0);
    }

    @Override
    void showUploadResult(final Integer resp) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserProfileFragment_.super.showUploadResult(resp);
            }

        }
        , 0);
    }

    @Override
    public void setUserMemo(final String memo) {
        // Runs the base body on a background thread with an empty id, no delay and an empty serial
        // key. Any Throwable goes to the default uncaught handler instead of being lost in the
        // executor; the other background methods follow the same pattern.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserProfileFragment_.super.setUserMemo(memo);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getUserData() {
        // Also called from showUploadResult after a successful upload, so each successful upload
        // queues a fresh load.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserProfileFragment_.super.getUserData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void getWotAccount() {
        // bindWot receives the result on the main thread, and a RetrofitError becomes an error
        // argument instead of reaching the handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserProfileFragment_.super.getWotAccount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void doUnfollow() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserProfileFragment_.super.doUnfollow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void doFollow() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserProfileFragment_.super.doFollow();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void updateProfile(final Bitmap photo) {
        // The bitmap is captured as final and compressed on the background thread, keeping the
        // encoding off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserProfileFragment_.super.updateProfile(photo);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects arguments through the inherited builder methods; build creates this subclass, not
     * the base class, and attaches those arguments before returning it.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, UserProfileFragment>
    {


        @Override
        public UserProfileFragment build() {
            UserProfileFragment_ fragment_ = new UserProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
