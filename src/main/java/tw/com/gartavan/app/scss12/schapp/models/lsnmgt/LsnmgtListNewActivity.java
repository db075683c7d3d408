/*
 * Shows today's lessons in start-time order and marks the one the user tapped on the homepage
 * card. onCreate parses that lesson from the intent bundle into selected, then asks HomePage to
 * fetch the lesson list with this activity as callback. onSuccess2 takes the "newLsnadm" reply,
 * sorts it by stime, hands it to the adapter and scrolls to the marked row. bindRow and the scroll
 * both use isSelected to find that row.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core.AppLog;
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
 * 教學課表 (web-lsnmgt): today's lessons from web-stdchk lsnadm/select, opened from the homepage
 * lesson card. Extra "bundle" holds "object" (the lesson row tapped on the card, JSON) and
 * "fromHome"; that lesson is marked and shown.
 */
public class LsnmgtListNewActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * The lesson passed from the homepage card; it stays null when none was passed or its JSON did
     * not parse, and then no row is marked or scrolled to.
     */
    private JSONObject selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lsnmgt_list_new);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // Parsing happens only when the bundle exists, fromHome is true and object is present; any
        // other launch leaves selected null.
        if (bundle != null && bundle.getBoolean("fromHome") && bundle.getString("object") != null) {
            try {
                selected = new JSONObject(bundle.getString("object"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setupNavigationBar();
        ((TextView) findViewById(R.id.dateText)).setText(DateTools.formatDateString(DateTools.currentTimestamp(8)));
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_lsnmgt_list_new, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // HomePage makes the request with this activity as callback; its reply is expected under
        // "newLsnadm", the only name onSuccess2 handles.
        new HomePage(this).fetchLsnAdm();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("教學課表");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    // Same lesson as the card row: lesson, class and start time match.
    private boolean isSelected(JSONObject item) {
        // All three fields are compared as strings, and a key missing from both objects reads as
        // "" on each side, so it still counts as a match.
        return selected != null
                && selected.optString("lesson").equals(item.optString("lesson"))
                && selected.optString("clsno").equals(item.optString("clsno"))
                && selected.optString("stime").equals(item.optString("stime"));
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        // chklib "20" rows are activities: their subject is actname.
        boolean isActivity = "20".equals(item.optString("chklib"));
        String subject = isActivity ? item.optString("actname") : item.optString("subname");
        // Start and end times are each formatted and joined with a hyphen.
        String time = DateTools.formatTime(item.optString("stime")) + "-" + DateTools.formatTime(item.optString("etime"));
        StringBuilder teachers = new StringBuilder();
        JSONArray tealist = item.optJSONArray("tealist");
        for (int i = 0; tealist != null && i < tealist.length(); i++) {
            JSONObject tea = tealist.optJSONObject(i);
            // Null entries and teachers whose tealib is "out" are skipped.
            if (tea == null || "out".equals(tea.optString("tealib"))) continue;
            // The separator goes only between names, so A, B(out) and C give "A、C".
            if (teachers.length() > 0) teachers.append("、");
            teachers.append(tea.optString("teaname"));
        }
        // Activities omit the class name. A lesson with clsname "301" and an empty room_desc gives
        // "301 ", which trim() turns into "301".
        String place = (isActivity ? "" : item.optString("clsname") + " ") + item.optString("room_desc");
        ((TextView) holder.getView(R.id.lessonText)).setText(item.optString("lesson_desc"));
        ((TextView) holder.getView(R.id.timeText)).setText(time);
        ((TextView) holder.getView(R.id.titleText)).setText(subject);
        ((TextView) holder.getView(R.id.subText)).setText(place.trim() + (teachers.length() > 0 ? "  " + teachers : ""));
        // Both branches set a colour, because a recycled row would otherwise keep the highlight of
        // the lesson it showed before.
        holder.itemView.setBackgroundColor(isSelected(item) ? Color.parseColor("#FFF3E0") : Color.TRANSPARENT);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("newLsnadm".equals(apiName)) {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                // getJSONObject throws on a non-object entry, and that JSONException leaves
                // onSuccess2 before the list is set.
                rows.add(result.getJSONObject(i));
            }
            // Plain string comparison, so the order is chronological only when stime values share
            // one width, e.g. "0810" sorts before "1330".
            Collections.sort(rows, (a, b) -> a.optString("stime").compareTo(b.optString("stime")));
            adapter.setData(rows);
            emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            // Scrolls to the first matching row after the data is set; with no match the list
            // stays at the top.
            for (int i = 0; i < rows.size(); i++) {
                if (isSelected(rows.get(i))) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon, or the whole message, or the unknown-error string
        // when there is no message.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
