/*
 * Mutable bean for one saved place: a Long key, a uuid, the place data as JSON text, an int status
 * and a time string, filled through the constructor or through setters.
 */
package user;

/**
 * 存在本機的收藏地點：地點資料（JSON 文字）、收藏狀態與時間。
 */
public class FavoriteItem {

    private Long id;
    private String uuid;
    /**
     * Kept as raw text that the bean never parses, so invalid JSON passes through unchanged.
     */
    private String data;
    /**
     * Primitive int, so an item made with the empty constructor starts at status 0.
     */
    private int status;
    private String time;

    public FavoriteItem() {
    }

    public FavoriteItem(Long id, String uuid, String data, int status, String time) {
        this.id = id;
        this.uuid = uuid;
        this.data = data;
        this.status = status;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
