package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordDetailActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class IpointRecordTest {

    /** One activity (with the given right) and one record of 5 points on the stand-in; returns the record. */
    private static Map<String, Object> seed(String right) {
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("method", "getActivity");
        act.put("uuid", "act-1");
        act.put("title", "品德點數活動");
        act.put(right, true);
        AppDriver.server().rows("ipoint").add(act);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("method", "getRecord");
        rec.put("uuid", "r-1");
        rec.put("reason", "幫忙打掃");
        rec.put("point", "5");
        rec.put("status", "1");
        AppDriver.server().rows("record").add(rec);
        return rec;
    }

    @Test
    public void parentSeesPointRecords() {
        seed("is_permit");

        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("剩餘點數：5點"));
    }

    /** 管理者從點數紀錄開啟一筆紀錄的明細並收回點數。 */
    @Test
    public void managerTakesBackRecordedPoints() {
        Map<String, Object> rec = seed("is_manage");

        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("點數紀錄");
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());

        assertTrue(app.describe(), app.texts().contains("幫忙打掃"));
        app.tap("img_enter");
        assertEquals(app.describe(), IpointRecordDetailActivity.class, app.current().getClass());
        app.tap("btn_takeback");
        app.row("確定");
        assertEquals("8", String.valueOf(rec.get("status")));
    }
}
