/*
 * Lists the first page of up to 50 messages for the channel or issue described by data. Each row
 * opens AppChannelDetailActivity with a "data" object holding that message's uuid and
 * channel_name.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.content.Intent;
import android.view.View;

import app.date.DateTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages of one channel or issue. "data" holds uuid, type ("channel" or "issue") and
 * channel_name or issue_name. A tap opens the message in AppChannelDetailActivity.
 */
public class AppChannelListActivity extends AppChannelBaseActivity {

    @Override
    protected String getTitleText() {
        // An issue shows issue_name; anything else shows channel_name, or name when that key is
        // missing, so {"type":"channel","name":"A"} shows "A".
        return "issue".equals(data.optString("type")) ? data.optString("issue_name") : data.optString("channel_name", data.optString("name"));
    }

    @Override
    protected void requestList() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "list");
            // sub_type is "1" for an issue and "0" for every other type, including a missing one.
            para.put("sub_type", "issue".equals(data.optString("type")) ? "1" : "0");
            para.put("sub_uuid", data.optString("uuid"));
            // Only page 1 of 50 is requested; later messages are not loaded by this screen.
            para.put("page_size", 50);
            para.put("get_page", 1);
            request("list", "web-annpush/service/oauth_data/edu_annpush/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void bindRow(JSONObject row, RowHolder holder) {
        holder.titleText.setText(row.optString("title"));
        holder.contentText.setText(row.optString("channel_name"));
        holder.dateText.setText(DateTools.formatByStyle(row.optString("sdate"), false, "7"));
        holder.actionBtn.setVisibility(View.GONE);
        // The detail screen starts with startActivity, not for a result, so this list is not
        // reloaded after a message is read.
        holder.itemView.setOnClickListener(v -> {
            try {
                JSONObject detail = new JSONObject();
                detail.put("uuid", row.optString("uuid"));
                detail.put("channel_name", row.optString("channel_name"));
                Intent intent = new Intent(this, AppChannelDetailActivity.class);
                intent.putExtra("data", detail.toString());
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
