/*
 * Mutable bean holding a Long key, destination data as JSON text and a date string, set through
 * the constructor or through setters.
 */
package user;

/**
 * 一筆導航紀錄：目的地資料（JSON 文字）與導航時間（yyyyMMddHHmmss）。
 */
public class LessonRecord {

    private Long id;
    private String data;
    /**
     * With the fixed-width digit format named in the class note, comparing two values as text
     * orders them by time.
     */
    private String date;

    public LessonRecord() {
    }

    public LessonRecord(Long id, String data, String date) {
        this.id = id;
        this.data = data;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
