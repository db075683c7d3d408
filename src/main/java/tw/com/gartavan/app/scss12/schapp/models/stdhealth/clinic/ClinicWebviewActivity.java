/*
 * Shows the clinic check-result web page in a WebView and closes the screen when the page reports
 * a successful submit. It builds a JSON parameter from the session access token and the
 * sub_clinic_uuid and chk_type launch extras. The parameter is encrypted and passed to the login
 * URL on the session's base address. JavaScript alerts and confirms appear as native AlertDialogs,
 * and page messages arrive through WebviewJsBridge under the name AndroidInterface. Setup happens
 * once, from onCreate through initViews, after the layout is set.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import app.clinic.LoveClinicHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.crypto.CryptoHelper;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ClinicWebviewActivity extends BaseActivity {

    private AppGlobals session;
    private UserInfo account;

    private WebView webView;

    /**
     * The simple class name, e.g. ClinicWebviewActivity, used as the log tag for URL changes.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, null,
                -1,
                view -> onBackClick(view)
        ));
        navigationBar.setTitle(LoveClinicHelper.appName);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar the first time and otherwise replaces the fragment already in the
        // container. Committing with state loss allowed avoids an exception after the state is
        // saved.
        if(fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
        else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void loadWebPage() {
        try {
            JSONObject param = new JSONObject();
            param.put("client_id", "love-clinic-checkresult");
            param.put("token", session.getAccessToken());
            param.put("is_app", "1");
            // This page takes sub_clinic_uuid rather than clinic_uuid. A missing extra is null,
            // and put with a null value leaves the key out.
            param.put("sub_clinic_uuid", getIntent().getStringExtra("sub_clinic_uuid"));
            param.put("chk_type", getIntent().getStringExtra("chk_type"));

            // If put or encryption throws, the catch below only logs it and the WebView stays
            // blank.
            String encParam = CryptoHelper.getInstance().encrypt(param.toString());

            String urlStr = String.format(
                    "%sweb-root/angular/login/v1?param=%s",
                    session.getTargetUrlBase(),
                    encParam
            );

            // JavaScript must be on before loadUrl, or the page cannot run or call the bridge
            // added next.
            webView.getSettings().setJavaScriptEnabled(true);

            // Exposes only the @JavascriptInterface method, so the page's script can call
            // AndroidInterface.postMessage(text).
            webView.addJavascriptInterface(new WebviewJsBridge(), "AndroidInterface");

            webView.getSettings().setDomStorageEnabled(true);
            // Uses cached resources only while they are valid, and otherwise loads from the
            // network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setSupportMultipleWindows(false);

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Wide viewport with overview mode fits the page width to the screen. Pinch zoom works
            // while the zoom buttons stay hidden.
            webView.getSettings().setUseWideViewPort(true);

            webView.getSettings().setLoadWithOverviewMode(true);

            webView.getSettings().setSupportZoom(true);

            webView.getSettings().setBuiltInZoomControls(true);

            webView.getSettings().setDisplayZoomControls(false);

            // The WebView may open files, but scripts from file URLs cannot read other files or
            // other origins.
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String nextUrl = request.getUrl().toString();
                    AppLog.debug(tag, "網頁URL變更：" + nextUrl);
                    // Only logs the address. The superclass returns false, so navigation continues
                    // inside this WebView.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Returning true means the app shows the alert itself. The page's script stays
                    // paused until result.confirm() runs, and because the dialog cannot be
                    // cancelled the confirm button is the only way out.
                    new AlertDialog.Builder(ClinicWebviewActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .show();

                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // The positive button confirms and the neutral button, labelled cancel, calls
                    // result.cancel(), so the page's confirm() returns true or false.
                    new AlertDialog.Builder(ClinicWebviewActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                            .show();

                    return true;
                }
            });

            webView.loadUrl(urlStr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        this.session = AppGlobals.getInstance();
        this.account = AccountManager.getInstance(this).getCurrentUser();
        this.webView = findViewById(R.id.webView);

        setupNavigationBar();
        loadWebPage();
    }

    private void onBackClick(View view) {
        finish();
    }

    public class WebviewJsBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            AppLog.debug("WebView", "Received message: " + message);

            // Finishes without calling setResult, so a caller waiting for a result gets
            // RESULT_CANCELED. Any other message is only logged.
            if("loveClinicSubmitSuccess".equals(message)) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up the webView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_webview);

        this.initViews();
    }
}
