/*
 * Shows an account nickname from a WotAccountHelperVO, with a check mark that tracks the row's
 * selected or activated state.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.social.wot.models.WotAccountHelperVO;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.wot_user_item)
public class WotUserItem extends LinearLayout {

    @ViewById(R.id.nickname)
    TextView nickName;
    @ViewById(R.id.check_mark)
    ImageView checkMark;

    public WotUserItem(Context context) {
        super(context);
    }

    public void bind(WotAccountHelperVO value){
        nickName.setText(value.nickname);
    }

    @Override
    public void setActivated(boolean activated) {
        // Activation is stored as selection, so both setters drive the same check mark.
        super.setSelected(activated);
        invalidateActivation(activated);
    }

    private void invalidateActivation(boolean value){
        // INVISIBLE rather than GONE keeps the mark's space reserved in the layout while it is
        // hidden.
        checkMark.setVisibility(value?VISIBLE:INVISIBLE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidateActivation(selected);
    }
}
