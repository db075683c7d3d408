/*
 * The date and roll-call type arrive as intent extras and are passed unchanged to the select
 * request and to each class screen it opens. Requests go through ApiRequest3 under the name
 * getAllRollCallData. The reply comes back to onSuccess2 or onFailure under that same name, which
 * is how a reply is matched to its request.
 */
package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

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
 * The school's morning roll call of one day (晨間點名): every class with how many students were marked,
 * from stdattend/select (getAllRollCallData). Extras date, rollcall_type ("1" morning, "2" a lesson
 * with absorder), fromAbsent. A class opens MorningAbsentClassActivity; a finished roll call refreshes
 * the list and is reported back with RESULT_OK.
 */
public class MorningAbsentSchoolActivity extends BaseActivity implements ApiCallback {
    /**
     * Log tag for the debug output of every API reply.
     */
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    private String date;
    private String rollcallType;
    private int absorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morning_absent_school);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        date = getIntent().getStringExtra("date");
        // A missing or empty date falls back to today as an eight-digit yyyyMMdd string formatted
        // in the Taiwan locale.
        if (date == null || date.isEmpty()) date = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.TAIWAN).format(new java.util.Date());
        rollcallType = getIntent().getStringExtra("rollcall_type");
        if (rollcallType == null) rollcallType = "1";
        // The value is -1 when the extra is missing, and it is sent to the server only for type
        // "2".
        absorder = getIntent().getIntExtra("absorder", -1);
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        // bindRow fills each row from one class object of the result array.
        adapter = new RecyclerAdapter(this, R.layout.item_morning_absent_school, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("晨間點名");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces it when the container already holds a fragment,
        // such as one restored with the activity.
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
            params.put("method", "getAllRollCallData");
            params.put("date", date);
            params.put("rollcall_type", rollcallType);
            // Only a lesson roll call carries absorder; a morning roll call sends none.
            if ("2".equals(rollcallType)) params.put("absorder", absorder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first argument names the request, and the same name returns as apiName in the
        // callbacks.
        new ApiRequest3(this).request("getAllRollCallData", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stdattend/select", params, session.getAccessToken());
    }

    /**
     * Example: rollcall_count "28" and std_count "30" show as 已點名 28 / 30; missing fields show as
     * empty text.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("clsname"));
        ((TextView) holder.getView(R.id.subText)).setText("已點名 " + item.optString("rollcall_count") + " / " + item.optString("std_count"));
        holder.itemView.setOnClickListener(v -> openClass(item));
    }

    private void openClass(JSONObject item) {
        // MorningAbsentClassActivity reads the class from the shared slot.
        AppGlobals.getInstance().setUserInfo(item);
        Intent intent = new Intent(this, MorningAbsentClassActivity.class);
        intent.putExtra("auth", "1");
        intent.putExtra("nowDate", date);
        // The class screen gets the class number as classid and the date as nowDate, plus the same
        // roll-call type and absorder.
        intent.putExtra("classid", item.optString("clsno"));
        intent.putExtra("rollcall_type", rollcallType);
        intent.putExtra("absorder", absorder);
        // onActivityResult does not check the request code, so the code 1 is never used to tell
        // results apart.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out, leaves both the list and this screen's result
        // unchanged.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            load();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getAllRollCallData".equals(apiName)) {
            adapter.setData(result);
            // The empty message shows only when the result has no classes.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Drops everything up to the first colon: "E12:No data" shows "No data". Without a colon,
        // indexOf gives -1 and the whole message shows.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
