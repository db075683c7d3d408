/*
 * Shows app registration across the school in one of two modes, picked by the isTea extra. Teacher
 * mode makes no request: it builds rows from the locally stored contacts and the passed list of
 * logged-in teacher ids. Class mode posts clsno/select through ApiRequest with an inline callback
 * and turns each class into a row of registered and unregistered counts. Both modes reduce their
 * data to JSON objects with title and sub, the only fields bindRow reads, so one row layout serves
 * both.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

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
import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.ContactRepository;
import base.BaseActivity;
import user.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * School-wide app statistics. Students: registered and unregistered parents per class, from
 * web-stdbasicmgt clsno/select (app_installed, app_notinstalled). With the "isTea" extra: every
 * stored staff member, marked logged in when the teaid is in the "loggedInTeaids" JSON extra.
 */
public class StdInstallActivity extends BaseActivity {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_install);
        session = AppGlobals.getInstance();
        // Callers may pass their own screen name; otherwise the default title is used.
        String modelName = getIntent().hasExtra("modelName") ? getIntent().getStringExtra("modelName") : "APP安裝統計";

        setupNavigationBar(modelName);
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_std_install, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // isTea defaults to false, so without the extra the class statistics are loaded.
        if (getIntent().getBooleanExtra("isTea", false)) {
            showTeachers(getIntent().getStringExtra("loggedInTeaids"));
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
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void showTeachers(String loggedInJson) {
        JSONArray loggedIn;
        try {
            // A missing or unparsable list becomes empty, and every contact then shows 未登入.
            loggedIn = loggedInJson != null ? new JSONArray(loggedInJson) : new JSONArray();
        } catch (JSONException e) {
            loggedIn = new JSONArray();
        }
        // Keeps the text form of each entry, so numeric ids in the array still match string teaids
        // through List.contains, which compares with equals.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < loggedIn.length(); i++) {
            ids.add(loggedIn.optString(i));
        }
        List rows = new ArrayList();
        // A JSONException stops the loop; the rows built before it are still shown.
        try {
            for (ContactInfo contact : ContactRepository.getInstance(this).getContacts()) {
                rows.add(new JSONObject()
                        .put("title", contact.getName())
                        .put("sub", ids.contains(contact.getTeaId()) ? "已登入APP" : "未登入"));
            }
        } catch (JSONException e) {
            AppLog.error(tag, "showTeachers", e);
        }
        adapter.setData(rows);
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadClasses() {
        JSONObject params = new JSONObject();
        try {
            // The app flag goes out as the string "true"; the reply is then read for app_installed
            // and app_notinstalled.
            params.put("app", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses ApiRequest with a result callback instead of ApiCallback, so the reply to this
        // request arrives in the callback below rather than in an onSuccess2 method.
        new ApiRequest(session.getTargetUrlBase(), "web-stdbasicmgt/service/oauth_data/clsno/select")
                .setAccessToken(session.getAccessToken())
                .setParams(params)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray data, JSONObject items) {
                        List rows = new ArrayList();
                        try {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject cls = data.optJSONObject(i);
                                // Entries that are not JSON objects are skipped rather than shown
                                // as blank rows.
                                if (cls == null) continue;
                                // Missing counts default to 0. A class with 18 registered and 7
                                // not reads 家長已註冊APP18人  未註冊7人.
                                rows.add(new JSONObject()
                                        .put("title", cls.optString("classname"))
                                        .put("sub", String.format("家長已註冊APP%d人  未註冊%d人",
                                                cls.optInt("app_installed", 0), cls.optInt("app_notinstalled", 0))));
                            }
                        } catch (JSONException e) {
                            AppLog.error(tag, "loadClasses", e);
                        }
                        adapter.setData(rows);
                        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        // A null error falls back to the generic message; the text after the first
                        // colon is shown, or all of it if there is none.
                        String message = error != null ? error : getString(R.string.unkoown_error);
                        Toast.makeText(StdInstallActivity.this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Reads only title and sub, which both modes put in every row they build.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("sub"));
    }
}
