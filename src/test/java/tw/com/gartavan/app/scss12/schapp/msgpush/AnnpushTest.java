package tw.com.gartavan.app.scss12.schapp.msgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.AppDriver;

/** 公告推播 (annpush), club push and 公告管理: the jobs from the homepage, against the school server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnnpushTest {
    private SchoolServer server;

    /** Signs in (the stand-in started fresh) and opens 公告推播 from the homepage. */
    private AppDriver open(String[] account) throws Exception {
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "青山市", "青山國小", account[0], account[1], null);
        return app.openModule("公告推播");
    }

    /** The positive button of the showing alert. */
    private static void pressOk(AppDriver app) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        app.settle();
    }

    private long count(String resource, String key, Object value) {
        return server.rows(resource).stream().filter(r -> String.valueOf(value).equals(String.valueOf(r.get(key)))).count();
    }

    @Test
    public void adminSeesTheInboxAndTheOutbox() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        assertTrue(app.describe(), app.texts().contains("收件匣(1未讀)"));
        assertTrue(app.describe(), app.texts().contains("颱風停課通知：明日全校停課一天。"));
        assertTrue(app.describe(), !app.texts().contains("查無資料"));
        app.waitMillis(600).row("寄件匣");
        // The outbox tells when each was made (the seed's one yesterday).
        String made = new java.text.SimpleDateFormat("MM/dd", java.util.Locale.ROOT).format(new java.util.Date(System.currentTimeMillis() - 86400000L));
        assertTrue(app.describe(), app.texts().contains("李美玲 " + made + " 06:50建立"));
    }

    @Test
    public void aRecipientReadsAndSignsAnAnnpush() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        assertTrue(app.describe(), app.texts().contains("收件匣(1未讀)"));
        app.waitMillis(600).row("颱風停課通知：明日全校停課一天。");
        assertTrue(app.describe(), app.texts().contains("颱風停課通知：明日全校停課一天。") && app.texts().contains("簽收"));
        app.waitMillis(600).tap("readBtn");
        assertTrue(count("web-clm2/hmrply", "parsign", "1") > 0);
        assertTrue(count("web-clm2/hmrply", "parread", "1") > 0);
        // back in the inbox it is read
        app.back();
        assertTrue(app.describe(), app.texts().contains("收件匣"));
        assertTrue(app.describe(), !app.texts().contains("收件匣(1未讀)"));
    }

    /** A mere recipient reads it with no 核准 / 退回 in sight. */
    @Test
    public void aTeacherReadsAnAnnpushWithNothingToApprove() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        app.waitMillis(600).row("颱風停課通知：明日全校停課一天。");
        assertTrue(app.describe(), app.texts().contains("颱風停課通知：明日全校停課一天。"));
        assertTrue(app.describe(), !app.texts().contains("核准") && !app.texts().contains("退回"));
    }

    /** Another school's teacher gets none of this school's pushes in the inbox. */
    @Test
    public void anotherSchoolsTeacherGetsNoneOfThese() throws Exception {
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "teacher03", "teacher123", null);
        app.openModule("公告推播");
        assertEquals(app.describe(), "AnnpushListActivity", app.current().getClass().getSimpleName());
        assertTrue(app.describe(), !app.texts().contains("颱風停課通知：明日全校停課一天。"));
    }

    /** The sender edits a seeded one: its groups come back checked and the edit is sent. */
    @Test
    public void adminEditsASentAnnpush() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        app.waitMillis(600).row("寄件匣");
        app.waitMillis(600).row("颱風停課通知：明日全校停課一天。");
        app.waitMillis(600).row("編輯");
        app.type("titleEdit", "颱風停課").type("contentEdit", "颱風停課通知：明日全校停課，後天照常上課。");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("全校教職員", "全校家長")));
        app.waitMillis(600).row("儲存");
        pressOk(app);
        assertEquals(1, count("annpush", "content", "颱風停課通知：明日全校停課，後天照常上課。"));
        assertEquals("ALLTEA,ALLPAR", server.rows("annpush").stream().filter(r -> "101".equals(String.valueOf(r.get("id")))).findFirst().get().get("sendto"));
    }

    @Test
    public void adminApprovesAReservation() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        // his school's one, not 海濱國小's
        assertTrue(app.describe(), app.texts().contains("您有1筆預約待審核"));
        app.waitMillis(600).tap("review_layout");
        assertTrue(app.describe(), !app.texts().contains("海濱國小運動會預演於週四舉行。"));
        app.waitMillis(600).row("校慶籌備會議於週五舉行。");
        app.waitMillis(600).tap("approveBtn");
        pressOk(app);
        // one record: approved, it leaves the approval list and its list status is no longer 審核中
        assertEquals(1, count("annpush", "approve_result", "1"));
        assertEquals("1", annpush(102).get("status"));
        // its messages go to 青山國小's staff and parents, none to 海濱國小's
        assertTrue(messages("校慶籌備會議於週五舉行。", "TEST-T001") > 0);
        assertEquals(0, messages("校慶籌備會議於週五舉行。", "TEST-P003"));
        // back in the approval list, nothing waits
        assertTrue(app.describe(), app.texts().contains("查無資料"));
    }

    /** 海濱國小's principal reviews his own school's reservation (none of 青山國小's); it goes to his school's parents. */
    @Test
    public void anotherSchoolsPrincipalApprovesHisOwnReservation() throws Exception {
        server = AppDriver.server();
        AppDriver app = new AppDriver().launch().signIn("青山縣", "綠水鄉", "海濱國小", "admin03", "admin123", null);
        app.openModule("公告推播");
        assertTrue(app.describe(), app.texts().contains("您有1筆預約待審核"));
        app.waitMillis(600).tap("review_layout");
        assertTrue(app.describe(), !app.texts().contains("校慶籌備會議於週五舉行。"));
        app.waitMillis(600).row("海濱國小運動會預演於週四舉行。");
        app.waitMillis(600).tap("approveBtn");
        pressOk(app);
        assertEquals("1", annpush(104).get("status"));
        assertEquals("周文彬", annpush(104).get("approvename"));
        assertEquals("2", annpush(102).get("status"));
        assertEquals(1, messages("海濱國小運動會預演於週四舉行。", "TEST-P003"));
        assertEquals(0, messages("海濱國小運動會預演於週四舉行。", "TEST-T001"));
        assertTrue(app.describe(), app.texts().contains("查無資料"));
    }

    private Map<String, Object> annpush(int id) {
        return server.rows("annpush").stream().filter(r -> String.valueOf(id).equals(String.valueOf(r.get("id")))).findFirst().get();
    }

    /** How many 訊息中心 messages of this announcement the recipient has. */
    private long messages(String content, String recipient) {
        return server.rows("appmessage").stream().filter(m -> content.equals(m.get("sms_cont")) && recipient.equals(m.get("recipient"))).count();
    }

    @Test
    public void adminReadsStatsResendsAndTakesDownAnAnnpush() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        // the admin, one of its audience (全校教職員, 全校家長), signs it in the inbox
        app.waitMillis(600).row("颱風停課通知：明日全校停課一天。");
        app.waitMillis(600).tap("readBtn");
        app.back();
        app.waitMillis(600).row("寄件匣");
        app.waitMillis(600).row("颱風停課通知：明日全校停課一天。");
        app.waitMillis(600).tap("statBtn");
        // the list runs past the phone's screen: read it as the user scrolls it through
        java.util.List<String> texts = new java.util.ArrayList<>(app.texts());
        android.view.View list = app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView);
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight());
            texts.addAll(app.settle().texts());
        }
        assertEquals(app.describe(), "已簽收", texts.get(texts.indexOf("李美玲") + 1));
        assertEquals(app.describe(), "未讀", texts.get(texts.indexOf("王志明") + 1));
        assertTrue(app.describe(), texts.contains("陳大文") && !texts.contains("林小華"));
        app.back();
        app.waitMillis(600).tap("sendBtn");
        pressOk(app);
        assertEquals(1, count("annpush", "sendTag", "0"));
        app.waitMillis(600).tap("delBtn");
        app.row("下架");
        assertEquals(app.describe(), 0, count("annpush", "id", 101));
    }

    /** A reserved push is stored for its time: before it, no recipient's 訊息中心 holds it. */
    @Test
    public void aReservedAnnpushWaitsForItsTime() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        app.waitMillis(600).row("新增");
        app.type("titleEdit", "停水通知").type("contentEdit", "週六全校停水，請家長留意。");
        app.waitMillis(600).tap("addTargetBtn");
        app.tap("checkBox").tap("tv_confirm");
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(4);
        app.tap("reserveCheckbox").tap("reserveTimeText");
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        pressOk(app);
        ((android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).updateTime(8, 0);
        pressOk(app);
        app.waitMillis(600).row("發送");
        pressOk(app);
        assertTrue(server.rows("appmessage").stream().anyMatch(m -> "TEST-T001".equals(m.get("recipient")) && (day + " 08:00").equals(m.get("send_time"))));
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.openModule("訊息中心");
        // the newest messages first: the list is there, without it
        assertTrue(app.describe(), app.texts().size() > 1 && !app.texts().contains("公告推播：停水通知"));
    }

    @Test
    public void adminComposesAnAnnpush() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        app.waitMillis(600).row("新增");
        app.type("titleEdit", "停水通知").type("contentEdit", "週六全校停水，請家長留意。");
        app.waitMillis(600).tap("addTargetBtn");
        app.tap("checkBox").tap("tv_confirm");
        app.waitMillis(600).row("發送");
        pressOk(app);
        assertEquals(1, count("annpush", "content", "週六全校停水，請家長留意。"));
        // the outbox lists it
        assertTrue(app.describe(), app.texts().contains("週六全校停水，請家長留意。"));
        // a recipient's pushed 訊息中心 message opens it
        Map<String, Object> message = server.rows("appmessage").stream()
                .filter(m -> "TEST-T001".equals(m.get("recipient")) && "週六全校停水，請家長留意。".equals(m.get("sms_cont"))).findFirst().get();
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        tw.com.gartavan.app.scss12.schapp.homepage.PushTapTest.tapPush(app, ((Number) message.get("id")).intValue(), "web-annpush", "detail", "停水通知");
        assertEquals(app.describe(), "AnnpushDetailActivity", app.current().getClass().getSimpleName());
        assertTrue(app.describe(), app.texts().contains("週六全校停水，請家長留意。"));
        // 綠水國小's principal, an identity of his own, gets none of 青山國小's push in his 訊息中心
        while (!(app.current() instanceof tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "綠水鄉", "青山縣立綠水國民小學", "admin02", "admin123", null);
        if (app.texts().contains("我知道了")) app.tap("confirmBtn"); // the school's unread announcement
        app.openModule("訊息中心");
        assertTrue(app.describe(), app.texts().contains("目前沒有資料") && !app.texts().contains("公告推播：停水通知"));
    }
}
