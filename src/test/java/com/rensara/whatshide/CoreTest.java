/*
 * Runs Core's hideContact and restoreContact against the address book that AddressBook installs
 * before each test, and checks Helper's number formats. Contacts are added in written formats such
 * as "(650) 555-0101", but Core and isExisting are given the bare digit string. Counting every
 * Data row afterwards shows whether a hide removed a whole contact or only one of its rows.
 */
package com.rensara.whatshide;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Data;

import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.helper.Helper;
import com.rensara.whatshide.utilities.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Core's hide and restore against the address book, and Helper's number formats. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Alice's number as country code plus digits, the form Core receives; matching it to "+1
     * 650-555-0101" must ignore formatting.
     */
    static final String ALICE = "16505550101";
    Context context;

    @Before
    public void setUp() {
        AddressBook.install();
        context = RuntimeEnvironment.getApplication();
    }

    int dataRows() {
        // Null projection and selection count every data row of every mimetype, so names, emails
        // and phones all add to the figure.
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void hidingTheOnlyNumberDeletesTheWholeContact() {
        AddressBook.add("Alice", null, "+1 650-555-0101");
        // Core reports success as 200 in every test here.
        assertEquals(200, new Core().hideContact(context, ALICE));
        assertFalse(Helper.isExisting(context, ALICE));
        // Zero rows left means the name row went too, so the whole raw contact was deleted and not
        // just its phone row.
        assertEquals(0, dataRows());
    }

    @Test
    public void hidingOneOfSeveralEntriesDeletesOnlyThatPhoneRowOrRawContact() {
        // Alice has two numbers on one raw contact, Bob a number and an email, and Carl two raw
        // contacts joined by addTo, each with one number.
        AddressBook.add("Alice", null, "(650) 555-0101", "+1 650-555-0999");
        AddressBook.add("Bob", "bob@example.com", "+1 650-555-0202");
        String carl = AddressBook.add("Carl", null, "+1 650-555-0303");
        AddressBook.addTo(carl, "Carl", null, "+1 650-555-0404");

        assertEquals(200, new Core().hideContact(context, ALICE));
        assertTrue(Helper.isExisting(context, "16505550999"));
        assertEquals(200, new Core().hideContact(context, "16505550202"));
        assertEquals(200, new Core().hideContact(context, "16505550303"));
        assertTrue(Helper.isExisting(context, "16505550404"));
        // Alice keeps her name and other number, Bob his name and email, Carl his other raw contact
        assertEquals(6, dataRows());
    }

    @Test
    public void restorePutsTheContactBack() {
        // Once restored, the contact is found under "+" and the digits, and hiding it again also
        // succeeds.
        assertEquals(200, new Core().restoreContact(context, new Contact(ALICE, "Alice")));
        assertTrue(Helper.isExisting(context, "+" + ALICE));
        assertEquals(200, new Core().hideContact(context, ALICE));
    }

    @Test
    public void numbersAreFormattedOrGivenBack() {
        // One UK number in three formats: INTERNATIONAL keeps the country code, NATIONAL adds the
        // leading 0, and GENERAL gives the national digits alone. Text that is not a number comes
        // back unchanged.
        assertEquals("+44 20 7946 0958", Helper.getFormattedNumber("442079460958", "INTERNATIONAL"));
        assertEquals("020 7946 0958", Helper.getFormattedNumber("442079460958", "NATIONAL"));
        assertEquals("2079460958", Helper.getFormattedNumber("442079460958", "GENERAL"));
        assertEquals("not a number", Helper.getFormattedNumber("not a number", "NATIONAL"));
    }
}
