package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本機加密資料庫金鑰（已加密的形式）的存放處。
 */
public class UserPrefs {
    private static final String PREFS = "user_prefs";
    private static final String KEY_DB = "db_key";
    private final SharedPreferences prefs;

    public UserPrefs(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 已加密的資料庫金鑰；尚未產生時為空字串 */
    public String getKey() {
        return prefs.getString(KEY_DB, "");
    }

    public void setKey(String encoded) {
        prefs.edit().putString(KEY_DB, encoded).apply();
    }

    SharedPreferences prefs() {
        return prefs;
    }
}
