/*
 * Robolectric tests that drive the new leave menu through AppDriver and LeaveAgentFlow and check
 * its lists against the seeded records and against a leave applied today. Each test builds a fresh
 * menu, taps a numbered tile, reads the screen texts and goes back before tapping the next tile,
 * so the order of the taps matters.
 */
package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LeaveListsTest {
    /**
     * Tiles 6, 1 and 3 are today's leaves, the sign log and the statistics; tapping the 事假 row
     * then shows its used days against its limit.
     */
    @Test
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
    public void aLeaveAppliedForTodayShowsInTodaysListAndTheStatistics() {
        AppDriver app = LeaveAgentFlow.applyToday(LeaveAgentFlow.newMenu(AppDriver.TEACHER));

        app.tap("missionLayout_6");
        assertTrue(app.describe(), app.texts().contains("陳大文 病假"));
        // The 病假 row may be off screen, so scrolledTo must find it before it can be tapped.
        assertTrue(app.describe(), LeaveAgentFlow.scrolledTo(app.back().tap("missionLayout_3"), "recyclerView", "病假"));
        app.row("病假");
        assertTrue(app.describe(), app.texts().contains("已使用：1日　額度：28日"));
    }
}
