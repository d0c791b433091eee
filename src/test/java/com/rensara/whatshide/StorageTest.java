/*
 * Exercises MyApplication's contact and group lists and the DBHelper database behind them, with no
 * UI. Robolectric gives each test a fresh application and database, so setUp only fetches the app.
 * insertContact and insertGroup answer 1 for a new row and -1 for a duplicate, and insertGroup
 * answers -2 past twenty groups. The last test writes a version-1 database file by hand, so
 * opening DBHelper must upgrade it.
 */
package com.rensara.whatshide;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.dbhelpers.DBHelper;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.entities.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** MyApplication's lists and DBHelper's database rules (J11). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void contactsStaySortedAndANumberIsSavedOnce() {
        // Names keep their case but are listed without regard to it: Alice, bob, carl, whatever
        // order they were added in.
        app.insertContact(new Contact("1", "carl"));
        app.insertContact(new Contact("2", "Alice"));
        assertEquals(1, app.insertContact(new Contact("3", "bob")));
        // Number 2 is already saved, so this save gets -1 and the listed name stays Alice.
        assertEquals(-1, app.insertContact(new Contact("2", "Another")));
        app.listContacts();
        assertEquals(Arrays.asList("Alice", "bob", "carl"),
                Arrays.asList(app.contacts.get(0).getName(), app.contacts.get(1).getName(), app.contacts.get(2).getName()));
    }

    @Test
    public void groupNamesAreUpperCasedUniqueAndAtMostTwenty() {
        // The duplicate check ignores case, and once friends and g2 to g20 make twenty groups, the
        // twenty-first gets -2.
        assertEquals(1, app.insertGroup(new Group(0, "friends")));
        assertEquals("FRIENDS", app.groups.get(0).getName());
        assertEquals(-1, app.insertGroup(new Group(0, "Friends")));
        for (int i = 2; i <= 20; i++)
            assertEquals(1, app.insertGroup(new Group(0, "g" + i)));
        assertEquals(-2, app.insertGroup(new Group(0, "g21")));
    }

    @Test
    public void deletingAContactOrAGroupRemovesItsLinks() {
        app.insertContact(new Contact("1", "Alice"));
        app.insertContact(new Contact("2", "Bob"));
        app.insertGroup(new Group(0, "a"));
        app.insertGroup(new Group(0, "b"));
        app.insertRelations(new ArrayList<>(app.contacts), app.groups.get(0).getId());
        // Both contacts join both groups, which makes four relation rows; removing Alice and group
        // a must leave one row, Bob in b.
        app.insertRelations(new ArrayList<>(app.contacts), app.groups.get(1).getId());

        app.removeContact(app.contacts.get(0));
        app.removeGroup(app.groups.get(0));
        app.listGroups();

        assertEquals(1, app.groups.size());
        assertEquals(1, app.groups.get(0).getMembersCount());
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, DBHelper.TABLE_RELATION));
    }

    @Test
    public void versionOneDatabaseUpgradesKeepingItsContacts() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DBHelper.DATABASE_NAME), null);
        // The old schema has only a contacts table, with no group or relation tables, and is
        // marked version 1.
        old.execSQL("CREATE TABLE contacts(number VARCHAR2(100) PRIMARY KEY, name VARCHAR2(100))");
        ContentValues values = new ContentValues();
        values.put("number", "1");
        values.put("name", "Alice");
        old.insert("contacts", null, values);
        old.setVersion(1);
        old.close();

        // Opening the helper upgrades the file: Alice survives, and group 1 can be made and given
        // her as its one member.
        DBHelper helper = new DBHelper(app);
        ArrayList<Contact> contacts = helper.listContacts(new ArrayList<Contact>());
        assertEquals("Alice", contacts.get(0).getName());
        Group group = new Group(0, "A");
        assertEquals(1, helper.insertGroup(group));
        helper.insertRelations(contacts, 1);
        helper.listContactsInGroup(new Group(1, "A"), contacts);
        assertEquals(1, helper.listGroups(new ArrayList<Group>()).get(0).getMembersCount());
    }
}
