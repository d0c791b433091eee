/*
 * Backs a list of contacts with rows that show a picture or an upper-cased initial, the name and
 * an internationally formatted number, plus a fast-scroll letter index and a name filter. The list
 * given to the constructor is kept by reference, and rows are read from it. The filter rewrites
 * that list's contents from a full backup copy, and refresh merges edits made to the list back
 * into that backup. The letter index is built from the list's current order, so it assumes the
 * list is sorted by name, and it is rebuilt by refresh.
 */
package com.rensara.whatshide.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensara.whatshide.R;
import com.rensara.whatshide.activities.ChooseContactsActivity;
import com.rensara.whatshide.activities.GroupActivity;
import com.rensara.whatshide.activities.TabsActivity;
import com.rensara.whatshide.entities.Contact;
import com.rensara.whatshide.entities.Group;
import com.rensara.whatshide.helper.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class ContactListAdapter extends BaseAdapter implements
		SectionIndexer, Filterable {

	private Activity activity;
	/**
	 * Same object the caller passed, not a copy; filtering clears and refills it in place, so the
	 * caller's list changes too.
	 */
	private ArrayList<Contact> contactsData;
	Vibrator vibrator;
	Group group;
	private ListView contactListView;
	private LayoutInflater inflater = null;
	/**
	 * Maps an upper-cased first letter to the position of the first row that starts with it, kept
	 * in the order the letters first appear.
	 */
	HashMap<String, Integer> mapIndex;
	String[] sections;
	/**
	 * Every contact, including those a filter currently hides; performFiltering searches this
	 * list, never contactsData.
	 */
	private ArrayList<Contact> backupContactsData;
	// The rows contactsData showed when the backup was last filled or filtered.
	private ArrayList<Contact> shownContactsData;

	public ContactListAdapter(Activity activity, ArrayList<Contact> contacts, ListView contactListView) {
		this.activity = activity;
		this.contactListView = contactListView;
		contactsData = contacts;
		backupContactsData = new ArrayList<Contact>(contacts);
		shownContactsData = new ArrayList<Contact>(contacts);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		setUpFastScrollIndex();
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	/**
	 * Walks the rows once and records a letter only when it differs from the previous row's
	 * letter. For names Adam, Alex, Ben this gives A→0 and B→2, and sections becomes {"A", "B"}.
	 * Each name must have at least one character for substring(0, 1).
	 */
	public void setUpFastScrollIndex() {
		mapIndex = new LinkedHashMap<String, Integer>();
		String oldChar = "";
		for (int i = 0; i < contactsData.size(); i++) {
			String ch = contactsData.get(i).getName().substring(0, 1);
			ch = ch.toUpperCase();
			if (!ch.equalsIgnoreCase(oldChar))
				mapIndex.put(ch, i);
			oldChar = ch;
		}

		Set<String> sectionLetters = mapIndex.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		sections = new String[sectionList.size()];
		sections = sectionList.toArray(sections);
	}

	public int getCount() {
		return contactsData.size();

	}

	public Object getItem(int position) {
		return contactsData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// sectionIndex indexes sections, whose letters are always keys of mapIndex because both
		// are built together; an index outside sections throws.
		return mapIndex.get(sections[sectionIndex]);

	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	public Filter getFilter() {

		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread after performFiltering has finished on a worker thread.
				// Refilling contactsData in place rather than replacing it keeps the caller's list
				// and this adapter's list the same object. shownContactsData is recorded so
				// refresh knows which backup rows were visible.
				shownContactsData = (ArrayList<Contact>) results.values;
				contactsData.clear();
				contactsData.addAll(shownContactsData);
				notifyDataSetChanged();
			}

			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Contact> filteredContacts = new ArrayList<Contact>();

				// Matching is a case-insensitive substring test over the whole backup, so an empty
				// constraint matches every contact and the result keeps the backup's order.
				constraint = constraint.toString().toLowerCase();
				for (int i = 0; i < backupContactsData.size(); i++) {
					Contact contact = backupContactsData.get(i);
					if (contact.getName().toLowerCase()
							.contains(constraint.toString().toLowerCase())) {
						filteredContacts.add(contact);
					}
				}

				results.count = filteredContacts.size();
				results.values = filteredContacts;

				return results;
			}
		};

		return filter;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Rows are recycled, so every visibility below is set explicitly on each bind; skipping
		// one would leave a reused row showing the state of the contact it held before.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.contact_item_layout, null);
			holder.letter = (TextView) convertView
					.findViewById(R.id.contactLetter);
			holder.name = (TextView) convertView.findViewById(R.id.contactName);
			holder.number = (TextView) convertView
					.findViewById(R.id.contactNumber);
			holder.picture = (ImageView) convertView
					.findViewById(R.id.contactImage);
			holder.exist = (TextView) convertView.findViewById(R.id.existTag);
			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		Contact contact = contactsData.get(position);

		holder.number.setText(Helper.getFormattedNumber(contact.getNumber(),
				"INTERNATIONAL"));

		holder.name.setText(contact.getName());

		holder.letter.setText(contact.getName().substring(0, 1).toUpperCase());

		if (contact.isExist())
			holder.exist.setVisibility(View.GONE);
		else
			holder.exist.setVisibility(View.VISIBLE);

		if (contact.getImage() != null) {
			holder.picture.setImageBitmap(contact.getImage());
			holder.picture.setVisibility(View.VISIBLE);
			holder.letter.setVisibility(View.GONE);
		} else {
			holder.letter.setVisibility(View.VISIBLE);
			holder.picture.setVisibility(View.GONE);
		}
		
		// Compares the exact activity class, so a subclass of these activities matches no branch
		// and the row keeps its inflated background. In ChooseContactsActivity the exist tag is
		// always hidden, overriding the choice made above.
		if (activity.getClass() == ChooseContactsActivity.class){
			convertView.setBackgroundResource(R.drawable.listview_selector_activated);
			holder.exist.setVisibility(View.GONE);
		}
		else if (activity.getClass() == GroupActivity.class)
			convertView.setBackgroundResource(R.drawable.listview_selector_activated);
		else if (activity.getClass() == TabsActivity.class)
			convertView.setBackgroundResource(R.drawable.listview_selector);
		
		return convertView;
	}

	/**
	 * The index is rebuilt from the current contactsData. In the backup only the rows that were
	 * shown are replaced by contactsData, so rows an active filter hides stay, and it is sorted by
	 * name again. Notifying goes through the UI thread, so this may be called from another thread.
	 */
	public void refresh() {
		setUpFastScrollIndex();
		// removeAll matches by Contact.equals. Example: backup [A, B, C], a filter shows [A], and
		// the caller changes contactsData to [A, D]; removing A gives [B, C], adding gives [B, C,
		// A, D], and sorting gives [A, B, C, D].
		backupContactsData.removeAll(shownContactsData);
		backupContactsData.addAll(contactsData);
		Collections.sort(backupContactsData, new Comparator<Contact>() {
			@Override
			public int compare(Contact c1, Contact c2) {
				return c1.getName().compareToIgnoreCase(c2.getName());
			}
		});
		// Records the rows now visible, so the next refresh removes exactly these from the backup
		// before re-adding the list's contents.
		shownContactsData = new ArrayList<Contact>(contactsData);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	class ViewHolder {
		TextView letter;
		TextView exist;
		TextView name;
		TextView number;
		ImageView picture;
	}

}
