/*
 * Checks a volunteer's record screen, reached from the volunteer group, on a phone-sized screen.
 * The screen lists the person's cards and gate records, and binds a further card only after one is
 * scanned. The stored card row holds both the scanned and the typed number. openVolunteer is the
 * shared path to GuardManageRecord.
 */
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
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GuardRecordTest {
    private static AppDriver openVolunteer() {
        // the seed: the volunteer 林志工 with card CARD-A and yesterday's entry 08:00-12:00
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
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
        // The records sit on a second tab; their entry and exit times come from the seeded entry.
        app.row("出入紀錄");
        assertTrue(app.describe(), app.texts().contains("08:00 入校"));
        assertTrue(app.describe(), app.texts().contains("12:00 離校"));
    }

    @Test
    public void guardBindsAnotherCard() {
        AppDriver app = openVolunteer();
        app.tap("addText");
        assertEquals(app.describe(), GuardManageRecordAddCard.class, app.current().getClass());
        // The card read comes before the typed name; the name alone is refused, as the last test
        // shows.
        scan(app, "0099887766");
        app.type("cardEdit", "CARD-B").tap("confirmText");

        assertEquals(app.describe(), GuardManageRecord.class, app.current().getClass());
        // the new card is listed below the first (the user scrolls the card list)
        androidx.recyclerview.widget.RecyclerView cards = app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView);
        while (!app.texts().contains("CARD-B") && cards.canScrollVertically(1)) {
            // Math.max keeps each step at least 1 px; e.g. a height of 1 gives 1 / 2 = 0, which
            // would never move the list. The loop ends when the card shows or the list is at its
            // bottom.
            cards.scrollBy(0, Math.max(1, cards.getHeight() / 2));
            app.settle();
        }
        assertTrue(app.describe(), app.texts().contains("CARD-B"));
        Map<String, Object> bound = AppDriver.server().rows("card").stream()
                .filter(r -> "CARD-B".equals(r.get("rfid_keyout"))).findFirst().orElseThrow(AssertionError::new);
        assertEquals("0099887766", bound.get("rfid_key16"));
        // String.valueOf compares the value as text whether the server row holds it as a number or
        // a string.
        assertEquals("7", String.valueOf(bound.get("solbasid")));
    }

    @Test
    public void bindingWithoutACardReadIsRefused() {
        AppDriver app = openVolunteer();
        app.tap("addText");
        app.type("cardEdit", "CARD-B").tap("confirmText");
        assertTrue(app.describe(), app.texts().contains("請感應卡片或掃描卡片 QR Code"));
        // No card row with the typed name exists, so nothing was bound after the refusal.
        assertTrue(AppDriver.server().rows("card").toString(), AppDriver.server().rows("card").stream().noneMatch(r -> "CARD-B".equals(r.get("rfid_keyout"))));
    }
}
