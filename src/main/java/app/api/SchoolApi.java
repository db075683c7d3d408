/*
 * Sends pickup-module requests to one pickup resource. query, create and update map to its select,
 * insert and update actions, and each posts through postJson with the caller's token.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取 web-pickup（接送、接送地點、值勤、校車）相關功能，para 的 method 決定動作，結果名稱為 taskName。
 */
public class SchoolApi extends ApiRequestBase {
    public SchoolApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void query(String taskName, String host, JSONObject params, String token) {
        String url = "web-pickup/service/oauth_data/pickup/select";
        postJson(taskName, host, url, params, token);
    }

    public void create(String taskName, String host, JSONObject params, String token) {
        // Which pickup entity is created depends on the "method" inside params; the path is the
        // same for every kind.
        String url = "web-pickup/service/oauth_data/pickup/insert";
        postJson(taskName, host, url, params, token);
    }

    public void update(String taskName, String host, JSONObject params, String token) {
        String url = "web-pickup/service/oauth_data/pickup/update";
        postJson(taskName, host, url, params, token);
    }
}
