package tw.com.gartavan.app.scss12.schapp.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.Msgpush2AddActivity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.Msgpush2DetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.Msgpush2MainActivity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.Msgpush2SettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.Msgpush2StatActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/** msgpush2 公告推播: the jobs from the homepage, against the school server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Msgpush2Test {

    private SchoolServer server;

    /** Signs in (the stand-in started fresh) and opens 訊息推播 from the homepage. */
    private AppDriver open(String[] account) throws Exception {
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", account[0], account[1], null);
        return app.openModule("訊息推播");
    }

    /** Back to the homepage, signs out (登出) and signs in as another account; opens 訊息推播. */
    private static AppDriver switchTo(AppDriver app, String[] account) throws Exception {
        return switchTo(app, "青山國小", account);
    }

    /** The same, at a school of 青山市 (青山國小) or of 綠水鄉. */
    private static AppDriver switchTo(AppDriver app, String school, String[] account) throws Exception {
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出");
        app.row("確定");
        app.signIn("青山縣", school.equals("青山國小") ? "青山市" : "綠水鄉", school, account[0], account[1], null);
        return app.openModule("訊息推播");
    }

    /** Taps the i-th icon button on the right of the screen's top bar (they carry no id or text). */
    private static void tapTopRight(AppDriver app, int i) {
        ViewGroup top = (ViewGroup) ((ViewGroup) app.current().findViewById(R.id.modeltopLayout)).getChildAt(0);
        for (int c = 0; c < top.getChildCount(); c++) {
            View v = top.getChildAt(c);
            if (v instanceof LinearLayout && (((FrameLayout.LayoutParams) v.getLayoutParams()).gravity & Gravity.END) == Gravity.END) {
                ((ViewGroup) v).getChildAt(i).performClick();
                app.settle();
                return;
            }
        }
        throw new IllegalStateException("no top-right buttons on " + app.describe());
    }

    /** The positive button of the showing picker or alert. */
    private static void pressOk(AppDriver app) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    private static String text(AppDriver app, int id) {
        return ((android.widget.TextView) app.current().findViewById(id)).getText().toString();
    }

    private Map<String, Object> stored(String resource, String key, String value) {
        for (Map<String, Object> row : server.rows(resource)) {
            if (value.equals(String.valueOf(row.get(key)))) return row;
        }
        return null;
    }

    @Test
    public void teacherBrowsesAndReadsAnAnnouncement() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        assertTrue(app.describe(), app.texts().contains("運動會通知"));
        app.row("運動會通知");
        assertEquals(app.describe(), Msgpush2DetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("本校運動會將於十一月舉行，請家長踴躍參加。"));
        // the principal's: the teacher neither edits, resends nor reads its statistics
        assertTrue(app.describe(), !app.texts().contains("統計") && app.texts().stream().noneMatch(t -> t.contains("編輯") || t.contains("再次發送")));
    }

    @Test
    public void parentSignsForAnAnnouncement() throws Exception {
        AppDriver app = open(AppDriver.PARENT);
        app.row("運動會通知");
        app.tap("btn_sign").row("確定");
        assertTrue(app.describe(), app.texts().contains("已簽收"));
        // opened again, it is signed and asks no more
        app.back().row("運動會通知");
        assertEquals(app.describe(), Msgpush2DetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("已簽收") && !app.texts().contains("簽收"));
        // a parent reviews nothing: no pending bar
        app.back();
        assertTrue(app.describe(), app.texts().stream().noneMatch(t -> t.contains("待審核")));
        // the sign is parent01's own: another parent still has to sign
        app = switchTo(app, new String[] {"parent02", "parent123"});
        app.row("運動會通知");
        assertTrue(app.describe(), app.texts().contains("簽收") && !app.texts().contains("已簽收"));
    }

    @Test
    public void teacherPublishesAnAnnouncement() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        compose(app, "家長日通知", "十月二十日家長日，歡迎蒞校。");
        app.tap("tv_submit");
        Map<String, Object> row = stored("announcement", "title", "家長日通知");
        assertEquals("十月二十日家長日，歡迎蒞校。", row.get("content"));
        assertEquals("lv-1", row.get("level"));
        // not pinned unless the user turns the switch on
        assertEquals(Boolean.FALSE, row.get("isPinned"));
        // the admin sees it waiting, sent by the teacher
        app = switchTo(app, AppDriver.ADMIN);
        app.tap("linear_approve_bar");
        assertTrue(app.waitMillis(100).describe(), app.texts().stream().anyMatch(t -> t.startsWith("發送人：陳大文　送審時間：" + java.time.LocalDate.now())));
    }

    /** Opens the form, types the title and body, takes the offered dates and picks 行政公告 / 一般. */
    private static void compose(AppDriver app, String title, String content) {
        tapTopRight(app, 0);
        app.type("et_title", title).type("et_content", content);
        app.tap("tv_start_date");
        pressOk(app);
        pressOk(app);
        app.row("行政公告").row("一般");
    }

    /** A file picked as the attachment is uploaded with the announcement and listed on it. */
    @Test
    public void adminAttachesAPickedFile() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        compose(app, "畢業典禮通知", "請家長填寫同意書。");
        app.tap("tv_add_attach");
        File picked = new File(File.createTempFile("msgpush2", ".pdf").getParentFile(), "同意書.pdf");
        Files.write(picked.toPath(), "%PDF-1.4".getBytes());
        // the system picker hands the picked file back to the form
        ShadowActivity.IntentForResult req = shadowOf(app.current()).getNextStartedActivityForResult();
        shadowOf(app.current()).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.settle();
        assertTrue(app.describe(), app.texts().contains("同意書.pdf"));
        app.tap("tv_submit").row("確定");
        // the newest comes first
        java.util.List<String> texts = app.texts();
        assertTrue(app.describe(), texts.contains("畢業典禮通知") && (!texts.contains("運動會通知") || texts.indexOf("畢業典禮通知") < texts.indexOf("運動會通知")));

        app.type("et_keyword", "畢業").waitMillis(600);
        app.row("畢業典禮通知");
        assertEquals(app.describe(), Msgpush2DetailActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("同意書.pdf"));
        // a tap on it saves the file into the phone's Downloads
        org.robolectric.shadows.ShadowContentResolver media = shadowOf(app.current().getContentResolver());
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        media.registerOutputStream(Uri.parse(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        app.row("同意書.pdf").waitMillis(1000);
        assertEquals(app.describe(), "下載完成", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("%PDF-1.4", written.toString());
    }

    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        tapTopRight(app, 0);
        app.type("et_content", "沒有主旨的公告");
        app.tap("tv_submit");
        assertTrue(app.describe(), app.texts().contains("請輸入公告主旨"));
        assertEquals(null, stored("announcement", "content", "沒有主旨的公告"));
    }

    @Test
    public void teacherChoosesThePushAudience() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        tapTopRight(app, 0);
        app.tap("linear_select_target");
        app.row("全校家長").tap("tv_confirm");
        assertEquals(app.describe(), Msgpush2AddActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("已選擇 1 個推播對象"));
    }

    @Test
    public void adminApprovesAndReturnsPendingAnnouncements() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        compose(app, "家長日通知", "十月二十日家長日，歡迎蒞校。");
        app.tap("tv_submit");
        app = switchTo(app, AppDriver.ADMIN);
        assertTrue(app.describe(), app.texts().contains("您有 2 筆公告待審核"));
        app.tap("linear_approve_bar");
        // the newest first
        assertTrue(app.describe(), app.texts().contains("家長日通知") && app.texts().contains("共 2 筆待審核"));
        app.tap("tv_approval_approve").row("確定");
        assertEquals(Boolean.TRUE, stored("announcement", "title", "家長日通知").get("approve"));
        assertEquals("APPROVED", stored("announcement", "title", "家長日通知").get("approvalStatus"));
        assertTrue(app.describe(), !app.texts().contains("家長日通知") && app.texts().contains("校外教學通知"));
        app.tap("tv_approval_reject").type("et_reason", "請補上集合時間").tap("tv_confirm");
        Map<String, Object> row = stored("announcement", "uuid", "ann-0002");
        assertEquals(Boolean.TRUE, row.get("reject"));
        assertEquals("REJECTED", row.get("approvalStatus"));
        assertEquals("請補上集合時間", row.get("rejectReason"));
        // nothing waits any more: the bar is gone from the list
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.models.msgpush2.Msgpush2MainActivity)) app.back();
        assertTrue(app.describe(), app.texts().stream().noneMatch(t -> t.contains("待審核")));
    }

    @Test
    public void adminResendsAPushAndTakesAnAnnouncementDown() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        app.row("運動會通知");
        app.tap("btn_resend").row("確定").until(() -> stored("announcement", "uuid", "ann-0001").get("resend") != null);
        assertEquals(Boolean.TRUE, stored("announcement", "uuid", "ann-0001").get("resend"));
        app.tap("btn_takedown").row("確定").until(() -> stored("announcement", "uuid", "ann-0001") == null);
        assertEquals(null, stored("announcement", "uuid", "ann-0001"));
    }

    @Test
    public void adminReadsTheStatistics() throws Exception {
        // 陳大文, a parent at the school too, reads it
        AppDriver app = open(AppDriver.TEACHER);
        app.row("運動會通知");
        app = switchTo(app, AppDriver.ADMIN);
        app.row("運動會通知");
        tapTopRight(app, 0);
        assertEquals(app.describe(), Msgpush2StatActivity.class, app.current().getClass());
        // pushed to the school's parents: three, of whom 王志明 (before) and 陳大文 (now) have read it
        assertEquals("3", text(app, R.id.tv_stat_total_number));
        assertEquals("2", text(app, R.id.tv_stat_read_number));
        assertEquals("1", text(app, R.id.tv_stat_unread_number));
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("總人數", "已讀", "未讀")));
        // a tap on the parents' group lists who of them read it, and when
        app.row("家長");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("陳大文", "張美華", "未讀")));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("已讀 " + java.time.LocalDate.now())));
    }

    @Test
    public void adminChangesTheModuleSettings() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        tapTopRight(app, 1);
        assertEquals(app.describe(), Msgpush2SettingActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("行政公告") && app.texts().contains("重要"));
        // each switch stands in the row of its words
        for (int[] row : new int[][] {{R.id.switch_need_approve, R.id.tv_need_approve_label}, {R.id.switch_pinned, R.id.tv_pinned_label},
                {R.id.switch_ext_enable, R.id.tv_ext_enable_label}, {R.id.switch_ext_show_name, R.id.tv_ext_show_name_label}}) {
            assertEquals(app.current().findViewById(row[1]).getParent(), app.current().findViewById(row[0]).getParent());
        }
        // the stand-in's rule asks editors' announcements to be approved; the admin turns it off
        app.tap("switch_need_approve");
        assertEquals(Boolean.FALSE, server.rows("approval-setting").get(0).get("requiresApprovalForEditor"));
        app.tap("tv_add_category").type("et_name_edit_value", "防災公告").tap("tv_name_edit_confirm");
        assertTrue(stored("category", "name", "防災公告") != null);
        assertTrue(app.describe(), app.texts().contains("防災公告"));
        // the new category is in use at once, as the others
        assertTrue(app.describe(), !app.texts().contains("停用"));
        // the external web turned on keeps 置頂 as it was; opened again, the screen gives the page's address
        assertTrue(((android.widget.Checkable) app.current().findViewById(R.id.switch_pinned)).isChecked());
        app.tap("switch_ext_enable");
        assertTrue(((android.widget.Checkable) app.current().findViewById(R.id.switch_pinned)).isChecked());
        assertTrue(((android.widget.Checkable) app.current().findViewById(R.id.switch_ext_enable)).isChecked());
        assertEquals(Boolean.TRUE, server.rows("approval-setting").get(0).get("isPinnedSettingEnabled"));
        // the department picked for the embedded page shows on the department's row
        app.row("指定公告處室").row("教務處");
        assertEquals("教務處", ((android.widget.TextView) app.current().findViewById(R.id.tv_dept_value)).getText().toString());
        while (app.current() instanceof Msgpush2SettingActivity) app.back();
        tapTopRight(app, 1);
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.contains("127.0.0.1") && t.contains("msgpush2/embed?schno=090601")));
        assertTrue(app.describe(), !app.texts().contains("尚無法取得外掛網址"));
    }

    /** 只看待審核：清單只剩待審核的公告。 */
    @Test
    public void adminFiltersThePendingOnes() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        assertTrue(app.describe(), app.texts().contains("運動會通知") && app.texts().contains("篩選"));
        assertEquals("搜尋公告關鍵字", ((android.widget.EditText) app.current().findViewById(R.id.et_keyword)).getHint().toString());
        app.tap("btn_filter");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.cb_filter_pending).performClick();
        d.findViewById(R.id.tv_filter_apply).performClick();
        app.settle();
        assertTrue(app.describe(), app.texts().contains("校外教學通知"));
        assertTrue(app.describe(), !app.texts().contains("運動會通知"));
    }

    /** 日期區間篩選：以日期比對起始日；分類與等級的選單各有其名。 */
    @Test
    public void teacherFiltersByDates() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        app.tap("btn_filter");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("全部分類", "全部等級")));
        String day = java.time.LocalDate.now().minusDays(2).toString().replace("-", "");
        app.type("et_filter_date_from", day).type("et_filter_date_to", day).tap("tv_filter_apply");
        assertTrue(app.describe(), app.texts().contains("一年甲班親師座談會"));
        assertTrue(app.describe(), !app.texts().contains("運動會通知"));
    }

    /** Another school's teacher lists none of this school's announcements. */
    @Test
    public void anotherSchoolListsNoneOfThese() throws Exception {
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        app.openModule("訊息推播");
        assertEquals(app.describe(), Msgpush2MainActivity.class, app.current().getClass());
        assertTrue(app.describe(), !app.texts().contains("運動會通知") && !app.texts().contains("校外教學行前說明"));
        // its tutor, a homeroom editor, publishes as himself: his form offers his class, and it goes out at once, unreviewed
        compose(app, "海濱家長日", "歡迎蒞校。");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("一年甲班家長", "一年甲班學生", "導師公告固定推播給本班學生與家長")));
        app.tap("tv_submit").row("確定");
        assertEquals("林志豪", stored("announcement", "title", "海濱家長日").get("senderName"));
        assertEquals("NO_REVIEW_NEEDED", stored("announcement", "title", "海濱家長日").get("approvalStatus"));
        assertTrue(app.describe(), app.texts().contains("海濱家長日") && app.texts().stream().noneMatch(t -> t.contains("待審核")));
        // and it reaches the class's parent
        app = switchTo(app, "海濱國小", new String[] {"parent03", "parent123"});
        app.row("班級公告");
        assertTrue(app.describe(), app.texts().contains("海濱家長日"));
    }

    /** 海濱國中's tutor, a school-wide editor, is offered his school's classes: his own, not 青山國小's; his post waits for his principal's review. */
    @Test
    public void aJuniorHighTutorIsOfferedHisOwnClass() throws Exception {
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國中", "teacher04", "teacher123", null);
        app.openModule("訊息推播");
        compose(app, "八年甲班家長會", "請準時出席。");
        app.tap("linear_select_target").tap("tv_tab_class");
        assertTrue(app.describe(), app.texts().contains("八年甲班 家長") && !app.texts().contains("一年甲班 家長"));
        app.row("八年甲班 家長").tap("tv_confirm").tap("tv_submit");
        assertEquals("PENDING", stored("announcement", "title", "八年甲班家長會").get("approvalStatus"));
        // the school's principal reviews his school's posts only
        app = switchTo(app, "海濱國中", new String[] {"admin04", "admin123"});
        assertTrue(app.describe(), app.texts().contains("您有 1 筆公告待審核"));
        app.tap("linear_approve_bar");
        assertTrue(app.describe(), app.texts().contains("八年甲班家長會") && !app.texts().contains("校外教學通知"));
        app.tap("tv_approval_approve").row("確定");
        assertEquals("APPROVED", stored("announcement", "title", "八年甲班家長會").get("approvalStatus"));
    }

    /** 班級公告：列出推播給本班的公告。 */
    @Test
    public void parentReadsTheClassTab() throws Exception {
        AppDriver app = open(AppDriver.PARENT);
        assertTrue(app.describe(), app.texts().contains("運動會通知"));
        // the tabs head the screen under the title bar, above the filter, the search and the list (or its empty notice)
        assertTrue(app.describe(), app.current().findViewById(R.id.layout_tab).getTop() < app.current().findViewById(R.id.btn_filter).getTop());
        app.row("班級公告");
        assertTrue(app.describe(), app.texts().contains("一年甲班親師座談會"));
        assertTrue(app.describe(), !app.texts().contains("運動會通知"));
    }

    /** 限推播對象：只推給一年甲班家長的公告，只列給那班的家長。 */
    @Test
    public void aPushTargetOnlyAnnouncementIsListedForItsAudienceOnly() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        postTargetOnly(app, "一甲戶外教學", "一年甲班週五戶外教學，請穿運動服。", "tv_tab_class", "一年甲班 家長");
        assertEquals("PUSH_TARGET_ONLY", stored("announcement", "title", "一甲戶外教學").get("visibilityScope"));
        assertTrue(!finds(app = switchTo(app, new String[] {"parent02", "parent123"}), "戶外教學", "一甲戶外教學"));
        assertTrue(finds(switchTo(app, AppDriver.PARENT), "戶外教學", "一甲戶外教學"));
    }

    /** 限推播對象 學務處: 學務處's nurse (his staff row's department) is its audience; 教務處's tutor is not. */
    @Test
    public void aDepartmentsAnnouncementReachesItsStaff() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        postTargetOnly(app, "學務處會議", "週三開會。", "tv_tab_department", "學務處");
        assertTrue(finds(app = switchTo(app, new String[] {"nurse01", "nurse123"}), "學務處", "學務處會議"));
        assertTrue(!finds(switchTo(app, AppDriver.TEACHER), "學務處", "學務處會議"));
    }

    /** Composes a post to one audience of a tab, visible to that audience only (限推播對象), and sends it. */
    private static void postTargetOnly(AppDriver app, String title, String body, String tab, String audience) {
        compose(app, title, body);
        app.tap("linear_select_target").tap(tab).row(audience).tap("tv_confirm");
        app.row("限推播對象").tap("tv_submit").row("確定");
    }

    /** Whether a keyword search of the list shows the title. */
    private static boolean finds(AppDriver app, String keyword, String title) {
        app.type("et_keyword", keyword).waitMillis(600);
        return app.texts().contains(title);
    }

    /** 關鍵字篩選清單；讀過一則後，清單的點閱數加一。 */
    @Test
    public void keywordFiltersTheListAndAReadIsCounted() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        app.type("et_keyword", "校外").waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("校外教學行前說明"));
        assertTrue(app.describe(), !app.texts().contains("運動會通知"));
        assertTrue(app.describe(), app.texts().contains("點閱 0"));
        app.row("校外教學行前說明");
        assertEquals(app.describe(), Msgpush2DetailActivity.class, app.current().getClass());
        app.back().back();
        app.openModule("訊息推播");
        app.type("et_keyword", "校外").waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("點閱 1"));
    }
}
