/*
 * Maps campus visit data to display values: person types, status text and colour, per-type
 * statistic rows, a manager check and a phone check. Two static fields hold state shared across
 * the process. personTypeList is set by setPersonTypeList and read by getPersonType and
 * getVisitTypes, so until a setting list is stored both fall back to the built-in enum.
 * statisticCountList is refilled by setStatisticData and read through getStatisticCountList.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core2.PrefsHelper;

/**
 * 校園出入的身份別（person_type）、狀態文字與顏色、今日統計，以及管理者判斷。
 */
public class GalreBexStyles {

    /** 身份別：決定申請時要填的時間欄位與標籤顏色 */
    public enum PersonType {
        VISITOR("訪客", "#1E88E5"),
        PAR("家長", "#43A047"),
        DAYCARE("課後照顧", "#8E24AA"),
        WORK("施工", "#F4511E"),
        MEETING("會議", "#00897B"),
        LESSON("授課", "#FDD835");

        /**
         * getPersonType compares against label, and getVisitTypes and statistic rows display it;
         * color is the hex string that the colour getters and statistic rows return.
         */
        final String label;
        final String color;

        PersonType(String label, String color) {
            this.label = label;
            this.color = color;
        }
    }

    /** 設定（get_setting）的 person_type_list：[{name, key}] */
    private static JSONArray personTypeList = new JSONArray();
    private static final List<JSONObject> statisticCountList = new ArrayList<>();

    public static void setPersonTypeList(JSONArray list) {
        // A null list is replaced by an empty array, so the loops below need no null check and
        // lookups fall back to the enum.
        personTypeList = list == null ? new JSONArray() : list;
    }

    /** 身份別名稱（或 key）對應的類型；不認得的當作訪客。 */
    public static PersonType getPersonType(String type) {
        if (type == null) return PersonType.VISITOR;
        // A configured name is first swapped for its key, and only the first matching entry
        // counts. For example, {name "家長會", key "PAR"} turns "家長會" into "PAR", while an entry with
        // no key leaves the name unchanged.
        for (int i = 0; i < personTypeList.length(); i++) {
            JSONObject item = personTypeList.optJSONObject(i);
            if (item != null && type.equals(item.optString("name"))) {
                type = item.optString("key", type);
                break;
            }
        }
        // Matches the enum name ignoring case, or the exact label, so "par", "PAR" and "家長" all
        // give PAR; anything else ends as VISITOR.
        for (PersonType p : PersonType.values()) {
            if (p.name().equalsIgnoreCase(type) || p.label.equals(type)) return p;
        }
        return PersonType.VISITOR;
    }

    /**
     * getVisitCategory, parseType and getPersonTypeKey all return exactly what getPersonType
     * returns.
     */
    public static PersonType getVisitCategory(String type) {
        return getPersonType(type);
    }

    public static PersonType parseType(String type) {
        return getPersonType(type);
    }

    public static PersonType getPersonTypeKey(String type) {
        return getPersonType(type);
    }

    /**
     * getTypeColor, getColor and getColorHex all return the same hex string, and type must not be
     * null.
     */
    public static String getTypeColor(PersonType type) {
        return type.color;
    }

    public static String getColor(PersonType type) {
        return type.color;
    }

    public static String getColorHex(PersonType type) {
        return type.color;
    }

    /** 申請時可選的拜訪類型名稱：有設定時用設定的名稱。 */
    public static List<String> getVisitTypes() {
        List<String> list = new ArrayList<>();
        // Entries with an empty or missing name are skipped; only when none remain are the six
        // enum labels offered, in declaration order.
        for (int i = 0; i < personTypeList.length(); i++) {
            JSONObject item = personTypeList.optJSONObject(i);
            if (item != null && !item.optString("name").isEmpty()) list.add(item.optString("name"));
        }
        if (list.isEmpty()) {
            for (PersonType p : PersonType.values()) list.add(p.label);
        }
        return list;
    }

    /** 申請狀態：{文字, 顏色}；"999" 為未審核即過期。 */
    public static String[] getStatusInfo(String status) {
        // A null status is handled like an empty one and falls to default, giving empty text that
        // the detail screen then leaves out.
        switch (status == null ? "" : status) {
            case "0":
                return new String[]{"待審核", "#F4511E"};
            case "1":
                return new String[]{"已核准", "#43A047"};
            case "2":
                return new String[]{"未核准", "#E53935"};
            case "3":
                return new String[]{"已取消", "#A7A7A7"};
            case "999":
                return new String[]{"已過期", "#A7A7A7"};
            default:
                return new String[]{"", "#5A5A5A"};
        }
    }

    /** 今日統計（get_list 的 extra）：每個身份別一格 {type, name, count, colorHex}。 */
    public static void setStatisticData(JSONObject extra) {
        // Clearing first means a null extra leaves an empty list rather than the previous rows.
        statisticCountList.clear();
        if (extra == null) return;
        // Rows follow enum order and exist only for keys present in extra, looked up by lowercase
        // enum name. For example, {"work":3,"par":5} gives a par row with count "5", then a work
        // row with count "3".
        for (PersonType p : PersonType.values()) {
            String key = p.name().toLowerCase();
            if (!extra.has(key)) continue;
            JSONObject row = new JSONObject();
            try {
                row.put("type", key);
                row.put("name", p.label);
                row.put("count", extra.optString(key, "0"));
                row.put("colorHex", p.color);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            statisticCountList.add(row);
        }
    }

    /**
     * Returns the live list, not a copy, so a later setStatisticData changes what earlier callers
     * hold.
     */
    public static List<JSONObject> getStatisticCountList() {
        return statisticCountList;
    }

    /** 校園出入模組權限 2 以上為管理者（可看全校訪客、進設定）。 */
    public static boolean isManager() {
        try {
            // The stored value must parse as an integer of at least 2: "3" gives true, while "1"
            // or "abc" give false, the latter through the catch.
            return Integer.parseInt(PrefsHelper.getInstance().getString("web-galrebex")) >= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 手機號碼：09 開頭共 10 碼。 */
    public static boolean isValidPhone(String phone) {
        // Exactly ten digits starting with 09: "0912345678" passes, while "912345678" and
        // "09123456789" fail; null gives false.
        return phone != null && phone.matches("^09\\d{8}$");
    }
}
