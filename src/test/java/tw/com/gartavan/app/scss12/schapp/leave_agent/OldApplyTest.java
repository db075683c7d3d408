/*
 * Applies for a leave on the old 差勤請假 form and checks that the app returns to LeaveAgentActivity
 * and lists the leave on tile 2. The type and its subtype are picked as two rows, and only the
 * start date is set through LeaveAgentFlow.pickDate. The listed range therefore starts and ends on
 * 2025-03-04.
 */
package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;

@RunWith(RobolectricTestRunner.class)
public class OldApplyTest {
    @Test
    public void aTeacherAppliesForAWholeDayOnTheOldForm() {
        AppDriver app = LeaveAgentFlow.signedIn(AppDriver.TEACHER).openModule("差勤請假").tap("applicationLinear");
        app.tap("leave_typeRelative").row("事假").row("國內旅遊");
        app.tap("leave_date_startLinear");
        LeaveAgentFlow.pickDate(app, 2025, 3, 4);
        app.type("leave_reasonEdit", "家裡有事").tap("sendCardView");
        LeaveAgentFlow.confirm(app);

        assertEquals(app.describe(), LeaveAgentActivity.class, app.current().getClass());
        // a whole day: from the start of the morning to the end of the afternoon
        app.tap("missionLayout_2");
        assertTrue(app.describe(), app.texts().contains("2025-03-04 ~ 2025-03-04"));
    }
}
