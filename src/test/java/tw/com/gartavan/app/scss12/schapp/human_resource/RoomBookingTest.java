package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.Classmgt_reservation;

@RunWith(RobolectricTestRunner.class)
public class RoomBookingTest {

    /** Job 20: this week's bookings of the school's rooms (not those of later weeks); the admin may book. */
    @Test
    public void theWeeksBookingsAndTheRightToBook() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("專科教室");
        assertTrue(app.describe(), app.texts().contains("自然實驗課"));
        assertFalse(app.describe(), app.texts().contains("月考後音樂欣賞"));
        app.row("我要預約");
        assertEquals(app.describe(), Classmgt_reservation.class, app.current().getClass());
    }

    /** Another school's teacher (海濱國小) sees his school's data and none of 青山國小's bookings. */
    @Test
    public void anotherSchoolSeesItsOwn() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("人事資料");
        assertTrue(app.describe(), app.texts().contains("014608 青山縣立海濱國民小學"));
        app.row("班級管理");
        assertTrue(app.describe(), app.texts().containsAll(List.of("101 一年甲班", "林志豪")));
        app.back().openModule("專科教室");
        assertFalse(app.describe(), app.texts().contains("自然實驗課"));
    }

    /** The manager approves a pending booking: it leaves 預約審核 and its owner's 我的預約 shows it 已核准. */
    @Test
    public void aPendingBookingIsApproved() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("專科教室").row("預約審核").row("音樂教室 李美玲").row("核准");
        assertFalse(app.describe(), app.texts().contains("音樂教室 李美玲"));
        app.back().openModule("專科教室").row("我的預約");
        assertTrue(app.describe(), app.texts().contains("13:00-15:00 已核准"));
    }

    /** Job 20: a booking that overlaps the room's is refused; a free span is booked and listed as the others are (HH:mm, 申請中). */
    @Test
    public void aRoomIsBookedForAFreeSpan() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("專科教室");
        app.row("我要預約");
        app.type("stimeEdit", "1100").type("etimeEdit", "1300").type("titleEdit", "讀書會").tap("submitBtn");
        assertEquals("此時段已有預約", ShadowToast.getTextOfLatestToast());
        app.type("stimeEdit", "0800").type("etimeEdit", "0900").tap("submitBtn");
        assertEquals("預約成功", ShadowToast.getTextOfLatestToast());
        List<String> texts = app.texts();
        int at = texts.indexOf("讀書會");
        assertTrue(texts.toString(), at > 0);
        assertEquals(texts.toString(), List.of("08:00", "09:00", "自然教室", "李美玲"), texts.subList(texts.indexOf("08:00"), texts.indexOf("08:00") + 4));
        assertTrue(texts.toString(), texts.subList(at, texts.size()).contains("申請中"));
    }

    /** 海濱國中's principal books his school's own room: listed 申請中 with the room's manager and stored with his school. */
    @Test
    public void anotherSchoolBooksItsOwnRoom() throws Exception {
        AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "admin04", "admin123", null);
        app.openModule("專科教室").row("我要預約");
        app.type("stimeEdit", "0800").type("etimeEdit", "0900").type("titleEdit", "讀書會").tap("submitBtn");
        assertEquals("預約成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), app.texts().containsAll(List.of("理化實驗室", "讀書會", "申請中")));
        assertFalse(app.describe(), app.texts().contains("未設定"));
        assertTrue(AppDriver.server().rows("classmgt_scadat").stream().anyMatch(b -> "014609".equals(b.get("schno")) && "讀書會".equals(b.get("title"))));
    }
}
