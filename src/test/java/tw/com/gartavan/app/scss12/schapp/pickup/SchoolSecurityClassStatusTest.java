package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecuritySchoolPickUpStatusActivity;

/** Job 11 of the pickup part: the kindergarten director checks a class's pickup status in 接送安全. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SchoolSecurityClassStatusTest {
    private static final String[] KG_ADMIN = {"kgadmin01", "kgadmin123"};

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static AppDriver openSecurity() {
        AppDriver app = AppDriver.signedIn(KG_ADMIN);
        AppDriver.server().rows("pickup_v2/pickup_settings").add(row("isPosAccess", true, "week", "1,2,3,4,5",
                "in_time", row("stime", "0700", "etime", "0900"), "out_time", row("stime", "1500", "etime", "1800")));
        AppDriver.server().rows("pickup_v2/class").add(row("classid", "001", "classname", "幼兒園大班"));
        AppDriver.server().rows("pickup_v2/cls_pickup").add(row("total", 20, "count_pickup", 5, "count_leave", 1,
                "count_waiting", 14));
        app.openModule("接送安全");
        app.waitMillis(600);
        return app;
    }

    @Test
    public void directorSeesTheClassTotals() {
        AppDriver app = openSecurity();
        app.row("幼兒園大班");
        app.waitMillis(600);
        app.tap("gotoCheckPickUpStatusBtn");
        assertEquals(SchoolSecuritySchoolPickUpStatusActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("20"));
        assertTrue(app.describe(), app.texts().contains("14"));
    }

    @Test
    public void noClassChosenOpensNothing() {
        AppDriver app = openSecurity();
        app.tap("gotoCheckPickUpStatusBtn");
        assertTrue(app.describe(), app.texts().contains("請選擇班級。"));
        assertTrue(app.describe(), app.current().getClass() != SchoolSecuritySchoolPickUpStatusActivity.class);
    }
}
