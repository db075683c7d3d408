/*
 * Runs the visitor-management home screen: a list of today's gate records plus entries to the
 * card-scan, visitor-registration and parcel screens. On create it requests today's records and
 * three option lists (visit reasons, parcel types, parcel storage), and onSuccess2 routes each
 * response by its API name. The option arrays are passed as JSON strings to the registration
 * screens and also handed to the shared GuardCardDialog instance. Records reload on every resume,
 * so entries added elsewhere appear when the user comes back.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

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
import app.guard.GuardCardDialog;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The visitor-management home (訪客管理): today's gate records from guard/select (searchGuardList), and
 * entries to scan a card (GuardManageActivity), register a visitor (GuardAddVisitor) and log a parcel
 * (GuardAddPackage). The push web-guard detail lands here. The static hints tell the guard how to bind
 * a visitor card.
 */
public class GuardActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerAdapter adapter;
    /**
     * These start as empty arrays, so a screen opened before the responses arrive receives "[]" in
     * its extras.
     */
    private JSONArray reasons = new JSONArray();
    private JSONArray pkgTypes = new JSONArray();
    private JSONArray pkgStorages = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        findViewById(R.id.scanText).setOnClickListener(v -> startActivity(new Intent(this, GuardManageActivity.class)));
        findViewById(R.id.visitorText).setOnClickListener(v -> startActivity(new Intent(this, GuardAddVisitor.class)
                .putExtra("reason", reasons.toString())));
        findViewById(R.id.packageText).setOnClickListener(v -> startActivity(new Intent(this, GuardAddPackage.class)
                .putExtra("pkg_type", pkgTypes.toString()).putExtra("pkg_storage", pkgStorages.toString())));
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_guard, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        load();
        loadOptions("getReason", "reason");
        loadOptions("getPkgType", "pkg_type");
        loadOptions("getPkgStorage", "pkg_storage");
    }

    /** The visit reasons and parcel options the registration screens and the card dialog offer. */
    private void loadOptions(String apiName, String resource) {
        // The apiName doubles as the response key that onSuccess2 switches on, so it must match a
        // case there.
        new ApiRequest3(this).request(apiName, session.getTargetUrlBase(),
                "web-guard/service/oauth_data/" + resource + "/select", new JSONObject(), session.getAccessToken());
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("訪客管理");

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
            // sdate and edate are the same day, so the query covers today only, formatted as
            // yyyyMMdd.
            String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.TAIWAN).format(new java.util.Date());
            params.put("method", "searchGuardList");
            params.put("sdate", today);
            params.put("edate", today);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getGuard", session.getTargetUrlBase(),
                "web-guard/service/oauth_data/guard/select", params, session.getAccessToken());
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name", item.optString("interview_name")) + " " + item.optString("classify_name"));
        // An empty leave time leaves the end of the range blank, as in "09:30 ~ ".
        String leaveTime = item.optString("leave_time");
        ((TextView) holder.getView(R.id.subText)).setText(DateTools.formatDate(item.optString("come_time"), "HH:mm") + " ~ "
                + (leaveTime.isEmpty() ? "" : DateTools.formatDate(leaveTime, "HH:mm")));
        // a visit of the day opens its edit (a reservation's too): the registration form with the stored pass row
        holder.itemView.setOnClickListener("00".equals(item.optString("classify")) ? v -> startActivity(new Intent(this, GuardAddVisitor.class)
                .putExtra("reason", reasons.toString()).putExtra("object", item.toString()).putExtra("edit_mode", true)
                .putExtra("reservation", "1".equals(item.optString("reserve")))) : null);
    }

    /** Hint shown where a visitor card has not been bound yet. */
    public static String getBindHint() {
        return "請將訪客卡靠近感應區，或掃描卡片 QR Code";
    }

    /** Hint shown while waiting for a card to bind to a person. */
    public static String getCardBindingHint() {
        return "綁定中，請將卡片靠近感應區，或掃描卡片 QR Code";
    }

    /** Hint shown on the card fields of the frequent-visitor screens. */
    public static String getCardHint() {
        return "請感應卡片或掃描卡片 QR Code";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, and later refreshes the list when the user
        // returns from the scan or registration screens.
        if (adapter != null) load();
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        switch (apiName) {
            // The empty hint is shown only when today has no records.
            case "getGuard":
                adapter.setData(result);
                emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
                break;
            case "getReason":
                reasons = result;
                // The dialog keeps its own copy of the options, so it can label data even when
                // this screen is not showing.
                GuardCardDialog.getInstance().setReasonData(result);
                break;
            case "getPkgType":
                pkgTypes = result;
                GuardCardDialog.getInstance().setPkgTypeNames(names(result, "pkg_type", "pkg_type_name"));
                break;
            case "getPkgStorage":
                pkgStorages = result;
                GuardCardDialog.getInstance().setStorageMethodNames(names(result, "pkg_storage_method", "pkg_storage_method_name"));
                break;
        }
    }

    /** The options' names by their codes, as the card dialog labels a waiting parcel (宅配包裹(冷藏)). */
    private static HashMap<String, String> names(JSONArray options, String code, String name) {
        HashMap<String, String> out = new HashMap<>();
        for (int i = 0; i < options.length(); i++) {
            // Later entries with the same code overwrite earlier ones; a missing code or name
            // becomes an empty string.
            out.put(options.optJSONObject(i).optString(code), options.optJSONObject(i).optString(name));
        }
        return out;
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown; a message with no colon is shown whole.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
