package tw.com.gartavan.app.scss12.schapp.ipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** 家長落在點數紀錄畫面，由其選單進入兌換獎勵與我的點數。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class IpointParentMenuTest {

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** 有效點數 100-30-20=50 足夠兌換10點的鉛筆，兌換存為家長帳號的申請。 */
    @Test
    public void parentExchangesAPrizeFromTheMenu() {
        AppDriver.server().rows("ipoint").add(row("method", "getActivity", "uuid", "act-1", "title", "品德點數活動",
                "is_permit", true, "awd_prize", "1"));
        AppDriver.server().rows("exch").add(row("method", "getPrizeList", "uuid", "cm-2", "name", "鉛筆",
                "exchange_point", "10", "supply_quantity", "5", "rest_quantity", "5", "edate", "202712312359"));
        AppDriver.server().rows("extra").add(row("resource", "record", "method", "getRecord",
                "sum", 100, "sum_used", 30, "bid_used", 20, "hold_sum", 50, "already_give_sum", "0",
                "give_count_idno", new ArrayList<>()));
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());
        app.tap("menuBtn");
        menuRow(app, "兌換獎勵");
        assertEquals(app.describe(), IpointAwdActivity.class, app.current().getClass());

        app.tap("card_edit");
        assertTrue(app.describe(), app.texts().contains("確定申請兌換鉛筆嗎？"));
        app.row("確定");
        List<Map<String, Object>> exch = AppDriver.server().rows("exch");
        Map<String, Object> made = exch.get(exch.size() - 1);
        assertEquals(exch.toString(), 2, exch.size());
        assertEquals(exch.toString(), "cm-2", made.get("commodity_uuid"));
        assertEquals(exch.toString(), "par", made.get("exchange_role"));
    }

    /** 選單的我的點數對家長是自己的點數紀錄（不是教師的點數管理），只列出家長帳號的紀錄。 */
    @Test
    public void parentsMyPointsAreTheirOwnRecords() {
        AppDriver.server().rows("ipoint").add(row("method", "getActivity", "uuid", "act-1", "title", "品德點數活動",
                "is_permit", true));
        List<Map<String, Object>> record = AppDriver.server().rows("record");
        record.add(row("method", "getRecord", "uuid", "r-1", "permit_idno", "TEST-P001", "reason", "幫忙打掃",
                "point", "5", "status", "1"));
        record.add(row("method", "getRecord", "uuid", "r-2", "permit_idno", "TEST-P002", "reason", "撿垃圾",
                "point", "3", "status", "1"));
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("榮譽點數");
        app.row("品德點數活動");
        app.tap("menuBtn");
        menuRow(app, "我的點數");
        assertEquals(app.describe(), IpointRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("幫忙打掃"));
        assertFalse(app.describe(), app.texts().contains("撿垃圾"));
    }

    /** Taps the row of the ipoint menu (menulist) showing this text. */
    private static void menuRow(AppDriver app, String title) {
        RecyclerView menu = app.current().findViewById(R.id.menulist).findViewById(R.id.recyclerView);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (title.contentEquals(((TextView) item.findViewById(R.id.titleText)).getText())) {
                item.performClick();
                app.settle();
                return;
            }
        }
        throw new IllegalStateException("no menu row " + title + " on " + app.describe());
    }
}
