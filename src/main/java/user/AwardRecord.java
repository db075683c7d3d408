/*
 * Carries one award row between the app and the local award table, since DaoSession2 registers
 * this class with AwrdDao. It offers an empty constructor, one that sets all eighteen fields in
 * declaration order, and plain getters and setters. Numeric fields are boxed Integers, so each may
 * be null.
 */
package user;

/**
 * One reward/penalty (award) record kept in the local award table, stored by AwrdDao.
 */
public class AwardRecord {

    /**
     * Local row key, kept apart from tableId; as a Long it can be null.
     */
    private Long id;
    /**
     * tableId and lib are Integers, so an unset value reads as null, and unboxing it into an int
     * throws NullPointerException.
     */
    private Integer tableId;
    private Integer lib;
    private String libname;
    private String rsn;
    private String rsnid;
    private String memo;
    /**
     * score is an Integer: null means no score was set, which differs from a score of 0.
     */
    private Integer score;
    /**
     * seyear and sesem are Strings while stdid and teaid are Integers, so comparing any of them
     * with numeric values needs a conversion.
     */
    private String seyear;
    private String sesem;
    private String conTime;
    private String schno;
    private String yclass;
    private String setno;
    /**
     * stdid and teaid sit beside stdname and teaname, and nothing here keeps each id and its name
     * in step.
     */
    private Integer stdid;
    private String stdname;
    private Integer teaid;
    private String teaname;

    public AwardRecord() {
    }

    /**
     * Assigns each argument to the same-named field. There are six String parameters in a row,
     * from seyear to setno, so swapping two at a call site compiles and silently stores data in
     * the wrong field.
     */
    public AwardRecord(Long id, Integer tableId, Integer lib, String libname, String rsn, String rsnid, String memo, Integer score, String seyear, String sesem, String conTime, String schno, String yclass, String setno, Integer stdid, String stdname, Integer teaid, String teaname) {
        this.id = id;
        this.tableId = tableId;
        this.lib = lib;
        this.libname = libname;
        this.rsn = rsn;
        this.rsnid = rsnid;
        this.memo = memo;
        this.score = score;
        this.seyear = seyear;
        this.sesem = sesem;
        this.conTime = conTime;
        this.schno = schno;
        this.yclass = yclass;
        this.setno = setno;
        this.stdid = stdid;
        this.stdname = stdname;
        this.teaid = teaid;
        this.teaname = teaname;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public Integer getLib() {
        return lib;
    }

    public void setLib(Integer lib) {
        this.lib = lib;
    }

    public String getLibname() {
        return libname;
    }

    public void setLibname(String libname) {
        this.libname = libname;
    }

    public String getRsn() {
        return rsn;
    }

    public void setRsn(String rsn) {
        this.rsn = rsn;
    }

    public String getRsnid() {
        return rsnid;
    }

    public void setRsnid(String rsnid) {
        this.rsnid = rsnid;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public String getSeyear() {
        return seyear;
    }

    public void setSeyear(String seyear) {
        this.seyear = seyear;
    }

    public String getSesem() {
        return sesem;
    }

    public void setSesem(String sesem) {
        this.sesem = sesem;
    }

    public String getConTime() {
        return conTime;
    }

    public void setConTime(String conTime) {
        this.conTime = conTime;
    }

    public String getSchno() {
        return schno;
    }

    public void setSchno(String schno) {
        this.schno = schno;
    }

    public String getYclass() {
        return yclass;
    }

    public void setYclass(String yclass) {
        this.yclass = yclass;
    }

    public String getSetno() {
        return setno;
    }

    public void setSetno(String setno) {
        this.setno = setno;
    }

    public Integer getStdid() {
        return stdid;
    }

    public void setStdid(Integer stdid) {
        this.stdid = stdid;
    }

    public String getStdname() {
        return stdname;
    }

    public void setStdname(String stdname) {
        this.stdname = stdname;
    }

    public Integer getTeaid() {
        return teaid;
    }

    public void setTeaid(Integer teaid) {
        this.teaid = teaid;
    }

    public String getTeaname() {
        return teaname;
    }

    public void setTeaname(String teaname) {
        this.teaname = teaname;
    }

}
