/*
 * Hosts the exam web portal in a WebView and signs the current user in to it. initialize picks the
 * login path. Users whose caindex matches the national ID pattern go through an asynchronous token
 * exchange; its reply, delivered to onResultArray, loads a Login.do URL. Other users go straight
 * to the login page. The isLoginPending flag, shared with the WebViewClient, controls the one
 * forced load of the login page: it is cleared at once on the direct path, and on the token path
 * after the first page finishes. Page JavaScript dialogs become native dialogs, and API error
 * replies arrive in onResult.
 */
package tw.com.gartavan.app.scss12.schapp.models.etest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AccessTokenApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import base.BaseActivity;

import app.listener.UploadResultListener;

import user.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class EtestActivity extends BaseActivity implements UploadResultListener
{

    /**
     * Log tag made from the class name after the last dot, so "...models.etest.EtestActivity"
     * becomes "EtestActivity".
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private AppGlobals session;
    private UserInfo user;

    private ProgressDialog progressDialog;

    private WebView webView;

    /**
     * Starts true, and once initialize or onPageFinished flips it to false nothing sets it back,
     * so the flag check forces the login page at most once.
     */
    private boolean isLoginPending = true;

    /**
     * Reads the session singleton and current user before the WebView is built, because the URL
     * base, access token and caindex all come from them.
     */
    private void initialize()
    {
        session = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);


        setupWebView();
        setupNavigationBar();

        // IDs in national ID format log in through the token exchange
        String caindex = user.getCaIndex();
        // caindex must be one uppercase letter, then 1, 2 or A to D, then eight digits.
        if (caindex.matches("^[A-Z]{1}[1-2A-D]{1}[0-9]{8}$")&&caindex.length()==10)
        {
            requestTokenLogin();
        }
        else
        {
            webView.loadUrl(session.getTargetUrlBase().concat("jsp/app-etest/pub/index_login.jsp?is_app=1"));
            // The flag is still true here, so this sets it false and onPageFinished will not load
            // the login page a second time.
            isLoginPending = !isLoginPending;
        }
    }

    /**
     * Callback when the navigation bar's back button is clicked.
     *
     * @param v clicked view.
     */
    private void onNavigationBack(View v)
    {
        closeActivity();
    }

    private void setupWebView()
    {
        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Dropping the "; wv" token makes the user agent read like the plain browser's rather than
        // a WebView's.
        String ua = webView.getSettings().getUserAgentString().replace("; wv", "");
        webView.getSettings().setUserAgentString(ua);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Switch to the login page once after the first page has loaded
                if (isLoginPending)
                {
                    webView.loadUrl(session.getTargetUrlBase().concat("jsp/app-etest/pub/index_login.jsp?is_app=1"));
                    isLoginPending = !isLoginPending;
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true cancels the WebView load after the URL is handed to an
                // ACTION_VIEW intent; false lets the WebView load every other URL itself.
                boolean res = false;

                // Media playback pages are opened outside the WebView
                if (url.contains("Page/StreamPlayer/MediaPlay.aspx?"))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    view.getContext().startActivity(browserIntent);
                    res = true;
                }
                return res;
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult)
            {
                // Returning true tells the WebView the alert is handled here; the dialog is
                // skipped while the activity is finishing, so none is shown on a closing activity.
                if (!EtestActivity.this.isFinishing())
                {
                    new AlertDialog.Builder(EtestActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setOnCancelListener(dialog -> jsResult.cancel())
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    jsResult.confirm();
                                }
                            })
                            .show();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult)
            {

                // Each way out resolves the JsResult: the confirm button makes the page's
                // confirm() return true, while the neutral button and cancelling with back make it
                // return false.
                new AlertDialog.Builder(EtestActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setOnCancelListener(dialog -> jsResult.cancel())
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                jsResult.confirm();
                            }
                        })
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                jsResult.cancel();
                            }
                        })
                        .show();

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                // Prompts are cancelled without any UI, so prompt() in the page gets null.
                result.cancel();
                return true;
            }
        });
    }


    private void setupNavigationBar()
    {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1,
                v -> onNavigationBack(v)));
        navigationBar.setTitle("會考e點靈");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar on first creation and replaces any existing fragment otherwise, so the
        // container holds a single bar.
        if (fm.findFragmentById(R.id.modeltopLayout)==null)
        {
            ft.add(R.id.modeltopLayout, navigationBar);
        }
        else
        {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        // commitAllowingStateLoss does not throw when the activity state has already been saved.
        ft.commitAllowingStateLoss();
    }

    private void requestTokenLogin()
    {
        // The activity is passed as the listener, so the exchange reply comes back through
        // onResultArray under the name "getTokenExchange".
        AccessTokenApi amsApi1 = new AccessTokenApi(this);
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("access_token", session.getAccessToken());
        amsApi1.getTokenExchange(AppGlobals.getInstance().getTargetUrlBase(), extraMap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_etest);
        AppGlobals.getInstance().pushActivity(this);
        // setContentView comes first because initialize looks up the WebView and the navigation
        // bar container in this layout.
        initialize();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Passing true also deletes cached files on disk, so pages are fetched again when the
        // activity returns.
        webView.clearCache(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the cache cleared in onPause, this refetches the current page each time the
        // user comes back.
        webView.reload();
    }

    public void closeActivity()
    {
        finish();
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra)
    {
        AppLog.debug(simpleName, "ApiName = "+apiName+" extra = "+extra);
        // Only the token exchange reply is handled; other API names are just logged.
        switch (apiName)
        {
            case "getTokenExchange":
                if (para.length()>0)
                {
                    // The secret from the first element becomes the uuid. With URL base B, the
                    // page loaded is B + "Login.do?method=app&uuid=" + secret + "&caindex=" +
                    // caindex.
                    String secret      = para.optJSONObject(0).optString("secret");
                    String urlBase     = session.getTargetUrlBase();
                    String caindex     = user.getCaIndex();
                    String httpurl = String.format("%sLogin.do?method=app&uuid=%s&caindex=%s", urlBase, secret, caindex);
                    webView.loadUrl(httpurl);
                }
                else
                {
                    // An empty reply carries no secret, so no login URL is built and only a toast
                    // is shown.
                    Toast.makeText(this, "代登入失敗", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    @Override
    public void onResult(JSONObject para, String apiName)
    {
        try
        {
            // Every reply here is treated as an error: any progress dialog is closed and the
            // message is shown in an alert.
            progressDialog.dismiss();
            String msg = para.has("message")?para.getString("message"):getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Token expired" shows "Token expired".
            // With no colon, indexOf gives -1 and the whole message stays.
            msg = msg.substring(msg.indexOf(":")+1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();
        }
        catch (Exception r)
        {
            // JSON or dialog failures are only printed, so the user sees nothing.
            r.printStackTrace();
        }
    }
}
