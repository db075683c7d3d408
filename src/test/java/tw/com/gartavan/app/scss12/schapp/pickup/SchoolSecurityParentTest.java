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
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityBehalfPickUpApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityPickUpRecordDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.main.SchoolSecurityMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Jobs 8 to 10 of the pickup part: a kindergarten parent in 接送安全 gets a pickup QR code, authorises a stand-in, sees the child's pickups. */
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

    /** Job 8: inside the pickup hours the parent picks the child and the relation and gets the gate's QR code. */
    @Test
    public void kindergartenParentGetsAPickupQrCode() {
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        AppDriver.server().rows("pickup_v2/pickup_settings").add(row("week", "0,1,2,3,4,5,6", "qrcode_access_time", "5",
                "in_time", row("stime", "0000", "etime", "2359"), "out_time", row("stime", "0000", "etime", "2359")));
        AppDriver.server().rows("pickup_v2/child").add(row("parid", "2003", "id", "1130004", "name", "張小寶",
                "classname", "幼兒園大班", "classno", "001"));
        app.openModule("接送安全");
        app.waitMillis(600);
        app.tap("personalPickUpBtn");
        android.app.Dialog pick = ShadowDialog.getLatestDialog();
        app.row("張小寶");
        app.tap("selectParentPositionBtn");
        app.row("媽媽");
        // the relation choice closed over the children dialog, which is still open
        pick.findViewById(R.id.generatePickUpQRcodeBtn).performClick();
        app.settle();

        assertEquals(1, AppDriver.server().rows("pickup_v2/pickup").size());
        Map<String, Object> made = AppDriver.server().rows("pickup_v2/pickup").get(0);
        assertEquals("1130004", made.get("stdids"));
        assertEquals("媽媽", made.get("par_pos"));
        assertTrue(app.describe(), app.texts().contains("張美華(媽媽)接送"));
        assertTrue(app.describe(), app.texts().contains("幼兒園大班 張小寶"));
        android.widget.ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.qrcodePic);
        assertTrue(qr.getDrawable() != null);
    }

    /** Job 9: the parent authorises someone else for today's pickup (not without a phone number), then cancels it. */
    @Test
    public void kindergartenParentAuthorisesAStandInThenCancels() {
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        AppDriver.server().rows("pickup_v2/pickup_settings").add(row("week", "1,2,3,4,5", "qrcode_access_time", "5",
                "in_time", row("stime", "0700", "etime", "0900"), "out_time", row("stime", "1500", "etime", "1800")));
        app.openModule("接送安全");
        app.waitMillis(600);
        app.tap("behalfPickUpBtn");
        assertEquals(app.describe(), SchoolSecurityBehalfPickUpApplyActivity.class, app.current().getClass());
        app.type("personTitleEditText", "阿姨");
        app.type("personNameEditText", "張麗華");
        app.tap("behalfPickUpApplyBtn");
        assertTrue(app.describe(), app.texts().contains("請填寫接送人手機號碼"));
        assertTrue(AppDriver.server().rows("pickup_v2/auth_rel").isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        app.type("personPhoneEditText", "0912345678");
        app.waitMillis(600);
        app.tap("behalfPickUpApplyBtn");
        app.waitMillis(600);
        assertEquals(app.describe(), SchoolSecurityMainActivity.class, app.current().getClass());
        Map<String, Object> rel = AppDriver.server().rows("pickup_v2/auth_rel").get(0);
        assertEquals("張麗華", rel.get("rel_name"));
        assertEquals("阿姨", rel.get("rel_pos"));
        assertEquals("2003", rel.get("parid"));
        assertTrue(app.describe(), app.texts().contains("今日已授權張麗華接送"));

        app.waitMillis(600);
        app.tap("cancelBehalfPickUpBtn");
        app.row("是");
        app.waitMillis(600);
        assertTrue(AppDriver.server().rows("pickup_v2/auth_rel").isEmpty());
        assertFalse(app.describe(), app.texts().contains("今日已授權張麗華接送"));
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
