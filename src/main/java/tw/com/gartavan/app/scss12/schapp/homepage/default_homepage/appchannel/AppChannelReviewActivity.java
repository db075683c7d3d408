/*
 * Lists messages waiting for this user's approval before they are pushed and lets each be
 * approved. The approval update is sent under the name "approveEduAnnpush"; its reply sets
 * RESULT_OK for the opener and requests the list again.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.view.View;

import app.date.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages waiting for this user's review before they are pushed (待審閱): each row can be
 * approved, which reloads the list.
 */
public class AppChannelReviewActivity extends AppChannelBaseActivity {

    @Override
    protected String getTitleText() {
        return "待審閱訊息";
    }

    @Override
    protected void requestList() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "approve_list");
            // The reply name "list" makes the base class replace the rows with the result.
            request("list", "web-annpush/service/oauth_data/edu_annpush/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void approve(JSONObject row) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "approve");
            para.put("uuid", row.optString("uuid"));
            // The message is identified by its uuid, empty if the row has none, and approved with
            // status "1" sent as a string.
            para.put("status", "1");
            request("approveEduAnnpush", "web-annpush/service/oauth_data/edu_annpush/update", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onOtherReply(String apiName, JSONArray result) {
        // Replies with any other name are ignored here.
        if ("approveEduAnnpush".equals(apiName)) {
            setResult(RESULT_OK);
            requestList();
        }
    }

    @Override
    protected void bindRow(JSONObject row, RowHolder holder) {
        holder.titleText.setText(row.optString("title"));
        holder.contentText.setText(row.optString("content"));
        holder.dateText.setText(DateTools.formatByStyle(row.optString("sdate"), false, "7"));
        holder.actionBtn.setVisibility(View.VISIBLE);
        holder.actionBtn.setText("核准");
        // Each bind sets a new listener, so a recycled holder approves the row it currently shows.
        holder.actionBtn.setOnClickListener(v -> approve(row));
    }
}
