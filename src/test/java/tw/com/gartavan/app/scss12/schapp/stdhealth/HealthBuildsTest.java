package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthAnnActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthPlayActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthQAActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordActivity;

/** The county builds differ in app_config.json's app_flag: each test signs the parent in as that build would. */
@RunWith(RobolectricTestRunner.class)
public class HealthBuildsTest {

    private static AppDriver parentOnBuild(int appFlag) throws Exception {
        return AppDriver.signedIn(AppDriver.PARENT, appFlag);
    }

    @Test
    public void theParentReadsTheHealthTipsAndAnnouncementsOnBuild3() throws Exception {
        AppDriver app = parentOnBuild(3);
        app.openModule("學生健康");
        assertEquals(app.describe(), HealthRecordActivity.class, app.current().getClass());
        app.tap("healthQaBtn");
        assertEquals(app.describe(), HealthQAActivity.class, app.current().getClass());
        // without the sight right the single general tag lists the general health questions
        assertTrue(app.describe(), app.texts().contains("孩子在學校受傷怎麼辦？"));
        app.waitMillis(600);
        app.tap("healthAnnBtn");
        assertEquals(app.describe(), HealthAnnActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("web-health/public/flu_vaccine_notice.pdf"));
    }

    /** On build 7 the growth view comes first (the child's measured grade, height and weight); its next page is the record. */
    @Test
    public void theParentSeesTheGrowthViewOnBuild7() throws Exception {
        AppDriver app = parentOnBuild(7);
        app.openModule("學生健康");
        assertEquals(app.describe(), HealthPlayActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("一年級 124.0cm", "26.0Kg")));
        app.tap("linear_nextpage");
        assertEquals(app.describe(), HealthRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("124.0"));
    }
}
