/*
 * Lists overdue loans for the whole school, or for one class when the clsno extra is present, and
 * lets the user push an overdue notice to the same group. onCreate stores clsno and title before
 * setupNavigationBar and load run, since both read them. load and sendNotice build the same school
 * and class parameters but post to overdue/select and overdue/insert under different api names.
 * onSuccess2 tells the replies apart by that name: getOverdue fills the list, and notification
 * shows a toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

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
 * Overdue books (逾期推播) of the whole school or of one class (extras clsno, title), from overdue/select.
 * 推播 sends an overdue notice to the listed readers through overdue/insert.
 */
public class LibOverdueActivity extends BaseActivity implements ApiCallback {
    /**
     * Runtime simple name of the class, used as the tag of the debug line in onSuccess2.
     */
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Class number from the extra; null means the whole school, in both load and sendNotice.
     */
    private String clsno;
    /**
     * Label for the bar; a missing extra becomes 全校, so the bar reads "全校 逾期書籍".
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_overdue);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        clsno = getIntent().getStringExtra("clsno");
        title = getIntent().getStringExtra("title");
        if (title == null) title = "全校";
        // The listener does not depend on the list: sendNotice reads only the school and clsno, so
        // a tap before the list arrives still sends the notice.
        findViewById(R.id.sendText).setOnClickListener(v -> sendNotice());
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        // Rows bind through bindRow and stay empty until onSuccess2 handles getOverdue.
        adapter = new RecyclerAdapter(this, R.layout.item_lib_overdue, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        // Built from title after the null fallback in onCreate, so it never starts with null.
        navigationBar.setTitle(title + " 逾期書籍");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A bar already restored into modeltopLayout is replaced, so there is never a second bar.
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
            params.put("method", "getOverdue");
            params.put("schno", userInfo.getSchoolNo());
            // When clsno is absent the key is left out, and the query covers the whole school.
            if (clsno != null) params.put("clsno", clsno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getOverdue", session.getTargetUrlBase(),
                "oauth_data/service/web-library/overdue/select", params, session.getAccessToken());
    }

    /**
     * Each row shows the reader's name, the book, and the due date as the server sends it.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name") + " " + item.optString("name_book"));
        ((TextView) holder.getView(R.id.subText)).setText("應還日 " + item.optString("date_due"));

    }

    /**
     * Pushes the overdue notice to the readers of this list.
     */
    private void sendNotice() {
        // The body carries only the school and class filter, not the rows on screen.
        JSONObject params = new JSONObject();
        try {
            params.put("method", "notification");
            params.put("schno", userInfo.getSchoolNo());
            if (clsno != null) params.put("clsno", clsno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // notification is a separate api name from getOverdue, so onSuccess2 can route the two
        // replies apart.
        new ApiRequest3(this).request("notification", session.getTargetUrlBase(),
                "oauth_data/service/web-library/overdue/insert", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // The getOverdue reply replaces the list; an empty array shows the empty text.
        if ("getOverdue".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        } else if ("notification".equals(apiName)) {
            // A notice reply only shows this toast; the list is not reloaded.
            Toast.makeText(this, "已推播逾期通知", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the unknown-error string when the reply is null or has no message.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Keeps the text after the first colon; with no colon indexOf is -1 and the whole message
        // is kept.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
