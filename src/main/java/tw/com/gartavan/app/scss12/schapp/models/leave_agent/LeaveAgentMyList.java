package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentMyList;

/**
 * My leave applications (請假個人清單) in the old menu: the same list as the new menu's.
 */
public class LeaveAgentMyList extends NewLeaveAgentMyList {
}
