/*
 * Shows one contact picked on the previous screen and held by the application object, and lets the
 * user hide it from or restore it to the address book, message or dial it, or share it as a vCard.
 * onCreate reads the selected contact, and setUpView binds the views only if one was selected. A
 * background thread then checks whether the number still exists and labels the single action
 * button "hide" or "restore". Pressing the button starts DeleteContact or RestoreContact, which
 * call Core off the UI thread, set the contact's exist flag and flip the label. Banner and
 * interstitial ads load on create, and the interstitial is shown on back press once it has loaded.
 */
package com.rensara.whatshide.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rensara.whatshide.R;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.helper.Helper;
import com.rensara.whatshide.utilities.Core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ContactActivity extends AppCompatActivity {

    TextView contactIcon, contactName, contactNumber;
    Button deleteRestore;
    ProgressBar bar;
    TextView processing;
    /**
     * Localized button labels; the click handler compares the button's current text with them to
     * choose the action, so the label doubles as the button's state.
     */
    String hide, restore;
    ImageView contactImage;
    InterstitialAd mInterstitialAd;
    Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        contact = ((MyApplication) getApplication()).getSelectedContact();
        if (contact != null) {
            setUpView(contact);
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // One interstitial per activity, requested here and shown in onBackPressed only if loading
        // has finished by then.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        Helper.requestNewInterstitial(mInterstitialAd);
    }

    public void setUpView(final Contact contact) {
        contactIcon = (TextView) findViewById(R.id.contactIcon);
        contactName = (TextView) findViewById(R.id.contactName);
        contactNumber = (TextView) findViewById(R.id.contactNumber);
        deleteRestore = (Button) findViewById(R.id.delete_restore);
        hide = getResources().getString(R.string.hide);
        restore = getResources().getString(R.string.restore);
        bar = (ProgressBar) findViewById(R.id.progressBar);
        contactImage = (ImageView) findViewById(R.id.contactImage);
        processing = (TextView) findViewById(R.id.processing);


        // A contact photo is shown when present; otherwise the initial-letter icon is made visible
        // in its place.
        if (contact.getImage() != null) {
            contactImage.setImageBitmap(contact.getImage());
        } else {
            contactIcon.setVisibility(View.VISIBLE);
        }
        getSupportActionBar().setTitle(contact.getName());
        // The icon shows the first character of the name in upper case, e.g. "maria" gives "M".
        contactIcon.setText(contact.getName().substring(0, 1).toUpperCase());
        contactNumber.setText(Helper.getFormattedNumber(contact.getNumber(), "INTERNATIONAL"));


        // Check off the UI thread whether the contact is still in the address book
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                // Views may only be touched on the UI thread, so the result is posted back with
                // runOnUiThread; the button appears and the processing text hides only once this
                // check finishes.
                if (Helper.isExisting(getBaseContext(), contact.getNumber())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteRestore.setText(hide);
                            deleteRestore.setVisibility(View.VISIBLE);
                            processing.setVisibility(View.GONE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteRestore.setText(restore);
                            deleteRestore.setVisibility(View.VISIBLE);
                            processing.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        thread.start();

        deleteRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is made by case-insensitive comparison with the two labels; any other
                // text makes the click do nothing.
                String action = ((TextView) v).getText().toString();
                if (action.equalsIgnoreCase(hide)) {
                    deleteContact(contact.getNumber());
                } else if (action.equalsIgnoreCase(restore)) {
                    restoreContact(contact);
                }

            }
        });
    }

    /**
     * Each call builds a new task, since an AsyncTask instance can execute only once.
     */
    public void deleteContact(String number) {
        new DeleteContact().execute(number);

    }

    public void restoreContact(Contact contact) {
        new RestoreContact().execute(contact);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.message:
                Intent msgIntent = new Intent(Intent.ACTION_VIEW);
                // The sms: URI carries the number as stored, with no prefix added.
                msgIntent.setData(Uri.parse("sms:" + contact.getNumber()));
                startActivity(msgIntent);
                break;
            case R.id.call:
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only fills in the dialer; a "+" is put before the stored number,
                // e.g. "15551234567" becomes "tel:+15551234567".
                callIntent.setData(Uri.parse("tel:+" + contact.getNumber()));
                startActivity(callIntent);
                break;
            case R.id.share_contact:
                shareContact(contact);
                break;
            // The toolbar's up arrow goes through onBackPressed so the interstitial check runs for
            // it too.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is called first, so the activity finishes before the interstitial, if loaded, is
        // shown over it.
        super.onBackPressed();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Writes a vCard 3.0 with only name and number to a temp file in the cache directory, then
     * sends it through a FileProvider content URI. Lines end in CRLF as the vCard format requires,
     * and the number gets a "+" prefix, e.g. name "Ann", number "4412345" gives "FN:Ann" and
     * "TEL;TYPE=HOME,VOICE:+4412345".
     */
    private void shareContact(Contact c) {

        try {
            File outputDir = getCacheDir(); // context being the Activity pointer
            // createTempFile adds a unique random part between the given prefix and suffix, so
            // repeated shares never overwrite an earlier file.
            File vcfFile = File.createTempFile("prefix", "extension", outputDir);
            FileWriter fw = new FileWriter(vcfFile);
            fw.write("BEGIN:VCARD\r\n");
            fw.write("VERSION:3.0\r\n");
            fw.write("FN:" + c.getName() + "\r\n");
            fw.write("TEL;TYPE=HOME,VOICE:+" + c.getNumber() + "\r\n");
            fw.write("END:VCARD\r\n");
            fw.close();

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/x-vcard");

            // The authority is the package name plus ".provider" and must match a provider
            // declared for the app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", vcfFile);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to this one URI, so the file needs no public
            // location.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);

        } catch (IOException e) {
            // sharing is silently skipped if the card can't be written
        }
    }

    /**
     * Restores one contact off the UI thread: onPreExecute swaps the button for the progress bar,
     * doInBackground calls Core, and onPostExecute brings the button back.
     */
    class RestoreContact extends AsyncTask<Contact, Integer, Integer> {

        @Override
        protected Integer doInBackground(final Contact... params) {
            final Contact contact = params[0];
            // A result of 200 counts as success; any other value leaves the contact marked absent
            // with the "restore" label.
            final int res = new Core().restoreContact(getBaseContext(), contact);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (res == 200) {
                        Toast.makeText(ContactActivity.this, "Contact " + contact.getName() + " added.", Toast.LENGTH_SHORT).show();
                        contact.setExist(true);
                        deleteRestore.setText(hide);
                    } else {
                        contact.setExist(false);
                        deleteRestore.setText(restore);
                    }
                }
            });

            // The returned value is not read by onPostExecute, which only resets visibility.
            return 200;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            deleteRestore.setVisibility(View.INVISIBLE);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            deleteRestore.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of RestoreContact for hiding: takes the number as its only parameter but updates the
     * activity's contact field with the outcome.
     */
    class DeleteContact extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            final String phoneNumber = strings[0];
            final int res = new Core().hideContact(getBaseContext(), phoneNumber);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only 200 counts as success; otherwise the contact stays marked present and
                    // the button keeps offering "hide".
                    if (res == 200) {
                        Toast.makeText(ContactActivity.this, "Contact Deleted", Toast.LENGTH_SHORT).show();
                        contact.setExist(false);
                        deleteRestore.setText(restore);
                    } else {
                        deleteRestore.setText(hide);
                        contact.setExist(true);
                    }
                }
            });
            return 200;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            deleteRestore.setVisibility(View.INVISIBLE);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            deleteRestore.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
        }
    }
}
