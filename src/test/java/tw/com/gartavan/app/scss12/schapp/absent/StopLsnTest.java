/*
 * Signs in as a tutor, answers the day's paused-class survey for the class, and checks the fake
 * server's stop_lsn row and the monthly statistics screen.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.absent.StopLsnStatisticActivity;

/** The tutor answers the paused-physical-class survey of 出缺席 for the day. */
@RunWith(RobolectricTestRunner.class)
public class StopLsnTest {

    @Test
    public void tutorReportsTheClassAsPaused() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("暫停實體課問卷調查(尚未填寫)"));

        app.tap("stop_lsn_card").row("一年甲班");
        // Reads the first stop_lsn row, so the fixture must hold no earlier row for this to be the
        // new answer; stop_status comes back as the string "1".
        assertEquals("1", AbsentSteps.server.rows("stop_lsn").get(0).get("stop_status"));
        assertEquals(app.describe(), 2, app.texts().stream().filter("停止實體課程"::equals).count());
        // the month's survey counted per day, then the day's classes
        app.row("統計");
        assertEquals(app.describe(), StopLsnStatisticActivity.class, app.current().getClass());
        // 1班 3位 is one class of three students on that day; tapping it lists the day's classes
        // with their status.
        assertTrue(app.describe(), app.texts().contains("1班 3位"));
        app.row("1班 3位");
        assertTrue(app.describe(), app.texts().contains("全班暫停實體課"));
    }
}
