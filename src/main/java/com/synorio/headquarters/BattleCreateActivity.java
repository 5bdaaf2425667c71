/*
 * Edits an existing battle passed as the battle extra, or creates a new one for a group, a clan or
 * no group. afterViews fills the type and privacy spinners from the enum constants, whose names
 * double as string resource names, then loads the battle into the form or seeds a new one. Date
 * and reminder pickers write straight into the battle object. onCreate validates the form and
 * hands off to doSaveBattle on a background thread, which picks the API call. onBattleSaved then
 * reports on the UI thread and, on success, closes the form with RESULT_OK.
 */
package com.synorio.headquarters;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.synorio.headquarters.adapters.RemindersAdapter;
import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.utils.NoConnectionActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_create_battle)
public class BattleCreateActivity extends NoConnectionActivity {
    /**
     * A positive clanId or groupId hides the privacy choice and picks the clan or group endpoint
     * for a new battle.
     */
    @Extra
    Long clanId;

    @Extra
    Long groupId;

    /**
     * Non-null means edit mode; afterViews replaces null with a fresh battle, so the rest of the
     * code may assume it is set.
     */
    @Extra("battle")
    BattleVO battle;

    @ViewById(R.id.battle_type)
    Spinner battleType;

    @ViewById(R.id.battle_privacy)
    Spinner battlePrivacy;

    @ViewById(R.id.privacy_hint)
    TextView privacyHint;

    @ViewById(R.id.battle_date)
    TextView battleDate;

    @ViewById(R.id.battle_descr)
    EditText battleDescr;

    @ViewById(R.id.btn_create)
    Button btnCreate;

    @ViewById(R.id.progress_container)
    LinearLayout progressContainer;

    @ViewById(R.id.privacy_container)
    LinearLayout privacyContainer;

    @ViewById(R.id.reminder_list)
    ListView reminderList;

    @Bean
    RemindersAdapter remindersAdapter;

    DatePickerDialog datePicker;

    /**
     * Created on the first date pick and reused, it holds the chosen day between the date dialog
     * and the time dialog.
     */
    Calendar calendar;

    /**
     * Both adapters are filled in values() order, so a spinner position equals the enum ordinal;
     * that is how positions map back to constants.
     */
    ArrayAdapter<CharSequence> privacyAdapter;
    ArrayAdapter<CharSequence> typeAdapter;

    public boolean timePickerShowed = false;

    @AfterViews
    void afterViews(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        typeAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        for(BattleVO.Type bt : BattleVO.Type.values()){
            // Each enum constant's name is looked up as a string resource name to get its label.
            typeAdapter.add(getString(getStringIdentifier(this, bt.toString())));
        }
        battleType.setAdapter(typeAdapter);

        privacyAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        for(BattleVO.Privacy bp : BattleVO.Privacy.values()){
            privacyAdapter.add(getString(getStringIdentifier(this, bp.toString())));
        }
        battlePrivacy.setAdapter(privacyAdapter);
        battlePrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Privacy is written into the battle as soon as it is selected, while the type is
                // read from its spinner only in onCreate.
                battle.privacy = BattleVO.Privacy.values()[position];
                invalidatePrivacyHint();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        reminderList.setAdapter(remindersAdapter);


        if(battle == null){
            battle = new BattleVO();
            // A new battle starts with two reminders of 15 and 30 minutes, shown in the pickers as
            // 0:15 and 0:30.
            battle.reminders = new ArrayList<Integer>();
            battle.reminders.add(15);
            battle.reminders.add(30);
            invalidateBattleDate();
        }else{
            // indexOf over values() turns the stored constant back into its spinner position.
            battleType.setSelection(Arrays.asList(BattleVO.Type.values()).indexOf( battle.type ));
            battlePrivacy.setSelection(Arrays.asList(BattleVO.Privacy.values()).indexOf(battle.privacy));
            invalidatePrivacyHint();
            invalidateBattleDate();
            battleDescr.setText(battle.descr);
            btnCreate.setText(getString(R.string.update));
        }

        // A group or clan battle takes no privacy input, so the whole privacy block is hidden.
        if( (groupId != null && groupId > 0) ||  (clanId != null && clanId > 0)){
            privacyContainer.setVisibility(View.GONE);
        }

        // Called after both branches, so the adapter always gets a non-null reminder list.
        remindersAdapter.setReminders(battle.reminders);

        // The progress overlay stays hidden until onCreate shows it for a save.
        progressContainer.setVisibility(View.GONE);
    }

    @Click(R.id.btn_add)
    void addRemind(){
        // After adding an item, the time picker opens for position 0 so the user can set its
        // value.
        remindersAdapter.addItem();
        onRemindClick(0);
    }

    @ItemClick(R.id.reminder_list)
    void onRemindClick(final int position){
        // Reminder values are minutes: 90 opens the picker at 1:30, and picking 1:30 stores 1 * 60
        // + 30 = 90 again.
        final Integer minutes = remindersAdapter.getItem(position);
        Log.d("Remind click", position + " " + minutes);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int min) {
                remindersAdapter.updateItem(position, (h * 60) + min);
            }
        }, minutes / 60, minutes % 60, true ).show();
    }

    @OptionsItem(android.R.id.home)
    void onBack(){
        this.finish();
    }

    void invalidatePrivacyHint(){
        // The hint resource name is the privacy constant's name plus "_hint".
        privacyHint.setText(getString(getStringIdentifier(this, battle.privacy.toString()+"_hint")));
    }

    void invalidateBattleDate(){
        SimpleDateFormat formatOut = new SimpleDateFormat("HH:mm, dd.MMM", Locale.getDefault());
        // battle_date is in seconds; the long literal keeps the product in long arithmetic, e.g.
        // 90 seconds becomes 90000 ms.
        battleDate.setText(formatOut.format(new Date(battle.battle_date * 1000L)));
    }

    @Click(R.id.battle_date)
    void onSelectDate(){
        if(calendar == null ){
            calendar = Calendar.getInstance();
        }
        // An existing date seeds the dialogs; otherwise they open at the calendar's current
        // values.
        if(battle.battle_date > 0){
            calendar.setTimeInMillis(battle.battle_date * 1000L);
        }
        // A new date pick may open the time picker again, also after the last one was cancelled.
        timePickerShowed = false;
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Guards against opening a second time picker for one date pick. The flag
                        // is cleared when a time is set and when a new date pick starts.
                        if(!timePickerShowed){
                            timePickerShowed = true;
                            new TimePickerDialog(BattleCreateActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int h, int min) {
                                    calendar.set(Calendar.HOUR_OF_DAY, h);
                                    calendar.set(Calendar.MINUTE, min);
                                    // Stored in seconds; dividing the milliseconds by 1000 drops
                                    // any fraction of a second.
                                    battle.battle_date = calendar.getTimeInMillis() / 1000;
                                    timePickerShowed = false;
                                    invalidateBattleDate();
                                }
                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true ).show();
                        }

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) );
        datePicker.show();
    }

    @Click(R.id.btn_create)
    void onCreate(){
        // Checks run in order (type, privacy, description, date) and the first one that fails
        // shows a toast and stops the save.
        if(battleType.getSelectedItemPosition() < 0){
            Toast.makeText(this, "Не выбран тип битвы", Toast.LENGTH_SHORT).show();
            return;
        }
        if(battlePrivacy.getSelectedItemPosition() < 0){
            Toast.makeText(this, "Не выбран тип доступа", Toast.LENGTH_SHORT).show();
            return;
        }

        // Maps the spinner position to the type constant through the same ordinal order used to
        // fill the adapter.
        battle.type = BattleVO.Type.values()[ battleType.getSelectedItemPosition()];
        battle.descr = battleDescr.getText().toString();

        // The description needs at least three characters: "ab" is rejected, "abc" passes.
        if(battle.descr.length() < 3){
            Toast.makeText(this, "Неверное описание", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both sides are in milliseconds; a battle time earlier than now is rejected.
        if(battle.battle_date * 1000L < Calendar.getInstance().getTimeInMillis()){
            Toast.makeText(this, "Неверная дата битвы", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reminder changes live in the adapter until this copy puts them into the battle.
        battle.reminders = remindersAdapter.getList();

        // Hidden again by onBattleSaved on every path, whether the save succeeds or fails.
        progressContainer.setVisibility(View.VISIBLE);

        doSaveBattle();
    }

    @Background
    void doSaveBattle(){
        try{
            // An existing id always means update, even when groupId or clanId is also set;
            // otherwise group comes before clan, and the plain create call is the fallback.
            if(battle.id > 0){
                onBattleSaved(UApplication.apiClient.updateBattle(battle.id, battle), null);
            }else if(groupId != null && groupId > 0){
                onBattleSaved(UApplication.apiClient.createGroupBattle(groupId, battle), null);
            }else if(clanId != null && clanId > 0){
                onBattleSaved(UApplication.apiClient.createClanBattle(clanId, battle), null);
            }else{
                onBattleSaved(UApplication.apiClient.createBattle(battle), null);
            }
        }catch(RetrofitError e){
           // Network errors are shown; the form stays open.
           onBattleSaved(0, e);
        }
    }

    // A positive result is the saved battle's id; negative values are server error codes.
    @UiThread
    void onBattleSaved(int res, RetrofitError err){
        // Hidden first, so the overlay is cleared on success, on a network error and on a server
        // error code.
        progressContainer.setVisibility(View.GONE);
        if(err != null){
            UApplication.showError(err);
        }else if(res < 1){
            if(res == -2){
                Toast.makeText(this, "Вы не авторизированы", Toast.LENGTH_SHORT).show();
            }
            if(res == -1){
                if(groupId != null){
                    Toast.makeText(this, "Вы не можете создавать/редактировать эту битву/Вы не являетесь участником группы", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "Вы не можете создавать/редактировать эту битву", Toast.LENGTH_SHORT).show();
                }
            }
            if(res == -3){
                Toast.makeText(this, "Не верный json", Toast.LENGTH_SHORT).show();
            }
        }else{
            // The returned id is kept on the battle and passed to the battle screen as its
            // battleId extra.
            battle.id = res;
            Toast.makeText(this, "OK", Toast.LENGTH_SHORT).show();
            // Opens the saved battle by its returned id and closes the form, so Back does not
            // return to it. The battle screen that asked for an edit is shown again instead.
            if(getCallingActivity() == null)
                startActivity(new Intent(this, BattleActivity_.class).putExtra("battleId", res));
            // RESULT_OK is what makes BattleActivity reload the profile fragment after an edit.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Resolves a string resource by name at runtime; Resources.getIdentifier returns 0 when no
     * resource has that name.
     */
    public static int getStringIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Same lookup as getStringIdentifier, but for drawable resources.
     */
    public static int getDrawableIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
