package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexMainActivity;

/** Applying for a campus visit from the smart gate's list. */
@RunWith(RobolectricTestRunner.class)
public class GalreBexApplyVisitTest {

    /** Opens the application form and fills school, date, entry time and stay. */
    private static AppDriver formWithSchoolAndTime() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("智慧校門");
        app.tap("addBtn");
        app.waitMillis(600).tap("selectCityBtn").row("綠水鄉");
        app.waitMillis(600).tap("selectSchoolBtn");
        assertTrue(app.describe(), app.texts().contains("海濱國小"));
        app.row("取消");
        app.waitMillis(600).tap("selectCityBtn").row("青山市");
        app.waitMillis(600).tap("selectSchoolBtn").row("青山國小");
        app.waitMillis(600).tap("enterSdateBtn").tap("button1");
        app.waitMillis(600).tap("enterTimeBtn");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        app.tap("button1");
        app.waitMillis(600).tap("stayTimeBtn").row("1小時");
        return app;
    }

    @Test
    public void teacherAppliesToVisitAColleague() {
        AppDriver app = formWithSchoolAndTime();
        // the account's own number, no error on opening
        assertTrue(app.describe(), app.texts().contains("0912000001(已驗證)"));
        assertFalse(app.describe(), app.texts().contains("手機號碼格式錯誤"));
        app.waitMillis(600).tap("selectDeptBtn").row("教務處");
        app.waitMillis(600).tap("selectVisitPersonBtn").row("導師 陳大文");
        app.type("reasonEditText", "討論校外教學");
        app.waitMillis(600).tap("selectPeopleCountBtn").row("2");
        app.waitMillis(600).tap("confirmBtn");

        assertEquals("申請成功", ShadowToast.getTextOfLatestToast());
        assertEquals(app.describe(), GalreBexMainActivity.class, app.current().getClass());
        List<Map<String, Object>> rows = AppDriver.server().rows("apply");
        Map<String, Object> row = rows.get(rows.size() - 1);
        assertEquals(row.toString(), "090601", row.get("schno"));
        assertEquals(row.toString(), "1001", row.get("visitor_id"));
        assertEquals(row.toString(), "D1", row.get("dept_id"));
        assertEquals(row.toString(), "60", String.valueOf(row.get("stay_time")));
        assertEquals(row.toString(), "2", String.valueOf(row.get("number")));
        assertEquals(row.toString(), "0912000001", row.get("phone"));
        assertTrue(row.toString(), String.valueOf(row.get("start_time")).endsWith("093000"));
    }

    @Test
    public void aBadPhoneOrNoPersonToVisitIsNotSent() {
        AppDriver app = formWithSchoolAndTime();
        app.type("phoneEditText", "0912");
        app.waitMillis(600).tap("confirmBtn");
        assertEquals("請輸入正確的手機號碼", ShadowToast.getTextOfLatestToast());

        app.type("phoneEditText", "0912000001");
        app.waitMillis(600).tap("confirmBtn");
        assertEquals("請選擇處室", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("apply").stream().noneMatch(r -> "090601".equals(r.get("schno"))));
    }
}
