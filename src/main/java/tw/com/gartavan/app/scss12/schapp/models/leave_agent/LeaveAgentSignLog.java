package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import adapter.ItemHolder;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.LeaveListActivity;
import user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The leaves this position has signed (請假簽核記錄) in the old menu: approve_list/select with status "1"
 * (the approval list's status "0" is what awaits signing), each with the decision. A row opens the leave.
 */
public class LeaveAgentSignLog extends LeaveListActivity {

    public LeaveAgentSignLog() {
        super("請假簽核記錄", "getApproveList", "approve_list", true);
    }

    @Override
    protected void addParams(JSONObject params, UserInfo user) throws JSONException {
        params.put("posid", user.getPosId());
        params.put("status", "1");
    }

    @Override
    protected void bindRow(ItemHolder holder, JSONObject item, int position) {
        bindLeave(holder, item, item.optString("teaname") + " " + item.optString("classify_name") + " " + item.optString("result_desc"), true);
    }
}
