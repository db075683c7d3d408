/*
 * Posts the caller's params with a token to the message-hub select path; the result reaches the
 * shared listener under a fixed name.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 取得 app 訊息明細（method detail），結果為 "getappmessage2"。
 */
public class DetailApi extends ApiRequestBase {
    public DetailApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void fetchDetail(String host, JSONObject params, String token) {
        String url = "web-msg_hub/service/oauth_data/appmessage/select";
        postJson("getappmessage2", host, url, params, token);
    }
}
