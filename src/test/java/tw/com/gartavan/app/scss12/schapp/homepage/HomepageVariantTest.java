/*
 * Signs in the admin role under four app_flag values and checks that each opens its own homepage
 * activity class. On every variant the shared helper `opens` also checks that the page shows 愛心診所,
 * then dismisses the 確定 dialog and reads the unread badge on the 訊息中心 tile.
 */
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

/** The county builds differ only in app_config.json's app_flag: each signs in to its own homepage. */
@RunWith(RobolectricTestRunner.class)
public class HomepageVariantTest {

    private static void opens(int appFlag, Class<?> homepage) {
        // The second argument is the app flag, so the same seed and role are used under each
        // build.
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN, appFlag);
        assertEquals(app.describe(), homepage, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("愛心診所"));
        // the seed's six unread messages for the principal, counted on this homepage's grid
        app.row("確定");
        // The badge reader lives in HomepageBadgeAdTest. The value 6 is the seed's unread count,
        // and every variant's grid must show it.
        assertEquals(app.describe(), "6", HomepageBadgeAdTest.badgeOf(app, "訊息中心").getText().toString());
    }

    @Test
    public void flag3OpensHomepageV1() {
        opens(3, HomepageActivityV1.class);
    }

    @Test
    public void flag13OpensHomepageV2() {
        opens(13, HomepageActivityV2.class);
    }

    @Test
    public void flag14OpensHomepageV3() {
        opens(14, HomepageActivityV3.class);
    }

    @Test
    public void flag16OpensHomepageV4() {
        opens(16, HomepageActivityV4.class);
    }
}
