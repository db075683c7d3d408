package tw.com.gartavan.app.scss12.schapp.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.main.SchoolSecurityMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings.SchoolSecuritySettingActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Job 12 of the pickup part: a kindergarten manager changes the security settings of 接送安全. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSecuritySettingTest {
    private static final String[] KG_ADMIN = {"kgadmin01", "kgadmin123"};

    /** The seed's settings name the kindergarten director (1004) as their manager, who changes the open days and the QR's lifetime. */
    @Test
    public void managerSavesTheOpenDays() {
        AppDriver app = AppDriver.signedIn(KG_ADMIN);
        Map<String, Object> settings = AppDriver.server().rows("pickup_v2/pickup_settings").get(0);
        app.openModule("接送安全");
        app.waitMillis(600);
        app.row("設定");
        assertEquals(app.describe(), SchoolSecuritySettingActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(List.of("開放星期", "0,1,2,3,4,5,6", "接送 QR Code 有效分鐘數", "5")));
        app.type("weekEdit", "1,2,3").type("qrcodeTimeEdit", "10");
        app.waitMillis(600);
        app.tap("saveBtn");

        assertEquals(app.describe(), SchoolSecurityMainActivity.class, app.current().getClass());
        // the school's own row takes both; reopened, the settings show them
        assertEquals(AppDriver.server().rows("pickup_v2/pickup_settings").toString(), List.of("1,2,3", "10"), List.of(settings.get("week"), settings.get("qrcode_access_time")));
        assertEquals(1, AppDriver.server().rows("pickup_v2/pickup_settings").size());
        app.back().openModule("接送安全").waitMillis(600).row("設定");
        assertTrue(app.describe(), app.texts().containsAll(List.of("1,2,3", "10")));
    }

    /** An emptied 入園開始時間 is refused with a message: nothing stored changes and 接送安全 opens again. */
    @Test
    public void anEmptyTimeIsRefused() {
        AppDriver app = AppDriver.signedIn(KG_ADMIN);
        String stored = AppDriver.server().rows("pickup_v2/pickup_settings").toString();
        app.openModule("接送安全").waitMillis(600).row("設定");
        app.type("inStimeEdit", "").tap("saveBtn");

        assertEquals("請輸入入園開始時間", ShadowToast.getTextOfLatestToast());
        assertEquals(app.describe(), SchoolSecuritySettingActivity.class, app.current().getClass());
        assertEquals(stored, AppDriver.server().rows("pickup_v2/pickup_settings").toString());
        app.back().back().openModule("接送安全").waitMillis(600);
        assertEquals(app.describe(), SchoolSecurityMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("設定"));
    }

    /** 7:30 typed on the keyboard into 入園開始時間 keeps its digits only, 730, refused as no HHmm; 0730 is stored and 接送安全 opens again. */
    @Test
    public void aTimeTakesDigitsOnly() {
        AppDriver app = AppDriver.signedIn(KG_ADMIN);
        String stored = AppDriver.server().rows("pickup_v2/pickup_settings").toString();
        app.openModule("接送安全").waitMillis(600).row("設定").type("inStimeEdit", "");
        EditText field = app.current().findViewById(R.id.inStimeEdit);
        field.onCreateInputConnection(new EditorInfo()).commitText("7:30", 1);
        app.tap("saveBtn");

        assertEquals("730", field.getText().toString());
        assertEquals("請輸入入園開始時間（HHmm）", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, AppDriver.server().rows("pickup_v2/pickup_settings").toString());
        app.type("inStimeEdit", "0730").tap("saveBtn");
        assertEquals("0730", ((Map<?, ?>) AppDriver.server().rows("pickup_v2/pickup_settings").get(0).get("in_time")).get("stime"));
        app.back().openModule("接送安全").waitMillis(600).row("設定");
        assertTrue(app.describe(), app.texts().contains("0730"));
    }

    @Test
    public void otherStaffGetNoSettings() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("接送安全");
        app.waitMillis(600);
        assertFalse(app.describe(), app.texts().contains("設定"));
    }

    /** 綠水國小 has no kindergarten and no settings of its own: its tutor gets the notice, not 青山國小's settings. */
    @Test
    public void anotherSchoolsTutorGetsTheKindergartenNotice() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch();
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "teacher02", "teacher123", null);
        if (app.texts().contains("停電通知")) app.tap("confirmBtn");
        app.openModule("接送安全");
        assertTrue(app.describe(), app.texts().toString().contains("本功能為幼兒園專屬功能"));
        assertFalse(app.describe(), app.texts().contains("設定"));
    }
}
