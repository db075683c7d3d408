/*
 * Uses the list base with the teacher id sent and binds each record's sign_date as the title, with
 * its sign-in and sign-out times below.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.widget.TextView;

import adapter.ItemHolder;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * My clock-in and clock-out records (簽到退紀錄) from signlog_st/select (getSignlogSt).
 */
public class NewLeaveAgentSignLog extends LeaveListActivity {

    public NewLeaveAgentSignLog() {
        super("簽到退紀錄", "getSignlogSt", "signlog_st", true);
    }

    /**
     * Overrides bindRow without bindLeave, so these rows get no click listener and open nothing.
     */
    @Override
    protected void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("sign_date"));
        ((TextView) holder.getView(R.id.subText)).setText("簽到 " + item.optString("signin_time") + "　簽退 " + item.optString("signout_time"));
    }
}
