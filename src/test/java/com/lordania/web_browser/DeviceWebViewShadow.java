package com.lordania.web_browser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// Robolectric's WebView has no browser engine behind it: getHandler() is null, requestFocusNodeHref
// hands back no link and dispatchKeyEvent skips the view's key listener. This shadow does those
// three as a device's WebView does, with focusedHref as the link under the finger.
@Implements(WebView.class)
public class DeviceWebViewShadow extends ShadowWebView {
    String focusedHref;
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

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }
}
