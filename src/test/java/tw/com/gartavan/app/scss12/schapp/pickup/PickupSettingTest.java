/*
 * Robolectric tests of the admin's 接送管理 settings, each signing in as an admin and going through
 * the settings button to one setting item. The place tests then fill the add-place dialog and
 * check both the server's "pickup/place" rows and the refreshed screen. The bus tests open the bus
 * roster, where a class header unfolds its riders and the departure time dialog stores "1700",
 * shown as "乘車時間 17:00".
 */
package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupSettingPlace;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Jobs 5 and 7 of the pickup part: an admin's settings of 接送管理 (places, school-bus departure time). */
@RunWith(RobolectricTestRunner.class)
public class PickupSettingTest {

    /**
     * Takes the id name of the settings item to tap; the 600 ms waits let the module and then the
     * settings screen load before the next tap finds its view.
     */
    private static AppDriver openSetting(String item) {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("接送管理");
        app.waitMillis(600);
        app.tap("pickupSettingsBtn");
        app.waitMillis(600);
        app.tap(item);
        return app;
    }

    private static AppDriver openPlaces() {
        AppDriver app = openSetting("placeLayout");
        // Checks the screen before tapping add, so a wrong item fails here and not at a later
        // missing view.
        assertEquals(PickupSettingPlace.class, app.current().getClass());
        app.waitMillis(600);
        app.tap("pickupAddPlaceBtn");
        return app;
    }

    /**
     * True as soon as any stored place row has exactly this name; false when no row matches or
     * there are no rows.
     */
    private static boolean stored(String name) {
        for (Map<String, Object> r : AppDriver.server().rows("pickup/place")) {
            if (name.equals(r.get("name"))) return true;
        }
        return false;
    }

    @Test
    public void adminAddsAPickupPlace() {
        AppDriver app = openPlaces();
        // the dialog tells what each field is for, and its buttons say what they do
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("取消", "確定")));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("地點代號（如：A）", ((android.widget.EditText) dialog.findViewById(R.id.subnameEdit)).getHint().toString());
        assertEquals("地點名稱（如：正門）", ((android.widget.EditText) dialog.findViewById(R.id.nameEdit)).getHint().toString());
        app.type("nameEdit", "側門");
        app.type("subnameEdit", "B");
        app.tap("confirmText");
        assertTrue(AppDriver.server().rows("pickup/place").toString(), stored("側門"));
        // The stored row is checked right after confirm, while the list on screen needs this wait
        // before it shows the new place.
        app.waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("側門"));
    }

    @Test
    public void aPlaceWithoutSubnameIsNotSent() {
        AppDriver app = openPlaces();
        app.type("nameEdit", "側門");
        app.tap("confirmText");
        // With only the name typed and the code field left empty, no row named 側門 may reach the
        // server.
        assertTrue(!stored("側門"));
    }

    /** A class of the bus roster unfolds when its header is tapped: its children show, 張小寶 (who rides) among them. */
    @Test
    public void adminUnfoldsAClassOfTheBusRoster() {
        AppDriver app = openSetting("schBusLayout");
        app.waitMillis(600);
        // Folded, the header shows only the class's rider count ("1人"), and tapping that row
        // unfolds it to list 張小寶.
        assertFalse(app.describe(), app.texts().contains("張小寶"));
        app.row("1人");
        assertTrue(app.describe(), app.texts().contains("張小寶"));
    }

    @Test
    public void adminSetsTheSchoolBusDepartureTime() {
        AppDriver app = openSetting("schBusLayout");
        app.waitMillis(600);
        app.tap("timeLayout");
        // button1 is the dialog's positive button, so the picker's preset time is accepted
        // unchanged.
        app.tap("button1");
        boolean saved = false;
        // Any row with out_time "1700" counts, because saved is ORed over every row; the time is
        // stored as HHmm with no colon.
        for (Map<String, Object> r : AppDriver.server().rows("pickup/schbus_time")) {
            saved |= "1700".equals(r.get("out_time"));
        }
        assertTrue(AppDriver.server().rows("pickup/schbus_time").toString(), saved);
        assertTrue(app.describe(), app.texts().contains("乘車時間 17:00"));
    }
}
