package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointClassListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointClsTeaChooseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** 競標清單與結標；協助兌換者代學生兌換獎品（以學生的有效點數判斷）。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class IpointExchangeTest {

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** 管理者點競標品看出價清單，並結標。 */
    @Test
    public void managerSeesTheBidsAndEndsTheBidding() {
        AppDriver.server().rows("ipoint").add(row("method", "getActivity", "uuid", "act-1", "title", "品德點數活動",
                "is_manage", true, "awd_bid", "1"));
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        exch.add(row("method", "getBidList", "uuid", "cm-1", "activity_uuid", "act-1", "commodity_uuid", "cm-1",
                "name", "腳踏車", "exchange_point", "50", "supply_quantity", "1", "edate", "202712312359",
                "bid_times", 2, "highest_bid_point", 80, "status", "0"));
        exch.add(row("method", "getBidRecordList", "activity_uuid", "act-1", "commodity_uuid", "cm-1",
                "exchange_name", "王小明", "exchange_date", "20261201100000", "bid_point", 80, "status", "1"));
        exch.add(row("method", "getBidRecordList", "activity_uuid", "act-1", "commodity_uuid", "cm-1",
                "exchange_name", "林小華", "exchange_date", "20261130090000", "bid_point", 60, "status", "0"));
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        app.row("腳踏車");
        assertTrue(app.describe(), app.texts().contains("王小明"));
        assertTrue(app.describe(), app.texts().contains("80點"));
        assertTrue(app.describe(), app.texts().contains("林小華"));
        app.tap("cardview_end_bid");
        assertEquals("結標完成", ShadowToast.getTextOfLatestToast());
        // The end matched the item's stored rows: nothing new was stored.
        assertEquals(exch.toString(), 3, exch.size());
    }

    /** 協助兌換者選班級、學生，以學生的有效點數（100-30-20=50）兌換10點的獎品，存為該學生的兌換。 */
    @Test
    public void helperExchangesAPrizeForAStudent() {
        AppDriver.server().rows("ipoint").add(row("method", "getActivity", "uuid", "act-1", "title", "品德點數活動",
                "is_apply_helper", true, "awd_prize", "1"));
        AppDriver.server().rows("exch").add(row("method", "getPrizeList", "uuid", "cm-2", "name", "鉛筆",
                "exchange_point", "10", "supply_quantity", "5", "rest_quantity", "5", "edate", "202712312359"));
        AppDriver.server().rows("extra").add(row("resource", "record", "method", "getRecord",
                "sum", 100, "sum_used", 30, "bid_used", 20));
        // A staff member whose account opens every school-year type, so the school's classes are listed.
        AppDriver app = AppDriver.signedIn(new String[] {"nurse01", "nurse123"});
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換管理");
        assertEquals(app.describe(), IpointClassListActivity.class, app.current().getClass());
        app.row("一年甲班");
        assertEquals(app.describe(), IpointClsTeaChooseActivity.class, app.current().getClass());
        app.tap("img_icon");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        app.tap("card_edit");
        // 50 valid points cover the 10 the prize needs.
        assertTrue(app.describe(), app.texts().contains("確定申請兌換鉛筆嗎？"));
        app.row("確定");
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        Map<String, Object> made = exch.get(exch.size() - 1);
        assertEquals(exch.toString(), "cm-2", made.get("commodity_uuid"));
        assertEquals(exch.toString(), "1130001", made.get("exchange_idno"));
        assertEquals(exch.toString(), "王小明", made.get("exchange_name"));
    }

    /** 參與者從選單進入兌換獎勵，以自己的有效點數（50）判斷：10點的可申請兌換，60點的被拒且不送出。 */
    @Test
    public void permitsOwnValidPointsDecideAnExchange() {
        AppDriver.server().rows("ipoint").add(row("method", "getActivity", "uuid", "act-1", "title", "品德點數活動",
                "is_permit", true, "awd_prize", "1"));
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        exch.add(row("method", "getPrizeList", "uuid", "cm-2", "name", "鉛筆",
                "exchange_point", "10", "supply_quantity", "5", "rest_quantity", "5", "edate", "202712312359"));
        exch.add(row("method", "getPrizeList", "uuid", "cm-3", "name", "書包",
                "exchange_point", "60", "supply_quantity", "5", "rest_quantity", "5", "edate", "202712312359"));
        AppDriver.server().rows("extra").add(row("resource", "record", "method", "getRecord",
                "sum", 100, "sum_used", 30, "bid_used", 20));
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        app.row("兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        exchangeButtonOf(app, "書包").performClick();
        app.settle();
        assertEquals("您的剩餘點數不足，或者書包剩餘數量為0", ShadowToast.getTextOfLatestToast());
        exchangeButtonOf(app, "鉛筆").performClick();
        app.settle();
        assertTrue(app.describe(), app.texts().contains("確定申請兌換鉛筆嗎？"));
        assertEquals(exch.toString(), 2, exch.size());
    }

    /** The exchange button of the prize row showing this name. */
    private static View exchangeButtonOf(AppDriver app, String name) {
        RecyclerView list = app.current().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) return item.findViewById(R.id.card_edit);
        }
        throw new IllegalStateException("no prize " + name + " on " + app.describe());
    }
}
