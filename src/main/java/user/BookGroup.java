/*
 * Pairs a local Long key with two String values, groupId and groupCode, set either through the
 * three-argument constructor or field by field.
 */
package user;

/**
 * 一個盤點批次：本機編號與伺服器的盤點代號。
 */
public class BookGroup {

    private Long id;
    private String groupId;
    private String groupCode;

    public BookGroup() {
    }

    /**
     * Both String arguments are stored as given, so swapping groupId and groupCode at a call site
     * goes unnoticed.
     */
    public BookGroup(Long id, String groupId, String groupCode) {
        this.id = id;
        this.groupId = groupId;
        this.groupCode = groupCode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }
}
