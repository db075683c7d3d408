package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.library.LibActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibBonusListActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibOverdueActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibRecActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibStdListActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libOverdueActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libRecordActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** A parent goes straight to the reading records: the seed's loan of the parent's own card. */
    @Test
    public void libraryHomeShowsReadingRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.PARENT);

        app.openModule("國資圖");

        assertEquals(National_libRecordActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("小王子"));
    }

    /**
     * With the new library home (method national_lib_new) staff see their reading degree and loans; with the
     * school's overdue right the overdue list opens from the menu and its readers are notified.
     */
    @Test
    public void newLibraryHomeListsOverdueAndNotifies() {
        // the seed: staff have national_lib_new, the school the overdue right, the teacher a degree and loans
        SchoolServer server = AppDriver.server();
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        assertEquals(LibActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("閱讀達人"));
        assertEquals("1", ((TextView) app.current().findViewById(R.id.tv_borrow)).getText().toString());
        assertEquals("2", ((TextView) app.current().findViewById(R.id.tv_record)).getText().toString());
        assertTrue(texts, texts.contains("借閱中") && texts.contains("閱讀紀錄"));

        app.waitMillis(600);
        View menu = app.current().findViewById(R.id.recyclerView);
        menu.scrollBy(0, menu.getHeight());
        app.row("逾期推播");
        assertEquals(LibOverdueActivity.class, app.current().getClass());
        // the school's loan not returned past its due date, not another school's
        assertTrue(app.describe(), app.texts().contains("陳小美 西遊記") && !app.texts().contains("吳小安 三國演義"));
        int before = server.rows("overdue").size();
        app.waitMillis(600);
        app.tap("sendText");
        assertEquals("已推播逾期通知", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.rows("overdue").size());
    }

    /** My records (the home's record icon) list the teacher's loans, each with its lend and return dates. */
    @Test
    public void myRecordsListTheLoans() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        app.waitMillis(600);
        app.tap("img_my_rec");

        assertEquals(LibRecActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("小王子", "夏綠蒂的網", "草房子")));
        String lent = LocalDate.now().minusDays(60).toString();
        String returned = LocalDate.now().minusDays(50).toString();
        assertTrue(texts.toString(), texts.contains("借閱 " + lent + "　歸還 " + returned));
    }

    /** The menu's lists come from the school's records: its library, SR books, fairs. */
    @Test
    public void libraryMenuListsTheSchoolsRecords() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("國資圖");

        String[][] shown = {{"圖書館", "開放時間"}, {"SR書目", "神奇樹屋"}, {"書展活動", "冬季主題書展"}};
        for (String[] menu : shown) {
            app.waitMillis(600);
            app.row(menu[0]);
            assertTrue(app.describe(), app.texts().contains(menu[1]));
            assertFalse(app.describe(), app.texts().contains("目前沒有資料"));
            app.back();
        }
    }

    /** Borrowing statistics count the loans of each class's students. */
    @Test
    public void borrowingStatisticsCountTheLoans() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("國資圖");
        app.waitMillis(600);
        app.row("借閱統計");

        List<String> texts = app.texts();
        // 一年甲班: 王小明's one loan
        assertEquals(texts.toString(), "借閱 1 本", texts.get(texts.indexOf("一年甲班") + 1));
    }

    /** The collection search finds the books whose title or author holds the keyword, and says whether each is lent out. */
    @Test
    public void collectionSearchByKeyword() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("國資圖");
        app.waitMillis(600);
        View menu = app.current().findViewById(R.id.recyclerView);
        menu.scrollBy(0, menu.getHeight());
        app.row("館藏查詢");
        assertTrue(app.describe(), app.texts().contains("小王子"));

        app.type("keywordEdit", "懷特");
        app.tap("searchButton");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("夏綠蒂的網") && texts.contains("E.B.懷特 在架"));
        assertFalse(texts.toString(), texts.contains("小王子"));

        app.type("keywordEdit", "小王子");
        app.tap("searchButton");
        assertTrue(app.describe(), app.texts().contains("聖修伯里 借出"));
    }

    /** Recommended books are listed by grade: of the school's grades only those with an education category are offered, the first one shown. */
    @Test
    public void recommendedBooksOfTheFirstOfferedGrade() {
        // the seed: the teacher's school has grades 1 and 2, only grade 2 with an education category
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        app.waitMillis(600);
        app.current().findViewById(R.id.recyclerView).scrollBy(0, 2000);
        app.row("推薦書籍");

        assertEquals(LibBonusListActivity.class, app.current().getClass());
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("二年級"));
        assertTrue(texts, texts.contains("青蛙與蟾蜍"));
        assertFalse(texts, texts.contains("好餓的毛毛蟲"));
    }

    /** A homeroom teacher opens the class's borrowing: each student's loan count, then one student's loans. */
    @Test
    public void classBorrowingOfTheHomeroomClass() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);

        app.openModule("國資圖");
        app.waitMillis(600);
        View menu = app.current().findViewById(R.id.recyclerView);
        menu.scrollBy(0, menu.getHeight());
        app.row("班級借閱紀錄");
        assertEquals(LibStdListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("1 王小明"));
        // the count is of the student's loans: one
        assertTrue(app.describe(), app.texts().contains("借閱 1 本"));
        assertTrue(app.describe(), app.texts().contains("2 林小華") && app.texts().contains("借閱 0 本"));

        app.waitMillis(600);
        app.row("1 王小明");
        assertEquals(LibRecActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("三隻小豬"));
    }

    /**
     * With the school's overdue right the library hub offers overdue books by year; a ticked year's tutors are notified.
     * The seed: the new library home (national_lib_new) is another school's, so this school's tutor has the hub.
     */
    @Test
    public void overdueByYearNotifiesTheTickedYear() {
        AppDriver app = otherSchoolTutor();
        SchoolServer server = AppDriver.server();

        app.openModule("國資圖");
        assertTrue(app.describe(), app.texts().containsAll(List.of("閱讀紀錄", "借閱中", "逾期書籍")));
        app.waitMillis(600);
        app.tap("model_overdue");
        assertEquals(National_libOverdueActivity.class, app.current().getClass());
        // the school's one overdue loan (吳小安's), by year
        assertTrue(app.describe(), app.texts().contains("共1本逾期") && app.texts().contains("一年級") && app.texts().contains("逾期1本"));

        app.tap("item_checkbox");
        app.waitMillis(600);
        app.tap("overdue_send");
        assertTrue(app.describe(), app.texts().contains("確定推播「圖書逾期通知」給一年級的班導師？"));
        app.row("確定");

        assertEquals("發送成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> sent = server.rows("notification").get(server.rows("notification").size() - 1);
        assertEquals("year", sent.get("type"));
        assertEquals("1", sent.get("target"));

        // the year's classes, then the class's books
        app.row("一年級");
        assertTrue(app.describe(), app.texts().contains("一年甲班") && app.texts().contains("逾期1本"));
        app.waitMillis(600);
        app.row("一年甲班");
        assertTrue(app.describe(), app.texts().contains("一年甲班-逾期書籍") && app.texts().contains("1 吳小安 三國演義"));
    }

    /** The hub counts the caller's own loans (the tutor has none); 書籍盤點 counts each scanned book of the school's collection once. */
    @Test
    public void hubCountsOwnLoansAndTakesInventory() throws Exception {
        AppDriver app = otherSchoolTutor();

        app.openModule("國資圖");
        List<String> texts = app.texts();
        assertEquals(texts.toString(), List.of("閱讀紀錄", "0本", "借閱中", "0本"), texts.subList(texts.indexOf("閱讀紀錄"), texts.indexOf("閱讀紀錄") + 4));
        app.waitMillis(600);
        app.tap("model_inventory");
        assertEquals(National_libActivity.class, app.current().getClass());

        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeCallback scanner = (BarcodeCallback) callback.get(((DecoratedBarcodeView) app.current().findViewById(R.id.barcodeScanner)).getBarcodeView());
        int before = AppDriver.server().rows("inventory").size();
        // a book scanned again after another is not counted or stored again
        for (String code : List.of("0001234", "0005678", "0001234")) {
            scanner.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null));
            app.settle();
        }
        assertTrue(app.describe(), app.texts().containsAll(List.of("已盤點 2 本", "小王子", "0001234")));
        assertEquals(1, app.texts().stream().filter("小王子"::equals).count());
        assertEquals(before + 2, AppDriver.server().rows("inventory").size());
    }

    /** The camera first granted when 書籍盤點 asks for it: the screen scans at once, without being opened again. */
    @Test
    public void inventoryScansOnceCameraIsGranted() throws Exception {
        AppDriver app = otherSchoolTutor();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        app.openModule("國資圖");
        app.waitMillis(600);
        app.tap("model_inventory");
        Activity screen = app.current();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeCallback scanner = (BarcodeCallback) callback.get(((DecoratedBarcodeView) screen.findViewById(R.id.barcodeScanner)).getBarcodeView());
        assertNotNull("the granted camera does not scan", scanner);
        scanner.barcodeResult(new BarcodeResult(new Result("0001234", null, null, BarcodeFormat.CODE_128), null));
        app.settle();
        assertTrue(app.describe(), app.texts().containsAll(List.of("已盤點 1 本", "小王子")));
    }

    /** The tutor of 海濱國小, another school, signed in past the school's popup ad. */
    private static AppDriver otherSchoolTutor() {
        AppDriver app = AppDriver.signedIn(new String[] {"teacher03", "teacher123"});
        if (app.texts().contains("今日不再顯示")) app.back();
        return app;
    }
}
