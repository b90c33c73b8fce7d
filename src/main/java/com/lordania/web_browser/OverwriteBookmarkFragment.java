/*
 * Asks whether to overwrite an existing bookmark that already has the URL being saved. Its
 * arguments name the row to overwrite, an optional row to delete, and the title, URL and expiry to
 * write. On yes, the update and the delete run in one transaction, after which the activity's list
 * is reloaded and a favicon is requested for the URL. On no, nothing changes.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

// ブックマークの上書きダイアログ
public class OverwriteBookmarkFragment extends DialogFragment {
    // その他
    private BrowserActivity activity;   // Activity
    private String bookmarkID;  // id
    /**
     * Row that was being edited when the clash was found; it is null when a new bookmark was being
     * added, and then nothing is deleted.
     */
    private String deleteID;    // 削除するid
    private String pageTitle;   // タイトル
    private String pageUrl;     // URL
    private String pageExpire;  // 保存期間

    // ダイアログの生成
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // actvityの初期化
        activity = (BrowserActivity) getActivity();

        // ダイアログの初期化
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.message_fragment, null);
        builder.setView(dialogView);

        // テキストの表示
        ((TextView) dialogView.findViewById(R.id.text)).setText(getString(R.string.overwrite_confirm));

        // 引数の取得
        bookmarkID = getArguments().getString("bookmarkID");
        deleteID = getArguments().getString("deleteID");
        pageTitle = getArguments().getString("pageTitle");
        pageUrl = getArguments().getString("pageUrl");
        pageExpire = getArguments().getString("pageExpire");

        // ボタンの設定
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            // Yesを押したときの動作
            public void onClick(DialogInterface dialog, int id) {

                // 現在の日時を取得
                Calendar nowCalendar = Calendar.getInstance();
                Date now = nowCalendar.getTime();
                String nowString = activity.timeFormat.format(now);

                // ContentValuesを作成
                ContentValues values = new ContentValues();
                values.put("`title`", pageTitle);
                values.put("`url`", pageUrl);
                values.put("`expire`", pageExpire);
                values.put("`update`", nowString);
                // The stored favicon is cleared on the overwritten row, and getFavicon is
                // requested below for the same URL.
                values.putNull("`favicon`");

                // setTransactionSuccessful is reached only if both statements return normally.
                // endTransaction in finally then commits, or otherwise rolls back both, so the
                // edited row is never deleted without the update.
                try {
                    // トランザクションを開始
                    activity.db.beginTransaction();

                    // データの更新
                    activity.db.update("`bookmark`", values, "`_id` = " + bookmarkID, null);

                    // 元のレコードの削除
                    if (deleteID != null) {
                        activity.db.execSQL("delete from `bookmark` where `_id` = " + deleteID);
                    }

                    // コミット
                    activity.db.setTransactionSuccessful();

                    // printMessage
                    activity.printMessage(getString(R.string.edited_bookmark));

                } finally {

                    // トランザクションの終了
                    activity.db.endTransaction();
                }

                // リストの更新とfaviconの取得
                activity.bookmarkListReload();
                activity.getFavicon(pageUrl);
            }
        });

        return builder.create();
    }
}
