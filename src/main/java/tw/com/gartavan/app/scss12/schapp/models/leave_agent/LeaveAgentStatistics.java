/*
 * Shows the used days and hours against each leave type's limit for the signed-in teacher.
 * onCreate parses an optional reqStatue JSON extra, builds the title bar and list, then load()
 * posts getLeaveAgent with the teacher id to the dashboard endpoint. onSuccess2 takes its rows
 * from the reply's extra object rather than its result array and filters them before they reach
 * the adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Leave statistics (請假統計): used days and hours against the limit per leave type, from the dashboard's
 * reqleave_statistics (dashboard/select, getLeaveAgent), as the new menu's statistics read them; a note when none.
 */
public class LeaveAgentStatistics extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Starts as an empty object so it stays valid when the extra is absent or cannot be parsed.
     */
    private JSONObject reqStatue = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_agent_statistics);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        try {
            String reqStatueText = getIntent().getStringExtra("reqStatue");
            // A malformed extra throws JSONException, which is printed and leaves the empty object
            // in place.
            if (reqStatueText != null) reqStatue = new JSONObject(reqStatueText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_leave_agent_statistics, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is set, since the reply is written into it.
        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("請假統計");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the container may already hold a bar, so replace avoids stacking a
        // second one.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getLeaveAgent");
            params.put("teaid", userInfo.getTeacherId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getLeaveAgent", session.getTargetUrlBase(),
                "web-leave_agent/service/oauth_data/dashboard/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name"));
        String hrs = item.optString("used_hrs");
        // Days default to "0" and hours appear only when present and not "0". For example,
        // used_days 2 with used_hrs 3 gives "2日3時", and with used_hrs 0 it gives "2日". A missing
        // limit_days shows "-".
        String used = item.optString("used_days", "0") + "日" + (hrs.isEmpty() || hrs.equals("0") ? "" : hrs + "時");
        ((TextView) holder.getView(R.id.subText)).setText("已用 " + used + " / 上限 " + item.optString("limit_days", "-") + "日");

    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Only the getLeaveAgent reply is handled, and any other API name is ignored.
        if ("getLeaveAgent".equals(apiName)) {
            // The dashboard's figures per leave type (extra reqleave_statistics), 1a, 1b and 1c left out as the new menu's statistics do.
            JSONArray all = extra == null ? null : extra.optJSONArray("reqleave_statistics");
            // A null extra or missing array leaves rows empty, which shows the empty note.
            JSONArray rows = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                // optString returns an empty string for a row without a no field, so such rows
                // pass the filter and are kept.
                if (!java.util.Arrays.asList("1a", "1b", "1c").contains(row.optString("no"))) rows.put(row);
            }
            adapter.setData(rows);
            emptyText.setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the unknown-error string when the result or its message is missing.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Keeps only the text after the first colon, or the whole message when it has none.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
