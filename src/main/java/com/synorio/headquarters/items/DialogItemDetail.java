/*
 * Fills one row of the dialog list from a ChatDialogVO: last message text, companion name, two
 * avatars, send time and an unread highlight; bind alone sets all of these views.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.ChatDialogVO;
import com.synorio.headquarters.data.models.ChatMessageVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.chat_dialog_item)
public class DialogItemDetail extends LinearLayout {

    @ViewById(R.id.companion_avatar)
    ImageView companionAvatar;

    @ViewById(R.id.sender_avatar)
    ImageView senderAvatar;

    @ViewById(R.id.message)
    TextView messageText;

    @ViewById(R.id.message_date)
    TextView messageDate;

    @ViewById(R.id.companion_name)
    TextView companionName;

    ImageLoader imageLoader;
    ChatMessageVO message;

    public DialogItemDetail(Context context) {
        super(context);
    }

    @AfterViews
    void afterViews() {
        imageLoader = UApplication.imageLoader;
    }

    public void bind(ChatDialogVO c) {
        messageText.setText(c.text);
        companionName.setText(c.companion.nickname);
        // c.companion and c.user each get a medium avatar in their own view.
        UserHelper.displayMedium(c.companion, companionAvatar);
        UserHelper.displayMedium(c.user, senderAvatar);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd.MMM", Locale.getDefault());
        // Unlike the battle list, this always shows an absolute time. Seconds are shifted by the
        // delta, multiplied by 1000, and formatted as hours:minutes, day and abbreviated month in
        // the device locale.
        messageDate.setText(sdf.format(new Date((c.create_date - REGISTERUSER.getInstance(getContext().getApplicationContext()).getTimedelta())*1000)));

        // Only the text view's background marks an unread dialog. Both branches set it, so a
        // rebound row never keeps the previous highlight.
        if (!c.is_read) {
            messageText.setBackgroundColor(getContext().getResources().getColor(R.color.selected_background));
        } else {
            messageText.setBackgroundColor(getContext().getResources().getColor(R.color.transparent1));
        }
    }
}
