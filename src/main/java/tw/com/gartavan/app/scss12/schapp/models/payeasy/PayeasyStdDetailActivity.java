/*
 * Shows one fee bill and its items. onCreate parses the bill JSON passed in the "data" extra,
 * shows its title and amount at the top, and builds the navigation bar and the list. load then
 * posts getBillDetail with the bill's bill_no to the payeasy bill/select service. onSuccess2 gives
 * the returned items to the adapter, which calls bindRow for each row, and toggles the empty text.
 * onFailure shows the server message as a toast. The data field is the only state shared between
 * the header, load and the bill number.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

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
 * One fee bill (繳費單明細). Extra data: the bill (from the list or the whole push payload, with from_msg);
 * its items are loaded from payeasy bill/select (getBillDetail) by bill_no.
 */
public class PayeasyStdDetailActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * Starts as an empty object, so if parsing the extra throws, every optString below returns ""
     * instead of failing.
     */
    private JSONObject data = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payeasy_std_detail);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        try {
            // The extra is the whole bill row serialized as a string, for example by the list
            // screen. It is parsed back here.
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.billText)).setText(data.optString("title") + " $" + data.optString("amount"));
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_payeasy_std_detail, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before load so the detail reply has somewhere to go.
        recyclerView.setAdapter(adapter);

        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("繳費單明細");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment already in the container, such as one restored on recreation, is replaced so
        // the bar is not added twice.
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
            // This shares the bill/select path with the bill list. The server tells the two
            // requests apart only by this method value.
            params.put("method", "getBillDetail");
            // A missing bill_no is sent as "", because optString never returns null.
            params.put("bill_no", data.optString("bill_no"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getBillDetail", session.getTargetUrlBase(),
                "payeasy/service/oauth_data/bill/select", params, session.getAccessToken());
    }

    /**
     * Each item shows its name and "$" plus its amount exactly as the server sent it. A missing
     * amount shows just "$".
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("item_name"));
        ((TextView) holder.getView(R.id.subText)).setText("$" + item.optString("amount"));

    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getBillDetail".equals(apiName)) {
            adapter.setData(result);
            // With zero items the empty text shows under the header. Otherwise it is hidden.
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the local unknown-error string when the reply is null or lacks a message.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Keeps only the text after the first colon. "E:查無明細" shows "查無明細". With no colon, the
        // whole message is shown.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
