/*
 * Drives the Groups tab of TabsActivity, then GroupActivity and ChooseContactsActivity, under
 * Robolectric, with three contacts both in the installed address book and in the app's saved list.
 * setUp builds TabsActivity and turns its pager to the second page, the groups list. The helpers
 * create groups through the add button and name dialog, long-press a row to pick a dialog entry,
 * and tap a group to build GroupActivity from the intent it records. Lists fill on other threads,
 * so each step waits with AddressBook.settle or settleUntil before it asserts.
 */
package com.rensara.whatshide;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensara.whatshide.activities.ChooseContactsActivity;
import com.rensara.whatshide.activities.ContactActivity;
import com.rensara.whatshide.activities.GroupActivity;
import com.rensara.whatshide.activities.TabsActivity;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.dbhelpers.DBHelper;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.entities.Group;
import com.rensara.whatshide.helper.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Groups tab (J8), the group screen (J9) and choosing contacts for a group (J10). */
@RunWith(RobolectricTestRunner.class)
public class GroupsTabTest {

    /**
     * Digit-only forms of the "+1 650-555-..." numbers added in setUp.
     */
    static final String ALICE = "16505550101", BOB = "16505550202", CARL = "16505550303";
    MyApplication app;
    ActivityController<TabsActivity> tabsController;
    TabsActivity tabs;
    /**
     * Looked up after the page change; a recreated activity has new views, so it must then be
     * fetched again.
     */
    ListView groupList;

    @Before
    public void setUp() {
        AddressBook.install();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        AddressBook.add("Alice", null, "+1 650-555-0101");
        AddressBook.add("Bob", null, "+1 650-555-0202");
        AddressBook.add("Carl", null, "+1 650-555-0303");
        // Each contact is put both in the phone's address book, where hide and restore act, and in
        // the app's own list, from which groups take their members.
        app.insertContact(new Contact(ALICE, "Alice"));
        app.insertContact(new Contact(BOB, "Bob"));
        app.insertContact(new Contact(CARL, "Carl"));
        // setup() takes the activity through create, start, resume and visible, so the pager and
        // its pages exist before the page is turned.
        tabsController = Robolectric.buildActivity(TabsActivity.class).setup();
        tabs = tabsController.get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        // Settling after the page change lets the Groups page build its list before it is looked
        // up.
        AddressBook.settle();
        groupList = tabs.findViewById(R.id.groupList);
    }

    /** Waits for the groups list, which the adapter's filter fills on its own thread. */
    void rows(int count) throws InterruptedException {
        AddressBook.settleUntil(() -> groupList.getAdapter().getCount() == count);
        // The assert repeats the condition, so the test fails here if the count never reached the
        // target.
        assertEquals(count, groupList.getAdapter().getCount());
    }

    String group(int row) {
        // Rows are Group objects, and their names come back upper-cased.
        return ((Group) groupList.getAdapter().getItem(row)).getName();
    }

    void nameDialog(String name) {
        // The latest dialog is the name box opened by the last click, for both creating and
        // renaming.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editBox)).setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AddressBook.settle();
    }

    void create(String name) {
        // The tap opens the name dialog, which nameDialog fills and confirms.
        tabs.findViewById(R.id.add_group).performClick();
        nameDialog(name);
    }

    void longPress(int row, int entry) {
        // Calls the long-click listener directly, passing row as both position and id, then picks
        // an entry from the option list it shows: 0 renames, 1 deletes.
        groupList.getOnItemLongClickListener().onItemLongClick(groupList, groupList.getChildAt(row), row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        AddressBook.settle();
    }

    @Test
    public void groupsAreCreatedRenamedSearchedAndDeleted() throws Exception {
        create("friends");
        // The toast shows the name as saved, upper-cased.
        assertEquals("Group FRIENDS created", ShadowToast.getTextOfLatestToast());
        create("Friends");
        // The duplicate check ignores case: "Friends" collides with FRIENDS.
        assertEquals("A group with this name already exists", ShadowToast.getTextOfLatestToast());
        // A blank name makes no group, as rows(2) below shows, though its toast is not checked.
        create("  ");
        create("work");
        rows(2);
        assertEquals("FRIENDS", group(0));
        assertEquals("WORK", group(1));

        // A rename is upper-cased as a new name is, so a name that another group holds is refused
        longPress(0, 0);
        nameDialog("Work");
        assertEquals("A group with this name already exists", ShadowToast.getTextOfLatestToast());
        // After a refused rename the row keeps its old name.
        AddressBook.settleUntil(() -> group(0).equals("FRIENDS"));
        assertEquals("WORK", group(1));
        longPress(0, 0);
        nameDialog("mates");
        assertEquals("Group MATES updated!", ShadowToast.getTextOfLatestToast());
        // The new name shows in the list, and a fresh DBHelper reads it from the database too.
        AddressBook.settleUntil(() -> group(0).equals("MATES"));
        assertEquals("MATES", new DBHelper(app).listGroups(new ArrayList<Group>()).get(0).getName());

        ((EditText) tabs.findViewById(R.id.search_src_text)).setText("wor");
        // Typing "wor" in the search box narrows the list to WORK, and clearing it brings both
        // rows back.
        rows(1);
        assertEquals("WORK", group(0));
        ((EditText) tabs.findViewById(R.id.search_src_text)).setText("");
        rows(2);

        // Deleting the second row, WORK, leaves one group and all three saved contacts, so
        // removing a group does not remove its members.
        longPress(1, 1);
        rows(1);
        assertEquals(3, app.contacts.size());

        // Nineteen more groups bring the total to twenty (MATES plus g1 to g19), so the next
        // create is refused with the limit toast.
        for (int i = 1; i < 20; i++)
            app.insertGroup(new Group(0, "g" + i));
        create("one too many");
        assertEquals("No more than 20 groups can be made", ShadowToast.getTextOfLatestToast());
    }

    /** Makes a group of Alice and Bob and opens it by a tap, as the Groups tab does. */
    ActivityController<GroupActivity> openGroup() throws InterruptedException {
        create("family");
        // Links the first two saved contacts, Alice and Bob, to the only group, passing a copy of
        // that slice of the list.
        app.insertRelations(new java.util.ArrayList<>(app.contacts.subList(0, 2)), app.groups.get(0).getId());
        return tapGroup();
    }

    ActivityController<GroupActivity> tapGroup() throws InterruptedException {
        rows(1);
        // The tap only records a start intent, so the test builds GroupActivity from that intent
        // itself.
        groupList.performItemClick(groupList.getChildAt(0), 0, 0);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class, intent).setup();
        AddressBook.settle();
        return controller;
    }

    @Test
    public void groupScreenHidesAndRestoresItsMembersOnly() throws Exception {
        GroupActivity group = openGroup().get();
        ListView members = group.findViewById(R.id.contactList);
        // Only the two linked contacts are members.
        assertEquals(2, members.getAdapter().getCount());

        // hide_all removes Alice and Bob from the address book and leaves Carl, who is not in the
        // group.
        group.findViewById(R.id.hide_all).performClick();
        AddressBook.settle();
        assertFalse(Helper.isExisting(app, ALICE));
        assertFalse(Helper.isExisting(app, BOB));
        assertTrue(Helper.isExisting(app, CARL));

        group.findViewById(R.id.restore_all).performClick();
        AddressBook.settle();
        assertTrue(Helper.isExisting(app, ALICE));
        assertTrue(Helper.isExisting(app, BOB));

        // Tapping the second member opens ContactActivity and records Bob as the app's selected
        // contact.
        members.performItemClick(members.getChildAt(1), 1, 1);
        assertEquals(ContactActivity.class.getName(),
                shadowOf(group).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bob", app.getSelectedContact().getName());
    }

    @Test
    public void anotherTabStartsWithAnEmptySearchAndTheLeftTabListsAll() throws Exception {
        create("trip");
        app.insertRelations(new ArrayList<>(app.contacts.subList(0, 2)), app.groups.get(0).getId());
        ViewPager pager = tabs.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        AddressBook.settle();
        ListView contactList = tabs.findViewById(R.id.contactList);
        ((EditText) tabs.findViewById(R.id.search_src_text)).setText("carl");
        // Searching "carl" on the contacts page narrows that list to one row.
        AddressBook.settleUntil(() -> contactList.getAdapter().getCount() == 1);

        pager.setCurrentItem(1);
        AddressBook.settle();
        // Switching to the Groups page empties the search box.
        assertEquals("", ((EditText) tabs.findViewById(R.id.search_src_text)).getText().toString());
        GroupActivity group = tapGroup().get();
        ListView members = group.findViewById(R.id.contactList);
        // Members are listed by name: Alice, then Bob.
        assertEquals("Alice", ((Contact) members.getAdapter().getItem(0)).getName());
        assertEquals("Bob", ((Contact) members.getAdapter().getItem(1)).getName());
        shadowOf(group).clickMenuItem(R.id.add_participant);
        Intent intent = shadowOf(group).getNextStartedActivity();
        ChooseContactsActivity choose = Robolectric.buildActivity(ChooseContactsActivity.class, intent).setup().get();
        ListView candidates = (ListView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
        // The chooser offers only contacts outside the group, so Carl heads its list.
        assertEquals("Carl", ((Contact) candidates.getAdapter().getItem(0)).getName());

        pager.setCurrentItem(0);
        AddressBook.settleUntil(() -> contactList.getAdapter().getCount() == 3);
        // Back on the contacts page the earlier "carl" filter is gone, and all three contacts
        // show.
        assertEquals("", ((EditText) tabs.findViewById(R.id.search_src_text)).getText().toString());
        assertEquals(3, contactList.getAdapter().getCount());

        // Turning the phone makes the activity again, on the Groups tab, before its menu is built
        pager.setCurrentItem(1);
        create("work");
        // recreate() builds a new TabsActivity, so the old tabs and groupList views are stale and
        // both are fetched again.
        tabs = tabsController.recreate().get();
        AddressBook.settle();
        ViewPager turned = tabs.findViewById(R.id.pager);
        // The rebuilt pager comes back on page 1, the Groups tab.
        assertEquals(1, turned.getCurrentItem());
        groupList = tabs.findViewById(R.id.groupList);
        rows(2);
        assertEquals("TRIP", group(0));
        assertEquals("WORK", group(1));
        turned.setCurrentItem(0);
        ListView contacts = tabs.findViewById(R.id.contactList);
        // The left page still fills with all three contacts after the rebuild.
        AddressBook.settleUntil(() -> contacts.getAdapter().getCount() == 3);
        assertEquals(3, contacts.getAdapter().getCount());
    }

    @Test
    public void checkedMembersAreRemovedFromTheGroup() throws Exception {
        GroupActivity group = openGroup().get();
        ListView members = group.findViewById(R.id.contactList);

        // Checking a row starts the list's multi-choice mode. The test takes the callback and the
        // current mode from the ListView's private fields and calls the remove item on them
        // directly.
        members.setItemChecked(0, true);
        AbsListView.MultiChoiceModeListener modeListener =
                ReflectionHelpers.getField(members, "mMultiChoiceModeCallback");
        modeListener.onActionItemClicked(ReflectionHelpers.getField(members, "mChoiceActionMode"),
                new RoboMenuItem(R.id.remove_participant));

        // Alice, checked at row 0, leaves the group while Bob stays, and all three contacts are
        // still saved.
        assertEquals(1, members.getAdapter().getCount());
        assertEquals("Bob", ((Contact) members.getAdapter().getItem(0)).getName());
        assertEquals(3, app.contacts.size());
    }

    @Test
    public void chosenContactsJoinTheGroup() throws Exception {
        ActivityController<GroupActivity> controller = openGroup();
        GroupActivity group = controller.get();
        // Dora is saved after the group was made, so she and Carl are the two candidates.
        app.insertContact(new Contact("16505550404", "Dora"));

        shadowOf(group).clickMenuItem(R.id.add_participant);
        Intent intent = shadowOf(group).getNextStartedActivity();
        ChooseContactsActivity choose = Robolectric.buildActivity(ChooseContactsActivity.class, intent).setup().get();
        ListView candidates = (ListView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, candidates.getAdapter().getCount());
        // Clicking both candidates checks them; add_checked adds them to the group and finishes
        // the chooser.
        candidates.performItemClick(candidates.getChildAt(0), 0, 0);
        candidates.performItemClick(candidates.getChildAt(1), 1, 1);
        shadowOf(choose).clickMenuItem(R.id.add_checked);
        assertTrue(choose.isFinishing());

        // After a pause and resume, GroupActivity lists the four members, and the Groups tab's
        // count row reads "4 Members".
        controller.pause().resume();
        ListView members = group.findViewById(R.id.contactList);
        assertEquals(4, members.getAdapter().getCount());
        tabsController.pause().resume();
        AddressBook.settleUntil(() -> ((Group) groupList.getAdapter().getItem(0)).getMembersCount() == 4);
        assertEquals("4 Members", ((TextView) groupList.getChildAt(0).findViewById(R.id.memberCount)).getText());

        shadowOf(group).clickMenuItem(R.id.add_participant);
        // With every saved contact in the group, asking to add more only shows this toast.
        assertEquals("No contacts left to add", ShadowToast.getTextOfLatestToast());
    }
}
