package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.date.DateTools;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The tutor's leave work in 出缺席 → 請假: approve or return, browse by date, revoke, statistics. */
@RunWith(RobolectricTestRunner.class)
public class LeaveAuditTest {

    private static AppDriver leaveTab(String[] account) {
        AppDriver app = AbsentSteps.signedIn(account);
        app.openModule("出缺席");
        return app.row("請假");
    }

    @Test
    public void tutorApprovesAPendingLeave() {
        AppDriver app = leaveTab(AppDriver.TEACHER);
        assertTrue(app.describe(), app.texts().contains("一年甲班 1號 王小明"));
        app.tap("approveBtn").tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("核准成功"));
    }

    @Test
    public void returningALeaveSendsTheMemoAndBatchApprovalNeedsAChoice() {
        AppDriver app = leaveTab(AppDriver.TEACHER);
        app.tap("approveMultiSendBtn");
        assertTrue(app.describe(), app.texts().contains("請先選擇假單"));
        app.back();
        app.tap("rejectBtn").type("memoEdit", "請補證明").tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("退回成功"));
        Map<String, Object> leave = AbsentSteps.server.rows("stdleave").get(0);
        assertEquals("2", leave.get("result"));
        assertEquals("請補證明", leave.get("sign_memo"));
    }

    @Test
    public void tutorBrowsesTheDaysLeavesAndRevokesOne() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        Map<String, Object> leave = new LinkedHashMap<>();
        leave.put("id", 7);
        leave.put("stdid", "1130002");
        leave.put("stdno", "2");
        leave.put("stdname", "林小華");
        leave.put("classname", "一年甲班");
        leave.put("clsno", "101");
        leave.put("abslibname", "事假");
        leave.put("sdate", DateTools.currentTimestamp(8));
        leave.put("sign_status", "9");
        leave.put("file1", "upload/leave/note.jpg");
        AbsentSteps.server.rows("stdleave").add(leave);
        app.openModule("出缺席");
        app.row("請假");
        AbsentSteps.tab(app, 1);
        assertTrue(app.describe(), app.texts().contains("林小華"));
        app.tap("filePic");
        assertTrue(app.describe(), app.texts().contains("一年甲班 2號 林小華 附件圖片"));
        app.back();
        app.tap("sendBtn").tap("button1");
        List<Map<String, Object>> rows = AbsentSteps.server.rows("stdleave");
        assertTrue(rows.toString(), rows.stream().noneMatch(r -> "7".equals(String.valueOf(r.get("id")))));
    }

    @Test
    public void tutorSeesTheSemesterAttendanceOfTheClass() {
        AppDriver app = leaveTab(AppDriver.TEACHER);
        AbsentSteps.tab(app, 2);
        assertTrue(app.describe(), app.texts().contains("王小明"));
        assertTrue(app.describe(), app.texts().contains("病假"));
        assertTrue(app.describe(), app.texts().contains("2"));
    }
}
