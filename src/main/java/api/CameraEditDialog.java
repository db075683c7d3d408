/*
 * Wraps two web-app_program calls: requestProgram posts without a token under the caller's result
 * name, and send posts with a token and always reports "getLink".
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 查詢程式設定（program_name_en，例如 par_reg、login_openid）。結果的名稱即 requestProgram 的第一個參數。
 * send 依 keyword 查詢連結設定。
 */
public class CameraEditDialog extends ApiRequestBase {
    public CameraEditDialog(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void requestProgram(String taskName, String host, JSONObject params) {
        // The auth service is reached through postJsonDefault, so it needs no access token.
        String url = "web-app_program/rest/service/auth";
        postJsonDefault(taskName, host, url, params);
    }

    /**
     * 依 keyword 取得連結設定，結果為 "getLink"。
     */
    public void send(String host, JSONObject params, String token) {
        String url = "web-app_program/rest/service/link";
        postJson("getLink", host, url, params, token);
    }
}
