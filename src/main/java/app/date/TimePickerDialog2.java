/*
 * Wraps the platform TimePickerDialog in the 24-hour Holo light style. It parses a four-digit HHmm
 * string into the starting hour and minute. The picked time is formatted back to HHmm before it
 * reaches the listener.
 */
package app.date;

import android.app.TimePickerDialog;
import android.content.Context;

import app.core.AppLog;

/**
 * Time picker dialog that takes and returns HHmm strings.
 */
public class TimePickerDialog2 {
    private static String tag = "TimePickerDialog2";
    private TimePickerDialog dialog;

    public interface OnTimeSelectedListener {
        void onTimeSelected(String hhmm);
    }

    public TimePickerDialog2(Context context, String hhmm, OnTimeSelectedListener listener) {
        // Any initial time that is not exactly 4 digits opens on 08:00.
        if (hhmm == null || !hhmm.matches("\\d{4}")) hhmm = "0800";
        // For example, "0930" gives hour 9 and minute 30.
        int hour = Integer.parseInt(hhmm.substring(0, 2));
        int minute = Integer.parseInt(hhmm.substring(2, 4));
        dialog = new TimePickerDialog(context, TimePickerDialog.THEME_HOLO_LIGHT,
                (view, hourOfDay, minuteOfHour) -> {
                    // Zero padding keeps the result four digits, e.g. 7:05 becomes "0705".
                    String picked = String.format("%02d%02d", hourOfDay, minuteOfHour);
                    AppLog.debug(tag, "選擇時間：" + picked);
                    listener.onTimeSelected(picked);
                }, hour, minute, true);
    }

    public void show() {
        dialog.show();
    }
}
