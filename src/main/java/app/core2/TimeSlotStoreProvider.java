/*
 * Keeps an in-memory list of class periods behind a lazily created singleton. Each period is built
 * from a JSON object's absorder, name, stime and etime. loadSlots appends to a static list and
 * getSlot searches it linearly, so call clear before reloading.
 */
package app.core2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import user.TimeSlot;

/**
 * 單例存儲學校的上課節次時段（伺服器 nabslsn 的回覆，不持久化）。
 */
public class TimeSlotStoreProvider {
    private static TimeSlotStoreProvider instance;

    /**
     * Static, so this list is shared however the instance is reached; loadSlots only appends to it
     * and never empties it.
     */
    private static ArrayList<TimeSlot> slots = new ArrayList<>();

    private TimeSlotStoreProvider() {
    }

    public static synchronized TimeSlotStoreProvider getInstance() {
        if (instance == null) {
            instance = new TimeSlotStoreProvider();
        }
        return instance;
    }

    /** 載入節次：每筆含 absorder、name、stime、etime。 */
    public void loadSlots(JSONArray data) {
        // Entries that are not JSON objects are skipped; missing keys become 0 or empty strings
        // through optInt and optString.
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj != null) {
                slots.add(new TimeSlot(obj.optInt("absorder"), obj.optString("name"),
                        obj.optString("stime"), obj.optString("etime")));
            }
        }
    }

    public void clear() {
        // Swaps in a new empty list rather than emptying the old one.
        slots = new ArrayList<>();
    }

    /** 第 absOrder 節；沒有時回傳 null。 */
    public TimeSlot getSlot(int absOrder) {
        // Returns the first match, so if the same data is loaded twice without clear, the earliest
        // copy of each period wins.
        for (TimeSlot slot : slots) {
            if (slot.getAbsOrder() == absOrder) {
                return slot;
            }
        }
        return null;
    }
}
