package core;

/**
 * 頁面清除、離開與重新整理的回呼。
 */
public interface PageCallback {
    default void onClear() {
    }

    default void onExit() {
    }

    default void onRefresh() {
    }
}
