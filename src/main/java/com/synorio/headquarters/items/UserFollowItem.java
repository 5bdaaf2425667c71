/*
 * Shows one user row with avatar, online dot, name, join date and a follow or unfollow toggle. A
 * click on either toggle hides it, shows the progress view and starts doFollow or doUnFollow,
 * which the generated subclass runs off the main thread. The API result is then routed to onFollow
 * on the UI thread, which flips is_follow and redraws the buttons through invalidateFollowing. All
 * these steps share the bound UserVO, which is changed in place, so the caller's object sees the
 * new follow state.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.synorio.headquarters.ProfileActivity_;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.UserVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.user_list_view)
public class UserFollowItem extends LinearLayout{

    @ViewById(R.id.user_avatar)
    ImageView userAvatar;
    @ViewById(R.id.online_status)
    View onlineStatus;
    @ViewById(R.id.user_name)
    TextView userName;
    @ViewById(R.id.user_joined)
    TextView userJoined;
    @ViewById(R.id.btn_follow)
    LinearLayout btnFollow;
    @ViewById(R.id.btn_unfollow)
    LinearLayout btnUnFollow;
    @ViewById(R.id.follow_progress)
    LinearLayout progressContainer;
    @ViewById(R.id.virtual)
    TextView userVirtual;

    /**
     * Taken from UApplication when the instance is constructed, while uClient is set only by
     * afterViews once the views are bound.
     */
    ImageLoader loader = UApplication.imageLoader;

    UClient uClient;

    UserVO user;

    public UserFollowItem(Context context) {
        super(context);
    }

    @AfterViews
    void afterViews(){
        uClient = UApplication.apiClient;
    }

    public void bind(UserVO u){
        user = u;

        loader.cancelDisplayTask(userAvatar);
        // Cleared right away so a recycled row does not keep showing the previous image.
        userAvatar.setImageDrawable(null);

        UserHelper.displayMedium(user, userAvatar);
        onlineStatus.setBackgroundResource(user.is_online == 1 ? R.drawable.online_circle : R.drawable.offline_circle);
        userName.setText(user.nickname);
        UserHelper.displayOnlineStatus(getContext(), user, userName);
        SimpleDateFormat sf = new SimpleDateFormat("dd.MMM.yy", Locale.getDefault());
        // created_at is treated as seconds, and 1000L keeps the product in long arithmetic, so
        // 1500000000 becomes 1500000000000 ms.
        userJoined.setText(sf.format(new Date(1000L * user.created_at)));
        userVirtual.setVisibility(u.virtual==1?VISIBLE:GONE);
        invalidateFollowing();
    }

    /**
     * Only is_follow == 1 shows "unfollow"; any other value shows "follow". The progress view is
     * hidden in both branches.
     */
    void invalidateFollowing(){
        if(user.is_follow==1){
            btnFollow.setVisibility(GONE);
            btnUnFollow.setVisibility(VISIBLE);
            progressContainer.setVisibility(GONE);
        }else{
            btnFollow.setVisibility(VISIBLE);
            btnUnFollow.setVisibility(GONE);
            progressContainer.setVisibility(GONE);
        }
    }

    @Click(R.id.user_avatar)
    void onUserClick(){
        // Opens ProfileActivity_ with the bound user's id under the extra key userId.
        getContext().startActivity(new Intent(getContext(), ProfileActivity_.class).putExtra("userId", user.id));
    }

    @Click(R.id.user_name)
    void onUserNameClick(){
        onUserClick();
    }

    @Click(R.id.btn_follow)
    void follow(){
        btnFollow.setVisibility(GONE);
        progressContainer.setVisibility(VISIBLE);
        doFollow();
    }

    @Background
    void doFollow(){
        try{
            // Runs on a background thread. A RetrofitError is turned into a call with following 0
            // and the error, so onFollow tells the two cases apart by err.
            onFollow(uClient.userFollow(user.id), null);
        }catch (RetrofitError err){
            onFollow(0, err);
        }
    }

    @Click(R.id.btn_unfollow)
    void unfollow(){
        btnUnFollow.setVisibility(GONE);
        progressContainer.setVisibility(VISIBLE);
        doUnFollow();
    }

    @Background
    void doUnFollow(){
        try{
            onFollow(uClient.userUnfollow(user.id), null);
        }catch (RetrofitError err){
            onFollow(0, err);
        }
    }

    /**
     * Runs on the UI thread. On err, the error is shown and the buttons are reset to the unchanged
     * state, so the user can try again.
     */
    @UiThread
    void onFollow(Integer following, RetrofitError err){
        progressContainer.setVisibility(GONE);
        if(err!=null){
            UApplication.showError(err);
            invalidateFollowing();
        }else{
            // A non-negative result toggles the flag, so 1 becomes 0 and 0 becomes 1. A negative
            // result leaves the flag unchanged and shows a generic error toast.
            if(following>=0)
                user.is_follow = 1-user.is_follow;
            else
                Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
            invalidateFollowing();
        }
    }

}
