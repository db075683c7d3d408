package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ApproveLeaveTest {
    @Test
    public void aPrincipalApprovesAPendingLeave() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN);
        app.tap("missionLayout_4");
        app.tap("approve").tap("confirmLinear");

        Map<String, Object> result = LeaveAgentFlow.server.rows("approve_result").get(0);
        assertEquals("11", result.get("doc_id"));
        assertEquals("1", result.get("result"));
        assertEquals("1002", result.get("signer_id"));
    }
}
