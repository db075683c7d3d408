/*
 * Thin wrapper over android.util.Log. It adds a fixed prefix to every tag and passes each message
 * through String.valueOf, so a null message is logged as "null" and never reaches Log as null.
 */
package app.core;

import android.util.Log;

/**
 * App 日誌：debug / info / warn / error 四級，寫到 logcat。
 */
public class AppLog {
    private static final String PREFIX = "SchApp.";

    private static String tagOf(String tag) {
        // A null tag gives just the prefix.
        return PREFIX + (tag == null ? "" : tag);
    }

    public static void debug(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tagOf(tag), String.valueOf(msg), tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tagOf(tag), String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tagOf(tag), String.valueOf(msg), tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tagOf(tag), String.valueOf(msg), tr);
    }

    public static void error(String tag, Throwable tr) {
        // The throwable's toString serves as the message, and Log then appends its stack trace.
        Log.e(tagOf(tag), String.valueOf(tr), tr);
    }

    /** 以 String.format 組出訊息後記為 debug */
    public static void logFormat(String tag, String format, Object... args) {
        // The format is applied before debug is called, whether or not debug output is shown. A
        // format that does not match its arguments throws an IllegalFormatException to the caller.
        debug(tag, String.format(format, args));
    }
}
