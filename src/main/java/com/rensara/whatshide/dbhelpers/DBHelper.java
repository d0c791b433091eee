/*
 * Stores contacts, named groups and the links between them in one SQLite database, with insert,
 * list, update and delete calls for each table. Each method gets the writable database itself, and
 * the three listing methods close it when they finish. Group members are read in two steps:
 * listContacts fills a contact list, then listContactsInGroup matches relation rows against that
 * list. Deleting a contact or a group removes its links through cascading foreign keys, which
 * SQLite enforces only after onOpen turns them on.
 */
package com.rensara.whatshide.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.entities.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TABLE_CONTACTS = "contacts";
    public static final String CONTACTS_FIELD_NUMBER = "number";
    public static final String CONTACTS_FIELD_NAME = "name";

    public static final String DATABASE_NAME = "cmfw";

    public static final String TABLE_GROUPS = "groups";
    public static final String GROUPS_FIELD_ID = "id";
    public static final String GROUPS_FIELD_NAME = "name";

    public static final String TABLE_RELATION = "relation";
    public static final String RELATION_FIELD_CID = "cid";
    public static final String RELATION_FIELD_GID = "gid";

    /**
     * Contacts are keyed by their number string, so inserting a number that already exists fails
     * instead of adding a second row.
     */
    private final String CREATE_TABLE_CONTACTS = "CREATE TABLE " + TABLE_CONTACTS + "(" +
            CONTACTS_FIELD_NUMBER + " VARCHAR2(100) PRIMARY KEY" + ", " +
            CONTACTS_FIELD_NAME + " VARCHAR2(100) " + " )";

    /**
     * Group names are UNIQUE, so insertGroup with a name already in use adds no row.
     */
    private final String CREATE_TABLE_GROUPS = "CREATE TABLE " + TABLE_GROUPS + "(" +
            GROUPS_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            GROUPS_FIELD_NAME + " VARCHAR2(20) UNIQUE)";

    /**
     * The composite key allows each contact at most once per group, and both foreign keys cascade,
     * so deleting a contact or group also deletes its relation rows.
     */
    private final String CREATE_TABLE_RELATION = "CREATE TABLE " + TABLE_RELATION + "(" +
            RELATION_FIELD_CID + " VARCHAR2(100), " +
            RELATION_FIELD_GID + " INTEGER , " +
            "PRIMARY KEY(" + RELATION_FIELD_CID + "," + RELATION_FIELD_GID + ")," +
            "FOREIGN KEY(" + RELATION_FIELD_CID + ") REFERENCES " + TABLE_CONTACTS +
            "(" + CONTACTS_FIELD_NUMBER + ") ON DELETE CASCADE " +
            "FOREIGN KEY(" + RELATION_FIELD_GID + ") REFERENCES " + TABLE_GROUPS +
            "(" + GROUPS_FIELD_ID + ") ON DELETE CASCADE )";

    public DBHelper(Context context) {
        // Fresh installs create all three tables in onCreate, while a database at version 1
        // reaches version 2 through onUpgrade.
        super(context, DATABASE_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("TAG", "Table created");
        db.execSQL(CREATE_TABLE_CONTACTS);
        db.execSQL(CREATE_TABLE_GROUPS);
        db.execSQL(CREATE_TABLE_RELATION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys = ON");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moving to version 2 only adds the groups and relation tables, so the existing contacts
        // table and its rows stay as they are.
        switch (newVersion){
            case 2:
                db.execSQL(CREATE_TABLE_GROUPS);
                db.execSQL(CREATE_TABLE_RELATION);
                break;
        }
    }

    public long insertContact(Contact contact){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CONTACTS_FIELD_NUMBER, contact.getNumber());
        values.put(CONTACTS_FIELD_NAME, contact.getName());

        // Returns the new row id, or -1 when the insert fails, for example on a duplicate number.
        return db.insert(TABLE_CONTACTS, null, values);
    }

    /**
     * Appends rows to the caller's list without clearing it, so calling this twice with the same
     * list gives each contact twice.
     */
    public ArrayList<Contact> listContacts(ArrayList<Contact> contactArrayList){

        // Sorting on upper(name) ignores case, so "alice" comes before "Bob" and not after it.
        String selectQuery = "SELECT * from " + TABLE_CONTACTS + " ORDER BY upper(" +
                CONTACTS_FIELD_NAME + ") ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    Contact contact = new Contact(
                            cursor.getString(cursor.getColumnIndex(CONTACTS_FIELD_NUMBER)),
                            cursor.getString(cursor.getColumnIndex(CONTACTS_FIELD_NAME)));

                    contactArrayList.add(contact);
                } while (cursor.moveToNext());


                Log.i("JANE", contactArrayList.size() + " Contacts retrieved");
            }
        }
        finally {
            cursor.close();
        }

        db.close();

        return contactArrayList;
    }

    public long deleteContact(Contact contact){

        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the number of rows deleted, which is 0 for an unknown number; the contact's
        // relation rows are removed by cascade.
        return db.delete(TABLE_CONTACTS, CONTACTS_FIELD_NUMBER + " = ?",
                new String[]{String.valueOf(contact.getNumber())});
    }

    public long updateContact(Contact contact){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // Only the name changes, because the number is the key used to find the row.
        cv.put(CONTACTS_FIELD_NAME, contact.getName());

        return db.update(TABLE_CONTACTS, cv, CONTACTS_FIELD_NUMBER + " = ?",
                new String[]{String.valueOf(contact.getNumber())});
    }

    public long insertGroup(Group group){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(GROUPS_FIELD_NAME, group.getName());

        return db.insert(TABLE_GROUPS, null, values);
    }

    public ArrayList<Group> listGroups(ArrayList<Group> groupArrayList){

        // The LEFT JOIN keeps groups that have no links, and count(cid) skips the NULL cid that
        // such a group gets, so an empty group reports 0 members, not 1.
        String selectQuery = "SELECT " + GROUPS_FIELD_ID + "," + GROUPS_FIELD_NAME + "," +
                "count(" + RELATION_FIELD_CID + ") AS count FROM " + TABLE_GROUPS +
                " LEFT JOIN " + TABLE_RELATION + " ON " + GROUPS_FIELD_ID + " = " +
                RELATION_FIELD_GID + " GROUP BY " + GROUPS_FIELD_ID + " ORDER BY upper(" +
                GROUPS_FIELD_NAME + ")";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    Group group = new Group(
                            cursor.getInt(cursor.getColumnIndex(GROUPS_FIELD_ID)),
                            cursor.getString(cursor.getColumnIndex(GROUPS_FIELD_NAME))
                    );
                    group.setMembersCount(cursor.getInt(cursor.getColumnIndex("count")));
                    groupArrayList.add(group);
                    Log.d("JANE", group.toString());
                } while (cursor.moveToNext());


                Log.i("JANE", groupArrayList.size() + " Groups retrieved");
            }
        }
        finally {
            cursor.close();
        }

        db.close();

        return groupArrayList;
    }

    public long deleteGroup(Group group){

        SQLiteDatabase db = this.getWritableDatabase();

        // Relation rows for this group are removed by cascade; the return value is the number of
        // group rows deleted.
        return db.delete(TABLE_GROUPS, GROUPS_FIELD_ID + " = " + group.getId(), null);
    }

    public long updateGroup(Group group){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(GROUPS_FIELD_NAME, group.getName());

        // Group names are UNIQUE, so a name that another group holds changes no row and 0 is
        // returned.
        return db.updateWithOnConflict(TABLE_GROUPS, cv, GROUPS_FIELD_ID + " = " + group.getId(), null,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Rebuilds the group's member list from its relation rows, taking each Contact object from
     * contacts. Every number linked to the group must be in contacts, because indexOf would
     * otherwise return -1 and get(-1) would throw.
     */
    public void listContactsInGroup(Group group, ArrayList<Contact> contacts)
    {

        String selectQuery = "SELECT * " +
                " FROM " + TABLE_RELATION +
                " WHERE " + RELATION_FIELD_GID + " = " + group.getId();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<Contact> members = group.getMembers();
        // The group's own list is cleared and refilled in place, so old members do not remain.
        members.clear();

        try {
            if (cursor.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    // This probe Contact has only its number set, so indexOf finds the full
                    // contact only through Contact's equality check.
                    contact.setNumber(cursor.getString(cursor.getColumnIndex(RELATION_FIELD_CID)));
                    members.add(contacts.get(contacts.indexOf(contact)));

                } while (cursor.moveToNext());
            }

        }
        finally {
            cursor.close();
        }

        // Members are sorted by name ignoring case, like listContacts orders rows by upper(name).
        Collections.sort(members, new Comparator<Contact>() {

            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        group.setMembers(members);

        db.close();
    }

    public long insertRelations(ArrayList<Contact> contactArrayList,long groupID){
        SQLiteDatabase db = this.getWritableDatabase();

        // One ContentValues is reused, and each loop pass overwrites both keys, so each insert
        // uses only the current contact.
        ContentValues values = new ContentValues();

        for(Contact contact : contactArrayList)
        {
            values.put(RELATION_FIELD_CID, contact.getNumber());
            values.put(RELATION_FIELD_GID, groupID);

            // An insert that breaks the composite key, such as a contact already in this group,
            // fails without stopping the loop.
            db.insert(TABLE_RELATION, null, values);
        }

        // Returns 1 whatever the individual inserts returned.
        return 1;
    }

    public long deleteRelation(Contact contact,long gid){
        SQLiteDatabase db = this.getWritableDatabase();

        // The group id is written into the WHERE clause, while the contact number is bound to the
        // placeholder.
        return db.delete(TABLE_RELATION, RELATION_FIELD_GID +
                " = " + gid + " AND " + RELATION_FIELD_CID + " = ?",
                new String[]{String.valueOf(contact.getNumber())});
    }

    /**
     * Deletes the links between this group and all of the given contacts in one statement, and
     * returns how many rows were removed.
     */
    public long deleteRelations(ArrayList<Contact> contactArrayList,long gid){
        SQLiteDatabase db = this.getWritableDatabase();

        // One placeholder per contact number, bound through numbers
        String listOfNums = "";
        String[] numbers = new String[contactArrayList.size()];
        for(int i = 0; i < contactArrayList.size(); i ++)
        {
            Contact contact = contactArrayList.get(i);
            numbers[i] = String.valueOf(contact.getNumber());
            // Every placeholder except the last gets a comma after it, so three contacts give "?,
            // ?, ?", which lines up with the three bound numbers.
            if(i < contactArrayList.size() - 1)
                listOfNums += "?, ";
            else
                listOfNums += "?";
        }

        return db.delete(TABLE_RELATION, RELATION_FIELD_GID +
                " = " + gid + " AND " + RELATION_FIELD_CID + " IN (" + listOfNums + ")", numbers);
    }
}
