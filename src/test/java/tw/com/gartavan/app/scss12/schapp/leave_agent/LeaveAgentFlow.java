package tw.com.gartavan.app.scss12.schapp.leave_agent;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The steps the leave tests share: sign-in with the stand-in kept at hand, the menus, the pickers. */
final class LeaveAgentFlow {
    static SchoolServer server;

    private LeaveAgentFlow() {
    }

    /** Starts the stand-in and signs in as this account; the stand-in stays in {@link #server}. */
    static AppDriver signedIn(String[] account) {
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch();
        try {
            app.signIn("青山縣", "青山市", "青山國小", account[0], account[1], null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** The new leave menu, from the homepage's staff attendance item. */
    static AppDriver newMenu(String[] account) {
        return signedIn(account).openModule("打卡差勤");
    }

    /** Signs out through the homepage drawer (登出) and signs in as another account; the new leave menu. */
    static AppDriver switchTo(AppDriver app, String[] account) {
        return switchTo(app, account, "青山市", "青山國小");
    }

    /** The same at the school of that town. */
    static AppDriver switchTo(AppDriver app, String[] account, String town, String school) {
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn");
        // the drawer slides open over some frames
        Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            app.current().getWindow().getDecorView().draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        app.settle().row("登出").row("確定");
        try {
            app.signIn("青山縣", town, school, account[0], account[1], null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return app.openModule("打卡差勤");
    }

    /** The screen's view of this id, scrolled into sight as the user scrolls; fails where not all of it can be seen. */
    static View shown(AppDriver app, String idName) {
        View v = app.current().findViewById(app.current().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName()));
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        app.settle();
        Rect r = new Rect();
        if (v.getHeight() == 0 || !v.getGlobalVisibleRect(r) || r.height() != v.getHeight()) throw new AssertionError(idName + " not in sight: " + app.describe());
        return v;
    }

    /** Taps the screen where this view shows (scrolled into sight): what the user's finger reaches. */
    static AppDriver touch(AppDriver app, String idName) {
        app.waitMillis(600);
        Rect r = new Rect();
        View v = shown(app, idName);
        v.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        return app.settle();
    }

    /** Swipes this list up a screen at a time until it shows the text (or ends), then back down to its top; true when shown. */
    static boolean scrolledTo(AppDriver app, String idName, String text) {
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) shown(app, idName);
        for (int way : new int[] {1, -1}) {
            while (!app.texts().contains(text) && list.canScrollVertically(way)) {
                list.scrollBy(0, way * list.getHeight());
                app.settle();
            }
        }
        return app.texts().contains(text);
    }

    /** Types into a field the user can see (scrolled into sight). */
    static AppDriver type(AppDriver app, String idName, String text) {
        shown(app, idName);
        return app.type(idName, text);
    }

    /** Taps the words shown, scrolled into sight. */
    static AppDriver row(AppDriver app, String text) {
        if (!app.seen(text)) throw new AssertionError(text + " not in sight: " + app.describe());
        return app.row(text);
    }

    /** From the new menu: a sick leave (發燒) from today to the next weekday (today itself on a weekday; no weekend day counts), sent. */
    static AppDriver applyToday(AppDriver app) {
        java.time.LocalDate today = java.time.LocalDate.now();
        java.time.LocalDate end = weekday(today);
        touch(app.tap("applicationLinear"), "tv_leave_type").row("病假");
        touch(app, "tv_leave_sdate");
        pickDate(app, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        touch(app, "tv_leave_edate");
        pickDate(app, end.getYear(), end.getMonthValue(), end.getDayOfMonth());
        pickTime(app, 16, 0);
        type(app, "edit_reason", "發燒");
        touch(app, "sendCardView");
        confirm(app);
        return app;
    }

    /** This day, or the first weekday after it. */
    static java.time.LocalDate weekday(java.time.LocalDate day) {
        while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1);
        return day;
    }

    static void pickDate(AppDriver app, int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month - 1, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    static void pickTime(AppDriver app, int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /** The system picker hands a file back to the chooser tapped (its 上傳附件 source). */
    static void attach(AppDriver app, String chooser, String name) throws Exception {
        app.tap(chooser).row("上傳附件");
        File picked = new File(Files.createTempDirectory("leave").toFile(), name);
        Files.write(picked.toPath(), "%PDF-1.4".getBytes());
        Intent asked = shadowOf(app.current()).getNextStartedActivityForResult().intent;
        shadowOf(app.current()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.settle();
    }

    /** Presses OK on the alert showing. */
    static void confirm(AppDriver app) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        app.settle();
    }
}
