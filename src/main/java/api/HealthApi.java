/*
 * Health-record calls under web-stdhealth plus one web-health check query, each posting the
 * caller's params with a token. Result names are fixed except in request, where the caller chooses
 * the name.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取 web-stdhealth（學生健康登記）與 web-health 相關功能。
 */
public class HealthApi extends ApiRequestBase {
    public HealthApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 健康登記紀錄（method getAppList），結果為 "get_health_acc"。
     */
    public void getAppList(String host, JSONObject params, String token) {
        // A select call; the method named inside params picks which list is returned.
        String url = "web-stdhealth/service/oauth_data/health_acc/select";
        postJson("get_health_acc", host, url, params, token);
    }

    /**
     * 更新健康登記紀錄（例如 update_read 標記已讀），結果名稱為 taskName。
     */
    public void request(String taskName, String host, JSONObject params, String token) {
        String url = "web-stdhealth/service/oauth_data/health_acc/update";
        postJson(taskName, host, url, params, token);
    }

    public void insertHealthAcc(String host, JSONObject params, String token) {
        // Creates a record under the fixed result name "insert_health_acc".
        String url = "web-stdhealth/service/oauth_data/health_acc/insert";
        postJson("insert_health_acc", host, url, params, token);
    }

    /**
     * request and updateHealthAcc post to the same update path; they differ only in the result
     * name, which is fixed here and taken from the caller's taskName there.
     */
    public void updateHealthAcc(String host, JSONObject params, String token) {
        String url = "web-stdhealth/service/oauth_data/health_acc/update";
        postJson("update_health_acc", host, url, params, token);
    }

    /**
     * 備註用文字清單，結果為 "get_health_memo_msg"。
     */
    public void getHealthMemoMsg(String host, JSONObject params, String token) {
        // Memo and place texts come from separate select paths, so each list can be loaded on its
        // own.
        String url = "web-stdhealth/service/oauth_data/health_memo_msg/select";
        postJson("get_health_memo_msg", host, url, params, token);
    }

    /**
     * 地點用文字清單，結果為 "get_health_place_msg"。
     */
    public void getHealthPlaceMsg(String host, JSONObject params, String token) {
        String url = "web-stdhealth/service/oauth_data/health_place_msg/select";
        postJson("get_health_place_msg", host, url, params, token);
    }

    /**
     * 班級健康檢查資料，結果為 "getSshisCheck"。
     */
    public void getClassCheck(String host, JSONObject params, String token) {
        // The only call here on the web-health service, reached through the sshis_app select path.
        String url = "web-health/service/oauth_data/sshis_app/select";
        postJson("getSshisCheck", host, url, params, token);
    }
}
