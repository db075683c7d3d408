package tw.com.gartavan.app.scss12.schapp.campus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CalendarTest {
    @Test
    public void teacherSeesWeeklyBriefAndDailyCalendar() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("行事曆");
        assertTrue(app.texts().contains("開學典禮"));
        assertTrue(app.texts().contains("防災演練"));

        app.tap("checkbox_showImportant");
        assertTrue(app.texts().contains("開學典禮"));
        assertFalse(app.texts().contains("防災演練"));

        app.row("日曆");
        assertTrue(app.texts().contains("開學典禮"));
    }
}
