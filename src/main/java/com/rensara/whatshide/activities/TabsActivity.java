package com.rensara.whatshide.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import com.rensara.whatshide.R;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.fragments.ContactsFragment;
import com.rensara.whatshide.fragments.GroupsFragment;

/**
 * The launcher: two tabs, Contacts and Groups. Only the current tab's fragment adds to the options
 * menu, so the search item filters that tab's list.
 */
public class TabsActivity extends AppCompatActivity {

    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments show the application's lists, so these are read before the tabs are made.
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.listContacts();
        myApplication.listGroups();

        setContentView(R.layout.activity_tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new ContactsFragment() : new GroupsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Contacts" : "Groups";
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The menu is rebuilt after this, with the search's text carried over, so the
                // search is cleared while it still filters the tab that is left. A page restored
                // before the menu is built has no search to clear.
                if (searchView != null)
                    searchView.setQuery("", false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Holds menu_search, which the current tab's fragment wires to its list.
        getMenuInflater().inflate(R.menu.menu_tabs, menu);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        return true;
    }
}
