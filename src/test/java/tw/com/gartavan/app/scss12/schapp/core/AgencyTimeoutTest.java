package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.gartavan.app.scss12.schapp.account.SmsPopupActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;

@RunWith(RobolectricTestRunner.class)
public class AgencyTimeoutTest {
    /**
     * An agency login through the EII launcher's OIDC page; the EII login screen leads to no homepage
     * in this tree, so the app is then opened from its launcher and the homepage starts the agency check.
     * 30 minutes on, the login ends. The phone's clock shows today; app.date reads Robolectric's clock
     * (instrumented), so the minutes pass on it.
     */
    @Test
    @Config(instrumentedPackages = "app.date")
    public void after30MinutesTheAgencyLoginEndsAndTheAppStartsOver() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppDriver.signedIn(AppDriver.TEACHER);
        AppDriver eii = EiiStart.launch();
        eii.tap("linear_oidc");
        eii.webForm(Map.of("account", AppDriver.TEACHER[0], "password", AppDriver.TEACHER[1]));

        AppDriver app = new AppDriver().launch();
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !AgencyService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(AgencyService.class, started).create().startCommand(0, 1);
        app.waitMillis(29 * 60 * 1000);
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());

        app.waitMillis(3 * 60 * 1000);
        assertEquals(app.describe(), SmsPopupActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("越位代管登入已超過30分鐘，請重新登入。"));
        app.row("確定");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("is_agency", true));
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
    }
}
