/*
 * Drives the app through AppDriver as the seeded kindergarten parent in the 接送安全 pickup module,
 * and checks both the screens and what the test server stored. Each test signs in fresh and opens
 * the module. It taps buttons by their id name and list rows by their shown text.
 * AppDriver.server().rows(table) then reads the rows the actions stored. The last test signs in as
 * an ordinary parent and expects the module to be absent from that account's homepage.
 */
package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityBehalfPickUpApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityPickUpRecordDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.main.SchoolSecurityMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Jobs 8 to 10 of the pickup part: a kindergarten parent in 接送安全 gets a pickup QR code, authorises a stand-in, sees the child's pickups. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSecurityParentTest {
    /**
     * Username and password of the kindergarten parent account, passed as a pair to
     * AppDriver.signedIn.
     */
    private static final String[] KG_PARENT = {"parent02", "parent123"};

    @Test
    public void kindergartenParentSeesThePickupHistory() {
        // the seed: yesterday 張美華 (媽媽) picked up 張小寶
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        app.openModule("接送安全");
        assertEquals(app.describe(), SchoolSecurityMainActivity.class, app.current().getClass());
        // The pickup recorded on the seed already shows on the module's main screen before any row
        // is opened.
        assertTrue(app.describe(), app.texts().contains("張美華"));

        app.row("張美華");
        assertEquals(app.describe(), SchoolSecurityPickUpRecordDetailActivity.class, app.current().getClass());
        boolean told = false;
        // A line must both start with 接送紀錄 and end with 媽媽接送, so the test checks the relation the
        // pickup was recorded under, not only that some record shows; the |= keeps told true once
        // any line matches.
        for (String t : app.texts()) told |= t.startsWith("接送紀錄") && t.endsWith("媽媽接送");
        assertTrue(app.describe(), told);
    }

    /** Job 8: inside the pickup hours the parent picks the child (the relation as last chosen, at first 爸爸) and gets the gate's QR code. */
    @Test
    public void kindergartenParentGetsAPickupQrCode() {
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        app.openModule("接送安全");
        app.waitMillis(600);
        app.tap("personalPickUpBtn");
        app.row("張小寶");
        app.tap("generatePickUpQRcodeBtn");

        // Exactly two rows are expected after one generation, so index 1 is read as the row this
        // tap made.
        assertEquals(2, AppDriver.server().rows("pickup_v2/pickup").size());
        Map<String, Object> made = AppDriver.server().rows("pickup_v2/pickup").get(1);
        assertEquals("1130004", made.get("stdid"));
        assertEquals("爸爸", made.get("par_pos"));
        assertTrue(app.describe(), app.texts().contains("張美華(爸爸)接送"));
        assertTrue(app.describe(), app.texts().contains("幼兒園大班 張小寶"));
        // The QR code is shown in a dialog, so its ImageView is looked up through Robolectric's
        // latest dialog rather than the current activity.
        android.widget.ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.qrcodePic);
        assertTrue(qr.getDrawable() != null);
        // of a size the gate's scanner reads: 2 cm (126dp) at least; 144dp on the 360dp phone
        assertTrue(qr.getLayoutParams().width >= 126 * qr.getResources().getDisplayMetrics().density);
    }

    /** Job 9: the parent authorises someone else for today's pickup (not without a phone number), then cancels it. */
    @Test
    public void kindergartenParentAuthorisesAStandInThenCancels() {
        AppDriver app = AppDriver.signedIn(KG_PARENT);
        app.openModule("接送安全");
        app.waitMillis(600);
        app.tap("behalfPickUpBtn");
        assertEquals(app.describe(), SchoolSecurityBehalfPickUpApplyActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("代理接送授權"));
        // The phone field is checked by its hint, because the field is still empty at this first
        // attempt.
        assertEquals("接送人手機號碼", ((android.widget.EditText) app.current().findViewById(R.id.personPhoneEditText)).getHint().toString());
        app.type("personTitleEditText", "阿姨");
        app.type("personNameEditText", "張麗華");
        app.tap("behalfPickUpApplyBtn");
        // Applying without a phone shows the 請填寫接送人手機號碼 prompt and stores no auth_rel row; its
        // dialog is dismissed so the form can be typed into again.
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
        // The authorisation is stored under the parent's id, 2003, not under the child's student
        // id.
        assertEquals("2003", rel.get("parid"));
        assertTrue(app.describe(), app.texts().contains("今日已授權張麗華接送"));

        app.waitMillis(600);
        app.tap("cancelBehalfPickUpBtn");
        // The cancel asks for confirmation, answered by tapping the 是 row; the row is removed on
        // the server and the main screen drops the authorised-today line.
        app.row("是");
        app.waitMillis(600);
        assertTrue(AppDriver.server().rows("pickup_v2/auth_rel").isEmpty());
        assertFalse(app.describe(), app.texts().contains("今日已授權張麗華接送"));
    }

    @Test
    public void theModuleIsForKindergartenParentsOnly() {
        // AppDriver.PARENT is a parent account that the module is not offered to.
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        try {
            app.openModule("接送安全");
            // Reaching fail means openModule found the module, which this account must not have.
            fail(app.describe());
        } catch (IllegalStateException expected) {
            // openModule throws IllegalStateException with a message that starts with no "接送安全"
            // when the homepage has no such module.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("no \"接送安全\""));
        }
    }
}
