/*
 * Exercises the training course module for a signed-in teacher, from the course list to the
 * sign-in screen of a session. It covers sign-in by typed ID, the refusal of empty and unknown
 * IDs, sign-up and meal toggling, the hand-off to the calendar, and the camera after a scan. Tests
 * that change the signed-in count leave the session and reopen it before reading the count, so the
 * figure comes from a freshly built screen. The preview helper walks a view tree depth-first for
 * the barcode library's CameraPreview, so that a state listener can be attached to it.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.C_lesson_SigninActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class TrainingCourseTest {

    /** The organiser picks a course and a session and signs a participant in by ID number. */
    @Test
    public void organiserSignsInByIdNumber() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("研習課程");
        // the course list shows the course's time readably
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The list writes both ends of today's course with year, month and day, while the sign-in
        // screen below shortens them to month and day.
        assertTrue(app.describe(), app.texts().contains(day + " 09:00 ~ " + day + " 16:00"));
        app.waitMillis(600);
        app.row("資訊融入教學研習");
        assertEquals(C_lesson_SigninActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        assertTrue(texts, texts.contains("研習日期：" + today + " 09:00 ~ " + today + " 16:00"));
        assertTrue(texts, texts.contains("第1次簽到"));
        // One participant is signed in before the test acts, so a kept sign-in raises this to 2.
        assertTrue(texts, texts.contains("已簽到：1人"));

        app.tap("SignInLayout");
        // An ID on the course's roster. On success the screen shows that person's name and school.
        app.type("InputSignData", "TEST-T001");
        app.tap("InputBtn");

        assertEquals("簽到成功", ShadowToast.getTextOfLatestToast());
        texts = app.texts().toString();
        assertTrue(texts, texts.contains("陳大文"));
        assertTrue(texts, texts.contains("青山國小"));
        app.back();
        app.waitMillis(600);
        app.row("資訊融入教學研習");
        texts = app.texts().toString();
        // Reading the count on a rebuilt screen shows that the sign-in was kept and not merely
        // drawn.
        assertTrue(texts, texts.contains("已簽到：2人"));
    }

    /** An empty ID, or one not on the course's roster, is refused and nobody is added. */
    @Test
    public void idNotOnRosterIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("研習課程");
        app.waitMillis(600);
        app.row("資訊融入教學研習");
        app.tap("SignInLayout");

        // Submitting with the field empty gets the same refusal as an unknown ID.
        app.tap("InputBtn");
        assertEquals("查無此研習人員", ShadowToast.getTextOfLatestToast());
        app.type("InputSignData", "X123456789");
        app.tap("InputBtn");

        assertEquals("查無此研習人員", ShadowToast.getTextOfLatestToast());
        app.back();
        app.waitMillis(600);
        app.row("資訊融入教學研習");
        // The count is still 1 after both refusals, so neither attempt added anyone.
        assertTrue(app.texts().toString(), app.texts().contains("已簽到：1人"));
    }

    /** A teacher on a course's roster withdraws, signs up again with the meal, drops the meal and adds the course to the calendar. */
    @Test
    public void teacherSignsUpWithMealAndAddsToCalendar() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("研習課程");
        app.waitMillis(600);
        assertTrue(app.texts().toString(), app.texts().contains("已報名"));

        // The teacher starts signed up. signButton withdraws. The first foodButton tap signs up
        // again with the meal, and the second drops the meal but keeps the sign-up.
        app.tap("signButton");
        app.waitMillis(600);
        assertTrue(app.texts().toString(), app.texts().contains("未報名"));

        app.tap("foodButton");
        app.waitMillis(600);
        assertTrue(app.texts().toString(), app.texts().contains("已報名（用餐）"));

        app.tap("foodButton");
        app.waitMillis(600);
        assertTrue(app.texts().toString(), app.texts().contains("已報名"));

        // the tap hands the event to the phone's calendar (outside the app)
        app.current().findViewById(R.id.calendarButton).performClick();
        // The calendar lies outside the app, so the started intent is only peeked from the shadow
        // activity, never resolved.
        Intent event = shadowOf(app.current()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("資訊融入教學研習", event.getStringExtra(CalendarContract.Events.TITLE));
    }

    /** A code scanned, then back to the session list within the 2 s pause: the camera is not started again on the list. */
    @Test
    public void scanThenBackLeavesTheCameraOff() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        // Granting CAMERA lets the sign-in screen try to start the scanner, which is what the
        // listener below records.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.openModule("研習課程");
        app.waitMillis(600);
        app.row("資訊融入教學研習");
        app.tap("SignInLayout");
        C_lesson_SigninActivity screen = (C_lesson_SigninActivity) app.current();
        // The scan result goes straight to the screen's callback, with no camera frames; the raw
        // bytes and result points are null.
        screen.barcodeResult(new BarcodeResult(new Result("TEST-T001", null, null, BarcodeFormat.QR_CODE), null));
        app.settle();
        // Back is sent as a key event to the screen while its pause after the scan is still
        // running.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.settle();

        // the phone here has no camera: each start of the scanner ends in a camera error
        List<String> cameraEvents = new ArrayList<>();
        // The listener is attached only after back, so it records only what happens once the
        // session list is showing.
        preview(screen.getWindow().getDecorView()).addStateListener(new CameraPreview.StateListener() {
            public void previewSized() { cameraEvents.add("sized"); }
            public void previewStarted() { cameraEvents.add("started"); }
            public void previewStopped() { cameraEvents.add("stopped"); }
            public void cameraError(Exception e) { cameraEvents.add("error"); }
            public void cameraClosed() { cameraEvents.add("closed"); }
        });
        // 2500 ms carries the clock past the 2 s pause and 600 ms more lets anything it scheduled
        // run; any scanner start would have logged at least an error.
        app.waitMillis(2500).waitMillis(600);
        assertTrue(app.describe() + cameraEvents, app.texts().contains("第1次簽到") && cameraEvents.isEmpty());
    }

    /**
     * Returns the first CameraPreview found depth-first, or null if the tree holds none.
     */
    private static CameraPreview preview(View v) {
        if (v instanceof CameraPreview) return (CameraPreview) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CameraPreview p = preview(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }
}
