/*
 * Static get and put over one private preferences file, opened fresh through the application
 * context on each call. put picks the typed setter from the value's runtime class, and get filters
 * what it reads back by class.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.gartavan.app.scss12.schapp.pub.App;

/**
 * 以 key 存取的小型偏好設定（SharedPreferences "pref_store"），例如點名資料的最後更新時間。
 */
public class PrefStore {
    private static final String NAME = "pref_store";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 取回以 type 型別存入的值；沒有存過或型別不同時回傳 null */
    public static Object get(String key, Class type) {
        // Reads the whole map, so a value stored under any type is found before the class check.
        Object value = prefs().getAll().get(key);
        return type.isInstance(value) ? value : null;
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Every other type, null included, is stored as its String.valueOf text. A Double
            // saved here therefore comes back only through get with String.class.
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
