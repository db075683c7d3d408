package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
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
@Config(qualifiers = "w360dp-h780dp")
public class IpointAwdTest {

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** 管理者從選單進入兌換獎勵，審核一筆獎品兌換申請。 */
    @Test
    public void managerVerifiesPrizeExchange() {
        AppDriver.server().rows("ipoint").add(row("method", "getActivity", "uuid", "act-1", "title", "品德點數活動",
                "is_manage", true, "awd_prize", "1"));
        AppDriver.server().rows("exch").add(row("method", "getExchRecordList", "uuid", "ex-1", "activity_uuid", "act-1",
                "exchange_idno", "S001", "exchange_name", "王小明", "commodity_name", "鉛筆", "commodity_exchange_point", "10",
                "exchange_schno", "999999", "exchange_stdid", 1130001, "exchange_date", "2026-12-01 10:00:00"));
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        assertEquals(app.describe(), IpointPointMgtActivity.class, app.current().getClass());

        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("共1筆申請待審核 >"));
        app.tap("tv_verify");
        assertEquals(app.describe(), IpointAwdPrizeVerifyActivity.class, app.current().getClass());
        app.tap("linear_approve");
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        assertEquals(exch.toString(), "1", String.valueOf(exch.get(0).get("type")));
    }

    /** 管理者新增學位獎勵：未填名稱時提示且不送出，填齊後存入並列出。 */
    @Test
    public void managerAddsDegreeAndEmptyNameIsRefused() {
        AppDriver.server().rows("ipoint").add(row("method", "getActivity", "uuid", "act-1", "title", "品德點數活動",
                "is_manage", true, "awd_degree", "1"));
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        app.tap("linear_new");
        app.type("edit_memo", "讀書破萬卷");
        app.tap("confirmText");
        assertTrue(app.describe(), app.texts().contains("請輸入獎勵名稱"));
        assertTrue(AppDriver.server().rows("exch").isEmpty());
        app.row("確定");

        app.tap("linear_new");
        app.type("edit_name", "閱讀達人");
        app.type("edit_memo", "讀書破萬卷");
        app.type("edit_point", "100");
        app.tap("confirmText");
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        assertEquals(exch.toString(), 1, exch.size());
        assertEquals("閱讀達人", exch.get(0).get("name"));
        assertEquals("01", exch.get(0).get("type_id"));
        assertTrue(app.describe(), app.texts().contains("閱讀達人"));
    }
}
