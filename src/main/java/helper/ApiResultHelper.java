/*
 * Keeps two static JSON lookup tables for substitution-teaching modes, one keyed by value and one
 * keyed by label, which callers install through the setters. getSupplyOptions turns the
 * value-keyed table into an array of {value, label} objects. The class also splits a fractional
 * hour total into days, hours and minutes using an eight-hour day, and converts those parts back
 * to hours. It checks that a response field is an array, and logs a missing-data case and shows a
 * toast for it.
 */
package helper;

import android.content.Context;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;

/**
 * 差勤（leave_agent）共用：代課方式對照表（value ↔ label）、時數換算（一日以 8 小時計）與查無資料提示。
 */
public class ApiResultHelper {
    private static final int HOURS_PER_DAY = 8;

    /**
     * 代課方式 value → label。
     */
    private static JSONObject supplyNames = new JSONObject();

    /**
     * 代課方式 label → value。
     */
    private static JSONObject supplyValues = new JSONObject();

    /**
     * A null map resets the table to an empty object, so getSupplyNames and getSupplyOptions never
     * see null. The given object is stored by reference.
     */
    public static void setSupplyNames(JSONObject map) {
        supplyNames = map == null ? new JSONObject() : map;
    }

    public static void setSupplyValues(JSONObject map) {
        supplyValues = map == null ? new JSONObject() : map;
    }

    /**
     * 代課方式 value → label 的對照表。
     */
    public static JSONObject getSupplyNames() {
        return supplyNames;
    }

    /**
     * 代課方式選項 [{"value","label"}]，依對照表的順序。
     */
    public static JSONArray getSupplyOptions() {
        JSONArray options = new JSONArray();
        // Options follow the order of the table's keys() iterator; an empty table gives an empty
        // array.
        Iterator<String> keys = supplyNames.keys();
        while (keys.hasNext()) {
            String value = keys.next();
            try {
                JSONObject option = new JSONObject();
                option.put("value", value);
                option.put("label", supplyNames.optString(value));
                options.put(option);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    /**
     * 回應中應為陣列的欄位不是陣列時拋出 JSONException。
     */
    public static void checkArray(JSONArray array) throws JSONException {
        if (array == null) {
            throw new JSONException("Value is not a JSONArray");
        }
    }

    /**
     * 將時數拆成日（8 小時一日）、時、分；part 為 "days"、"hours" 或 "minutes"。
     */
    public static int getTimePart(double totalHours, String part) {
        // The total is rounded to whole minutes first, so 1.999 hours becomes 120 minutes.
        // Example: 10.5 hours is 630 minutes, giving 1 day (630 / 480), 2 hours (150 / 60) and 30
        // minutes. Any other part name returns 0.
        int totalMinutes = (int) Math.round(totalHours * 60);
        switch (part) {
            case "days":
                return totalMinutes / (HOURS_PER_DAY * 60);
            case "hours":
                return totalMinutes % (HOURS_PER_DAY * 60) / 60;
            case "minutes":
                return totalMinutes % 60;
            default:
                return 0;
        }
    }

    /**
     * 日、時、分換算成時數（8 小時一日）。
     */
    public static double toHours(int days, int hours, int minutes) {
        // This is the inverse of getTimePart: 1 day, 2 hours and 30 minutes gives 8 + 2 + 0.5 =
        // 10.5. Dividing by 60.0 keeps fractional minutes.
        return days * HOURS_PER_DAY + hours + minutes / 60.0;
    }

    /**
     * The API name goes only to the debug log; the user sees a fixed short toast, which needs a
     * thread with a Looper, normally the main thread.
     */
    public static void showNoData(Context context, String apiName) {
        AppLog.debug("ApiResultHelper", apiName + ": 查無資料");
        Toast.makeText(context, "查無資料", Toast.LENGTH_SHORT).show();
    }
}
