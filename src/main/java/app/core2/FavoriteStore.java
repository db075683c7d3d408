/*
 * Keeps each user's favourite school codes as a JSON array in private preferences, stored under
 * the user id as its key. findFavorite scans the array for a code, and toggleFavorite adds or
 * removes that code and writes the array back. Both methods are synchronized, so a toggle's read,
 * search and write stay together.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 各使用者收藏的學校（學校代碼清單），存於偏好設定。
 */
public class FavoriteStore {
    private static final String PREFS_NAME = "school_favorites";

    private static FavoriteStore instance;

    private final SharedPreferences prefs;

    private FavoriteStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized FavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context.getApplicationContext());
        }
        return instance;
    }

    /** 學校在該使用者收藏中的位置；未收藏時回傳 -1。 */
    public synchronized int findFavorite(String userId, String schno) {
        JSONArray list = load(userId);
        for (int i = 0; i < list.length(); i++) {
            // Returns the first position, so ["A","B"] searched for "B" gives 1.
            if (list.optString(i).equals(schno)) {
                return i;
            }
        }
        return -1;
    }

    /** 未收藏時加入，已收藏時移除。 */
    public synchronized void toggleFavorite(String userId, String schno) {
        JSONArray list = load(userId);
        // findFavorite parses its own copy of the same stored string, and nothing can write in
        // between, so the index points into list correctly.
        int index = findFavorite(userId, schno);
        if (index >= 0) {
            list.remove(index);
        } else {
            list.put(schno);
        }
        // Toggling "B" on ["A","B"] stores ["A"]; toggling "C" stores ["A","B","C"].
        prefs.edit().putString(userId, list.toString()).apply();
    }

    private JSONArray load(String userId) {
        try {
            return new JSONArray(prefs.getString(userId, "[]"));
        } catch (JSONException e) {
            // An unreadable array reads as empty, so the next toggle overwrites it.
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
