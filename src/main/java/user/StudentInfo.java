/*
 * Wraps one student's JSON record and reads each key from it on demand. Every String getter uses
 * optString, so a missing key yields an empty string rather than null, and changes made through
 * the object returned by toJson show up in later reads.
 */
package user;

import org.json.JSONObject;

/**
 * 一位學生（伺服器 stu_list 的一筆）。
 */
public class StudentInfo {
    /**
     * Held by reference: the constructor stores the given object and toJson hands back that same
     * instance.
     */
    private final JSONObject data;

    public StudentInfo() {
        // With an empty object every String getter returns an empty string and getPhoto returns
        // null.
        this(new JSONObject());
    }

    public StudentInfo(JSONObject data) {
        this.data = data;
    }

    public JSONObject toJson() {
        return data;
    }

    public String getStdId() {
        return data.optString("stdid");
    }

    public String getName() {
        return data.optString("name");
    }

    public String getClassNo() {
        return data.optString("classno");
    }

    public String getSeatNo() {
        return data.optString("seatno");
    }

    public String getIdno() {
        return data.optString("idno");
    }

    public String getYear() {
        return data.optString("seyear");
    }

    public String getGrade() {
        return data.optString("grade");
    }

    public String getSex() {
        return data.optString("sex");
    }

    public String getClassCode() {
        return data.optString("classcode");
    }

    public String getPid() {
        return data.optString("pid");
    }

    public String getUuid() {
        return data.optString("uuid");
    }

    /** 查大頭照用的學生編號（stdid）；沒有時回傳 null。 */
    public Integer getPhoto() {
        // has() separates absent from present, so null means the key is missing; optInt then
        // coerces the value, giving 0 when it is present but not numeric, e.g. stdid "abc" yields
        // 0, not null.
        return data.has("stdid") ? data.optInt("stdid") : null;
    }

    public String getSchoolLevel() {
        return data.optString("schooltype");
    }

    public String getBirthday() {
        return data.optString("birthday");
    }

    public String getClassId() {
        return data.optString("classid");
    }

    public String getScCode() {
        return data.optString("sc_code");
    }

    public String getStudentNo() {
        return data.optString("stdno");
    }

}
