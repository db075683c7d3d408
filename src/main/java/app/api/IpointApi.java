/*
 * Wraps the web-ipoint endpoints for five resources (exch, ipoint, pointmgt, reason, record),
 * reached through select, insert or update URLs under web-ipoint/service/oauth_data. Every method
 * forwards a caller-chosen task name, the token, the parameter object and the log name unchanged
 * to the inherited postJson, so the caller's task name is the only label on each request.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/** 存取web-ipoint實作功能 */
public class IpointApi extends ApiRequestBase {
    /**
     * Hands the listener to the base class; no fields are declared here.
     */
    public IpointApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /** 查詢消點紀錄 */
    public void selectExch(String taskName, String token, JSONObject params, String logName) {
        // Only the last path segment picks the operation: selectExch, insertExch and updateExch
        // post to the same exch path, ending in select, insert and update.
        String url = "web-ipoint/service/oauth_data/exch/select";
        postJson(taskName, token, url, params, logName);
    }

    /** 查詢點數紀錄 */
    public void selectIpoint(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/ipoint/select";
        postJson(taskName, token, url, params, logName);
    }

    /** 查詢點數設定 */
    public void selectPointmgt(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/pointmgt/select";
        postJson(taskName, token, url, params, logName);
    }

    /** 查詢點數原因清單 */
    public void selectReason(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/reason/select";
        postJson(taskName, token, url, params, logName);
    }

    /** 查詢待審清單 */
    public void selectRecord(String taskName, String token, JSONObject params, String logName) {
        // As in every method here, params is sent exactly as the caller built it, with nothing
        // added or checked, so a null params reaches postJson as null.
        String url = "web-ipoint/service/oauth_data/record/select";
        postJson(taskName, token, url, params, logName);
    }

    /** 新增消點紀錄 */
    public void insertExch(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/exch/insert";
        postJson(taskName, token, url, params, logName);
    }

    /** 新增點數紀錄 */
    public void insertIpoint(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/ipoint/insert";
        postJson(taskName, token, url, params, logName);
    }

    /** 新增點數設定 */
    public void insertPointmgt(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/pointmgt/insert";
        postJson(taskName, token, url, params, logName);
    }

    /** 新增待審清單 */
    public void insertRecord(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/record/insert";
        postJson(taskName, token, url, params, logName);
    }

    /** 編輯消點紀錄 */
    public void updateExch(String taskName, String token, JSONObject params, String logName) {
        // The update methods add no identifier either, so any key that picks the row to change
        // must already be in params.
        String url = "web-ipoint/service/oauth_data/exch/update";
        postJson(taskName, token, url, params, logName);
    }

    /** 編輯點數紀錄 */
    public void updateIpoint(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/ipoint/update";
        postJson(taskName, token, url, params, logName);
    }

    /** 編輯點數設定 */
    public void updatePointmgt(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/pointmgt/update";
        postJson(taskName, token, url, params, logName);
    }

    /** 編輯點數原因清單 */
    public void updateReason(String taskName, String token, JSONObject params, String logName) {
        String url = "web-ipoint/service/oauth_data/reason/update";
        postJson(taskName, token, url, params, logName);
    }
}
