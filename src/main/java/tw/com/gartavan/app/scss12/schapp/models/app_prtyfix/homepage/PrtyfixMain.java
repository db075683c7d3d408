/*
 * Drives a maintenance-case home screen with three panels (messages and today's schedule, a
 * filtered case list, and statistics) chosen by an index, and feeds each panel through named API
 * requests whose replies all return through onSuccess2. Start-up in init reads the current
 * account, builds the navigation bar, binds and styles views, seeds two sixty-day date ranges,
 * then requests search options and the user's company staff records. The first staff record
 * becomes companyInfo and triggers loading of the current panel. Each case-list reply also
 * rebuilds the tab strip from its count array, and picking a tab reloads cases with that tab's
 * path. Date pickers and a cascading search dialog write shared date fields and searchParams,
 * which every later case or statistic request sends, and three inner adapters render the lists
 * straight from the activity's list fields.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import ui.CrashHandler;
import app.ui.ViewStyler;

import app.core2.AccountManager;

import base.BaseActivity;


import headshot.AvatarLoader;

import user.UserInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyStatisticListActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class PrtyfixMain extends BaseActivity implements ApiCallback,AbsentActionListener, AbsentRefreshListener {
    /**
     * Process-wide singleton that supplies the target URL base, access token and device details
     * read by every request builder below; assigned first in init, so nothing may use it before
     * init runs.
     */
    private AppGlobals session;
    private ViewStyler styleBuilder;
    private DrawerLayout drawerLayout;
    private TextView nameText,schPosText;
    private RoundedImageView picView;
    private LinearLayout companyChooseBtn,listLayout,sdateBtn,edateBtn;
    private RelativeLayout layout2,searchBtn;
    private TextView sdateText,edateText,searchText;

    private FloatingActionButton addButton;

    /**
     * Recycler for panel index 0 (layout1), filled by handleMessages with message and schedule
     * rows.
     */
    private RecyclerView groupRecycler;

    /**
     * Recycler for panel index 1, filled by showFixaplyList from each getFixaplyList reply.
     */
    private RecyclerView layout2Recycler;

    /**
     * Rebuilt on every showTabs call, so it always reflects the count array of the latest
     * case-list reply.
     */
    private TabFragment tabFragment;

    /**
     * Views of the statistics panel, index 2; they mirror the date and search controls of panel 1
     * but drive the stat date pair.
     */
    private LinearLayout layout3,layout3sdateBtn,layout3edateBtn;
    private TextView layout3sdateText,layout3edateText,layout3searchText;
    private RelativeLayout layout3searchBtn;
    private RecyclerView layout3Recycler;

    /**
     * The case pair is sent with getFixaplyList and the stat pair with the statistic request and
     * the statistic detail screen; the date picker writes them as eight-digit year-month-day
     * strings, and it parses them back with the same pattern to seed itself.
     */
    private String caseStartDate,caseEndDate,statStartDate,statEndDate;
    private Boolean expandedFlag = false;

    private Timer timer = new Timer();

    private UserInfo account;
    /**
     * Null until the first non-empty getinit reply; loadFixaplyList and openSettings return early
     * while it is null, and the case-detail click reads its uuids.
     */
    private user.profile.UserInfo companyInfo;
    /**
     * Starts at 1, so the first panel loaded after getinit is the case list; the date picker and
     * the search confirm button also read it to decide which dates to write and which request to
     * repeat.
     */
    private int currentTab = 1;
    /**
     * Sent as tab_k with the case list; empty until a tab is selected, and set from the chosen
     * count entry's path key.
     */
    private String tabPath = "";

    /**
     * Holds the countarray of the latest case-list reply; onTabSelected indexes into it, so it
     * stays null until that reply arrives.
     */
    private JSONArray countArray;
    private boolean isTestDomain = false;

    /**
     * Raw staff/company records from getinit; null before the reply, which makes the company
     * chooser do nothing.
     */
    private JSONArray initResult;

    /**
     * Rows read directly by MessageListAdapter; replaced wholesale by handleMessages.
     */
    private ArrayList messageList = new ArrayList();

    private ArrayList fixaplyList = new ArrayList();

    /**
     * First object of the search_options reply; an empty object until then, so an early search
     * dialog shows only placeholder entries.
     */
    private JSONObject searchOptions = new JSONObject();

    /**
     * Filter object sent as searchObj with both the case list and the statistics; the dialog
     * preselects its spinners from it and its confirm button replaces it entirely.
     */
    private JSONObject searchParams = new JSONObject();

    private ArrayList statisticList = new ArrayList();

    /**
     * Sub-lists for the city, equipment and brand currently chosen in the search dialog; the
     * confirm button maps spinner positions back into them, so each must be the list that filled
     * its spinner's adapter.
     */
    JSONArray schoolList = new JSONArray(), brandList = new JSONArray(),specList = new JSONArray();

    // 取得消息
    private void loadMessages() {
        // Asks for the index data of panel 0; the reply arrives as "selectmessage" and goes to
        // handleMessages.
        JSONObject object = new JSONObject();
        try {
            object.put("method", "index");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest3 req = new ApiRequest3(this);
        req.request("selectmessage", session.getTargetUrlBase(), "web-prtyfix/service/oauth_data/message/select", object, session.getAccessToken());
    }

    private void loadSearchOptions(){
        // Requests the filter choices used by the search dialog; the reply arrives as
        // "selectutils" and handleSearchOptions keeps its first object.
        JSONObject object = new JSONObject();
        try {
            object.put("method", "search_options");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest3 req = new ApiRequest3(this);
        req.request("selectutils", session.getTargetUrlBase(), "web-prtyfix/service/oauth_data/utils/select", object, session.getAccessToken());
    }

    private void init() {
        // The order matters: session and account come first because handleReport and bindViews
        // read them, bindViews must precede styling, listeners and initDates that touch its views,
        // and the two requests go last so their replies find every view bound.
        session = AppGlobals.getInstance();
        account = AccountManager.getInstance(this).getCurrentUser();
        isTestDomain = account.getSchoolNo().endsWith("9999");
        styleBuilder = ViewStyler.with(this);
        setupNavBar();
        handleReport();
        bindViews();
        styleViews();
        setupListeners();
        initDates();
        initUserInfo();
        insertUserRecord();
        loadSearchOptions();
        loadInit();
    }

    private void onBackClick(View v) {
        // Back arrow in the navigation bar closes this screen the same way the hardware back key
        // does.
        this.closePage();
    }

    private void onSettingsClick(View v) {
        openSettings();
    }

    private void styleViews() {
        // Gives the date and search buttons of both panels the same bordered, pressed-aware
        // background in one call.
        styleBuilder.backgroundColors("#FFFFFF", "#E0E0E0")
                .cornerRadius(2f)
                .stroke(1f, "#E0E0E0")
                .pressedStroke(1f, "#9E9E9E")
                .cornerRadii(5f, 5f, 2f, 5f)
                .applyTo(new View[]{sdateBtn, edateBtn, searchBtn, layout3sdateBtn, layout3edateBtn, layout3searchBtn});
    }

    // ==================== View Binding ====================

    private void bindViews() {
        // Relies on setContentView having run in onCreate; otherwise every lookup returns null.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        nameText = (TextView) findViewById(R.id.nameText);
        schPosText = (TextView) findViewById(R.id.schPosText);
        picView = (RoundedImageView) findViewById(R.id.picView);
        companyChooseBtn = (LinearLayout) findViewById(R.id.companyChooseBtn);

        listLayout = (LinearLayout) findViewById(R.id.layout1);
        groupRecycler = (RecyclerView) findViewById(R.id.recyclerView);

        layout2 = (RelativeLayout) findViewById(R.id.layout2);
        sdateBtn = (LinearLayout) findViewById(R.id.sdateBtn);
        edateBtn = (LinearLayout) findViewById(R.id.edateBtn);
        sdateText = (TextView) findViewById(R.id.sdateText);
        edateText = (TextView) findViewById(R.id.edateText);
        searchBtn = (RelativeLayout) findViewById(R.id.searchBtn);
        searchText = (TextView) findViewById(R.id.searchText);
        layout2Recycler = (RecyclerView) findViewById(R.id.layout2recyclerView);
        addButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        //不是使用者時無法進行新增維修
        if (!account.getRole().equals("sch"))
            addButton.setVisibility(View.GONE);

        layout3 = (LinearLayout) findViewById(R.id.layout3);
        layout3sdateBtn = (LinearLayout) findViewById(R.id.layout3sdateBtn);
        layout3edateBtn = (LinearLayout) findViewById(R.id.layout3edateBtn);
        layout3sdateText = (TextView) findViewById(R.id.layout3sdateText);
        layout3edateText = (TextView) findViewById(R.id.layout3edateText);
        layout3searchBtn = (RelativeLayout) findViewById(R.id.layout3searchBtn);
        layout3searchText = (TextView) findViewById(R.id.layout3searchText);
        layout3Recycler = (RecyclerView) findViewById(R.id.layout3recyclerView);
    }


    // ==================== Tabs ====================

    public void showTabs(JSONArray tabData) throws JSONException {
        // Called on every case-list reply with its countarray; each entry is turned into its
        // string form, so three entries give a three-element array handed to a fresh TabFragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment tabLayout = fragmentManager.findFragmentById(R.id.modeltabLayout);
        int size = tabData.length();
        String[] tabsparams = new String[size];
        for (int i = 0; i < tabData.length(); i++) {
            tabsparams[i] = tabData.get(i).toString();
        }
        tabFragment = TabFragment.newInstance(tabsparams, 0, size, 20);
        // First call adds the fragment to the empty container, later calls replace it under the
        // same tag so only one tab strip exists.
        if (tabLayout == null) {
            transaction.add(R.id.modeltabLayout, this.tabFragment, TabFragment.class.getName()); // 新增
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltabLayout, this.tabFragment, TabFragment.class.getName()); // 置換
            transaction.commit();
        }
    }

    private void loadInit() {
        // Asks for the staff records tied to the account's mobile number with an empty body; the
        // reply arrives as "getinit".
        String path = "web-maintain/res/oauth_data/prty_api/getMyCompanyStaffDatas?mobile="+account.getMobile();
        JSONObject object = new JSONObject();

        ApiRequest3 req = new ApiRequest3(this);
        req.request("getinit", session.getTargetUrlBase(), path, object, session.getAccessToken(),0);
    }

    private void loadFixaplyList() {
        // Cases belong to a selected company, so nothing is requested until showCompany has set
        // companyInfo.
        if (companyInfo == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            // Mobile and company uuid come from the selected company record rather than the
            // logged-in account, so switching companies changes the query.
            object.put("mobile",companyInfo.getMobile());
            object.put("company_uuid",companyInfo.getCompanyUuid());
            object.put("case_times",caseStartDate);
            object.put("case_timee",caseEndDate);
            object.put("tab_k",tabPath);
            object.put("searchObj",searchParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest3 req = new ApiRequest3(this);
        // The reply arrives as "getFixaplyList" and is split by handleCountResult into tab counts
        // and case rows.
        req.request("getFixaplyList", session.getTargetUrlBase(), "web-maintain/res/oauth_data/prty_api/getFixaplyList", object, session.getAccessToken(),1);
    }

    private void loadStatistic() {
        // Unlike the case list there is no company guard; the stat date pair and the shared
        // searchParams are sent, and the reply arrives as "getstatistic".
        JSONObject object = new JSONObject();
        try {
            object.put("sdate", this.statStartDate);
            object.put("edate", this.statEndDate);
            object.put("searchObj", this.searchParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest3 req = new ApiRequest3(this);
        req.request("getstatistic", session.getTargetUrlBase(), "web-prtyfix/service/oauth_data/statistic/select", object, session.getAccessToken());
    }

    private void setupListeners() {

        // Opens the new-case screen with request code 1; a RESULT_OK return reaches
        // onActivityResult and reloads everything via loadInit.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PrtyfixMain.this, FixaplyNewActivity.class), 1);
            }
        });

        companyChooseBtn.setOnClickListener(v ->{
            // Ignores a second tap that comes too soon so the chooser is not opened twice.
            if(AppGlobals.getInstance().isRapidTap()){
                return;
            }
            // Before the getinit reply there is nothing to choose from.
            if(initResult == null){
                return;
            }
            // One label per staff record, in reply order, so the chosen index maps straight back
            // into initResult.
            String[] companies = new String[initResult.length()];
            for(int i = 0; i<initResult.length(); ++i){
                companies[i] = initResult.optJSONObject(i).optString("company_text");
            }
            // The dialog closes only through a choice or the cancel button; a choice shows that
            // company and reloads the current panel under it.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("請選擇廠商")
                    .setItems(companies, (dialog, which) -> {
                        showCompany(initResult.optJSONObject(which));
                        AppLog.debug("PrtyfixMain", "切換廠商為：" + initResult.optJSONObject(which).optString("company_text"));
                        onIndexChanged(currentTab);
                        dialog.dismiss();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // The case-date buttons pass the case dates and the statistics buttons pass the stat
        // dates, but the picker itself decides which field to write from currentTab.
        sdateBtn.setOnClickListener(v ->{
            showDatePickerDialog(caseStartDate,"s");
        });
        edateBtn.setOnClickListener(v ->{
            showDatePickerDialog(caseEndDate,"e");
        });

        layout3sdateBtn.setOnClickListener(v ->{
            showDatePickerDialog(statStartDate,"s");
        });
        layout3edateBtn.setOnClickListener(v ->{
            showDatePickerDialog(statEndDate,"e");
        });
        // Both search buttons open the same dialog because both panels share searchParams.
        searchBtn.setOnClickListener(v ->{
            openSearchDialog();
        });

        layout3searchBtn.setOnClickListener(v ->{
            openSearchDialog();
        });
    }

    private void initDates() {
        // End is the current timestamp and start is sixty days earlier, for both the case and stat
        // ranges; the labels show them in display style "7".
        caseEndDate = DateTools.currentTimestamp(8);
        caseStartDate = DateTools.addDays(caseEndDate, -60);

        statEndDate = DateTools.currentTimestamp(8);
        statStartDate = DateTools.addDays(statEndDate, -60);
        sdateText.setText(DateTools.formatByStyle(caseStartDate,false,"7"));
        edateText.setText(DateTools.formatByStyle(caseEndDate,false,"7"));
        layout3sdateText.setText(DateTools.formatByStyle(statStartDate,false,"7"));
        layout3edateText.setText(DateTools.formatByStyle(statEndDate,false,"7"));
    }

    private void initUserInfo() {
        // Fills the drawer header from the account before any company is known; showCompany later
        // overwrites both texts.
        String realName = String.format("%s",account.getName());
        nameText.setText(realName);
        String school_pos = String.format("%s%s",account.getSchoolName(),account.getPosName());
        // For role "com" a single label is picked from class-level flags of the profile UserInfo
        // in the order auth4, auth2, auth1; with auth2 and auth1 both "1" only the dispatcher
        // label is shown.
        if(account.getRole().equals("com")){
            String pos = "";
            if("1".equals(user.profile.UserInfo.auth4)){
                pos = "管理人員";
            }else if("1".equals(user.profile.UserInfo.auth2)){
                pos = "派案人員";
            }else if("1".equals(user.profile.UserInfo.auth1)){
                pos = "維修人員";
            }
            school_pos = String.format("%s%s",user.profile.UserInfo.companyName,pos);
        }
        schPosText.setText(school_pos);
        // Loads the account photo into the rounded header image.
        AvatarLoader.loadAccountPhoto(picView);
    }

    /**
     * 返回到上一頁
     */
    public void closePage() {
        this.finish();
    }

    /**
     * 處理錯誤報告
     */
    private void handleReport() {
        // When started with a "report" extra, the report text is logged and sent to the
        // exception-log service; this runs inside init after session and account are set because
        // reportError reads both.
        if (getIntent().hasExtra("report")) {
            String report = getIntent().getStringExtra("report");
            Log.e("PrtyfixMain", report);
            reportError(report);
        }
    }

    /**
     * 設定導覽列的內容和樣式
     */
    public void setupNavBar() {
        // Builds a bar with a back arrow and a settings icon, both routed to this activity's
        // handlers.
        NavigationBar bar = NavigationBar.newInstance();
        PrtyfixMain main = this;
        View.OnClickListener backFunc = v -> main.onBackClick(v);
        View.OnClickListener settingFunc = v -> main.onSettingsClick(v);

        float sz = getResources().getDimension(R.dimen.pic_size);
        float plusMargin = getResources().getDimension(R.dimen.margin_plus_half);

        Integer defaultIconColor = Color.WHITE;

        ImageView backButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, defaultIconColor, backFunc);
        ImageView settingButton = NavigationBar.createButton(this, R.drawable.icon_settings_w2, sz, sz, defaultIconColor, settingFunc);
        
        bar.setLeftView(backButton);
        bar.setRightView(settingButton, plusMargin);
        bar.setTitle("統購維修");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment tabLayout = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // The first call adds the bar; a later call replaces it and records the replacement on the
        // back stack.
        if (tabLayout == null) {
            transaction.add(R.id.modeltopLayout, bar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, bar);
            transaction.addToBackStack(NavigationBar.class.getSimpleName());
            transaction.commit();
        }
    }

    public void openSettings() {
        // Settings needs the selected company's mobile and uuid, so the tap is ignored until a
        // company is shown.
        if (companyInfo == null) {
            return;
        }
        Intent intent = new Intent(this, PrtyfixSetting.class);
        intent.putExtra("mobile",companyInfo.getMobile());
        intent.putExtra("company_uuid",companyInfo.getCompanyUuid());
        startActivityForResult(intent, 1);
    }

    @Override
    public void onIndexChanged(int index) {
        // currentTab is stored before switching so later picker and search actions target this
        // panel; each switch requests fresh data rather than reusing earlier results.
        AppLog.debug("PrtyfixMain","index = "+index);
        currentTab = index;
        try {
            switch (index) {
                case 0:
                    listLayout.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                    layout3.setVisibility(View.GONE);
                    loadMessages();
                    break;
                case 1:
                    listLayout.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    layout3.setVisibility(View.GONE);
                    loadFixaplyList();
                    break;
                case 2:
                    listLayout.setVisibility(View.GONE);
                    layout2.setVisibility(View.GONE);
                    layout3.setVisibility(View.VISIBLE);
                    loadStatistic();
                    break;
                // Index 3 hides the message and statistics panels and loads nothing, leaving the
                // case panel's visibility as it was.
                case 3:
                    listLayout.setVisibility(View.GONE);
                    layout3.setVisibility(View.GONE);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(int index) {
        AppLog.debug("PrtyfixMain","index = "+index);
        try {
            JSONObject temp = countArray.getJSONObject(index);
            tabPath = temp.has("path")?temp.getString("path"):"";
            loadFixaplyList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts; on RESULT_OK the staff records are fetched again, which
        // re-shows the first company and reloads the current panel.
        if (resultCode == Activity.RESULT_OK) {
            loadInit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the crash handler as the default for every thread without its own handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Registers this activity in the global activity stack before the layout is set.
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_main_prtyfix);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is consumed and closes the page; repeated key events from a
        // held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closePage();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // 取得回應結果
    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject result, JSONArray resultData) {
        // Dispatches by request name; names with no case, such as insertUserRecord and
        // app_exception_log, are ignored, and any exception in a handler is printed instead of
        // crashing the screen.
        AppLog.debug("PrtyfixMain","ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + resultData + " extra = " + result);
        AppLog.debug("PrtyfixMain","extra = " + result);
        try {
            switch (ApiName) {
                case "getinit":
                    AppLog.debug("PrtyfixMain","para = " + resultData + " extra = " + result);
                    // Stored before the empty check, so the company chooser still opens, with no
                    // entries, when the reply is empty.
                    initResult = resultData;
                    // With no staff entry there is no company to show, and the tab is not loaded.
                    if (resultData.length() == 0) {
                        break;
                    }
                    // The first staff record becomes the selected company, then the current panel
                    // loads for it.
                    showCompany(resultData.optJSONObject(0));
                    onIndexChanged(currentTab);
                    break;
                case "getFixaplyList":
                    AppLog.debug("PrtyfixMain","here_para = " + resultData);
                    // resultData holds the case rows and result holds the countarray for the tabs.
                    handleCountResult(resultData,result);
                    break;
                case "selectutils":
                    handleSearchOptions(resultData);
                    break;
                case "getstatistic":
                    handleStatistic(resultData);
                    break;
                case "selectmessage":
                    handleMessages(resultData);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 反應失敗
    @Override
    public void onFailure(String methodName, String errorMsg, JSONObject errObj) {
        // Failures are only logged; no panel is cleared or retried.
        AppLog.debug("PrtyfixMain","ApiName = "+methodName+" returnCode = "+errorMsg+" para = "+errObj);
    }

    /**
     * Registers this device and account with the server: the token travels inside the body while
     * the request's own token argument is empty, and ostype is the constant "0".
     */
    private void insertUserRecord() {
        JSONObject par = new JSONObject();
        try {
            par.put("domain", session.getTargetUrlBase());
            par.put("access_token", account.getToken());
            par.put("schno", account.getSchoolNo());
            par.put("idno", account.getIdno());
            par.put("deviceid", session.getDeviceId());
            par.put("ostype", "0");
            par.put("typeno", session.getDeviceModel());
            par.put("osver", session.getOsVersion());
            par.put("regid", session.getFcmToken());
            par.put("appid", session.getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest3 req = new ApiRequest3(this);
        req.request("insertUserRecord", session.getTargetUrlBase(), "scss-server/service/scss/webapi/userrecord/insert", par, "");
    }

    /**
     * Slices the crash report text between fixed labels and sends each slice as its own field of
     * the exception log.
     */
    private void reportError(String stackTrace) {
        JSONObject par = new JSONObject();
        try {
            par.put("access_token", session.getAccessToken());
            par.put("domain", session.getTargetUrlBase());
            par.put("deviceid", session.getDeviceId());
            par.put("ostype", "0");
            par.put("typeno", session.getDeviceModel());
            par.put("osver", session.getOsVersion());
            par.put("optype", "ALLE");
            par.put("opid", account.getUserId());
            par.put("schno", account.getSchoolNo());
            par.put("idno_md5", account.getUserId());
            par.put("errorappid", this.getPackageName());
            // Takes the text from "Error Model: " up to "Error Program: ", then drops the label,
            // newlines, spaces and the package name plus its dot; "Error Model:
            // <package>.ui.Main\n" becomes "ui.Main".
            par.put("errormodel", stackTrace.substring(stackTrace.indexOf("Error Model: "), stackTrace.indexOf("Error Program: "))
                    .replace("Error Model: ", "").replace("\n", "").replace(" ", "").replace(this.getPackageName() + ".", ""));
            // Same slicing between "Error Program: " and "Phone Model: ", with label, newlines and
            // spaces removed.
            par.put("errorprogram", stackTrace.substring(stackTrace.indexOf("Error Program: "), stackTrace.indexOf("Phone Model: "))
                    .replace("Error Program: ", "").replace("\n", "").replace(" ", ""));
            // Keeps everything from "Stack:\n" to the end, including that label, minus the
            // end-of-report marker.
            par.put("errormessage", stackTrace.substring(stackTrace.indexOf("Stack:\n")).replace("****  End of current Report ***", ""));
            // The app version is the text between "Version: " and "Package: " with label and
            // whitespace removed.
            par.put("appversion", stackTrace.substring(stackTrace.indexOf("Version: "), stackTrace.indexOf("Package: "))
                    .replace("Version: ", "").replace("\n", "").replace(" ", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest3 req = new ApiRequest3(this);
        req.request("app_exception_log", session.getTargetUrlBase(), "scss-server/service/scss/webapi/appexceptionlog/insert", par, "");
    }


    /**
     * Replaces companyInfo with the given record and rewrites the header name and company line;
     * the listed roles are built from auth4, auth2 and auth1 in that order.
     */
    private void showCompany(JSONObject info){
        this.companyInfo = new user.profile.UserInfo(info);
        nameText.setText(companyInfo.getUserName());
        String auth1 = companyInfo.getAuth1();
        String auth2 = companyInfo.getAuth2();
        String authType = "";
        if("1".equals(companyInfo.getAuth4())){
            authType += "管理、";
        }
        if("1".equals(auth2)){
            authType += "派案、";
        }
        if("1".equals(auth1)){
            authType += "維修、";
        }
        // replaceFirst(".$","") drops the last character, the trailing separator, so admin and
        // repair flags yield " (管理、維修)"; with no flag set no parentheses are added.
        authType = !"".equals(authType) ? " (" + authType.replaceFirst(".$","") + ")" : authType;
        schPosText.setText(companyInfo.getCompanyName()+authType);
    }

    // 處理日期選擇對話框
    private void showDatePickerDialog(String date,String fromType) {
        // Seeds the picker from the given eight-digit date; if parsing fails the calendar stays on
        // today.
        Calendar c = Calendar.getInstance();
        DateFormat dateFormater = new SimpleDateFormat("yyyyMMdd");
        try {
            Date getDate = dateFormater.parse(date);
            c.setTime(getDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Builds an eight-digit string with zero padding: month index 2 becomes 3 and then
                // "03", day 5 becomes "05".
                String selsectDate = String.valueOf(year) + (monthOfYear+1 < 10 ? "0"+ (monthOfYear+1) : String.valueOf(monthOfYear+1)) + (dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
                // The written field depends on currentTab, not on which button opened the picker;
                // on panels 0 and 3 the chosen date is dropped and nothing reloads.
                if(fromType.equals("s")){
                    if(currentTab == 1){
                        caseStartDate = selsectDate;
                        sdateText.setText(DateTools.formatByStyle(caseStartDate,false,"7"));
                    }else if(currentTab == 2){
                        statStartDate = selsectDate;
                        layout3sdateText.setText(DateTools.formatByStyle(statStartDate,false,"7"));
                    }
                }else if(fromType.equals("e")){
                    if(currentTab == 1){
                        caseEndDate = selsectDate;
                        edateText.setText(DateTools.formatByStyle(caseEndDate,false,"7"));
                    }else if(currentTab == 2){
                        statEndDate = selsectDate;
                        layout3edateText.setText(DateTools.formatByStyle(statEndDate,false,"7"));
                    }
                }
                // The panel reloads at once with the new range; the start is not checked against
                // the end.
                if(currentTab == 1)
                    loadFixaplyList();
                else if(currentTab == 2)
                    loadStatistic();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }


    private void openSearchDialog(){
        // Inflates the filter dialog, preselects every control from searchParams and
        // searchOptions, and wires cascades from city to school and from equipment to brand to
        // spec.
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView_new = inflater.inflate(R.layout.dialog_fixaply_keyword_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.setView(dialogView_new);
        EditText nameEdit = dialogView_new.findViewById(R.id.nameEdit);
        TextView cancelBtn = dialogView_new.findViewById(R.id.cancelBtn);
        TextView confirmBtn = dialogView_new.findViewById(R.id.confirmBtn);
        TextView backBtn = dialogView_new.findViewById(R.id.backBtn);
        Spinner citySpinner = dialogView_new.findViewById(R.id.citySpin);
        Spinner schSpinner = dialogView_new.findViewById(R.id.schSpin);
        Spinner libSpinner = dialogView_new.findViewById(R.id.libSpin);
        Spinner brandSpinner = dialogView_new.findViewById(R.id.brandSpin);
        Spinner contractSpinner = dialogView_new.findViewById(R.id.contractSpin);
        Spinner compSpinner = dialogView_new.findViewById(R.id.compSpin);
        Spinner statusSpinner = dialogView_new.findViewById(R.id.statusSpin);
        Spinner overdueSpinner = dialogView_new.findViewById(R.id.overdueSpin);
        Spinner equipSpinner = dialogView_new.findViewById(R.id.equipSpin);
        Switch selfSwitch = dialogView_new.findViewById(R.id.selfswitch);

        // Gives the keyword box a white rounded frame; reset clears styles left from earlier
        // builder use.
        styleBuilder.reset()
                .backgroundColor("#ffffff")
                .stroke(1f, "#AAAAAA")
                .cornerRadius(5f)
                .cornerRadii(10f, 10f, 10f, 10f)
                .applyTo(nameEdit);

        try {
            // Restores the last keyword and the personal switch so reopening the dialog shows the
            // active filter.
            if(searchParams.has("keyword")){
                nameEdit.setText(searchParams.optString("keyword"));
            }

            if(searchParams.has("personal")){
                selfSwitch.setChecked(searchParams.optString("personal").equals("1"));
            }

            // Each option list falls back to an empty array when its key is absent, giving a
            // spinner with only the placeholder.
            JSONArray sch = searchOptions.has("school_options")?searchOptions.getJSONArray("school_options"):new JSONArray();
            JSONArray contractOp = searchOptions.has("contract_options")?searchOptions.getJSONArray("contract_options"):new JSONArray();
            JSONArray compOp = searchOptions.has("company_options")?searchOptions.getJSONArray("company_options"):new JSONArray();
            JSONArray statusOp = searchOptions.has("fixaply_status_options")?searchOptions.getJSONArray("fixaply_status_options"):new JSONArray();
            JSONArray overdueOp = searchOptions.has("overdue_status_options")?searchOptions.getJSONArray("overdue_status_options"):new JSONArray();
            JSONArray equipOp = searchOptions.has("eqip_options")?searchOptions.getJSONArray("eqip_options"):new JSONArray();

            //縣市
            int defaultSec = 0;
            // Position 0 is the placeholder, so option i sits at position i+1; a city whose id
            // matches city_id in searchParams at index 2 is preselected at position 3.
            String[] city = new String[sch.length()+1];
            city[0] = "請選擇";
            for(int i = 0; i< sch.length(); ++i){
                JSONObject temp = sch.getJSONObject(i);
                city[i+1] = temp.optString("city");
                if(searchParams.has("city_id") && searchParams.optString("city_id").equals(temp.optString("id"))){
                    defaultSec = i+1;
                }
            }
            ArrayAdapter cityAdapter = new ArrayAdapter<>(this,R.layout.spinner_item2,city);
            citySpinner.setAdapter(cityAdapter);
            // Setting the selection makes the spinner report it to the listener below, which fills
            // the school spinner for that city.
            citySpinner.setSelection(defaultSec);
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The placeholder city leaves the school spinner with only its
                        // placeholder, so the confirm button cannot read schoolList for it.
                        if(i == 0){
                            String[] schS = {"請選擇"};
                            ArrayAdapter schAdapter = new ArrayAdapter<>(PrtyfixMain.this,R.layout.spinner_item2,schS);
                            schSpinner.setAdapter(schAdapter);
                            return;
                        }

                        // Position i maps back to sch[i-1]; its sch_list becomes schoolList for
                        // the confirm button.
                        JSONObject temp = sch.getJSONObject(i-1);
                        schoolList = temp.has("sch_list")?temp.getJSONArray("sch_list"):new JSONArray();
                        String[] schS = new String[schoolList.length()+1];
                        schS[0] = "請選擇";
                        int iz = 0;
                        for (int j = 0; j < schoolList.length(); ++j) {
                            JSONObject jo = schoolList.getJSONObject(j);
                            schS[j+1] = jo.optString("name");
                            // The school whose schno matches searchParams is preselected,
                            // restoring the previous choice within the same city.
                            if (searchParams.has("schno") && searchParams.optString("schno").equals(jo.optString("schno"))) {
                                iz = j + 1;
                            }
                        }

                        ArrayAdapter schAdapter = new ArrayAdapter<>(PrtyfixMain.this,R.layout.spinner_item2,schS);
                        schSpinner.setAdapter(schAdapter);
                        schSpinner.setSelection(iz);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //合約
            defaultSec = 0;
            // Contract options map name to cnt_no, preselected when cnt_no matches searchParams.
            String[] contract = new String[contractOp.length()+1];
            contract[0] = "請選擇";
            for(int i = 0; i< contractOp.length(); ++i){
                JSONObject temp = contractOp.getJSONObject(i);
                contract[i+1] = temp.optString("cnt_name");
                if(searchParams.has("cnt_no") && searchParams.optString("cnt_no").equals(temp.optString("cnt_no"))){
                    defaultSec = i+1;
                }
            }
            ArrayAdapter contractAdapter = new ArrayAdapter<>(this,R.layout.spinner_item2,contract);
            contractSpinner.setAdapter(contractAdapter);
            contractSpinner.setSelection(defaultSec);

            //廠商
            defaultSec = 0;
            // Company options are matched on cno.
            String[] comp = new String[compOp.length()+1];
            comp[0] = "請選擇";
            for(int i = 0; i< compOp.length(); ++i){
                JSONObject temp = compOp.getJSONObject(i);
                comp[i+1] = temp.optString("name");
                if(searchParams.has("cno") && searchParams.optString("cno").equals(temp.optString("cno"))){
                    defaultSec = i+1;
                }
            }
            ArrayAdapter compAdapter = new ArrayAdapter<>(this,R.layout.spinner_item2,comp);
            compSpinner.setAdapter(compAdapter);
            compSpinner.setSelection(defaultSec);

            //案件狀態
            defaultSec = 0;
            // Status options show a name and are matched and saved by their value field.
            String[] status = new String[statusOp.length()+1];
            status[0] = "請選擇";
            for(int i = 0; i< statusOp.length(); ++i){
                JSONObject temp = statusOp.getJSONObject(i);
                status[i+1] = temp.optString("name");
                if(searchParams.has("status") && searchParams.optString("status").equals(temp.optString("value"))){
                    defaultSec = i+1;
                }
            }
            ArrayAdapter statusAdapter = new ArrayAdapter<>(this,R.layout.spinner_item2,status);
            statusSpinner.setAdapter(statusAdapter);
            statusSpinner.setSelection(defaultSec);

            //逾期狀態
            defaultSec = 0;
            // Overdue options follow the same name/value scheme as status.
            String[] overdue = new String[overdueOp.length()+1];
            overdue[0] = "請選擇";
            for(int i = 0; i< overdueOp.length(); ++i){
                JSONObject temp = overdueOp.getJSONObject(i);
                overdue[i+1] = temp.optString("name");
                if(searchParams.has("overdue") && searchParams.optString("overdue").equals(temp.optString("value"))){
                    defaultSec = i+1;
                }
            }
            ArrayAdapter overdueAdapter = new ArrayAdapter<>(this,R.layout.spinner_item2,overdue);
            overdueSpinner.setAdapter(overdueAdapter);
            overdueSpinner.setSelection(defaultSec);

            //設備
            defaultSec = 0;
            // Equipment names fill libSpinner and are matched on eqipname; the specs of the chosen
            // brand later fill equipSpinner.
            String[] eqip = new String[equipOp.length()+1];
            eqip[0] = "請選擇";
            for(int i = 0; i< equipOp.length(); ++i){
                JSONObject temp = equipOp.getJSONObject(i);
                eqip[i+1] = temp.optString("eqipname");
                if(searchParams.has("eqipname") && searchParams.optString("eqipname").equals(temp.optString("eqipname"))){
                    defaultSec = i+1;
                }
            }
            ArrayAdapter eqipAdapter = new ArrayAdapter<>(this,R.layout.spinner_item2,eqip);
            libSpinner.setAdapter(eqipAdapter);
            libSpinner.setSelection(defaultSec);
            // Choosing equipment rebuilds the brand spinner and attaches a new brand listener,
            // which in turn rebuilds the spec spinner.
            libSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The placeholder equipment clears both dependent spinners to their
                        // placeholder only.
                        if(i == 0){
                            String[] brandS = {"請選擇"};
                            ArrayAdapter brandAdapter = new ArrayAdapter<>(PrtyfixMain.this,R.layout.spinner_item2,brandS);
                            brandSpinner.setAdapter(brandAdapter);
                            String[] specS = {"請選擇"};
                            ArrayAdapter specAdapter = new ArrayAdapter<>(PrtyfixMain.this,R.layout.spinner_item2,specS);
                            equipSpinner.setAdapter(specAdapter);
                            return;
                        }
                        // brandList is replaced by the chosen equipment's brand_list, then the
                        // brand matching searchParams is preselected.
                        JSONObject temp = equipOp.getJSONObject(i-1);
                        brandList = temp.has("brand_list")?temp.getJSONArray("brand_list"):new JSONArray();
                        String[] brand = new String[brandList.length()+1];
                        brand[0] = "請選擇";
                        int j2 = 0;
                        for (int j = 0; j < brandList.length(); ++j) {
                            JSONObject tmp = brandList.getJSONObject(j);
                            brand[j + 1] = tmp.optString("brand");
                            if (searchParams.has("brand") && searchParams.optString("brand").equals(tmp.optString("brand"))) {
                                j2 = j + 1;
                            }
                        }
                        ArrayAdapter brandAdapter = new ArrayAdapter<>(PrtyfixMain.this,R.layout.spinner_item2,brand);
                        brandSpinner.setAdapter(brandAdapter);
                        brandSpinner.setSelection(j2);
                        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    if(i == 0){
                                        String[] specS = {"請選擇"};
                                        ArrayAdapter specAdapter = new ArrayAdapter<>(PrtyfixMain.this,R.layout.spinner_item2,specS);
                                        equipSpinner.setAdapter(specAdapter);
                                        return;
                                    }
                                    // The chosen brand, position minus one, supplies spec_list,
                                    // which replaces specList and fills equipSpinner.
                                    JSONObject temp2 = brandList.getJSONObject(i-1);
                                    specList = temp2.has("spec_list")?temp2.getJSONArray("spec_list"):new JSONArray();
                                    String[] spec = new String[specList.length()+1];
                                    spec[0] = "請選擇";
                                    int j3 = 0;
                                    for (int k = 0; k < specList.length(); ++k) {
                                        JSONObject tmp = specList.getJSONObject(k);
                                        spec[k + 1] = tmp.optString("eqipspec");
                                        if (searchParams.has("eqipspec") && searchParams.optString("eqipspec").equals(tmp.optString("eqipspec"))) {
                                            j3 = k + 1;
                                        }
                                    }
                                    ArrayAdapter specAdapter = new ArrayAdapter<>(PrtyfixMain.this,R.layout.spinner_item2,spec);
                                    equipSpinner.setAdapter(specAdapter);
                                    equipSpinner.setSelection(j3);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new object is built, so any filter left at its placeholder disappears; a
                    // city on its own adds nothing, because city_id is taken only from the chosen
                    // school's record.
                    searchParams = new JSONObject();
                    try {
                        // Every spinner follows the same rule: a position above 0 maps to list
                        // entry position minus one.
                        if(schSpinner.getSelectedItemPosition()>0){
                            JSONObject schObj = schoolList.getJSONObject(schSpinner.getSelectedItemPosition()-1);
                            searchParams.put("schno",schObj.optString("schno"));
                            searchParams.put("city_id",schObj.optString("city_id"));
                        }
                        if(contractSpinner.getSelectedItemPosition()>0){
                            JSONObject obj = contractOp.getJSONObject(contractSpinner.getSelectedItemPosition()-1);
                            searchParams.put("cnt_no",obj.optString("cnt_no"));
                        }
                        if(compSpinner.getSelectedItemPosition()>0){
                            JSONObject obj = compOp.getJSONObject(compSpinner.getSelectedItemPosition()-1);
                            searchParams.put("cno",obj.optString("cno"));
                        }
                        if(statusSpinner.getSelectedItemPosition()>0){
                            JSONObject obj = statusOp.getJSONObject(statusSpinner.getSelectedItemPosition()-1);
                            searchParams.put("status",obj.optString("value"));
                        }
                        if(overdueSpinner.getSelectedItemPosition()>0){
                            JSONObject obj = overdueOp.getJSONObject(overdueSpinner.getSelectedItemPosition()-1);
                            searchParams.put("overdue",obj.optString("value"));
                        }
                        if(libSpinner.getSelectedItemPosition()>0){
                            JSONObject obj = equipOp.getJSONObject(libSpinner.getSelectedItemPosition()-1);
                            searchParams.put("eqipname",obj.optString("eqipname"));
                        }
                        // brandList and specList here are the lists the cascade last loaded,
                        // matching the spinners' current adapters.
                        if(brandSpinner.getSelectedItemPosition()>0){
                            JSONObject obj = brandList.getJSONObject(brandSpinner.getSelectedItemPosition()-1);
                            searchParams.put("brand",obj.optString("brand"));
                        }
                        if(equipSpinner.getSelectedItemPosition()>0){
                            JSONObject obj = specList.getJSONObject(equipSpinner.getSelectedItemPosition()-1);
                            searchParams.put("eqipspec",obj.optString("eqipspec"));
                        }

                        // personal and keyword are always written, "0" and empty when unused, so
                        // searchParams is never empty after confirming.
                        searchParams.put("personal",selfSwitch.isChecked()?"1":"0");
                        searchParams.put("keyword",nameEdit.getText().toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Only the visible case or statistics panel reloads; the other picks up the
                    // new filter the next time it is shown.
                    if(currentTab == 1)
                        loadFixaplyList();
                    else if(currentTab == 2){
                        loadStatistic();
                    }


                    // With every spinner at its placeholder, an empty keyword and the switch off,
                    // both search buttons return to grey; any active filter turns both orange.
                    if(nameEdit.getText().length()<=0&&citySpinner.getSelectedItemPosition()<=0&&schSpinner.getSelectedItemPosition()<=0&&
                            libSpinner.getSelectedItemPosition()<=0&&brandSpinner.getSelectedItemPosition()<=0&&contractSpinner.getSelectedItemPosition()<=0&&
                            compSpinner.getSelectedItemPosition()<=0&&statusSpinner.getSelectedItemPosition()<=0&&overdueSpinner.getSelectedItemPosition()<=0&&
                            equipSpinner.getSelectedItemPosition()<=0&&!selfSwitch.isChecked()){
                        searchText.setTextColor(Color.parseColor("#9a9a9a"));
                        layout3searchText.setTextColor(Color.parseColor("#9a9a9a"));
                        styleBuilder.reset()
                                .backgroundColors("#FFFFFF", "#E0E0E0")
                                .cornerRadius(2f)
                                .stroke(1f, "#E0E0E0")
                                .pressedStroke(1f, "#9E9E9E")
                                .cornerRadii(5f,5f,2f,10f)
                                .applyTo(new View[]{searchBtn,layout3searchBtn});
                    }else{
                        searchText.setTextColor(Color.parseColor("#f7931e"));
                        layout3searchText.setTextColor(Color.parseColor("#f7931e"));
                        styleBuilder.reset()
                                .backgroundColors("#FFFFFF", "#E0E0E0")
                                .cornerRadius(2f)
                                .stroke(1f, "#f7931e")
                                .cornerRadii(5f,5f,5f,5f)
                                .applyTo(new View[]{searchBtn,layout3searchBtn});
                    }

                    dialog.dismiss();
                }
            });

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the controls only; searchParams keeps the old filter until confirm is
                    // pressed, so cancel after clearing leaves it in force.
                    nameEdit.setText("");
                    citySpinner.setSelection(0);
                    schSpinner.setSelection(0);
                    libSpinner.setSelection(0);
                    brandSpinner.setSelection(0);
                    contractSpinner.setSelection(0);
                    compSpinner.setSelection(0);
                    statusSpinner.setSelection(0);
                    overdueSpinner.setSelection(0);
                    equipSpinner.setSelection(0);
                    selfSwitch.setChecked(false);
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog without touching searchParams.
                    dialog.dismiss();
                }
            });

        }catch (JSONException e){
            // A malformed option array stops the remaining setup, yet the dialog is still shown
            // below.
            e.printStackTrace();
        }
        dialog.show();
    }

    /**
     * Flattens groups into one list: each group becomes a header row followed by its list entries,
     * so a group with two entries yields three rows.
     */
    private void handleStatistic(JSONArray ja) throws JSONException {
        this.statisticList = new ArrayList();
        for(int i = 0;i<ja.length();++i){
            JSONObject jo = ja.getJSONObject(i);
            String type = jo.optString("type");
            // Marks the reply object in place; the adapter tells headers from items by this flag.
            jo.put("isHeader",true);
            this.statisticList.add(jo);
            JSONArray jo2 = jo.has("list")?jo.getJSONArray("list"):new JSONArray();
            for(int j = 0;j<jo2.length();++j){
                JSONObject jo3 = jo2.getJSONObject(j);
                jo3.put("isHeader",false);
                // Each child receives its group's type and unit because the adapter formats items
                // from these two values.
                jo3.put("type",type);
                jo3.put("unit",jo.optString("unit"));
                this.statisticList.add(jo3);
            }
        }

        // A new adapter per reply reads statisticList through the enclosing activity, so no notify
        // call is needed.
        StatisticAdapter adapter = new StatisticAdapter(this);
        this.layout3Recycler.setLayoutManager(new LinearLayoutManager(this));
        this.layout3Recycler.setAdapter(adapter);
    }

    /**
     * An empty reply keeps the options already held.
     */
    private void handleSearchOptions(JSONArray ja) throws JSONException {
        if(ja.length()<1)
            return;
        this.searchOptions = ja.getJSONObject(0);
    }

    private void handleCountResult(JSONArray fixaply,JSONObject count) throws JSONException {
        // Only when both the case rows and the result object are empty does the user see a toast
        // and nothing is redrawn.
        if(fixaply.length()<1&&count.length()<1) {
            Toast.makeText(this, "無回傳值", Toast.LENGTH_LONG).show();
            return;
        }
        // A reply without countarray gives an empty tab strip; the array is kept for
        // onTabSelected.
        JSONArray countResult = count.has("countarray")?count.getJSONArray("countarray"):new JSONArray();
        this.countArray = countResult;
        showTabs(countResult);
        showFixaplyList(fixaply);
    }

    /**
     * Copies the rows into a fresh list and attaches a new adapter that reads it.
     */
    private void showFixaplyList(JSONArray ja) throws JSONException {
        this.fixaplyList = new ArrayList();
        for(int i=0;i<ja.length();++i){
            JSONObject jo = ja.getJSONObject(i);
            this.fixaplyList.add(jo);
        }

        FixaplyListAdapter adapter = new FixaplyListAdapter(this);
        this.layout2Recycler.setLayoutManager(new LinearLayoutManager(this));
        this.layout2Recycler.setAdapter(adapter);
    }

    /**
     * Renders fixaplyList rows; colors holds the overdue bar, the default bar, the completed bar
     * and the appeal bar at indexes 0 to 3.
     */
    public class FixaplyListAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        public FixaplyListAdapter(Context context) { inflater = LayoutInflater.from(context); }
        private String[] colors = {"#dd5353","#0088b1","#0ac4a0","#b2007b"};

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_prtyfix_mine_list_item, parent, false);
            return new FixaplyItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            // Rows come straight from the enclosing field, so the list must not be swapped without
            // a new adapter.
            JSONObject data = (JSONObject)fixaplyList.get(position);
            FixaplyItemHolder itemHolder = (FixaplyItemHolder) holder;
            try {
                String schname = data.has("schname")?data.getString("schname"):"";
                String staff_name = data.has("staff_name")?data.getString("staff_name"):"";
                String status = data.has("status")?data.getString("status"):"";
                String statusName = "";
                // Bar and tag are reset on every bind because recycled holders keep the previous
                // row's look.
                itemHolder.colorBar.setBackgroundColor(Color.parseColor(colors[1]));
                itemHolder.statusTag.setVisibility(View.GONE);
                // Status "00" is unaccepted, "10", "20" and "30" are in progress with "20" and
                // "30" adding a tag, and "80" and "90" are completed with a green bar, "90" also
                // tagged; any other code leaves the status text empty.
                switch (status){
                    case "00":
                        statusName = "未受理";
                        break;
                    case "10":
                        statusName = "處理中";
                        break;
                    case "20":
                        statusName = "處理中";
                        itemHolder.statusTag.setText("送回原廠");
                        styleBuilder.reset()
                                .backgroundColor(colors[1])
                                .cornerRadius(4f)
                                .cornerRadii(0f,0f,4f,4f)
                                .applyTo(itemHolder.statusTag);
                        itemHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    case "30":
                        statusName = "處理中";
                        itemHolder.statusTag.setText("待料中");
                        styleBuilder.reset()
                                .backgroundColor(colors[1])
                                .cornerRadius(4f)
                                .cornerRadii(0f,0f,4f,4f)
                                .applyTo(itemHolder.statusTag);
                        itemHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    case "80":
                        statusName = "已完修";
                        itemHolder.colorBar.setBackgroundColor(Color.parseColor(colors[2]));
                        break;
                    case "90":
                        statusName = "已完修";
                        itemHolder.colorBar.setBackgroundColor(Color.parseColor(colors[2]));
                        itemHolder.statusTag.setText("非本案維修範圍");
                        styleBuilder.reset()
                                .backgroundColor(colors[2])
                                .cornerRadius(4f)
                                .cornerRadii(0f,0f,4f,4f)
                                .applyTo(itemHolder.statusTag);
                        itemHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                }

                String time = data.has("case_time")?data.getString("case_time"):"";
                // The time line joins the row's name with case_time in display style "82".
                time = String.format("%s %s",data.optString("name"), DateTools.formatByStyle(time,true,"82"));
                String place = data.has("place")?data.getString("place"):"";
                int overtot = data.has("overtot")?data.getInt("overtot"):0;
                String memo = data.has("memo")?data.getString("memo"):"";
                String appeal = data.optString("appeal");

                String eqipname = data.has("eqipname")?data.getString("eqipname"):"";
                String eqipspec = data.has("eqipspec")?data.getString("eqipspec"):"";
                int counts = data.has("counts")?data.getInt("counts"):0;
                // Equipment line reads name, spec in brackets, then count: "A", "B" and 2 give
                // "A【B】數量：2".
                String equi = String.format("%s【%s】數量：%d",eqipname,eqipspec,counts);

                String casenoText = String.format("案號:%s",data.optString("caseno"));

                itemHolder.schnameText.setText(schname);
                itemHolder.statusText.setText(statusName);
                itemHolder.equiText.setText(equi);
                itemHolder.timeText.setText(time);
                itemHolder.addrText.setText(place);
                itemHolder.casenoText.setText(casenoText);

                styleBuilder.reset()
                        .backgroundColor(colors[0])
                        .cornerRadius(4f)
                        .cornerRadii(0f,0f,4f,4f)
                        .applyTo(itemHolder.overdueText);

                styleBuilder.reset()
                        .backgroundColor(colors[3])
                        .cornerRadius(4f)
                        .cornerRadii(0f,0f,4f,4f)
                        .applyTo(itemHolder.appealText);

                // A positive overtot shows the overdue badge, but only a case in status "10" also
                // gets the red bar.
                if(overtot>0){
                    itemHolder.overdueText.setVisibility(View.VISIBLE);
                    if(status.equals("10"))
                        itemHolder.colorBar.setBackgroundColor(Color.parseColor(colors[0]));
                }
                else
                    itemHolder.overdueText.setVisibility(View.GONE);

                itemHolder.memoText.setText(memo);

                // Applied last, so an appeal's bar colour wins over every earlier choice: status
                // "80" with overtot 1 and appeal "1" ends with colors[3].
                if(appeal.equals("1")){
                    itemHolder.appealText.setVisibility(View.VISIBLE);
                    itemHolder.colorBar.setBackgroundColor(Color.parseColor(colors[3]));
                }else{
                    itemHolder.appealText.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Size is read from the enclosing list at call time.
            return fixaplyList.size();
        }

        class FixaplyItemHolder extends RecyclerView.ViewHolder {
            LinearLayout layout,colorBar;
            TextView timeText,overdueText,schnameText,equiText,addrText,statusText,memoText,appealText,casenoText,statusTag;
            FixaplyItemHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                colorBar = itemView.findViewById(R.id.colorBar);
                timeText = itemView.findViewById(R.id.timeText);
                overdueText = itemView.findViewById(R.id.overdueText);
                schnameText = itemView.findViewById(R.id.schnameText);
                equiText = itemView.findViewById(R.id.equiText);
                addrText = itemView.findViewById(R.id.addrText);
                statusText = itemView.findViewById(R.id.statusText);
                memoText = itemView.findViewById(R.id.memoText);
                appealText = itemView.findViewById(R.id.appealText);
                casenoText = itemView.findViewById(R.id.casenoText);
                statusTag = itemView.findViewById(R.id.statusTag);

                // The row is looked up by its adapter position when clicked; the detail screen
                // gets the case id and uuid plus the selected company's uuid and staff uuid, and
                // companyInfo is set because cases load only after a company is chosen.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject data = (JSONObject) fixaplyList.get(getAdapterPosition());
                        Intent intent = new Intent(PrtyfixMain.this, FixaplyDetailActivity.class);
                        try {
                            intent.putExtra("id", data.getInt("id"));
                            intent.putExtra("fixaply_uuid", data.getString("uuid"));
                            intent.putExtra("company_uuid", companyInfo.getCompanyUuid());
                            intent.putExtra("company_staff_uuid", companyInfo.getUserUuid());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        startActivityForResult(intent, 1);
                    }
                });

            }
        }

    }
    
    /**
     * Clears the rows first; an empty reply returns before building anything or replacing the
     * adapter.
     */
    private void handleMessages(JSONArray ja) throws JSONException {
        this.messageList = new ArrayList<>();
        if(ja.length()<1)
            return;
        JSONObject jo = ja.getJSONObject(0);
        JSONArray schedule = jo.has("schedule")?jo.getJSONArray("schedule"):new JSONArray();
        JSONArray message = jo.has("message")?jo.getJSONArray("message"):new JSONArray();
        // The list always starts with a message header and has a schedule header between messages
        // and schedule items, both present even when their sections are empty.
        JSONObject title = new JSONObject();
        title.put("isHeader",true);
        title.put("title","訊息通知");
        title.put("type","msg");
        this.messageList.add(title);

        for(int i = 0;i<message.length();++i){
            JSONObject tempObj = message.getJSONObject(i);
            tempObj.put("isHeader", false);
            tempObj.put("type", "msg");
            this.messageList.add(tempObj);
        }
        JSONObject title2 = new JSONObject();
        title2.put("isHeader",true);
        title2.put("title","今日行程");
        title2.put("type","sche");
        this.messageList.add(title2);
        for(int i = 0;i<schedule.length();++i){
            JSONObject tempObj = schedule.getJSONObject(i);
            tempObj.put("isHeader", false);
            tempObj.put("type", "sche");
            this.messageList.add(tempObj);
        }
        MessageListAdapter adapter = new MessageListAdapter(this);
        this.groupRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.groupRecycler.setAdapter(adapter);
    }

    /**
     * Two view types chosen by each row's isHeader flag; header rows reuse the group layout shared
     * with the message list.
     */
    public class StatisticAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ITEM = 0;

        public StatisticAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == this.TYPE_HEADER) {
                view = inflater.inflate(R.layout.activity_main_prtyfix_group_item, parent, false);
                return new StatisticHeaderHolder(view);
            }
            view = inflater.inflate(R.layout.activity_prtyfix_statistic_child_item, parent, false);
            return new StatisticItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            JSONObject data = (JSONObject)statisticList.get(position);
            // Item rows need type, unit and the names copied into them by handleStatistic.
            if(viewType != TYPE_HEADER){
                StatisticItemHolder itemHolder = (StatisticItemHolder) holder;
                try {
                    String type = data.has("type") ? data.getString("type") : "";
                    String name = data.optString("cnt_name");
                    String schname = data.optString("schname");
                    String unit = data.optString("unit");
                    AppLog.debug("PrtyfixMain","unit = "+unit);
                    // The unit text is a template whose "@" is replaced by the count for that
                    // type; a unit of "@ cases" with fix_count 3 shows "3 cases".
                    switch (type){
                        case "overdue_contract":
                            // 逾期案件
                            unit = unit.replace("@", String.valueOf(data.optInt("overtime_total")));
                            itemHolder.rightText.setText(name);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#dd5353"));
                            break;
                        case "appeal_contract":
                            unit = unit.replace("@", String.valueOf(data.optInt("appeal_count")));
                            itemHolder.rightText.setText(name);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#b2007b"));
                            break;
                        case "fixaply_school":
                            // 各學校受維修案件
                            unit = unit.replace("@", String.valueOf(data.optInt("fix_count")));
                            itemHolder.rightText.setText(schname);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#ff9d00"));
                            break;
                        case "fixaply_contract":
                            unit = unit.replace("@", String.valueOf(data.optInt("fix_count")));
                            itemHolder.rightText.setText(name);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#30a7f2"));
                            break;
                    }

                    // A type not listed above shows the unit text as received.
                    itemHolder.leftText.setText(unit);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                StatisticHeaderHolder headerHolder = (StatisticHeaderHolder) holder;
                try {
                    String type = data.has("title") ? data.getString("title") : "";
                    headerHolder.titleText.setText(type);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return statisticList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A row without isHeader throws inside getBoolean; the exception is printed and the
            // row is treated as an item.
            try {
                JSONObject data = (JSONObject) statisticList.get(position);
                if (data.getBoolean("isHeader"))
                    return TYPE_HEADER;
            }catch (JSONException e){
                e.printStackTrace();
            }
            return TYPE_ITEM;
        }

        class StatisticItemHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            TextView leftText,rightText,nameText;
            LinearLayout timeLayout;

            StatisticItemHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                leftText = itemView.findViewById(R.id.leftText);
                rightText = itemView.findViewById(R.id.rightText);
                nameText = itemView.findViewById(R.id.nameText);
                timeLayout = itemView.findViewById(R.id.timeLayout);

                // School-type rows pass schno and schname as key and title, all others cnt_no and
                // cnt_name, together with the stat date range.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject data = (JSONObject) statisticList.get(getAdapterPosition());
                        Intent intent = new Intent(PrtyfixMain.this, FixaplyStatisticListActivity.class);
                        intent.putExtra("type",data.optString("type"));
                        if(data.optString("type").contains("school")) {
                            intent.putExtra("key",data.optString("schno"));
                            intent.putExtra("title",data.optString("schname"));
                        }
                        else {
                            intent.putExtra("key",data.optString("cnt_no"));
                            intent.putExtra("title",data.optString("cnt_name"));
                        }
                        intent.putExtra("sdate",statStartDate);
                        intent.putExtra("edate",statEndDate);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }

        class StatisticHeaderHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleText;
            StatisticHeaderHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iconView);
                titleText = itemView.findViewById(R.id.titleText);
            }
        }

    }

    /**
     * Same two-type scheme as StatisticAdapter, over messageList, whose headers are built locally
     * by handleMessages.
     */
    public class MessageListAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ITEM = 0;

        public MessageListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == this.TYPE_HEADER) {
                view = inflater.inflate(R.layout.activity_main_prtyfix_group_item, parent, false);
                return new MessageHeaderHolder(view);
            }
            view = inflater.inflate(R.layout.activity_main_prtyfix_child_item, parent, false);
            return new MessageItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            JSONObject data = (JSONObject)messageList.get(position);
            if(viewType != TYPE_HEADER){
                MessageItemHolder itemHolder = (MessageItemHolder) holder;
                try {
                    String type = data.has("type")?data.getString("type"):"";
                    switch (type){
                        case "msg":
                            // 訊息通知
                            String sch = data.optString("sms_schsnd");
                            String date = DateTools.formatByStyle(sch, false, "3");
                            String time = DateTools.formatByStyle(sch, false, "4");
                            String cont = data.optString("sms_cont");
                            itemHolder.dateText.setText(date);
                            itemHolder.timeText.setText(time);
                            itemHolder.schnameText.setText(cont);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#707070"));
                            // Date visibility is set for both types because recycled holders keep
                            // the previous row's state.
                            itemHolder.dateText.setVisibility(View.VISIBLE);
                            break;
                        case "sche":
                            // 今日行程
                            String schName = data.optString("schname");
                            String place = data.has("place")?data.getString("place"):"";
                            String eqipname = data.has("eqipname")?data.getString("eqipname"):"";
                            String eqipspec = data.has("eqipspec")?data.getString("eqipspec"):"";
                            int counts = data.has("counts")?data.getInt("counts"):0;
                            String equi = String.format("%s%s 數量：%d",eqipname,eqipspec,counts);
                            // Contact line joins name, phone and extension; name N, tel T and
                            // tel_ext 12 give "N T #12".
                            String name = String.format("%s %s #%s",data.optString("name"),data.optString("tel"),data.optString("tel_ext"));
                            itemHolder.schnameText.setText(schName);
                            itemHolder.addrText.setText(place);
                            itemHolder.equiText.setText(equi);
                            itemHolder.nameText.setText(name);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#0ac4a0"));
                            itemHolder.dateText.setVisibility(View.GONE);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                MessageHeaderHolder headerHolder = (MessageHeaderHolder) holder;
                try {
                    String type = data.has("title") ? data.getString("title") : "";
                    headerHolder.titleText.setText(type);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject data = (JSONObject) messageList.get(position);
                if (data.getBoolean("isHeader"))
                    return TYPE_HEADER;
            }catch (JSONException e){
                e.printStackTrace();
            }
            return TYPE_ITEM;
        }

        class MessageItemHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            TextView dateText,timeText,statusText,schnameText,equiText,addrText,nameText;
            LinearLayout timeLayout;

            MessageItemHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                timeText = itemView.findViewById(R.id.timeText);
                statusText = itemView.findViewById(R.id.statusText);
                schnameText = itemView.findViewById(R.id.schnameText);
                equiText = itemView.findViewById(R.id.equiText);
                addrText = itemView.findViewById(R.id.addrText);
                nameText = itemView.findViewById(R.id.nameText);
                timeLayout = itemView.findViewById(R.id.timeLayout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

            }
        }

        class MessageHeaderHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleText;
            MessageHeaderHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iconView);
                titleText = itemView.findViewById(R.id.titleText);
            }
        }

    }
}
