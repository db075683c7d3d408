/*
 * Shows one class's students, each with whether a parent has registered the app, plus a count line
 * above the list. onCreate builds a single stdbasic/select request with the class number and app
 * set to "true". The reply arrives in onSuccess2, which counts registered students, fills the
 * summary and hands the array to the adapter. Nothing is loaded again after the first reply.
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
 * App registration of one class (extras "classid", "classname"): each student with whether a
 * parent registered the app, from web-stdbasicmgt stdbasic/select (clsno, app "true").
 */
public class StdInstall2Activity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private TextView summaryText;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_install2);
        // Callers may pass their own screen name; otherwise the default title is used, followed by
        // the class name.
        String modelName = getIntent().hasExtra("modelName") ? getIntent().getStringExtra("modelName") : "APP安裝統計";
        String className = getIntent().hasExtra("classname") ? getIntent().getStringExtra("classname") : "";
        // Without a classid extra an empty clsno is sent, and the server decides what that
        // returns.
        String classId = getIntent().hasExtra("classid") ? getIntent().getStringExtra("classid") : "";

        setupNavigationBar(String.format("%s %s", modelName, className));
        summaryText = findViewById(R.id.summaryText);
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_std_install2, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        JSONObject params = new JSONObject();
        try {
            params.put("clsno", classId);
            // The app flag goes out as the string "true". bindRow and the summary then read an app
            // field from each returned student.
            params.put("app", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("getClassStdList", session.getTargetUrlBase(),
                "web-stdbasicmgt/service/oauth_data/stdbasic/select", params, session.getAccessToken());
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

    /**
     * Only an app value of exactly "1" counts as registered. Any other value, a missing field or
     * null shows 未註冊.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(String.format("%s號 %s", item.optString("no"), item.optString("name")));
        ((TextView) holder.getView(R.id.subText)).setText("1".equals(item.optString("app")) ? "家長已註冊APP" : "未註冊");
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getClassStdList".equals(apiName)) {
            // Registered rows are counted and unregistered is the rest of the array, so a row that
            // is not a JSON object counts as unregistered. With 30 rows and 22 marked "1", the
            // line reads 22 and 8.
            int installed = 0;
            for (int i = 0; i < result.length(); i++) {
                JSONObject std = result.optJSONObject(i);
                if (std != null && "1".equals(std.optString("app"))) installed++;
            }
            summaryText.setText(String.format("家長已註冊APP%d人  未註冊%d人", installed, result.length() - installed));
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Falls back to the generic message when there is no result or no message field, then
        // shows the text after the first colon, or all of it if there is none.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
