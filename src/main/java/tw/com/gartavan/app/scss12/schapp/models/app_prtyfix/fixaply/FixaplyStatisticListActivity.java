/*
 * Lists the repair cases behind one statistics entry. The launching intent supplies the bar title
 * plus the type, key and date range, which load sends with method "list" to the statistic select
 * service. The response array goes straight into a RecyclerAdapter, and bindRow fills each row
 * with case number, school, equipment, reporter and time. Tapping a row opens
 * FixaplyDetailActivity for that case, and an empty result shows emptyText instead of rows.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import android.content.Intent;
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
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 統計項目（extra type、key：學校代碼或契約編號、title、sdate、edate）底下的報修案件。
 */
public class FixaplyStatisticListActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * Created in onCreate before load is called, so it exists by the time the response arrives.
     */
    private RecyclerAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_list);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(getIntent().getStringExtra("title"));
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
        JSONObject params = new JSONObject();
        try {
            // "method" selects the list form of the statistic service. Any of the four intent
            // extras that is missing is null, and put then leaves that key out.
            params.put("method", "list");
            params.put("type", getIntent().getStringExtra("type"));
            params.put("key", getIntent().getStringExtra("key"));
            params.put("sdate", getIntent().getStringExtra("sdate"));
            params.put("edate", getIntent().getStringExtra("edate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("getStatisticList", session.getTargetUrlBase(),
                "web-prtyfix/service/oauth_data/statistic/select", params, session.getAccessToken());
    }

    /**
     * Called by the adapter for each position with that row's JSON object. Missing keys show as
     * empty strings through optString.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("案號:%s %s",
                item.optString("caseno"), item.optString("schname")));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("%s【%s】數量：%s",
                item.optString("eqipname"), item.optString("eqipspec"), item.optString("counts")));
        ((TextView) holder.getView(R.id.statusText)).setText(String.format("%s %s", item.optString("name"),
                DateTools.formatByStyle(item.optString("case_time"), true, "82")));
        // Only id and fixaply_uuid are passed on. The detail screen reads its company extras as
        // null, so its request carries no company keys.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, FixaplyDetailActivity.class);
            intent.putExtra("id", item.optInt("id"));
            intent.putExtra("fixaply_uuid", item.optString("uuid"));
            startActivity(intent);
        });
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getStatisticList".equals(apiName)) {
            // The adapter gets the whole array on each response, and the empty text is toggled
            // from that same array's length, so the list and the message stay in step.
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon of the server message, or all of it when there is
        // no colon.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
