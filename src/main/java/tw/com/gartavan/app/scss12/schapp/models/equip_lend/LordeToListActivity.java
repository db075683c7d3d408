/*
 * Loads the equipment list from equip_bas/getEquips and shows one tappable row per item. onCreate
 * reads manage_mode and equip_role, which shape the title and the request, and load sends them,
 * adding the cached lendingItems as units in manage mode. Tapping a row puts its JSON into the
 * AppGlobals user info slot, where LordeToDetailActivity reads it in onCreate, and launches that
 * screen. A RESULT_OK coming back is passed up to this screen's caller, and the list is reloaded.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import lordeto.LordeToCache;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 可預約的設備清單（equip_bas/getEquips）。manage_mode "1" 為管理者（equip_role 1、2），
 * 列出所管理儲存單位的全部設備。點選設備以 AppGlobals 交給明細畫面。
 */
public class LordeToListActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * "1" selects manage mode. Any other value, including the default "0", gives the booking view.
     */
    private String manageMode;
    private String equipRole;
    private RecyclerAdapter adapter;
    private TextView emptyText;

    private final ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    setResult(RESULT_OK);
                    load();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_list);
        // hasExtra is checked so that an absent extra yields "0" rather than null.
        manageMode = getIntent().hasExtra("manage_mode") ? getIntent().getStringExtra("manage_mode") : "0";
        equipRole = getIntent().hasExtra("equip_role") ? getIntent().getStringExtra("equip_role") : "0";

        setupNavigationBar();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        adapter = new RecyclerAdapter(this, R.layout.item_campus_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        load();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("1".equals(manageMode) ? "設備管理" : "我要預約");
        navigationBar.setBarColor("#415072");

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
            params.put("manage_mode", manageMode);
            params.put("equip_role", equipRole);
            if ("1".equals(manageMode)) {
                // units is sent only in manage mode, taken from LordeToCache.lendingItems as it
                // stands at call time.
                params.put("units", LordeToCache.lendingItems);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        // The api name getEquips must match the check in onSuccess2.
        new ApiRequest3(this).request("getEquips", session.getTargetUrlBase(),
                "web-equip-lend/res/oauth_data/equip_bas/getEquips", params, session.getAccessToken(), 1);
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("name"));
        String libName = "";
        // Same cache lookup as the detail screen: a uuid with no entry in equipLibDetailMap leaves
        // the subline empty.
        if (LordeToCache.equipLibDetailMap.containsKey(item.optString("equip_lib_uuid"))) {
            libName = ((JSONObject) LordeToCache.equipLibDetailMap.get(item.optString("equip_lib_uuid"))).optString("lib_name");
        }
        ((TextView) holder.getView(R.id.subText)).setText(libName);
        ((TextView) holder.getView(R.id.statusText)).setText("group".equals(item.optString("type")) ? "群組" : "");
        // The click listener captures this row's JSON object, so the detail screen receives the
        // object that was bound here.
        holder.itemView.setOnClickListener(v -> openDetail(item));
    }

    private void openDetail(JSONObject item) {
        // Must be set before the launch, because the detail screen reads the slot in onCreate and
        // would otherwise show whatever was stored last.
        AppGlobals.getInstance().setUserInfo(item);
        Intent intent = new Intent(this, LordeToDetailActivity.class);
        intent.putExtra("manage_mode", manageMode);
        detailLauncher.launch(intent);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("getEquips".equals(apiName)) {
            adapter.setData(result);
            emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // A null result, or one without a message, falls back to the unknown error string. The
        // text after the first colon is shown, or all of it when there is no colon.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
