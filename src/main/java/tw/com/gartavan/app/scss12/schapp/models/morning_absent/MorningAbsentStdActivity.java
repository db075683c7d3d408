/*
 * Holds three pieces of state: the student row read once from the shared slot, the lesson array
 * that backs the list, and the array of absence types. onCreate sends the type and lesson requests
 * together, and their replies reach onSuccess2 by name in either order. If the lessons arrive
 * first they still list, but chooseType offers only 出席 until the types arrive. Edits change the
 * lesson objects in place, so the array sent or returned at the end is the one on screen.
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
 * One student's roll call by lesson (個人點名), opened from MorningAbsentClassActivity with the student
 * row in the shared AppGlobals slot (stdid, name, date, rollcall_type, absorder, absents). The day's
 * lessons come from lsnadm/select (getStdLsn) and the absence types from selectoption/select; tapping
 * a lesson picks its type. 完成 returns the lessons as extra lsns (absorder, absorder_sn, abslib,
 * lsnmemo) with RESULT_OK; a teacher's roll call is saved first through stabsentlsn/update, a cadre
 * student's goes back to the class screen for the teacher to sign.
 */
public class MorningAbsentStdActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Empty by default, so every optString read on it yields an empty string when the slot held
     * nothing.
     */
    private JSONObject student = new JSONObject();
    private JSONArray lessons = new JSONArray();
    private JSONArray options = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morning_absent_std);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // A null slot leaves an empty student, so both requests go out with empty ids and the
        // title reads just " 點名".
        student = AppGlobals.getInstance().getUserInfo() != null ? AppGlobals.getInstance().getUserInfo() : new JSONObject();
        findViewById(R.id.saveText).setOnClickListener(v -> save());
        loadOptions();
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_morning_absent_std, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(student.optString("name") + " 點名");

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
            params.put("method", "getStdLsn");
            params.put("stdid", student.optString("stdid"));
            params.put("date", student.optString("date"));
            params.put("seyear", student.optString("seyear"));
            params.put("sesem", student.optString("sesem"));
            // schno is sent only when the student row has that key.
            if (student.has("schno")) params.put("schno", student.optString("schno"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getStdLsn", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/lsnadm/select", params, session.getAccessToken());
    }

    /**
     * A lesson with an empty lsnmemo counts as present and shows 出席.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("absorder_sn"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("lsnmemo").isEmpty() ? "出席" : item.optString("lsnmemo"));
        // The bound position indexes straight into lessons, which is the array handed to the
        // adapter.
        holder.itemView.setOnClickListener(v -> chooseType(position));
    }

    private void loadOptions() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getoption");
            params.put("type", "abslib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getoption", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/selectoption/select", params, session.getAccessToken());
    }

    /**
     * Picks the absence type of one lesson; the first choice clears it (present).
     */
    private void chooseType(int position) {
        // Index 0 is present and index i + 1 is option i. With types A and B the list is 出席, A, B;
        // tapping B (which is 2) stores option 1's value as abslib and B as lsnmemo.
        String[] names = new String[options.length() + 1];
        names[0] = "出席";
        for (int i = 0; i < options.length(); i++) names[i + 1] = options.optJSONObject(i).optString("name");
        new android.app.AlertDialog.Builder(this)
                .setItems(names, (d, which) -> {
                    JSONObject lesson = lessons.optJSONObject(position);
                    try {
                        // Choosing present writes empty strings, which the row then shows as 出席
                        // again.
                        lesson.put("abslib", which == 0 ? "" : options.optJSONObject(which - 1).optString("value"));
                        lesson.put("lsnmemo", which == 0 ? "" : names[which]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Setting the same edited array again redraws the rows.
                    adapter.setData(lessons);
                })
                .show();
    }

    private void save() {
        // A user with the std role skips the server update and hands the lessons straight back.
        if ("std".equals(userInfo.getRole())) {
            finishWithLessons();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("stdid", student.optString("stdid"));
            params.put("date", student.optString("date"));
            // Every lesson is sent as absents, whether edited or not.
            params.put("absents", lessons);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success arrives as updateStabsentlsn in onSuccess2 and closes the screen. Failure only
        // shows a toast, so the user stays on the screen and can save again.
        new ApiRequest3(this).request("updateStabsentlsn", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stabsentlsn/update", params, session.getAccessToken());
    }

    private void finishWithLessons() {
        Intent data = new Intent();
        // The lessons are sent as JSON text, since an intent extra cannot carry a JSONArray
        // directly.
        data.putExtra("lsns", lessons.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        switch (apiName) {
            case "getoption":
                // The types are stored for chooseType. No redraw is needed, because rows show
                // lsnmemo, not the type list.
                options = result;
                break;
            case "getStdLsn":
                lessons = result;
                // Types already marked in the class screen are kept.
                JSONArray absents = student.optJSONArray("absents");
                // Each earlier absence is copied onto every lesson with the same absorder. optInt
                // reads a missing absorder as 0, so two entries that both lack it also match. For
                // example, an absence with absorder 3 sets abslib and lsnmemo on the lesson whose
                // absorder is 3.
                for (int i = 0; absents != null && i < absents.length(); i++) {
                    JSONObject absent = absents.getJSONObject(i);
                    for (int j = 0; j < lessons.length(); j++) {
                        JSONObject lesson = lessons.getJSONObject(j);
                        if (lesson.optInt("absorder") == absent.optInt("absorder")) {
                            lesson.put("abslib", absent.optString("abslib"));
                            lesson.put("lsnmemo", absent.optString("lsnmemo"));
                        }
                    }
                }
                adapter.setData(lessons);
                // The empty message shows only when the student has no lessons that day.
                emptyText.setVisibility(lessons.length() == 0 ? View.VISIBLE : View.GONE);
                break;
            case "updateStabsentlsn":
                finishWithLessons();
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Same trimming as the class list: the text after the first colon, or the whole message
        // when it has no colon.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
