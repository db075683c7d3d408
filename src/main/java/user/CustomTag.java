/*
 * Mutable bean for one saved search tag: a Long key and three Strings for name, code and time, set
 * through the four-argument constructor or through setters.
 */
package user;

/**
 * 使用者存下的快速搜尋標籤：名稱、搜尋代號與存下的時間。
 */
public class CustomTag {

    private Long id;
    private String name;
    private String code;
    /**
     * time is kept as text in whatever form the caller supplied; nothing here formats or parses
     * it.
     */
    private String time;

    public CustomTag() {
    }

    public CustomTag(Long id, String name, String code, String time) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
