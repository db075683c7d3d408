/*
 * Robolectric tests of the phone answering a web login that waits on the school server. Each test
 * seeds a qrcode_sso row with an empty accept_login, then brings up the authorize screen in one of
 * two ways: by handing a push payload to the messaging service, or by opening a deep link through
 * MainActivity. It taps an answer and checks what the app wrote back into that same row. Both
 * tests sign the teacher in before seeding the request. pendingWebLogin returns the very map the
 * server holds, so the assertions read the app's stored answer directly.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AuthorizeWebLoginActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.MyFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeWebLoginTest {
    /** A web page on another device waits for this phone's answer under its uuid. */
    private static Map<String, Object> pendingWebLogin(SchoolServer server, String uuid) {
        // The empty accept_login marks the request as unanswered; the tests later expect the
        // string "true" or "false" here.
        Map<String, Object> row = new HashMap<>();
        row.put("uuid", uuid);
        row.put("accept_login", "");
        // The map is added to the server's live list and also returned, so the test and the server
        // share one object.
        server.rows("qrcode_sso").add(row);
        return row;
    }

    private static AppDriver teacher(SchoolServer server) throws Exception {
        // Picks county, town and school, then signs in with the TEACHER account and password; the
        // last argument is passed as null.
        return new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
    }

    @Test
    public void aPushOpensTheRequestAndApprovingItIsStored() throws Exception {
        SchoolServer server = AppDriver.server();
        AppDriver app = teacher(server);
        Map<String, Object> row = pendingWebLogin(server, "web-1");
        Map<String, String> data = new HashMap<>();
        data.put("module", "app_authorize_weblogin");
        data.put("uuid", "web-1");
        data.put("auth_type", "push");
        data.put("device", "Chrome on Windows");
        data.put("time", "2024-03-05 08:10");
        // The module key routes the payload to the authorize handling, and uuid ties it to the
        // seeded row. The payload has no location key, which the hidden-row assertion depends on.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", data, null));
        // settle lets the message handling and the activity start run before the screen is read.
        app.settle();
        assertEquals(app.describe(), AuthorizeWebLoginActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("Chrome on Windows"));
        // each detail under its label; the push names no location, so that row is hidden
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("登入裝置", "登入時間")) && !app.texts().contains("登入地點"));
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("授權", "退回")));
        // drawn in a colour of their own on the clear buttons, not the theme's white
        for (int id : new int[] {tw.com.gartavan.app.scss12.yunlinschapp.R.id.btn_confirm, tw.com.gartavan.app.scss12.yunlinschapp.R.id.btn_reject}) {
            assertNotEquals(android.graphics.Color.WHITE, ((android.widget.TextView) app.current().findViewById(id)).getCurrentTextColor());
        }

        // Approving must set accept_login to "true" and copy the push's auth_type onto the same
        // row.
        app.row("授權");
        assertTrue(app.describe(), app.texts().contains("授權成功"));
        assertEquals("true", row.get("accept_login"));
        assertEquals("push", row.get("auth_type"));
    }

    @Test
    public void aDeepLinkAsksAndARefusalIsStored() throws Exception {
        SchoolServer server = AppDriver.server();
        teacher(server);
        Map<String, Object> row = pendingWebLogin(server, "web-2");
        // The link's uuid query parameter names the seeded row web-2. The explicit class name
        // sends the intent to MainActivity instead of leaving it to intent resolution.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yunlinschapp://open/app_authorize_weblogin/auth?uuid=web-2"))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        AppDriver app = new AppDriver().open(link);
        assertTrue(app.describe(), app.texts().contains("是否授權網頁登入？"));

        // Refusing keeps the row and sets accept_login to the string "false".
        app.row("否");
        assertTrue(app.describe(), app.texts().contains("使用者拒絕授權。"));
        assertEquals("false", row.get("accept_login"));
    }
}
