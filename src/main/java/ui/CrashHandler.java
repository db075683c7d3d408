/*
 * Uncaught-exception handler bound to an Activity: it builds a plain-text crash report, starts
 * MainActivity in a fresh task with the report in the "report" extra, then passes the exception on
 * to the handler that was the default before any CrashHandler. The constructor does not install
 * itself as the default handler.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import tw.com.gartavan.app.scss12.schapp.MainActivity;

/**
 * 畫面當掉時整理錯誤報告，重新開啟 App（MainActivity）並以 extra "report" 帶入報告（由首頁上傳），
 * 之後交回原本的處理程序結束程式。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 畫面重建時不疊加：沿用第一個 CrashHandler 之前的處理程序
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("report", buildReport(throwable));
        // CLEAR_TASK only works together with NEW_TASK; together they drop the crashed task's
        // activities and start MainActivity as the root of a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // With no earlier default handler, nothing further is done here.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private String buildReport(Throwable throwable) {
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        StackTraceElement[] trace = throwable.getStackTrace();
        // The top stack frame as Class.method; an empty trace gives an empty string.
        String program = trace.length > 0 ? trace[0].getClassName() + "." + trace[0].getMethodName() : "";
        String version = "";
        try {
            // If the package lookup fails the version stays empty.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Error Model: " + activity.getClass().getName() + "\n"
                + "Error Program: " + program + "\n"
                + "Phone Model: " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + "\n"
                + "Version: " + version + "\n"
                + "Package: " + activity.getPackageName() + "\n"
                + "Stack:\n" + stack
                + "****  End of current Report ***";
    }
}
