package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SchoolInfoTest {

    /** Job 1: an admin opens 人事資料 and sees the school's basic data, each value with its label. */
    @Test
    public void viewSchoolBasicData() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        assertEquals(HumanResourceMainActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("05-5550000"));
        assertTrue(app.texts().contains("李美玲"));
        labelled(app);
    }

    /** Each value shows under its label (傳真, 電話). */
    private static void labelled(AppDriver app) {
        List<String> t = app.texts();
        assertEquals(app.describe(), "傳真", t.get(t.indexOf("05-5550001") - 1));
        assertEquals(app.describe(), "電話", t.get(t.indexOf("05-5550000") - 1));
    }

    /** Job 2: the admin edits the phone numbers and the address (the edit boxes labelled too); the stand-in stores them and the screen reloads them, each value once (the edit boxes hidden); 學校查詢 shows the same record. */
    @Test
    public void editSchoolBasicData() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("人事資料");
        app.tap("img_edit");
        labelled(app);
        app.type("et_tel", "05-5559999");
        app.type("et_boss_phone", "0912999888");
        app.type("et_address", "青山縣青山市中山路9號");
        app.tap("btn_confirm");
        assertTrue(app.texts().toString(), app.texts().contains("編輯成功"));
        assertEquals("05-5559999", AppDriver.server().rows("schbasicdata").get(0).get("schphone"));
        assertEquals("青山縣青山市中山路9號", AppDriver.server().rows("schbasicdata").get(0).get("schaddress"));
        // the principal's mobile is his staff row's
        assertEquals("0912999888", AppDriver.server().rows("staff").get(1).get("phone"));
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("05-5559999"));
        assertEquals(app.describe(), 1, Collections.frequency(app.texts(), "李美玲"));
        assertEquals(app.describe(), 1, Collections.frequency(app.texts(), "青山縣青山市中山路9號"));
        app.back().row("學校查詢");
        app.type("keywordEdit", "青山").tap("searchBtn");
        app.row("青山縣立青山國民小學");
        assertTrue(app.describe(), app.seen("青山縣青山市中山路9號") && app.seen("05-5559999"));
    }
}
