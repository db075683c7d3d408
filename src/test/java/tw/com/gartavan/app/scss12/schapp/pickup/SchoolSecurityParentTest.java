package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityPickUpRecordDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.main.SchoolSecurityMainActivity;

/** Job 10 of the pickup part: a kindergarten parent sees the child's pickups in 接送安全 and opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SchoolSecurityParentTest {
    private static final String[] KG_PARENT = {"parent02", "parent123"};

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void kindergartenParentSeesThePickupHistory() {
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        AppDriver.server().rows("pickup_v2/pickup_settings").add(row("week", "1,2,3,4,5", "qrcode_access_time", "5",
                "in_time", row("stime", "0700", "etime", "0900"), "out_time", row("stime", "1500", "etime", "1800")));
        AppDriver.server().rows("pickup_v2/std_pickup").add(row("stdid", "1130004", "status", "2", "par_name", "張美華",
                "par_pos", "媽媽", "std_name", "張小寶", "classname", "幼兒園大班",
                "con_time", "20261214080000", "gen_time", "20261214161000", "pass_time", "20261214163000"));
        AppDriver.server().rows("pickup_v2/std_pickup").add(row("stdid", "1130001", "status", "2", "par_name", "王志明",
                "par_pos", "爸爸", "con_time", "20261214080000", "pass_time", "20261214163000"));

        app.openModule("接送安全");
        assertEquals(app.describe(), SchoolSecurityMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("張美華"));
        assertFalse(app.describe(), app.texts().contains("王志明"));

        app.row("張美華");
        assertEquals(app.describe(), SchoolSecurityPickUpRecordDetailActivity.class, app.current().getClass());
        boolean told = false;
        for (String t : app.texts()) told |= t.startsWith("接送紀錄") && t.endsWith("媽媽接送");
        assertTrue(app.describe(), told);
    }

    @Test
    public void theModuleIsForKindergartenParentsOnly() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        try {
            app.openModule("接送安全");
            fail(app.describe());
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("no \"接送安全\""));
        }
    }
}
