/*
 * Tests the Contacts tab of TabsActivity under Robolectric, using the AddressBook helper's
 * provider. setUp only registers the provider. Each test puts contacts in the address book and the
 * app's saved list, then calls start, so TabsActivity reads them on creation. The helpers act as a
 * user would: pick answers the add button's WhatsApp request, menu long-presses a row and touches
 * an entry of the slide-up menu through the window, and rename fills and confirms the latest
 * dialog. Assertions read adapter items, row views, toasts, started intents, the database through
 * DBHelper and the address book through Helper.isExisting.
 */
package com.rensara.whatshide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensara.whatshide.activities.ContactActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts tab of TabsActivity: J1 to J6. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    /**
     * Stored form: country code and digits, no '+'. The address book entries added below hold
     * formatted forms of the same digits.
     */
    static final String ALICE = "16505550101", BOB = "16505550202", CARL = "16505550303";
    MyApplication app;
    TabsActivity activity;
    ListView list;

    @Before
    public void setUp() {
        AddressBook.install();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Settling after setup lets the background work started on creation, such as the number
     * checks, finish before the list is read.
     */
    void start() {
        activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        AddressBook.settle();
        list = activity.findViewById(R.id.contactList);
    }

    String name(int row) {
        // Reads the adapter's item, which under a search is a filtered row, not the saved list's.
        return ((Contact) list.getAdapter().getItem(row)).getName();
    }

    View row(int row) {
        // The laid-out row view, whose index matches the position only while the list is not
        // scrolled.
        return list.getChildAt(row);
    }

    @Test
    public void startReadsSortedContactsAndGroupsIntoTwoTabs() {
        // Inserted out of order and in mixed case, so the expected order alice, Bob, carl shows a
        // sort that ignores case.
        app.insertContact(new Contact(CARL, "carl"));
        app.insertContact(new Contact(ALICE, "Bob"));
        app.insertContact(new Contact(BOB, "alice"));
        app.insertGroup(new Group(0, "Family"));
        // Clearing the in-memory list shows that start reads the database, not what insertContact
        // left behind.
        app.contacts.clear();
        start();

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("alice", name(0));
        assertEquals("Bob", name(1));
        assertEquals("carl", name(2));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Contacts", pager.getAdapter().getPageTitle(0));
        assertEquals("Groups", pager.getAdapter().getPageTitle(1));
        ListView groups = activity.findViewById(R.id.groupList);
        // Inserted as "Family", the group reads back in capitals.
        assertEquals("FAMILY", ((Group) groups.getAdapter().getItem(0)).getName());
    }

    /** Clicks add, checks the WhatsApp pick, and answers it with the address as WhatsApp would. */
    void pick(String number) {
        activity.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request must be a pick aimed at the WhatsApp package.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("com.whatsapp", request.intent.getPackage());
        // Answering the same request delivers the address in the "contact" extra to the activity's
        // result handler.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("contact", number + "@s.whatsapp.net"));
        AddressBook.settle();
    }

    @Test
    public void pickedContactIsLookedUpSavedAndListedInItsPlace() {
        // This contact is only in the address book; the two saved ones sort around it, so it lands
        // at index 1 in both the list and the database.
        AddressBook.add("Bob", null, "(650) 555-0202");
        app.insertContact(new Contact(ALICE, "Alice"));
        app.insertContact(new Contact(CARL, "Carl"));
        start();

        pick(BOB);

        assertEquals("Bob", name(1));
        assertEquals("Contact Bob added", ShadowToast.getTextOfLatestToast());
        // A fresh DBHelper reads the database directly, so this checks the save, not only the
        // screen.
        assertEquals("Bob", new DBHelper(app).listContacts(new ArrayList<Contact>()).get(1).getName());
    }

    @Test
    public void severalNamesForTheNumberAskWhichToShow() {
        AddressBook.add("Bob", null, "+1 650-555-0202");
        // The same digits in a second format give the look-up two names, which brings up the
        // choice dialog.
        AddressBook.add("Bobby", null, "16505550202");
        start();

        pick(BOB);

        android.app.AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Name to display", shadowOf(choose).getTitle());
        // The dialog's item order is not relied on; the index of "Bobby" is found first.
        int bobby = shadowOf(choose).getItems()[0].toString().equals("Bobby") ? 0 : 1;
        shadowOf(choose).clickOnItem(bobby);
        // Only this contact is saved, so the chosen name is row 0.
        assertEquals("Bobby", name(0));
    }

    @Test
    public void refusedPicksSayWhy() {
        AddressBook.add("Alice", null, "+1 650-555-0101");
        app.insertContact(new Contact(ALICE, "Alice"));
        start();

        // This number is in neither the address book nor the saved list, so nothing is added.
        pick(CARL);
        assertEquals("Oops! No contact with this number found in your contact List!",
                ShadowToast.getTextOfLatestToast());
        // Already saved, so the pick is refused and the count stays at 1.
        pick(ALICE);
        assertEquals("Contact already exists in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // add button shows its not-installed toast instead of starting a pick.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.add).performClick();
        assertEquals("WhatzApp not installed on System !! ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsShowNumberHiddenTagAndProfilePhoto() throws Exception {
        File photos = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Profile Photos");
        photos.mkdirs();
        // The photo file is named after the stored number, with no '+'.
        FileOutputStream out = new FileOutputStream(new File(photos, BOB + ".jpg"));
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Only the first contact is in the address book, so only the second row shows existTag.
        AddressBook.add("Alice", null, "+1 650-555-0101");
        app.insertContact(new Contact(ALICE, "alice"));
        app.insertContact(new Contact(BOB, "Bob"));
        start();

        assertEquals("A", ((TextView) row(0).findViewById(R.id.contactLetter)).getText());
        assertEquals("+1 650-555-0101", ((TextView) row(0).findViewById(R.id.contactNumber)).getText());
        assertEquals(View.GONE, row(0).findViewById(R.id.existTag).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.existTag).getVisibility());
        // A photo file for the number replaces the letter icon on that row.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.contactLetter).getVisibility());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // With no saved contacts, the empty view takes the list's place.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void searchKeepsNamesContainingTheText() throws Exception {
        app.insertContact(new Contact(ALICE, "Alice"));
        app.insertContact(new Contact(BOB, "Bob"));
        app.insertContact(new Contact(CARL, "Charlie"));
        start();

        ((EditText) activity.findViewById(R.id.search_src_text)).setText("LI");
        // The filter runs on its own thread, which settle does not join, so this polls. "LI" keeps
        // the two names containing it in any case.
        AddressBook.settleUntil(() -> list.getAdapter().getCount() == 2);

        assertEquals("Alice", name(0));
        assertEquals("Charlie", name(1));

        // A rename while searching is kept, with the rows the search hid, when it is cleared
        menu(1, 3);
        // Row 1 of the search result is "Charlie" and entry 3 is edit, so that contact becomes
        // "Abe".
        rename("Abe");
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("");
        AddressBook.settleUntil(() -> list.getAdapter().getCount() == 3);
        // With the search cleared, all three show again in sorted order, the rename included.
        assertEquals("Abe", name(0));
        assertEquals("Alice", name(1));
        assertEquals("Bob", name(2));
    }

    @Test
    public void everyContactIsCheckedThoughTheListIsSearchedAndLeftMeanwhile() throws Exception {
        // Registered before the contacts are added, so they go into the Holding provider and its
        // first off-main-thread phone look-up waits.
        AddressBook.hold();
        AddressBook.add("Alice", null, "+1 650-555-0101");
        AddressBook.add("Bob", null, "+1 650-555-0202");
        AddressBook.add("Carl", null, "+1 650-555-0303");
        app.insertContact(new Contact(ALICE, "Alice"));
        app.insertContact(new Contact(BOB, "Bob"));
        app.insertContact(new Contact(CARL, "Carl"));
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
        // The saved objects are kept before the screen closes, so their exist flags can be read
        // after the check ends.
        ArrayList<Contact> saved = new ArrayList<Contact>(app.contacts);
        list = controller.get().findViewById(R.id.contactList);

        // The check in the background is held at Alice while a search keeps Carl, and the screen closes
        ((EditText) controller.get().findViewById(R.id.search_src_text)).setText("ca");
        // Waits until the look-up is held, then runs the main thread until the search shows one
        // row, so the filter finishes while the check is paused.
        AddressBook.whileHeld(() -> list.getAdapter().getCount() == 1);
        // The activity is torn down while the check is still held; release then lets the check go
        // on.
        controller.pause().stop().destroy();
        AddressBook.release();
        AddressBook.settle();

        // Every saved contact is in the address book, so each must end flagged as existing, though
        // the list was searched and destroyed mid-check.
        for (Contact contact : saved)
            assertTrue(contact.getName(), contact.isExist());
    }

    /**
     * Long-presses a row and touches an entry of the menu that slides up, at its centre, through
     * the window: the view on top takes the touch, and no WhatsApp pick may start.
     */
    void menu(int row, int entry) {
        // Calls the listener directly, with the row's position also passed as its id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(row), row, row);
        AddressBook.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        // Entries as used below: 0 opens the contact, 1 dials, 2 deletes, 3 edits.
        View item = ((ListView) activity.findViewById(R.id.menu_list)).getChildAt(entry);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // The entry's centre in window coordinates; for example, an entry at (0, 800) sized 480 by
        // 96 is touched at (240, 848).
        float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Sending the touch through the decor view lets whichever view is on top at that point
        // take it, as on a device.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AddressBook.settle();
        Intent started = shadowOf(activity).peekNextStartedActivity();
        // peek leaves the intent queued for the caller; a pick here would mean the touch reached
        // the add button under the menu.
        assertFalse(started != null && Intent.ACTION_PICK.equals(started.getAction()));
    }

    @Test
    public void longPressMenuEntersCallsDeletesAndEdits() {
        AddressBook.add("Alice", null, "+1 650-555-0101");
        app.insertContact(new Contact(ALICE, "Alice"));
        app.insertContact(new Contact(BOB, "Bob"));
        app.insertContact(new Contact(CARL, "Carl"));
        start();

        menu(0, 0);
        assertEquals(ContactActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening a contact also records it as the application's selected contact.
        assertEquals("Alice", app.getSelectedContact().getName());

        menu(1, 1);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the stored digits with a leading '+'.
        assertEquals("tel:+" + BOB, dial.getDataString());

        // Edit: a blank name changes nothing, another name moves the row to its sorted place
        menu(0, 3);
        // A name of spaces trims to blank.
        rename("  ");
        assertEquals("Alice", name(0));
        menu(0, 3);
        rename("Zoe");
        // The new name sorts after the other two, so the row moves to index 2, and the database
        // agrees.
        assertEquals("Zoe", name(2));
        assertEquals("Zoe", new DBHelper(app).listContacts(new ArrayList<Contact>()).get(2).getName());

        // Delete: Zoe is in the address book and goes at once; hidden Bob asks first
        menu(2, 2);
        // The renamed row 2 is removed at once, leaving two rows.
        assertEquals(2, list.getAdapter().getCount());
        menu(0, 2);
        // Row 0 is now the contact missing from the address book, so the count holds until the
        // dialog is confirmed.
        assertEquals(2, list.getAdapter().getCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AddressBook.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carl", name(0));
        // The database keeps only the last remaining contact as well.
        assertEquals(1, new DBHelper(app).listContacts(new ArrayList<Contact>()).size());
    }

    void rename(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editBox)).setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AddressBook.settle();
    }

    @Test
    public void hideAllAndRestoreAllEmptyAndRefillTheAddressBook() {
        AddressBook.add("Alice", null, "+1 650-555-0101");
        AddressBook.add("Bob", null, "+1 650-555-0202");
        app.insertContact(new Contact(ALICE, "Alice"));
        app.insertContact(new Contact(BOB, "Bob"));
        start();

        // The menu item carries only a title, so the activity's handling is reached through the
        // title.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem().setTitle("Hide All"));
        AddressBook.settle();
        assertFalse(Helper.isExisting(app, ALICE));
        assertFalse(Helper.isExisting(app, BOB));
        // Once hidden, every row shows existTag; after the restore below it is gone again.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.existTag).getVisibility());

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem().setTitle("Restore All"));
        AddressBook.settle();
        assertTrue(Helper.isExisting(app, ALICE));
        assertTrue(Helper.isExisting(app, BOB));
        assertEquals(View.GONE, row(1).findViewById(R.id.existTag).getVisibility());
    }
}
