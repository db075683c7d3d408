package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import adapter.ItemHolder;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.LeaveListActivity;

import org.json.JSONObject;

/**
 * Staff on leave today (今日請假) from reqleave_list/select (getTodayList). A row opens the leave detail.
 */
public class LeaveAgentToday extends LeaveListActivity {

    public LeaveAgentToday() {
        super("今日請假", "getTodayList", "reqleave_list", false);
    }

    @Override
    protected void bindRow(ItemHolder holder, JSONObject item, int position) {
        bindLeave(holder, item, item.optString("teaname") + " " + item.optString("classify_name"), true);
    }
}
