/*
 * Static helpers for the Robolectric tests. They locate a tab's fragment by the tag "tab" plus its
 * number, views inside that fragment, and dialog fragments by their tags, and they run the main
 * looper. They also seed and read the bookmark table directly through the static
 * BrowserActivity.db. A dialog must have been shown and idle() run before dialog() is called, or
 * findFragmentByTag returns null and the cast chain fails.
 */
package com.lordania.web_browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

// Finds the app's tabs, views and dialogs the way the activity tags them.
final class BrowserTestSupport {
    private BrowserTestSupport() {
    }

    static void idle() {
        // Runs every task queued on the main looper, including pending fragment transactions that
        // show or dismiss dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TabFragment tab(BrowserActivity activity, int number) {
        return (TabFragment) activity.getSupportFragmentManager().findFragmentByTag("tab" + number);
    }

    /**
     * The generic return lets callers assign straight to any View subtype. A mismatched type fails
     * with ClassCastException at the caller.
     */
    static <T extends View> T view(BrowserActivity activity, int number, int id) {
        return tab(activity, number).getView().findViewById(id);
    }

    static WebView webView(BrowserActivity activity, int number) {
        return view(activity, number, R.id.webview);
    }

    static String loadedUrl(BrowserActivity activity, int number) {
        return shadowOf(webView(activity, number)).getLastLoadedUrl();
    }

    // A page starts loading in the tab and reports its title, as the WebView's clients hear it.
    static void showPage(BrowserActivity activity, int number, String url, String title) {
        WebView webView = webView(activity, number);
        // onPageStarted comes before onReceivedTitle, the order in which a real load reports them.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
    }

    // Picks an item of the tab's setting menu, as its popup does.
    static void menu(BrowserActivity activity, int number, int itemId) {
        // menuListener is an inner class of TabFragment, hence `new` on the tab instance. idle()
        // lets any dialog the item opens attach.
        tab(activity, number).new menuListener().onMenuItemClick(new RoboMenuItem(itemId));
        idle();
    }

    static android.app.AlertDialog dialog(BrowserActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The cast expects the fragment to build a framework android.app.AlertDialog, not a
        // support one.
        return (android.app.AlertDialog) fragment.getDialog();
    }

    static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Column names are backquoted as in the app's own queries, and `update` is set equal to
     * `last`. It returns the new row's id, or -1 if SQLiteDatabase.insert fails.
     */
    static long insertBookmark(String title, String url, int expire, long last) {
        ContentValues values = new ContentValues();
        values.put("`title`", title);
        values.put("`url`", url);
        values.put("`expire`", expire);
        values.put("`last`", last);
        values.put("`update`", last);
        return BrowserActivity.db.insert("`bookmark`", null, values);
    }

    // The bookmark table's rows as "title url expire", in _id order.
    static List<String> bookmarks() {
        List<String> rows = new ArrayList<>();
        // Ordering by _id gives insertion order, independent of how the app sorts its lists.
        try (Cursor cursor = BrowserActivity.db.rawQuery("select `title`, `url`, `expire` from `bookmark` order by `_id`", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
            }
        }
        return rows;
    }
}
