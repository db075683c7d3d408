package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.library.LibActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibBonusListActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibOverdueActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibRecActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibStdListActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libOverdueActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libRecordActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** With no inventory or overdue rights the library home goes on to the user's reading records. */
    @Test
    public void libraryHomeShowsReadingRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("schno", "090601");
        row.put("idno", "TEST-T001");
        row.put("name_book", "小王子");
        row.put("date_lend", "2026-12-01");
        row.put("date_return", "2026-12-10");
        AppDriver.server().rows("record").add(row);

        app.openModule("國資圖");

        assertEquals(National_libRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("小王子"));
    }

    /**
     * With the new library home (method national_lib_new) staff see their reading degree and loans; with the
     * school's overdue right the overdue list opens from the menu and its readers are notified.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void newLibraryHomeListsOverdueAndNotifies() {
        SchoolServer server = newLibraryHome();
        Map<String, Object> rights = new HashMap<>();
        rights.put("resource", "lauth_check");
        rights.put("overdue", "1");
        server.rows("extra").add(rights);
        Map<String, Object> degree = new HashMap<>();
        degree.put("idno", "TEST-T001");
        degree.put("degree_name", "閱讀達人");
        server.rows("degree").add(degree);
        Map<String, Object> loans = new HashMap<>();
        loans.put("idno", "TEST-T001");
        loans.put("reading", List.of(Map.of("name_book", "小王子", "overdue", "0")));
        loans.put("history", List.of(Map.of("name_book", "夏綠蒂的網"), Map.of("name_book", "草房子")));
        server.rows("record").add(loans);
        Map<String, Object> late = new HashMap<>();
        late.put("schno", "090601");
        late.put("name", "王小明");
        late.put("name_book", "西遊記");
        late.put("date_due", "2026-12-01");
        server.rows("overdue").add(late);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        assertEquals(LibActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("閱讀達人"));
        assertEquals("1", ((TextView) app.current().findViewById(R.id.tv_borrow)).getText().toString());
        assertEquals("2", ((TextView) app.current().findViewById(R.id.tv_record)).getText().toString());

        app.waitMillis(600);
        app.row("逾期推播");
        assertEquals(LibOverdueActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("王小明 西遊記"));
        int before = server.rows("overdue").size();
        app.waitMillis(600);
        app.tap("sendText");
        assertEquals("已推播逾期通知", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.rows("overdue").size());
    }

    /** Staff get the new library home (method national_lib_new). */
    @SuppressWarnings("unchecked")
    private static SchoolServer newLibraryHome() {
        SchoolServer server = AppDriver.server();
        for (Map<String, Object> extra : server.rows("extra")) {
            if (!"program".equals(extra.get("resource"))) continue;
            Map<String, Object> method = new HashMap<>();
            method.put("program_name_en", "national_lib_new");
            method.put("sch", "1");
            ((List<Object>) extra.get("method_list")).add(method);
        }
        return server;
    }

    /** Recommended books are listed by grade: of the school's grades only those with an education category are offered, the first one shown. */
    @Test
    @Config(qualifiers = "h1000dp")
    @SuppressWarnings("unchecked")
    public void recommendedBooksOfTheFirstOfferedGrade() {
        SchoolServer server = newLibraryHome();
        for (Map<String, Object> account : server.rows("account")) {
            if (!AppDriver.TEACHER[0].equals(account.get("account"))) continue;
            Map<String, Object> role = ((List<Map<String, Object>>) account.get("roles")).get(0);
            role.put("grade_nums", "1,2");
            role.put("has_edu_cates", "0,1");
        }
        Map<String, Object> first = new HashMap<>();
        first.put("bonus_year", "1");
        first.put("name_book", "好餓的毛毛蟲");
        server.rows("l_book_bonus").add(first);
        Map<String, Object> second = new HashMap<>();
        second.put("bonus_year", "2");
        second.put("name_book", "青蛙與蟾蜍");
        server.rows("l_book_bonus").add(second);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        app.waitMillis(600);
        app.row("推薦書籍");

        assertEquals(LibBonusListActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("二年級"));
        assertTrue(texts, texts.contains("青蛙與蟾蜍"));
        assertFalse(texts, texts.contains("好餓的毛毛蟲"));
    }

    /** A homeroom teacher opens the class's borrowing: each student's loan count, then one student's loans. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void classBorrowingOfTheHomeroomClass() {
        SchoolServer server = newLibraryHome();
        Map<String, Object> student = new HashMap<>();
        student.put("method", "getClassRecord");
        student.put("clsno", "101");
        student.put("no", "1");
        student.put("name", "王小明");
        student.put("idno", "1130001");
        student.put("count", "3");
        server.rows("record").add(student);
        Map<String, Object> loan = new HashMap<>();
        loan.put("idno", "1130001");
        loan.put("name_book", "三隻小豬");
        loan.put("date_lend", "2026-12-02");
        loan.put("date_return", "2026-12-09");
        server.rows("record").add(loan);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        app.waitMillis(600);
        app.row("班級借閱紀錄");
        assertEquals(LibStdListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("1 王小明"));
        assertTrue(app.describe(), app.texts().contains("借閱 3 本"));

        app.waitMillis(600);
        app.row("1 王小明");
        assertEquals(LibRecActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("三隻小豬"));
    }

    /** With the school's overdue right the library hub offers overdue books by year; a ticked year's tutors are notified. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void overdueByYearNotifiesTheTickedYear() {
        SchoolServer server = AppDriver.server();
        Map<String, Object> rights = new HashMap<>();
        rights.put("resource", "lauth_check");
        rights.put("overdue", "1");
        server.rows("extra").add(rights);
        Map<String, Object> total = new HashMap<>();
        total.put("resource", "overdue");
        total.put("total_overdue", "2");
        server.rows("extra").add(total);
        Map<String, Object> year = new HashMap<>();
        year.put("year", "1");
        year.put("yearname", "一年級");
        year.put("count", "2");
        server.rows("overdue").add(year);
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        app.waitMillis(600);
        app.tap("model_overdue");
        assertEquals(National_libOverdueActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("共2本逾期"));
        assertTrue(app.describe(), app.texts().contains("逾期2本"));

        app.tap("item_checkbox");
        app.waitMillis(600);
        app.tap("overdue_send");
        assertTrue(app.describe(), app.texts().contains("確定推播「圖書逾期通知」給一年級的班導師？"));
        app.row("確定");

        assertEquals("發送成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> sent = server.rows("notification").get(server.rows("notification").size() - 1);
        assertEquals("year", sent.get("type"));
        assertEquals("1", sent.get("target"));
    }
}
