/*
 * Shows the app's saved contacts, which are kept in MyApplication, and lets the user add, open,
 * dial, rename, delete, hide and restore them. onActivityCreated builds the list and its adapter
 * first, because everything after it uses them. It then starts a thread that loads photos and
 * existence flags, wires up the slide-up action menu, loads the ad banner and prepares the shared
 * progress dialog. Adding a contact goes from a pick intent to onActivityResult, which takes the
 * number before the '@', and then to LookupContact, which finds the display name in the device
 * contacts. The options menu starts the bulk hide and restore tasks, which call Core once per
 * contact.
 */
package com.rensara.whatshide.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rensara.whatshide.R;
import com.rensara.whatshide.activities.ContactActivity;
import com.rensara.whatshide.adapters.ContactListAdapter;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.helper.Helper;
import com.rensara.whatshide.utilities.Core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

@SuppressWarnings("deprecation")
public class ContactsFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult in addContactInList and matched in
     * onActivityResult; it only needs to differ from any other request code this fragment uses.
     */
    private final int REQUEST_CODE_PICK_WHATSAPP = 101;
    private ListView contactListView;
    MyApplication myApplication;
    /**
     * The same list object as myApplication.contacts, not a copy, so the adapter, the tasks and
     * MyApplication all see one list.
     */
    ArrayList<Contact> contacts;
    Button add;
    /**
     * Overlay that holds the action panel; the long-click handler looks up the same view by id
     * into a local of the same name.
     */
    RelativeLayout menu;
    ArrayAdapter menuListAdapter;
    private ListView menuListView;
    /**
     * Created once in onActivityCreated and reused by both bulk tasks, which reset its progress,
     * maximum and title each time they start.
     */
    ProgressDialog progressBarDialog;
    ContactListAdapter contactListAdapter;

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        return rootView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The cast needs the manifest's application class to be MyApplication, or it throws
        // ClassCastException.
        myApplication = (MyApplication) getActivity().getApplication();
        contacts = myApplication.contacts;

        // The order matters: setExtraData's thread calls contactListAdapter, so the adapter must
        // exist before that thread starts.
        setUpContactListView();
        setExtraData(contacts);
        setUpMenuListView();

        //ads
        AdView mAdView = (AdView) getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Horizontal style is needed for a counted bar, and the dialog cannot be cancelled, so it
        // stays up until a task's onPostExecute dismisses it.
        progressBarDialog = new ProgressDialog(getActivity());
        progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBarDialog.setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search box, Hide All and
        // Restore All never appear.
        setHasOptionsMenu(true);
    }

    /**
     * Runs on a plain background thread. For each contact it loads a profile photo and refreshes
     * the exist flag. The adapter is notified on the UI thread after every contact, so rows update
     * one by one. It loops over a copy of the list, which the user may change meanwhile, and keeps
     * the activity it started with, since the fragment may be detached before it ends.
     */
    public void setExtraData(final ArrayList<Contact> contacts) {
        final Contact[] copiedContacts = contacts.toArray(new Contact[contacts.size()]);
        // Captured before the thread starts, because getActivity() can return null once the
        // fragment is detached while the loop is still running.
        final Activity activity = getActivity();
        Thread thread = new Thread() {
            @Override
            public void run() {
                for (Contact contact : copiedContacts) {

                    //for images
                    File file = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Profile Photos/" + contact.getNumber() + ".jpg");
                    // The photo path is the contact's number plus ".jpg" in a fixed folder on
                    // external storage; when there is no such file, the contact's image is left as
                    // it was.
                    if (file.getAbsoluteFile().exists()) {
                        // decodeFile returns null for a file it cannot decode, so a damaged photo
                        // leaves the contact's image set to null.
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        contact.setImage(myBitmap);
                    }

                    //mark whether the contact currently exists
                    contact.setExist(Helper.isExisting(activity.getBaseContext(), contact.getNumber()));

                    Log.d("POOJA", "finish 1+");
                    // Adapter notifications must run on the UI thread; posting one per contact
                    // lets rows fill in as their data arrives.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Binds the list view to a ContactListAdapter over the shared list and wires the add button,
     * the empty view, tap-to-open and long-press-for-menu.
     */
    public void setUpContactListView() {

        add = (Button) getView().findViewById(R.id.add);
        contactListView = (ListView) getView().findViewById(R.id.contactList);
        // The adapter gets the list view as well as the shared list.
        contactListAdapter = new ContactListAdapter(getActivity(), contacts, contactListView);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactInList();
            }
        });
        contactListView.setAdapter(contactListAdapter);

        View empty = getView().findViewById(R.id.empty);
        // The empty view is shown in place of the list while the adapter has no rows.
        contactListView.setEmptyView(empty);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                Contact contact = (Contact) adapterView.getItemAtPosition(pos);
                Intent intent = new Intent(getActivity(), ContactActivity.class);
                // The chosen contact reaches ContactActivity through MyApplication; the intent
                // carries no extras, so it must be set before startActivity.
                myApplication.setSelectedContact(contact);
                getActivity().startActivity(intent);
            }
        });

        contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {

                final Contact contact = (Contact) adapterView.getItemAtPosition(pos);

                // Slides the action panel up from the bottom; moveMenuToBottom plays the reverse
                // animation.
                Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.bottom_up);
                ViewGroup menuLayout = (ViewGroup) getView().findViewById(R.id.menu_layout);
                menuLayout.startAnimation(bottomUp);

                final ViewGroup menu = (ViewGroup) getView().findViewById(R.id.menu);
                menu.setVisibility(View.VISIBLE);

                final TextView menuHeader = (TextView) getView().findViewById(R.id.menu_header);
                menuHeader.setText(contact.getName());

                ListView menuList = (ListView) getView().findViewById(R.id.menu_list);
                // The listener is replaced on every long press, so the switch below always acts on
                // the contact captured from the latest press.
                menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions follow the order of the R.array.menu strings loaded in
                        // setUpMenuListView: Enter, call, delete, edit. Reordering that array
                        // changes what each row does.
                        switch (position) {

                            //Enter
                            case 0:
                                menu.setVisibility(View.GONE);
                                Intent intent = new Intent(getActivity(), ContactActivity.class);
                                myApplication.setSelectedContact(contact);
                                getActivity().startActivity(intent);
                                break;

                            //call
                            case 1:
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // places no call. The menu stays visible in this case, unlike the
                                // other three.
                                intent = new Intent(Intent.ACTION_DIAL);
                                // A '+' is put in front of the stored number, so a stored
                                // "15551234567" becomes "tel:+15551234567".
                                intent.setData(Uri.parse("tel:+" + contact.getNumber()));
                                getActivity().startActivity(intent);
                                break;

                            //delete
                            case 2:
                                menu.setVisibility(View.GONE);
                                // A confirmation is shown only when Helper.isExisting reports the
                                // number missing, which the dialog calls HIDDEN; other contacts
                                // are removed at once.
                                if (!Helper.isExisting(getActivity(), contact.getNumber())) {

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(contact.getName())
                                            .setMessage("Contact is HIDDEN\nAre you sure you want to delete this contact?")
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // The contact is removed from MyApplication before
                                                    // refresh, so the adapter reloads without it.
                                                    myApplication.removeContact(contact);
                                                    contactListAdapter.refresh();
                                                    Toast.makeText(getActivity(), "Contact " + contact.getName() + " removed!", Toast.LENGTH_SHORT).show();
                                                }
                                            })
                                            .setNegativeButton("No", null)
                                            .show();
                                } else {
                                    myApplication.removeContact(contact);
                                    contactListAdapter.refresh();
                                    Toast.makeText(getActivity(), "Contact " + contact.getName() + " removed!", Toast.LENGTH_SHORT).show();
                                }

                                break;

                            //Edit
                            case 3:
                                LayoutInflater inflater = getActivity().getLayoutInflater();
                                // Inflated with a null root because the dialog, not a parent view,
                                // hosts this layout.
                                View dialogLayout = inflater.inflate(R.layout.alert_box_layout, null);
                                TextView title = (TextView) dialogLayout.findViewById(R.id.header);
                                final EditText input = (EditText) dialogLayout.findViewById(R.id.editBox);
                                // The current name goes in as a hint, not as text, so the field
                                // starts empty and the rename needs new input.
                                input.setHint(contact.getName());
                                title.setText("Edit " + Helper.getFormattedNumber(contact.getNumber(), "INTERNATIONAL"));

                                new AlertDialog.Builder(getActivity())
                                        .setView(dialogLayout)
                                        .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Input is trimmed first: "  Ann " is saved as
                                                // "Ann", while blank or all-space input closes the
                                                // dialog and changes nothing.
                                                if (!input.getText().toString().trim().equals("")) {
                                                    contact.setName(input.getText().toString().trim());
                                                    // updateContact returns the contact's position after
                                                    // the rename, which is used to scroll to it once the
                                                    // adapter has refreshed.
                                                    int pos = myApplication.updateContact(contact);
                                                    contactListAdapter.refresh();
                                                    contactListView.smoothScrollToPosition(pos);
                                                    Toast.makeText(getActivity(), "Contact " + contact.getName() + " updated!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();

                                // Hiding the overlay here does not close the rename dialog, which
                                // has its own window.
                                menu.setVisibility(View.GONE);
                                break;
                        }
                    }

                });

                return true;
            }
        });

    }

    /**
     * Fills the action panel's list from the R.array.menu strings and makes a tap on the overlay
     * slide the panel down. The click listener for the rows is set per long press in
     * setUpContactListView.
     */
    public void setUpMenuListView() {

        menuListView = (ListView) getView().findViewById(R.id.menu_list);
        String[] menuArray = getResources().getStringArray(R.array.menu);
        menuListAdapter = new ArrayAdapter(getActivity(), R.layout.menu_item_layout, menuArray);
        menuListView.setAdapter(menuListAdapter);

        menu = (RelativeLayout) getView().findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMenuToBottom();
            }
        });

    }

    /**
     * Plays the slide-down animation on the panel and hides the overlay only when it ends.
     */
    public void moveMenuToBottom() {
        Animation bottomDown = AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_down);
        ViewGroup menuLayout = (ViewGroup) getView().findViewById(R.id.menu_layout);
        menuLayout.startAnimation(bottomDown);
        // Hiding on onAnimationEnd, not right away, keeps the panel on screen while it slides out.
        bottomDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Opens a contact picker limited to one app's package, so the result is an address from that
     * app rather than a device contact URI.
     */
    public void addContactInList() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setPackage("com.whatsapp");

        try {
            // The fragment's own startActivityForResult is used so the result comes back to this
            // fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_PICK_WHATSAPP);
        } catch (Exception ex) {
            // If no installed app in that package handles ACTION_PICK, startActivityForResult
            // throws ActivityNotFoundException, which is caught here and shown as a toast.
            Toast.makeText(getActivity(), "WhatzApp not installed on System !! ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("POOJA", resultCode + "");
        switch (requestCode) {
            case REQUEST_CODE_PICK_WHATSAPP:

                if (resultCode == Activity.RESULT_OK) {

                    // The "contact" extra holds an address whose part before '@' is the phone
                    // number, e.g. "15551234567@host" gives "15551234567".
                    if (intent.hasExtra("contact")) {

                        String address = intent.getStringExtra("contact");
                        int pos = address.indexOf('@');
                        String phoneNumber = address.substring(0, pos);

                        Log.d("POOJA", "The selected WhatzApp address is: " + phoneNumber);
                        lookupContact(phoneNumber);
                    }
                }

                break;
            default:
                Log.d("POOJA", "error");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, so any changes made to the shared Contact objects while the
        // fragment was hidden are shown.
        contactListAdapter.notifyDataSetChanged();
    }

    /**
     * Starts LookupContact, which runs its contact queries off the UI thread.
     */
    public void lookupContact(String phoneNumber) {

        new LookupContact().execute(phoneNumber);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // These items have no ids, so onOptionsItemSelected matches on these exact titles; a title
        // must be changed in both places at once.
        menu.add("Hide All");
        menu.add("Restore All");

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search item is only looked up here, not inflated, so the menu passed in must already
        // contain R.id.menu_search.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle a submit in its default way through
                // the searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // The query is lowercased and run through the adapter's filter on each keystroke.
                contactListAdapter.getFilter().filter(newText.toLowerCase());
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getTitle().equals("Hide All")) {
            new HideAllContacts().execute();
        } else if (item.getTitle().equals("Restore All")) {
            new RestoreAllContacts().execute();
        } else {
            // Returning false passes items that are neither title on to other handlers.
            return false;
        }

        return true;
    }


    /**
     * Runs in the background to find the display name for a picked number in the device contacts,
     * then adds a Contact on the UI thread. If several different names match, it lets the user
     * choose one first.
     */
    class LookupContact extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            final String phoneNumber = params[0];
            Log.d("POOJA", "inside lookup");
            // Queries both the number as given and its national format, because a saved contact
            // may match one format but not the other.
            String phoneNumberNational = Helper.getFormattedNumber(phoneNumber, "NATIONAL");
            ContentResolver contentResolver = getActivity().getBaseContext().getContentResolver();

            Uri uri;
            Cursor[] cursors = new Cursor[2];
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursors[0] = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);

            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumberNational));
            cursors[1] = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);

            // MergeCursor returns every row of cursors[0] and then every row of cursors[1], so the
            // same contact can come up twice; the HashSet removes repeated names.
            Cursor cursor = new MergeCursor(cursors);

            Log.d("POOJA", cursors[0].getCount() + "  " + cursors[1].getCount() + "  " + cursor.getCount());
            HashSet<String> set = new HashSet<String>();
            String contactName = "";
            try {
                if (cursor.moveToFirst()) {

                    do {
                        // When the loop ends, contactName holds the name from the last row, which
                        // is the name used when only one distinct name was found.
                        contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        set.add(contactName);

                    } while (cursor.moveToNext());

                    Log.d("POOJA", "contactMatch name: " + set);
                    final Contact contact = new Contact();
                    contact.setNumber(phoneNumber);
                    contact.setName(contactName);
                    contact.setExist(true);

                    // Two or more distinct names open a chooser; its order is the HashSet's
                    // iteration order, which follows no sort.
                    if(set.size()>1){
                        final CharSequence[] displayNamesSequence = set.toArray(new CharSequence[set.size()]);

                        // Dialogs, toasts and MyApplication changes are all posted to the UI
                        // thread, since doInBackground must not touch views.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                                builder.setTitle("Choose Name to display");
                                builder.setItems(displayNamesSequence, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        contact.setName(displayNamesSequence[which].toString());
                                        // insertContact returns -1 when the contact is already in
                                        // the list, and otherwise its new position.
                                        int pos = myApplication.insertContact(contact);

                                        if (pos == -1) {
                                            Toast.makeText(getActivity(), "Contact already exists in the list", Toast.LENGTH_SHORT).show();
                                        } else {
                                            contactListView.smoothScrollToPosition(pos);
                                            contactListAdapter.refresh();
                                            Toast.makeText(getActivity(), "Contact " + contact.getName() + " added", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                builder.show();

                            }
                        });
                    }
                    else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                int pos = myApplication.insertContact(contact);

                                if (pos == -1) {
                                    Toast.makeText(getActivity(), "Contact already exists in the list", Toast.LENGTH_SHORT).show();
                                } else {
                                    contactListView.smoothScrollToPosition(pos);
                                    contactListAdapter.refresh();
                                    Toast.makeText(getActivity(), "Contact " + contact.getName() + " added", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                } else {

                    // Reached when neither query returned a row, so nothing is inserted.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Oops! No contact with this number found in your contact List!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } finally {
                // Closing the MergeCursor also closes both cursors it wraps.
                cursor.close();
            }

            // The result is not used; onPostExecute does nothing with it.
            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }
    }

    /**
     * Hides every contact that is marked as existing, one Core call at a time, and advances the
     * shared progress dialog once per contact.
     */
    class HideAllContacts extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarDialog.setProgress(0);
            // The maximum is the list size and each contact adds one step, so five contacts take
            // the bar from 0/5 to 5/5.
            progressBarDialog.setMax(contacts.size());
            progressBarDialog.setTitle("Hiding Contacts");
            progressBarDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            // The loop works on this snapshot, though the Contact objects are shared.
            Contact[] copiedContacts = contacts.toArray(new Contact[contacts.size()]);

            for (int i = 0; i < copiedContacts.length; i++) {

                final Contact contact = copiedContacts[i];
                // Contacts already marked as not existing are skipped, but publishProgress below
                // still counts them, so the bar still reaches its maximum.
                if (contact.isExist()) {
                    Core core = new Core();
                    // Only a return code of 200 clears the exist flag; any other code leaves the
                    // contact marked as existing.
                    int code = core.hideContact(getActivity().getBaseContext(), contact.getNumber());
                    if (code == 200) {
                        contact.setExist(false);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactListAdapter.notifyDataSetChanged();
                        }
                    });
                }

                // Called with no values; onProgressUpdate just adds one.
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
            // The dialog is dismissed only here, after the whole loop has finished.
            progressBarDialog.dismiss();
        }
    }

    /**
     * Reverses HideAllContacts: every contact marked as not existing goes to Core.restoreContact,
     * and a 200 result marks it as existing again.
     */
    class RestoreAllContacts extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarDialog.setProgress(0);
            // Restore contacts, like hidden ones, each count one step toward this maximum.
            progressBarDialog.setMax(contacts.size());
            progressBarDialog.setTitle("Restoring Contacts");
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

            // Iterates over the shared list itself, not a snapshot, so the number of steps equals
            // contacts.size() as it was read in onPreExecute only while the list stays unchanged.
            for (Contact contact : contacts) {

                if (!contact.isExist()) {
                    Core core = new Core();
                    // restoreContact gets the whole Contact object, not only its number as
                    // hideContact does.
                    int code = core.restoreContact(getActivity().getBaseContext(), contact);
                    if (code == 200) {
                        contact.setExist(true);
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactListAdapter.notifyDataSetChanged();
                        }
                    });
                }

                // One step per contact, whether or not a restore was tried.
                publishProgress();

            }

            return 200;
        }
    }

}
