/*
 * Turns one OkHttp response or transport failure into a single outcome on an
 * ApiRequest.ResultCallback. onResponse picks a parser from the execute-mode string given at
 * construction. Each parser reads the body once and reduces it to a JSONArray list plus a
 * JSONObject extra. It then posts onSuccess or onError to the main looper, so callers get them on
 * the UI thread. Auth-expired responses instead call onAccessTokenExpired directly with the
 * originating ApiRequest, so it can refresh and resend itself. An SSL handshake failure likewise
 * hands the request to removeCertAndRetry.
 */
package api.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.AppLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ApiCallback implements Callback {
    private final ApiRequest request;
    private final ApiRequest.ResultCallback callback;
    /**
     * Chooses the response parser in onResponse; null falls through to the default handler.
     */
    private String executeMode;
    /**
     * Used only to read the auth-expired marker string resource when matching error bodies.
     */
    private Context context = App.getContext();

    public ApiCallback(ApiRequest request, ApiRequest.ResultCallback callback, String mode) {
        this.request = request;
        this.callback = callback;
        this.executeMode = mode;
    }
    /**
     * A new Handler on the main looper is created for each post, so onError runs on the UI thread
     * whichever OkHttp thread delivered the response.
     */
    private void postError(String msg) {
        new Handler(Looper.getMainLooper()).post(() -> deliverError(msg));
    }

    /**
     * Same main-thread hand-off as postError, for onSuccess.
     */
    private void postResult(JSONArray array, JSONObject extra) {
        new Handler(Looper.getMainLooper()).post(() -> deliverResult(array, extra));
    }

    // Takes the last <br>-separated line of the server message and strips a leading hex error code.
    private String extractMessage(String raw) {
        try {
            Object json = new JSONTokener(raw).nextValue();
            if (json instanceof JSONObject) {
                String msg = ((JSONObject) json).optString("message", "");
                if (msg != null && !msg.trim().isEmpty()) {
                    // Worked: "Login failed<br/>0x1F: Token invalid" splits into two parts; the
                    // last loses its "0x1F: " prefix and gives "Token invalid".
                    String[] parts = msg.split("(?i)<br\\s*/?>");
                    String last = parts[parts.length - 1];
                    return last.replaceFirst("^\\s*0x[0-9A-Fa-f]+\\s*:\\s*", "").trim();
                }
            }
        } catch (Exception ignored) {
        }
        // Non-JSON bodies, non-object JSON and blank messages all end here, and callers then fall
        // back to a status-code text.
        return "";
    }
    /**
     * Used when no execute mode is set: success posts a list, possibly empty, and failure posts
     * the status code and message.
     */
    private void handleDefaultResponse(Response response) {
        if (response.isSuccessful()) {
            JSONArray dataArray = new JSONArray();
            try {
                String responseStr = response.body().string();
                AppLog.debug("OkHttpApi", String.format("API[%s]回傳=%s", ApiUtils.getApiName(response.request().url().toString()), responseStr));

                // Worked: [1,2] stays as the list, {"a":1} becomes [{"a":1}], and a bare 42
                // becomes ["42"], the raw text rather than the number.
                Object json = new JSONTokener(responseStr).nextValue();

                if (json instanceof JSONArray) {
                    dataArray = (JSONArray) json;
                } else if (json instanceof JSONObject) {
                    dataArray.put(json);
                } else {
                    dataArray.put(responseStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            postResult(dataArray, new JSONObject());
        } else {
            postError(String.format("%s %s", response.code(), response.message()));
            // The body is not read on this branch, so closing here releases the connection.
            response.close();
        }
    }

    /**
     * EXECUTE_ALLE mode: expects an object whose "result" holds either a "list" array or a single
     * value/id pair.
     */
    private void handleAllResponse(Response response) {
        try {
            String responseStr = response.body().string();
            AppLog.debug("OkHttpApi", String.format("API[%s]回傳=%s", ApiUtils.getApiName(response.request().url().toString()), responseStr));
            if (response.isSuccessful()) {
                // A top-level array or scalar makes this cast throw; the catch below reports it as
                // a processing failure.
                JSONObject root = (JSONObject) new JSONTokener(responseStr).nextValue();
                JSONObject result = root.optJSONObject("result");
                if (result == null) {
                    result = new JSONObject();
                }
                JSONObject extra = result.has("extra") ? result.optJSONObject("extra") : new JSONObject();
                JSONArray list = new JSONArray();
                // Worked: result {"value":"A1","id":7} has no list, so the list becomes
                // [{"value":"A1","id":7}]. Putting a null removes the key, so a missing value or
                // id is simply absent from the element. A result with neither key posts an empty
                // list.
                if (result.has("list")) {
                    list = result.optJSONArray("list");
                } else if (result.has("value") || result.has("id")) {
                    JSONObject obj = new JSONObject();
                    obj.put("value", result.opt("value"));
                    obj.put("id", result.opt("id"));
                    list.put(obj);
                }
                postResult(list, extra);
            } else {
                // A body containing the auth-expired resource text hands the request back to the
                // callback for a token refresh instead of reporting an error.
                if (responseStr.contains(context.getString(R.string.scss_api_auth_expired_exception))) {
                    callback.onAccessTokenExpired(request);
                } else {
                    // A server message is preferred; if none can be extracted, a generic text is
                    // chosen by status code.
                    String msg = extractMessage(responseStr);
                    if (!msg.isEmpty()) {
                        postError(msg);
                    } else {
                        postError(ApiUtils.getErrorMessage(response.code()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            postError("處理回應失敗");
        }
    }

    /**
     * ALLE_NORMAL mode. An object holding a "result" object ({"status":"success","result":{...}})
     * is read as that result. "extra" and "list" are taken only when they have the right JSON type.
     * Otherwise the whole object becomes the single element, so {"a":1} gives list [{"a":1}] with
     * extra {}.
     */
    private void handleAllNormalResponse(Response response) {
        try {
            String responseStr = response.body().string();
            AppLog.debug("OkHttpApi", String.format("API[%s]回傳=%s", ApiUtils.getApiName(response.request().url().toString()), responseStr));
            if (response.isSuccessful()) {
                JSONArray list = new JSONArray();
                JSONObject extra = new JSONObject();

                // A top-level array is the list as is, and a scalar body becomes a one-element
                // list holding the raw text.
                Object json = new JSONTokener(responseStr).nextValue();
                if (json instanceof JSONArray) {
                    list = (JSONArray) json;
                } else if (json instanceof JSONObject) {
                    // Worked: {"status":"success","result":{"list":[1,2],"extra":{"n":2}}} unwraps
                    // to result, giving list [1,2] and extra {"n":2}.
                    if (((JSONObject) json).opt("result") instanceof JSONObject) json = ((JSONObject) json).optJSONObject("result");
                    if (((JSONObject) json).has("extra") && ((JSONObject) json).opt("extra") instanceof JSONObject) {
                        extra = ((JSONObject) json).optJSONObject("extra");
                    }
                    if (((JSONObject) json).has("list") && ((JSONObject) json).opt("list") instanceof JSONArray) {
                        list = ((JSONObject) json).optJSONArray("list");
                    } else {
                        list.put(json);
                    }
                } else {
                    list.put(responseStr);
                }
                postResult(list, extra);
            } else {
                // Error handling is the same as in handleAllResponse.
                if (responseStr.contains(context.getString(R.string.scss_api_auth_expired_exception))) {
                    callback.onAccessTokenExpired(request);
                } else {
                    String msg = extractMessage(responseStr);
                    if (!msg.isEmpty()) {
                        postError(msg);
                    } else {
                        postError(ApiUtils.getErrorMessage(response.code()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            postError("處理回應失敗");
        }
    }

    /**
     * EXECUTE_SYIT mode. An empty body is success with an empty list. A "content" array becomes
     * the list, and null fields are stripped from the list before delivery.
     */
    private void handleSyitResponse(Response response) {
        try {
            String responseStr = response.body().string();
            AppLog.debug("OkHttpApi", String.format("API[%s]回傳=%s", ApiUtils.getApiName(response.request().url().toString()), responseStr));
            if (response.isSuccessful()) {
                JSONArray list = new JSONArray();
                JSONObject extra = new JSONObject();

                // Checked before parsing because JSONTokener throws on empty input, which the
                // catch would otherwise report as a processing failure.
                if (responseStr == null || responseStr.trim().isEmpty()) {
                    postResult(list, extra);
                    return;
                }

                Object json = new JSONTokener(responseStr).nextValue();
                if (json instanceof JSONArray) {
                    list = (JSONArray) json;
                } else if (json instanceof JSONObject) {
                    JSONObject obj = (JSONObject) json;
                    // A "content" array is the list; the remaining fields become the extra object.
                    JSONArray content = obj.optJSONArray("content");
                    if (content != null) {
                        list = content;
                        // Worked: {"content":[{"x":1}],"total":5} gives list [{"x":1}] and extra
                        // {"total":5}.
                        extra = new JSONObject(obj.toString());
                        extra.remove("content");
                    } else {
                        list.put(obj);
                    }
                } else {
                    list.put(responseStr);
                }

                // cleanNulls removes null-valued object fields at any depth inside the list.
                postResult(ApiUtils.cleanNulls(list), extra);
            } else {
                // A 403 body carries a numeric "code". 3009 routes to onAccessTokenExpired, and
                // any other code posts the server message or a fixed unauthorized text.
                if (response.code() == 403) {
                    JSONObject obj = new JSONObject(responseStr);
                    int code = obj.optInt("code", -1);
                    if (code == 3009) {
                        callback.onAccessTokenExpired(request);
                    } else {
                        String msg = obj.optString("message", "未授權錯誤");
                        postError(msg);
                    }
                } else {
                    // Other failures expect a JSON body: a non-JSON body throws and is reported as
                    // a processing failure, and a missing message posts an empty string.
                    JSONObject obj = new JSONObject(responseStr);
                    postError(obj.optString("message"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            postError("處理回應失敗");
        }
    }

    /**
     * Reached only through postError, so it runs on the main thread.
     */
    private void deliverError(String msg) {
        callback.onError(msg);
    }

    private void deliverResult(JSONArray array, JSONObject extra) {
        callback.onSuccess(array, extra);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport failures. A handshake failure is passed to the callback and not reported;
        // every other failure maps to a fixed user message by exception type.
        AppLog.error("OkHttpApi", e.toString());
        if (e instanceof SSLHandshakeException) {
            // Returns without posting an error; whether a retry happens is up to the callback.
            callback.removeCertAndRetry(request, call.request().url().host());
            return;
        }
        String msg;
        if (e instanceof UnknownHostException) {
            // The host name is quoted in the exception message.
            String message = e.getMessage();
            String host = "";
            if (message != null) {
                // Worked: a message like 'Unable to resolve host "srv": ...' gives host "srv";
                // without two quotes the host stays empty.
                int first = message.indexOf("\"");
                int second = message.indexOf("\"", first + 1);
                if (first >= 0 && second > first) {
                    host = message.substring(first + 1, second);
                }
            }
            msg = String.format("無法連線到伺服器，請檢查網路連線\nDNS 無法解析主機 '%s' 名稱（網址錯誤、網路斷線、沒有網路）", host);
        } else if (e instanceof SocketTimeoutException) {
            msg = "連線逾時，請稍後再試";
        } else if (e instanceof ConnectException) {
            msg = "無法連上伺服器，請稍後再試";
        } else if (e instanceof SSLPeerUnverifiedException) {
            msg = "安全連線失敗，請確認伺服器憑證";
        } else if (e instanceof SSLException && e.getMessage() != null && e.getMessage().contains("Connection reset")) {
            msg = "伺服器中斷連線，可能是網路不穩或伺服器問題，請稍後再試";
        } else {
            msg = "發生未知的網路錯誤，請稍後再試";
        }
        postError(msg);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // These strings must match those set by ApiRequest.executeAll, executeAllNormal and
        // executeSyit. Any other mode, or none (executeRequest called directly), uses the default
        // handling.
        switch (executeMode == null ? "" : executeMode) {
            case "EXECUTE_ALLE":
                handleAllResponse(response);
                break;
            case "EXECUTE_ALLE_NORMAL":
                handleAllNormalResponse(response);
                break;
            case "EXECUTE_SYIT":
                handleSyitResponse(response);
                break;
            default:
                handleDefaultResponse(response);
                break;
        }
    }
}
