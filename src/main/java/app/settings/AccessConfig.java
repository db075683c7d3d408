/*
 * Holds access settings in static fields that load fills from a settings JSON object and getters
 * expose. load stores the whole object, then the week list, the in and out time ranges, the QR
 * code access time, the manager and editor lists and the POS access flag. Before any load, the
 * getters return empty strings and false. The manager and editor flags compare the current user's
 * id with the lists at load time only, so they keep that result if the current user changes later.
 */
package app.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.date.DateTools;

import app.core2.AccountManager;

/**
 * 存取設定值的工具類別。
 * <p>
 * 將設定 {@code JSONObject} 的個别欄位取出為 {@code String} 或 {@code boolean} 格式，
 * 供各檔案直接取用，無需手動解析 {@code JSONObject}。
 */
public abstract class AccessConfig {
    /**
     * getWeekdayNames reads this as comma-separated numbers, 1 meaning 週一 through 7 meaning 週日.
     */
    private static String week = "";
    private static String inStartTime = "";
    private static String inEndTime = "";
    private static String outStartTime = "";
    private static String outEndTime = "";
    private static boolean posAccess;
    private static String qrcodeAccessTime = "";

    /**
     * Raw lists of id strings, cleared and rebuilt on every load.
     */
    private static List managers = new ArrayList();
    private static boolean isManager = false;

    private static List editors = new ArrayList();
    private static boolean isEditor = false;

    /**
     * The last object passed to load; getInfo returns this same reference.
     */
    private static JSONObject info = new JSONObject();

    private static void setInStartTime(String str) {
        inStartTime = str;
    }

    public static String getInStartTimeDisplay() {
        return DateTools.formatTime(inStartTime);
    }

    private static void setInEndTime(String str) {
        inEndTime = str;
    }

    public static String getInEndTimeDisplay() {
        return DateTools.formatTime(inEndTime);
    }

    private static void setOutStartTime(String str) {
        outStartTime = str;
    }

    public static String getOutStartTimeDisplay() {
        return DateTools.formatTime(outStartTime);
    }

    private static void setOutEndTime(String str) {
        outEndTime = str;
    }

    public static String getOutEndTimeDisplay() {
        return DateTools.formatTime(outEndTime);
    }

    private static void setPosAccess(boolean access) {
        posAccess = access;
    }

    private static void setWeek(String str) {
        week = str;
    }

    /**
     * Example: week "1, 3,8,x" gives 週一、週三. The trim handles the space, 8 is out of range and x is
     * not a number, so both are skipped; an empty week gives an empty string.
     */
    public static String getWeekdayNames() {
        String[] days = { "週一", "週二", "週三", "週四", "週五", "週六", "週日" };
        StringBuilder sb = new StringBuilder();
        for (String d : week.split(",")) {
            try {
                int i = Integer.parseInt(d.trim());
                if (i >= 1 && i <= 7) {
                    // The 、 separator goes only between names, never before the first.
                    if (sb.length() > 0) sb.append("、");
                    sb.append(days[i - 1]);
                }
            } catch (NumberFormatException ignored) {}
        }
        return sb.toString();
    }

    public static JSONObject getInfo() {
        return info;
    }

    public static String getWeek() {
        return week;
    }

    public static String getInStartTime() {
        return inStartTime;
    }

    public static String getInEndTime() {
        return inEndTime;
    }

    public static String getOutStartTime() {
        return outStartTime;
    }

    public static String getOutEndTime() {
        return outEndTime;
    }

    public static boolean isPosAccess() {
        return posAccess;
    }

    public static void load(JSONObject info) {

        try {
            AccessConfig.info = info;
            // Unlike the time ranges, a missing week key yields an empty string and clears the
            // previous value.
            setWeek(info.optString("week"));

            // Absent keys or non-object values leave the previous times in place.
            if (info.optJSONObject("in_time") != null) {
                setInStartTime(info.optJSONObject("in_time").optString("stime"));
                setInEndTime(info.optJSONObject("in_time").optString("etime"));
            }
            if (info.optJSONObject("out_time") != null) {
                setOutStartTime(info.optJSONObject("out_time").optString("stime"));
                setOutEndTime(info.optJSONObject("out_time").optString("etime"));
            }

            // A missing key also clears the QR code access time to an empty string.
            setQrcodeAccessTime(info.optString("qrcode_access_time"));
            // A missing or non-array value arrives as null and clears the list.
            loadManagers(info.optJSONArray("managers"));
            loadEditors(info.optJSONArray("editors"));
            // optBoolean gives false when the key is absent.
            setPosAccess(info.optBoolean("isPosAccess"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadManagers(JSONArray mgrs) {
        try {
            if (mgrs == null) {
                mgrs = new JSONArray();
            }
            // Clearing first drops ids from the previous load; duplicates within one array are
            // kept.
            managers.clear();
            for (int i = 0; i < mgrs.length(); i++) {
                // optString turns non-string elements into text, so [123,"a"] becomes "123" and
                // "a".
                managers.add(mgrs.optString(i));
            }
            // If the current user lookup throws, the exception is caught here, leaving the
            // refilled list but the old flag.
            if (managers.contains(AccountManager.getInstance().getCurrentUser().getUserId())) {
                isManager = true;
            } else {
                isManager = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadEditors(JSONArray eds) {
        try {
            if (eds == null) {
                eds = new JSONArray();
            }
            editors.clear();
            for (int i = 0; i < eds.length(); i++) {
                editors.add(eds.optString(i));
            }
            // Same rule as managers: a throw here keeps the new editor list but the previous flag.
            if (editors.contains(AccountManager.getInstance().getCurrentUser().getUserId())) {
                isEditor = true;
            } else {
                isEditor = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflects the current user only as of the last load.
     */
    public static boolean isManager() {
        return isManager;
    }

    private static void setQrcodeAccessTime(String qrcodeAccessTime) {
        AccessConfig.qrcodeAccessTime = qrcodeAccessTime;
    }

    public static String getQrcodeAccessTime() {
        return qrcodeAccessTime;
    }

    public static boolean isEditor() {
        return isEditor;
    }

}
