package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The teacher with the high-school roll-call permission opens its roll call, signed in through the school's SSO. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HighSchoolRollcallTest {

    @Test
    public void theTeacherOpensTheHighSchoolRollCall() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("高中職點名"));
        app.tap("high_school_rollcallBtn");
        Intent browser = Shadows.shadowOf(app.current()).getNextStartedActivity();
        assertTrue(String.valueOf(browser), browser != null && Intent.ACTION_VIEW.equals(browser.getAction())
                && String.valueOf(browser.getData()).contains("target=rollcall"));
    }
}
