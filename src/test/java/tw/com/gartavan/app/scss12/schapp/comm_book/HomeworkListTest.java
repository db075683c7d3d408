/*
 * Checks the homework list filters against the fake server's hwk rows. For a parent, the default
 * view leaves out finished homework, 已完成 shows handed-in work with its class count, and 逾期 shows
 * only past-deadline homework. For the teacher, the default view shows homework waiting to be
 * marked, 全部 shows every row, and tapping one opens its edit form. The last test signs in a tutor
 * of another school and walks several modules, expecting none of 青山國小's items.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkListActivity;

/** The homework list and its filters. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkListTest {
    @Test
    public void parentFiltersUnfinishedAndFinishedHomework() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("linear_header_hwk");
        assertEquals(app.describe(), CommHwkListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("生字抄寫"));
        // A finished homework is kept out of the parent's default list.
        assertFalse(app.describe(), app.texts().contains("唸課文給家人聽"));

        app.row("已完成");
        assertTrue(app.describe(), app.texts().contains("唸課文給家人聽"));
        assertFalse(app.describe(), app.texts().contains("生字抄寫"));
        // One of the class's three pupils handed it in, so the count reads 1/3.
        assertTrue("handed in by 1 of the class's 3: " + app.describe(), app.texts().contains("1/3"));

        app.row("逾期");
        assertTrue(app.describe(), app.texts().contains("自然觀察日記"));
        // A homework due tomorrow is not late, so it must not be listed under 逾期.
        assertFalse("due tomorrow is not late: " + app.describe(), app.texts().contains("生字抄寫"));
    }

    /** 待批閱 lists homework with a hand-in not yet marked; none handed in (生字抄寫) or only marked (數學習作第一課) wait under 全部, where one is edited. */
    @Test
    public void teacherFiltersHomeworkToMark() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("班級經營");
        app.tap("linear_header_hwk");
        assertTrue(app.describe(), app.texts().contains("唸課文給家人聽"));
        // Neither a homework with no hand-in nor one with only marked hand-ins waits to be marked.
        assertFalse(app.describe(), app.texts().contains("生字抄寫") || app.texts().contains("數學習作第一課"));
        app.row("全部");
        // Under 全部 every homework shows, and the one with no hand-in reads 0/3.
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("生字抄寫", "0/3", "唸課文給家人聽")));
        // an edit shows the homework's own times and changes its row
        app.row("生字抄寫").type("edit_name", "生字抄寫十遍").type("edit_content", "每個字寫十遍").tap("tv_top_right").tap("button1");
        // The edit changes the existing row in place: the table still holds four rows, and the
        // first one has the new name.
        assertEquals(AppDriver.server().rows("hwk").toString(), 4, AppDriver.server().rows("hwk").size());
        assertEquals("生字抄寫十遍", AppDriver.server().rows("hwk").get(0).get("hwk_name"));
        assertTrue(app.describe(), app.texts().contains("生字抄寫十遍"));
    }

    /** 海濱國小's tutor lists their own school's homework, courses, announcements, messages, lessons, repair requests and counseling cases, none of 青山國小's. */
    @Test
    public void aSchoolUserListsOnlyTheirSchoolsHomework() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        // Dismisses the optional sign-in dialog when it appears.
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("班級經營");
        assertFalse(app.describe(), app.texts().contains("週五戶外教學") || app.texts().contains("明天請假看牙醫"));
        app.tap("linear_header_hwk");
        assertFalse(app.describe(), app.texts().contains("生字抄寫"));
        app.tap("card_add").tap("linear_class");
        // The class dialog offers only the tutor's own course, not 青山國小's.
        assertTrue("his own course: " + app.describe(), app.texts().contains("數學-一年甲班") && !app.texts().contains("國語-一年甲班"));
        app.back().back();
        // Three backs leave the class dialog, the form and the list, returning to the class-life
        // home, where the lesson header is tapped.
        app.back().tap("linear_header_lsn");
        // 注音符號 is a lesson the 青山國小 teacher sees, so it must not show here.
        assertFalse(app.describe(), app.texts().contains("注音符號"));
        // Two backs return to the app home, from which the repair module opens.
        app.back().back().openModule("修繕通報");
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.contains("電燈不亮")));
        app.back().openModule("學生輔導工作");
        // 王小明 belongs to 青山國小, so no counseling case naming him may show.
        assertFalse(app.describe(), app.texts().stream().anyMatch(t -> t.contains("王小明")));
    }
}
