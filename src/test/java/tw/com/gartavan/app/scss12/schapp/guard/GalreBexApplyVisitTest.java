/*
 * Walks the smart gate's visit application as a teacher. It fills the form, sends it, and checks
 * the stored apply row. The same teacher then approves it as host and opens its entry QR code.
 * formWithSchoolAndTime() fills the shared part of the form. showLast(), findList() and find() dig
 * through the view tree to reach the newest card in whichever list is shown.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
        // The 600 ms waits before each tap give the previous picker or request time to finish
        // before the next button is pressed.
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("智慧校門");
        app.tap("addBtn");
        app.waitMillis(600).tap("selectCityBtn").row("綠水鄉");
        app.waitMillis(600).tap("selectSchoolBtn");
        // Choosing "綠水鄉" must list its schools. The dialog is cancelled and the city changed, so
        // the school list is shown to follow the city.
        assertTrue(app.describe(), app.texts().containsAll(List.of("海濱國小", "海濱國中")));
        app.row("取消");
        app.waitMillis(600).tap("selectCityBtn").row("青山市");
        app.waitMillis(600).tap("selectSchoolBtn").row("青山國小");
        // button1 accepts the date picker's preset date, and the time is then set to 9:30 on the
        // time picker before its button1 is pressed.
        app.waitMillis(600).tap("enterSdateBtn").tap("button1");
        app.waitMillis(600).tap("enterTimeBtn");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        app.tap("button1");
        // "1小時" is stored as a stay of 60, as the row assertion below checks.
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
        // The newest application is taken as the last row of the apply table.
        Map<String, Object> row = rows.get(rows.size() - 1);
        assertEquals(row.toString(), "090601", row.get("schno"));
        assertEquals(row.toString(), "1001", row.get("visitor_id"));
        assertEquals(row.toString(), "D1", row.get("dept_id"));
        assertEquals(row.toString(), "60", String.valueOf(row.get("stay_time")));
        assertEquals(row.toString(), "2", String.valueOf(row.get("number")));
        assertEquals(row.toString(), "0912000001", row.get("phone"));
        // The 9:30 picked in the form ends start_time as 093000.
        assertTrue(row.toString(), String.valueOf(row.get("start_time")).endsWith("093000"));

        // 我的拜訪: the application (the list's last) waits for its host, named as the school lists him
        showLast(app);
        assertTrue(app.describe(), app.texts().contains("待審核"));
        assertTrue(app.describe(), app.texts().contains("教務處 陳大文"));
        // the host (this teacher, 陳大文) approves it from 我的訪客
        app.row("我的訪客");
        showLast(app);
        assertTrue(app.describe(), app.texts().contains("拜訪教務處 陳大文 (討論校外教學)"));
        app.row("核准(可停車)");
        assertEquals("審核成功", ShadowToast.getTextOfLatestToast());
        app.row("我的拜訪");
        showLast(app);
        assertFalse(app.describe(), app.texts().contains("待審核"));
        // its entry QR code comes from its own card
        View item = app.current().findViewById(android.R.id.content);
        // Walks up from the reason text to the view whose parent is the RecyclerView, which is the
        // card itself. The QR button is then looked up inside that card. If the text is not found,
        // item stays the content view.
        for (View v = find(item, "事由：討論校外教學"); v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof RecyclerView) item = v;
            if (v.getParent() instanceof RecyclerView) break;
        }
        item.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.qrcodeBtn).performClick();
        app.settle();
        assertTrue(app.describe(), app.texts().contains("入校QR碼"));
    }

    /**
     * Scrolls the first shown list to its last position and settles, so the newest card is bound
     * and its texts are readable.
     */
    private static void showLast(AppDriver app) {
        RecyclerView list = findList(app.current().findViewById(android.R.id.content));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        app.settle();
    }

    /**
     * Depth-first search for the first RecyclerView that is shown. Hidden lists, such as another
     * tab's, are skipped. Returns null if none is found.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView && v.isShown()) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView f = findList(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly.
     * contentEquals lets styled text compare by its characters.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void aBadPhoneOrNoPersonToVisitIsNotSent() {
        AppDriver app = formWithSchoolAndTime();
        // A four-digit number fails the phone check before anything is sent.
        app.type("phoneEditText", "0912");
        app.waitMillis(600).tap("confirmBtn");
        assertEquals("請輸入正確的手機號碼", ShadowToast.getTextOfLatestToast());

        // With the phone fixed, the next missing field, the department, is refused.
        app.type("phoneEditText", "0912000001");
        app.waitMillis(600).tap("confirmBtn");
        assertEquals("請選擇處室", ShadowToast.getTextOfLatestToast());
        // No apply row for school 090601 exists, so neither refused attempt reached the server.
        assertTrue(AppDriver.server().rows("apply").stream().noneMatch(r -> "090601".equals(r.get("schno"))));
    }
}
