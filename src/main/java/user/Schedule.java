/*
 * Holds one teaching schedule entry as a plain mutable bean. It can be filled field by field
 * through the no-argument constructor and setters, or all at once through the full constructor,
 * and each getter returns exactly what was stored.
 */
package user;

/**
 * 一筆課務排程：教師、科目、班級、群組代號、名稱、說明與日期。
 */
public class Schedule {

    /**
     * Boxed Long so an entry can exist without an id; it stays null until a setter or the full
     * constructor supplies one.
     */
    private Long id;
    private String teaId;
    private String subno;
    private String clsno;
    private String groupKey;
    private String name;
    private String description;
    /**
     * Kept as a String with no parsing or format check, so any date text passes through unchanged.
     */
    private String date;

    public Schedule() {
    }

    /**
     * Arguments map one to one onto the fields in declaration order; nothing is validated, so null
     * or blank values are stored as given.
     */
    public Schedule(Long id, String teaId, String subno, String clsno, String groupKey, String name, String description, String date) {
        this.id = id;
        this.teaId = teaId;
        this.subno = subno;
        this.clsno = clsno;
        this.groupKey = groupKey;
        this.name = name;
        this.description = description;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTeaId() {
        return teaId;
    }

    public void setTeaId(String teaId) {
        this.teaId = teaId;
    }

    public String getSubno() {
        return subno;
    }

    public void setSubno(String subno) {
        this.subno = subno;
    }

    public String getClsno() {
        return clsno;
    }

    public void setClsno(String clsno) {
        this.clsno = clsno;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
