/*
 * Page-switch and refresh callbacks. Every default is empty except onTabSelected, which forwards
 * to loadPage.
 */
package app.core;

/**
 * 分頁切換與重新整理的回呼，實作者只覆寫用到的項目。
 */
public interface AbsentRefreshListener {
    default void loadPage(int position) {
    }

    default void onRefresh(int index) {
    }

    default void onTabChanged(int tabNumber) {
    }

    default void onTabClick(int position) {
    }

    /** 分頁元件（TabFragment）回報的點擊；只寫了 loadPage 的畫面由此收到 */
    default void onTabSelected(int index) {
        // If a screen overrides onTabSelected itself, this forwarding is lost and tab clicks no
        // longer reach loadPage.
        loadPage(index);
    }

    default void refreshList(int tabIndex) {
    }

    default void switchPage(int mode) {
    }
}
