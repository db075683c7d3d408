/*
 * Opens the clinic receipt web page in a WebView and reports its outcome back to the caller as an
 * activity result. The clinic_uuid and chk_type launch extras are combined with the session access
 * token into a JSON parameter. That parameter is encrypted with CryptoHelper and appended to the
 * login URL on the session's base address. The page talks back through ReceiptJsBridge, registered
 * as AndroidInterface, and its alert and confirm boxes are shown as native dialogs. Setup runs
 * once, from onCreate through initViews.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import app.clinic.LoveClinicHelper;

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
import app.ui.StyledDialogBuilder;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ClinicReceiptWebActivity extends BaseActivity {

    private AppGlobals session;
    private UserInfo account;

    private WebView webView;

    /**
     * The simple class name, e.g. ClinicReceiptWebActivity, used as the log tag for URL changes.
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
        // Adds the bar the first time and otherwise replaces the one already in the container.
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
            param.put("client_id", "love-clinic-receipt");
            param.put("token", session.getAccessToken());
            param.put("is_app", "1");
            // A missing extra gives null, and put with a null value leaves that key out of the
            // parameter.
            param.put("clinic_uuid", getIntent().getStringExtra("clinic_uuid"));
            param.put("chk_type", getIntent().getStringExtra("chk_type"));

            // The whole JSON text is encrypted, so the token and clinic IDs travel as one value.
            // If put or encryption throws, the catch below only logs it and no page is loaded.
            String encParam = CryptoHelper.getInstance().encrypt(param.toString());

            String urlStr = String.format(
                    "%sweb-root/angular/login/v1?param=%s",
                    session.getTargetUrlBase(),
                    encParam
            );

            // JavaScript must be on before the load, or the page cannot run or reach the bridge
            // added next.
            webView.getSettings().setJavaScriptEnabled(true);

            // The page calls AndroidInterface.postMessage(text); only methods marked
            // @JavascriptInterface are reachable from it.
            webView.addJavascriptInterface(new ReceiptJsBridge(), "AndroidInterface");

            webView.getSettings().setDomStorageEnabled(true);
            // Uses cached resources only while they are valid, and otherwise goes to the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setSupportMultipleWindows(false);

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Wide viewport with overview mode fits the page's layout width to the screen. Pinch
            // zoom is allowed while the on-screen zoom buttons stay hidden.
            webView.getSettings().setUseWideViewPort(true);

            webView.getSettings().setLoadWithOverviewMode(true);

            webView.getSettings().setSupportZoom(true);

            webView.getSettings().setBuiltInZoomControls(true);

            webView.getSettings().setDisplayZoomControls(false);

            // File access is on for the WebView itself, but scripts loaded from file URLs may not
            // read other files or other origins.
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String nextUrl = request.getUrl().toString();
                    AppLog.debug(tag, "網頁URL變更：" + nextUrl);
                    // Only logs the new address. The superclass returns false, so the WebView
                    // keeps loading the address in place.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Returning true tells the WebView that the app shows the box itself, and the
                    // page waits until result.confirm() is called. The dialog cannot be cancelled,
                    // so a button must resolve it.
                    StyledDialogBuilder
                            .with(ClinicReceiptWebActivity.this)
                            .setCancelable(Boolean.FALSE)
                            .setMessageText(message)
                            .setConfirmButton("確定", view1 -> result.confirm())
                            .show();

                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // 確定 confirms and 取消 cancels, so the page's confirm() call gets true or false.
                    StyledDialogBuilder
                            .with(ClinicReceiptWebActivity.this)
                            .setCancelable(Boolean.FALSE)
                            .setMessageText(message)
                            .setConfirmButton("確定", view1 -> result.confirm())
                            .setCancelButton("取消", view1 -> result.cancel())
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

    public class ReceiptJsBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            AppLog.debug("WebView", "Received message: " + message);

            // Only two messages close the screen: loveClinicSubmitSuccess returns RESULT_OK, and
            // receiptRephoto returns result code 100 so the caller can tell the two apart. Any
            // other message is only logged.
            if("loveClinicSubmitSuccess".equals(message)) {
                setResult(RESULT_OK);
                finish();
            }
            else if("receiptRephoto".equals(message)) {
                setResult(100);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set first so initViews can find the webView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_receipt_web);

        this.initViews();
    }
}
