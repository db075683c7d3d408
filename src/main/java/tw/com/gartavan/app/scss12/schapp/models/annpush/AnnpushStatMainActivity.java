/*
 * Shows, for one sent announcement, which recipients have signed, read or not read it, and lets
 * the sender push it again to unread recipients. The announcement JSON comes from the "data"
 * extra; load() asks hmrply/select for the recipient list by its id and resend() posts to
 * hmbook/insert. Both replies come back through onSuccess2, told apart by apiName, which either
 * refills the list or shows a toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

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
 * Read and sign status of a sent announcement (推播統計): each recipient with read or signed, from
 * hmrply/select (getAnnsignList). 再次推播 resends to the unread (hmbook/insert resendNotify). Extra data:
 * the announcement JSON.
 */
public class AnnpushStatMainActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Starts as an empty object so the id lookups below do not throw when the extra cannot be
     * parsed; optInt then gives 0 and optString gives "".
     */
    private JSONObject data = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annpush_stat_main);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        try {
            // A missing or malformed extra is only printed and data stays empty.
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.resendText).setOnClickListener(v -> resend());
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_annpush_stat_main, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The list is requested once here and not again on resume.
        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("推播統計");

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
            params.put("method", "getAnnsignList");
            // The list query sends the id as a number via optInt, while resend() sends it as a
            // string.
            params.put("hmbook_id", data.optInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getAnnsignList", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmrply/select", params, session.getAccessToken());
    }

    /**
     * Each row shows the recipient name and one status. Signed outranks read: sign "1" shows 已簽收
     * whatever read is; otherwise read "1" shows 已讀 and anything else 未讀. For example sign "0"
     * with read "1" gives 已讀.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name"));
        ((TextView) holder.getView(R.id.subText)).setText("1".equals(item.optString("sign")) ? "已簽收" : "1".equals(item.optString("read")) ? "已讀" : "未讀");

    }

    private void resend() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "resendNotify");
            params.put("id", data.optString("id"));
            // unread_only is sent as true; the recipient list is not reloaded after the resend.
            params.put("unread_only", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("resendNotify", session.getTargetUrlBase(),
                "web-clm2/service/oauth_data/hmbook/insert", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getAnnsignList".equals(apiName)) {
            adapter.setData(result);
            // The empty view shows only when the server returns no recipients.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        } else if ("resendNotify".equals(apiName)) {
            Toast.makeText(this, "已再次推播", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // A null result or one without "message" falls back to the unknown-error string; text
        // through the first colon is stripped, so "E02:busy" shows "busy".
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
