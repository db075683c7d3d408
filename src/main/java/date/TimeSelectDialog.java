/*
 * Opens the platform TimePickerDialog on each showPicker call and hands the chosen time to the
 * listener given at construction; nothing is kept between calls.
 */
package date;

import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

/**
 * 選時間（24 小時制，預設現在時刻）；結果以 "HHmm" 字串交給 listener，例如 09:30 為 "0930"。
 */
public class TimeSelectDialog {

    public interface OnTimeSelectedListener {
        void onTimeSelected(String time);
    }

    private final Context context;
    private final OnTimeSelectedListener listener;

    public TimeSelectDialog(Context context, OnTimeSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showPicker() {
        // Read at each call, so every opening starts at that moment's time.
        Calendar now = Calendar.getInstance();
        // Locale.ROOT keeps ASCII digits on any device locale, and %02d pads, so 7:05 gives
        // "0705".
        new TimePickerDialog(context,
                (view, hourOfDay, minute) -> listener.onTimeSelected(
                        String.format(Locale.ROOT, "%02d%02d", hourOfDay, minute)),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }
}
