/*
 * Stores read announcement ids as strings in one string-set preference. contains and add each read
 * that set fresh.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 已讀公告的 id，存在本機設定中。
 */
public class ReadAnnouncements {
    private static final String PREFS = "read_announcements";
    private static final String KEY_IDS = "ids";
    private static ReadAnnouncements instance;
    private final SharedPreferences prefs;

    private ReadAnnouncements(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ReadAnnouncements getInstance(Context context) {
        if (instance == null) {
            instance = new ReadAnnouncements(context);
        }
        return instance;
    }

    public boolean contains(int id) {
        return prefs.getStringSet(KEY_IDS, new HashSet<>()).contains(String.valueOf(id));
    }

    public void add(int id) {
        // The set returned by getStringSet must not be modified, so a copy is changed and written
        // back. Adding an id that is already there leaves the set as it was.
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_IDS, new HashSet<>()));
        ids.add(String.valueOf(id));
        prefs.edit().putStringSet(KEY_IDS, ids).apply();
    }
}
