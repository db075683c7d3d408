/*
 * Shows a full-screen dialog whose WebView loads the login page and checks every navigation for
 * the token redirect. shouldOverrideUrlLoading and onPageStarted both pass urls to handleLoginUrl.
 * The loginDone flag lets only the first redirect with a non-empty access_token report success,
 * and blocks navigation after that. Main-frame HTTP errors of 500 and above load the maintenance
 * page. The url is built and loading starts only when show is called.
 */
package logindialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppGlobals;
import app.core.AppLog;
import app.login.WebAuthScripts;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 登入對話框：以 WebView 開啟目前主機的登入頁（OIDC，或帶 Google 帳號 opid 的 Google 登入），
 * 從導向 WebAuth.do 的網址取出 access_token 與 preauth_token，以 SUCCESS 回報
 * [{access_token, preauth_token, account}]；登入頁回應錯誤時以 FAIL 回報。
 * Google 登入未完成就關閉時呼叫 onGoogleSignInIncomplete。
 */
public class LoginDialog {
    private final String tag = "LoginDialog";

    public enum LoginResult {
        SUCCESS, FAIL, RESET_PASSWORD
    }

    public interface LoginCallback {
        void onLoginResult(LoginResult type, JSONArray para, String extra);

        /**
         * The default does nothing, so callers that only need the main result need not implement
         * it.
         */
        default void onGoogleSignInIncomplete() {
        }
    }

    private final Activity activity;
    private final String loginType;
    private final JSONObject userData;
    private final LoginCallback callback;
    private final Dialog dialog;
    private final WebView webView;
    /**
     * Once set, later urls are blocked and dismissing no longer counts as an incomplete Google
     * sign-in.
     */
    private boolean loginDone = false;

    public LoginDialog(Activity activity, String loginType, JSONObject userData, LoginCallback callback) {
        this.activity = activity;
        this.loginType = loginType;
        // A null userData becomes empty, so buildLoginUrl's optString gives an empty opid instead
        // of failing.
        this.userData = userData == null ? new JSONObject() : userData;
        this.callback = callback;
        this.webView = new WebView(activity);
        this.dialog = new Dialog(activity);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(d -> {
            // This fires on any dismissal before success, including one made through dismiss().
            if (!loginDone && "Google".equals(loginType)) {
                callback.onGoogleSignInIncomplete();
            }
        });
        setupWebView();
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation; false lets the WebView load the url
                // itself.
                return handleLoginUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A url loaded through loadUrl does not pass through shouldOverrideUrlLoading, so
                // the check is repeated here. Checking one url twice does not report twice,
                // because loginDone makes the second call just return true.
                if (handleLoginUrl(url)) {
                    view.stopLoading();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Errors for images, scripts and other sub-resources are ignored; only the page
                // itself counts.
                if (!request.isForMainFrame()) return;
                AppLog.debug(tag, "http error " + errorResponse.getStatusCode() + " " + request.getUrl());
                // A server error goes to the maintenance page; other errors are reported.
                if (errorResponse.getStatusCode() >= 500) {
                    view.loadUrl(WebAuthScripts.buildSysMaintainUrl(AppGlobals.getInstance().getTargetUrlBase()));
                } else {
                    // FAIL neither sets loginDone nor closes the dialog; the reason phrase is
                    // passed as the extra text.
                    callback.onLoginResult(LoginResult.FAIL, new JSONArray(), errorResponse.getReasonPhrase());
                }
            }
        });
    }

    private String buildLoginUrl() {
        AppGlobals session = AppGlobals.getInstance();
        // The base is concatenated directly with the path, so it needs a trailing slash; client_id
        // comes from the app_type string resource.
        String url = String.format("%sweb-auth/auth/login/TpLoginSecret?response_type=code&client_id=%s&device_os=%s&device_id=%s",
                session.getTargetUrlBase(), activity.getString(R.string.app_type), "android", session.getDeviceId());
        if ("Google".equals(loginType)) {
            // userId is URI-encoded so characters such as & or = cannot break the query.
            url += "&optype=google&opid=" + Uri.encode(userData.optString("userId"));
        }
        return url;
    }

    /**
     * Takes the tokens from the redirect to WebAuth.do; any other url keeps loading.
     */
    private boolean handleLoginUrl(String url) {
        // After success every url is reported as handled, which keeps the WebView from moving on.
        if (loginDone) return true;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Only the path is tested, so WebAuth.do on any host matches; a redirect without a
        // non-empty access_token keeps loading normally.
        if (path == null || !path.endsWith("WebAuth.do")) return false;
        String accessToken = uri.getQueryParameter("access_token");
        if (accessToken == null || accessToken.isEmpty()) return false;
        loginDone = true;
        JSONArray para = new JSONArray();
        try {
            JSONObject tokens = new JSONObject();
            tokens.put("access_token", accessToken);
            // Putting null removes the key in org.json, so a missing preauth_token or account is
            // simply absent from the object.
            tokens.put("preauth_token", uri.getQueryParameter("preauth_token"));
            tokens.put("account", uri.getQueryParameter("account"));
            para.put(tokens);
        } catch (JSONException e) {
            AppLog.error(tag, e);
        }
        // The dialog stays open after success; closing it is left to the caller through dismiss.
        callback.onLoginResult(LoginResult.SUCCESS, para, "");
        return true;
    }

    public void show() {
        // The url is built at show time, so it uses the target base and device id current then,
        // not at construction.
        String url = buildLoginUrl();
        AppLog.debug(tag, "loginUrl = " + url);
        webView.loadUrl(url);
        dialog.show();
    }

    public void dismiss() {
        // The guard makes a call on a dialog that is not showing do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
