package com.lordania.web_browser;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabFragment extends Fragment {
    private BrowserActivity activity;
    /**
     * Index of this tab in the activity's tab set, read from the arguments; it is compared with
     * the current tab number and passed back when asking to close or to open dialogs for this tab.
     */
    private int tabNumber;
    /**
     * Decides in moveTo whether typed text is treated as an address or as a search query.
     */
    private Pattern urlPattern;
    private CustomWebView webView;
    private AdView adView;
    private EditText urlText;
    private ImageButton gotoButton;
    private ImageButton reloadButton;
    private ImageButton closeButton;
    private ImageButton settingButton;
    private ImageButton bookmarkListButton;
    private ImageButton bookmarkAddButton;
    private ProgressBar progressBar;
    /**
     * Latest title, URL and PNG favicon bytes seen from the WebView callbacks; each may be null
     * before the first page reports it.
     */
    private String pageTitle;
    private String pageUrl;
    private byte[] pageFavicon;
    /**
     * Handler of the most recent HTTP auth challenge, kept so httpAuth can answer it after the
     * dialog closes; a newer challenge replaces it.
     */
    private HttpAuthHandler httpAuthHandler;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment instance, and so its fields, survive configuration changes, but the view
        // and all listeners below are rebuilt on each onCreateView.
        setRetainInstance(true);

        // Case-insensitive and anchored at the start: an optional http or https prefix, then
        // non-dot characters, a dot, and at least one more non-dot character. "example.com"
        // matches; "cats" does not and becomes a search; "what is 3.5" also matches because spaces
        // are not excluded.
        urlPattern = Pattern.compile("(?i)^(https?://)?[^.]+\\.[^.]+");

        // The cast requires the host to be BrowserActivity; any other host throws
        // ClassCastException here.
        activity = (BrowserActivity) getActivity();

        final View view = inflater.inflate(R.layout.tab_fragment, container, false);
        webView = view.findViewById(R.id.webview);
        adView = view.findViewById(R.id.adView);
        urlText = view.findViewById(R.id.urltext);
        gotoButton = view.findViewById(R.id.gotoButton);
        reloadButton = view.findViewById(R.id.reloadButton);
        closeButton = view.findViewById(R.id.closeButton);
        settingButton = view.findViewById(R.id.settingButton);
        bookmarkListButton = view.findViewById(R.id.bookmarkListButton);
        bookmarkAddButton = view.findViewById(R.id.bookmarkAddButton);
        progressBar = view.findViewById(R.id.progressBar);

        // 広告
        MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000");
        // The banner is requested once per view creation; its visibility is switched afterwards by
        // the page callbacks.
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // WebViewの設定
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // JavaScriptを許可
        webSettings.setDomStorageEnabled(true); // DOM Storage APIを許可
        webSettings.setDatabaseEnabled(true); // データベースAPIを許可
        webSettings.setSupportMultipleWindows(true); // 複数ウィンドウを許可
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 自動的にウィンドウを開くことを許可
        // Compatibility mode lets a secure page load some insecure subresources, as the WebView
        // decides, instead of blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setLoadsImagesAutomatically(true); // 画像を読み込む
        webSettings.setBuiltInZoomControls(true); // ズーム機能を有効
        webSettings.setDisplayZoomControls(false); // ズーム機能のためのコントローラーを非表示
        webSettings.setSupportZoom(true); // ズームをサポート
        webSettings.setUseWideViewPort(true); // 表示領域より広い画面はスクロール可能にする
        webSettings.setLoadWithOverviewMode(true); // 画面に収まるサイズに縮小

        // 新しいタブが開かれた時にするWebViewの処理
        final Bundle args = getArguments();
        // The arguments bundle must be present; a missing tabNumber key reads as 0.
        tabNumber = args.getInt("tabNumber");

        pageUrl = args.getString("pageUrl");
        // Saved WebView state wins over the pageUrl argument, so a recreated tab returns to its
        // history rather than the first address; with neither, the WebView stays blank.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState); // 開いていたタブの復元
        } else {
            if (pageUrl != null) {
                webView.loadUrl(pageUrl); // 指定されたURLを読み込む
            }
        }

        // WebViewのイベントリスナー
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // When an external app takes the URL, the field and favicon are left unchanged and
                // the WebView doesn't load it. Otherwise the WebView performs the load itself.
                if (!startIntent(url)) {
                    // The favicon is cleared so the previous page's icon is not reported for the
                    // new URL until onReceivedIcon supplies one.
                    pageFavicon = null;
                    // pageUrl must be assigned before setText, so the text watcher sees the field
                    // equal to pageUrl and shows the reload button instead of the go button.
                    pageUrl = url;
                    urlText.setText(pageUrl);
                    return false;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageFavicon = null;
                pageUrl = url;
                urlText.setText(pageUrl);
                // Progress is reset so a new load does not start from the previous page's value.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE); // プログレスバーを表示
                // The comparison is an exact string match; an address that differs only by a
                // trailing slash or query hides the banner.
                if (url.equals(getString(R.string.start_url)) || url.equals(getString(R.string.privacy_policy_url))) {
                    adView.setVisibility(View.VISIBLE); // スタートページかプライバシーポリシーの場合のみ広告を表示
                } else {
                    adView.setVisibility(View.GONE); // 広告を非表示
                }

                // 開かれたタブが現在表示されているタブと一致する場合
                if (tabNumber == activity.getCurrentTabNumber()) {
                    webView.requestFocus(View.FOCUS_DOWN); // フォーカスを設定
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The title is taken from the view here because onReceivedTitle may not fire for
                // every page.
                pageTitle = view.getTitle();
                pageUrl = url;
                urlText.setText(pageUrl);
                progressBar.setVisibility(View.GONE); // プログレスバーを非表示
                // A page whose content fits without scrolling shows the banner at the end of
                // loading; taller pages keep the visibility chosen in onPageStarted.
                if (webView.getHeight() >= webView.getContentHeight()) {
                    adView.setVisibility(View.VISIBLE); // 広告を表示
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // メインドキュメントの場合
                if (request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // メインドキュメントの場合で、400番台または500番台のエラーの場合
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                    progressBar.setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the request, so the page does not
                // load over a bad certificate; the user only sees the message.
                super.onReceivedSslError(webView, handler, error);
                activity.printMessage(getString(R.string.ssl_error_occurred));
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                httpAuthHandler = handler;
                // WebView にすでにパスワードが登録されているかを調べる
                String username = null;
                String password = null;
                // Stored credentials are consulted only when the handler allows it, and only a
                // pair of exactly two entries is used.
                if (httpAuthHandler.useHttpAuthUsernamePassword() && view != null) {
                    final String[] userPass = view.getHttpAuthUsernamePassword(host, realm);
                    if (userPass != null && userPass.length == 2) {
                        username = userPass[0];
                        password = userPass[1];
                    }
                }
                if (username != null && password != null) {
                    httpAuthHandler.proceed(username, password);
                } else {
                    // ダイアログを表示
                    final FragmentManager fragmentManager = getFragmentManager();
                    // The tag check keeps a second dialog from stacking; if one is already open,
                    // its answer goes to whichever handler was stored last.
                    if (fragmentManager.findFragmentByTag("httpAuth") == null) {
                        final Bundle args = new Bundle();
                        args.putInt("tabNumber", tabNumber);
                        args.putString("host", host);
                        args.putString("realm", realm);
                        final HttpAuthFragment fragment = new HttpAuthFragment();
                        fragment.setArguments(args);
                        fragment.show(fragmentManager, "httpAuth");
                    }
                }
            }
        });

        // WebChromeClientイベントの設定
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
                // リンク先のURLを取得
                final Message message = view.getHandler().obtainMessage();
                // requestFocusNodeHref fills the message data with the "url" of the focused link,
                // which is null when the window was opened by script without a link.
                view.requestFocusNodeHref(message);
                final String url = message.getData().getString("url");

                // A known link URL that no external app takes opens as a new tab; otherwise a
                // throwaway child WebView is handed over to learn the address the new window would
                // load.
                if (url != null && !startIntent(url)) {
                    // 新しいタブで開く
                    activity.makeTab(url);
                } else {
                    // 子WebViewで読み込み先のURLを受け取る
                    final WebView childWebView = new WebView(activity);
                    // The child's first onPageStarted reveals the target URL; it is opened in a
                    // new tab unless an app takes it, and the child is torn down at once so it
                    // never renders.
                    childWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // 読み込み先のURLを新しいタブで開く
                            if (!startIntent(url)) {
                                activity.makeTab(url);
                            }
                            // 使い終わったら子WebViewを破棄する
                            childWebView.stopLoading();
                            childWebView.setWebViewClient(null);
                            childWebView.setWebChromeClient(null);
                            childWebView.destroy();
                        }
                    });
                    // 子WebViewを親WebViewに紐付け
                    final WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                    webViewTransport.setWebView(childWebView);
                    resultMsg.sendToTarget();
                }
                // Returning true tells the WebView a window was supplied, in both branches.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                pageTitle = title;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap favicon) {
                super.onReceivedIcon(view, favicon);
                // The bitmap is stored as lossless PNG bytes; any failure is ignored, which leaves
                // the null set at page start.
                if (favicon != null) {
                    try {
                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        favicon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                        pageFavicon = byteArrayOutputStream.toByteArray();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The animated setProgress overload exists only from API 24, so older devices use
                // the plain one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    progressBar.setProgress(newProgress, true); // アニメーション付きでプログレスバーを設定
                } else {
                    progressBar.setProgress(newProgress); // プログレスバーを設定
                }
                // The bar is hidden once loading reaches 100 percent, in addition to the hide in
                // onPageFinished.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE); // プログレスバーを非表示
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier chooser callback is answered with null first, because the WebView
                // waits on each callback until it receives a value.
                if(uploadMessage != null){
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // Request code 1 is the one onActivityResult checks to deliver the chosen
                    // files.
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    // With no app to pick files, the callback is dropped and false tells the
                    // WebView no chooser was shown.
                    uploadMessage = null;
                    return false;
                }
                return true;
            }
        });

        // ダウンロードを開始
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // Only the URL is passed on; user agent, content disposition, MIME type and length
                // are not used.
                activity.downloadFile(url);
            }
        });

        // バックキーでWebViewのバック
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is acted on, so one press steps back once; key-down
                // events fall through unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        } else {
                            // 戻るページがない場合、自身のタブを閉じる
                            activity.closeTab(tabNumber);
                        }
                    }
                }
                return false;
            }
        });

        // URL入力欄
        urlText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because the page callbacks set the field to pageUrl, the reload button shows
                // after each navigation, and any edit that differs switches to the go button.
                if (s.toString().equals(pageUrl)) {
                    gotoButton.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                } else {
                    reloadButton.setVisibility(View.GONE);
                    gotoButton.setVisibility(View.VISIBLE);
                }
            }
        });
        urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next, or an Enter key-up all navigate; returning true consumes every
                // editor action, including ones that do not navigate.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    moveTo();
                }
                return true;
            }
        });

        // ページ表示ボタン
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTo();
            }
        });

        // 再読み込みボタン
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard is closed before reloading so the page is not covered.
                final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);

                webView.reload(); // ページの再読み込み
                webView.requestFocus(View.FOCUS_DOWN); // フォーカスを設定
            }
        });

        // タブを閉じるボタン
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.closeTab(tabNumber);
            }
        });

        // 設定ボタン
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built from the setting menu resource each time; item clicks are
                // handled by menuListener.
                final PopupMenu popupMenu = new PopupMenu(activity, v);
                final MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.setting, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new menuListener());
                popupMenu.show();
            }
        });

        // ブックマークリストボタン
        bookmarkListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager fragmentManager = getFragmentManager();
                // The tag check prevents opening a second bookmark list while one is showing.
                if (fragmentManager.findFragmentByTag("bookmarkList") == null) {
                    final Bundle args = new Bundle();
                    args.putInt("tabNumber", tabNumber);
                    final BookmarkListFragment fragment = new BookmarkListFragment();
                    fragment.setArguments(args);
                    fragment.show(fragmentManager, "bookmarkList");
                }
            }
        });

        // ブックマーク追加ボタン
        bookmarkAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.findFragmentByTag("addBookmark") == null) {
                    final Bundle args = new Bundle();
                    // Title and URL may still be null if no page has loaded yet.
                    args.putString("pageTitle", pageTitle);
                    args.putString("pageUrl", pageUrl);
                    final EditBookmarkFragment fragment = new EditBookmarkFragment();
                    fragment.setArguments(args);
                    fragment.show(fragmentManager, "addBookmark");
                }
            }
        });

        // 画像やリンクが長押しされたときにコンテクストメニューを設定
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The context menu is registered only when the touch hit an image or link, and
                // returning false lets the normal long-press continue to show it;
                // onCreateContextMenu unregisters it again so plain text gets no menu.
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                final int type = hitTestResult.getType(); // 各定数の意味はHitTestResultを参照すること
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    registerForContextMenu(webView);
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.equals(webView)) {
            final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            // Item ids 1 to 4 are link actions and 5 to 8 image actions, matching the cases in
            // onContextItemSelected; an image inside a link gets all eight.
            if (hitTestResult.getType() == WebView.HitTestResult.ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.add(0, 1, 0, R.string.open_link_in_new_tab);
                menu.add(0, 2, 0, R.string.download_link);
                menu.add(0, 3, 0, R.string.copy_link_url);
                menu.add(0, 4, 0, R.string.share_link);
            }
            if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.add(0, 5, 0, R.string.open_image_in_new_tab);
                menu.add(0, 6, 0, R.string.download_image);
                menu.add(0, 7, 0, R.string.copy_image_url);
                menu.add(0, 8, 0, R.string.share_image);
            }
            // Unregistering here means the next long press must pass the hit-type check again
            // before a menu appears.
            unregisterForContextMenu(webView);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The hit test is read again at selection time, since the menu itself only stores item
        // ids.
        final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        String linkUrl;
        String imageUrl;
        // For an image inside a link, getExtra gives the image source, so the link address has to
        // come from requestFocusNodeHref.
        if (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            final Message message = webView.getHandler().obtainMessage();
            webView.requestFocusNodeHref(message);
            linkUrl = message.getData().getString("url");
            imageUrl = hitTestResult.getExtra();
        } else {
            // For a plain link or plain image, both variables get the same getExtra value; only
            // the matching group of items was offered.
            linkUrl = hitTestResult.getExtra();
            imageUrl = hitTestResult.getExtra();
        }

        // Copy actions are skipped when no clipboard service is available.
        final ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        switch (item.getItemId()) {
            // リンクを新しいタブで開く
            case 1:
                activity.makeTab(linkUrl);
                break;
            // リンクをダウンロード
            case 2:
                activity.downloadFile(linkUrl);
                break;
            // リンクのURLをコピー
            case 3:
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", linkUrl));
                    activity.printMessage(getString(R.string.url_copied));
                }
                break;
            // リンクを共有
            case 4:
                final Intent shareLinkIntent = new Intent(Intent.ACTION_SEND);
                shareLinkIntent.setType("text/plain");
                shareLinkIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);
                startActivity(Intent.createChooser(shareLinkIntent, getString(R.string.share_link)));
                break;
            // 画像を新しいタブで開く
            case 5:
                activity.makeTab(imageUrl);
                break;
            // 画像をダウンロード
            case 6:
                activity.downloadFile(imageUrl);
                break;
            // 画像のURLをコピー
            case 7:
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", imageUrl));
                    activity.printMessage(getString(R.string.url_copied));
                }
                break;
            // 画像を共有
            case 8:
                final Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                shareImageIntent.setType("text/plain");
                shareImageIntent.putExtra(Intent.EXTRA_TEXT, imageUrl);
                startActivity(Intent.createChooser(shareImageIntent, getString(R.string.share_image)));
                break;
            default:
                // Ids not added by onCreateContextMenu go to the default handling, which returns
                // false.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // URLにWebViewを移動
    public void loadUrl(String url) {
        // The keyboard is closed using the WebView's window token before loading.
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);

        webView.loadUrl(url); // ページの読み込み
        // Focus is moved to the WebView so its back-key listener receives key events.
        webView.requestFocus(View.FOCUS_DOWN); // フォーカスを設定
    }

    // URL入力欄のURLにWebViewを移動
    public void moveTo() {
        // Example: "cats" fails the pattern and becomes the search_url string followed by the
        // encoded "cats"; "example.com" is loaded as typed.
        String url = urlText.getText().toString();
        //hoge.hoge形式でない場合は検索する
        final Matcher matcher = urlPattern.matcher(url);
        if (!matcher.find()) {
            url = getString(R.string.search_url) + activity.urlEncode(url);
        }
        loadUrl(url);
    }

    // インテントを起動
    public boolean startIntent(String url) {
        // Intent URIスキームの場合
        if (url.startsWith("intent://")) {
            // A URI that fails to parse leaves intent null, so the URL falls through to a false
            // result.
            Intent intent = null;
            try {
                // Intent URIスキームの解析
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
            }
            // インテントのフィルタリング
            if (intent != null) {
                // Adding BROWSABLE and clearing component and selector limit the parsed intent to
                // activities that accept links from a browser, instead of a component named inside
                // the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                //noinspection ConstantConditions
                final ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // The app is started only when an activity resolves, so startActivity does not hit
                // ActivityNotFoundException; otherwise false lets the WebView handle the URL.
                if (resolveInfo != null) {
                    // アプリの起動
                    startActivity(intent);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A tab that becomes visible takes focus back so the back key reaches its WebView.
        if (!hidden) {
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The WebView history goes into the same bundle that onCreateView later passes to
        // restoreState.
        webView.saveState(outState); // 開いていたタブを保存
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Pausing the WebView stops its processing while this tab's fragment is paused; onResume
        // restarts it.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Loading is stopped and both clients detached before destroy so no callback reaches this
        // fragment afterwards; the field is then null, and any later call through it throws.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from onShowFileChooser is handled; parseResult yields null on
        // cancel, and the field is cleared so the next chooser starts fresh.
        if (requestCode == 1) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        }
    }

    /**
     * The single pending file-chooser callback, set in onShowFileChooser and answered either there
     * or in onActivityResult.
     */
    private ValueCallback<Uri[]> uploadMessage;

    // HTTP認証にユーザー名とパスワードを設定
    public void httpAuth(String host, String realm, String username, String password) {
        // A null username or password cancels the pending challenge; otherwise the pair is saved
        // for that host and realm, so later challenges proceed through the stored-credential path
        // without a dialog. A challenge must have arrived first to set the handler.
        if (username == null || password == null) {
            httpAuthHandler.cancel();
        } else {
            webView.setHttpAuthUsernamePassword(host, realm, username, password);
            httpAuthHandler.proceed(username, password);
        }
    }

    // WebViewのページタイトルを取得
    public String getPageTitle() {
        return pageTitle;
    }

    // WebViewのURLを取得
    public String getPageUrl() {
        return pageUrl;
    }

    // WebViewのファビコンを取得
    public byte[] getPageFavicon() {
        return pageFavicon;
    }

    // オプションメニューのリスナー
    class menuListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                // スタートページに移動
                case R.id.menuGotoStartpage:
                    // The saved start page is read each time, falling back to the start_url
                    // resource when none is stored.
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    loadUrl(preferences.getString("startpage", getString(R.string.start_url)));
                    break;
                // スタートページに設定
                case R.id.menuSetStartpage:
                    final Bundle args = new Bundle();
                    // The current page is offered as the new start page; it may be null before any
                    // page loads.
                    args.putString("startpageUrl", pageUrl);
                    final SetStartpageFragment fragment = new SetStartpageFragment();
                    fragment.setArguments(args);
                    fragment.show(activity.getSupportFragmentManager(), "setStartpage");
                    break;
                // 共有
                case R.id.menuShare:
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // Title and URL are joined by a newline; a null value is written as the text
                    // "null".
                    shareIntent.putExtra(Intent.EXTRA_TEXT, pageTitle + "\n" + pageUrl);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    break;
                // 表示されているページをほかのWebブラウザで開く
                case R.id.openOtherBrowser:
                    if (pageUrl != null) {
                        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                        // The chooser is built by BrowserActivity from the view intent, so the
                        // page opens in another app.
                        startActivity(BrowserActivity.createChooserWithoutMe(activity, viewIntent, getString(R.string.open_in_other_browser)));
                    }
                    break;
                // タブリスト
                case R.id.menuTabList:
                    new TabListFragment().show(activity.getSupportFragmentManager(), "tabList");
                    break;
                // 閲覧履歴の削除
                case R.id.menuDeleteHistory:
                    new DeleteHistoryFragment().show(activity.getSupportFragmentManager(), "deleteHistory");
                    break;
                // プライバシーポリシー
                case R.id.privacyPolicy:
                    loadUrl(getString(R.string.privacy_policy_url));
                    break;
                // ノート
                case R.id.menuNote:
                    new NoteFragment().show(activity.getSupportFragmentManager(), "note");
                    break;
                // アプリを終了
                case R.id.menuExit:
                    activity.finishAndRemoveTask();
                    break;
                // アプリをレビュー
                case R.id.menuReview:
                    // The store details address uses this app's own package name; with no app to
                    // open it, a message is shown instead.
                    final Intent reviewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                    try {
                        startActivity(reviewIntent);
                    } catch (ActivityNotFoundException e) {
                        activity.printMessage(getString(R.string.no_app_found));
                    }
                    break;
                default:
                    break;
            }
            // false is returned for every item, including ones that were handled above.
            return false;
        }
    }
}
