package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withNoStoredUserTheLauncherReachesTheSchoolChooser() {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
        // The chooser lists the stand-in's counties.
        assertTrue(app.describe(), app.texts().contains("青山縣"));
    }
}
