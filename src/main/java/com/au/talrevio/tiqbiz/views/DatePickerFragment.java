/*
 * Shows a DatePickerDialog that opens on a date stored in the fragment arguments and forwards the
 * chosen date to an optional listener. newFragment puts the day, zero-based month and year in the
 * arguments Bundle, onCreate copies them into fields, and onCreateDialog builds the dialog from
 * those fields. The listener is a plain field and is not kept in the arguments, so a recreated
 * fragment has none until setListener is called again.
 */
package com.au.talrevio.tiqbiz.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import org.threeten.bp.LocalDate;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String ARG_START_DAY = "date.day";
    public static final String ARG_START_MONTH = "date.month";
    public static final String ARG_START_YEAR = "date.year";

    private OnDatePickedListener listener;

    private int startDay;
    private int startMonth;
    private int startYear;

    public interface OnDatePickedListener {
        void onDatePicked(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerFragment newFragment() {
        LocalDate today = LocalDate.now();
        // DatePickerDialog months run 0–11 while LocalDate gives 1–12, so March becomes 2.
        return newFragment(today.getDayOfMonth(), today.getMonthValue() - 1, today.getYear());
    }

    /**
     * month is zero-based, as DatePickerDialog expects.
     */
    public static DatePickerFragment newFragment(int day, int month, int year) {
        Bundle args = new Bundle();
        args.putInt(ARG_START_DAY, day);
        args.putInt(ARG_START_MONTH, month);
        args.putInt(ARG_START_YEAR, year);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnDatePickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The start date is read from the arguments rather than fields set directly, because the
        // framework restores the arguments when the fragment is recreated.
        startDay = getArguments().getInt(ARG_START_DAY);
        startMonth = getArguments().getInt(ARG_START_MONTH);
        startYear = getArguments().getInt(ARG_START_YEAR);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        return new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear arrives zero-based from the dialog; with no listener set, the pick is
        // dropped.
        if (listener != null)
            listener.onDatePicked(datePicker, year, monthOfYear, dayOfMonth);
    }

}
