package tw.com.gartavan.app.scss12.schapp.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

@RunWith(RobolectricTestRunner.class)
public class StudentEditTest {
    private static final String[] KINDERGARTEN_ADMIN = {"kgadmin01", "kgadmin123"};

    @Test
    public void aNewKindergartenIdIsCheckedByItsFormat() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("學籍管理");
        app.tap("btn_add_student");
        // no check result shows before the check
        assertTrue(app.describe(), !app.texts().contains("系統檢查通過") && !app.texts().contains("系統檢查未通過"));
        app.type("et_idno", "Q100000009");
        app.tap("btn_check");
        assertTrue(app.describe(), app.texts().contains("身分證字號格式錯誤"));
        // a failed check leaves the student's fields disabled, as the form is
        assertTrue(app.describe(), !ShadowDialog.getLatestDialog().findViewById(R.id.et_name).isEnabled());
        app.type("et_idno", "Q100000004");
        app.tap("btn_check");
        assertTrue(app.describe(), app.texts().contains("身分證字號可以使用"));
    }

    @Test
    public void aKindergartenStudentIsAddedToTheClassAndCounted() throws Exception {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("學籍管理");
        assertTrue(app.describe(), String.join("|", app.texts()).contains("幼兒園大班"));
        app.tap("btn_add_student");
        Dialog form = ShadowDialog.getLatestDialog();
        app.type("et_idno", "Q100000004");
        app.tap("btn_check");
        app.type("et_name", "周小軒").type("et_reg_addr", "中山路3號").type("et_phone", "0912000050").type("et_no", "4");
        app.tap("cb_same_address");
        app.tap("layout_reg_city");
        app.row("青山縣");
        form.findViewById(R.id.layout_reg_dist).performClick();
        app.settle().row("青山市");
        form.findViewById(R.id.layout_class).performClick();
        app.settle().row("幼兒園大班");
        form.findViewById(R.id.layout_birth).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        birth.updateDate(2020, 4, 1);
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        form.findViewById(R.id.tv_confirm).performClick();
        app.settle().waitMillis(1500);
        assertTrue(app.describe(), app.texts().contains("新增成功"));
        app.row("確定");
        // the class's count takes the new student in, a boy by the ID's second digit (Q1…)
        List<String> shown = app.texts();
        assertEquals(AppDriver.server().rows("stdbasic").toString(), List.of("人數:4", "男:2", "女:2"),
                shown.subList(shown.indexOf("幼兒園大班") + 1, shown.indexOf("幼兒園大班") + 4));
        app.row("幼兒園大班").row(" 幼兒園大班 4號 周小軒 ");
        assertTrue(app.describe(), app.texts().contains("男"));
        // his record shows the birthday and the contact address entered for him
        assertTrue(app.describe(), app.texts().containsAll(List.of("109年05月01日", "青山縣青山市中山路3號")));
        // his own student number, of the kindergarten's form (K1130001), so no other pupil's refund account is his
        assertTrue(app.describe(), app.texts().contains("K1130004"));
        assertFalse(app.describe(), app.texts().toString().contains("王志明"));
        // his ID is now a stored student's: the add form's check refuses it
        app.back().back().tap("btn_add_student").type("et_idno", "Q100000004").tap("btn_check");
        assertTrue(app.describe(), app.texts().contains("此身分證字號已存在"));
        // he is the school's pupil: the nurse can register a visit for him
        nursesSeats(app, "幼兒園大班");
        assertTrue(app.describe(), app.texts().contains("4 周小軒"));
        // the visit is joined with him by the ID number the app sends
        app.row("4 周小軒").row("發燒").row("送出");
        List<Map<String, Object>> visits = AppDriver.server().rows("health_acc");
        Map<String, Object> visit = visits.get(visits.size() - 1);
        assertEquals(String.valueOf(visit), List.of("Q100000004", "周小軒", "4", "幼兒園大班"),
                java.util.Arrays.asList(visit.get("pid"), visit.get("stdname"), String.valueOf(visit.get("stdno")), visit.get("classname")));
        androidx.recyclerview.widget.RecyclerView list = app.current().findViewById(R.id.recyclerView1);
        list.scrollBy(0, 4000);
        assertTrue(app.settle().describe(), app.texts().contains("幼兒園大班 4號 周小軒 內科"));
    }

    /** The app offers 編輯 of a record to the kindergarten's director (its own records), not to a primary school's principal. */
    @Test
    public void managerEditsAStudentsNameAndTheRecordShowsIt() throws Exception {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("學籍管理");
        app.row("幼兒園大班");
        app.row(" 幼兒園大班 1號 張小寶 ");
        app.tap("btn_edit_basic");
        app.type("et_name", "張小豪").type("et_contact_addr", "中山路8號");
        app.tap("tv_confirm").until(() -> app.texts().contains("儲存成功"));
        assertTrue(app.describe(), app.texts().contains("儲存成功"));
        // the record reloads under its progress dialog: its name shows once that is gone
        app.row("確定").until(() -> !app.texts().contains("資料處理中") && app.texts().contains("張小豪"));
        assertTrue(app.describe(), app.texts().containsAll(List.of("張小豪", "青山縣青山市中山路8號")));
        // the school's other lists name him so too
        nursesSeats(app, "幼兒園大班");
        assertTrue(app.describe(), app.texts().contains("1 張小豪"));
    }

    /** Back to the homepage, signs out, signs in as the nurse and opens 學生健康's 登錄 at this class's seats. */
    private static void nursesSeats(AppDriver app, String className) throws Exception {
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", "nurse01", "nurse123", null).openModule("學生健康").tap("registerBtn");
        app.row("請選擇班級  ▼").row(className).row("請選擇座號  ▼");
    }

    /**
     * A class change moves the student's term record out of the old class and into the chosen one, then saves the
     * record; the kindergarten's second class is added in HR first.
     */
    @Test
    public void managerMovesAStudentToAnotherClassAndTheRostersFollow() throws Exception {
        AppDriver hr = AppDriver.signedIn(AppDriver.ADMIN);
        hr.openModule("人事資料");
        hr.row("班級管理");
        hr.tap("btn_add_class").tap("layout_edu_system").row("幼兒園");
        hr.tap("layout_class_code").row("002");
        hr.type("et_class_name", "幼兒園小班");
        hr.tap("layout_class_type1").row("幼兒園");
        hr.tap("layout_class_type2").row("一般");
        hr.tap("btn_confirm");
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        while (!(hr.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) hr.back();
        hr.tap("menuBtn").waitMillis(700).row("登出").row("確定");

        AppDriver app = hr.signIn("青山縣", "青山市", "青山國小", KINDERGARTEN_ADMIN[0], KINDERGARTEN_ADMIN[1], null);
        app.row("學籍管理");
        app.row("幼兒園大班");
        app.row(" 幼兒園大班 1號 張小寶 ");
        app.tap("btn_edit_basic");
        app.tap("layout_class").row("幼兒園小班");
        app.tap("tv_confirm");
        assertTrue(app.describe(), app.texts().contains("儲存成功"));
        app.row("確定");
        app.back();
        app.back();
        app.row("幼兒園小班");
        assertTrue(app.describe(), app.texts().contains(" 幼兒園小班 1號 張小寶 "));
        app.back();
        app.row("幼兒園大班");
        assertFalse(app.describe(), String.join("|", app.texts()).contains("張小寶"));
    }

    @Test
    public void entryExitTabsShowTheTermsEntriesTheClassesAndTheWeeksFigures() {
        AppDriver app = AppDriver.signedIn(KINDERGARTEN_ADMIN);
        app.row("學籍管理");
        app.row("入離校作業");
        app.tap("tv_tab_transfer_in");
        assertTrue(app.describe(), app.texts().contains("趙小安"));
        assertFalse(app.describe(), app.texts().contains("錢小樂"));
        app.tap("tv_tab_graduation");
        assertTrue(app.describe(), app.texts().containsAll(List.of("幼兒園大班", "共 3 人 (男1/女2)")));
        app.tap("tv_tab_stat");
        assertTrue(app.describe(), app.texts().containsAll(List.of("班級總數 3", "學生總數 8")));
    }
}
