/*
 * Static accessors over one private SharedPreferences file that holds the app-lock switch, the
 * PIN, the next lock time and a pending flag. A process-wide static flag records whether the lock
 * screen is showing. The lock counts as enabled only when the switch is on and a PIN is saved.
 * clear wipes every key and resets that flag.
 */
package base;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * App 鎖（螢幕保護 PIN）的本機設定：開關、密碼、上鎖時間，登出時一併清除。
 */
public class LocalDataCleaner {
    private static final String PREFS = "screen_save";
    private static final String KEY_ENABLED = "lock_enabled";
    private static final String KEY_PASSWORD = "lock_password";
    private static final String KEY_LOCK_TIME = "lock_time";
    private static final String KEY_PENDING = "lock_pending";
    /** 離開 App 多久後上鎖（分鐘） */
    private static final int LOCK_DELAY_MINUTES = 5;

    /** 鎖定畫面是否正在顯示 */
    public static boolean screenSaveShowing = false;

    private static SharedPreferences prefs(Context context) {
        // The application Context is used so that every Activity or service reads the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLockEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false)
                && !prefs(context).getString(KEY_PASSWORD, "").isEmpty();
    }

    public static void setLockEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_ENABLED, enabled);
        if (!enabled) {
            // Turning the lock off also drops the scheduled lock time; turning it on leaves that
            // time as it is.
            editor.remove(KEY_LOCK_TIME);
        }
        editor.apply();
    }

    public static void setPassword(Context context, String password) {
        prefs(context).edit().putString(KEY_PASSWORD, password).apply();
    }

    public static boolean checkPassword(Context context, String password) {
        String saved = prefs(context).getString(KEY_PASSWORD, "");
        // An unset PIN never matches, even when the input is an empty string.
        return !saved.isEmpty() && saved.equals(password);
    }

    /** 啟動時要先輸入 PIN */
    public static boolean shouldRun(Context context) {
        // Same check as canShowScreenSave; both return false while the lock screen is already
        // showing.
        return isLockEnabled(context) && !screenSaveShowing;
    }

    /** 服務可以叫出鎖定畫面 */
    public static boolean canShowScreenSave(Context context) {
        return isLockEnabled(context) && !screenSaveShowing;
    }

    /** 記下下次上鎖的時間（yyyyMMddHHmmss） */
    public static void markRunning(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, LOCK_DELAY_MINUTES);
        // Current time plus five minutes; a call at 10:58:30 stores a value ending in 110330.
        // Because every digit has a fixed width, comparing these strings gives chronological
        // order.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(calendar.getTime());
        prefs(context).edit().putString(KEY_LOCK_TIME, time).apply();
    }

    /** 上鎖時間；未設定時為空字串 */
    public static String getLockTime(Context context) {
        return prefs(context).getString(KEY_LOCK_TIME, "");
    }

    /** 先前用過 App 鎖、尚待詢問是否續用 */
    public static boolean isPending(Context context) {
        return prefs(context).getBoolean(KEY_PENDING, false);
    }

    public static void setPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_PENDING, pending).apply();
    }

    /** 登出時清除 App 鎖設定 */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
        screenSaveShowing = false;
    }
}
