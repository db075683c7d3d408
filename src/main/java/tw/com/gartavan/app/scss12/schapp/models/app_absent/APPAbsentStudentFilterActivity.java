/*
 * Lists the students behind one count of an RFID arrival card, such as late or not swiped. The
 * "data", "stats_type" and "type" extras are read once in onCreate; typeName turns type into the
 * title and load() turns all three into a single rfidattend/select query whose rows fill the list.
 * bindStudent is static and shared with APPAbsentClsDetailActivity, so changing its text changes
 * both screens.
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
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Students behind one count of an RFID arrival card. Extras: "data" (the card or list row: date,
 * year, classid), "stats_type" (its level, as in APPAbsentListActivity) and "type" (the count: all,
 * reader, late, nodata, leave, forget, missing, reader2, nodata2).
 */
public class APPAbsentStudentFilterActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private JSONObject data;
    private String statsType;
    private String type;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_absent_student_filter);
        try {
            // Any exception while parsing leaves data as an empty object, so load() then sends no
            // year or classid and uses the default date.
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            data = new JSONObject();
        }
        // Either extra may be null; typeName treats a null type as all students, and in load()
        // org.json's put with a null value leaves the key out.
        statsType = getIntent().getStringExtra("stats_type");
        type = getIntent().getStringExtra("type");

        setupNavigationBar();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_absent_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    static String typeName(String type) {
        // A null type is matched as "" so the switch cannot throw; any unlisted code, "all"
        // included, falls to 全部學生. For example "late" gives 遲到.
        switch (type == null ? "" : type) {
            case "reader": return "到校刷卡";
            case "late": return "遲到";
            case "nodata": return "未刷卡";
            case "leave": return "請假";
            case "forget": return "已到校未刷";
            case "missing": return "無資料";
            case "reader2": return "離校刷卡";
            case "nodata2": return "離校未刷卡";
            default: return "全部學生";
        }
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(typeName(type));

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
            params.put("stats_type", statsType);
            params.put("type", type);
            // has() decides between the row's date and DateTools.currentTimestamp(8), so an empty
            // date string in data is still sent as is.
            params.put("date", data.has("date") ? data.optString("date") : DateTools.currentTimestamp(8));
            // year and classid are added only when the row carries them, so a card without classid
            // is not narrowed to a class.
            if (data.has("year")) params.put("year", data.optString("year"));
            if (data.has("classid")) params.put("classid", data.optString("classid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("getStdList", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/rfidattend/select", params, session.getAccessToken());
    }

    /**
     * Used by both student lists; the title reads class name, seat number with 號, and name, so
     * classname "301" and no "7" give "301 7號 " followed by the name.
     */
    static void bindStudent(ItemHolder holder, JSONObject item) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s %s號 %s",
                item.optString("classname"), item.optString("no"), item.optString("name")));
        String sign1 = item.optString("sign1");
        String sign2 = item.optString("sign2");
        String text = String.format("到校 %s　離校 %s",
                sign1.isEmpty() ? "--" : DateTools.formatTime(sign1), sign2.isEmpty() ? "--" : DateTools.formatTime(sign2));
        // status_name is appended after a full-width space only when it is non-empty.
        if (!item.optString("status_name").isEmpty()) {
            text = text + "　" + item.optString("status_name");
        }
        ((TextView) holder.getView(R.id.subText)).setText(text);
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        bindStudent(holder, item);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getStdList".equals(apiName)) {
            adapter.setData(result);
            // The empty view appears only when the query returns no rows.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Text through the first colon is removed before the toast; a message without a colon is
        // shown whole.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
