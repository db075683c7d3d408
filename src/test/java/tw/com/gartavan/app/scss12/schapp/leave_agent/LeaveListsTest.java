package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LeaveListsTest {
    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void todaysLeavesTheSignLogAndTheStatisticsShowTheStoredRecords() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.TEACHER);
        app.tap("missionLayout_6");
        assertTrue(app.describe(), app.texts().contains("陳大文 事假"));
        app.back().tap("missionLayout_1");
        assertTrue(app.describe(), app.texts().contains("簽到 07:45　簽退 16:10"));
        app.back().tap("missionLayout_3");
        assertTrue(app.describe(), app.texts().contains("事假"));
        app.row("事假");
        assertTrue(app.describe(), app.texts().contains("已使用：1日　額度：7日"));
    }

    /** A leave just applied for today is among today's leaves and counts in its type's used days. */
    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void aLeaveAppliedForTodayShowsInTodaysListAndTheStatistics() {
        java.time.LocalDate today = java.time.LocalDate.now();
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.TEACHER).tap("applicationLinear");
        app.tap("linear_leave_type").row("病假");
        app.tap("linear_leave_sdate");
        LeaveAgentFlow.pickDate(app, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        app.tap("linear_leave_edate");
        LeaveAgentFlow.pickDate(app, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        LeaveAgentFlow.pickTime(app, 16, 0);
        app.type("edit_reason", "發燒").tap("sendCardView");
        LeaveAgentFlow.confirm(app);

        app.tap("missionLayout_6");
        assertTrue(app.describe(), app.texts().contains("陳大文 病假"));
        app.back().tap("missionLayout_3").row("病假");
        assertTrue(app.describe(), app.texts().contains("已使用：1日　額度：28日"));
    }
}
