package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppGlobals;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class EiiLoginTest {

    /**
     * On the platform's agency device a long press on the logo offers the switch between the formal and
     * the test site; the teacher switches to the test site and logs in there through the OIDC page: the
     * login screen closes, signed in at the test site as an agency login.
     */
    @Test
    public void anAgencyDeviceSwitchesToTheTestSiteAndLogsInThere() throws Exception {
        AppDriver app = EiiStart.launch();
        app.current().findViewById(R.id.img_logo).performLongClick();
        app.settle();
        assertTrue(app.describe(), app.texts().contains("https://portal.example/"));
        app.tap("tv_change_test");
        assertTrue(app.describe(), app.texts().contains("https://staging.portal.example/"));
        app.tap("img_back");
        app.tap("linear_oidc");
        WebView page = (WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://staging.portal.example/web-auth/"));
        app.webForm(Map.of("account", AppDriver.TEACHER[0], "password", AppDriver.TEACHER[1]));

        // the login screen closed (the launcher finished: nothing of the app is left on screen)
        assertTrue(app.current() == null);
        assertEquals("teacher01", AppGlobals.getInstance().getAccount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("is_agency", false));
    }

    /** A wrong password on the OIDC page: the screen says so and stays for another try. */
    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        AppDriver app = EiiStart.launch();
        app.tap("linear_oidc");
        app.webForm(Map.of("account", AppDriver.TEACHER[0], "password", "wrong"));
        assertTrue(app.describe(), app.texts().toString().contains("Unauthorized"));
    }

    /**
     * Google sign-in: the teacher picks the phone's Google account on the sign-in service's screen; the
     * platform's login page opens for that Google account and the login completes there.
     */
    @Test
    public void aGoogleSignInLeadsToThePlatformsLogin() throws Exception {
        // the phone holds the teacher's Google account
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account google = new Account("teacher01@gmail.example", "com.google");
        shadowOf(accounts).addAccount(google);
        accounts.setUserData(google, "id", "g-1001");
        accounts.setUserData(google, "name", "陳老師");
        AppDriver app = EiiStart.launch();
        app.tap("linear_google");
        assertTrue(app.describe(), app.texts().contains("選擇帳戶"));
        app.row("teacher01@gmail.example");
        WebView page = (WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("optype=google&opid=g-1001"));
        app.webForm(Map.of("account", AppDriver.TEACHER[0], "password", AppDriver.TEACHER[1]));
        assertTrue(app.current() == null);
        assertEquals("teacher01", AppGlobals.getInstance().getAccount());
    }
}
