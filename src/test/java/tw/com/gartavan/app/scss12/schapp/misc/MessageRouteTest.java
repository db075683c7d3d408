package tw.com.gartavan.app.scss12.schapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApprove;

@RunWith(RobolectricTestRunner.class)
public class MessageRouteTest {

    /** The seed's message opened from the message centre shows its content; its action routes to the module (leave approval). */
    @Test
    public void readMessageAndFollowItsAction() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("訊息中心");
        app.row("假單待簽核");
        assertTrue(app.describe(), app.texts().contains("王老師的假單請簽核"));
        // a message with no attachment or link shows no attachment or link icon
        assertFalse(app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.attachIcon).isShown());
        assertFalse(app.current().findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linkIcon).isShown());

        app.tap("actionText");
        assertEquals(LeaveAgentApprove.class, app.current().getClass());
    }

    /** A message's action for a module the user has no rights to is refused and the message stays open. */
    @Test
    public void actionForModuleWithoutRightsIsRefused() {
        AppDriver app = AppDriver.signedIn(AppDriver.TEACHER);
        app.openModule("訊息中心");
        app.row("學雜費通知");
        app.tap("actionText");

        assertEquals("沒有模組權限", ShadowToast.getTextOfLatestToast());
        assertEquals(QualaTroDetailActivity.class, app.current().getClass());
    }
}
