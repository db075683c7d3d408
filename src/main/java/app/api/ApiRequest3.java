package app.api;

import com.android.volley.Request;

import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import app.listener.BaseWebapiRequest;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 呼叫 webapi 的主要類別。request 以 {"type":"request",...,"para":params} 包裝參數送出，
 * requestResource 直接送出參數 JSON。結果經由建構時傳入的 ApiCallback 回傳：
 * onSuccess2(apiName, callbackKey, extra, list) 或 onFailure(apiName, callbackKey, error)。
 * 一個實例只送一個請求。
 */
public class ApiRequest3 extends BaseWebapiRequest {

    /**
     * 交換 token 取得一次性登入 secret
     */
    private static final String TOKEN_EXCHANGE_PATH = "oauth_auth/service/token/exchange";

    private final ApiCallback caller;

    public ApiRequest3(ApiCallback callback) {
        super(callback);
        caller = callback;
    }

    /**
     * 不帶 token 的 POST。
     */
    public void request(String apiName, String baseUrl, String apiUrl, JSONObject params) {
        startJsonRequest(apiName, baseUrl, apiUrl, params, null, "", true, Request.Method.POST);
    }

    /**
     * 帶 Bearer token 的 POST。
     */
    public void request(String apiName, String baseUrl, String apiUrl, JSONObject params, String token) {
        startJsonRequest(apiName, baseUrl, apiUrl, params, token, "", true, Request.Method.POST);
    }

    /**
     * 不帶 token，method 為 Request.Method (0 GET, 1 POST, 2 PUT, 3 DELETE)。
     */
    public void request(String apiName, String baseUrl, String apiUrl, JSONObject params, int method) {
        startJsonRequest(apiName, baseUrl, apiUrl, params, null, "", true, method);
    }

    public void request(String apiName, String baseUrl, String apiUrl, JSONObject params, String token, int method) {
        startJsonRequest(apiName, baseUrl, apiUrl, params, token, "", true, method);
    }

    /**
     * callbackKey 原樣回傳到 onSuccess2 / onFailure 的第二個參數。
     */
    public void request(String apiName, String baseUrl, String apiUrl, JSONObject params, String token, String callbackKey, int method) {
        startJsonRequest(apiName, baseUrl, apiUrl, params, token, callbackKey, true, method);
    }

    /**
     * 參數不包裝，直接以 JSON 字串送出；回應可為陣列、{"list","extra"} 或 {"status",...}。
     */
    public void requestResource(String apiName, String baseUrl, String apiUrl, JSONObject params, String token, int method) {
        startJsonRequest(apiName, baseUrl, apiUrl, params, token, "", false, method);
    }

    public void requestResource(String apiName, String baseUrl, String apiUrl, JSONObject params, String token, String callbackKey, int method) {
        startJsonRequest(apiName, baseUrl, apiUrl, params, token, callbackKey, false, method);
    }

    /**
     * 以表單送出 params，回應字串以 [{"secret": 回應}] 回傳，apiName 為 "getTokenExchange"。
     */
    public void requestTokenExchange(String baseUrl, Map params) {
        startSecretRequest("getTokenExchange", baseUrl, TOKEN_EXCHANGE_PATH, params);
    }

    /**
     * 以 preauth token 換新的 access token。結果以 apiName "reAuth" 回到 callback，
     * extra 為伺服器回應 {"access_token","preauth_token"}。
     */
    public void reAuth() {
        try {
            AppGlobals session = AppGlobals.getInstance();
            String encoded = URLEncoder.encode(session.getPreauthToken(), "utf-8");
            String url = String.format(session.getRefreshUrlFormat(),
                    session.getTargetUrlBase(), session.getFixedUrlBase(), session.getCodeProcessPath(),
                    session.getClientId(), session.getClientSecret(), session.getDeviceId(), encoded
            );
            AppLog.debug("CommonWebapi", "reAuth");
            startRequest("reAuth", url);
        } catch (Exception e) {
            e.printStackTrace();
            caller.onFailure("reAuth", "", new JSONObject());
        }
    }
}
