/*
 * Lists the lessons of other classes on one day and opens the roll call of a picked lesson.
 * onCreate reads the date from the selectDate extra, builds the bar and the list, and calls load;
 * its reply arrives in onSuccess2 and fills the adapter, which draws rows through bindRow. A tap
 * puts the lesson row into the AppGlobals shared slot and starts MorningAbsentClassActivity for a
 * result. A RESULT_OK return is passed on to this activity's caller and reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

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
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Lessons of other classes on the chosen day (extra "selectDate") that a subject teacher can roll
 * call (lsnadm/select, every class). A row opens the lesson roll call; RESULT_OK after a roll call
 * makes AbsentMainActivity reload.
 */
public class AbsentAnotherClassRollCallSelectActivity extends BaseActivity implements ApiCallback {
    /**
     * Simple class name, used as the log tag.
     */
    private final String tag = getClass().getSimpleName();
    private String selectDate;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absent_another_class_rollcall_select);
        // Read before setupNavigationBar, which formats this date into the title.
        selectDate = getIntent().getStringExtra("selectDate");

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
        navigationBar.setTitle(String.format("%s 他班點名", DateTools.formatByStyle(selectDate, false, "4")));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces instead of adding when the container already holds a fragment, such as one the
        // FragmentManager restored after recreation, so only one bar is shown.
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
            params.put("date", selectDate);
            // Both flags go as the string "1", and the date goes in the form carried by the extra,
            // unconverted.
            params.put("absent", "1");
            params.put("another_class", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        // The API name is the key onSuccess2 matches to route the reply.
        new ApiRequest3(this).request("getAnotherClassLesson", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/lsnadm/select", params, session.getAccessToken());
    }

    /**
     * The title is the class name and lesson name. The subtitle is the start and end time, each
     * through DateTools.formatTime, joined by a dash and followed by the teacher name.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s %s",
                item.optString("classname_new"), item.optString("lesson_name")));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("%s-%s %s",
                DateTools.formatTime(item.optString("stime")), DateTools.formatTime(item.optString("etime")),
                item.optString("teaname_org")));
        holder.itemView.setOnClickListener(v -> openRollcall(item));
    }

    private void openRollcall(JSONObject item) {
        try {
            // Copies lesson_name into name on the same row object the adapter holds, before that
            // object is stored in the shared slot.
            item.put("name", item.optString("lesson_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // MorningAbsentClassActivity reads the lesson from the shared slot.
        AppGlobals.getInstance().setUserInfo(item);
        Intent intent = new Intent(this, MorningAbsentClassActivity.class);
        intent.putExtra("nowDate", selectDate);
        intent.putExtra("classid", item.optString("clsno"));
        intent.putExtra("auth", "1");
        intent.putExtra("rollcall_type", "2");
        // absorder is the lesson number; optInt gives 0 when lesson is missing or not numeric.
        intent.putExtra("absorder", item.optInt("lesson"));
        // Request code 1; onActivityResult does not check it.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is forwarded with setResult so the caller can refresh, and the list
        // reloads to show the new state.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            load();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getAnotherClassLesson".equals(apiName)) {
            // Prefers the lsnadms array in extra when extra carries that key, and otherwise uses
            // the result array; an empty array shows the empty text.
            JSONArray lessons = extra != null && extra.has("lsnadms") ? extra.optJSONArray("lsnadms") : result;
            adapter.setData(lessons);
            emptyText.setVisibility(lessons.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows only the part after the first colon, so "E1:no data" becomes "no data". A message
        // with no colon gives indexOf -1, so substring(0) keeps it whole.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
