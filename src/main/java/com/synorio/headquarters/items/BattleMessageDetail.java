/*
 * Shows one battle chat message: sender nickname, text, a relative send time and the sender's
 * medium avatar. afterViews must run before bind, because bind uses the image loader that
 * afterViews stores.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.ChatMessageVO;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.battle_chat_list_item)
public class BattleMessageDetail extends LinearLayout {

    @ViewById(R.id.chat_avatar)
    ImageView avatarImage;

    @ViewById(R.id.message)
    TextView messageText;

    @ViewById(R.id.message_date)
    TextView messageDate;

    @ViewById(R.id.nickname)
    TextView nickname;

    ImageLoader imageLoader;
    ChatMessageVO message;

    public BattleMessageDetail(Context context) {
        super(context);
    }

    @AfterViews
    void afterViews() {
        imageLoader = UApplication.imageLoader;
    }

    /** One timer thread for all rows. */
    private static final Timer timer = new Timer();
    private TimerTask task;

    public void bind(ChatMessageVO c) {
        this.message = c;
        nickname.setText(c.user.nickname);
        messageText.setText(c.text);
        // Server seconds are shifted by the time delta and scaled to milliseconds. With
        // HOUR_IN_MILLIS as the transition, a message older than an hour gets a date-style string
        // rather than a minutes-ago one.
        messageDate.setText(DateUtils.getRelativeDateTimeString(getContext(), (c.create_date - REGISTERUSER.getInstance(getContext().getApplicationContext()).getTimedelta())*1000, DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, 0));

        imageLoader.cancelDisplayTask(avatarImage);
        // Clearing the drawable keeps the previous message's avatar from showing while the new one
        // loads.
        avatarImage.setImageDrawable(null);

        UserHelper.displayMedium(c.user, avatarImage);
    }
}
