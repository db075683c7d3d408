/*
 * Six callbacks for the contact-book top bar and side bar, all with empty defaults. An
 * implementation with an empty body compiles and ignores every event.
 */
package callback;

/**
 * 聯絡簿畫面的上方列、側欄回呼，實作者只覆寫用到的項目。
 */
public interface ChatMessageHandler {
    /** 上方列的篩選項被選取（filterIndex 為該項的 index） */
    default void onFilterChanged(String filterName, int filterIndex) {
    }

    /** 上方列左側返回 */
    default void closePage() {
    }

    /** 上方列右側的文字或圖示 */
    default void onConfirmClick() {
    }

    default void onCancel() {
    }

    /** 上方列左側的選單圖示 */
    default void openSideBar() {
    }

    default void onDcnSelected(String dcn, int width) {
    }
}
