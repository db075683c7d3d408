/*
 * Runs the signed-in home screen: initApp loads the current account and builds the menu and
 * fragments. For non-tourist roles it also sends device, announcement, token, crypto and absence
 * requests, while sendUserInfo asks for the program list. Server replies come back through
 * onResultArray, onSuccess2, onApiError and onFailure, which switch on the API name; getProgram
 * feeds handleProgramList, which sets up tabs and calls loadSpecialPrograms, and the
 * getProgauth_web reply feeds handleProgramAuth, which fills PrefsHelper and AppGlobals with the
 * permitted programs. Intent extras from notifications are handled only after both updateToken and
 * getProgauth_web have answered. Subclasses supply the menu, tab list, tab fragment, bottom bar
 * and home refresh, and selectTab swaps the matching fragment into the container. Logout runs
 * resetSession, waits for two server replies, then calls logoutAll, which clears keys and
 * preferences and restarts the app.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.base_homepage;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.lornevex.LorneVexAddForSchoolDialog;
import app.api.AccessTokenApi;
import app.api.AccountApi;
import api.AgencyApi;
import api.AnnouncementApi;
import app.api.ApiRequest3;
import api.DetailApi;
import api.NoticeApi;
import auth.AuthHelper;
import app.backup.FavoriteBackup;
import base.BaseActivity;
import base.LocalDataCleaner;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import core.HomepageFlags;
import app.crypto.CryptoHelper;
import crypto.CryptoInit;
import app.dashboard.DashboardPresenter;
import app.dashboard.DashboardViewModel;
import app.date.DateTools;
import app.feature.FeatureFlags;
import app.health.HealthUtil;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.login.RoleSelector;
import app.core2.AccountManager;
import store.ReadAnnouncements;
import store.ChildStore;
import app.core2.ContactRepository;
import app.core2.DeptPositionStore;
import app.core2.PrefsHelper;
import app.core2.RoleRepository;
import store.ScoreRecordStore;
import app.core2.SemesterStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.core2.TimeSlotStoreProvider;
import ui.AppStateHelper;
import app.ui.DeepLinkUtils;
import app.ui.DomainUtil;
import app.ui.EventTracker;
import app.ui.StyledDialogBuilder;
import user.ConfigItem;
import user.UserInfo;
import widget.EmsWidgetProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.gartavan.app.scss12.schapp.account.AuthorizeWebLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch.SchoolSearchFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.BigDataFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.StatFragment;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsService;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitorRest;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.dialog.LorneVexSightSearchDialog;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupStdInfo;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveService;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public abstract class HomepageActivity extends BaseActivity implements UploadResultListener, AbsentRefreshListener, ApiErrorListener, AbsentActionListener, ApiCallback {

    public static HomepageActivity instance;
    /**
     * Class name with the package stripped, taken from the runtime class, so a subclass logs under
     * its own name; for example a.b.HomeX becomes HomeX.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    protected AppGlobals session;
    protected DashboardPresenter apiHelper;
    protected DashboardViewModel viewModel;
    protected UserInfo account;
    /**
     * True for the 2000 ms after a first back press; a second press inside that window finishes
     * the activity. A TimerTask on timer sets it back to false.
     */
    protected Boolean exitPending = false;
    protected final Timer timer = new Timer();
    /**
     * Holds the tab descriptors made by createTabItem. setupTabLayout calls buildTabList and then
     * reads this field, ignoring the return value, so an implementation must fill tabList itself;
     * updateUnreadCount uses the returned list.
     */
    protected List tabList = new ArrayList();
    /**
     * Index into tabList of the tab last chosen in selectTab; it is passed to createTabFragment as
     * the initial selection when the strip is rebuilt.
     */
    protected int selectedTab = 0;
    /**
     * Role descriptors for the role picker, rebuilt by handleRoles from the filtered server roles;
     * its first entry is used when the saved role is no longer offered.
     */
    protected List roleList = new ArrayList();
    private final ArrayList pendingList = new ArrayList();
    private final int shortcutLimit = 50;
    /**
     * Counts replies (success or error) to disableAccessToken and deleteUserDevice;
     * resetSession(true) zeroes it and logoutAll runs once it reaches 2.
     */
    private int retryCount = 0;
    protected int unreadCount = 0;
    /**
     * Allows one retry of the getProgram request against the fixed url base; after that first
     * failure it stays false and later failures fall back to an empty program list.
     */
    private boolean firstLaunch = true;
    /**
     * Set to false the first time selectTab runs with the drawer unlocked, after appsFragment has
     * been added hidden to the container; later calls only show it.
     */
    private boolean firstTabShow = true;
    protected JSONObject extraParams;
    private boolean gotoStoreOnRestart = false;

    protected TabFragment tabFragment;
    protected DrawerLayout drawerLayout;
    protected NavigationBar navigationBar;
    protected MenuList menuList;
    protected ConstraintLayout rootLayout;
    protected FrameLayout contentFrame;
    protected ActivityResultLauncher appsLauncher;
    protected ActivityResultLauncher qrScanLauncher;
    protected HomepageAppsFragmentBase appsFragment;
    protected HomepageCardsFragmentBase cardsFragment;
    protected AppChannelFragment appChannelFragment;
    protected SchoolSearchFragment schoolSearchFragment;
    protected StatFragment statFragment;
    protected BigDataFragment bigDataFragment;
    /**
     * Read once in initApp from HomepageFlags; when true, setupTabLayout hides the tab strip
     * container but still builds the tab fragment.
     */
    protected boolean hideTabs = false;
    /**
     * Set when the updateToken reply arrives; with authLoaded it gates handleIntentExtras so
     * extras are handled only after both replies, in either order.
     */
    protected boolean agencyLoaded;
    /**
     * Set when the getProgauth_web reply arrives; the second of the two replies to arrive is the
     * one that triggers handleIntentExtras.
     */
    protected boolean authLoaded;
    protected AlertDialog alertDialog;
    /**
     * Title and body of the server's version notes, filled from version_info in
     * handleAnnouncements.
     */
    protected String versionTitle, versionContent;
    /**
     * Non-cancelable loading dialog shown by initManagers; it is dismissed in the updateToken
     * branches of onResultArray and onApiError.
     */
    private ProgressDialog progressDialog;

    /**
     * Called from initApp right after setupMenuList, once the six fragment fields have been
     * created, to place the home fragments.
     */
    protected abstract void setupHomeFragments();

    /**
     * Supplies the drawer menu fragment that setupMenuList adds or swaps into R.id.menulist.
     */
    protected abstract MenuList createMenuList(Context context, AppGlobals globals);

    /**
     * selectTab passes VISIBLE for every tab and GONE for the statistic tabs.
     */
    protected abstract void setBottomBarVisibility(int visibility);

    /**
     * Called after role data or synced app data changes, so the home content can reload from the
     * updated stores.
     */
    protected abstract void refreshHome();

    /**
     * Receives each tab as a JSON string, the selected index and the number of tabs to show, which
     * setupTabLayout caps at 5.
     */
    protected abstract TabFragment createTabFragment(String[] items, int selected, int limit);

    /**
     * Must rebuild the tabList field; its return value is used by updateUnreadCount to refresh
     * badges.
     */
    protected abstract List buildTabList();

    private void loadAbsentRecords() {
        // Sends the account's school year and semester to the lesson-management select endpoint
        // under the name nabslsn, and only when access is enabled. The nabslsn branch of
        // onSuccess2 then replaces the TimeSlotStoreProvider contents with the reply.
        JSONObject req = new JSONObject();
        try {
            req.put("seyear", account.getSchoolYear());
            req.put("sesem", account.getSemester());
            if (session.isAccessEnabled(this)) {
                new ApiRequest3(this).request("nabslsn", session.getTargetUrlBase(), "oauth_data/service/web-lsnmgt/nabslsn/select", req, session.getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static bridge used by the login-state dialog in initApp to reach the private logoutAll.
     */
    static void forceLogout(HomepageActivity activity) {
        activity.logoutAll();
    }

    private void reportError(String msg) {
        // Builds a crash report from the text passed in the "report" extra and posts it to the
        // fixed url base. The text must contain the markers "Error Model: ", "Error Program: ",
        // "Phone Model: ", "Stack:\n", "Version: " and "Package: ", and each pair must appear in
        // the order used below, or substring throws.
        AccountApi api = new AccountApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("access_token", session.getAccessToken());
            para.put("domain", session.getTargetUrlBase());
            para.put("deviceid", session.getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", session.getDeviceModel());
            para.put("osver", session.getOsVersion());
            para.put("optype", "ALLE");
            para.put("opid", account.getOpId());
            para.put("schno", account.getSchoolNo());
            para.put("idno_md5", account.getOpId());
            para.put("errorappid", this.getPackageName());
            // Takes the text between the model and program markers, then drops the label,
            // newlines, spaces and the package prefix; with package com.x, "Error Model:
            // com.x.Foo\n" becomes "Foo".
            para.put("errormodel", msg.substring(msg.indexOf("Error Model: "), msg.indexOf("Error Program: ")).replace("Error Model: ", "").replace("\n", "").replace(" ", "").replace(this.getPackageName() + ".", ""));
            para.put("errorprogram", msg.substring(msg.indexOf("Error Program: "), msg.indexOf("Phone Model: ")).replace("Error Program: ", "").replace("\n", "").replace(" ", ""));
            // Keeps everything from the stack marker to the end of the report and removes the
            // end-of-report banner.
            para.put("errormessage", msg.substring(msg.indexOf("Stack:\n")).replace("****  End of current Report ***", ""));
            para.put("appversion", msg.substring(msg.indexOf("Version: "), msg.indexOf("Package: ")).replace("Version: ", "").replace("\n", "").replace(" ", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posting happens outside the try, so a JSONException partway through still sends the
        // fields added before it.
        api.postErrorReport(session.getFixedUrlBase(), para);
    }

    private void refreshParentData() {
        // Clinic counts are fetched only for the parent role, and only while feature flag 3 is on.
        if (FeatureFlags.isEnabled(3) && "par".equals(account.getRole())) {
            apiHelper.fetchClinicCounts();
        }
    }

    private void reportDeviceAuth() {
        // Registers this device and the active identity (school, role, class, semester, push
        // token, app version) with the fixed url base. The auths entry is the authorization set
        // that PrefsHelper stores for this idno and school.
        AccountApi accountApi = new AccountApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("domain", session.getTargetUrlBase());
            para.put("access_token", account.getToken());
            para.put("county", account.getCounty());
            para.put("county_id", account.getCountyId());
            para.put("schno", account.getSchoolNo());
            para.put("schname", account.getSchoolName());
            para.put("schtype", account.getSchoolType());
            para.put("role", account.getRole());
            para.put("idno", account.getIdno());
            para.put("posname", account.getPosName());
            para.put("clsno", account.getClassNo());
            para.put("seyear", account.getSchoolYear());
            para.put("sesem", account.getSemester());
            para.put("deviceid", session.getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", session.getDeviceModel());
            para.put("osver", session.getOsVersion());
            para.put("regid", session.getFcmToken());
            para.put("appid", session.getAppId());
            para.put("auths", PrefsHelper.getInstance(this).getAuths(account.getIdno(), account.getSchoolNo()));
            para.put("version_id", getString(R.string.maintain_version_id));
            para.put("app_version", session.getVersionName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accountApi.postDeviceInfo(session.getFixedUrlBase(), para);
    }

    private void checkPendingAuthorize() {
        // Runs only while session init is not done, and only when the pending_authorize_weblogin
        // preference holds JSON that was saved earlier for a web login approval.
        if (session.isInitDone()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String pendingJson = prefs.getString("pending_authorize_weblogin", null);
        if (pendingJson == null) return;

        // The key is removed before launching, so the approval screen opens at most once per
        // stored request, even if the JSON later fails to parse.
        prefs.edit().remove("pending_authorize_weblogin").apply();

        try {
            JSONObject json = new JSONObject(pendingJson);
            Intent intent = new Intent(this, AuthorizeWebLoginActivity.class);
            intent.putExtra("uuid", json.optString("uuid"));
            intent.putExtra("identity_code", json.optString("identity_code"));
            intent.putExtra("auth_type", json.optString("auth_type"));
            intent.putExtra("title", json.optString("title"));
            intent.putExtra("body", json.optString("body"));
            intent.putExtra("device", json.optString("device"));
            intent.putExtra("location", json.optString("location"));
            intent.putExtra("time", json.optString("time"));
            startActivity(intent);
            AppLog.info(simpleName, "checkPendingAuthorizeEvent: launched AuthorizeWebLoginActivity");
        } catch (JSONException e) {
            AppLog.error(simpleName, "checkPendingAuthorizeEvent error", e);
        }
    }

    private void handleQualaTroProgram() {
        // Unread message-hub counts are requested only when web-msg_hub appears among the user's
        // programs; the loop stops at the first match.
        try {
            JSONArray appsList = session.buildUserProgramArray();
            for (int i = 0; i < appsList.length(); i++) {
                JSONObject item = appsList.getJSONObject(i);
                if ("web-msg_hub".equals(item.getString("prog_name_en"))) {
                    loadQualaTroUnread();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleDeepLink() {
        // Routes a webDeepLinkUri extra by its path to DeepLinkUtils.dispatch. An empty or absent
        // value does nothing, and a path with no case falls through to return.
        String webDeepLinkUri = getIntent().getStringExtra("webDeepLinkUri");
        if (webDeepLinkUri != null && !"".equals(webDeepLinkUri)) {
            try {
                Uri deepLink = Uri.parse(webDeepLinkUri);
                String path = deepLink.getPath();
                
                // A URI with no path gives a null switch key; the resulting NullPointerException
                // is caught below along with JSON errors.
                switch (path) {
                    // Web-login approval: the uuid is forwarded with auth_type qrcode, just as a
                    // scanned code would be.
                    case "/app_authorize_weblogin/auth":
                        String uuid = deepLink.getQueryParameter("uuid");
                        AppLog.info(simpleName, "DeepLink_Intent_Uuid = " + uuid);
                        JSONObject webLoginPara = new JSONObject();
                        webLoginPara.put("uuid", uuid);
                        webLoginPara.put("auth_type", "qrcode");
                        DeepLinkUtils.dispatch(this, "app_authorize_weblogin", webLoginPara);
                        break;
                    case "/love_clinic/send_notice":
                        String sn = deepLink.getQueryParameter("sn");
                        AppLog.info(simpleName, "DeepLink_Intent_sn = " + sn);
                        JSONObject loveClinicObj = new JSONObject();
                        loveClinicObj.put("sn", sn);
                        loveClinicObj.put("auth_type", "qrcode");
                        DeepLinkUtils.dispatch(this, "love_clinic", loveClinicObj);
                        break;
                    // Parent form link: only the uuid query parameter is forwarded.
                    case "/love_clinic/send_form_to_doc":
                        String uuidForm = deepLink.getQueryParameter("uuid");
                        AppLog.info(simpleName, "DeepLink_Intent_uuid = " + uuidForm);
                        JSONObject parForm = new JSONObject();
                        parForm.put("uuid", uuidForm);
                        DeepLinkUtils.dispatch(this, "love_clinic_par_form", parForm);
                        break;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handlePickupIntent() {
        // Opens the pickup student screen only if all of these hold: a web-pickup program exists,
        // its permission is not "0", the intent asks for goPickupStdInfo, and the role is parent.
        ConfigItem config = PrefsHelper.getInstance(this).findProgram("web-pickup");
        if (config != null && 
            !config.getPermission().equals("0") &&
            getIntent().getBooleanExtra("goPickupStdInfo", false) &&
            account.getRole().equals("par")) {
            startActivity(new Intent(this, PickupStdInfo.class));
        }
    }

    private void handleGuardIntent() {
        // Any webGuardUri extra, empty or not, is handed unchanged to the visitor registration
        // screen.
        String guardUri = getIntent().getStringExtra("webGuardUri");
        if (guardUri != null) {
            Intent guardIntent = new Intent(this, GuardAddVisitorRest.class);
            guardIntent.putExtra("webGuardUri", guardUri);
            startActivity(guardIntent);
        }
    }

    // ---- Notification / deep-link extras ----

    private void handleIntentExtras() {
        // A "report" extra carries a crash report from an earlier run; it is logged and sent by
        // reportError before the other extras are handled.
        if (getIntent().hasExtra("report")) {
            String errMsg = getIntent().getStringExtra("report");
            AppLog.info(simpleName, errMsg);
            reportError(errMsg);
        }
        // Requests message-hub unread counts on every call, whether or not the intent has extras.
        handleQualaTroProgram();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean isNotification = extras.getBoolean("notification", false);
            // Extras are acted on only after init is done or when they come from a tapped
            // notification. Init is marked done while they are processed, and every branch except
            // the role switch marks it not done again.
            if (session.isInitDone() || isNotification) {
                session.setInitDone(true);

                String module = extras.getString("module");
                if (module == null) module = "";

                // Looks for a role matching the push's school, role, position and student; a
                // non-null result means the push targets another role of this user.
                JSONObject revisitData = RoleSelector.findAutoChangeRole(extras.getString("schno"), extras.getString("revrole"), extras.getString("revposid"), extras.getString("revstdid"));
                // edu_annpush is checked before the role match, so these pushes are marked read
                // even when they target another role.
                if (module.equals("edu_annpush")) {
                    markMessageRead(Integer.parseInt(extras.getString("messageid", "0")));
                    session.setInitDone(false);
                } else if (revisitData != null) {
                    applyBlurIfNeeded(revisitData);
                } else if ("app_authorize_weblogin".equals(module)) {
                    Intent intent = new Intent(this, AuthorizeWebLoginActivity.class);
                    intent.putExtra("uuid", extras.getString("uuid", ""));
                    intent.putExtra("identity_code", extras.getString("identity_code", ""));
                    intent.putExtra("auth_type", extras.getString("auth_type", ""));
                    intent.putExtra("title", extras.getString("title", "新的授權請求"));
                    intent.putExtra("body", extras.getString("body", ""));
                    intent.putExtra("device", extras.getString("device", ""));
                    intent.putExtra("location", extras.getString("location", ""));
                    intent.putExtra("time", extras.getString("time", ""));
                    startActivity(intent);
                    session.setInitDone(false);
                } else {
                    markMessageRead(Integer.parseInt(extras.getString("messageid", "0")));
                    session.setInitDone(false);
                }
            }
        }
    }

    // ---- App init ----

    private void initApp() {
        // Pulls the shared session, presenter, view model, current user and tab-hide flag; every
        // later step depends on account being non-null.
        session = AppGlobals.getInstance();
        apiHelper = new DashboardPresenter(this);
        viewModel = new ViewModelProvider(this).get(DashboardViewModel.class);
        account = AccountManager.getInstance(this).getCurrentUser();
        hideTabs = HomepageFlags.getInstance(this).isHidden();

        // Session check and login-state error alert
        if (account == null) {
            new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("登入狀態異常，請重新登入或是重啟").setPositiveButton("登出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    forceLogout(HomepageActivity.this);
                }
            }).setNeutralButton("重啟", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartApp();
                }
            }).setNegativeButton(R.string.cancel, null).show();
            return;
        }
        // ---- Fragment setup ----
        appChannelFragment = AppChannelFragment.newInstance();
        // Fragments are created before setupHomeFragments and selectTab, which add them to the
        // layout.
        appsFragment = HomepageAppsFragment.newInstance();
        cardsFragment = HomepageCardsFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statFragment = StatFragment.newInstance();
        bigDataFragment = BigDataFragment.newInstance();

        // Agency service check
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The agency service runs, and an agency log record is sent, only while the is_agency
        // preference is set; logoutAll clears it.
        boolean isAgency = prefs.getBoolean("is_agency", false);
        if (isAgency) {
            startService(new Intent(getBaseContext(), AgencyService.class));
            sendAgencyLog();
        }

        // EMS widget service check
        AppWidgetManager appWidgetManager = (AppWidgetManager) getSystemService(APPWIDGET_SERVICE);
        // The EMS service starts only if at least one EMS home-screen widget is placed.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, EmsWidgetProvider.class));
        if (appWidgetIds.length > 0) {
            startService(new Intent(getBaseContext(), EmsService.class));
        }
        // ---- Menu + Tab setup ----
        setupMenuList();
        setupHomeFragments();

        // Tourists get tabs right away and skip device registration, announcements, token sync and
        // absence loading. Other roles get their tabs later, when handleProgramList runs.
        if (account.getRole().equals("tourist")) {
            setupTabLayout();
            sendUserInfo();
        } else {
            // ---- Role-dependent setup ----
            reportDeviceAuth();
            loadAnnouncements();
            // Shows the loading dialog and clears the per-user stores before the token sync, whose
            // updateToken reply fills fresh data.
            initManagers();
            CryptoInit.init();
            loadAbsentRecords();
            sendUserInfo();
            handlePickupIntent();
        }

        // Also runs on each onResume; the preference key is removed on first use, so the approval
        // opens only once.
        checkPendingAuthorize();
    }

    // ---- Activity result callbacks ----

    private void onAppsResult(ActivityResult result) {
        // Result of an activity started through appsLauncher; the apps fragment refreshes whatever
        // the launched screen may have changed.
        appsFragment.refreshAfterResult();
    }

    private void openLorneVexFlow(JSONObject sch) {
        showLorneVexSearch(sch);
    }

    private void onQrScanResult(ActivityResult result) {
        // Only an OK result with data is handled, and only when the scanner set lornevex_apply;
        // the school number and name are then passed on.
        android.content.Intent data = result.getData();
        if (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) {
            boolean needLorneVex = data.getBooleanExtra("lornevex_apply", false);
            if (needLorneVex) {
                try {
                    JSONObject scMap = new JSONObject();
                    scMap.put("schno", data.getStringExtra("schno"));
                    scMap.put("schname", data.getStringExtra("schname"));
                    HomepageActivity me = this;
                    // The dialog is opened in a post to the decor view, so it runs on the UI
                    // thread after the result callback returns.
                    getWindow().getDecorView().post(() -> me.openLorneVexFlow(scMap));
                } catch (Exception e) {
                    AppLog.error(simpleName, "qrScanLauncher openLorneVexApplyFlow error", e);
                }
            }
        }
    }

    private void onIgnoreClicked(View v) {
        // Ignoring the migration notice logs out through resetSession(true) without setting
        // gotoStoreOnRestart.
        resetSession(true);
    }

    private void openStoreDownload(View v) {
        // Opens the store app page for the replacement app; without a store app, the same listing
        // opens in a browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.yilanschapp")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.yilanschapp")));
        }
    }

    private void showApplyDialog(JSONObject sc_cg, boolean isEdit, JSONObject ss_dgSch) {
        // Copies the school number and name from the scan into the dialog's data before opening
        // the add dialog; a JSON error leaves them out silently.
        try {
            ss_dgSch.put("schno", sc_cg.optString("schno"));
            ss_dgSch.put("schname", sc_cg.optString("schname"));
        } catch (Exception e) {
        }
        new LorneVexAddForSchoolDialog(this, false, isEdit, ss_dgSch, true).show();
    }

    private void onExitClicked(View v) {
        // Sets the flag first, so that when two replies later trigger logoutAll, restartApp passes
        // gotoSchoolPlusStore true to the relaunched activity.
        gotoStoreOnRestart = true;
        resetSession(true);
    }

    private void logoutAll() {
        // Backs up favorites first, because the logout and reset below clear local state.
        FavoriteBackup.backup(this);
        try {
            // Deletes the ALLE key entry from the Android keystore and clears the agency flags and
            // stored webview cookies. A failure here is printed and logout continues.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry("ALLE");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The account is logged out and App reset before restartApp relaunches the launcher
        // activity.
        AccountManager.getInstance().logout();
        App.getInstance().reset();
        restartApp();
    }

    private void showQualaTroDetail(JSONArray arrayData) throws JSONException {
        // Opens the detail screen for the first message only, marked as a notification with its
        // id; an empty array opens nothing.
        if (arrayData.length() > 0) {
            JSONObject item = arrayData.getJSONObject(0);
            int msgId = item.optInt("id");
            Intent deepIntent = new Intent(this, QualaTroDetailActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("notification", true);
            extras.putString("messageid", String.valueOf(msgId));
            // An sos_alarm message tells the session that data needs a refresh.
            if ("sos_alarm".equals(item.optString("action_module"))) {
                session.setNeedsRefresh(true);
            }
            deepIntent.putExtras(extras);
            startActivity(deepIntent);
        }
    }

    private void showLorneVexSearch(JSONObject sc_cg) {
        HomepageActivity me = this;
        // The search dialog calls back with an edit flag and its own data object, which
        // showApplyDialog fills with this school before opening the add dialog.
        new LorneVexSightSearchDialog(me, (isEdit, ss_dg) -> {

            me.showApplyDialog(sc_cg, isEdit, ss_dg);

        }, true, sc_cg.optString("schname")).show();
    }

    // ---- Role data handling ----

    private void handleRoles(JSONArray roles) throws JSONException {
        // Narrows the server roles to those this app may use. If none remain, a non-cancelable
        // dialog lists why they were filtered and logs out on confirm.
        JSONArray filtered = RoleSelector.filterRolesForApp(this, roles);
        if (filtered.length() == 0) {
            String err = "";
            int i = 0;
            // Numbers each filter reason from 1; two reasons A and B give "1.A\n2.B\n".
            while (i < RoleSelector.errorMessages.size()) {
                err = err.concat(String.format("%s.%s\n", ++i, RoleSelector.errorMessages.get(i - 1)));
            }
            new AlertDialog.Builder(this).setTitle("目前您無可使用之身分，所有身分因以下幾點原因被過濾：").setMessage(err).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetSession(true);
                }
            }).show();
        } else {
            // Each role is tagged with the user's idno and name and marked as a plain role row.
            // loginChk is true only for the role whose ca_index equals the account's saved one.
            roleList = new ArrayList();
            String caIndex = account.getCaIndex();
            boolean hasMatch = false;

            // Build role list for the role-picker UI
            for (int i = 0; i < filtered.length(); i++) {
                JSONObject r = filtered.getJSONObject(i);
                r.put("idno", account.getIdno());
                r.put("name", account.getName());
                r.put("school_type", r.optString("schooltype"));
                r.put("loginChk", caIndex.equals(r.optString("ca_index")) ? true : false);
                r.put("isHeader", false);
                r.put("type", "role");
                roleList.add(r);
            }

            // Check if previous role still valid
            for (int i = 0; i < filtered.length(); i++) {
                if (filtered.optJSONObject(i).optString("ca_index").equals(account.getCaIndex())) {
                    hasMatch = true;
                    break;
                }
            }

            // Persist all roles and switch to previously selected one if still valid
            RoleRepository.getInstance(this).saveRoles(filtered, account.getName(), account.getIdno());
            if (hasMatch) {
                // The saved ca_index is parsed as an integer and used to index the unfiltered
                // roles array; that entry becomes the current user and home is refreshed.
                JSONObject defaultRole = roles.getJSONObject(Integer.parseInt(account.getCaIndex()));
                AccountManager.getInstance(this).updateUserInfo(defaultRole);
                account = AccountManager.getInstance(this).getCurrentUser();
                refreshHome();
            } else {
                // Without a match, a switch to the first listed role starts and the drawer is
                // blurred.
                applyBlurIfNeeded((JSONObject) roleList.get(0));
            }
        }
    }

    private void syncAppData(JSONArray appData) {
        // Caches the updateToken data under the current school number, then refreshes home from
        // it.
        apiHelper.cacheSyncData(appData, account.getSchoolNo());
        refreshHome();
    }

    // ---- Menu list ----

    private void setupMenuList() {
        // Adds the menu fragment into R.id.menulist the first time and replaces the existing one
        // later, so each call leaves exactly one menu fragment there.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existingMenu = fm.findFragmentById(R.id.menulist);
        menuList = createMenuList(this, session);
        if (existingMenu == null) {
            ft.add(R.id.menulist, menuList);
            ft.commit();
        } else {
            ft.replace(R.id.menulist, menuList);
            ft.commit();
        }
    }

    private void refreshMenuList() {
        // Rebuilds the drawer items from the session's current user programs.
        JSONArray appsList = session.buildUserProgramArray();
        menuList.setMenuItems(appsList);
    }

    private void handleProgramAuth(JSONArray roleData, JSONObject authData) throws JSONException {
        // Uses only the first element of the getProgauth_web reply, which must hold roles and
        // progs arrays; an empty reply changes nothing.
        if (roleData.length() >= 1) {
            JSONObject payload = roleData.getJSONObject(0);
            JSONArray rolesArray = payload.getJSONArray("roles");
            JSONArray basicPrograms = payload.getJSONArray("progs");
            // Roles are handled before the programs, so account reflects the chosen role when the
            // later steps read it.
            handleRoles(rolesArray);
            DomainUtil.reset();
            for (int i = 0; i < basicPrograms.length(); i++) {
                JSONObject program = basicPrograms.getJSONObject(i);
                // A program with no auth field counts as "0" and is not added.
                String auth = program.has("auth") ? program.getString("auth") : "0";

                program.optString("prog_dir");

                if (!"0".equals(auth)) {
                    PrefsHelper.getInstance(this).addProgram(program);
                }
            }

            // Sync special-permission module
            JSONObject specialAuth = authData.has("special_programs") ? authData.getJSONObject("special_programs") : new JSONObject();
            Iterator<String> keySet = specialAuth.keys();
            while (keySet.hasNext()) {
                String key = keySet.next();
                if ("0".equals(specialAuth.get(key))) {
                    PrefsHelper.getInstance(this).removeProgram(key);
                    AppLog.info(simpleName, "特殊權限模組，移除" + key);
                } else {
                    AppLog.info(simpleName, "特殊權限模組，" + key + " = " + specialAuth.get(key));
                }
            }

            // Always include msg_hub
            if (PrefsHelper.getInstance(this).findProgram("web-msg_hub") == null) {
                ConfigItem config = new ConfigItem(null, "", "", "", "4",
                                                   "訊息通知", "web-msg_hub", "1021", true);
                PrefsHelper.getInstance(this).addItem(config);
            }

            // Add the class schedule entry when course registration is available
            if (PrefsHelper.getInstance(this).findProgram("web-lsnmgt") == null 
                    && PrefsHelper.getInstance(this).findProgram("act_register") != null) {

                ConfigItem config = new ConfigItem(null, "", "", "",
                                                   "1", "教學課表", "web-lsnmgt", "0305", false);
                PrefsHelper.getInstance(this).addItem(config);
            }

            // app-absent takes its value from AuthHelper unless that value is "0".
            if (PrefsHelper.getInstance(this).findProgram("app-absent") != null) {
                String absentAuth = AuthHelper.getAuthStatus();
                if (!"0".equals(absentAuth)) {
                    PrefsHelper.getInstance(this).updateValue("app-absent", absentAuth);
                }
            }

    // The health entrance is added in debug mode or when a health program name is known, and only
    // if one of the two health programs is actually stored. It is also registered in the program
    // name map with an empty object.
    if (session.debugEnabled || session.hasProgramName("stdhealth") || session.hasProgramName("web-health")) {
            String mtd = "health_custom_entrance";
            ConfigItem config = null;
            ConfigItem stdhealthConfig = PrefsHelper.getInstance(this).findProgram("stdhealth");
            ConfigItem webHealthConfig = PrefsHelper.getInstance(this).findProgram("web-health");
            AppLog.info(simpleName, "stdhealth_auth = " + stdhealthConfig);
            AppLog.info(simpleName, "web_health_auth = " + webHealthConfig);
            if (stdhealthConfig != null || webHealthConfig != null) {
                String _title = HealthUtil.getHealthTitle();
                config = new ConfigItem(null, "", "", "",
                                        "1", _title, mtd, "9999", false);
                PrefsHelper.getInstance(this).addItem(config);
                Map _json = session.getProgramNameMap();
                _json.put(mtd, new JSONObject());
                session.setProgramNameMap(_json);
            }
        }

    // The learning resources entrance is added in debug mode or when any of the listed learning
    // program names is known.
    if (session.debugEnabled ||
        session.hasProgramName("knowledge_video") ||
        session.hasProgramName("ntpc_art") ||
        session.hasProgramName("ntpc_junyi") ||
        session.hasProgramName("ntpc_learn") ||
        session.hasProgramName("ntpc_pagamo") ||
        session.hasProgramName("ntpc_adl") ||
        session.hasProgramName("ntpc_google") ||
        session.hasProgramName("adl") ||
        session.hasProgramName("learn") ||
        session.hasProgramName("coolenglish") ||
        session.hasProgramName("oidcebook")) {
        String mtd = "module_custom_entrance";
        ConfigItem config = new ConfigItem(null, "", "", "", "1", "學習資源", mtd, "-9999", false);
        PrefsHelper.getInstance(this).addItem(config);
    }
    // For the parent role with a class number not starting with "0", the school security program
    // is removed.
    if (!account.equals("sch") &&
        account.getRole().equals("par") && !account.getClassNo().startsWith("0")) PrefsHelper.getInstance(this).removeProgram("app-school-security");
    // Registers the final program set for the role and school, then refreshes the cards, apps and
    // menu from it. The static refreshOnResume flag asks the cards to reload on their next resume.
    session.registerPrograms(this, account.getRole(), account.getSchoolNo());
    cardsFragment.refreshOnResumeCards();
    appsFragment.reloadData();
    HomepageCardsFragmentBase.refreshOnResume = true;
    refreshMenuList();
    handleGuardIntent();
    handleDeepLink();
    refreshParentData();
    // A launch from the EMS widget opens the EMS screen once; the extra is reset to false first,
    // so later runs of this method do not reopen it.
    boolean openEmsSch = getIntent().getBooleanExtra("emswidget", false);
    if (openEmsSch) {
        getIntent().putExtra("emswidget", false);
        android.content.Intent emsIntent = new android.content.Intent(HomepageActivity.this, EmsSchMainActivity.class);
        Bundle extras = new Bundle();
        extras.putString("prog_name_en", "app-ems");
        emsIntent.putExtra("prog_name_en", "app-ems");
        emsIntent.putExtra("emswidget", openEmsSch);
        emsIntent.putExtras(extras);
        startActivity(emsIntent);
    }
        }
}

/**
 * Rebuilds the program set from the getProgram reply. Each program's permission column is chosen
 * by role: sch and sol read "sch", par reads "par", std reads "std", crd and tourist read
 * "citizen", and any other role keeps "0". Only programs whose value is "1" are kept.
 */
private void handleProgramList(JSONArray programs, JSONObject extraData) throws JSONException {
    JSONArray methodList = extraData.has("method_list") ? extraData.getJSONArray
            ("method_list") : new JSONArray();
    // The stored programs are cleared first, so only programs from this reply and the entries
    // added below remain.
    PrefsHelper.getInstance(this).clearPrograms();
    Map programMap = new HashMap();
    List customList = new ArrayList();
    HashMap permMap = new HashMap();

    int index = 0;
    while (index < programs.length()) {
        JSONObject program = programs.getJSONObject(index);
        String appOnly = program.optString("app_only_switch");
        String progType = program.optString("program_type");
        String progNameEn = program.optString("program_name_en");
        String authKey = "0";

        String role = account.getRole();
        switch (role) {
        case "sch":
        case "sol":
            authKey = program.optString("sch");
            // For school roles, app-after-school without permission gets an empty flag in permMap
            // before the method list is read; a method entry with the same name overwrites it.
            if ("app-after-school".equals(progNameEn) && "0".equals(authKey)){
                permMap.put(progNameEn, "");
            }
            break;
        case "par":
            authKey = program.optString("par");
            break;
        case "std":
            authKey = program.optString("std");
            break;
        case "crd":
        case "tourist":
            authKey = program.optString("citizen");
            break;
        }

        if (authKey.equals("1")) {
            // RWD, CUSTOM_RWD and ALLE_OAUTH programs go only to the module list, not to
            // programMap.
            if ("RWD".equals(progType) || "CUSTOM_RWD".equals(progType) || "ALLE_OAUTH".equals(progType)) {
                customList.add(program);
            } else {
                // A menu item is added for app-only programs, for crd programs, and for the two
                // health programs for parents while feature flag 14 is off. Every kept non-RWD
                // program enters programMap, under its alias too when one exists.
                if (appOnly.equals("1") ||
                        (!FeatureFlags.isEnabled(14) &&
                                role.equals("par") &&
                                (progNameEn.equals("stdhealth") || progNameEn.equals("web-health")))
                        || "crd".equals(role) && "1".equals(authKey)) {
                ConfigItem pConfig = new ConfigItem(null, "", "", "", "1", program.optString("program_name"), progNameEn, "-9999", false);
                PrefsHelper.getInstance(this).addItem(pConfig);
            }
                programMap.put(progNameEn, program);
                if (session.getAliasMap().containsKey(progNameEn)) {
                    programMap.put(session.getAliasMap().get(progNameEn), program);
                }
            }
        }

        index++;
    }

    // The message hub entry is added when the reply lacked web-msg_hub, so it is always present.
    if (!programMap.containsKey("web-msg_hub")) {
        ConfigItem config = new ConfigItem(null, "", "", "", "1", "訊息通知", "web-msg_hub",
                                           "-9999", false);
        PrefsHelper.getInstance(this).addItem(config);
    }

    session.setProgramNameMap(programMap);
    session.setModuleList(customList);
    AppLog.info(simpleName, "appOpenPrograms = " + session.getProgramNameMap().keySet());
    AppLog.info(simpleName, "appCustomRWDPrograms = " + session.getModuleList());
    int methodIndex = 0;
    // Builds permMap from method_list. For sch, a method gets "" when its sch value is "1", gets
    // "-1" when it is ibeacon_punchin with is_func_switch "1", and is skipped otherwise.
    while (methodIndex < methodList.length()) {
        JSONObject method = methodList.getJSONObject(methodIndex);
        String methodName = method.optString("program_name_en");
        String methodFlag;
        methodIndex++;
        if (account.getRole().equals("sch")) {
            if (method.optString("sch").equals("1")) {
                methodFlag = "";
            } else if ("ibeacon_punchin".equals(methodName) && "1".equals(method.optString("is_func_switch"))) {
                methodFlag = "-1";
            } else {
                continue;
            }
        } else if (account.getRole().equals("par") ? !method.optString("par").equals("1")
                : account.getRole().equals("std") && !method.optString("std").equals("1")) {
            continue;
        } else {
            methodFlag = "";
        }
        permMap.put(methodName, methodFlag);
    }

    session.setPermissionMap(permMap);
    AppLog.info(simpleName, "methodFilterMap = " + permMap);
    // Tourists register programs and refresh the UI directly. Other roles rebuild tabs, request
    // program authorizations, and fetch any tapped message's detail; the authorization reply later
    // registers the programs.
    if (account.getRole().equals("tourist")) {
        session.registerPrograms(this, account.getRole(), account.getSchoolNo());
        appsFragment.reloadData();
        cardsFragment.refreshOnResumeCards();
        refreshMenuList();
        refreshHome();
    } else {
        setupTabLayout();
        loadSpecialPrograms();
        loadMessageDetail();
    }
}

/**
 * Shows the version notes once per version change: the cached version_name is updated first, and
 * the dialog appears only if the notes are non-empty.
 */
private void handleAnnouncements(JSONArray announcements, JSONObject versionInfo) throws JSONException {
    String versionName = session.getVersionName();
    String cachedVersion = PreferenceManager.getDefaultSharedPreferences(this).getString
            ("version_name", "");
    JSONObject commitInfo = versionInfo.has("version_info") ? versionInfo.getJSONObject
            ("version_info") : new JSONObject();
    versionTitle = commitInfo.optString("title");
    versionContent = commitInfo.optString("content");
    if (!versionName.equals(cachedVersion)) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("version_name", versionName).apply();
        if (versionContent.length() > 0) {
            AlertDialog.Builder showDiff = new AlertDialog.Builder(this);
            showDiff.setTitle(versionTitle).setMessage(versionContent).setPositiveButton("確定", null);
            showDiff.create().show();
        }
    }
    JSONArray filteredAnnouncements = new JSONArray();
    // When the reply is blocked, only blocked announcements are shown and read state is ignored.
    // Otherwise only unread ones are shown; for three blocked items flagged true, false, true, two
    // are shown.
    boolean isForced = versionInfo.optBoolean("blocked");
    int ii = 0;
    while (ii < announcements.length()) {
        JSONObject item = announcements.getJSONObject(ii);
        int itemId = item.optInt("id");
        if (isForced) {
            if (item.getBoolean("blocked")) {
                filteredAnnouncements.put(item);
            }
        } else if (!ReadAnnouncements.getInstance(this).contains(itemId)) {
            filteredAnnouncements.put(item);
        }
        ii++;
    }
    // The full-screen announcement view gets the kept items as a JSON string, along with the
    // blocked flag.
    if (filteredAnnouncements.length() > 0) {
        Intent showFullAnnounce = new Intent(this, FullAnnounceActivity.class);
        showFullAnnounce.putExtra("showData", filteredAnnouncements.toString());
        showFullAnnounce.putExtra("blocked", isForced);
        startActivity(showFullAnnounce);
    }
}

private void showScoreDialog() {
    // Records the current timestamp as the last date, then shows the rating dialog only when the
    // stored count is exactly 50.
    ScoreRecordStore.getInstance(this).setLastDate(DateTools.currentTimestamp(8));
    if (ScoreRecordStore.getInstance(this).getCount() == 50) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_show_score, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        ImageView btnClose = (ImageView) dialogView.findViewById(R.id.closeBtn);
        AlleTextView btnCancel = (AlleTextView) dialogView.findViewById(R.id.cancelBtn);
        AlleTextView btnConfirm = (AlleTextView) dialogView.findViewById(R.id.confirmBtn);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Wire dialog footer actions
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Confirm opens this package's store page, or its web listing when no store
                    // app can handle the market link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        alertDialog.show();
    }
}

private void initManagers() {
    // The loading dialog stays until an updateToken result or error arrives. The per-user stores
    // are emptied so data from a previous user or role cannot show through.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.setCancelable(false);
    progressDialog.show();
    TeacherClassStore.getInstance(this).clear();
    ChildStore.getInstance(this).clear();
    DeptPositionStore.getInstance(this).clear();
    SemesterStore.getInstance(this).clear();
    StudentRepository.getInstance(this).clear();
    ContactRepository.getInstance(this).clear();
    // The token sync is sent only when access is enabled, with an empty parameter object.
    if (session.isAccessEnabled(this)) {
        AccessTokenApi accessTokenApi = new AccessTokenApi(this);
        JSONObject para = new JSONObject();
        accessTokenApi.syncAccessToken(session.getTargetUrlBase(), para, session.getAccessToken
                ());
    }
}

private void sendAgencyLog() {
    // Logs the agency device use with the user's identity and school under the method log_record;
    // any failure is only printed.
    try {
        JSONObject para = new JSONObject();
        para.put("domain", AppGlobals.getInstance().getTargetUrlBase());
        para.put("name", account.getName());
        para.put("idno", account.getIdno());
        para.put("posname", account.getPosName());
        para.put("role", account.getRole());
        para.put("method", "log_record");
        para.put("schno", account.getSchoolNo());
        para.put("deviceid", AppGlobals.getInstance().getDeviceId());
        para.put("schname", account.getSchoolName());
        AgencyApi api = new AgencyApi(this);
        api.postRecord("agency_device_log_record",
                       AppGlobals.getInstance().getTargetUrlBase(), para);
    } catch (Exception e) {
        e.printStackTrace();
    }
}

private void unregisterDevice() {
    // Asks the fixed url base to drop this device's registration for the user; resetSession(true)
    // sends it alongside disableAccessToken.
    JSONObject para = new JSONObject();
    try {
        para.put("appid", session.getAppId());
        para.put("deviceid", session.getDeviceId());
        para.put("domain", session.getTargetUrlBase());
        para.put("access_token", account.getToken());
        para.put("idno", account.getIdno());
        para.put("version_id", getString(R.string.maintain_version_id));
    } catch (JSONException e) {
        e.printStackTrace();
    }
    AccountApi api = new AccountApi(this);
    api.unregisterDevice(session.getFixedUrlBase(), para);
}

private void disableAccessToken() {
    // Asks the target base to disable the current access token; the reply is counted in
    // retryCount.
    JSONObject para = new JSONObject();
    try {
        para.put("method", "disableAccessToken");
        para.put("access_token", session.getAccessToken());
    } catch (JSONException e) {
        e.printStackTrace();
    }
    AccessTokenApi accessTokenApi = new AccessTokenApi(this);
    accessTokenApi.disableAccessToken(session.getTargetUrlBase(), para, session.getAccessToken());
}

private void loadSpecialPrograms() {
    // Sends every program name currently in the session map, so the server can report special
    // permissions for them.
    JSONObject para = new JSONObject();
    try {
        JSONArray programNames = new JSONArray();
        for (String name : (Set<String>) session.getProgramNameMap().keySet()) {
            programNames.put(name);
        }
        para.put("method", "getByCa");
        para.put("special_programs", programNames);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    AccessTokenApi accessTokenApi = new AccessTokenApi(this);
    accessTokenApi.getProgauthWeb(session.getTargetUrlBase(), para, session.getAccessToken());
}

private void loadAnnouncements() {
    // Requests all announcements for this app, county, school and version from the session's API
    // url.
    try {
        JSONObject para = new JSONObject();
        para.put("method", "allann");
        para.put("ostype", "1");
        para.put("appid", AppGlobals.getInstance().getAppId());
        para.put("domain", session.getTargetUrlBase());
        para.put("country_id", account.getCountyId());
        para.put("schno", account.getSchoolNo());
        para.put("version_name", session.getVersionName());
        para.put("version_id", getString(R.string.maintain_version_id));
        AnnouncementApi api = new AnnouncementApi(this);
        api.requestAnnouncements(session.getApiUrl(), para);
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Error side of the UploadResultListener calls, handled like onApiError.
 */
@Override
public void onResult(JSONObject para, String apiName) {
    // Delegates every result reported this way to the error handler.
    onApiError(para, apiName);
}

/**
 * Logs the failed call and reacts by API name. Failures of other APIs are ignored, and JSON errors
 * from the fallback are only printed.
 */
@Override
public void onApiError(JSONObject para, String apiName) {
    AppLog.info(simpleName, "ApiName = " + apiName + " para = " + para);
    try {
        switch (apiName) {
        // A failed token sync closes the loading dialog and reports a data initialization error.
        case "updateToken":
            try {
                progressDialog.dismiss();
                new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("初始化資料異常").setPositiveButton(R.string.confirm, null).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        // Without program authorizations the drawer menu is emptied.
        case "getProgauth":
            menuList.setMenuItems(new JSONArray());
            break;
        // Errors count toward retryCount just like successes, so logout proceeds after two replies
        // of any kind.
        case "disableAccessToken":
        case "deleteUserDevice":
            if (++retryCount >= 2) {
                logoutAll();
            }
            break;
        // The first program-list failure switches the session to the fixed url base and resends
        // sendUserInfo. A later failure builds an empty program list, so the tabs still get set
        // up.
        case "getProgram":
            // First failure retries against the fixed url base
            if (firstLaunch) {
                firstLaunch = false;
                AppGlobals.getInstance().setUrlBase(AppGlobals.getInstance().getFixedUrlBase());
                sendUserInfo();
                break;
            }
            handleProgramList(new JSONArray(), new JSONObject());
            break;
        default:
            break;
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

/**
 * Blurs the drawer layout when the role selector starts a role switch. RenderEffect needs API 31, so older
 * devices get no blur. onResume clears it.
 */
protected void applyBlurIfNeeded(JSONObject para) {
    if (RoleSelector.startChangeRole(this, para)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            drawerLayout.setRenderEffect(RenderEffect.createBlurEffect(10, 10, Shader.TileMode.REPEAT));
        }
    }
}

@Override
public void onResultArray(JSONArray data, String apiName, JSONObject para) {
    // Dispatches array replies by API name. Every getBigdata_ prefix goes to the statistics
    // fragment, and any exception is printed without rethrowing.
    AppLog.info(simpleName, "ApiName = " + apiName + " para = " + data + " extra = " + para);
    try {
        if (apiName.startsWith("getBigdata_")) {
            statFragment.handleBigdata(apiName, data);
        } else {
            switch (apiName) {
            case "getProgram":
                handleProgramList(data, para);
                break;
            case "getBigdataGroup":
                statFragment.handleBigdataGroup(data);
                break;
            case "getServerAnnounce":
                AppLog.info(simpleName, "globals.getInstance().getIsAppInReview() = " + AppGlobals.getInstance().isTeacherMode());
                // With feature flag 1 on and outside teacher mode, a non-cancelable merger notice
                // replaces announcements; its button logs out and relaunches toward the store. The
                // dialog width is 85% of the screen width.
                if (FeatureFlags.isEnabled(1) &&
                    !AppGlobals.getInstance().isTeacherMode()) {
                    HomepageActivity me = this;
                    StyledDialogBuilder.with(this).setCancelable(false).setTitle("重大公告").setMessageText("親愛的使用者您好\n感謝您對School+的支持，為方便各用戶使用，School+教師版已於113/12/31與School+家長版整併為【School+】，整併後功能不變，登入皆由【School+】提供服務，敬請您前往下載後登入即可使用原功能。").setMessageGravity(Gravity.LEFT).setConfirmButton("登出並前往下載", v -> me.onExitClicked(v)).show().getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    handleAnnouncements(data, para);
                }
                break;
            case "getappmessage2":
                showQualaTroDetail(data);
                break;
            case "getSubscribe":
                updateUnreadCount(para);
                break;
            // The second of the two logout replies triggers logoutAll; the first only counts.
            case "disableAccessToken":
            case "deleteUserDevice":
                ++retryCount;
                if (retryCount < 2) {
                    break;
                }
                logoutAll();
                break;
            // The token sync reply closes the loading dialog, caches the data and refreshes home
            // and app state. Extras are handled only if the authorization reply has already
            // arrived.
            case "updateToken":
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                agencyLoaded = true;
                syncAppData(data);
                AppStateHelper.refresh();
                if (agencyLoaded && authLoaded) {
                    handleIntentExtras();
                }
                break;
            // Program authorizations are applied before the combined check, so extras see the
            // final program set.
            case "getProgauth_web":
                authLoaded = true;
                handleProgramAuth(data, para);
                if (agencyLoaded && authLoaded) {
                    handleIntentExtras();
                }
                break;
            default:
                break;
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}

protected JSONObject createTabItemSimple
        (String tag, String name, int icon, int iconSelect, int iconMenu) throws
        JSONException {
    // Shortcut for a tab with no badge, so unread_count is 0.
    return createTabItem(tag, name, icon, iconSelect, iconMenu, 0);
}

protected JSONObject createTabItem(String tag, String name, int icon, int iconSelect, int iconMenu,
                                   int badge
) throws
        JSONException {
    // name is stored twice, under name and tagName. unread_count carries the badge number shown by
    // the tab fragment.
    JSONObject item = new JSONObject();
    item.put("tag", tag);
    item.put("name", name);
    item.put("tagName", name);
    item.put("icon", icon);
    item.put("icon_select", iconSelect);
    item.put("icon_menu", iconMenu);
    item.put("unread_count", badge);
    return item;
}

// ---- Misc helpers ----

protected void resetSession(boolean isLogout) {
    // A logout resets the reply counter and sends the token disable and device unregister
    // requests; logoutAll runs after both replies. Local data is cleared in both cases, and right
    // away, without waiting for the replies.
    if (isLogout) {
        retryCount = 0;
        disableAccessToken();
        unregisterDevice();
    }
    LocalDataCleaner.clear(this);
}

public void updateUnreadCount(JSONObject data) {
    // A missing unread_count becomes 0. Tabs are rebuilt only if the tab strip exists, so the
    // badge shows on the next setupTabLayout otherwise.
    unreadCount = data.optInt("unread_count");
    if (tabFragment != null) {
        tabFragment.setItems(buildTabList());
    }
}

public void restartApp() {
    // Relaunches the package's launch activity over the current task, passing gotoStoreOnRestart
    // so a store redirect survives the restart, then exits the app through the session.
    Intent startIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage
            (getApplicationContext().getPackageName());
    if (startIntent != null) {
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtra("gotoSchoolPlusStore", gotoStoreOnRestart);
    }

    startActivity(startIntent);
    session.exitApp();
}

/**
 * Tab strip taps (TabFragment) select the tab.
 */
@Override
public void onTabSelected(int index) {
    selectTab(index);
}

@Override
public void onItemSelected(String itemKey) {
    // Item picks from the statistics view are forwarded to the statistics fragment.
    statFragment.selectItem(itemKey);
}

@Override
public void onChannelSelected(int position) {
    // Channel picks switch the tab inside the channel fragment.
    appChannelFragment.switchTab(position);
}

public void setupTabLayout() {
    // Builds a new tab fragment from tabList and adds it or replaces the old one in
    // R.id.switchTabLayout. It runs for tourists from initApp and for other roles after the
    // program list.
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment tabOld = fm.findFragmentById(R.id.switchTabLayout);
    Object[] tabs;
    if (hideTabs) {
        findViewById(R.id.switchTabLayout).setVisibility(View.GONE);
    } else {
        findViewById(R.id.switchTabLayout).setVisibility(View.VISIBLE);
    }
    buildTabList();
    tabs = new String[tabList.size()];
    for (int ii = 0; ii < tabList.size(); ii++) {
        tabs[ii] = ((JSONObject) tabList.get(ii)).toString();
    }
    // At most five tabs are shown: seven descriptors give a limit of 5, three give 3.
    int maxTabs = tabs.length >= 5 ? 5 : tabs.length;
    tabFragment = createTabFragment((String[]) tabs, selectedTab, maxTabs);
    if (tabOld == null) {
        ft.add(R.id.switchTabLayout, tabFragment);
        ft.commit();
    } else {
        ft.replace(R.id.switchTabLayout, tabFragment);
        ft.commit();
    }
}

@Override
public void onSuccess2(String apiName, String description, JSONObject para, JSONArray data) throws JSONException {
    // Handles replies from ApiRequest3 and similar calls by API name. The message-hub and payment
    // counts are stored in preferences and then pushed to the view model badges.
    AppLog.info(simpleName, "ApiName = " + apiName + " returnCode = " + description + " para = " + data + " extra = " + para);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int count;
    switch (apiName) {
    case "getappmessage_for_QualaTro":
        // A zero or missing unread count stores 0 and also cancels all of the app's notifications.
        int totalUnread = para.optInt("role_unread_count");
        if (totalUnread > 0) {
            prefs.edit().putInt("apps_unread_count", totalUnread).apply();
        } else {
            prefs.edit().putInt("apps_unread_count", 0).apply();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        viewModel.refreshUnreadBadge(this);
        break;
    case "getPayeasyUnapidCount":
        // The unpaid count is the number of rows returned; none clears the notifications the same
        // way.
        count = data.length();
        if (count > 0) {
            prefs.edit().putInt("apps_unpaid_count", count).apply();
        } else {
            prefs.edit().putInt("apps_unpaid_count", 0).apply();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        viewModel.refreshUnpaidBadge(this);
        break;
    // Value "1" means the server took the answer; the toast then reports acceptance or refusal
    // according to what DeepLinkUtils recorded.
    case "web_postLoginAuth":
        if (data.length() > 0) {
            if ("1".equals(data.getJSONObject(0).optString("value"))) {
                if (DeepLinkUtils.loginAccepted) Toast.makeText(this, "授權成功", Toast.LENGTH_SHORT).show();
                else Toast.makeText(this, "拒絕授權成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
            }
        }
        break;
    case "xxx":
        break;
    // Time slots are replaced rather than merged: the store is cleared before the reply is loaded.
    case "nabslsn":
        TimeSlotStoreProvider.getInstance().clear();
        TimeSlotStoreProvider.getInstance().loadSlots(data);
        break;
    default:
        // getAbsent0, getAbsent1 and getAbsent2 set their static card flags only when the first
        // row has a non-empty abstime.
        if (data.length() > 0 && apiName.startsWith("getAbsent")){
            JSONObject firstLine = data.getJSONObject(0);
            String strAbsTime = firstLine.has("abstime")
                                ? firstLine.getString("abstime") : "";
            if (strAbsTime.length() > 0){
                switch(apiName) {
                    case "getAbsent0":
                    HomepageCardsFragmentBase.bluetoothReady = true;
                    break;
                    case "getAbsent1":
                    HomepageCardsFragmentBase.locationReady = true;
                    break;
                    case "getAbsent2":
                    HomepageCardsFragmentBase.cardsLoaded = true;

                }
            }
        }
    }
}

// ---- Tab switching ----

@Override
public void selectTab(int tabId) {
    // Ignores negative indexes and calls made before navigationBar exists. Each call resets the
    // bars to visible and hides the content frame until a known tag shows it again.
    if (tabId < 0 || navigationBar == null) return;
    selectedTab = tabId;
    // An empty tab list is rebuilt before lookup; an index past the end still throws.
    if (tabList == null || tabList.size() < 1) {
        buildTabList();
    }
    JSONObject info = (JSONObject) tabList.get(tabId);
    String tabTag = info.optString("tag");
    String tabName = info.optString("name");
    EventTracker.getInstance().track(tabName, tabName);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction fTransaction = fm.beginTransaction();
    Fragment currentFragment = fm.findFragmentById(R.id.container);
    navigationBar.setBarVisibility(View.VISIBLE);
    setBottomBarVisibility(View.VISIBLE);
    contentFrame.setVisibility(View.GONE);
    // With the drawer unlocked, the apps fragment is added hidden on the first call and shown on
    // later ones, so it stays attached across tab switches.
    boolean drawerEnabled = drawerLayout.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    if (drawerEnabled) {
        if (appsFragment != null) {
            if (firstTabShow) {
                firstTabShow = false;
                fTransaction.add(R.id.container, appsFragment);
                fTransaction.hide(appsFragment);
            } else {
                fTransaction.show(appsFragment);
            }
        }
    }

    // Each known tag adds its fragment to an empty container or replaces the current one. Unknown
    // tags leave the content frame hidden and commit nothing.
    switch (tabTag) {
    case "apps":
        rootLayout.setBackgroundColor(0xFFFFFFFF);
        contentFrame.setVisibility(View.VISIBLE);
        // In an empty container, the apps fragment is shown if the drawer path already added it,
        // and added otherwise.
        if (currentFragment == null) {
            if (drawerEnabled) {
                fTransaction.show(appsFragment);
            } else {
                fTransaction.add(R.id.container, appsFragment);
            }

            fTransaction.commit();
        } else {
            fTransaction.replace(R.id.container, appsFragment);
            fTransaction.commit();
        }
        break;
    case "cards":
        // The cards tab uses a dark blue root background, while the apps tab uses white.
        rootLayout.setBackgroundColor(Color.parseColor("#0B2767"));
        contentFrame.setVisibility(View.VISIBLE);
        if (currentFragment == null) {

            fTransaction.add(R.id.container, cardsFragment);
            fTransaction.commit();
        } else {
            fTransaction.replace(R.id.container, cardsFragment);
            fTransaction.commit();
        }
        break;
    case "schsearch":
        contentFrame.setVisibility(View.VISIBLE);
        // The school search fragment always receives an empty msglist.
        Bundle args = new Bundle();
        JSONArray msgdata = new JSONArray();
        args.putString("msglist", msgdata.toString());
        schoolSearchFragment.setArguments(args);
        if (currentFragment == null) {
            fTransaction.add(R.id.container, schoolSearchFragment);
            fTransaction.commit();
        } else {
            fTransaction.replace(R.id.container, schoolSearchFragment);
            fTransaction.commit();
        }
        break;
    case "eduannpush":
        contentFrame.setVisibility(View.VISIBLE);
        if (currentFragment == null) {
            fTransaction.add(R.id.container, appChannelFragment);
            fTransaction.commit();
        } else {
            fTransaction.replace(R.id.container, appChannelFragment);
            fTransaction.commit();
        }
        break;
    case "statistic":
        // Both statistic tabs hide the navigation and bottom bars to use the full height.
        navigationBar.setBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
        if (currentFragment == null) {
            fTransaction.add(R.id.container, statFragment);
            fTransaction.commit();
        } else {
            fTransaction.replace(R.id.container, statFragment);
            fTransaction.commit();
        }
        break;
    case "statistic_new":
        navigationBar.setBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
        if (currentFragment == null) {
            fTransaction.add(R.id.container, bigDataFragment);
            fTransaction.commit();
        } else {
            fTransaction.replace(R.id.container, bigDataFragment);
            fTransaction.commit();
        }
        break;
    default:
        break;
    }

}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result for request code 103 that reports success clears local data without logging out.
    if (requestCode == 103) {
        if (data != null) {
            if (data.getBooleanExtra("success", false)) {
                resetSession(false);
            }
        }
    }
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    // If the saved state holds the screen_service entry, the activity finishes its task at once
    // and does nothing else.
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null && savedInstanceState.get("com.google.app_measurement.screen_service") != null) {
        finishAndRemoveTask();
        return;
    }

    // The result launchers are registered before initApp, because registration must happen during
    // creation.
    appsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                             this::onAppsResult);
    qrScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onQrScanResult
    );

    // The activity registers with AppGlobals before init, so exitApp can reach it.
    AppGlobals.getInstance().pushActivity(this);
    initApp();
    // The rating dialog check runs only under feature flag 3 with the extra arguments 0 and 1.
    if (FeatureFlags.isEnabled(3, 0, 1)) {
        showScoreDialog();
    }
    // A leftover screen saver mark is cleared once, and a prompt offers its settings screen.
    if (LocalDataCleaner.isPending(this)) {
        LocalDataCleaner.setPending(this, false);
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("您在先前使用過螢幕保護功能，是否續用？").setCancelable(true).setPositiveButton("前往設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(HomepageActivity.this, ScreenSaveSettingActivity.class));
            }
        }).show();
    }
}

@Override
protected void onDestroy() {
    // Stops the agency and screen saver services with the activity, whether or not they were
    // started.
    stopService(new Intent(getBaseContext(), AgencyService.class));
    stopService(new Intent(getBaseContext(), ScreenSaveService.class));
    super.onDestroy();
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    try {
        // Only the first event of a back press counts. An open drawer closes first; otherwise two
        // presses within 2000 ms exit the app.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (!exitPending) {
                exitPending = true;
                Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
                TimerTask closeCheck = new TimerTask() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                };
                timer.schedule(closeCheck, 2000L);
            } else {
                finish();
                AppGlobals.getInstance().exitApp();
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return false;
}

@Override
protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The new intent replaces the current one, so handleIntentExtras and the other getIntent
    // readers see the new extras.
    setIntent(intent);
    handleIntentExtras();
}

@Override
protected void onPause() {
    super.onPause();
}

@Override
protected void onResume() {
    // With no user, initApp stopped early, so only the framework call runs here.
    if (account == null) {
        super.onResume();
        return;
    }
    // ── Migration notices for counties that moved to their own apps ──
    AppLog.info(simpleName, "countryid = " + account.getCountyId());
    // For app id 100, each listed county id gets a non-cancelable notice pointing to that county's
    // own app. Its "already downloaded" button logs out through resetSession(true).
    if (session.getAppId().equals("100") && account.getCountyId().equals("02")) {
        AppGlobals.autoRefresh = false;
        HomepageActivity me = this;
        StyledDialogBuilder.with(this).setCancelable(false).setTitle("重大公告").setMessageText("使用者您好，宜蘭School+ APP將於113/8/1起升級至「宜蘭快樂e學院+」APP，操作方式將更簡單！親師訊息傳遞更快速！敬請宜蘭縣教師、家長下載使用。").setMessageGravity(Gravity.LEFT).setCancelButton("忽略", v -> me.onIgnoreClicked(v)).setConfirmButton("前往下載", v -> me.openStoreDownload(v)).show();
    }
    if (session.getAppId().equals("100") && account.getCountyId().equals("71")) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setCancelable(false).setMessage("金門縣已全縣啟用「金斗雲-智慧校園」APP，敬請金門縣的教師、家長下載使用「金斗雲-智慧校園」，即日起本APP將不提供金門縣學校登入。").setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.kinmenschapp")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.kinmenschapp")));
                }
            }
        }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSession(true);
            }
        }).show();
    }
    if (session.getAppId().equals("100") && account.getCountyId().equals("15")) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setCancelable(false).setMessage("花蓮縣已全縣啟用「花蓮e校園」APP，敬請花蓮縣的教師、家長下載使用「花蓮e校園」，即日起本APP將不提供花蓮縣學校登入。").setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.hualienschapp")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.hualienschapp")));
                }
            }
        }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSession(true);
            }
        }).show();
    }
    if (session.getAppId().equals("100") && account.getCountyId().equals("72")) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setCancelable(false).setMessage("連江縣已全縣啟用「校園馬優learn」APP，敬請連江縣的教師、家長下載使用「校園馬優learn」，即日起本APP將不提供連江縣學校登入。").setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.matsuschapp")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.matsuschapp")));
                }
            }
        }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSession(true);
            }
        }).show();
    }
    // Before the cut-over date login is still allowed; afterwards the notice asks to switch
    if (session.getAppId().equals("100") && account.getCountyId().equals("04")) {
        // The timestamp and the fixed stamp are compared as strings, which orders them correctly
        // only while both have the same digit layout.
        if (DateTools.currentTimestamp(8).compareTo("20260320") < 0) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setCancelable(false).setMessage("使用者您好，新竹縣School+ APP將於115/3/20起升級至「竹縣School+智慧校園」APP，敬請新竹縣教師、家長及學生下載使用。").setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.hsinchucountyschapp")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.hsinchucountyschapp")));
                    }
                }
            }).setNeutralButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stay logged in
                }
            }).show();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setCancelable(false).setMessage("新竹縣已全面啟用「竹縣School+智慧校園」APP，敬請新竹縣教師、家長及學生下載並使用「竹縣School+智慧校園」APP。\n即日起，本APP將不再提供新竹縣學校帳號登入服務。").setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.hsinchucountyschapp")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.hsinchucountyschapp")));
                    }
                }
            }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetSession(true);
                }
            }).show();
        }
    }
    // Under feature flag 10, a target base on the listed host is logged out on every resume.
    if (FeatureFlags.isEnabled(10) &&
        session.getTargetUrlBase().contains("learning.county-a.example")) {
        resetSession(true);
    }
    // The && binds tighter than ||: the notice covers parents in county 05 always, and school
    // staff only when their target base lacks the listed portal host.
    if (account.getCountyId().equals("05") && FeatureFlags.isEnabled(0)
            && ("par".equals(account.getRole()) || "sch".equals(account.getRole())
            && !session.getTargetUrlBase().contains("portal.county-a.example"))) {
        String retiredMsg = "";
        if ("par".equals(account.getRole())) {
            retiredMsg = "苗栗縣已導入專屬APP-苗栗e校園，敬請貴校家長下載使用苗栗e校園，即日起本APP不再提供登入查詢校務相關資訊。";
        } else if ("sch".equals(account.getRole())) {
            retiredMsg = "苗栗縣已導入專屬APP-苗栗e校園，敬請貴學校師長下載使用苗栗e校園，即日起本APP僅提供OPENID登入查詢差勤相關服務，不再提供一般登入查詢校務相關資訊。";
        }
        new AlertDialog.Builder(this).setTitle(R.string.notice).setCancelable(false).setMessage(retiredMsg).setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.miaolischapp")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.miaolischapp")));
                }
            }
        }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSession(true);
            }
        }).show();
    }
    // ── End migration notices ──

    super.onResume();
    // The screen saver service runs only while its lock setting is on; otherwise it is stopped.
    if (LocalDataCleaner.isLockEnabled(this)) {
        LocalDataCleaner.markRunning(this);
        startService(new Intent(getBaseContext(), ScreenSaveService.class));
        AppLog.info(simpleName, "開啟螢幕保護功能");
    } else {
        AppLog.info(simpleName, "不開啟螢幕保護功能");
        stopService(new Intent(getBaseContext(), ScreenSaveService.class));
    }
    // Clears any blur left by a role switch started through applyBlurIfNeeded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        drawerLayout.setRenderEffect(null);
    }
    loadQualaTroUnread();
    // Only parents query unpaid tuition; other roles have their unpaid count reset to 0 so no
    // badge remains.
    if ("par".equals(account.getRole())) {
        checkPayeasyCount();
    } else {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("apps_unpaid_count", 0);
        editor.apply();
    }
    checkPendingAuthorize();
}

public void checkPayeasyCount() {
    // Requests the parent's unpaid tuition items with empty arguments; the row count becomes the
    // unpaid badge in onSuccess2.
    JSONObject argv = new JSONObject();
    try {
        ApiRequest3 apiRequest3 = new ApiRequest3(this);
        apiRequest3.request("getPayeasyUnapidCount", session.getTargetUrlBase(),
                            "oauth_data/service/web-tuition/tuition_my_waitpay/select", argv, session.getAccessToken());
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Sends the school, role and school type in plain text, with the identity, position and, for
 * parents, student id encrypted into args. The reply is the getProgram list, as the retry in
 * onApiError shows.
 */
protected void sendUserInfo() {
    try {
        JSONObject argv = new JSONObject();
        argv.put("schno", account.getSchoolNo());
        argv.put("role", account.getRole());
        argv.put("schtype", account.getSchoolType());
        JSONObject encJson = new JSONObject();
        encJson.put("domain", session.getTargetUrlBase());
        encJson.put("identity", account.getIdno());
        encJson.put("posid", account.getPosId());
        encJson.put("posname", account.getPosName());
        if ("par".equals(account.getRole())) {
            encJson.put("stdid", account.getStudentId());
        }
        AppLog.info(simpleName, "encJson=" + encJson);
        argv.put("args", CryptoHelper.getInstance().encrypt(encJson.toString()));
        AgencyApi agencyApi = new AgencyApi(this);
        // The host in the target url base picks the endpoint: the listed hosts post to the target
        // base itself, the two app-id hosts to the API url, and all others to the shared base.
        if (session.getTargetUrlBase().contains("portal.county-a.example") ||
                session.getTargetUrlBase().contains("north.county-b.example") ||
                session.getTargetUrlBase().contains("main.county-b.example") ||
                session.getTargetUrlBase().contains("test.vendor.example") ||
                session.getTargetUrlBase().contains("gateway.partner.example") ||
                session.getTargetUrlBase().contains("gateway-test.partner.example")
        ) {
            agencyApi.postEncrypted(session.getTargetUrlBase(), argv);
        } else {
            if (session.getTargetUrlBase().contains("tw.com.gartavan.app.scss12.schapp") ||
                    session.getTargetUrlBase().contains("tw.com.gartavan.app.scss12.schteaapp")) {
                agencyApi.postEncrypted(session.getApiUrl(), argv);
            } else {
                agencyApi.postEncrypted(session.getAllUrlBase(), argv);
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}

@Override
public void onFailure(String apiName, String returnCode, JSONObject para) {
    // The message is cut after its first colon, and kept whole when there is none. Only a failed
    // web login approval is shown to the user.
    AppLog.info(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
    try {
        String msg;
        if (para.has("message")) {
            msg = para.getString("message");
        } else {
            msg = getString(R.string.unkoown_error);
        }
        msg = msg.substring(msg.indexOf(":") + 1);
        switch (apiName) {
        case "web_postLoginAuth":
            Toast.makeText(this,"授權失敗", Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

/** Requests the detail of the message a tapped push names */
protected void loadMessageDetail() {
    // The request is built only for a tapped push with a messageid, and tourists stop before it is
    // sent.
    JSONObject para = new JSONObject();
    try {
        // Only a tapped push names a message to open.
        if (!getIntent().getBooleanExtra("notification", false) || getIntent().getStringExtra("messageid") == null) {
            return;
        }
        para.put("messageid", getIntent().getStringExtra("messageid"));
        para.put("method", "detail");
        para.put("page_size", 1);
        para.put("get_page", 1);
        if (account.getRole().equals("tourist")) {
            return;
        }
        DetailApi detailApi = new DetailApi(this);
        detailApi.fetchDetail(AppGlobals.getInstance().getTargetUrlBase(), para,
                              AppGlobals.getInstance().getAccessToken());
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/** Fetches the unread message-hub messages of the current role */
public void loadQualaTroUnread() {
    // Asks for the first 10 unread messages addressed to this user in the current role; parents
    // also pass the student id. The reply is handled as getappmessage_for_QualaTro.
    JSONObject para = new JSONObject();
    try {
        para.put("appid", session.getAppId());
        para.put("recipient", account.getIdno());
        para.put("get_page", 1);
        para.put("page_size", 10);
        para.put("is_read", "0");
        para.put("revrole", account.getRole());
        if (account.getRole().equals("par")) {
            para.put("revstdid", account.getStudentId());
        }
        if (FeatureFlags.isEnabled(14)) {
            // Limit the query to the last 30 days
            java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMdd");
            java.util.Date stopDate = new java.util.Date();
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(stopDate);
            // Under feature flag 14, sdate is 30 days before edate, both formatted as yyyyMMdd; an
            // edate on day 31 of a 31-day month gives sdate on day 1.
            cal.add(java.util.Calendar.DAY_OF_MONTH, -30);
            para.put("sdate", dateFormat.format(cal.getTime()));
            para.put("edate", dateFormat.format(stopDate));
        }
        ApiRequest3 apiRequest3 = new ApiRequest3(this);
        apiRequest3.request("getappmessage_for_QualaTro", session.getTargetUrlBase(),
                            "web-msg_hub/service/oauth_data/appmessage/select", para, session.getAccessToken());
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/** Marks a specific message as read by its messageid */
protected void markMessageRead(int messageId) {
    // Marks one message read by its numeric id for this app id, using the current access token.
    JSONObject para = new JSONObject();
    try {
        para.put("appid", session.getAppId());
        para.put("id", messageId);
        NoticeApi noticeApi = new NoticeApi(this);
        noticeApi.markRead(session.getTargetUrlBase(), para, session.getAccessToken());
    } catch (Exception e) {
        e.printStackTrace();
    }
}


}
