/*
 * One grade offered as an audience, with a label and three group codes: homeroom teachers, parents
 * and students. Msgpush2AudienceOptionsEntity.isClassGroupCode checks only class codes, so these
 * grade codes never match there.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 年級的推播對象：導師、家長、學生三個群組代碼。
 */
public class Msgpush2GradeAudienceEntity {

    private String label;
    private String homeroomGroupCode;
    private String parentGroupCode;
    private String studentGroupCode;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHomeroomGroupCode() {
        return homeroomGroupCode;
    }

    public void setHomeroomGroupCode(String homeroomGroupCode) {
        this.homeroomGroupCode = homeroomGroupCode;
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
