/*
 * Base for screens that show one web-leave_agent select as a list under a title bar, with an empty
 * note. A subclass passes the title, method, resource and ownRecords flag to the constructor and
 * supplies bindRow. The request goes to resource/select with method as both the method field and
 * the API name, so onSuccess2 fills the list only for a reply of that name. load() runs on create
 * and again on every restart. bindLeave gives subclasses a standard row that opens
 * NewLeaveAgentMyDetail.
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
 * The leave lists of the old and new menus (my list, leave records, today, sign log): a title bar and
 * the rows of one web-leave_agent select, or a note when there are none.
 */
public abstract class LeaveListActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private final String title;
    /**
     * Sent as the method field and used as the API name, so a reply under any other name is
     * ignored.
     */
    private final String method;
    /**
     * Path segment between oauth_data/ and /select, e.g. "reqleave_list" gives
     * web-leave_agent/service/oauth_data/reqleave_list/select.
     */
    private final String resource;
    private final boolean ownRecords;
    private AppGlobals session;
    private UserInfo userInfo;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    /** ownRecords: the request asks for the user's own rows (teaid). */
    protected LeaveListActivity(String title, String method, String resource, boolean ownRecords) {
        this.title = title;
        this.method = method;
        this.resource = resource;
        this.ownRecords = ownRecords;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass shares this layout and the row layout below, so bindRow implementations
        // find titleText and subText there.
        setContentView(R.layout.activity_new_leave_agent_my_list);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        setupNavigationBar();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_new_leave_agent_my_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    /** Back from a leave (revoked or cancelled there): the list again, as it is now. */
    @Override
    protected void onRestart() {
        super.onRestart();
        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(title);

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
            params.put("method", method);
            // teaid is put before addParams runs, so a subclass can read or overwrite it. A
            // JSONException from addParams is caught here along with the puts, and the request is
            // still sent.
            if (ownRecords) params.put("teaid", userInfo.getTeacherId());
            addParams(params, userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request(method, session.getTargetUrlBase(),
                "web-leave_agent/service/oauth_data/" + resource + "/select", params, session.getAccessToken());
    }

    /** More fields a list's request sends. */
    protected void addParams(JSONObject params, UserInfo user) throws JSONException {
    }

    /**
     * Called by the adapter for each row of the latest result.
     */
    protected abstract void bindRow(ItemHolder holder, JSONObject item, int position);

    /** A leave row: its title, its dates, and a tap opens NewLeaveAgentMyDetail. */
    protected void bindLeave(ItemHolder holder, JSONObject item, String rowTitle, boolean fromToday) {
        ((TextView) holder.getView(R.id.titleText)).setText(rowTitle);
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("sdate") + " ~ " + item.optString("edate"));
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, NewLeaveAgentMyDetail.class);
            // The whole row travels as a JSON string extra, so the detail screen gets the same
            // fields the list received.
            intent.putExtra("data", item.toString());
            // Left out when false rather than put as false.
            if (fromToday) intent.putExtra("fromToday", true);
            startActivity(intent);
        });
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if (method.equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the unknown-error string when the result or its message is missing, then
        // shows the text after the first colon, or the whole message when it has none.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
