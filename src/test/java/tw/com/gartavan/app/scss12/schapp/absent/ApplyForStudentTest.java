/*
 * Drives the app as the absence admin and as a teacher through 出缺席, checking both the screens and
 * the rows the school server stores. The first test applies for a student's leave, reads the
 * newest stdleave row, then goes back to the module's main screen to find that leave in the 請假
 * tabs. The second test reaches a student's leave records through the search on the third tab.
 * Each test signs in afresh with AbsentSteps.signedIn, which also sets the AbsentSteps.server that
 * the row checks read.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentStdMainActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The absence admin applies for a student's leave, and searches a student's leaves. */
@RunWith(RobolectricTestRunner.class)
public class ApplyForStudentTest {

    @Test
    public void adminAppliesForAStudentsLeave() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.ADMIN);
        app.openModule("出缺席");
        // addBtn2 opens the applicant flow, and the two row taps pick first the class and then the
        // student in that class.
        app.tap("addBtn2").row("一年甲班").row("1 王小明");
        app.type("lessonEdit", "1-3").type("reasonEdit", "校外比賽").tap("submitText");
        // The new leave is taken to be the last row, so this relies on the server appending rows
        // after the seeded ones.
        List<Map<String, Object>> rows = AbsentSteps.server.rows("stdleave");
        Map<String, Object> leave = rows.get(rows.size() - 1);
        assertEquals("校外比賽", leave.get("reason"));
        // The value is passed through String.valueOf so the check passes whether the row holds the
        // id as a number or as text.
        assertEquals("1130001", String.valueOf(leave.get("stdid")));
        // the leave waits for audit with its student and applicant
        for (int i = 0; i < 3 && !(app.current() instanceof AbsentMainActivity); i++) app.back();
        // The loop above presses back at most three times, stopping as soon as AbsentMainActivity
        // is current; 請假 is then tapped on that screen.
        app.row("請假");
        AbsentSteps.tab(app, 2);
        // AbsentSteps.tab returns the settled driver, so scrolledTo searches tab 1's list,
        // scrolling down and then back up until the student's name shows.
        assertTrue(app.describe(), AbsentSteps.scrolledTo(AbsentSteps.tab(app, 1), R.id.absentRecyclerView, "王小明"));
        assertTrue(app.describe(), app.texts().contains("校長 李美玲請假"));
        // its length, counted from the day and lessons asked for
        AbsentSteps.tab(app, 0);
        // The lessons typed as "1-3" on a single day come out as one day with three lessons, shown
        // as 1日(合計3節).
        assertTrue(app.describe(), AbsentSteps.scrolledTo(app, R.id.absentRecyclerView, "1日(合計3節)"));
    }

    @Test
    public void searchOpensTheStudentsLeaveRecords() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        app.row("請假");
        AbsentSteps.tab(app, 2);
        app.tap("searchBtn").row("一年甲班").row("1 王小明");
        assertEquals(app.describe(), AbsentStdMainActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("家中有事"));
    }
}
