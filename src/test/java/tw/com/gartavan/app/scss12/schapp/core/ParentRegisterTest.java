package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentRegisterActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class ParentRegisterTest {
    /** A parent without an account opens the registration as the love-milk login's "註冊" does, then picks town, school, class and seat. */
    private static AppDriver registration() {
        AppDriver app = new AppDriver().launch();
        app.open(new Intent(RuntimeEnvironment.getApplication(), AccountParentRegisterActivity.class).putExtra("isLoveMilk", true));
        app.tap("schnameText").row("青山市").row("青山國小");
        ((Spinner) app.current().findViewById(R.id.clsSpinner)).setSelection(1);
        ((Spinner) app.current().findViewById(R.id.noSpinner)).setSelection(1);
        return app.settle();
    }

    @Test
    public void aParentRegistersWithTheSmsCodeAndGetsTheAccount() {
        SchoolServer server = AppDriver.server();
        AppDriver app = registration();
        Activity screen = app.current();
        app.type("phoneText", "0912345678").tap("sendBtn");
        String code = server.lastSmsCode("0912345678");
        app.type("codeText", code).tap("nextBtn");
        assertTrue(app.describe(), app.texts().contains("林小華"));
        assertTrue(app.texts().contains("0912345678"));
        Map<String, Object> parent = server.rows("parent").get(server.rows("parent").size() - 1);
        assertEquals("1130002", parent.get("stdid"));
        assertEquals("0912345678", parent.get("phone"));

        app.tap("nextBtn");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("0912345678", shadowOf(screen).getResultIntent().getStringExtra("account"));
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
