/*
 * Holds one process-wide, in-memory array of repair-record details: load replaces it, clear
 * empties it and getDetails returns the stored reference.
 */
package helper;

import android.content.Context;

import org.json.JSONArray;

/**
 * 單例存儲報修紀錄的詳細資料（伺服器 maintain_detail 的回覆，不持久化）。
 */
public class AttachmentHelper {
    private static AttachmentHelper instance;

    private static JSONArray details = new JSONArray();

    private AttachmentHelper(Context context) {
    }

    public static synchronized AttachmentHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AttachmentHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** 以回覆的紀錄取代目前的資料。 */
    public void load(JSONArray data) {
        // details is static, so the data outlives the instance reference; a null array loads as
        // empty.
        details = data == null ? new JSONArray() : data;
    }

    /** 目前的報修紀錄 */
    public JSONArray getDetails() {
        return details;
    }

    public void clear() {
        details = new JSONArray();
    }
}
