/*
 * Lists the comp-time applications awaiting this teacher and sends an approve or return for a
 * tapped row. onCreate builds the title bar and list, then load() requests the pending rows. Both
 * requests use this activity as their callback, and onSuccess2 tells them apart by the API name
 * given to ApiRequest3. A "sign" reply fills the list, and a "setComp" reply triggers load() again
 * so the list shows what the server now returns.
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
 * Comp-time applications waiting for the personnel admin (補休時數審核), from reqovertimegroup/select
 * (sign). A row is approved or returned through approveresultreqovertimegroup/update (setComp).
 */
public class LeaveAgentCompApprove extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_agent_comp_approve);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_leave_agent_comp_approve, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The adapter must exist before this call, since the reply is handed to it in onSuccess2.
        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("補休時數審核");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the container may already hold a bar, so replace swaps it instead of
        // stacking a second one.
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
            // The method value matches the API name passed to request below, which is how
            // onSuccess2 routes the reply.
            params.put("method", "sign");
            params.put("pay", "0");
            params.put("teaid", userInfo.getTeacherId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("sign", session.getTargetUrlBase(),
                "web-leave_agent/service/oauth_data/reqovertimegroup/select", params, session.getAccessToken());
    }

    /**
     * The listener captures this row's JSON, so the dialog and the request use the data bound at
     * that moment.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name") + " " + item.optString("req_desc"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("times"));
        holder.itemView.setOnClickListener(v -> confirmDecision(item));
    }

    private void confirmDecision(JSONObject item) {
        // 核准 sends result "1", 退回 sends "2", and the neutral button closes the dialog without a
        // request.
        new android.app.AlertDialog.Builder(this)
                .setMessage(item.optString("name") + " " + item.optString("req_desc"))
                .setPositiveButton("核准", (d, w) -> sendDecision(item, "1"))
                .setNegativeButton("退回", (d, w) -> sendDecision(item, "2"))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    private void sendDecision(JSONObject item, String result) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "setComp");
            // The listed row's uuid picks the application, and the current teacher's id goes along
            // as signer_id.
            params.put("uuid", item.optString("uuid"));
            params.put("result", result);
            params.put("signer_id", userInfo.getTeacherId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("setComp", session.getTargetUrlBase(),
                "web-leave_agent/service/oauth_data/approveresultreqovertimegroup/update", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("sign".equals(apiName)) {
            // Result rows go straight to the adapter, and an empty array shows the empty note
            // instead.
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        } else if ("setComp".equals(apiName)) {
            // Reloads after a decision so the list matches the server again.
            load();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the unknown-error string when the result or its message is missing.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows only the text after the first colon. With no colon indexOf gives -1 and
        // substring(0) keeps the whole message, e.g. "E01:failed" shows "failed".
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
