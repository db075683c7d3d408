/*
 * Describes one class with up to four teacher slots. When no teacher-name text was supplied, load
 * fills it in from TeacherClassStore. The lookup keys on classId, so load must run after classId
 * is set. Teacher ids are primitive ints, so an object built with the empty constructor starts
 * with every slot at 0.
 */
package user;

/**
 * 一個班級：班級代碼、名稱、學年學期與最多四位教師編號（0 表示空缺）；schtype 為班級代碼首字（學制）。
 */
public class ClassInfo {

    private Long id;
    private String classId;
    private String classlib;
    private String className;
    private String sesem;
    private String seyear;
    private String special;
    /**
     * Primitive int, so it is never null; the four slots are independent fields, and nothing here
     * keeps them ordered or unique.
     */
    private int teaid;
    private int teaid2;
    private int teaid3;
    private int teaid4;
    /**
     * Plain text of teacher names; load writes it only while it is null or empty.
     */
    private String teaname;
    private String schtype;

    public ClassInfo() {
    }

    public ClassInfo(Long id, String classId, String classlib, String className, String sesem, String seyear, String special, int teaid, int teaid2, int teaid3, int teaid4, String teaname, String schtype) {
        this.id = id;
        this.classId = classId;
        this.classlib = classlib;
        this.className = className;
        this.sesem = sesem;
        this.seyear = seyear;
        this.special = special;
        this.teaid = teaid;
        this.teaid2 = teaid2;
        this.teaid3 = teaid3;
        this.teaid4 = teaid4;
        this.teaname = teaname;
        this.schtype = schtype;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClasslib() {
        return classlib;
    }

    public void setClasslib(String classlib) {
        this.classlib = classlib;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSesem() {
        return sesem;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public String getSeyear() {
        return seyear;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public String getSpecial() {
        return special;
    }

    public void setSpecial(String special) {
        this.special = special;
    }

    public int getTeaid() {
        return teaid;
    }

    public void setTeaid(int teaid) {
        this.teaid = teaid;
    }

    public int getTeaid2() {
        return teaid2;
    }

    public void setTeaid2(int teaid2) {
        this.teaid2 = teaid2;
    }

    public int getTeaid3() {
        return teaid3;
    }

    public void setTeaid3(int teaid3) {
        this.teaid3 = teaid3;
    }

    public int getTeaid4() {
        return teaid4;
    }

    public void setTeaid4(int teaid4) {
        this.teaid4 = teaid4;
    }

    public String getTeaname() {
        return teaname;
    }

    public void setTeaname(String teaname) {
        this.teaname = teaname;
    }

    public String getSchtype() {
        return schtype;
    }

    public void setSchtype(String schtype) {
        this.schtype = schtype;
    }

    /** 補上教師姓名：teaname 空白時取 TeacherClassStore 記下的本班教師姓名。 */
    public void load() {
        // An existing non-empty value wins, so load never overwrites names set by the constructor
        // or setter, and a second call after a successful fill does no lookup.
        if (teaname == null || teaname.isEmpty()) {
            String names = app.core2.TeacherClassStore.getInstance().getTeacherNames(classId);
            // A null result leaves teaname as it was (null or empty), so a later load queries the
            // store again; a non-null empty result is stored and is also retried next time.
            if (names != null) {
                teaname = names;
            }
        }
    }
}
