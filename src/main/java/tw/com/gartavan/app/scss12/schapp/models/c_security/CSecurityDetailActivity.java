/*
 * Shows the details of one case in a WebView. onCreate reads the "case_no" extra, shows a loading
 * dialog and calls SelnoTorApi.submitCaseDetail for that case. The callback dismisses the dialog
 * and then either loads the "url" from the response's extra object or shows the error text in a
 * dialog. The WebView is set up only when that URL arrives, so webView stays null until then, and
 * onPause checks for that. JavaScript dialogs from the page are replaced by native dialogs whose
 * buttons settle the page's pending JsResult.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import selnotor.SelnoTorApi;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class CSecurityDetailActivity extends BaseActivity {

	/**
	 * Set from the "case_no" intent extra in onCreate before initialize runs, so both the request
	 * and the navigation title see it.
	 */
	private String caseNo = "";
	private AppGlobals session;
	private UserInfo repository;
	private ProgressDialog loadingDialog;
	private WebView webView;

	private void initialize() {

		session = AppGlobals.getInstance();
		repository = AccountManager.getInstance(this).getCurrentUser();

		// Create progress dialog
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();

		// Kickoff request
		requestSsoToken();

		setupNavigationBar();
	}

	private void onBackClicked(View view) {
		close();
	}

	/**
	 * Display top navigation
	 */
	private void setupNavigationBar() {
		NavigationBar bar = NavigationBar.newInstance();
		// The back chevron is the bar's left view, and tapping it reaches onBackClicked, which
		// finishes the activity.
		bar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));

		// The label is followed directly by the case number, e.g. caseNo "A123" gives "案件編號A123".
		bar.setTitle(String.format("案件編號%s", this.caseNo));

		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// The bar is added when the frame is empty and replaced otherwise, so a second call never
		// stacks two bars. commitAllowingStateLoss lets the commit go through even after state has
		// been saved, but the bar is then not part of the saved state.
		if (manager.findFragmentById(R.id.frame_navigation_bar) == null) {
			transaction.add(R.id.frame_navigation_bar, bar);
			transaction.commitAllowingStateLoss();
		}
		else {
			transaction.replace(R.id.frame_navigation_bar, bar);
			transaction.commitAllowingStateLoss();
		}
	}

	private void loadWebPage(String url) {
		AppLog.debug(tag, "loadUrl = " + url);

		webView = this.findViewById(R.id.webView);

		//---  Settings
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Modify User-Agent without WebView flag
		String userAgentString = webSettings.getUserAgentString();
		// Strips the "; wv" token that marks a WebView user agent, so the page receives the agent
		// string of the regular browser.
		String ua = userAgentString.replace("; wv", "");
		webSettings.setUserAgentString(ua);

		webView.loadUrl(url);

		//--- Behaviours
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps link navigation inside this WebView instead of handing it
				// to another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});

		//--- Custom Alert Diag
		WebView mainWebView = webView;
		mainWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// No dialog is built while the activity is finishing, and returning true in either
				// case keeps the WebView from showing its own alert.
				if (!CSecurityDetailActivity.this.isFinishing()) {
					new AlertDialog.Builder(CSecurityDetailActivity.this)
							.setTitle(R.string.notice)
							.setMessage(message)
							.setOnCancelListener(dialog -> result.cancel())
							.setPositiveButton(R.string.confirm,
									new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											result.confirm();
										}
									}).show();
				}
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// A finishing activity answers the confirm as cancelled at once, so window.confirm
				// returns false in the page.
				if (CSecurityDetailActivity.this.isFinishing()) {
					result.cancel();
					return true;
				}
				new AlertDialog.Builder(CSecurityDetailActivity.this)
						.setTitle(R.string.notice)
						.setMessage(message)
						.setOnCancelListener(dialog -> result.cancel())
						.setPositiveButton(R.string.confirm,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setNeutralButton(R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								}
						)
						.show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Every prompt is cancelled without showing a dialog, so window.prompt in the page
				// receives null.
				result.cancel();
				return true;
			}

		});
	}

	/**
	 * Request an SSO token for the case and open the returned url
	 */
	private void requestSsoToken() {

		SelnoTorApi.submitCaseDetail(caseNo, new ApiRequest.ResultCallback() {
			@Override
			public void onSuccess(JSONArray results, JSONObject extra) {
				AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getSSOTokenForModule", extra, results));

				// The loading dialog is dismissed on both success and error, before the outcome is
				// handled.
				getLoadingDialog().dismiss();

				// Only a non-null extra object with a "url" key leads to a page load; otherwise
				// nothing is loaded and no message is shown.
				if(extra != null && extra.has("url")) {
					String url = extra.optString("url");
					loadUrl(url);
				}
			}

			@Override
			public void onError(String result) {

				AppLog.debug(tag, String.format("%s: result = %s", "getSSOTokenForModule", result));
				getLoadingDialog().dismiss();
				// The raw error string from the callback becomes the dialog text.
				StyledDialogBuilder.with(CSecurityDetailActivity.this).setTitle(getString(R.string.error)).setMessageText(result).show();
			}
		});
	}

	private void close() {
		finish();
	}

	ProgressDialog getLoadingDialog() {
		return loadingDialog;
	}

	void loadUrl(String url) {
		loadWebPage(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csecurity_detail);

		this.caseNo = this.getIntent().getStringExtra("case_no");
		AppLog.debug(tag, "caseNo = " + caseNo);
		initialize();


	}

	@Override
	protected void onPause() {
		super.onPause();
		// The web view only exists once the token request has succeeded
		if (webView != null) {
			// Passing true clears disk files as well as the memory cache each time the activity
			// pauses.
			webView.clearCache(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
