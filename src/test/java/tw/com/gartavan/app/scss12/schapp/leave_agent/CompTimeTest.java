package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CompTimeTest {
    @Test
    public void aCompLeaveTakesItsHoursFromTheChosenOvertime() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.TEACHER).tap("applicationLinear");
        app.tap("linear_leave_type").row("補休");
        app.tap("linear_leave_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 3, 3);
        app.tap("linear_leave_edate");
        LeaveAgentFlow.pickDate(app, 2025, 3, 3);
        LeaveAgentFlow.pickTime(app, 16, 0);

        app.tap("tv_comp").row("校慶加班").tap("correctCardView");
        app.type("edit_reason", "補休").tap("sendCardView");
        LeaveAgentFlow.confirm(app);

        Map<String, Object> leave = LeaveAgentFlow.server.rows("reqleave").get(1);
        assertEquals("6", leave.get("reqclassify_no"));
        assertEquals("41,0,8,0/", leave.get("req_memo"));
    }
}
