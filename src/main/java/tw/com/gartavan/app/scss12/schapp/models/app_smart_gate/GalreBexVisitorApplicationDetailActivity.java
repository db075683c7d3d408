/*
 * Shows one visit application as title/value rows and, when opened with isEdit, lets the user
 * approve or cancel it. onCreate parses the visitData extra and shows the two action buttons only
 * in edit mode. It then builds the list and fills it once through showDetail. A button stores its
 * choice in method and calls load, which posts that method with the application uuid under apiName
 * "setApply". onSuccess2 reads method again to word its toast before closing the screen, so method
 * must be set before load runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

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
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * One campus visit application (拜訪申請詳情), shown from the visitData JSON the list passes. With isEdit
 * the host can approve (setVerify) or cancel (setResign) it through res/apply/set_apply.
 */
public class GalreBexVisitorApplicationDetailActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    private JSONObject visitData = new JSONObject();
    private boolean isEdit;
    private String method = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galrebex_visitor_application_detail);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        try {
            // A missing or malformed extra is caught and visitData stays an empty object; every
            // field is then blank, and showDetail shows emptyText instead of rows.
            visitData = new JSONObject(getIntent().getStringExtra("visitData"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        View approveText = findViewById(R.id.approveText);
        View cancelText = findViewById(R.id.cancelText);
        // Without isEdit both actions are gone, leaving the screen read-only.
        approveText.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        cancelText.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        approveText.setOnClickListener(v -> {
            method = "setVerify";
            load();
        });
        cancelText.setOnClickListener(v -> {
            method = "setResign";
            load();
        });
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_galrebex_visitor_application_detail, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        showDetail();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("拜訪申請");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so a recreated activity does not stack a second bar.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    /**
     * Sends the decision chosen in method (setVerify or setResign).
     */
    private void load() {
        JSONObject params = new JSONObject();
        try {
            // Both buttons share this path and apiName; only method, together with the uuid,
            // differs between the two requests.
            params.put("method", method);
            params.put("uuid", visitData.optString("uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("setApply", session.getTargetUrlBase(),
                "web-galrebex/res/apply/set_apply", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("sub"));

    }

    private void showDetail() {
        // The host name comes from visitor_display_name when pageType is "MyVisit", and from
        // visitor_name otherwise.
        String host = "MyVisit".equals(visitData.optString("pageType")) ? "visitor_display_name" : "visitor_name";
        // The target joins dept_name and the host name with a space and trims the result, so a
        // missing part leaves no stray space and both missing yield no row. A stay_time of 30
        // shows "30分鐘", while 0 or a missing value is left out.
        String[][] fields = {{"訪客", visitData.optString("name")}, {"電話", visitData.optString("phone")},
                {"拜訪對象", (visitData.optString("dept_name") + " " + visitData.optString(host)).trim()},
                {"事由", visitData.optString("reason")},
                {"開始", DateTools.formatDate(visitData.optString("start_time"), "YYY-MM-dd HH:mm")},
                {"結束", DateTools.formatDate(visitData.optString("end_time"), "YYY-MM-dd HH:mm")},
                {"停留", visitData.optInt("stay_time") > 0 ? visitData.optInt("stay_time") + "分鐘" : ""},
                {"車牌", visitData.optString("car_license")},
                {"狀態", GalreBexStyles.getStatusInfo(visitData.optString("status"))[0]}};
        JSONArray rows = new JSONArray();
        try {
            for (String[] field : fields) {
                // Only fields with a non-empty value become rows, kept in the order of fields; an
                // unknown status has empty text and is dropped.
                if (!field[1].isEmpty()) rows.put(new JSONObject().put("title", field[0]).put("sub", field[1]));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.setData(rows);
        emptyText.setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("setApply".equals(apiName)) {
            // Both actions arrive as "setApply", so the wording depends on method, which still
            // holds the last button pressed.
            Toast.makeText(this, "setVerify".equals(method) ? "已核准" : "已取消", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to unkoown_error when result or its message is missing. Only the text after
        // the first colon is shown: "E12:已處理" shows "已處理", and a message without a colon is shown
        // whole because indexOf gives -1.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
