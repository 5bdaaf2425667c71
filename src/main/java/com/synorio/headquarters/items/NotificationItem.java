/*
 * Renders one notification row. bind copies a NotificationVO into the avatar, online dot,
 * nickname, text and a local-time date, and keeps the object so the delete button can hand it back
 * through OnNotificationDeleteListener. Selection and activation both swap the avatar for a check
 * mark. The view fields stay null until the generated subclass inflates the layout, so bind must
 * come after that.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.NotificationVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.notification_battle_item)
public class NotificationItem extends LinearLayout{

    /**
     * Implemented by the owner of the row; it receives the same NotificationVO that was last
     * passed to bind.
     */
    public interface OnNotificationDeleteListener{
        void onNotificationDelete(NotificationVO notification);
    }

    @ViewById(R.id.user_avatar)
    ImageView avatar;
    @ViewById(R.id.online_status)
    View onlineStatus;
    @ViewById(R.id.check_mark)
    ImageView checkMark;
    @ViewById(R.id.ntfy_user)
    TextView ntfyUser;
    @ViewById(R.id.ntfy_text)
    TextView ntfyText;
    @ViewById(R.id.ntfy_date)
    TextView ntfyDate;

    NotificationVO notification;
    OnNotificationDeleteListener listener;

    public NotificationItem(Context ctx) {
        super(ctx);
    }

    public void bind(NotificationVO data){
        notification = data;
        // Cancels any pending Universal Image Loader load into this ImageView, so a recycled row
        // does not later receive the previous user's avatar.
        UApplication.imageLoader.cancelDisplayTask(avatar);

        UserHelper.displayPreview(data.user, avatar);
        onlineStatus.setBackgroundResource(data.user.is_online==1?R.drawable.online_circle:R.drawable.offline_circle);
        ntfyUser.setText(data.user.nickname);
        ntfyText.setText(data.text);
        SimpleDateFormat formatOut = new SimpleDateFormat("HH:mm, dd.MMM", Locale.getDefault());
        // create_date is shifted by the stored time delta and then read as seconds: create_date
        // 1000 with delta 100 gives 900 s, which becomes Date(900000 ms).
        long realTimestamp = data.create_date - REGISTERUSER.getInstance(getContext().getApplicationContext()).getTimedelta();
        ntfyDate.setText(formatOut.format(new Date(realTimestamp * 1000)));
    }

    @Override
    public void setActivated(boolean activated) {
        super.setSelected(activated);
        invalidateActivation(activated);
    }

    /**
     * INVISIBLE keeps the avatar's space so the check mark sits in its place; when not selected,
     * the mark is GONE and the avatar is shown again.
     */
    private void invalidateActivation(boolean value){
        if(value){
            checkMark.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.INVISIBLE);
        }else{
            checkMark.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidateActivation(selected);
    }

    @Click(R.id.btn_del)
    void onDelClick(){
        if(listener!=null)
            listener.onNotificationDelete(notification);
    }

    public void setOnNotificationDeleteListener(OnNotificationDeleteListener listener) {
        this.listener = listener;
    }
}
