/*
 * Each method posts the caller's JSON to one fixed service path and names the result for the
 * shared UploadResultListener; every method except request sends the caller's token through
 * postJson.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 公告、遲到統計、檔案區與操作說明的 API。
 */
public class ApiClient extends ApiRequestBase {
    public ApiClient(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 公告列表，結果為 "getAnnounceList"。
     */
    public void fetchAnnounceList(String host, JSONObject params, String token) {
        String url = "web-announce/service/oauth_data/announce/select";
        postJson("getAnnounceList", host, url, params, token);
    }

    /**
     * 公告重要度（type "1"），結果為 "getImpType"。
     */
    public void fetchImpTypes(String host, JSONObject params, String token) {
        String url = "web-announce/service/oauth_data/imp_type/select";
        postJson("getImpType", host, url, params, token);
    }

    /**
     * 出缺席設定（例如 getoption_config），結果名稱為 taskName。
     */
    public void requestApi(String taskName, String host, JSONObject params, String token) {
        // Unlike the other methods here, the result name comes from the caller, so one listener
        // can tell several option-config lookups apart.
        String url = "web-absent/service/oauth_data/option_config/select";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 遲到統計（依 stats_type），結果為 "rfidattendgroup"。
     */
    public void loadAttendGroup(String host, JSONObject params, String token) {
        // The stats_type in params selects the grouping; the path stays the same for every type.
        String url = "web-absent/service/oauth_data/rfidattendgroup/select";
        postJson("rfidattendgroup", host, url, params, token);
    }

    /**
     * 模組檔案區的檔案（module_name），結果為 "get"。
     */
    public void loadItemList(String host, JSONObject params, String token) {
        // No other method in this class uses the generic result name "get"; deleteItem answers as
        // "delete".
        String url = "web-download/service/oauth_data/download/select";
        postJson("get", host, url, params, token);
    }

    /**
     * 刪除檔案區的檔案（uuid），結果為 "delete"。
     */
    public void deleteItem(String host, JSONObject params, String token) {
        String url = "web-download/service/oauth_data/download/delete";
        postJson("delete", host, url, params, token);
    }

    /**
     * 操作說明（method getIntro），不帶 token，結果為 "getIntro"。
     */
    public void request(String host, JSONObject params) {
        // Uses postJsonDefault, so no token is sent; the intro endpoint sits under web-app_program
        // rather than an oauth_data path.
        String url = "web-app_program/rest/service/intro";
        postJsonDefault("getIntro", host, url, params);
    }
}
