/*
 * Robolectric tests that work the bookmark dialogs of tab 1 and check the rows that land in the
 * static BrowserActivity.db, read back through BrowserTestSupport.bookmarks() as "title url
 * expire". Each test gets a fresh activity from launch(). Dialogs are found by their fragment tag,
 * so every click that shows, refreshes or closes a dialog is followed by idle() before the next
 * lookup. An expire of 0 is a bookmark with no retention day, and any other expire is a yyyyMMdd
 * day. The `last` column decides the order of the default list.
 */
package com.lordania.web_browser;

import static com.lordania.web_browser.BrowserTestSupport.bookmarks;
import static com.lordania.web_browser.BrowserTestSupport.click;
import static com.lordania.web_browser.BrowserTestSupport.dialog;
import static com.lordania.web_browser.BrowserTestSupport.idle;
import static com.lordania.web_browser.BrowserTestSupport.insertBookmark;
import static com.lordania.web_browser.BrowserTestSupport.loadedUrl;
import static com.lordania.web_browser.BrowserTestSupport.showPage;
import static com.lordania.web_browser.BrowserTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

// Adding, overwriting, listing, editing and deleting bookmarks, and the daily
// cleanup of expired ones.
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private BrowserActivity activity;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so the fragment tagged
        // "tab1" and its views exist before view() looks them up.
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    /**
     * Taps tab 1's list button and returns the dialog tagged "bookmarkList". idle() lets the
     * dialog fragment attach first; without it dialog() finds no fragment and fails.
     */
    private AlertDialog openList() {
        view(activity, 1, R.id.bookmarkListButton).performClick();
        idle();
        return dialog(activity, "bookmarkList");
    }

    /**
     * Same path for the add dialog, tagged "addBookmark", which opens filled with the tab's
     * current page.
     */
    private AlertDialog openAddDialog() {
        view(activity, 1, R.id.bookmarkAddButton).performClick();
        idle();
        return dialog(activity, "addBookmark");
    }

    /**
     * Works for EditText fields too, because EditText is a TextView.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void setText(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Checks the add flow end to end. The dialog is prefilled from showPage, an empty URL is
     * refused, a chosen retention day is stored as yyyyMMdd, and the favicon that arrives later is
     * written into the same row.
     */
    @Test
    public void addSavesPageWithRetentionDayThenItsFavicon() {
        showPage(activity, 1, "https://example.org/", "Example");
        AlertDialog add = openAddDialog();
        assertEquals("Example", text(add, R.id.title));
        assertEquals("https://example.org/", text(add, R.id.url));

        // An empty URL is rejected before anything is written: a toast appears, the dialog stays
        // open and the table stays empty.
        setText(add, R.id.url, "");
        click(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.please_enter_url), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        assertEquals(Collections.emptyList(), bookmarks());

        setText(add, R.id.url, "https://example.org/");
        // Choosing retention_period_a reveals the retention field, and tapping that field opens
        // the picker tagged "datePicker".
        add.findViewById(R.id.retention_period_a).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.retention).getVisibility());
        add.findViewById(R.id.retention).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) dialog(activity, "datePicker");
        // The picker's minimum date must be no earlier than now. The 60000 ms of slack covers the
        // time between the click and this clock read.
        assertTrue(picker.getDatePicker().getMinDate() > System.currentTimeMillis() - 60000);
        // Calendar months count from zero, so JANUARY with day 15 in 2030 is expected back as
        // 20300115.
        picker.updateDate(2030, Calendar.JANUARY, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("Example https://example.org/ 20300115"), bookmarks());

        // Saving also loads the bookmark's URL into the activity's separate favicon WebView. The
        // icon that WebView reports is then stored as a blob on the row.
        WebView faviconWebView = activity.faviconWebView;
        assertEquals("https://example.org/", shadowOf(faviconWebView).getLastLoadedUrl());
        // A 16x16 bitmap is enough to stand in for the page icon the engine would deliver.
        shadowOf(faviconWebView).getWebChromeClient().onReceivedIcon(faviconWebView,
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // Only one row exists at this point, so moveToFirst reads the bookmark just saved.
        try (Cursor cursor = BrowserActivity.db.rawQuery("select `favicon` from `bookmark`", null)) {
            cursor.moveToFirst();
            assertNotNull(cursor.getBlob(0));
        }

        // Without a retention day the bookmark never expires.
        showPage(activity, 1, "https://example.org/two", "Two");
        // Saving straight away, with no radio button touched, gives expire 0.
        click(openAddDialog(), DialogInterface.BUTTON_POSITIVE);
        // Index 1 is the second row in _id order, which is the one just added.
        assertEquals("Two https://example.org/two 0", bookmarks().get(1));
    }

    /**
     * Two rows are seeded with `last` 1 and 2. The test saves over the first row's URL from the
     * add dialog, then edits the second row onto that same URL.
     */
    @Test
    public void savingAnotherBookmarksUrlOverwritesIt() {
        // The seed helper's arguments are title, url, expire and last; `update` gets the same
        // value as `last`.
        insertBookmark("Old", "https://example.org/", 0, 1);
        insertBookmark("Other", "https://example.org/other", 20300115, 2);

        // Adding over an existing URL updates that row and deletes nothing.
        showPage(activity, 1, "https://example.org/", "New");
        click(openAddDialog(), DialogInterface.BUTTON_POSITIVE);
        // A URL that is already in the table brings up a confirmation tagged "overwriteBookmark"
        // before anything is written.
        click(dialog(activity, "overwriteBookmark"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("New https://example.org/ 0", "Other https://example.org/other 20300115"), bookmarks());

        // Editing a row to that URL moves its values there and deletes the edited row, the first
        // in the list as the last opened.
        openListAndPick(0, R.id.menuBookmarkEdit);
        AlertDialog edit = dialog(activity, "addBookmark");
        setText(edit, R.id.url, "https://example.org/");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        click(dialog(activity, "overwriteBookmark"), DialogInterface.BUTTON_POSITIVE);
        // Trace: row 1 keeps its _id and URL but takes row 2's title "Other" and expiry 20300115,
        // and row 2 is deleted.
        assertEquals(Collections.singletonList("Other https://example.org/ 20300115"), bookmarks());
    }

    // Opens a row's popup menu item in the bookmark list, as a tap on its button does.
    private void openListAndPick(int position, int itemId) {
        // listView0 is the list on the first tab of the bookmark dialog.
        ListView listView = openList().findViewById(R.id.listView0);
        BookmarkListAdapter adapter = (BookmarkListAdapter) listView.getAdapter();
        // getView with a null convertView inflates a fresh row for the position, and its edit
        // button is clicked as a tap would.
        adapter.getView(position, null, listView).findViewById(R.id.editButton).performClick();
        // menuListener is an inner class, so `adapter.new` ties the listener to this adapter and
        // the row it was just handed.
        adapter.new menuListener().onMenuItemClick(new RoboMenuItem(itemId));
        idle();
    }

    /**
     * The edit dialog reopens with the row's values and has retention_period_a checked when expire
     * is non-zero. After saving, the still-open list shows the new title. The delete dialog shows
     * the expiry as yyyy/MM/dd, or R.string.none for 0.
     */
    @Test
    public void rowMenuEditsAndDeletesBookmark() {
        insertBookmark("Old", "https://example.org/", 20300115, 1);
        openListAndPick(0, R.id.menuBookmarkEdit);
        AlertDialog edit = dialog(activity, "addBookmark");
        assertEquals("Old", text(edit, R.id.title));
        assertEquals("https://example.org/", text(edit, R.id.url));
        assertTrue(((RadioButton) edit.findViewById(R.id.retention_period_a)).isChecked());
        setText(edit, R.id.title, "Renamed");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("Renamed https://example.org/ 20300115"), bookmarks());
        // The list dialog stays open under the edit and is refreshed in place, so its adapter
        // already holds the renamed item.
        assertEquals(Collections.singletonList("Renamed"), titles(dialog(activity, "bookmarkList"), R.id.listView0));

        openListAndPick(0, R.id.menuBookmarkDelete);
        AlertDialog delete = dialog(activity, "deleteBookmark");
        assertEquals("Renamed", text(delete, R.id.title));
        assertEquals("https://example.org/", text(delete, R.id.url));
        // 20300115 is shown split as 2030/01/15.
        assertEquals("2030/01/15", text(delete, R.id.retentionPeriod));
        click(delete, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), bookmarks());
        assertEquals(Collections.emptyList(), titles(dialog(activity, "bookmarkList"), R.id.listView0));

        // The old list is closed so that the next openList builds a new one that picks up the
        // freshly inserted row.
        dialog(activity, "bookmarkList").dismiss();
        idle();
        insertBookmark("Kept", "https://example.org/kept", 0, 1);
        openListAndPick(0, R.id.menuBookmarkDelete);
        delete = dialog(activity, "deleteBookmark");
        assertEquals(activity.getString(R.string.none), text(delete, R.id.retentionPeriod));
    }

    /**
     * The preference "check" holds the last day the cleanup ran, as yyyyMMdd text. Setting it to
     * yesterday makes the next start a first start of the day.
     */
    @Test
    public void firstStartOfADayDeletesPastBookmarksOnce() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        String today = day.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = day.format(calendar.getTime());
        // The yesterday row is past its day, the today row expires today and must survive, and the
        // 0 row never expires.
        insertBookmark("past", "https://example.org/past", Integer.parseInt(yesterday), 1);
        insertBookmark("today", "https://example.org/today", Integer.parseInt(today), 1);
        insertBookmark("never", "https://example.org/never", 0, 1);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("check", yesterday).commit();

        // The cleanup runs at start, so a second activity is built. It shares the static db and
        // the default preferences with the first.
        Robolectric.buildActivity(BrowserActivity.class).setup();
        assertEquals(Arrays.asList("today https://example.org/today " + today, "never https://example.org/never 0"),
                bookmarks());
        // After the cleanup, "check" is moved to today, which is what stops a second run on the
        // same day.
        assertEquals(today, PreferenceManager.getDefaultSharedPreferences(activity).getString("check", null));

        insertBookmark("past", "https://example.org/past", Integer.parseInt(yesterday), 1);
        Robolectric.buildActivity(BrowserActivity.class).setup();
        // Three rows remain because the start on the same day skips the cleanup, so the
        // re-inserted past row survives.
        assertEquals(3, bookmarks().size());
    }

    @Test
    public void listShowsTabsAndSortsAndOpensRows() {
        // With an empty table, the first tab's pane and its empty text are both shown.
        AlertDialog list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bookmarkList0).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyTextView0).getVisibility());
        list.dismiss();
        idle();

        // `last` values 2, 1 and 3 let the first tab's order be checked; only b has expire 0.
        insertBookmark("b", "https://b.example/", 0, 2);
        long a = insertBookmark("a", "https://a.example/", 20300115, 1);
        insertBookmark("c", "https://c.example/", 20300116, 3);
        list = openList();
        // The first tab lists all rows by `last`, highest first: c (3), b (2), a (1). The second
        // tab lists only b, the one row without an expiry.
        assertEquals(Arrays.asList("c", "b", "a"), titles(list, R.id.listView0));
        assertEquals(Collections.singletonList("b"), titles(list, R.id.listView1));

        ((TabLayout) list.findViewById(R.id.bookmarkTabs)).getTabAt(2).select();
        ((Spinner) list.findViewById(R.id.bookmarkSort)).setSelection(3);
        idle();
        // Selecting tab 2 hides pane 0 and shows pane 2. With sort position 3, that pane lists the
        // two dated rows with the earlier expiry, a (20300115), before c (20300116).
        assertEquals(View.GONE, list.findViewById(R.id.bookmarkList0).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.bookmarkList2).getVisibility());
        assertEquals(Arrays.asList("a", "c"), titles(list, R.id.listView2));
        list.dismiss();
        idle();

        // Reopening the list restores both the selected tab and the sort position.
        list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bookmarkList2).getVisibility());
        assertEquals(3, ((Spinner) list.findViewById(R.id.bookmarkSort)).getSelectedItemPosition());
        ListView listView = list.findViewById(R.id.listView2);
        // Tapping row 0 of pane 2 (a) loads its URL in tab 1 and stamps its `last` column with the
        // current time.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        idle();
        assertEquals("https://a.example/", loadedUrl(activity, 1));
        String now = new SimpleDateFormat("yyyyMMddHHmm").format(Calendar.getInstance().getTime());
        try (Cursor cursor = BrowserActivity.db.rawQuery("select `last` from `bookmark` where `_id` = ?",
                new String[]{String.valueOf(a)})) {
            cursor.moveToFirst();
            // `last` is stored as text starting with yyyyMMddHHmm, so only that prefix is
            // compared.
            assertTrue(cursor.getString(0).startsWith(now));
        }
    }

    /**
     * Reads titles from the adapter's LinkListItem items, not from drawn rows, so rows need not be
     * laid out.
     */
    private static List<String> titles(AlertDialog list, int listViewId) {
        ListView listView = list.findViewById(listViewId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            titles.add(((LinkListItem) listView.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
