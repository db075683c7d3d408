/*
 * Sends a class service-learning-hours request through postJson and reports it under the caller's
 * task name.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 服務學習（web-service_learn）的 API，結果名稱為 taskName。
 */
public class WebSocketManager extends ApiRequestBase {
    public WebSocketManager(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 班級學生的服務學習時數（method getClsRecord、classid）。
     */
    public void callApi(String taskName, String host, JSONObject params, String token) {
        String url = "web-service_learn/service/oauth_data/cls_record/select";
        postJson(taskName, host, url, params, token);
    }
}
