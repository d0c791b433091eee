/*
 * Backs a list of groups with rows showing the group name, its member count and a fixed people
 * icon, and filters them by name. The backup field and the displayed field start as the same list
 * object the caller passed. Filtering replaces only the displayed reference with a new filtered
 * list, so the caller's list is never modified and remains the search source.
 */
package com.rensara.whatshide.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensara.whatshide.R;
import com.rensara.whatshide.entities.Group;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupListAdapter extends BaseAdapter implements Filterable {

	private Activity activity;
	private ArrayList<Group> groupsData;
	Vibrator vibrator;
	private ListView groupListView;
	private static LayoutInflater inflater = null;
	HashMap<String, Integer> mapIndex;
	String[] sections;
	private ArrayList<Group> backupGroupsData;

	public GroupListAdapter(Activity activity, ArrayList<Group> groups, ListView groupListView) {
		this.activity = activity;
		this.groupListView = groupListView;
		groupsData = groups;
		// Not a copy: this is the caller's list, so groups added to or removed from it there are
		// searched by later filters.
		backupGroupsData = groups;
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return groupsData.size();
	}

	public Object getItem(int position) {
		return groupsData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.group_item_layout, null);

			holder.name = (TextView) convertView.findViewById(R.id.groupName);
			holder.memberCount = (TextView) convertView
					.findViewById(R.id.memberCount);
			holder.picture = (ImageView) convertView
					.findViewById(R.id.groupImage);
			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		Group group = groupsData.get(position);
		holder.name.setText(group.getName());

		// The count comes straight from the group, so a count of 3 shows as "3 Members".
		holder.memberCount.setText(group.getMembersCount() + " Members");

		// The same icon is decoded from resources on every bind, whatever the group.
		holder.picture.setImageBitmap(BitmapFactory.decodeResource(activity
				.getResources(), R.drawable.people));

		return convertView;
	}

	/**
	 * Only notifies, through the UI thread so it can be called from another thread. It shows
	 * whatever list groupsData refers to, which after a filter is the filtered copy rather than
	 * the caller's list.
	 */
	public void refresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public Filter getFilter() {
		
		Filter filter = new Filter() {
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the reference instead of copying into the list, which leaves
				// backupGroupsData and the caller's list unchanged.
				groupsData = (ArrayList<Group>) results.values;
				notifyDataSetChanged();
			}
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Group> filteredGroups = new ArrayList<Group>();

				// Case-insensitive substring match over the backup; an empty constraint matches
				// every group, in the backup's order.
				constraint = constraint.toString().toLowerCase();
				for (int i = 0; i < backupGroupsData.size(); i++) {
					Group group = backupGroupsData.get(i);
					if (group.getName().toLowerCase()
							.contains(constraint.toString().toLowerCase())) {
						filteredGroups.add(group);
					}
				}

				results.count = filteredGroups.size();
				results.values = filteredGroups;

				return results;
			}
		};

		return filter;
	}

	class ViewHolder {
		TextView name;
		TextView memberCount;
		ImageView picture;
	}

}
