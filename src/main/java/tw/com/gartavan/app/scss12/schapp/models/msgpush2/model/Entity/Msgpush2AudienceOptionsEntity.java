/*
 * Gathers the audience choices offered for an announcement into five lists: school-wide,
 * departments, positions, grades and classes. All five start empty rather than null.
 * isClassGroupCode answers whether a group code belongs to a class by scanning only the class
 * entries.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 可選的推播對象（announcement/r/audience-options）。
 */
public class Msgpush2AudienceOptionsEntity {

    private List<Msgpush2AudienceGroupEntity> schoolWide = new ArrayList<>();
    private List<Msgpush2AudienceGroupEntity> departments = new ArrayList<>();
    private List<Msgpush2AudienceGroupEntity> positions = new ArrayList<>();
    private List<Msgpush2GradeAudienceEntity> grades = new ArrayList<>();
    private List<Msgpush2ClassAudienceEntity> classes = new ArrayList<>();

    /**
     * 代碼是否為某班級的家長或學生群組。
     */
    public boolean isClassGroupCode(String code) {
        // A null code, or a class list set to null through setClasses, gives false rather than
        // throwing.
        if (code == null || classes == null) return false;
        for (Msgpush2ClassAudienceEntity c : classes) {
            // A code matches when it equals either the parent or the student code of any class.
            // For example, with one class holding "P1" and "S1", both of those give true and "X"
            // gives false. Grade codes are never looked at here.
            if (code.equals(c.getParentGroupCode()) || code.equals(c.getStudentGroupCode())) return true;
        }
        return false;
    }

    public List<Msgpush2AudienceGroupEntity> getSchoolWide() {
        return schoolWide;
    }

    public void setSchoolWide(List<Msgpush2AudienceGroupEntity> schoolWide) {
        this.schoolWide = schoolWide;
    }

    public List<Msgpush2AudienceGroupEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(List<Msgpush2AudienceGroupEntity> departments) {
        this.departments = departments;
    }

    public List<Msgpush2AudienceGroupEntity> getPositions() {
        return positions;
    }

    public void setPositions(List<Msgpush2AudienceGroupEntity> positions) {
        this.positions = positions;
    }

    public List<Msgpush2GradeAudienceEntity> getGrades() {
        return grades;
    }

    public void setGrades(List<Msgpush2GradeAudienceEntity> grades) {
        this.grades = grades;
    }

    public List<Msgpush2ClassAudienceEntity> getClasses() {
        return classes;
    }

    public void setClasses(List<Msgpush2ClassAudienceEntity> classes) {
        this.classes = classes;
    }
}
