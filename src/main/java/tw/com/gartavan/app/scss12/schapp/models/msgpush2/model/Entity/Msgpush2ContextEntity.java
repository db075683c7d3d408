/*
 * Describes the signed-in person for announcement push: role, name, person uuid, department, class
 * name, class uuid and school number. None of the fields has a default value, so any field that is
 * never set stays null, role included.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import app.msgpush22.MsgpushRole;

/**
 * 目前登入者在公告推播中的身分（announcement/r/current-context）。
 */
public class Msgpush2ContextEntity {

    /**
     * Null until set. A Java switch on this enum throws NullPointerException while it is null.
     */
    private MsgpushRole role;
    private String name;
    private String personUuid;
    private String deptName;
    private String className;
    private String classUuid;
    private String schno;

    public MsgpushRole getRole() {
        return role;
    }

    public void setRole(MsgpushRole role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonUuid() {
        return personUuid;
    }

    public void setPersonUuid(String personUuid) {
        this.personUuid = personUuid;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassUuid() {
        return classUuid;
    }

    public void setClassUuid(String classUuid) {
        this.classUuid = classUuid;
    }

    public String getSchno() {
        return schno;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }
}
