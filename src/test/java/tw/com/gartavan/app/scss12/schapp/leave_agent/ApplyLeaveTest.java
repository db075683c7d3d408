package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;

@RunWith(RobolectricTestRunner.class)
public class ApplyLeaveTest {
    private AppDriver form() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.TEACHER);
        return app.tap("applicationLinear");
    }

    private void dates(AppDriver app, int startDay, int endDay) {
        app.tap("linear_leave_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 3, startDay);
        app.tap("linear_leave_edate");
        LeaveAgentFlow.pickDate(app, 2025, 3, endDay);
        LeaveAgentFlow.pickTime(app, 16, 0);
    }

    @Test
    public void aTeacherAppliesForAPersonalLeave() {
        AppDriver app = form();
        app.tap("linear_leave_type").row("事假");
        dates(app, 3, 4);
        app.type("edit_reason", "家裡有事").tap("sendCardView");
        LeaveAgentFlow.confirm(app);

        assertEquals(app.describe(), NewLeaveAgentActivity.class, app.current().getClass());
        // The seed holds one earlier leave; the new one follows it.
        Map<String, Object> leave = LeaveAgentFlow.server.rows("reqleave").get(1);
        assertEquals("1", leave.get("reqclassify_no"));
        assertEquals("家裡有事", leave.get("req_reason"));
        assertEquals("202503030800", leave.get("req_start"));
        assertEquals("202503041600", leave.get("req_end"));
    }

    @Test
    public void aLeaveWithNoTypeOrAnEndBeforeItsStartIsRefused() {
        AppDriver app = form();
        app.tap("sendCardView");
        assertTrue(app.describe(), app.texts().contains("請選擇請假類別"));
        LeaveAgentFlow.confirm(app);

        app.tap("linear_leave_type").row("事假");
        dates(app, 5, 4);
        app.type("edit_reason", "家裡有事").tap("sendCardView");
        assertTrue(app.describe(), app.texts().contains("請假日期設定錯誤"));
        assertEquals(1, LeaveAgentFlow.server.rows("reqleave").size());
    }
}
