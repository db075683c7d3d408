/*
 * Receives token-refresh outcomes: the parsed reply through onResult, or a failure through
 * onAuthExpired.
 */
package app.listener;

import org.json.JSONObject;

public interface OAuthCallback {
    void onResult(JSONObject data, String callbackName);

    void onAuthExpired(JSONObject para, String callbackName);
}
