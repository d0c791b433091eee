/*
 * Drives the app end to end under Robolectric: it loads two contacts into the registered address
 * book, starts the tabs screen, presses add, answers the pick with a WhatsApp-style address, and
 * prints the toast and both tabs' rows. AddressBook.install must run first, since it registers the
 * provider and makes AsyncTasks run in place. Each settle waits for the app's background threads
 * and runs what they posted, so every print sees finished work.
 */
package com.rensara.whatshide;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensara.whatshide.activities.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a user would. The example plays the host: it registers the
 * contacts stand-in with two contacts, and answers the add button's pick as WhatsApp would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AddressBook.install();
        // The second argument is the email, left null so each contact has only a name row and a
        // phone row.
        AddressBook.add("Alice Moreau", null, "+33 6 12 34 56 78");
        AddressBook.add("Bob Stone", null, "+1 650-555-0202");

        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        // Lets the work started by setup finish before the click, so the add is handled against a
        // loaded list.
        AddressBook.settle();
        activity.findViewById(R.id.add).performClick();
        // The add click starts an activity for a result, and this same intent is answered below so
        // the result reaches that request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Asked WhatsApp (" + pick.getPackage() + ") to pick a contact");
        // The digits before "@s.whatsapp.net" are the first contact's number without '+' and
        // spaces.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("contact", "33612345678@s.whatsapp.net"));
        AddressBook.settle();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("Contacts tab:");
        ListView contacts = activity.findViewById(R.id.contactList);
        // getChildCount counts only rows laid out as views, not every adapter item.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            View row = contacts.getChildAt(i);
            // As the tests show, existTag is visible when the saved number has no match in the
            // address book, so those rows end in " | hidden".
            System.out.println("  " + text(row, R.id.contactLetter) + " | " + text(row, R.id.contactName)
                    + " | " + text(row, R.id.contactNumber)
                    + (row.findViewById(R.id.existTag).getVisibility() == View.VISIBLE ? " | hidden" : ""));
        }
        System.out.println("Groups tab:");
        ListView groups = activity.findViewById(R.id.groupList);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            System.out.println("  " + text(row, R.id.groupName) + " | " + text(row, R.id.memberCount));
        }
        // With no groups, the empty view is found through the list's parent.
        if (groups.getCount() == 0)
            System.out.println("  " + text((View) groups.getParent(), R.id.empty));
    }

    /**
     * The id must name a TextView under parent, or the cast fails.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
