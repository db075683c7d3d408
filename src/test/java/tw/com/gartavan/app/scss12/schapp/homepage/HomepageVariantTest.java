package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.HomepageActivityV2;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.HomepageActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageActivityV4;

/** The county builds differ only in app_config.json's app_flag: each test signs in as that build would. */
@RunWith(RobolectricTestRunner.class)
public class HomepageVariantTest {

    private static AppDriver signedInAsBuild(int appFlag) throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch(appFlag);
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        return app;
    }

    @Test
    public void flag3OpensHomepageV1() throws Exception {
        AppDriver app = signedInAsBuild(3);
        assertEquals(app.describe(), HomepageActivityV1.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("學籍管理"));
    }

    @Test
    public void flag13OpensHomepageV2() throws Exception {
        AppDriver app = signedInAsBuild(13);
        assertEquals(app.describe(), HomepageActivityV2.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("學籍管理"));
    }

    @Test
    public void flag14OpensHomepageV3() throws Exception {
        AppDriver app = signedInAsBuild(14);
        assertEquals(app.describe(), HomepageActivityV3.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("學籍管理"));
    }

    @Test
    public void flag16OpensHomepageV4() throws Exception {
        AppDriver app = signedInAsBuild(16);
        assertEquals(app.describe(), HomepageActivityV4.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("學籍管理"));
    }
}
