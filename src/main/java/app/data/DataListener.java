/*
 * Callback a child screen uses to report a changed or refreshed value to its host.
 */
package app.data;

/**
 * 子畫面通知宿主某項資料已變更或已更新。
 */
public interface DataListener {
    void onDataChanged(String tag, String key, String value);

    void onDataUpdated(String tag, String key);
}
