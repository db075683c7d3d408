/*
 * Posts the caller's params with a token to the message-hub update path and reports a fixed result
 * name; DetailApi uses the matching select path.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 將 app 訊息標為已讀，結果為 "updateappmessage"。
 */
public class NoticeApi extends ApiRequestBase {
    public NoticeApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void markRead(String host, JSONObject params, String token) {
        String url = "web-msg_hub/service/oauth_data/appmessage/update";
        postJson("updateappmessage", host, url, params, token);
    }
}
