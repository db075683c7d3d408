package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.core.AppGlobals;
import app.core.AppLog;

import app.feature.FeatureFlags;
import app.login.WebAuthScripts;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.lovemilk.LoveMilkParentLoginActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 登入頁：以 WebView 開啟學校的登入頁，從導向 WebAuth.do 的網址取出 access_token 與
 * preauth_token，存入 AppGlobals 後開啟 ChangeRoleActivity。
 */
public class AccountLoginActivity extends BaseActivity {
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private static final int REQUEST_PARENT_REGISTER = 101;
    private AppGlobals session;
    private WebView webView;
    private String schoolName = "";
    private String schoolNo = "";
    private boolean isOidc = false;
    private boolean loginDone = false;
    private boolean pageFailed = false;

    private void readIntentExtras() {
        // schObj comes from AccountServerActivity; the other callers open this screen without it
        // and the target url base already set.
        String schObj = getIntent().getStringExtra("schObj");
        if (schObj == null) return;
        try {
            JSONObject school = new JSONObject(schObj);
            schoolName = school.optString("name");
            schoolNo = school.optString("schno");
            // login_openid fills the module map with the schno of every school that logs in by OIDC.
            isOidc = session.getModuleMap().containsKey(school.optString("schno"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLoginUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (handleLoginUrl(url)) {
                    view.stopLoading();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                AppLog.debug(logTag, "http error " + errorResponse.getStatusCode() + " " + request.getUrl());
                // A server error goes to the maintenance page, whose return link leads back to the
                // login page. Any other error page (e.g. a wrong password) stays, and its title is
                // shown in onReceivedTitle.
                if (errorResponse.getStatusCode() >= 500) {
                    view.loadUrl(WebAuthScripts.buildSysMaintainUrl(session.getTargetUrlBase()));
                } else {
                    pageFailed = true;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (pageFailed) {
                    pageFailed = false;
                    Toast.makeText(AccountLoginActivity.this, title, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadLoginPage(String account) {
        String loginUrl = String.format("%sweb-auth/auth/login/TpLoginSecret?response_type=code&client_id=%s&device_os=%s&device_id=%s",
                session.getTargetUrlBase(), getString(R.string.app_type), "android", session.getDeviceId());
        if (account != null) loginUrl += "&account=" + Uri.encode(account);
        AppLog.debug(logTag, "loginUrl = " + loginUrl);
        webView.loadUrl(loginUrl);
    }

    /**
     * par_reg fills the user programs with the schno of every school whose parent registration is
     * released: those schools' login offers the registration.
     */
    private void setupParentRegister() {
        View registerText = findViewById(R.id.parentRegisterText);
        if (!session.getUserPrograms().containsKey(schoolNo)) return;
        registerText.setVisibility(View.VISIBLE);
        registerText.setOnClickListener(v -> {
            Intent intent = new Intent(this, AccountParentRegisterActivity.class);
            intent.putExtra("schno", schoolNo);
            intent.putExtra("schname", schoolName);
            startActivityForResult(intent, REQUEST_PARENT_REGISTER);
        });
    }

    /** The love-milk build (flag 3) offers its signed-out way in: 登入 comes back here, 註冊 opens the parent registration. */
    private void setupLoveMilk() {
        if (!FeatureFlags.isEnabled(3)) return;
        View loveMilkText = findViewById(R.id.loveMilkText);
        loveMilkText.setVisibility(View.VISIBLE);
        loveMilkText.setOnClickListener(v -> startActivity(new Intent(this, LoveMilkParentLoginActivity.class)));
    }

    /** The registered account comes back to be signed in with: the login page opens with it filled in. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PARENT_REGISTER && resultCode == RESULT_OK && data != null) {
            loadLoginPage(data.getStringExtra("account"));
        }
    }

    /**
     * Takes the tokens from the redirect to WebAuth.do. Returns false for any other url, and for a
     * WebAuth.do without access_token, which the server sends back to the login page.
     */
    private boolean handleLoginUrl(String url) {
        if (loginDone) return true;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null || !path.endsWith("WebAuth.do")) return false;
        String accessToken = uri.getQueryParameter("access_token");
        if (accessToken == null || accessToken.isEmpty()) return false;
        loginDone = true;
        session.setAccessToken(accessToken);
        session.setPreauthToken(uri.getQueryParameter("preauth_token"));
        session.setAccount(uri.getQueryParameter("account"));
        AppLog.debug(logTag, "login account = " + uri.getQueryParameter("account"));
        openChangeRole();
        return true;
    }

    private void openChangeRole() {
        Intent intent = new Intent(this, ChangeRoleActivity.class);
        intent.putExtra("fromLogin", true);
        intent.putExtra("isOidc", isOidc);
        intent.putExtra("sname", schoolName);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        AppGlobals.getInstance().pushActivity(this);
        session = AppGlobals.getInstance();
        readIntentExtras();
        setupWebView();
        setupParentRegister();
        setupLoveMilk();
        loadLoginPage(null);
    }
}
