/*
 * Lists one student's daily meal records for a pack and month, coloring each by whether the meal
 * was collected. onCreate sets up the bar and list, then calls load. load reads fd_stdpak_uuid,
 * pack_uuid and fd_year_month from the intent. The first goes into the path; the other two go into
 * an encoded operator query. onSuccess2 fills the adapter with the returned rows, and onFailure
 * shows the message after its first colon.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.codec.ParamCodec;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 一位學生（extra fd_stdpak_uuid）在某月（fd_year_month）的每日領餐紀錄。
 */
public class LovemealStdDetail extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private RecyclerAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_list);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        // The bar is added or replaced in the same way as on the other lovemeal screens.
        navigationBar.setTitle("領餐紀錄");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_campus_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        load();
    }

    private void load() {
        JSONObject operator = new JSONObject();
        try {
            // Extras are read straight from the intent. A missing extra is null, and org.json's
            // put with a null value removes the key, so that filter is simply left out of the
            // operator.
            operator.put("pack_uuid", getIntent().getStringExtra("pack_uuid"));
            operator.put("fd_year_month", getIntent().getStringExtra("fd_year_month"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        // fd_stdpak_uuid is concatenated as-is. A null extra becomes the text null in the path.
        String path = "web-lovemeal/res/oauth_data/gen/fd_row/fd_stdpak_uuid/" + getIntent().getStringExtra("fd_stdpak_uuid")
                + "?operator=" + ParamCodec.encode(operator.toString());
        // There is no request body; the reply returns under the name getStdMealList.
        new ApiRequest3(this).request("getStdMealList", session.getTargetUrlBase(), path, new JSONObject(),
                session.getAccessToken(), 0);
    }

    /**
     * The title is month/day with the weekday in brackets. For example, fd_month 3, fd_day 5 and
     * fd_week 三 give 3/5 (三).
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s/%s (%s)",
                item.optString("fd_month"), item.optString("fd_day"), item.optString("fd_week")));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("%s %s",
                item.optString("std_class"), item.optString("stdname")));
        TextView statText = holder.getView(R.id.statusText);
        String display = item.optString("shop_fd_display");
        statText.setText(display);
        // Text containing 已領餐 turns green. Everything else, including an empty display, turns
        // orange.
        statText.setTextColor(Color.parseColor(display.contains("已領餐") ? "#3e9d21" : "#ef7922"));
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getStdMealList".equals(apiName)) {
            adapter.setData(result);
            // The empty message appears only for an empty array.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the unknown-error string and drops everything up to the first colon.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
