package tw.com.gartavan.app.scss12.schapp.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.guard.GuardGateTest.row;
import static tw.com.gartavan.app.scss12.schapp.guard.GuardGateTest.scan;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardManageRecord;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardManageRecordAddCard;

/** A phone's height: the person's header, the date range and the tab strip leave the list room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class GuardRecordTest {
    private static AppDriver openVolunteer() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        AppDriver.server().rows("manage").add(row("name", "志工", "type", "vol", "count", "1"));
        AppDriver.server().rows("manage").add(row("method", "getManageList", "type", "vol", "teaname", "林志工", "idno", "A123456789",
                "phone", "0912000111", "solbasid", 7, "limit_sdate", "20261201", "limit_edate", "20261231"));
        AppDriver.server().rows("card").add(row("method", "getCardList", "id", 3, "idno", "A123456789", "status", "60",
                "rfid_key16", "0012345678", "rfid_keyout", "CARD-A"));
        AppDriver.server().rows("guard").add(row("method", "searchGuardList", "key", "A123456789", "name", "林志工",
                "come_time", "20261214080000", "leave_time", "20261214120000"));
        app.openModule("門禁訪客");
        app.tap("scanText");
        app.row("志工人數");
        app.row("林志工");
        assertEquals(app.describe(), GuardManageRecord.class, app.current().getClass());
        return app;
    }

    @Test
    public void guardSeesAPersonsCardsAndGateRecords() {
        AppDriver app = openVolunteer();
        assertTrue(app.describe(), app.texts().contains("CARD-A"));
        assertTrue(app.describe(), app.texts().contains("可使用"));
        app.row("出入紀錄");
        assertTrue(app.describe(), app.texts().contains("08:00 入校"));
        assertTrue(app.describe(), app.texts().contains("12:00 離校"));
    }

    @Test
    public void guardBindsAnotherCard() {
        AppDriver app = openVolunteer();
        app.tap("addText");
        assertEquals(app.describe(), GuardManageRecordAddCard.class, app.current().getClass());
        scan(app, "0099887766");
        app.type("cardEdit", "CARD-B").tap("confirmText");

        assertEquals(app.describe(), GuardManageRecord.class, app.current().getClass());
        Map<String, Object> bound = AppDriver.server().rows("manage").stream()
                .filter(r -> "CARD-B".equals(r.get("rfid_keyout"))).findFirst().orElseThrow(AssertionError::new);
        assertEquals("0099887766", bound.get("rfid_key16"));
        assertEquals("7", String.valueOf(bound.get("solbasid")));
    }

    @Test
    public void bindingWithoutACardReadIsRefused() {
        AppDriver app = openVolunteer();
        app.tap("addText");
        app.type("cardEdit", "CARD-B").tap("confirmText");
        assertTrue(app.describe(), app.texts().contains("請感應卡片或掃描卡片 QR Code"));
        assertEquals(2, AppDriver.server().rows("manage").size());
    }
}
