/*
 * Holds one page of an announcement list: the announcements on that page, whether it is the final
 * page, and the count across all pages. The fields are plain, with getters and setters.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告列表的一頁。
 */
public class Msgpush2AnnouncementPageEntity {

    /**
     * Starts as an empty list, so a page built with the no-argument form can be iterated without a
     * null check. setItems or the three-argument constructor can still put null here.
     */
    private List<Msgpush2AnnouncementEntity> items = new ArrayList<>();
    private boolean last;
    private int totalElements;

    public Msgpush2AnnouncementPageEntity() {
    }

    public Msgpush2AnnouncementPageEntity(List<Msgpush2AnnouncementEntity> items, boolean last, int totalElements) {
        this.items = items;
        this.last = last;
        this.totalElements = totalElements;
    }

    public List<Msgpush2AnnouncementEntity> getItems() {
        return items;
    }

    public void setItems(List<Msgpush2AnnouncementEntity> items) {
        this.items = items;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public int getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(int totalElements) {
        this.totalElements = totalElements;
    }
}
