package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.service_learn.ServiceStdListActivity;

@RunWith(RobolectricTestRunner.class)
public class ServiceLearnTest {

    /** A homeroom teacher opening service learning goes straight to the class's students and their hours. */
    @Test
    public void homeroomTeacherSeesClassServiceHours() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("服務學習");

        assertEquals(ServiceStdListActivity.class, app.current().getClass());
        assertTrue(app.describe(), String.join(" ", app.texts()).contains("王小明"));

        // the yearly history, then the title bar's back returns to this term's view
        app.tap("cardview_history");
        assertTrue(app.describe(), app.texts().contains("一年甲班 導師陳大文 歷年分數時數統計"));
        app.tapIcon(android.R.drawable.ic_media_previous);
        assertEquals(app.describe(), ServiceStdListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("一年甲班 導師陳大文"));
    }

    /** 海濱國小's tutor of its 一年甲班 (101 too) sees none of 青山國小's 101 records. */
    @Test
    public void anotherSchoolsTutorSeesNoOtherSchoolsRecords() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("服務學習");
        assertTrue(app.describe(), app.texts().contains("一年甲班 導師林志豪") && !String.join(" ", app.texts()).contains("王小明"));
    }

    /** A junior-high tutor (八年甲班) sees the students' hours and scores of grade 8. */
    @Test
    public void juniorHighTutorSeesGrade8HoursAndScores() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher04", "teacher123"});
        app.openModule("服務學習");

        assertEquals(ServiceStdListActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        boolean first = texts.contains("八上時數");
        assertTrue(texts.toString(), first || texts.contains("八下時數"));
        // 蔡明哲: grade 8 hours 8 / score 4 in the first term, 4 / 2 in the second; 何雅婷: 12 / 5, 10 / 5
        int at = texts.indexOf("1號 蔡明哲");
        assertEquals(texts.toString(), first ? List.of("8", "4") : List.of("4", "2"), texts.subList(at + 2, at + 4));
        at = texts.indexOf("2號 何雅婷");
        assertEquals(texts.toString(), first ? List.of("12", "5") : List.of("10", "5"), texts.subList(at + 2, at + 4));
        assertTrue(texts.toString(), texts.containsAll(List.of("學生", "分數上限")));

        // the yearly history: a row a grade, each figure under its term's header
        app.tap("cardview_history");
        texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("上學期分數", "上學期時數", "下學期分數", "下學期時數")));
        at = texts.indexOf("1號 蔡明哲");
        assertEquals(texts.toString(), List.of("八年級", "4", "8", "2", "4"), texts.subList(at + 6, at + 11));
    }
}
