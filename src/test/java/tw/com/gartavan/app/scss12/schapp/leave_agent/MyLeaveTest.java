package tw.com.gartavan.app.scss12.schapp.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.gartavan.app.scss12.schapp.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MyLeaveTest {
    @Test
    public void aTeacherOpensALeaveFromTheListAndAsksToRevokeIt() {
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.TEACHER);
        app.tap("missionLayout_2").row("事假 簽核中");
        assertTrue(app.describe(), app.texts().contains("看牙醫"));
        assertTrue(app.describe(), app.texts().contains("簽核人員 校長 待簽核\n"));

        app.tap("cardview_del").type("edit_reason", "改期").tap("cardview_confirm");
        assertEquals(ShadowToast.getTextOfLatestToast(), "申請註銷成功", ShadowToast.getTextOfLatestToast());
        // back on my list, which shows the leave being revoked, or cancelled
        assertTrue(app.describe(), app.texts().contains("事假 撤銷申請中") || app.texts().contains("事假 註銷"));
    }
}
