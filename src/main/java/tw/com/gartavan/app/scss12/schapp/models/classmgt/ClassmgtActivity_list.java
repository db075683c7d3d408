/*
 * Shows a date-grouped list of room reservation records, fetched a week at a time through
 * ClassmgtApi, and lets the user filter, page and cancel them. Requests start from initData and
 * the pull-to-refresh handlers, and array replies come back through onResultArray, which routes
 * them by action name to onFirstDataLoaded, onWeekDataLoaded, refreshAfterCancel or
 * populateRoomSpinner. Raw records pile up in dataArray, and applyFilters derives displayList from
 * them using the checkbox and room choices. The inner adapter renders displayList as date header
 * rows and record rows. The date fields, loadDirection, firstLoad and pendingDeleteId carry state
 * from a request to its later reply, so each must be set before its call is made.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import app.api.ClassmgtApi;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.date.DateTools;
import app.listener.UploadResultListener;
import base.BaseActivity;
import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ClassmgtActivity_list extends BaseActivity implements UploadResultListener, AbsentActionListener{
    /**
     * Keeps only the simple class name after the last dot for log output; a name ending in
     * ".classmgt.ClassmgtActivity_list" yields "ClassmgtActivity_list".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1, getClass().getName().length());

    private ClassmgtListAdapter listAdapter;
    private PullToRefreshListView refreshListView;
    private AlleTextView noDataView;
    private Spinner roomSpinner;
    private CheckBox normalCheck;
    private CheckBox lessonCheck;

    /**
     * Tab descriptors handed to FunctionTag; buildTagArray appends to this same instance, so it
     * grows by four objects on each call.
     */
    private final JSONArray tagArray = new JSONArray();
    /**
     * Stays null until the "lsnsub" reply is handled, and applyFilters treats null as no room
     * filter, so room filtering only starts once populateRoomSpinner has run; index 0 always holds
     * the all-places label.
     */
    private String[] roomNames;
    private UserInfo schoolInfo;

    private FunctionTag functionTag;
    private AppGlobals appGlobals;
    private ProgressDialog loadingDialog;
    /**
     * Every record fetched so far: earlier-week replies are placed before the existing records and
     * later-week replies after them. applyFilters and refreshAfterCancel rebuild the visible list
     * from it without a new request.
     */
    private JSONArray dataArray = new JSONArray();
    /**
     * What the adapter shows: header objects holding "isHeader" and "date" mixed with record
     * objects taken from dataArray. It is replaced rather than cleared on each rebuild, and the
     * adapter reads this field directly.
     */
    private ArrayList displayList = new ArrayList();
    /**
     * Permission value read from preferences under "web-classmgt"; "3" or "4" unlock the second
     * tab, and "4" shows the delete button on every record.
     */
    private String authLevel = "";

    /**
     * Cleared only when the first scadat reply holds at least one record; until then each scadat
     * reply is handled as a first load, which also requests the room list again.
     */
    private boolean firstLoad = true;

    /**
     * Index of the tab this screen belongs to; onTabSelected compares against it so the current
     * tab does not relaunch itself.
     */
    private int currentTab = 0;

    private String currentDate;
    /**
     * Anchor for later weeks: starts one day after currentDate, is moved forward seven days before
     * each pull-up and then used as that request's start. backwardDate below plays the same role
     * for earlier weeks, starting at today and moving back seven days before each pull-down.
     */
    private String forwardDate;

    // 刷新參數
    private String backwardDate;

    /**
     * Toast text built before each week request and shown by onWeekDataLoaded only when that week
     * comes back empty.
     */
    private String rangeMessage;

    /**
     * Set to "back" for a later week and "font" for an earlier week just before the request;
     * onWeekDataLoaded reads it to decide whether the new week is appended or prepended.
     */
    private String loadDirection;

    /**
     * Id of the record the user confirmed cancelling; it is set before cancelReservation so that
     * refreshAfterCancel, run on the reply, knows which record to mark.
     */
    private int pendingDeleteId;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with AppGlobals; initData must come after setContentView because
        // bindViews looks up views in that layout.
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_classmgt_list);
        initData();
    }

    private void initData(){
        // The adapter, user and dialog must exist before bindViews attaches the adapter and before
        // loadInitialData reads schoolInfo; the dialog shown below is dismissed in applyFilters
        // once records have been filtered.
        appGlobals    = AppGlobals.getInstance();
        listAdapter   = new ClassmgtListAdapter(this);
        schoolInfo    = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // currentDate and backwardDate get the same value from DateTools.currentTimestamp(8),
        // while forwardDate is one day later, so the first pull-up starts at currentDate plus
        // eight days.
        currentDate   = DateTools.currentTimestamp(8);
        forwardDate   = DateTools.addDays(currentDate, 1);
        backwardDate  = DateTools.currentTimestamp(8);

        // Views are bound before listeners attach and before the first request, and permission is
        // loaded before the tabs are built.
        bindViews();
        setupNavigationBar();
        loadPermission();
        setupTabs();
        bindListeners();
        loadInitialData();
    }

    private void bindViews() {
        roomSpinner       = findViewById(R.id.roomspin);
        normalCheck       = findViewById(R.id.norcheck);
        lessonCheck       = findViewById(R.id.lsncheck);
        noDataView        = findViewById(R.id.NoData);
        refreshListView   = findViewById(R.id.ScadatList);

        // Mode BOTH enables both pull directions: pulling down loads the previous week and pulling
        // up the next, as wired in bindListeners.
        refreshListView.setAdapter(listAdapter);
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void bindListeners(){
        // Each direction only starts a request; the pull spinner is stopped later, in
        // onWeekDataLoaded or in onResultArray on a first load.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2(){
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadNextWeek();
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                loadPreviousWeek();
            }
        });

        // Toggling either checkbox or picking a room only re-filters the records already in
        // dataArray; no request is sent.
        normalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyFilters();
            }
        });

        lessonCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyFilters();
            }
        });

        roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyFilters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupNavigationBar(){
        // The bar's back button closes the page like the hardware back key. The bar is added when
        // the container is empty and replaced otherwise, and commitAllowingStateLoss lets the
        // commit proceed even after instance state has been saved.
        NavigationBar nvBar = NavigationBar.newInstance();

        nvBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null, -1, view -> onNavBackClick(view)));
        nvBar.setTitle(getString(R.string.classmgt_title_list));
        FragmentManager supportFM = this.getSupportFragmentManager();
        Fragment tagFragment;
        FragmentTransaction transaction;

        tagFragment = supportFM.findFragmentById(R.id.modeltopLayout);
        transaction = supportFM.beginTransaction();

        if (tagFragment == null) {
            transaction.add(R.id.modeltopLayout, nvBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, nvBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void setupTabs(){
        FragmentManager supportFM = this.getSupportFragmentManager();
        Fragment tagFragment;
        FragmentTransaction transaction;
        // Same add-or-replace pattern as the navigation bar; the FunctionTag starts on tab 0 and
        // is kept in functionTag so onTabSelected can reselect the current tab.
        tagFragment = supportFM.findFragmentById(R.id.modeltabLayout);
        transaction = supportFM.beginTransaction();

        if (tagFragment == null) {
            transaction.add(R.id.modeltabLayout, functionTag = FunctionTag.newInstance(buildTagArray(), 0));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltabLayout, functionTag = FunctionTag.newInstance(buildTagArray(), 0));
            transaction.commitAllowingStateLoss();
        }
    }

    // 加載權限
    private void loadPermission(){
        // onTabSelected calls equals on authLevel, so a null returned here would throw there.
        this.authLevel = PrefsHelper.getInstance(this).getString("web-classmgt");
    }

    // 查詢場地
    protected void requestClassList(){
        // Asks for the room list with empty parameters; the reply arrives in onResultArray as
        // "lsnsub" and fills the room spinner, and any exception from the call is only printed.
        JSONObject parameters = new JSONObject();

        try {
            new ClassmgtApi(this).getLsnsub(appGlobals.getTargetUrlBase(), parameters, appGlobals.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // 功能頁籤清單處理
    private JSONArray buildTagArray() {
        // Reads the first four titles of classmgt_array, one per tab, so the resource must hold at
        // least four entries or titles[i] throws; each title becomes an object with a single
        // "tagName" key appended to tagArray.
        String[] titles = getResources().getStringArray(R.array.classmgt_array);

        for (int i = 0; i < 4; i++) {
            JSONObject tagObject = new JSONObject();

            try {
                tagObject.put("tagName", titles[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            tagArray.put(tagObject);
        }

        return tagArray;
    }

    // 首次打開頁面, 開始日期:今天
    private void loadInitialData(){
        // Covers currentDate through currentDate plus seven days, and the reply is treated as a
        // first load because firstLoad is still true; a JSONException while building the body
        // skips the request entirely.
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("dbschema", schoolInfo.getDbSchema());
            requestBody.put("scadat_date", currentDate);
            requestBody.put("scadat_date_end", DateTools.addDays(currentDate, 7));

            new ClassmgtApi(this).getClassmgtScadat(appGlobals.getTargetUrlBase(), requestBody, appGlobals.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 後七天
    private void loadNextWeek(){
        // The date is advanced before use, so with today as D the first pull-up asks for D+8 to
        // D+14 and the next for D+15 to D+21; the toast text shows both ends after substring(5)
        // drops their first five characters.
        forwardDate = DateTools.addDays(forwardDate, 7);

        String date = DateTools.formatDateString(DateTools.addDays(forwardDate, 6)).substring(5);
        String date1 = forwardDate;

        rangeMessage = DateTools.formatDateString(date1).substring(5) + "到 " + date + getString(R.string.classmgt_no_reservation);

        try {
            JSONObject params = new JSONObject();

            params.put("dbschema", schoolInfo.getDbSchema());
            params.put("scadat_date", forwardDate);
            params.put("scadat_date_end", DateTools.addDays(forwardDate, 6));
            loadDirection = "back";
            new ClassmgtApi(this).getClassmgtScadat(appGlobals.getTargetUrlBase(), params, appGlobals.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 前7天
    private void loadPreviousWeek(){
        // Mirrors loadNextWeek backwards: with today as D the first pull-down asks for D-7 to D-1
        // and the next for D-14 to D-8, since each range ends six days after its start.
        backwardDate = DateTools.addDays(backwardDate, -7);
        String date1 = DateTools.addDays(backwardDate, 6);
        rangeMessage = DateTools.formatDateString(backwardDate).substring(5) + "到 " + DateTools.formatDateString(date1).substring(5) + getString(R.string.classmgt_no_data2);
        try {
            JSONObject params = new JSONObject();

            params.put("dbschema", schoolInfo.getDbSchema());
            params.put("scadat_date", backwardDate);
            params.put("scadat_date_end", DateTools.addDays(backwardDate, 6));
            loadDirection = "font";
            new ClassmgtApi(this).getClassmgtScadat(appGlobals.getTargetUrlBase(), params, appGlobals.getAccessToken());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds displayList from dataArray by three tests and inserts a header object whenever
     * scadat_date differs from the last kept record, so one header per day appears only if
     * dataArray keeps each day's records together.
     */
    private void applyFilters() {
        try {
            JSONObject item;
            String previousDate = "";
            displayList = new ArrayList();

            for (int i = 0; i < dataArray.length(); i++) {
                item = dataArray.getJSONObject(i);

                // Checkbox rule, traced: with both boxes checked every record passes; with
                // lessonCheck alone only "web-lsnmgt" records pass; with normalCheck alone only
                // the other modules pass; with neither checked nothing passes.
                if (lessonCheck.isChecked() ||
                        !"web-lsnmgt".equals(item.getString("con_module"))) {
                    if (!normalCheck.isChecked()) {
                        if ("web-lsnmgt".equals(item.getString("con_module"))) {

                        } else {
                            continue;
                        }
                    }

                    // No room filter applies while roomNames is null or the selection is the
                    // all-places label; otherwise preclassname must equal the selected name
                    // exactly.
                    if (roomNames == null || getString(R.string.classmgt_all_place).equals(roomSpinner.getSelectedItem().toString())) {

                    } else {
                        if (!item.getString("preclassname").equals(roomSpinner.getSelectedItem().toString())) {
                            continue;
                        }
                    }

                    // previousDate tracks only kept records, so a date whose records are all
                    // filtered out gets no header.
                    if (!previousDate.equals(item.getString("scadat_date"))) {
                        previousDate = item.getString("scadat_date");
                        JSONObject header = new JSONObject();
                        header.put("isHeader", true);
                        header.put("date", item.getString("scadat_date"));
                        displayList.add(header);
                    }

                    displayList.add(item);
                }
            }

            // An empty result shows the no-data view, and the list is still refreshed with the
            // empty displayList.
            if (displayList.size() < 1) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
            }

            AppLog.debug(logTag, "dataList = " + displayList);
            // The loading dialog from initData is dismissed here, after each filter run.
            loadingDialog.dismiss();
            listAdapter.notifyDataSetChanged();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * An empty first reply shows the no-data view and leaves firstLoad true and dataArray
     * untouched; a non-empty one replaces dataArray and filters it.
     */
    private void onFirstDataLoaded(JSONArray scadatList) {
        if (scadatList.length() > 0) {
            firstLoad = false;
            dataArray = scadatList;
            applyFilters();
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    private void onWeekDataLoaded(JSONArray scadatList) {
        // The pull spinner is stopped first so it ends even when the week is empty. A non-empty
        // week is merged by loadDirection, later weeks after the current records and earlier weeks
        // before them; an empty week changes nothing and shows rangeMessage.
        refreshListView.onRefreshComplete();

        if (scadatList.length() > 0) {
            if ("back".equals(loadDirection)) {
                dataArray = mergeWeekArrays(dataArray, scadatList);
            } else if ("font".equals(loadDirection)) {
                dataArray = mergeWeekArrays(scadatList, dataArray);
            }
            applyFilters();
        } else {
            Toast.makeText(this, rangeMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds displayList from every record in dataArray with date headers, as applyFilters does
     * but without its checkbox and room tests. It sets lsnsubchk to "3" on the record whose id
     * equals pendingDeleteId, so the adapter renders it with the status-3 background and label; a
     * record lacking "id" or "scadat_date" throws to onResultArray.
     */
    private void refreshAfterCancel() throws JSONException {
        displayList = new ArrayList<>();
        String lastDate = "";

        for(int i = 0; i < dataArray.length(); ++i) {
            JSONObject item = dataArray.getJSONObject(i);
            if (!lastDate.equals(item.getString("scadat_date"))) {
                lastDate = item.getString("scadat_date");
                JSONObject header = new JSONObject();
                header.put("isHeader", true);
                header.put("date", item.getString("scadat_date"));
                displayList.add(header);
            }

            if (pendingDeleteId == item.getInt("id")) {
                item.put("lsnsubchk", "3");
            }

            // Writes the same object back at its index; the put above has already changed it in
            // place.
            dataArray.put(i, item);
            displayList.add(item);
        }

        listAdapter.notifyDataSetChanged();
    }

    // 更新
    private void cancelReservation(int scadId) throws JSONException {
        // Sends a one-element id array with status "3"; the reply comes back as
        // "classmgt_scadat_by_check", and JSON errors propagate to the dialog handler that called
        // this.
        JSONObject params = new JSONObject();
        JSONArray arrays = new JSONArray();
        arrays.put(scadId);

        params.put("scadat_ids", arrays);
        params.put("status", "3");

        new ClassmgtApi(this).updateClassmgtScadatByCheck(appGlobals.getTargetUrlBase(), params, appGlobals.getAccessToken());
    }

    /**
     * Keeps only rooms whose type is "1", in reply order, behind the all-places entry at index 0;
     * rooms A (type 1), B (type 2) and C (type 1) give [all places, A, C]. Assigning roomNames
     * also switches on the room test in applyFilters.
     */
    public void populateRoomSpinner(JSONArray rooms) throws JSONException {
        ArrayList<String> roomNamesList = new ArrayList<>();

        for(int i = 0; i < rooms.length(); ++i) {
            JSONObject room = rooms.getJSONObject(i);
            if ("1".equals(room.getString("type"))) {
                roomNamesList.add(room.getString("classroom"));
            }
        }

        roomNames = new String[roomNamesList.size() + 1];
        roomNames[0] = getString(R.string.classmgt_all_place);

        for(int j = 0; j < roomNamesList.size(); ++j) {
            roomNames[j + 1] = roomNamesList.get(j);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinnertextview, roomNames);
        roomSpinner.setAdapter(adapter);
    }

    // 顯示刪除確認
    private void showDeleteConfirm(final JSONObject classData) {
        // Nothing is sent unless the user confirms; the negative button has no listener and only
        // closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.notice);
        dialog.setMessage(R.string.classmgt_delete_check);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // pendingDeleteId is set before the request so refreshAfterCancel can find the
                    // record when the reply arrives.
                    pendingDeleteId = classData.getInt("id");
                    cancelReservation(classData.getInt("id"));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    //// 處理兩個星期的陣列合併
    public JSONArray mergeWeekArrays(JSONArray dataArray1, JSONArray dataArray2) {
        // Concatenates two arrays, all of dataArray1 then all of dataArray2, by joining each
        // element's JSON text with commas, wrapping it in brackets and parsing it again, so the
        // result holds newly parsed objects. Every element must be a JSONObject; any failure,
        // including that cast, is printed and null is returned.
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // 處理第一個 JSONArray
            int lengthArray1 = dataArray1.length();
            for (int i = 0; i < lengthArray1; i++) {
                JSONObject jsonObject = (JSONObject) dataArray1.get(i);
                if (i == lengthArray1 - 1){
                    // 處理最後一個物件之後的逗號
                    stringBuilder.append(jsonObject.toString());
                } else {
                    stringBuilder.append(jsonObject.toString());
                    stringBuilder.append(",");
                }
            }

            // 處理第二個 JSONArray
            int lengthArray2 = dataArray2.length();
            // The joining comma is added only when the second array has elements: [a,b] and [c]
            // build "a,b" then "," then "c", which becomes [a,b,c].
            if (lengthArray2 > 0) {
                // 加入連接逗號
                stringBuilder.append(",");
            }

            for (int j = 0; j < lengthArray2; j++) {
                JSONObject jsonObject = (JSONObject) dataArray2.get(j);
                if (j == lengthArray2 - 1){
                    // 處理最後一個物件之後的逗號
                    stringBuilder.append(jsonObject.toString());
                } else {
                    stringBuilder.append(jsonObject.toString());
                    stringBuilder.append(",");
                }
            }

            // 加入陣列符號
            stringBuilder.insert(0, "[").append("]");

            // 修正拼接JSONArray
            return new JSONArray(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Object replies are only logged; all handled actions arrive through onResultArray.
     */
    @Override
    public void onResult(JSONObject webApiJsonObj, String webApi_action) {
        AppLog.debug("INFO", "api = " + webApi_action + " ==== webapi_para = " + webApiJsonObj);
    }

    /**
     * Routes array replies by action name; an unknown action is ignored, and exceptions from any
     * handler are printed instead of propagated.
     */
    @Override
    public void onResultArray(JSONArray webApiJsonArray, String webApi_action, JSONObject optionPara) {
        AppLog.debug("INFO", "api = " + webApi_action + " ==== webapi_para = " + webApiJsonArray);

        try {
            switch (webApi_action) {
                case "classmgt_scadat":
                    // On a first load the room list is only requested here, so the first filter
                    // pass can run while roomNames is still null.
                    if (firstLoad) {
                        refreshListView.onRefreshComplete();
                        requestClassList();
                        onFirstDataLoaded(webApiJsonArray);
                    } else {
                        onWeekDataLoaded(webApiJsonArray);
                    }
                break;

                case "classmgt_scadat_by_check":
                    refreshAfterCancel();
                    Toast.makeText(this, R.string.classmgt_cancel_success, Toast.LENGTH_SHORT).show();
                break;

                case "lsnsub":
                    populateRoomSpinner(webApiJsonArray);
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both the navigation button and the back key end here.
     */
    public void closePage(){
        ClassmgtActivity_list.this.finish();
    }

    private void onNavBackClick(View view){
        closePage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled and consumed; repeated key-down events from holding
        // the key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            closePage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the activity for the chosen tab unless it equals currentTab, then records the index
     * and finishes this screen. Tab 1 needs authLevel "3" or "4"; otherwise the strip is reset to
     * currentTab, a toast is shown and the method returns without finishing. Choosing tab 0 while
     * currentTab is 0 starts nothing but still finishes.
     */
    @Override
    public void onTabSelected(int index) {
        AppLog.debug("INFO", "index = " + index);

        switch (index){
            case 0:
                if (currentTab != 0){
                    AppLog.debug("INFO", "tab in index 0");

                    Intent activity_Intent = new Intent();
                    activity_Intent.setClass(this, ClassmgtActivity_list.class);
                    this.startActivity(activity_Intent);
                    this.setResult(RESULT_OK);
                }
            break;

            case 1:
                if (authLevel.equals("3") || authLevel.equals("4")){
                    if (currentTab != 1){
                        AppLog.debug("INFO", "tab in index 1");

                        Intent activity_Intent = new Intent();
                        activity_Intent.setClass(this, Classmgt_reservation.class);
                        this.startActivity(activity_Intent);
                        this.setResult(RESULT_OK);
                    }
                } else {
                    functionTag.selectTab(currentTab);
                    Toast.makeText(this, R.string.classmgt_no_auth, Toast.LENGTH_SHORT).show();
                    return;
                }
            break;

            case 2:
                if (currentTab != 2){
                    AppLog.debug("INFO", "tab in index 2");
                    Intent activity_Intent = new Intent();
                    activity_Intent.setClass(this, Classmgt_verification.class);
                    this.startActivity(activity_Intent);
                    this.setResult(RESULT_OK);
                }
            break;

            case 3:
                if (currentTab != 3) {
                    AppLog.debug("INFO", "tab in index 3");
                    Intent activity_Intent = new Intent();
                    activity_Intent.setClass(this, ClassmgtActivity.class);
                    this.startActivity(activity_Intent);
                    this.setResult(RESULT_OK);
                }
         }

        currentTab = index;
        finish();
    }

    /**
     * Reads displayList and the activity's fields directly, so every change to displayList must be
     * followed by notifyDataSetChanged, as the filter and cancel paths do.
     */
    class ClassmgtListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ClassmgtListAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public Object getItem(int i) {
            return displayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Headers are recognised only by the presence of the "isHeader" key, giving type 1, while
         * records get type 0. With two view types the list never hands a recycled view of one type
         * to the other, so the holder cast in getView matches its layout.
         */
        @Override
        public int getItemViewType(int position) {
            return ((JSONObject)getItem(position)).has("isHeader") ? 1 : 0;
        }

        @Override
        public View getView(int position, View converView, ViewGroup parent) {
            ClassmgtListViewHolder holder;
            switch (getItemViewType(position)) {
                // 預約項目
                case 0:
                    // The holder caches the views looked up once per inflated row; the other row
                    // type's fields stay null.
                    if (converView == null) {
                        holder = new ClassmgtListViewHolder();
                        converView = this.inflater.inflate(R.layout.models_classmgt_list_item, parent, false);

                        holder.startTimeView         = converView.findViewById(R.id.stime);
                        holder.endTimeView           = converView.findViewById(R.id.etime);
                        holder.placeView             = converView.findViewById(R.id.place);
                        holder.applicantView         = converView.findViewById(R.id.applicant);
                        holder.phoneExtensionView    = converView.findViewById(R.id.applicant_phone_extension);
                        holder.applicationTimeView   = converView.findViewById(R.id.application_time);
                        holder.titleView             = converView.findViewById(R.id.title);
                        holder.passListView          = converView.findViewById(R.id.passlist);
                        holder.managerView           = converView.findViewById(R.id.manager);
                        holder.statusView            = converView.findViewById(R.id.status);
                        holder.deleteButton          = converView.findViewById(R.id.delete);
                        holder.statusLayout          = converView.findViewById(R.id.statusLayout);

                        converView.setTag(holder);
                    } else {
                        holder = (ClassmgtListViewHolder) converView.getTag();
                    }

                    JSONObject classData = (JSONObject) getItem(position);

                    AppLog.debug(logTag, "data = " + classData);

                    try {
                        String startTime = "";
                        String endTime = "";
                        String place = "";
                        String applicant = "";
                        String phoneExtension = "";
                        String applicationTime = "";
                        String title = "";
                        // passlist starts as the none label, which acts as a marker: the first
                        // participant name replaces it and later names are joined with "、", so
                        // names A then B give "A、B", and with no names the label stays.
                        String passlist = getString(R.string.classmgt_none);
                        String manager = "";
                        String status = "";

                        if (classData.has("stime")) {
                            startTime = classData.getString("stime");
                        }

                        if (classData.has("etime")) {
                            endTime = classData.getString("etime");
                        }

                        if (classData.has("preclassname")) {
                            place = classData.getString("preclassname");
                        }

                        if (classData.has("creator")) {
                            applicant = classData.getString("creator");
                        }

                        if (classData.has("schextn")) {
                            // Wraps the extension between the classmgt_ext_phone2 text and a
                            // closing "】"; without "schextn" the field stays empty.
                            phoneExtension = getString(R.string.classmgt_ext_phone2) + classData.getString("schextn") + "】";
                        }

                        if (classData.has("con_time")) {
                            applicationTime = DateTools.formatByStyle(classData.getString("con_time"), false, "6");
                        }

                        if (classData.has("title")) {
                            title = classData.getString("title");
                        }

                        if (classData.has("participants")) {
                            JSONArray participantsArray = classData.getJSONArray("participants");

                            if (participantsArray.length() > 0) {
                                for(int o = 0; o < participantsArray.length(); ++o) {
                                    JSONObject participants = participantsArray.getJSONObject(o);
                                    if (participants.has("schs")) {
                                        JSONArray nameList = participants.getJSONArray("schs");

                                        for(int p = 0; p < nameList.length(); ++p) {
                                            JSONObject participantRchs = nameList.getJSONObject(p);
                                            if (participantRchs.has("name")) {
                                                if (getString(R.string.classmgt_none).equals(passlist)) {
                                                    passlist = participantRchs.getString("name");
                                                } else {
                                                    passlist = passlist.concat("、").concat(participantRchs.getString("name"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A missing manage_teaname shows the not-set label instead of an empty
                        // field.
                        if (classData.has("manage_teaname")) {
                            manager = classData.getString("manage_teaname");
                        } else {
                            manager = getString(R.string.classmgt_no_setting);
                        }

                        if (classData.has("lsnsubchk")) {
                            // Codes "0" to "3" each choose a background and a label, and "3" is
                            // also the value refreshAfterCancel writes; any other code sets no
                            // background and leaves the label empty.
                            switch (classData.getString("lsnsubchk")) {
                                case "0" :
                                    holder.statusLayout.setBackgroundColor(Color.parseColor("#5097de"));
                                    status = getString(R.string.classmgt_appling);
                                    break;

                                case "1" :
                                    holder.statusLayout.setBackgroundColor(Color.parseColor("#36ba92"));
                                    status = getString(R.string.classmgt_pass);
                                    break;

                                case "2" :
                                    holder.statusLayout.setBackground(getDrawable(R.drawable.pub_btn_red));
                                    status = getString(R.string.classmgt_return);
                                    break;

                                case "3" :
                                    holder.statusLayout.setBackground(getDrawable(R.drawable.pub_btn_grey2));
                                    status = getString(R.string.classmgt_logout);
                                    break;
                            }
                        }

                        String ownerCreator = "";

                        if (classData.has("creator")){
                            ownerCreator = classData.getString("creator");
                        }

                        holder.startTimeView.setText(startTime);
                        holder.endTimeView.setText(endTime);
                        holder.placeView.setText(place);
                        holder.applicantView.setText(applicant);
                        holder.phoneExtensionView.setText(phoneExtension);
                        holder.applicationTimeView.setText(applicationTime);
                        holder.titleView.setText(title);
                        holder.passListView.setText(passlist);
                        holder.managerView.setText(manager);
                        holder.statusView.setText(status);

                        // Delete is offered to the record's creator, when the user id equals
                        // creator, and to authLevel "4". The listener is reset on every bind, so a
                        // recycled row confirms the record it currently shows.
                        if (schoolInfo.getUserId().equals(ownerCreator) || "4".equals(authLevel)) {
                            holder.deleteButton.setVisibility(View.VISIBLE);
                            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDeleteConfirm(classData);
                                }
                            });
                        } else {
                            holder.deleteButton.setVisibility(View.GONE);
                        }

                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;

                // 時間軸
                case 1 :
                    if (converView == null) {
                        holder = new ClassmgtListViewHolder();
                        // Date headers reuse the verification item layout, which supplies the date
                        // and weekday views.
                        converView = this.inflater.inflate(R.layout.models_classmgt_verification_item, parent, false);

                        holder.relativeDayView = converView.findViewById(R.id.lsn_date);
                        holder.dayOfWeekView = converView.findViewById(R.id.lsn_dayOfWeek);

                        converView.setTag(holder);
                    } else {
                        holder = (ClassmgtListViewHolder)converView.getTag();
                    }

                    try {
                        JSONObject item = (JSONObject) getItem(position);
                        // An empty date skips both the weekday and the relative label; a date
                        // equal to today's timestamp, in the form used for currentDate, shows "今天"
                        // instead of the formatted one.
                        String previousDate = item.getString("date");
                        String chinaDayOfWeek = "";

                        if (!"".equals(previousDate)){
                            chinaDayOfWeek = DateTools.formatDate(previousDate, "星期E");
                        }

                        holder.dayOfWeekView.setText(chinaDayOfWeek);
                        String relativeDayStr = "";

                        if (previousDate.equals(DateTools.currentTimestamp(8))){
                            relativeDayStr = "今天";
                        } else {
                            if (!"".equals(previousDate)){
                                relativeDayStr = DateTools.formatByStyle(previousDate, false, "7");
                            }
                        }

                        holder.relativeDayView.setText(relativeDayStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return converView;
        }

        /**
         * ViewHolder 優化單品顯示
         */
        class ClassmgtListViewHolder {
            // 第一層 : 時間軸
            private AlleTextView relativeDayView;
            /**
             * Holds fields for both row types; which group is filled depends on the view type the
             * holder was created for.
             */
            private AlleTextView dayOfWeekView;

            // 第二層 : 預約欄位
            private AlleTextView startTimeView;
            private AlleTextView endTimeView;
            private AlleTextView placeView;
            private AlleTextView applicantView;
            private AlleTextView phoneExtensionView;
            private AlleTextView applicationTimeView;
            private AlleTextView titleView;
            private AlleTextView passListView;
            private AlleTextView managerView;
            private AlleTextView statusView;
            private ImageView    deleteButton;
            private LinearLayout statusLayout;
        }
    }
}
