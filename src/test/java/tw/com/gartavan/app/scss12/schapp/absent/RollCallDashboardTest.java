package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** Today's roll-call dashboard of 出缺席 (點名) for a tutor. */
@RunWith(RobolectricTestRunner.class)
public class RollCallDashboardTest {

    @Test
    public void tutorSeesTodaysClassAndLessonRollCalls() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        // the day's arrival counts: 林小華's leave; those who signed in with their card, not 李小芸
        assertTrue(app.describe(), app.texts().contains("請假1人"));
        assertFalse(app.describe(), app.row("到校刷卡2人").texts().stream().anyMatch(t -> t.contains("李小芸")));
        assertTrue(app.describe(), AbsentSteps.scrolledTo(app.back(), R.id.recyclerView, "一年甲班 班級點名"));
        assertTrue(app.describe(), AbsentSteps.scrolledTo(app, R.id.recyclerView, "數學"));
        // the day's absences are the day's: the next day has none yet
        assertTrue(app.describe(), app.texts().contains("今日有 1 名學生缺曠"));
        app.row("›");
        assertFalse(app.describe(), app.texts().contains("今日有 1 名學生缺曠"));
    }

    @Test
    public void staffWhoTutorNoClassHaveNoClassRollCall() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.ADMIN);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("到校統計"));
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith("班級點名")));
    }
}
