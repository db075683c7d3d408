/*
 * Drives the classroom lamp screen as the seeded teacher. lamps() signs in, opens 教室電力 and taps
 * the lamp entry; each test then finds a lamp's card by its shown device id through card() and
 * reads its power icon through shadowOfPower(). The tests switch one lamp, switch all lamps on and
 * off, choose a classroom, and check that all-on is refused when no lamp is online. Server rows
 * are changed before lamps() is called, so the screen loads the changed state.
 */
package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.EmsAppLampMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class LampTest {

    /**
     * Asserts that the lamp activity is current, so a test fails here rather than later if the
     * entry opens another screen.
     */
    private static AppDriver lamps() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("教室電力");
        app.waitMillis(600);
        app.tap("lampLayout");
        assertEquals(EmsAppLampMainActivity.class, app.current().getClass());
        return app;
    }

    /** The classroom's lamps are listed (a room named "hidden" is left out) and one is switched on. */
    @Test
    public void teacherTurnsOnALamp() {
        AppDriver app = lamps();
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("前排燈"));
        assertTrue(texts, texts.contains("斷線"));
        assertFalse(texts, texts.contains("儲藏室燈"));
        for (String control : new String[] {"預設教室", "全部開啟", "全部關閉", "重新整理"}) assertTrue(texts, texts.contains(control));

        // The card is found by device id rather than by position, so row order does not matter;
        // lamp-01 starts with the off icon.
        View row = card(app, "lamp-01");
        assertEquals(R.drawable.icon_ems_power_off, shadowOfPower(row));
        app.waitMillis(600);
        row.findViewById(R.id.img_power).performClick();
        app.settle();

        // The card is looked up again after settle() instead of reusing the earlier row view.
        assertEquals(R.drawable.icon_dms_power, shadowOfPower(card(app, "lamp-01")));
        assertFalse(app.describe(), app.texts().contains("指令送出失敗"));

        // the command is kept: opened again, the lamp is still on
        app.back();
        app.tap("lampLayout");
        app.waitMillis(600);
        assertEquals(R.drawable.icon_dms_power, shadowOfPower(card(app, "lamp-01")));
    }

    /** The classroom chooser offers the structure's rooms (not the hidden one); the chosen room's name and lamps show. */
    @Test
    public void teacherChoosesAClassroom() {
        AppDriver app = lamps();
        app.waitMillis(600);
        app.tap("layout_classroom");
        assertTrue(app.describe(), app.texts().contains("選擇教室"));
        assertFalse(app.describe(), app.texts().contains("hidden"));
        app.row("一年甲班");

        assertEquals("一年甲班", ((android.widget.TextView) app.current().findViewById(R.id.tv_classroom)).getText().toString());
        assertTrue(app.describe(), app.texts().contains("前排燈"));
    }

    /** All on (after asking) switches the online lamps on; all off switches them off again. */
    @Test
    public void allOnThenAllOff() {
        AppDriver app = lamps();
        app.waitMillis(600);
        app.row("全部開啟");
        app.row("確定");
        // Only lamp-01's icon is asserted after each confirmation, for both the on and the off
        // state.
        assertEquals(R.drawable.icon_dms_power, shadowOfPower(card(app, "lamp-01")));

        app.waitMillis(600);
        app.row("全部關閉");
        app.row("確定");
        assertEquals(R.drawable.icon_ems_power_off, shadowOfPower(card(app, "lamp-01")));
    }

    /** All-on asks first; with every lamp offline there is nothing to switch and the screen says so. */
    @Test
    @SuppressWarnings("unchecked")
    public void allOnWithNoLampOnlineIsRefused() {
        // Marks every device row on the shared server offline before lamps() opens the screen, so
        // the list it loads has no online lamp.
        for (Map<String, Object> lamp : AppDriver.server().rows("ferqo/device")) lamp.put("is_online", false);
        AppDriver app = lamps();

        app.waitMillis(600);
        app.tap("layout_all_on");
        assertTrue(app.describe(), app.texts().contains("確定要全部開啟？"));
        app.row("確定");

        assertTrue(app.describe(), app.texts().contains("沒有可控制的在線裝置"));
    }

    /**
     * Only the RecyclerView's attached children are searched, so a card outside the laid-out rows
     * is not found and the exception carries the screen's description.
     */
    private static View card(AppDriver app, String deviceId) {
        RecyclerView list = app.current().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (deviceId.equals(((android.widget.TextView) c.findViewById(R.id.tv_device_id)).getText().toString())) return c;
        }
        throw new IllegalStateException("no lamp " + deviceId + " on " + app.describe());
    }

    /**
     * Returns the resource id that the power icon's drawable was created from, so tests can
     * compare it with icon_dms_power (on) and icon_ems_power_off (off).
     */
    private static int shadowOfPower(View row) {
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) row.findViewById(R.id.img_power)).getDrawable()).getCreatedFromResId();
    }
}
