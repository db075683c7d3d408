package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.HomepageActivityV2;

/** A centre applies for a school's authorisation by scanning the school's QR (the homepage's scan button, app_flag 13 build). */
@RunWith(RobolectricTestRunner.class)
public class AfterSchoolApplyTest {

    @Test
    public void theSchoolShowsItsApplyCode() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("安親班");
        HmbookSteps.tapIcon(app, "icon_qrcode_white");
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("有效時間：")));
    }

    @Test
    public void aCentreScansTheSchoolsCodeAndApplies() throws Exception {
        // the token the school's apply code carries, as the school's server keeps it
        Map<String, Object> token = new HashMap<>();
        token.put("token", "apply-090601");
        token.put("schno", "090601");
        token.put("schname", "青山國小");
        AppDriver.server().rows("lorneVexAuth").add(token);
        AppDriver app = new AppDriver().launch(13);
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.PARENT[0], AppDriver.PARENT[1], null);
        assertEquals(app.describe(), HomepageActivityV2.class, app.current().getClass());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.row("確定");  // the version notes shown once after sign-in
        HmbookSteps.tapIcon(app, "icon_qrcode_w2");
        assertEquals(app.describe(), QrcodeCheckActivity.class, app.current().getClass());
        ((QrcodeCheckActivity) app.current()).barcodeResult(new BarcodeResult(
                new Result("{\"type\":\"LorneVexApply\",\"token\":\"apply-090601\"}", null, null, BarcodeFormat.QR_CODE), null));
        app.settle();
        assertTrue(app.describe(), app.texts().contains("受理學校：青山國小"));

        app.type("noEditText", "1002").tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("確認安親班資料") && app.texts().contains("受理學校：青山國小"));
        app.tap("createBtn");
        assertTrue(app.describe(), app.texts().contains("已送出授權申請，待學校審核"));
        app.row("確定");

        boolean applied = false;
        for (Map<String, Object> r : AppDriver.server().rows("lorneVexAuth")) {
            applied |= "090601".equals(r.get("schno")) && "1002".equals(r.get("rec_no")) && "陽光安親班".equals(r.get("name"));
        }
        assertTrue(AppDriver.server().rows("lorneVexAuth").toString(), applied);
    }
}
