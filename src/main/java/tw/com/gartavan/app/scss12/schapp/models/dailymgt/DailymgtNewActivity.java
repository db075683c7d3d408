/*
 * Shows a list of school events with today's date above it. onCreate sets up the bar, the date
 * label and an adapter that draws each JSON row through bindRow, then asks HomePage to fetch the
 * data. The rows come back through onSuccess2, which fills the adapter, toggles the empty label
 * and scrolls to the row whose id matches the id extra. selectedId is shared by bindRow, which
 * tints that row, and by onSuccess2.
 */
package tw.com.gartavan.app.scss12.schapp.models.dailymgt;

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
import app.core.AppLog;
import app.core2.ChildAdapter;
import app.date.DateTools;
import app.home.HomePage;
import app.listener.ApiCallback;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 行事曆 (dailymgt): today's school events from web-ical scadat2/select, opened from the homepage
 * calendar card. Extra "id" (int) is the event tapped on the card; that row is marked and shown.
 */
public class DailymgtNewActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Event id from the id extra. getIntExtra yields 0 when the extra is absent, and both bindRow
     * and onSuccess2 treat 0 as no selection.
     */
    private int selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dailymgt_new);
        selectedId = getIntent().getIntExtra("id", 0);
        setupNavigationBar();
        ((TextView) findViewById(R.id.dateText)).setText(DateTools.formatDateString(DateTools.currentTimestamp(8)));
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_dailymgt_new, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // No request is built here; onSuccess2 reacts only when the api name is scadat.
        new HomePage(this).fetchScaData();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("行事曆");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        String stime = item.optString("stime");
        String etime = item.optString("etime");
        // The time range is shown only when both stime and etime have at least four characters.
        // Otherwise time stays empty, and only a place, if any, follows.
        String time = stime.length() >= 4 && etime.length() >= 4
                ? DateTools.formatTime(stime) + " 至 " + DateTools.formatTime(etime) : "";
        String place = item.optString("preclassname");
        // The isNull check keeps a JSON null from being shown, because optString turns it into the
        // text null. An empty place name is also skipped.
        if (!item.isNull("preclassname") && !place.isEmpty()) {
            time = time + getString(R.string.homepage_at) + place;
        }
        String deptId = item.optString("dept_id");
        // A dept_id of edu is labelled as a bureau announcement. Any other id is resolved to a
        // department name through ChildAdapter.
        String dept = "edu".equals(deptId) ? "局端公告" : ChildAdapter.getInstance(this).getDeptName(deptId);
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        ((TextView) holder.getView(R.id.timeText)).setText(time);
        ((TextView) holder.getView(R.id.deptText)).setText(dept);
        // Only the row whose id equals a non-zero selectedId is tinted. Every other row is reset
        // to transparent, so a recycled view does not keep an old tint.
        holder.itemView.setBackgroundColor(item.optInt("id") == selectedId && selectedId != 0
                ? Color.parseColor("#FFF3E0") : Color.TRANSPARENT);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("scadat".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
            // Scrolls to the first row whose id matches. With selectedId 0 nothing matches, and
            // the list stays where it is.
            for (int i = 0; i < result.length(); i++) {
                if (selectedId != 0 && result.getJSONObject(i).optInt("id") == selectedId) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon, so E01:Timeout becomes Timeout. A message with no
        // colon is shown whole, because indexOf returns -1 and substring(0) is the full string.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
