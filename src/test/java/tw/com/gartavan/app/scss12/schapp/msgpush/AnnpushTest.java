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
        if (account == AppDriver.TEACHER) datedToday();
        return app.openModule("公告推播");
    }

    /** A received one opens for 30 days: the stored announcements are dated today. */
    private void datedToday() {
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT).format(new java.util.Date());
        for (Map<String, Object> row : server.rows("hmbook")) {
            if (row.containsKey("date")) row.put("date", today);
        }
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
        app.waitMillis(600).row("寄件匣");
        // The outbox tells when each was made.
        assertTrue(app.describe(), app.texts().contains("李美玲 10/03 06:50建立"));
    }

    @Test
    public void teacherReadsAndSignsAnAnnpush() throws Exception {
        AppDriver app = open(AppDriver.TEACHER);
        app.waitMillis(600).row("颱風停課通知：明日全校停課一天。");
        assertTrue(app.describe(), app.texts().contains("颱風停課通知：明日全校停課一天。"));
        app.waitMillis(600).tap("readBtn");
        assertTrue(count("web-clm2/hmrply", "parsign", "1") > 0);
        assertTrue(count("web-clm2/hmrply", "parread", "1") > 0);
    }

    @Test
    public void adminApprovesAReservation() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        app.waitMillis(600).tap("review_layout");
        app.waitMillis(600).row("校慶籌備會議於週五舉行。");
        app.waitMillis(600).tap("approveBtn");
        pressOk(app);
        assertEquals(2, count("hmbook", "approve_result", "1"));
    }

    @Test
    public void adminReadsStatsResendsAndTakesDownAnAnnpush() throws Exception {
        AppDriver app = open(AppDriver.ADMIN);
        app.waitMillis(600).row("寄件匣");
        app.waitMillis(600).row("颱風停課通知：明日全校停課一天。");
        app.waitMillis(600).tap("statBtn");
        assertTrue(app.describe(), app.texts().containsAll(java.util.List.of("王志明", "已簽收", "林小華", "未讀")));
        app.back();
        app.waitMillis(600).tap("sendBtn");
        pressOk(app);
        assertEquals(1, count("hmbook", "sendTag", "0"));
        app.waitMillis(600).tap("delBtn");
        pressOk(app);
        assertEquals(0, count("hmbook", "id", 101));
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
        assertEquals(1, count("hmbook", "content", "週六全校停水，請家長留意。"));
    }
}
