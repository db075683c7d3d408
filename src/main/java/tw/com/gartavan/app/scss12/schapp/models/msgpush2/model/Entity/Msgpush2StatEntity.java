/*
 * Summarises how many recipients of an announcement have read it, in total and per user type. from
 * builds groups for teacher, parent and student in that order, copies the matching recipients into
 * each, and counts read and unread. It then adds each group's numbers into the overall totals.
 * isNotSent treats a zero total as not yet pushed.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import java.util.ArrayList;
import java.util.List;
import app.msgpush22.UserType;

/**
 * 一則公告的推播統計：總數、已讀、未讀，依教師、家長、學生分組。
 */
public class Msgpush2StatEntity {

    private int total;
    private int readCount;
    private int unreadCount;
    private List<Msgpush2StatGroupEntity> groups = new ArrayList<>();

    /**
     * 由收件人清單計算統計；清單為空表示尚未推播。
     */
    public static Msgpush2StatEntity from(List recipients) {
        Msgpush2StatEntity stat = new Msgpush2StatEntity();
        // There are always three groups in this order, even when a group is empty. The list is
        // scanned once per group. Recipients of any other type, such as UNKNOWN, land in no group,
        // so total can be less than the list size.
        for (UserType type : new UserType[]{UserType.TEACHER, UserType.PARENT, UserType.STUDENT}) {
            Msgpush2StatGroupEntity group = new Msgpush2StatGroupEntity();
            group.setRole(type);
            if (recipients != null) {
                for (Object o : recipients) {
                    // The list is raw, so each element is cast: any other element type throws
                    // ClassCastException, and a null element throws NullPointerException at
                    // getUserType.
                    Msgpush2AnnouncementRecipientEntity r = (Msgpush2AnnouncementRecipientEntity) o;
                    if (r.getUserType() != type) continue;
                    group.getRecipients().add(new Msgpush2RecipientEntity(r.getName(), r.isRead(), r.getReadTime()));
                    if (r.isRead()) {
                        group.setReadCount(group.getReadCount() + 1);
                    } else {
                        group.setUnreadCount(group.getUnreadCount() + 1);
                    }
                }
            }
            // Each added recipient raises exactly one of read or unread, so a group's total equals
            // read plus unread. Example: two teachers read and one parent unread gives teacher
            // 2/2/0, parent 1/0/1, student 0/0/0, and overall 3 total, 2 read, 1 unread.
            group.setTotal(group.getRecipients().size());
            stat.total += group.getTotal();
            stat.readCount += group.getReadCount();
            stat.unreadCount += group.getUnreadCount();
            stat.groups.add(group);
        }
        return stat;
    }

    public boolean isNotSent() {
        // True for a null or empty list, and also when no recipient has one of the three counted
        // types.
        return total == 0;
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

    public List<Msgpush2StatGroupEntity> getGroups() {
        return groups;
    }

    public void setGroups(List<Msgpush2StatGroupEntity> groups) {
        this.groups = groups;
    }
}
