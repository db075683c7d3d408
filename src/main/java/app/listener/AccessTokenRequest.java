/*
 * Fetches a fresh access token by POSTing to a refresh URL built from AppGlobals settings and the
 * URL-encoded preauth token, then reports the outcome to the OAuthCallback taken from the
 * AuthenticatedUploader or ApiRequestBase that created it. refreshToken builds the URL and hands
 * it to sendRequest under the name "reAuth". sendRequest queues a Volley StringRequest on a
 * RequestQueue shared through the AppGlobals menu cache. Parsed replies go to callback.onResult,
 * and network errors go through onRequestError to callback.onAuthExpired, both with the same
 * callback name.
 */
package app.listener;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.core.AppGlobals;
import app.core.AppLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenRequest {
    /**
     * Shared AppGlobals singleton; supplies the URL format, its parts, the client credentials, the
     * device id and the preauth token that refreshToken reads.
     */
    private final AppGlobals session;
    private final Context context;
    /**
     * Reassigned on every sendRequest from the shared "http" entry in the menu cache, so all
     * instances post through one Volley queue.
     */
    private RequestQueue queue;
    /**
     * Receives both outcomes, success through onResult and failure through onAuthExpired; set only
     * by the constructors from the parent's authCallback.
     */
    private OAuthCallback callback;

    /**
     * Wraps the Volley error text as {"message": ...}; a non-null callbackName routes it to
     * callback.onAuthExpired, and a null one routes it to the fallback listener with the "fail"
     * tag.
     */
    private void onRequestError(final String callbackName, VolleyError error) {
        AppLog.debug("Common_Oauth", "取得失敗:" + error.toString());
        if (callbackName == null) {
            ChatMessageHandler l = getFallbackListener(this);
            try {
                JSONObject object = new JSONObject();
                object.put("message", error.toString());
                l.onReceiveMessage("fail", object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject object = new JSONObject();
                object.put("message", error.toString());
                callback.onAuthExpired(object, callbackName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 目前沒有備用監聽器
    static ChatMessageHandler getFallbackListener(AccessTokenRequest self) {
        return null;
    }

    /**
     * The session key is URL-encoded as UTF-8 because it goes into the URL. The format takes seven
     * arguments in this order. Exceptions are logged and reported like a request error.
     */
    void refreshToken() {
        try {
            String encoded = URLEncoder.encode(session.getPreauthToken(), "utf-8");
            String url = String.format(session.getRefreshUrlFormat(),
                    session.getTargetUrlBase(), session.getFixedUrlBase(), session.getCodeProcessPath(),
                    session.getClientId(), session.getClientSecret(), session.getDeviceId(), encoded
            );
            AppLog.debug("Common_Oauth", "updateAccess_TokenByPreauth_Token");
            // The name "reAuth" travels on to onResult or onAuthExpired; AuthenticatedUploader's
            // callback acts only on that name.
            sendRequest(url, "reAuth");
        } catch (Exception er) {
            er.printStackTrace();
            onRequestError("reAuth", new VolleyError(er));
        }
    }


    // For AuthenticatedUploader
    AccessTokenRequest(AuthenticatedUploader parent) {
        this.context = parent.activity;
        callback = parent.authCallback;
        session = AppGlobals.getInstance();
    }

    // For ApiRequestBase
    AccessTokenRequest(ApiRequestBase parent) {
        this.context = parent.context;
        callback = parent.authCallback;
        session = AppGlobals.getInstance();
    }

    /**
     * 使用者token過期時，取得新的token
     */
    private void sendRequest(String url, final String callbackName) {
        // Reuses the queue cached under "http" if there is one; otherwise creates one from this
        // context and caches it so later requests share it.
        if (AppGlobals.getInstance().getMenuCache().containsKey("http")) {
            queue = (RequestQueue) AppGlobals.getInstance().getMenuCache().get("http");
        } else {
            queue = Volley.newRequestQueue(context);
            AppGlobals.getInstance().getMenuCache().put("http", queue);
        }
        AccessTokenRequest parent = this;
        Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.debug("Common_Oauth", callbackName + " 成功取得");
                // Starts as an empty object, so a body that isn't valid JSON still reaches the
                // callback as {}; AuthenticatedUploader then finds no access_token and shows the
                // expiry dialog.
                JSONObject _response = new JSONObject();
                try {
                    _response = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (callbackName != null)
                        callback.onResult(_response, callbackName);
                    else {
                        ChatMessageHandler l = getFallbackListener(parent);
                        JSONObject json = new JSONObject();
                        json.put("code", "1");
                        l.onReceiveMessage("ok", json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> parent.onRequestError(callbackName, error)) {
            //設定 request header
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                // The POST carries no body fields, because getParams returns an empty map; every
                // value reaches the server through the URL built in refreshToken.
                headerMap.put("Content-Type", "application/x-www-form-urlencoded");
                return headerMap;
            }

            //post body 參數
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                return map;
            }
        };
        // 300000 ms (five minutes) timeout, zero retries and a backoff multiplier of 1, so a
        // failed refresh is reported once, straight to onRequestError.
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1));
        // Turns off Volley's response cache for this request, so each refresh goes to the network.
        request.setShouldCache(false);

        queue.add(request);
    }
}
