/*
 * One row in a battle's participant list, where the battle owner can accept or reject a follower.
 * bind stores the user and battle id, fills name, avatar and status, and calls
 * invalidateAcceptance to set the label and buttons. A button click hides that button, shows the
 * progress box and starts doAccept or doReject, which call the API off the UI thread. Both report
 * through onAccept, which flips user.isAccepted and redraws through invalidateAcceptance. The
 * background calls read user and battleId, so they use the values from the latest bind.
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
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.BattleUserVO;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.battle_user_list_view)
public class BattleUserItem extends LinearLayout {

    @ViewById(R.id.user_avatar)
    ImageView userAvatar;

    @ViewById(R.id.user_name)
    TextView userName;

    @ViewById(R.id.user_joined)
    TextView userJoined;

    @ViewById(R.id.btn_accept)
    LinearLayout btnAccept;

    @ViewById(R.id.btn_reject)
    LinearLayout btnReject;

    @ViewById(R.id.accept_progress)
    LinearLayout progressContainer;

    @ViewById(R.id.virtual)
    TextView userVirtual;

    @ViewById(R.id.accepted)
    TextView accepted;

    @ViewById(R.id.online_status)
    View onlineStatus;

    public BattleUserItem(Context context) {
        super(context);
    }

    ImageLoader loader;
    BattleUserVO user;
    UClient uClient;
    int battleId;

    /**
     * Stores the API client and the image loader; bind uses the loader, so this must run before
     * bind.
     */
    @AfterViews
    void afterViews(){
        uClient = UApplication.apiClient;
        loader = UApplication.imageLoader;
    }

    public void bind(BattleUserVO u, int battleId, boolean battleOwner) {
        this.user = u;
        this.battleId = battleId;
        loader.cancelDisplayTask(userAvatar);

        UserHelper.displayPreview(user, userAvatar);
        userName.setText(user.nickname);
        onlineStatus.setBackgroundResource(user.is_online == 1 ? R.drawable.online_circle : R.drawable.offline_circle);
        userVirtual.setVisibility(u.virtual == 1 ? View.VISIBLE : View.GONE);
        invalidateAcceptance();

        // Runs after invalidateAcceptance so it overrides any buttons that call showed. A viewer
        // who is not the owner, the viewer's own row, and an invited user get neither button.
        if (!battleOwner || REGISTERUSER.getInstance(getContext().getApplicationContext()).getUserId() == u.id || u.isInvited == 1) {
            btnAccept.setVisibility(View.GONE);
            btnReject.setVisibility(View.GONE);
        }
    }

    void invalidateAcceptance() {
        // Invited users only get their label here; the buttons keep whatever visibility they
        // already had, and bind hides them for this case.
        if (user.isInvited == 1) {
            accepted.setText(getContext().getString(R.string.battle_invited));
        } else if (user.isAccepted == 1){
            accepted.setText(getContext().getString(R.string.battle_accepted));

            btnAccept.setVisibility(View.GONE);
            btnReject.setVisibility(View.VISIBLE);
        } else {
            accepted.setText(getContext().getString(R.string.battle_followed));

            btnAccept.setVisibility(View.VISIBLE);
            btnReject.setVisibility(View.GONE);
        }
        progressContainer.setVisibility(View.GONE);
    }

    @Click(R.id.user_avatar)
    void onUserClick() {
        // The profile screen receives the user's id under the extra key "userId".
        getContext().startActivity(new Intent(getContext(), ProfileActivity_.class).putExtra("userId", user.id));
    }

    @Click(R.id.user_name)
    void onUserNameClick() {
        onUserClick();
    }

    @Click(R.id.btn_accept)
    void follow(){
        // Hiding the tapped button before the request starts means it cannot be tapped again while
        // the call is running.
        btnAccept.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        doAccept();
    }

    @Click(R.id.btn_reject)
    void reject(){
        btnReject.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        doReject();
    }

    @Background
    void doAccept() {
        try {
            // A RetrofitError becomes a result of 0 plus the error, so failures reach the UI
            // through the same onAccept path as successes.
            onAccept(uClient.battleAcceptUser(battleId, user.id), null);
        } catch (RetrofitError err) {
            onAccept(0, err);
        }
    }

    @Background
    void doReject() {
        try {
            // Reject reports through onAccept too. The reject button only shows while isAccepted
            // is 1, so the flip there takes it to 0.
            onAccept(uClient.battleRejectUser(battleId, user.id), null);
        } catch (RetrofitError err) {
            onAccept(0, err);
        }
    }

    /**
     * Any result of 0 or more flips isAccepted between 0 and 1 (0 becomes 1, 1 becomes 0). A
     * negative result shows a generic error and leaves the state unchanged. With err set, the error
     * is shown and the row's buttons come back unchanged.
     */
    @UiThread
    void onAccept(Integer accepted, RetrofitError err) {
        progressContainer.setVisibility(View.GONE);

        if (err != null) {
            UApplication.showError(err);
            invalidateAcceptance();
        } else {
            if (accepted >= 0) {
                user.isAccepted = 1 - user.isAccepted;
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
            invalidateAcceptance();
        }
    }
}
