/*
 * Lists the members of a group passed in the launch intent and offers bulk hide or restore of all
 * members, multi-select removal from the group, and a menu entry for adding members.
 * MyApplication.listContactsInGroup fills the group's member list, which ContactListAdapter shows;
 * onResume refills it so changes made on other screens appear. Tapping a row stores that contact
 * in MyApplication and opens ContactActivity. HideAllContacts and RestoreAllContacts walk the
 * members in the background, call Core for each one that needs it, update its exist flag and
 * advance a cancellable progress dialog. Ads load as on the contact screen.
 */
package com.rensara.whatshide.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rensara.whatshide.R;
import com.rensara.whatshide.adapters.ContactListAdapter;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.entities.Group;
import com.rensara.whatshide.helper.Helper;
import com.rensara.whatshide.utilities.Core;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupActivity extends AppCompatActivity {

    ListView contactsListView;
    /**
     * contactsToDelete holds the contacts checked during multi-select mode; it is cleared after
     * each removal.
     */
    ArrayList<Contact> contacts, contactsToDelete;
    ContactListAdapter contactsListAdapter;
    Group group;
    Button hide, restore;
    InterstitialAd mInterstitialAd;

    MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hide = (Button) findViewById(R.id.hide_all);
        restore = (Button) findViewById(R.id.restore_all);
        contactsToDelete = new ArrayList<>();
        // The activity must be started with a "GROUP" extra; without extras this line fails.
        group = (Group) getIntent().getExtras().get("GROUP");
        getSupportActionBar().setTitle(group.getName());
        myApplication = (MyApplication) getApplication();
        // Members are loaded into the group before getMembers is read on the next lines.
        myApplication.listContactsInGroup(group);
        contactsListView = (ListView) findViewById(R.id.contactList);
        contacts = group.getMembers();
        contactsListAdapter = new ContactListAdapter(this, contacts, contactsListView);
        contactsListView.setAdapter(contactsListAdapter);
        contactsListView.setEmptyView(findViewById(R.id.empty));
        // In modal multi-choice mode a long press starts an action mode driven by the listener set
        // below.
        contactsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HideAllContacts().execute();
            }
        });

        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RestoreAllContacts().execute();
            }
        });

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent toContactActivity = new Intent(getBaseContext(), ContactActivity.class);
                // The contact must be stored before starting ContactActivity, because that screen
                // reads it in onCreate.
                myApplication.setSelectedContact(contacts.get(position));
                startActivity(toContactActivity);
            }
        });

        contactsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                final int checkedCount = contactsListView.getCheckedItemCount();
                // The title shows the live count, e.g. three checked rows give "3 Selected".
                actionMode.setTitle(checkedCount + " Selected");
                if (checked)
                    contactsToDelete.add(contacts.get(position));
                else
                    contactsToDelete.remove(contacts.get(position));
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.menu_group_delete, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the action menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.remove_participant:
                        // After unlinking the checked contacts from this group, onResume is called
                        // directly to reload members and refresh the list, then the selection is
                        // cleared and the action mode closed.
                        myApplication.deleteRelations(contactsToDelete, group.getId());
                        onResume();
                        contactsToDelete.clear();
                        actionMode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        Helper.requestNewInterstitial(mInterstitialAd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.add_participant:
                // If the group already has as many members as there are contacts in total, e.g. 12
                // of 12, nothing is left to add, so the chooser is not opened.
                if (group.getMembers().size() == myApplication.contacts.size()) {
                    Toast.makeText(this, "No contacts left to add", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent toChooseContact = new Intent(this, ChooseContactsActivity.class);
                toChooseContact.putExtra("GROUP", group);
                startActivity(toChooseContact);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        // Every case falls through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads members each time the screen returns, e.g. after contacts were added in the
        // chooser.
        myApplication.listContactsInGroup(group);
        contacts = group.getMembers();
        contactsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Hides every member currently present. The dialog's maximum is the member count and every
     * loop step adds one, including members skipped because they are already hidden, so the bar is
     * full when the loop ends.
     */
    class HideAllContacts extends AsyncTask<String, Integer, Integer> {

        ProgressDialog progressBarDialog;
        private AsyncTask<String, Integer, Integer> updateTask = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The task keeps a reference to itself so the dialog's Cancel button can cancel it.
            updateTask = this;
            progressBarDialog = new ProgressDialog(GroupActivity.this);
            progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBarDialog.setCancelable(false);
            progressBarDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // cancel sets isCancelled, checked at the top of each step, so the contact in
                    // progress finishes first; after cancellation AsyncTask calls onCancelled
                    // instead of onPostExecute, which is why the button dismisses the dialog
                    // itself.
                    updateTask.cancel(true);
                }
            });
            progressBarDialog.setProgress(0);
            progressBarDialog.setMax(contacts.size());
            progressBarDialog.setTitle("Hiding Contacts in " + group.getName());
            progressBarDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The loop works on an array copy of the member list taken when it starts.
            Contact[] contactsArray = new Contact[contacts.size()];
            contactsArray = contacts.toArray(contactsArray);

            for (int i = 0; i < contactsArray.length; i++) {

                if (isCancelled()) {
                    break;
                }

                final Contact contact = contactsArray[i];
                if (contact.isExist()) {

                    int result = new Core().hideContact(getBaseContext(), contact.getNumber());

                    // The exist flag changes only on a 200 result; the list is refreshed on the UI
                    // thread either way.
                    if (result == 200) {
                        contact.setExist(false);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactsListAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // No values are sent; onProgressUpdate ignores them and adds one step.
                publishProgress();
            }
            return 200;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBarDialog.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            progressBarDialog.dismiss();
        }
    }

    /**
     * Restores every member marked absent, with the same cancel and progress handling as
     * HideAllContacts.
     */
    class RestoreAllContacts extends AsyncTask<String, Integer, Integer> {

        ProgressDialog progressBarDialog;
        private AsyncTask<String, Integer, Integer> updateTask = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateTask = this;
            progressBarDialog = new ProgressDialog(GroupActivity.this);
            progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBarDialog.setCancelable(false);
            progressBarDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    updateTask.cancel(true);
                }
            });
            progressBarDialog.setProgress(0);
            progressBarDialog.setMax(contacts.size());
            progressBarDialog.setTitle("Restoring Contacts in " + group.getName());
            progressBarDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBarDialog.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            progressBarDialog.dismiss();

        }

        @Override
        protected Integer doInBackground(String... params) {

            // Unlike the hide task, this walks the member list itself through an iterator rather
            // than an array copy.
            Iterator<Contact> iterator = contacts.iterator();

            while (iterator.hasNext()) {
                if (isCancelled()) {
                    break;
                }
                final Contact contact = iterator.next();
                if (!contact.isExist()) {
                    int result = new Core().restoreContact(getBaseContext(), contact);

                    // Only a 200 result marks the contact present again; a failed restore leaves
                    // it absent.
                    if (result == 200) {
                        contact.setExist(true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactsListAdapter.notifyDataSetChanged();
                        }
                    });
                }
                publishProgress();
            }
            return 200;
        }
    }


}
