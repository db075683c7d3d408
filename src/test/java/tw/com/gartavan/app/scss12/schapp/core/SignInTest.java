/*
 * Covers the sign-in flow against the server returned by AppDriver.server(). Each test gets a
 * fresh server and a launched app from start(). logIn() walks the county, city and school rows,
 * then posts the web login form. The tests check where the flow lands (login page, SMS check, role
 * choice or homepage), the current user and token in AccountManager and AppGlobals, and the rows
 * the server keeps, such as userdevice.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.AppGlobals;
import app.core2.AccountManager;
import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleSmsVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity;
import user.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * This field is reassigned by aRefusedRefreshShowsTheExpiredDialogAndLogsOut after a restart,
     * so later reads in that test reach the new server.
     */
    private SchoolServer server;
    private AppDriver app;

    /**
     * Runs before every test: the server is fetched first, then the app is launched against it, so
     * each test starts on the school chooser.
     */
    @Before
    public void start() throws Exception {
        server = AppDriver.server();
        app = new AppDriver().launch();
    }

    /**
     * The school rows are tapped in order county, city, school. A LinkedHashMap keeps account
     * before password, so the form fields are filled in that order.
     */
    private void logIn(String account, String password) throws Exception {
        app.row("青山縣").row("青山市").row("青山國小");
        Map<String, String> form = new LinkedHashMap<>();
        form.put("account", account);
        form.put("password", password);
        app.webForm(form);
    }

    /**
     * Linear search returning the first row whose value under key, as a String, equals value, or
     * null if none does. String.valueOf lets numeric cells match their text, and a missing key
     * compares as "null". value itself must not be null.
     */
    private static Map<String, Object> row(List<Map<String, Object>> rows, String key, String value) {
        for (Map<String, Object> r : rows) {
            if (value.equals(String.valueOf(r.get(key)))) return r;
        }
        return null;
    }

    @Test
    public void choosingASchoolTargetsItsServerAndOpensTheLoginPage() {
        // The school row must exist, or put throws NullPointerException. Redirecting it to another
        // base shows the chosen school's server_ip is what the app targets.
        row(server.rows("school"), "schno", "090601").put("server_ip", "http://localhost:18080/");
        app.row("青山縣").row("青山市").row("青山國小");
        assertEquals(app.describe(), AccountLoginActivity.class, app.current().getClass());
        assertEquals("http://localhost:18080/", AppGlobals.getInstance().getTargetUrlBase());
        WebView web = app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost:18080/web-auth/"));
    }

    @Test
    public void goodCredentialsGoThroughTheRoleChoiceToTheHomepage() throws Exception {
        // With good teacher credentials, the driver ends on a HomepageActivity subclass, hence
        // instanceof rather than an exact class.
        logIn("teacher01", "teacher123");
        assertTrue(app.describe(), app.current() instanceof HomepageActivity);
        // The account's school role (it also has a parent role), with the role's own token.
        UserInfo user = AccountManager.getInstance(app.current()).getCurrentUser();
        assertEquals("sch", user.getRole());
        // The current user's token must be the one the app sends, so both read the same value
        // after the role switch.
        assertEquals(AppGlobals.getInstance().getAccessToken(), user.getToken());
        assertTrue(app.describe(), app.texts().contains("青山國小 陳大文"));
        // The device is registered for that role.
        Map<String, Object> device = row(server.rows("userdevice"), "idno_md5", "opid-teacher01");
        assertNotNull(server.rows("userdevice").toString(), device);
        assertEquals("sch", device.get("role"));
        assertEquals("090601", device.get("schno"));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStaysOnTheLoginPage() throws Exception {
        logIn("teacher01", "wrong");
        assertEquals(app.describe(), AccountLoginActivity.class, app.current().getClass());
        assertEquals("帳號或密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertNull(AccountManager.getInstance(app.current()).getCurrentUser());
    }

    @Test
    public void aParentRoleIsVerifiedBySmsBeforeTheHomepage() throws Exception {
        logIn("parent01", "parent123");
        assertEquals(app.describe(), AccountRoleSmsVerifyActivity.class, app.current().getClass());
        // The SMS screen is identified by its code field's hint.
        assertEquals("請輸入簡訊驗證碼", String.valueOf(((android.widget.EditText) app.current().findViewById(
                tw.com.gartavan.app.scss12.yunlinschapp.R.id.codeText)).getHint()));
        app.type("phoneText", "0912000003").row("發送簡訊驗證碼");
        String code = server.lastSmsCode("0912000003");
        assertNotNull(code);
        // The wrong code is chosen to differ from the real one. If the sent code is "000000",
        // "111111" is typed; otherwise "000000" is typed.
        app.type("codeText", code.equals("000000") ? "111111" : "000000").row("下一步");
        assertTrue(app.describe(), app.texts().contains("驗證碼錯誤"));
        // Back closes the error and stays on the SMS check, so the real code can be tried on the
        // same screen.
        app.back();
        assertEquals(app.describe(), AccountRoleSmsVerifyActivity.class, app.current().getClass());
        app.type("codeText", code).row("下一步");
        assertTrue(app.describe(), app.current() instanceof HomepageActivity);
        assertEquals("par", AccountManager.getInstance(app.current()).getCurrentUser().getRole());
    }

    @Test
    public void leavingTheSmsCheckFailsTheRoleLogin() throws Exception {
        logIn("parent01", "parent123");
        assertEquals(app.describe(), AccountRoleSmsVerifyActivity.class, app.current().getClass());
        // back asks whether to leave; leaving returns no result to the role choice
        app.back().row("離開");
        assertEquals(app.describe(), ChangeRoleActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("簡訊驗證失敗"));
    }

    @Test
    public void aStoredSessionOpensTheHomepageUntilTheServerForgetsTheDevice() throws Exception {
        app.signIn("青山縣", "青山市", "青山國小", "teacher01", "teacher123", null);
        AppDriver again = new AppDriver().launch();
        assertTrue(again.describe(), again.current() instanceof HomepageActivity);
        assertTrue(again.describe(), again.texts().contains("青山國小 陳大文"));
        // Clearing the device table makes the server no longer recognise the stored session. The
        // next launch then drops the user and goes back to the school chooser.
        server.rows("userdevice").clear();
        AppDriver third = new AppDriver().launch();
        assertEquals(third.describe(), AccountServerActivity.class, third.current().getClass());
        assertNull(AccountManager.getInstance(third.current()).getCurrentUser());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() throws Exception {
        logIn("parent01", "parent123");
        String old = AppGlobals.getInstance().getAccessToken();
        // The parent login leaves the app on the SMS screen with a valid token. Expiring it makes
        // the next request, sending the SMS, the one that has to refresh.
        server.expireAccessTokens();
        app.type("phoneText", "0912000003").tap("sendBtn");
        // The SMS request was answered "token expired", then sent again with the new token.
        assertNotNull(server.lastSmsCode("0912000003"));
        assertNotEquals(old, AppGlobals.getInstance().getAccessToken());
        assertTrue(app.describe(), app.texts().contains("*若未收到簡訊，可於60秒後重新發送"));
    }

    @Test
    public void aRefusedRefreshShowsTheExpiredDialogAndLogsOut() throws Exception {
        app.signIn("青山縣", "青山市", "青山國小", "teacher01", "teacher123", null);
        // A restarted stand-in knows the device but none of the tokens.
        List<Map<String, Object>> devices = new ArrayList<>(server.rows("userdevice"));
        server = AppDriver.restartServer();
        server.rows("userdevice").addAll(devices);
        AppDriver again = new AppDriver().launch();
        assertTrue(again.describe(), again.texts().contains("登入已逾時，請重新登入"));
        // button1 is the platform id of a dialog's positive button. Pressing it leaves the
        // expired-session dialog and lands on the school chooser with no user.
        again.tap("button1");
        assertEquals(again.describe(), AccountServerActivity.class, again.current().getClass());
        assertNull(AccountManager.getInstance(again.current()).getCurrentUser());
    }
}
