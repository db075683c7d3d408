package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexAddVisitorApplicationActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexMainActivity;

@RunWith(RobolectricTestRunner.class)
public class GalreBexVisitListTest {
    private static Map<String, Object> visit(String idno, String visitorId, String name, String reason) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uuid", "visit-" + name);
        row.put("idno", idno);
        row.put("visitor_id", visitorId);
        row.put("status", "1");
        row.put("person_type", "家長");
        row.put("sch_name", "測試國小");
        row.put("dept_name", "教務處");
        row.put("visitor_display_name", "陳老師");
        row.put("name", name);
        row.put("unit", "家長會");
        row.put("visitor_name", "陳大文");
        row.put("reason", reason);
        row.put("start_time", "2026-12-20 09:00:00");
        row.put("end_time", "2026-12-20 10:00:00");
        return row;
    }

    @Test
    public void staffSeesTheirVisitsAndTheirVisitors() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        AppDriver.server().rows("apply").add(visit("TEST-T001", "9999", "我自己", "洽公"));
        AppDriver.server().rows("apply").add(visit("Q999", "1001", "林訪客", "送便當"));

        app.openModule("智慧校門");
        assertEquals(app.describe(), GalreBexMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("事由：洽公"));
        assertFalse(app.describe(), app.texts().contains("林訪客"));

        app.row("我的訪客");
        assertTrue(app.describe(), app.texts().contains("林訪客"));
        assertTrue(app.describe(), app.texts().contains("拜訪教務處 陳大文 (送便當)"));
    }

    @Test
    public void anApplicationWithoutASchoolIsNotSent() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("智慧校門");
        app.tap("addBtn");
        assertEquals(app.describe(), GalreBexAddVisitorApplicationActivity.class, app.current().getClass());
        app.tap("confirmBtn");
        assertEquals("請選擇學校", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.server().rows("apply").isEmpty());
    }
}
