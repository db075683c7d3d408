package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** The tutor reaches the parent of a student absent today (出缺席 → 今日缺曠 → 緊急聯絡). */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactTest {

    @Test
    public void tutorRemindsTheParentOfAnAbsentStudent() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("今日有 1 名學生缺曠"));
        app.tap("rollcallAbsentLayout").waitMillis(600).row("王小明(一年甲班 1號)").waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("王志明"));

        app.row("提醒請假");
        List<Map<String, Object>> notices = AbsentSteps.server.rows("notification");
        Map<String, Object> notice = notices.get(notices.size() - 1);
        assertEquals("TEST-P001", notice.get("paridno"));
        assertEquals("1130001", String.valueOf(notice.get("stdid")));
    }
}
