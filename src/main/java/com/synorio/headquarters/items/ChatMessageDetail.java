/*
 * Shows one message in a one-to-one chat and marks it read once it has stayed bound for two
 * seconds. bind(c, friend) fills text and time, picks the avatar by sender, cancels this row's
 * pending read task and calls invalidateReadState. For an unread message from someone else, that
 * schedules a task on the shared timer, which calls ChatActivity.markAsRead, sets is_read and
 * redraws. Unread rows get a highlighted background. The hosting Context must be a ChatActivity,
 * because the task casts to it.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.synorio.headquarters.ChatActivity;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.ChatMessageVO;
import com.synorio.headquarters.data.models.UserVO;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.chat_list_item)
public class ChatMessageDetail extends LinearLayout {

    @ViewById(R.id.chat_avatar)
    ImageView avatarImage;

    @ViewById(R.id.message)
    TextView messageText;

    @ViewById(R.id.message_date)
    TextView messageDate;

    ImageLoader imageLoader;
    ChatMessageVO message;

    public ChatMessageDetail(Context context) {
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
        messageText.setText(c.text);
        messageDate.setText(DateUtils.getRelativeDateTimeString(getContext(), (c.create_date - REGISTERUSER.getInstance(getContext().getApplicationContext()).getTimedelta())*1000, DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, 0));
    }

    public void bind(ChatMessageVO c, UserVO friend) {
        bind(c);

        imageLoader.cancelDisplayTask(avatarImage);
        avatarImage.setImageDrawable(null);

        // A sender who is neither the friend nor the current user gets no avatar; the drawable was
        // already cleared above.
        if (c.sid == friend.id) {
            UserHelper.displayMedium(friend, avatarImage);
        } else if (c.sid == REGISTERUSER.getInstance(getContext().getApplicationContext()).getUserId()) {
            UserHelper.displayMedium(REGISTERUSER.getInstance(getContext().getApplicationContext()).getUser(), avatarImage);
        }

        // The task reads the message field when it runs, not when it was created. A task left over
        // from an earlier bind would therefore mark the newly bound message as read.
        if (task != null) {
            task.cancel();
        }
        invalidateReadState();
    }

    @UiThread
    void invalidateReadState() {
        if (!message.is_read) {
            if (message.sid != REGISTERUSER.getInstance(getContext().getApplicationContext()).getUserId()) {
                createReadTask();
                // Each task fires once, 2000 ms after scheduling, on the timer thread shared by
                // all rows.
                timer.schedule(task, 2000);
            }
        }

        if (!message.is_read) {
            setBackgroundColor(getContext().getResources().getColor(R.color.selected_background));
        } else {
            setBackgroundColor(getContext().getResources().getColor(R.color.transparent1));
        }
    }

    private void createReadTask() {
        task = new TimerTask() {
            @Override
            public void run() {
                ((ChatActivity)getContext()).markAsRead(message);
                message.is_read = true;
                invalidateReadState();

                // Clearing the field leaves the next bind with nothing to cancel.
                task = null;
            }
        };
    }
}
