/*
 * Exercises the card sign-in module as staff and as a parent. The staff test records a card
 * offline and checks the unsynced counter on the sign page and the record count on the main page.
 * It then syncs, finds the card number in the server's rfid_absent_complement_for_app table, and
 * reads the grade's swipe count in the roll-call module. The parent test only opens the month's
 * record page.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.absent_rfid.AbsentRfidMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent_rfid.AbsentRfidStdRecordActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** School staff sign a card in offline (到校管理 → 刷卡簽到), then sync the sign-ins to the server. */
@RunWith(RobolectricTestRunner.class)
public class RfidSyncTest {

    @Test
    public void anOfflineSignInIsSyncedAndCleared() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.ADMIN);
        app.openModule("到校管理").tap("button1");
        assertEquals(app.describe(), AbsentRfidMainActivity.class, app.current().getClass());
        // An empty card field is refused with a toast before any card is entered.
        app.tap("sign").tap("signBtn");
        assertEquals("請感應卡片或輸入卡號", ShadowToast.getTextOfLatestToast());
        app.type("cardEdit", "0012345680").tap("signBtn");
        assertTrue(app.describe(), app.texts().contains("尚未同步 1 筆"));
        app.back();
        // recordCount on the main page mirrors the unsynced sign-ins, one after the single card
        // above.
        assertEquals("1", ((TextView) app.current().findViewById(R.id.recordCount)).getText().toString());

        app.tap("sync").tap("button1");
        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> rows = AbsentSteps.server.rows("rfid_absent_complement_for_app");
        // sign_infos is read as a string and only checked to contain the card number, so its
        // layout beyond that does not matter here.
        assertTrue(rows.toString(), String.valueOf(rows.get(0).get("sign_infos")).contains("0012345680"));
        app.tap("sign");
        assertTrue(app.describe(), app.texts().contains("尚未同步 0 筆"));
        // the synced card's student (陳小美, 一年乙班) has arrived: the grade counts three of three
        app.back();
        app.back();
        app.openModule("出缺席");
        View v = app.current().findViewById(R.id.lateText);
        while (v.getId() != R.id.layout) v = (View) v.getParent();
        v.performClick();
        AbsentSteps.scroll(app.settle(), R.id.listRecycle);
        assertTrue(app.describe(), app.texts().contains("已刷卡 3"));
    }

    @Test
    public void aParentSeesTheChildsArrivalsOfTheMonth() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.PARENT);
        app.openModule("到校管理").tap("button1");
        app.tap("record");
        assertEquals(app.describe(), AbsentRfidStdRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("08:12")));
        assertTrue(app.describe(), app.texts().contains("遲到"));
    }
}
