/*
 * Sends photo-management requests to web-photomgt through postJson. The caller's task name is
 * passed through as the result name.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 照片管理（web-photomgt）的 API，結果名稱為 taskName。
 */
public class ApiRequest extends ApiRequestBase {
    public ApiRequest(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 照片資料（method getPicDetail）。
     */
    public void query(String taskName, String host, JSONObject params, String token) {
        String url = "web-photomgt/service/oauth_data/photo/select";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 檢舉照片。
     */
    public void submit(String taskName, String host, JSONObject params, String token) {
        // Reports go to the separate photo_report insert endpoint, not to the photo resource that
        // query reads.
        String url = "web-photomgt/service/oauth_data/photo_report/insert";
        postJson(taskName, host, url, params, token);
    }
}
