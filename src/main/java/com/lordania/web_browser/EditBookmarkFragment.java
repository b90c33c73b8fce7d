/*
 * Shows one dialog that either adds a bookmark or edits an existing one, chosen by whether a
 * "bookmarkID" argument is present. onCreateDialog fills the title, URL and retention fields,
 * either from the bookmark table or from the "pageTitle" and "pageUrl" arguments, and keeps the
 * chosen retention Date in the retention field's tag. The date field opens DatePickerFragment
 * through makeDatePickerDialog, and setDate writes the picked day back into that tag. onResume
 * then wires the positive button. That button checks the URL, hands a clash with another
 * bookmark's URL to OverwriteBookmarkFragment, and otherwise updates or inserts the row and
 * reloads the activity's list.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// 編集ダイアログ
public class EditBookmarkFragment extends DialogFragment {
    // その他
    private BrowserActivity activity;   // Activity
    /**
     * Row id of the bookmark being edited; null means the dialog adds a new bookmark. It is set in
     * onCreateDialog and read again by the positive button handler.
     */
    private String bookmarkID;          // id

    // ビュー
    private TextView dialog_title;          // タイトル
    private EditText title;                 // ページの名前
    private EditText url;                   // ページのURL
    /**
     * Read-only date field: its tag holds the selected retention Date, which the save handler and
     * the picker read, while its text only shows the formatted date.
     */
    private EditText retention;             // 保存期間
    private RadioButton retention_period_n; // 保存期間 (なし)
    private RadioButton retention_period_a; // 保存期間 (あり)
    private RadioGroup retention_period;    // 保存期間
    private TextView retention_description; // 保存期間の説明文

    // ダイアログの生成
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // actvityの初期化
        activity = (BrowserActivity) getActivity();

        // ダイアログの初期化
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.edit_bookmark_fragment, null);
        builder.setView(dialogView);

        // ビューの初期化
        dialog_title = dialogView.findViewById(R.id.dialog_title);
        title = dialogView.findViewById(R.id.title);
        url = dialogView.findViewById(R.id.url);
        retention = dialogView.findViewById(R.id.retention);
        retention_period_n = dialogView.findViewById(R.id.retention_period_n);
        retention_period_a = dialogView.findViewById(R.id.retention_period_a);
        retention_period = dialogView.findViewById(R.id.retention_period);
        retention_description = dialogView.findViewById(R.id.retention_description);

        // idをキーにデータを取得
        int expire;
        String pageTitle;
        String pageUrl;
        String positiveButton;
        Date retentionDate;
        // The assignment sits inside the test, so an id argument selects edit mode and loads the
        // row, and its absence selects add mode.
        if ((bookmarkID = getArguments().getString("bookmarkID")) != null) {

            // データを取得
            Cursor cursor = activity.db.rawQuery("select `title`, `url`, `expire` from `bookmark` where `_id` = " + bookmarkID + " limit 1", null);
            // moveToFirst fails on an empty result, so the getCount check below decides whether
            // the columns can be read.
            cursor.moveToFirst();

            // レコードがあれば取得、なければエラー
            if (cursor.getCount() > 0) {
                pageTitle = cursor.getString(cursor.getColumnIndex("title"));
                pageUrl = cursor.getString(cursor.getColumnIndex("url"));
                expire = cursor.getInt(cursor.getColumnIndex("expire"));
            } else {
                // With no matching row the dialog is dismissed, but the setup below still runs, so
                // title and URL fall back to null and expire to zero.
                activity.printMessage(getString(R.string.data_not_found));
                dismiss();
                pageTitle = pageUrl = null;
                expire = 0;
            }
            cursor.close();

            // ビューの文字列
            dialog_title.setText(R.string.edit_bookmark);
            positiveButton = getString(R.string.edit);

        } else {

            // データを取得
            expire = 0;
            pageTitle = getArguments().getString("pageTitle");
            pageUrl = getArguments().getString("pageUrl");

            // ビューの文字列
            dialog_title.setText(R.string.add_bookmark);
            positiveButton = getString(R.string.add);
        }

        // ビューの設定
        title.setText(pageTitle);
        url.setText(pageUrl);
        // A positive expire means a retention date is stored and 0 means none; the checked radio
        // button and the visibility of the date field follow that.
        if (expire > 0) {
            retention_period_a.setChecked(true);
        } else {
            retention_period_n.setChecked(true);
            retention.setVisibility(View.GONE);
            retention_description.setVisibility(View.GONE);
        }

        // 保存期間の初期化
        if (expire > 0) {
            retentionDate = null;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                // The stored integer's decimal digits are parsed in yyyyMMdd order.
                retentionDate = dateFormat.parse(String.valueOf(expire));
            } catch (ParseException e) {}
        } else {
            // With no stored date, the proposed retention date defaults to one month after the
            // current moment.
            Calendar retentionCalendar = Calendar.getInstance();
            retentionCalendar.add(Calendar.MONTH, 1);
            retentionDate = retentionCalendar.getTime();
        }
        // The Date goes in the tag so the save handler and makeDatePickerDialog can read it
        // without parsing the localized text set on the next line.
        retention.setTag(retentionDate);
        retention.setText(DateUtils.formatDateTime(activity, retentionDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

        // 保存期間の表示・非表示の切り替え
        retention_period.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Both buttons are read by state rather than by checkedId, and the date field and its
            // description are shown only while retention is on.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (retention_period_a.isChecked()) {
                    retention.setVisibility(View.VISIBLE);
                    retention_description.setVisibility(View.VISIBLE);
                }
                if (retention_period_n.isChecked()) {
                    retention.setVisibility(View.GONE);
                    retention_description.setVisibility(View.GONE);
                }
            }
        });

        // 日付選択ダイアログの表示
        retention.setKeyListener(null);
        // Typing is disabled on the line above, so the date can change only through the picker,
        // opened here by a click or below by gaining focus.
        retention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeDatePickerDialog();
            }
        });
        // Focus also opens the picker, so reaching the field without a tap still offers the date
        // choice.
        retention.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    makeDatePickerDialog();
                }
            }
        });

        // ボタンの設定
        builder.setNegativeButton(R.string.cancel, null);
        // The listener is null here; the real handler is attached in onResume so that a failed
        // check can leave the dialog open instead of the builder's automatic dismissal.
        builder.setPositiveButton(positiveButton, null);

        return builder.create();
    }

    // ダイアログの表示中
    public void onResume() {
        super.onResume();

        // positiveボタンを押したときの処理
        final AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and the button exists only
        // once the dialog is shown, which is why this wiring happens in onResume.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // 日時の取得
                    Calendar nowCalendar = Calendar.getInstance();
                    Date now = nowCalendar.getTime();
                    // nowString goes into `update` in both branches and also into `last` when
                    // inserting.
                    String nowString = activity.timeFormat.format(now);

                    // データの取得
                    String pageTitle = title.getText().toString();
                    String pageUrl = url.getText().toString();
                    String pageExpire;
                    // With retention off, the expire column gets "0", which matches the expire > 0
                    // test used when the row is reopened.
                    if (retention_period_a.isChecked()) {
                        pageExpire = activity.dateFormat.format(retention.getTag());
                    } else {
                        pageExpire = "0";
                    }

                    // バリデーション
                    String existingID = null;
                    // An empty URL stops the save with a message and leaves the dialog open for
                    // correction.
                    if (pageUrl.length() == 0) {
                        activity.printMessage(getString(R.string.please_enter_url));
                        return;
                    } else {
                        // The URL is escaped as an SQL literal and looked up to find any bookmark
                        // already holding it.
                        Cursor cursor = activity.db.rawQuery("select `_id` from `bookmark` where `url` = " + DatabaseUtils.sqlEscapeString(pageUrl) + " limit 1", null);
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0) {
                            existingID = cursor.getString(cursor.getColumnIndex("_id"));
                            // A match on a different row, or any match while adding, is a
                            // conflict; a match on the row being edited falls through to a normal
                            // update.
                            if (bookmarkID == null || !existingID.equals(bookmarkID)) {
                                cursor.close();

                                // ブックマークの上書き確認ダイアログを表示
                                FragmentManager manager = getFragmentManager();
                                Bundle args = new Bundle();
                                // The existing row becomes the update target, and the row being
                                // edited (null when adding) is passed as the one to delete, so
                                // only one bookmark keeps this URL.
                                args.putString("bookmarkID", existingID);
                                args.putString("deleteID", bookmarkID);
                                args.putString("pageTitle", pageTitle);
                                args.putString("pageUrl", pageUrl);
                                args.putString("pageExpire", pageExpire);
                                DialogFragment overwriteBookmarkFragment = new OverwriteBookmarkFragment();
                                overwriteBookmarkFragment.setArguments(args);
                                overwriteBookmarkFragment.show(manager, "overwriteBookmark");

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }
                        }
                        cursor.close();
                    }

                    // ContentValuesを作成
                    ContentValues values = new ContentValues();
                    values.put("`title`", pageTitle);
                    values.put("`url`", pageUrl);
                    values.put("`expire`", pageExpire);
                    values.put("`update`", nowString);

                    if (bookmarkID != null) {

                        // データの更新
                        values.putNull("`favicon`");
                        // Editing clears the stored favicon and keeps the old `last` value, while
                        // the insert branch below also sets `last` to now.
                        activity.db.update("`bookmark`", values, "`_id` = " + bookmarkID, null);

                        // printMessage
                        activity.printMessage(getString(R.string.edited_bookmark));

                    } else {

                        // 最終アクセス日時の設定
                        values.put("`last`", nowString);

                        // データの挿入
                        activity.db.insert("`bookmark`", "", values);

                        // printMessage
                        activity.printMessage(getString(R.string.added_bookmark));
                    }

                    // リストの更新とfaviconの取得
                    activity.bookmarkListReload();
                    // The list reload and the favicon request run after either branch, using the
                    // URL just saved.
                    activity.getFavicon(pageUrl);

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });
        }
    }

    // 日付選択ダイアログの作成
    public void makeDatePickerDialog() {

        // 引数の設定
        FragmentManager manager = getFragmentManager();
        Bundle args = new Bundle();
        // The tag Date is formatted with the activity's dateFormat and cut at fixed positions, so
        // that format must yield year, month and day, in that order, as its first eight
        // characters.
        String dateString = activity.dateFormat.format(retention.getTag());
        args.putInt("year", Integer.parseInt(dateString.substring(0, 4)));
        args.putInt("month", Integer.parseInt(dateString.substring(4, 6)));
        args.putInt("day", Integer.parseInt(dateString.substring(6, 8)));

        // ダイアログの表示
        DialogFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setArguments(args);
        datePickerFragment.show(manager, "datePicker");
    }

    // 保存期間のセット
    public void setDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set takes a zero-based month, and the hour, minute and second fields keep the
        // current time of day.
        calendar.set(year, month, day);
        Date date = calendar.getTime();
        retention.setTag(date);
        retention.setText(DateUtils.formatDateTime(activity, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }
}
