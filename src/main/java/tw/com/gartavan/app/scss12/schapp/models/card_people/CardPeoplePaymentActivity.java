/*
 * Shows the fee, apply date and card image for a card reissue request, and lets the user pay by
 * convenience-store code image or by one of two online methods. On creation, setupPage builds the
 * views and sends getPayment. Server replies come back through onResultArray, which routes them by
 * API name to handlers that dismiss the shared progress dialog. An online payment posts
 * insertOnlinePay, opens the returned pay_url outside the app and sets payRedirectPending.
 * onResume, or the WebView reaching the pay_confirm page, then calls confirmPayment, which posts
 * updatePayConfirm.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import api.ApiService;

import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.download.FileUtil;

import app.date.DateTools;

import app.listener.UploadResultListener;

import base.BaseActivity;

import headshot.PermissionChecker;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class CardPeoplePaymentActivity extends BaseActivity implements UploadResultListener, AbsentRefreshListener {
    /**
     * Simple class name for log lines: everything after the last dot, so
     * "a.b.CardPeoplePaymentActivity" becomes "CardPeoplePaymentActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo userProfile;
    private FileUtil payApi;
    private PermissionChecker cardApi;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    /**
     * True only between opening the external payment page and the next confirmPayment, so onResume
     * sends one confirmation per redirect instead of one on every resume.
     */
    private boolean payRedirectPending = false;
    /**
     * UK locale groups thousands with commas and uses a dot for decimals; with at most three
     * fraction digits, 1234.5 formats as "1,234.5".
     */
    private final NumberFormat decimalFormat = NumberFormat.getNumberInstance(Locale.UK);

    /**
     * Must run before requestCardInfo, because the getPayment body and both payment requests send
     * this id.
     */
    private void readCardEntityId() {
        cardEntityId = getIntent().getStringExtra("cardentityid");
    }

    /**
     * Order matters: views must be bound before listeners and visibility are set, and the id must
     * be read before the request. The dialog shown here stays up until handlePaymentInfo or
     * onResult dismisses it.
     */
    private void setupPage() {
        payApi = new FileUtil(this);
        cardApi = new PermissionChecker(this);
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        decimalFormat.setMaximumFractionDigits(3);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        bindViews();
        readCardEntityId();
        setupNavigationBar();
        bindClickListeners();
        requestCardInfo();
        setupWebView();
        // Online payment options are only offered for codes starting with "05" or "20"
        if (userProfile.getSchoolNo().startsWith("05")||userProfile.getSchoolNo().startsWith("20")) {
            creditButton.setVisibility(View.VISIBLE);
            lineButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the buttons' space in the layout.
            creditButton.setVisibility(View.INVISIBLE);
            lineButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the code image screen for store payment; no extras are passed with the intent.
     */
    private void openCardCodeImage(View view) {
        startActivity(new Intent(this, CardPeopleCodeImageActivity.class));
    }

    private void onBackClick(View view) {
        closePage();
    }

    private LinearLayout payLayout;
    private CardView convenienceButton;
    private CardView creditButton;
    private CardView lineButton;

    private void bindViews() {
        payLayout = (LinearLayout) findViewById(R.id.cardPayLayout);
        payDateText = (AlleTextView) findViewById(R.id.cardPayDateText);
        payFeeText = (AlleTextView) findViewById(R.id.cardPayFeeText);
        convenienceButton = (CardView) findViewById(R.id.cardPayConvenienceBtn);
        creditButton = (CardView) findViewById(R.id.cardPayCreditBtn);
        lineButton = (CardView) findViewById(R.id.cardPayLineBtn);
        cardImage = (ImageView) findViewById(R.id.cardImage);
        webView = (WebView) findViewById(R.id.loginView);
    }

    /**
     * Each online button stores its method in payMethod before submitting, because submitOnlinePay
     * and the later confirmPayment both send that field.
     */
    private void bindClickListeners() {
        convenienceButton.setOnClickListener(this::openCardCodeImage);
        creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payMethod = "tspg";
                submitOnlinePay();
            }
        });
        lineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payMethod = "line_pay";
                submitOnlinePay();
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.newInstance();
        View.OnClickListener backHandler = this::onBackClick;
        nav.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                backHandler));
        nav.setTitle("線上補發卡");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so running setup
        // again does not stack bars; commitAllowingStateLoss avoids the exception a normal commit
        // throws after state is saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nav);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, nav);
            ft.commitAllowingStateLoss();
        }
    }

    private AlleTextView payDateText;

    /**
     * Reads only the first element of the getPayment reply. An empty array shows an error whose
     * confirm button closes the page. "money" must hold a numeric string for parseDouble.
     */
    private void handlePaymentInfo(JSONArray paramArray) throws JSONException {
        progressDialog.dismiss();
        if (paramArray.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("找不到卡片資訊").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                    closePage();
                }
            }).show();
            return;
        }
        JSONObject cardInfoObj = paramArray.getJSONObject(0);
        Double cardFee = Double.parseDouble(cardInfoObj.optString("money"));
        String imageResPath = cardInfoObj.optString("layoutfront");
        // Image URL is the server base, then "oauth_download/service/binary/", then the
        // layoutfront value as given.
        imageResPath = AppGlobals.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(imageResPath);
        String applyDate = DateTools.formatByStyle(cardInfoObj.optString("applydate"), false, "72");
        // The default card icon shows while Glide loads, and stays if the load fails.
        Glide.with(this).load(imageResPath).placeholder(R.drawable.icon_card_default).into(cardImage);
        // For example, a money value of "1500" is shown as "$1,500".
        payFeeText.setText("$".concat(decimalFormat.format(cardFee)));
        // Puts the whole card object into the AppGlobals singleton, replacing whatever user info
        // was stored there.
        AppGlobals.getInstance().setUserInfo(cardInfoObj);
        payDateText.setText(applyDate.concat(" 申請辦卡"));
    }

    private String cardEntityId;

    /**
     * JavaScript, database and DOM storage are enabled for the loaded pages. Both callbacks watch
     * for the pay_confirm page, hide the WebView and start confirmPayment.
     */
    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                AppLog.debug(logTag, "網頁開啟成功" + url);
                if (url.contains("web-card_fill/view/pay_confirm.html")) {
                    webView.setVisibility(View.GONE);
                    confirmPayment();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.debug(logTag, "網頁URL變更" + url);
                if (url.contains("web-card_fill/view/pay_confirm.html")) {
                    webView.setVisibility(View.GONE);
                    confirmPayment();
                }
                // Returns the default result, so the WebView still loads the URL itself after the
                // check.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Success needs a positive "value" and charge.pay_result set to true; the dialog then closes
     * the page. A false pay_result shows a failure notice. Empty input or a value of zero or less
     * shows an error. A positive value with no "charge" object only dismisses the dialog.
     */
    private void handlePayConfirmResult(JSONArray paramArray, JSONObject paramJSONObject) throws JSONException {
        progressDialog.dismiss();
        if (paramArray.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("取得繳費結果失敗").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        JSONObject resultObj = paramArray.getJSONObject(0);
        int result = resultObj.optInt("value");
        if (result > 0) {
            JSONObject chargeObj = paramJSONObject.optJSONObject("charge");
            if (chargeObj != null) {
                if (chargeObj.optBoolean("pay_result")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("繳費成功").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface param7DialogInterface, int param7Int) {
                            closePage();
                        }
                    }).show();
                    return;
                }
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("繳費失敗").setPositiveButton(R.string.confirm, null).show();
                return;
            }
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("取得繳費結果失敗").setPositiveButton(R.string.confirm, null).show();
    }

    private String payMethod;
    private ImageView cardImage;
    private AlleTextView payFeeText;
    private WebView webView;

    @Override
    public void onResult(JSONObject response, String apiInvoke) {
        try {
            progressDialog.dismiss();
            String message = response.has("message")
                    ? response.getString("message")
                    : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray paramArray, String paramString, JSONObject paramJSONObject)
            throws JSONException {
        AppLog.debug(logTag, "ApiName = " + paramString + " para = " + paramArray);
        // Names not listed are ignored, and in that case the progress dialog is not dismissed
        // here.
        switch (paramString) {
            case "insertOnlinePay":
                handleOnlinePayResult(paramArray, paramJSONObject);
                break;
            case "updatePayConfirm":
                handlePayConfirmResult(paramArray, paramJSONObject);
                break;
            case "getPayment":
                handlePaymentInfo(paramArray);
                break;
            default:
                break;
        }
    }

    /**
     * On a positive "value", continues only when charge.pay_redirect is true. Status "30" shows
     * the already-paid notice and stops. Otherwise it opens pay_url. Without a redirect nothing
     * more happens.
     */
    private void handleOnlinePayResult(JSONArray paramArray, JSONObject paramJSONObject) throws JSONException {
        progressDialog.dismiss();
        if (paramArray.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("產生繳費資料失敗").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        JSONObject resultObj = paramArray.getJSONObject(0);
        int result = resultObj.optInt("value");
        if (result > 0) {
            JSONObject chargeObj = paramJSONObject.optJSONObject("charge");
            if (chargeObj != null && chargeObj.optBoolean("pay_redirect")) {
                String status = chargeObj.optString("status");
                if (status.equals("30")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("此筆交易已付款！").setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                // Set before leaving the app so the onResume that follows the return sends the
                // confirmation.
                payRedirectPending = true;
                String payUrl = chargeObj.optString("pay_url");
                Uri url = Uri.parse(payUrl);
                // ACTION_VIEW hands pay_url to whatever app on the device handles that URI,
                // usually a browser.
                Intent rsvtListView = new Intent(Intent.ACTION_VIEW, url);
                startActivity(rsvtListView);
            }
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("產生繳費資料失敗").setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onRefresh(int index) {
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Registers this activity in the global activity list before any layout or request work.
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_card_people_payment);
        setupPage();
    }

    /**
     * Sends {"cardentityid": id} with the stored base URL and access token. The reply arrives as
     * "getPayment" in onResultArray. Build errors are only printed.
     */
    protected void requestCardInfo() {
        JSONObject reqJsonObject = new JSONObject();
        try {
            reqJsonObject.put("cardentityid", cardEntityId);
            new ApiService(this).getPayment(AppGlobals.getInstance().getTargetUrlBase(),
                    reqJsonObject, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fresh progress dialog that handleOnlinePayResult or onResult dismisses. The body
     * matches confirmPayment's field for field, and only the API called differs.
     */
    protected void submitOnlinePay() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject reqJsonObject = new JSONObject();
        try {
            reqJsonObject.put("source_schno", "DB2ADMIN");
            reqJsonObject.put("source_table", "CARD_ENTITY");
            reqJsonObject.put("source_id", cardEntityId);
            reqJsonObject.put("pay_method", payMethod);
            reqJsonObject.put("angular_module", "web-card_fill");
            new ApiService(this).insertOnlinePay(AppGlobals.getInstance().getTargetUrlBase(),
                    reqJsonObject, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void confirmPayment() {
        // Cleared first, so a later onResume does not send the confirmation again while this
        // request is in flight.
        payRedirectPending = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject reqJsonObject = new JSONObject();
        try {
            reqJsonObject.put("source_schno", "DB2ADMIN");
            reqJsonObject.put("source_table", "CARD_ENTITY");
            reqJsonObject.put("source_id", cardEntityId);
            reqJsonObject.put("pay_method", payMethod);
            reqJsonObject.put("angular_module", "web-card_fill");
            new ApiService(this).updatePayConfirm(AppGlobals.getInstance().getTargetUrlBase(),
                    reqJsonObject, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the external payment page: ask the server for the result
        if (payRedirectPending) {
            confirmPayment();
        }
    }

    /**
     * Every exit path calls this: the back button, the back key, the not-found dialog and the
     * success dialog.
     */
    public void closePage() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held key closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closePage();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
