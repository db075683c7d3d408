package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CompApproveTest {
    @Test
    public void personnelApprovesOnDutyCompTimeAndPaidOvertime() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN);
        app.tap("missionLayout_7").tap("linear_approve");
        LeaveAgentFlow.confirm(app);
        assertEquals("21", LeaveAgentFlow.server.rows("approve_result").get(0).get("doc_id"));
        app.back();

        app.tap("missionLayout_5").tap("linear_approve");
        LeaveAgentFlow.confirm(app);
        assertEquals("1", LeaveAgentFlow.server.rows("approveresultreqovertimegroup").get(0).get("result"));
        app.back();

        app.tap("missionLayout_8").tap("linear_reject");
        LeaveAgentFlow.confirm(app);
        assertEquals("2", LeaveAgentFlow.server.rows("approveresultreqovertimegroup2").get(0).get("result"));
    }
}
