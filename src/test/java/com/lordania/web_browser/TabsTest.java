/*
 * Opens the tab list dialog from the current tab's menu, reads its rows straight from the adapter
 * and presses its buttons. Each action is then checked against tabList order, which tab fragments
 * are hidden and what each tab loaded. showPage gives tab 1 a title and URL, so its row has text
 * to compare. The second test recreates the activity and checks that tab numbers, order,
 * visibility and page URLs come back, and that numbering carries on.
 */
package com.lordania.web_browser;

import static com.lordania.web_browser.BrowserTestSupport.dialog;
import static com.lordania.web_browser.BrowserTestSupport.idle;
import static com.lordania.web_browser.BrowserTestSupport.loadedUrl;
import static com.lordania.web_browser.BrowserTestSupport.menu;
import static com.lordania.web_browser.BrowserTestSupport.tab;
import static com.lordania.web_browser.BrowserTestSupport.view;
import static com.lordania.web_browser.BrowserTestSupport.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

// The tab list dialog and its buttons, the tab's close button, and recreation.
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Opens the list through the current tab's menu each time and returns the ListView of the
     * dialog tagged tabList.
     */
    private static ListView openTabList(BrowserActivity activity) {
        menu(activity, activity.getCurrentTabNumber(), R.id.menuTabList);
        return dialog(activity, "tabList").findViewById(R.id.listView);
    }

    /**
     * Builds a new row from the adapter with no view to reuse, so the check does not depend on the
     * list having laid out any children.
     */
    private static View row(ListView listView, int position) {
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String rowText(ListView listView, int position, int id) {
        return ((TextView) row(listView, position).findViewById(id)).getText().toString();
    }

    @Test
    public void tabListMakesSwitchesDuplicatesAndClosesTabs() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        showPage(activity, 1, "https://example.org/", "Example");

        openTabList(activity);
        dialog(activity, "tabList").findViewById(R.id.newButton).performClick();
        idle();
        // The New button puts tab 2 in front and loads nothing, so it has no URL yet.
        assertEquals(Arrays.asList(2, 1), activity.tabList);
        assertNull(loadedUrl(activity, 2));

        ListView rows = openTabList(activity);
        assertEquals(2, rows.getCount());
        // Rows follow tabList order, so row 0 is the blank tab 2: its title shows the blank text
        // in parentheses and its URL is empty.
        assertEquals("( " + activity.getString(R.string.blank) + " )", rowText(rows, 0, R.id.title));
        assertEquals("", rowText(rows, 0, R.id.url));
        assertEquals("Example", rowText(rows, 1, R.id.title));
        assertEquals("https://example.org/", rowText(rows, 1, R.id.url));

        // Clicking tab 1's row moves it to the front, shows it and hides tab 2.
        rows.performItemClick(row(rows, 1), 1, 1);
        idle();
        assertEquals(Arrays.asList(1, 2), activity.tabList);
        assertFalse(tab(activity, 1).isHidden());
        assertTrue(tab(activity, 2).isHidden());

        openTabList(activity);
        // Duplicate copies the current tab, tab 1, into a new tab 3 with the same URL, placed in
        // front.
        dialog(activity, "tabList").findViewById(R.id.duplicateButton).performClick();
        idle();
        assertEquals(Arrays.asList(3, 1, 2), activity.tabList);
        assertEquals("https://example.org/", loadedUrl(activity, 3));

        // Closing a row's tab drops it from the open list too.
        rows = openTabList(activity);
        // With the order 3, 1, 2, row 2 is the blank tab 2. Its edit button closes that tab.
        View blankRow = row(rows, 2);
        blankRow.findViewById(R.id.editButton).performClick();
        idle();
        assertEquals(Arrays.asList(3, 1), activity.tabList);
        assertNull(tab(activity, 2));
        // The list already open shrinks with it, so its adapter follows the tab list.
        assertEquals(2, rows.getAdapter().getCount());

        // Tab 3's own close button leaves tab 1 visible, and the activity stays open.
        view(activity, 3, R.id.closeButton).performClick();
        idle();
        assertEquals(Collections.singletonList(1), activity.tabList);
        assertFalse(tab(activity, 1).isHidden());
        assertFalse(activity.isFinishing());

        // Closing the only tab left finishes the activity.
        view(activity, 1, R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTabsAndNumbering() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        // Opens tab 2 with a URL, so recreation has two tabs and a non-default current tab to
        // restore.
        controller.get().makeTab("https://example.org/b");
        idle();

        BrowserActivity activity = controller.recreate().get();
        idle();
        // The tab number counter is restored as 2, so the next makeTab gives 3 rather than reusing
        // a number.
        assertEquals(2, activity.tabNumber);
        assertEquals(Arrays.asList(2, 1), activity.tabList);
        // The tab that was current before recreation is shown again, and the other stays hidden.
        assertFalse(tab(activity, 2).isHidden());
        assertTrue(tab(activity, 1).isHidden());
        assertEquals("https://example.org/b", tab(activity, 2).getPageUrl());

        // A null URL still opens a tab, numbered 3 from the restored counter and placed in front.
        activity.makeTab(null);
        idle();
        assertEquals(Arrays.asList(3, 2, 1), activity.tabList);
    }
}
