/*
 * Shows the history of family-data changes for the current user's school, narrowed to one class
 * when a classId extra is present. onCreate sends a single getRecordList request to
 * stdfam_verify/select, and onSuccess2 puts the reply into the list. Rows have no click action and
 * the list is never reloaded. Each row labels its status using the same codes the review screen
 * sends.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair;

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
 * Family-data changes already decided (家庭資料線上修正紀錄), from web-stdbasicmgt
 * stdfam_verify/select (getRecordList), for one class when the "classId" extra is given.
 */
public class StdfamVerifyRecordActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stdfam_verify_record);
        AppGlobals session = AppGlobals.getInstance();
        // Only the school number is taken from this user, and only once, for the single request
        // below.
        UserInfo userInfo = AccountManager.getInstance(this).getCurrentUser();

        setupNavigationBar();
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_stdfam_verify_record, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        JSONObject params = new JSONObject();
        try {
            params.put("method", "getRecordList");
            params.put("schno", userInfo.getSchoolNo());
            // The extra is read as classId but sent as classid. Without it, the request carries
            // only the method and the school number.
            if (getIntent().hasExtra("classId")) params.put("classid", getIntent().getStringExtra("classId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getRecordList", session.getTargetUrlBase(),
                "web-stdbasicmgt/service/oauth_data/stdfam_verify/select", params, session.getAccessToken());
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("線上修正紀錄");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    /**
     * Any status other than "1" or "2", including a missing one, is shown as 待審核.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        // Status "1" was approved and "2" returned, as StdfamVerifyListActivity sends them.
        String status = item.optString("status");
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("clsname") + " " + item.optString("stdname")
                + " " + ("1".equals(status) ? "核准" : "2".equals(status) ? "退回" : "待審核"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("field_name") + "：" + item.optString("old_value") + " → " + item.optString("new_value"));
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Replies under any other name are ignored; this screen makes only the one request.
        if ("getRecordList".equals(apiName)) {
            adapter.setData(result);
            // The empty-state text shows only for a zero-length array.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Falls back to the generic message when there is no result or no message field, then
        // shows the text after the first colon, or all of it if there is none.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
