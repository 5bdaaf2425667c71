/*
 * Creates a new group, or edits the one passed as the group extra, from a name and description
 * form. A save click validates both fields and hands the group to doSave on a background thread.
 * doSave calls the update endpoint for a positive id and the create endpoint otherwise.
 * onGroupSaved then reports the integer result on the UI thread, and a newly created group is
 * opened in GroupActivity_ before this screen closes.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synorio.headquarters.data.models.GroupVO;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_create_group)
public class GroupCreateActivity extends NoConnectionActivity {
    /**
     * Null means create; otherwise the form is prefilled and the button reads update. The same
     * object is edited in place and sent.
     */
    @Extra
    GroupVO group;

    @ViewById (R.id.group_name)
    TextView groupName;

    @ViewById (R.id.group_desc)
    TextView groupDesc;

    @ViewById (R.id.progress_container)
    LinearLayout progressContainer;

    @ViewById(R.id.btn_create_group)
    Button btnCreate;

    @AfterViews
    void afterViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (group != null) {
            groupName.setText(group.name);
            groupDesc.setText(group.descr);
            btnCreate.setText(getString(R.string.update));
        }
    }

    @OptionsItem(android.R.id.home)
    void onBack() {
        finish();
    }

    @Click(R.id.btn_create_group)
    void onSaveClick() {
        if (group == null) {
            group = new GroupVO();
        }

        group.name = groupName.getText().toString();
        group.descr = groupDesc.getText().toString();

        // Both fields must be non-empty; text made only of spaces still passes this check.
        if (!group.name.isEmpty() && !group.descr.isEmpty()) {
            // Disabled until the save answers, so a second tap sends nothing.
            btnCreate.setEnabled(false);
            doSave(group);
        } else {
            Toast.makeText(this, getString(R.string.error_empty_fields), Toast.LENGTH_SHORT).show();
        }
    }

    @Background
    void  doSave(GroupVO group) {
        try {
            // A positive id means an existing group, so id 7, for example, calls groupUpdate(7,
            // group).
            if (group.id > 0) {
                // Update
                onGroupSaved(
                    UApplication.apiClient.groupUpdate(group.id, group),
                    null
                );
            } else {
                // Create
                onGroupSaved(
                        UApplication.apiClient.groupCreate(group),
                        null
                );
            }

        } catch (RetrofitError err) {
            // A Retrofit failure reports 0 together with the error, so onGroupSaved shows the
            // error and skips the result codes.
            onGroupSaved(0, err);
        }
    }

    @UiThread
    void onGroupSaved(int result, RetrofitError err) {
        progressContainer.setVisibility(View.GONE);
        // Re-enabled on every outcome, so a failed or refused save can be tried again.
        btnCreate.setEnabled(true);

        if (err != null) {
            UApplication.showError(err);
            return;
        } else {
            // Results below 1 are error codes. Only -1, -2 and -3 show a toast; any other such
            // value, like 0, shows nothing and leaves the form open.
            if (result < 1) {

                // reasons errors
                if (result == -2) Toast.makeText(this, "Вы не авторизированы", Toast.LENGTH_SHORT).show();
                if (result == -1) Toast.makeText(this, "Вы не можете создавать/редактировать эту группу", Toast.LENGTH_SHORT).show();
                if (result == -3) Toast.makeText(this, "Не верный json", Toast.LENGTH_SHORT).show();

            } else {

                // Everything is OK
                Toast.makeText(this, "OK", Toast.LENGTH_SHORT).show();


                // An id still at 0 means this was a create, so the positive result is taken as the
                // new id. For example, result 42 opens GroupActivity_ with a group whose id is 42.
                if (group.id == 0) {
                    group.id = result;
                    startActivity(new Intent(this, GroupActivity_.class).putExtra("group", group));
                }

                finish();
            }
        }
    }
}
