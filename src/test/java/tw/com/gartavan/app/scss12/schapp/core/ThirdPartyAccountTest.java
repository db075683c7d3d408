package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.ThirdPartyAccountActivity;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAccountTest {
    /** Opens the third-party login settings as the settings row does, for a teacher whose Google login is bound. */
    private static AppDriver settingsWithGoogleBound(SchoolServer server) throws Exception {
        Map<String, Object> bound = new HashMap<>();
        bound.put("tag", "google");
        bound.put("optype", "google");
        bound.put("openid", "g-1001");
        bound.put("email", "teacher01@gmail.example");
        server.rows("third_party_account").add(bound);
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.open(new Intent(RuntimeEnvironment.getApplication(), ThirdPartyAccountActivity.class));
        return app;
    }

    @Test
    public void aBoundGoogleLoginIsShownAndUnbound() throws Exception {
        SchoolServer server = AppDriver.server();
        AppDriver app = settingsWithGoogleBound(server);
        assertTrue(app.describe(), app.texts().contains("取消綁定"));
        assertTrue(app.texts().contains("g-1001"));

        app.waitMillis(600).tap("googleLoginBtn");
        assertTrue(app.describe(), app.texts().contains("請問確定要解除Google帳戶綁定嗎？"));
        app.row("確定");
        assertEquals(0, server.rows("third_party_account").size());
        assertTrue(app.describe(), app.texts().contains("    綁定    "));
    }

    @Test
    public void aFacebookLoginCannotBeBoundWithoutItsSignIn() throws Exception {
        SchoolServer server = AppDriver.server();
        AppDriver app = settingsWithGoogleBound(server);
        app.waitMillis(600).tap("facebookLoginBtn");
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("Facebook 尚未登入"));
        assertEquals(1, server.rows("third_party_account").size());
    }
}
