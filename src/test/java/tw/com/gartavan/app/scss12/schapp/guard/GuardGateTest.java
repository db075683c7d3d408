package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitor;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardManageActivity;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardManageList;

@RunWith(RobolectricTestRunner.class)
public class GuardGateTest {
    /** The hardware scanner types the card number as keys with a scan code and ends it with Enter. */
    static void scan(AppDriver app, String card) {
        Activity screen = app.current();
        if (screen.getCurrentFocus() != null) screen.getCurrentFocus().clearFocus();
        for (char c : (card + "\n").toCharArray()) {
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 11));
        }
        app.settle();
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
        return row;
    }

    @Test
    public void guardScansACardAndLogsTheEntry() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        AppDriver.server().rows("card").add(row("rfid_key16", "0012345678", "name", "林志工", "position", "vol", "phone", "0912000111"));
        AppDriver.server().rows("extra").add(row("resource", "card", "status", "60", "settings", List.of(Map.of("classify", "04"))));

        app.openModule("門禁訪客");
        app.tap("scanText");
        assertEquals(app.describe(), GuardManageActivity.class, app.current().getClass());
        scan(app, "0012345678");

        assertTrue(app.describe(), app.texts().contains("操作成功"));
        List<Map<String, Object>> passes = AppDriver.server().rows("guard");
        assertEquals(1, passes.size());
        assertEquals("林志工", passes.get(0).get("name"));
        assertEquals("04", passes.get(0).get("classify"));
    }

    @Test
    public void guardBrowsesPeopleByGroup() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        AppDriver.server().rows("manage").add(row("name", "志工", "type", "vol", "count", "1"));
        AppDriver.server().rows("manage").add(row("name", "外聘教師", "type", "req", "count", "0"));
        AppDriver.server().rows("manage").add(row("method", "getManageList", "type", "vol", "teaname", "林志工", "phone", "0912000111"));

        app.openModule("門禁訪客");
        app.tap("scanText");
        assertTrue(app.describe(), app.texts().contains("志工人數"));
        assertTrue(app.describe(), app.texts().contains("外聘教師人數"));

        app.row("志工人數");
        assertEquals(app.describe(), GuardManageList.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("林志工"));
    }

    @Test
    public void anUnknownCardOffersToRegisterAVisitor() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        AppDriver.server().rows("reason").add(row("reason", "01", "reason_name", "洽公"));
        AppDriver.server().rows("extra").add(row("resource", "card", "status", "-1", "msg", "查無此卡，是否登記為訪客？",
                "owner_data", Map.of("rfid_key16", "0055555555")));

        app.openModule("門禁訪客");
        app.tap("scanText");
        scan(app, "0055555555");
        assertTrue(app.describe(), app.texts().contains("提示：查無此卡，是否登記為訪客？"));
        app.row("確定");

        assertEquals(app.describe(), GuardAddVisitor.class, app.current().getClass());
        assertEquals("0055555555", app.current().getIntent().getStringExtra("rfid_key16"));
        assertTrue(app.describe(), app.texts().contains("洽公"));
        assertTrue(AppDriver.server().rows("guard").isEmpty());
    }
}
