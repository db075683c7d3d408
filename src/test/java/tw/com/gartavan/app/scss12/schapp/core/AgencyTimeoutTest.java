package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.gartavan.app.scss12.schapp.account.SmsPopupActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;

@RunWith(RobolectricTestRunner.class)
public class AgencyTimeoutTest {
    /** An agency login that began this many minutes ago; the app is opened again and the homepage starts the agency check. */
    private static AppDriver agencyLoginSince(int minutes) {
        AppDriver.signedIn(AppDriver.TEACHER);
        Calendar began = Calendar.getInstance();
        began.add(Calendar.MINUTE, -minutes);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("is_agency", true)
                .putString("agency_time", new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN).format(began.getTime())).commit();
        AppDriver app = new AppDriver().launch();
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !AgencyService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(AgencyService.class, started).create().startCommand(0, 1);
        return app.settle();
    }

    @Test
    public void after30MinutesTheAgencyLoginEndsAndTheAppStartsOver() {
        AppDriver app = agencyLoginSince(31);
        assertEquals(app.describe(), SmsPopupActivity.class, app.current().getClass());
        assertEquals(true, app.texts().contains("越位代管登入已超過30分鐘，請重新登入。"));
        app.tap("confirmBtn");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("is_agency", true));
        assertEquals(app.describe(), AccountServerActivity.class, app.current().getClass());
    }

    @Test
    public void beforeThe30MinutesTheAgencyLoginGoesOn() {
        AppDriver app = agencyLoginSince(10);
        app.waitMillis(60 * 1000);
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
    }
}
