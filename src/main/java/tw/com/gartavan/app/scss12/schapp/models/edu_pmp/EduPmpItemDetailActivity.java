/*
 * Shows one project item as a list of label and value rows. onCreate reads the uuid extra and sets
 * up the bar and adapter, then load sends the getItem request. onSuccess2 takes the first returned
 * record and turns six of its fields into title/sub rows, which bindRow writes into two text
 * views. Failures show the server message as a toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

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
 * One item of the education project management (計畫管理) opened from a push (extras uuid, fromMsg): its
 * fields from web-edu_pmp item/select.
 */
public class EduPmpItemDetailActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Item uuid from the intent extra. If the extra is missing, getStringExtra returns null, and
     * putting a null value leaves the uuid key out of the request.
     */
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_pmp_item_detail);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        uuid = getIntent().getStringExtra("uuid");
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_edu_pmp_item_detail, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("計畫項目");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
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
            // The method name goes into the request body. A failed put is only logged, and the
            // request is still sent.
            params.put("method", "getItem");
            params.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The api name getItem is what onSuccess2 matches, so the two must stay equal.
        new ApiRequest3(this).request("getItem", session.getTargetUrlBase(),
                "web-edu_pmp/service/oauth_data/item/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("sub"));

    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getItem".equals(apiName)) {
            // An empty result falls back to an empty object. All six rows then still appear, with
            // empty values, since optString returns an empty string for missing keys.
            JSONObject record = result.length() > 0 ? result.getJSONObject(0) : new JSONObject();
            JSONArray rows = new JSONArray();
            // Row order here is the display order. Each row pairs a fixed label with one record
            // field, for example plan_name under 計畫.
            rows.put(new JSONObject().put("title", "項目").put("sub", record.optString("title")));
            rows.put(new JSONObject().put("title", "計畫").put("sub", record.optString("plan_name")));
            rows.put(new JSONObject().put("title", "負責人").put("sub", record.optString("owner")));
            rows.put(new JSONObject().put("title", "期限").put("sub", record.optString("edate")));
            rows.put(new JSONObject().put("title", "進度").put("sub", record.optString("progress")));
            rows.put(new JSONObject().put("title", "說明").put("sub", record.optString("memo")));
            // The rows are rebuilt on each response and handed to the adapter in one call.
            adapter.setData(rows);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // A null result, or one without a message, falls back to the unknown error string. The
        // text after the first colon is shown, or the whole message when it has no colon.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
