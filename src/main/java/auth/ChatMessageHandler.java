/*
 * handle checks the first login-result element, shows a loading dialog unless silent, and posts
 * the access token to oauth_userinfo. On success the returned user object is enriched and handed
 * to Callback, and the loading dialog stays open until close() is called. On any failure close
 * runs first, then showError logs the message and shows a dialog unless silent or the Activity is
 * finishing.
 */
package auth;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;
import app.ui.StyledDialogBuilder;

/**
 * 登入結果（[{access_token, preauth_token, account}]）換成使用者資料：
 * 以 access_token 查 oauth_userinfo，併入 token、帳號、ca_index 與主機後交給 Callback。
 */
public class ChatMessageHandler {
    private final String tag = "ChatMessageHandler";
    private final Activity activity;
    private final LoadingDialog loadingDialog;

    public ChatMessageHandler(Activity activity) {
        this.activity = activity;
        this.loadingDialog = new LoadingDialog(activity);
    }

    /** silent 為 true 時不顯示載入中與錯誤訊息 */
    public void handle(JSONArray loginResult, boolean silent, String caIndex, Callback callback) {
        JSONObject tokens = loginResult == null ? null : loginResult.optJSONObject(0);
        // A null array, a non-object first element or an empty access_token all stop here, before
        // any loading dialog appears.
        if (tokens == null || tokens.optString("access_token").isEmpty()) {
            showError(silent, "登入資料不完整");
            return;
        }
        String accessToken = tokens.optString("access_token");
        String base = AppGlobals.getInstance().getTargetUrlBase();
        JSONObject para = new JSONObject();
        try {
            para.put("access_token", accessToken);
        } catch (JSONException e) {
            AppLog.error(tag, e);
        }
        // Shown only when not silent. close() checks isShowing, so calling it in silent mode does
        // nothing.
        if (!silent) loadingDialog.show();
        new ApiRequest(base, "oauth_auth/service/token/oauth_userinfo/select")
                .setAccessToken(accessToken)
                .setParams(para)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray array, JSONObject extra) {
                        JSONObject userInfo = array == null ? null : array.optJSONObject(0);
                        // A null list means the token was not accepted.
                        if (userInfo == null) {
                            close();
                            showError(silent, "使用者驗證失敗");
                            return;
                        }
                        try {
                            // These puts overwrite any same-named fields the server returned; ip
                            // records the base URL the token was checked against.
                            userInfo.put("access_token", accessToken);
                            userInfo.put("preauth_token", tokens.optString("preauth_token"));
                            userInfo.put("account", tokens.optString("account"));
                            userInfo.put("ca_index", caIndex);
                            userInfo.put("ip", base);
                        } catch (JSONException e) {
                            AppLog.error(tag, e);
                        }
                        // callback is invoked without a null check.
                        callback.onSuccess(userInfo);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        close();
                        showError(silent, errorMsg);
                    }
                });
    }

    /**
     * Can be called any number of times; it dismisses the dialog only while it is showing.
     */
    public void close() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showError(boolean silent, String message) {
        AppLog.info(tag, "handle error: " + message);
        // The error is logged in every case. The dialog is skipped for a finishing Activity so
        // that nothing is attached to a screen that is closing.
        if (silent || activity.isFinishing()) return;
        StyledDialogBuilder.with(activity)
                .setTitle("錯誤")
                .setMessageText(message)
                .show();
    }

    public interface Callback {
        void onSuccess(JSONObject userInfo);
    }
}
