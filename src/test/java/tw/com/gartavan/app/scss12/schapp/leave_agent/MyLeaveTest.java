/*
 * Tests revoking an approved leave, switching the signed-in user between principal and teacher
 * with LeaveAgentFlow.switchTo. The principal approves the seeded leave on tile 4, and the teacher
 * asks on tile 2 to revoke it. Once the principal approves that request, the teacher's row reads
 * 註銷.
 */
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
    public void aTeacherAsksToRevokeAnApprovedLeaveAndThePrincipalSignsIt() {
        // the school asks for a revoke (apply_revoke_leave 1) of an approved leave only: the principal approves it first
        AppDriver app = LeaveAgentFlow.newMenu(AppDriver.ADMIN);
        app.tap("missionLayout_4").tap("approve").tap("confirmLinear");
        app = LeaveAgentFlow.switchTo(app, AppDriver.TEACHER);
        app.tap("missionLayout_2").row("事假 已核准");
        assertTrue(app.describe(), app.texts().contains("看牙醫"));
        assertTrue(app.describe(), app.texts().stream().anyMatch(t -> t.startsWith("簽核人員 校長 同意\n")));

        // Picks 申請註銷 on the opened leave, types the reason into edit_reason and confirms, and the
        // toast is checked right after.
        app.row("申請註銷").type("edit_reason", "改期").tap("cardview_confirm");
        assertEquals(ShadowToast.getTextOfLatestToast(), "申請註銷成功", ShadowToast.getTextOfLatestToast());
        // back on my list: the leave stays approved until the principal signs its revoke request
        assertTrue(app.describe(), app.texts().contains("事假 已核准 (註銷申請中)"));

        app = LeaveAgentFlow.switchTo(app, AppDriver.ADMIN);
        app.tap("missionLayout_4");
        assertTrue(app.describe(), app.texts().contains("看牙醫") && app.seen("(註銷申請中)"));
        app.tap("approve").tap("confirmLinear");
        // After the revoke is signed, the list must scroll to a total of one row and show no
        // pending-revoke mark.
        assertTrue(app.describe(), LeaveAgentFlow.scrolledTo(app, "recyclerView", "共1筆") && !app.texts().contains("(註銷申請中)"));

        app = LeaveAgentFlow.switchTo(app, AppDriver.TEACHER);
        app.tap("missionLayout_2");
        assertTrue(app.describe(), app.texts().contains("事假 註銷"));
    }
}
