/*
 * Drives tab 1's WebView through the listeners and clients its fragment installs, fetched from
 * Robolectric shadows and called directly instead of through touches or network. It then checks
 * what the activity did in response: context menu items, clipboard contents, share chooser
 * intents, DownloadManager requests, toasts, the HTTP login fragment and file chooser callbacks.
 * Before each test, launch sets up a new activity. The helpers chain the long-press steps: set the
 * hit test, fire the long-click listener, build the menu, pick an item and wait for posted work.
 */
package com.lordania.web_browser;

import static com.lordania.web_browser.BrowserTestSupport.click;
import static com.lordania.web_browser.BrowserTestSupport.dialog;
import static com.lordania.web_browser.BrowserTestSupport.idle;
import static com.lordania.web_browser.BrowserTestSupport.loadedUrl;
import static com.lordania.web_browser.BrowserTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The long-press menu, downloads, HTTP login, file upload and SSL errors, driven
// through the listeners and clients that TabFragment sets on its WebView.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebViewShadow.class, DeviceWebViewShadow.FileChooserParamsShadow.class})
public class PageActionsTest {
    // Kept so the download test can recreate the activity and carry on with the new one.
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    // Tab 1's WebView, looked up once, so later presses still land on tab 1 even after other tabs
    // open.
    private WebView webView;

    // setup runs the activity up to resumed, so tab 1 and its WebView exist by the time
    // webView(activity, 1) looks them up.
    @Before
    public void launch() {
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
        webView = webView(activity, 1);
    }

    // Long-presses the page on what the hit test gives and returns the context menu that the window
    // then builds for it.
    private ContextMenuBuilder longPress(int type, String extra) {
        // The menu differs by hit type, as the first test shows, so the hit test result must be in
        // place before the long-click listener runs.
        shadowOf(webView).setHitTestResult(DeviceWebViewShadow.createHitTestResult(type, extra));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // A new builder each time, filled by the window from the press just made, so menus from
        // earlier presses never mix in.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        webView.createContextMenu(menu);
        return menu;
    }

    // Keeps the menu's own order, so the list assertions check the order of the items as well as
    // their ids.
    private static List<Integer> itemIds(ContextMenuBuilder menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    // Routes the item through the activity as the window does for a context menu. idle then runs
    // posted work so toasts, new tabs and download requests exist before the assertions.
    private void pick(ContextMenuBuilder menu, int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
        idle();
    }

    // Takes the next started activity, expected to be a chooser wrapping the share intent in
    // EXTRA_INTENT, and returns that intent's EXTRA_TEXT. Each call consumes one started intent,
    // so each call must follow its own share pick.
    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void longPressMenuOpensCopiesSharesAndDownloads() {
        // A link gives items 1 to 4 and an image gives items 5 to 8. The combined case below gives
        // all eight, link items first.
        assertEquals(Arrays.asList(1, 2, 3, 4), itemIds(longPress(WebView.HitTestResult.ANCHOR_TYPE, "https://example.org/a")));
        assertEquals(Arrays.asList(5, 6, 7, 8), itemIds(longPress(WebView.HitTestResult.IMAGE_TYPE, "https://example.org/i.png")));
        // A plain text press leaves the WebView's own handling: no menu.
        assertEquals(0, longPress(WebView.HitTestResult.UNKNOWN_TYPE, null).size());

        ((DeviceWebViewShadow) Shadow.extract(webView)).focusedHref = "https://example.org/link";
        // Granting up front lets the two download picks below enqueue at once instead of asking
        // for permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The hit test extra carries only the image URL. The link URL used by the link items, as
        // item 3's copy shows, comes from the focused href set on the shadow just above.
        ContextMenuBuilder menu = longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.org/i.png");
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), itemIds(menu));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // Items 3 and 7 copy the link and the image. The clipboard holds only the latest copy, so
        // each is checked right after its own pick.
        pick(menu, 3);
        assertEquals("https://example.org/link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.url_copied), ShadowToast.getTextOfLatestToast());
        pick(menu, 7);
        assertEquals("https://example.org/i.png", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Items 4 and 8 share the link and the image, each read from the chooser that its pick
        // started.
        pick(menu, 4);
        assertEquals("https://example.org/link", sharedText());
        pick(menu, 8);
        assertEquals("https://example.org/i.png", sharedText());
        // Items 2 and 6 download the link and the image, giving two requests with the permission
        // already granted.
        pick(menu, 2);
        pick(menu, 6);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());
        // Item 5 opens the image in a new tab, numbered 2 because tab 1 is the only one so far.
        pick(menu, 5);
        assertEquals("https://example.org/i.png", loadedUrl(activity, 2));
        // Tab 1 is made current again before its WebView is pressed a second time. Item 1 then
        // opens the link in tab 3, the number after the 2 that item 5 used.
        activity.switchTab(1);
        idle();
        pick(longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.org/i.png"), 1);
        assertEquals("https://example.org/link", loadedUrl(activity, 3));
    }

    @Test
    public void downloadAsksPermissionThenSavesToDownloadsAndToastsTheEnd() {
        // Without the storage permission the download listener asks for it and enqueues nothing,
        // as the next two assertions check.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/files/a.zip", "", "", "application/zip", 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the application's shadow and also passed to the callback with
        // request code 1. The pending download is then enqueued.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(manager).getRequestCount());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The file name comes from the URL's last path segment: .../files/a.zip is saved as
        // Downloads/a.zip.
        assertEquals(Uri.fromFile(new File(downloads, "a.zip")), shadowOf(request).getDestination());

        // A name that resolves outside the Downloads folder is refused, and so is a URL with no
        // name at all.
        activity.downloadFile("https://example.org/%2E%2E");
        // The request count stays at 1, so the refused name added no request.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // Clears the earlier failure toast, so the next check cannot pass on the identical toast
        // from the case above.
        ShadowToast.reset();
        activity.downloadFile("https://example.org/");
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

        // Id 0 names the one enqueued request, the one fetched by getRequest(0). The status on its
        // shadow is what the completion handling reads.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals(activity.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
        // A successful download also hands the saved file's path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(downloads, "a.zip").getPath()));

        // The same id now reports failure, and the toast follows it. So the status is read again
        // on each broadcast rather than remembered.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        ShadowToast.reset();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

        // The end of a download is still told after the activity is recreated, as on a rotation.
        activity = controller.recreate().get();
        ShadowToast.reset();
        // The recreated activity must still receive the completion broadcast. The request's status
        // is still the failure set above.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    // Records the app's answer in one field, so a test can read either outcome: user:pass from
    // proceed, cancel from cancel, and null while unanswered. useHttpAuthUsernamePassword
    // returning true reports that stored credentials may be used for the request.
    static class RecordingAuthHandler extends HttpAuthHandler {
        String answer;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return true;
        }

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    @Test
    public void httpLoginAsksOnceSavesAndReusesOrCancels() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        RecordingAuthHandler first = new RecordingAuthHandler();
        client.onReceivedHttpAuthRequest(webView, first, "example.org", "members");
        idle();
        // The same request again before any answer must not stack a second login fragment, as the
        // count below checks.
        client.onReceivedHttpAuthRequest(webView, first, "example.org", "members");
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HttpAuthFragment).count());
        AlertDialog login = dialog(activity, "httpAuth");
        ((EditText) login.findViewById(R.id.userName)).setText("ann");
        ((EditText) login.findViewById(R.id.userPass)).setText("secret");
        // The positive button passes the typed name and password to the handler's proceed.
        click(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals("ann:secret", first.answer);

        RecordingAuthHandler again = new RecordingAuthHandler();
        // The same host and realm is answered from the saved login with no dialog, as the null
        // fragment lookup confirms.
        client.onReceivedHttpAuthRequest(webView, again, "example.org", "members");
        idle();
        assertEquals("ann:secret", again.answer);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("httpAuth"));

        RecordingAuthHandler other = new RecordingAuthHandler();
        // A different host and realm has no saved login, so the dialog comes back, and its
        // negative button cancels.
        client.onReceivedHttpAuthRequest(webView, other, "example.net", "staff");
        idle();
        click(dialog(activity, "httpAuth"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", other.answer);
    }

    static class Files implements ValueCallback<Uri[]> {
        /**
         * Starts as an empty array rather than null, so assertNull shows the callback was called
         * with null, not merely never called.
         */
        Uri[] value = {};

        @Override
        public void onReceiveValue(Uri[] value) {
            this.value = value;
        }
    }

    @Test
    public void fileInputGetsTheChosenFileOrNull() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Asks for one image. createIntent gives the ACTION_GET_CONTENT intent that the test
        // expects to see started.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        Files first = new Files();
        // Returning true means the app takes the callback and will answer it later.
        assertTrue(chrome.onShowFileChooser(webView, first, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        // A second request answers the first with null.
        Files second = new Files();
        chrome.onShowFileChooser(webView, second, params);
        assertNull(first.value);
        Intent picked = new Intent().setData(Uri.parse("content://media/1"));
        // A RESULT_OK result with a data URI reaches the pending second callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, second.value);

        Files cancelled = new Files();
        chrome.onShowFileChooser(webView, cancelled, params);
        // A cancelled result with no data answers the callback with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.value);
    }

    @Test
    public void sslErrorIsTold() {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
            }
        };
        // A null SslError is enough here, since only the toast is checked.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        assertEquals(activity.getString(R.string.ssl_error_occurred), ShadowToast.getTextOfLatestToast());
    }
}
