/*
 * Shows a screening form web page for one student inside a WebView, under a navigation bar that
 * has a back button. onCreate sets the layout and calls setupScreen, which reads class, year,
 * semester and student ids from the launching Intent, finds the WebView, adds the bar and then
 * loads the page. loadScreeningPage puts those ids and the session access token in a JSON object,
 * passes its text through CryptoHelper encrypt, and places the result as the param query of a
 * login path under the session base URL. A progress dialog is shown from the start of loading
 * until the page finishes, reports an error or setup throws. JavaScript alert and confirm calls
 * from the page appear as native dialogs that cannot be cancelled.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;
import app.core.AppLog;

import base.BaseActivity;

import app.crypto.CryptoHelper;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HealthScreeningWebActivity extends BaseActivity {

    /**
     * Simple class name for log tags, e.g. "tw.com.gartavan...HealthScreeningWebActivity"
     * becomes "HealthScreeningWebActivity". With no dot, lastIndexOf returns -1 and the whole name
     * is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Shared AppGlobals instance that supplies the access token and base URL when the page loads.
     */
    private AppGlobals session;
    /**
     * Shown when loading starts and dismissed on page finish, on a load error or on an exception
     * while building the request.
     */
    private ProgressDialog loadingDialog;

    private WebView webView;

    /**
     * Copied from the Intent extras classid, seyear, sesem and stdid. Each is null when its extra
     * is absent.
     */
    private String classId;
    private String schoolYear;
    private String semester;
    private String studentId;

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void setupScreen() {
        session = AppGlobals.getInstance();
        loadingDialog = new ProgressDialog(this);

        // The ids must be read and the WebView found before loadScreeningPage, which uses both.
        readIntentExtras();
        findWebView();
        initNavigationBar();
        loadScreeningPage();

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void onBackClicked(View view) {
        closeActivity();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void findWebView() {
        webView = (WebView) findViewById(R.id.webView);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void initNavigationBar() {

        NavigationBar navigationBar = NavigationBar.newInstance();

        //----------------------------------------------------------------------------------------------------------------------------------

        View.OnClickListener onBackClick = view -> HealthScreeningWebActivity.this.onBackClicked(view);

        ImageView backButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClick);

        navigationBar.setLeftView(backButton);
        // Fixed title; this screen has no right-side button.
        navigationBar.setTitle("口腔篩檢填寫");

        //----------------------------------------------------------------------------------------------------------------------------------

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Adds the bar when the container is empty and replaces any fragment already there, so
        // only one bar is shown.
        Fragment pageFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (pageFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();

        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();

        }

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void readIntentExtras() {

        Intent intent = getIntent();
        classId = intent.getStringExtra("classid");
        schoolYear = intent.getStringExtra("seyear");
        semester = intent.getStringExtra("sesem");
        studentId = intent.getStringExtra("stdid");

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void loadScreeningPage() {
        // Shown before the request is built, so every failure path below must dismiss it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        //--------------------------------------------------------------------------------------------------------------------------------------

        try {
            JSONObject jsonObject = new JSONObject();
            // Fixed values for client_id, chk_type and is_app are sent with each request. Only the
            // token and ids vary.
            jsonObject.put("client_id", "love-clinic-screening");
            // The token is read at load time, so it is the session's current value.
            jsonObject.put("token", session.getAccessToken());
            jsonObject.put("is_app", "1");
            jsonObject.put("chk_type", "screening_tee");
            // With org.json, putting a null value removes the key, so an absent extra leaves its
            // key out of the JSON.
            jsonObject.put("seyear", schoolYear);
            jsonObject.put("sesem", semester);
            jsonObject.put("classid", classId);
            jsonObject.put("stdid", studentId);

            //----------------------------------------------------------------------------------------------------------------------------------
            String decryptedParam = CryptoHelper.getInstance().encrypt(jsonObject.toString());
            // The base URL is joined directly to "web-root/angular/login/v1", so it must end with
            // a slash.
            String urlStr = String.format("%sweb-root/angular/login/v1?param=%s", session.getTargetUrlBase(), decryptedParam);

            // Logs the full built URL at debug level.
            AppLog.debug(tag, "urlStr = " + urlStr);

            //----------------------------------------------------------------------------------------------------------------------------------

            webView.getSettings().setJavaScriptEnabled(true);
            // DOM storage is enabled for the page's scripts, and the cache is bypassed so each
            // load goes to the network.
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Lays out the page at its own viewport width and zooms out so that it fits the
            // screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSupportZoom(true);
            // Allows pinch zoom without showing on-screen zoom buttons.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            // Turns off file access from the page and from file URLs.
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            //----------------------------------------------------------------------------------------------------------------------------------

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    AppLog.debug(tag, "onPageFinished.url = " + url);

                    // Closes the loading dialog once the page has loaded.
                    loadingDialog.dismiss();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    AppLog.debug(tag, "onReceivedError.errorCode = " + errorCode);
                    AppLog.debug(tag, "onReceivedError.description = " + description);
                    AppLog.debug(tag, "onReceivedError.failingUrl = " + failingUrl);

                    // The dialog is also dismissed on error, so a failed load does not leave it
                    // blocking the screen.
                    loadingDialog.dismiss();
                }
            });

            //----------------------------------------------------------------------------------------------------------------------------------

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    /**
                     * 通過 JsResult 的 confirm() 方法回覆 JS porompt 手機按下 ok
                     */
                    new AlertDialog.Builder(HealthScreeningWebActivity.this).setTitle(R.string.notice).setMessage(message).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).show();

                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // Maps the confirm dialog to the page's result: OK calls confirm and the
                    // neutral button calls cancel. Because the dialog cannot be dismissed
                    // otherwise, one of the two is always reported.
                    new AlertDialog.Builder(HealthScreeningWebActivity.this).setTitle(R.string.notice).setMessage(message).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).show();

                    return true;
                }
            });

            //----------------------------------------------------------------------------------------------------------------------------------

            webView.loadUrl(urlStr);

        } catch (Exception e) {
            // Any exception while building the request, such as a JSON or encryption failure,
            // leaves the page unloaded and closes the dialog.
            e.printStackTrace();

            loadingDialog.dismiss();

        }

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    public void closeActivity() {
        finish();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupScreen looks up the WebView and the bar container.
        setContentView(R.layout.activity_health_screening_web);
        AppGlobals.getInstance().pushActivity(this);
        setupScreen();

    }
}
