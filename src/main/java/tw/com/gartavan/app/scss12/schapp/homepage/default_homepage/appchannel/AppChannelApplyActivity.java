/*
 * Lists subscription applications waiting for the channel manager and lets each row be approved.
 * Approval posts an update under the reply name "approveApply"; that reply sets RESULT_OK for the
 * opener and asks for the list again, whose "list" reply the base class puts on screen.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription applications waiting for the channel manager (待審核): each row can be approved,
 * which answers the application and reloads the list.
 */
public class AppChannelApplyActivity extends AppChannelBaseActivity {

    @Override
    protected String getTitleText() {
        return "待審核申請";
    }

    @Override
    protected void requestList() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "apply_list");
            // The reply name "list" makes the base class replace the rows with the result.
            request("list", "web-annpush/service/oauth_data/manager/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void approve(JSONObject row) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "apply_approve");
            para.put("uuid", row.optString("uuid"));
            // The application is identified by its uuid, an empty string if the row has none, and
            // approved with status "1" sent as a string.
            para.put("status", "1");
            request("approveApply", "web-annpush/service/oauth_data/manager/update", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onOtherReply(String apiName, JSONArray result) {
        if ("approveApply".equals(apiName)) {
            setResult(RESULT_OK);
            // Reloading shows the list as the server now returns it after the approval.
            requestList();
        }
    }

    @Override
    protected void bindRow(JSONObject row, RowHolder holder) {
        holder.titleText.setText(row.optString("name"));
        holder.contentText.setText(row.optString("channel_name"));
        holder.dateText.setText(row.optString("apply_time"));
        holder.actionBtn.setVisibility(View.VISIBLE);
        holder.actionBtn.setText("核准");
        // Each bind sets a new listener, so a recycled holder approves the row it currently shows.
        holder.actionBtn.setOnClickListener(v -> approve(row));
    }
}
