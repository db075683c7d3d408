package tw.com.gartavan.app.scss12.schapp.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
