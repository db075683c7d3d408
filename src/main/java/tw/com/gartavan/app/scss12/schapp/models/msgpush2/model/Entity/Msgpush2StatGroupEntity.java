/*
 * Statistics for one user type in an announcement's push: the type, total, read and unread counts,
 * and the recipients themselves. Msgpush2StatEntity.from fills it. The setters do not tie total to
 * read plus unread or to the size of the recipients list, so values set directly can disagree.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import java.util.ArrayList;
import java.util.List;
import app.msgpush22.UserType;

/**
 * 推播統計中一種身分的已讀、未讀人數與名單。
 */
public class Msgpush2StatGroupEntity {

    private UserType role;
    private int total;
    private int readCount;
    private int unreadCount;
    /**
     * Starts empty so from can add recipients to it directly.
     */
    private List<Msgpush2RecipientEntity> recipients = new ArrayList<>();

    public UserType getRole() {
        return role;
    }

    public void setRole(UserType role) {
        this.role = role;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<Msgpush2RecipientEntity> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<Msgpush2RecipientEntity> recipients) {
        this.recipients = recipients;
    }
}
