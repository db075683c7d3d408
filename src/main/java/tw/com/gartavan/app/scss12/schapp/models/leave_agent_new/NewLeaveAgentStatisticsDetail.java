/*
 * Shows one leave type's used amount and limit as the caller passed them, then lists that type's
 * leaves between two dates. onCreate reads the extras, builds the navigation bar and the list, and
 * calls load, which posts getReqleaveList with the teacher id, the leave type and the dates. The
 * reply arrives in onSuccess2, which fills the adapter, or in onFailure, which shows a toast. The
 * adapter calls bindRow for each row, and tapping a row hands that row's JSON to
 * NewLeaveAgentMyDetail. The classifyNo field carries the leave type from onCreate to load.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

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
 * One leave type's statistics (假別統計明細): used and limit from NewLeaveAgentStatistics, and the
 * leaves of that type between sdate and edate from reqleave_list/select (getReqleaveList). Extras
 * no, name, used, limit, sdate, edate. A row opens NewLeaveAgentMyDetail.
 */
public class NewLeaveAgentStatisticsDetail extends BaseActivity implements ApiCallback {
    /**
     * Runtime simple name of the class, used only as the tag of onSuccess2's debug line.
     */
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Leave type number from the "no" extra; load sends it as reqclassify_no so the server returns
     * only this type.
     */
    private String classifyNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_leave_agent_statistics_detail);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        Intent intent = getIntent();
        classifyNo = intent.getStringExtra("no");

        // The name extra becomes the bar title; the summary below formats used and limit with %s,
        // so an absent extra prints as the text null.
        setupNavigationBar(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.summaryText)).setText(String.format("已使用：%s　額度：%s",
                intent.getStringExtra("used"), intent.getStringExtra("limit")));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        // The adapter gets the row layout and bindRow as its binder, and holds no rows until
        // onSuccess2 calls setData.
        adapter = new RecyclerAdapter(this, R.layout.item_new_leave_agent_my_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The request starts only after the adapter and emptyText are set, because onSuccess2
        // writes into both.
        load(intent.getStringExtra("sdate"), intent.getStringExtra("edate"));
    }

    private void setupNavigationBar(String title) {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        // Without a name extra the title falls back to 假別統計.
        navigationBar.setTitle(title == null ? "假別統計" : title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When the fragment manager has restored a fragment into modeltopLayout, as after the
        // activity is recreated, replace swaps it out instead of stacking a second bar on top.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    /**
     * org.json's put with a null value removes the key, so a missing sdate or edate extra leaves
     * that field out of the body rather than sending null.
     */
    private void load(String sdate, String edate) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getReqleaveList");
            params.put("teaid", userInfo.getTeacherId());
            params.put("reqclassify_no", classifyNo);
            params.put("sdate", sdate);
            params.put("edate", edate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first argument is the name the callbacks receive as apiName, so it must match the
        // check in onSuccess2.
        new ApiRequest3(this).request("getReqleaveList", session.getTargetUrlBase(),
                "web-leave_agent/service/oauth_data/reqleave_list/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("classify_name") + " " + item.optString("status_name"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("sdate") + " ~ " + item.optString("edate"));
        // The whole row goes to the detail screen as a JSON string in the data extra, so that
        // screen gets every field, not only the two shown here.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, NewLeaveAgentMyDetail.class);
            intent.putExtra("data", item.toString());
            startActivity(intent);
        });
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Replies under any other api name are ignored.
        if ("getReqleaveList".equals(apiName)) {
            adapter.setData(result);
            // An empty array shows the empty text; any rows hide it, for example 3 rows gives
            // GONE.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the unknown-error string when the reply is null or has no message.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Keeps only the text after the first colon: "E1:逾時" gives "逾時"; with no colon indexOf
        // gives -1, so substring(0) keeps the whole message.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
