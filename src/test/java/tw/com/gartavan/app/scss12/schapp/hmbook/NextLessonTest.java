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
        // an empty send first: the text sent next is that day's one entry, shown again
        app.tap("sendbtn").type("contentEdit", "預習第五課").tap("sendbtn");

        Map<String, Object> saved = null;
        int entries = 0;
        for (Map<String, Object> row : AppDriver.server().rows("hmbook")) {
            if ("預習第五課".equals(row.get("content"))) saved = row;
            if (before.toString().replace("-", "").equals(row.get("date")) && "101".equals(String.valueOf(row.get("sendto")))) entries++;
        }
        assertTrue(AppDriver.server().rows("hmbook").toString(), saved != null && entries == 1);
        assertEquals(before.toString().replace("-", ""), saved.get("date"));
        app.back().row("國語").tap("nextTimeSwitch");
        assertEquals("預習第五課", ((android.widget.EditText) app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.contentEdit)).getText().toString());
    }
}
