package core;

/**
 * 上方列返回、關閉、額外動作與選項的回呼。
 */
public interface AlleCallback {
    default void onBackAction() {
    }

    default void onCloseAction() {
    }

    default void onExtraAction() {
    }

    default void onSelected(int index) {
    }
}
