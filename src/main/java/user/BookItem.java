/*
 * Represents one book in a stocktake batch as a mutable bean with a Long key and ten String
 * fields, built empty or through an eleven-argument constructor. status and invTime are text, so
 * nothing here limits the values they take or keeps them consistent with each other.
 */
package user;

/**
 * 盤點中的一本書：條碼、書名、類別、架號、盤點狀態與時間、書箱代號。
 */
public class BookItem {

    private Long id;
    /**
     * Shares its name with BookGroup.groupId, but neither class checks that a matching batch
     * exists.
     */
    private String groupId;
    private String invId;
    private String no;
    private String name;
    private String group;
    private String place;
    private String shelf;
    /**
     * status is free text; recording a check means setting both status and invTime, because
     * neither setter touches the other.
     */
    private String status;
    private String invTime;
    private String boxId;

    public BookItem() {
    }

    /**
     * All ten arguments after id are Strings, so the compiler cannot catch two swapped at a call
     * site; the parameter order follows the field order.
     */
    public BookItem(Long id, String groupId, String invId, String no, String name, String group, String place, String shelf, String status, String invTime, String boxId) {
        this.id = id;
        this.groupId = groupId;
        this.invId = invId;
        this.no = no;
        this.name = name;
        this.group = group;
        this.place = place;
        this.shelf = shelf;
        this.status = status;
        this.invTime = invTime;
        this.boxId = boxId;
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

    public String getInvId() {
        return invId;
    }

    public void setInvId(String invId) {
        this.invId = invId;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getShelf() {
        return shelf;
    }

    public void setShelf(String shelf) {
        this.shelf = shelf;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInvTime() {
        return invTime;
    }

    public void setInvTime(String invTime) {
        this.invTime = invTime;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }
}
