/*
 * Shows the signed-in user's login records in a list. onCreate inflates the view binding, takes
 * the AppGlobals session and posts a getPersonalUserRecord request for the app id. It then builds
 * the recycler view and the top navigation bar. On success, each element of the result array is
 * copied into records and handed to the adapter, which calls bindRecordItem for every row. A row
 * whose deviceid matches this device's id gets a suffix on its title and red text.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import api.client.ApiRequest;

import app.binding.ActivityLoginRecordBinding;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;

import base.BaseActivity;

import user.UserInfo;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LoginRecordActivity extends BaseActivity {
    final private String tag = "LoginRecordActivity";
    private RecyclerAdapter adapter;
    private ActivityLoginRecordBinding binding;

    private AppGlobals session;
    private UserInfo appConfig;
    /**
     * Raw list of the JSONObject rows from the last successful load; it is handed to the adapter
     * as a whole.
     */
    private List records = new ArrayList();

    public void goBack() {
        finish();
    }

    private void onBackButtonClick(View view) {
        goBack();
    }

    /**
     * Fills one row from a record object. optString yields an empty string for a missing key, so a
     * record without deviceid is compared as an empty string against the session's device id.
     */
    private void bindRecordItem(ItemHolder holder, JSONObject data, int position) {
        RelativeLayout layout = (RelativeLayout) holder.getView(R.id.layout);
        AlleTextView iconText = (AlleTextView) holder.getView(com.youth.banner.R.id.icon);
        AlleTextView titleText = (AlleTextView) holder.getView(R.id.titleText);
        TextView contentText = (AlleTextView) holder.getView(R.id.contentText);

        String type_name = data.optString("typeno");
        String formated_logintime = data.optString("logtime");
        String deviceid = data.optString("deviceid");

        // The row layout's icon slot is hidden, so rows show only a title and a time.
        iconText.setVisibility(View.GONE);

        // Mark the record made from the current device
        boolean is_this_mobile = deviceid.equals(session.getDeviceId());
        type_name = is_this_mobile ? type_name + "(本裝置)" : type_name;

        titleText.setText(type_name);
        // ARGB colours: opaque red for this device's records, opaque black for the rest.
        titleText.setTextColor(is_this_mobile ? 0xffff0000 : 0xff000000);
        // logtime is passed to DateTools.formatDate together with the pattern yyyy-MM-dd HH:mm,
        // and the returned text is shown under the title.
        contentText.setText(DateTools.formatDate(formated_logintime, "yyyy-MM-dd HH:mm"));
    }

    /**
     * Puts a NavigationBar fragment with a back chevron and a fixed title into modeltopLayout. If
     * a fragment already sits there it is replaced rather than added, so running this again leaves
     * one bar instead of stacking two.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener leftBtnListener = view -> onBackButtonClick(view);

        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null,
                -1, leftBtnListener));
        navigationBar.setTitle("登入紀錄");
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        Fragment targetFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (targetFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            // commitAllowingStateLoss lets the commit go through even after the activity's state
            // has been saved; the change may then be lost if the activity is recreated from that
            // saved state.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Sends a POST with method and appid to the user-record endpoint under the session's fixed
     * base URL, with the session access token attached. Results arrive later on the callback; an
     * error is only logged and leaves the current list as it was.
     */
    private void loadUserRecords() {
        JSONObject postData = new JSONObject();

        try {
            postData.put("method", "getPersonalUserRecord");
            postData.put("appid", session.getAppId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequest(session.getFixedUrlBase(), "scss-server/service/scss/webapi/userrecord/select")
                .setAccessToken(session.getAccessToken())
                .setParams(postData)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug("LoginRecordActivity", String.format("%s: extra = %s, results = %s", "getUserRecord", extra, results));

                        // Clearing first makes a repeated load replace the rows rather than append
                        // to them.
                        records.clear();
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject data = results.optJSONObject(i);

                            records.add(data);
                        }

                        // The refilled list goes to the adapter built in setupRecyclerView, which
                        // then binds each row through bindRecordItem.
                        adapter.setData(records);
                    }

                    @Override
                    public void onError(String error) {
                        AppLog.debug("LoginRecordActivity", String.format("%s: result = %s", "getUserRecord", error));
                    }
                });
    }

    /**
     * Creates a RecyclerAdapter over the menulist_child_item2 row layout, with bindRecordItem as
     * the per-row binder, and attaches it with a vertical linear layout.
     */
    private void setupRecyclerView() {
        adapter = new RecyclerAdapter(this, R.layout.menulist_child_item2,
                (holder, data, position) -> bindRecordItem(holder, data, position));
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is inflated and set as content before setupRecyclerView, which reaches the
        // list through binding.recyclerView.
        binding= ActivityLoginRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        session = AppGlobals.getInstance();
        appConfig = AccountManager.getInstance(this).getCurrentUser();

        loadUserRecords();
        setupRecyclerView();
        setupNavigationBar();
    }
}
