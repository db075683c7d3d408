/*
 * Shows the milk card redemption help page in a WebView loaded from a fixed portal URL. The
 * navigation bar's back button closes the page and its help button opens the same module chooser
 * used by the card detail page. The page's cache is cleared on each pause and the page is reloaded
 * on each resume. JavaScript alert and confirm calls are shown as native dialogs that report the
 * user's choice back to the page, while prompt calls are answered at once.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;
import app.core.AppLog;
import dialog.ModuleChooserDialog;
import base.BaseActivity;
import user.UserInfo;
import app.core2.AccountManager;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LovemealMilkCardQuestionActivity extends BaseActivity {

    private final String tag = "LovemealMilkCardQuestionActivity";

    private AppGlobals session;
    private UserInfo userInfo;
    /**
     * Assigned in loadWebPage during onCreate; onPause and onResume both call it, so it must be
     * set before them.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_milk_card_question);
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing true also deletes the disk cache files, so the reload on the next resume fetches
        // the page again.
        webView.clearCache(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the page loaded at creation is reloaded once
        // straight away.
        webView.reload();
    }

    /**
     * Builds the same back and help bar as the card detail page, with its own title. It adds the
     * bar to an empty frame and replaces any fragment already there, so only one bar sits in the
     * frame.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener onBackClickListener = view -> onBackClick(view);
        View.OnClickListener onHelpClickListener = view -> onHelpClick(view);

        float width = getResources().getDimension(R.dimen.pic_size);
        float fontSize = getResources().getDimension(R.dimen.text_size_title);
        float leftMargin = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView backImageView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClickListener);
        LinearLayout helpImageView = NavigationBar.createIconTextButton(this, R.drawable.icon_question_yellow, width, width, Color.WHITE, "兌換說明", fontSize, Color.WHITE, onHelpClickListener);

        navigationBar.setLeftView(backImageView);
        navigationBar.setRightView(helpImageView, leftMargin);
        navigationBar.setTitle("兌換說明-牛奶券");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.frame_navigation_bar);

        if (fragment == null) {
            fragmentTransaction.add(R.id.frame_navigation_bar, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.frame_navigation_bar, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Turns on JavaScript, changes the user agent, starts loading the URL, and installs the
     * clients that keep navigation in place and turn page dialogs into native ones.
     */
    private void loadWebPage(String itemUrl) {
        String loadUrl = itemUrl;

        AppLog.debug(tag, "loadUrl = " + loadUrl);

        webView = (WebView) findViewById(R.id.webView);
        /* [start] 允許 WebView 執行 JavaScript */
        webView.getSettings().setJavaScriptEnabled(true);
        /* [end] 允許 WebView 執行 JavaScript */

        /* 移除 User-Agent 中的 WebView 標記 */
        WebSettings webSettings = webView.getSettings();
        String ua = webSettings.getUserAgentString();
        // Only the "; wv" token is removed from the user agent; the rest of the string is kept as
        // the WebView reported it.
        webSettings.setUserAgentString(ua.replace("; wv", ""));

        webView.loadUrl(loadUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Returning false lets this WebView load every link itself, so navigation stays
                // inside the page instead of going to another app.
                return false;
            }
        });

        /* [start] H5 Alert, Confirm 以原生對話框顯示 */
        webView.setWebChromeClient(new WebChromeClient() {

            // 覆寫 alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Tapping confirm or backing out of the dialog answers the JsResult, which lets
                // the page's alert() call return.
                if (!isFinishing()) {
                    new AlertDialog.Builder(LovemealMilkCardQuestionActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick( DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setOnCancelListener(dialog -> result.cancel())
                            .show();
                }
                // Returning true tells the WebView that this code handles the alert, so it shows
                // no dialog of its own.
                return true;
            }

            // 覆寫 confirm
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The confirm button makes the page's confirm() return true; the cancel button or
                // backing out makes it return false.
                new AlertDialog.Builder(LovemealMilkCardQuestionActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNeutralButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            // 覆寫 prompt
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Returning true claims the prompt, so the WebView shows no default prompt dialog;
                // cancel() answers it, so the page's prompt() returns null instead of blocking.
                result.cancel();
                return true;
            }
        });
        /* [end] H5 Alert, Confirm 以原生對話框顯示 */
    }

    /**
     * A chooser code of "loveMeal" starts the video tutorial; "milkCard" starts this same activity
     * class again on top of the current one.
     */
    private void showHelpDialog() {
        ModuleChooserDialog dialog = new ModuleChooserDialog(this, new ModuleChooserDialog.OnSelectListener() {
            @Override
            public void onSelected(String moduleCode) {
                Intent intent = new Intent();

                switch (moduleCode) {
                    case "loveMeal":
                        intent.setClass(LovemealMilkCardQuestionActivity.this, LovemealVideoTutorial.class);
                        break;
                    case "milkCard":
                        intent.setClass(LovemealMilkCardQuestionActivity.this, LovemealMilkCardQuestionActivity.class);
                        break;
                }

                startActivity(intent);
            }
        });
        dialog.show();
    }

    private void finishPage() {
        finish();
    }

    /**
     * The page starts loading before the navigation bar is attached; the session and current user
     * are fetched first.
     */
    private void initData() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        loadWebPage("https://portal.example/module/ticket-welcome/module/ticket-welcome");
        setupNavigationBar();
    }

    private void onBackClick(View view) {
        finishPage();
    }

    private void onHelpClick(View view) {
        showHelpDialog();
    }
}
