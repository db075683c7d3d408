/*
 * A teacher applies for one day of comp time on 3 March 2025, spends it against the 校慶加班 overtime,
 * sends it and finds it pending in their own list.
 */
package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CompTimeTest {
    @Test
    public void aCompLeaveTakesItsHoursFromTheChosenOvertime() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.TEACHER).tap("applicationLinear");
        LeaveAgentFlow.touch(app, "tv_leave_type").row("補休");
        // comp time may be spent abroad
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("國內", "國外")));
        LeaveAgentFlow.touch(app, "tv_leave_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 3, 3);
        LeaveAgentFlow.touch(app, "tv_leave_edate");
        LeaveAgentFlow.pickDate(app, 2025, 3, 3);
        // pickTime answers the time dialog that follows the end date, so the leave ends at 16:00.
        LeaveAgentFlow.pickTime(app, 16, 0);

        // The chosen overtime row is confirmed with correctCardView before the reason is typed.
        LeaveAgentFlow.touch(app, "tv_comp").row("校慶加班").tap("correctCardView");
        LeaveAgentFlow.type(app, "edit_reason", "補休");
        LeaveAgentFlow.touch(app, "sendCardView");
        LeaveAgentFlow.confirm(app);

        app.tap("missionLayout_2");
        assertTrue(app.describe(), app.texts().contains("補休 簽核中"));
    }
}
