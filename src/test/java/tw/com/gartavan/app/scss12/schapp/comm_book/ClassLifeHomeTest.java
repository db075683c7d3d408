/*
 * Drives the class-life home screen through AppDriver for a signed-in teacher. Lesson rows go into
 * the fake server's lsn table before the module opens, so the screen's load reads them. One test
 * checks that only today's lesson shows, with its time as a date and clock span, next to homework,
 * announcement and message texts. The other opens the side menu and follows its 作業 entry to the
 * homework list. today() is also used by other tests to match the stored dates.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.ViewGroup;
import android.widget.TextView;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkListActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The class-life home: its sections for the signed-in role, with today's items. */
@RunWith(RobolectricTestRunner.class)
public class ClassLifeHomeTest {
    /**
     * Builds one lsn row with a fixed 0800 to 0840 slot in class 101. The uuid is "lsn-" plus the
     * name, so two lessons with the same name would share a uuid.
     */
    static Map<String, Object> lesson(String name, String date) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uuid", "lsn-" + name);
        row.put("lsn_name", name);
        row.put("lsn_date", date);
        row.put("lsn_stime", "0800");
        row.put("lsn_etime", "0840");
        row.put("clsno", "101");
        row.put("clsname", "一年甲班");
        return row;
    }

    /**
     * Today's date as eight digits (year, month, day), the same form as the stored lsn_date,
     * sign_date and deadline_date values.
     */
    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date());
    }

    @Test
    public void teacherSeesTodaysSections() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        // Both rows are added after sign-in but before openModule, so the screen sees them when it
        // loads. The fixed 20000101 row is the one that must be left out.
        AppDriver.server().rows("lsn").add(lesson("認識時鐘", today()));
        AppDriver.server().rows("lsn").add(lesson("昨天的課", "20000101"));
        app.openModule("班級經營");
        assertEquals(app.describe(), CommMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("認識時鐘", "注音符號")));
        // The lesson dated in the past is filtered out, not merely sorted below today's.
        assertTrue(app.describe(), !app.texts().contains("昨天的課"));
        // times read as a clock, not the stored HHmm
        assertTrue(app.describe(), app.texts().contains(new SimpleDateFormat("MM/dd", Locale.TAIWAN).format(new Date()) + " 08:00-08:40"));
        // Only the shape of the deadline is pinned: a two-digit month and day, then 18:00. The day
        // itself may be any date.
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.matches("繳交期限 \\d\\d/\\d\\d 18:00")));
        assertTrue(app.describe(), app.texts().contains("週五戶外教學"));
        assertTrue(app.describe(), app.texts().contains("明天請假看牙醫"));
    }

    @Test
    public void theMenuIconOpensTheSideMenuWhoseSectionOpens() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        app.tap("img_top_left");
        ViewGroup menu = app.current().findViewById(R.id.linear_side_menu);
        assertTrue(app.describe(), menu.isShown());
        // Finds the entry by its text. Every child of linear_side_menu is cast to TextView, so any
        // other kind of child would throw ClassCastException here.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals("作業")) menu.getChildAt(i).performClick();
        }
        // settle lets the activity that the click starts come up before current() is read.
        app.settle();
        assertEquals(app.describe(), CommHwkListActivity.class, app.current().getClass());
    }
}
