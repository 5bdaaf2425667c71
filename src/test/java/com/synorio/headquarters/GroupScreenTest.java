/*
 * Tests the group screen. On the chat tab it checks the description, the member count, following
 * and unfollowing, and the rule that only followers may post; it also checks the members and
 * battles tabs. Three helpers are shared with ClanTest: tabList selects a tab and returns its
 * content list, text reads a TextView, and newBattle fills in and submits the battle form from a
 * screen's battle_add item. openOlegsGroup opens the first group the api client lists. Each test
 * first creates its group as another user through GroupsTest.postAs.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synorio.headquarters.data.models.BattleVO;
import com.synorio.headquarters.data.models.UserVO;
import com.synorio.headquarters.utils.NoConnectionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The group screen. */
public class GroupScreenTest extends AppTestBase {

    /**
     * The index and the tag must name the same tab. The fragment appears only after the selection
     * is processed, so it is polled for before use.
     */
    static ListView tabList(NoConnectionActivity screen, int tab, String tag) {
        ActionBar bar = screen.getSupportActionBar();
        bar.selectTab(bar.getTabAt(tab));
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (ListView) screen.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.content_list);
    }

    static GroupActivity_ openOlegsGroup(BattlesListActivity_ main) throws Exception {
        // Each test has made a single group, so the first entry of the first page of ten is that
        // group. It is passed whole in the group extra.
        return launch(new Intent(main, GroupActivity_.class).putExtra("group", UApplication.apiClient.getGroups(0, 10).get(0)));
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** battle_add on a group or clan screen, and the form filled in: a battle in 2099. */
    static BattleActivity_ newBattle(android.app.Activity screen, String descr) throws Exception {
        // The battle_add item is fired straight from the options menu, and launchNext picks up the
        // form it starts.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.battle_add, 0);
        BattleCreateActivity_ form = launchNext(screen);
        ((EditText) form.findViewById(R.id.battle_descr)).setText(descr);
        form.findViewById(R.id.battle_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 0 is January: 15 January 2099.
        date.updateDate(2099, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker shows only after the date is confirmed and the looper has run, so it is
        // polled for.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form is submitted only once the time dialog has closed.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        form.findViewById(R.id.btn_create).performClick();
        BattleActivity_ battle = launchNext(form);
        // Creating finishes the form; the new battle screen takes its place.
        assertTrue(form.isFinishing());
        return battle;
    }

    @Test
    public void groupChatFollowBattlesMembersAndNewBattle() throws Exception {
        GroupsTest.postAs("Oleg_T34", "/group", "{\"name\":\"Tankodrom\",\"descr\":\"Training every evening\"}");
        BattlesListActivity_ main = signIn("Zlata");
        GroupActivity_ screen = openOlegsGroup(main);
        assertEquals("Tankodrom", screen.getTitle().toString());

        View chat = screen.getSupportFragmentManager().findFragmentByTag("chat").getView();
        assertEquals("Training every evening", text(chat, R.id.group_desc));
        // Nobody follows the new group yet.
        assertEquals("0", text(chat, R.id.group_users));

        chat.findViewById(R.id.btn_follow).performClick();
        // The count reads 1 only once the server has answered the follow.
        idleUntil(() -> text(chat, R.id.group_users).equals("1"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_unfollow).getVisibility());

        ListView members = tabList(screen, 2, "members");
        idleUntil(() -> members.getAdapter().getCount() == 1);
        assertEquals("Zlata", ((UserVO) members.getAdapter().getItem(0)).nickname);

        // battle_add: a battle for this group
        BattleActivity_ battle = newBattle(screen, "Evening platoon");

        ListView battles = tabList(screen, 1, "battles");
        idleUntil(() -> battles.getAdapter().getCount() == 1);
        // The listed battle is matched by the id in the battle screen's intent, so it is the one
        // just created.
        assertEquals(battle.getIntent().getIntExtra("battleId", 0), ((BattleVO) battles.getAdapter().getItem(0)).id);
        assertEquals("Evening platoon", ((BattleVO) battles.getAdapter().getItem(0)).descr);
    }

    @Test
    public void postingNeedsFollowAndUnfollowTogglesBack() throws Exception {
        GroupsTest.postAs("Oleg_T34", "/group", "{\"name\":\"Tankodrom\",\"descr\":\"Training\"}");
        GroupActivity_ screen = openOlegsGroup(signIn("Zlata"));
        View chat = screen.getSupportFragmentManager().findFragmentByTag("chat").getView();
        EditText query = (EditText) chat.findViewById(R.id.chat_query);

        query.setText("Hello all");
        // IME_ACTION_SEND plays the keyboard's send key.
        query.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(screen.getString(R.string.please_group_follow), ShadowToast.getTextOfLatestToast());
        // The refused text stays in the field, so nothing was sent.
        assertEquals("Hello all", query.getText().toString());

        chat.findViewById(R.id.btn_follow).performClick();
        idleUntil(() -> chat.findViewById(R.id.btn_unfollow).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.btn_unfollow).performClick();
        idleUntil(() -> chat.findViewById(R.id.btn_follow).getVisibility() == View.VISIBLE);
        // Unfollowing brings the count back to 0, and the unfollow button is hidden again.
        assertEquals("0", text(chat, R.id.group_users));
        assertEquals(View.GONE, chat.findViewById(R.id.btn_unfollow).getVisibility());
    }
}
