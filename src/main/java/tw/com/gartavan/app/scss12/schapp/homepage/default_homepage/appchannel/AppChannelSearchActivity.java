/*
 * Searches channels and issues by keyword when the search button is tapped, and lists them with a
 * label for their kind. Each result row opens AppChannelListActivity with a "data" object built
 * from the row: its uuid, its type, and its name stored under issue_name or channel_name to match
 * that type.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Finds channels and issues by keyword; a tap opens the channel's or issue's messages in
 * AppChannelListActivity.
 */
public class AppChannelSearchActivity extends AppChannelBaseActivity {

    /**
     * Found only after super.onCreate returns, so it is still null while the base onCreate runs.
     */
    private EditText keywordEdit;

    @Override
    protected String getTitleText() {
        return "搜尋頻道";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_channel_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keywordEdit = findViewById(R.id.keywordEdit);
        findViewById(R.id.searchBtn).setOnClickListener(v -> requestList());
    }

    @Override
    protected void requestList() {
        // The base onCreate calls requestList before keywordEdit exists; this guard skips that
        // call, so the screen stays empty until the first search.
        if (keywordEdit == null) return;
        try {
            JSONObject para = new JSONObject();
            para.put("method", "search");
            // The keyword is trimmed, and an empty one is still sent.
            para.put("keyword", keywordEdit.getText().toString().trim());
            request("list", "web-annpush/service/oauth_data/edu_annpush/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void bindRow(JSONObject row, RowHolder holder) {
        // A row without type counts as a channel: {"name":"X"} is labelled 頻道 and opens as a
        // channel list.
        String type = row.optString("type", "channel");
        holder.titleText.setText(row.optString("name"));
        holder.contentText.setText("issue".equals(type) ? "議題" : "頻道");
        // The date line is cleared, so a recycled holder shows no leftover text.
        holder.dateText.setText("");
        holder.actionBtn.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> {
            try {
                JSONObject list = new JSONObject();
                list.put("uuid", row.optString("uuid"));
                list.put("type", type);
                // The name goes under the key AppChannelListActivity reads for that type, so its
                // title shows it.
                list.put("issue".equals(type) ? "issue_name" : "channel_name", row.optString("name"));
                Intent intent = new Intent(this, AppChannelListActivity.class);
                intent.putExtra("data", list.toString());
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
