package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class HealthCentreTest {
    private AppDriver app;

    static final String[] NURSE = {"nurse01", "nurse123"};

    /** A visit of today, waiting for the nurse (status 0). */
    static Map<String, Object> visit(String pid, String name, String status) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", 2);
        row.put("schno", "090601");
        row.put("pid", pid);
        row.put("stdname", name);
        row.put("stdyear", "1");
        row.put("stdclassno", "01");
        row.put("stdno", "2");
        String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        row.put("dates", now);
        row.put("reg_dates", now);
        row.put("place", "2");
        row.put("bodyparts", "0100000000000000");
        row.put("hsymptom", "0001000000000");
        row.put("asymptom", "000000000000");
        row.put("status", status);
        row.put("par_readtime", "20241015100000");
        return row;
    }

    @Test
    public void theNurseSeesTodaysVisitsByStatus() {
        app = AppDriver.signedIn(NURSE);
        AppDriver.server().rows("health_acc").add(visit("1130002", "林小華", "0"));
        app.openModule("學生健康");
        assertTrue(app.describe(), app.texts().contains("待處理 1"));
        assertTrue(app.describe(), app.texts().contains("已結案 1"));
    }

    @Test
    public void theNurseClosesAVisitWithHerReply() {
        app = AppDriver.signedIn(NURSE);
        AppDriver.server().rows("health_acc").add(visit("1130002", "林小華", "0"));
        app.openModule("學生健康");
        // The status light hides the closed visits; the waiting visit's row (its place) opens the reply.
        app.row("已結案 1");
        app.row("遊戲運動器材");
        app.row("結案");
        Map<String, Object> row = AppDriver.server().rows("health_acc").get(1);
        assertTrue(String.valueOf(row), "1".equals(String.valueOf(row.get("status"))));
    }

    /** A visit with fever is not closed until the nurse records a temperature. */
    @Test
    public void aFeverVisitIsNotClosedWithoutATemperature() {
        app = AppDriver.signedIn(NURSE);
        Map<String, Object> visit = visit("1130002", "林小華", "0");
        visit.put("hsymptom", "1000000000000");
        AppDriver.server().rows("health_acc").add(visit);
        app.openModule("學生健康");
        app.row("已結案 1");
        app.row("遊戲運動器材");
        app.row("結案");
        assertEquals("學生有填寫發燒，請選擇體溫。", ShadowToast.getTextOfLatestToast());
        assertEquals("0", String.valueOf(AppDriver.server().rows("health_acc").get(1).get("status")));
    }
}
