/*
 * Tests for tab 1's navigation. The WebViewClient and WebChromeClient the tab installed are taken
 * from the shadow and their callbacks called directly, and the tests then check view visibility,
 * loaded URLs, started intents and the activity's tabList. DeviceWebViewShadow supplies the engine
 * behaviour the app relies on: a handler, the focused link, key dispatch to the view's listener
 * and kept HTTP logins. tabList holds tab numbers with the newest first.
 */
package com.lordania.web_browser;

import static com.lordania.web_browser.BrowserTestSupport.idle;
import static com.lordania.web_browser.BrowserTestSupport.loadedUrl;
import static com.lordania.web_browser.BrowserTestSupport.view;
import static com.lordania.web_browser.BrowserTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

// The URL bar, progress and ad banner, the back key, new windows and
// intent:// links, driven through the clients that TabFragment sets on its WebView.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebViewShadow.class)
public class NavigationTest {
    private BrowserActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        webView = webView(activity, 1);
        // The client is captured once per test; the tab keeps the same WebView throughout.
        client = shadowOf(webView).getWebViewClient();
    }

    private int visibility(int id) {
        return view(activity, 1, id).getVisibility();
    }

    @Test
    public void goLoadsAddressOrSearchAndReloadReloads() {
        EditText urlText = view(activity, 1, R.id.urltext);
        client.onPageStarted(webView, "https://example.org/", null);
        // While the bar's text matches the started page, reload is offered and the go button is
        // hidden; editing the text swaps them.
        assertEquals(View.VISIBLE, visibility(R.id.reloadButton));
        assertEquals(View.GONE, visibility(R.id.gotoButton));

        urlText.setText("example.com/page");
        assertEquals(View.GONE, visibility(R.id.reloadButton));
        assertEquals(View.VISIBLE, visibility(R.id.gotoButton));
        view(activity, 1, R.id.gotoButton).performClick();
        assertEquals("http://example.com/page", loadedUrl(activity, 1));

        urlText.setText("cat pictures");
        urlText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Text with a space is treated as a search: it is appended to R.string.search_url with the
        // space encoded as %20. IME_ACTION_DONE acts like the go button.
        assertEquals(activity.getString(R.string.search_url) + "cat%20pictures", loadedUrl(activity, 1));

        // Putting the current URL back restores the reload button, which reloads instead of
        // loading.
        urlText.setText("https://example.org/");
        view(activity, 1, R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void progressBarAndAdBannerFollowThePage() {
        // The banner stays visible on the start page and on the privacy policy page. A progress of
        // 100 hides the progress bar.
        client.onPageStarted(webView, activity.getString(R.string.start_url), null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.adView));
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, visibility(R.id.progressBar));

        client.onPageStarted(webView, activity.getString(R.string.privacy_policy_url), null);
        assertEquals(View.VISIBLE, visibility(R.id.adView));

        // Any other page hides the banner while it loads.
        client.onPageStarted(webView, "https://example.org/", null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals(View.GONE, visibility(R.id.adView));
        // WebResourceError is subclassed here only to supply an error code and description. A
        // main-frame error hides the progress bar and brings the banner back.
        client.onReceivedError(webView, mainFrameRequest("https://example.org/"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.GONE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.adView));

        // A page no taller than the view shows the banner when it finishes.
        client.onPageStarted(webView, "https://example.org/short", null);
        client.onPageFinished(webView, "https://example.org/short");
        assertEquals(View.VISIBLE, visibility(R.id.adView));
    }

    @Test
    public void backGoesBackThenClosesTheTab() {
        // makeTab adds tab 2 in front of tab 1 in tabList.
        activity.makeTab("https://example.org/b");
        idle();
        WebView second = webView(activity, 2);
        shadowOf(second).setCanGoBack(true);
        // While the page can go back, the back key navigates back and every tab stays open.
        pressBack(second);
        assertEquals(1, shadowOf(second).getGoBackInvocations());
        assertEquals(Arrays.asList(2, 1), activity.tabList);
        assertFalse(activity.isFinishing());

        shadowOf(second).setCanGoBack(false);
        pressBack(second);
        // idle() runs any posted work before tabList is checked. Closing the tab then leaves only
        // tab 1, and the activity keeps running.
        idle();
        assertEquals(Collections.singletonList(1), activity.tabList);
        assertFalse(activity.isFinishing());
    }

    // The window hands the key to the focused WebView first; the activity ignores what it leaves.
    private void pressBack(WebView focused) {
        // Both the down and the up event are sent, as a real key press would send them.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!focused.dispatchKeyEvent(event)) {
                // KeyEvent.dispatch calls the activity's onKeyDown or onKeyUp with the event.
                event.dispatch(activity, null, activity);
            }
        }
    }

    @Test
    public void newWindowOpensInNewTab() {
        // A link's target window: its URL opens in a new tab.
        ((DeviceWebViewShadow) Shadow.extract(webView)).focusedHref = "https://example.org/link";
        // With a null resultMsg, the link set as focusedHref is what the client opens: tab 2 loads
        // it and goes to the front.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null));
        idle();
        assertEquals(Arrays.asList(2, 1), activity.tabList);
        assertEquals("https://example.org/link", loadedUrl(activity, 2));

        // A script's window.open: the URL the child WebView starts opens in a new tab.
        ((DeviceWebViewShadow) Shadow.extract(webView)).focusedHref = null;
        // The transport is bound to this WebView and travels as the message's obj; the client puts
        // the child WebView on it.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message targets a main-looper handler, so sending it is handled on the thread the
        // test idles.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, resultMsg));
        WebView child = transport.getWebView();
        // The first page the child starts opens as tab 3, in front of the others.
        shadowOf(child).getWebViewClient().onPageStarted(child, "https://example.org/popup", null);
        idle();
        assertEquals(Arrays.asList(3, 2, 1), activity.tabList);
        assertEquals("https://example.org/popup", loadedUrl(activity, 3));
    }

    @Test
    public void intentLinkStartsTheAppThatTakesIt() {
        String url = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        // With no app for the zxing scheme, the intent: link is left to the WebView: no activity
        // starts and the bar shows the link.
        assertFalse(client.shouldOverrideUrlLoading(webView, url));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(url, ((EditText) view(activity, 1, R.id.urltext)).getText().toString());

        // Registers an activity that accepts VIEW with DEFAULT and BROWSABLE for zxing, so the
        // parsed intent resolves.
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("zxing");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        ((EditText) view(activity, 1, R.id.urltext)).setText("https://example.org/");

        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("zxing://scan/"), started.getData());
        assertEquals("com.example.scanner", started.getPackage());
        assertEquals("https://example.org/", ((EditText) view(activity, 1, R.id.urltext)).getText().toString());
    }

    /**
     * A minimal GET request flagged as main frame, so onReceivedError treats it as the page itself
     * failing. It is package-private static so other tests can build one too.
     */
    static WebResourceRequest mainFrameRequest(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
