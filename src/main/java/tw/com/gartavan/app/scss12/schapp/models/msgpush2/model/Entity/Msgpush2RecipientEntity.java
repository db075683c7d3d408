/*
 * One recipient as shown in push statistics: name, read flag and read time.
 * Msgpush2StatEntity.from builds one per matching Msgpush2AnnouncementRecipientEntity and drops
 * the user type, which the enclosing group already holds.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 推播統計中的一位收件人。
 */
public class Msgpush2RecipientEntity {

    private String name;
    private boolean read;
    private String readTime;

    public Msgpush2RecipientEntity() {
    }

    public Msgpush2RecipientEntity(String name, boolean read, String readTime) {
        this.name = name;
        this.read = read;
        this.readTime = readTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getReadTime() {
        return readTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }
}
