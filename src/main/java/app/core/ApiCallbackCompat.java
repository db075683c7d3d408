/*
 * Callbacks for the top bar's back, close and action buttons and for tab changes, all empty
 * defaults.
 */
package app.core;

/**
 * 上方列按鈕與分頁切換的回呼。
 */
public interface ApiCallbackCompat {
    default void onTabChanged(int barIndex) {
    }

    default void onTopAction() {
    }

    default void onTopBack() {
    }

    default void onTopClose() {
    }
}
