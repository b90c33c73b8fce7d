/*
 * Hosts the browser's tabs as fragments and provides the shared services they call back into: the
 * bookmark database, downloads, favicon fetching and small helpers. Each tab is a TabFragment
 * tagged "tab" plus a number taken from the rising tabNumber counter. tabList keeps those numbers
 * with the shown tab at index 0, and makeTab, switchTab and closeTab each reorder that list in
 * step with one fragment transaction. Both values go into the saved state, while the fragment
 * manager restores the tagged fragments, so list and tags still match after recreation. A receiver
 * registered in onCreate and unregistered in onDestroy toasts the result of each finished
 * download.
 */
package com.lordania.web_browser;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BrowserActivity extends AppCompatActivity {
    private DownloadManager manager;
    private DownloadManager.Query query;
    private BroadcastReceiver downloadReceiver;
    /**
     * Off-screen WebView made by getFavicon; the pause, resume and destroy callbacks below pass
     * the activity's lifecycle on to it.
     */
    public WebView faviconWebView;
    /**
     * Holds a URL while the storage permission request is pending; onRequestPermissionsResult
     * retries it on a grant and then clears it.
     */
    public String downloadUrl;
    /**
     * Highest tab number handed out so far; it only goes up, in makeTab, so a closed tab's number
     * and tag are not handed out again.
     */
    public int tabNumber;
    /**
     * Open tab numbers, most recently shown first; getCurrentTabNumber reads index 0 as the shown
     * tab.
     */
    public ArrayList<Integer> tabList;
    public DatabaseHelper helper;
    /**
     * Static so the dialog fragments can reach it as activity.db; opened in onCreate and closed
     * through the helper in onDestroy.
     */
    public static SQLiteDatabase db;
    /**
     * Gives all-digit yyyyMMdd text, which the daily cleanup compares as a number with the expire
     * column.
     */
    public SimpleDateFormat dateFormat;
    /**
     * Stamps the `last` column with yyyyMMddHHmmss digits when a bookmark is opened.
     */
    public SimpleDateFormat timeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Only a fresh start opens a tab; after recreation the counter and list come from the
        // bundle and the fragments come back under their old tags.
        if (null == savedInstanceState) {
            //初期化
            tabNumber = 0;
            tabList = new ArrayList<Integer>();

            // A URL the activity was started with wins; otherwise the "startpage" preference,
            // which falls back to the start_url string resource.
            String pageUrl = getIntent().getDataString();
            if (null == pageUrl) {
                pageUrl = sp.getString("startpage", getString(R.string.start_url));
            }
            makeTab(pageUrl);
        } else {
            tabNumber = savedInstanceState.getInt("tabNumber");
            tabList = savedInstanceState.getIntegerArrayList("tabList");
        }

        // manager and query are fields because the download receiver below reads them. They are
        // set here, so a recreated activity has them too, and downloadFile enqueues with manager.
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // ダウンロード状態取得のためのQueryオブジェクト
        query = new DownloadManager.Query();
        // Both status bits are set, so one query matches a download that finished either way.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);

        // ダウンロード状態をトースト
        registerReceiver(downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // The query keeps the status filter set above, so a download in any other state
                    // gives an empty cursor and no toast.
                    query.setFilterById(downloadId); // フィルターを設定 (必須).
                    Cursor c = manager.query(query);
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // The local URI's path goes to mediaScan so the finished file is
                            // indexed by the media scanner.
                            Uri downloadFileUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            mediaScan(downloadFileUri);
                            printMessage(getString(R.string.download_complete));
                        } else if (status == DownloadManager.STATUS_FAILED) {   // ダウンロードが失敗した場合
                            printMessage(getString(R.string.download_failed));
                        }
                    }
                    c.close();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        helper = new DatabaseHelper(this);
        db = helper.getWritableDatabase();
        dateFormat = new SimpleDateFormat("yyyyMMdd");
        timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = Calendar.getInstance().getTime();
        String today = dateFormat.format(now);

        // Date the cleanup last ran; the default "0" never equals today, so the very first start
        // runs it.
        String check = sp.getString("check", "0");
        if (!today.equals(check)) { // 1日1回だけ実行
            // today goes into the SQL unquoted, so it is compared as a number. An expire of 0
            // means no limit and is kept, and because the test is strictly less, a bookmark
            // expiring today is only removed on a later day's run.
            db.execSQL("delete from `bookmark` where `expire` > 0 and `expire` < " + today);
            // vacuum rebuilds the database file to give back the space the delete freed.
            db.execSQL("vacuum");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("check", today);
            editor.apply();
        }
    }

    // MediaScanner
    public void mediaScan(Uri uri) {
        // getPath assumes a file URI, like the DownloadManager local URI the receiver passes in;
        // the null MIME types and callback let the scanner work out the type and report nothing
        // back.
        String[] file = {uri.getPath()};
        MediaScannerConnection.scanFile(this, file, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String pageUrl = intent.getDataString();
        if (pageUrl != null) {
            makeTab(pageUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can rebuild the tab order; super saves the fragments themselves.
        outState.putInt("tabNumber", this.tabNumber);
        outState.putIntegerArrayList("tabList", this.tabList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Clients are cleared before destroy so no favicon callback runs after the activity is
        // gone.
        if (null != faviconWebView) {
            faviconWebView.stopLoading();
            faviconWebView.setWebChromeClient(null);
            faviconWebView.setWebViewClient(null);
            faviconWebView.destroy();
            faviconWebView = null;
        }
        // Pairs with registerReceiver in onCreate; closing the helper also closes the static db it
        // opened.
        unregisterReceiver(downloadReceiver);
        helper.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (null != faviconWebView) {
            faviconWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (null != faviconWebView) {
            faviconWebView.onResume();
        }
        super.onResume();
    }

    //ハードウェアの戻るボタンを無効
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the activity's default back handling never receives it;
        // every other key goes through as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 新しいタブを作成し表示
    public void makeTab (String pageUrl) {
        // フラグメントのインスタンス取得
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // 表示しているタブがあるなら非表示に設定
        if (tabList.size() > 0) {
            TabFragment currentTabFragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + getCurrentTabNumber());
            fragmentTransaction.hide(currentTabFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        // The counter rises before the number goes to the front, so the new tab becomes current.
        // Example: with tabNumber 2 and tabList [2, 1], the new tab is 3, the list becomes [3, 2,
        // 1] and its tag is "tab3".
        tabNumber++;
        tabList.add(0, tabNumber);
        Bundle arguments = new Bundle();
        // The new fragment reads its number and start URL from these arguments.
        arguments.putInt("tabNumber", tabNumber);
        arguments.putString("pageUrl", pageUrl);
        TabFragment tabFragment = new TabFragment();
        tabFragment.setArguments(arguments);
        fragmentTransaction.add(R.id.container, tabFragment, "tab" + tabNumber);
        fragmentTransaction.commit();
    }

    /**
     * Opens the shown tab's current URL in a fresh tab, which then becomes the shown one.
     */
    public void duplicateTab () {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabFragment tabFragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + getCurrentTabNumber());
        String url = tabFragment.getPageUrl();
        makeTab(url);
    }

    // タブを切り替え
    public void switchTab (int number) {
        // Picking the tab already shown changes nothing.
        if (number != getCurrentTabNumber()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // 表示しているタブがあるなら非表示に設定
            if (this.tabList.size() > 0) {
                TabFragment currentTabFragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + getCurrentTabNumber());
                fragmentTransaction.hide(currentTabFragment);
            }
            // indexOf boxes number and finds it by value, while remove receives an int and so
            // removes by position; number must be in the list. Example: [3, 2, 1] with number 1
            // gives index 2 and then [1, 3, 2], hiding tab3 and showing tab1.
            int index = this.tabList.indexOf(number);
            this.tabList.remove(index);
            this.tabList.add(0, number);

            TabFragment changeTabFragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + number);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.show(changeTabFragment);
            fragmentTransaction.commit();
        }
    }

    // @param  number  削除するタブ番号
    public void closeTab (int number) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (this.tabList.size() > 0) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            TabFragment closeTabFragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + number);
            fragmentTransaction.remove(closeTabFragment);
            // Example: closing 3 from [3, 2, 1] leaves [2, 1] and shows tab2; closing 1 instead
            // leaves [3, 2] and tab3 stays shown.
            int index = this.tabList.indexOf(number);
            this.tabList.remove(index);
            if (this.tabList.size() > 0) {
                TabFragment currentTabFragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + getCurrentTabNumber());
                fragmentTransaction.show(currentTabFragment);
            }
            fragmentTransaction.commit();
        }
        if (this.tabList.size() <= 0) {
            finish();
        }
        // A tab list fragment on screen is refreshed with the closed number.
        TabListFragment tabListFragment = (TabListFragment) fragmentManager.findFragmentByTag("tabList");
        if (null != tabListFragment) {
            tabListFragment.reloadList(number);
        }
    }

    // タブ一覧を取得
    public ArrayList<LinkListItem> getTabListItems() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ArrayList<LinkListItem> linkItems = new ArrayList<LinkListItem>();
        // Items follow tabList order, so the shown tab comes first.
        for (int number : this.tabList) {
            TabFragment tabFragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + number);
            LinkListItem linkItem = new LinkListItem();
            linkItem.setNumber(number);
            linkItem.setTitle(tabFragment.getPageTitle());
            linkItem.setUrl(tabFragment.getPageUrl());
            linkItem.setFavicon(tabFragment.getPageFavicon());
            linkItems.add(linkItem);
        }
        return linkItems;
    }

    // 現在表示しているタブ番号を取得
    // @return 取得したタブ番号
    public int getCurrentTabNumber() {
        // makeTab, switchTab and closeTab each keep the shown tab at index 0; an empty list throws
        // here.
        return tabList.get(0);
    }

    // ブックマークリストフラグメントが表示されていたら更新する
    public void bookmarkListReload() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("bookmarkList");
        if (null != fragment && fragment instanceof BookmarkListFragment) {
            BookmarkListFragment bookmarkListFragment = (BookmarkListFragment) fragment;
            bookmarkListFragment.bookmarkListLoad();
        }
    }

    public void bookmarkClick(int number, String bookmarkID, String url) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabFragment fragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + number);
        // A missing tab leaves the bookmark untouched.
        if (null != fragment) {
            fragment.loadUrl(url);

            Date now = Calendar.getInstance().getTime();
            ContentValues values = new ContentValues();
            // The click time is written as yyyyMMddHHmmss digits into the integer `last` column of
            // that bookmark's row.
            values.put("`last`", timeFormat.format(now));
            db.update("`bookmark`", values, "`_id` = " + bookmarkID, null);

        }
    }

    // ファビコンをDBに保存
    // @param  pageUrl  ページURL
    public void getFavicon(final String pageUrl) {
        // Each call makes a new WebView and stores it in faviconWebView, where the lifecycle
        // methods find it.
        faviconWebView = new WebView(this);
        faviconWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

                if (null != icon) {
                    // ファビコン保存処理
                    try {
                        // bitmapからファイルにするときの準備で、絶対必要
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        byte[] faviconByte = outputStream.toByteArray();
                        ContentValues values = new ContentValues();
                        values.put("`favicon`", faviconByte);
                        // Every bookmark whose url equals pageUrl gets the icon; sqlEscapeString
                        // quotes the URL for the where clause. Any exception is caught and leaves
                        // the column as it was.
                        db.update("`bookmark`", values, "`url` = " + DatabaseUtils.sqlEscapeString(pageUrl), null);
                    } catch (final Exception e) {
                    }
                }
            }
        });
        faviconWebView.loadUrl(pageUrl);
    }

    // ブックマーク追加ダイアログに日付をセット
    // @param  year  年
    // @param  month 月
    // @param  day   日
    public void setDate(int year, int month, int day) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EditBookmarkFragment bookmarkFragment = (EditBookmarkFragment) fragmentManager.findFragmentByTag("addBookmark");
        // The picked date only reaches an add-bookmark dialog that is open; otherwise it is
        // dropped.
        if (bookmarkFragment != null) {
            bookmarkFragment.setDate(year, month, day);
        }
    }

    // HTTP認証ログインデータをブラウザデータに保存
    // @param  number    念のため
    // @param  host
    // @param  realm     念のため
    // @param  username
    // @param  password
    public void httpAuth(int number, String host, String realm, String username, String password) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabFragment tabfragment = (TabFragment) fragmentManager.findFragmentByTag("tab" + number);
        // The tab with this number must still exist for the login to be passed on.
        tabfragment.httpAuth(host, realm, username, password);
    }

    // URLエンコード
    // @param   url
    // @return  エンコードしたURL
    public String urlEncode(String url) {
        try {
            // URLEncoder writes a space as + and leaves * and - as they are; the replaces turn
            // these into %20, %2a and %2d. Example: "a b-c*" becomes "a+b-c*" and then
            // "a%20b%2dc%2a". A literal + in the input was already %2B, so only spaces are
            // affected. UTF-8 is a charset every Java platform must support.
            return URLEncoder.encode(url, "UTF-8").replace("*", "%2a").replace("-", "%2d").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    // ダウンロード
    // @param  downloadUrl  DLするURL
    public void downloadFile(String downloadUrl) {
        // A null URL is ignored.
        if (null != downloadUrl) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.downloadUrl = downloadUrl; // 許可した時に使うURLを保持

                // Request code 1 is the one onRequestPermissionsResult checks before retrying.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // Only the last path segment names the file. getLastPathSegment decodes escapes,
                // and getName drops any separator that decoding brings in. A URL with no segment
                // gives an empty name, which the check below refuses.
                String lastPathSegment = Uri.parse(downloadUrl).getLastPathSegment();
                String downloadName = null == lastPathSegment ? "" : new File(lastPathSegment).getName();
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File downloadFile = new File(downloadDir, downloadName);
                // Example: a last segment of ".." keeps that name, resolves to the parent of the
                // downloads folder and is refused here with a failure toast.
                if (!isInsideDirectory(downloadDir, downloadFile)) {
                    printMessage(getString(R.string.download_failed));
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                //ファイルをスキャンして、DonwloadやPictureなどフォルダへ登録
                request.allowScanningByMediaScanner();
                //ダウンロード先を指定
                request.setDestinationUri(Uri.fromFile(downloadFile));
                // Wi-Fiと電話網でのダウンロードを許可
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                // ダウンロード時通知を表示
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // ダウンロードマネージャーのUIを表示許可
                request.setVisibleInDownloadsUi(true);

                // The completion broadcast carries the id enqueue assigns, which the receiver
                // filters on.
                manager.enqueue(request);
            }
        }
    }

    // ファイルがディレクトリ内にあるか確認
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            // Canonical paths resolve ".", ".." and symbolic links. The added separator stops a
            // sibling folder whose name merely starts with the same text from passing as inside,
            // and makes the directory itself fail. An IOException counts as outside.
            return file.getCanonicalPath().startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // パーミッション許可処理
    // @param  requestCode  リクエストコード
    // @param  permissions  許可するパーミッション配列
    // @param  grantResults 許可したか拒否したか配列
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a grant retries the parked URL; a denial or an empty result leaves
                // downloadUrl as it was.
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    downloadFile(downloadUrl);
                    downloadUrl = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a chooser that leaves this app out by turning each other matching activity into an
     * explicit intent.
     */
    public static Intent createChooserWithoutMe(Context context, Intent intent, CharSequence dialogTitle) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // 通常のchooserダイアログ利用
        if (activities.isEmpty()) {
            return Intent.createChooser(intent, dialogTitle);
        }
        // 自分を除外するための処理
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));
        List<Intent> chooserIntentList = new ArrayList<>();
        for (ResolveInfo resolveInfo : activities) {
            // 自分が含まれていたら除外
            if (context.getApplicationContext().getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                continue;
            }
            // Each copy keeps the action, data and extras of intent but names one package and
            // activity class.
            Intent chooserIntent = new Intent(intent);
            chooserIntent.setPackage(resolveInfo.activityInfo.packageName);
            chooserIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            chooserIntentList.add(chooserIntent);
        }
        // 自分以外に候補がなければ通常のchooserダイアログ利用
        if (chooserIntentList.isEmpty()) {
            return Intent.createChooser(intent, dialogTitle);
        }
        // 先頭要素を抜き出す
        Intent openInChooserIntent = chooserIntentList.remove(0);
        Intent intentChooser = Intent.createChooser(openInChooserIntent, dialogTitle);
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntentList.toArray(new Parcelable[]{}));
        return intentChooser;
    }

    // トーストを表示する
    // @param  message  表示するメッセージ
    public void printMessage (String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
