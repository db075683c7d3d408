package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;

@RunWith(RobolectricTestRunner.class)
public class LeaveMenuTest {
    @Test
    public void theLeaveMenusShowTheTeacherAndWhatAwaitsSigning() {
        AppDriver app = LeaveAgentFlow.signedIn(AppDriver.TEACHER).openModule("差勤請假");
        assertEquals(app.describe(), LeaveAgentActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("陳大文"));
        app.back();

        app.openModule("打卡差勤");
        assertEquals(app.describe(), NewLeaveAgentActivity.class, app.current().getClass());
        // The name and the tiles, with no badge: his own overtime and on-duty await the principal's position, not his.
        assertEquals(app.describe(), java.util.List.of("差假管理", "導師", "陳大文", "請假申請", "簽到退紀錄", "我的清單", "個人統計", "請假審核", "加班審核（補休）", "今日差勤", "值勤審核", "加班審核（加班費）"), app.texts());
    }

    /** At another school the menu loads for its teacher and counts and lists none of 青山國小's overtime, on-duty or today's leave rows. */
    @Test
    public void anotherSchoolsMenuCountsItsOwnRows() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("我知道了")) app.tap("confirmBtn"); // the school's unread announcement
        app.openModule("打卡差勤");
        assertEquals(app.describe(), java.util.List.of("差假管理", "導師", "林美玲", "請假申請", "簽到退紀錄", "我的清單", "個人統計", "請假審核", "加班審核（補休）", "今日差勤", "值勤審核", "加班審核（加班費）"), app.texts());
        app.tap("missionLayout_5");
        assertTrue(app.describe(), app.texts().contains("共0筆"));
        // 今日差勤 lists no 青山國小 teacher's leave
        app.back().tap("missionLayout_6");
        assertFalse(app.describe(), app.texts().contains("陳大文 事假"));
        // its teacher's leave for today is its own: not among 青山國小's
        LeaveAgentFlow.applyToday(app.back()).tap("missionLayout_6");
        assertTrue(app.describe(), app.texts().contains("林美玲 病假"));
        LeaveAgentFlow.switchTo(app, AppDriver.ADMIN).tap("missionLayout_6");
        assertTrue(app.describe(), app.texts().contains("陳大文 事假") && !app.texts().contains("林美玲 病假"));
    }

    /** 海濱國小's teacher, with attendance settings of his own, gets the menu loaded. */
    @Test
    public void aTeacherAtHaibinGetsTheMenu() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("打卡差勤");
        assertEquals(app.describe(), java.util.List.of("差假管理", "導師", "林志豪", "請假申請", "簽到退紀錄", "我的清單", "個人統計", "請假審核", "加班審核（補休）", "今日差勤", "值勤審核", "加班審核（加班費）"), app.texts());
    }
}
