/*
 * Drives clock-in, clock-out and overtime sign-in on NewLeavePunch from the homepage's today info,
 * then checks NewLeaveAgentSignLog. Each punch is confirmed by its toast and by the time read back
 * from the screen through signed. Those times feed the sign-log assertion, so today's log row must
 * show exactly the punched times.
 */
package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentSignLog;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeavePunch;

@RunWith(RobolectricTestRunner.class)
public class PunchTest {
    /** From today's info on the homepage: clock in, clock out (early, confirmed), sign in today's overtime, and the sign log shows today's punch. */
    @Test
    public void aTeacherClocksInAndOutAndSeesItInTheSignLog() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        // Taps 確定 to clear what the homepage shows first, then opens 今日資訊.
        app.row("確定");
        app.row("今日資訊");
        app.tap("punchText");
        assertEquals(app.describe(), NewLeavePunch.class, app.current().getClass());
        assertTrue(app.describe(), app.texts().contains("今日簽到時間："));
        assertTrue(app.describe(), app.texts().contains("目前IP位置：127.0.0.1"));

        app.tap("inSetText");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("陳大文(IP:127.0.0.1)上班 刷卡成功"));
        String in = signed(app.texts(), "今日簽到時間：");
        // Only the HH:mm shape is checked, since the punched time depends on when the test runs.
        assertTrue(app.describe(), in.matches("\\d\\d:\\d\\d"));

        app.tap("outSetText");
        // before the seed's 16:00 the app asks whether to leave early
        if (app.texts().contains("未到下班時間，確定要提早簽退嗎？")) LeaveAgentFlow.confirm(app);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("下班 刷卡成功"));
        String out = signed(app.texts(), "今日簽退時間：");
        assertTrue(app.describe(), out.matches("\\d\\d:\\d\\d"));

        // today's overtime (the seed's 校慶佈置) is signed in on its own row
        assertTrue(app.describe(), app.texts().containsAll(List.of("一般加班", "事由：校慶佈置", "預計加班時間：16:00 ~ 18:00 共2時0分")));
        app.tap("cardview_in");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("加班簽到成功"));
        assertTrue(app.describe(), signed(app.texts(), "電子簽到時間：").matches("\\d\\d:\\d\\d"));

        app.tap("signLogText");
        assertEquals(app.describe(), NewLeaveAgentSignLog.class, app.current().getClass());
        List<String> log = app.texts();
        // The log labels each day by its ISO date, with that day's punches as the next text, so
        // today's row is found through LocalDate.now().
        int today = log.indexOf(LocalDate.now().toString());
        assertTrue(app.describe(), today >= 0);
        assertEquals(app.describe(), "簽到 " + in + "　簽退 " + out, log.get(today + 1));
        // Yesterday must be listed as well, so the log holds more than today's punch.
        assertTrue(app.describe(), log.contains(LocalDate.now().minusDays(1).toString()));
    }

    /**
     * Returns whatever follows the first text that starts with label, for example 07:45 from
     * 今日簽到時間：07:45. It returns an empty string when no text matches, which then fails the caller's
     * HH:mm check.
     */
    private static String signed(List<String> texts, String label) {
        for (String s : texts) if (s.startsWith(label)) return s.substring(label.length());
        return "";
    }
}
