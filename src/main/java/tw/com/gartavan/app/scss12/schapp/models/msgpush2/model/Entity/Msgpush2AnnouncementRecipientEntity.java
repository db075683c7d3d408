/*
 * One recipient of an announcement, with a name, a user type, a read flag and a read time.
 * Msgpush2StatEntity.from reads these to sort recipients into teacher, parent and student groups
 * and to count read and unread.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import app.msgpush22.UserType;

/**
 * 公告的一位收件人（announcement/r/recipients）：身分別與已讀狀態。
 */
public class Msgpush2AnnouncementRecipientEntity {

    private String name;
    /**
     * Defaults to UNKNOWN, which from never matches, so a recipient whose type is never set is
     * left out of every statistics group.
     */
    private UserType userType = UserType.UNKNOWN;
    private boolean read;
    private String readTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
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
