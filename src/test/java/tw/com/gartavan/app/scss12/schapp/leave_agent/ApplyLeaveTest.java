package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** Its length is counted from the range (two working days), and it shows in my list and reaches the principal. */
    @Test
    public void aTeacherAppliesForAPersonalLeave() {
        AppDriver app = form();
        app.tap("linear_leave_type").row("事假");
        dates(app, 3, 4);
        assertTrue(app.describe(), app.texts().contains("2日 0小時 0分"));
        app.type("edit_reason", "家中搬遷").tap("sendCardView");
        LeaveAgentFlow.confirm(app);

        assertEquals(app.describe(), NewLeaveAgentActivity.class, app.current().getClass());
        app.tap("missionLayout_2");
        assertTrue(app.describe(), app.texts().contains("2025-03-03 ~ 2025-03-04"));

        app = LeaveAgentFlow.switchTo(app, AppDriver.ADMIN);
        // the seed's two leaves and this one await the principal
        assertTrue(app.describe(), app.texts().contains("3"));
        app.tap("missionLayout_4");
        assertTrue(app.describe(), app.texts().contains("共3筆"));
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
        assertEquals(2, LeaveAgentFlow.server.rows("reqleave").size());
    }
}
