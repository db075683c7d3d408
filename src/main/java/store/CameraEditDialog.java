/*
 * Keeps the navigation history as one JSON array string under a single preference key in a
 * process-wide singleton. Each method loads the array, works on a copy and writes the whole string
 * back. A separate next_id counter hands out ids. The write methods are synchronized, so two calls
 * cannot interleave their load and write.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import user.LessonRecord;

/**
 * 教育地圖的導航紀錄（目的地資料與導航時間），存在本機設定中，新的在前。
 */
public class CameraEditDialog {
    private static final String PREFS = "edumap_navigation_records";
    private static final String KEY_RECORDS = "records";
    private static CameraEditDialog instance;
    private final SharedPreferences prefs;

    private CameraEditDialog(Context context) {
        // Holds the application context, so the singleton does not keep the first caller's
        // Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized CameraEditDialog getInstance(Context context) {
        if (instance == null) {
            instance = new CameraEditDialog(context);
        }
        return instance;
    }

    /**
     * Same as getInstance.
     */
    public static CameraEditDialog of(Context context) {
        return getInstance(context);
    }

    /** 記錄一次導航，date 為 yyyyMMddHHmmss */
    public synchronized void record(JSONObject data, String date) {
        JSONArray records = load();
        JSONArray updated = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("id", prefs.getLong("next_id", 1));
            item.put("data", data.toString());
            item.put("date", date);
            // The new entry goes first and the older entries are copied after it, which keeps the
            // newest at index 0.
            updated.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < records.length(); i++) {
            updated.put(records.opt(i));
        }
        // next_id advances even if building the item failed and nothing was added.
        prefs.edit().putString(KEY_RECORDS, updated.toString())
                .putLong("next_id", prefs.getLong("next_id", 1) + 1).apply();
    }

    public synchronized List<LessonRecord> getRecords() {
        JSONArray records = load();
        List<LessonRecord> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            // Entries that are not JSON objects are skipped; missing fields fall back to 0 or an
            // empty string.
            if (item == null) continue;
            list.add(new LessonRecord(item.optLong("id"), item.optString("data"), item.optString("date")));
        }
        return list;
    }

    /** 紀錄的目的地資料 */
    public JSONObject toJson(LessonRecord record) {
        try {
            return new JSONObject(record.getData());
        } catch (JSONException e) {
            e.printStackTrace();
            // Stored data that does not parse gives an empty object rather than an exception.
            return new JSONObject();
        }
    }

    public synchronized void clear() {
        // Only the list is removed; next_id is kept, so ids keep rising after a clear.
        prefs.edit().remove(KEY_RECORDS).apply();
    }

    private JSONArray load() {
        try {
            // A missing key reads as an empty array. Unparseable text also gives an empty array,
            // which the next record then overwrites.
            return new JSONArray(prefs.getString(KEY_RECORDS, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
