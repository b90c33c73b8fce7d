/*
 * Shows bookmarks in a dialog with three tabbed lists and a sort selector, and hands a tapped
 * bookmark to BrowserActivity. onCreateDialog builds the views, gives each ListView its own
 * adapter over its own ArrayList, and restores the last tab and sort order from default shared
 * preferences. bookmarkListLoad then queries the bookmark table and refills all three lists in one
 * pass. Changing the sort or the tab writes the choice back to preferences: "bookmarkSort" as an
 * int and "bookmarkTab" as a string. The caller supplies arguments with "tabNumber", which is
 * passed through to the activity on a tap.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class BookmarkListFragment extends DialogFragment {
    private BrowserActivity activity;
    private SharedPreferences sp;
    /**
     * Taken from the arguments and forwarded unchanged to bookmarkClick; it is separate from the
     * three bookmark tabs of this dialog.
     */
    private int tabNumber;

    private LinearLayout bookmarkList0;
    private LinearLayout bookmarkList1;
    private LinearLayout bookmarkList2;

    private ListView listView0;
    private ListView listView1;
    private ListView listView2;

    /**
     * List 0 holds every bookmark, list 1 those whose expire value is zero or less, and list 2
     * those with a positive expire value. Each adapter wraps one of these lists, so the lists are
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<LinkListItem> bookmarkListItems0;
    private ArrayList<LinkListItem> bookmarkListItems1;
    private ArrayList<LinkListItem> bookmarkListItems2;

    private BookmarkListAdapter bookmarkListAdapter0;
    private BookmarkListAdapter bookmarkListAdapter1;
    private BookmarkListAdapter bookmarkListAdapter2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String bookmarkTab;
        int bookmarkSort;
        TabLayout tabLayout;
        Spinner bookmarkSortSpinner;

        this.activity = (BrowserActivity)this.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.AlertDialog);

        LayoutInflater inflater = this.activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.bookmark_list_fragment, null);

        builder.setView(view);

        Bundle bundle = this.getArguments();
        // Arguments must be set before the dialog is created; Bundle.getInt returns 0 when the key
        // is absent.
        this.tabNumber = bundle.getInt("tabNumber");

        this.sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // The tab is stored as the string "0", "1" or "2", defaulting to "0".
        bookmarkTab = sp.getString("bookmarkTab", "0");
        bookmarkSort = sp.getInt("bookmarkSort", 0);

        tabLayout = view.findViewById(R.id.bookmarkTabs);
        bookmarkSortSpinner = view.findViewById(R.id.bookmarkSort);

        this.bookmarkList0 = view.findViewById(R.id.bookmarkList0);
        this.bookmarkList1 = view.findViewById(R.id.bookmarkList1);
        this.bookmarkList2 = view.findViewById(R.id.bookmarkList2);
        this.listView0 = view.findViewById(R.id.listView0);
        this.listView1 = view.findViewById(R.id.listView1);
        this.listView2 = view.findViewById(R.id.listView2);

        TextView bookmarkTextView0 = view.findViewById(R.id.emptyTextView0);
        TextView bookmarkTextView1 = view.findViewById(R.id.emptyTextView1);
        TextView bookmarkTextView2 = view.findViewById(R.id.emptyTextView2);

        this.listView0.setEmptyView(bookmarkTextView0);
        this.listView1.setEmptyView(bookmarkTextView1);
        this.listView2.setEmptyView(bookmarkTextView2);

        this.bookmarkListItems0 = new ArrayList<>();
        this.bookmarkListItems1 = new ArrayList<>();
        this.bookmarkListItems2 = new ArrayList<>();

        this.bookmarkListAdapter0 = new BookmarkListAdapter(this.activity, 0, this.bookmarkListItems0);
        this.bookmarkListAdapter1 = new BookmarkListAdapter(this.activity, 0, this.bookmarkListItems1);
        this.bookmarkListAdapter2 = new BookmarkListAdapter(this.activity, 0, this.bookmarkListItems2);

        this.listView0.setAdapter(this.bookmarkListAdapter0);
        this.listView1.setAdapter(this.bookmarkListAdapter1);
        this.listView2.setAdapter(this.bookmarkListAdapter2);

        this.listView0.setOnItemClickListener(this.onItemClickListener);
        this.listView1.setOnItemClickListener(this.onItemClickListener);
        this.listView2.setOnItemClickListener(this.onItemClickListener);

        // The spinner position is saved directly as bookmarkSort, and bookmarkListLoad maps 0 to 4
        // onto ORDER BY clauses, so the order of these entries defines what each stored value
        // means.
        ArrayList<String> bookmarkSorts = new ArrayList<>();
        bookmarkSorts.add(getString(R.string.sort0));
        bookmarkSorts.add(getString(R.string.sort1));
        bookmarkSorts.add(getString(R.string.sort2));
        bookmarkSorts.add(getString(R.string.sort3));
        bookmarkSorts.add(getString(R.string.sort4));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, bookmarkSorts);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bookmarkSortSpinner.setAdapter(spinnerArrayAdapter);

        // Android's Spinner reports its initial selection through onItemSelected once laid out;
        // within this class that callback is the only caller of bookmarkListLoad, so it also
        // performs the first load.
        bookmarkSortSpinner.setSelection(bookmarkSort);

        bookmarkSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each sort change persists the position and reloads all three lists in the new
                // order.
                SharedPreferences.Editor editor = sp.edit();

                editor.putInt("bookmarkSort", position);
                editor.apply();

                bookmarkListLoad();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The tab is restored before the tab listener is added, so this selection writes no
        // preference and visibility is set here directly. Any stored value other than "1" or "2"
        // falls back to tab 0.
        switch(bookmarkTab) {
            case "1":
                tabLayout.getTabAt(1).select();
                this.bookmarkList1.setVisibility(View.VISIBLE);
                break;

            case "2":
                tabLayout.getTabAt(2).select();
                this.bookmarkList2.setVisibility(View.VISIBLE);
                break;

            default:
                tabLayout.getTabAt(0).select();
                this.bookmarkList0.setVisibility(View.VISIBLE);
                break;
        }

        // Selecting a tab shows its list and persists its index, while onTabUnselected hides the
        // previous list, so only the chosen list stays visible.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                SharedPreferences.Editor editor = sp.edit();

                switch(tab.getPosition()) {
                    case 1:
                        bookmarkList1.setVisibility(View.VISIBLE);
                        editor.putString("bookmarkTab", "1");
                        break;

                    case 2:
                        bookmarkList2.setVisibility(View.VISIBLE);
                        editor.putString("bookmarkTab", "2");
                        break;

                    case 0:
                    // Any position outside 1 and 2 is treated as tab 0, matching the fallback used
                    // when restoring.
                    default:
                        bookmarkList0.setVisibility(View.VISIBLE);
                        editor.putString("bookmarkTab", "0");
                        break;
                }

                editor.apply();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                switch(tab.getPosition()) {
                    case 1:
                        bookmarkList1.setVisibility(View.GONE);
                        break;

                    case 2:
                        bookmarkList2.setVisibility(View.GONE);
                        break;

                    case 0:
                    default:
                        bookmarkList0.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // A null listener makes the Close button simply dismiss the dialog.
        builder.setNegativeButton(R.string.close, null);

        return(builder.create());
    }

    /**
     * Rebuilds the three lists from the bookmark table in the static BrowserActivity.db, using the
     * saved sort order, and then tells each adapter to redraw.
     */
    public void bookmarkListLoad() {
        int bookmarkSort;
        String orderBy;

        bookmarkSort = this.sp.getInt("bookmarkSort", 0);

        // For example, a stored 3 gives "`title` asc", an alphabetical ascending list; a value
        // outside 1 to 4 falls back to the most recent `last` first.
        switch(bookmarkSort) {
            case 1: orderBy = "`update` asc"; break;
            case 2: orderBy = "`update` desc"; break;
            case 3: orderBy = "`title` asc"; break;
            case 4: orderBy = "`title` desc"; break;
            case 0:
            default: orderBy = "`last` desc"; break;
        }

        // orderBy is always one of the fixed clauses chosen above, never text taken from the user.
        Cursor cursor = BrowserActivity.db.rawQuery("select `_id`, `title`, `url`, `expire`, `favicon` from `bookmark` order by " + orderBy, null);
        // Clearing first keeps repeated loads, one per sort change, from duplicating rows.
        this.bookmarkListItems0.clear();
        this.bookmarkListItems1.clear();
        this.bookmarkListItems2.clear();

        // An empty result leaves all three lists empty, so each ListView shows its empty text
        // view.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                LinkListItem item = new LinkListItem();

                String itemID = cursor.getString(cursor.getColumnIndex("_id"));
                String itemTitle = cursor.getString(cursor.getColumnIndex("title"));
                String itemURL = cursor.getString(cursor.getColumnIndex("url"));
                byte[] itemFavicon = cursor.getBlob(cursor.getColumnIndex("favicon"));
                int itemExpire = cursor.getInt(cursor.getColumnIndex("expire"));

                item.setId(itemID);
                item.setTitle(itemTitle);
                item.setUrl(itemURL);
                item.setFavicon(itemFavicon);

                // The same item object goes to list 0 and to exactly one of lists 1 or 2. For
                // example, expire 5 puts it in lists 0 and 2, and expire 0 puts it in lists 0 and
                // 1.
                this.bookmarkListItems0.add(item);

                if(itemExpire > 0) {
                    this.bookmarkListItems2.add(item);
                } else {
                    this.bookmarkListItems1.add(item);
                }

                cursor.moveToNext();
            }
        }
        // The cursor can be closed before notifying, because the adapters read from the lists, not
        // from the cursor.
        cursor.close();
        this.bookmarkListAdapter0.notifyDataSetChanged();
        this.bookmarkListAdapter1.notifyDataSetChanged();
        this.bookmarkListAdapter2.notifyDataSetChanged();
    }

    /**
     * As a field initializer, the listener exists before onCreateDialog attaches it to all three
     * ListViews. It reads the item from the tapped parent, so it works for whichever list was
     * used, then dismisses the dialog after handing the bookmark to the activity.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LinkListItem item = (LinkListItem)parent.getItemAtPosition(position);
            activity.bookmarkClick(tabNumber, item.getId(), item.getUrl());
            dismiss();
        }
    };


}
