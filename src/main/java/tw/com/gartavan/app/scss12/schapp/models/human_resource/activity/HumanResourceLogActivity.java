/*
 * Shows the module-permission change log for the current user's school as a list, with a header
 * that counts the entries. initData sets up the navigation bar, finds the views and builds the
 * adapter, then loadLogs requests the log. The success handler updates the count and passes the
 * JSONArray straight to the adapter on the UI thread. Each row shows the changer's name, the
 * position name, the change date and a "module level before → after" line.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;

import app.core2.AccountManager;

import app.date.DateTools;

import app.hr.HumanResourceUtils;

import app.ui.ViewStyler;

import base.BaseActivity;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * 人資權限異動紀錄
 */
public class HumanResourceLogActivity extends BaseActivity {

    private AppGlobals session;
    private UserInfo userSession;

    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    private AlleTextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_human_resource_log);

        initData();
    }

    /**
     * 初始化
     */
    private void initData() {
        session = AppGlobals.getInstance();
        userSession = AccountManager.getInstance().getCurrentUser();

        setupNavBar();
        // initViews must run before setupAdapter and loadLogs, because both use recyclerView and
        // countView.
        initViews();
        setupAdapter();
        loadLogs();

    }

    /**
     * 設置導航欄
     */
    private void setupNavBar() {

        NavigationBar b = NavigationBar.newInstance();
        b.setTitle("人員權限管理");

        b.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClick
        ));

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.modeltopLayout, b);
        // commitAllowingStateLoss avoids an exception if the state has already been saved, at the
        // cost of possibly losing the transaction.
        t.commitAllowingStateLoss();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * 初始化視圖
     */
    private void initViews() {
        countView = findViewById(R.id.tv_count_info);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * 設定RecyclerAdapter
     */
    private void setupAdapter() {
        adapter = new RecyclerAdapter(
                this,
                R.layout.item_human_resource_log,
                (holder, item, i) -> {
                    // The binder lambda forwards each log entry to bindLogItem.
                    bindLogItem(holder, item, i);
                }
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 綁定異動資料
     */
    private void bindLogItem(ItemHolder holder, JSONObject item, int position) {
        AlleTextView tvName = holder.getView(R.id.tv_name);
        AlleTextView tvRoles = holder.getView(R.id.tv_roles);
        AlleTextView tvLogTime = holder.getView(R.id.tv_log_time);
        AlleTextView tvLogContent = holder.getView(R.id.tv_log_content);

        // 設定姓名
        String modusrName = item.optString("modusrName");
        // Falls back to posName when modusrName is missing (an empty string) or holds a JSON null,
        // which optString returns as the text "null".
        tvName.setText(modusrName.isEmpty() || modusrName.equals("null") ? item.optString("posName") : modusrName);

        // 設定角色
        tvRoles.setText(item.optString("posName"));

        // 設定異動時間
        tvLogTime.setText(DateTools.formatDate(item.optString("applyTime"), "yyyy-MM-dd"));

        // 設定異動內容
        String logContent = String.format("%s 權限等級 %s → %s",
                item.optString("moduleName"),
                item.optString("authBefore"),
                item.optString("authAfter")
        );
        tvLogContent.setText(logContent);

        // The pill style is applied to the roles container on every bind, so recycled holders keep
        // the same look.
        ViewStyler.with(this)
                .backgroundColor("#E8F1F7")
                .cornerRadius(20f)
                .padding(0f, 0f, 10f, 10f)
                .applyTo(holder.getView(R.id.layout_roles));
    }

    /**
     * 載入資料
     */
    private void loadLogs() {
        HumanResourceUtils.getModuleAuthChangeLog(session, userSession.getSchoolNo(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray result, JSONObject rawResponse) {
                // View updates are posted with runOnUiThread, the same way as in the other
                // screens' callbacks.
                runOnUiThread(() -> updateCountAndList(result));
            }

            @Override
            public void onError(String error) {
                // On failure, the count text and list keep their current content and only a toast
                // appears.
                runOnUiThread(() -> showToast(error));
            }

            private void updateCountAndList(JSONArray result) {
                // The number shown is the count of log entries, not of distinct people; for
                // example, 12 rows give "職務管理異動 12人".
                countView.setText(String.format("職務管理異動 %d人", result.length()));
                adapter.setData(result);
            }

            private void showToast(String msg) {
                Toast.makeText(HumanResourceLogActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
