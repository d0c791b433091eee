/*
 * Keeps the app's in-memory contact and group lists in step with the database behind DBHelper.
 * Contact writes go to the database first and touch the list only when it reports success.
 * Contacts stay sorted by name because each is inserted at a computed position. Group changes are
 * followed by reloading the whole group list from the database, and inserts are capped at 500
 * contacts and 20 groups.
 */
package com.rensara.whatshide.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.rensara.whatshide.dbhelpers.DBHelper;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.entities.Group;
import com.rensara.whatshide.helper.Helper;

import java.io.File;
import java.util.ArrayList;

public class MyApplication extends Application {

	DBHelper mydb;
	public ArrayList<Contact> contacts;
	public ArrayList<Group> groups;
	Contact selectedContact;

	public MyApplication() {
		mydb = new DBHelper(this);
		contacts = new ArrayList<Contact>();
		groups = new ArrayList<Group>();
	}

	/**
	 * Returns the sorted position of the new contact, or -1 when 500 contacts are already loaded
	 * or the database insert returns -1.
	 */
	public int insertContact(Contact contact) {
		if (contacts.size() < 500) {
			if (mydb.insertContact(contact) != -1)
				return addNewContact(contact);
			else
				return -1;
		}
		return -1;
	}

	/**
	 * Returns 1 on success, -1 when the database insert fails and -2 when 20 groups are already
	 * loaded. The name is upper-cased before it is stored.
	 */
	public int insertGroup(Group group) {
		if (groups.size() < 20) {
			group.setName(group.getName().toUpperCase());
			boolean result = mydb.insertGroup(group) != -1;
			if (result) {
				listGroups();
				return 1;
			} else
				return -1;
		} else
			return -2;
	}
	
	public long insertRelations(ArrayList<Contact> contacts, long gid) {
		return mydb.insertRelations(contacts, gid);
	}

	public long deleteRelations(ArrayList<Contact> contacts, long gid) {
		return mydb.deleteRelations(contacts, gid);
	}

	public void listContacts() {
		contacts.clear();
		// The field is reassigned to the returned list, so anything still holding the previous
		// list keeps an emptied list unless DBHelper returns that same object.
		contacts = mydb.listContacts(contacts);
	}

	public void listGroups() {
		groups.clear();
		groups = mydb.listGroups(groups);
	}

	public void setExtraData(ArrayList<Contact> contacts) {
		for (Contact contact : contacts) {
			// A profile photo is attached only when a file named after the contact's number exists
			// in the profile photos folder on external storage; otherwise the contact's image is
			// left as it was.
			File file = new File(Environment.getExternalStorageDirectory(),
					"WhatsApp/Media/WhatsApp Profile Photos/"
							+ contact.getNumber() + ".jpg");
			if (file.getAbsoluteFile().exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(file
						.getAbsolutePath());
				contact.setImage(myBitmap);
			}
			contact.setExist(Helper.isExisting(this.getApplicationContext(),
					contact.getNumber()));
			Log.d("APPDEBUG", "finish 1+");
		}
	}

	/* setting the selected contact in the Application */
	public void setSelectedContact(Contact contact) {
		selectedContact = contact;
	}

	/* retrieve the selected contact from application */
	public Contact getSelectedContact() {
		return selectedContact;
	}

	public void removeContact(Contact contact) {
		if (mydb.deleteContact(contact) > 0)
			contacts.remove(contact);
	}

	public int updateContact(Contact contact) {
		int position;

		long result = mydb.updateContact(contact);
		if (result != -1) {
			// Removed and re-added because the name may have changed, which can move the contact
			// to a new sorted position; that new position is returned.
			contacts.remove(contact);
			position = addNewContact(contact);
		} else
			return -1;
		return position;
	}

	public int addNewContact(Contact contact) {
		int position = 0;
		
		File file = new File(Environment.getExternalStorageDirectory(),
				"WhatsApp/Media/WhatsApp Profile Photos/" + contact.getNumber()
						+ ".jpg");
		if (file.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			contact.setImage(myBitmap);
		}

		// keep the list sorted by name
		for (Contact ct : contacts) {
			// Stops at the first contact whose name sorts after the new one, ignoring case, so
			// equal names go after existing ones. With Ann, Bob, Cara, adding "bob" passes Ann and
			// Bob and stops at Cara, so it is inserted at 2; an empty list gives 0.
			if (contact.getName().compareToIgnoreCase(ct.getName()) < 0)
				break;
			position++;
		}
		contacts.add(position, contact);
		return position;
	}

	public void listContactsInGroup(Group group) {
		mydb.listContactsInGroup(group, contacts);
	}

	/**
	 * Returns false when another group holds the name. Names are upper-cased before storing, as in
	 * insertGroup.
	 */
	public boolean updateGroup(Group group) {
		group.setName(group.getName().toUpperCase());
		boolean result = mydb.updateGroup(group) > 0;
		// Reloads even when the update failed, so the list matches the database either way.
		listGroups();
		return result;
	}

	public void removeGroup(Group group) {
		mydb.deleteGroup(group);
		listGroups();
	}

}
