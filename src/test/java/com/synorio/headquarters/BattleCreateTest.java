/*
 * Drives the battle form through Robolectric. The helpers open the date and time pickers, press
 * their buttons and read the toast that each create click ends with. The tests cover creating from
 * the list menu with type, privacy and reminders; the form's own refusals and the server's; group
 * and clan battles; pickers closed with Cancel; and editing from a battle's screen. Each saved
 * result is checked through UApplication.apiClient.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.data.models.GroupVO;
import com.synorio.headquarters.social.wot.models.ClanVO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** A tall screen, so the reminders list shows all its rows. */
@Config(qualifiers = "h1200dp")
public class BattleCreateTest extends AppTestBase {

    /**
     * The picker appears through work queued on the main looper, so this idles until the newest
     * dialog is a showing TimePickerDialog.
     */
    static TimePickerDialog timePicker() {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waiting for the dialog to close keeps a later timePicker call from returning this same
     * dialog.
     */
    static void pickTime(int h, int m) {
        TimePickerDialog d = timePicker();
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !d.isShowing());
    }

    /** Tomorrow at 12:30 through the date then time pickers, and the description. */
    static void fill(Activity form, String descr) {
        form.findViewById(R.id.battle_date).performClick();
        // Calendar.add rolls over month and year, so on the last day of December this gives the
        // first of January.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // This is read with no wait, so the date picker must already be showing when the click
        // returns. Its OK button opens the time picker that pickTime waits for.
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(12, 30);
        ((TextView) form.findViewById(R.id.battle_descr)).setText(descr);
    }

    static String create(BattleCreateActivity_ form) {
        // Clearing old toasts makes the wait below end only on the toast this click produces.
        ShadowToast.reset();
        form.findViewById(R.id.btn_create).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static BattleCreateActivity_ form(Activity from, String extra, long id) throws Exception {
        return launch(new Intent(from, BattleCreateActivity_.class).putExtra(extra, id));
    }

    @Test
    public void createBattleFromList() throws Exception {
        BattlesListActivity_ main = signIn("Tanker_One");
        BattlesListTest.menu(main).performIdentifierAction(R.id.battle_add, 0);
        BattleCreateActivity_ form = launchNext(main);

        // labels are the strings named after the enum constants, in their order
        Spinner type = (Spinner) form.findViewById(R.id.battle_type);
        Spinner privacy = (Spinner) form.findViewById(R.id.battle_privacy);
        for (BattleVO.Type t : BattleVO.Type.values())
            assertEquals(form.getString(BattleCreateActivity.getStringIdentifier(form, t.name())), type.getAdapter().getItem(t.ordinal()));
        assertEquals(Arrays.asList("Everyone", "Followers", "Private"),
                Arrays.asList(privacy.getAdapter().getItem(0), privacy.getAdapter().getItem(1), privacy.getAdapter().getItem(2)));
        // Type position 1 is saved below as team; privacy position 2 is saved as PRIVATE.
        type.setSelection(1);
        privacy.setSelection(2);
        idleUntil(() -> "Only invited players can join the battle".equals(((TextView) form.findViewById(R.id.privacy_hint)).getText().toString()));
        fill(form, "Evening platoon");

        ListView reminders = (ListView) form.findViewById(R.id.reminder_list);
        // A new form starts with 15 and 30 minute reminders.
        assertEquals(Arrays.asList(15, 30), form.remindersAdapter.getList());
        // Add puts its row first: 1:00 gives 60, 15, 30. Row 2 then becomes 0:45 and row 1 is
        // deleted, which leaves 60, 45.
        form.findViewById(R.id.btn_add).performClick();
        pickTime(1, 0);
        idleUntil(() -> reminders.getChildCount() == 3);
        reminders.performItemClick(reminders.getChildAt(2), 2, 0);
        pickTime(0, 45);
        reminders.getChildAt(1).findViewById(R.id.btn_del).performClick();
        assertEquals(Arrays.asList(60, 45), form.remindersAdapter.getList());

        assertEquals("OK", create(form));
        BattleActivity_ screen = launchNext(form);
        assertTrue(form.isFinishing());
        BattleVO saved = UApplication.apiClient.getBattle(screen.battleId);
        assertEquals("Evening platoon", saved.descr);
        assertEquals(BattleVO.Type.team, saved.type);
        assertEquals(BattleVO.Privacy.PRIVATE, saved.privacy);
        assertEquals(Arrays.asList(60, 45), saved.reminders);
        Calendar at = Calendar.getInstance();
        // battle_date is in unix seconds; read in the default time zone, it gives back the 12:30
        // that was picked.
        at.setTimeInMillis(saved.battle_date * 1000);
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void checksRefuseBeforeTheServerAndItRefusesTheSignedOut() throws Exception {
        BattleCreateActivity_ form = launch(new Intent(RuntimeEnvironment.getApplication(), BattleCreateActivity_.class));
        ((TextView) form.findViewById(R.id.battle_descr)).setText("ab");
        // Two characters are refused before the date is checked; three pass on to the date check.
        assertEquals("Неверное описание", create(form));
        ((TextView) form.findViewById(R.id.battle_descr)).setText("abc");
        assertEquals("Неверная дата битвы", create(form)); // no date picked yet
        fill(form, "abc");
        assertEquals("Вы не авторизированы", create(form)); // -2
        assertFalse(form.isFinishing());
        // After a refusal the progress overlay is hidden again and the form stays open.
        assertEquals(View.GONE, form.findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void serverRefusalsShowTheirToasts() throws Exception {
        BattlesListActivity_ main = signIn("Tanker_One");
        BattleCreateActivity_ form = form(main, "groupId", 99);
        fill(form, "In a group");
        assertEquals("Вы не можете создавать/редактировать эту битву/Вы не являетесь участником группы", create(form));
        form = form(main, "clanId", 502);
        fill(form, "In a clan");
        assertEquals("Вы не можете создавать/редактировать эту битву", create(form));
        form = launch(new Intent(main, BattleCreateActivity_.class));
        // Three spaces pass the local length check just as abc does, so the blank text reaches the
        // server.
        fill(form, "   ");
        assertEquals("Не верный json", create(form)); // -3: blank to the server
        assertFalse(form.isFinishing());
    }

    @Test
    public void groupAndClanBattles() throws Exception {
        BattlesListActivity_ main = signIn("Tanker_One");
        GroupVO g = new GroupVO();
        g.name = "Night owls";
        g.descr = "Late battles";
        long groupId = UApplication.apiClient.groupCreate(g);
        BattleCreateActivity_ form = form(main, "groupId", groupId);
        // A group or clan battle hides the privacy choice.
        assertEquals(View.GONE, form.findViewById(R.id.privacy_container).getVisibility());
        fill(form, "Group battle");
        assertEquals("OK", create(form));
        assertEquals(((BattleActivity_) launchNext(form)).battleId.intValue(), UApplication.apiClient.getGroupBattles(groupId, 0, 10)[0].id);

        ClanVO clan = new ClanVO();
        clan.clan_id = 501;
        // The user's clan is set to 501 before a form for clan 501 opens; the earlier form for
        // clan 502 was refused.
        UApplication.apiClient.setClan(clan);
        form = form(main, "clanId", 501);
        assertEquals(View.GONE, form.findViewById(R.id.privacy_container).getVisibility());
        fill(form, "Clan battle");
        assertEquals("OK", create(form));
        assertEquals(((BattleActivity_) launchNext(form)).battleId.intValue(), UApplication.apiClient.getClanBattles(501, 0, 10)[0].id);
    }

    /** A time picker closed with Cancel, after adding a reminder or after a date, leaves the form working. */
    @Test
    public void cancelledTimePickers() throws Exception {
        BattleCreateActivity_ form = launch(new Intent(RuntimeEnvironment.getApplication(), BattleCreateActivity_.class));
        ListView reminders = (ListView) form.findViewById(R.id.reminder_list);
        form.findViewById(R.id.btn_add).performClick();
        // Cancel still keeps the new row at the front, with the 15 it started with.
        timePicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> reminders.getChildCount() == 3);
        assertEquals(Arrays.asList(15, 15, 30), form.remindersAdapter.getList());

        form.findViewById(R.id.battle_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        timePicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        fill(form, "abc"); // the next date opens the time picker again
        assertTrue(((TextView) form.findViewById(R.id.battle_date)).getText().toString().startsWith("12:30"));
    }

    @Test
    public void editFromTheBattleScreen() throws Exception {
        BattlesListActivity_ main = signIn("Tanker_One");
        BattleVO b = BattlesListTest.battle("Old words");
        b.type = BattleVO.Type.clan_wars;
        b.privacy = BattleVO.Privacy.FOLLOWING;
        BattleActivity_ screen = BattleScreenTest.open(main, UApplication.apiClient.createBattle(b));
        BattleScreenTest.menu(screen, R.id.action_edit).performIdentifierAction(R.id.action_edit, 0);
        BattleCreateActivity_ form = launchNext(screen);
        shadowOf(form).setCallingActivity(screen.getComponentName()); // the host's part: it asked for a result

        // Type labels sit at the enum ordinals, so position 8 is clan_wars; privacy position 1 is
        // Followers.
        assertEquals(8, ((Spinner) form.findViewById(R.id.battle_type)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) form.findViewById(R.id.battle_privacy)).getSelectedItemPosition());
        assertEquals("Only your followers can see and join the battle", ((TextView) form.findViewById(R.id.privacy_hint)).getText().toString());
        assertEquals("Old words", ((TextView) form.findViewById(R.id.battle_descr)).getText().toString());
        assertEquals("Update", ((TextView) form.findViewById(R.id.btn_create)).getText().toString());

        ((TextView) form.findViewById(R.id.battle_descr)).setText("New words");
        assertEquals("OK", create(form));
        // An edit returns a result to the calling screen and does not open a new battle screen.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(null, shadowOf(form).getNextStartedActivity()); // back to this screen, no second one
        // The battle screen reloads its details from the result; the wait ends once the new
        // description shows.
        BattleScreenTest.returnResult(form, screen);
        View details = BattleScreenTest.profile(screen).getView();
        idleUntil(() -> "New words".equals(BattleScreenTest.text(details, R.id.battle_descr)));
        assertEquals("Clan wars", BattleScreenTest.text(details, R.id.battle_type));
        assertEquals("Followers", BattleScreenTest.text(details, R.id.battle_privacy));
    }
}
