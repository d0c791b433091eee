/*
 * Tests ContactActivity as reached from the Contacts tab. setUp puts one contact in both the
 * address book and the app's saved list, starts TabsActivity, taps its first row, and builds
 * ContactActivity from the intent that tap started. The tests check the shown details, the
 * hide/restore button's effect on the address book, the intents the menu items start, and that a
 * back press finishes at once. Each step that starts background work is followed by
 * AddressBook.settle, so assertions see its outcome.
 */
package com.rensara.whatshide;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rensara.whatshide.activities.ContactActivity;
import com.rensara.whatshide.activities.TabsActivity;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.helper.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ContactActivity, opened by a tap on a Contacts tab row: J7, and J12 on its back press. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    static final String ALICE = "16505550101";
    MyApplication app;
    ContactActivity activity;

    @Before
    public void setUp() {
        AddressBook.install();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        AddressBook.add("Alice", null, "+1 650-555-0101");
        // The saved number is bare digits while the address book holds a formatted form; the phone
        // look-up has to match the two.
        app.insertContact(new Contact(ALICE, "alice"));
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        AddressBook.settle();
        ListView list = tabs.findViewById(R.id.contactList);
        // Calls the list's item listener as a tap on row 0 would; it is the only row, since one
        // contact is saved.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        AddressBook.settle();
    }

    @Test
    public void showsTheContactAndItsButtonHidesThenRestores() {
        assertEquals("alice", activity.getSupportActionBar().getTitle());
        assertEquals("A", ((TextView) activity.findViewById(R.id.contactIcon)).getText());
        // The saved digits are shown in international form: 16505550101 becomes "+1 650-555-0101".
        assertEquals("+1 650-555-0101", ((TextView) activity.findViewById(R.id.contactNumber)).getText());
        Button button = activity.findViewById(R.id.delete_restore);
        assertEquals("Hide", button.getText());

        button.performClick();
        AddressBook.settle();
        assertEquals("Restore", button.getText());
        // Once hidden, a look-up of the saved digits finds no address book contact.
        assertFalse(Helper.isExisting(app, ALICE));

        button.performClick();
        AddressBook.settle();
        assertEquals("Hide", button.getText());
        // Restoring writes the contact back, so a look-up of the '+' form finds it again.
        assertTrue(Helper.isExisting(app, "+" + ALICE));
    }

    Intent menu(int id) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // what its own click started.
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuMessagesCallsAndSharesAVCard() throws Exception {
        Intent message = menu(R.id.message);
        assertEquals(Intent.ACTION_VIEW, message.getAction());
        // Message uses sms: with the bare digits, while call below uses tel: with a leading '+'.
        assertEquals("sms:" + ALICE, message.getDataString());
        assertEquals("tel:+" + ALICE, menu(R.id.call).getDataString());

        Intent share = menu(R.id.share_contact);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/x-vcard", share.getType());
        Uri card = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rensara.whatshide.provider", card.getAuthority());
        // The shared Uri is read back through the app's provider authority, as a receiving app
        // would open it.
        InputStream in = app.getContentResolver().openInputStream(card);
        // The "\\A" delimiter makes the Scanner return the whole stream as one token.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // vCard lines end in CRLF, so each check includes it.
        assertTrue(text.contains("FN:alice\r\n"));
        assertTrue(text.contains("TEL;TYPE=HOME,VOICE:+" + ALICE + "\r\n"));
    }

    @Test
    public void backFinishesWithoutWaitingForAnAd() {
        activity.onBackPressed();
        // isFinishing is already true straight after onBackPressed, so the finish waits on no ad.
        assertTrue(activity.isFinishing());
    }
}
