/*
 * Runs the repair-request screen, with a list tab and an add tab. onCreate fills status and reason
 * label-to-code maps, then asks MaintainApi for factories, locations and settings. Each result
 * comes back through onResultArray under its apiName. A location result fills the location tables
 * and requests the last 183 days of request details, and the detail result loads attachments and
 * builds the tabs from the launch Intent. Insert and update results may start a background image
 * upload, and most successes end with refreshActivity, which restarts this activity. The static
 * tables are shared through the class, and currentMode decides where onActivityResult goes.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.ImageUploadApi;
import app.api.MaintainApi;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import helper.AttachmentHelper;
import app.core2.PrefsHelper;
import app.date.DateTools;
import app.listener.UploadResultListener;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import query.QueryBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * 報修申請
 */
public class MaintainActivity extends BaseActivity
        implements UploadResultListener, AbsentActionListener {
    /* 類別名稱，供 Log 使用 */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    /* Tab 設定相關 */
    private final JSONArray tagArray = new JSONArray();
    /* Tab 設定相關 */
    private FunctionTag functionTag;
    /**
     * A new instance is created each time tab 1 is chosen; Save and activity results in add mode
     * are forwarded to it.
     */
    private MaintainFragment_add addFragment;
    /**
     * onActivityResult forwards results here only while currentMode is "reply".
     */
    public MaintainFragment_reply replyFragment;

    /**
     * Static, so entries outlive this instance and survive refreshActivity's restart; keys are
     * location numbers and values are location names.
     */
    public static JSONObject libNameMap = new JSONObject(); //地點
    /**
     * Holds two kinds of keys: a location number maps to its comma-separated teacher ids, and a
     * teacher id maps to the comma-separated location numbers that list it.
     */
    public static JSONObject teacherIdMap = new JSONObject();
    /**
     * Factory name to its integer id, filled from maintain_factory results.
     */
    public static JSONObject factoryIdMap = new JSONObject();
    /**
     * Each setting row, keyed by its text_title; a later row with the same title replaces the
     * earlier one.
     */
    public static JSONObject settingMap = new JSONObject();
    /**
     * Every location as {no, name} in response order; activeLibs keeps only those whose status is
     * "1".
     */
    public JSONArray libData = new JSONArray();
    public JSONArray activeLibs = new JSONArray();
    /**
     * Localized status label to status code; getStatusCodeKey searches it in reverse, from code to
     * label.
     */
    Map statusCodeMap;
    Map repairReasonMap;
    /**
     * {id, no, name} per factory, appended on every maintain_factory result; getFactoryName
     * returns the first id match.
     */
    public JSONArray factoryData = new JSONArray();;
    /**
     * Names of the status "1" locations, in the same order as activeLibs.
     */
    public static String[] activeLibNames;
    /**
     * Rebuilt from scratch on each maintain_factory result, one name per row.
     */
    public static String[] factoryNames;



    private MaintainFragment_list listFragment;
    /**
     * Keeps "0" if onCreate fails before it reads the web-maintain preference.
     */
    public String webMaintainUrl = "0";

    /**
     * Takes "list", "add" or "reply"; only "add" and "reply" route activity results to a fragment.
     */
    public String currentMode = "list";
    //來源是否為聯絡簿
    boolean fromMessage = false;
    /**
     * Read from msg_id only when from_msg is true; otherwise it stays 0.
     */
    int messageId = 0;
    public AlleTextView whereConfigView;
    // 應用程式輔助物件
    private AppGlobals session;
    public UserInfo appConfig;
    // 進度條對話框
    private ProgressDialog progressDialog;
    /**
     * Visible only on the list tab.
     */
    private LinearLayout searchBar;

    /** 依據 tab index 值顯示不同的 fragment */
    @Override
    public void onTabSelected(int tab_index) {
        // Each call builds a fresh fragment, swaps it into the shared container and rebuilds the
        // navigation bar so Save appears only on tab 1; other indices change nothing, and
        // exceptions are only printed.
        AppLog.debug("INFO", "tab_index = " + tab_index);
        try {
            switch (tab_index) {
                case 0:
                    searchBar.setVisibility(View.VISIBLE);
                    listFragment = new MaintainFragment_list();
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction tx = fm.beginTransaction();
                    tx.replace(R.id.maintain_layout_switch, listFragment);
                    tx.commit();

                    setupNavigationBar(false);
                    currentMode = "list";
                    break;
                case 1:
                    searchBar.setVisibility(View.GONE);
                    // Factories are requested again each time the add form opens, and the reply
                    // comes back to onResultArray as maintain_factory.
                    requestFactoryList();
                    addFragment = new MaintainFragment_add();
                    FragmentManager fm2 = getSupportFragmentManager();
                    FragmentTransaction tx2 = fm2.beginTransaction();
                    tx2.replace(R.id.maintain_layout_switch, addFragment);
                    tx2.commit();

                    setupNavigationBar(true);
                    currentMode = "add";
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 在新增分頁時，儲存新增內容 */
    private void refreshAddFragment() {
        // Index 0 returns at once, and an index other than 0 or 1 passes both checks without
        // action, so only the add tab saves.
        if(functionTag.getSelectedIndex() == 0)
            return;
        if(functionTag.getSelectedIndex() == 1)  {
            addFragment.save();
        }
    }

    /** 設置預設的選項卡 */
    private void initTabsFromIntent() throws JSONException {
        // Called from the maintain_detail result, so tabs appear only after locations and details
        // have loaded.
        Intent intent = getIntent();
        String modelStr = "";
        if (intent.hasExtra("model")) {
            modelStr = getIntent().getStringExtra("model");
        }
        AppLog.debug(className, "modelstr = " + modelStr);
        // modelStr starts as "", so a missing model extra opens the list tab, the same as any
        // value other than "add".
        if (modelStr.equals("add")){
            currentMode = "add";
            showTabFragment(1);
            onTabSelected(1);


            setupNavigationBar(true);
        }else {
            currentMode = "list";
            showTabFragment(0);
            onTabSelected(0);

            setupNavigationBar(false);
        }


    }

    /**
     * 功能：創建系統選項卡控制器
     *
     * @throws JSONException
     */
    private void showTabFragment(int initial) throws JSONException {
        // Adds the tab bar when the container is empty and replaces it otherwise;
        // commitAllowingStateLoss lets the commit run even after the state has been saved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            functionTag = FunctionTag.newInstance(buildTagArray(), initial);
            tx.add(R.id.modeltabLayout, functionTag);
            tx.commitAllowingStateLoss();
        } else {
            functionTag = FunctionTag.newInstance(buildTagArray(), initial);
            tx.replace(R.id.modeltabLayout, functionTag);
            tx.commitAllowingStateLoss();
        }
    }


    /**
     * 說明：建立上方功能切換標籤列所使用的陣列
     *
     * @return
     * @throws JSONException
     */
    private JSONArray buildTagArray() throws JSONException {
        // 功能名稱對應字串值
        String[] maintainArray = getResources().getStringArray(R.array.maintain_array);
        // Appends one {"tagName": label} per resource entry in resource order; onTabSelected
        // treats index 0 as the list and 1 as the add form.
        for (String code : maintainArray) {
            JSONObject collection = new JSONObject();
            collection.put("tagName", code);
            tagArray.put(collection);
        }
        return tagArray;
    }

    //返回鍵
    private void onNavBackClicked(View v) {
        //做跳轉
        goBack();
    }

    //重整直接跳轉
    private void refreshActivity() {
        // Restarts with the same Intent, so model, from_msg and msg_id carry over and onCreate
        // repeats every request.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    //儲存
    private void onSaveClicked(View v) {

        // Save forwards to the add fragment only while tab 1 is selected.
        refreshAddFragment();


    }

    //設定上方Bar
    private void setupNavigationBar(boolean addFlag) {
        NavigationBar navigationBar = NavigationBar.newInstance();
        // Both lambdas call back into this instance through the captured reference.
        MaintainActivity This = this;
        View.OnClickListener backCallback = view -> This.onNavBackClicked(view);
        View.OnClickListener saveCallback = view -> This.onSaveClicked(view);

        float pic_size = getResources().getDimension(R.dimen.pic_size);
        float title_size = getResources().getDimension(R.dimen.text_size_title);
        float margin_plus_half = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView leftButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, backCallback);
        // Built every time but attached only when addFlag is true, which hides Save on the list
        // tab.
        LinearLayout rightButton = NavigationBar.createIconTextButton(this, R.drawable.icon_content_save,  pic_size, pic_size,   Color.WHITE, "儲存",  title_size, Color.WHITE,saveCallback);

        //set navigationBar's left button
        navigationBar.setLeftView(leftButton);
        if (addFlag) {
            navigationBar.setRightView(rightButton, margin_plus_half);
        }


        //set navigationBar's title
        navigationBar.setTitle(getString(R.string.maintain_title));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Uses the same add-or-replace pattern as showTabFragment.
        if(fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void goBack()  {
        // Both the bar's back button and the hardware back key end here: a reply fragment in
        // fragment_full is removed and the mode returns to list, and anything else finishes the
        // activity.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.fragment_full);
        AppLog.debug(className, "fragment = " + f);
        if (f instanceof MaintainFragment_reply) {
            tx.remove(f).commit();
            currentMode = "list";
        } else {
            finish();
        }
    }

    /**
     * Callback: onActivityResult
     * 接收 startActivityForResult 裡的 Intent 回傳資料
     *
     * @param requestCode 請求代碼
     * @param resultCode 結果代碼
     * @param data 系統 or 自訂 Intent 物件
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In "list" mode the result is not forwarded to any fragment.
        super.onActivityResult(requestCode, resultCode, data);
        if(this.currentMode.equals("add")) {
            addFragment.onActivityResult(requestCode, resultCode, data);
        } else if(this.currentMode.equals("reply")) {
            replyFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Callback: onCreate
     * 建立 Activity 元件時，會透過 onCreate 來操作既有的視圖元件或相關的物件。
     *
     * @param savedInstanceState 主要用來儲存視圖狀態的 Bundle 物件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* 執行父層 Activity 的 onCreate */
        super.onCreate(savedInstanceState);
        /* 透過 AppGlobal 來記住 activity 個體 */
        AppGlobals.getInstance().pushActivity(this);
        /* 指定視圖 */
        setContentView(R.layout.models_maintain_list);
        /* AppGlobals 應用程式層級的物件，想要取得唯一實體，使用 getInstance */
        session = AppGlobals.getInstance();
        // Both extras come from the launching Intent and are kept by refreshActivity's restart.
        fromMessage = getIntent().getBooleanExtra("from_msg", false);
        if(fromMessage){
           messageId = getIntent().getIntExtra("msg_id", 0);
        }

        /* 初始化進度條控制 */
        progressDialog = new ProgressDialog(this);
        /* 顯示訊息內容 => 讀取中 */
        progressDialog.setMessage(getString(R.string.loading));
        /* 顯示進度條 */
        showProgress();

        // Any exception here is only printed, so fields set later in this block can be left null.
        try {
            /* 報修狀態 */
            statusCodeMap =  new HashMap() {{
                // The status codes used are 01, 03, 04, 05 and 06, so getStatusCodeKey("02") falls
                // through and returns "-".
                put(getString(R.string.maintain_apply), "01");
                put(getString(R.string.maintain_repair), "03");
                put(getString(R.string.maintain_return), "04");
                put(getString(R.string.maintain_done), "05");
                put(getString(R.string.maintain_factory3), "06");

            }};
            /* 報修原因 */
            repairReasonMap = new HashMap() {{
                // Repair reason labels map to the codes 01 through 04; getRepairReasonKey looks
                // them up in reverse.
                put(getString(R.string.maintain_repair_old), "01");
                put(getString(R.string.maintain_replace_old), "02");
                put(getString(R.string.maintain_new_buy), "03");
                put(getString(R.string.maintain_respair_factory), "04");
            }};
            whereConfigView = findViewById(R.id.whereconfig);
            searchBar = findViewById(R.id.searchbar);

            appConfig = AccountManager.getInstance(this).getCurrentUser();
            webMaintainUrl = PrefsHelper.getInstance(this).getString("web-maintain");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Clears stale attachments before the maintain_detail result loads the new ones.
        AttachmentHelper.getInstance(this).clear();

        /* 向 WebService 請求廠商、地點與設定資訊 */
        requestFactoryList();

        // The location result then requests the details, and the detail result is what finally
        // dismisses the progress dialog shown above.
        requestLibList();

        requestSettings();
    }

    // 取得 報修設定
    protected void requestSettings() {
        // The settings request sends no parameters; its rows arrive as "setting" and fill
        // settingMap.
        JSONObject params = new JSONObject();
        try {
            MaintainApi api = new MaintainApi(this);
            api.getSetting(session.getApiUrl(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //取得報修 地點
    protected void requestLibList() {
        JSONObject params = new JSONObject();
        try {
            MaintainApi api = new MaintainApi(this);
            api.getMaintainLib(session.getApiUrl(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得 近半年的報修詳細資訊
    protected void requestDetailList() {
        JSONObject params = new JSONObject();
        // The window runs from 183 days before today up to today, both in the format
        // DateTools.currentTimestamp produces.
        String today = DateTools.currentTimestamp(8);
        try {
            params.put("startday", DateTools.addDays(today, -183));
            params.put("endday", today);
            MaintainApi api = new MaintainApi(this);
            api.getMaintainDetail(session.getApiUrl(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得 報修廠商
    protected void requestFactoryList() {
        // Its reply fills factoryNames, factoryData and factoryIdMap in onResultArray.
        JSONObject params = new JSONObject();
        try {
            MaintainApi api = new MaintainApi(this);
            api.getMaintainFactory(session.getApiUrl(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads on a new thread so the request stays off the main thread; onResultArray passes mode
     * "new" after an insert and "reply" after an update, and exceptions are only printed.
     */
    public void uploadImage(final long detailId, final String mode, String fileInfo) {
        AppLog.debug(className, "saveImage");
        // 於背景執行緒上傳照片
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();

                    ImageUploadApi api = new ImageUploadApi(MaintainActivity.this);
                    params.put("detail_id", detailId);
                    params.put("mode", mode);
                    api.upload(session.getApiUrl(), params, session.getAccessToken(),
                            fileInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        new Thread(uploadTask).start();
    }

    /** 顯示進度條 */
    public void showProgress() {
        // The dialog is created in onCreate, so this must not run before it.
        progressDialog.show();
    }

    /** 依查詢條件更新列表 */
    public void applyQuery(QueryBuilder query) {
        // listFragment is set by the maintain_detail result and by tab 0, so calling this earlier
        // finds it null.
        listFragment.applyQuery(query);
    }

    /** 隱藏進度條 */
    public void dismissProgress() {
        // Called when details load or one of the startup reads fails.
        progressDialog.dismiss();
    }

    /**
     * 說明：顯示錯誤訊息，確認後重新建立畫面
     *
     * @param message 內容訊息
     */
    public void showErrorDialog(String message) {
        // The dialog cannot be cancelled, so the only way out is confirm, which restarts the
        // activity.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(
                R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* 更新資料，重新建立 */
                        refreshActivity();
                    }
                });
        dialog.show();

    }


    /**
     * 說明：根據 WebService 回傳的資料，進行資料列表的更新
     *
     * @param para
     * @param apiName
     * @param fail_para
     */
    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject fail_para) throws JSONException {
        // Each apiName matches at most one of the separate if blocks below, and JSONExceptions not
        // caught inside them propagate to the caller.
        AppLog.debug("INFO", "ApiName = " + apiName);
        AppLog.debug("INFO", "para = " + para);
        /* WebService 傳入設定資料 */
        if ("setting".equals(apiName)) {
            // A row with no text_title is stored under the key "", because optString returns ""
            // for a missing field.
            for (int i = 0; i < para.length(); i ++) {
                JSONObject jo = para.getJSONObject(i);
                settingMap.put(jo.optString("text_title"), jo);
            }

            AppLog.debug("INFO", "setting=" + settingMap);
        }
        /* WebService 傳入資料 => 取得所有報修地點 */
        if ("maintain_lib".equals(apiName)||"maintain_area".equals(apiName)) {
            // Missing no or name fields are stored as "", because optString supplies that default.
            ArrayList<String> scheduleList = new ArrayList<String>();
            int orgLength = para.length();
            for (int i = 0; i < orgLength; i++) {
                JSONObject sga = new JSONObject();
                /* 編號 */
                sga.put("no", para.getJSONObject(i).optString("no"));
                /* 名稱 */
                sga.put("name", para.getJSONObject(i).optString("name"));

                libData.put(sga);

                // Only status "1" locations go into the active list and the name array.
                if (para.getJSONObject(i).optString("status").equals("1")) {
                    scheduleList.add(para.getJSONObject(i).optString("name"));
                    activeLibs.put(sga);
                }


                libNameMap.put(para.getJSONObject(i).optString("no"), para.getJSONObject(i).optString("name"));
                // teaids is used when present and not null, and teaid otherwise, giving a
                // comma-separated id string.
                String teacherstr = (para.getJSONObject(i).isNull("teaids") ? para.getJSONObject(i).optString("teaid") :
                        para.getJSONObject(i).optString("teaids"));
                teacherIdMap.put(para.getJSONObject(i).optString("no"), teacherstr);
                // With location A1 listing "T1,T2" and then B2 listing "T1", the map becomes
                // A1→"T1,T2", B2→"T1", T1→"A1,B2" and T2→"A1".
                String[] teacherIds = teacherstr.split(",");
                for (String tid :
                        teacherIds) {
                    // isNull is true both for a missing key and for JSON null, so the first
                    // location for a teacher starts the list and later ones not yet listed are
                    // appended after a comma.
                    if(teacherIdMap.isNull(tid))
                        teacherIdMap.put(tid, para.getJSONObject(i).optString("no"));
                    else if (!containsCsvValue(teacherIdMap.optString(tid), para.getJSONObject(i).optString("no"))) {
                        // containsCsvValue stops a location from being appended twice when the
                        // same teacher appears again.
                        teacherIdMap.put(tid, teacherIdMap.optString(tid) + "," +para.getJSONObject(i).optString("no"));
                    }
                }

            }


            // Converts the active names to an array in insertion order, keeping it aligned with
            // activeLibs.
            String[] strArry = new String[scheduleList.size()];
            strArry = scheduleList.toArray(strArry);
            activeLibNames = strArry;
            AppLog.debug("INFO", "lib_data="+ libData);

            // Each location or area result starts a new detail request.
            requestDetailList();
        }

        if ("maintain_factory".equals(apiName)) {
            // getLong and getInt throw when a row lacks id, which aborts this method partway
            // through.
            factoryNames = new String[para.length()];
            for (int i = 0; i < para.length(); i++) {

                factoryNames[i] = para.getJSONObject(i).optString("name");

                JSONObject sga = new JSONObject();
                sga.put("id", para.getJSONObject(i).getLong("id"));
                sga.put("no", para.getJSONObject(i).optString("no"));
                sga.put("name", para.getJSONObject(i).optString("name"));

                factoryData.put(sga);

                factoryIdMap.put(para.getJSONObject(i).optString("name"), para.getJSONObject(i).getInt("id"));
            }
            AppLog.debug("INFO", "factory_data="+ factoryData);
        }

        /* WebService 傳入資料 => 報修詳細資訊列表 */
        if ("maintain_detail".equals(apiName)) {
            try {
                // An attachment load failure is only printed, so the tabs are still built.
                AttachmentHelper.getInstance(MaintainActivity.this).load(para);
            } catch (Exception e) {
                e.printStackTrace();
            }
            listFragment = new MaintainFragment_list();
            initTabsFromIntent();
            dismissProgress();
        }
        /* 新增報修： */
        if ("insert_maintain_detail".equals(apiName)) {
            progressDialog.dismiss();
            AppLog.debug(className, "insert_maintain_detail_para = " + para);
            /* MaintainFragment_add.hasImage => 是否在新增時，有附加照片 */
            if(MaintainFragment_add.hasImage) {
                try {
                    // Example: para [{"id":0}] with fail_para {"id":57} uploads to 57; if the id
                    // is still 0, the code shows a toast and restarts.
                    long id = para.getJSONObject(0).getInt("id");
                    if (id == 0) {
                        if (fail_para.has("id"))
                            id = fail_para.getInt("id");
                    }
                    if (id != 0)
                        uploadImage(id, "new", addFragment.imageInfo);
                    else {
                        Toast.makeText(MaintainActivity.this, "ID為0，上傳圖片失敗", Toast.LENGTH_SHORT).show();
                        refreshActivity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing id or a non-object first element lands here and shows an error
                    // dialog whose confirm restarts the activity.
                    showErrorDialog(getString(R.string.maintain_pic_upload_fail));
                }
            }else {
                refreshActivity();
            }

           // The success toast runs on every path, including when an upload follows.
           Toast.makeText(this, R.string.insert_success, Toast.LENGTH_SHORT).show();
        }
        /* 新增時，上傳照片，次傳回資訊 */
        if ("maintain_newfix".equals(apiName)) {
            AppLog.debug(className, "上傳照片成功=" + para);
            para.getJSONObject(0).getJSONArray("file_list").getJSONObject(0).optString("filefullpath");
            AppLog.debug(className, "url=" + session.getApiUrl());

            // A completed image upload reloads the screen so the new attachment shows.
            refreshActivity();
        } if ("update_maintain_detail".equals(apiName)) {
            AppLog.debug(className, "update_maintain_detail=" + para);

            Toast.makeText(this, R.string.maintain_reply_success, Toast.LENGTH_SHORT).show();
            /* 如果有附圖，進行上傳處理 */
            if(MaintainFragment_reply.hasImage) {
                try {
                    // detailId and imageInfo are static fields of MaintainFragment_reply, read
                    // here after the update succeeds.
                    uploadImage(MaintainFragment_reply.detailId, "reply", MaintainFragment_reply.imageInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                refreshActivity();
            }
        } if ("delete_maintain_detail".equals(apiName)) {
            AppLog.debug(className, "delete_maintain_detail=" + para);
                Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                // A deletion restarts the activity to reload the list.
                refreshActivity();
        }

    }

    /**
     * WebService 接收資料失敗
     *
     * @param fail_para
     */
    @Override
    public void onResult(JSONObject fail_para, String apiName) {
        AppLog.debug("INFO", "webapi_fail_para = " + fail_para);
        try {


            // A failed startup read closes the progress dialog with a toast and no reload, so the
            // user can still leave. The two below show a dialog, and other failures are only logged.
            switch (apiName){
                case "maintain_lib":
                case "maintain_area":
                case "maintain_detail":
                    dismissProgress();
                    // The server's message field is shown when present, and the unknown-error
                    // string otherwise.
                    Toast.makeText(this, fail_para.optString("message", getString(R.string.unkoown_error)), Toast.LENGTH_SHORT).show();
                    break;
                case "insert_maintain_detail":
                    // Confirming this dialog restarts the activity through refreshActivity.
                    showErrorDialog(getString(R.string.maintain_insert_fail));
                    break;
                case "maintain_newfix":
                    // The dialog is posted through runOnUiThread because this upload is started
                    // from the worker thread in uploadImage.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.maintain_pic_upload_fail));
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public Map getStatusCodeMap() {
        // Returns the live map, not a copy, so callers can change it.
        return statusCodeMap;
    }
    protected String getStatusCodeKey(String value) {

        // Linear reverse search from code to label; example: "05" returns the maintain_done label,
        // and an unknown code returns "-".
        for (Map.Entry<String, String> entry : ((Map<String, String>) statusCodeMap).entrySet()) {
            if (entry.getValue().equals(value))
                return entry.getKey();
        }
        return "-";
    }

    /** 回傳指定地點編號對應的名稱 */
    protected String getLibName(String no){
        // Returns the first non-null name for the number, or null when none matches, unlike the
        // "-" returned by the other lookups.
        try {
            for (int i = 0; i < libData.length(); i++) {
                if (libData.getJSONObject(i).optString("no").equals(no)) {
                    if(!(libData.getJSONObject(i).isNull("name")))
                        return libData.getJSONObject(i).optString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public Map getRepairReasonMap() {
        return repairReasonMap;
    }
    protected String getRepairReasonKey(String value) {

        // Reverse lookup of a reason code such as "03" to its label; an unknown code returns "-".
        for (Map.Entry<String, String> entry : ((Map<String, String>) repairReasonMap).entrySet()) {
            if (entry.getValue().equals(value))
                return entry.getKey();
        }
        return "-";
    }

    /** 回傳廠商名稱 */
    protected String getFactoryName(long id){
        // Compares ids as longs and returns "-" when no factory matches or a JSONException occurs;
        // every entry is logged while searching.
        try {
            for (int i = 0; i < factoryData.length(); i++) {
                JSONObject currentFactory = factoryData.getJSONObject(i);
                AppLog.debug(className, "wwwwwwww="+currentFactory.optString("name") + " "+ currentFactory.getLong("id") + " "+ id);
                if (currentFactory.getLong("id") == id) {
                    return currentFactory.optString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "-";
    }

    /** 判斷英文逗號 `,` 隔開的字串，是否包含 `target` */
    protected boolean containsCsvValue(String expValue, String target) {
        // Matches whole items only: "A1,B2" contains "B2" but not "B"; "".split(",") gives [""],
        // so an empty list matches only "".
        String[] expValues = expValue.split(",");

        for (String item : expValues) {
            if (item.equals(target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is taken and consumed; repeats from a held key go to the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
