/*
 * Shows, in a multiple-choice list, the saved contacts not yet in the group passed as the "GROUP"
 * extra. The add-checked menu item links the checked ones to that group and closes the screen. The
 * list is a copy of the application's contacts, so removing members leaves the shared list
 * untouched. The checked positions read on add index that same copy.
 */
package com.rensara.whatshide.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.rensara.whatshide.R;
import com.rensara.whatshide.adapters.ContactListAdapter;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.entities.Group;

import java.util.ArrayList;

/**
 * Lists the saved contacts that are not yet members of the group; the checked ones are added to it.
 */
public class ChooseContactsActivity extends AppCompatActivity {

    ListView contactsListView;
    ArrayList<Contact> contacts;
    Group group;
    MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactsListView = new ListView(this);
        setContentView(contactsListView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extra must be present and be a Group; without it this line or the title below fails.
        group = (Group) getIntent().getExtras().get("GROUP");
        getSupportActionBar().setTitle("Add to " + group.getName());
        myApplication = (MyApplication) getApplication();

        // Contacts are equal by number, so this drops the members whatever object holds them.
        contacts = new ArrayList<Contact>(myApplication.contacts);
        contacts.removeAll(group.getMembers());
        contactsListView.setAdapter(new ContactListAdapter(this, contacts, contactsListView));
        // Multiple choice makes the list record a checked flag for each row position, which the
        // add item reads.
        contactsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_checked:
                ArrayList<Contact> checked = new ArrayList<Contact>();
                SparseBooleanArray positions = contactsListView.getCheckedItemPositions();
                // Indexes follow the copy's order. A position never touched reads false, the
                // SparseBooleanArray default. For example, with three candidates and rows 0 and 2
                // checked, checked gets the first and third contacts.
                for (int i = 0; i < contacts.size(); i++) {
                    if (positions.get(i))
                        checked.add(contacts.get(i));
                }
                // GroupActivity reloads the members when it resumes.
                myApplication.insertRelations(checked, group.getId());
                // Closes this screen once the links are written, returning to the group screen
                // that started it.
                finish();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
