/*
 * Runs the roll-call screens as a tutor, and as a principal in the last test. Each flow opens
 * MorningAbsentClassActivity, either from the class card or from the last shown rollcallBtn on the
 * dashboard. It marks students, confirms 完成點名, then checks the result in the on-screen counts and
 * in the fake server's stabsentlsn or set_nabsdate table. The property-driven test sets
 * launch.app_flag before signing in and clears it in finally, so later tests launch without it.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The tutor takes the class roll call of 出缺席 (點名), one student's lessons, then the class; a lesson roll call; the class from 晨間點名's school view. */
@RunWith(RobolectricTestRunner.class)
public class RollCallTest {

    @Test
    public void tutorMarksAStudentsLessonAndCompletesTheClassRollCall() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        // 到校統計: 李小芸 has no swipe, no mark and no leave (無資料) until the roll call finds her present (已到校未刷)
        assertTrue(app.describe(), app.openModule("出缺席").texts().containsAll(List.of("已到校未刷0人", "無資料1人")));
        // The class card with rollcallBtn may start off screen, so the list is scrolled before the
        // tap.
        AbsentSteps.scroll(app, R.id.recyclerView).tap("rollcallBtn");
        assertEquals(app.describe(), MorningAbsentClassActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("王小明"));
        assertFalse(app.describe(), app.texts().contains("第1節"));

        // libIcon opens one student's lesson editor; marking lesson 1 as 事假 and saving returns to
        // the class list, which now shows 第1節.
        app.tap("libIcon").row("第1節").row("事假").tap("saveText");
        assertEquals(app.describe(), MorningAbsentClassActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("第1節"));
        assertTrue(app.describe(), AbsentSteps.scrolledTo(app, R.id.recyclerView, "林小華"));

        app.row("完成點名").tap("button1");
        assertEquals("點名完成", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith("已點名")));
        // back on the list, still scrolled to 班級點名: the user swipes back up to 到校統計
        app.back();
        assertTrue(app.describe(), AbsentSteps.scrolledTo(app, R.id.recyclerView, "已到校未刷1人") && app.texts().contains("無資料0人"));
        // Counts texts containing "號 ", the seat-number form of a student line, inside that row,
        // so exactly one student moved to present without a swipe.
        assertEquals(app.describe(), 1, app.row("已到校未刷1人").texts().stream().filter(t -> t.contains("號 ")).count());
        assertTrue(app.describe(), app.texts().contains("一年甲班 3號 李小芸"));
    }

    @Test
    public void aLessonRollCallIsSavedForItsLesson() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        AbsentSteps.scrolledTo(app.openModule("出缺席"), R.id.recyclerView, "數學");
        List<View> buttons = new ArrayList<>();
        // The walk is depth-first, so the last shown rollcallBtn is the one laid out last, which
        // the test takes to be the lesson card after the class card.
        collect(app.current().getWindow().getDecorView(), R.id.rollcallBtn, buttons);
        buttons.get(buttons.size() - 1).performClick();
        app.settle();
        assertEquals(app.describe(), MorningAbsentClassActivity.class, app.current().getClass());

        app.row("完成點名").tap("button1");
        assertEquals("點名完成", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("陳大文") && t.endsWith("完成點名")));
    }

    @Test
    public void everyStudentTappedAbsentInTheThreeButtonViewIsSaved() {
        AppDriver app;
        // the county build with the three buttons (曠課/遲到/出席) on a lesson roll call
        System.setProperty("launch.app_flag", "13");
        try {
            app = AbsentSteps.signedIn(AppDriver.TEACHER);
        } finally {
            System.clearProperty("launch.app_flag");
        }
        AbsentSteps.scrolledTo(app.openModule("出缺席"), R.id.recyclerView, "數學");
        List<View> buttons = new ArrayList<>();
        collect(app.current().getWindow().getDecorView(), R.id.rollcallBtn, buttons);
        buttons.get(buttons.size() - 1).performClick();
        app.settle();
        assertEquals(app.describe(), MorningAbsentClassActivity.class, app.current().getClass());

        // each student's 曠課, as the user swipes down the list
        androidx.recyclerview.widget.RecyclerView list = app.current().findViewById(R.id.recyclerView);
        int tapped = 0;
        // RecyclerView binds holders only for laid-out positions; each item is scrolled into view
        // first, or findViewHolderForAdapterPosition would return null for off-screen items.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.settle();
            View absent = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.absenceText);
            // Rows whose absence button is missing or hidden are skipped, so tapped counts only
            // real taps.
            if (absent != null && absent.isShown()) {
                absent.performClick();
                app.settle();
                tapped++;
            }
        }
        // Needing more than one tap makes the server check below prove that several students were
        // saved, not just one.
        assertTrue(app.describe(), tapped > 1);
        app.row("完成點名").tap("button1");
        assertEquals("點名完成", ShadowToast.getTextOfLatestToast());
        // distinct merges several lessons of one student, so three students tapped absent give
        // three distinct ids among the rows with abslib "C".
        assertEquals(tapped, AbsentSteps.server.rows("stabsentlsn").stream()
                .filter(m -> "C".equals(String.valueOf(m.get("abslib")))).map(m -> String.valueOf(m.get("stdid"))).distinct().count());
    }

    @Test
    public void theSchoolViewCountsTheClassOnceItsRollCallIsDone() throws Exception {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        // 王小明's mark of the day is 一年甲班's only roll call yet
        assertTrue(app.describe(), app.openModule("晨間點名").texts().containsAll(List.of("一年甲班", "已點名 1 / 3", "一年乙班", "已點名 0 / 2")));
        app.row("一年甲班").row("完成點名").tap("button1");
        assertEquals("點名完成", ShadowToast.getTextOfLatestToast());
        assertTrue(app.describe(), app.back().texts().contains("已點名 3 / 3"));
        // The finished class roll call must leave a set_nabsdate row for classid "101" with an
        // empty absorder.
        assertTrue(AbsentSteps.server.rows("set_nabsdate").stream().anyMatch(d -> "101".equals(d.get("classid")) && "".equals(d.get("absorder"))));
        // the principal's card in 出缺席 counts the school's classes that have finished it; it opens the same school view
        app.back().tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.ADMIN[0], AppDriver.ADMIN[1], null);
        // Before the principal acts, one class of three is finished, giving 1 and 2; finishing
        // another class below turns them into 2 and 1.
        assertTrue(app.describe(), AbsentSteps.scrolledTo(app.openModule("出缺席"), R.id.recyclerView, "青山國小") && app.texts().containsAll(List.of("完成點名 1班", "尚未完成 2班")));
        app.row("青山國小").row("一年乙班").row("完成點名").tap("button1");
        assertTrue(app.describe(), app.back().back().texts().containsAll(List.of("完成點名 2班", "尚未完成 1班")));
    }

    /**
     * Appends each shown view with the given id in depth-first order; a view under a hidden parent
     * fails isShown and is left out, though its children are still visited.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }
}
