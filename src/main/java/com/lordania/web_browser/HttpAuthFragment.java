/*
 * Asks for a user name and password for an HTTP authentication request and returns the answer to
 * the activity. The tab number, host and realm arrive as arguments and are kept in fields so that
 * either button can pass them back through activity.httpAuth. Null credentials mean the request
 * was cancelled.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

// ログインダイアログ
public class HttpAuthFragment extends DialogFragment {
    // その他
    private BrowserActivity activity;   // Activity
    /**
     * Identifies which tab's request this dialog answers; it is read from the arguments in
     * onCreateDialog.
     */
    private int tabNumber;  // tabNumber
    private String host;    // ホスト名
    private String realm;   // realm

    // ビュー
    private EditText userName;   // ユーザ名
    private EditText userPass;   // パスワード

    // ダイアログの生成
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // actvityの初期化
        activity = (BrowserActivity) getActivity();

        // ダイアログの初期化
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.http_auth_fragment, null);
        builder.setView(dialogView);

        // ビューの初期化
        userName = dialogView.findViewById(R.id.userName);
        userPass = dialogView.findViewById(R.id.userPass);

        // 引数の取得
        tabNumber = getArguments().getInt("tabNumber");
        host = getArguments().getString("host");
        realm = getArguments().getString("realm");

        // ボタンの設定
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // 認証のキャンセル
                activity.httpAuth(tabNumber, host, realm, null, null);
            }
        });
        // The typed values are passed as entered, so empty fields arrive as empty strings rather
        // than null, which keeps them distinct from the cancel case.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // 値の取得
                String userNameString = userName.getText().toString();
                String userPassString = userPass.getText().toString();

                // ログイン
                activity.httpAuth(tabNumber, host, realm, userNameString, userPassString);
            }
        });

        return builder.create();
    }
}
