/*
 * Date-picker dialog started from year, month and day arguments that hands the picked date to the
 * activity's setDate, which passes it to an open add-bookmark dialog.
 */
package com.lordania.web_browser;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment {
    private BrowserActivity activity;

    // DatePickerDialogに選択された日付を送る
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (BrowserActivity) getActivity();

        int year = getArguments().getInt("year");
        int month = getArguments().getInt("month");
        int day = getArguments().getInt("day");

        // DatePickerの初期状態をセット
        DatePickerDialog dateBox = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            // 選択された日付をアクティビティに渡す
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                activity.setDate(year, month, day);
            }
        },year,month - 1,day);

        // A minimum of now keeps past days from being picked.
        dateBox.getDatePicker().setMinDate(System.currentTimeMillis());
        return dateBox;
    }
}
