/*
 * Shows a teacher's equipment-lending summary. On create it greets the user and sends three
 * requests, for role, libraries and storage units. On each resume it fetches the user's equipment
 * lists behind a progress dialog. Every request passes this activity as its callback, and
 * onSuccess2 routes each reply by its api name onto the UI thread. There the results are written
 * to static fields of LordeToCache and built into three titled groups for LordeToGroupAdapter. The
 * role decides whether the navigation bar shows a settings button, so the bar is rebuilt once the
 * role arrives.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.ApiCallback;

import base.BaseActivity;

import lordeto.LordeToCache;
import lordeto.LordeToGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class LordeToMainActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps only the simple class name for log tags, e.g. "a.b.LordeToMainActivity" gives
     * "LordeToMainActivity". With no dot, lastIndexOf returns -1, so the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView recyclerView;
    private CardView reserveButton;
    private AlleTextView nameText;

    private LordeToGroupAdapter listAdapter;
    private ProgressDialog loadingDialog;

    private AppGlobals appGlobals;
    private UserInfo userInfo;

    /**
     * Role string from getEquipRole. It starts at "0", so the bar built in initAll has no settings
     * button until a role of "1" or "2" arrives.
     */
    private String equipRole = "0";

    /**
     * The adapter is created with this initial empty list; buildLendingGroups later replaces it
     * with a new three-group list and passes that through setGroups.
     */
    private ArrayList groupList = new ArrayList<>();

    // Activity 結果與相機權限請求 launcher
    ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onScanResult(result)
    );

    /**
     * Started by the scan button; the granted flag goes to onCameraPermissionResult.
     */
    ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onCameraPermissionResult(granted)
    );
    /**
     * 初始化
     */
    private void initAll() {
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // The adapter must exist before initRecyclerView attaches it to the RecyclerView.
        this.listAdapter=new LordeToGroupAdapter(this,this.groupList);

        setupNavigationBar();
        // Must run before setReserveButtonListener and showGreeting, because it is where
        // reserveButton and nameText are looked up; those two would get null views otherwise.
        initRecyclerView();
        setReserveButtonListener();
        // 顯示問候語
        showGreeting();


        // 載入角色、設備庫與儲存單位
        requestEquipRole();
        // These replies, like the role reply above, come back through onSuccess2 under the names
        // "getLibs" and "getUnit". The user's own lists are not requested here but in onResume.
        requestLibs();
        requestUnits();
    }





    /**
     * Activity 結果回調
     */
    private void onScanResult(ActivityResult result) {
        AppLog.debug(tag,"LordeToMainActivity");
        if (result.getResultCode() == RESULT_OK) {

        result.getData();
        }
    }

    /**
     * 相機權限回調
     */
    private void onCameraPermissionResult(Boolean granted) {
        // Only a granted permission opens LordeToScanActivity through scanLauncher. A denial just
        // shows a dialog asking the user to enable the camera in settings.
        if (granted) {
            {
                Intent intent = new Intent(this, LordeToScanActivity.class);
                scanLauncher.launch(intent);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("需要相機權限才能開啟掃描功能，請前往設定畫面，替校務系統開啟相機權限")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    /**
     * 返回按鈕點擊（僅退出當前 Activity）
     */
    private void onBackClick(View v){
        goBack();
    }

    /**
     * 掃描按鈕點擊
     */
    private void onScanClick(View v) {
        requestCameraPermission();
    }

    /**
     * 設定按鈕點擊（設定 → 管理列表）
     */
    private void onSettingClick(View v) {
        openManageList();
    }

    /**
     * Uses only the first element. An empty array resets the role to "0" and leaves LordeToCache
     * as it was.
     */
    private void applyEquipRole(JSONArray datas) throws JSONException {
        if (datas.length() > 0) {
            JSONObject data = datas.getJSONObject(0);
            // optString gives an empty string for a missing key, and the check below turns that
            // into "0".
            equipRole = data.optString("equip_role");
            String equipName = data.optString("prog_auth");
            // A missing "units" key gives an empty array, so the loop below runs zero times and
            // the cached map is empty.
            JSONArray equipList = data.has("units") ? data.optJSONArray("units") : new JSONArray();

            // The cache gets the role string before the empty-to-"0" default below, so
            // selectedUuid can be empty while equipRole is "0".
            LordeToCache.selectedUuid = equipRole;
            LordeToCache.selectedName = equipName;
            LordeToCache.lendingItems = equipList;

            // 建立單位 map（以單位值為 key）
            HashMap<String, String> equipLibMap = new HashMap<>();
            for (int i = 0; i < equipList.length(); i++) {
                // Each unit value maps to itself, e.g. ["A","B"] gives {A=A, B=B}, and a repeated
                // value collapses into one key.
                String linkUuid = equipList.getString(i);
                equipLibMap.put(linkUuid, linkUuid);
            }
            LordeToCache.equipLibMap = equipLibMap;

            // 未取得角色時預設為 "0"
            if (equipRole.isEmpty()) {
                equipRole = "0";
            }

            // 重建 NavigationBar
            setupNavigationBar();

        } else {
            // An empty reply only resets the role; the bar is not rebuilt, so it keeps the buttons
            // it already had.
            equipRole = "0";
        }
    }

    /**
     * 顯示問候語
     */
    private void showGreeting() {
        // Needs userInfo set by initAll and nameText found by initRecyclerView. A name "A" gives
        // "A 老師 您好！".
        String name = userInfo.getName();
        String sb = String.format("%s 老師 您好！", name);
        nameText.setText(sb);
    }

    /**
     * 建立表格資料
     */
    private void buildLendingGroups(JSONArray datas) throws JSONException {
        // Dismissed before the empty check so an empty reply still clears the dialog. This method
        // only runs for "getUserEquips", which only requestUserEquips sends after creating the
        // dialog.
        loadingDialog.dismiss();

        // With no object in the reply, the groups already on screen stay as they were.
        if (datas.length() < 1) {
            return;
        }

        JSONObject data = datas.getJSONObject(0);

        // A missing key becomes an empty array, so each of the three groups still appears, with a
        // count of 0.
        JSONArray lendingDatas = data.has("lendingDatas") ?
                data.optJSONArray("lendingDatas") : new JSONArray();
        JSONArray reserveDatas = data.has("reserveDatas") ?
                data.optJSONArray("reserveDatas") : new JSONArray();
        JSONArray lendedDatas = data.has("lendedDatas") ?
                data.optJSONArray("lendedDatas") : new JSONArray();

        // A fresh list is built on each reply, so repeated resumes show exactly three groups
        // instead of appending more.
        groupList = new ArrayList<>();

        // 目前借用
        JSONObject lendingParas = new JSONObject();
        // With 2 current loans the title reads "目前借用2筆". LordeToMainMoreActivity maps these same
        // datas_type values back to titles.
        lendingParas.put("title", String.format("目前借用%d筆", lendingDatas.length()));
        lendingParas.put("datas", lendingDatas);
        lendingParas.put("datas_type", "lendingDatas");
        groupList.add(lendingParas);

        // 預約清單
        JSONObject reserveParas = new JSONObject();
        reserveParas.put("title", String.format("預約清單%d筆", reserveDatas.length()));
        reserveParas.put("datas", reserveDatas);
        reserveParas.put("datas_type", "reserveDatas");
        groupList.add(reserveParas);

        // 歷次借用
        JSONObject lendedParas = new JSONObject();
        lendedParas.put("title", String.format("歷次借用%d筆", lendedDatas.length()));
        lendedParas.put("datas", lendedDatas);
        lendedParas.put("datas_type", "lendedDatas");
        groupList.add(lendedParas);

        listAdapter.setGroups(groupList);
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.listAdapter);

        reserveButton = (CardView) findViewById(R.id.reserveBtn);
        nameText = (AlleTextView) findViewById(R.id.nameText);
    }

    private void applyEquipList(JSONArray datas) throws JSONException {
        // Keeps the whole library array and indexes each entry by its "uuid"; a later entry with
        // the same uuid replaces an earlier one.
        LordeToCache.reservationItems = datas;

        // 建立 equipLibDetailMap（以 uuid 為 key）
        HashMap<String, JSONObject> equipLibDetailMap = new HashMap<>();
        for (int i = 0; i < datas.length(); i++) {
            JSONObject data = datas.getJSONObject(i);
            String uuid = data.optString("uuid");
            equipLibDetailMap.put(uuid, data);
        }
        LordeToCache.equipLibDetailMap = equipLibDetailMap;
        // Gives the adapter the current groups again after the cache changes; if getUserEquips has
        // not answered yet, this is still the empty initial list.
        listAdapter.setGroups(groupList);
    }
    /**
     * 預約清單按鈕
     */
    private void setReserveButtonListener() {
        reserveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                {
                    Intent intent = new Intent(LordeToMainActivity.this, LordeToListActivity.class);
                    // Mode "0" sends no role extra, unlike openManageList, which sends mode "1"
                    // together with the role.
                    intent.putExtra("manage_mode", "0");
                    scanLauncher.launch(intent);
                }
            }
        });
    }

    /**
     * 建立 NavigationBar
     */
    private void setupNavigationBar() {
        NavigationBar nb = NavigationBar.newInstance();

        // 左側：返回按鈕
        View.OnClickListener backevent = this::onBackClick;
        // The back icon gets null width and height, while the scan and settings icons below get
        // pic_size for both.
        ImageView backButton = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                backevent
        );

        // 右側：掃描與設定按鈕
        View.OnClickListener scanevent = this::onScanClick;
        View.OnClickListener settingevent = this::onSettingClick;


        float pic_size = getResources().getDimension(R.dimen.pic_size);
        // Used as the spacing argument for each right-side button.
        float pic_size_minus_half = getResources().getDimension(R.dimen.margin_plus_half);
        ImageView scanButton = NavigationBar.createButton(
                this,
                R.drawable.icon_scan,
                pic_size,
                pic_size,
                Color.WHITE,
                scanevent
        );

        // 右側：設定按鈕
        ImageView settingButton = NavigationBar.createButton(
                this,
                R.drawable.icon_setting_w3,
                pic_size,
                pic_size,
                Color.WHITE,
                settingevent
        );



        nb.setLeftView(backButton);
        // 角色為 "1" 或 "2" 時，顯示設定按鈕
        if (equipRole.equals("1") || equipRole.equals("2")) {
            nb.setRightView(settingButton, pic_size_minus_half);
        }
        nb.setRightView(scanButton, pic_size_minus_half);

        nb.setTitle("設備借用管理");
        nb.setBarColor("#415072");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The first call adds the bar and later calls replace it, since this runs in initAll and
        // again when the role arrives. commitAllowingStateLoss lets the commit go through even
        // after the activity state has been saved, e.g. when a reply lands after
        // onSaveInstanceState.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nb);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, nb);
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * 建立儲存單位 Map（以 uuid 為 key）
     */
    private void applyUnits(JSONArray datas) throws JSONException {
        HashMap<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < datas.length(); i++) {
            JSONObject data = datas.getJSONObject(i);
            // A later unit with the same uuid overwrites an earlier one in equipBasMap.
            map.put(data.optString("uuid"), data);
        }
        LordeToCache.equipBasMap = map;
    }

    /**
     * 取得設備角色
     * API: web-equip-lend/res/oauth_data/api/getEquipRole
     */
    private void requestEquipRole() {
        // Sends an empty parameter object. The name "getEquipRole" is what onSuccess2 matches to
        // route the reply to applyEquipRole.
        JSONObject para = new JSONObject();
        ApiRequest3 req = new ApiRequest3(this);
        req.request(
                "getEquipRole",
                appGlobals.getTargetUrlBase(),
                "web-equip-lend/res/oauth_data/api/getEquipRole",
                para,
                appGlobals.getAccessToken(),
                0
        );
    }

    /**
     * 取得設備庫
     * API: web-equip-lend/res/oauth_data/equip_lib/getLibs
     */
    private void requestLibs() {
        JSONObject para = new JSONObject();
        ApiRequest3 req = new ApiRequest3(this);
        req.request(
                "getLibs",
                appGlobals.getTargetUrlBase(),
                "web-equip-lend/res/oauth_data/equip_lib/getLibs",
                para,
                appGlobals.getAccessToken(),
                0
        );
    }

    /**
     * 取得儲存單位
     * API: web-equip-lend/res/oauth_data/equip_storage_unit/gets
     */
    private void requestUnits() {
        JSONObject para = new JSONObject();
        ApiRequest3 req = new ApiRequest3(this);
        req.request(
                "getUnit",
                appGlobals.getTargetUrlBase(),
                "web-equip-lend/res/oauth_data/equip_storage_unit/gets",
                para,
                appGlobals.getAccessToken(),
                0
        );
    }

    /**
     * 取得目前使用者設備資訊（包含借用、預約、歷次）
     * API: web-equip-lend/res/oauth_data/equip_bas/getUserEquips
     */
    private void requestUserEquips() {
        // 顯示讀取對話框
        if (loadingDialog != null) {
            // Dismissing any earlier dialog keeps repeated resumes from stacking dialogs. The new
            // one is closed by buildLendingGroups or onFailure.
            loadingDialog.dismiss();
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();

        JSONObject para = new JSONObject();
        ApiRequest3 req = new ApiRequest3(this);
        req.request(
                "getUserEquips",
                appGlobals.getTargetUrlBase(),
                "web-equip-lend/res/oauth_data/equip_bas/getUserEquips",
                para,
                appGlobals.getAccessToken(),
                1
        );
    }

    public void requestCameraPermission() {
        // The answer arrives in onCameraPermissionResult through permissionLauncher.
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    public void openManageList() {
        Intent intent = new Intent(this, LordeToListActivity.class);
        intent.putExtra("manage_mode", "1");
        // Passes on the same role that decides whether the settings button is shown here.
        intent.putExtra("equip_role", equipRole);
        scanLauncher.launch(intent);
    }

    public void goBack() {
        finish();
    }


    @Override
    public void onSuccess2(String apiName, String actMethod, JSONObject extra, JSONArray para) throws JSONException {
        // toString(4) pretty-prints both objects with four-space indents, and throws if extra is
        // null.
        AppLog.debug(tag,String.format("%s: extra=%s, para=%s",apiName,extra.toString(4),para.toString(4)));
        // Each handler is posted to the UI thread because three of the four change views, dialogs
        // or the adapter. A JSONException inside a handler is only printed, and the earlier state
        // stays in place.
        switch (apiName) {
            case "getEquipRole": {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            applyEquipRole(para);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            break;
            case "getUserEquips": {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            buildLendingGroups(para);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            break;
            case "getLibs": {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            applyEquipList(para);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            break;
            case "getUnit": {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    applyUnits(para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            });
            }
            break;
            // Replies under any other name are ignored.
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_equip_lend_main);


        initAll();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press closes the activity; repeats from a held key go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the lending lists every time the screen comes back to the front, including after
        // the list or scan screens close.
        requestUserEquips();
    }

    @Override
    public void onFailure(String apiName, String actMethod, JSONObject para) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Any failing request closes the dialog and shows its message after the first
                    // colon: "code:text" shows "text", and a message without a colon is shown
                    // whole because indexOf gives -1. Exceptions here are caught and printed.
                    loadingDialog.dismiss();

                    String message = para.has("message")
                            ? para.getString("message")
                            : getString(R.string.unkoown_error);

                    message = message.substring(message.indexOf(":") + 1);

                    new AlertDialog.Builder(LordeToMainActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



}
