/*
 * Robolectric tests cover point management for 品德點數活動: a teacher applies for points, a manager
 * approves an application, reads the month's giving statistics, and gives and takes back points. A
 * module admin distributes OpenPoint points among activities. openActivity signs in as the teacher
 * and asserts the starting screen. pointmgt filters the stored pointmgt rows by one field. text
 * reads the first view with an id. Figures are checked as the screen shows them, often as a
 * sublist of texts following a label, so each figure must sit right after its label.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointOpenPointManageActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointPointMgtActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class IpointPointMgtTest {
    /**
     * Every teacher test starts here, so a failure to reach point management stops the test before
     * any action.
     */
    private static AppDriver openActivity() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        assertEquals(app.describe(), IpointPointMgtActivity.class, app.current().getClass());
        return app;
    }

    private static List<Map<String, Object>> pointmgt(String key, String value) {
        // String.valueOf lets numbers and missing fields match as text, and a new list is
        // collected on each call.
        return AppDriver.server().rows("pointmgt").stream().filter(r -> value.equals(String.valueOf(r.get(key))))
                .collect(java.util.stream.Collectors.toList());
    }

    /** 給點教師申請點數：存為該教師的一筆待審核申請。 */
    @Test
    public void giverAppliesForPoints() {
        AppDriver app = openActivity();
        app.tap("btn_apply");
        // the hint in words, no count row, no take-back views
        assertTrue(app.describe(), app.texts().contains("申請的點數經管理者審核通過後發給") && !app.texts().contains("歸零"));
        // The count row exists in the dialog but must be hidden for an application.
        assertTrue(app.describe(), !org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.layout_count).isShown());
        app.type("edit_point", "5");
        app.tap("confirmBtn");

        // listed with the applications waiting for approval, as the applicant's
        List<Map<String, Object>> rows = pointmgt("method", "getVerifyList");
        // getVerifyList rows include other applicants, so every row not held by 陳大文 is dropped
        // before exactly one is expected.
        rows.removeIf(r -> !"陳大文".equals(r.get("hold_name")));
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals("act-1", String.valueOf(rows.get(0).get("activity_uuid")));
        assertEquals("5", String.valueOf(rows.get(0).get("point")));
    }

    /** 管理者通過一筆點數申請。 */
    @Test
    public void managerPassesAnApplication() {
        AppDriver app = openActivity();
        app.row("配發點數");
        assertTrue(app.describe(), app.texts().contains("1筆申請待審核"));

        app.tap("tv_verify");
        assertEquals(app.describe(), IpointPointVerifyActivity.class, app.current().getClass());
        // The verify screen shows the 10-point application of row v-1, and passing it must set
        // that row's status to 1.
        assertTrue(app.describe(), app.texts().contains("該人員申請點數10點"));
        app.tap("cardview_pass");
        assertEquals("1", String.valueOf(pointmgt("uuid", "v-1").get(0).get("status")));
    }

    /** 給點統計: the activity's manual gives of this month, totalled; the manual-only box of the own record is not there. */
    @Test
    public void managerSeesTheGivingStatistics() {
        AppDriver app = openActivity();
        app.row("配發點數").row("給點統計");
        java.time.LocalDate today = java.time.LocalDate.now();
        int total = 0;
        // Each pair is days ago and points, and only gives in the current month count: on the 10th
        // all four count, 5+95+3+150=253, while on the 2nd the gives 3 and 2 days back fall in the
        // previous month, leaving 150.
        for (int[] r : new int[][] {{3, 5}, {2, 95}, {2, 3}, {1, 150}}) total += today.minusDays(r[0]).getMonth() == today.getMonth() ? r[1] : 0;
        assertEquals(app.describe(), String.valueOf(total), text(app, R.id.tv_given_point));
        // each figure says what it counts
        List<String> texts = app.texts();
        int i = texts.indexOf("已給點數");
        // The three texts from 已給點數 must be the label, the total and then 給點人數, which places the
        // figure between its label and the next.
        assertTrue(app.describe(), i >= 0 && app.seen("已給點數") && app.seen("給點人數") && texts.subList(i, i + 3).equals(List.of("已給點數", String.valueOf(total), "給點人數")));
        assertTrue(app.describe(), !app.current().findViewById(R.id.checkbox_manual).isShown());
    }

    /** 管理者在手機大小的畫面上（可捲動）看自己的點數紀錄，再看活動的點數與處室教師，勾選全部教師配發點數，再收回一些。 */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void managerGivesPointsToTeachers() {
        AppDriver app = openActivity();
        // 我的點數 shows none of 配發點數's figures, buttons or headers
        assertTrue(app.describe(), java.util.Collections.disjoint(app.texts(), List.of("發出點數", "全選", "給點", "收回", "已給點數")));
        // its own record: the points, who gave them and why; 查無資料 only for an empty list
        assertTrue(app.describe(), app.texts().containsAll(List.of("申請", "排序", "500", "李美玲", "學期配發")) && !app.texts().contains("查無資料"));
        java.time.LocalDate handedOut = java.time.LocalDate.now().minusDays(7);
        // The record date is written in the ROC calendar, year minus 1911 followed by the -MM-dd
        // part of the ISO date, so 2024-03-05 becomes 113-03-05 08:00.
        assertTrue("the record's date as the record screen writes it: " + app.describe(), app.texts().contains((handedOut.getYear() - 1911) + handedOut.toString().substring(4) + " 08:00"));
        assertTrue(app.describe(), app.seen("配發點數"));
        app.row("配發點數");
        List<String> texts = app.texts();
        // and 配發點數 shows none of 我的點數's
        assertTrue(app.describe(), java.util.Collections.disjoint(texts, List.of("申請", "排序", "查無資料", "學期配發")) && !app.current().findViewById(R.id.sort_icon).isShown());
        int i = texts.indexOf("發出點數");
        assertTrue(app.describe(), i >= 0 && texts.containsAll(List.of("已給點數", "持有點數")));
        // 253 handed out, 10 exchanged and 243 left, since 253-10=243.
        assertEquals(List.of("發出點數", "253", "已兌換點數", "10", "尚未兌換點數", "243"), texts.subList(i, i + 6));
        // the school's departments and their staff: 教務處 first, then 學務處 chosen
        assertTrue(app.describe(), app.texts().contains("教務處") && app.seen("陳大文") && app.seen("王建國") && app.seen("全選") && app.seen("給點"));
        // Picking 學務處 replaces the 教務處 staff, so 王建國 must no longer be listed.
        app.tap("select_dept_btn").row("學務處");
        assertTrue(app.describe(), app.seen("李美玲") && app.seen("黃淑芬") && !app.texts().contains("王建國"));

        app.tap("checkBox_all");
        app.tap("send_btn");
        // Both 學務處 staff were selected, so the dialog reports two people and offers no 歸零.
        assertTrue(app.describe(), app.texts().contains("已選擇2人") && !app.texts().contains("歸零"));
        assertTrue(app.describe(), !org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.reasonEdit).isShown());
        // the names' show/hide button has its eye
        assertTrue(((android.widget.ImageView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.showBtn)).getDrawable() != null);
        app.type("edit_point", "20");
        app.tap("confirmBtn");

        Map<String, Object> given = pointmgt("point", "20").get(0);
        // One stored give carries both staff ids in hold_array, matched as text.
        assertTrue(given.toString(), String.valueOf(given.get("hold_array")).contains("TEST-A001") && String.valueOf(given.get("hold_array")).contains("TEST-N001"));
        // counted: 李美玲 now holds the 20 points given
        assertEquals("批次給點成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(app.describe(), "20", text(app, R.id.tv_point_hold));
        // 5 taken back: 李美玲 holds 15
        app.tap("checkBox_all").tap("retrieve_btn");
        app.type("edit_point", "5").tap("confirmBtn");
        assertEquals(app.describe(), "15", text(app, R.id.tv_point_hold));
    }

    /** The text of the first view of this id on the screen (a list's first row). */
    private static String text(AppDriver app, int id) {
        // findViewById returns the first match in the view tree, which in a list is the first
        // bound row.
        return ((android.widget.TextView) app.current().findViewById(id)).getText().toString();
    }

    /** 模組管理者從選單的 OpenPoint 說明前往 OpenPoint 管理，看到各活動。 */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void adminGoesFromTheOpenPointTipsToItsManagement() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        // no point records of their own
        assertTrue(app.describe(), app.texts().contains("查無資料"));
        app.tap("menuBtn");
        app.row("OpenPoint");
        assertTrue(app.describe(), app.texts().contains("前往"));
        app.row("前往");
        assertEquals(app.describe(), IpointOpenPointManageActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.seen("品德點數活動") && app.seen("閱讀點數活動"));
        // The unassigned figure is shown with a thousands separator, 1,000.
        assertEquals(app.describe(), "1,000", text(app, R.id.tv_not_ration_point));
        List<String> texts = app.texts();
        int i = texts.indexOf("未分配點數");
        assertTrue(app.describe(), i >= 0);
        assertEquals(List.of("未分配點數", "1,000", "已分配點數", "0", "保留中點數", "0", "已兌換點數", "0"), texts.subList(i, i + 8));

        // 100 open points to each activity, then 30 taken back from each: the sums come from the records
        app.tap("checkBox_all").tap("send_btn");
        assertTrue(app.describe(), !app.texts().contains("歸零"));
        app.type("edit_point", "100").tap("confirmBtn");
        assertEquals("給點成功！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(app.describe(), "800", text(app, R.id.tv_not_ration_point));
        assertEquals(app.describe(), "200", text(app, R.id.tv_ration_point));
        app.tap("retrieve_btn");
        // The take-back dialog offers 歸零 but not its longer warning text.
        assertTrue(app.describe(), app.texts().contains("歸零") && !app.texts().contains("歸零將收回全部剩餘點數"));
        app.type("edit_point", "30").tap("confirmBtn");
        assertEquals("收回成功！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Taking 30 back from each returns 60, so 800+60=860 and 200-60=140.
        assertEquals(app.describe(), "860", text(app, R.id.tv_not_ration_point));
        assertEquals(app.describe(), "140", text(app, R.id.tv_ration_point));

        // the held column's header sorts by held points, most first: 閱讀 holds 70, 品德 60 (10 exchanged)
        assertEquals(app.describe(), "品德點數活動", text(app, R.id.tv_activity_name));
        // Before the header tap the first row is 品德, and after it the first row must be 閱讀.
        app.tap("linear_orderby2");
        assertEquals(app.describe(), "閱讀點數活動", text(app, R.id.tv_activity_name));
    }
}
