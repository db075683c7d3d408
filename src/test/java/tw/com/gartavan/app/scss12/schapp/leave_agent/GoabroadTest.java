package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class GoabroadTest {
    private static AppDriver query(AppDriver app, int fromDay, int toDay) {
        app.tap("linear_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 4, fromDay);
        app.tap("linear_edate");
        LeaveAgentFlow.pickDate(app, 2025, 4, toDay);
        return app.tap("btn_query");
    }

    /** This month's list shows the seed's trip; saving an edit keeps the entry's country (日本, under 其他國家) and shows the new memo. */
    @Test
    public void anAdministratorFindsARegistrationAndEditsIt() {
        // the list opens on this month's registrations
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN).tap("goabroadLayout");
        assertTrue(app.describe(), app.texts().contains("日本東京"));

        app.tap("tv_edit").type("edit_memo", "參加研討會").row("儲存");
        assertTrue(app.describe(), app.texts().contains("參加研討會"));
        assertTrue(app.describe(), app.texts().contains("日本東京"));
    }

    /** A new registration picks a department and a person of it, and shows in the list of its dates. */
    @Test
    public void anAdministratorRegistersATeachersTripAbroad() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN).tap("goabroadLayout");
        app.row("新增");
        app.tap("tv_edit_dept").row("教務處");
        app.tap("tv_edit_person").row("陳大文");
        app.row("其他國家");
        app.type("edit_place", "韓國首爾").type("edit_contactme", "0912000001");
        app.tap("tv_edit_sdate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 20);
        app.tap("tv_edit_edate");
        LeaveAgentFlow.pickDate(app, 2025, 4, 22);
        app.row("儲存");
        query(app, 18, 25);
        assertTrue(app.describe(), app.texts().contains("其他國家韓國首爾"));
    }
}
