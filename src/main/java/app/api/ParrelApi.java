/*
 * Wraps one scss-app endpoint: getParrel posts to parrel/select under the fixed task name
 * getParrel through the inherited postJson.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取scss-app parrel實作功能
 */
public class ParrelApi extends ApiRequestBase {
    public ParrelApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void getParrel(String token, JSONObject params, String logName) {
        String url = "oauth_data/service/scss-app/parrel/select";
        postJson("getParrel", token, url, params, logName);
    }
}
