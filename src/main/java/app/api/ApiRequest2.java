package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 路徑放在參數 "path" 中的 API 呼叫（圖書館、統計等）。結果名稱為 request 的第一個參數。
 */
public class ApiRequest2 extends ApiRequestBase {
    public ApiRequest2(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void request(String taskName, String host, JSONObject params, String token) {
        postJson(taskName, host, params.optString("path"), params, token);
    }
}
