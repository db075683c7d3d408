/*
 * As the administrator, the test opens three approval lists from the leave menu. It approves the
 * on-duty and comp-time rows, rejects the paid-overtime one and confirms each alert. It then
 * checks that every list empties and that the menu badges shrink.
 */
package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CompApproveTest {
    /** Each decision takes its row off the list, and the menu's badges count what is left. */
    @Test
    public void personnelApprovesOnDutyCompTimeAndPaidOvertime() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN);
        app.tap("missionLayout_7");
        assertTrue(app.describe(), app.texts().contains("共1筆"));
        // each row shows its type, reason and people under their titles, and when it was applied for
        assertTrue(app.describe(), app.texts().containsAll(List.of("值班", "值班原因", "校慶值班", "值班人員"))
                && app.texts().stream().anyMatch(t -> t.matches("教務處 陳大文 \\d{3}-\\d\\d-\\d\\d\\(.\\) 08:00")));
        app.tap("linear_approve");
        LeaveAgentFlow.confirm(app);
        assertTrue(app.describe(), app.texts().contains("共0筆"));
        // Going back to the menu means the next missionLayout id is looked up there.
        app.back();

        app.tap("missionLayout_5");
        assertTrue(app.describe(), app.texts().containsAll(List.of("一般加班", "加班原因", "校慶佈置", "加班人員", "陳大文")));
        app.tap("linear_approve");
        LeaveAgentFlow.confirm(app);
        assertTrue(app.describe(), app.texts().contains("共0筆"));
        app.back();

        app.tap("missionLayout_8");
        assertTrue(app.describe(), app.texts().containsAll(List.of("專案加班", "加班原因", "運動會")));
        app.tap("linear_reject");
        LeaveAgentFlow.confirm(app);
        assertTrue(app.describe(), app.texts().contains("共0筆"));
        app.back();
        // Unlike the menu before, the three overtime and duty items carry no count at all, so an
        // empty queue shows no badge rather than 0.
        assertEquals(app.describe(), List.of("差假管理", "校長", "李美玲", "請假申請", "簽到退紀錄", "我的清單", "個人統計", "請假審核", "2", "加班審核（補休）", "今日差勤", "值勤審核", "加班審核（加班費）", "出國登錄"), app.texts());
    }
}
