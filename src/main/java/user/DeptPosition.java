/*
 * Mutable bean linking a department id to a position id and its title, all held as Strings, with a
 * Long local key.
 */
package user;

/**
 * 處室職務：處室代碼、職務代碼與職稱。
 */
public class DeptPosition {

    private Long id;
    private String deptId;
    private String posId;
    private String posName;

    public DeptPosition() {
    }

    /**
     * deptId, posId and posName are consecutive Strings, so the compiler does not check their
     * order at a call site.
     */
    public DeptPosition(Long id, String deptId, String posId, String posName) {
        this.id = id;
        this.deptId = deptId;
        this.posId = posId;
        this.posName = posName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getPosName() {
        return posName;
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }

}
