package app.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.api.ApiRequest3;

import app.core.AppGlobals;
import app.core.AppLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import user.UserInfo;
import app.ui.CertCallback;
import app.ui.RetryTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.webapilibs.ApiTimeoutService;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;

/**
 * Subclasses start calls through the protected start methods. The results always go to the
 * callback given to the constructor, while this object's own ApiCallback methods only handle the
 * re-login round trip.
 */
public abstract class BaseWebapiRequest implements ApiCallback, CertCallback {

    /**
     * Maps Volley's integer method codes to names for the debug log. Any method other than these
     * four logs as null.
     */
    private static Map methodNames = new HashMap();

    static {
        methodNames.put(Request.Method.GET, "GET");
        methodNames.put(Request.Method.POST, "POST");
        methodNames.put(Request.Method.PUT, "PUT");
        methodNames.put(Request.Method.DELETE, "DELETE");
    }

    /**
     * Records the JSON-or-string choice of the last startJsonRequest and is cleared by the form
     * and secret starters. Sending itself is chosen by executeMode.
     */
    boolean allExecute = true;

    /**
     * Allows a single certificate reset per instance. fillErrorMessage clears it on the first
     * handshake failure, and nothing shown sets it back, so a second handshake failure is reported
     * to the caller.
     */
    boolean sslRetryAllowed = true;

    private ApiCallback callback;

    private RequestQueue requestQueue;

    /**
     * The application instance, not an Activity. Starting screens from it therefore needs
     * FLAG_ACTIVITY_NEW_TASK, and dialogs use the callback Activity instead.
     */
    Context context;

    private String url;

    private String token;

    private String apiName;

    private JSONObject params;

    private Map formParams;

    private int httpMethod;

    /**
     * Passed back unchanged to every callback so the caller can tell its requests apart. The form
     * and secret starters set it to "".
     */
    private String callbackKey;

    /**
     * One of "alleExecute", "normalExecute", "oauthExecute" or "secretExecute", and
     * dispatchRequest switches on it. It must be set before obtainRequestQueue runs, because a
     * null value would make the switch throw.
     */
    private String executeMode;

    /**
     * The certificate task for the current host. onCertBusy restarts it, so it must be non-null
     * whenever that callback can arrive.
     */
    private RetryTask sslHelper;

    /**
     * Only stores the result receiver. The request is not built until a start method is called.
     */
    public BaseWebapiRequest(ApiCallback callback) {
        this.callback = callback;
        this.context = App.getInstance();
    }

    /**
     * Success handler of the secret request. The whole response text becomes the secret, so the
     * caller receives an empty extra and a list of one object, for example "abc" gives
     * [{"secret":"abc"}].
     */
    private void onSecretReady(String secret) {
        AppLog.debug("CommonWebapi", String.format("%s: 成功取得", apiName));
        JSONArray resultList = null;
        JSONObject extraData = null;
        try {
            extraData = new JSONObject();
            JSONObject oa = new JSONObject();
            oa.put("secret", secret);
            resultList = new JSONArray();
            resultList.put(oa);
            callback.onSuccess2(this.apiName, callbackKey, extraData, resultList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The error is turned into a message first, because fillErrorMessage may also reset the host's
     * certificate and flag a retry.
     */
    private void onSecretFailed(VolleyError error) {
        AppLog.debug("CommonWebapi", String.format("%s: 取得失敗: %s", apiName, error.toString()));
        JSONObject errorObject = new JSONObject();
        fillErrorMessage(errorObject, error);
        // When "retrying" is set, the host's queue was removed from the cache, so
        // obtainRequestQueue starts a new RetryTask instead of reusing the old queue.
        if (errorObject.optBoolean("retrying") == true) {
            // 憑證重新處理後重新執行
            obtainRequestQueue();
        } else {
            callback.onFailure(this.apiName, callbackKey, errorObject);
        }
    }

    /**
     * 保存 Token 相關資料
     *
     * @param result access token 資料
     * @return 目前帳號的 token
     * @throws JSONException 當需要的字串無法取得時會拋出
     */
    private String saveAuthTokens(JSONObject result) throws JSONException {
        String preToken;
        // Both getString calls run before saveTokens, so a reply lacking either key throws and
        // nothing is stored.
        AccountManager.getInstance(context).saveTokens(result.getString("access_token"), result.getString("preauth_token"));

        // The new token itself: while signing in there is no stored user yet to read it back from.
        preToken = result.getString("access_token");
        return preToken;
    }

    /**
     * Fills errorMessage in place and also returns it. Callers ignore the return value and read
     * the same object. The only side effects are the timeout service and, for a first TLS
     * handshake failure, clearing the host's certificate and cached queue.
     */
    private JSONObject fillErrorMessage(JSONObject errorMessage, VolleyError error) {
        try {
            // 超時
            if (error instanceof TimeoutError) {
                // The timeout service is started only when the app's timeout retry count is
                // positive. It receives the URL and the parameters as text, or "{}" when params is
                // null, as in form and secret requests.
                if (App.getInstance().getTimeoutRetryCount() > 0) {
                    Intent stopIntent = new Intent(context, ApiTimeoutService.class);
                    stopIntent.putExtra("url", url);
                    stopIntent.putExtra("para", params == null ? "{}" : params.toString());
                    context.startService(stopIntent);
                }
                errorMessage.put("message", context.getString(R.string.api_timeout));
                // For targets whose base URL contains this host, the generic timeout text is
                // replaced by a fixed notice. Its trailing marker differs from the one in the
                // no-connection branch, so the two cases can be told apart.
                if (AppGlobals.getInstance().getTargetUrlBase().contains("attendance.county.example")) {
                    errorMessage.put("message", "為配合青山縣政府資訊科資安政策之要求，自111年8月15日起差勤系統限於青山縣TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。(0)");
                }
                // 網路連線異常
            } else if (error instanceof NoConnectionError) {
                AppLog.debug("CommonWebapi", "這裡連線能力異常");
                errorMessage.put("message", "連線能力異常(4)");
                // A TLS handshake failure reaches Volley as a NoConnectionError whose text
                // contains the exception name. This is the only case that triggers a certificate
                // reset.
                if (error.toString().contains("SSLHandshakeException")) {
                    AppLog.debug("CommonWebapi", String.format("憑證綁定>>[%s]憑證連線異常。", apiName));
                    errorMessage.put("message", "憑證異常(5)");
                    if (sslRetryAllowed) {
                        // Cleared before anything else, so the reset below happens at most once
                        // per instance even if the retry fails the same way.
                        sslRetryAllowed = false;
                        String _url = url.replace("https://", "");
                        String hostName = _url.substring(0, _url.indexOf("/"));
                        if(sslHelper == null) {
                            sslHelper = new RetryTask(this, apiName, hostName);
                        }
                        // Clears the stored certificate for the host and removes its cached queue.
                        // The next obtainRequestQueue then misses the cache and starts a new
                        // certificate task.
                        sslHelper.invalidate(hostName, true);
                        AppGlobals.getInstance().getMenuCache().remove(hostName);
                        errorMessage.put("retrying", true);
                        AppLog.debug("CommonWebapi", String.format("憑證綁定>>[%s]開始重新執行API流程。[%s]", apiName, hostName));
                        // Returns early so the host-specific notice below does not replace the
                        // certificate message while a retry is pending.
                        return errorMessage;
                    }
                }
                if (AppGlobals.getInstance().getTargetUrlBase().contains("attendance.county.example")) {
                    errorMessage.put("message", "為配合青山縣政府資訊科資安政策之要求，自111年8月15日起差勤系統限於青山縣TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。(1)");
                }
                // 認證錯誤
            } else if (error instanceof AuthFailureError) {
                errorMessage.put("message", context.getString(R.string.api_auth_fail));
                // 伺服器錯誤
            } else if (error instanceof ServerError) {
                errorMessage.put("message", context.getString(R.string.api_server_error));
                // 網路錯誤
            } else if (error instanceof NetworkError) {
                errorMessage.put("message", context.getString(R.string.api_network_error));
                // 解析錯誤
            } else if (error instanceof ParseError) {
                errorMessage.put("message", context.getString(R.string.api_parser_error));
                // 其餘連線異常
            } else {
                errorMessage.put("message", "網路連線異常，請稍後再試。");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Chooses how the request reaches the network and then sends it. With a queue already known,
     * dispatchRequest runs at once. Otherwise a RetryTask prepares the host's certificate and the
     * request is sent later from onCertReady.
     */
    private void obtainRequestQueue() {
        RequestQueue queue;

        String _url = url.replace("https://", "");
        String hostName = _url.substring(0, _url.indexOf("/"));

        // All plain-HTTP hosts share one default queue, stored in the cache under the key "http"
        // and created on first use below.
        if (_url.startsWith("http://") && AppGlobals.getInstance().getMenuCache().containsKey("http")) {
            queue = (RequestQueue) AppGlobals.getInstance().getMenuCache().get("http");
            requestQueue = queue;
            dispatchRequest();

        } else if (_url.startsWith("http://")) {
            requestQueue = Volley.newRequestQueue(context);
            AppGlobals.getInstance().getMenuCache().put("http", requestQueue);
            dispatchRequest();
        } else if (AppGlobals.getInstance().getMenuCache().containsKey(hostName)) {
            queue = (RequestQueue) AppGlobals.getInstance().getMenuCache().get(hostName);
            requestQueue = queue;
            dispatchRequest();
        } else {
            // A cache miss for an HTTPS host always builds a new RetryTask and replaces any
            // earlier one, so onCertBusy restarts the latest task.
            sslHelper = new RetryTask(this, apiName, hostName);
            sslHelper.start(1);
        }
    }


    /**
     * 以 JSON 物件包裝參數送出請求，並帶入 Bearer token。
     */
    private void sendJsonRequest() {
        // The caller's params are wrapped in a fixed envelope under "para". The server receives
        // the envelope, not the bare params.
        JSONObject encryptPara = new JSONObject();
        try {
            encryptPara.put("type", "request");
            encryptPara.put("version", "1.0");
            encryptPara.put("format", "json");
            encryptPara.put("name", "function_name");
            encryptPara.put("para", params);

            AppLog.debug("CommonWebapi", String.format("%s: %s %s", apiName, url, methodNames.get(httpMethod)));
            // The token is masked in the log, and only "null" or "***" is written.
            AppLog.debug("CommonWebapi", String.format("%s: token=%s", apiName, token == null ? null : "***"));
            // toString(4) is called on params, so params must be non-null here, and the same holds
            // in sendStringRequest.
            AppLog.debug("CommonWebapi", String.format("%s: para=%s", apiName, params.toString(4)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley's JsonObjectRequest serialises the envelope as the JSON body and parses the reply
        // as a JSONObject. A reply that is not a JSON object arrives at onJsonError as a
        // ParseError.
        Request<JSONObject> request = new JsonObjectRequest(httpMethod, url, encryptPara, response -> onJsonSuccess(response), error -> onJsonError(error)) {
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The Authorization header is sent only when a non-blank token was given. The form
                // and secret starters set token to null, so they never send it.
                if (token != null && !token.isBlank()) {
                    params.put("Authorization", "Bearer " + token);
                }
                return params;
            }
        };

        // Allows five minutes per attempt with zero retries, so Volley never resends on its own.
        // Any resend comes from the certificate reset or the re-login flow.
        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(5),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Responses are not stored in Volley's cache, so every call reaches the server.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * 以字串傳遞JSON
     */
    private void sendStringRequest() {

        // The body is the bare params JSON with no envelope, captured as text when the request is
        // built. A later change to params, such as the access_token swap after re-login, only
        // takes effect because dispatchRequest builds a new request.
        final String requestBody = params.toString();

        try {
            AppLog.debug("CommonWebapi", String.format("%s: %s %s", apiName, url, methodNames.get(httpMethod)));
            AppLog.debug("CommonWebapi", String.format("%s: token=%s", apiName, token == null ? null : "***"));
            AppLog.debug("CommonWebapi", String.format("%s: para=%s", apiName, params.toString(4)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request<String> request = new StringRequest(httpMethod, url, response -> onStringSuccess(response), error -> onStringError(error)) {
            @Override
            public byte[] getBody() {
                try {
                    // The body is encoded as UTF-8 to match the charset declared in getHeaders.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The content type is set as a header because this subclass only overrides getBody
                // and not getBodyContentType.
                params.put("Content-Type", "application/json; charset=utf-8");
                if (token != null && !token.isBlank()) {
                    params.put("Authorization", "Bearer " + token);
                }
                return params;
            }

            @Override
            protected com.android.volley.Response parseNetworkResponse(NetworkResponse response) {
                try {
                    String responseString = new String(response.data, "UTF-8");
                    return com.android.volley.Response.success(responseString,
                        HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return com.android.volley.Response.error(new ParseError(e));
                }
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(5),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * 以表單方式送出 OAuth 請求。
     */
    private void sendOauthRequest() {
        // The login form goes out with the caller's chosen method. Volley encodes getParams into
        // the body only for POST and PUT, and the form starter always sets POST.
        Request<String> strReq = new StringRequest(httpMethod, url, response -> {
            onFormSuccess(response);
        }, error -> {
            onFormError(error);
        }) {
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // startFormRequest has replaced null with an empty map, so Volley sends an empty
                // form rather than failing.
                return formParams;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(5),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        strReq.setShouldCache(false);
        requestQueue.add(strReq);
    }

    /**
     * Unlike the other senders, this always uses POST whatever httpMethod holds.
     */
    private void sendSecretRequest() {
        AppLog.debug("CommonWebapi", String.format("%s: %s %s", apiName, methodNames.get(httpMethod), url));
        AppLog.debug("CommonWebapi", String.format("%s: %s", apiName, formParams));
        // The content type comes from getBodyContentType, and Volley URL-encodes formParams into
        // the body with UTF-8.
        Request<String> request = new StringRequest(Request.Method.POST, url, response -> onSecretReady(response), error -> onSecretFailed(error)) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                return formParams;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(5),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    int retryCount = 0;

    int pendingRetries = 0;

    /**
     * Sends with whatever requestQueue is current. After a re-login this runs again with the same
     * mode and queue, so the original request is rebuilt with the new token.
     */
    private void dispatchRequest() {
        switch (this.executeMode) {
            case "alleExecute":
                sendJsonRequest();
                break;
            case "normalExecute":
                sendStringRequest();
                break;
            case "oauthExecute":
                sendOauthRequest();
                break;
            case "secretExecute":
                sendSecretRequest();
                break;
            default:
                // An unknown mode only logs, and neither callback is invoked.
                AppLog.debug("CommonWebapi", "apiType not defined.");
        }
    }

    /**
     * This object is passed as ApiRequest3's callback. The outcome is handled by the "reAuth"
     * cases of onSuccess2 and onFailure below.
     */
    private void launchLogin() {
        ApiRequest3 request = new ApiRequest3(this);
        request.reAuth();
    }

    /**
     * Both acknowledgement handlers log out and reopen the main screen. The dialogs are not
     * cancelable, so this button is the only way out.
     */
    private void onAuthExpiredActivityAck(DialogInterface dialog, int which) {
        AccountManager.getInstance(context).logout();
        openMainActivity();
    }

    private void onAuthExpiredDialogAck(DialogInterface dialog, int which) {
        AccountManager.getInstance(context).logout();
        openMainActivity();
    }

    /**
     * Expects a reply of the form {"result":{...}}. When "result" is missing or has the wrong
     * type, the catch below passes the whole reply as the single list item.
     */
    private void onJsonSuccess(JSONObject response) {
        try {
            AppLog.debug("CommonWebapi", String.format("%s: 成功取得", apiName));
            JSONObject result = response.getJSONObject("result");

            // For "userinfo", a null or missing list means the account could not be verified. A
            // re-login is tried only when a stored user has a non-empty preauth token, and
            // otherwise the caller gets the failure.
            if ("userinfo".equals(apiName) && result.isNull("list")) {
                JSONObject error = new JSONObject();
                error.put("message", context.getString(R.string.account_verify_fail));
                UserInfo localUser = AccountManager.getInstance(context).getCurrentUser();
                if (localUser == null || "".equals(localUser.getPreauthToken())) {
                    callback.onFailure(this.apiName, callbackKey, error);
                } else {
                    launchLogin();
                }
                return;
            }

            // Fields are read from result, so {"result":{"list":[...],"extra":{...}}} is passed on
            // as extra and list. Missing parts become empty.
            JSONArray list = result.has("list")
                ? result.getJSONArray("list")
                : new JSONArray();
            // A scalar result is appended as one item. For example {"value":5} gives the list
            // [{"value":5}]. opt returns null for a missing key, and org.json's put with null
            // removes the key, so the item holds only the keys present.
            if (result.has("value") || result.has("id")) {
                JSONObject item = new JSONObject();
                item.put("value", result.opt("value"));
                item.put("id", result.opt("id"));
                list.put(item);
            }
            JSONObject extra = result.has("extra")
                ? result.getJSONObject("extra")
                : new JSONObject();

            try {
                callback.onSuccess2(apiName, callbackKey, extra, list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            // Any JSONException raised above while reading "result" ends here, and the caller then
            // receives success with the raw reply as the only list item.
            e.printStackTrace();
            try {
                JSONArray li = new JSONArray();
                JSONObject extra = new JSONObject();
                li.put(response);
                callback.onSuccess2(apiName, callbackKey, extra, li);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Works in this order: fill a message, retry after a certificate reset, re-login on an
     * expired-login reply, otherwise report the server's JSON error or the message filled here.
     */
    private void onJsonError(VolleyError error) {
        AppLog.debug("CommonWebapi", String.format("%s: 取得失敗: %s", apiName, error.toString()));
        JSONObject results = new JSONObject();
        try {
            fillErrorMessage(results, error);

            if (results.optBoolean("retrying") == true) {
                obtainRequestQueue();
            } else if (error.networkResponse != null) {
                if (error.networkResponse.data != null) {
                    AppLog.debug("CommonWebapi", "error.networkResponse.data " + new String(error.networkResponse.data));
                    // The body is searched for the expired-login text from resources. indexOf(...)
                    // > 0 means a match at the very first character does not count.
                    if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                        launchLogin();
                    } else {
                        // results is replaced by the parsed body before "message" is read. If
                        // "message" is missing, the catch below reports the parsed body unchanged.
                        // If the body is not JSON, the constructor throws first and the filled-in
                        // message is reported.
                        results = new JSONObject(new String(error.networkResponse.data));
                        String message = results.getString("message");
                        // Strips "0x..." address fragments so they never reach the user's message.
                        message = stripAddresses(message);
                        results.put("message", message);
                        callback.onFailure(this.apiName, callbackKey, results);
                    }
                } else {
                    AppLog.debug("CommonWebapi", "error.networkResponse.data is null");
                    callback.onFailure(this.apiName, callbackKey, results);
                }
            } else {
                AppLog.debug("CommonWebapi", "error.networkResponse is null");
                callback.onFailure(this.apiName, callbackKey, results);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(this.apiName, callbackKey, results);
        }

    }

    /**
     * Normalises the string reply into extra and list. The main cases are a top-level array as the
     * list, a status "fail" object as onFailure, objects carrying extra or list (at the top or
     * inside result) split out, and any other value or unparsable text wrapped as a single list
     * item.
     */
    private void onStringSuccess(String response) {
        AppLog.debug("CommonWebapi", String.format("%s: 成功取得", apiName));
        try {
            // nextValue returns a JSONArray, a JSONObject or a plain value, which decides the
            // branch. Text that is not JSON throws and goes to the catch at the end.
            final Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONArray) {
                JSONObject extra = new JSONObject();
                JSONArray list = (JSONArray) json;
                try {
                    callback.onSuccess2(this.apiName, callbackKey, extra, list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (json instanceof JSONObject) {
                JSONObject temp = (JSONObject) json;
                // A "fail" object is reported through onFailure even though HTTP succeeded.
                if ("fail".equals(temp.optString("status"))) {
                    // If code or message is missing, getString throws and control goes to the
                    // outer catch, which hands the raw reply to onSuccess2 as one list item.
                    String code = temp.getString("code");
                    response = temp.getString("message");
                    // The text is cut to start at the first occurrence of code, then the leading
                    // "code: " is dropped. With code "E12", "Failed E12: no data" becomes "no
                    // data". A message that does not contain code is kept whole.
                    response = response.substring(Math.max(0, response.indexOf(code)));
                    response = response.replaceFirst(code + ": ", "");
                    response = stripAddresses(response);
                    // Messages longer than 300 characters, or empty after trimming, are replaced
                    // by a generic retry notice.
                    if (response.length() > 300 || response.isEmpty()) {
                        response = "無法取得資料，請稍後再試。";
                    }
                    JSONObject error = new JSONObject();
                    error.put("message", response);
                    callback.onFailure(this.apiName, callbackKey, error);
                } else if (temp.has("extra") || temp.has("list")) {
                    JSONObject extra = Optional.ofNullable(temp.optJSONObject("extra")).orElse(new JSONObject());
                    JSONArray list = Optional.ofNullable(temp.optJSONArray("list")).orElse(new JSONArray());

                    try {
                        callback.onSuccess2(this.apiName, callbackKey, extra, list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("success".equals(temp.optString("status"))
                    && temp.has("result")) {
                    // The nested layout {"status":"success","result":{"extra":...,"list":...}} is
                    // unwrapped one level.
                    JSONObject _temp = temp.getJSONObject("result");
                    JSONObject extra = Optional.ofNullable(_temp.optJSONObject("extra")).orElse(new JSONObject());
                    JSONArray list = Optional.ofNullable(_temp.optJSONArray("list")).orElse(new JSONArray());

                    try {
                        callback.onSuccess2(this.apiName, callbackKey, extra, list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other object, including one with status "success" but no result, is
                    // passed whole as the single list item.
                    JSONObject extra = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(temp);
                    try {
                        callback.onSuccess2(this.apiName, callbackKey, extra, list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Plain JSON values such as numbers or quoted strings are passed as the original
                // reply text, not the parsed value.
                JSONObject extra = new JSONObject();
                JSONArray list = new JSONArray();
                list.put(response);
                try {
                    callback.onSuccess2(this.apiName, callbackKey, extra, list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // Invalid JSON is not treated as an error. The raw text is delivered through
            // onSuccess2.
            e.printStackTrace();
            JSONObject extra = new JSONObject();
            JSONArray list = new JSONArray();
            list.put(response);
            try {
                callback.onSuccess2(this.apiName, callbackKey, extra, list);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as onJsonError, except the server's error body is passed to onFailure as
     * parsed, without reading "message" or stripping addresses.
     */
    private void onStringError(VolleyError error) {
        AppLog.debug("CommonWebapi", String.format("%s: 取得失敗: %s", apiName, error.toString()));
        JSONObject results = new JSONObject();
        try {
            fillErrorMessage(results, error);

            if (results.optBoolean("retrying") == true) {
                obtainRequestQueue();
            } else if (error.networkResponse != null) {
                if (error.networkResponse.data != null) {
                    AppLog.debug("CommonWebapi", "error.networkResponse.data " + new String(error.networkResponse.data));
                    if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                        launchLogin();
                    } else {
                        // A body that is not JSON throws here, and the catch reports the message
                        // filled in by fillErrorMessage.
                        results = new JSONObject(new String(error.networkResponse.data));
                        callback.onFailure(this.apiName, callbackKey, results);
                    }
                } else {
                    AppLog.debug("CommonWebapi", "error.networkResponse.data is null");
                    callback.onFailure(this.apiName, callbackKey, results);
                }
            } else {
                AppLog.debug("CommonWebapi", "error.networkResponse is null");
                callback.onFailure(this.apiName, callbackKey, results);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(this.apiName, callbackKey, results);
        }
    }

    /**
     * The login form reply is expected to be a JSON object, which becomes extra with an empty
     * list. When it does not parse, extra stays empty and success is still reported.
     */
    private void onFormSuccess(String response) {
        AppLog.debug("CommonWebapi", this.apiName + " 成功取得");
        final JSONArray list = new JSONArray();
        JSONObject extra = new JSONObject();
        try {
            extra = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            callback.onSuccess2(this.apiName, callbackKey, extra, list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Form errors skip fillErrorMessage, so there is no certificate reset and no re-login. The
     * caller sees Volley's error text directly.
     */
    private void onFormError(VolleyError error) {
        AppLog.debug("CommonWebapi", "取得失敗:" + error.toString());
        try {
            final JSONObject error_message = new JSONObject();
            error_message.put("message", error.toString());
            callback.onFailure(this.apiName, callbackKey, error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a login form with no fields.
     */
    protected void startRequest(String aName, String _url) {
        startFormRequest(aName, _url, null);
    }

    /**
     * Resets every per-request field, so nothing from an earlier call on this instance leaks into
     * the form request. params keeps its old value, since this mode never reads it.
     */
    protected void startFormRequest(String aName, String _url, Map params) {

        this.apiName = aName;
        this.url = _url;
        this.formParams = params == null ? new HashMap() : params;
        this.token = null;
        this.callbackKey = "";
        this.httpMethod = Request.Method.POST;
        this.allExecute = false;
        this.executeMode = "oauthExecute";

        obtainRequestQueue();
    }

    /**
     * The greedy pattern deletes, on each line, everything up to and including the last hex
     * literal and the commas, colons or spaces after it. For example "at 0x1F: file missing" gives
     * "file missing", and "a 0x1 b 0x2, c" gives "c".
     */
    public String stripAddresses(String message) {
        Pattern p_addr = Pattern.compile(".*0x[0-9A-Fa-f]+[,:\\s]*");
        Matcher m = p_addr.matcher(message);
        message = m.replaceAll("");
        return message;
    }

    /**
     * NEW_TASK is needed because context is the application and not an Activity. CLEAR_TASK
     * together with it drops the existing back stack, so the user cannot go back into the
     * logged-out screens.
     */
    public void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }


    /**
     * 以表單 POST 方式呼叫，回傳結果為字串。
     */
    protected void startSecretRequest(String aName, String baseUrl, String apiUrl, Map params) {
        // The URL is baseUrl concatenated with apiUrl, so one of them must supply the "/" between
        // host and path that obtainRequestQueue relies on.
        this.apiName = aName;
        this.url = baseUrl + apiUrl;
        // Stored as given, without the empty-map default that startFormRequest applies.
        this.formParams = params;
        this.token = null;
        this.callbackKey = "";
        this.httpMethod = Request.Method.POST;
        this.allExecute = false;
        this.executeMode = "secretExecute";

        obtainRequestQueue();
    }


    /**
     * 統一用get&post呼叫 webapi 的方式
     *
     * @param method        Request.Method.POST ,GET
     * @param callbackKey   呼叫api所帶過來的callback key，方便識別
     * @param allExecute    true 時以 JSON 物件方式送出，否則以字串送出
     */
    protected void startJsonRequest(String aName, String baseUrl, String apiUrl, JSONObject params, String token, String callbackKey, boolean allExecute, int method) {
        // Sets all request fields, including the token used in the Authorization header and the
        // params that re-login may rewrite, before the queue lookup sends the request.
        this.apiName = aName;
        this.url = baseUrl + apiUrl;
        this.params = params;
        this.token = token;
        this.callbackKey = callbackKey;
        this.httpMethod = method;
        this.allExecute = allExecute;
        // true sends the params in a JSON envelope and parses the reply as an object. false sends
        // the bare params as a string body and accepts any reply text.
        if (allExecute) {
            this.executeMode = "alleExecute";
        } else {
            this.executeMode = "normalExecute";
        }
        obtainRequestQueue();
    }

    @Override
    public void onCertBusy(String hostName) {
        try {
            AppLog.debug("CommonWebapi", String.format("憑證綁定>>[%s]憑證處理中，等待3秒後重試。[%s]", apiName, hostName));
            // Blocks the calling thread for three seconds, then restarts the current RetryTask.
            Thread.sleep(3 * 1000);
            sslHelper.start(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCertFailed(String hostName, String message) {
        // Certificate preparation failed, so the request is never sent and the caller gets the
        // task's message.
        AppLog.debug("CommonWebapi", String.format("憑證綁定>>[%s]憑證處理失敗。[%s]", apiName, hostName));
        JSONObject error = new JSONObject();
        try {
            error.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onFailure(this.apiName, callbackKey, error);
    }

    @Override
    public void onCertReady(String hostName, TrustManagerFactory tmf) {
        AppLog.debug("CommonWebapi", String.format("憑證綁定>>[%s]憑證處理完成。[%s]", apiName, hostName));
        // Create an SSLContext that uses our TrustManager
        SSLContext context;
        try {
            // The local variable shadows the context field, which is why the queue below uses
            // this.context.
            context = SSLContext.getInstance("TLS");
            // Only trust managers are supplied. There are no client keys, and null selects the
            // default random source.
            context.init(null, tmf.getTrustManagers(), null);
            // HurlStack with this socket factory makes every HTTPS connection on the new queue
            // check the server against the given trust managers.
            HurlStack hurlStack = new HurlStack(null, context.getSocketFactory());
            requestQueue = Volley.newRequestQueue(this.context, hurlStack);
            // The queue is cached by host, so later requests to the same host skip certificate
            // preparation in obtainRequestQueue.
            AppGlobals.getInstance().getMenuCache().put(hostName, requestQueue);
            dispatchRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray list) throws JSONException {

        AppLog.debug("CommonWebapi", "success = " + apiName + " \npara = " + extra);
        // Only the re-login result is handled here. Results of the caller's own request go to the
        // constructor's callback instead.
        switch (apiName) {
            case "reAuth":
            	// Without a new access token the login has expired: after the dialog (or the direct
            	// logout) nothing is stored and the request is not re-sent.
            	if (extra.isNull("access_token")) {
                    String message = "";
                    // During the first sign-in no user is saved yet: the staff message is shown.
                UserInfo expiredUser = AccountManager.getInstance(context).getCurrentUser();
                if (expiredUser != null && expiredUser.getRole().equals("par")) {
                        message = context.getString(R.string.auth_expired_par);
                    } else {
                        message = context.getString(R.string.auth_expired);
                    }
                    // A dialog can only be shown from a live Activity, so the callback is used
                    // when it is one. Otherwise the application context fails the check and the
                    // user is logged out directly.
                    Context screen = callback instanceof Activity ? (Activity) callback : context;
                    if (screen instanceof Activity && !((Activity) screen).isFinishing()) {
                        new AlertDialog.Builder(screen)
                            .setCancelable(false)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, (dialog, which) -> onAuthExpiredDialogAck(dialog, which))
                            .show();
                    } else {
                        AccountManager.getInstance(context).logout();
                        openMainActivity();
                    }
                    break;
            	}
                // The new tokens are stored in the globals and then persisted through
                // saveAuthTokens, which throws out of this method if preauth_token is missing.
                AppGlobals.getInstance().setAccessToken(extra.optString("access_token"));
                AppGlobals.getInstance().setPreauthToken(extra.optString("preauth_token"));
                token = saveAuthTokens(extra);
                // If the original params carry an access_token field, it is replaced too, since
                // the string mode sends params without the header rewrite alone.
                if (params.has("access_token")) {
                    params.put("access_token", token);
                }
                // Resends the original request with the new token on the current queue and mode.
                dispatchRequest();
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject error) {
        AppLog.debug("CommonWebapi", "success = " + apiName + " \npara = " + error);
        // A failed re-login always ends the session, through a dialog when the calling screen is
        // alive.
        switch (apiName) {
            case "reAuth":
                String message = "";
                UserInfo currentUser = AccountManager.getInstance(context).getCurrentUser();
                if (currentUser != null && currentUser.getRole().equals("par")) {
                    message = context.getString(R.string.auth_expired_par);
                } else {
                    message = context.getString(R.string.auth_expired);
                }
                // A dialog needs a live Activity: the screen that sent the request. Otherwise login
                // is cleared and the main screen is opened directly.
                Context screen = callback instanceof Activity ? (Activity) callback : context;
                if (screen instanceof Activity && !((Activity) screen).isFinishing()) {
                    new AlertDialog.Builder(screen)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> onAuthExpiredActivityAck(dialog, which))
                        .show();
                } else {
                    AccountManager.getInstance(context).logout();
                    openMainActivity();
                }
                break;
        }
    }
}
