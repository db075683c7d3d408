/*
 * Walks the admin from the 出缺席 arrival card down to one class's late students. tapArrivalCard
 * climbs from the late count to the card that holds it, because tapping the count itself opens a
 * student list directly. The test then checks the grade list, one class's row with its tutor and
 * late count, and the filtered student list, where only the late student appears.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The absence admin follows today's late arrivals from the RFID card: grade, class, the late students. */
@RunWith(RobolectricTestRunner.class)
public class LateArrivalTest {

    /** Taps the arrival card itself; its counts (遲到N人 ...) open their own student lists. */
    private static void tapArrivalCard(AppDriver app) {
        // The climb stops at the first ancestor whose id is R.id.layout; if lateText had no such
        // ancestor, the cast would fail once getParent no longer returns a View.
        View v = app.current().findViewById(R.id.lateText);
        while (v.getId() != R.id.layout) v = (View) v.getParent();
        v.performClick();
        // settle lets the click's new screen open before the caller reads app.current().
        app.settle();
    }

    @Test
    public void adminDrillsFromTheGradeToTheLateStudentsOfAClass() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.ADMIN);
        app.openModule("出缺席");
        tapArrivalCard(app);
        assertEquals(app.describe(), APPAbsentListActivity.class, app.current().getClass());
        // The list is scrolled once before the check because the grade row may start out below the
        // visible part of the list.
        assertTrue(app.describe(), AbsentSteps.scroll(app, R.id.listRecycle).texts().contains("一年級"));
        app.row("一年級");
        assertTrue(app.describe(), app.texts().contains("一年甲班 導師陳大文"));
        assertTrue(app.describe(), app.texts().contains("遲到 1"));
        // Tapping the late count, unlike the card, opens APPAbsentStudentFilterActivity with only
        // that class's late students.
        app.tap("lateText");
        assertEquals(app.describe(), APPAbsentStudentFilterActivity.class, app.current().getClass());
        // contains is used rather than equals because a student row's text holds more than the
        // bare name.
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("王小明")));
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.contains("林小華")));
    }
}
