/*
 * Shows one bureau message: requestList asks for the message by the uuid in data under the reply
 * name "list" and also posts a read mark for it. When the read reply arrives, the screen sets
 * RESULT_OK so its opener learns the message was read; the title is the channel_name from data.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.content.Intent;
import android.view.View;

import app.date.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bureau message ("data": uuid, channel_name). Showing it marks it read, and the screen then
 * returns RESULT_OK so the channel tab refreshes its unread counts.
 */
public class AppChannelDetailActivity extends AppChannelBaseActivity {

    @Override
    protected String getTitleText() {
        return data.optString("channel_name");
    }

    @Override
    protected void requestList() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "detail_one");
            para.put("uuid", data.optString("uuid"));
            request("list", "web-annpush/service/oauth_data/edu_annpush/select", para);
            JSONObject read = new JSONObject();
            read.put("method", "read");
            read.put("uuid", data.optString("uuid"));
            // The read mark goes out on every requestList call, right after the detail request.
            request("readEduAnnpush", "web-annpush/service/oauth_data/edu_annpush/update", read);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onOtherReply(String apiName, JSONArray result) {
        if ("readEduAnnpush".equals(apiName)) {
            // A failed read mark reaches onFailure instead, which leaves the result unset; on
            // success the result Intent names this class as its component.
            setResult(RESULT_OK, new Intent().setClass(this, AppChannelDetailActivity.class));
        }
    }

    @Override
    protected void bindRow(JSONObject row, RowHolder holder) {
        holder.titleText.setText(row.optString("title"));
        holder.contentText.setText(row.optString("content"));
        holder.dateText.setText(DateTools.formatByStyle(row.optString("sdate"), false, "7"));
        // A message row has no action, so the button is hidden.
        holder.actionBtn.setVisibility(View.GONE);
    }
}
