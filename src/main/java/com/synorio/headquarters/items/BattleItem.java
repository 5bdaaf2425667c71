/*
 * Fills one battle list row from a BattleVO: description, author nickname and online dot, a time
 * label, the accepted/followers count, a followed-or-accepted badge, a privacy colour bar, the
 * type's label and icon, and the author's avatar. The annotated layout injects the views before
 * bind can use them, and bind is the only entry point.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.BattleCreateActivity;
import com.synorio.headquarters.R;
import com.synorio.headquarters.REGISTERUSER;
import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.helpers.UserHelper;
import com.synorio.headquarters.data.models.BattleVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.battle_item)
public class BattleItem extends LinearLayout {

    @ViewById(R.id.user_avatar)
    ImageView userAvatar;

    @ViewById(R.id.online_status)
    View onlineStatus;

    @ViewById(R.id.descr)
    TextView descr;

    @ViewById(R.id.nickname)
    TextView nickname;

    @ViewById(R.id.timedate)
    TextView timedate;

    @ViewById(R.id.followers)
    TextView followers;

    @ViewById(R.id.accepted)
    TextView accepted;

    @ViewById(R.id.battle_type)
    TextView battleType;

    @ViewById(R.id.type_image)
    ImageView typeImage;

    @ViewById(R.id.privacy_rect)
    View privacyRect;

    public BattleItem(Context context) {
        super(context);
    }

    BattleVO battle;

    /**
     * Precondition: data, data.user and data.type are dereferenced without checks, so none of them
     * may be null.
     */
    public void bind(BattleVO data){
        this.battle = data;

        descr.setText(battle.descr);
        nickname.setText(battle.user.nickname);
        // Only is_online equal to 1 shows the online drawable; 0 or any other value shows offline.
        onlineStatus.setBackgroundResource(battle.user.is_online == 1 ? R.drawable.online_circle : R.drawable.offline_circle);

        // battle_date is in seconds. Subtracting getTimedelta() moves it onto the device clock
        // before scaling to milliseconds: 1000 s with a delta of 40 gives 960 s, or 960000 ms.
        Date date = new Date((battle.battle_date - REGISTERUSER.getInstance(getContext().getApplicationContext()).getTimedelta())*1000);
        // A battle dated within the last 3 hours (3*3600*1000 = 10,800,000 ms before now) gets a
        // relative string with minute resolution, and a future date also passes this test. Older
        // battles get an absolute time and day.
        if (date.getTime() > new Date().getTime() - 3*3600*1000) {
            timedate.setText(DateUtils.getRelativeDateTimeString(getContext(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd.MMM", Locale.getDefault());
            timedate.setText(sdf.format(date));
        }
        // Shows the accepted count over the followers count: 3 and 10 give "3 / 10".
        followers.setText(battle.accepted + " / " + battle.followers);
        // When both flags are 1 the badge reads accepted, because that branch is tested first.
        accepted.setVisibility(battle.isAccepted == 1 || battle.isFollow == 1 ? View.VISIBLE : View.GONE);
        if (battle.isAccepted == 1) {
            accepted.setText(getContext().getString(R.string.battle_accepted));
        } else if (battle.isFollow == 1) {
            accepted.setText(getContext().getString(R.string.battle_followed));
        }

        // Only these three values change the bar, so any other non-null value leaves whatever
        // colour the view already had.
        switch (battle.privacy) {
            case ALL:
                privacyRect.setBackgroundColor(getResources().getColor(R.color.green));
                break;
            case FOLLOWING:
                privacyRect.setBackgroundColor(getResources().getColor(R.color.blue));
                break;
            case PRIVATE:
                privacyRect.setBackgroundColor(getResources().getColor(R.color.red));
                break;
        }

        // The type's string form is the key BattleCreateActivity uses to look up both the label
        // string and the icon drawable.
        battleType.setText(BattleCreateActivity.getStringIdentifier(getContext(), battle.type.toString()));
        typeImage.setImageResource(BattleCreateActivity.getDrawableIdentifier(getContext(), battle.type.toString()));

        // Cancels any avatar load still pending on this ImageView before starting the new one, so
        // an earlier request cannot finish onto it afterwards.
        UApplication.imageLoader.cancelDisplayTask(userAvatar);
        UserHelper.displayPreview(battle.user, userAvatar);
    }

}
