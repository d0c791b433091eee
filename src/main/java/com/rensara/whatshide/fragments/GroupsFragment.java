/*
 * Runs the Groups tab on the application's shared group list. The adapter is built on
 * myApplication.groups, and every change (create, rename, delete, resume) goes through
 * MyApplication and is then shown by filtering again with the current search text. Setup happens
 * in onActivityCreated, once the view exists, so the adapter and handlers are in place before
 * onResume calls showGroups. A tap opens GroupActivity with the group as an extra; a long press
 * offers rename or delete; the add button and rename share one name dialog. The search item comes
 * from the host activity's menu, and this fragment only attaches a listener to it.
 */
package com.rensara.whatshide.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensara.whatshide.R;
import com.rensara.whatshide.activities.GroupActivity;
import com.rensara.whatshide.adapters.GroupListAdapter;
import com.rensara.whatshide.app.MyApplication;
import com.rensara.whatshide.entities.Group;

/**
 * The Groups tab: creates, renames, deletes and searches groups, and opens a group's screen.
 */
public class GroupsFragment extends Fragment {

    MyApplication myApplication;
    private ListView groupListView;
    GroupListAdapter groupListAdapter;
    // The search text. The adapter's filter shows a copy of the groups, so each change to them is
    // shown by filtering again.
    String query = "";

    public GroupsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called and the search would not reach
        // this tab's list.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shares the application's list, which listGroups refills in place.
        myApplication = (MyApplication) getActivity().getApplication();
        groupListView = (ListView) getView().findViewById(R.id.groupList);
        groupListAdapter = new GroupListAdapter(getActivity(), myApplication.groups, groupListView);
        groupListView.setAdapter(groupListAdapter);
        // The list hides itself and this view shows whenever the adapter has no items, including
        // when a search matches nothing.
        groupListView.setEmptyView(getView().findViewById(R.id.empty));

        getView().findViewById(R.id.add_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog(null);
            }
        });

        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                // getItemAtPosition reads from the adapter, so under a search pos points into the
                // filtered rows, not into myApplication.groups.
                intent.putExtra("GROUP", (Group) adapterView.getItemAtPosition(pos));
                startActivity(intent);
            }
        });

        groupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Final so the dialog callback below can use it after this method returns.
                final Group group = (Group) adapterView.getItemAtPosition(pos);
                new AlertDialog.Builder(getActivity())
                        .setTitle(group.getName())
                        .setItems(new String[]{"Rename", "Delete"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into the items array: 0 is Rename, 1 is
                                // Delete.
                                if (which == 0) {
                                    showNameDialog(group);
                                } else {
                                    // The group's links go with it; its contacts stay saved.
                                    myApplication.removeGroup(group);
                                    // Filtering again drops the deleted group from the copy the
                                    // adapter shows.
                                    showGroups();
                                    Toast.makeText(getActivity(), "Group " + group.getName() + " deleted!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .show();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    /**
     * Asks for a name: a null group creates a new one, any other is renamed. A blank entry is
     * ignored.
     */
    void showNameDialog(final Group group) {
        // Inflated with no parent, since the dialog gives the layout its place.
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.alert_box_layout, null);
        TextView title = (TextView) dialogLayout.findViewById(R.id.header);
        final EditText input = (EditText) dialogLayout.findViewById(R.id.editBox);
        title.setText(group == null ? "New group" : "Rename " + group.getName());
        // The old name is a hint, not text, so the field starts empty and confirming without
        // typing counts as blank.
        if (group != null)
            input.setHint(group.getName());

        new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setPositiveButton(group == null ? "Create" : "Rename", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming first makes a name of spaces only count as blank.
                        String name = input.getText().toString().trim();
                        if (name.equals(""))
                            return;
                        if (group == null) {
                            createGroup(name);
                        } else {
                            group.setName(name);
                            // updateGroup answers false when another group holds the name, which
                            // picks the toast below.
                            boolean updated = myApplication.updateGroup(group);
                            showGroups();
                            Toast.makeText(getActivity(), updated ? "Group " + group.getName() + " updated!"
                                    : "A group with this name already exists", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    void createGroup(String name) {
        // insertGroup answers 1 when created, -1 when the name is taken, -2 at 20 groups.
        switch (myApplication.insertGroup(new Group(0, name))) {
            case 1:
                showGroups();
                // The toast shows the name in capitals, for example "Family" gives "Group FAMILY
                // created".
                Toast.makeText(getActivity(), "Group " + name.toUpperCase() + " created", Toast.LENGTH_SHORT).show();
                break;
            case -1:
                Toast.makeText(getActivity(), "A group with this name already exists", Toast.LENGTH_SHORT).show();
                break;
            // Covers -2, and any answer other than 1 or -1.
            default:
                Toast.makeText(getActivity(), "No more than 20 groups can be made", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Member counts may have changed in GroupActivity.
        myApplication.listGroups();
        // listGroups refills the shared list in place, and the filter then builds a fresh copy
        // with the kept query.
        showGroups();
    }

    void showGroups() {
        // Filter.filter works on another thread and publishes later, so the list changes after
        // this returns, not during the call.
        groupListAdapter.getFilter().filter(query);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // menu_search is inflated by TabsActivity before fragments get this callback, so findItem
        // finds it here.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling; the text
                // was already applied as it changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Kept so later refreshes, from delete, rename or resume, keep the same search.
                query = newText;
                showGroups();
                // True marks the change as handled by this listener.
                return true;
            }
        });
    }
}
