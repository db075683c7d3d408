/*
 * Page-level callbacks for navigation (back, close, finish), dialogs, list item actions, load and
 * upload progress, top bar buttons and settings refresh. Each method is an empty default, so a
 * caller can invoke any hook whether or not the screen handles it. Several hooks overlap in
 * meaning (goBack, onBack, handleBack, onBackClick), but no default forwards to another, so
 * overriding one does not route the others to it.
 */
package app.core;

/**
 * 頁面操作（返回、關閉、重新整理、上傳結果等）的回呼，實作者只覆寫用到的項目。
 */
public interface ApiCallback {
    default void closePage() {
    }

    default void closeSettings() {
    }

    default void goBack() {
    }

    default void handleBack() {
    }

    default void onAction() {
    }

    default void onAddItem() {
    }

    default void onBack() {
    }

    default void onBackClick() {
    }

    default void onClose() {
    }

    default void onDataEmpty() {
    }

    default void onDialogCancelled() {
    }

    default void onDialogItemClick(int index, String type) {
    }

    default void onDismiss() {
    }

    default void onExtraClick() {
    }

    default void onFinish() {
    }

    default void onIdle() {
    }

    default void onItemAction(int position, String actionType) {
    }

    default void onItemClick(int position, String type) {
    }

    default void onLoadEnd() {
    }

    default void onLoadStart() {
    }

    default void onLogout() {
    }

    default void onMoreClick() {
    }

    default void onRefresh() {
    }

    default void onRightClick() {
    }

    default void onSettingsRefresh() {
    }

    default void onTabSelected(int index) {
    }

    default void onTopLeftClick() {
    }

    default void onTopRightClick() {
    }

    default void onTopTitleClick() {
    }

    default void onUploadFailure() {
    }

    default void onUploadSuccess() {
    }

    default void onViewReady() {
    }

    default void showLeaveDialog() {
    }
}
