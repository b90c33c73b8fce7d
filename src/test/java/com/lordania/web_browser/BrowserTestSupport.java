package com.lordania.web_browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.fakes.RoboMenuItem;

// Finds the app's tabs, views and dialogs the way the activity tags them.
final class BrowserTestSupport {
    private BrowserTestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TabFragment tab(BrowserActivity activity, int number) {
        return (TabFragment) activity.getSupportFragmentManager().findFragmentByTag("tab" + number);
    }

    static <T extends View> T view(BrowserActivity activity, int number, int id) {
        return tab(activity, number).getView().findViewById(id);
    }

    static WebView webView(BrowserActivity activity, int number) {
        return view(activity, number, R.id.webview);
    }

    static String loadedUrl(BrowserActivity activity, int number) {
        return shadowOf(webView(activity, number)).getLastLoadedUrl();
    }

    // Picks an item of the tab's setting menu, as its popup does.
    static void menu(BrowserActivity activity, int number, int itemId) {
        tab(activity, number).new menuListener().onMenuItemClick(new RoboMenuItem(itemId));
        idle();
    }

    static android.app.AlertDialog dialog(BrowserActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (android.app.AlertDialog) fragment.getDialog();
    }
}
