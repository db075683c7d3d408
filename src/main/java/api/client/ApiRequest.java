/*
 * Describes one API call and sends it with OkHttp. It holds the request state: URL, path, token,
 * params, paging, content type and execute mode. The fluent setters fill that state;
 * executeRequest or a mode-setting execute method then picks a client and enqueues the call with
 * an ApiCallback wrapping this same object. Because the callback holds the request, token refresh
 * and certificate retry can resend it with its stored method and callback. Certificate-bound
 * clients are shared by every request through a static per-host cache.
 */
package api.client;

import android.os.Handler;
import android.os.Looper;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.ui.CertCallback;
import app.ui.RetryTask;

import okhttp3.OkHttpClient;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ApiRequest {
    private String baseUrl;
    private String path;
    private String accessToken;
    private String signKey;
    private String executeMode;
    private String contentType = "application/json; charset=utf-8";
    /**
     * removeCertAndRetry acts only while this is 0, so each ApiRequest gets at most one
     * certificate-drop retry.
     */
    private int retryCount = 0;
    private int pageIndex = 0;
    private int pageSize = 0;
    /**
     * Field names for paging, one entry per comma-separated item given to setPagingAndFields.
     */
    private List fieldList = new ArrayList<>();
    /**
     * Stored so retries and token refresh resend with the same verb.
     */
    private String method;
    /**
     * Connect and read timeout in seconds, used when this request builds a client.
     */
    private long timeoutSeconds = 300;
    private JSONObject payload = new JSONObject();
    private JSONObject params = new JSONObject();
    /**
     * Set only when a certificate-bound client had to be created; null otherwise.
     */
    private RetryTask retryTask;
    private ResultCallback callback;
    /**
     * Keyed by the host[:port] from getHost2, with OkHttpClient values; concurrent because
     * callbacks from different threads read and write it.
     */
    private static final Map clientCache = new ConcurrentHashMap<>();

    public interface ResultCallback {
        void onSuccess(JSONArray array, JSONObject extra);

        void onError(String errorMsg);

        // Retries once after dropping the cached certificate for the host.
        default void removeCertAndRetry(ApiRequest req, String host) {
            AppLog.debug("OkHttpApi", "刪掉憑證檔，重新呼叫API " + host + "，次數：" + req.retryCount);
            if (req.retryCount == 0) {
                clientCache.remove(host);
                // A request sent without certificate binding has no RetryTask to reset.
                if (req.retryTask != null) req.retryTask.invalidate(host, true);
                // Resends with the stored method and callback. With the host gone from the cache,
                // an HTTPS request with an execute mode goes back through certificate binding.
                req.executeRequest(req.method, req.callback);
                req.retryCount++;
            }
        }

        /**
         * Default refresh path, called by ApiCallback for auth-expired responses.
         */
        default void onAccessTokenExpired(ApiRequest req) {
            AppLog.debug("OkHttpApi", "accessToken已過期");
            req.refreshAccessToken();
        }
    }

    public ApiRequest(String baseUrl, String path) {
        this.baseUrl = baseUrl;
        this.path = path;
    }

    /**
     * Trades the stored preauth token for new tokens through a separate EXECUTE_ALLE_NORMAL
     * request, then resends this request with the new access token.
     */
    private void refreshAccessToken() {
        try {
            AppGlobals appGlobals = AppGlobals.getInstance();
            // URL-encoded because it goes into the query string; the other values are inserted as
            // they are.
            String encodedPreauthToken = URLEncoder.encode(appGlobals.getPreauthToken(), "utf-8");
            String api = "oauth_auth/service/oauth2/token?grant_type=refresh_token" +
                    "&redirect_uri=%s%s" +
                    "&client_id=%s" +
                    "&client_secret=%s" +
                    "&device_os=android" +
                    "&device_id=%s" +
                    "&refresh_token=%s";

            // Placeholders fill in order: redirect_uri from fixed URL base plus code process path,
            // then client id, client secret, device id and the encoded preauth token.
            String fixedApi = String.format(api, appGlobals.getFixedUrlBase(), appGlobals.getCodeProcessPath(), appGlobals.getClientId(), appGlobals.getClientSecret(), appGlobals.getDeviceId(), encodedPreauthToken);

            new ApiRequest(baseUrl, fixedApi)
                    .setContentType("application/x-www-form-urlencoded")
                    .executeAllNormal("POST", new ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray array, JSONObject extra) {
                            // An empty list means no token object came back; the original caller
                            // gets an error and the request is not resent.
                            if (array.length() == 0) {
                                callback.onError("取得accessToken失敗");
                                return;
                            }
                            String newAccessToken = array.optJSONObject(0).optString("access_token");
                            String newPreauthToken = array.optJSONObject(0).optString("preauth_token");
                            // New tokens are stored globally, saved through AccountManager and set
                            // on this request before it is resent.
                            AppGlobals.getInstance().setAccessToken(newAccessToken);
                            AppGlobals.getInstance().setPreauthToken(newPreauthToken);
                            AccountManager.getInstance().saveTokens(newAccessToken, newPreauthToken);
                            setAccessToken(newAccessToken);
                            // Replaced only when params already carry a token, so params never
                            // gain a new key.
                            if (params.has("access_token")) {
                                try {
                                    params.put("access_token", newAccessToken);
                                } catch (Exception ignored) {
                                }
                            }
                            // A cached client means binding is already done, so the request is
                            // sent directly; otherwise executeRequest rebuilds a client.
                            OkHttpClient client = (OkHttpClient) clientCache.get(ApiUtils.getHost2(baseUrl));
                            if (client != null) {
                                send(client);
                            } else {
                                executeRequest(method, callback);
                            }
                        }

                        @Override
                        public void onAccessTokenExpired(ApiRequest req) {
                            String msg = "";
                            if (AccountManager.getInstance().getCurrentUser().getRole().equals("par")) {
                                msg = App.getContext().getString(R.string.auth_expired_par);
                            } else {
                                msg = App.getContext().getString(R.string.auth_expired);
                            }
                            callback.onError(msg);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            String msg = "";
                            if (AccountManager.getInstance().getCurrentUser().getRole().equals("par")) {
                                msg = App.getContext().getString(R.string.auth_expired_par);
                            } else {
                                msg = App.getContext().getString(R.string.auth_expired);
                            }
                            callback.onError(msg);
                        }
                    });
        } catch (Exception e) {
            // Failures while building the refresh call, such as encoding a null preauth token, end
            // with a fixed error.
            AppLog.error("OkHttpApi", e.toString());
            callback.onError("取得accessToken失敗");
        }
    }

    /**
     * The OkHttp request is rebuilt from current state on every send, so a resend picks up a
     * refreshed token and params.
     */
    private void send(OkHttpClient client) {
        client.newCall(RequestBodyBuilder.build(baseUrl, path, payload, params, pageIndex, pageSize, fieldList, contentType, accessToken, method, executeMode, signKey))
                .enqueue(new ApiCallback(this, this.callback, this.executeMode));
    }

    // HTTPS requests with an execute mode use a client bound to the host's certificate, cached per host.
    public void executeRequest(String method, ResultCallback callback) {
        // Upper-cased and stored so later resends reuse it.
        this.method = method.toUpperCase();
        this.callback = callback;
        String host = ApiUtils.getHost2(this.baseUrl);
        // Plain HTTP or no execute mode gets a new default client on every call. HTTPS with a mode
        // and no cached client starts certificate binding. Otherwise the cached client is reused.
        if (this.baseUrl.startsWith("http://") || StringUtil.isBlank(executeMode) || !clientCache.containsKey(host)) {
            if (this.baseUrl.startsWith("http://") || StringUtil.isBlank(executeMode)) {
                OkHttpClient client = ClientFactory.buildClient(this.timeoutSeconds);
                send(client);
            } else {
                this.retryTask = new RetryTask(new CertCallback() {
                    private void retry() {
                        // Restarts the same RetryTask after the busy wait.
                        retryTask.start(1);
                    }

                    @Override
                    public void onCertBusy(String host) {
                        AppLog.debug("OkHttpApi", String.format("憑證綁定>>[%s]憑證處理中，等待3秒後重試。", host));
                        // Waits 3000 ms on the main looper before asking again while the host's
                        // certificate is still being processed.
                        new Handler(Looper.getMainLooper()).postDelayed(this::retry, 3000);
                    }

                    @Override
                    public void onCertFailed(String host, String errMsg) {
                        // Reported directly on the calling thread, not posted to the main looper.
                        callback.onError("憑證處理失敗：" + errMsg);
                    }

                    @Override
                    public void onCertReady(String host, TrustManagerFactory tmf) {
                        try {
                            SSLContext sc = SSLContext.getInstance("TLS");
                            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
                            OkHttpClient client = ClientFactory.buildSslClient(sc, tmf, timeoutSeconds);
                            // Cached before sending, so later requests to this host skip binding.
                            clientCache.put(host, client);
                            send(client);
                        } catch (Exception e) {
                            callback.onError("憑證處理失敗：" + e.getMessage());
                        }
                    }
                }, this.path, host);
                // The request itself is sent from onCertReady once a trust manager factory is
                // available.
                this.retryTask.start(1);
            }
        } else {
            send((OkHttpClient) clientCache.get(host));
        }
    }

    /**
     * The three execute variants differ only in the mode string that ApiCallback uses to choose
     * its parser.
     */
    public void executeAll(String method, ResultCallback callback) {
        this.executeMode = "EXECUTE_ALLE";
        executeRequest(method, callback);
    }

    public void executeAllNormal(String method, ResultCallback callback) {
        this.executeMode = "EXECUTE_ALLE_NORMAL";
        executeRequest(method, callback);
    }

    public void executeSyit(String method, ResultCallback callback) {
        this.executeMode = "EXECUTE_SYIT";
        executeRequest(method, callback);
    }

    public ApiRequest setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public ApiRequest setParams(JSONObject json) {
        this.params = json;
        return this;
    }

    /**
     * Replaces params with a signed copy; if signing throws, the unsigned params are kept and the
     * error is logged.
     */
    public ApiRequest setSignedParams(JSONObject json) {
        try {
            JSONObject newJson = ApiUtils.signRequest(json);
            this.params = newJson;
        } catch (JSONException e) {
            this.params = json;
            AppLog.error("OkHttpApi", "Failed to signature JSON: " + e);
        }
        return this;
    }

    public ApiRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Worked: fields ("a,b", null, "c") give fieldList [a, b, c]. Null and empty entries are
     * skipped, and each call replaces any earlier list.
     */
    public ApiRequest setPagingAndFields(int index, int size, String... fields) {
        this.pageIndex = index;
        this.pageSize = size;
        this.fieldList = new ArrayList<>();
        if (fields != null) {
            for (String field : fields) {
                if (!(field == null || field.isEmpty())) {
                    fieldList.addAll(Arrays.asList(field.split(",")));
                }
            }
        }
        return this;
    }

    public ApiRequest setSignKey(String alleHmacKey) {
        this.signKey = alleHmacKey;
        return this;
    }

    public ApiRequest setPayload(JSONObject jsonObject) {
        this.payload = jsonObject;
        return this;
    }
}
