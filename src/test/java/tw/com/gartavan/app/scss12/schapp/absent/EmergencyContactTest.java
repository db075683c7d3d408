/*
 * Follows one reminder through three sign-ins on a single driver. The teacher opens today's
 * absentee, sends 提醒請假, and the newest appmessage row gives the send time that the history row
 * must show. The parent then signs in and opens the message in 訊息中心, which marks it read on the
 * server and leads to the leave form. Finally the teacher signs in again and finds the history
 * entry now shows 已讀.
 */
package tw.com.gartavan.app.scss12.schapp.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;

/** The tutor reaches the parent of a student absent today (出缺席 → 今日缺曠 → 緊急聯絡). */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactTest {

    /** The reminder goes to 王志明's 訊息中心; its history row says when, to whom, and 未讀 until he opens it there, then 已讀. */
    @Test
    public void tutorRemindsTheParentOfAnAbsentStudent() throws Exception {
        AppDriver app = AbsentSteps.signedIn(AppDriver.TEACHER);
        app.openModule("出缺席");
        assertTrue(app.describe(), app.texts().contains("今日有 1 名學生缺曠"));
        app.tap("rollcallAbsentLayout").waitMillis(600).row("王小明(一年甲班 1號)").waitMillis(600);
        assertTrue(app.describe(), app.texts().contains("王志明"));

        app.row("提醒請假");
        // The reminder is taken to be the newest appmessage row, so the server must append sent
        // messages at the end.
        List<Map<String, Object>> sent = AbsentSteps.server.rows("appmessage");
        Map<String, Object> notice = sent.get(sent.size() - 1);
        assertEquals("TEST-P001", notice.get("recipient"));
        // The first twelve digits of sms_factsnd are read as year, month, day, hour and minute, so
        // digits YYYYMMDDhhmm become "YYYY-MM-DD hh:mm 發送推播" and any further digits are dropped; a
        // value that does not match is left as it is, and the next check then fails.
        String at = String.valueOf(notice.get("sms_factsnd")).replaceFirst("(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)\\d*", "$1-$2-$3 $4:$5 發送推播");
        // until waits for the 未讀 label, and only then does seen look for the formatted send time.
        assertTrue(app.describe(), app.until(() -> app.seen("未讀")).seen(at));

        while (!(app.current() instanceof HomePageNewActivity)) app.back();
        // Signing out goes through the side menu and its confirm dialog, so the next signIn starts
        // from the sign-in screen.
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.PARENT[0], AppDriver.PARENT[1], null);
        // he opens it in 訊息中心 (a message only listed, 複檢通知, stays unread)
        app.openModule("訊息中心").row("提醒請假").tap("actionText");
        // findFirst().get() throws if no 複檢通知 row exists; its is_read still being "0" shows that
        // only the opened message is marked read.
        assertEquals("0", AbsentSteps.server.rows("appmessage").stream().filter(m -> "複檢通知".equals(m.get("title"))).findFirst().get().get("is_read"));
        // The class is compared by its simple name alone, without importing StdLeaveApplyActivity.
        assertEquals(app.describe(), "StdLeaveApplyActivity", app.current().getClass().getSimpleName());

        while (!(app.current() instanceof HomePageNewActivity)) app.back();
        app.tap("menuBtn").waitMillis(700).row("登出").row("確定");
        app.signIn("青山縣", "青山市", "青山國小", AppDriver.TEACHER[0], AppDriver.TEACHER[1], null);
        app.openModule("出缺席").tap("rollcallAbsentLayout").waitMillis(600).row("王小明(一年甲班 1號)");
        app.until(() -> app.texts().contains("已讀"));
        // indexOfSubList needs these five texts next to each other and in this order, so the time,
        // relation, name and 已讀 must all belong to the same history entry.
        assertTrue(app.describe(), Collections.indexOfSubList(app.texts(), List.of("提醒紀錄", at, "父親", "王志明", "已讀")) >= 0);
    }
}
