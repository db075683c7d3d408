package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ApproveLeaveTest {
    /** The approved leave leaves the pending list and the badge; the applicant sees it approved. */
    @Test
    public void aPrincipalApprovesAPendingLeave() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN);
        // the badges: leaves, comp-time overtime, on-duty and paid overtime awaiting a decision
        assertEquals(app.describe(), List.of("差假管理", "校長", "李美玲", "請假申請", "簽到退紀錄", "我的清單", "個人統計", "請假審核", "2", "加班審核（補休）", "1", "今日差勤", "值勤審核", "1", "加班審核（加班費）", "1", "出國登錄"), app.texts());
        app.tap("missionLayout_4");
        assertTrue(app.describe(), app.texts().contains("共2筆"));
        app.tap("approve").tap("confirmLinear");
        // the list stays where the user scrolled to 核准: he swipes back to its top
        assertTrue(app.describe(), LeaveAgentFlow.scrolledTo(app, "recyclerView", "共1筆"));
        app.back();
        assertEquals(app.describe(), List.of("差假管理", "校長", "李美玲", "請假申請", "簽到退紀錄", "我的清單", "個人統計", "請假審核", "1", "加班審核（補休）", "1", "今日差勤", "值勤審核", "1", "加班審核（加班費）", "1", "出國登錄"), app.texts());

        app = LeaveAgentFlow.switchTo(app, AppDriver.TEACHER);
        app.tap("missionLayout_2");
        assertTrue(app.describe(), app.texts().contains("事假 已核准"));
    }

    /** At 海濱國小 a teacher's leave goes to its own principal, who signs it to its end. */
    @Test
    public void anotherSchoolsPrincipalApprovesItsTeachersLeave() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        if (app.texts().contains("今日不再顯示")) app.back();
        LeaveAgentFlow.applyToday(app.openModule("打卡差勤"));
        app = LeaveAgentFlow.switchTo(app, new String[] {"admin03", "admin123"}, "綠水鄉", "海濱國小");
        app.tap("missionLayout_4");
        assertTrue(app.describe(), app.texts().contains("共1筆") && app.texts().contains("導師 林志豪"));
        app.tap("approve").tap("confirmLinear");
        assertTrue(app.describe(), app.texts().contains("共0筆"));
        app = LeaveAgentFlow.switchTo(app, new String[] {"teacher03", "teacher123"}, "綠水鄉", "海濱國小");
        app.tap("missionLayout_2");
        assertTrue(app.describe(), app.texts().contains("病假 已核准"));
    }
}
