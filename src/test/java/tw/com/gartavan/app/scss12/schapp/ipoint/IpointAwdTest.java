/*
 * Robolectric tests cover the exchange-reward screen reached from the activity's menu: a manager
 * approves a prize application and adds a degree reward. The add form must refuse an empty name or
 * an empty point target. After each action the tests read the exch rows held by the driver's
 * server through a helper that filters on one field. That way they check what was stored, or not
 * stored, as well as what the screen shows.
 */
package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdPrizeVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointPointMgtActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IpointAwdTest {

    /** The stored exchange rows with this field value. */
    private static List<Map<String, Object>> exch(String key, String value) {
        // Comparing through String.valueOf lets numeric or missing fields match as text, a missing
        // key becoming "null"; a new list is collected on each call, so a count taken earlier is
        // not changed by later inserts.
        return AppDriver.server().rows("exch").stream().filter(r -> value.equals(String.valueOf(r.get(key))))
                .collect(java.util.stream.Collectors.toList());
    }

    /** 管理者從選單進入兌換獎勵，審核一筆獎品兌換申請。 */
    @Test
    public void managerVerifiesPrizeExchange() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        // For this teacher, opening the activity lands on the point management screen, and the
        // drawer is opened from there.
        assertEquals(app.describe(), IpointPointMgtActivity.class, app.current().getClass());

        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());
        app.tap("card_awd_prize");
        // The prize card reports one pending application, and tv_verify leads to the screen that
        // approves it.
        assertTrue(app.describe(), app.texts().contains("共1筆申請待審核 >"));
        app.tap("tv_verify");
        assertEquals(app.describe(), IpointAwdPrizeVerifyActivity.class, app.current().getClass());
        app.tap("linear_approve");
        // Approving row ex-1 must set its type to 1, compared as text through String.valueOf.
        assertEquals("1", String.valueOf(exch("uuid", "ex-1").get(0).get("type")));
    }

    /** 管理者新增學位獎勵：未填名稱時提示且不送出，填齊後存入並列出。 */
    @Test
    public void managerAddsDegreeAndEmptyNameIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        // The first attempt leaves the name empty, so the form must show the name prompt.
        app.tap("linear_new");
        app.type("edit_memo", "讀書破萬卷");
        app.tap("confirmText");
        assertTrue(app.describe(), app.texts().contains("請輸入獎勵名稱"));
        // Exactly one degree row with type_id 01 must still exist, proving the refused form stored
        // nothing.
        assertTrue(exch("type_id", "01").size() == 1);
        // Tapping 確定 dismisses the prompt before the form is opened again.
        app.row("確定");

        app.tap("linear_new");
        app.type("edit_name", "閱讀達人");
        app.type("edit_memo", "讀書破萬卷");
        app.type("edit_point", "100");
        app.tap("confirmText");
        List<Map<String, Object>> made = exch("name", "閱讀達人");
        assertEquals(made.toString(), 1, made.size());
        // The new reward is stored under the activity's degree type 01, the same as the existing
        // degree.
        assertEquals("01", made.get(0).get("type_id"));
        // the other degree of the activity keeps its name
        assertEquals(1, exch("name", "品德小天使").size());
        assertTrue(app.describe(), app.texts().contains("閱讀達人"));
    }

    /** 管理者新增學位獎勵時清空目標點數：提示點數不得為0，不送出。 */
    @Test
    public void managerClearsThePointsAndIsToldTheyCannotBeZero() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        app.tap("linear_new");
        app.type("edit_name", "閱讀達人");
        app.type("edit_memo", "讀書破萬卷");
        // Clearing the target points counts as zero, so the form shows the zero-points message and
        // no row named 閱讀達人 is stored.
        app.type("edit_point", "");
        app.tap("confirmText");
        assertTrue(app.describe(), app.texts().contains("目標點數不得為0"));
        assertEquals(0, exch("name", "閱讀達人").size());
    }
}
