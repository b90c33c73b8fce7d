/*
 * Dialog that lists the activity's tabs and lets the user switch to one, open a new one or
 * duplicate the current one. Each action calls into BrowserActivity and then dismisses the dialog.
 * The list shown is the activity's own list object, and reloadList removes an entry from it by tab
 * number and then refreshes the adapter.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

// Shows tab list.
public class TabListFragment extends DialogFragment {
    private ArrayList<LinkListItem> tabListItems;
    private TabListAdapter tabListAdapter;
    private Button newButton;
    private Button duplicateButton;
    private ListView listView;
    private BrowserActivity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (BrowserActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);

        // Set layout file (tab_list_fragment.xml).
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.tab_list_fragment, null);
        builder.setView(dialogView);

        listView = dialogView.findViewById(R.id.listView);
        newButton = dialogView.findViewById(R.id.newButton);
        duplicateButton = dialogView.findViewById(R.id.duplicateButton);

        // The adapter wraps this same list object, so the removal in reloadList shows up once
        // notifyDataSetChanged is called.
        tabListItems = activity.getTabListItems();

        // Passing 0 as the resource id works because TabListAdapter inflates its own row layout.
        tabListAdapter = new TabListAdapter(activity, 0, tabListItems);
        listView.setAdapter(tabListAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.makeTab(null);
                dismiss();
            }
        });

        duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.duplicateTab();
                dismiss();
            }
        });

        // Close
        builder.setNegativeButton(R.string.close, null);

        // The negative button has no listener, so pressing it only closes the dialog.
        return builder.create();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LinkListItem linkListItem = (LinkListItem) parent.getItemAtPosition(position);
            // Switches by the item's tab number, not by its row position.
            activity.switchTab(linkListItem.getNumber());

            dismiss();
        }
    };

    /**
     * Removes the first tab whose number matches. With numbers [0, 2, 5] and number 2, j reaches 1
     * and that entry is removed. If nothing matches, the list stays the same but is still
     * refreshed.
     */
    public void reloadList(int number){
        int j = 0;
        for (LinkListItem tabListItem : tabListItems) {
            if (tabListItem.getNumber() == number){
                tabListItems.remove(j);
                // Breaking right after the removal is needed, because going on with the for-each
                // over a changed ArrayList would throw ConcurrentModificationException.
                break;
            }
            j++;
        }

        tabListAdapter.notifyDataSetChanged();
    }
}
