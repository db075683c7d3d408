/*
 * Wraps one JSON object and reads each field by key with optString, so a missing key gives an
 * empty string instead of an exception. The no-argument form wraps a new empty object, so every
 * getter on it returns an empty string.
 */
package user;

import org.json.JSONObject;

/**
 * 一位教職員聯絡人（伺服器 tea_list 的一筆）。
 */
public class ContactInfo {
    private final JSONObject data;

    public ContactInfo() {
        this(new JSONObject());
    }

    public ContactInfo(JSONObject data) {
        this.data = data;
    }

    /**
     * Returns the wrapped object itself, not a copy, so any change made through it shows up in
     * every later getter call.
     */
    public JSONObject toJson() {
        return data;
    }

    public String getTeaId() {
        return data.optString("teaid");
    }

    public String getName() {
        return data.optString("name");
    }

    public String getDeptId() {
        return data.optString("deptid");
    }

    public String getPosId() {
        return data.optString("posid");
    }

    public String getIdno() {
        return data.optString("idno");
    }

    public String getEmail() {
        return data.optString("email");
    }

    public String getBirthday() {
        return data.optString("birthday");
    }

    /** 所屬學校代碼（載入時由 ContactRepository 記下）。 */
    public String getSchno() {
        return data.optString("schno");
    }

}
