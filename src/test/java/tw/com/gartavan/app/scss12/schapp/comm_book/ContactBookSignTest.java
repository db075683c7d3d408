/*
 * Exercises the contact-book sign from both sides. A parent taps tv_sign on the 班級經營 home, which
 * writes a row into the fake server's sign table, and a teacher then reads the counts and the
 * per-pupil list. The teacher tests do everything in one AppDriver: a parent signs in and signs,
 * logs out through menuBtn, 登出 and 確定, and then the tutor signs in. That way the sign written in
 * the first session is what the second one reads. A staff account without a class must see neither
 * the sign header nor its counts.
 */
package tw.com.gartavan.app.scss12.schapp.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommSignActivity;

/** The daily parent sign of the contact book, and the on-duty teacher's list of it. */
@RunWith(RobolectricTestRunner.class)
public class ContactBookSignTest {
    @Test
    public void parentSignsTodayOnce() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        app.openModule("班級經營");
        app.tap("tv_sign");
        List<Map<String, Object>> signs = AppDriver.server().rows("sign");
        assertEquals(signs.toString(), 1, signs.size());
        // The row carries today's yyyyMMdd date and pupil id 1130001.
        assertEquals(ClassLifeHomeTest.today(), signs.get(0).get("sign_date"));
        assertEquals("1130001", signs.get(0).get("std_idno"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("已簽名")));

        // A second tap must not add another row, so the table still holds exactly one.
        app.tap("tv_sign");
        assertEquals(1, AppDriver.server().rows("sign").size());
    }

    @Test
    public void teacherSeesWhoSignedToday() throws Exception {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);
        // Each driver call returns the driver, so the sign and the return to the home can be
        // chained.
        app.openModule("班級經營").tap("tv_sign").back();
        // The 700 ms wait gives the menu time to show before its 登出 row is tapped.
        app.tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.openModule("班級經營");
        // Of the three pupils, one parent signed in the earlier session, so the counts read 3, 1
        // and 2.
        assertTrue("each count with its word: " + app.describe(), app.texts().containsAll(java.util.List.of("全班", "3", "已簽", "1", "未簽", "2")));
        // texts() can include views that are off screen, so this asserts that all three labels are
        // also in view.
        assertTrue("the counts scroll into sight on the phone: " + app.describe(), app.seen("全班") && app.seen("已簽") && app.seen("未簽"));
        app.tap("linear_header_sign");
        assertEquals(app.describe(), CommSignActivity.class, app.current().getClass());
        // The summary numbers must agree with each other: 3 pupils = 1 signed + 2 unsigned.
        assertTrue(app.describe(), app.texts().contains("學生 3 人，已簽 1 人，未簽 2 人"));
        // startsWith allows for whatever else the row shows after the signed status.
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("王小明 王志明 已簽名")));
        assertTrue(app.describe(), app.texts().contains("林小華 未簽名"));
    }

    /** A school user who tutors no class (admin01) has no class's sign list on 班級生活圈, nor a message written to its tutor. */
    @Test
    public void aStaffMemberWithNoClassHasNoSignList() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.openModule("班級經營");
        assertTrue(app.describe(), app.texts().contains("週五戶外教學") && !app.texts().contains("明天請假看牙醫"));
        // The header exists in the layout but must not be shown for an account that has no class.
        assertFalse(app.describe(), app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_header_sign).isShown());
        assertFalse(app.describe(), app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_sign_std).isShown());
    }

    /** 海濱國小's tutor (his class found by teaid and school, not a role's pro_classid) sees his pupil's parent's sign. */
    @Test
    public void anotherSchoolsTutorSeesHisClassSign() throws Exception {
        AppDriver.server();
        // A fresh driver signs a parent of 海濱國小 in 綠水鄉, a different school from the one signedIn
        // uses.
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "parent03", "parent123", null);
        app.openModule("班級經營").tap("tv_sign").back();
        app.tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        app.signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        // A dialog offering 今日不再顯示 may come up after sign-in, and back dismisses it only when it
        // is there.
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("班級經營").tap("linear_header_sign");
        // That class has a single pupil, whose parent just signed: 1 pupil, 1 signed, 0 unsigned.
        assertTrue(app.describe(), app.texts().contains("學生 1 人，已簽 1 人，未簽 0 人"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("吳小安 吳明德 已簽名")));
    }
}
