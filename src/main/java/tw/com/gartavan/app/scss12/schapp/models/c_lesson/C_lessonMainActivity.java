/*
 * Lists the training courses that lesson/select returns for the user's idno, and lets each one be
 * signed up for, cancelled, switched for meals or added to the calendar. onSuccess2 rebuilds
 * session.pendingList with one Lesson per result row, in result order, and only then hands the raw
 * JSON array to the adapter. bindRow relies on that order, taking the Lesson at the row's own
 * position. Button actions go through LessonUtil, and an onResultArray with url "Signup" or
 * "setSignbas" reloads the list so the signed and food flags refresh. Failures and plain results
 * only show a toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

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
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Training courses the user organises (研習簽到): the courses from lesson/select. The list is kept in
 * AppGlobals.pendingList for the sign-in screen; a course opens C_lesson_SigninActivity (extras types,
 * id).
 */
public class C_lessonMainActivity extends BaseActivity implements ApiCallback, UploadResultListener {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_lesson_main);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_c_lesson_main, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("研習簽到");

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
            params.put("keyword", "list");
            params.put("idno", userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply arrives in onSuccess2 as "getLesson"; a reload after a sign change goes
        // through this same call.
        new ApiRequest3(this).request("getLesson", session.getTargetUrlBase(),
                "oauth_data/service/web-c_lesson/lesson/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name"));
        ((TextView) holder.getView(R.id.subText)).setText(DateTools.formatByStyle(item.optString("sdate"), false, "8") + " ~ " + DateTools.formatByStyle(item.optString("edate"), false, "8"));
        // Tapping a row opens the sign-in screen with types 0 and the row's lessonid, which is 0
        // when missing.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, C_lesson_SigninActivity.class);
            intent.putExtra("types", 0);
            intent.putExtra("id", item.optInt("lessonid"));
            startActivity(intent);
        });
        // 報名（可含用餐）、取消報名、用餐變更與加入行事曆（LessonUtil）
        Lesson lesson = (Lesson) session.pendingList.get(position);
        // A new LessonUtil is built for every bound row and given this activity.
        LessonUtil util = new LessonUtil(this);
        // Only the string "1" counts as true; any other value, or a missing one, reads as false.
        boolean signed = "1".equals(item.optString("signed"));
        boolean food = "1".equals(item.optString("food"));
        ((TextView) holder.getView(R.id.statusText)).setText(signed ? (food ? "已報名（用餐）" : "已報名") : "未報名");
        // The status reads 已報名（用餐） when signed with a meal, 已報名 when signed without one, and 未報名
        // otherwise.
        TextView signButton = holder.getView(R.id.signButton);
        signButton.setText(signed ? "取消報名" : "報名");
        signButton.setOnClickListener(v -> {
            if (signed) util.signDown(lesson);
            else util.signUp(lesson);
        });
        TextView foodButton = holder.getView(R.id.foodButton);
        // Three cases: signed with a meal offers 不用餐 and sends food 0; signed without one offers
        // 用餐 and sends 1; not signed offers 報名並用餐 and signs up with food 1.
        foodButton.setText(signed ? (food ? "不用餐" : "用餐") : "報名並用餐");
        foodButton.setOnClickListener(v -> {
            if (signed) util.updateFood(lesson, food ? 0 : 1);
            else util.signUpWithFood(lesson, 1);
        });
        holder.getView(R.id.calendarButton).setOnClickListener(v -> util.addToCalendar(lesson));
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String url, JSONObject para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + url + " result = " + jsonArray);
        // Any other url is only logged.
        if ("Signup".equals(url) || "setSignbas".equals(url)) load();
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
        // Shows the returned message, or unkoown_error when the object has none.
        Toast.makeText(this, jsonObject.optString("message", getString(R.string.unkoown_error)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getLesson".equals(apiName)) {
            // Cleared first so the list matches this reply exactly, keeping pendingList positions
            // aligned with adapter rows.
            session.pendingList.clear();
            for (int i = 0; i < result.length(); i++) {
                JSONObject row = result.getJSONObject(i);
                Lesson lesson = new Lesson();
                // Missing values become 0 for lessonId and "" for the strings, through optInt and
                // optString.
                lesson.lessonId = row.optInt("lessonid");
                lesson.name = row.optString("name");
                lesson.startDate = row.optString("sdate");
                lesson.endDate = row.optString("edate");
                lesson.signStartDate = row.optString("sign_sdate");
                lesson.signEndDate = row.optString("sign_edate");
                lesson.place = row.optString("place");
                session.pendingList.add(lesson);
            }
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // As in the other screens, only the text after the first colon is shown: "E01:額滿" shows
        // "額滿".
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
