package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleSmsVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.lovemilk.LoveMilkParentLoginActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class ParentRegisterTest {
    /**
     * A parent without an account chooses the school, whose parent registration is released (par_reg), and
     * taps the login screen's registration; then picks town, school, class and seat.
     */
    private static AppDriver registration() {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.row("青山縣").row("青山市").row("青山國小");
        app.tap("parentRegisterText");
        assertEquals(app.describe(), AccountParentRegisterActivity.class, app.current().getClass());
        app.tap("schnameText").row("青山市").row("青山國小");
        ((Spinner) app.current().findViewById(R.id.clsSpinner)).setSelection(1);
        ((Spinner) app.current().findViewById(R.id.noSpinner)).setSelection(1);
        return app.settle();
    }

    @Test
    public void aParentRegistersWithTheSmsCodeAndSignsInWithTheAccount() throws Exception {
        SchoolServer server = AppDriver.server();
        AppDriver app = registration();
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("1. 填寫資料", "3. 完成", "發送簡訊驗證碼", "下一步")));
        assertEquals("請輸入手機號碼", String.valueOf(((android.widget.EditText) app.current().findViewById(R.id.phoneText)).getHint()));
        app.type("phoneText", "0912345678").row("發送簡訊驗證碼");
        String code = server.lastSmsCode("0912345678");
        app.type("codeText", code).row("下一步");
        assertTrue(app.describe(), app.texts().contains("林小華"));
        assertTrue(app.texts().contains("0912345678"));
        // the done step shows the result, no longer the form
        assertFalse(app.describe(), app.current().findViewById(R.id.phoneText).isShown());
        Map<String, Object> parent = server.rows("parent").get(server.rows("parent").size() - 1);
        assertEquals("1130002", parent.get("stdid"));
        assertEquals("0912345678", parent.get("phone"));

        // The account comes back to the login screen, whose page opens with it filled in.
        app.row("立即登入");
        assertEquals(app.describe(), AccountLoginActivity.class, app.current().getClass());
        WebView page = app.current().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("&account=0912345678"));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("account", "0912345678");
        form.put("password", code);
        app.webForm(form);
        if (app.current() instanceof AccountRoleSmsVerifyActivity) {
            app.type("phoneText", "0912345678").tap("sendBtn");
            app.type("codeText", server.lastSmsCode("0912345678")).tap("nextBtn");
        }
        assertEquals(app.describe(), HomePageNewActivity.class, app.current().getClass());
    }

    /** A student whose parent is on record: the SMS step offers the name in its labelled row, and the parent registers under it. */
    @Test
    public void theParentOnRecordIsOfferedByNameInItsRow() {
        SchoolServer server = AppDriver.server();
        AppDriver app = registration();
        // seat 1, 王小明, whose parent 王志明 is on record
        ((Spinner) app.current().findViewById(R.id.noSpinner)).setSelection(0);
        assertFalse(app.settle().texts().contains("家長姓名"));
        app.type("phoneText", "0912345670").row("發送簡訊驗證碼");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("家長姓名", "王志明")));
        app.type("codeText", server.lastSmsCode("0912345670")).row("下一步");
        assertTrue(app.describe(), app.texts().contains("王小明"));
        assertEquals("王志明", server.rows("parent").get(server.rows("parent").size() - 1).get("parname"));
    }

    /** A school whose parent registration is not released offers none on its login screen. */
    @Test
    public void aSchoolWithoutParentRegistrationOffersNone() {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.row("青山縣").row("綠水鄉").row("海濱國小");
        assertEquals(app.describe(), AccountLoginActivity.class, app.current().getClass());
        assertFalse(app.texts().contains("家長註冊"));
        // the love-milk way in is the flag-3 build's alone
        assertFalse(app.texts().contains("愛喝鮮奶"));
    }

    /**
     * On the build that allows love-milk (flag 3) a parent signed out reaches the love-milk registration from
     * the login screen: its 登入 comes back to the login, its 註冊 opens the parent registration.
     */
    @Test
    public void theLoveMilkBuildsLoginOffersTheLoveMilkRegistration() {
        AppDriver.server();
        AppDriver app = new AppDriver().launch(3);
        app.row("青山縣").row("青山市").row("青山國小");
        app.row("愛喝鮮奶");
        assertEquals(app.describe(), LoveMilkParentLoginActivity.class, app.current().getClass());
        app.row("登入");
        assertEquals(app.describe(), AccountLoginActivity.class, app.current().getClass());
        app.row("愛喝鮮奶").row("註冊");
        assertEquals(app.describe(), AccountParentRegisterActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("請選擇學校"));
    }

    @Test
    public void aMalformedPhoneIsRefusedBeforeAnySmsIsSent() {
        SchoolServer server = AppDriver.server();
        AppDriver app = registration();
        app.type("phoneText", "0812345678").tap("sendBtn");
        assertTrue(app.describe(), app.texts().contains("請輸入正確的手機號碼"));
        assertNull(server.lastSmsCode("0812345678"));
    }

    @Test
    public void aWrongSmsCodeKeepsTheParentOnTheFirstStep() {
        SchoolServer server = AppDriver.server();
        AppDriver app = registration();
        int parents = server.rows("parent").size();
        app.type("phoneText", "0912345678").tap("sendBtn");
        app.type("codeText", "x" + server.lastSmsCode("0912345678")).tap("nextBtn");
        assertTrue(app.describe(), app.texts().contains("驗證碼錯誤"));
        assertEquals(parents, server.rows("parent").size());
    }
}
