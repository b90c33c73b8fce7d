/*
 * Confirmation dialog for deleting one bookmark, whose id arrives in the "bookmarkID" argument. It
 * reads that row's title, url and expire from the activity's shared database to show them, and on
 * yes deletes the row, shows a toast and asks the activity to refresh a bookmark list on screen.
 */
package com.lordania.web_browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

public class DeleteBookmarkFragment extends DialogFragment {
    private BrowserActivity activity;
    private TextView title;
    private TextView url;
    private TextView retentionPeriod;
    private String bookmarkID;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        activity = (BrowserActivity) getActivity();

        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(activity, R.style.AlertDialog);
        View view = activity.getLayoutInflater().inflate(R.layout.delete_bookmark_fragment, null);
        alert_dialog.setView(view);

        title = view.findViewById(R.id.title);
        url = view.findViewById(R.id.url);
        retentionPeriod = view.findViewById(R.id.retentionPeriod);

        bookmarkID = getArguments().getString("bookmarkID");

        // limit 1 since _id is unique; the cursor's values are read only when it holds a row.
        Cursor cursor = activity.db.rawQuery("select `title`, `url`, `expire` from `bookmark` where `_id` = " + bookmarkID + " limit 1", null);
        cursor.moveToFirst();
        String currentTitle = null;
        String currentUrl = null;
        int currentExpire = 0;
        // With no matching row, a toast says so, the dialog is dismissed, and the fields get null
        // text and an expire of 0.
        if (cursor.getCount() > 0) {
            currentTitle = cursor.getString(cursor.getColumnIndex("title"));
            currentUrl = cursor.getString(cursor.getColumnIndex("url"));
            currentExpire = cursor.getInt(cursor.getColumnIndex("expire"));
        } else {
            activity.printMessage(getString(R.string.data_not_found));
            this.dismiss();
        }
        cursor.close();
        title.setText(currentTitle);
        url.setText(currentUrl);
        // expire is a yyyyMMdd number cut into yyyy/MM/dd, so it needs eight digits for the
        // substrings to fit; zero means no retention limit and shows the none text.
        if (currentExpire > 0 ) {
            String currentExpireString = String.valueOf(currentExpire);
            currentExpireString = currentExpireString.substring(0, 4) + "/" + currentExpireString.substring(4, 6) + "/" + currentExpireString.substring(6, 8);
            retentionPeriod.setText(currentExpireString);
        } else {
            retentionPeriod.setText(getString(R.string.none));
        }

        // No just closes the dialog.
        alert_dialog.setNegativeButton(R.string.no, null);
        alert_dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes by the same id that was shown; the activity's reload only acts when the
                // bookmark list fragment is open.
                activity.db.execSQL("delete from `bookmark` where `_id` = " + bookmarkID);

                activity.printMessage(getString(R.string.deleted_bookmark));
                activity.bookmarkListReload();
            }
        });

        return alert_dialog.create();
    }

}
