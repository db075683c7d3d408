/*
 * Shows a month bar with a previous arrow, the month as yyyy/MM, and a next arrow, keeping the
 * chosen month in one Calendar. Arrow taps go through moveMonths, which steps a copy of that
 * Calendar, can refuse months after the present one, commits the change, redraws the label through
 * showMonth and reports the new yyyyMM key. The key goes to the listener given at construction;
 * without one it goes to the host Activity if that implements ApiErrorListener. All settings are
 * fixed in the constructor, so the view built in onCreateView shows whatever month the constructor
 * parsed.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Activity;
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
 * 月份列：「‹ yyyy/MM ›」，左右換上一月、下一月。
 * 月份（yyyyMM）改變時交給建構時給的 listener，沒有時呼叫 Activity 的 ApiErrorListener.onDateChanged。
 */
public class ModelMonthbar extends Fragment {
    public interface OnMonthChangedListener {
        void onMonthChanged(String yearMonth);
    }

    /**
     * keyFormat gives the six-digit key used for parsing, for reporting and for the future-month
     * check; showFormat only formats the label.
     */
    private final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMM", Locale.TAIWAN);
    private final SimpleDateFormat showFormat = new SimpleDateFormat("yyyy/MM", Locale.TAIWAN);

    private final Activity host;
    /**
     * Starts at the construction time; a successfully parsed month replaces it with the first day
     * of that month.
     */
    private final Calendar current = Calendar.getInstance();
    private final OnMonthChangedListener listener;
    private final boolean allowFuture;
    private final int iconRes;
    private TextView monthView;

    /** 系統重建 Fragment 時使用 */
    public ModelMonthbar() {
        // With no arguments, host and listener are null, so month changes reach no one, and the
        // null month is caught below, leaving current at the present time.
        this(null, null, null, true, 0);
    }

    public ModelMonthbar(Activity host, String yearMonth) {
        this(host, yearMonth, null, true, 0);
    }

    /** allowFuture 為 false 時不能翻到本月之後；iconRes 不為 0 時顯示在月份左側 */
    public ModelMonthbar(Activity host, String yearMonth, OnMonthChangedListener listener, boolean allowFuture, int iconRes) {
        this.host = host;
        this.listener = listener;
        this.allowFuture = allowFuture;
        this.iconRes = iconRes;
        try {
            // A null or unparsable yearMonth throws and is caught, so current keeps the
            // construction time instead of failing the fragment.
            current.setTime(keyFormat.parse(yearMonth));
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 10dp in pixels; the arrows get twice this horizontally and the icon gap gets half.
        int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundColor(Color.parseColor("#5399EB"));
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView prev = makeText(context, "‹", pad);
        prev.setOnClickListener(v -> moveMonths(-1));
        monthView = makeText(context, "", pad);
        if (iconRes != 0) {
            monthView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            monthView.setCompoundDrawablePadding(pad / 2);
        }
        TextView next = makeText(context, "›", pad);
        next.setOnClickListener(v -> moveMonths(1));

        root.addView(prev, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 makes the month label take all the space left between the two
        // arrows.
        root.addView(monthView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Needed here because showMonth does nothing while monthView is still null.
        showMonth();
        return root;
    }

    private TextView makeText(Context context, String text, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        return view;
    }

    /**
     * Returns the current month as the yyyyMM key, the same string that is reported to listeners.
     */
    public String getYearMonth() {
        return keyFormat.format(current.getTime());
    }

    private void moveMonths(int months) {
        // Works on a clone so a refused move leaves current untouched; Calendar.add rolls the
        // year, so December plus one becomes January of the next year.
        Calendar target = (Calendar) current.clone();
        target.add(Calendar.MONTH, months);
        // Both keys are six-digit yyyyMM strings, so string order matches month order; a target
        // one month past the present month compares greater and the tap is ignored.
        if (!allowFuture && keyFormat.format(target.getTime()).compareTo(keyFormat.format(Calendar.getInstance().getTime())) > 0) {
            return;
        }
        current.setTime(target.getTime());
        // The label is updated before notification, so listeners see a bar that already shows the
        // new month.
        showMonth();
        // The listener takes precedence; the host is only asked when no listener was given.
        if (listener != null) {
            listener.onMonthChanged(getYearMonth());
        } else if (host instanceof ApiErrorListener) {
            ((ApiErrorListener) host).onDateChanged(getYearMonth());
        }
    }

    private void showMonth() {
        // monthView stays null until onCreateView runs, so changes before then only update
        // current.
        if (monthView != null) {
            monthView.setText(showFormat.format(current.getTime()));
        }
    }
}
