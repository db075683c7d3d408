/*
 * Wraps a DatePickerDialog so callers pass and receive yyyyMMdd strings instead of separate fields
 * with a 0-based month. The dialog is built once in the constructor by setup, which also applies
 * optional minimum and maximum dates. show() only displays the dialog that setup prepared, and
 * each pick is reported through OnDateSelectedListener.
 */
package app.date;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import app.core.AppLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jsoup.internal.StringUtil;

public class FastDatePicker {
    private static String tag = "FastDatePicker";
    private DatePickerDialog dialog;

    public interface OnDateSelectedListener {
        void onDateSelected(String dateString);
    }

    public FastDatePicker(Context context, OnDateSelectedListener listener) {
        setup(context, "", "", "", listener);
    }
    public FastDatePicker(Context context, String minDate, String maxDate, OnDateSelectedListener listener) {
        setup(context, "", minDate, maxDate, listener);
    }

    public FastDatePicker(Context context, String dateString, String minDate, String maxDate, OnDateSelectedListener listener) {
        setup(context, dateString, minDate, maxDate, listener);
    }
    private void setup(Context context, String dateString, String minDate, String maxDate, OnDateSelectedListener listener) {
        // A blank initial date, or one that is not exactly 8 characters, falls back to today.
        if (StringUtil.isBlank(dateString) || dateString.length() != 8) dateString = DateTools.currentTimestamp(8);
        int year = Integer.parseInt(dateString.substring(0,4));
        // DatePickerDialog expects a 0-based month. For example, "20240315" opens on month index
        // 2.
        int month = Integer.parseInt(dateString.substring(4,6)) - 1;
        int day = Integer.parseInt(dateString.substring(6,8));
        dialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT,
                (view, year1, monthOfYear, dayOfMonth) -> {
                    // Converts the callback's 0-based month back, so picking 15 March yields
                    // "20240315".
                    String dateString1 = String.format("%04d%02d%02d", year1, monthOfYear + 1, dayOfMonth);
                    AppLog.debug(tag, "選擇日期："+dateString1);
                    listener.onDateSelected(dateString1);
                }, year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        DatePicker datePicker = dialog.getDatePicker();
        // Both limits share one try, so a min date that fails to parse also skips the max date.
        // Bounds are parsed as local midnight.
        try {
            if (!StringUtil.isBlank(minDate) && minDate.length() == 8) {
                datePicker.setMinDate(sdf.parse(minDate).getTime());
            }
            if (!StringUtil.isBlank(maxDate) && maxDate.length() == 8) {
                datePicker.setMaxDate(sdf.parse(maxDate).getTime());
            }
        } catch (ParseException e) {
            AppLog.error(tag, e.toString());
        }
    }
    public void show() {
        dialog.show();
    }

}
