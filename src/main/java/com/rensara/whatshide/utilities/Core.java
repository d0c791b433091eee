/*
 * Hides a phone number by deleting it from the device contacts provider, and restores one by
 * inserting a new raw contact with a name and mobile number. hideContact looks the number up twice
 * through PhoneLookup, once as given and once in national format. It walks each matched contact's
 * raw contacts and their phone rows, and removes either the single matching row or the whole raw
 * contact. Neither method keeps state between calls. Each reports its outcome as 200 or 500 by
 * asking Helper.isExisting afterwards.
 */
package com.rensara.whatshide.utilities;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.helper.Helper;

import java.util.ArrayList;

public class Core {

	/**
	 * Returns 200 when Helper.isExisting no longer finds contactNumber after the deletions, and
	 * 500 otherwise. Failures during deletion are not thrown to the caller, so this code is the
	 * only signal of success.
	 */
	public int hideContact(Context context, String contactNumber) {
		String mobileNumberNational=Helper.getFormattedNumber(contactNumber,"NATIONAL");
		String mobileNumberGeneral=Helper.getFormattedNumber(contactNumber,"GENERAL");
		String mContactId = null;

		ContentResolver cr = context.getContentResolver();
		Cursor[] cursor_array = new Cursor[2];

		// The filter URI lets the provider match numbers itself, so contacts whose stored
		// formatting differs from the query can still be returned.
		Uri phoneUri0 = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(contactNumber));
		
		cursor_array[0] = 
            cr.query(phoneUri0, 
                     new String[]{
                    		 PhoneLookup.DISPLAY_NAME, 
                    		 PhoneLookup._ID}, 
                    		 null, 
                    		 null, 
                    		 null);
		
		Uri phoneUri1 = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(mobileNumberNational));
		
		cursor_array[1] = 
            cr.query(phoneUri1, 
                     new String[]{
                    		 PhoneLookup.DISPLAY_NAME, 
                    		 PhoneLookup._ID}, 
                    		 null, 
                    		 null, 
                    		 null);
		
		// The merged cursor yields the as-given matches first and then the national-format
		// matches, so a contact found by both queries is visited twice.
		MergeCursor cur = new MergeCursor(cursor_array);

		try {
			if (cur.moveToFirst()) {

				do {

					// On a PhoneLookup row, _ID is the aggregated contact id, which is then used
					// to find its raw contacts.
					mContactId = cur.getString(cur.getColumnIndex(BaseColumns._ID));

					// One aggregated contact can combine several raw contacts, for example from
					// different accounts, and each is checked and trimmed on its own.
					Cursor mRawContactCursor = cr.query(
							RawContacts.CONTENT_URI, null,
							RawContacts.CONTACT_ID + " = ?",
							new String[]{mContactId}, null);
					Log.v("RawContact", "Got RawContact Cursor");

					String mRawContactId = "";
					if (mRawContactCursor.moveToFirst()) {
						do {
							mRawContactId = mRawContactCursor.getString(mRawContactCursor.getColumnIndex(BaseColumns._ID));
							Log.v("HIDE_DEBUG", "RawContact ID: " + mRawContactId);

							// Only phone-type data rows of this raw contact are fetched, so names
							// and other kinds never count as matches here.
							Cursor mDataCursor = cr.query(Data.CONTENT_URI, null,
									Data.RAW_CONTACT_ID + " = ?"
											+ " AND "
											+ Data.MIMETYPE
											+ " = ? ",
											new String[]{
												mRawContactId, Phone.CONTENT_ITEM_TYPE}, null);

							int data_local_count = mDataCursor.getCount();

							// The whole raw contact is deleted only when the matched phone row is the
							// last entry, counting the rows Helper.getExtraDataCount adds.
							data_local_count += Helper.getExtraDataCount(mRawContactId,cr);

							Log.d("HIDE_DEBUG",""+mDataCursor.getCount());


							if (mDataCursor.moveToFirst()) {
								//number
								do {
									
									String phoneNumber = mDataCursor.getString(mDataCursor.getColumnIndex(Phone.NUMBER));
									// Whitespace, '+' and '-' are stripped from both sides, so "+1
									// 555-0100" compares as "15550100"; contactNumber is compared
									// as passed in.
									phoneNumber = phoneNumber.replaceAll("\\s","");
									phoneNumber = phoneNumber.replaceAll("\\+","");
									phoneNumber = phoneNumber.replaceAll("\\-","");
									mobileNumberNational = mobileNumberNational.replaceAll("\\s","");
									mobileNumberNational = mobileNumberNational.replaceAll("\\+","");
									mobileNumberNational = mobileNumberNational.replaceAll("\\-","");
									mobileNumberGeneral = mobileNumberGeneral.replaceAll("\\s","");
									mobileNumberGeneral = mobileNumberGeneral.replaceAll("\\+","");
									mobileNumberGeneral = mobileNumberGeneral.replaceAll("\\-","");
									Log.d("HIDE_DEBUG",phoneNumber);
									
									// A row matches if its stripped number equals the raw input or
									// either formatted form, so "+91 98765-43210" matches an input
									// of "919876543210".
									if (phoneNumber.equals(contactNumber)
											|| phoneNumber.equals(mobileNumberNational)
											|| phoneNumber.equals(mobileNumberGeneral)) {
										
										//last number entry of the raw contact, delete the whole raw contact
										if (data_local_count==1) {
											// Only the current raw contact goes; others joined under
											// mContactId keep their data.
											cr.delete(RawContacts.CONTENT_URI, BaseColumns._ID+"=?", new String[]{mRawContactId});
											Log.d("HIDE_DEBUG","deleted whole contact");
										}
										else {
											// Removes just this phone row: the selection pins raw
											// contact id, row id and mimetype together.
											String mDataId = mDataCursor.getString(mDataCursor.getColumnIndex(BaseColumns._ID));
											ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

											ops.add(ContentProviderOperation.
													newDelete(Data.CONTENT_URI)
													.withSelection(Data.RAW_CONTACT_ID+"=? AND "
															+BaseColumns._ID+"=? AND "
															+Data.MIMETYPE+"=? ",
															new String[]{""+mRawContactId,mDataId,Phone.CONTENT_ITEM_TYPE})
															.build());
											
											cr.applyBatch(ContactsContract.AUTHORITY, ops);
											Log.d("HIDE_DEBUG"," Contact deleted "+contactNumber);
										}
										// Counting down lets a later match in the same raw contact
										// remove the whole raw contact. With a count of 2 and two
										// matching rows, the first is deleted as a row and the
										// count drops to 1, so the second deletes the raw contact.
										data_local_count--;
									}

								} while (mDataCursor.moveToNext());
							}
							mDataCursor.close();
						} while (mRawContactCursor.moveToNext());
					}
					mRawContactCursor.close();
				} while (cur.moveToNext());
			}

		}
		catch(Exception ex){
			// Any exception ends the whole walk at that point, and contacts not yet visited stay
			// untouched. The finally block still closes the merged cursor.
			System.out.println(ex);
		}
		finally{
			cur.close();
		}

		int response;
		boolean existing=Helper.isExisting(context, contactNumber);
		if(existing)
			response = 500;
		else
			response = 200;

		return response;
	}
	/**
	 * Returns 200 when Helper.isExisting finds the number after the insert, and 500 otherwise,
	 * which is the reverse of hideContact's codes.
	 */
	public int restoreContact(Context context,Contact contact) {
		String name=contact.getName();
		// The stored number is given a leading "+", so "15550100" is inserted as "+15550100" and
		// checked in that form.
		String number="+"+contact.getNumber();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// With a null account type and name, the raw contact is created as a local device contact.
		// Its position 0 in ops is what the back references below point to.
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// Without a name, no name row is written and the contact shows only its number.
		if(name!=null){
			//------------------------------------------------------ Names
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,name).build());
		}

		//------------------------------------------------------ Mobile Number                     
		if(number!=null){
			// The number is always saved with the mobile type, whatever type it had before it was
			// hidden.
			ops.add(
					ContentProviderOperation.newInsert(
							ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
											.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.TYPE,
													ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
													.build());
		}

		// Asking the Contact provider to create a new contact                 
		try {
				// A failed batch is only printed, so the existence check below decides the result.
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);	
		} catch (Exception e) {
			e.printStackTrace();

		}

		int response;
		boolean existing=Helper.isExisting(context, number);
		if(existing)
			response = 200;
		else
			response = 500;
		return response;	
	}	
}
