/*
 * Settings for the external announcement web page: whether it is on, whether sender names are
 * shown, and how many announcements make one page.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity;

/**
 * 外部公告網頁設定。
 */
public class Msgpush2ExternalWebEntity {

    private boolean enabled;
    private boolean showSenderName;
    /**
     * Defaults to 10 only in the no-argument form. The three-argument constructor and the setter
     * accept any value, zero or negative included, without a check.
     */
    private int pageSize = 10;

    public Msgpush2ExternalWebEntity() {
    }

    public Msgpush2ExternalWebEntity(boolean enabled, boolean showSenderName, int pageSize) {
        this.enabled = enabled;
        this.showSenderName = showSenderName;
        this.pageSize = pageSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isShowSenderName() {
        return showSenderName;
    }

    public void setShowSenderName(boolean showSenderName) {
        this.showSenderName = showSenderName;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
