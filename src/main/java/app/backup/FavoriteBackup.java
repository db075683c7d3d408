/*
 * Saves the student favourite list as a JSON array string in private shared preferences and later
 * merges it back into StdFavoriteStore. backup must run before restoreIfPresent for anything to be
 * restored. restoreIfPresent only adds user and student pairs that the store lacks, then deletes
 * the saved copy.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core2.StdFavoriteStore;
import user.FavoriteRecord;

/**
 * 切換身分或重新載入資料前備份學生收藏，之後補回收藏庫中缺少的項目。
 */
public class FavoriteBackup {
    /**
     * The file and key are shared by backup and restore; renaming either would orphan an existing
     * backup.
     */
    private static final String PREFS_NAME = "favorite_backup";
    private static final String KEY_FAVORITES = "favorites";

    private FavoriteBackup() {
    }

    /** 把目前所有收藏存到偏好設定。 */
    public static void backup(Context context) {
        JSONArray arr = new JSONArray();
        // The list is raw, so each element is cast to FavoriteRecord. Any other element type would
        // throw ClassCastException.
        List all = StdFavoriteStore.getInstance(context).getAll();
        if (all != null) {
            for (Object o : all) {
                FavoriteRecord r = (FavoriteRecord) o;
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("user_uuid", r.getUserUuid());
                    obj.put("std_uuid", r.getStdUuid());
                    obj.put("std_code", r.getStdCode());
                    obj.put("reason", r.getReason());
                    arr.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty array is still written, so each call replaces any earlier backup even when
        // there are no favourites.
        prefs(context).edit().putString(KEY_FAVORITES, arr.toString()).apply();
    }

    /** 有備份時補回收藏庫中沒有的項目，然後清除備份。 */
    public static void restoreIfPresent(Context context) {
        String raw = prefs(context).getString(KEY_FAVORITES, null);
        // A null value means backup has not run since the last restore, so there is nothing to
        // merge.
        if (raw == null) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(raw);
            StdFavoriteStore store = StdFavoriteStore.getInstance(context);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // optString yields "" for missing keys, so malformed entries are looked up and
                // saved with empty identifiers.
                String user = obj.optString("user_uuid");
                String std = obj.optString("std_uuid");
                // Existing pairs are skipped, so running restore twice, or restoring over data
                // that was never lost, adds no duplicates.
                if (store.findByUserAndStd(user, std) == null) {
                    store.saveFavorite(user, std, obj.optString("std_code"), obj.optString("reason"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The backup is removed even after a JSONException, so a corrupt backup is dropped instead
        // of being retried.
        prefs(context).edit().remove(KEY_FAVORITES).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
