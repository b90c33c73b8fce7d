package com.lordania.web_browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String pageUrl) {
        String checkUrl = pageUrl.toLowerCase();
        if (!checkUrl.startsWith("http://") && !checkUrl.startsWith("https://") && !checkUrl.startsWith("ftp://") && !checkUrl.startsWith("intent://")) {
            pageUrl = "http://" + pageUrl;
        }
        super.loadUrl(pageUrl);
    }

    @Override
    public int getContentHeight () {
        return super.computeVerticalScrollRange();
    }
}
