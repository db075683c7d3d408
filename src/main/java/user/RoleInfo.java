/*
 * Read view of one role object from the login response. Every getter reads a key with optString,
 * so a missing key gives an empty string, and the two derived getters build on those values. Some
 * getters have names that differ from their keys, such as getTitle reading "posname" and
 * getStdClassNo reading "stdclsno".
 */
package user;

import org.json.JSONObject;

/**
 * 帳號的一個身分（登入時 roles 陣列的一筆）。
 */
public class RoleInfo {
    private final JSONObject data;

    public RoleInfo(JSONObject data) {
        this.data = data;
    }

    /**
     * Returns the wrapped object itself, not a copy, so edits made through it change what every
     * getter returns.
     */
    public JSONObject toJson() {
        return data;
    }

    public String getRoleType() {
        return data.optString("role");
    }

    public String getSchoolType() {
        return data.optString("schooltype");
    }

    public String getCaIndex() {
        return data.optString("ca_index");
    }

    public String getStdId() {
        return data.optString("stdid");
    }

    public String getClassId() {
        return data.optString("classid");
    }

    public String getUserId() {
        return data.optString("userid");
    }

    public String getName() {
        return data.optString("name");
    }

    public String getPosId() {
        return data.optString("posid");
    }

    public String getSchoolNo() {
        return data.optString("schno");
    }

    public String getTitle() {
        return data.optString("posname");
    }

    public String getDomain() {
        return data.optString("domain");
    }

    public String getPic() {
        return data.optString("pic");
    }

    public String getProClassId() {
        return data.optString("pro_classid");
    }

    public String getProClassName() {
        return data.optString("pro_classname");
    }

    public String getRelation() {
        return data.optString("relation");
    }

    public String getSchName() {
        return data.optString("schname");
    }

    public String getSesem() {
        return data.optString("sesem");
    }

    public String getSeyear() {
        return data.optString("seyear");
    }

    public String getStdClassNo() {
        return data.optString("stdclsno");
    }

    public String getStdClsName() {
        return data.optString("stdclsname");
    }

    public String getStdName() {
        return data.optString("stdname");
    }

    public String getStdSeatNo() {
        return data.optString("stdseatno");
    }

    /** 網域的第一段，例如 "sch.example.edu.tw" 得 "sch"。 */
    public String getDomainPrefix() {
        String domain = getDomain();
        // A domain with no dot, or an empty one from a missing key, is returned whole: "localhost"
        // gives "localhost", and "" gives "".
        int dot = domain.indexOf('.');
        return dot < 0 ? domain : domain.substring(0, dot);
    }

    /** 家長與學生的關係代碼：爸爸 "1"、媽媽 "2"、其他 "3"（與 ChangeRoleActivity 相同）。 */
    public String getLibNo() {
        String relation = getRelation();
        // Only an exact text match counts, so a relation with extra spaces, or an empty one from a
        // missing key, falls through to "3".
        return relation.equals("爸爸") ? "1" : relation.equals("媽媽") ? "2" : "3";
    }

}
