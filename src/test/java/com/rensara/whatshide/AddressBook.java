package com.rensara.whatshide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import host.ContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the host's address book (the contacts stand-in) and waiting for the app's work. */
public class AddressBook {

    /** Registers the stand-in and runs the app's AsyncTasks in place, so each ends before it returns. */
    public static void install() {
        // The app and the stand-in keep their databases open; no leak reports in the output
        CloseGuard.setEnabled(false);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Puts a contact with a name, its phone numbers and, where given, an email in the address book,
     * and returns its id (the stand-in gives a new contact the id of its raw contact).
     */
    public static String add(String name, String email, String... phones) {
        return addTo(null, name, email, phones);
    }

    /** As add, but when contactId is given, as a raw contact that the host has joined to that contact. */
    public static String addTo(String contactId, String name, String email, String... phones) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues contact = new ContentValues();
        if (contactId != null)
            contact.put(RawContacts.CONTACT_ID, contactId);
        Uri raw = context.getContentResolver().insert(RawContacts.CONTENT_URI, contact);
        String id = raw.getLastPathSegment();
        row(context, id, StructuredName.CONTENT_ITEM_TYPE, name);
        for (String phone : phones)
            row(context, id, Phone.CONTENT_ITEM_TYPE, phone);
        if (email != null)
            row(context, id, Email.CONTENT_ITEM_TYPE, email);
        return id;
    }

    private static void row(Context context, String rawId, String mimetype, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, value);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    static CountDownLatch held, released;

    /** The stand-in, but the first phone look-up made off the main thread waits for release. */
    public static class Holding extends ContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            if (Looper.myLooper() == null && uri.getPath().startsWith("/phone_lookup")
                    && held.getCount() > 0) {
                held.countDown();
                try {
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /** Registers an empty Holding in place of the stand-in. */
    public static void hold() {
        held = new CountDownLatch(1);
        released = new CountDownLatch(1);
        Robolectric.setupContentProvider(Holding.class, ContactsContract.AUTHORITY);
    }

    /** Waits until a look-up is held, then runs what is posted to the main thread until the condition holds. */
    public static void whileHeld(BooleanSupplier condition) throws InterruptedException {
        held.await(10, TimeUnit.SECONDS);
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void release() {
        released.countDown();
    }

    /** Waits for the app's own background threads, then runs what they posted to the main thread. */
    public static void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.rensara.whatshide")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Settles until the condition holds, for work on threads that are not the app's (a Filter's). */
    public static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        settle();
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
    }
}
