/*
 * Process-wide singleton holding server addresses, tokens, device facts, status flags, module
 * permissions and the list of open activities. The first getInstance call builds it and parses the
 * config asset. The URL fields are seeded from that JSON and can later be overwritten by the
 * setters. registerPrograms joins the permissions stored in PrefsHelper with the static
 * MODULE_CLASSES registry to build userProgramArray, which buildUserProgramArray and
 * getTopMenuArray read; modules must therefore be registered before it runs. User-facing getters
 * ask AccountManager for the current user on each call and fall back to empty values when there is
 * none.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.sign.StringPair;
import user.ConfigItem;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.UserInfo;

/**
 * 全域狀態：伺服器網址、token、裝置資訊、模組權限與開啟中的 Activity。
 * 伺服器清單與初始網址讀自 assets/app_config.json。
 */
public class AppGlobals {
    private static final String CONFIG_FILE = "app_config.json";
    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static AppGlobals instance;

    /** 設定頁頂端依身分的底色：sch/sol、par、std、crd、tourist、其他 */
    public static String[] themeColors = {"#3F7FBF", "#E58A2E", "#4CAF50", "#8E6BBF", "#7F8C8D", "#5399EB"};
    /** 以單一登入或外部連結開啟的新北模組 */
    public static final List<String> ntpcAppKeys = Arrays.asList("ntpc_esa", "ntpc_platform", "ntpc_highschool", "ntpc_camp",
            "ntpc_f4a_login", "ntpc_oha_classroom", "ntpc_bar", "ntpc_bank", "ntpc_store", "ntpc_bdp");
    /** 以連結或對話框開啟的外部學習資源 */
    public static final List<String> otherAppKeys = Arrays.asList("knowledge_video", "ntpc_art", "ntpc_junyi", "ntpc_learn",
            "ntpc_pagamo", "ntpc_adl", "ntpc_google", "chc_school_feature", "app-camp", "ntpc_yt", "app-constructmgt",
            "app-runbar", "taitung_stdweb");
    /** 經 OIDC 入口開啟的嘉義資源 */
    public static final List<String> chiayiAppKeys = Arrays.asList("oidcebook", "coolenglish", "adl", "learn");
    /** 首頁回到前景時是否重新整理 */
    public static boolean autoRefresh = true;
    public static boolean DEBUG = false;

    /** prog_name_en 對應的模組畫面，各模組的畫面可編譯後加入 */
    private static final Map<String, Class<?>> MODULE_CLASSES = new HashMap<>();

    public boolean debugEnabled = false;
    /** 待補簽的課堂 */
    public ArrayList pendingList = new ArrayList();

    /**
     * Parsed asset. It stays an empty object if reading failed, and the lazy getters take that
     * emptiness as the cue to call loadConfig again.
     */
    private JSONObject config = new JSONObject();
    private JSONObject initialData = new JSONObject();
    private JSONArray serverList = new JSONArray();

    /**
     * URL setters turn null into an empty string, so these fields are never null and can be
     * concatenated directly.
     */
    private String targetUrlBase = "";
    private String fixedUrlBase = "";
    private String allUrlBase = "";
    private String apiUrl = "";
    private String clientId = "";
    private String clientSecret = "";
    private String codeProcessPath = "";
    private String appId = "";

    /**
     * An empty string means "no token". isAccessEnabled tests isEmpty, which is why setAccessToken
     * stores null as an empty string.
     */
    private String accessToken = "";
    private String preauthToken = "";   // refresh token
    private String versionName = "";
    private String fcmToken = "";
    private String deviceId = "";
    private String deviceModel = "";    // Build.MODEL
    private String osVersion = "";      // Build.VERSION.RELEASE
    private String passedPrivateSchno = "";  // 私有機構代碼
    private int screenWidth = 0;
    private int screenHeight = 0;

    private boolean teacherMode = false;
    private boolean initDone = false;
    private boolean nfcSupported = false;
    private boolean privateSchoolReleased = true;   // 私有機構釋出開關
    private boolean needsRefresh = false;
    private boolean punchEnabled = false;
    private String schoolType = "";
    private String semester = "";
    private String userRole = "";
    private String role = "";
    private String schoolNo = "";
    private String account = "";

    private final HashMap<String, Object> menuCache = new HashMap<>();
    /**
     * Raw maps and lists. Their setters replace null with an empty container, so the getters never
     * return null.
     */
    private HashMap permissionMap = new HashMap();
    private Map programNameMap = new HashMap();
    private List moduleList = new ArrayList();
    private HashMap moduleMap = new HashMap();
    private HashMap userPrograms = new HashMap();
    private JSONObject userInfo = new JSONObject();
    private JSONArray favoriteList = new JSONArray();
    private ArrayList<StringPair> areaList = new ArrayList<>();
    private AreaInfo areaInfo = new AreaInfo();
    private JSONArray userProgramArray = new JSONArray();
    private List homeTabList = new ArrayList();
    /**
     * Holds strong references to activities. pushActivity drops finishing or destroyed ones each
     * time it runs.
     */
    private final List<Activity> activityStack = new ArrayList<>();
    /**
     * elapsedRealtime of the last accepted tap. It starts at 0, so the first tap passes once the
     * device has been up more than 500 ms.
     */
    private long lastTapTime = 0;

    private AppGlobals() {
        // Reading the asset here means the first getInstance call does file I/O on whichever
        // thread makes it.
        loadConfig();
    }

    /**
     * synchronized covers only creation, so two threads racing on the first call still share one
     * instance.
     */
    public static synchronized AppGlobals getInstance() {
        if (instance == null) {
            instance = new AppGlobals();
        }
        return instance;
    }

    //<editor-fold desc="設定檔">
    private void loadConfig() {
        Context context = App.getContext();
        // Early in startup there may be no Context. In that case config stays empty and the
        // getters retry later.
        if (context == null) return;
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Bytes are decoded only after the whole file is gathered, so a multibyte UTF-8
            // character split across two chunks still decodes correctly.
            config = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // On any failure config stays empty and every field keeps its default of an empty
            // string or empty container.
            AppLog.error("AppGlobals", "讀取 " + CONFIG_FILE + " 失敗", e);
            return;
        }
        appId = config.optString("app_id");
        codeProcessPath = config.optString("code_process_path");
        // A missing or non-array "servers" entry becomes an empty array, so getServerList never
        // returns null.
        serverList = config.optJSONArray("servers") != null ? config.optJSONArray("servers") : new JSONArray();
        targetUrlBase = config.optString("target_url_base");
        // Fallback chain: fixed and all default to target, and api defaults to all. With only
        // target_url_base present, all four URL fields hold the same value.
        fixedUrlBase = config.optString("fixed_url_base", targetUrlBase);
        allUrlBase = config.optString("all_url_base", targetUrlBase);
        apiUrl = config.optString("api_url", allUrlBase);
        clientId = config.optString("client_id");
        clientSecret = config.optString("client_secret");
        initialData = config.optJSONObject("initial_data") != null ? config.optJSONObject("initial_data") : new JSONObject();
    }

    /** 重新讀取設定檔中的初始資料（導覽、登入步驟、私有機構代碼） */
    public void loadInitialData() {
        // loadConfig is retried only when config is empty. Otherwise initial_data is re-read from
        // the already parsed object, not from the asset.
        if (config.length() == 0) loadConfig();
        JSONObject data = config.optJSONObject("initial_data");
        initialData = data != null ? data : new JSONObject();
    }

    public JSONObject getInitialData() {
        return initialData;
    }

    /** 設定檔全文，如 sms_verify、app_flag */
    public JSONObject getAppConfig() {
        // Retries the read when config is empty, so a failure during construction can recover once
        // a Context exists.
        if (config.length() == 0) loadConfig();
        return config;
    }

    /** 伺服器清單：[{targetURLBase, fixedTargetURLBase, AlleTargetURLBase, clientID, clientSecret}] */
    public JSONArray getServerList() {
        if (config.length() == 0) loadConfig();
        return serverList;
    }

    /** 是否先讓使用者選學校（否則直接到登入頁） */
    public boolean isSelectSchool() {
        // Defaults to true when the key is absent or the config failed to load.
        return getAppConfig().optBoolean("select_school", true);
    }

    /** 不受教育處權限限制的學校 */
    public boolean isSpecialSchool() {
        // Compares each list entry, as a string, with the current user's school number. Returns
        // false when there is no list or no current user.
        JSONArray list = getAppConfig().optJSONArray("special_schools");
        UserInfo user = currentUser();
        if (list == null || user == null) return false;
        for (int i = 0; i < list.length(); i++) {
            if (list.optString(i).equals(user.getSchoolNo())) return true;
        }
        return false;
    }
    //</editor-fold>

    //<editor-fold desc="網址">
    public String getTargetUrlBase() {
        return targetUrlBase;
    }

    public void setTargetUrlBase(String url) {
        this.targetUrlBase = url == null ? "" : url;
    }

    public void setUrlBase(String url) {
        // Same as setTargetUrlBase. The fixed, all and api bases keep their values.
        setTargetUrlBase(url);
    }

    public String getFixedUrlBase() {
        return fixedUrlBase;
    }

    public void setFixedUrlBase(String url) {
        this.fixedUrlBase = url == null ? "" : url;
    }

    public String getAllUrlBase() {
        return allUrlBase;
    }

    public void setAllUrlBase(String url) {
        this.allUrlBase = url == null ? "" : url;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String url) {
        this.apiUrl = url == null ? "" : url;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        // Stored as given, with no null-to-empty conversion like the URL setters have.
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getCodeProcessPath() {
        return codeProcessPath;
    }

    /** 以 preauth token 換新 access token 的網址格式：base, fixed, codeProcessPath, clientId, clientSecret, deviceId, refresh token */
    public String getRefreshUrlFormat() {
        // Has seven %s slots, filled in the order the doc comment lists. The base is followed
        // directly by "oauth_auth", and redirect_uri is fixed directly followed by
        // codeProcessPath, so no slash is added between them. String.format inserts every value
        // verbatim, so any URL encoding is left to the caller.
        return "%soauth_auth/service/oauth2/token?grant_type=refresh_token&redirect_uri=%s%s&client_id=%s&client_secret=%s&device_os=android&device_id=%s&refresh_token=%s";
    }

    /** 維護公告的主機 */
    public String getMaintainDomain() {
        return fixedUrlBase;
    }
    //</editor-fold>

    //<editor-fold desc="token 與裝置">
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token == null ? "" : token;
    }

    public String getPreauthToken() {
        return preauthToken;
    }

    public void setPreauthToken(String key) {
        this.preauthToken = key == null ? "" : key;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName == null ? "" : versionName;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String token) {
        // Unlike the token setters above, null is stored as is.
        this.fcmToken = token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String model) {
        this.deviceModel = model;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String release) {
        this.osVersion = release;
    }

    public String getAppId() {
        return appId;
    }

    public String getPassedPrivateSchno() {
        return passedPrivateSchno;
    }

    public void setPassedPrivateSchno(String passedPrivateSchno) {
        this.passedPrivateSchno = passedPrivateSchno;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int height) {
        this.screenHeight = height;
    }
    //</editor-fold>

    //<editor-fold desc="狀態旗標">
    public boolean isTeacherMode() {
        return teacherMode;
    }

    public void setTeacherMode(boolean teacherMode) {
        this.teacherMode = teacherMode;
    }

    public boolean isInitDone() {
        return initDone;
    }

    public void setInitDone(boolean initDone) {
        this.initDone = initDone;
    }

    public boolean isNfcSupported() {
        return nfcSupported;
    }

    public void setNfcSupported(boolean nfcSupported) {
        this.nfcSupported = nfcSupported;
    }

    public boolean isPrivateSchoolReleased() {
        return privateSchoolReleased;
    }

    public void setPrivateSchoolReleased(boolean privateSchoolReleased) {
        // Defaults to true. isActionBlocked returns the inverse of this flag.
        this.privateSchoolReleased = privateSchoolReleased;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public boolean isPunchEnabled() {
        return punchEnabled;
    }

    public void setPunchEnabled(boolean punchEnabled) {
        this.punchEnabled = punchEnabled;
    }

    public String getSchoolType() {
        return schoolType;
    }

    public void setSchoolType(String schoolType) {
        this.schoolType = schoolType;
    }

    public void setSemester(String semester) {
        this.semester = semester;
    }

    public String getSemester() {
        return semester;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserRole() {
        return userRole;
    }

    /** 500 ms 內的第二次點擊視為連點 */
    public synchronized boolean isRapidTap() {
        // elapsedRealtime is monotonic, so changing the wall clock does not affect this check.
        long now = SystemClock.elapsedRealtime();
        if (now - lastTapTime < 500) {
            return true;
        }
        // lastTapTime is updated only for accepted taps. Example: taps at 1000 and 1300 ms; the
        // second is rapid and lastTapTime stays 1000, so a third at 1600 ms is accepted because
        // 600 >= 500.
        lastTapTime = now;
        return false;
    }

    /** App 是否在前景（有已啟動的畫面） */
    public boolean isInForeground() {
        App app = App.getInstance();
        // Reports false when the App instance is not available.
        return app != null && app.isInForeground();
    }

    /** 相簿等模組在非上學期間暫停編輯 */
    public boolean isActionBlocked() {
        return !privateSchoolReleased;
    }

    /** 有 access token 且非訪客時才同步 token 與課堂資料 */
    public boolean isAccessEnabled(Context context) {
        UserInfo user = currentUser();
        // True only with a non-empty token, a current user, and a role other than "tourist".
        return !accessToken.isEmpty() && user != null && !"tourist".equals(user.getRole());
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // getActiveNetwork may return null, which makes getNetworkCapabilities return null and
        // this method report false. NET_CAPABILITY_INTERNET means the network claims internet
        // access, not that it has been validated.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    //</editor-fold>

    //<editor-fold desc="快取與權限">
    /** 依主機快取的 Volley RequestQueue */
    public HashMap<String, Object> getMenuCache() {
        // Returns the live map, so callers add and remove entries directly.
        return menuCache;
    }

    public HashMap getPermissionMap() {
        return permissionMap;
    }

    public void setPermissionMap(HashMap permissionMap) {
        this.permissionMap = permissionMap == null ? new HashMap() : permissionMap;
    }

    public Map getProgramNameMap() {
        return programNameMap;
    }

    public void setProgramNameMap(Map programNameMap) {
        this.programNameMap = programNameMap == null ? new HashMap() : programNameMap;
    }

    public boolean hasProgramName(String progNameEn) {
        // Tests only for the key, so a key present with any value counts as available.
        return programNameMap.containsKey(progNameEn);
    }

    public List getModuleList() {
        return moduleList;
    }

    public void setModuleList(List moduleList) {
        this.moduleList = moduleList == null ? new ArrayList() : moduleList;
    }

    public HashMap getModuleMap() {
        return moduleMap;
    }

    public void setModuleMap(HashMap moduleMap) {
        this.moduleMap = moduleMap == null ? new HashMap() : moduleMap;
    }

    public HashMap getUserPrograms() {
        return userPrograms;
    }

    public void setUserPrograms(HashMap userPrograms) {
        this.userPrograms = userPrograms == null ? new HashMap() : userPrograms;
    }

    /** 舊名與新名的模組代碼 */
    public Map<String, String> getAliasMap() {
        // Built fresh from the config on each call. A missing program_alias gives an empty map,
        // and non-string values are turned into strings by optString.
        Map<String, String> alias = new HashMap<>();
        JSONObject obj = getAppConfig().optJSONObject("program_alias");
        if (obj != null) {
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                alias.put(key, obj.optString(key));
            }
        }
        return alias;
    }

    /** 各模組暫存的額外資料（如公告群組） */
    public JSONObject getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo == null ? new JSONObject() : userInfo;
    }

    public JSONArray getFavoriteList() {
        return favoriteList;
    }

    public void setFavoriteList(JSONArray favoriteList) {
        this.favoriteList = favoriteList == null ? new JSONArray() : favoriteList;
    }

    /** 目前選定的縣市 */
    public static class AreaInfo {
        public String id = "";
        public String name = "";
    }

    /** 縣市清單：getAddrGencity 每筆的 countryid（first）與 country（second） */
    public ArrayList<StringPair> getAreaList() {
        return areaList;
    }

    public void setAreaList(JSONArray countries) {
        // Builds a new list and swaps it in, so a list obtained earlier from getAreaList keeps its
        // old entries. Entries that are not objects are skipped, and missing keys give empty
        // strings.
        ArrayList<StringPair> list = new ArrayList<>();
        if (countries != null) {
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.optJSONObject(i);
                if (country == null) continue;
                StringPair pair = new StringPair();
                pair.first = country.optString("countryid");
                pair.second = country.optString("country");
                list.add(pair);
            }
        }
        this.areaList = list;
    }

    public AreaInfo getAreaInfo() {
        return areaInfo;
    }

    public void setAreaInfo(String id, String name) {
        // Replaces the object instead of changing it in place, so an AreaInfo obtained earlier
        // keeps its old values.
        AreaInfo info = new AreaInfo();
        info.id = id == null ? "" : id;
        info.name = name == null ? "" : name;
        this.areaInfo = info;
    }
    //</editor-fold>

    //<editor-fold desc="模組清單">
    /** 模組代碼對應的畫面 */
    public static void registerModule(String progNameEn, Class<?> modelClass) {
        // Static registry shared across the process. Registering the same code again replaces its
        // class.
        MODULE_CLASSES.put(progNameEn, modelClass);
    }

    /**
     * 依目前身分存下的模組（PrefsHelper：伺服器權限與首頁加入的項目，權限 "0" 除外）建立選單項目
     * {prog_name_en, prog_name, click, model_class}，只收已有畫面的模組。
     */
    public void registerPrograms(Context context, String role, String schno) {
        // The role is kept so getRoleType can fall back to it when no user is signed in.
        this.role = role;
        this.schoolNo = schno;
        JSONArray array = new JSONArray();
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        // LinkedHashMap keeps the stored permission order and merges duplicate codes into one
        // entry. The first position is kept, but the later name replaces the earlier one.
        Map<String, String> ordered = new LinkedHashMap<>();
        JSONArray stored = prefs.getAuths("", schno);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject auth = stored.optJSONObject(i);
            // Leaves out entries that are not objects and those whose auth is the string "0". Any
            // other auth value, including an empty one, is kept.
            if (auth == null || "0".equals(auth.optString("auth"))) continue;
            // national_lib and web-national_lib are one module, 國資圖 (LibraryUtils.nationalLibLevel reads both): one tile
            if (auth.optString("program_name_en").matches("(web-)?national_lib") && (ordered.containsKey("national_lib") || ordered.containsKey("web-national_lib"))) continue;
            // With no matching ConfigItem an empty name is stored, and it is filled in below.
            ConfigItem config = prefs.findProgram(auth.optString("program_name_en"));
            ordered.put(auth.optString("program_name_en"), config == null ? "" : config.getName());
        }
        for (Map.Entry<String, String> entry : ordered.entrySet()) {
            Class<?> modelClass = MODULE_CLASSES.get(entry.getKey());
            // Codes with no registered screen are dropped here, after duplicates have been merged.
            if (modelClass == null) continue;
            try {
                JSONObject item = new JSONObject();
                Object value = programNameMap.get(entry.getKey());
                JSONObject program = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
                // Name precedence: the stored ConfigItem name, then program_name from
                // programNameMap (an empty object when the entry is missing or not a JSONObject),
                // then the code itself. Example: code "x" with neither source gets prog_name "x".
                String name = entry.getValue() == null || entry.getValue().isEmpty() ? program.optString("program_name") : entry.getValue();
                item.put("prog_name_en", entry.getKey());
                item.put("prog_name", name.isEmpty() ? entry.getKey() : name);
                item.put("click", true);
                // Stored as a Class object, so readers get it back with opt("model_class").
                item.put("model_class", modelClass);
                array.put(item);
            } catch (JSONException e) {
                // A failing item is logged and skipped; the remaining items are still added.
                AppLog.error("AppGlobals", "registerPrograms", e);
            }
        }
        // The whole array is replaced at the end, so readers see either the previous array or the
        // complete new one.
        userProgramArray = array;
    }

    public JSONArray buildUserProgramArray() {
        // Returns the array made by the last registerPrograms call without rebuilding it. It is
        // empty until that call.
        return userProgramArray;
    }

    /** 目前首頁的頁籤清單 */
    public void setTabList(List tabList) {
        this.homeTabList = tabList == null ? new ArrayList() : tabList;
    }

    /** 首頁上方選單：前幾個已開放模組 */
    public JSONArray getTopMenuArray() {
        JSONArray top = new JSONArray();
        // Takes at most 8 items. With 12 modules, indexes 0 to 7 are copied; with 5 modules, all
        // 5.
        for (int i = 0; i < userProgramArray.length() && i < 8; i++) {
            top.put(userProgramArray.opt(i));
        }
        return top;
    }

    /** 只留下目前身分有開放的模組 */
    public JSONArray filterAvailablePrograms(JSONArray cards) {
        JSONArray result = new JSONArray();
        if (cards == null) return result;
        // Keeps, in input order, the cards whose prog_name_en is a key of programNameMap. Entries
        // that are not objects are dropped.
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null && hasProgramName(card.optString("prog_name_en"))) {
                result.put(card);
            }
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="使用者">
    private UserInfo currentUser() {
        try {
            return AccountManager.getInstance().getCurrentUser();
        } catch (Exception e) {
            return null;
        }
    }

    public String getRoleType() {
        UserInfo user = currentUser();
        // With no user, falls back to the role last passed to registerPrograms.
        return user == null ? role : user.getRole();
    }

    public String getDisplayTitle() {
        UserInfo user = currentUser();
        if (user == null) return "";
        // Parents ("par") get only the name; every other role gets the school name, a space, then
        // the name.
        return "par".equals(user.getRole()) ? user.getName() : user.getSchoolName() + " " + user.getName();
    }

    public String getAccountId() {
        UserInfo user = currentUser();
        return user == null ? "" : user.getAccountId();
    }

    public String getIdno() {
        UserInfo user = currentUser();
        return user == null ? "" : user.getIdno();
    }

    public String getTeacherId() {
        UserInfo user = currentUser();
        return user == null ? "" : user.getTeacherId();
    }

    public String getChildId() {
        UserInfo user = currentUser();
        return user == null ? "" : user.getStudentId();
    }

    /** 登入頁帶回的帳號 */
    public void setAccount(String account) {
        this.account = account == null ? "" : account;
    }

    /** 登入頁帶回的帳號；沒有時為目前使用者的帳號 */
    public String getAccount() {
        // An explicitly set account wins; when it is empty, the current user's account id is used.
        if (!account.isEmpty()) return account;
        UserInfo user = currentUser();
        return user == null ? "" : user.getAccountId();
    }

    /** 目前身分有開放差勤系統（app-staff-attendance）的教職員 */
    public boolean hasStaffAttendance(Context context, String teacherId) {
        // teacherId only has to be non-empty; the actual test is whether the stored programs
        // include app-staff-attendance.
        if (teacherId == null || teacherId.isEmpty()) return false;
        return PrefsHelper.getInstance(context).findProgram("app-staff-attendance") != null;
    }
    //</editor-fold>

    //<editor-fold desc="Activity 堆疊">
    public void pushActivity(Activity activity) {
        // Iterator.remove prunes finishing or destroyed activities during the loop without a
        // ConcurrentModificationException, so closed screens don't pile up.
        for (Iterator<Activity> it = activityStack.iterator(); it.hasNext(); ) {
            Activity old = it.next();
            if (old.isFinishing() || old.isDestroyed()) it.remove();
        }
        // Null activities and activities already in the list are not added.
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /** 結束所有記錄中的 Activity */
    public void exitApp() {
        // Loops over a copy, so changes to the list while activities finish cannot disturb the
        // loop.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
    //</editor-fold>

    //<editor-fold desc="代碼對照">
    private static final String[] SCHOOL_TYPES = {"國小", "國中", "高中", "高職", "綜合高中", "國小補校", "國中補校", "高中進修學校", "高職進修學校"};

    /** 學制代碼（位元組合）轉成學制名稱清單 */
    public List<String> decodeSchoolTypes(String code) {
        List<String> types = new ArrayList<>();
        int bits;
        try {
            bits = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            // Non-numeric text gives an empty list.
            return types;
        }
        for (int i = 0; i < SCHOOL_TYPES.length; i++) {
            // Example: code "5" is binary 101, bits 0 and 2 are set, and the result is entries 0
            // and 2. Only bits 0 to 8 are checked.
            if ((bits & (1 << i)) != 0) types.add(SCHOOL_TYPES[i]);
        }
        return types;
    }

    /** 家長代碼（parlibno）對應的稱謂 */
    public String getRelationCode(String parlibno) {
        // Only "1", "2" and "3" map to specific titles; any other value, including null, gives the
        // generic parent title.
        if ("1".equals(parlibno)) return "父親";
        if ("2".equals(parlibno)) return "母親";
        if ("3".equals(parlibno)) return "監護人";
        return "家長";
    }

    /** 父方（f）或母方（m）的關係稱謂；未填時用父親或母親 */
    public String getRelationTitle(String side, String relation) {
        // A relation with non-blank text is returned untrimmed. A blank or null relation falls
        // back by side: "m" gives the mother title, anything else the father title.
        if (relation != null && !relation.trim().isEmpty()) return relation;
        return "m".equals(side) ? getRelationCode("2") : getRelationCode("1");
    }

    /** 目前身分的主題色（同設定頁頂端底色） */
    public String getThemeColor() {
        // A null role is treated as empty and gets the default color, the last entry.
        switch (getRoleType() == null ? "" : getRoleType()) {
            case "std":
                return themeColors[2];
            case "sch":
            case "sol":
                return themeColors[0];
            case "par":
                return themeColors[1];
            case "crd":
                return themeColors[3];
            case "tourist":
                return themeColors[4];
            default:
                return themeColors[5];
        }
    }

    /** 圖表配色 */
    public String[] getColorPalette() {
        // Returns a new array on each call, so callers can change it without affecting other
        // callers.
        return new String[]{"#5399EB", "#F5A623", "#7ED321", "#D0021B", "#9013FE", "#50E3C2", "#F8E71C", "#8B572A"};
    }

    /** 記錄使用者已同意隱私權政策 */
    public void savePrivacyAgreement() {
        Context context = App.getContext();
        if (context != null) {
            // apply writes asynchronously. With no Context, nothing is saved.
            context.getSharedPreferences("app_globals", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).apply();
        }
    }
    //</editor-fold>
}
