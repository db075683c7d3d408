/*
 * Runs the main menu for the leave system. It shows the signed-in teacher's photo, position and
 * name, sets up a tile for each leave function, and fills pending-approval badges from server
 * replies. Requests go out once from initData and again on every onResume. Each reply comes back
 * through onSuccess2 or onFailure, which branch on the API key string passed when the request was
 * made. Counted replies pass through onApiDone; once eight are counted, the loading dialog closes
 * and the optional action extra can click one tile from code. Some replies fill static maps and
 * fields that any class in the package can read.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import base.BaseActivity;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import user.UserInfo;

/**
 * 差勤系統（新版）主功能選單 Activity。
 *
 * <p>頁面顯示教師基本資訊與差勤各功能入口，並透過多個 API 載入差勤相關資料，
 * 依各項待簽核件數顯示徽章。待資料載入完成後，可依 {@code action} 參數直接跳轉至特定功能頁面。</p>
 */
public class NewLeaveAgentActivity extends BaseActivity implements ApiCallback {

    /** 代課方式預設代碼對應文字。 */
    private final String[] typeLabels = {"公費代課", "自費代課", "不排代課"};

    /** 特殊類型（no_value）對應說明文字。 */
    static java.util.HashMap spectypeMap = new java.util.HashMap();
    /** 請假類別資料（no 對應 JSONObject）。 */
    static java.util.HashMap leaveTypeMap = new java.util.HashMap();
    /** 簽核設定中的 apply_revoke_leave 值。 */
    static String applyRevokeSetting = "";

    /** 日誌類別名稱。 */
    private final String className = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * The signed-in user from AccountManager, read for the header text, the photo path and the
     * posid and teaid request fields. initData sets it, so every request that reads it must run
     * after onCreate.
     */
    private UserInfo userInfo;
    /** 已完成的 API 請求數，用於判斷所有資料是否載入完成。 */
    private int requestCount = 0;
    /** Whether a getDashboard response has already been counted. */
    private boolean dashboardCounted = false;
    /**
     * The shared AppGlobals instance. It supplies the server base URL and access token for every
     * request, and the prefix for the photo URL.
     */
    private AppGlobals session;
    /**
     * Never null: it starts empty, and getDashboard stores an empty object when
     * reqleave_statistics_date is absent, so the statistics screen always gets valid JSON text.
     */
    private JSONObject dashboardStats = new JSONObject();
    /**
     * Rebuilt on each getReqStatue reply and holds only its lib and lib2_annual_stats values, as
     * strings. Its text form goes to the statistics screen as the reqStatue extra.
     */
    private JSONObject reqStatueJson = new JSONObject();
    /** 載入中 dialog。 */
    private ProgressDialog loadingDialog;

    /**
     * Role string read from preferences. Only "3" or "4" shows the abroad tile; null or any other
     * value hides it.
     */
    private String attendanceRole;

    // UI 元件
    private RoundedImageView avatarImage;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    /**
     * Badges for the three unsigned counts from getApproveCount and for the getDashboard total.
     * Each badge is hidden when its count is 0 and shows the number otherwise.
     */
    private AlleTextView leaveBadge;
    private AlleTextView overtimeBadge;
    private AlleTextView dashboardBadge;
    private AlleTextView ondutyBadge;
    private AlleTextView overtime2Badge;

    /**
     * Tiles whose listeners open each function screen. onApiDone can also click six of them from
     * code, chosen by the action extra.
     */
    private LinearLayout applyLayout;
    private RelativeLayout leaveSignLayout;
    private RelativeLayout myListLayout;
    private RelativeLayout statisticsLayout;
    private RelativeLayout approveLayout;
    private RelativeLayout compApproveLayout;
    private RelativeLayout todayLayout;
    private RelativeLayout dutyApproveLayout;
    private RelativeLayout compApprove2Layout;
    private RelativeLayout goabroadLayout;

    /** 代課方式 code 與說明文字對應表。 */
    private final JSONObject supplyLabels = new JSONObject();
    /** 代課方式說明文字與 code 反向對應表。 */
    private final JSONObject supplyValues = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_new_leave_agent);
        // initData runs once per instance, here. onCreate finishes before onResume, so userInfo
        // and the views are ready when onResume's requests read them.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent again on every resume, so coming back from a function screen refreshes the badge
        // counts. Its reply updates the badges only and never touches the ready count.
        fetchApproveCount();
        // Each response calls onApiDone. The first one supplies one of the 8 counts, and later
        // ones are not counted again.
        fetchDashboard();
    }

    /** 初始化資料：建立元件、設定事件、載入教師與差勤資料。 */
    private void initData() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        // 取得差勤系統角色，決定是否顯示特定功能按鈕
        attendanceRole = PrefsHelper.getInstance(this).getString("app-staff-attendance");

        // The dialog stays up until the eighth counted reply, a failed request, or the confirm
        // button of the external-IP dialog dismisses it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.loading));
        loadingDialog.show();

        // bindViews must come first, because setBadges, setClickListeners and the header code
        // below all use the view fields it fills.
        bindViews();
        setBadges();
        initNavigationBar();
        setClickListeners();

        try {
            // 顯示教師資訊
            positionText.setText(userInfo.getPosName() == null ? "" : userInfo.getPosName());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String picPath = userInfo.getPhotoPath();

            // An empty photo path skips the load and leaves the avatar view as the layout set it.
            // Any other path is appended to the server base URL, and Glide shows
            // icon_account_default if that load fails.
            if (!"".equals(picPath)) {
                String picUrl = session.getTargetUrlBase() + picPath;
                AppLog.debug(className, "picurl = " + picUrl);
                Glide.with(NewLeaveAgentActivity.this).load(picUrl)
                        .error(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_account_default).into(avatarImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 送出初始資料請求，全部完成後由 onApiDone 處理自動跳轉
        checkInternalIp();
        fetchLeaveTypes();
        fetchTeaStatus();
        fetchSetting();
        fetchReqSupply();
    }

    /** 判斷所有必要資料是否已載入完成（請求計數達到 8 次）。 */
    private boolean isDataReady() {
        // The 8 counted responses are checkinternalip, getLeaveType, getTeaStatus, getSetting and
        // getReqSupply from initData, getDashboard from onResume, and getSpectype and
        // getReqStatue, which getTeaStatus starts. getApproveCount never counts, and getDashboard
        // counts only once.
        return requestCount >= 8;
    }

    /** 為各徽章 TextView 套用樣式（參數 1 與顏色 #ff0000）。 */
    private void setBadges() {
        // One call styles all five badges as red ovals, so a new badge has to be added to this
        // array to get the same look.
        ViewStyler.with(this)
                .shape(ViewStyler.OVAL)
                .backgroundColor("#ff0000")
                .applyTo(new View[]{leaveBadge, overtimeBadge, dashboardBadge, ondutyBadge, overtime2Badge});
    }
    
    private void onBackClicked(View view) {
        // Bound to the navigation bar's left button, so that button just finishes this screen.
        closeActivity();
    }

    /** 繫結所有 UI 元件 ID。 */
    private void bindViews() {
        // 頭像與個人資訊
        avatarImage = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.accountImg);
        positionText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.positionText);
        nameText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.nameText);
        sexText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sexText);

        // 功能按鈕與徽章
        applyLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.applicationLinear);
        leaveSignLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_1);
        myListLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_2);
        statisticsLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_3);
        approveLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_4);
        // Each countText view pairs with the missionLayout tile of the same number, and these
        // lookups are what tie a count to its tile.
        leaveBadge = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.countText_4);
        compApproveLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_5);
        overtimeBadge = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.countText_5);
        todayLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_6);
        dashboardBadge = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.countText_6);
        dutyApproveLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_7);
        ondutyBadge = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.countText_7);
        compApprove2Layout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.missionLayout_8);
        overtime2Badge = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.countText_8);
        goabroadLayout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.goabroadLayout);
    }

    /** 設定各功能區塊的點擊事件監聽器。 */
    private void setClickListeners() {

        // 申請
        applyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every tile listener starts with this check, so a tap before eight replies are
                // counted is dropped with no feedback.
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentApply2.class);
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 簽核紀錄
        leaveSignLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentSignLog.class);
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 我的清單
        myListLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentMyList.class);
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 個人統計
        statisticsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentStatistics.class);
                // Both extras are JSON text read at click time, so the statistics screen gets
                // whatever the latest replies stored.
                intent.putExtra("dashBoard", getDashboardStats(NewLeaveAgentActivity.this).toString());
                intent.putExtra("reqStatue", getReqStatueJson(NewLeaveAgentActivity.this).toString());
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 請假審核
        approveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentApprove.class);
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 今日差勤
        todayLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentToday.class);
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 加班審核（comp）
        compApproveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentCompApprove.class);
                // The three approval tiles open the same screen and differ only by this type
                // extra: comp, comp2 or duty.
                intent.putExtra("type", "comp");
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 加班審核（comp2）
        compApprove2Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentCompApprove.class);
                intent.putExtra("type", "comp2");
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 值勤審核（duty）
        dutyApproveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canNavigate(NewLeaveAgentActivity.this)) return;
                Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentCompApprove.class);
                intent.putExtra("type", "duty");
                NewLeaveAgentActivity.this.startActivity(intent);
            }
        });

        // 出國：僅角色 3 或 4 顯示，其餘角色隱藏
        if ("4".equals(attendanceRole) || "3".equals(attendanceRole)) {
            // The listener is set only on this branch, so when the tile is hidden this class gives
            // it no click handler at all.
            goabroadLayout.setVisibility(View.VISIBLE);

            goabroadLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!canNavigate(NewLeaveAgentActivity.this)) return;
                    Intent intent = new Intent(NewLeaveAgentActivity.this, NewLeaveAgentGoabroad.class);
                    NewLeaveAgentActivity.this.startActivity(intent);
                }
            });
        } else {
            goabroadLayout.setVisibility(View.GONE);
        }
    }

    // 取得儀表板統計資料（供點擊事件使用）
    static org.json.JSONObject getDashboardStats(NewLeaveAgentActivity a) {
        // Returns the current object. getDashboard replaces this object on each reply instead of
        // editing it, so a caller that keeps the reference does not see later replies.
        return a.dashboardStats;
    }

    // 取得請假狀態資料（供點擊事件使用）
    static org.json.JSONObject getReqStatueJson(NewLeaveAgentActivity a) {
        return a.reqStatueJson;
    }

    // 若所有資料已準備好，則可進行頁面跳轉
    static boolean canNavigate(NewLeaveAgentActivity a) {
        // Anonymous listeners call this static helper, which applies the same requestCount >= 8
        // test as isDataReady.
        return a.isDataReady();
    }

    /** 初始化 NavigationBar，設定返回按鈕點擊事件與標題文字。 */
    private void initNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        // 設定左側返回按鈕（綁定 onBackClicked 點擊事件）
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClicked
        ));

        // 設定導覽列標題文字
        navigationBar.setTitle(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.leave_agent_title));

        // 透過 FragmentManager 將 NavigationBar 安插至 modeltopLayout 容器
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adding when the container is empty and replacing otherwise keeps one bar in
        // modeltopLayout. commitAllowingStateLoss lets the commit run even after the activity's
        // state has been saved; that change is then not part of the saved state.
        if (fm.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout) == null) {
            // 容器內尚無 Fragment 時使用 c()
            ft.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            // 已有 Fragment 時使用 r()
            ft.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 計數已完成的請求數量，所有資料準備好後參考 action 參數決定跳轉行為
     */
    private void onApiDone(String apiName) {
        // getDashboard is sent on every resume. The flag lets only its first counted reply add to
        // the total, so repeated resumes cannot bring the count to 8 early or make it reach 8 a
        // second time.
        if ("getDashboard".equals(apiName)) {
            if (dashboardCounted) return;
            dashboardCounted = true;
        }
        requestCount++;
        AppLog.debug(className, "apiName = " + apiName);
        // Runs only when the counter is exactly 8. Later getDashboard responses are not counted,
        // so the dismissal and the action-based jump happen once per activity instance.
        if (requestCount == 8) {

            // The dialog closes here instead of after each reply, so it stays up until everything
            // the tiles need has arrived.
            loadingDialog.dismiss();

            Intent intent = getIntent();

            // A missing action extra becomes an empty string, which matches no case. An unknown
            // value also matches none and leaves the user on this menu.
            String action = intent.hasExtra("action") ? intent.getStringExtra("action") : "";

            switch (action) {
                case "apply":
                    // callOnClick runs the tile's own listener. Its canNavigate check passes
                    // because requestCount is already 8, so the same intent and extras are built
                    // as for a tap.
                    applyLayout.callOnClick();
                    break;
                case "approve":
                    approveLayout.callOnClick();
                    break;
                case "today":
                    todayLayout.callOnClick();
                    break;
                case "approve_overtime":
                    compApproveLayout.callOnClick();
                    break;
                case "approve_overtime2":
                    compApprove2Layout.callOnClick();
                    break;
                case "approve_onduty":
                    dutyApproveLayout.callOnClick();
                    break;
            }
        }
    }

    /** 呼叫內網 IP 檢查 API（API key：checkinternalip）。 */
    protected void checkInternalIp() {
        JSONObject request = new JSONObject();
        try {
            // This reply decides whether the screen can be used at all. For school type "1", an
            // external address stops the count at this request.
            request.put("method", "checkinternalip");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            // The first argument comes back as apiName in onSuccess2 or onFailure, and the branch
            // taken there depends on it.
            apiRequest.request("checkinternalip", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/signlog/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫各項未簽核件數 API（API key：getApproveCount）。 */
    protected void fetchApproveCount() {
        JSONObject request = new JSONObject();
        try {
            // parseInt throws NumberFormatException for a non-numeric teacher id. The catch below
            // then prints it and no request is sent, so the badges keep whatever they showed
            // before.
            request.put("posid", userInfo.getPosId());
            request.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            request.put("angular", "1");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getApproveCount", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/approve_count_unsigned/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫儀表板資料 API（API key：getDashboard）。 */
    protected void fetchDashboard() {
        JSONObject request = new JSONObject();
        try {
            request.put("angular", "1");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getDashboard", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/dashboard/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫請假類型 API（API key：getLeaveType）。 */
    protected void fetchLeaveTypes() {
        try {
            JSONObject request = new JSONObject();
            request.put("getreqlimitday", "1");
            request.put("angular", "1");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getLeaveType", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/reqclassify/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫特殊類型 API（API key：getSpectype）。 */
    protected void fetchSpectypes(String leavestatue) {
        JSONObject request = new JSONObject();
        try {
            request.put("method", "spectype");
            // Uses the same reqclassify endpoint as getLeaveType. The two replies are told apart
            // only by the API key given to request.
            request.put("leavestatue", leavestatue);
            request.put("angular", "1");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getSpectype", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/reqclassify/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫請假狀態 API（API key：getReqStatue）。 */
    protected void fetchReqStatue(String leavestatue) {
        try {
            JSONObject request = new JSONObject();
            request.put("method", "attdetbydate");
            // leavestatue comes from the getTeaStatus reply, so this request is only sent after
            // that reply arrives.
            request.put("leavestatue", leavestatue);
            request.put("date", DateTools.currentTimestamp(8));

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getReqStatue", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/reqstatue/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫代課方式選項 API（API key：getReqSupply）。 */
    protected void fetchReqSupply() {
        JSONObject request = new JSONObject();
        try {
            request.put("method", "reqsupply");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getReqSupply", session.getTargetUrlBase(),
                    "/web-leave_agent/service/oauth_data/reqleave_tool/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫教師狀態 API（API key：getTeaStatus）。 */
    protected void fetchTeaStatus() {
        JSONObject request = new JSONObject();
        try {
            request.put("atschool", "1");
            request.put("getAltAndHoldInfo", "1");
            // Same parse as in fetchApproveCount. A non-numeric id skips this request, and with it
            // the two follow-up requests its reply would send.
            request.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            request.put("angular", "1");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getTeaStatus", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/tea_statue/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 呼叫簽核設定 API（API key：getSetting）。 */
    protected void fetchSetting() {
        JSONObject request = new JSONObject();
        try {
            request.put("text_title", "approve_setting");
            request.put("angular", "1");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getSetting", session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/text/select", request, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 關閉此 Activity 並返回上一頁
     */
    public void closeActivity() {
        // The external-IP dialog also calls this to leave the screen.
        finish();
    }

    /** API 請求成功回呼，依 apiName 解析回傳資料並更新 UI 或快取。 */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject obj, JSONArray jsonArray) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jsonArray + " extra = " + obj);

        switch (apiName) {
            case "getApproveCount":
                // Only the first element is read. An empty array makes getJSONObject throw
                // JSONException before any badge changes.
                JSONObject responseJson = jsonArray.getJSONObject(0);

                int defaultCount = 0;
                // getInt makes reqleave required: if it is missing, the JSONException leaves
                // onSuccess2 before any badge changes. The other three use optInt, which gives 0
                // when absent and so hides their badge.
                int leaveCount = responseJson.getInt("reqleave");
                int overtimeCount = responseJson.optInt("reqovertime_group");
                int overtime2Count = responseJson.optInt("reqovertime_group2");
                int ondutyCount = responseJson.optInt("onduty");

                // Any nonzero value, negatives included, is shown as text. For example, reqleave 3
                // and onduty 0 show "3" on the leave badge and hide the duty badge.
                if (leaveCount != defaultCount) {
                    leaveBadge.setVisibility(View.VISIBLE);
                    leaveBadge.setText(String.valueOf(leaveCount));
                } else {
                    leaveBadge.setVisibility(View.GONE);
                }

                if (overtimeCount != defaultCount) {
                    overtimeBadge.setVisibility(View.VISIBLE);
                    overtimeBadge.setText(String.valueOf(overtimeCount));
                } else {
                    overtimeBadge.setVisibility(View.GONE);
                }

                if (ondutyCount != defaultCount) {
                    ondutyBadge.setVisibility(View.VISIBLE);
                    ondutyBadge.setText(String.valueOf(ondutyCount));
                } else {
                    ondutyBadge.setVisibility(View.GONE);
                }

                if (overtime2Count != defaultCount) {
                    overtime2Badge.setVisibility(View.VISIBLE);
                    overtime2Badge.setText(String.valueOf(overtime2Count));
                } else {
                    overtime2Badge.setVisibility(View.GONE);
                }
                break;
            case "getDashboard":
                // optJSONObject gives null when the key is missing or is not an object, and an
                // empty object is stored instead.
                JSONObject stats = obj.optJSONObject("reqleave_statistics_date");
                dashboardStats = stats != null ? stats : new JSONObject();

                try {
                    //應簽核筆數
                    int total = 0;

                    // 處理待簽核資訊
                    JSONArray reqLeave = obj.getJSONArray("reqleave_infos");

                    for (int j = 0; j < reqLeave.length(); j++) {
                        JSONObject job = reqLeave.getJSONObject(j);

                        JSONArray depts = job.getJSONArray("depts");

                        for (int k = 0; k < depts.length(); k++) {
                            JSONObject dept = depts.getJSONObject(k);

                            // Null and zero counts are skipped. For example, dept counts 3 and
                            // null in one info and 2 in another give a total of 5.
                            if (!dept.isNull("count") && dept.getInt("count") != 0) {
                                total += dept.getInt("count");
                            }
                        }
                    }

                    if (total != 0) {
                        dashboardBadge.setVisibility(View.VISIBLE);
                        dashboardBadge.setText(String.valueOf(total));
                    } else {
                        dashboardBadge.setVisibility(View.GONE);
                    }

                    // Counting happens inside the try and after the badge is set, so a reply that
                    // fails to parse is never counted.
                    onApiDone(apiName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "getTeaStatus":
                // An empty reply shows the no-data notice and is still counted, but neither
                // follow-up request is sent, so their two counts never come from it.
                if (jsonArray.length() > 0) {
                    JSONObject tmp = jsonArray.getJSONObject(0);
                    // optString gives an empty string when leavestatue is absent, and that value
                    // is sent to both follow-up requests.
                    String leavestatue = tmp.optString("leavestatue");

                    fetchSpectypes(leavestatue);
                    fetchReqStatue(leavestatue);

                } else {
                    ApiResultHelper.showNoData(NewLeaveAgentActivity.this, "getTeaStatus");
                }

                onApiDone(apiName);
                break;
            case "getReqStatue":

                // A new object is made on each reply, so keys from an earlier reply do not
                // survive. optString turns absent values into empty strings.
                reqStatueJson = new JSONObject();
                reqStatueJson.put("lib", obj.optString("lib"));
                reqStatueJson.put("lib2_annual_stats", obj.optString("lib2_annual_stats"));

                onApiDone(apiName);
                break;
            case "getSpectype":

                JSONArray spectypes;

                if (obj.has("spectypes")) {
                    spectypes = obj.optJSONArray("spectypes");
                } else {
                    spectypes = new JSONArray();
                }

                for (int i = 0; i < spectypes.length(); i++) {
                    JSONObject tmp2 = spectypes.optJSONObject(i);

                    String no = tmp2.optString("no");
                    String label = tmp2.optString("label");
                    String value = tmp2.optString("value");

                    // Each key joins no and value with an underscore; for example, no "2" and
                    // value "5" give "2_5". This static map is never cleared here, so entries from
                    // earlier replies stay, and a repeated key keeps the latest label.
                    spectypeMap.put(String.format("%s_%s", no, value), label);
                }

                onApiDone(apiName);
                break;
            case "getLeaveType":
                // Unlike spectypeMap, this static map is replaced on each reply, so it holds only
                // the latest one. A repeated no keeps the last node, and a node without no is
                // stored under the empty string.
                leaveTypeMap = new java.util.HashMap();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject node = jsonArray.optJSONObject(i);

                    String no = node.optString("no");

                    leaveTypeMap.put(no, node);
                }

                onApiDone(apiName);
                break;
            case "getReqSupply":

                // With a reqsupply array, each entry maps its value to its label in supplyLabels
                // and its label to its value in supplyValues. For example, value "1" with label
                // "X" stores "1" to "X" and "X" to "1".
                if (obj.has("reqsupply")) {
                    JSONArray reqsupply = obj.optJSONArray("reqsupply");

                    ApiResultHelper.checkArray(reqsupply);

                    for (int i = 0; i < reqsupply.length(); i++) {
                        JSONObject node = reqsupply.getJSONObject(i);

                        JSONObject mapping = new JSONObject();

                        // Both maps are final fields filled in place, so a later reply with the
                        // same value or label overwrites the earlier pair and keeps other entries.
                        supplyLabels.put(node.optString("value"), node.optString("label"));
                        supplyValues.put(node.optString("label"), node.optString("value"));
                    }

                } else {
                    // Without the key, the indexes of typeLabels become the codes: "0", "1" and
                    // "2" map to its three labels in order, and the reverse map gets the opposite
                    // pairs.
                    for (int i = 0; i < typeLabels.length; i++) {
                        JSONObject mapping = new JSONObject();

                        supplyLabels.put(String.valueOf(i), typeLabels[i]);
                        supplyValues.put(typeLabels[i], String.valueOf(i));
                    }
                }

                onApiDone(apiName);
                // The helper receives these two field objects, the same ones on every reply, after
                // this reply has been counted.
                ApiResultHelper.setSupplyNames(supplyLabels);
                ApiResultHelper.setSupplyValues(supplyValues);
                break;
            case "getSetting":
                // An absent setting becomes an empty object, and applyRevokeSetting is then the
                // empty string.
                JSONObject setting = obj.has("setting") ? obj.optJSONObject("setting") : new JSONObject();

                applyRevokeSetting = setting.optString("apply_revoke_leave");

                onApiDone(apiName);
                break;
            case "checkinternalip":
                // optBoolean gives false when is_internal_ip is absent, so for school type "1" a
                // reply without the flag is treated as external.
                boolean is_internal_ip = obj.optBoolean("is_internal_ip");
                String ip = obj.optString("ip");

                // Other school types count this reply without looking at the address.
                if (AppGlobals.getInstance().getSchoolType().equals("1") && !is_internal_ip) {
                    // The dialog cannot be cancelled, and this branch never calls onApiDone, so
                    // the tiles stay locked. Its confirm button closes the loading dialog and
                    // finishes the screen.
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice))
                            .setMessage(String.format("%s為外部IP，不在校內IP，因此無法使用差勤系統", ip))
                            .setCancelable(false)
                            .setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadingDialog.dismiss();
                                    NewLeaveAgentActivity.this.closeActivity();
                                }
                            }).show();
                } else {
                    onApiDone(apiName);
                }
                break;
        }
    }

    /** API 請求失敗回呼，顯示錯誤 Dialog。 */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        try {
            // Failures never reach onApiDone, and nothing here retries them. The count stays short
            // of 8 unless the failed request was getDashboard, which the next resume sends again.
            // The loading dialog closes even if other requests are still pending.
            loadingDialog.dismiss();

            String mess = para.has("message") ? para.getString("message") : getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.unkoown_error);
            // Only the text after the first colon is kept. For example, "E12:Timeout" becomes
            // "Timeout"; with no colon, indexOf returns -1, so the whole message stays.
            mess = mess.substring(mess.indexOf(":") + 1);

            new android.app.AlertDialog.Builder(this)
                    .setTitle(tw.com.gartavan.app.scss12.yunlinschapp.R.string.error)
                    .setMessage(mess)
                    .setPositiveButton(tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
