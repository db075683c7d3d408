/*
 * Shows an SOS alert with navigate and close actions, either as an AlertDialog when given an
 * Activity or as a window added through WindowManager. All state is static and shared: showing
 * rejects a second alert, busy and alarmReceived are set by callers, and ringtone holds the
 * optional alarm sound. Both actions in both forms end in onClosed, which clears all three flags
 * and stops the sound. Callers must therefore expect busy and alarmReceived to be reset whenever
 * any alert closes.
 */
package app.sosalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * SOS 緊急求救警報（system / sos_alarm 推播）。在 Activity 上以對話框顯示，在 Service 中有懸浮視窗權限時以
 * 懸浮視窗顯示：求救者、時間與位置，可導航到求救位置或關閉；withSound 時同時響鈴直到關閉。
 * 同一時間只顯示一個警報。
 */
public class SosAlarmOverlay {

    /**
     * busy and alarmReceived change only through their setters here and are reset by onClosed.
     */
    private static boolean busy;
    private static boolean alarmReceived;
    private static boolean showing;
    /**
     * Held so that onClosed can stop the sound that startSound began. It is null while nothing is
     * ringing.
     */
    private static Ringtone ringtone;

    public static void setBusy(boolean value) {
        busy = value;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setAlarmReceived(boolean value) {
        alarmReceived = value;
    }

    public static boolean isAlarmReceived() {
        return alarmReceived;
    }

    public static boolean isShowing() {
        return showing;
    }

    /** 處理一次 SOS 觸發：顯示警報，關閉後解除 busy。 */
    public static void handleSosTrigger(Context context, boolean withSound, JSONObject data) {
        // Delegates to show(); busy is cleared later, by onClosed, when the alert closes.
        show(context, withSound, data);
    }

    public static void show(Context context, boolean withSound, JSONObject data) {
        // A trigger that arrives while an alert is up is dropped, along with its sound.
        if (showing) return;
        // Missing keys give "" through optString. For example, body "A求救", time "10:00", lat 23.7
        // and lng 120.4 give three lines: "A求救", "10:00" and "位置：23.7,120.4". With no coordinates
        // the last line reads "位置：,".
        String message = data.optString("body", "收到緊急求救") + "\n" + data.optString("time")
                + "\n位置：" + data.optString("lat") + "," + data.optString("lng");
        // Both buttons dismiss the dialog, so the dismiss listener calls onClosed for either one.
        if (context instanceof Activity) {
            showing = true;
            new AlertDialog.Builder(context)
                    .setTitle(data.optString("title", "SOS 緊急求救"))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("導航", (d, w) -> navigate(context, data))
                    .setNegativeButton("關閉", null)
                    .setOnDismissListener(d -> onClosed())
                    .show();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            // Before Android 6.0 there is no canDrawOverlays check, so the window is added
            // directly. It is added through the application context, not the caller's.
            showing = true;
            showWindow(context.getApplicationContext(), data, message);
        } else {
            // Without overlay permission nothing is shown, no sound plays and showing stays false.
            return;
        }
        // The sound starts only after one of the two alert forms has been shown.
        if (withSound) startSound(context);
    }

    /**
     * The overlay view is removed only by its own two buttons.
     */
    private static void showWindow(Context context, JSONObject data, String message) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.overlay_sos_alarm, null);
        ((TextView) view.findViewById(R.id.titleText)).setText(data.optString("title", "SOS 緊急求救"));
        ((TextView) view.findViewById(R.id.messageText)).setText(message);
        view.findViewById(R.id.navigateText).setOnClickListener(v -> {
            // The window is removed and state reset before navigation, so the overlay does not
            // cover the app being launched.
            windowManager.removeView(view);
            onClosed();
            navigate(context, data);
        });
        view.findViewById(R.id.closeText).setOnClickListener(v -> {
            windowManager.removeView(view);
            onClosed();
        });
        // The window spans the full width with height wrapped to its content. It uses
        // TYPE_APPLICATION_OVERLAY from Android 8.0, which that platform requires for app
        // overlays, and TYPE_PHONE before. FLAG_NOT_TOUCH_MODAL lets touches outside the window
        // reach whatever is behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager.addView(view, params);
    }

    private static void navigate(Context context, JSONObject data) {
        // optDouble gives NaN for a missing or non-numeric value, so such data yields "NaN,NaN".
        // Lat "23.7" and lng "120.4" give "23.7,120.4".
        String query = data.optDouble("lat") + "," + data.optDouble("lng");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("google.navigation:q=%s&mode=d", query)));
        // NEW_TASK is needed because the context may be the application context, as it is on the
        // overlay path.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no installed app handles the navigation scheme, a driving-directions web URL with the
        // same coordinates is opened instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/dir/?api=1&travelmode=driving&destination=" + query));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void startSound(Context context) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // getRingtone can return null, in which case the alert stays silent and onClosed has
        // nothing to stop.
        ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        if (ringtone != null) ringtone.play();
    }

    private static void onClosed() {
        // Clears every shared flag at once, so the next trigger can show an alert again.
        showing = false;
        busy = false;
        alarmReceived = false;
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
