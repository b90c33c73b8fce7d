package com.lordania.web_browser;

import static com.lordania.web_browser.BrowserTestSupport.click;
import static com.lordania.web_browser.BrowserTestSupport.dialog;
import static com.lordania.web_browser.BrowserTestSupport.loadedUrl;
import static com.lordania.web_browser.BrowserTestSupport.menu;
import static com.lordania.web_browser.BrowserTestSupport.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The items of the tab's setting menu.
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private BrowserActivity activity;
    private SharedPreferences preferences;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Gives the menu items a current URL and title to work from.
        showPage(activity, 1, "https://example.org/", "Example");
    }

    @Test
    public void startPageIsGoneToAndSetToThisPageOrTheDefault() {
        menu(activity, 1, R.id.menuGotoStartpage);
        // Before anything is saved, the start page falls back to R.string.start_url.
        assertEquals(activity.getString(R.string.start_url), loadedUrl(activity, 1));

        menu(activity, 1, R.id.menuSetStartpage);
        AlertDialog set = dialog(activity, "setStartpage");
        // The start page dialog opens prefilled with the current page's URL.
        assertEquals("https://example.org/", ((TextView) set.findViewById(R.id.url)).getText().toString());
        click(set, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.edited_startpage), ShadowToast.getTextOfLatestToast());
        menu(activity, 1, R.id.menuGotoStartpage);
        assertEquals("https://example.org/", loadedUrl(activity, 1));

        menu(activity, 1, R.id.menuSetStartpage);
        set = dialog(activity, "setStartpage");
        set.findViewById(R.id.startpage_d).performClick();
        click(set, DialogInterface.BUTTON_POSITIVE);
        // Choosing startpage_d stores the default start_url under "startpage" rather than the
        // current page.
        assertEquals(activity.getString(R.string.start_url), preferences.getString("startpage", null));
    }

    @Test
    public void shareAndOpenInOtherBrowserLeaveThisAppOut() {
        menu(activity, 1, R.id.menuShare);
        // Sharing goes through a chooser. The inner intent's text is the title, a newline, then
        // the URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Example\nhttps://example.org/", share.getStringExtra(Intent.EXTRA_TEXT));

        // Only this app takes the page: the plain chooser.
        menu(activity, 1, R.id.openOtherBrowser);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://example.org/"), target.getData());
        // With no other browser installed, the target carries no package, so the plain chooser
        // resolves it.
        assertNull(target.getPackage());

        // Once two other browsers can open https links, the target is pinned to com.example.a and
        // com.example.b goes into the chooser's initial intents. Each other browser therefore gets
        // its own explicit intent.
        addBrowser("com.example.b");
        addBrowser("com.example.a");
        menu(activity, 1, R.id.openOtherBrowser);
        chooser = shadowOf(activity).getNextStartedActivity();
        target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.a", target.getPackage());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.example.b", ((Intent) others[0]).getPackage());
    }

    /**
     * Registers an activity with a VIEW/DEFAULT filter for the https scheme, which is enough for
     * the package manager shadow to report it as able to open the page.
     */
    private void addBrowser(String packageName) {
        ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Each checkbox decides what is cleared. The first pass, with only cache checked, clears form
     * data and leaves the cookie. The second, with only cookie checked, removes the cookie and
     * leaves form data alone.
     */
    @Test
    public void deleteHistoryClearsWhatEachBoxCovers() {
        CookieManager.getInstance().setCookie("https://example.org/", "a=b");
        menu(activity, 1, R.id.menuDeleteHistory);
        AlertDialog delete = dialog(activity, "deleteHistory");
        ((CheckBox) delete.findViewById(R.id.cache)).setChecked(true);
        click(delete, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.deleted_history), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(WebViewDatabase.getInstance(activity)).wasClearFormDataCalled());
        assertEquals("a=b", CookieManager.getInstance().getCookie("https://example.org/"));

        // The recorded call is reset so that the assertFalse below sees only the second deletion.
        shadowOf(WebViewDatabase.getInstance(activity)).resetClearFormData();
        menu(activity, 1, R.id.menuDeleteHistory);
        delete = dialog(activity, "deleteHistory");
        ((CheckBox) delete.findViewById(R.id.cookie)).setChecked(true);
        click(delete, DialogInterface.BUTTON_POSITIVE);
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"));
        assertFalse(shadowOf(WebViewDatabase.getInstance(activity)).wasClearFormDataCalled());
    }

    @Test
    public void noteIsSavedAndCancelKeepsIt() {
        menu(activity, 1, R.id.menuNote);
        AlertDialog note = dialog(activity, "note");
        ((EditText) note.findViewById(R.id.text)).setText("milk");
        // The positive button saves the text under the preference "note".
        click(note, DialogInterface.BUTTON_POSITIVE);

        menu(activity, 1, R.id.menuNote);
        note = dialog(activity, "note");
        assertEquals("milk", ((EditText) note.findViewById(R.id.text)).getText().toString());
        ((EditText) note.findViewById(R.id.text)).setText("eggs");
        // The negative button discards the edit, so the stored note stays "milk".
        click(note, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("milk", preferences.getString("note", null));
    }

    @Test
    public void privacyPolicyReviewAndExit() {
        menu(activity, 1, R.id.privacyPolicy);
        // The privacy policy opens inside the tab, not in another app.
        assertEquals(activity.getString(R.string.privacy_policy_url), loadedUrl(activity, 1));

        menu(activity, 1, R.id.menuReview);
        // The review item opens the app's own listing through a market: URI.
        assertEquals(Uri.parse("market://details?id=com.lordania.web_browser"),
                shadowOf(activity).getNextStartedActivity().getData());
        // With no app store on the device, the item says so instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(activity, 1, R.id.menuReview);
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());

        menu(activity, 1, R.id.menuExit);
        // The exit item finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
