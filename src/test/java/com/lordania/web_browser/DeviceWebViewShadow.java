package com.lordania.web_browser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

// Robolectric's WebView has no browser engine behind it: getHandler() is null, requestFocusNodeHref
// hands back no link, dispatchKeyEvent skips the view's key listener and HTTP logins are not kept.
// This shadow does those as a device's WebView does, with focusedHref as the link under the finger.
@Implements(WebView.class)
public class DeviceWebViewShadow extends ShadowWebView {
    String focusedHref;
    private final Map<String, String[]> httpLogins = new HashMap<>();
    @RealObject
    private WebView realWebView;

    @Implementation
    protected Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        hrefMsg.getData().putString("url", focusedHref);
        hrefMsg.sendToTarget();
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        return reflector(ViewReflector.class, realWebView).dispatchKeyEvent(event);
    }

    @Implementation
    protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        httpLogins.put(host + " " + realm, new String[]{username, password});
    }

    @Implementation
    protected String[] getHttpAuthUsernamePassword(String host, String realm) {
        return httpLogins.get(host + " " + realm);
    }

    // Without an engine FileChooserParams.parseResult throws; a device's gives the picked file, or
    // null when nothing was picked.
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParamsShadow {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[]{data.getData()};
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }
}
