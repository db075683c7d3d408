/*
 * One class offered as an audience, with its uuid, name, year digit, and the group codes for its
 * parents and for its students. Msgpush2AudienceOptionsEntity.isClassGroupCode compares a code
 * against the two group codes here.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 班級的推播對象：家長與學生群組代碼。
 */
public class Msgpush2ClassAudienceEntity {

    private String uuid;
    private String className;
    private String yearDigit;
    /**
     * Either group code may be null. isClassGroupCode calls equals on the code it is given, so a
     * null here just fails to match.
     */
    private String parentGroupCode;
    private String studentGroupCode;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getYearDigit() {
        return yearDigit;
    }

    public void setYearDigit(String yearDigit) {
        this.yearDigit = yearDigit;
    }

    public String getParentGroupCode() {
        return parentGroupCode;
    }

    public void setParentGroupCode(String parentGroupCode) {
        this.parentGroupCode = parentGroupCode;
    }

    public String getStudentGroupCode() {
        return studentGroupCode;
    }

    public void setStudentGroupCode(String studentGroupCode) {
        this.studentGroupCode = studentGroupCode;
    }
}
