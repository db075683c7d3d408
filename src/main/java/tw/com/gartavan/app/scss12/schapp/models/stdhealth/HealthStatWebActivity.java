/*
 * Shows a statistics web page for the current user's school in a WebView, with a back button that
 * closes the screen. onCreate sets the layout and calls initActivity, which takes the current
 * user, shows a loading dialog that cannot be cancelled, looks up the views, binds the back button
 * and loads the page. The dialog is dismissed when the page finishes or reports an error. The URL
 * is the shared base URL, then a fixed module path, then the user's school number.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;

import app.core2.AccountManager;

import base.BaseActivity;

import user.UserInfo;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HealthStatWebActivity extends BaseActivity {

    private WebView webView;
    private LinearLayout backButton;

    private UserInfo userInfo;
    private LoadingDialog loadingDialog;

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void initActivity() {

        // The user must be set before loadStatPage, which reads the school number from it.
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new LoadingDialog(this, 600);
        // Cannot be cancelled, so only the page-finished or error callback closes it.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // The views must be found first because binding and loading use the backButton and webView
        // fields.
        findViews();
        bindBackButton();
        loadStatPage();

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void loadStatPage() {
        webView.getSettings().setJavaScriptEnabled(true);

        final String TAG = "StatActivity_ntpc";
        // Base, path and school number are joined with no separators added. For school number
        // 012345, the URL ends in "home-ntpc/012345", and the base must end with a slash.
        String url = String.format("%s%s%s", AppGlobals.getInstance().getTargetUrlBase(), "module/bigdata/module/bigdata/a4-ntpc/home-ntpc/", userInfo.getSchoolNo());
        AppLog.debug(TAG, "url = " + url);

        //----------------------------------------------------------------------------------------------------------------------------------

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                AppLog.debug(TAG, "onPageFinished.view = " + view);
                AppLog.debug(TAG, "onPageFinished.url = " + url);

                // Closes the loading dialog once the page has loaded.
                loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                AppLog.debug(TAG, "onReceivedError.view = " + view);
                AppLog.debug(TAG, "onReceivedError.errorCode = " + errorCode);
                AppLog.debug(TAG, "onReceivedError.description = " + description);
                AppLog.debug(TAG, "onReceivedError.failingUrl = " + failingUrl);

                // The dialog is also dismissed on error, so a failed load does not leave it on
                // screen.
                loadingDialog.dismiss();
            }
        });

        webView.loadUrl(url);

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void findViews() {
        backButton = (LinearLayout) findViewById(R.id.backButton);
        webView = (WebView) findViewById(R.id.webView);

    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    private void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button ends the activity directly, without going through a
                // closeActivity method.
                finish();

            }
        });
    }

    //--------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_stat);
        AppGlobals.getInstance().pushActivity(this);
        initActivity();

    }
}
