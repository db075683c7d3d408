/*
 * Sends library and statistics requests through postJson with the caller's token. request reads
 * its endpoint from params itself. requestMethod builds the endpoint from the task name. The
 * remaining methods use fixed paths and fixed result names.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 路徑放在參數 "path" 中的 API 呼叫（圖書館、統計等）。結果名稱為 request 的第一個參數。
 * 其餘方法為圖書館固定路徑的呼叫。
 */
public class ApiRequest2 extends ApiRequestBase {
    public ApiRequest2(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void request(String taskName, String host, JSONObject params, String token) {
        // optString returns "" when "path" is absent, so the post then targets host with an empty
        // path. The "path" entry also stays in params, so it is sent along with the other fields.
        postJson(taskName, host, params.optString("path"), params, token);
    }

    /**
     * 以 taskName（para 的 method，例如 check_insert_to_read）為資源的查詢。
     */
    public void requestMethod(String taskName, String host, JSONObject params, String token) {
        // The task name doubles as the path segment; for example, "check_insert_to_read" gives
        // "oauth_data/service/web-library/check_insert_to_read/select". It must therefore be a
        // valid resource name as well as the result name.
        postJson(taskName, host, "oauth_data/service/web-library/" + taskName + "/select", params, token);
    }

    /**
     * 書籍簡介（method getBookMemo、isbn），結果為 "getBookMemo"。
     */
    public void post(String host, JSONObject params, String token) {
        postJson("getBookMemo", host, "web-national_lib/service/oauth_data/book_memo/select", params, token);
    }

    /**
     * 個人閱讀等級，結果為 "getLibraryDegree"。
     */
    public void getDegree(String host, JSONObject params, String token) {
        // The degree and memo calls use web-national_lib paths, while the record, overdue and
        // notification calls use oauth_data/service/web-library.
        postJson("getLibraryDegree", host, "web-national_lib/service/oauth_data/degree/select", params, token);
    }

    /**
     * 閱讀紀錄，結果為 "getRecord"。
     */
    public void getInventory(String host, JSONObject params, String token) {
        // The method name says inventory, but the endpoint and result name are both "record".
        postJson("getRecord", host, "oauth_data/service/web-library/record/select", params, token);
    }

    /**
     * 逾期清單，結果為 "getOverdue"。
     */
    public void getOverdue(String host, JSONObject params, String token) {
        postJson("getOverdue", host, "oauth_data/service/web-library/overdue/select", params, token);
    }

    /**
     * 逾期推播（type、target），結果為 "notification"。
     */
    public void sendNotification(String host, JSONObject params, String token) {
        postJson("notification", host, "oauth_data/service/web-library/notification/insert", params, token);
    }
}
