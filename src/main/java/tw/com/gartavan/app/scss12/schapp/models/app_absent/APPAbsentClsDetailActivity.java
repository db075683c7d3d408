/*
 * Lists every student of one class with their RFID arrival and leave times for one day. onCreate
 * settles the class id, class name and date, either from a class row in the "data" extra or from
 * the account's ClassInfo, and only then builds the title and sends one rfidattend/select query.
 * The reply fills a list whose rows are drawn by APPAbsentStudentFilterActivity.bindStudent, so
 * both screens show students the same way.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_absent;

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
import user.ClassInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * RFID arrival of every student of one class on one day. Extra "data" is a class row of
 * APPAbsentListActivity (classid, classname, date); without it the tutor's own class today is shown.
 */
public class APPAbsentClsDetailActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * Empty strings remain when neither the extra nor ClassInfo supplies a class, and are sent as
     * they are.
     */
    private String classId = "";
    private String className = "";
    private String date;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_absent_cls_detail);
        // The default comes from DateTools.currentTimestamp(8) and is kept unless the extra has a
        // "date" key.
        date = DateTools.currentTimestamp(8);
        String extra = getIntent().getStringExtra("data");
        if (extra != null) {
            try {
                JSONObject data = new JSONObject(extra);
                classId = data.optString("classid");
                className = data.optString("classname");
                // has() is checked so a row without a date keeps the default rather than becoming
                // an empty string.
                if (data.has("date")) date = data.optString("date");
            } catch (JSONException e) {
                // A malformed extra is only printed; the class fields then stay empty.
                e.printStackTrace();
            }
        } else {
            ClassInfo classInfo = AccountManager.getInstance(this).getClassInfo();
            if (classInfo != null) {
                classId = classInfo.getClassId();
                className = classInfo.getClassName();
            }
        }

        // Must follow the block above, since the title is built from date and className.
        setupNavigationBar();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_absent_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        // The title joins the date, formatted with DateTools.formatByStyle style "4", and the
        // class name, separated by a space.
        navigationBar.setTitle(String.format("%s %s", DateTools.formatByStyle(date, false, "4"), className));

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
            params.put("method", "getStdList");
            // Fixed stats_type "0" and type "all", with classid and date as chosen in onCreate;
            // APPAbsentStudentFilterActivity sends the same method with other values.
            params.put("stats_type", "0");
            params.put("type", "all");
            params.put("date", date);
            params.put("classid", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("getStdList", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/rfidattend/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        // Delegates so the row format lives in one place.
        APPAbsentStudentFilterActivity.bindStudent(holder, item);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getStdList".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // The same colon stripping as elsewhere: "E03:no class" shows "no class".
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
