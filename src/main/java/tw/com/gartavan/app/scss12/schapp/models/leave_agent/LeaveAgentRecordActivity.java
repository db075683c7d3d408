package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentMyList;

/**
 * Leave records shown from the homepage leave card (請假紀錄): the user's leaves, as in the my list.
 */
public class LeaveAgentRecordActivity extends NewLeaveAgentMyList {

    public LeaveAgentRecordActivity() {
        super("請假紀錄");
    }
}
