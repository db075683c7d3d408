/*
 * Read-only view over one JSON object; each getter uses optString, so a missing key gives an empty
 * string.
 */
package user;

import org.json.JSONObject;

/**
 * 一個處室（伺服器 dept_list 的一筆）：處室代號、名稱與所屬學校代碼。
 */
public class Department {
    private final JSONObject data;

    public Department(JSONObject data) {
        this.data = data;
    }

    public String getId() {
        return data.optString("dept_id");
    }

    public String getName() {
        return data.optString("dept_name");
    }

    public String getSchno() {
        return data.optString("schno");
    }
}
