package callback;

/**
 * 聯絡簿畫面的上方列、側欄與上傳進度回呼，實作者只覆寫用到的項目。
 */
public interface ChatMessageHandler {
    default void onFilterChanged(String filterName, int filterIndex) {
    }

    default void onClose() {
    }

    default void onSend() {
    }

    default void onConfirmClick() {
    }

    default void closePage() {
    }

    default void onDoneClick() {
    }

    default void onCancel() {
    }

    default void openSideBar() {
    }

    default void onDcnSelected(String dcn, int width) {
    }

    default void onUploadProgress(String funcType, int percent) {
    }
}
