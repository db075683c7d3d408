/*
 * Shows a modal spinner with one line of text, built in code rather than from a layout, and can
 * close it on a main-thread timer. The message and cancelable flag can be set before or after
 * show: the fields keep the values, and when the views already exist the change is applied to them
 * at once. Each call to show that finds no visible dialog builds a new Dialog and, if a timeout is
 * set, posts the close task. dismiss cancels any pending timeout before it closes the dialog.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 讀取中對話框：轉圈與一行訊息。timeoutSeconds 大於 0 時，顯示超過該秒數自動關閉。
 */
public class LoadingDialog {
    private final Context context;
    private final int timeoutSeconds;
    /**
     * Bound to the main looper, so the timeout dismiss runs on the UI thread whichever thread
     * called show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks in dismiss matches the exact task
     * posted in show.
     */
    private final Runnable timeoutTask = this::dismiss;
    private Dialog dialog;
    private TextView messageView;
    private String message = "";
    private boolean cancelable = false;

    public LoadingDialog(Context context) {
        this(context, 0);
    }

    public LoadingDialog(Context context, int timeoutSeconds) {
        this.context = context;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setMessage(String message) {
        // A null message is stored as empty text, so show never passes null to setText.
        this.message = message == null ? "" : message;
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // Returning early stops a second call from stacking another dialog and posting a second
        // timeout.
        if (isShowing()) return;
        float density = context.getResources().getDisplayMetrics().density;
        // 20 dp in pixels; at density 2.0 this is 40 px, used on every side of the box and as the
        // gap between spinner and text.
        int pad = Math.round(20 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);

        box.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(16);
        messageView.setPadding(pad, 0, 0, 0);
        messageView.setText(message);
        box.addView(messageView);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the rounded white box visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (timeoutSeconds > 0) {
            // Seconds become milliseconds in long arithmetic, so 5 becomes 5000 ms; 0 or a
            // negative value posts no timer.
            handler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
        }
    }

    public void dismiss() {
        // Cancelled first, so a timer that has not fired yet cannot run dismiss again later.
        handler.removeCallbacks(timeoutTask);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                AppLog.warn("LoadingDialog", "dismiss after the window was gone", e);
            }
        }
    }
}
