/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), the host's part:
 * tests and the start example register it, the app does not. Raw contacts (each its own contact,
 * unless inserted with the contact_id of another, as the host's aggregation joins them) and their
 * data rows (mimetype, data1, data2) live in an in-memory SQLite database; it answers the calls
 * that Core, Helper and ContactsFragment make: phone look-ups, raw contact and data queries,
 * inserts and deletes.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.HashSet;
import java.util.Set;

public class ContactsProvider extends ContentProvider {

	private static final int RAW_CONTACTS = 1, DATA = 2, PHONE_LOOKUP = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database, so contacts last only as long as this provider
		// object, while the phone's provider keeps them on disk.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id INTEGER, account_type TEXT, account_name TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				return helper.getReadableDatabase().query("raw_contacts", projection, selection,
						selectionArgs, null, null, sortOrder);
			case DATA:
				return helper.getReadableDatabase().query("data", projection, selection,
						selectionArgs, null, null, sortOrder);
			case PHONE_LOOKUP:
				return lookup(uri.getLastPathSegment(), projection);
			default:
				throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	/* One row (display name and contact id) for each contact holding a phone that matches. */
	private Cursor lookup(String number, String[] projection) {
		// With no projection only these two columns are given, and any other requested column is
		// null, while the real phone lookup returns many more.
		if (projection == null)
			projection = new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME};
		MatrixCursor result = new MatrixCursor(projection);
		Cursor phones = helper.getReadableDatabase().rawQuery(
				"SELECT r.contact_id, p.data1, n.data1 FROM data p"
						+ " JOIN raw_contacts r ON p.raw_contact_id = r._id"
						+ " LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = ?"
						+ " WHERE p.mimetype = ?",
				new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE});
		Set<Long> found = new HashSet<Long>();
		try {
			while (phones.moveToNext()) {
				long contactId = phones.getLong(0);
				if (PhoneNumberUtils.compare(number, phones.getString(1)) && found.add(contactId)) {
					MatrixCursor.RowBuilder row = result.newRow();
					for (String column : projection)
						row.add(column.equals(PhoneLookup._ID) ? contactId
								: column.equals(PhoneLookup.DISPLAY_NAME) ? phones.getString(2)
								: null);
				}
			}
		} finally {
			phones.close();
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				long id = db.insert("raw_contacts", RawContacts.ACCOUNT_TYPE, values);
				ContentValues contact = new ContentValues();
				contact.put(RawContacts.CONTACT_ID, values.containsKey(RawContacts.CONTACT_ID)
						? values.getAsLong(RawContacts.CONTACT_ID) : id);
				db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
				return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
			case DATA:
				return ContentUris.withAppendedId(Data.CONTENT_URI, db.insert("data", null, values));
			default:
				throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				// Rows are removed at once with their data rows, while the real provider, for a
				// caller that is not a sync adapter, only marks a raw contact deleted.
				int count = db.delete("raw_contacts", selection, selectionArgs);
				db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
				return count;
			case DATA:
				return db.delete("data", selection, selectionArgs);
			default:
				throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws here, while the real provider accepts updates.
		throw new UnsupportedOperationException("The app updates no contact");
	}

	@Override
	public String getType(Uri uri) {
		// The type is always null here, while the real provider returns MIME types.
		return null;
	}
}
