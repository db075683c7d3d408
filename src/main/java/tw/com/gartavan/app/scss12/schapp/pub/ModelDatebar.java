/*
 * Shows a date bar with previous-day, date and next-day controls, and tells the host about each
 * date change. The date lives in a Calendar that starts at now and can be set from a yyyyMMdd
 * string. The arrows, the date picker and reload change it, redraw the label and notify the host
 * through notifyHost. The label is written only once dateView exists; changes made before that
 * still update the Calendar.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.core.ApiErrorListener;

/**
 * 日期列：「‹ yyyy/MM/dd ›」，左右換前一天、後一天，點日期開日曆。
 * 日期（yyyyMMdd）改變時呼叫 Activity 的 ApiErrorListener.onDateChanged。
 */
public class ModelDatebar extends Fragment {
    /**
     * Format of the date string exchanged with the host; showFormat is used only for the label.
     */
    private final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
    private final SimpleDateFormat showFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);

    private final Activity host;
    /**
     * Starts at the current time, so a missing or unparseable date means today.
     */
    private final Calendar current = Calendar.getInstance();
    private final String backgroundColor;
    /** "1"：深色底白字；其他：淺色底深色字 */
    private final String style;
    private final boolean notifyOnStart;
    private TextView dateView;

    public ModelDatebar() {
        // Defaults: no host, today's date, background #5399EB, style "1" and no start notice.
        this(null, null);
    }

    public ModelDatebar(Activity host, String date) {
        this(host, date, "#5399EB", "1", false);
    }

    /** notifyOnStart 為 true 時，畫面建立後先以起始日期通知一次 */
    public ModelDatebar(Activity host, String date, String backgroundColor, String style, boolean notifyOnStart) {
        this.host = host;
        this.backgroundColor = backgroundColor;
        this.style = style;
        this.notifyOnStart = notifyOnStart;
        setDate(date);
    }

    private void setDate(String date) {
        if (date == null || date.isEmpty()) return;
        try {
            // Only the first 8 characters are parsed, so a longer string such as yyyyMMddHHmm
            // keeps its date part. A parse failure leaves the date unchanged.
            current.setTime(keyFormat.parse(date.length() > 8 ? date.substring(0, 8) : date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getDate() {
        return keyFormat.format(current.getTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Style "1" gives white text. Any other value, including null, gives #333333.
        int textColor = "1".equals(style) ? Color.WHITE : Color.parseColor("#333333");
        int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // backgroundColor must be a color string that Color.parseColor accepts, or building the
        // view throws.
        root.setBackgroundColor(Color.parseColor(backgroundColor));
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView prev = makeText(context, "‹", textColor, pad);
        prev.setOnClickListener(v -> moveDays(-1));
        dateView = makeText(context, "", textColor, pad);
        dateView.setOnClickListener(v -> openPicker(context));
        TextView next = makeText(context, "›", textColor, pad);
        next.setOnClickListener(v -> moveDays(1));

        root.addView(prev, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(dateView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showDate();
        // Runs while the view is being built, so the host hears the starting date before the bar
        // is on screen.
        if (notifyOnStart) {
            notifyHost();
        }
        return root;
    }

    private TextView makeText(Context context, String text, int color, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        return view;
    }

    private void moveDays(int days) {
        // Calendar.add carries across month and year ends; for example, moving forward from a
        // month's last day gives the 1st of the next month.
        current.add(Calendar.DAY_OF_MONTH, days);
        showDate();
        notifyHost();
    }

    private void openPicker(Context context) {
        new DatePickerDialog(context, (picker, y, m, d) -> {
            // The picker's month is zero-based like Calendar.MONTH, so it is set directly, and the
            // time of day is left as it was.
            current.set(y, m, d);
            showDate();
            notifyHost();
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** 換成 date（空字串則保留目前日期）並重新通知 Activity */
    public void reload(String date) {
        // An empty or null date keeps the current date, but the host is still notified.
        setDate(date);
        showDate();
        notifyHost();
    }

    private void showDate() {
        if (dateView != null) {
            dateView.setText(showFormat.format(current.getTime()));
        }
    }

    private void notifyHost() {
        // The host given to the constructor takes precedence; otherwise the attached activity is
        // used. Nothing happens if the target does not implement ApiErrorListener.
        Activity target = host != null ? host : getActivity();
        if (target instanceof ApiErrorListener) {
            ((ApiErrorListener) target).onDateChanged(getDate());
        }
    }
}
