/*
 * Holds a single process-wide handle on the child_store preferences file. Its only operation,
 * clear, wipes every key in that file and applies the change in the background.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 家長帳號子女資料的本機快取。
 */
public class ChildStore {
    private static final String PREFS = "child_store";
    private static ChildStore instance;
    private final SharedPreferences prefs;

    private ChildStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ChildStore getInstance(Context context) {
        if (instance == null) {
            instance = new ChildStore(context);
        }
        return instance;
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
