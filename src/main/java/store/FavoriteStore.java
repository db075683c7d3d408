/*
 * Keeps one JSON array of favorite places under a single preference key, one entry per uuid. save
 * loads the array, drops the entry with the same uuid and appends the new state at the end. A
 * next_id counter gives each new uuid its id. Reads return entries in stored order, so the most
 * recently saved uuid is last.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import user.FavoriteItem;

/**
 * 教育地圖在本機的收藏地點（訪客使用）：地點資料、收藏狀態（1 收藏、0 取消）與時間，依地點 uuid 各存一筆。
 */
public class FavoriteStore {
    private static final String PREFS = "edumap_favorites";
    private static final String KEY_FAVORITES = "favorites";
    private static FavoriteStore instance;
    private final SharedPreferences prefs;

    private FavoriteStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FavoriteStore of(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context);
        }
        return instance;
    }

    public synchronized void save(JSONObject data, String time, int status) {
        String uuid = data.optString("uuid");
        JSONArray favorites = load();
        JSONArray updated = new JSONArray();
        // A new uuid gets the counter's value. An existing uuid keeps the id it already had, so
        // toggling its status does not use up ids.
        long id = prefs.getLong("next_id", 1);
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject item = favorites.optJSONObject(i);
            if (item == null) continue;
            // Each entry with the same uuid is dropped; its replacement is appended after the
            // loop.
            if (uuid.equals(item.optString("uuid"))) {
                id = item.optLong("id");
            } else {
                updated.put(item);
            }
        }
        try {
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("uuid", uuid);
            item.put("data", data.toString());
            item.put("status", status);
            item.put("time", time);
            updated.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_FAVORITES, updated.toString());
        // The counter advances only when the id came from it, that is, when the uuid was new.
        if (id == prefs.getLong("next_id", 1)) {
            editor.putLong("next_id", id + 1);
        }
        editor.apply();
    }

    public synchronized List<FavoriteItem> getFavorites() {
        JSONArray favorites = load();
        List<FavoriteItem> list = new ArrayList<>();
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject item = favorites.optJSONObject(i);
            if (item == null) continue;
            list.add(new FavoriteItem(item.optLong("id"), item.optString("uuid"), item.optString("data"),
                    item.optInt("status"), item.optString("time")));
        }
        return list;
    }

    /** 地點資料加上 status */
    public JSONObject toJson(FavoriteItem item) {
        JSONObject json;
        try {
            json = new JSONObject(item.getData());
            // status is written over any status field already inside the stored place data.
            json.put("status", item.getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    private JSONArray load() {
        try {
            return new JSONArray(prefs.getString(KEY_FAVORITES, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
