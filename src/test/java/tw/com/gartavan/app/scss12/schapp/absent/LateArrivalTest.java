package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.date.DateTools;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The absence admin follows today's late arrivals from the RFID card: grade, class, the late students. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LateArrivalTest {

    private static void count(String statsType, String key, String value) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("stats_type", statsType);
        row.put("date", DateTools.currentTimestamp(8));
        row.put("year", "1");
        row.put(key, value);
        row.put("std_num", 2);
        row.put("sign1_late", 1);
        AbsentSteps.server.rows("rfidattendgroup").add(row);
    }

    /** Taps the arrival card itself; its counts (遲到N人 ...) open their own student lists. */
    private static void tapArrivalCard(AppDriver app) {
        View v = app.current().findViewById(R.id.lateText);
        while (v.getId() != R.id.layout) v = (View) v.getParent();
        v.performClick();
        app.settle();
    }

    @Test
    public void adminDrillsFromTheGradeToTheLateStudentsOfAClass() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.ADMIN);
        count("1", "year_name", "一");
        count("0", "classname", "一年甲班");
        Map<String, Object> late = new LinkedHashMap<>();
        late.put("type", "late");
        late.put("classname", "一年甲班");
        late.put("no", "1");
        late.put("name", "王小明");
        AbsentSteps.server.rows("rfidattend").add(late);
        app.openModule("出缺席");
        tapArrivalCard(app);
        assertEquals(app.describe(), APPAbsentListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("一年級"));
        app.row("一年級");
        assertTrue(app.describe(), app.texts().contains("一年甲班 導師"));
        app.tap("lateText");
        assertEquals(app.describe(), APPAbsentStudentFilterActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("王小明")));
    }
}
