/*
 * Robolectric tests of where the 學生健康 module leads for each account: the nurse account reaches
 * StdHealthActivity, while the admin account is shown 權限不足。 and does not land on HealthActivity.
 */
package tw.com.gartavan.app.scss12.schapp.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdHealthActivity;

@RunWith(RobolectricTestRunner.class)
public class HealthRouteTest {
    /**
     * Username and password passed to AppDriver.signedIn; StdRegisterTest reuses this pair.
     */
    static final String[] NURSE = {"nurse01", "nurse123"};
    private AppDriver app;

    @Test
    public void aNurseWithFullHealthPermissionLandsOnTheHealthCentre() {
        app = AppDriver.signedIn(NURSE);
        app.openModule("學生健康");
        assertEquals(app.describe(), StdHealthActivity.class, app.current().getClass());
    }

    @Test
    public void staffWithoutHealthPermissionAreTurnedAway() {
        app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("學生健康");
        assertTrue(app.describe(), app.texts().contains("權限不足。"));
        // Dismisses the denial dialog first, so the check below sees the screen left behind it.
        app.row("確定");
        assertFalse(app.describe(), app.current() instanceof HealthActivity);
    }
}
