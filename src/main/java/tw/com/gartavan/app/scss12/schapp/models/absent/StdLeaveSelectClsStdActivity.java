/*
 * Two-level picker: a class list from the server, then the students of the tapped class from a
 * local repository. Both levels share one adapter and one RecyclerView. bindRow tells them apart
 * by whether a row has "stdid". The selectedClass field records which level is shown, so back
 * navigation returns to the classes before leaving. In apply mode, a RESULT_OK from the opened
 * screen is forwarded and the picker closes.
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
import app.core2.AccountManager;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.UserInfo;
import app.core2.StudentRepository;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Picks a class and then a student of the teacher's school (StudentRepository). In apply mode the
 * student opens StdLeaveApplyActivity and the result is passed back to AbsentMainActivity; in search
 * mode (extra is_search) the student opens AbsentStdMainActivity with that student's leave records.
 */
public class StdLeaveSelectClsStdActivity extends BaseActivity implements ApiCallback {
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
     * Read once from the "is_search" extra; it picks the title and the screen opened for a
     * student.
     */
    private boolean isSearch;
    /** The class picked; empty while the class list is shown. */
    private String selectedClass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_leave_select_cls_std);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        isSearch = getIntent().getBooleanExtra("is_search", false);
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_std_leave_select_cls_std, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The first level is always fetched from the server on creation.
        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(isSearch ? "查詢學生假單" : "代學生請假");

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
     * Requests the class list for the current user's school year and semester. The reply is
     * handled by onSuccess2 under the name "getClassList".
     */
    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getClassList");
            params.put("seyear", userInfo.getSchoolYear());
            params.put("sesem", userInfo.getSemester());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getClassList", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/setnyearlsn/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        // Rows with a "stdid" key are students and all others are classes. Both kinds pass through
        // this binder, so every branch sets both texts; otherwise a recycled holder would keep the
        // previous level's subtitle.
        boolean isStudent = item.has("stdid");
        ((TextView) holder.getView(R.id.titleText)).setText(isStudent
                ? item.optString("no") + " " + item.optString("name") : item.optString("clsname"));
        ((TextView) holder.getView(R.id.subText)).setText(isStudent ? item.optString("clsname") : "");
        holder.itemView.setOnClickListener(v -> onRowClicked(item));
    }

    private void onRowClicked(JSONObject item) {
        // Class rows don't navigate. They remember the class number and swap the list to that
        // class's students.
        if (!item.has("stdid")) {
            selectedClass = item.optString("clsno");
            showStudents(item.optString("grade"), item.optString("classcode"));
            return;
        }
        Intent intent = new Intent(this, isSearch ? AbsentStdMainActivity.class : StdLeaveApplyActivity.class);
        // optInt turns a missing stdid into 0, which is still passed on.
        intent.putExtra("stdid", item.optInt("stdid"));
        if (isSearch) {
            startActivity(intent);
        } else {
            intent.putExtra("isNewView", true);
            // Only the apply screen is started for a result. Search mode has nothing to forward
            // back.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Filled from StudentRepository by grade and class code, with no network call. Each element is
     * cast to StudentInfo, so any other type in the list would throw ClassCastException. A row is
     * later bound as a student only if toJson puts a "stdid" key in it.
     */
    private void showStudents(String grade, String classCode) {
        List students = StudentRepository.getInstance(this).getStudents(grade, classCode);
        JSONArray rows = new JSONArray();
        for (Object o : students) {
            rows.put(((user.StudentInfo) o).toJson());
        }
        adapter.setData(rows);
        emptyText.setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // At the student level, back clears the selection and refetches the class list instead of
        // closing the activity.
        if (!selectedClass.isEmpty()) {
            selectedClass = "";
            load();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is forwarded with its data and ends the picker, whatever the request code.
        // A cancelled apply screen leaves the picker open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Only the class-list reply replaces the data. The student level never comes through here.
        if ("getClassList".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the part after the first colon is shown; without a colon the whole message is kept.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
