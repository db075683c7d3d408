/*
 * Sends suggestion-box requests. Each method appends an action ("select", "insert" or "update") to
 * one of two base paths and posts through postJson with the caller's token. getSuggest and
 * getSuggestSetting are fixed-name shortcuts over request and requestSetting.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 意見信箱（web-suggest）的 API：案件與對話走 suggest，分類與常見問答走 suggest_setting。
 * para 帶 method，結果名稱為 taskName（或方法說明的名稱）。
 */
public class ApiClient2 extends ApiRequestBase {
    /**
     * Both base paths end in a slash so that appending "select", "insert" or "update" yields a
     * full endpoint, for example "web-suggest/service/oauth_data/suggest/select".
     */
    private static final String SUGGEST_PATH = "web-suggest/service/oauth_data/suggest/";
    private static final String SETTING_PATH = "web-suggest/service/oauth_data/suggest_setting/";

    public ApiClient2(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * This is a generic case or message read under any task name. getSuggest reuses it with
     * "getSuggest".
     */
    public void request(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, SUGGEST_PATH + "select", params, token);
    }

    /**
     * 案件列表或對話訊息，結果為 "getSuggest"。
     */
    public void getSuggest(String host, JSONObject params, String token) {
        request("getSuggest", host, params, token);
    }

    /**
     * 送出訊息，結果為 "insertSuggest"。
     */
    public void insertMessage(String host, JSONObject params, String token) {
        postJson("insertSuggest", host, SUGGEST_PATH + "insert", params, token);
    }

    /**
     * 更新案件（已讀、通知設定、結案）。
     */
    public void update(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, SUGGEST_PATH + "update", params, token);
    }

    /**
     * This is a settings read under any task name. getSuggestSetting reuses it with
     * "getSuggestSetting".
     */
    public void requestSetting(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, SETTING_PATH + "select", params, token);
    }

    /**
     * 置頂常見問答，結果為 "getSuggestSetting"。
     */
    public void getSuggestSetting(String host, JSONObject params, String token) {
        requestSetting("getSuggestSetting", host, params, token);
    }

    /**
     * 更新常見問答或分類。
     */
    public void sendWithMethod(String taskName, String host, JSONObject params, String token) {
        // The method name says nothing about the action, but the request always goes to the
        // suggest_setting update endpoint.
        postJson(taskName, host, SETTING_PATH + "update", params, token);
    }
}
