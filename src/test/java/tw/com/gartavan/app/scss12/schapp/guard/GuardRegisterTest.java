/*
 * Checks the guard's registration forms: completing a seeded reservation, registering a visitor
 * for a host, refusing an incomplete visitor and logging a parcel. It also checks that each
 * school's visits, people and hosts stay with that school. visitorForm reaches the GuardAddVisitor
 * form by scanning an unknown card and accepting the offer to register it, so each test passes a
 * card number no seed holds. Results are read from the server's guard rows, where stored picks the
 * newest row of a classify value.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.guard.GuardGateTest.row;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardActivity;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddPackage;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitor;

/** Jobs 3 and 5 of the guard part: the guard registers a visitor (with a visitor card) and logs a parcel. */
@RunWith(RobolectricTestRunner.class)
public class GuardRegisterTest {

    /** Each test scans its own card: the card dialog ignores the same card for 10 s, and it outlives a launch here. */
    private static AppDriver visitorForm(String card) {
        // Signs in the default teacher, then takes the shared path below.
        return visitorForm(AppDriver.signedIn(AppDriver.TEACHER), card);
    }

    private static AppDriver visitorForm(AppDriver app, String card) {
        app.openModule("門禁訪客");
        app.tap("scanText");
        // Scanning an unknown card brings up the register offer, which 確定 accepts.
        GuardGateTest.scan(app, card);
        app.row("確定");
        assertEquals(app.describe(), GuardAddVisitor.class, app.current().getClass());
        return app;
    }

    /** The newest gate row of this kind. */
    private static Map<String, Object> stored(String classify) {
        Map<String, Object> found = null;
        for (Map<String, Object> r : AppDriver.server().rows("guard")) {
            // Each later match replaces the earlier one, so the last row in list order wins. E.g.
            // classify values [03, 00, 00] with "00" give the third row, and no match gives null.
            if (classify.equals(r.get("classify"))) found = r;
        }
        return found;
    }

    @Test
    public void guardCompletesTodaysReservation() {
        // the seed: 張預約 is expected today to see 李美玲 of 學務處
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("門禁訪客");
        // Tapping the reservation in the day's list opens the visitor form already filled with its
        // host.
        app.row("張預約 訪客");
        assertEquals(app.describe(), GuardAddVisitor.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("新增訪客"));
        assertTrue(app.describe(), app.texts().contains("學務處"));
        assertTrue(app.describe(), app.texts().contains("李美玲"));
        // Scans the visitor's card into the open form; the name typed next replaces the reserved
        // one.
        GuardGateTest.scan(app, "0055555504");
        app.type("nameEdit", "張大明");
        app.tap("confirmLinear");
        assertTrue(app.describe(), app.texts().contains("確定編輯訪客？"));
        app.row("確定");

        assertEquals(app.describe(), GuardActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("張大明 訪客"));
        assertFalse(app.describe(), app.texts().contains("張預約 訪客"));
        // The count stays at the seed's 2, so finishing the reservation changed its row instead of
        // adding one.
        assertEquals(2, AppDriver.server().rows("guard").size());
    }

    @Test
    public void anotherSchoolsGuardListHoldsNotThisSchoolsVisits() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("門禁訪客");
        assertFalse(app.describe(), app.texts().contains("張預約 訪客"));
        // nor this school's volunteer 林志工 among its people
        app.tap("scanText");
        // The other school's volunteer group is empty, and its list holds no volunteer of the
        // first school.
        assertEquals(app.describe(), "0", GuardGateTest.countOf(app, "志工人數"));
        app.row("志工人數");
        assertFalse(app.describe(), app.texts().contains("林志工"));
    }

    @Test
    public void guardRegistersAVisitorForAHost() {
        AppDriver app = visitorForm("0055555501");
        app.row("洽公");
        app.tap("deptRelative");
        app.row("學務處");
        app.tap("personRelative");
        app.row("校長 李美玲");
        app.type("nameEdit", "王訪客");
        app.type("phoneEdit", "0911222333");
        // The count control is tapped once; the stored row below records visitor_count 1.
        app.tap("person_count_maxText");
        app.tap("confirmLinear");
        app.row("確定");

        // The newest row with classify "00" is the visit just sent.
        Map<String, Object> visit = stored("00");
        assertNotNull(AppDriver.server().rows("guard").toString(), visit);
        assertEquals("王訪客", visit.get("name"));
        assertEquals("0055555501", visit.get("rfid_key16"));
        assertEquals("李美玲", visit.get("interview_name"));
        assertEquals("D2", visit.get("interview_dept_id"));
        assertEquals("1", visit.get("visitor_count"));
        // Sending leaves the form.
        assertTrue(app.describe(), app.current().getClass() != GuardAddVisitor.class);
    }

    /** At 綠水國小 the host is chosen from its own departments and staff, and the visit is stored there. */
    @Test
    public void aVisitorAtAnotherSchoolSeesItsOwnHost() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        // The department list is opened and checked before any choice, so the first school's
        // departments are seen to be absent.
        visitorForm(app, "0055555505").row("洽公").tap("deptRelative");
        assertFalse(app.describe(), app.texts().contains("學務處"));
        app.row("校長室").tap("personRelative").row("校長 趙志遠");
        app.type("nameEdit", "王訪客").type("phoneEdit", "0911222333");
        app.tap("person_count_maxText").tap("confirmLinear").row("確定");
        Map<String, Object> visit = stored("00");
        assertEquals(AppDriver.server().rows("guard").toString(), "趙志遠", visit.get("interview_name"));
        assertEquals("D4", visit.get("interview_dept_id"));
        // The visit is stored under this school's number rather than the first school's.
        assertEquals("090602", visit.get("schno"));
    }

    @Test
    public void aVisitorNeedsHostPhoneAndCount() {
        AppDriver app = visitorForm("0055555502");
        app.row("洽公");
        // Sending with only a reason fails on the department first; each message is closed by
        // back() before the next try.
        app.tap("confirmLinear");
        assertTrue(app.describe(), app.texts().contains("請選擇單位"));
        app.back();
        app.tap("deptRelative");
        app.row("學務處");
        app.tap("personRelative");
        app.row("校長 李美玲");
        // A five-digit phone number is refused as incomplete.
        app.type("phoneEdit", "09112");
        app.tap("confirmLinear");
        assertTrue(app.describe(), app.texts().contains("請輸入完整手機號碼"));
        app.back();
        app.type("phoneEdit", "0911222333");
        app.tap("confirmLinear");
        // Last comes the visitor count, left unset here.
        assertTrue(app.describe(), app.texts().contains("請選擇來訪人數"));
        // the seed's two rows (a pass and a reservation): nothing was written
        assertEquals(2, AppDriver.server().rows("guard").size());
    }

    @Test
    public void guardLogsAParcelForAStaffMember() {
        // the seed's parcel types and ways of keeping them
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("門禁訪客");
        assertEquals(app.describe(), GuardActivity.class, app.current().getClass());
        app.tap("packageText");
        assertEquals(app.describe(), GuardAddPackage.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("警衛室代收"));
        app.tap("deptRelative");
        app.row("教務處");
        app.tap("personRelative");
        app.row("一年甲班導師 陳大文");
        // No type or storage is picked, so the row stores the form's preselected values, checked
        // below as "01" and "02".
        app.tap("confirmLinear");
        app.row("確定");

        Map<String, Object> parcel = stored("07");
        assertNotNull(AppDriver.server().rows("guard").toString(), parcel);
        assertEquals("01", parcel.get("pkg_type"));
        assertEquals("02", parcel.get("pkg_storage_method"));
        assertEquals("陳大文", parcel.get("interview_name"));
        assertEquals(app.describe(), GuardActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        // Back on the gate screen, the list shows an entry ending in 包裹 and the add-parcel title
        // is gone.
        assertTrue(app.describe(), !texts.contains("新增包裹"));
        assertTrue(app.describe(), texts.stream().anyMatch(t -> t.endsWith("包裹")));
    }

    /**
     * 青山國小's parcel for 陳大文 and 綠水國小's for 趙志遠 have no addressee ID number: a visitor of 綠水國小 registered
     * without one is offered neither when his card is scanned, and his pass is logged.
     */
    @Test
    public void aVisitorWithoutAnIdIsOfferedNoParcel() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        // Logs a parcel at the first school, chaining the form taps.
        app.openModule("門禁訪客").tap("packageText").tap("deptRelative").row("教務處");
        // the kindergarten director is offered under her own position, not the department's first
        app.tap("personRelative");
        assertTrue(app.describe(), app.texts().contains("幼兒園主任 張雅婷"));
        app.row("一年甲班導師 陳大文").tap("confirmLinear").row("確定");
        // Returns to the gate screen and signs out through the menu, so the same driver can sign
        // in at the second school.
        app.back().tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("門禁訪客").tap("packageText").tap("deptRelative").row("校長室");
        app.tap("personRelative").row("校長 趙志遠").tap("confirmLinear").row("確定");
        // Opens visitor registration straight from the gate screen, then scans the new card into
        // it.
        app.tap("visitorText");
        GuardGateTest.scan(app, "0055555506");
        app.row("洽公").tap("deptRelative").row("校長室").tap("personRelative").row("校長 趙志遠");
        app.type("nameEdit", "王訪客").type("phoneEdit", "0911222333");
        app.tap("person_count_maxText").tap("confirmLinear").row("確定");
        assertEquals(AppDriver.server().rows("guard").toString(), "0055555506", stored("00").get("rfid_key16"));
        app.tap("scanText");
        // A second scan of a card with an open visit logs leaving, which sets that visit's
        // leave_time.
        GuardGateTest.scan(app, "0055555506");
        assertTrue(app.describe(), app.texts().contains("離校成功"));
        assertNotNull(AppDriver.server().rows("guard").toString(), stored("00").get("leave_time"));
        // Every parcel row, from either school, still has no leave_time, so no parcel was handed
        // over on leaving.
        for (Map<String, Object> r : AppDriver.server().rows("guard")) {
            if ("07".equals(r.get("classify"))) assertEquals(r.toString(), null, r.get("leave_time"));
        }
    }
}
