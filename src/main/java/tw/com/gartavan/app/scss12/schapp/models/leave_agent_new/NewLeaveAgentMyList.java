/*
 * Configures the list base with getReqleaveList on reqleave_list, sending the teacher id, and
 * binds each row through bindLeave titled by classify_name and status_name.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import adapter.ItemHolder;

import org.json.JSONObject;

/**
 * My leave applications (個人請假清單), newest first, from reqleave_list/select (getReqleaveList). A row
 * opens NewLeaveAgentMyDetail.
 */
public class NewLeaveAgentMyList extends LeaveListActivity {

    public NewLeaveAgentMyList() {
        this("個人請假清單");
    }

    /**
     * Lets subclasses reuse the same request and rows under another title.
     */
    protected NewLeaveAgentMyList(String title) {
        super(title, "getReqleaveList", "reqleave_list", true);
    }

    @Override
    protected void bindRow(ItemHolder holder, JSONObject item, int position) {
        bindLeave(holder, item, item.optString("classify_name") + " " + item.optString("status_name"), false);
    }
}
