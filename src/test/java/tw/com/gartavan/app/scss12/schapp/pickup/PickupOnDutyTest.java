package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.date.DateTools;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupSettingOnDuty;

/** Job 6 of the pickup part: an admin schedules an on-duty teacher at a pickup place. */
@RunWith(RobolectricTestRunner.class)
public class PickupOnDutyTest {

    private static AppDriver openAddDialog() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("接送管理");
        app.waitMillis(600);
        app.tap("pickupSettingsBtn");
        app.waitMillis(600);
        app.tap("onDutyLayout");
        assertEquals(app.describe(), PickupSettingOnDuty.class, app.current().getClass());
        app.waitMillis(600);
        tapIcon(app, "icon_plus");
        return app;
    }

    /** Taps the shown icon drawn from this drawable (the navigation bar's buttons have no id). */
    private static void tapIcon(AppDriver app, String drawable) {
        int res = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(drawable, "drawable", RuntimeEnvironment.getApplication().getPackageName());
        View icon = find(app.current().getWindow().getDecorView(), res);
        for (View c = icon; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                break;
            }
        }
        app.settle();
    }

    private static View find(View v, int res) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), res);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps a view of the add dialog (a choice dialog opened from it is the latest dialog after it closes). */
    private static void tapInDialog(AppDriver app, Dialog dialog, String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        dialog.findViewById(id).performClick();
        app.settle();
    }

    /** Sets a date field of the add dialog through its date picker (yyyyMMdd). */
    private static void pickDate(AppDriver app, Dialog dialog, String idName, String date) {
        tapInDialog(app, dialog, idName);
        setDate(app, date);
    }

    /** Sets the showing date picker (yyyyMMdd) and presses OK. */
    private static void setDate(AppDriver app, String date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                Integer.parseInt(date.substring(6, 8)));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    private static Map<String, Object> duty() {
        for (Map<String, Object> r : AppDriver.server().rows("pickup/onduty")) {
            return r;
        }
        return null;
    }

    @Test
    public void adminSchedulesATeacherFromADepartment() {
        AppDriver app = openAddDialog();
        Dialog add = ShadowDialog.getLatestDialog();
        app.row("A");
        app.tap("deptRelative");
        app.row("學務處");
        tapInDialog(app, add, "personRelative");
        app.row("護理師 黃淑芬");
        // From the next Saturday to the Monday after it, whatever day the test runs: only the Monday is a duty day
        String today = DateTools.currentTimestamp(8);
        String saturday = DateTools.addDays(today, 7 - (DateTools.dayOfWeek(today) + 1) % 7);
        String monday = DateTools.addDays(saturday, 2);
        pickDate(app, add, "sdateLinear", saturday);
        pickDate(app, add, "edateLinear", monday);
        tapInDialog(app, add, "confirmText");
        // the date bar's calendar shows the Monday: the row and its delete question name her own position, as the picker
        app.row(DateTools.formatDate(today, "yyyy/MM/dd"));
        setDate(app, monday);
        assertTrue(app.describe(), app.texts().contains("護理師 黃淑芬"));
        app.tap("deleteImg");
        assertTrue(app.describe(), app.texts().contains("確定刪除護理師 黃淑芬於" + DateTools.formatDate(monday, "MM/dd") + "的值班紀錄？"));

        Map<String, Object> duty = duty();
        assertTrue(AppDriver.server().rows("pickup/onduty").toString(), duty != null);
        assertEquals("1003", duty.get("teaid"));
        assertEquals("黃淑芬", duty.get("teaname"));
        assertEquals("1", duty.get("pickup_place_id"));
        assertEquals(monday, duty.get("date"));
        assertEquals(1, AppDriver.server().rows("pickup/onduty").size());
    }

    @Test
    public void aDutyWithoutPlaceOrTeacherIsNotSent() {
        AppDriver app = openAddDialog();
        app.tap("confirmText");
        assertTrue(app.describe(), app.texts().contains("請選擇值班地點"));
        Dialog d = ShadowDialog.getLatestDialog();
        d.dismiss();
        app.settle();
        assertTrue(duty() == null);
    }
}
