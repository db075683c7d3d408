/*
 * Lists classes with their stop status for one date and lets the user flip a class's status.
 * load() fetches the rows and bindRow shows them; tapping a row calls toggle(), which sends the
 * opposite status. A successful update triggers load() again, so the screen always shows the
 * server's state and never a local guess. The date is fixed once in onCreate and shared by both
 * requests.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.Intent;
import android.graphics.Color;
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
 * Paused physical classes of a date (停課調查): the classes the school reported as not holding physical
 * lessons, from stop_lsn/select. A row is toggled between stopped and not stopped through
 * stop_lsn/update.
 */
public class StopLsnActivity extends BaseActivity implements ApiCallback {
    /**
     * Log tag, taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Today as yyyyMMdd, computed once in onCreate. It does not move forward if the screen stays
     * open past midnight.
     */
    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_lsn);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        date = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.TAIWAN).format(new java.util.Date());
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_stop_lsn, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("停止實體課程");
        // The right-hand "統計" button opens StopLsnStatisticActivity.
        navigationBar.setRightView(NavigationBar.createTextButton(this, "統計", null, Color.WHITE,
                v -> startActivity(new Intent(this, StopLsnStatisticActivity.class))));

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
     * The reply returns under "getStopLsn" and replaces the adapter data.
     */
    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getStopLsn");
            params.put("date", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getStopLsn", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stop_lsn/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("clsname"));
        ((TextView) holder.getView(R.id.subText)).setText("1".equals(item.optString("stop_status")) ? "停止實體課程" : "正常上課");
        holder.itemView.setOnClickListener(v -> toggle(item));
    }

    private void toggle(JSONObject item) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "setStopLsn");
            params.put("date", date);
            params.put("clsno", item.optString("clsno"));
            // Sends the inverse of the row's current value. For example, a row with stop_status
            // "1" sends "0"; any other value sends "1". The row itself is not changed here.
            params.put("stop_status", "1".equals(item.optString("stop_status")) ? "0" : "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("setStopLsn", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stop_lsn/update", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getStopLsn".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        } else if ("setStopLsn".equals(apiName)) {
            // After an update, the list is refetched so each row's status comes from the server.
            load();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the part after the first colon is shown; without a colon the whole message is kept.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
