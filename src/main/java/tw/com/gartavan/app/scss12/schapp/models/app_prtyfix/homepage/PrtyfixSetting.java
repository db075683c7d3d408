/*
 * Lists a company's staff together with the permissions each one holds. load sends the mobile and
 * company_uuid extras to the getCompanyStaffs service. The returned array feeds a RecyclerAdapter,
 * where bindRow shows each person's name, mobile and a joined permission list. emptyText appears
 * when nothing comes back, and rows have no click handling.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 廠商設定：列出廠商（extra company_uuid）的人員與其權限（管理、派案、維修）。
 */
public class PrtyfixSetting extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * Created in onCreate before load is called, and filled only by onSuccess2.
     */
    private RecyclerAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_list);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("廠商設定");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_campus_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        load();
    }

    private void load() {
        JSONObject params = new JSONObject();
        try {
            // The mobile extra is sent as well as company_uuid. Either one that is missing is null
            // and drops out of the JSON.
            params.put("mobile", getIntent().getStringExtra("mobile"));
            params.put("company_uuid", getIntent().getStringExtra("company_uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("getCompanyStaffs", session.getTargetUrlBase(),
                "web-maintain/res/oauth_data/prty_api/getCompanyStaffs", params, session.getAccessToken(), 1);
    }

    /**
     * Builds the permission text in the fixed order 管理, 派案, 維修 from auth4, auth2 and auth1, each
     * added only when its value is the string "1". Every label ends in 、, so the last character is
     * cut off. For example, auth4 and auth1 set give "管理、維修、", which becomes "管理、維修". With no flag
     * set the text stays empty and the cut is skipped, since length - 1 would be -1.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        String auth = "";
        if ("1".equals(item.optString("auth4"))) auth += "管理、";
        if ("1".equals(item.optString("auth2"))) auth += "派案、";
        if ("1".equals(item.optString("auth1"))) auth += "維修、";
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name"));
        ((TextView) holder.getView(R.id.subText)).setText(item.optString("mobile"));
        ((TextView) holder.getView(R.id.statusText)).setText(auth.isEmpty() ? "" : auth.substring(0, auth.length() - 1));
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getCompanyStaffs".equals(apiName)) {
            // The full array replaces the adapter data, and the empty text follows that array's
            // length.
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Toasts the text after the first colon, or the whole message when there is no colon.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
