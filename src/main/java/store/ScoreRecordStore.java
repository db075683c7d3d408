/*
 * Counts distinct days through two preference keys, last_date and count, behind a process-wide
 * singleton.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 使用天數：每天第一次開啟首頁時加一，用來決定何時邀請評分。
 */
public class ScoreRecordStore {
    private static final String PREFS = "score_record";
    private static ScoreRecordStore instance;
    private final SharedPreferences prefs;

    private ScoreRecordStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ScoreRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new ScoreRecordStore(context);
        }
        return instance;
    }

    /** 記下今天的日期；與上次不同時使用天數加一 */
    public void setLastDate(String date) {
        // Repeated calls with the same date string add nothing. Only a change from the stored
        // string counts, so alternating between two strings would count each switch.
        if (!date.equals(prefs.getString("last_date", ""))) {
            prefs.edit().putString("last_date", date).putInt("count", getCount() + 1).apply();
        }
    }

    public int getCount() {
        return prefs.getInt("count", 0);
    }
}
