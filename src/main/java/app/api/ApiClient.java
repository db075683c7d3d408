/*
 * Posts school-search and after-school-announcement requests. Most methods fix an endpoint and
 * send through postJson with the caller's token and task name. callPublicApi instead takes its
 * path from the caller and goes through postJsonDefault. Results reach the listener under the task
 * name, except for post, which always uses "getHomeBook".
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 學校查詢（web-schsearch：學校資料、教職員、地圖地點）與課外活動公告的 API。
 */
public class ApiClient extends ApiRequestBase {
    public ApiClient(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 課外活動公告列表（method getAnnpushList），結果為 "getHomeBook"。
     */
    public void post(String host, JSONObject params, String token) {
        String url = "web-clm2/service/oauth_data/hmbook/select";
        postJson("getHomeBook", host, url, params, token);
    }

    /**
     * 學校詳細資料（帶 token），結果名稱為 taskName。
     */
    public void callApi(String taskName, String host, JSONObject params, String token) {
        // This is a rest/service path rather than oauth_data, but the token is still sent.
        String url = "web-schsearch/rest/service/getSchDetail";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 不帶 token 的公開呼叫，path 由呼叫端給定。
     */
    public void callPublicApi(String taskName, String host, String path, JSONObject params) {
        // The path is passed on unchanged, so the caller must supply the full service path
        // relative to host.
        postJsonDefault(taskName, host, path, params);
    }

    /**
     * 修改教職員資料，結果名稱為 taskName。
     */
    public void callUpdateApi(String taskName, String host, JSONObject params, String token) {
        String url = "web-schsearch/service/oauth_data/staff/update";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 地點收藏清單。
     */
    public void query(String taskName, String host, JSONObject params, String token) {
        String url = "web-schsearch/service/oauth_data/sight_favorite/select";
        postJson(taskName, host, url, params, token);
    }

    /**
     * This writes through the update action of the same sight_favorite resource that query reads,
     * so both calls can share a task name only if the listener tells them apart some other way.
     */
    public void postFavorite(String taskName, String host, JSONObject params, String token) {
        String url = "web-schsearch/service/oauth_data/sight_favorite/update";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 入口網站的地點分類。
     */
    public void queryPortal(String taskName, String host, JSONObject params, String token) {
        String url = "web-schsearch/rest/service/getPortalLib";
        postJson(taskName, host, url, params, token);
    }

    public void querySights(String taskName, String host, JSONObject params, String token) {
        // This reads from the sight resource, while getPortalLib above lists categories; callers
        // choose which one to query.
        String url = "web-schsearch/service/oauth_data/sight/select";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 回報地點資料錯誤。
     */
    public void postReport(String taskName, String host, JSONObject params, String token) {
        String url = "web-schsearch/service/oauth_data/sight_report/insert";
        // Reports are inserted into a separate sight_report resource; they do not modify the sight
        // data.
        postJson(taskName, host, url, params, token);
    }
}
