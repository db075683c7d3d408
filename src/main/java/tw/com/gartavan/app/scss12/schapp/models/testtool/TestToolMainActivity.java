/*
 * Runs an aptitude-test screen: it asks the server for a single sign-on link for a chosen test
 * type and opens the returned address in an embedded WebView. setup loads the shared globals and
 * the current user, shows a loading dialog, then initViews goes one of two ways. For the "par"
 * role it hides the tab bar and requests the old-version test directly. Otherwise it builds two
 * tabs, where tab 0 requests "old_ver" and any other tab requests "new_ver". submitTestType posts
 * to the SSO insert endpoint: on success it dismisses the dialog and loads extra.url; on failure
 * it dismisses the dialog, reverts the tab and shows the server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.testtool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.ui.StyledDialogBuilder;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

//--------------------------------------------------------------------------------------------------------
public class TestToolMainActivity extends BaseActivity {

    private WebView webView;
    /**
     * Index of the tab last recorded as selected; onTabSelected reads it as the tab to return to
     * if the request for the new tab fails.
     */
    private int currentTab = 0;
    /**
     * True only while the error callback reselects the previous tab, so the listener call it
     * causes records the position without sending another request.
     */
    private boolean tabSwitching = false;
    private SchTabLayout tabLayout;
    private ProgressDialog progressDialog;
    private AppGlobals session;
    private UserInfo user;


    //--------------------------------------------------------------------------------------------------------
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_tool_main);
        // 初始化

        setup();
    }

    //--------------------------------------------------------------------------------------------------------
    private void initViews() {
        webView = findViewById(R.id.webView);
        tabLayout = findViewById(R.id.layout_tab);

        // Requires setup to have filled user first. Users with role "par" get no choice of test,
        // so the tab bar is hidden and the old-version test is requested at once, with no tab to
        // revert.
        if (user.getRole().equals("par")) {
            // 隱藏 Tab
            tabLayout.setVisibility(View.GONE);

            // 直接提交舊版本測驗
            submitDefaultTestType("old_ver");
        } else {
            tabLayout.setVisibility(View.VISIBLE);

            // 設定 Tab 點擊事件
            setupTabs();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    private void setup() {
        // session and user must be set before initViews, because initViews reads the user's role
        // and may send a request that needs the target URL and the access token.
        session = AppGlobals.getInstance();
        AccountManager accountManager = AccountManager.getInstance(this);
        user = accountManager.getCurrentUser();

        // The dialog is created and shown before any request starts, because both request
        // callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // 初始化
        initViews();

        // 導航欄
        setupNavigationBar();
    }

    /**
     * Matches the click-listener signature needed for the left chevron button and simply finishes
     * the activity.
     */
    private void onBackClicked(View v) {
        closeActivity();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClicked
        ));

        navigationBar.setTitle("適性職探GO");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the bar when the frame is empty and replaces it otherwise, so setting it up again
        // never stacks two bars. commitAllowingStateLoss lets the transaction go through after
        // state has been saved instead of throwing.
        if (fm.findFragmentById(R.id.frame_navigation_bar) == null) {
            ft.add(R.id.frame_navigation_bar, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.frame_navigation_bar, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    private void loadWebPage(String url) {

        AppLog.debug(tag, "loadUrl = " + url);

        // Settings are applied before loadUrl, so the first request already runs with JavaScript
        // on and with the altered user agent.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String ua = webView.getSettings().getUserAgentString();
        // An Android WebView user agent carries the "; wv" token; removing it makes requests
        // identify as the regular mobile browser rather than an embedded view.
        ua = ua.replace("; wv", "");
        webView.getSettings().setUserAgentString(ua);
        // 載入網頁
        webView.loadUrl(url);
        // 設定 WebViewClient 與 WebChromeClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link navigation inside this WebView instead of
                // handing it to another app.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // 避免 finish 後報錯
                if (!isFinishing()) {
                    // Returning true below means the app owns the dialog, so the page's alert call
                    // waits until result is confirmed or cancelled. Back-cancel and the OK button
                    // each resolve it. While the activity is finishing, no dialog is shown.
                    new AlertDialog.Builder(TestToolMainActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setOnCancelListener(dialog -> result.cancel())
                        .setPositiveButton(R.string.confirm, new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }
                        ).show();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Confirm answers true to the page, and both the neutral Cancel button and
                // dismissing the dialog answer false. Every way out of the dialog therefore
                // resolves the page's confirm call.
                new AlertDialog.Builder(TestToolMainActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setOnCancelListener(dialog -> result.cancel())
                        .setPositiveButton(R.string.confirm, new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }
                        ).setNeutralButton(R.string.cancel, new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }
                        ).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Prompts are refused at once, so a page's prompt call returns null without
                // showing any dialog.
                result.cancel();
                return true;
            }
        });
    }


    //--------------------------------------------------------------------------------------------------------
    private void closeActivity() {
       finish();
    }


    //--------------------------------------------------------------------------------------------------------
    private void onTabSelected(int position) {
        // A change made by the error callback's revert only updates currentTab; no request is sent
        // for it.
        if (tabSwitching) {
            currentTab = position;
            return;
        }
        // Example: moving from tab 0 to tab 1 stores previousTab 0, sets currentTab to 1 and
        // submits "new_ver" with 0 as the tab to restore on failure.
        int previousTab = currentTab;
        currentTab = position;

        String testType = (position == 0) ? "old_ver" : "new_ver";

        submitTestType(testType, previousTab);
    }

    //--------------------------------------------------------------------------------------------------------
    public void setupTabs() {
        // Tab order matters: onTabSelected maps index 0 to "old_ver" and index 1 to "new_ver".
        tabLayout.setTabs(new String[]{"職業興趣量表", "自我概念量表"});

        tabLayout.setSelectedTextColor(Color.parseColor("#888888"));
        tabLayout.setSelectedBgColor(Color.parseColor("#F6F8F9"));
        tabLayout.setUnselectedTextColor(Color.parseColor("#888888"));
        tabLayout.setUnselectedBgColor(Color.parseColor("#E8EAEB"));
        tabLayout.setIndicatorColor(Color.parseColor("#6C71A6"));

        tabLayout.setIndicatorHeight(4);
        tabLayout.setTextSize(16.0F);
        tabLayout.setBoldSelected(false);
        tabLayout.setBadgeTextSize(11.0F);
        // The listener is attached before the selectTab(0) call below, so that selection can reach
        // onTabSelected.
        tabLayout.setOnTabSelectedListener(this::onTabSelected);

        // 結束自動選 Tab 0，並觸發載入網頁
        tabLayout.selectTab(0);
    }

    //--------------------------------------------------------------------------------------------------------
    public void submitDefaultTestType(String testType) {
        // A tab index of -1 marks a request with no tab behind it, so onError skips the tab
        // revert.
        submitTestType(testType, -1);
    }

    public void submitTestType(String testType, int tabIndex) {
        JSONObject params = new JSONObject();
        // Both puts use non-null string values; the catch is there only because JSONObject.put
        // declares JSONException.
        try {
            params.put("method", "testtool");
            params.put("test_type", testType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts the method and test type to the SSO insert endpoint on the session's base URL,
        // with the session access token. The outcome arrives in exactly one of the two callbacks
        // below.
        new ApiRequest(
                session.getTargetUrlBase(),
                "web-app_program/service/oauth_data/qrcode_sso/insert"
        )
                .setParams(params)
                .setAccessToken(session.getAccessToken())
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        // 成功後顯示 html 並載入網頁
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "testtool", extra, results));

                        progressDialog.dismiss();

                        // optString avoids a JSONException when extra has no "url" key; the value
                        // is passed to loadWebPage unchanged.
                        String url = extra.optString("url");
                        loadWebPage(url);
                    }

                    @Override
                    public void onError(String result) {
                        AppLog.debug(tag, String.format("%s: result = %s", "testtool", result));

                        progressDialog.dismiss();

                        // Only tab-driven requests, with index 0 or higher, revert the tab. The
                        // flag wraps the selectTab call so the listener call made during it
                        // records the position without sending a new request.
                        if (tabIndex >= 0) {
                            // 切回原本的 Tab，避免再次送出請求
                            tabSwitching = true;
                            tabLayout.selectTab(tabIndex);
                            tabSwitching = false;
                        }

                        // The server's error text becomes the dialog body, shown after the tab is
                        // back on its previous selection.
                        StyledDialogBuilder.with(TestToolMainActivity.this)
                                .setTitle(getString(R.string.notice))
                                .setMessageText(result)
                                .setConfirmButton(getString(R.string.confirm), null).show();
                    }
                });
    }

    //--------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------------
