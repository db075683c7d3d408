/*
 * Lists roll calls waiting for this teacher's signature and opens each one for editing. load sends
 * the teacher id to cadre_rollcall/select under the API name getSignRollCallDatas. onSuccess2
 * hands the array to a RecyclerAdapter that draws rows through bindRow. A tap stores the row in
 * the AppGlobals shared slot and starts MorningAbsentClassActivity in edit mode for a result;
 * RESULT_OK is passed to this activity's caller and reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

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
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Roll calls that cadre students submitted for the teacher to sign (cadre_rollcall
 * getSignRollCallDatas). A row opens the class roll call in edit mode, where the teacher approves it;
 * the list reloads on return and the result tells AbsentMainActivity to refresh its banner.
 */
public class AbsentVerifyStdRollcallActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    /**
     * Signed-in user; its teacher id selects which roll calls the server returns.
     */
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absent_verify_std_rollcall);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_absent_verify_std_rollcall, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("幹部點名審核");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar into an empty container and replaces an existing one, so recreation never
        // leaves two bars.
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
            // The method name in the payload and the API name below are the same string, which
            // onSuccess2 matches.
            params.put("method", "getSignRollCallDatas");
            params.put("teaid", userInfo.getTeacherId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getSignRollCallDatas", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/cadre_rollcall/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("clsname") + " " + item.optString("lsnname"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("date") + " " + item.optString("stdname"));
        holder.itemView.setOnClickListener(v -> openRollcall(item));
    }

    private void openRollcall(JSONObject item) {
        // MorningAbsentClassActivity reads the lesson from the shared slot.
        AppGlobals.getInstance().setUserInfo(item);
        Intent intent = new Intent(this, MorningAbsentClassActivity.class);
        intent.putExtra("auth", "1");
        intent.putExtra("nowDate", item.optString("date"));
        intent.putExtra("classid", item.optString("clsno"));
        // A row without a numeric absorder is a class roll call, sent as type "1" with absorder
        // -1. With absorder 3 it is a lesson roll call, sent as type "2" with absorder 3.
        intent.putExtra("rollcall_type", item.optInt("absorder", -1) == -1 ? "1" : "2");
        intent.putExtra("absorder", item.optInt("absorder", -1));
        intent.putExtra("isedit", true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards RESULT_OK so the caller refreshes too, and reloads so the list reflects the
        // server after the edit.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            load();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getSignRollCallDatas".equals(apiName)) {
            adapter.setData(result);
            // The empty text shows only for an empty array.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Drops everything up to and including the first colon, so "E1:no data" shows as "no
        // data".
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
