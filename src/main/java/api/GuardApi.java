/*
 * Visitor, parcel and resident-card calls under web-guard. Most send the token; one overload posts
 * without it to a path the caller gives.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取 web-guard（訪客、包裹、常駐人員與卡片）相關功能。
 */
public class GuardApi extends ApiRequestBase {
    public GuardApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 常駐人員與卡片：getManage 查詢分組，其餘（getRfidStatus、insertRfid、insertSol）走 manage/insert。
     * 結果名稱為 taskName。
     */
    public void request(String taskName, String host, JSONObject params, String token) {
        // Picks the action by name: "getManage" gives manage/select, and any other name, such as
        // "insertRfid", gives manage/insert.
        String url = "web-guard/service/oauth_data/manage/" + ("getManage".equals(taskName) ? "select" : "insert");
        postJson(taskName, host, url, params, token);
    }

    /**
     * 不帶 token 的公開呼叫（訪客自行登記），path 由呼叫端給定。
     */
    public void request(String taskName, String origin, String path, JSONObject params) {
        // Uses postJsonDefault, so no token is sent; origin is passed as the host argument.
        postJsonDefault(taskName, origin, path, params);
    }

    /**
     * 以手機或身分證查詢訪客，結果為 "getGuard"。
     */
    public void queryVisitor(String host, JSONObject params, String token) {
        String url = "web-guard/service/oauth_data/guard/select";
        postJson("getGuard", host, url, params, token);
    }

    /**
     * 修改訪客或預約，結果為 "setGuard"。
     */
    public void updateVisitor(String host, JSONObject params, String token) {
        // Visitor and booking edits share the guard/update path; new visitors and parcels share
        // guard/insert.
        String url = "web-guard/service/oauth_data/guard/update";
        postJson("setGuard", host, url, params, token);
    }

    /**
     * 新增訪客或包裹紀錄，結果為 "newGuard"。
     */
    public void newGuard(String host, JSONObject params, String token) {
        String url = "web-guard/service/oauth_data/guard/insert";
        postJson("newGuard", host, url, params, token);
    }
}
