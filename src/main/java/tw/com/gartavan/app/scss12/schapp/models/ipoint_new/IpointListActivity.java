/*
 * Loads the activity list on every onResume, together with the id-name tables the reason screens
 * use, from one select endpoint; the two requests differ only by method. Replies come back through
 * onSuccess2 by api name: getActivity fills the adapter and the reason-type data, and getUtils
 * fills four lookup tables in IpointCommon. Tapping a row makes that activity IpointCommon's
 * current one before the next screen opens, and screens opened later, such as the menu, read it
 * from there.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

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
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The ipoint activities of the user (i點數活動列表), current and past, from ipoint/select (getActivity,
 * prog_dir app-ipoint2) with the role the server expects (edu, sch or std with classid). A row stores
 * the activity in IpointCommon (setUserInfo, initAuthRole) and opens IpointPointMgtActivity for staff
 * or the point record for students and parents.
 */
public class IpointListActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_list);
        session = AppGlobals.getInstance();
        // Read once; the idno, school, role and class sent below all come from this user.
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        // The create button is chosen here, once, when the screen is created, not on each resume.
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_ipoint_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns, so an activity created or changed on another
        // screen shows without a restart.
        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("i點數");
        // a module admin starts his school's activities here, also before it has any
        if (IpointCommon.initAuthRole()) {
            navigationBar.setRightView(NavigationBar.createTextButton(this, getString(R.string.ipoint_create), null, null,
                    v -> startActivity(new Intent(this, IpointCreateActivity.class).putExtra("function", "create"))));
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar once and replaces it when a fragment, such as one restored after
        // recreation, already fills the slot.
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
            params.put("method", "getActivity");
            params.put("idno", userInfo.getIdno());
            params.put("school_type", userInfo.getSchoolType());
            params.put("reason_type", true);
            params.put("contain_history", true);
            params.put("prog_dir", "app-ipoint2");
            // Every role other than sch is sent as std, together with the user's class.
            if ("sch".equals(userInfo.getRole())) {
                // Two letters or digits, then 999, then one digit gives edu. For example, AB9991
                // sends edu and AB1231 sends sch. Pattern.matches needs the whole string to match,
                // so a longer number sends sch.
                boolean edu = java.util.regex.Pattern.matches("^[A-Za-z0-9]{2}[9]{3}[0-9]$", userInfo.getSchoolNo());
                params.put("role", edu ? "edu" : "sch");
            } else {
                params.put("role", "std");
                params.put("classid", userInfo.getClassId());
            }
        } catch (JSONException e) {
            // If building params fails, the request below is still sent with whatever was put
            // before the failure.
            e.printStackTrace();
        }
        // Both requests go out without waiting for each other, so getUtils may answer before or
        // after getActivity.
        new ApiRequest3(this).request("getActivity", session.getTargetUrlBase(),
                "web-ipoint/service/oauth_data/ipoint/select", params, session.getAccessToken());
        // The interval, point type, auto and limit names the reason screens show, as QualaTroUtil's requestUtils.
        try {
            new ApiRequest3(this).request("getUtils", session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/ipoint/select", new JSONObject().put("method", "getUtils"), session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
        ((TextView) holder.getView(R.id.subText)).setText(DateTools.formatDate(item.optString("sdate"), "YYY-MM-dd") + " ~ " + DateTools.formatDate(item.optString("edate"), "YYY-MM-dd"));
        holder.itemView.setOnClickListener(v -> openActivity(item));
    }

    private void openActivity(JSONObject item) {
        // The chosen activity becomes IpointCommon's current one before the role checks below. It
        // stays current for the screens opened from here, which the menu reads through
        // getActivityInfo.
        IpointCommon.setActivityInfo(item);
        // the activity's own reason types and reasons
        IpointCommon.loadReasonTypeData(item);
        IpointCommon.initAuthRole();
        // A user with no role in this activity stays on the list and sees a message.
        if (!IpointCommon.hasAnyRole()) {
            Toast.makeText(this, "您不是本活動的參與人！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // School staff go to point management. Everyone else sees only their own record, with
        // their own idno as permit_idno.
        if ("sch".equals(userInfo.getRole())) {
            intent.setClass(this, IpointPointMgtActivity.class);
        } else {
            intent.setClass(this, IpointRecordActivity.class);
            intent.putExtra("function", "record");
            intent.putExtra("permit_idno", userInfo.getIdno());
        }
        intent.putExtra("data", item.toString());
        startActivity(intent);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getActivity".equals(apiName)) {
            // When the reply's extra has reason_type_list, it is loaded into IpointCommon before
            // the rows are shown.
            if (extra != null && extra.has("reason_type_list")) IpointCommon.loadReasonTypeData(extra);
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
        if ("getUtils".equals(apiName)) {
            // Each lookup is stored twice: as the id-to-name map from buildIdNameMap and as the
            // raw array.
            IpointCommon.setSubjectData(IpointCommon.buildIdNameMap(extra.optJSONArray("interval")), extra.optJSONArray("interval"));
            IpointCommon.setScoreData(IpointCommon.buildIdNameMap(extra.optJSONArray("point_type")), extra.optJSONArray("point_type"));
            IpointCommon.setActivityData(IpointCommon.buildIdNameMap(extra.optJSONArray("auto")), extra.optJSONArray("auto"));
            IpointCommon.setRuleData(IpointCommon.buildIdNameMap(extra.optJSONArray("point_limit")), extra.optJSONArray("point_limit"));
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon; the list keeps the rows it already had.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
