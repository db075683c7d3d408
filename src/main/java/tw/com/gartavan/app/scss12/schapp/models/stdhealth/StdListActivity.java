/*
 * Lists the pupils of the account's homeroom class from the local student store and shows how many
 * visit records each has in a window around the current semester. onCreate fills the rows at once
 * through showStudents, then loadVisits sends an asynchronous request. Until the reply arrives,
 * bindRow finds no entry in visitCounts and shows 0 for every pupil. onSuccess2 then tallies the
 * records per pid and rebinds all rows. Tapping a row opens StdRecordActivity for that pupil's
 * pid.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.SemesterStore;
import app.core2.StudentRepository;
import app.date.DateTools;
import app.health.HealthDataHelper;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.ClassInfo;
import user.SemesterTerm;
import user.StudentInfo;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The homeroom class's pupils with their health-centre visits this semester (health_acc/select
 * getAppList for the class pids), opened from StdHealthClassActivity's list button without extras.
 * A pupil opens StdRecordActivity with "pid".
 */
public class StdListActivity extends BaseActivity implements ApiCallback {
    private AppGlobals session;
    private UserInfo userInfo;
    /**
     * Stays "" when the account has no class info, which makes showStudents produce an empty list.
     */
    private String classId = "";
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Pid to number of visit records, rebuilt from scratch on each reply and read by bindRow.
     */
    private final Map<String, Integer> visitCounts = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_list);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
        if (classInfo != null) {
            classId = classInfo.getClassId();
            ((TextView) findViewById(R.id.classText)).setText(classInfo.getClassName());
        }
        setupNavigationBar();
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_std_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        showStudents();
        loadVisits();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(HealthDataHelper.getInstance().getTitle(this, true));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        // Commits even if the activity state was already saved, accepting that the bar may be lost
        // rather than throwing.
        ft.commitAllowingStateLoss();
    }

    // classId is the grade followed by the two-digit class number, as in HealthDataHelper.getStudentPids.
    private void showStudents() {
        List<JSONObject> rows = new ArrayList<>();
        // At least three characters are needed: the last two are the class number and the rest is
        // the grade. For example, "312" splits into grade "3" and class "12".
        if (classId != null && classId.length() > 2) {
            String grade = classId.substring(0, classId.length() - 2);
            String classNo = classId.substring(classId.length() - 2);
            for (StudentInfo student : StudentRepository.getInstance(this).getStudents(grade, classNo)) {
                // Rows are stored as JSON because the adapter holds JSONObjects; bindRow rebuilds
                // a StudentInfo from each one.
                rows.add(student.toJson());
            }
        }
        adapter.setData(rows);
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // Same window as StdRecordActivity: 30 days before the term start to the later of 30 days after its end and today.
    private void loadVisits() {
        JSONObject param = new JSONObject();
        try {
            // Any exception while building the window or the pids lands in the catch below, which
            // shows an error and sends no request.
            SemesterTerm semester = SemesterStore.getInstance(this).findByYearAndTerm(userInfo.getSchoolYear(), userInfo.getSemester());
            String edate = DateTools.addDays(semester.getSemEnd(), 30);
            String now = DateTools.currentTimestamp(8);
            param.put("method", "getAppList");
            param.put("pids", HealthDataHelper.getPids(this, classId));
            param.put("sdate", DateTools.addDays(semester.getSemStart(), -30));
            // compareTo keeps the later of the two strings. If the term ended 40 days ago, end
            // plus 30 falls before now, so now is sent as the end date.
            param.put("edate", edate.compareTo(now) < 0 ? now : edate);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.unkoown_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // "get_health_acc" must match the name checked in onSuccess2, or the reply is ignored.
        new ApiRequest3(this).request("get_health_acc", session.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/select", param, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        StudentInfo student = new StudentInfo(item);
        // Null means the pupil has no records in the reply, or no reply has arrived yet; both show
        // as 0.
        Integer count = visitCounts.get(student.getPid());
        ((TextView) holder.getView(R.id.nameText)).setText(String.format("%s號 %s", student.getSeatNo(), student.getName()));
        ((TextView) holder.getView(R.id.countText)).setText(String.format("本學期 %d 次", count == null ? 0 : count));
        // The listener captures the pupil bound at this moment; rebinding the row replaces it.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, StdRecordActivity.class);
            intent.putExtra("pid", student.getPid());
            startActivity(intent);
        });
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("get_health_acc".equals(apiName)) {
            // Clearing first keeps a repeated reply from adding to old totals. For example,
            // records for pids A, A and B give A=2 and B=1.
            visitCounts.clear();
            for (int i = 0; i < result.length(); i++) {
                String pid = result.getJSONObject(i).optString("pid");
                Integer count = visitCounts.get(pid);
                visitCounts.put(pid, count == null ? 1 : count + 1);
            }
            // Every row is rebound, since the student rows are unchanged and only the counts are
            // new.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon, or the whole message when there is no colon.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
