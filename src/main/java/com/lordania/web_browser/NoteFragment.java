/*
 * Edits a single free-text note kept in the default SharedPreferences under the "note" key.
 * onCreateDialog loads the saved text into the field, or an empty string if none is stored, and
 * the save button writes the field back. Cancel discards the edits.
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
import android.widget.EditText;

// メモダイアログ
public class NoteFragment extends DialogFragment {
    // その他
    private BrowserActivity activity;       // Activity
    private SharedPreferences sharedPreferences;    // SharedPreferences
    private String note;    // メモ

    // ビュー
    private EditText text;  // テキスト

    // ダイアログの生成
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // actvityの初期化
        activity = (BrowserActivity) getActivity();

        // ダイアログの初期化
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.note_fragment, null);
        builder.setView(dialogView);

        // ビューの初期化
        text = dialogView.findViewById(R.id.text);

        // メモの取得
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        note = sharedPreferences.getString("note", "");

        // ビューの設定
        text.setText(note);

        // ボタンの設定
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // メモの保存
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the save button returns immediately and the next dialog already
                // sees the new text.
                editor.putString("note", text.getText().toString());
                editor.apply();
            }
        });

        return builder.create();
    }
}
