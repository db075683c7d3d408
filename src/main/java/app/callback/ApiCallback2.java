/*
 * Two empty default hooks that mark when a request starts and when it ends.
 */
package app.callback;

/**
 * 請求開始與結束時的畫面掛鉤，實作者只覆寫需要的方法。
 */
public interface ApiCallback2 {
    default void onRequestStart() {
    }

    default void onRequestEnd() {
    }
}
