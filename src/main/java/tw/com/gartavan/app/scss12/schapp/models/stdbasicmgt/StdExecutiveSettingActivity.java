/*
 * Lets a user set each student's cadre position in one class, or pick the class first. onCreate
 * chooses where the rows come from. A roster passed in as clsData is shown at once, a classid
 * alone triggers stdbasic/select, and neither triggers clsno/select. Replies arrive in onSuccess2,
 * keyed by request name, and every list goes through showRows. Tapping a class starts a new copy
 * of this activity with that class's id and name. Tapping a student opens a dialog whose confirm
 * posts setPosition and then reloads the roster.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
import app.listener.ApiCallback;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Class cadre settings (幹部設定). With a class ("classid", "classname", and the roster as the
 * "clsData" JSON extra, or loaded from stdbasic/select) each student shows his position; a tap
 * edits it through stdbasic/update (setPosition). Without a class the school's classes are listed
 * first (clsno/select) and a tap opens that class.
 */
public class StdExecutiveSettingActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    /**
     * Empty when no classid extra was passed. bindRow reads it to decide whether each row is a
     * class or a student, whichever source filled the list.
     */
    private String classId;
    private String className;
    private TextView emptyText;
    /**
     * Must exist before showRows runs, since onCreate may fill it straight from the clsData extra
     * before any request.
     */
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_executive_setting);
        session = AppGlobals.getInstance();
        classId = getIntent().hasExtra("classid") ? getIntent().getStringExtra("classid") : "";
        className = getIntent().hasExtra("classname") ? getIntent().getStringExtra("classname") : "";

        // With no class name the format gives "幹部設定 " and trim drops the trailing space, so the
        // title is just 幹部設定.
        setupNavigationBar(String.format("幹部設定 %s", className).trim());
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_std_executive_setting, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        String clsData = getIntent().getStringExtra("clsData");
        // A roster passed in skips the first request. If it does not parse as a JSON array, the
        // class is fetched from the server instead.
        if (clsData != null) {
            try {
                showRows(new JSONArray(clsData));
            } catch (JSONException e) {
                AppLog.error(tag, "clsData", e);
                loadStudents();
            }
        } else if (!classId.isEmpty()) {
            loadStudents();
        } else {
            loadClasses();
        }
    }

    private void setupNavigationBar(String title) {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After the activity is recreated, the fragment manager may already hold a restored bar in
        // this container; replacing it keeps a single bar on screen.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void loadClasses() {
        new ApiRequest3(this).request("getClassList", session.getTargetUrlBase(),
                "web-stdbasicmgt/service/oauth_data/clsno/select", new JSONObject(), session.getAccessToken());
    }

    private void loadStudents() {
        JSONObject params = new JSONObject();
        try {
            params.put("clsno", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first argument comes back as apiName in onSuccess2 and onFailure, which is how each
        // reply is routed.
        new ApiRequest3(this).request("getClassStdList", session.getTargetUrlBase(),
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, session.getAccessToken());
    }

    private void showRows(JSONArray rows) {
        adapter.setData(rows);
        // The empty-state text shows only for a zero-length array; any rows hide it.
        emptyText.setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        TextView titleText = holder.getView(R.id.titleText);
        TextView subText = holder.getView(R.id.subText);
        if (classId.isEmpty()) {
            titleText.setText(item.optString("classname"));
            subText.setText("");
            holder.itemView.setOnClickListener(v -> openClass(item));
        } else {
            titleText.setText(String.format("%s號 %s", item.optString("no"), item.optString("name")));
            String cadre = item.optString("position");
            // optString turns a JSON null into the text "null", so both that and an empty value
            // show 未設定.
            subText.setText(cadre.isEmpty() || "null".equals(cadre) ? "未設定" : cadre);
            holder.itemView.setOnClickListener(v -> editPosition(item));
        }
    }

    private void openClass(JSONObject cls) {
        // Opens a second copy of this screen in class mode. This one stays underneath, so going
        // back returns to the class list.
        Intent intent = new Intent(this, StdExecutiveSettingActivity.class);
        intent.putExtra("classid", cls.optString("classid"));
        intent.putExtra("classname", cls.optString("classname"));
        startActivity(intent);
    }

    private void editPosition(JSONObject student) {
        EditText input = new EditText(this);
        String cadre = student.optString("position");
        // Pre-fills the current position, blanking the "null" text so it is not saved back as a
        // literal word.
        input.setText("null".equals(cadre) ? "" : cadre);
        new AlertDialog.Builder(this)
                .setTitle(student.optString("name"))
                .setView(input)
                .setPositiveButton(R.string.confirm, (d, w) -> savePosition(student, input.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Sends the trimmed dialog text as the new position; an empty string goes out as is. id and
     * stdno are copied from the row object as it was loaded.
     */
    private void savePosition(JSONObject student, String cadre) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "setPosition");
            params.put("id", student.optString("id"));
            params.put("stdno", student.optString("stdno"));
            params.put("position", cadre);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("setPosition", session.getTargetUrlBase(),
                "web-stdbasicmgt/service/oauth_data/stdbasic/update", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getClassList".equals(apiName) || "getClassStdList".equals(apiName)) {
            showRows(result);
        } else if ("setPosition".equals(apiName)) {
            Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
            // Reloads the roster so the edited row shows the saved value. savePosition is
            // reachable only from student rows, which exist only when classId is set.
            loadStudents();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon, so "E01:timeout" shows "timeout". With no colon
        // indexOf gives -1, the start is 0, and the whole message is shown.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
