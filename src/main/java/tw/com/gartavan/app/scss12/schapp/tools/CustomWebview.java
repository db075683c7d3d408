/*
 * Shows a web page in a full-height, non-draggable bottom sheet set up by chained setters. The
 * setters must be called before the view is created, because onCreateView and setupWebView read
 * the settings there. The load carries an optional bearer header. With clearCache set, cache, web
 * storage and cookies are wiped, and the cookies saved under cookieKey are restored origin by
 * origin before loading. Each finished page saves its origin's cookies back under cookieKey.
 * Closing by button, by cancel or at a URL containing redirectKeyword reports an empty JSONObject
 * to resultCallback. Popups, JavaScript dialogs and file choosers are handled in the sheet.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.ViewStyler;
import app.ui.DensityUtil;

import app.core.AppLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class CustomWebview extends BottomSheetDialogFragment {
    /**
     * Assigned only in getInstance. A reused fragment therefore keeps every setting from an
     * earlier use until a setter changes it.
     */
    public static CustomWebview instance;
    private String url = "";
    /**
     * Navigating to any URL that contains this text closes the sheet; a blank value turns the
     * check off.
     */
    private String redirectKeyword = "";
    /**
     * Defaults to the empty string, not null, so title wins over titleSpan unless setTitle2(null)
     * is called.
     */
    private String title = "";
    /**
     * Colour string applied to the title bar background in onCreateView.
     */
    private String backgroundColor = "#FCE4EC";
    private String titleTextColor = "";
    private String closeIconColor = "";
    private SpannableString titleSpan;
    /**
     * When true, WebView data and all cookies are cleared and saved cookies restored before
     * loading. It is read only in setupWebView.
     */
    private boolean clearCache = false;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * Pending upload callback from the page. The handlers below answer it with URIs or null and
     * then clear it, since WebView waits for a value.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Nothing in the class assigns it, so the WebView uses a software layer.
     */
    private boolean useHardwareLayer = false;
    /**
     * Names the SharedPreferences entry that holds saved cookies as a JSON object from origin to
     * cookie string. A blank value turns saving and restoring off.
     */
    private String cookieKey = "";
    /**
     * Sent as a bearer Authorization header on the first load when not blank.
     */
    private String authToken = "";


    private RelativeLayout titleLayout;
    private AlleTextView titleText;
    private ImageView closeButton;
    private WebView contentWebView;
    /**
     * Called with an empty JSONObject when the sheet closes; null means no one is told.
     */
    private ResultCallback resultCallback = null;

    public CustomWebview setClearCache(boolean clearCache) {
        this.clearCache = clearCache;
        return this;
    }


    public CustomWebview setCloseIconColor(String closeIconColor) {
        this.closeIconColor = closeIconColor;
        return this;
    }

    public CustomWebview setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    public CustomWebview setTitleTextColor(String titleTextColor) {
        this.titleTextColor = titleTextColor;
        return this;
    }

    public CustomWebview setTitleSpan(SpannableString titleSpan) {
        this.titleSpan = titleSpan;
        return this;
    }

    public CustomWebview setTitle2(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up after super.onStart, which has shown the dialog that holds this Material sheet
        // container.
        FrameLayout findViewById = (FrameLayout) requireDialog().findViewById(R.id.design_bottom_sheet);

        // The sheet container takes the full parent height.
        findViewById.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        BottomSheetBehavior from = BottomSheetBehavior.from(findViewById);
        // A 3000 px peek plus the expanded state opens the sheet fully. Turning dragging off stops
        // a swipe from collapsing or closing it.
        from.setPeekHeight(3000);
        from.setState(BottomSheetBehavior.STATE_EXPANDED);
        from.setDraggable(false);

        from.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) { }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) { }
        });
    }


    public CustomWebview setRedirectKeyword(String redirectKeyword) {
        this.redirectKeyword = redirectKeyword;
        return this;
    }

    public CustomWebview setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public CustomWebview setUrl(String url) {
        this.url = url;
        return this;
    }

    public CustomWebview setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }

    public CustomWebview setCookieKey(String cookieKey) {
        this.cookieKey = cookieKey;
        return this;
    }

    /**
     * Receives the result when the sheet closes. Every caller in this class passes an empty
     * JSONObject.
     */
    public interface ResultCallback {
        void onResult(JSONObject result) throws JSONException;
    }

    @Override
    public void dismiss() {

        // The callback runs first; a JSONException from it is logged and the sheet still closes.
        try {
            if (resultCallback != null) {
                resultCallback.onResult(new JSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DensityUtil.hideKeyboard(getContext(), getView());

        super.dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {

        // Routes cancellation through dismiss, so the result callback and keyboard handling run on
        // cancel as well.
        dismiss();

        // Runs after dismiss(), so the callback has already fired by the time DialogFragment's
        // cancel handling runs.
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設置 Bottom Sheet 樣式
        setStyle(0, R.style.BottomSheetDialogBg);

        // The Activity Result API needs registration here, before the fragment starts;
        // onShowFileChooser uses this launcher later.
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onFileChooserResult(result);
                }
        );


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 設置 Bottom Sheet 的 UI
        View view = inflater.inflate(R.layout.dialog_survey_sheet, container, false);

        // 初始化視圖
        bindViews(view);

        // 設置關閉按鈕點擊事件
        setupCloseListener();

        // 設置 WebView
        setupWebView();

        // title is checked only for null, so an empty title still replaces titleSpan. The span is
        // shown only when title is null and the span is not empty.
        if(title != null) {
            titleText.setText(title);
        } else {
            if(titleSpan != null && titleSpan.length() > 0) {
                titleText.setText(titleSpan);
            }
        }

        // Rounds only the top two corners, by 15 each, to match the sheet's top edge.
        ViewStyler.with(getContext()).backgroundColor(backgroundColor)
                .cornerRadii(15, 15, 0, 0)
                .applyTo(titleLayout);

        // Color.parseColor throws IllegalArgumentException on a string it does not recognise, so
        // the colour setters need values such as #RRGGBB or a colour name.
        if(!StringUtil.isBlank(titleTextColor)) {
            titleText.setTextColor(Color.parseColor(titleTextColor));
        }


        if(!StringUtil.isBlank(closeIconColor)) {
            closeButton.setColorFilter(Color.parseColor(closeIconColor));
        }


        return view;
    }

    /**
     * The casts rely on the layout's view types; titleText must be an AlleTextView in
     * dialog_survey_sheet.
     */
    private void bindViews(View view) {
        titleLayout = (RelativeLayout) view.findViewById(R.id.titleLayout);
        titleText = (AlleTextView) view.findViewById(R.id.titleText);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        contentWebView = (WebView) view.findViewById(R.id.webView);
    }

    private void setupCloseListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Sets up the WebView, installs both clients, then starts the load. Every setting it reads
     * must already be set.
     */
    private void setupWebView() {
        // 基本設定 - 保持支援彈跳視窗的核心設定
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
        // Cached responses are used whenever present, even stale ones, and the network only on a
        // cache miss. clearCache is how fresh content is forced.
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Lets pages open new windows, which sends them to onCreateWindow below.
        contentWebView.getSettings().setSupportMultipleWindows(true);// 需要支援新視窗開啟
        contentWebView.setLayerType((useHardwareLayer ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE), null);
        contentWebView.getSettings().setUseWideViewPort(true);
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        contentWebView.getSettings().setSupportZoom(true);
        contentWebView.getSettings().setBuiltInZoomControls(true);
        contentWebView.getSettings().setDisplayZoomControls(false);
        contentWebView.getSettings().setAllowFileAccess(true);
        contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Client 設定
        contentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Cookies are saved only when a cookieKey is set.
                if(!StringUtil.isBlank(cookieKey)) {
                    try {
                        // 從當前網頁 URL 解析出網域
                        URL currentUrl = new URL(url);
                        String protocol = currentUrl.getProtocol();
                        String host = currentUrl.getHost();
                        int port = currentUrl.getPort();

                        // 建立網域 URL（包含 port 如果有的話）
                        String domainUrl;
                        if (port == -1) {
                            domainUrl = String.format("%s://%s", protocol, host);
                        } else {
                            domainUrl = String.format("%s://%s:%d", protocol, host, port);
                        }

                        // getCookie returns all of the origin's cookies as one string of
                        // name=value pairs joined by semicolons, or null when there are none.
                        String cookies = CookieManager.getInstance().getCookie(domainUrl);
                        if (cookies != null) {
                            AppLog.debug("CustomWebview", "抓取 cookie: " + domainUrl + " = " + cookies);

                            // The stored JSON maps origin to cookie string. This origin's entry is
                            // replaced and the others are kept, so cookies from several origins
                            // build up under one key.
                            SharedPreferences prefs = view.getContext().getSharedPreferences("webview_cookies", Context.MODE_PRIVATE);
                            String jsonStr = prefs.getString(cookieKey, "{}");
                            AppLog.debug("CustomWebview", "抓取 jsonStr: " + jsonStr);
                            JSONObject json = new JSONObject(jsonStr);
                            json.put(domainUrl, cookies);  // 使用動態網域作為 key
                            prefs.edit().putString(cookieKey, json.toString()).apply();
                        }
                    } catch (MalformedURLException e) {
                        // A page URL that java.net.URL cannot parse is skipped without saving.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The default result is returned in every case, so the WebView still loads the
                // target URL even while the sheet is closing.
                String target = request.getUrl().toString();
                AppLog.debug("CustomWebview", "shouldOverrideUrlLoading:" + target);
                // 檢查 URL 是否包含我們要偵測的關鍵字
                if(!StringUtil.isBlank(redirectKeyword)
                        && target.contains(redirectKeyword)) {
                    // Same steps as dismiss(), in the order hide keyboard, close, callback.
                    // Calling super.dismiss directly keeps the override from firing the callback a
                    // second time.
                    DensityUtil.hideKeyboard(getContext(), getView());
                    CustomWebview.super.dismiss();
                    try {
                        if (resultCallback != null) {
                            resultCallback.onResult(new JSONObject());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 讓 WebView 繼續正常載入網頁
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        // 支援彈跳視窗的 WebChromeClient
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // 建立處理彈跳視窗的 WebView
                AppLog.debug("CustomWebview", "onCreateWindow:");
                // This WebView is never added to a layout; it only receives the popup's first
                // navigation.
                WebView newWebView = new WebView(view.getContext());

                // 設定新 WebView 在當前 WebView 中開啟
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // Handing the new view to the transport and sending the message completes the
                // window creation that WebView asked for.
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // 設置新 WebView 的 client
                newWebView.setWebViewClient(new WebViewClient() {
                    // The popup's first navigation is sent to the main view and cancelled here, so
                    // popups open in place.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            WebResourceRequest request) {
                        // 直接讓原始 WebView 載入新網址
                        contentWebView.loadUrl(request.getUrl().toString());
                        return true;
                    }
                });

                return true;
            }

            //處理 JavaScript 的警告對話框
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AppLog.debug("CustomWebview", "onJsAlert:");
                // Returning true takes over the alert. The page stays blocked until result is
                // confirmed or cancelled, so both the button and cancelling the dialog resolve it.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setOnCancelListener(dialog -> result.cancel())
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .show();
                return true;
            }

            //處理 JavaScript 的確認對話框
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                AppLog.debug("CustomWebview", "onJsConfirm:");
                // JavaScript confirm() returns true for the confirm button, and false for the
                // neutral cancel button or when the dialog is cancelled.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.notice)
                        .setMessage(message)
                        .setOnCancelListener(dialog -> result.cancel())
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

            //處理檔案選擇
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                AppLog.debug("CustomWebview", "onShowFileChooser:");

                // Only one request can be pending. An older one is answered with null so its page
                // is not left waiting.
                if (CustomWebview.this.filePathCallback != null) {
                    CustomWebview.this.filePathCallback.onReceiveValue(null);
                }
                CustomWebview.this.filePathCallback = filePathCallback;
                // The intent is built from the page's accept types and options; its result arrives
                // in onFileChooserResult.
                Intent intent = fileChooserParams.createIntent();
                try {
                    fileChooserLauncher.launch(intent);
                } catch (Exception e) {
                    // With no app to handle the intent, the request is answered with null at once
                    // so the page can try again.
                    e.printStackTrace();
                    Toast.makeText(getContext(), "沒有安裝應用程序可以處理文件選擇操作。", Toast.LENGTH_SHORT).show();
                    CustomWebview.this.filePathCallback.onReceiveValue(null);
                    CustomWebview.this.filePathCallback = null;
                }
                // Returning true tells WebView that this class now owns the callback.
                return true;
            }
        });


        // The same header map is used on every load path below. loadUrl sends it only with that
        // first request, not with subresources or later navigations.
        Map<String, String> headers = new HashMap<>();
        if(!StringUtil.isBlank(authToken)) {
            headers.put("Authorization", "Bearer " + authToken);
        }
        // 載入網頁
        if(clearCache) {
            contentWebView.clearCache(true);
            WebStorage.getInstance().deleteAllData();
            CookieManager cookieManager = CookieManager.getInstance();
            // removeAllCookies is asynchronous. The restore and the load wait in its callback so
            // restored cookies are not wiped after being set.
            cookieManager.removeAllCookies(aBoolean -> {
                restoreCookies(headers, aBoolean);
            });
        } else {
            contentWebView.loadUrl(url, headers);
        }
    }

    /**
     * The removal's success flag is not used; the restore runs either way.
     */
    private void restoreCookies(Map<String, String> headers, Boolean aBoolean) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Writes the cleared cookie store to storage before restoring.
        cookieManager.flush();
        // 依序還原每個 cookie，確保順序執行
        if(!StringUtil.isBlank(cookieKey)) {

            SharedPreferences prefs = getContext().getSharedPreferences("webview_cookies", Context.MODE_PRIVATE);
            // A null default separates a missing entry from an empty object; a missing entry means
            // the page loads at once.
            String jsonStr = prefs.getString(cookieKey, null);
            AppLog.debug("CustomWebview", "取得 cookies: " + cookieKey);
            AppLog.debug("CustomWebview", "取得 cookies: " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject cookies = new JSONObject(jsonStr);

                    // Cookies, including third-party ones for this view, are accepted so the
                    // restored values apply to the page.
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setAcceptThirdPartyCookies(contentWebView, true);

                    // 將所有 cookie key 收集到 List
                    Iterator<String> keys = cookies.keys();
                    // Keys are copied to a list so restoreCookieAt can walk them by index.
                    List<String> keyList = new ArrayList<>();
                    while (keys.hasNext()) {
                        keyList.add(keys.next());
                    }

                    // 依序還原，全部完成後才執行 loadUrl
                    restoreCookieAt(cookieManager, cookies, keyList, 0, () -> {
                        // Loading happens only here, in the completion callback after the last
                        // origin's cookies are set.
                        loadPageAfterCookies(headers);
                    });

                    AppLog.debug("CustomWebview", "開始還原 cookies: " + cookieKey);
                } catch (Exception e) {
                    // JSON that cannot be parsed skips the restore but still loads the page.
                    e.printStackTrace();
                    // 解析失敗時仍然載入網頁
                    contentWebView.loadUrl(url, headers);
                }
            } else {
                contentWebView.loadUrl(url, headers);
            }
        } else{
            contentWebView.loadUrl(url, headers);
        }
    }

    /**
     * 遞迴依序還原 cookie，確保 setCookie 非同步操作全部完成後才進行下一步。
     *
     * @param cookieManager CookieManager 實例
     * @param cookies       JSONObject 包含所有 cookie
     * @param keyList       所有 cookie key 的列表
     * @param index         當前處理的 cookie 索引
     * @param onComplete    全部還原完成後的回呼
     */
    private void restoreCookieAt(CookieManager cookieManager, JSONObject cookies,
                                 List<String> keyList, int index, Runnable onComplete) {
        // The recursion ends once every origin is handled, and flush stores the restored cookies
        // before the page loads. With no keys this runs at once.
        if (index >= keyList.size()) {
            // 所有 cookie 已處理完畢，flush 資料後執行回呼
            cookieManager.flush();
            onComplete.run();
            return;
        }

        String key = keyList.get(index);
        try {
            String value = cookies.getString(key);
            // The saved value holds every pair for the origin, but setCookie takes one cookie.
            String[] pairs = value.split(";");
            // Example: "a=1; b=2; c=3" sets a=1 and b=2 directly and c=3 with a callback, whose
            // arrival moves on to the next origin.
            for (int i = 0; i < pairs.length - 1; i++) {
                cookieManager.setCookie(key, pairs[i].trim());
            }
            String setCookieString = pairs[pairs.length - 1].trim();

            // setCookie(url, cookieString, callback) 回傳 Boolean 表示是否成功設定
            cookieManager.setCookie(key, setCookieString, aBoolean -> {
                AppLog.debug("Cookie", "還原 cookie: " + key + " -> " + aBoolean);
                // 處理下一個 cookie
                restoreCookieAt(cookieManager, cookies, keyList, index + 1, onComplete);
            });
        } catch (JSONException e) {
            // A key whose value cannot be read as a string is skipped and the chain goes on, so
            // onComplete still runs.
            e.printStackTrace();
            restoreCookieAt(cookieManager, cookies, keyList, index + 1, onComplete);
        }
    }

    /**
     * 所有 cookie 還原完成後，正式載入目標網頁。
     */
    private void loadPageAfterCookies(Map<String, String> headers) {
        AppLog.debug("CustomWebview", "所有 cookie 還原完成，載入網頁");
        contentWebView.loadUrl(url, headers);
    }

    /**
     * Lazily creates one fragment shared by all callers; synchronized so two first calls at once
     * do not create two.
     */
    public static synchronized CustomWebview getInstance() {
        if (instance == null) {
            instance = new CustomWebview();
        }
        return instance;
    }

    private void onFileChooserResult(ActivityResult result) {
        // On RESULT_OK only intent.getData() is read, so the page gets a single URI, or null when
        // there is none; any other result code sends null. Both branches clear the callback so the
        // next request starts fresh.
        try {
            // 處理選擇的檔案路徑
            if (filePathCallback != null && result.getResultCode() == Activity.RESULT_OK) {
                Uri[] results = null;
                Intent intent = result.getData();
                if (intent != null && intent.getData() != null) {
                    results = new Uri[]{intent.getData()};
                }
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        } catch (ActivityNotFoundException e) {
            filePathCallback = null;
        }
    }

}
