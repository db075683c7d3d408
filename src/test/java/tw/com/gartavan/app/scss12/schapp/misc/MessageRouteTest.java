package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApprove;

@RunWith(RobolectricTestRunner.class)
public class MessageRouteTest {

    /** A message opened from the message centre shows its content; its action routes to the module (leave approval). */
    @Test
    public void readMessageAndFollowItsAction() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("id", 7002);
        row.put("title", "假單待簽核");
        row.put("sms_title", "假單待簽核");
        row.put("sms_cont", "王老師的假單請簽核");
        row.put("vle_owen", "人事室");
        row.put("sms_schsnd", "2026-12-14 08:00:00");
        row.put("rawdata", "{\"module\":\"web-leave_agent\",\"action\":\"approve\",\"actionname\":\"前往簽核\"}");
        AppDriver.server().rows("appmessage").add(row);

        app.openModule("訊息中心");
        app.row("假單待簽核");
        assertTrue(app.describe(), app.texts().contains("王老師的假單請簽核"));

        app.tap("actionText");
        assertEquals(LeaveAgentApprove.class, app.current().getClass());
    }

    /** A message's action for a module the user has no rights to is refused and the message stays open. */
    @Test
    public void actionForModuleWithoutRightsIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        Map<String, Object> row = new HashMap<>();
        row.put("id", 7003);
        row.put("title", "學雜費通知");
        row.put("sms_title", "學雜費通知");
        row.put("sms_cont", "請繳學雜費");
        row.put("rawdata", "{\"module\":\"web-tuition\",\"action\":\"main\"}");
        AppDriver.server().rows("appmessage").add(row);

        app.openModule("訊息中心");
        app.row("學雜費通知");
        app.tap("actionText");

        assertEquals("沒有模組權限", ShadowToast.getTextOfLatestToast());
        assertEquals(QualaTroDetailActivity.class, app.current().getClass());
    }
}
