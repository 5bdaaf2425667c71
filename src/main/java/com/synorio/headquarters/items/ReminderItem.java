/*
 * Shows one reminder row as a localized prefix plus the lead time, and reports its list position
 * to OnDeleteListener when its delete button is clicked.
 */
package com.synorio.headquarters.items;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synorio.headquarters.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.reminder_item)
public class ReminderItem extends LinearLayout {

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    @ViewById(R.id.reminder_name)
    TextView reminderName;

    private int minutes;
    private int position;
    private OnDeleteListener listener;

    public ReminderItem(Context context) {
        super(context);
    }

    public void bind(int value, int position) {
        minutes = value;
        // This stored position is what onDel reports until the next bind.
        this.position = position;
        // formatElapsedTime takes seconds, so minutes is multiplied by 60: 15 gives 900 s, shown
        // as 15:00, and 90 gives 5400 s, shown as 1:30:00.
        reminderName.setText(getContext().getString(R.string.remint_before)
                + " " + DateUtils.formatElapsedTime(minutes * 60));
    }

    @Click(R.id.btn_del)
    void onDel() {
        if (listener != null) {
            listener.onDelete(position);
        }
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }
}
