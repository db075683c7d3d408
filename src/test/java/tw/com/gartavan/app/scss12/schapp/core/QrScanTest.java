/*
 * Drives the QR scanner screen end to end. scanner() signs in as a teacher and opens
 * QrcodeCheckActivity. scan() hands decoded text straight to the activity's barcodeResult
 * callback, so no camera is involved. The tests then read the dialogs shown and, for the web-login
 * code, the server row that the approval writes into.
 */
package tw.com.gartavan.app.scss12.schapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /** Signs in as a teacher and opens the scanner as the settings row "QRCode驗證" does. */
    private static AppDriver scanner() throws Exception {
        // The last argument is passed as null here. The county, city and school must match rows
        // that the server from AppDriver.server() lists.
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.open(new Intent(RuntimeEnvironment.getApplication(), QrcodeCheckActivity.class));
        // This guards every test that uses the helper: if a dialog or another screen took over,
        // the test fails here instead of scanning into the wrong activity.
        assertEquals(app.describe(), QrcodeCheckActivity.class, app.current().getClass());
        return app;
    }

    /** The camera reads a code: the scanner's decode callback gets its text. */
    private static void scan(AppDriver app, String text) {
        ((QrcodeCheckActivity) app.current()).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // The decode callback is called directly, outside any camera loop, so the driver settles
        // afterwards before callers read texts or the current screen.
        app.settle();
    }

    @Test
    public void aWebLoginCodeAsksAndTheApprovalIsStored() throws Exception {
        SchoolServer server = AppDriver.server();
        // The test keeps its own reference to this map and adds it to the qrcode_sso table. The
        // assertions on accept_login and auth_type below pass only if the server writes into this
        // same map object.
        Map<String, Object> row = new HashMap<>();
        row.put("uuid", "web-3");
        server.rows("qrcode_sso").add(row);
        AppDriver app = scanner();

        // The scanned URL is built from the server's own base plus the deeplink path. Its uuid
        // matches the row seeded above, so the approval has a row to update.
        scan(app, server.httpBase() + "web-sso/app_authorize_weblogin_deeplink.jsp?uuid=web-3");
        assertTrue(app.describe(), app.texts().contains("是否授權網頁登入？"));
        // Tapping "是" answers the "是否授權網頁登入？" question. Only after that should the success text
        // and the row fields appear.
        app.row("是");
        assertTrue(app.describe(), app.texts().contains("授權成功"));
        assertEquals("true", row.get("accept_login"));
        assertEquals("qrcode", row.get("auth_type"));
    }

    @Test
    public void anAfterSchoolApplyCodeNoSchoolIssuedIsRefused() throws Exception {
        // a school's code is issued by its own screen (hmbook's AfterSchoolApplyTest); one it never issued is refused
        AppDriver.server();
        AppDriver app = scanner();
        // The scanner activity is captured before the scan so that its result code can still be
        // checked if the refusal leaves another activity current.
        Activity screen = app.current();
        scan(app, "{\"type\":\"LorneVexApply\",\"token\":\"apply-77\"}");
        assertTrue("the scanner shows the refusal: " + app.describe(), app.texts().contains("錯誤"));
        // A refused code must not end the scanner with RESULT_OK. Any other code, including the
        // unset default, passes.
        assertFalse(shadowOf(screen).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void anUnknownCodeIsRefusedAndTheScannerCloses() throws Exception {
        AppDriver.server();
        AppDriver app = scanner();
        scan(app, "just some text");
        assertTrue(app.describe(), app.texts().contains("不支援的條碼格式"));
        app.row("確定");
        // After "確定" on the unsupported-format dialog, the scanner is no longer the current
        // screen, whatever replaced it.
        assertTrue(app.describe(), !(app.current() instanceof QrcodeCheckActivity));
    }

    /** The flag-3 build's own code (its mail under the QR) shows on its tab, not over the scanner. */
    @Test
    public void theOwnCodeShowsOnItsTabOnly() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch(3).signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.open(new Intent(RuntimeEnvironment.getApplication(), QrcodeCheckActivity.class));
        // On the qrcodeBtn tab, some text ends with the school mail domain. Switching back with
        // scanBtn must hide every such text, so the code does not stay visible over the scanner.
        app.tap("qrcodeBtn");
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith("@school.example")));
        app.tap("scanBtn");
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith("@school.example")));
    }
}
