/*
 * Covers the tutor's work in 出缺席 → 請假 on a w360dp-h640dp screen: approving and returning pending
 * leaves, listing the day's leaves and revoking one, the semester statistics, and how the parent
 * sees the results. leaveTab signs in afresh and opens the 請假 screen, and pending reads the
 * pending count from the 假單審核(n) heading. Screen checks are paired with checks on the stdleave
 * rows of AbsentSteps.server. The last test signs in to another school and checks that none of
 * this school's data shows there, and that his roll call does not change this school's record.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentStdDetailActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** The tutor's leave work in 出缺席 → 請假: approve or return, browse by date, revoke, statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LeaveAuditTest {

    /**
     * Every call signs in afresh, so each test starts from the seeded data with no taps carried
     * over from the test before it.
     */
    private static AppDriver leaveTab(String[] account) {
        AppDriver app = AbsentSteps.signedIn(account);
        app.openModule("出缺席");
        return app.row("請假");
    }

    /**
     * For n = 2 it looks for the exact text 假單審核(2), so a heading without a count does not match.
     */
    private static boolean pending(AppDriver app, int n) {
        return app.texts().contains("假單審核(" + n + ")");
    }

    @Test
    public void tutorApprovesAPendingLeave() {
        AppDriver app = leaveTab(AppDriver.TEACHER);
        assertTrue(app.describe(), app.texts().contains("一年甲班 1號 王小明"));
        assertTrue(app.describe(), pending(app, 2));
        // the chosen tab's name shows whole under its icon, its white on a ground of another colour
        RecyclerView strip = app.current().findViewById(R.id.switchTabLayout).findViewById(R.id.recyclerView);
        // Position 0 is the tab chosen when the screen opens; its cell's background holds the
        // ground colour.
        View cell = strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout);
        TextView name = cell.findViewById(R.id.titleText);
        Rect shown = new Rect();
        // The name counts as whole only when it is at least one line tall and its visible rect on
        // screen is exactly as tall as the view, so no part of it is clipped.
        assertTrue(name.getHeight() >= name.getLineHeight() && name.getGlobalVisibleRect(shown) && shown.height() == name.getHeight());
        // The cast needs the cell's current background drawable to be a GradientDrawable; the
        // check compares its default colour with the text colour.
        assertNotEquals(name.getCurrentTextColor(), ((GradientDrawable) cell.getBackground().getCurrent()).getColor().getDefaultColor());
        // the seeded leaves' lengths: a day of lessons 1-7, a day of lessons 1-4; each names its day, lessons and applicant
        assertTrue(app.describe(), app.texts().containsAll(List.of("1日(合計7節)", "發燒看醫生")));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith("家長 王志明請假")));
        AbsentSteps.scroll(app, R.id.absentRecyclerView);
        // The second seeded leave falls four days from today, written as yyyy/MM/dd, so the
        // expected date is worked out at run time rather than fixed.
        assertTrue(app.describe(), app.texts().containsAll(List.of("1日(合計4節)", java.time.LocalDate.now().plusDays(4).format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")), "家中有事")));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.endsWith("家長 王志明請假")));
        app.tap("approveBtn").tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("核准成功"));
        app.tap("button1");
        // Approving one of the two pending leaves leaves the heading at 假單審核(1).
        assertTrue(app.describe(), pending(app, 1));
        // the parent sees it approved, its days as dates
        app.back().tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        // signIn declares a checked exception, so it is wrapped here to keep the test's signature
        // free of throws.
        try {
            app.signIn("青山縣", "青山市", "青山國小", AppDriver.PARENT[0], AppDriver.PARENT[1], null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app.openModule("缺曠紀錄");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("已核准", "待審核")));
        // The parent's records show each leave's days as a range of two yyyy/MM/dd dates joined by
        // " ~ ".
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.matches("\\d{4}/\\d\\d/\\d\\d ~ \\d{4}/\\d\\d/\\d\\d")));
    }

    @Test
    public void returningALeaveSendsTheMemoAndBatchApprovalNeedsAChoice() {
        AppDriver app = leaveTab(AppDriver.TEACHER);
        app.tap("approveMultiSendBtn");
        // Batch approval with no leave ticked only shows a prompt, and back closes it before the
        // single return is tried.
        assertTrue(app.describe(), app.texts().contains("請先選擇假單"));
        app.back();
        app.tap("rejectBtn").type("memoEdit", "請補證明").tap("confirmBtn");
        assertTrue(app.describe(), app.texts().contains("退回成功"));
        // The first stdleave row is the leave returned here; result "2" and the memo typed into
        // memoEdit are what the return stores.
        Map<String, Object> leave = AbsentSteps.server.rows("stdleave").get(0);
        assertEquals("2", leave.get("result"));
        assertEquals("請補證明", leave.get("sign_memo"));
        app.tap("button1");
        assertTrue(app.describe(), pending(app, 1));
    }

    @Test
    public void tutorBrowsesTheDaysLeavesAndRevokesOne() {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        app.row("請假");
        // Tab 1 lists the day's leaves, including one the tutor has already signed.
        AbsentSteps.tab(app, 1);
        assertTrue(app.describe(), app.texts().contains("林小華"));
        assertTrue(app.describe(), app.texts().contains("導師 陳大文已簽核"));
        // its length: today, lessons 1-4
        assertTrue(app.describe(), app.texts().contains("1日(合計4節)"));
        // filePic opens the leave's attached picture, whose title names the class, seat number and
        // student.
        app.tap("filePic");
        assertTrue(app.describe(), app.texts().contains("一年甲班 2號 林小華 附件圖片"));
        app.back();
        app.tap("sendBtn").tap("button1");
        List<Map<String, Object>> rows = AbsentSteps.server.rows("stdleave");
        // Revoking deletes the leave, so no row with id 7 remains; String.valueOf lets the id
        // match whether it is stored as a number or as text.
        assertTrue(rows.toString(), rows.stream().noneMatch(r -> "7".equals(String.valueOf(r.get("id")))));
    }

    @Test
    public void tutorSeesTheSemesterAttendanceOfTheClass() {
        AppDriver app = leaveTab(AppDriver.TEACHER);
        // Tab 2 shows the semester totals per student, such as 病假 with a count of 2.
        AbsentSteps.tab(app, 2);
        assertTrue(app.describe(), app.texts().contains("王小明"));
        assertTrue(app.describe(), app.texts().contains("病假"));
        assertTrue(app.describe(), app.texts().contains("2"));
        app.row("病假");
        assertEquals(app.describe(), AbsentStdDetailActivity.class, app.current().getClass());
        // The detail screen lists each 病假 entry on its own row, so two matching texts agree with
        // the count of 2 shown on the tab.
        assertEquals(app.describe(), 2, app.texts().stream().filter("病假"::equals).count());
        // After going back, one scroll of the list brings the next student into view.
        assertTrue(app.describe(), AbsentSteps.scroll(app.back(), R.id.absentRecyclerView).texts().contains("林小華"));
    }

    @Test
    public void anotherSchoolsTutorSeesNoneOfThisSchoolsLeavesOrAbsentees() throws Exception {
        AppDriver app = AbsentSteps.signedIn(new String[] {"teacher03", "teacher123"});
        // A dialog offering 今日不再顯示 may open after sign-in; back closes it so the module can be
        // opened.
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().stream().noneMatch(t -> t.startsWith("今日有")));
        assertFalse(app.describe(), app.tap("stop_lsn_card").texts().contains("一年乙班"));
        // He finishes his own class roll call here; the end of the test checks that this school's
        // roll-call record does not pick it up.
        AbsentSteps.scroll(app.back().waitMillis(600), R.id.recyclerView).tap("rollcallBtn").row("完成點名").tap("button1");
        app.back().row("請假");
        // With no leaves for his class, the audit tab shows its heading without a count, along
        // with 查無資料.
        assertTrue(app.describe(), app.texts().containsAll(List.of("假單審核", "查無資料")));
        AbsentSteps.tab(app, 1);
        assertFalse(app.describe(), app.texts().contains("林小華"));
        // his 一年甲班's finished roll call is not 青山國小's 一年甲班's
        app.back().tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null).openModule("出缺席");
        AbsentSteps.scroll(app, R.id.recyclerView);
        // Signed in again as this school's tutor, the class roll-call record is present, but no
        // row in it starts with the other school's teacher's name.
        assertTrue(app.describe(), app.texts().contains("班級點名紀錄") && app.texts().stream().noneMatch(t -> t.startsWith("林志豪")));
    }
}
