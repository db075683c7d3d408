package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.absent_rfid.AbsentRfidMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** School staff sign a card in offline (到校管理 → 刷卡簽到), then sync the sign-ins to the server. */
@RunWith(RobolectricTestRunner.class)
public class RfidSyncTest {

    @Test
    public void anOfflineSignInIsSyncedAndCleared() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.ADMIN);
        app.openModule("到校管理").tap("button1");
        assertEquals(app.describe(), AbsentRfidMainActivity.class, app.current().getClass());
        app.tap("sign").tap("signBtn");
        assertEquals("請感應卡片或輸入卡號", ShadowToast.getTextOfLatestToast());
        app.type("cardEdit", "0012345678").tap("signBtn");
        assertTrue(app.describe(), app.texts().contains("尚未同步 1 筆"));
        app.back();
        assertEquals("1", ((TextView) app.current().findViewById(R.id.recordCount)).getText().toString());

        app.tap("sync").tap("button1");
        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> rows = AbsentSteps.server.rows("rfid_absent_complement_for_app");
        assertTrue(rows.toString(), String.valueOf(rows.get(0).get("sign_infos")).contains("0012345678"));
        app.tap("sign");
        assertTrue(app.describe(), app.texts().contains("尚未同步 0 筆"));
    }
}
