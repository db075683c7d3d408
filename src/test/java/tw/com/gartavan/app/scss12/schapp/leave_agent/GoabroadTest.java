package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class GoabroadTest {
    @Test
    public void anAdministratorFindsARegistrationAndEditsIt() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN).tap("goabroadLayout");
        app.tap("linear_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 1);
        app.tap("linear_edate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 5);
        app.tap("btn_query");
        assertTrue(app.describe(), app.texts().contains("日本東京"));

        app.tap("tv_edit").type("edit_memo", "參加研討會").row("儲存");
        assertEquals("參加研討會", LeaveAgentFlow.server.rows("goabroad").get(0).get("memo"));
    }
}
