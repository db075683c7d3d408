/*
 * Wraps the signed-in user's JSON record and exposes its keys through getters that read it on
 * every call. Each String getter uses optString, so a missing key gives an empty string, never
 * null. A few accessors derive values by slicing or joining stored ones, and two predicates test
 * the role and the job title text. refreshData swaps in the record held by AccountManager's
 * current user, so values read before that call may no longer match.
 */
package user;

import org.json.JSONObject;

/**
 * 登入的使用者：包裝 ChangeRoleActivity 組成並由 AccountManager 存下的 userData JSON。
 */
public class UserInfo {
    /**
     * Not final because refreshData replaces it; every getter reads whichever object it holds at
     * the moment of the call.
     */
    private JSONObject data;

    public UserInfo(JSONObject data) {
        this.data = data;
    }

    /** 原始的 userData。 */
    public JSONObject toJson() {
        return data;
    }

    /** 身分：sch 教職員、par 家長、std 學生、sol、crd、tourist 訪客 */
    public String getRole() {
        return data.optString("role");
    }

    public String getName() {
        return data.optString("name");
    }

    /** 身分證號（userinfo 的 identity） */
    public String getIdno() {
        return data.optString("identity");
    }

    public String getOpId() {
        return data.optString("identity_md5");
    }

    public String getSchoolNo() {
        return data.optString("schno");
    }

    public String getSchoolName() {
        return data.optString("schname");
    }

    /** 教職員為 teaid，家長為 solid */
    public String getUserId() {
        return data.optString("userid");
    }

    public String getTeacherId() {
        return data.optString("teaid");
    }

    /** 職稱 */
    public String getPosName() {
        return data.optString("posname");
    }

    public String getPosId() {
        return data.optString("posid");
    }

    /** 家長所選子女的學生編號 */
    public String getStudentId() {
        return data.optString("stdid");
    }

    public String getClassNo() {
        return data.optString("classno");
    }

    public String getSchoolYear() {
        return data.optString("seyear");
    }

    public String getSemester() {
        return data.optString("sesem");
    }

    public String getToken() {
        return data.optString("access_token");
    }

    public String getPreauthToken() {
        return data.optString("preauth_token");
    }

    public String getAccountId() {
        return data.optString("account");
    }

    public String getCaIndex() {
        return data.optString("ca_index");
    }

    /** 登入時的伺服器 base URL（含協定與結尾斜線） */
    public String getTargetUrl() {
        return data.optString("ip");
    }

    public String getSchoolType() {
        return data.optString("school_type");
    }

    public String getProClassId() {
        return data.optString("pro_classid");
    }

    public String getProClassName() {
        return data.optString("pro_classname");
    }

    public String getClassId() {
        return data.optString("classid");
    }

    public String getCountyId() {
        return data.optString("country_id");
    }

    public String getCounty() {
        return data.optString("country");
    }

    public String getCityId() {
        return data.optString("city_id");
    }

    public String getMobile() {
        return data.optString("phone");
    }

    public String getPhotoPath() {
        return data.optString("pic");
    }

    public String getAgeGroup() {
        return data.optString("age_group");
    }

    public String getUid() {
        return data.optString("uid");
    }

    public String getId() {
        return data.optString("id");
    }

    public String getUnitId() {
        return data.optString("deptid");
    }

    public String getUnitName() {
        return data.optString("deptname");
    }

    public String getDbSchema() {
        return data.optString("dbschema");
    }

    public String getClassUuid() {
        return data.optString("class_uuid");
    }

    public String getGradeNums() {
        return data.optString("grade_nums");
    }

    public String getHasEduCates() {
        return data.optString("has_edu_cates");
    }

    public String getCountryIds() {
        return data.optString("country_ids");
    }

    public String getRoles() {
        return data.optString("roles");
    }

    public String getCtrlEdu() {
        return data.optString("ctrl_edu");
    }

    /** 學制代碼，逗號分隔 */
    public String getFlagLabels() {
        return data.optString("schoolyeartype");
    }

    /** 與 getFlagLabels 對應的開放旗標（"1" 為開放），逗號分隔 */
    public String getFlagValues() {
        return data.optString("schoolyearaccess");
    }

    /** 學校代碼前兩碼（縣市別）。 */
    public String getAreaCode() {
        // optString never returns null, so length() needs no null check.
        String schno = getSchoolNo();
        // e.g. schno "380601" gives "38"; a number shorter than two characters, including an empty
        // one, is returned whole.
        return schno.length() >= 2 ? schno.substring(0, 2) : schno;
    }

    /** 學年與學期相接，例如 "113" + "1"。 */
    public String getCurrentSemester() {
        // Plain concatenation with no separator or padding; if one part is missing the result is
        // just the other, e.g. year "113" with an empty term gives "113".
        return getSchoolYear() + getSemester();
    }

    /** 導師/教師登入時選定的班級代碼。 */
    public String getSelectedClass() {
        return getProClassId();
    }

    /** 由 AccountManager 的存檔重新載入資料（例如換發 token 或切換身分後）。 */
    public void refreshData() {
        // Reads the current user from the AccountManager singleton; when none is stored, the
        // existing data is kept rather than cleared.
        UserInfo stored = app.core2.AccountManager.getInstance().getCurrentUser();
        if (stored != null) {
            // Takes the stored user's JSON object itself; no copy is made here.
            data = stored.toJson();
        }
    }

    /** 幼兒園管理者中擁有完整權限者：職稱含「園長」。 */
    public boolean hasFullAccess() {
        // Substring match on the title; a missing posname is an empty string, which contains
        // nothing, so the result is then false.
        return getPosName().contains("園長");
    }

    /** 可檢視新生名單：學校帳號且職稱含「校長」、「主任」或「註冊」。 */
    public boolean canViewNewEnrollees() {
        String title = getPosName();
        // The role must equal "sch" exactly: a title of 教務主任 passes the 主任 check under role "sch",
        // but the same title under role "par" returns false.
        return "sch".equals(getRole())
                && (title.contains("校長") || title.contains("主任") || title.contains("註冊"));
    }

    @Override
    public String toString() {
        // Delegates to JSONObject.toString, so the whole stored record, tokens included, appears
        // wherever this object is printed or concatenated.
        return data.toString();
    }
}
