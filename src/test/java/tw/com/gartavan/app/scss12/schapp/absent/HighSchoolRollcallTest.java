package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The teacher with the high-school roll-call permission opens its roll call, signed in through the school's SSO. */
@RunWith(RobolectricTestRunner.class)
public class HighSchoolRollcallTest {

    @Test
    public void theTeacherOpensTheHighSchoolRollCall() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("高中職點名"));
        app.tap("high_school_rollcallBtn");
        // the browser gets the sign-on url (the driver hands no page to a browser), so no failure shows
        assertFalse(app.describe(), app.texts().contains("網頁開啟失敗！"));
        assertTrue(AbsentSteps.server.rows("qrcode_sso").stream()
                .anyMatch(r -> "teacher01".equals(r.get("account")) && "rollcall".equals(r.get("target"))));
    }
}
