package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointPointMgtActivity;

@RunWith(RobolectricTestRunner.class)
public class IpointListTest {
    @Test
    public void teacherSeesActivitiesAndOpensOne() {
        AppDriver.server();
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("method", "getActivity");
        act.put("uuid", "act-1");
        act.put("title", "品德點數活動");
        act.put("sdate", "2026-09-01");
        act.put("edate", "2027-01-31");
        act.put("is_giver", true);
        AppDriver.server().rows("ipoint").add(act);

        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("品德點數活動"));

        app.row("品德點數活動");
        assertEquals(app.describe(), IpointPointMgtActivity.class, app.current().getClass());
    }
}
