/*
 * Checks what the first tab loads and where a later link goes. A plain launch loads start_url in
 * tab 1, and a VIEW intent at launch loads its own URL there instead. A VIEW intent sent to the
 * running activity opens tab 2, listed ahead of tab 1 in tabList.
 */
package com.lordania.web_browser;

import static com.lordania.web_browser.BrowserTestSupport.idle;
import static com.lordania.web_browser.BrowserTestSupport.loadedUrl;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

// The start opens one tab with the start page or the VIEW intent's URL; a later link opens
// a new tab.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchOpensStartPageInFirstTab() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // tabList holds tab numbers, and the first tab is numbered 1.
        assertEquals(Arrays.asList(1), activity.tabList);
        assertEquals(activity.getString(R.string.start_url), loadedUrl(activity, 1));
    }

    @Test
    public void viewIntentOpensItsUrlAndLaterLinkOpensNewTab() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))).setup();
        BrowserActivity activity = controller.get();
        assertEquals("https://example.org/a", loadedUrl(activity, 1));

        // newIntent delivers the intent to the running activity. idle lets the new tab's fragment
        // work finish before the checks.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));
        idle();
        // The newest tab is listed first.
        assertEquals(Arrays.asList(2, 1), activity.tabList);
        assertEquals("https://example.org/b", loadedUrl(activity, 2));
    }
}
