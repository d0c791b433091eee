package com.rensara.whatshide.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Number formatting and address book look-ups shared by the screens and Core.
 */
public class Helper {

	/**
	 * Formats a stored number (digits with country code, no '+'). "INTERNATIONAL" and "NATIONAL"
	 * are libphonenumber's formats, "GENERAL" is the national significant number. A number that
	 * does not parse comes back as given.
	 */
	public static String getFormattedNumber(String number, String format) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			PhoneNumber phoneNumber = util.parse("+" + number, null);
			if (format.equals("GENERAL"))
				return util.getNationalSignificantNumber(phoneNumber);
			return util.format(phoneNumber, PhoneNumberFormat.valueOf(format));
		} catch (NumberParseException e) {
			return number;
		}
	}

	/* true when the address book has a contact with this number */
	public static boolean isExisting(Context context, String number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{PhoneLookup._ID}, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Counts the raw contact's data rows that are neither a phone number nor its name, such as an
	 * email or an address.
	 */
	public static int getExtraDataCount(String rawContactId, ContentResolver cr) {
		Cursor cursor = cr.query(Data.CONTENT_URI, new String[]{Data._ID},
				Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " NOT IN (?, ?)",
				new String[]{rawContactId, Phone.CONTENT_ITEM_TYPE,
						StructuredName.CONTENT_ITEM_TYPE}, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	public static void requestNewInterstitial(InterstitialAd interstitialAd) {
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}
}
