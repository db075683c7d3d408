/*
 * Lists the current parent's replies to a class contact book and lets the parent send a new reply
 * for one day. onCreate reads the date (today when absent) and the classid extra, wires the reply
 * button, and loads the list with getParReplyList keyed by class number and idno. reply sends
 * insertReply for nowDate. On success, onSuccess2 clears the input and reloads, so the new reply
 * appears through a fresh query rather than a local insert.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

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
 * A parent's own signatures and replies to the class contact book (家長回覆), from hmrply/select
 * (getParReplyList). Extras nowDate, classid. 回覆 sends a reply to the day's book (hmrply/insert
 * insertReply).
 */
public class HMBookParReplyListActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * The day a new reply is sent for. The list query does not send a date.
     */
    private String nowDate;
    /**
     * Taken only from the classid extra; this screen has no other fallback.
     */
    private String classId;
    private android.widget.EditText replyEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hmbook_par_reply_list);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        nowDate = getIntent().getStringExtra("nowDate");
        // Without a nowDate extra, replies go to today's date in yyyyMMdd form.
        if (nowDate == null || nowDate.isEmpty()) nowDate = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.TAIWAN).format(new java.util.Date());
        classId = getIntent().getStringExtra("classid");
        replyEdit = findViewById(R.id.replyEdit);
        // This button is the only way a reply is sent.
        findViewById(R.id.replyButton).setOnClickListener(v -> reply());
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_hmbook_par_reply_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("聯絡簿回覆");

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
     * Queries this parent's (idno) replies for the class. No hmdate is sent, so the rows are not
     * limited to nowDate.
     */
    private void load() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getParReplyList");
            params.put("clsno", classId);
            params.put("idno", userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getParReplyList", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmrply/select", params, session.getAccessToken());
    }

    /**
     * Each row shows the reply's hmdate as the title and the reply text below it.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("hmdate"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("reply"));

    }

    private void reply() {
        // The text is trimmed, so input made only of whitespace counts as empty and sends no
        // request.
        String text = replyEdit.getText().toString().trim();
        if (text.isEmpty()) return;
        JSONObject params = new JSONObject();
        try {
            params.put("method", "insertReply");
            params.put("clsno", classId);
            params.put("hmdate", nowDate);
            params.put("idno", userInfo.getIdno());
            params.put("reply", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("insertReply", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmrply/insert", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getParReplyList".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        } else if ("insertReply".equals(apiName)) {
            // The input is cleared only on success, so a failed send keeps the typed text for
            // another try.
            replyEdit.setText("");
            load();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // A null result, or one without message, falls back to the unknown-error string.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon, or the whole message when there is no colon.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
