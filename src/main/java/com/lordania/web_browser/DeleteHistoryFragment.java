/*
 * Dialog with cache and cookie check boxes that, on delete, wipes the chosen kinds of WebView data
 * for the whole app and then shows a toast.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;

public class DeleteHistoryFragment extends DialogFragment {
    private BrowserActivity activity;
    private CheckBox cache;
    private CheckBox cookie;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        activity = (BrowserActivity) getActivity();

        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(activity, R.style.AlertDialog);
        View view = activity.getLayoutInflater().inflate(R.layout.delete_history_fragment, null);
        alert_dialog.setView(view);

        cache = view.findViewById(R.id.cache);
        cookie = view.findViewById(R.id.cookie);

        alert_dialog.setNegativeButton(R.string.cancel, null);
        alert_dialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // キャッシュクリア
                CustomWebView dummyWebView = new CustomWebView(activity);
                // clearCache(true) also removes the cache files on disk, and it acts on the cache
                // shared by the app's WebViews, so the throwaway view is enough to reach it; it is
                // made whether or not a box is ticked and destroyed at the end.
                if (cache.isChecked()) {
                    dummyWebView.clearCache(true);
                    dummyWebView.clearSslPreferences();
                    dummyWebView.clearFormData();
                    // 入力フォームデータと、保存されたパスワード情報を削除
                    WebViewDatabase.getInstance(activity).clearFormData();
                    // Saved HTTP auth logins go too, along with stored form entries.
                    WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
                }
                if (cookie.isChecked()) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // The null callback means no result is reported; flush writes the emptied
                    // cookie store to storage, and WebStorage data such as local storage goes with
                    // the cookies.
                    cookieManager.removeAllCookies(null);
                    cookieManager.flush();
                    WebStorage.getInstance().deleteAllData();
                }
                // dumyWebViewは使用済みなので削除
                dummyWebView.destroy();

                // The toast shows even when neither box was ticked.
                activity.printMessage(getString(R.string.deleted_history));
            }
        });

        return alert_dialog.create();
    }
}
