/*
 * API error and date callbacks with empty defaults. Neither onApiError overload calls the other.
 */
package app.core;

import org.json.JSONObject;

/**
 * API 錯誤與日期、分頁選擇的回呼，實作者只覆寫用到的項目。
 */
public interface ApiErrorListener {
    default void onApiError(JSONObject para, String apiName) {
    }

    default void onApiError(String message) {
    }

    default void onDateChanged(String para) {
    }

    default void onDateSelected(String date) {
    }
}
