package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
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

    @Test
    public void aNewerVersionEndingIn1MustBeInstalledBeforeTheAppStarts() {
        // 1.0.2 is newer but optional: the start goes on to the school chooser.
        AppDriver.server().rows("app_version").get(0).put("title", "1.0.2");
        AppDriver app = new AppDriver().launch();
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
        // 1.0.1 ends in 1: the app stops with the store notice.
        AppDriver.server().rows("app_version").get(0).put("title", "1.0.1");
        app = new AppDriver().launch();
        assertTrue(app.describe(), app.texts().contains("有新版本可以更新，請前往商店下載"));
        assertEquals(app.describe(), MainActivity.class, app.current().getClass());
        // Closing the notice without going to the store ends the app.
        app.back();
        assertTrue(app.current() == null || app.current().isFinishing());
    }

    @Test
    public void anOlderAnnouncedVersionDoesNotAskForAnUpdate() {
        // 0.9.1 is older than the app's 1.0, though it ends in 1: the start goes on to the school chooser.
        AppDriver.server().rows("app_version").get(0).put("title", "0.9.1");
        AppDriver app = new AppDriver().launch();
        assertFalse(app.describe(), app.texts().contains("有新版本可以更新，請前往商店下載"));
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
    }
}
