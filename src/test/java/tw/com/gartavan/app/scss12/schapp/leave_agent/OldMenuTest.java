package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The old leave menu (差勤請假): its statistics, its comp-time approval and its record of signed leaves. */
@RunWith(RobolectricTestRunner.class)
public class OldMenuTest {
    /** Each leave type's used days (today's leave counted) against its limit. */
    @Test
    public void theStatisticsCountTheTeachersLeaves() {
        AppDriver app = LeaveAgentFlow.signedIn(AppDriver.TEACHER).openModule("差勤請假").tap("missionLayout_3");
        assertEquals(app.describe(), List.of("請假統計", "事假", "已用 1日 / 上限 7日", "病假", "已用 0日 / 上限 28日"), app.texts());
    }

    /** The bureau's 科長 has his leave settings too: his statistics open (without them the screen crashed). */
    @Test
    public void theBureausStatisticsOpen() {
        AppDriver app = LeaveAgentFlow.signedIn(new String[] {"bureau01", "bureau123"}).openModule("差勤請假").tap("missionLayout_3");
        assertEquals(app.describe(), List.of("請假統計", "事假", "已用 0日 / 上限 7日", "病假", "已用 0日 / 上限 28日"), app.texts());
    }

    /** A comp-time overtime group approved leaves the list, which then says so, and the menu's badge with it. */
    @Test
    public void personnelApprovesCompTime() {
        AppDriver app = LeaveAgentFlow.signedIn(AppDriver.ADMIN).openModule("差勤請假");
        // the badge beside 補休時數審核 counts the one group awaiting a decision
        assertEquals(app.describe(), "1", app.texts().get(app.texts().indexOf("補休時數審核") + 1));
        app.tap("missionLayout_5");
        assertEquals(app.describe(), List.of("補休時數審核", "陳大文 校慶佈置", java.time.LocalDate.now() + " 16:00~18:00"), app.texts());
        app.row("陳大文 校慶佈置").row("核准");
        assertEquals(app.describe(), List.of("補休時數審核", "目前沒有資料"), app.texts());
        app.back();
        assertEquals(app.describe(), "今日請假", app.texts().get(app.texts().indexOf("補休時數審核") + 1));
    }

    /** 請假簽核記錄: empty until the principal signs a leave, then that leave with the decision. */
    @Test
    public void theSignRecordListsTheLeavesSigned() {
        AppDriver app = LeaveAgentFlow.signedIn(AppDriver.ADMIN).openModule("差勤請假").tap("missionLayout_1");
        assertEquals(app.describe(), List.of("請假簽核記錄", "目前沒有資料"), app.texts());
        app.back().tap("missionLayout_4").tap("approve").row("確認核准");
        assertTrue(app.describe(), LeaveAgentFlow.scrolledTo(app, "recyclerView", "共1筆"));
        app.back().tap("missionLayout_1");
        assertTrue(app.describe(), app.texts().contains("陳大文 事假 同意"));
        assertFalse(app.describe(), app.texts().contains("目前沒有資料"));
    }
}
