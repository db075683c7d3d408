/*
 * Holds the signed-in account as one JSON object in private preferences, plus a cached UserInfo
 * built from that object. Every save and merge goes through writeUserData, which stores the JSON
 * and rebuilds the cache together, so after any write the cache matches what was stored. After a
 * restart the cache is refilled lazily from storage. The role checks derive from this user:
 * teacher means role "sch", homeroom means TeacherClassStore has a class for the teacher id, and
 * library admin means a teacher whose position name contains 圖書.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.identity.UserRoleUtil;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import user.ClassInfo;
import user.UserInfo;

/**
 * 單例管理登入帳號：目前使用者資料（userData JSON）存於偏好設定，重啟後可還原。
 */
public class AccountManager {
    private static final String PREFS_NAME = "account_store";
    private static final String KEY_USER_DATA = "user_data";

    private static AccountManager instance;

    private final SharedPreferences prefs;
    /**
     * Null means the user is not loaded yet or the account has logged out; the next getCurrentUser
     * refills it from storage.
     */
    private UserInfo currentUser;

    private AccountManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Uses the application-wide context from App, for callers that have no context of their own.
     */
    public static AccountManager getInstance() {
        return getInstance(App.getContext());
    }

    /**
     * 目前登入的使用者；未登入（沒有存檔）時回傳 null。
     */
    public synchronized UserInfo getCurrentUser() {
        // Storage is read only while the cache is empty; if nothing is stored, the result stays
        // null and storage is checked again on the next call.
        if (currentUser == null) {
            JSONObject data = readUserData();
            if (data != null) {
                currentUser = new UserInfo(data);
            }
        }
        return currentUser;
    }

    /**
     * 以登入或切換身分後組成的 userData 取代目前帳號。
     */
    public synchronized void saveUserData(JSONObject userData) {
        writeUserData(userData);
    }

    /**
     * 把 data 的欄位併入目前帳號（沒有帳號時即成為目前帳號）。
     */
    public synchronized void updateUserInfo(JSONObject data) {
        // Merges key by key: keys in data overwrite the same keys and the rest are kept, so stored
        // {a:1,b:2} merged with {b:3} becomes {a:1,b:3}.
        JSONObject stored = readUserData();
        if (stored == null) {
            stored = new JSONObject();
        }
        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                stored.put(key, data.opt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writeUserData(stored);
    }

    /**
     * 換發 token 後更新存檔中的 access_token 與 preauth_token。
     */
    public synchronized void saveTokens(String accessToken, String preauthToken) {
        JSONObject stored = readUserData();
        // With no stored account, the tokens are dropped and no account is created, unlike
        // updateUserInfo.
        if (stored == null) {
            return;
        }
        try {
            stored.put("access_token", accessToken);
            stored.put("preauth_token", preauthToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writeUserData(stored);
    }

    /**
     * 記下雲端 userdevice 紀錄的 id。
     */
    public synchronized void setDeviceId(int deviceId) {
        JSONObject stored = readUserData();
        // The device id is kept only on an existing account; with none stored, nothing is written.
        if (stored == null) {
            return;
        }
        try {
            stored.put("user_device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writeUserData(stored);
    }

    /**
     * 登出：刪除存檔的帳號。
     */
    public synchronized void logout() {
        prefs.edit().remove(KEY_USER_DATA).apply();
        // The cache is cleared too, so the next getCurrentUser reads the now empty store and
        // returns null.
        currentUser = null;
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    public boolean isTeacher() {
        UserInfo user = getCurrentUser();
        return user != null && "sch".equals(user.getRole());
    }

    /**
     * 教師帶班的班級（TeacherClassStore 中導師為自己的班）；不是導師時回傳 null。
     */
    public ClassInfo getClassInfo() {
        if (!isTeacher()) {
            return null;
        }
        // getCurrentUser cannot be null here because isTeacher has just returned true.
        return TeacherClassStore.getInstance().findByTeacherIdText(getCurrentUser().getTeacherId());
    }

    public boolean isHomeroomTeacher() {
        return getClassInfo() != null;
    }

    /**
     * 學校管理者：學校帳號且職稱含「校長」或「主任」。
     */
    public boolean isAdmin() {
        return isLoggedIn() && UserRoleUtil.isPrincipalAccount();
    }

    /**
     * 圖書管理者：學校帳號且職稱含「圖書」。
     */
    public boolean isLibraryAdmin() {
        UserInfo user = getCurrentUser();
        return isTeacher() && user.getPosName().contains("圖書");
    }

    private JSONObject readUserData() {
        String raw = prefs.getString(KEY_USER_DATA, null);
        // A missing or empty string means no one is logged in.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            // Stored text that does not parse is treated as logged out; the bad string stays in
            // preferences until the next write.
            e.printStackTrace();
            return null;
        }
    }

    private void writeUserData(JSONObject data) {
        prefs.edit().putString(KEY_USER_DATA, data.toString()).apply();
        currentUser = new UserInfo(data);
    }
}
