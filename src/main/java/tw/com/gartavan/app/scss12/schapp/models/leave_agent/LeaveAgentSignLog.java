package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentSignLog;

/**
 * My clock-in and clock-out records (簽到退紀錄) in the old menu: the same list as the new menu's.
 */
public class LeaveAgentSignLog extends NewLeaveAgentSignLog {
}
