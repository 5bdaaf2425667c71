/*
 * Shows one user row with avatar, online dot, name, join date and a label that is visible only
 * when virtual is 1, plus a check mark that follows the row's selected or activated state. Unlike
 * the follow row, it has no click actions. The generated subclass inflates follower_list_view and
 * then calls afterViews, which sets uClient.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.synorio.headquarters.R;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.UserVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.follower_list_view)
public class UserItem extends LinearLayout {

    @ViewById(R.id.user_avatar)
    ImageView userAvatar;
    @ViewById(R.id.online_status)
    View onlineStatus;
    @ViewById(R.id.check_mark)
    ImageView checkMark;
    @ViewById(R.id.user_name)
    TextView userName;
    @ViewById(R.id.user_joined)
    TextView userJoined;
    @ViewById(R.id.virtual)
    TextView userVirtual;

    ImageLoader loader = UApplication.imageLoader;

    UClient uClient;

    UserVO user;

    public UserItem(Context context) {
        super(context);
    }

    @AfterViews
    void afterViews(){
        uClient = UApplication.apiClient;
    }

    public void bind(UserVO u){
        user = u;

        loader.cancelDisplayTask(userAvatar);
        // Clearing the image before the new load keeps a recycled row from showing the previous
        // user's avatar.
        userAvatar.setImageDrawable(null);

        UserHelper.displayMedium(user, userAvatar);
        onlineStatus.setBackgroundResource(user.is_online == 1 ? R.drawable.online_circle : R.drawable.offline_circle);
        userName.setText(user.nickname);
        SimpleDateFormat sf = new SimpleDateFormat("dd.MMM.yy", Locale.getDefault());
        // created_at is read as seconds and scaled to milliseconds in long arithmetic.
        userJoined.setText(sf.format(new Date(1000L * user.created_at)));
        userVirtual.setVisibility(u.virtual==1?VISIBLE:GONE);
    }

    @Override
    public void setActivated(boolean activated) {
        // Activation feeds the selected state, so setActivated and setSelected both show or hide
        // the same check mark.
        super.setSelected(activated);
        invalidateActivation(activated);
    }

    private void invalidateActivation(boolean value){
        // The avatar stays visible here; only the check mark appears or disappears, and GONE gives
        // up its space.
        checkMark.setVisibility(value?View.VISIBLE:View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidateActivation(selected);
    }

}
