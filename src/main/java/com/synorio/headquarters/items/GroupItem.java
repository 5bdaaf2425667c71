/*
 * Fills a group list row from a GroupVO with name, description, the nickname of the group's user,
 * follower count and a follow badge.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;
import com.synorio.headquarters.data.models.GroupVO;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.group_item)
public class GroupItem extends LinearLayout {

    @ViewById(R.id.group_name)
    TextView groupName;

    @ViewById(R.id.group_desc)
    TextView groupDesc;

    @ViewById(R.id.is_follow)
    TextView isFollow;

    @ViewById(R.id.nickname)
    TextView nickname;

    @ViewById(R.id.followers)
    TextView followers;

    public GroupItem(Context context) {
        super(context);
    }

    public void bind(GroupVO data){
        groupName.setText(data.name);
        groupDesc.setText(data.descr);
        nickname.setText(data.user.nickname);
        // String concatenation turns the count into text; a bare int passed to setText would be
        // read as a string resource id.
        followers.setText("" + data.followers);
        // The badge shows only when is_follow is exactly 1.
        isFollow.setVisibility(data.is_follow == 1 ? View.VISIBLE : View.GONE);
    }
}
