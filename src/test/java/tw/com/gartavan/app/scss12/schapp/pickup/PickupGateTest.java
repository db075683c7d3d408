package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupActivity;

/** Jobs 1-4 of the pickup part: the gate screen of 接送管理 for staff. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PickupGateTest {

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Signs in as a teacher with one open place, one child arrived and one child staying, and opens the gate screen. */
    private static AppDriver openGate() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        List<Map<String, Object>> rows = AppDriver.server().rows("pickup");
        rows.add(row("method", "getPlace", "id", "11", "name", "大門", "subname", "A", "status", "1"));
        rows.add(row("id", "1", "stdid", "1130001", "stdname", "王小明", "status", "2", "pickup_place_id", "11",
                "pickup_people_id", "21", "pickup_arrival_time", "20261215160000"));
        rows.add(row("id", "2", "stdid", "1130002", "stdname", "李小華", "status", "0"));
        rows.add(row("method", "getStdPeople", "id", "21", "stdid", "1130001", "name", "王媽媽", "call", "媽媽",
                "gsm", "0912345678"));
        app.openModule("接送管理");
        assertEquals(PickupActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void teacherWatchesArrivalsAtTheGate() {
        AppDriver app = openGate();
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("王小明"));
        assertTrue(texts.toString(), texts.contains("已抵達"));
        assertFalse("a staying child is not on the way", texts.contains("李小華"));
    }

    @Test
    public void teacherRemindsTheHomeroomTeacher() {
        AppDriver app = openGate();
        app.waitMillis(600);
        app.tap("remindCardView");
        assertEquals("已通知導師", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherMarksAStayingChildOnLeave() {
        AppDriver app = openGate();
        app.row("在校學生");
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("李小華"));
        app.tap("leaveLinear");
        boolean stored = false;
        for (Map<String, Object> r : AppDriver.server().rows("pickup")) {
            stored |= "1130002".equals(String.valueOf(r.get("out_ids"))) && "-1".equals(String.valueOf(r.get("status")));
        }
        assertTrue(AppDriver.server().rows("pickup").toString(), stored);
        assertEquals("修改狀態成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherSeesWhoMayPickUpAChild() {
        AppDriver app = openGate();
        app.waitMillis(600);
        app.row("王小明");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("王媽媽"));
        assertTrue(texts.toString(), texts.contains("0912345678"));
    }
}
