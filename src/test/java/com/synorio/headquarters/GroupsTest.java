/*
 * Tests the groups tab of the battles list: paging, pull to refresh and the my-groups filter. It
 * also covers creating and editing groups through the group form, the refusals from the form and
 * the server, and what a signed-out user gets. freshServer runs before each test, so group counts
 * start from what that test posts. menu waits for the options menu, and groupsTab selects the tab
 * and waits for its fragment and group_add item. save fills the form and submits it, and postAs
 * acts as another user over plain requests.
 */
package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synorio.headquarters.data.models.GroupVO;
import com.synorio.headquarters.lists.ListOfGroups;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The groups tab of the battles list. */
public class GroupsTest extends AppTestBase {

    /** Each test counts the groups it made. */
    @Before
    public void freshServer() throws Exception {
        StubsServer.restart();
    }

    static Menu menu(Activity a) {
        // The options menu is null until the activity has built it, so it is polled for.
        idleUntil(() -> shadowOf(a).getOptionsMenu() != null);
        return shadowOf(a).getOptionsMenu();
    }

    static ListOfGroups groupsTab(BattlesListActivity_ main) {
        ActionBar bar = main.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        // Both the fragment and its group_add item are awaited, because the tests use the fragment
        // and the menu item next.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("groups") != null
                && menu(main).findItem(R.id.group_add) != null);
        return (ListOfGroups) main.getSupportFragmentManager().findFragmentByTag("groups");
    }

    static void save(GroupCreateActivity_ form, String name, String descr) {
        ((TextView) form.findViewById(R.id.group_name)).setText(name);
        ((TextView) form.findViewById(R.id.group_desc)).setText(descr);
        // The toast is reset just before the click, so the latest toast stays null until the form
        // reacts. Callers idle on that.
        ShadowToast.reset();
        form.findViewById(R.id.btn_create_group).performClick();
    }

    /** Another person on the service, signed in over plain HTTPS requests; answers a POST made as him. */
    static String postAs(String nickname, String path, String json) throws Exception {
        // The request runs under the named user's session, and the response body comes back as a
        // string.
        return call(session(nickname), "POST", "https://headquarters.example/api" + path, json, null);
    }

    @Test
    public void groupsTabListsPagesCreatesAndOpensGroups() throws Exception {
        // Ten groups fill exactly one page.
        for (int i = 1; i <= 10; i++)
            postAs("Oleg_T34", "/group", "{\"name\":\"Group " + i + "\",\"descr\":\"Platoon " + i + "\"}");
        BattlesListActivity_ main = signIn("Zlata");
        ListOfGroups tab = groupsTab(main);
        ListView list = (ListView) tab.getView().findViewById(R.id.content_list);
        idleUntil(() -> list.getAdapter().getCount() == 10);

        menu(main).performIdentifierAction(R.id.group_add, 0);
        GroupCreateActivity_ form = launchNext(main);
        save(form, "Night raid", "Tier X at nine");
        // Saving a new group opens that group's screen and finishes the form.
        assertEquals("Night raid", ((GroupActivity_) launchNext(form)).getTitle().toString());
        assertTrue(form.isFinishing());

        // pull to refresh: the newest first, ten a page; the last row brings the next page
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(tab.getView().findViewById(R.id.refresh))).onRefresh();
        // After the refresh the page is still ten rows, now led by the newest group.
        idleUntil(() -> list.getAdapter().getCount() == 10
                && ((GroupVO) list.getAdapter().getItem(0)).name.equals("Night raid"));
        // Selecting row 9, the last, loads the next page. That page adds one row, the oldest
        // group.
        list.setSelection(9);
        idleUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals("Group 1", ((GroupVO) list.getAdapter().getItem(10)).name);

        // my groups: only the one Zlata made
        Spinner filter = (Spinner) MenuItemCompat.getActionView(menu(main).findItem(R.id.group_filter));
        // The listener is called directly with position 1, the my-groups entry.
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 1, 1);
        idleUntil(() -> list.getAdapter().getCount() == 1);

        shadowOf(list).performItemClick(0);
        GroupActivity_ group = launchNext(main);
        assertEquals("Night raid", group.getTitle().toString());
    }

    @Test
    public void signedOutMyGroupsAndNewGroupToast() throws Exception {
        postAs("Oleg_T34", "/group", "{\"name\":\"Tankodrom\",\"descr\":\"Training\"}");
        MainActivity_ start = Robolectric.buildActivity(MainActivity_.class).setup().get();
        start.findViewById(R.id.skip_button).performClick();
        BattlesListActivity_ main = launchNext(start);
        ListView list = (ListView) groupsTab(main).getView().findViewById(R.id.content_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);

        Spinner filter = (Spinner) MenuItemCompat.getActionView(menu(main).findItem(R.id.group_filter));
        // Both the selection and a direct listener call are made, so the listener runs for
        // position 1.
        filter.setSelection(1);
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 1, 1);
        assertEquals(main.getString(R.string.please_log_in), ShadowToast.getTextOfLatestToast());
        // The refused choice puts the filter back on position 0.
        assertEquals(0, filter.getSelectedItemPosition());
        Thread.sleep(1000); // any load the refused choice started has come back
        idleUntil(() -> true);
        assertEquals(1, list.getAdapter().getCount()); // still all groups

        ShadowToast.reset();
        // A false result means the item was refused, and the next lines show that no activity
        // started.
        assertFalse(menu(main).performIdentifierAction(R.id.group_add, 0));
        assertEquals(main.getString(R.string.please_log_in), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
    }

    @Test
    public void groupFormRefusesEmptyFieldsAndSignedOut() throws Exception {
        // No one is signed in here, and the form is started from the application context.
        GroupCreateActivity_ form = launch(new Intent(RuntimeEnvironment.getApplication(), GroupCreateActivity_.class));
        save(form, "Night raid", "");
        // The empty description is caught by the form itself, before any request.
        assertEquals(form.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());

        save(form, "Night raid", "Tier X");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Вы не авторизированы", ShadowToast.getTextOfLatestToast()); // -2
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void groupFormServerRefusalsAndEdit() throws Exception {
        postAs("Oleg_T34", "/group", "{\"name\":\"Tankodrom\",\"descr\":\"Training\"}");
        BattlesListActivity_ main = signIn("Zlata");
        GroupCreateActivity_ edit = launch(new Intent(main, GroupCreateActivity_.class)
                .putExtra("group", UApplication.apiClient.getGroups(0, 10).get(0)));
        // With a group extra the form edits, so its button reads update.
        assertEquals(main.getString(R.string.update), ((TextView) edit.findViewById(R.id.btn_create_group)).getText().toString());
        // The group belongs to another user; the server refuses the edit, and the form stays open.
        save(edit, "Mine now", "Training");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Вы не можете создавать/редактировать эту группу", ShadowToast.getTextOfLatestToast()); // -1
        assertFalse(edit.isFinishing());

        // whitespace passes the form's check, not the server's
        GroupCreateActivity_ form = launch(new Intent(main, GroupCreateActivity_.class));
        save(form, " ", " ");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не верный json", ShadowToast.getTextOfLatestToast()); // -3
        assertFalse(form.isFinishing());

        // an edit of one's own group closes the form and opens nothing
        GroupVO own = new GroupVO();
        own.name = "Night raid";
        own.descr = "Tier X";
        // groupCreate returns the new id, which is set on the object so the edit form changes that
        // same group.
        own.id = UApplication.apiClient.groupCreate(own);
        GroupCreateActivity_ ownEdit = launch(new Intent(main, GroupCreateActivity_.class).putExtra("group", own));
        save(ownEdit, "Night raid II", "Tier X");
        idleUntil(ownEdit::isFinishing);
        assertNull(shadowOf(ownEdit).getNextStartedActivity());
        // The first listed group shows the new name, so the edit reached the server.
        assertEquals("Night raid II", UApplication.apiClient.getGroups(0, 10).get(0).name);
    }
}
