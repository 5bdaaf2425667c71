/*
 * Holds a list of reminder times in minutes and shows each one as a ReminderItem row. Callers
 * replace the list with setReminders, add a row with addItem, change a value with updateItem and
 * read the result back with getList. Rows remove themselves through onDelete. Every change runs on
 * the calling thread and calls notifyDataSetChanged, so changes must be made from the UI thread.
 */
package com.synorio.headquarters.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synorio.headquarters.UApplication;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.items.ReminderItem;
import com.synorio.headquarters.items.ReminderItem_;
import com.synorio.headquarters.social.wot.data.WotClient;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class RemindersAdapter extends BaseAdapter implements ReminderItem.OnDeleteListener {

    @RootContext
    Context context;

    List<Integer> remindersList = new ArrayList<>();

    UClient uClient;
    WotClient wotclient;

    @AfterInject
    void initAdapter() {
        uClient = UApplication.apiClient;
        wotclient = UApplication.wotClient;
    }

    public void setReminders(List<Integer> minutes) {
        // The caller's list itself is kept, so later changes to it show here, and getList returns
        // that same object.
        remindersList = minutes;
        notifyDataSetChanged();
    }

    public void addItem() {

        // New reminders start at 15 minutes and appear at the top.
        remindersList.add(0, 15);

        notifyDataSetChanged();
    }

    public void updateItem(int i, Integer minutes) {

        // i must be a valid index, or set throws IndexOutOfBoundsException.
        remindersList.set(i, minutes);

        notifyDataSetChanged();
    }

    public List<Integer> getList() {
        return remindersList;
    }

    @Override
    public int getCount() {
        return remindersList.size();
    }

    @Override
    public Integer getItem(int i) {
        return remindersList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The minute value itself serves as the id.
        return getItem(i);
    }

    @Override
    public ReminderItem getView(int i, View view, ViewGroup viewGroup) {
        ReminderItem item;
        if (view == null) { // if it's not recycled, initialize some attributes

            item = ReminderItem_.build(context);
        } else {
            item = (ReminderItem) view;
        }
        // The listener is set on every call, so recycled rows report to this adapter.
        item.setOnDeleteListener(this);
        // Passes the position so the row can report it back to onDelete.
        item.bind(getItem(i), i);
        return item;
    }

    @Override
    public void onDelete(int position) {
        // remove(int) removes by index, not by value, because position is a primitive int.
        remindersList.remove(position);

        notifyDataSetChanged();
    }
}
