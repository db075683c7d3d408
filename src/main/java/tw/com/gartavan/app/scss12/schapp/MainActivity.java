/*
 * Runs the app's startup sequence and decides which screen comes next. After a root check, a
 * network check and an optional notification permission request, it reads the installed version
 * and fetches the announced version to see whether an update prompt is needed. It then probes
 * which API address answers, stores device facts in the shared AppGlobals singleton, and walks the
 * tutorial, screen-saver and login steps. Login restores the saved user, shows pending
 * announcements, looks up the device record, optionally asks for guardian consent, validates the
 * access token and opens one of several home pages. Each ApiRequest3 reply comes back through
 * onSuccess2 or onFailure keyed by its category string, and that handler starts the next step, so
 * the steps run as one chain.
 */
package tw.com.gartavan.app.scss12.schapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import api.client.ApiRequest;

import androidx.activity.result.contract.ActivityResultContracts;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.core.AppGlobals;
import app.core.AppLog;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.Optional;

import base.BaseActivity;
import base.LocalDataCleaner;

import app.ui.MessageDialog;
import ui.RootChecker;

import app.core2.AccountManager;
import store.ReadAnnouncements;

import app.permission2.PermissionUtil;

import app.date.DateTools;

import config.ConfigReader;
import config.UserPrefs;

import app.feature.FeatureFlags;

import user.UserInfo;

import consent.ConsentApi;
import consent.ConsentDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.HomepageActivityV2;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.HomepageActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageActivityV4;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The category string passed to each ApiRequest3 call is the key that onSuccess2 and onFailure
 * switch on to pick the next step.
 */
public class MainActivity extends BaseActivity implements ApiCallback {
    /**
     * Created in initVersionInfo together with localStore; ensureStoredKey reads and writes
     * through both, so neither can be used before that point.
     */
    ConfigReader cipher;
    UserPrefs localStore;
    /**
     * The simple class name used as the log tag, e.g. "a.b.MainActivity" gives "MainActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appSettings;
    /**
     * Counts userinfo requests; requestUserInfo increments it before each send and gives up once
     * it exceeds 5, so at most six requests are sent.
     */
    private int retryCount = 0;
    /**
     * Set by loadSavedSession and read afterwards by checkGuardianConsent, requestUserInfo,
     * requestAnnouncements and the userinfo reply, all of which are reached only on the branch
     * where it is non-null and not a tourist.
     */
    private UserInfo userData;
    /**
     * Filled from the package info in initVersionInfo and compared against the announced version
     * in handleVersionResponse.
     */
    private String appVersionName;
    /**
     * Both launchers are registered in onCreate, because the activity result API requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<Intent> settingsRestartLauncher;
    private ActivityResultLauncher<Intent> announceLauncher;

    /**
     * Picks the home page class by feature flags in a fixed order, so a later match overrides an
     * earlier one: with flags 13 and 16 both on, V2 is chosen first and then replaced by V4. App
     * id "150" overrides every flag. Selected launch data is forwarded, and the activity finishes
     * so that back does not return here.
     */
    private void openHomePage() {
        Intent intent = new Intent(this, HomePageNewActivity.class);
        if (FeatureFlags.isEnabled(3)) {
            intent = new Intent(this, HomepageActivityV1.class);
        }
        if (FeatureFlags.isEnabled(13)) {
            intent = new Intent(this, HomepageActivityV2.class);
        }
        if (FeatureFlags.isEnabled(14, 15, 17)) {
            intent.setClass(this, HomepageActivityV3.class);
        }
        if (FeatureFlags.isEnabled(16)) {
            intent.setClass(this, HomepageActivityV4.class);
        }
        if ("150".equals(appSettings.getAppId())) {
            intent.setClass(this, National_libActivity.class);
        }
        // Once checkLaunchExtras has marked init as done, every extra of the launching intent is
        // forwarded; otherwise the empty bundle adds nothing.
        Bundle extras = null;
        if (appSettings.isInitDone()) {
            extras = getIntent().getExtras();
        } else {
            extras = new Bundle();
        }
        if (getIntent().hasExtra("report")) {
            intent.putExtra("report", getIntent().getStringExtra("report"));
        }
        if (getIntent().getBooleanExtra("goPickupStdInfo", false)) {
            intent.putExtra("goPickupStdInfo", true);
        }
        // A guard URI given as an extra takes precedence; the deep-link address is used only when
        // no such extra exists.
        String guardUri = getIntent().getStringExtra("webGuardUri");
        // A link of the app's scheme to host "guard" (<scheme>://guard?origin=…&uuid=…&schno=…) is the
        // visitor's self-registration form: its own address is the guard URI.
        if (guardUri == null && isDeepLinkIntent(getIntent()) && "guard".equals(getIntent().getData().getHost())) {
            guardUri = getIntent().getDataString();
        }
        if (guardUri != null) {
            intent.putExtra("webGuardUri", guardUri);
        }
        // Any link whose scheme matches the app's scheme is forwarded whole, so a guard link
        // travels under both keys.
        if (isDeepLinkIntent(getIntent())) {
            intent.putExtra("webDeepLinkUri", getIntent().getDataString());
        }
        // Applied last, so for any key present in both, the launching intent's extras replace the
        // values put above.
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }

    //<editor-fold desc="Section 1: GooglePlay服務">
    private void checkPlayServices() {
        // The result of the availability request is not awaited, and initAll continues with its
        // next steps either way.
        if (!isPlayServicesAvailable(this)) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status code returns false.
     */
    public boolean isPlayServicesAvailable(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }
    //</editor-fold>

    // 利用userData檢查登入歷程，並決定是否維持原本的URL。
    private void loadSavedSession() {
        userData = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(logTag, "userData = " + userData);
        // 沒有userData或是訪客，前往選擇伺服器頁面。
        if (userData == null || userData.getRole().equals("tourist")) {
            AppLog.debug(logTag, "===== 第一次登入 =====");
            openAccountServer();
        } else {
            String targetBase = userData.getTargetUrl();// 讀出最後使用的URL
            // The saved URL is looked up in the server list held by AppGlobals. The loop has no
            // break, so when several entries share that URL the last one's values win. When no
            // entry matches, the current URL settings stay as they are.
            JSONArray appServerArray = AppGlobals.getInstance().getServerList();
            // 用這個URL去檢查server清單，看這個URL是否還存在。
            for (int i = 0; i < appServerArray.length(); i++) {
                JSONObject data = appServerArray.optJSONObject(i);
                String url = data.optString("targetURLBase");
                if (targetBase != null && targetBase.equals(url)) {
                    AppLog.debug(logTag, "接續上次越位狀態，切換至 " + url);
                    AppGlobals.getInstance().setTargetUrlBase(data.optString("targetURLBase"));
                    // A blank fixedTargetURLBase or AlleTargetURLBase falls back to targetURLBase,
                    // so a matching entry always sets both derived bases.
                    AppGlobals.getInstance().setFixedUrlBase(StringUtil.isBlank(data.optString("fixedTargetURLBase")) ? data.optString("targetURLBase") : data.optString("fixedTargetURLBase"));
                    AppGlobals.getInstance().setAllUrlBase(StringUtil.isBlank(data.optString("AlleTargetURLBase")) ? data.optString("targetURLBase") : data.optString("AlleTargetURLBase"));
                    AppGlobals.getInstance().setClientId(data.optString("clientID"));
                    AppGlobals.getInstance().setClientSecret(data.optString("clientSecret"));
                }
            }
            // Announcements are requested even when no server entry matched the saved URL.
            requestAnnouncements(); //訊息通知--取得最新公告、白名單
        }
    }

    //<editor-fold desc="Section 3: 訊息公告">
    //獲取App版號，存到AppGlobals，再透過getAppVersion，比較版號大小。
    private void initVersionInfo() {
        // The stores are created here because ensureStoredKey, called next, needs both of them.
        localStore = new UserPrefs(getApplicationContext());
        cipher = new ConfigReader(getApplicationContext(), localStore);
        ensureStoredKey();
        try {
            // A failure here or in the view setup below is only printed. requestAppVersion is then
            // skipped, and nothing else moves startup forward.
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0); //取應用程式版號
            appVersionName = pInfo.versionName;
            // The version name is later sent as version_name in requestAnnouncements.
            appSettings.setVersionName(appVersionName);

            // Only one loading treatment applies. The first set of flags shows the version as "x
            // 版" text; failing that, flag 14 plays a looping video packaged with the app.
            if (FeatureFlags.isEnabled(3) || FeatureFlags.isEnabled(13) || FeatureFlags.isEnabled(15, 16)) {
                AlleTextView tvVersion = (AlleTextView) findViewById(R.id.versionText);
                tvVersion.setText(String.format("%s 版", appVersionName));
            } else if (FeatureFlags.isEnabled(14)) {
                Uri videoResPath = Uri.parse("android.resource://" + getPackageName() + "/2131820546");
                final VideoView bkgVideo = (VideoView) findViewById(R.id.bg_loading_video);
                bkgVideo.setOnPreparedListener(mediaPlayer -> {
                    mediaPlayer.setLooping(true);
                    // Returning true marks each info event as handled. When the first frame
                    // renders, the background is cleared to transparent so that the video is
                    // visible.
                    mediaPlayer.setOnInfoListener((mediaPlayer2, i, i1) -> {
                        if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            bkgVideo.setBackgroundColor(0x00000000);

                        }

                        return true;
                    });
                });
                bkgVideo.setVideoURI(videoResPath);
                bkgVideo.start();
            }
            // This request goes to the API URL as it stands, before checkServerAndInit probes for
            // a reachable one.
            requestAppVersion();// 取得目前版本號，開始進行公告要推播什麼出來
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // </editor-fold>

    private void checkGuardianConsent() {
        //刷新accessToken
        appSettings.setAccessToken(userData.getToken());
        // The session's tokens and target URL are copied into AppGlobals before either branch, so
        // the consent and userinfo requests use this user's values.
        appSettings.setPreauthToken(userData.getPreauthToken());
        appSettings.setTargetUrlBase(userData.getTargetUrl());

        // Only users in age group "u13" go through the consent dialog; all others go straight to
        // token validation in requestUserInfo.
        if ("u13".equals(userData.getAgeGroup())) {
            new ConsentApi(this).getCa(new ApiRequest.ResultCallback() {
                ConsentDialog dialog;
                @Override
                public void onSuccess(JSONArray resultAry, JSONObject para) {
                    AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getCa", para, resultAry));
                    // Only the first element's success flag is checked; on failure its message is
                    // passed to onError.
                    JSONObject result = resultAry.optJSONObject(0);
                    if (!result.optBoolean("success")) {
                        onError(result.optString("message"));
                        return;
                    }
                    dialog =  new ConsentDialog(MainActivity.this);
                    dialog.show(resultAry, true, userData.getUid(), new ConsentDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(JSONObject rsp) {
                            try {
                                // A confirm that arrives after the activity has started finishing
                                // does nothing. Otherwise the consent is saved, the account is
                                // updated and this activity closes, without calling
                                // requestUserInfo or openHomePage.
                                if (!MainActivity.this.isFinishing()) {
                                    new ConsentApi(MainActivity.this).save(rsp);
                                    AccountManager.getInstance().updateUserInfo(rsp);
                                    dialog.dismiss();
                                    MainActivity.this.finish();
                                }
                            } catch (Exception e) {
                                AppLog.error(tag, e.toString());
                            }
                        }
                    });
                }
                @Override
                public void onError(String code) {
                    AppLog.debug(tag, String.format("%s: result = %s", "getCa", code));
                    // Keeps the text after the first colon, e.g. "E12:denied" becomes "denied".
                    // Without a colon, indexOf gives -1 and the whole string is shown.
                    String errorMsg = code.substring(code.indexOf(":") + 1);
                    new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.confirm, null).show();
                }
            });
        } else {
            requestUserInfo();
        }
    }
    /**
     * Startup continues through checkServerAndInit unless version_info has a non-empty title that
     * isNewerVersion accepts. In that case startup halts behind a non-cancelable update dialog.
     */
    private void handleVersionResponse(JSONObject extra) {
        if (extra.has("version_info")) {
            JSONObject versionData = extra.optJSONObject("version_info");
            if (versionData == null) {
                checkServerAndInit();
            } else {
                String newVersion = versionData.optString("title");
                AppLog.debug(logTag, "newVersion = " + newVersion);
                if (newVersion.isEmpty()) {
                    checkServerAndInit();
                } else {
                    if (isNewerVersion(appVersionName, newVersion)) { //發現新版本
                        AppLog.debug(logTag, "有新版本");
                        runOnUiThread(new Runnable() {
                            final boolean[] processed = {false}; //讓dialog內的請查看GooglePlay按下去後，結束dialog不再繼續執行
                            @Override
                            public void run() {
                                try {
                                    new MessageDialog(MainActivity.this).withMessage(getString(R.string.notice), getString(R.string.has_new_ver))
                                            .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            processed[0] = true;
                                                            try {
                                                                // The market scheme is tried first, and the same
                                                                // listing is opened over https when no app handles
                                                                // it. Request code 100 has no branch in
                                                                // onActivityResult, so returning from the store does
                                                                // nothing further.
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                                                startActivityForResult(intent, 100);
                                                            } catch (ActivityNotFoundException anfe) {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                                                startActivityForResult(intent, 100);
                                                            }
                                                        }
                                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            // A dismissal without the button press finishes the
                                                            // activity. After the press, the activity stays open
                                                            // while the store page is shown.
                                                            if (!processed[0]) {
                                                                finish();
                                                            }
                                                        }
                                                    }).setCancelable(false)
                                        .create()
                                        .show();
                                } catch (Exception e) {
                                    // If the dialog cannot be shown, startup continues as if no
                                    // update had been announced.
                                    e.printStackTrace();
                                    checkServerAndInit();
                                }
                            }
                        });
                    } else {
                        checkServerAndInit();
                    }
                }
            }
        } else {
            checkServerAndInit();
        }
    }
    /**
     * Compares the dot-separated components as integers one by one, e.g. app "2.3.0" against
     * announced "2.4.1". This returns true only when the announced version is larger and ends in
     * 1, so "2.4.1" prompts an update while "2.4.0" does not.
     */
    private boolean isNewerVersion(String appVersionName, String newVersion) {
        // Teacher mode is set on every path and is true only when the installed version is higher
        // than the announced one. For example, app "2.5.0" against "2.4.1" gives cmp < 0, so
        // teacher mode is true and there is no prompt. A parse failure lands in the catch, which
        // clears teacher mode and reports no update.
        try {
            int cmp = compareVersions(newVersion, appVersionName);
            String ver = appVersionName.replaceAll("\\.", "");
            boolean forceRenew1 = ver.endsWith("1");
            newVersion = newVersion.replaceAll("\\.", "");
            // The test for a trailing 1 runs on the digits with the dots removed, so "2.4.1"
            // becomes "241".
            boolean forceRenew = newVersion.endsWith("1");
            AppLog.debug(logTag, "App版號 = " + ver);
            AppLog.debug(logTag, "公告版號 = " + newVersion);
            if (cmp > 0) {
                AppLog.debug(logTag, "公告是否強制更新 = " + forceRenew);
                AppGlobals.getInstance().setTeacherMode(false);
                if (forceRenew) {//比較最後一碼，是否需要強制更新
                    return true;
                } else {
                    return false;
                }
            } else if (cmp < 0) {
                AppGlobals.getInstance().setTeacherMode(true);
                return false;
            } else {
                AppGlobals.getInstance().setTeacherMode(false);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.getInstance().setTeacherMode(false);
            return false;
        }
    }

    /**
     * Returns a negative, zero or positive value as Integer.compare does. Missing components count
     * as 0, so "2.4" equals "2.4.0" and "2.10" is greater than "2.9". A non-numeric or empty
     * component throws NumberFormatException.
     */
    private int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    //<editor-fold desc="Section 4: 前往下一個 Activity">
    private void openAccountServer() {
        // Copies every extra of the launching intent to the server-choice screen, though not its
        // data URI. The activity then finishes, so back does not return here.
        Intent intent = new Intent(this, AccountServerActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    //</editor-fold>

    // 按照步驟順序跑下去，每個步驟要相應的執行內容a；
    // 執行內容a 結束才能跑下一個導頁b，而此導頁c (tutorial)執行完又跳回a，才能繼續跑下一個步驟。
    private void runStep(String step) {
        AppLog.debug(logTag, "step = " + step);
        try {
            // A step missing from the initial data throws JSONException, which is only printed, so
            // no further step runs.
            JSONObject data = appSettings.getInitialData().getJSONObject(step);
            switch (step) {
                case "tutorial":
                    // The tutorial runs only when it is enabled in the initial data and the
                    // TutorialActivityCheck preference is still "0", which is also the default
                    // when the preference was never stored.
                    if (data.getBoolean("enable")
                            && PreferenceManager.getDefaultSharedPreferences(this).getString("TutorialActivityCheck", "0").equals("0")) {
                        Intent intent = new Intent(this, TutorialActivity.class);
                        // One specific package name uses TutorialNewActivity in place of
                        // TutorialActivity.
                        if (getPackageName().equals("tw.com.ischool.ntpc")) {
                            intent.setClass(this, TutorialNewActivity.class);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("data", data.toString());
                        intent.putExtras(bundle);
                        // Request code 1 brings control back through onActivityResult to
                        // openScreenSaverOrLogin, whatever the result code.
                        startActivityForResult(intent, 1);
                    } else {
                        openScreenSaverOrLogin();
                    }
                    break;
                case "login":
                    loadSavedSession();
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 尚未儲存金鑰時，產生一組新的並加密保存
    private void ensureStoredKey() {
        // A key is generated only when none is stored: 17 random characters, encoded through
        // cipher before being saved.
        if (localStore.getKey().isEmpty()) {
            String rawKey = DateTools.randomString(17);
            String encoded = cipher.encode(rawKey);
            localStore.setKey(encoded);
        }
    }


    // 執行內容
    private void initAll() {
        // The order matters. Device facts and the init flag are stored in AppGlobals before
        // runStep starts the steps that send and forward them.
        checkPlayServices();
        fetchFcmToken();
        saveScreenSize();
        checkNfcSupport();
        checkLaunchExtras();
        saveDeviceInfo();
        runStep("tutorial");
    }

    private void onAnnounceResult(ActivityResult activityResult) {
        // Only RESULT_OK resumes startup with the device lookup; any other result code leaves
        // startup stopped on this screen.
        if (RESULT_OK == activityResult.getResultCode()) {
            requestUserDevice();
        }
    }

    private void onSettingsResult(ActivityResult activityResult) {
        // The app restarts only on RESULT_OK from the settings screen; any other result does
        // nothing.
        if (RESULT_OK == activityResult.getResultCode()) {
            restartApp();
        }
    }

    private void onExitClicked(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onWifiSettingsClicked(DialogInterface dialogInterface, int i) {
        settingsRestartLauncher.launch(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * The grant result is ignored, so startup continues the same way whether or not notifications
     * were allowed.
     */
    private void onNotificationResult(boolean isGranted) {
        initVersionInfo();
    }

    private void openScreenSaverOrLogin() {
        // When LocalDataCleaner says to run, the screen saver is shown first, and its request code
        // 1105 resumes with the login step afterwards.
        if (LocalDataCleaner.shouldRun(this)) {
            Intent saverIntent = new Intent(this, ScreenSaveActivity.class);
            startActivityForResult(saverIntent, 1105);
        } else {
            runStep("login");
        }
    }

    private void checkServerAndInit() {
        try {
            // The data must be loaded before initAll, because runStep reads the tutorial and login
            // entries from it. If loading throws, the probe thread never starts and startup stops.
            appSettings.loadInitialData();
            // The reachability probe does blocking network calls on its own thread. initAll is
            // posted to the UI thread only after the probe finishes, so later requests use the
            // chosen API URL.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These are blocking calls, so they run off the UI thread. For five listed
                    // package names the fallback is the target URL base, and for any other package
                    // it is the all-URL base. If the fallback is also unreachable, the API URL is
                    // left unchanged and initAll still runs.
                    if (!isUrlReachable(AppGlobals.getInstance().getApiUrl())) {
                        if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp") ||
                                getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp") || getPackageName().equals("tw.com.gartavan.app.scss12.kinmenschapp") ||
                                getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {
                            if (isUrlReachable(appSettings.getTargetUrlBase())) {
                                AppGlobals.getInstance().setApiUrl(appSettings.getTargetUrlBase());
                            }
                        } else if (isUrlReachable(appSettings.getAllUrlBase())) {
                            AppGlobals.getInstance().setApiUrl(appSettings.getAllUrlBase());
                        }
                    }
                    runInitOnUiThread();
                }
            }).start();

            // This request runs alongside the probe thread and uses the target URL base, not the
            // probed API URL; its reply or failure only updates the private school settings.
            if (FeatureFlags.isEnabled(3)) {
                // 先以設定檔中的私有機構代碼為預設值，再向後台查詢
                appSettings.setPassedPrivateSchno(appSettings.getInitialData().optString("passed_private_schno"));
                requestNtpcPrivateLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runInitOnUiThread() {
        runOnUiThread(this::initAll);
    }


    /**
     * Sends a blocking GET with a new OkHttpClient, so it must not run on the UI thread. Only a
     * 2xx response counts as reachable, and an IOException such as a timeout returns false. The
     * try-with-resources block closes the response.
     */
    public boolean isUrlReachable(String test_url) {
        boolean bOk;
        OkHttpClient okClient = new OkHttpClient();
        Request okRequest = new Request.Builder().url(test_url).build();
        try (Response okResponse = okClient.newCall(okRequest).execute()) {
            AppLog.debug(logTag, "okResponse = " + okResponse);
            if (okResponse.isSuccessful()) {
                bOk = true;
            } else bOk = false;
            return bOk;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void saveDeviceInfo() {
        // Stored for later steps; the device id, for example, is sent by requestUserDevice.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        AppLog.debug(logTag, "here_test = " + android_id);
        appSettings.setDeviceId(android_id);
        appSettings.setDeviceModel(model);
        appSettings.setOsVersion(release);
    }


    /**
     * Relaunches the app's own launcher entry with CLEAR_TOP so it returns to the start screen,
     * then asks AppGlobals to exit the current task.
     */
    private void restartApp() {
        //要跳回起始頁，加上CLEAR_TOP flag
        Intent restartIntent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (restartIntent != null) {
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(restartIntent); // 重新依照預設開啟此APP
        AppGlobals.getInstance().exitApp(); // 結束此task
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. Request code 1105 from the screen saver continues with
        // login, and 1 from the tutorial continues with the screen-saver check. Other codes, such
        // as 100 from the store page, do nothing.
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(logTag, "MainActivity requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == 1105) {
            runStep("login"); //ScreenSaverActivity執行結束後，繼續導向login步驟
        } else if (requestCode == 1) {
            openScreenSaverOrLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_main);
        appSettings = AppGlobals.getInstance();
        // 註冊ActivityResult回呼
        announceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> {
            onAnnounceResult(activityResult);
        });
        settingsRestartLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> {
            onSettingsResult(activityResult);
        });

        // A rooted device stops startup behind a non-cancelable dialog whose only button closes
        // the activity.
        if (RootChecker.isRooted()) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setCancelable(false).setMessage("您的行動裝置疑似已破解原廠限制(root)，為保障您的帳戶安全與避免資料外洩風險，您的行動裝置暫不開放使用。")
                    .setPositiveButton("關閉APP", (dialog, which) -> onExitClicked(dialog, which))
                    .show();
        } else if (!appSettings.isNetworkAvailable(this)) {
            // Without a network the user can open Wi-Fi settings; only a RESULT_OK return from
            // there restarts the app through onSettingsResult.
            new AlertDialog.Builder(this).setMessage(R.string.no_network).setNegativeButton(R.string.confirm,
                    (dialog, which) -> onWifiSettingsClicked(dialog, which)).show();
        } else {
            // When requestPermissionsIfNeeded returns true, startup waits for its callback, which
            // calls initVersionInfo. The early return prevents a second call on the same path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && PermissionUtil.requestPermissionsIfNeeded(this, null, new String[]{Manifest.permission.POST_NOTIFICATIONS}, isGranted -> {
                onNotificationResult(isGranted);
            })) {
                return;
            }
            // Reached below Android 13, or when no permission request was needed.
            initVersionInfo();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //若本頁面已在堆疊中，會執行此onNewIntent。故尚未啟動的Activity要等待此時呼叫它
        //(設定Activity中清除資料重啟後會用到此)
        setIntent(intent);
    }

    // 依據 getUserDevice回傳的資料筆數，決定接著的執行內容
    protected void requestUserDevice() {
        // Sent to the fixed URL base with the device id saved by saveDeviceInfo; the reply is
        // handled under getUserDevice in onSuccess2.
        try {
            JSONObject userDevice = new JSONObject();
            userDevice.put("deviceid", appSettings.getDeviceId());
            userDevice.put("appid", appSettings.getAppId());
            userDevice.put("version_id", getString(R.string.maintain_version_id));
            new ApiRequest3(this).request("getUserDevice" //category
                    , appSettings.getFixedUrlBase()
                    , "scss-server/service/scss/webapi/userdevice/select" //path
                    , userDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestUserInfo() {
        // For example, counts 0 to 5 each send a request and increment, so the seventh call sees 6
        // and shows the error dialog. The shown code never resets the count, so any later call
        // from this activity shows the dialog again.
        if (retryCount > 5) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.loading_role_error).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming logs the user out and restarts the session flow through
                    // loadSavedSession.
                    AccountManager.getInstance(MainActivity.this).logout();
                    loadSavedSession();
                }
            }).show();
        } else {
            retryCount++;
            try {
                JSONObject args = new JSONObject();
                // The token is checked against the target URL base; the userinfo reply then
                // compares the returned identity with the stored id number.
                args.put("access_token", userData.getToken());
                new ApiRequest3(MainActivity.this).request("userinfo", appSettings.getTargetUrlBase(), "oauth_auth/service/token/oauth_userinfo/select", args);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String category, String msg, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + category + " returnCode = " + msg + " para = " + para);
        try {
            switch (category) {
                case "getNtpcPrivateLogin":
                    // On failure the private school codes fall back to passed_private_schno from
                    // the initial data, the same default set before the request.
                    appSettings.setPassedPrivateSchno(appSettings.getInitialData().optString("passed_private_schno"));
                    AppLog.debug(logTag, "PassedPrivateSchno = " + appSettings.getPassedPrivateSchno());
                    break;
                case "userinfo":
                    AppLog.debug(logTag, "message = " + Optional.ofNullable(para.optString("message")).orElse("使用者資料異常"));
                    // A failed userinfo request is treated as not logged in: the account is logged
                    // out and loadSavedSession restarts the session flow.
                    AccountManager.getInstance(this).logout();
                    loadSavedSession(); //使用者資料異常　等於沒有登入過一樣
                    break;
                case "getAppVersion":
                    // A failed version lookup does not block startup; it continues as if no update
                    // had been announced.
                    checkServerAndInit();
                    break;
                default:
                    // Any other category shows the server's message, or a generic error text when
                    // para has no message.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(Optional.ofNullable(para.optString("message", null)).orElse(getString(R.string.unkoown_error)))
                            .setPositiveButton(R.string.confirm, null).show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String category, String msg, JSONObject para, JSONArray resultAry) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + category + " returnCode = " + msg + " para = " + resultAry + " extra = " + para);
        switch (category) {
            case "getAppVersion": // 取得目前版本號，開始進行公告要推播什麼出來
                // The version information is read from the extra object, not from the result
                // array.
                handleVersionResponse(para);
                break;
            case "getUserDevice":
                // An empty result means the server holds no record for this device, so the user is
                // logged out and sent to choose a server.
                if (resultAry.length() < 1) {
                    //裝置裡沒有個資
                    AccountManager.getInstance(this).logout();
                    openAccountServer();
                } else {
                    //有裝置資訊 ---> 將裝置id寫入帳號資訊
                    int userDeviceId = resultAry.getJSONObject(0).getInt("id");
                    // Only the id of the first row is stored in the account.
                    AccountManager.getInstance(this).setDeviceId(userDeviceId);
                    //檢查家長同意
                    checkGuardianConsent();
                }
                break;
            case "userinfo"://利用使用者access_token，取得識別碼，去驗證此帳號 是否可以使用？
                JSONObject data = (JSONObject) resultAry.get(0);
                // The token is accepted only when the returned identity equals the stored id
                // number. A mismatch or a missing identity triggers another attempt through
                // requestUserInfo, limited by retryCount.
                if (data.has("identity") && userData.getIdno().equals(data.getString("identity"))) {
                    AccountManager.getInstance(this).updateUserInfo(data);
                    AppLog.debug(logTag, "有效access_token，直接進入APP");
                    openHomePage();
                } else {
                    AppLog.debug(logTag, "===== access_token無效，第 " + retryCount + " 次=====");
                    requestUserInfo();
                }
                break;
            case "getNtpcPrivateLogin": //新北市ntpc私有機構有單獨系統
                onPrivateLoginResponse(resultAry, para);
                break;
            case "allann"://訊息通知-取得最新公告、白名單。
                onAnnouncementsResponse(resultAry, para);
                break;
            default:
                break;
        }
    }

    private void checkNfcSupport() {
        try {
            // There are three outcomes. No adapter, or an adapter that is turned off, gives false.
            // An enabled adapter gives true, except for one package name that is always treated as
            // unsupported.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter == null) {
                appSettings.setNfcSupported(false);
                AppLog.debug("info", "不支援NFC");
            } else if (nfcAdapter != null && nfcAdapter.isEnabled()) { //手機支援 並且 功能開啟
                if (getPackageName().equals("tw.com.gartavan.app.scss12.schappnon")) {
                    appSettings.setNfcSupported(false);
                    AppLog.debug("info", "非NFC版");
                } else {
                    appSettings.setNfcSupported(true);
                    AppLog.debug("info", "NFC is OK");
                }
            } else {
                appSettings.setNfcSupported(false);
                AppLog.debug("info", "不支援NFC");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkLaunchExtras() {
        // Any extras at all on the launching intent mark init as done, which makes openHomePage
        // forward every launching extra later.
        if (getIntent().getExtras() != null) {
            appSettings.setInitDone(true);
        }
    }

    private void fetchFcmToken() {
        // The request is asynchronous, so the token is stored whenever the task completes,
        // possibly after later steps have started. A failure stores the literal "no token".
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    AppLog.debug(logTag, "Fetching FCM registration token failed");
                    appSettings.setFcmToken("no token");
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                AppLog.debug(logTag, "onComplete: " + token);
                appSettings.setFcmToken(token);
            }
        });
    }

    private void saveScreenSize() {
        // The pixel size comes from the current display metrics, which follow the current
        // orientation.
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;
        appSettings.setScreenWidth(width);
        appSettings.setScreenHeight(height);
    }

    /**
     * Returns true only when the intent carries a data URI whose scheme equals the "scheme"
     * meta-data string declared for this activity. Any exception, such as absent meta-data, yields
     * false. The host and path are only logged.
     */
    private boolean isDeepLinkIntent(Intent intent) {
        AppLog.debug(logTag, "=====DeepLinkIntent=====");

        if (intent != null && intent.getData() != null) {
            AppLog.debug(logTag, "get_DeepLinkUri = " + intent.getData());

            try {
                Uri deepLinkUri = intent.getData();
                String intentScheme = deepLinkUri.getScheme();
                String intentHost = deepLinkUri.getHost();
                String intentPath = deepLinkUri.getPath();
                AppLog.debug(logTag, "DeepLink_Intent_Scheme = " + intentScheme);
                AppLog.debug(logTag, "DeepLink_Intent_Host = " + intentHost);
                AppLog.debug(logTag, "DeepLink_Intent_Path = " + intentPath);

                PackageManager packageManager = getPackageManager();
                ActivityInfo activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                Bundle bundle = activityInfo.metaData;
                String app_Scheme = bundle.getString("scheme", "");

                AppLog.debug(logTag, "App_Scheme = " + app_Scheme);
                if (app_Scheme.equals(intentScheme)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void onPrivateLoginResponse(JSONArray resultAry, JSONObject para) {
        try {
            //@param resultAry: 回傳使用者所帶的私有機構班級介接代碼
            //@param para {release_switch: "1" or "0" }：回傳私有機構開關：若為0則關閉所有私有機構

            //---釋出開關 release_switch (para)
            if (para.length() > 0) {
                // Only when para has at least one field: a release_switch of "0" turns private
                // schools off, and any other value, including an absent one, turns them on.
                String release = para.optString("release_switch");
                AppLog.debug(logTag, "PassedPrivateSchno_release_switch = " + release);
                if ("0".equals(release)) {
                    appSettings.setPrivateSchoolReleased(false);
                } else {
                    appSettings.setPrivateSchoolReleased(true);
                }
            }
            //---私有機構代碼 (resultAry)
            if (resultAry.length() > 0) {
                // Joins every schno with a trailing comma, e.g. rows "A1" and "B2" give "A1,B2,".
                // An empty array keeps the default set before the request.
                String sessionId = "";
                for (int i = 0; i < resultAry.length(); i++) {
                    JSONObject dataObj = resultAry.getJSONObject(i);
                    sessionId += dataObj.optString("schno") + ",";
                }
                appSettings.setPassedPrivateSchno(sessionId);
                AppLog.debug(logTag, "PassedPrivateSchno = " + appSettings.getPassedPrivateSchno());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAnnouncementsResponse(JSONArray resultAry, JSONObject para) throws JSONException {
        // With no announcements and no extra fields, startup continues directly to
        // requestUserDevice.
        if (resultAry.length() < 1 && para.length() < 1) {
            requestUserDevice();
            return;
        }
        JSONArray showMsg = new JSONArray();
        // When para marks the response as blocked, only announcements flagged blocked are shown,
        // read or not; otherwise only those whose id ReadAnnouncements has not recorded. For
        // example, blocked true with ids 5 (blocked) and 6 (not) shows only 5.
        boolean cantOpen = para.optBoolean("blocked");
        for (int i = 0; i < resultAry.length(); i++) {
            JSONObject data = resultAry.getJSONObject(i);
            int dataId = data.optInt("id");
            if (cantOpen) {
                if (data.optBoolean("blocked")) {
                    showMsg.put(data);
                }
            } else {
                if (!ReadAnnouncements.getInstance(this).contains(dataId)) {
                    showMsg.put(data);
                }
            }
        }
        // With nothing left to show, startup continues directly. Otherwise the announce screen
        // must return RESULT_OK to resume it through onAnnounceResult.
        if (showMsg.length() > 0) {
            Intent intent = new Intent(this, FullAnnounceActivity.class);
            intent.putExtra("showData", showMsg.toString());
            intent.putExtra("blocked", cantOpen);
            announceLauncher.launch(intent);
        } else {
            requestUserDevice();
        }
    }

    /**
     * Queries the private login program at the target URL base; the answer arrives under
     * getNtpcPrivateLogin in onSuccess2 or onFailure.
     */
    private void requestNtpcPrivateLogin() {
        try {
            JSONObject args = new JSONObject();
            args.put("program_name_en", "ntpc_private_login");
            new ApiRequest3(this).request("getNtpcPrivateLogin", AppGlobals.getInstance().getTargetUrlBase(), "web-app_program/rest/service/auth", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the version id string resource as appid, unlike requestAnnouncements, which sends the
     * configured app id. The reply category getAppVersion leads to handleVersionResponse.
     */
    private void requestAppVersion() {
        try {
            JSONObject args = new JSONObject();
            args.put("method", "allann");
            args.put("ostype", "1");
            args.put("appid", getString(R.string.maintain_version_id)); //取得目前版本號，開始進行公告要推播什麼出來。
            new ApiRequest3(this).request("getAppVersion", appSettings.getApiUrl(), "web-app_program/rest/service/announce", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //訊息通知--取得最新公告、白名單
    private void requestAnnouncements() {
        // Needs userData, so it is called only from the logged-in branch of loadSavedSession. The
        // reply arrives under allann and is handled by onAnnouncementsResponse.
        try {
            JSONObject args = new JSONObject();
            args.put("method", "allann");
            args.put("ostype", "1");
            args.put("appid", AppGlobals.getInstance().getAppId());
            args.put("domain", appSettings.getTargetUrlBase());
            args.put("country_id", userData.getCountyId());
            args.put("schno", userData.getSchoolNo());
            args.put("version_name", appSettings.getVersionName());
            args.put("version_id", getString(R.string.maintain_version_id)); //app的公告訊息編號
            new ApiRequest3(this).request("allann", appSettings.getApiUrl(), "web-app_program/rest/service/announce", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
