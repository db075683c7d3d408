/*
 * Exercises the guard gate module. A card scan logs an entry, and a holder with a logged parcel is
 * offered it on the next scan. People are counted and listed by group, and an unknown card leads
 * to the visitor form without writing a row. Scans are simulated by scan(), which feeds the card
 * number as key events to the current activity. Results are checked both on screen through
 * AppDriver.texts() and in the rows AppDriver.server() holds; countOf reads a group row's count
 * from the visible list.
 */
package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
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
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class GuardGateTest {
    /** The hardware scanner types the card number as keys with a scan code and ends it with Enter. */
    static void scan(AppDriver app, String card) {
        Activity screen = app.current();
        // Focus is cleared first so no focused input field takes the digits instead of the
        // screen's own key handling.
        if (screen.getCurrentFocus() != null) screen.getCurrentFocus().clearFocus();
        for (char c : (card + "\n").toCharArray()) {
            // Digits map onto consecutive key codes, e.g. '7' gives KEYCODE_0 + 7, which is
            // KEYCODE_7, and the trailing newline becomes Enter. The card is therefore expected to
            // be all digits.
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 11));
        }
        app.settle();
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> row = new LinkedHashMap<>();
        // Even indexes are keys and odd ones their values, kept in insertion order. A repeated key
        // keeps its last value, and an odd-length argument list throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
        return row;
    }

    @Test
    public void guardScansACardAndLogsTheEntry() {
        // the seed: the volunteer 林志工 holds card 0012345678
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("門禁訪客");
        app.tap("scanText");
        assertEquals(app.describe(), GuardManageActivity.class, app.current().getClass());
        scan(app, "0012345678");

        app.until(() -> app.texts().contains("入校成功"));
        assertTrue(app.describe(), app.texts().contains("入校成功"));
        assertTrue(app.describe(), app.texts().contains("林志工"));
        assertTrue(app.describe(), app.texts().contains("志工"));
        List<Map<String, Object>> passes = AppDriver.server().rows("guard");
        // the seed's pass and reservation, then the new pass
        assertEquals(3, passes.size());
        // The newest row carries the holder's name and classify "03", the value this scan is
        // expected to log.
        assertEquals("林志工", passes.get(2).get("name"));
        assertEquals("03", passes.get(2).get("classify"));
    }

    /**
     * 海濱國中's outside teacher 吳外聘 scans his card with a parcel logged for him: the card's pass tile (its picture
     * with its word) lets him in, and at his next scan the parcel's tile offers the parcel by its type and storage.
     */
    @Test
    public void aHolderWithAParcelWaitingTakesIt() throws Exception {
        // Called for its effect before the driver launches; the returned server is not used here.
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        // Logs a parcel for the outside teacher first, chaining the form's choices: type, storage
        // and department here, person and confirm on the next line.
        app.openModule("門禁訪客").tap("packageText").row("宅配包裹").row("冷藏").tap("deptRelative").row("教務處");
        app.tap("personRelative").row("外聘教師 吳外聘").tap("confirmLinear").row("確定");
        // the day's list says whose parcel it is
        app.until(() -> app.texts().contains("吳外聘 包裹"));
        assertTrue(app.describe(), app.texts().contains("吳外聘 包裹"));
        app.tap("scanText");
        scan(app, "0014609001");
        assertTrue(app.describe(), app.texts().contains("吳外聘"));
        // The pass tile is found by its drawable resource, not by text.
        app.tapIcon(R.drawable.icon_guard_pass);
        app.until(() -> app.texts().contains("入校成功"));
        assertTrue(app.describe(), app.texts().contains("入校成功"));
        // Waits out the 10 s in which the card dialog ignores a repeated card, so the second scan
        // of the same card is handled.
        app.waitMillis(10000);
        scan(app, "0014609001");
        // the parcel's tile (its icon and count) beside the pass's
        app.row("1");
        assertTrue(app.describe(), app.texts().containsAll(List.of("共1件包裹未領取", "宅配包裹(冷藏)")));
        app.tap("allCheckBox").tap("confirmText");
        // reduce keeps the last row with classify "07", the parcel just logged; get() throws
        // NoSuchElementException if there is none.
        Map<String, Object> parcel = AppDriver.server().rows("guard").stream().filter(r -> "07".equals(r.get("classify"))).reduce((x, y) -> y).get();
        // Waits until the picked-up parcel row has a leave_time, then checks who received it.
        app.until(() -> parcel.get("leave_time") != null);
        assertEquals(parcel.toString(), "吳外聘", parcel.get("receiver"));
        assertEquals(app.describe(), GuardManageActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("吳外聘"));
    }

    @Test
    public void guardBrowsesPeopleByGroup() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("門禁訪客");
        app.tap("scanText");
        assertTrue(app.describe(), app.texts().contains("志工人數"));
        assertEquals(app.describe(), "1", countOf(app, "志工人數"));
        assertEquals(app.describe(), "0", countOf(app, "常客人數"));

        app.row("志工人數");
        assertEquals(app.describe(), GuardManageList.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("林志工"));
    }

    @Test
    public void anUnknownCardOffersToRegisterAVisitor() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("門禁訪客");
        app.tap("scanText");
        scan(app, "0055555555");
        assertTrue(app.describe(), app.texts().contains("提示：查無此卡，是否登記為訪客？"));
        app.row("確定");

        assertEquals(app.describe(), GuardAddVisitor.class, app.current().getClass());
        // The scanned number travels to the visitor form in its intent, under the extra
        // rfid_key16.
        assertEquals("0055555555", app.current().getIntent().getStringExtra("rfid_key16"));
        assertTrue(app.describe(), app.texts().contains("洽公"));
        // the seed's two rows (a pass and a reservation): nothing was written
        assertEquals(2, AppDriver.server().rows("guard").size());
    }

    /** At 綠水國小 青山國小's volunteer card is unknown, and the visitor form offers 綠水國小's own reasons. */
    @Test
    public void anotherSchoolsGateKnowsOnlyItsOwnCardsAndReasons() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        // A notice dialog may come up after signing in at this school; it is dismissed only when
        // shown.
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("門禁訪客");
        app.tap("scanText");
        scan(app, "0012345678");
        assertTrue(app.describe(), app.texts().contains("提示：查無此卡，是否登記為訪客？"));
        app.row("確定");
        assertEquals(app.describe(), GuardAddVisitor.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(List.of("洽公", "家長會")));
        assertFalse(app.describe(), app.texts().contains("送貨"));
        assertEquals(2, AppDriver.server().rows("guard").size());
    }

    /** The count shown in the group row that shows this title. */
    static String countOf(AppDriver app, String title) {
        // Only the list's attached children are searched, so the group row must be on screen;
        // otherwise IllegalStateException names the screen.
        RecyclerView list = app.current().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            // The count is the next shown text after the title in pre-order, e.g. texts [志工人數, 1]
            // give 1. A title with no text after it throws IndexOutOfBoundsException.
            if (texts.contains(title)) return texts.get(texts.indexOf(title) + 1);
        }
        throw new IllegalStateException("no " + title + " on " + app.describe());
    }

    private static void collect(View v, List<String> out) {
        // Only shown TextViews are collected, in pre-order, so hidden labels don't shift the index
        // countOf reads.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
