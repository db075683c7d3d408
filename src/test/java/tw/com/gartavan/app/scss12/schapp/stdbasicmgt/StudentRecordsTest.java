/*
 * Exercises the 學籍管理 student records module against the test SchoolServer through AppDriver, for a
 * principal, tutors, other schools' staff and the kindergarten manager. Tests sign in and move by
 * tapping rows by their shown text or views by their id name. They assert on the screen's texts
 * and on server tables read through AppDriver.server().rows. Several tests recreate the current
 * activity while a request is still pending, and pass if the app stays on the list screen. The
 * private helpers shown, withText, home and approve walk the view tree, the back stack or a list
 * for the tests that need them.
 */
package tw.com.gartavan.app.scss12.schapp.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.PSRegListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.stdClassListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.stdFavoriteActivity;

@RunWith(RobolectricTestRunner.class)
public class StudentRecordsTest {
    /**
     * Username and password of the kindergarten manager account.
     */
    private static final String[] KINDERGARTEN_ADMIN = {"kgadmin01", "kgadmin123"};

    @Test
    public void managerSeesTheSchoolsClassesAndOpensAClassRoster() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.row("學籍管理");
        // 人數:2 is one class's head count; containsAll needs it to show only once among the class
        // rows.
        assertTrue(app.describe(), app.texts().containsAll(List.of("一年甲班", "一年乙班", "幼兒園大班", "人數:2")));
        // the school's 8 students, by whether a parent uses the app
        assertTrue(app.describe(), app.texts().containsAll(List.of("家長已註冊APP3人", "未註冊5人")));
        app.row("一年甲班");
        assertEquals(app.describe(), stdClassListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains(" 一年甲班 1號 王小明 "));
        // The roster lists only the chosen class, so a pupil of 一年乙班 must not appear.
        assertFalse(app.describe(), app.texts().contains(" 一年乙班 1號 陳小美 "));
    }

    @Test
    public void aTutorWithoutManagerRightsLandsOnTheirOwnClassRoster() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        // A tutor without manager rights skips the class list and the module opens directly on
        // stdClassListActivity.
        assertEquals(app.describe(), stdClassListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains(" 一年甲班 2號 林小華 "));
    }

    /** 海濱國小's tutor lands on his class; the school's class list he passes shows none of 青山國小's classes. */
    @Test
    public void anotherSchoolsTutorSeesOnlyHisSchoolsClasses() {
        AppDriver app = AppDriver.signedIn(new String[]{"teacher03", "teacher123"});
        // If the sign-in shows the dialog that offers 今日不再顯示, back closes it before the module is
        // opened.
        if (app.texts().contains("今日不再顯示")) app.back();
        List<String> passed = new java.util.ArrayList<>();
        // onScreenOpened adds every opened screen's texts, so the class list this tutor passes
        // through is checked even though the test never stops on it.
        app.onScreenOpened = a -> passed.addAll(a.texts());
        app.openModule("學籍管理");
        assertTrue(app.describe(), app.texts().contains(" 一年甲班 1號 吳小安 "));
        // No passed screen may show the other school's staff name or 青山國小's registration count.
        assertFalse(String.valueOf(passed), passed.contains("陳大文") || passed.contains("家長已註冊APP3人"));
        // his pupil's record names the father, who uses the app
        app.row(" 一年甲班 1號 吳小安 ");
        assertTrue(app.describe(), app.texts().contains("吳明德"));
    }

    /** 海濱國小's principal manages its student records: he sees his school's class, not 青山國小's. */
    @Test
    public void anotherSchoolsPrincipalSeesHisSchoolsClasses() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        if (app.texts().contains("今日不再顯示")) app.back();
        app.openModule("學籍管理");
        // 人數:1 and no 一年乙班 show a class list holding only the one class of 海濱國小.
        assertTrue(app.describe(), app.texts().containsAll(List.of("一年甲班", "人數:1")) && !app.texts().contains("一年乙班"));
    }

    /** 海濱國中's tutor finds his class's pupils (蔡明哲, 何雅婷) on its roster. */
    @Test
    public void aJuniorHighTutorSeesHisClassRoster() throws Exception {
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("學籍管理");
        assertTrue(app.describe(), app.texts().containsAll(List.of(" 八年甲班 1號 蔡明哲 ", " 八年甲班 2號 何雅婷 ")));
    }

    @Test
    public void studentRecordShowsBasicInfoAndParents() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        app.row(" 一年甲班 1號 王小明 ");
        assertEquals(app.describe(), StdInfoActivity.class, app.current().getClass());
        // The birthday is in the ROC calendar form, where 106年 is 1911 + 106 = 2017.
        assertTrue(app.describe(), app.texts().containsAll(List.of("S1130001", "106年03月05日", "王志明", "林美惠", "0912000011")));
        // the record runs past the phone's screen: the student's birthday and address are scrolled to
        assertTrue(app.describe(), app.seen("106年03月05日") && app.seen("青山縣青山市中山路1號"));
        // the father uses the app (his APP badge), the mother is suspended (her mark); the father's suspend action has its icon
        assertTrue(app.describe(), app.texts().containsAll(List.of("APP", "已停權")));
        // The drawable check proves that the suspend icon actually loaded, not only that its view
        // exists.
        assertTrue(((android.widget.ImageView) app.current().findViewById(R.id.parent1_more_img)).getDrawable() != null);
        // the refund account folds under its title: its fields (and the tutor's review of the pending account) show once it is tapped
        assertTrue(app.describe(), app.seen("退費帳戶") && !app.texts().contains("004 臺灣銀行"));
        app.tap("refundTitleLayout");
        assertTrue(app.describe(), app.seen("004 臺灣銀行") && app.seen("通過"));
    }

    @Test
    public void favouriteStudentIsSavedListedAndRemoved() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.row("學籍管理");
        app.row("一年甲班");
        app.row(" 一年甲班 2號 林小華 ");
        // std_infoImg2 opens the favourite form, which shows the pupil's label before a reason is
        // typed.
        app.tap("std_infoImg2");
        assertTrue(app.describe(), String.join("|", app.texts()).contains("一年甲班 2號 林小華"));
        app.type("et_fav_reason", "需要多關心");
        app.tap("tv_fav_confirm");
        app.back();
        // Two backs leave the record and the roster for the class list, where the favourite count
        // is shown.
        app.back();
        android.widget.TextView count = app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.std_basicText1);
        // The count must read 1 and carry a start drawable, the star; contentEquals compares
        // against the CharSequence that getText returns.
        assertTrue("the count of 關注 shows with its star: " + app.describe(), "1".contentEquals(count.getText()) && count.getCompoundDrawablesRelative()[0] != null);
        app.tap("std_basicText1");
        assertEquals(app.describe(), stdFavoriteActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().containsAll(List.of("原因：需要多關心", " 一年甲班 2號 林小華 ", "女")));
        app.tap("search_itemImg2");
        // Removing the favourite asks this question first; only its 確定 clears the row and its
        // reason.
        assertTrue(app.describe(), app.texts().contains("確定要將 一年甲班 2號 林小華 取消關注嗎？"));
        app.row("確定");
        assertFalse(app.describe(), app.texts().contains("原因：需要多關心"));
    }

    @Test
    public void managerSearchFindsOnlyTheStudentsMatchingTheKeyword() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.row("學籍管理");
        app.tap("btn_search");
        app.type("std_basicEdit1", "林小");
        ((EditText) app.current().findViewById(R.id.std_basicEdit1)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // settle lets the search reply arrive before the texts are read.
        app.settle();
        String shown = String.join("|", app.texts());
        assertTrue(app.describe(), shown.contains("林小華"));
        // The excluded pupil's name lacks the keyword 林小, so its absence shows that the list was
        // filtered and not only matched.
        assertFalse(app.describe(), shown.contains("王小明"));
    }

    /** An emptied search reloads the class list; the screen made anew (the phone turned) before it arrives keeps running. */
    @Test
    public void theClassListArrivingAfterTheScreenIsMadeAnewKeepsTheAppRunning() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.row("學籍管理");
        app.tap("btn_search");
        EditText search = app.current().findViewById(R.id.std_basicEdit1);
        search.setText("林小");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Recreating before settle makes the reload's reply arrive at the rebuilt screen.
        app.current().recreate();
        app.settle();
        // The rebuilt screen shows the full list again with 一年甲班, so the late reply was applied
        // there.
        assertTrue(app.describe(), app.texts().contains("一年甲班"));
    }

    /** The graduation tab's class list fails (the server lost the session); the screen made anew before the failure arrives keeps running. */
    @Test
    public void theGraduationListFailingAfterTheScreenIsMadeAnewKeepsTheAppRunning() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        // Closes the dialog over the homepage after this sign-in by tapping its 確定 row.
        app.row("確定");
        app.row("學籍管理");
        app.row("入離校作業");
        // Restarting the server drops the signed-in session, so the graduation tab's request
        // fails.
        AppDriver.restartServer();
        app.current().findViewById(R.id.tv_tab_graduation).performClick();
        // The screen is rebuilt before settle, so the failure reaches the new instance.
        app.current().recreate();
        app.settle();
        // To pass, StdBasicListActivity only needs to still be the current screen.
        assertTrue(app.describe(), app.current() instanceof tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdBasicListActivity);
    }

    @Test
    public void titleBackLeavesAClassSearchForTheWholeClass() {
        AppDriver app = AppDriver.signedIn(AppDriver.ADMIN);
        app.row("學籍管理");
        app.row("一年甲班");
        app.type("std_basicEdit1", "林小");
        app.tap("std_basicImgBtn1");
        assertFalse(app.describe(), String.join("|", app.texts()).contains("王小明"));
        // The title's back icon is tapped by its drawable, ic_media_previous; it leaves the search
        // and the whole class shows again.
        app.tapIcon(android.R.drawable.ic_media_previous);
        assertEquals(app.describe(), stdClassListActivity.class, app.current().getClass());
        assertTrue(app.describe(), String.join("|", app.texts()).contains("王小明"));
    }

    @Test
    public void aKindergartenStudentWithoutANameIsRefused() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("學籍管理");
        // The student rows are counted first, so the refusal can be checked as no new row.
        int before = AppDriver.server().rows("student").size();
        app.tap("btn_add_student");
        app.type("et_idno", "Q100000009");
        // btn_check is never tapped and the name is left empty, and the missing name is the
        // refusal the test expects.
        app.tap("tv_confirm");
        assertEquals("請輸入幼生姓名", ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppDriver.server().rows("student").size());
    }

    /**
     * A parent registers through the login screen's registration (林小華's, a new phone); the registration waits
     * for the class tutor, whose 訊息中心 message opens the review list; once the tutor approves it, the class
     * roster counts the parent as an app user.
     */
    @Test
    public void tutorApprovesAParentsRegistrationFromItsMessage() {
        SchoolServer server = AppDriver.server();
        AppDriver parent = new AppDriver().launch();
        // The parent picks county, district and school on the login screen before opening the
        // registration.
        parent.row("青山縣").row("青山市").row("青山國小");
        parent.tap("parentRegisterText");
        parent.tap("schnameText").row("青山市").row("青山國小");
        ((Spinner) parent.current().findViewById(R.id.clsSpinner)).setSelection(1);
        ((Spinner) parent.current().findViewById(R.id.noSpinner)).setSelection(1);
        // settle lets the spinners' selection handlers run before the phone number is typed.
        parent.settle();
        parent.type("phoneText", "0912345678").tap("sendBtn");
        // lastSmsCode returns the verification code that the test server recorded as sent to this
        // phone.
        parent.type("codeText", server.lastSmsCode("0912345678")).tap("nextBtn");
        assertTrue(parent.describe(), parent.texts().contains("林小華"));

        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.row("學籍管理");
        // waiting for review, the new parent is not yet counted
        assertTrue(app.describe(), app.texts().containsAll(List.of("家長已註冊APP1人", "未註冊2人")));
        home(app);
        app.openModule("訊息中心");
        app.row("家長申請綁定");
        app.tap("actionText");
        assertEquals(app.describe(), PSRegListActivity.class, app.current().getClass());
        // The new registration shows as P plus its phone number; the other name is a second
        // registration that is still pending.
        assertTrue(app.describe(), app.texts().containsAll(List.of("P0912345678", "林大同")));
        // each registration shows its two buttons with their words
        assertTrue(app.describe(), app.texts().containsAll(List.of("退回", "核准")));
        // approve finds the row by its idno text and taps that row's 核准 button.
        approve(app, "P0912345678");
        assertFalse(app.describe(), app.texts().contains("P0912345678"));
        // the list again, from the message: the approved registration is gone, the other still waits
        app.back();
        // Back and actionText reopen the list from the same message, so the list is fetched again
        // from the server.
        app.tap("actionText");
        assertFalse(app.describe(), app.texts().contains("P0912345678"));
        assertTrue(app.describe(), app.texts().contains("林大同"));
        home(app);
        app.openModule("學籍管理");
        // Approval moves one pupil over: registered 1 + 1 = 2, unregistered 2 − 1 = 1.
        assertTrue(app.describe(), app.texts().containsAll(List.of("家長已註冊APP2人", "未註冊1人")));
    }

    @Test
    public void graduatesSetAsLeftLeaveTheGraduatingClass() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("確定");
        app.row("學籍管理");
        app.row("入離校作業");
        app.tap("tv_tab_graduation");
        // The graduating class holds 3 pupils, 1 boy and 2 girls.
        assertTrue(app.describe(), app.texts().contains("共 3 人 (男1/女2)"));
        app.row("幼兒園大班");
        assertTrue(app.describe(), app.texts().contains("幼兒園大班 1號 張小寶"));
        app.row("設定離校");
        // 設定離校 lists the class's pupils; the chosen row is then confirmed twice, through the
        // picker and then the question.
        app.row("1號 張小寶 男");
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("確定要將此學生設為離校嗎？"));
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("設定離校成功"));
        app.row("確定");
        assertFalse(app.describe(), app.texts().contains("幼兒園大班 1號 張小寶"));
        app.back();
        // The one boy set as left takes the count from 3 with 男1 to 2 with 男0.
        assertTrue("the class counts its other two now: " + app.describe(), app.texts().contains("共 2 人 (男0/女2)"));
    }

    /** The shown view of this id. */
    private static View shown(View v, int id) {
        // A hidden view ends the search of its whole subtree, so a view inside a hidden tab is
        // never returned even when it has the id.
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                // The search goes depth first, and the first shown match in child order is the one
                // returned.
                View f = shown(((android.view.ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Back to the homepage. */
    private static void home(AppDriver app) {
        // Presses back at most six times, and stops early once a HomepageActivity is current; a
        // screen deeper than that stays where it is.
        for (int i = 0; i < 6 && !(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity); i++) app.back();
    }

    /** Taps 核准 on the review row showing this ID. */
    private static void approve(AppDriver app, String idno) {
        androidx.recyclerview.widget.RecyclerView list = app.current().findViewById(R.id.recyclerView);
        // Only the list's attached children are searched, so the registration must be among the
        // rows laid out at the moment.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (idno.equals(((android.widget.TextView) item.findViewById(R.id.idno)).getText().toString())) {
                item.findViewById(R.id.approve).performClick();
                // settle lets the approval request finish before the caller reads the list.
                app.settle();
                return;
            }
        }
        // If no attached row shows this id, the test fails with the current screen's description.
        throw new AssertionError("no registration of " + idno + " on " + app.describe());
    }

    @Test
    public void kindergartenManagerSeesTheTransferOutRecords() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("學籍管理");
        app.row("入離校作業");
        app.tap("tv_tab_transfer_out");
        assertTrue(app.describe(), app.texts().contains("錢小樂"));
        // The transfer-out tab lists only transfers out, so the pupil who transferred in must not
        // appear.
        assertFalse(app.describe(), app.texts().contains("趙小安"));
    }

    /** A transfer-out record's cancel is answered after the screen is made anew; the app keeps running. */
    @Test
    public void aCancelledTransferAnsweredAfterTheScreenIsMadeAnewKeepsTheAppRunning() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("學籍管理");
        app.row("入離校作業");
        app.tap("tv_tab_transfer_out");
        app.row("取消轉出");
        // withText searches the latest dialog's decor view for its 確定 button, because the dialog's
        // views are not the activity's.
        withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "確定").performClick();
        // Recreating before settle makes the cancel's answer reach the rebuilt screen.
        app.current().recreate();
        app.settle();
        assertTrue(app.describe(), app.current() instanceof tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdBasicListActivity);
    }

    /** The view showing this text. */
    private static View withText(View v, String text) {
        // Matches on the exact full text; TextView subclasses such as Button match too, and the
        // first in depth-first order wins.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void aStudentTransferredOutLeavesTheRosterAndIsRecorded() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("確定");
        app.row("學籍管理");
        app.row("幼兒園大班");
        app.row(" 幼兒園大班 1號 張小寶 ");
        app.row("轉出");
        assertTrue(app.describe(), app.texts().contains("確定要將此學生轉出嗎？"));
        app.row("確定");
        assertTrue(app.describe(), app.texts().contains("轉出成功"));
        app.row("確定");
        // Once the transfer-out is confirmed, the class roster reloads without the pupil.
        assertFalse("the roster no longer lists the student: " + app.describe(), app.texts().contains(" 幼兒園大班 1號 張小寶 "));
        home(app);
        app.row("學籍管理");
        app.row("入離校作業");
        app.tap("tv_tab_transfer_out");
        // the shown tab's search box (each record tab has one)
        EditText search = (EditText) shown(app.current().getWindow().getDecorView(), R.id.et_search);
        search.setText("張小寶");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertTrue(app.describe(), app.texts().contains("張小寶"));
        // The transfer-out record shows the student id and the student number together as one
        // text.
        assertTrue(app.describe(), app.texts().contains("1130004 K1130001"));
    }
}
