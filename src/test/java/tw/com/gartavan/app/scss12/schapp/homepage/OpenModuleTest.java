/*
 * Signs in a teacher and opens two grid modules in turn through AppDriver.openModule. Between them
 * it goes back and checks that the homepage is current again.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointListActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenModuleTest {
    @Test
    public void teacherOpensModulesFromTheHomepage() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());

        app.openModule("差勤請假");
        assertEquals(app.describe(), LeaveAgentActivity.class, app.current().getClass());
        // The launched activity receives the program's English code in its intent under the extra
        // prog_name_en, and the test checks its exact value.
        assertEquals("web-leave_agent", app.current().getIntent().getStringExtra("prog_name_en"));

        app.back();
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        // Opens a second module from the same homepage after back, which shows that the grid still
        // works after returning.
        app.openModule("榮譽點數");
        assertEquals(app.describe(), IpointListActivity.class, app.current().getClass());
    }
}
