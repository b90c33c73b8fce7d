/*
 * Lets the user keep or reset the start page. The current URL arrives in the "startpageUrl"
 * argument and is shown as text. Pressing change saves either that URL or, when the default option
 * is checked, the app's built-in start URL under the "startpage" key of the default
 * SharedPreferences, then shows a confirmation message.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

// スタートページ設定ダイアログ
public class SetStartpageFragment extends DialogFragment {
    // その他
    private BrowserActivity activity;   // Activity
    /**
     * Holds the argument value until the change button is pressed, which may replace it with the
     * default before saving.
     */
    private String startpageUrl;        // スタートページのURL

    // ビュー
    private TextView url;               // スタートページのURL表示用テキストビュー
    private RadioButton startpage_n;    // スタートページ (指定のURL)
    private RadioButton startpage_d;    // スタートページ (初期値)

    // ダイアログの生成
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // actvityの初期化
        activity = (BrowserActivity) getActivity();

        // ダイアログの初期化
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.set_startpage_fragment, null);
        builder.setView(dialogView);

        // ビューの初期化
        url = dialogView.findViewById(R.id.url);
        startpage_n = dialogView.findViewById(R.id.startpage_n);
        startpage_d = dialogView.findViewById(R.id.startpage_d);

        // 引数からスタートページを取得
        startpageUrl = getArguments().getString("startpageUrl");

        // ビューの設定
        url.setText(startpageUrl);

        // ボタンの設定
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // スタートページの設定（初期値）
                if (startpage_d.isChecked()) {
                    // Only the default option is tested; with any other choice, the URL from the
                    // arguments is saved unchanged.
                    startpageUrl = getString(R.string.start_url);
                }

                // スタートページを更新
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("startpage", startpageUrl);
                // apply saves in the background, so the message is shown without waiting for the
                // write.
                editor.apply();

                // printMessage
                activity.printMessage(getString(R.string.edited_startpage));
            }
        });

        return builder.create();
    }
}
