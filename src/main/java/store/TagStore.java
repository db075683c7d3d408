/*
 * Keeps recently chosen categories as one JSON array under a single key. saveTag puts the new tag
 * first and removes older tags with the same code, so each code appears at most once. A next_id
 * counter numbers every save.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import user.CustomTag;

/**
 * 教育地圖使用者選過的分類（快速搜尋標籤：名稱、代號、時間），存在本機設定中，最近選的在前。
 */
public class TagStore {
    private static final String PREFS = "edumap_custom_tags";
    private static final String KEY_TAGS = "tags";
    private static TagStore instance;
    private final SharedPreferences prefs;

    private TagStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized TagStore of(Context context) {
        if (instance == null) {
            instance = new TagStore(context);
        }
        return instance;
    }

    /** 存下分類 {name, no}；同代號的舊標籤移除 */
    public synchronized void saveTag(JSONObject group, String time) {
        String code = group.optString("no");
        JSONArray tags = load();
        JSONArray updated = new JSONArray();
        // A fresh id is taken on every save, even for a code already stored, and the counter
        // always advances.
        long id = prefs.getLong("next_id", 1);
        try {
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("name", group.optString("name"));
            item.put("code", code);
            item.put("time", time);
            updated.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            // Example: [tag code 5, tag code 7] after saving code 5 becomes [new code 5, code 7].
            if (tag != null && !code.equals(tag.optString("code"))) {
                updated.put(tag);
            }
        }
        prefs.edit().putString(KEY_TAGS, updated.toString()).putLong("next_id", id + 1).apply();
    }

    public synchronized List<CustomTag> getTags() {
        JSONArray tags = load();
        List<CustomTag> list = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            // Non-object entries are skipped; missing fields read as 0 or an empty string.
            if (tag == null) continue;
            list.add(new CustomTag(tag.optLong("id"), tag.optString("name"), tag.optString("code"), tag.optString("time")));
        }
        return list;
    }

    private JSONArray load() {
        try {
            return new JSONArray(prefs.getString(KEY_TAGS, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
