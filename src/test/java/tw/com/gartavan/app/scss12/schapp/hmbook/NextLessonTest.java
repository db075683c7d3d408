package tw.com.gartavan.app.scss12.schapp.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The homework entry's "next lesson" switch: the lesson schedule synced at sign-in sets the entry's date. */
@RunWith(RobolectricTestRunner.class)
public class NextLessonTest {
    @Test
    public void nextLessonSwitchDatesTheEntryTheDayBeforeTheLesson() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("聯絡簿");
        app.row("國語");
        // The seed's 國語 lesson for class 101 is a week from today: the entry is dated the day before.
        LocalDate before = LocalDate.now().plusDays(6);
        app.tap("nextTimeSwitch");
        assertTrue(app.describe(), app.texts().contains(String.format("%02d月%02d日 星期%c", before.getMonthValue(), before.getDayOfMonth(),
                "日一二三四五六".charAt(before.getDayOfWeek().getValue() % 7))));
        app.type("contentEdit", "預習第五課").tap("sendbtn");

        Map<String, Object> saved = null;
        for (Map<String, Object> row : AppDriver.server().rows("hmbook")) {
            if ("預習第五課".equals(row.get("content"))) saved = row;
        }
        assertTrue(AppDriver.server().rows("hmbook").toString(), saved != null);
        assertEquals(before.toString().replace("-", ""), saved.get("date"));
    }
}
