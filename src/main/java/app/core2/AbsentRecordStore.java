/*
 * Keeps offline card-swipe records as one JSON array string in private preferences, reached
 * through a lazily created app-wide instance. Each add reads the whole array, appends one entry
 * and writes the array back. Every method is synchronized on the instance, so these
 * read-modify-write steps cannot interleave. clear drops the whole array in one step.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 離線刷卡點名的紀錄，存於偏好設定，待同步上傳成功後清除。
 */
public class AbsentRecordStore {
    private static final String PREFS_NAME = "absent_rfid";
    private static final String KEY_SIGN_INFOS = "sign_infos";

    private static AbsentRecordStore instance;

    private final SharedPreferences prefs;

    private AbsentRecordStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AbsentRecordStore get(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the caller's
            // activity.
            instance = new AbsentRecordStore(context.getApplicationContext());
        }
        return instance;
    }

    /** 尚未同步的刷卡紀錄。 */
    public synchronized JSONArray getSignInfos() {
        try {
            return new JSONArray(prefs.getString(KEY_SIGN_INFOS, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /** 新增一筆刷卡紀錄，待同步上傳。 */
    public synchronized void addSignInfo(JSONObject info) {
        JSONArray infos = getSignInfos();
        infos.put(info);
        // apply writes to disk in the background, but the preferences object updates in memory at
        // once, so the next read sees the new entry.
        prefs.edit().putString(KEY_SIGN_INFOS, infos.toString()).apply();
    }

    public synchronized int getCount() {
        return getSignInfos().length();
    }

    public synchronized void clear() {
        prefs.edit().remove(KEY_SIGN_INFOS).apply();
    }
}
