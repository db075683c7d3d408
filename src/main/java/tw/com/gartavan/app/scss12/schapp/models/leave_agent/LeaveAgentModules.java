/*
 * Maps web-leave_agent to LeaveAgentActivity and app-staff-attendance to NewLeaveAgentActivity in
 * a static block that runs when register() first loads the class.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import app.core.AppGlobals;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;

/** 差勤（代假）模組代碼對應的畫面 */
public class LeaveAgentModules {
    static {
        AppGlobals.registerModule("web-leave_agent", LeaveAgentActivity.class);
        AppGlobals.registerModule("app-staff-attendance", NewLeaveAgentActivity.class);
    }

    public static void register() {
    }
}
