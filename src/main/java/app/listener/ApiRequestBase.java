/*
 * Sends requests to a web API over Volley queues or OkHttp and reshapes each reply for an
 * UploadResultListener: a JSONArray of items plus an "extra" JSONObject on success, or a
 * JSONObject carrying "message" on failure. Subclasses call a protected entry method, which stores
 * url, tag, params, token and a requestType string in instance fields. prepareQueue then either
 * reuses a RequestQueue cached by host in AppGlobals' menu cache, or starts certificate binding
 * through RetryTask, whose onCertReady builds and caches the queue. Either way dispatch routes on
 * requestType to one send method. Failures go through fillErrorMessage, and a reply containing the
 * auth-expired text starts a token refresh; authCallback handles the refreshed token and resends
 * through sendJsonPost. Because every entry method overwrites the shared fields, they always
 * describe the latest call on the instance.
 */
package app.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.ui.CertCallback;
import app.ui.RetryTask;

import user.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.webapilibs.ApiTimeoutService;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Implements CertCallback so that RetryTask can report the certificate-binding outcome back
 * through onCertReady, onCertBusy or onCertFailed. Each of these either dispatches the stored
 * request or reports to the listener.
 */
public abstract class ApiRequestBase implements CertCallback {
    /**
     * Label handed back to the listener with every result, so a screen running several requests
     * can tell them apart. Some tag values change handling: "userinfo" in handleApiResult and
     * "getIP" in sendStringGet.
     */
    protected String tag;

    /**
     * Full request URL built by the entry methods; sendArrayRequest may append an encoded GET
     * segment to it. prepareQueue and fillErrorMessage read the host from it, so it must contain a
     * "/" after the host part.
     */
    private String url;
    /**
     * Volley Request.Method constant. Only the volley_JSONArray, volley_JSONObject, volley_JSON
     * and volley_Int paths read it; the other paths fix their own method.
     */
    int method;
    /**
     * JSON request body. The reAuth path in authCallback rewrites its "access_token" key before
     * resending, and fillErrorMessage passes it to the timeout service.
     */
    public JSONObject params;
    /**
     * Routing key read by dispatch. A value that matches none of its cases sends nothing, and the
     * listener is never called.
     */
    String requestType = "";
    /**
     * Set to true by the entry methods whenever the token they receive is non-empty. When true,
     * every request builder except sendFormPost adds an "Authorization: Bearer" header.
     */
    private boolean useToken;
    private String token;
    /**
     * Form fields for the volley_post_string path; only postString sets them.
     */
    Map stringParams;
    /**
     * Queue chosen by prepareQueue, postJson's fallback or onCertReady. It is shared through the
     * menu cache with every other instance that targets the same host.
     */
    private RequestQueue requestQueue;
    /**
     * Certificate-binding task for the current host. It is created by prepareQueue, or lazily by
     * fillErrorMessage when a handshake fails on a cached queue.
     */
    private RetryTask sslRetry;
    /**
     * Allows one certificate re-binding per instance: fillErrorMessage clears it on the first SSL
     * handshake failure, so a second failure reports an error instead of retrying again.
     */
    boolean sslRetryPending = true;
    /**
     * Used only by the OkHttp path. "JSONArray", "JSONObject" and "String" pick a reply shape; any
     * other value expects the result/list envelope.
     */
    String resultType = "";
    /**
     * Used only by the OkHttp path. When true, params are wrapped in the same request envelope
     * that sendJsonPost builds; when false, params are sent as the whole body.
     */
    boolean wrapResult = true;
    /**
     * Application context taken from App.getInstance(). It serves resources, services and activity
     * starts; dialogs use the sending Activity instead.
     */
    Context context;
    private final UploadResultListener listener;
    /**
     * Receives token-refresh outcomes identified by callbackName. onResult acts only on "reAuth":
     * it either forces a fresh login or stores the new tokens and resends this request.
     */
    OAuthCallback authCallback = new OAuthCallback() {
        // Confirm handler of the expiry dialog: the dialog cannot be cancelled, so the user's only
        // path is to log out and restart at MainActivity.
        private void onConfirmExpired(DialogInterface dialog, int which) {
            AccountManager.getInstance(ApiRequestBase.this.context).logout();
            ApiRequestBase.this.restartApp();
        }

        // Confirm handler of the dialog shown when a refresh returns no access token; it ends the
        // same way as onConfirmExpired.
        private void onConfirmReAuth(DialogInterface dialog, int which) {
            AccountManager.getInstance(ApiRequestBase.this.context).logout();
            ApiRequestBase.this.restartApp();
        }

        @Override
        public void onAuthExpired(JSONObject jresult, String callbackName) {
            // Any exception while building the message or the dialog, such as a missing current
            // user, is only printed, and then no dialog appears.
            AppLog.debug("updateAccessPurview", "callbackName = " + callbackName);
            try {
                // Role "par" selects the auth_expired_par text; every other role gets
                // auth_expired.
                String message = AccountManager.getInstance(ApiRequestBase.this.context).getCurrentUser().getRole().equals("par") ? ApiRequestBase.this.context.getString(R.string.auth_expired_par) : ApiRequestBase.this.context.getString(R.string.auth_expired);
                // Not cancelable, so confirm is the only way out, and confirm logs out and
                // restarts the app.
                // A dialog needs a live Activity: the screen that sent the request. Otherwise
                // login is cleared and the app restarted directly.
                Context screen = ApiRequestBase.this.listener instanceof Activity ? (Activity) ApiRequestBase.this.listener : ApiRequestBase.this.context;
                // isFinishing guards against showing a dialog on a screen that is closing; such a
                // screen falls through to the direct logout and restart.
                if (screen instanceof Activity && !((Activity) screen).isFinishing()) {
                    new AlertDialog.Builder(screen).setCancelable(false).setMessage(message).setPositiveButton(R.string.confirm, (dialog, which) -> onConfirmExpired(dialog, which)).show();
                } else {
                    AccountManager.getInstance(ApiRequestBase.this.context).logout();
                    ApiRequestBase.this.restartApp();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResult(JSONObject jresult, String callbackName) {
            AppLog.debug("updateAccessPurview", "callbackName = " + callbackName + " \npara = " + jresult);
            try {
                // Only the "reAuth" callback name triggers handling; every other name is logged
                // and ignored.
                if ("reAuth".equals(callbackName)) {
                    // isNull is true both when "access_token" is missing and when it is JSON null,
                    // so either case counts as a failed refresh.
                    if (jresult.isNull("access_token")) {
                        String message = AccountManager.getInstance(ApiRequestBase.this.context).getCurrentUser().getRole().equals("par") ? ApiRequestBase.this.context.getString(R.string.auth_expired_par) : ApiRequestBase.this.context.getString(R.string.auth_expired);
                        Context screen = ApiRequestBase.this.listener instanceof Activity ? (Activity) ApiRequestBase.this.listener : ApiRequestBase.this.context;
                        if (screen instanceof Activity && !((Activity) screen).isFinishing()) {
                            new AlertDialog.Builder(screen).setCancelable(false).setMessage(message).setPositiveButton(R.string.confirm, (dialog, which) -> onConfirmReAuth(dialog, which)).show();
                        } else {
                            AccountManager.getInstance(ApiRequestBase.this.context).logout();
                            ApiRequestBase.this.restartApp();
                        }
                        // Returning here keeps the original request from being resent without a
                        // usable token.
                        return;
                    }
                    // The globals are updated with optString before storeTokens runs. If
                    // "preauth_token" is missing, the globals still change, storeTokens then
                    // throws, and the catch below skips the resend.
                    AppGlobals.getInstance().setAccessToken(jresult.optString("access_token"));
                    AppGlobals.getInstance().setPreauthToken(jresult.optString("preauth_token"));
                    ApiRequestBase.this.token = ApiRequestBase.this.storeTokens(jresult);
                    // Only a body that already carries "access_token" is rewritten; the
                    // Authorization header uses the refreshed token field either way.
                    if (ApiRequestBase.this.params.has("access_token")) {
                        ApiRequestBase.this.params.put("access_token", ApiRequestBase.this.token);
                    }
                    // Resends through sendJsonPost on the queue already held, whatever requestType
                    // the first call used.
                    ApiRequestBase.this.sendJsonPost(ApiRequestBase.this.tag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Takes the application context from App rather than from the listener, so the request holds
     * no screen beyond the listener itself.
     */
    public ApiRequestBase(UploadResultListener aListener) {
        this.listener = aListener;
        this.context = App.getInstance();
    }

    /**
     * Called once a queue is in place: directly from prepareQueue or postJson, or later from
     * onCertReady after certificate binding.
     */
    private void dispatch() {
        String str = this.requestType;
        // requestType comes from the entry methods. postJson sets volley_post_json, sendVolleyJson
        // sets volley_JSONArray or volley_JSONObject, getWithQuery sets volley_get_string,
        // postOkHttp sets OkhttpPostJson and postString sets volley_post_string. volley_JSON and
        // volley_Int are reachable only through sendTyped.
        switch (str) {
            case "volley_JSONArray":
                sendArrayRequest(this.method);
                return;
            case "volley_JSONObject":
                sendObjectRequest(this.method);
                return;
            case "volley_JSON":
                sendJsonRequest(this.method);
                return;
            case "volley_Int":
                sendIntRequest(this.method);
                return;
            case "volley_get_string":
                sendStringGet(this.tag);
                return;
            case "volley_post_json":
                sendJsonPost(this.tag);
                return;
            case "volley_post_string":
                sendFormPost(this.tag, this.stringParams);
                return;
            case "OkhttpPostJson":
                sendOkHttp(this.tag);
                return;
            default:
                return;
        }
    }

    /**
     * Posts JSON through a new OkHttpClient rather than requestQueue. prepareQueue still runs
     * first, so a host with no cached queue waits for certificate binding before this runs.
     */
    private void sendOkHttp(final String tag) {
        JSONObject allPara = new JSONObject();
        try {
            // With wrapping on, params {"id":5} become
            // {"type":"request","version":"1.0","format":"json","name":"function_name","para":{"id":5}}.
            if (this.wrapResult) {
                allPara.put("type", "request");
                allPara.put("version", "1.0");
                allPara.put("format", "json");
                allPara.put("name", "function_name");
                allPara.put("para", this.params);
            } else {
                allPara = this.params;
            }
            AppLog.debug("Common_WebApi", "mUrl = " + this.url);
            AppLog.debug("Common_WebApi", "params = " + this.params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new client is built per call, with connect, write and read timeouts of 300 seconds
        // each.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(300L, TimeUnit.SECONDS).writeTimeout(300L, TimeUnit.SECONDS).readTimeout(300L, TimeUnit.SECONDS).build();
        RequestBody requestBody = RequestBody.create(allPara.toString(), MediaType.get("application/json; charset=utf-8"));
        okhttp3.Request.Builder httpRequestBuilder = new okhttp3.Request.Builder();
        httpRequestBuilder.post(requestBody);
        httpRequestBuilder.url(this.url);
        if (this.useToken) {
            httpRequestBuilder.addHeader("Authorization", "Bearer " + this.token);
        }
        okhttp3.Request request = httpRequestBuilder.build();
        // OkHttp runs both callbacks on its own background thread, so the listener is called off
        // the main thread on this path.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException fail) {
                AppLog.debug("Common_WebApi", tag + " 取得失敗:" + fail.getMessage());
                JSONObject resultJson = new JSONObject();
                // A null exception message becomes "" so that the checks below do not throw.
                String str = fail.getMessage() == null ? "" : fail.getMessage();
                // indexOf > 0 requires the fixed auth-expired text to appear after the first
                // character of the message. On a match, a token refresh starts and the listener is
                // not called.
                if (str.indexOf("0x1600: 在db中找不到有效且未過期的 accessToken :") > 0) {
                    ApiRequestBase.this.startReAuth();
                    return;
                }
                try {
                    // A message that is JSON becomes the result. Otherwise the listener receives
                    // an empty object with no "message" key.
                    JSONObject resultJson2 = new JSONObject(str);
                    resultJson = resultJson2;
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                ApiRequestBase.this.listener.onResult(resultJson, tag);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                JSONArray arrayResult;
                String json = response.body().string();
                AppLog.debug("Common_WebApi", tag + " 成功取得");
                try {
                    new JSONArray();
                    JSONObject extraInfo = new JSONObject();
                    if (ApiRequestBase.this.resultType.equals("JSONArray")) {
                        // Only JSONArray mode turns an empty body into []. In the other modes an
                        // empty body fails to parse and leads to reportParseError.
                        if (json.isEmpty()) {
                            json = new JSONArray().toString();
                        }
                        JSONArray arrayResult2 = new JSONArray(json);
                        arrayResult = arrayResult2;
                    } else if (ApiRequestBase.this.resultType.equals("JSONObject")) {
                        // JSONObject mode wraps the single reply object as the array's only item.
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray arrayResult3 = new JSONArray();
                        arrayResult3.put(jsonObject);
                        arrayResult = arrayResult3;
                    } else if (ApiRequestBase.this.resultType.equals("String")) {
                        // String mode keeps the raw body: the reply text "ok" becomes
                        // [{"value":"ok"}].
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("value", json);
                        JSONArray arrayResult4 = new JSONArray();
                        arrayResult4.put(jsonObject2);
                        arrayResult = arrayResult4;
                    } else {
                        // The default mode expects {"result":{...}}. A missing "result" becomes an
                        // empty object, which is then passed on as the only item.
                        JSONObject resultJson = new JSONObject(json);
                        JSONObject jresult = resultJson.has("result") ? resultJson.getJSONObject("result") : new JSONObject();
                        extraInfo = jresult.has("extra") ? jresult.getJSONObject("extra") : new JSONObject();
                        // The order of checks decides the shape. {"result":{"list":[a,b]}} yields
                        // [a,b]. {"result":{"list":[a,b],"extra":{"n":2}}} yields [result] with
                        // extra {"n":2}, because "extra" wins over "list". {"result":{"x":1}}
                        // yields [{"x":1}].
                        if (jresult.isNull("list")) {
                            JSONArray arrayResult5 = new JSONArray();
                            arrayResult5.put(jresult);
                            arrayResult = arrayResult5;
                        } else if (jresult.has("extra")) {
                            JSONArray arrayResult6 = new JSONArray();
                            arrayResult6.put(jresult);
                            arrayResult = arrayResult6;
                        } else {
                            JSONArray arrayResult7 = jresult.getJSONArray("list");
                            arrayResult = arrayResult7;
                        }
                    }
                    // Both the parsing and this call sit in the try, so a JSONException thrown by
                    // the listener also ends in reportParseError.
                    ApiRequestBase.this.listener.onResultArray(arrayResult, tag, extraInfo);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    ApiRequestBase.this.reportParseError(tag);
                }
            }
        });
    }

    /**
     * Sends params as a JSON body and expects a bare integer reply, which IntBaseRequest parses.
     */
    private void sendIntRequest(final int method) {
        try {
            AppLog.debug("Common_WebApi", "mUrl = " + this.url);
            AppLog.debug("Common_WebApi", "params = " + this.params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<Integer> successListener = new Response.Listener<Integer>() {
            @Override
            public void onResponse(final Integer resultObj) {
                try {
                    AppLog.debug("Common_WebApi", tag + " 成功取得" + resultObj);
                    JSONArray arrayResult = new JSONArray();
                    // The integer is delivered as a one-item array: a reply of 42 gives [42].
                    arrayResult.put(resultObj);
                    AppLog.debug("Common_WebApi", tag + " 成功取得" + arrayResult);
                    ApiRequestBase.this.listener.onResultArray(arrayResult, tag, new JSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                AppLog.debug("Common_WebApi", tag + " 取得失敗:" + error.toString());
                JSONObject jresult = new JSONObject();
                ApiRequestBase.this.fillErrorMessage(jresult, error);
                // "retrying" means fillErrorMessage started certificate re-binding, so no failure
                // is reported for this attempt.
                if (jresult.optBoolean("retrying")) {
                    return;
                }
                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        AppLog.debug("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                        // The auth-expired text is read from resources and must appear after the
                        // first character of the body. When found, a token refresh replaces the
                        // error report.
                        if (new String(error.networkResponse.data).indexOf(ApiRequestBase.this.context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                            ApiRequestBase.this.startReAuth();
                            return;
                        }
                        try {
                            // A JSON error body replaces jresult entirely, so the message set by
                            // fillErrorMessage is dropped. A non-JSON body keeps that message.
                            JSONObject jresult2 = new JSONObject(new String(error.networkResponse.data));
                            jresult = jresult2;
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        AppLog.debug("Common_WebApi", "error.networkResponse.data is null");
                    }
                } else {
                    AppLog.debug("Common_WebApi", "error.networkResponse is null");
                }
                ApiRequestBase.this.listener.onResult(jresult, tag);
            }
        };
        // Every Volley builder in this class overrides getHeaders, because the token is read when
        // the queue sends the request, not when the request is built.
        IntBaseRequest request = new IntBaseRequest(method, this.url, this.params, successListener, failListener) {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (ApiRequestBase.this.useToken) {
                    headers.put("Authorization", "Bearer " + ApiRequestBase.this.token);
                    AppLog.debug("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };
        // DefaultRetryPolicy(300000, 0, 1.0f) sets a 300-second timeout and no automatic retries;
        // the backoff multiplier has no effect with zero retries.
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        // Caching is off, so each call reaches the server rather than receiving a cached reply.
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    /**
     * Sends params as a JSON body and expects an array reply, which JsonArrayBaseRequest parses.
     */
    private void sendJsonRequest(final int method) {
        try {
            AppLog.debug("Common_WebApi", "mUrl = " + this.url);
            AppLog.debug("Common_WebApi", "params = " + this.params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<Object> successListener = new Response.Listener<Object>() {
            @Override
            public void onResponse(final Object response) {
                try {
                    AppLog.debug("Common_WebApi", tag + " 成功取得" + response);
                    JSONArray arrayResult = new JSONArray();
                    // The reply is tokenized again from its text, and only a JSONArray is kept;
                    // any other value is replaced by an empty array before delivery.
                    Object tempJson = new JSONTokener(response.toString()).nextValue();
                    if (tempJson instanceof JSONArray) {
                        arrayResult = (JSONArray) tempJson;
                    }
                    AppLog.debug("Common_WebApi", tag + " 成功取得" + arrayResult);
                    ApiRequestBase.this.listener.onResultArray(arrayResult, tag, new JSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                AppLog.debug("Common_WebApi", tag + " 取得失敗:" + error.toString());
                JSONObject jresult = new JSONObject();
                ApiRequestBase.this.fillErrorMessage(jresult, error);
                if (jresult.optBoolean("retrying")) {
                    return;
                }
                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        AppLog.debug("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                        if (new String(error.networkResponse.data).indexOf(ApiRequestBase.this.context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                            ApiRequestBase.this.startReAuth();
                            return;
                        }
                        try {
                            JSONObject jresult2 = new JSONObject(new String(error.networkResponse.data));
                            jresult = jresult2;
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        AppLog.debug("Common_WebApi", "error.networkResponse.data is null");
                    }
                } else {
                    AppLog.debug("Common_WebApi", "error.networkResponse is null");
                }
                ApiRequestBase.this.listener.onResult(jresult, tag);
            }
        };
        // The anonymous subclass adds the JSON content type and the optional bearer token, like
        // the other builders.
        JsonArrayBaseRequest request = new JsonArrayBaseRequest(method, this.url, this.params, successListener, failListener) {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (ApiRequestBase.this.useToken) {
                    headers.put("Authorization", "Bearer " + ApiRequestBase.this.token);
                    AppLog.debug("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    private void sendArrayRequest(final int method) {
        // For GET, params are flattened into one encoded path segment:
        // {"a":1,"b":2} gives "a=1,b=2" and then url + "/a%3D1%2Cb%3D2".
        if (method == Request.Method.GET) {
            // Keys are joined in JSONObject iteration order, and each value is written with its
            // toString form before the whole string is encoded.
            String getPara = "";
            Iterator<String> it = this.params.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (getPara.isEmpty()) {
                    getPara = String.format("%s=%s", key, this.params.opt(key));
                } else {
                    getPara = String.format("%s,%s=%s", getPara, key, this.params.opt(key));
                }
            }
            if (!getPara.isEmpty()) {
                try {
                    this.url = String.format("%s/%s", this.url, URLEncoder.encode(getPara, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            AppLog.debug("Common_WebApi", "mUrl = " + this.url);
            AppLog.debug("Common_WebApi", "params = " + this.params.toString(4));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray arrayResult) {
                try {
                    AppLog.debug("Common_WebApi", tag + " 成功取得");
                    ApiRequestBase.this.listener.onResultArray(arrayResult, tag, new JSONObject());
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
            }
        };
        // Unlike the other Volley error paths, this one neither reads the reply body nor checks
        // for the auth-expired text; it reports only fillErrorMessage's result.
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debug("Common_WebApi", tag + " 取得失敗:" + error.toString());
                JSONObject jresult = new JSONObject();
                ApiRequestBase.this.fillErrorMessage(jresult, error);
                if (jresult.optBoolean("retrying")) {
                    return;
                }
                ApiRequestBase.this.listener.onResult(jresult, tag);
            }
        };
        // The body is always an empty JSONArray, so params reach the server only through the GET
        // path segment built above; for other methods they are only logged.
        JsonRequest<JSONArray> request = new JsonArrayRequest(method, this.url, new JSONArray(), successListener, failListener) {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (ApiRequestBase.this.useToken) {
                    headers.put("Authorization", "Bearer " + ApiRequestBase.this.token);
                    AppLog.debug("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    /**
     * Sends params as a JSON body and expects one JSON object, which is delivered as a one-item
     * array.
     */
    private void sendObjectRequest(final int method) {
        try {
            AppLog.debug("Common_WebApi", "mUrl = " + this.url);
            AppLog.debug("Common_WebApi", "params = " + this.params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject resultObj) {
                try {
                    AppLog.debug("Common_WebApi", tag + " 成功取得");
                    JSONArray arrayResult = new JSONArray();
                    arrayResult.put(resultObj);
                    ApiRequestBase.this.listener.onResultArray(arrayResult, tag, new JSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                AppLog.debug("Common_WebApi", tag + " 取得失敗:" + error.toString());
                JSONObject jresult = new JSONObject();
                ApiRequestBase.this.fillErrorMessage(jresult, error);
                if (jresult.optBoolean("retrying")) {
                    return;
                }
                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        AppLog.debug("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                        if (new String(error.networkResponse.data).indexOf(ApiRequestBase.this.context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                            ApiRequestBase.this.startReAuth();
                            return;
                        }
                        try {
                            JSONObject jresult2 = new JSONObject(new String(error.networkResponse.data));
                            jresult = jresult2;
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        AppLog.debug("Common_WebApi", "error.networkResponse.data is null");
                    }
                } else {
                    AppLog.debug("Common_WebApi", "error.networkResponse is null");
                }
                ApiRequestBase.this.listener.onResult(jresult, tag);
            }
        };
        JsonRequest<JSONObject> request = new JsonObjectRequest(method, this.url, this.params, successListener, failListener) {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (ApiRequestBase.this.useToken) {
                    headers.put("Authorization", "Bearer " + ApiRequestBase.this.token);
                    AppLog.debug("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    /**
     * Issues a GET with no body, since getWithQuery already placed every parameter in the URL.
     */
    private void sendStringGet(final String aTag) {
        AppLog.debug("Common_WebApi", this.url);
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                JSONObject areaJson;
                AppLog.debug("Common_WebApi", aTag + " 成功取得");
                try {
                    JSONObject areaJson2 = new JSONObject(response);
                    JSONObject result = areaJson2.optJSONObject("result");
                    // For the "getIP" tag the whole parsed reply goes out as extra with an empty
                    // array, whatever its layout.
                    if (aTag.equals("getIP")) {
                        ApiRequestBase.this.listener.onResultArray(new JSONArray(), aTag, areaJson2);
                    } else if (result != null) {
                        // With a "result" object, "list" (or [] when absent) becomes the array and
                        // "extra" (or {}) the extra info. {"result":{"list":[a]}} yields [a] with
                        // {}.
                        JSONArray list = result.has("list") ? result.getJSONArray("list") : new JSONArray();
                        if (result.has("extra")) {
                            areaJson = result.getJSONObject("extra");
                        } else {
                            areaJson = new JSONObject();
                        }
                        ApiRequestBase.this.listener.onResultArray(list, aTag, areaJson);
                    } else {
                        // A reply with no "result" object is reported as a parser error instead of
                        // being delivered.
                        JSONObject jresult = new JSONObject();
                        jresult.put("message", ApiRequestBase.this.context.getString(R.string.api_parser_error));
                        ApiRequestBase.this.listener.onResult(jresult, aTag);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ApiRequestBase.this.reportParseError(aTag);
                }
            }
        };
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                AppLog.debug("INFO", aTag + " 取得失敗:" + error.toString());
                JSONObject jresult = new JSONObject();
                ApiRequestBase.this.fillErrorMessage(jresult, error);
                if (jresult.optBoolean("retrying")) {
                    return;
                }
                ApiRequestBase.this.listener.onResult(jresult, aTag);
            }
        };
        // url must already hold any query.
        StringRequest request = new StringRequest(Request.Method.GET, this.url, successListener, failListener) {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // A JSON content type is sent even though this GET has no body.
                headers.put("Content-Type", "application/json");
                if (ApiRequestBase.this.useToken) {
                    headers.put("Authorization", "Bearer " + ApiRequestBase.this.token);
                    AppLog.debug("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    /**
     * Always wraps params in the request envelope; authCallback also calls this to resend after a
     * token refresh.
     */
    private void sendJsonPost(final String aTag) {
        JSONObject allPara = new JSONObject();
        try {
            allPara.put("type", "request");
            allPara.put("version", "1.0");
            allPara.put("format", "json");
            allPara.put("name", "function_name");
            allPara.put("para", this.params);
            AppLog.debug("Common_WebApi", "mUrl = " + this.url);
            AppLog.debug("Common_WebApi", "params = " + this.params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                ApiRequestBase.this.handleApiResult(aTag, response);
            }
        };
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                ApiRequestBase.this.handlePostError(aTag, error);
            }
        };
        // The header map holds only the token; the JSON content type comes from JsonRequest's own
        // body content type.
        JsonRequest<JSONObject> request = new JsonObjectRequest(Request.Method.POST, this.url, allPara, successListener, failListener) {
            @Override
            public Map getHeaders() {
                Map<String, String> map = new HashMap<>();
                if (ApiRequestBase.this.useToken) {
                    map.put("Authorization", "Bearer " + ApiRequestBase.this.token);
                    AppLog.debug("Common_WebApi", "token = ***");
                }
                return map;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    /**
     * Posts the given map as URL-encoded form fields and delivers the raw reply text.
     */
    private void sendFormPost(final String aTag, final Map formPara) {
        AppLog.debug("Common_WebApi", this.url);
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                AppLog.debug("Common_WebApi", aTag + " 成功取得");
                try {
                    JSONObject jresult = new JSONObject();
                    // The raw reply text is stored under "secret" in a one-item array: reply "abc"
                    // gives [{"secret":"abc"}].
                    jresult.put("secret", response);
                    JSONArray arrayResult = new JSONArray();
                    arrayResult.put(jresult);
                    ApiRequestBase.this.listener.onResultArray(arrayResult, aTag, new JSONObject());
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        };
        Response.ErrorListener failListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // handleFormError reports only fillErrorMessage's message and never inspects the
                // reply body.
                ApiRequestBase.this.handleFormError(aTag, error);
            }
        };
        // No getHeaders override here, so no Authorization header is sent on this path.
        StringRequest request = new StringRequest(Request.Method.POST, this.url, successListener, failListener) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map getParams() {
                return formPara;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0f));
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    /**
     * Builds a fresh AccessTokenRequest for each refresh; the failed request is not reported to
     * the listener at this point.
     */
    private void startReAuth() {
        new AccessTokenRequest(this).refreshToken();
    }

    /**
     * Reports a parse failure to the listener as a JSONObject whose only key is "message", holding
     * the api_parser_error text.
     */
    private void reportParseError(String aTag) {
        JSONObject jresult = new JSONObject();
        try {
            jresult.put("message", this.context.getString(R.string.api_parser_error));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.listener.onResult(jresult, aTag);
    }

    /**
     * Expects {"result":{...}}. A missing "result" makes getJSONObject throw, and the catch below
     * delivers the raw response instead.
     */
    private void handleApiResult(String aTag, JSONObject response) {
        try {
            AppLog.debug("Common_WebApi", aTag + " 成功取得");
            AppLog.debug("Common_WebApi", "response = " + response);
            JSONObject jresult = response.getJSONObject("result");
            // For the "userinfo" tag, a result without a list means the account check failed.
            if ("userinfo".equals(aTag) && jresult.isNull("list")) {
                JSONObject failResult = new JSONObject();
                failResult.put("message", this.context.getString(R.string.account_verify_fail));
                UserInfo user = AccountManager.getInstance(this.context).getCurrentUser();
                // A stored login can still be renewed instead of failing outright
                if (user != null && !"".equals(user.getPreauthToken())) {
                    startReAuth();
                    return;
                }
                // A user with no stored preauth token gets account_verify_fail and no refresh
                // attempt.
                this.listener.onResult(failResult, aTag);
                return;
            }
            JSONArray arrayResult;
            if (jresult.has("list")) {
                arrayResult = jresult.getJSONArray("list");
            } else {
                arrayResult = new JSONArray();
            }
            // A top-level "value" or "id" is appended as one more item.
            // {"result":{"list":[{"a":1}],"id":7}} yields [{"a":1},{"id":7}]; org.json's put with
            // a null value removes the key, so the missing "value" is left out.
            if (jresult.has("value") || jresult.has("id")) {
                JSONObject item = new JSONObject();
                item.put("value", jresult.opt("value"));
                item.put("id", jresult.opt("id"));
                arrayResult.put(item);
            }
            JSONObject extraInfo = jresult.has("extra") ? jresult.getJSONObject("extra") : new JSONObject();
            // The inner try keeps a listener exception from reaching the outer catch, which would
            // otherwise call the listener a second time with the raw response.
            try {
                this.listener.onResultArray(arrayResult, aTag, extraInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unexpected layout: hand the raw response over as the only item
            try {
                JSONArray arrayResult = new JSONArray();
                arrayResult.put(response);
                this.listener.onResultArray(arrayResult, aTag, new JSONObject());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Error path for sendJsonPost. Its steps match the inline Volley error listeners: message
     * first, then the auth-expired check, then the JSON body.
     */
    private void handlePostError(String aTag, VolleyError error) {
        AppLog.debug("Common_WebApi", aTag + " 取得失敗:" + error.toString());
        JSONObject jresult = new JSONObject();
        try {
            fillErrorMessage(jresult, error);
            if (jresult.optBoolean("retrying")) {
                return;
            }
            if (error.networkResponse != null) {
                if (error.networkResponse.data != null) {
                    AppLog.debug("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                    if (new String(error.networkResponse.data).indexOf(this.context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                        startReAuth();
                        return;
                    }
                    // A non-JSON body throws here. The catch then leaves jresult holding the
                    // fillErrorMessage text, and the listener is still called below.
                    jresult = new JSONObject(new String(error.networkResponse.data));
                } else {
                    AppLog.debug("Common_WebApi", "error.networkResponse.data is null");
                }
            } else {
                AppLog.debug("Common_WebApi", "error.networkResponse is null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.listener.onResult(jresult, aTag);
    }

    /**
     * Error path for form posts; it reports only the mapped message, unless an SSL re-binding is
     * under way.
     */
    private void handleFormError(String aTag, VolleyError error) {
        AppLog.debug("INFO", aTag + " 取得失敗:" + error.toString());
        JSONObject jresult = new JSONObject();
        fillErrorMessage(jresult, error);
        if (jresult.optBoolean("retrying")) {
            return;
        }
        this.listener.onResult(jresult, aTag);
    }

    /**
     * Both token keys are required; getString throws JSONException when one is missing. The token
     * returned is the new one (while signing in there is no stored user to read it back from).
     */
    private String storeTokens(JSONObject jresult) throws JSONException {
        // getString reads "access_token" first, so a missing key of either kind throws before
        // saveTokens runs, and nothing is saved.
        AccountManager.getInstance(this.context).saveTokens(jresult.getString("access_token"), jresult.getString("preauth_token"));
        return jresult.getString("access_token");
    }

    // Puts a user-facing "message" for the error into jresult; sets "retrying" when
    // a failed SSL handshake starts a fresh certificate binding for the host.
    private JSONObject fillErrorMessage(JSONObject jresult, VolleyError error) {
        try {
            if (error instanceof TimeoutError) {
                // On a timeout, when the app's retry count is above zero, the url and the params
                // (or "{}" when params is null) go to ApiTimeoutService. The error is still
                // reported below.
                if (App.getInstance().getTimeoutRetryCount() > 0) {
                    Intent intent = new Intent(this.context, ApiTimeoutService.class);
                    intent.putExtra("url", this.url);
                    intent.putExtra("para", this.params == null ? "{}" : this.params.toString());
                    this.context.startService(intent);
                }
                jresult.put("message", this.context.getString(R.string.api_timeout));
                // When the API URL contains that server name, a fixed network-policy text replaces
                // the message. The "(0)" suffix marks the timeout case and "(1)" the no-connection
                // case.
                if (AppGlobals.getInstance().getApiUrl().contains("district-server.example")) {
                    jresult.put("message", "為配合青山縣府資訊科資安政策之要求，自111年8月15日起差勤系統限於青山縣TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。(0)");
                    return jresult;
                }
            } else if (error instanceof NoConnectionError) {
                AppLog.debug("Common_WebApi", "這裡連線能力異常");
                jresult.put("message", "網路連線異常4");
                // An SSL handshake failure is recognized only by its class name in the error's
                // text.
                if (error.toString().contains("SSLHandshakeException")) {
                    jresult.put("message", "憑證異常5");
                    if (this.sslRetryPending) {
                        this.sslRetryPending = false;
                        String baseUrl = this.url.replace("https://", "");
                        String host = baseUrl.substring(0, baseUrl.indexOf("/"));
                        if (this.sslRetry == null) {
                            this.sslRetry = new RetryTask(this, this.tag, host);
                        }
                        // Dropping the host's cached queue makes the next prepareQueue for this
                        // host find none and start binding again.
                        this.sslRetry.invalidate(host, true);
                        AppGlobals.getInstance().getMenuCache().remove(host);
                        jresult.put("retrying", true);
                        AppLog.debug("Common_WebApi", String.format("憑證綁定>>[%s]開始重新執行API流程。[%s]", this.tag, host));
                        return jresult;
                    }
                }
                if (AppGlobals.getInstance().getApiUrl().contains("district-server.example")) {
                    jresult.put("message", "為配合青山縣府資訊科資安政策之要求，自111年8月15日起差勤系統限於青山縣TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。(1)");
                    return jresult;
                }
            } else {
                // These checks run in order; a VolleyError of any other type leaves jresult
                // without a "message" key.
                if (error instanceof AuthFailureError) {
                    jresult.put("message", this.context.getString(R.string.api_auth_fail));
                    return jresult;
                }
                if (error instanceof ServerError) {
                    jresult.put("message", this.context.getString(R.string.api_server_error));
                    return jresult;
                }
                if (error instanceof NetworkError) {
                    jresult.put("message", this.context.getString(R.string.api_network_error));
                    return jresult;
                }
                if (error instanceof ParseError) {
                    jresult.put("message", this.context.getString(R.string.api_parser_error));
                    return jresult;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jresult;
    }

    /**
     * Entry point for the wrapped JSON POST. An empty accToken sends no Authorization header.
     */
    protected void postJson(String aTag, String host, String apiName, JSONObject jpara, String accToken) {
        this.params = jpara;
        this.token = accToken;
        this.useToken = !accToken.isEmpty();
        this.url = host + apiName;
        this.tag = aTag;
        this.requestType = "volley_post_json";
        // Only on SQLiteException does this fall back to the shared plain "http" queue and
        // dispatch without certificate binding; any other exception is printed, and the listener
        // never hears of the request.
        try {
            prepareQueue();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SQLiteException) {
                if (AppGlobals.getInstance().getMenuCache().containsKey("http")) {
                    this.requestQueue = (RequestQueue) AppGlobals.getInstance().getMenuCache().get("http");
                    dispatch();
                } else {
                    this.requestQueue = Volley.newRequestQueue(this.context);
                    AppGlobals.getInstance().getMenuCache().put("http", this.requestQueue);
                    dispatch();
                }
            }
        }
    }

    /**
     * Entry point for unwrapped Volley JSON requests. Unlike postJson, it has no fallback when
     * prepareQueue throws.
     */
    protected void sendVolleyJson(String aTag, String host, String apiName, JSONObject jpara, String accToken, int method) {
        this.params = jpara;
        this.token = accToken;
        this.useToken = !accToken.isEmpty();
        this.url = host + apiName;
        this.tag = aTag;
        this.method = method;
        // GET expects an array reply; every other method expects an object.
        if (method == Request.Method.GET) {
            this.requestType = "volley_JSONArray";
        } else {
            this.requestType = "volley_JSONObject";
        }
        // sendArrayRequest, which handles the GET case, puts params in the URL path;
        // sendObjectRequest sends them as the body.
        prepareQueue();
    }

    /**
     * type must match a case in dispatch; anything else sends nothing.
     */
    protected void sendTyped(String aTag, String host, String apiName, JSONObject jpara, String accToken, int method, String type) {
        this.params = jpara;
        this.token = accToken;
        this.useToken = !accToken.isEmpty();
        this.url = host + apiName;
        this.tag = aTag;
        this.method = method;
        this.requestType = type;
        prepareQueue();
    }

    /**
     * Same as getWithQuery with an empty token, so no Authorization header is sent.
     */
    protected void getRequest(String aTag, String host, String apiName, JSONObject jpara) {
        getWithQuery(aTag, host, apiName, jpara, "");
    }

    protected void getWithQuery(String aTag, String host, String apiName, JSONObject jpara, String accToken) {
        this.token = accToken;
        this.useToken = !accToken.isEmpty();
        // Parameters are appended without URL encoding and keep a trailing "&": {"id":5,"t":"a"}
        // gives host + apiName + "?id=5&t=a&". params is not set here, so it keeps its previous
        // value.
        this.url = String.format("%s%s?", host, apiName);
        Iterator<String> i = jpara.keys();
        while (i.hasNext()) {
            String k = i.next();
            this.url = String.format("%s%s=%s&", this.url, k, jpara.opt(k));
        }
        this.tag = aTag;
        this.requestType = "volley_get_string";
        prepareQueue();
    }

    /**
     * Entry point for the OkHttp post. resultType and wrapResult set how the body is built and how
     * the reply is parsed.
     */
    protected void postOkHttp(String aTag, String host, String apiName, JSONObject jpara, String accToken, String resultType, boolean wrapResult) {
        this.params = jpara;
        this.token = accToken;
        this.useToken = !accToken.isEmpty();
        this.url = host + apiName;
        this.tag = aTag;
        this.requestType = "OkhttpPostJson";
        this.resultType = resultType;
        this.wrapResult = wrapResult;
        prepareQueue();
    }

    private void prepareQueue() {
        String baseUrl = this.url.replace("https://", "");
        // The host ends at the first "/", so a URL with no slash after the host throws
        // StringIndexOutOfBoundsException here.
        String host = baseUrl.substring(0, baseUrl.indexOf("/"));
        // Every plain-http host shares one ordinary Volley queue cached under the "http" key, with
        // no certificate binding.
        if (baseUrl.startsWith("http://")) {
            if (AppGlobals.getInstance().getMenuCache().containsKey("http")) {
                this.requestQueue = (RequestQueue) AppGlobals.getInstance().getMenuCache().get("http");
                dispatch();
                return;
            } else {
                this.requestQueue = Volley.newRequestQueue(this.context);
                AppGlobals.getInstance().getMenuCache().put("http", this.requestQueue);
                dispatch();
                return;
            }
        }
        // Queues cached under a host name are the ones onCertReady built with that host's bound
        // trust managers.
        if (AppGlobals.getInstance().getMenuCache().containsKey(host)) {
            AppLog.debug("Common_WebApi", "有設定好的mRequestQueue");
            this.requestQueue = (RequestQueue) AppGlobals.getInstance().getMenuCache().get(host);
            dispatch();
            return;
        }
        // With no queue yet, certificate binding starts; the outcome arrives at onCertReady,
        // onCertBusy or onCertFailed.
        this.sslRetry = new RetryTask(this, this.tag, host);
        this.sslRetry.start(1);
    }

    /**
     * Application context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and CLEAR_TASK
     * together with CLEAR_TOP discards the existing back stack, so MainActivity starts fresh.
     */
    public void restartApp() {
        Intent i = new Intent(this.context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.context.startActivity(i);
    }

    /**
     * Blocks the calling thread for 3 seconds and then restarts binding; if interrupted, binding
     * is not restarted, and the listener is not called.
     */
    @Override
    public void onCertBusy(String host) {
        try {
            AppLog.debug("Common_WebApi", String.format("憑證綁定>>[%s]憑證處理中，等待3秒後重試。[%s]", this.tag, host));
            Thread.sleep(3000L);
            this.sslRetry.start(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the binding failure to the listener as a JSONObject whose "message" holds the text
     * RetryTask supplied.
     */
    @Override
    public void onCertFailed(String host, String message) {
        AppLog.debug("Common_WebApi", String.format("憑證綁定>>[%s]憑證處理失敗。[%s]", this.tag, host));
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.listener.onResult(resultObj, this.tag);
    }

    /**
     * Builds a TLS context from the bound trust managers, wraps it in a HurlStack, caches the new
     * queue under the host and then sends the stored request. Any exception is only printed, and
     * the listener is not called.
     */
    @Override
    public void onCertReady(String host, TrustManagerFactory tmf) {
        AppLog.debug("Common_WebApi", String.format("憑證綁定>>[%s]憑證處理完成。[%s]", this.tag, host));
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);
            // The null first argument means no URL rewriting; only the socket factory differs from
            // the default stack.
            HurlStack hurlStack = new HurlStack(null, sc.getSocketFactory());
            this.requestQueue = Volley.newRequestQueue(this.context, hurlStack);
            AppGlobals.getInstance().getMenuCache().put(host, this.requestQueue);
            dispatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not set token or useToken; sendFormPost never reads them.
     */
    protected void postString(String aTag, String host, String apiName, Map para) {
        this.stringParams = para;
        this.url = host + apiName;
        this.tag = aTag;
        this.requestType = "volley_post_string";
        prepareQueue();
    }

    /**
     * Same as postJson with an empty token, so no Authorization header is sent.
     */
    protected void postJsonDefault(String aTag, String host, String apiName, JSONObject jpara) {
        postJson(aTag, host, apiName, jpara, "");
    }

    /**
     * Sends a JSONObject body but parses the reply as a JSONArray; failures become ParseError for
     * the error listener.
     */
    public abstract class JsonArrayBaseRequest extends JsonRequest {
        public JsonArrayBaseRequest(int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, with Volley's default used when
                // the header names none.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                try {
                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Sends a JSONObject body and parses the reply text as an int. parseInt accepts only an
     * optional sign and digits, so "42" gives 42, but "42\n" or JSON text does not parse.
     */
    public abstract class IntBaseRequest extends JsonRequest {
        public IntBaseRequest(int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(Integer.parseInt(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }
}
