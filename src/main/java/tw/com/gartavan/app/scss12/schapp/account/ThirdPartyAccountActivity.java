/*
 * Shows whether the user's server account has Google and Facebook identities linked, and lets the
 * user link or unlink each one. On start the page hides both status rows and asks the server for
 * the linked list. applyAccountList then rebuilds the six state fields from the reply and redraws
 * both buttons. To link, the user confirms a dialog, the TabManager signs out and back in with the
 * provider and reports the chosen identity through onAccountSelected, and bindAccount sends it to
 * the server. A successful update or delete triggers a fresh query, so the screen is redrawn from
 * the server's list rather than patched locally.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.TabManager;
import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 第三方平台綁定設置頁
 * <p>
 * 功能說明：
 * <ul>
 * <li>顯示Google和Facebook登入選項</li>
 * <li>支援綁定/解除綁定功能</li>
 * <li>顯示當前綁定狀態</li>
 * <li>自動查詢並顯示已綁定的帳戶</li>
 * </ul>
 *
 * <p>
 * 使用說明：
 * <ul>
 * <li>點擊按鈕進行綁定或解除綁定</li>
 * <li>已綁定的帳戶會顯示打勾圖示</li>
 * <li>按鈕樣式會根據綁定狀態動態調整</li>
 * </ul>
 *
 * <p>
 * 代碼功能：
 * <ul>
 * <li>使用 TabManager 管理第三方登入</li>
 * <li>支援 Google</li>
 * <li>支援 Facebook</li>
 * <li>自動同步綁定狀態</li>
 * </ul>
 */
public class ThirdPartyAccountActivity extends BaseActivity implements ApiCallback, TabManager.TabListener {
    /**
     * Keeps only the simple class name for log lines: for "a.b.ThirdPartyAccountActivity" it takes
     * the text after the last dot. With no dot, lastIndexOf gives -1, so the +1 yields 0 and the
     * whole name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // UI 元件
    private AlleTextView googleLoginButton;
    private AlleTextView googleEmailText;
    private ImageView googleCorrectIcon;
    private AlleTextView facebookLoginButton;
    private AlleTextView facebookEmailText;
    private ImageView facebookCorrectIcon;

    // 管理器
    private TabManager loginManager;
    private AppGlobals session;
    private ProgressDialog progressDialog;
    private ViewStyler shapeHelper;

    // 尺寸
    private float marginHalfPx, marginPx, marginDoublePx;

    // Google 帳戶狀態
    private boolean googleBound = false;
    /**
     * The open ids, not the emails, are what updateGoogleButton and updateFacebookButton write
     * into the email text views.
     */
    private String googleOpenId = "";
    private String googleEmail = "";

    // Facebook 帳戶狀態
    private boolean facebookBound = false;
    private String facebookOpenId = "";
    private String facebookEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_account);
        // All setup runs after setContentView, because bindViews looks views up in this layout.
        initializeApp();
    }

    /**
     * 初始化應用程式
     */
    private void initializeApp() {
        // 初始化管理器
        session = AppGlobals.getInstance();
        // One ViewStyler is reused for every button; styleButton calls reset() on it before each
        // use, so no settings carry over from the previous button.
        shapeHelper = ViewStyler.with(this);

        // 初始化進度對話框
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so it stays up until a success or failure callback
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("資料處理中...");

        // 初始化尺寸
        marginHalfPx = shapeHelper.getDimen(R.dimen.margin_half);
        // These sizes must be read before styleButton runs, because it pads buttons with marginPx
        // and marginDoublePx.
        marginPx = shapeHelper.getDimen(R.dimen.margin);
        marginDoublePx = shapeHelper.getDimen(R.dimen.margin_double);

        // 初始化登入管理器
        loginManager = TabManager.create(this);

        // 初始化UI
        bindViews();
        // Listeners are attached only after bindViews has filled the button fields; in the other
        // order they would be null here.
        setClickListeners();
        setupNavigationBar();

        // 設置按鈕樣式和初始狀態
        styleButton(googleLoginButton, false);
        // Both buttons start in the unbound style, and lines below hide the icons and email rows
        // until the first query reply sets the real state.
        styleButton(facebookLoginButton, false);
        facebookCorrectIcon.setVisibility(View.GONE);
        facebookEmailText.setVisibility(View.GONE);
        googleCorrectIcon.setVisibility(View.GONE);
        googleEmailText.setVisibility(View.GONE);

        // 查詢已綁定的帳戶
        fetchAccounts();
    }

    /**
     * 設置點擊事件監聽器
     */
    private void setClickListeners() {
        // Each handler receives the clicked View, which it ignores; the button it acts on is fixed
        // by which handler it is.
        googleLoginButton.setOnClickListener(this::onGoogleButtonClick);
        facebookLoginButton.setOnClickListener(this::onFacebookButtonClick);
    }

    /**
     * 處理Google按鈕點擊事件
     */
    private void onGoogleButtonClick(View view) {
        // The click is dropped early when the session reports a rapid tap, so no second dialog
        // opens.
        if (session.isRapidTap()) return;

        // The googleBound flag set by the last account query decides whether this click offers to
        // unlink or to link.
        if (googleBound) {
            // 已綁定，顯示解除綁定確認對話框
            StyledDialogBuilder.with(this)
                    .setCancelable(false)
                    .setTitle("解除Google帳戶綁定")
                    .setMessageText("請問確定要解除Google帳戶綁定嗎？")
                    .setMessageGravity(Gravity.CENTER)
                    .setCancelButton("取消", null)
                    .setConfirmButton("確定", this::onUnbindGoogleClick)
                    .show();
        } else {
            // 未綁定，顯示綁定確認對話框
            StyledDialogBuilder.with(this)
                    .setCancelable(false)
                    .setTitle("Google帳戶綁定")
                    .setMessageText("請問確定要與Google帳戶綁定嗎？")
                    .setMessageGravity(Gravity.CENTER)
                    .setCancelButton("取消", null)
                    .setConfirmButton("確定", this::signOutGoogle)
                    .show();
        }
    }

    /**
     * 執行Google解除綁定
     */
    private void onUnbindGoogleClick(View view) {
        // The provider tag passed here must match the "tag" values that applyAccountList looks
        // for.
        unbindAccount("google");
    }

    /**
     * 執行Google帳戶登出和綁定
     */
    private void signOutGoogle(View view) {
        // 先清除舊的會話
        loginManager.signOutGoogle();
        // 執行新的登入
        loginManager.signInGoogle();
    }

    /**
     * 處理Facebook按鈕點擊事件
     */
    private void onFacebookButtonClick(View view) {
        // The click is dropped early when the session reports a rapid tap, so no second dialog
        // opens.
        if (session.isRapidTap()) return;

        // The facebookBound flag set by the last account query decides whether this click offers
        // to unlink or to link.
        if (facebookBound) {
            // 已綁定，顯示解除綁定確認對話框
            StyledDialogBuilder.with(this)
                    .setCancelable(false)
                    .setTitle("解除Facebook帳戶綁定")
                    .setMessageText("請問確定要解除Facebook帳戶綁定嗎？")
                    .setMessageGravity(Gravity.CENTER)
                    .setCancelButton("取消", null)
                    .setConfirmButton("確定", this::onUnbindFacebookClick)
                    .show();
        } else {
            // 未綁定，顯示綁定確認對話框
            StyledDialogBuilder.with(this)
                    .setCancelable(false)
                    .setTitle("Facebook帳戶綁定")
                    .setMessageText("請問確定要與Facebook帳戶綁定嗎？")
                    .setMessageGravity(Gravity.CENTER)
                    .setCancelButton("取消", null)
                    .setConfirmButton("確定", this::signOutFacebook)
                    .show();
        }
    }

    /**
     * 執行Facebook解除綁定
     */
    private void onUnbindFacebookClick(View view) {
        // The request sends only the provider tag, with no open id.
        unbindAccount("facebook");
    }

    /**
     * 執行Facebook帳戶登出和綁定
     */
    private void signOutFacebook(View view) {
        // 先清除舊的會話
        loginManager.signOutFacebook();
        // 執行新的登入
        loginManager.signInFacebook();
    }

    /**
     * 設置按鈕樣式
     *
     * @param button           按鈕
     * @param isBindingAccount 是否為綁定帳戶狀態
     */
    private void styleButton(View button, boolean isBindingAccount) {
        // Picks four colours from the bound flag and hands them to the shared ViewStyler, which
        // builds a pill shape with a 999f corner radius.
        String strokeColor, bgColor, rippleColor, textColor;

        // In the bound case the stroke and pressed stroke share grey #9da1a8. In the unbound case
        // they use the two greens #12A155 and #23C377.
        if (isBindingAccount) {
            // 綁定帳戶狀態 - 灰色樣式
            strokeColor = "#9da1a8";
            bgColor = "#dddddd";
            textColor = "#ffffff";
            rippleColor = "#9da1a8";
        } else {
            // 未綁定狀態 - 綠色樣式
            bgColor = "#23C377";
            strokeColor = "#12A155";
            rippleColor = "#23C377";
            textColor = "#12A155";
        }

        // The colours are stored in textColor and bgColor but are applied here through
        // backgroundColors, which receives both values.
        shapeHelper.reset()
                .backgroundColors(textColor, bgColor)
                .cornerRadius(999f)
                .stroke(1f, strokeColor)
                .pressedStroke(1f, rippleColor)
                .padding(marginPx, marginPx, marginDoublePx, marginDoublePx)
                .applyTo(button);
    }

    /**
     * 設置導航欄
     */
    private void setupNavigationBar() {
        // The back icon's listener calls onBackClick, which finishes the activity.
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener backToMainFragment = this::onBackClick;

        ImageView backIcon = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, backToMainFragment);
        navigationBar.setTitle("綁定第三方登入");
        navigationBar.setBarColor("#12A155");
        navigationBar.setLeftView(backIcon);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // When a navigation bar fragment already sits in the container, it is replaced rather than
        // stacked under a second one.
        if (fragmentManager.findFragmentById(R.id.navigationBarLayout) == null) {
            fragmentTransaction.add(R.id.navigationBarLayout, navigationBar);
        } else {
            fragmentTransaction.replace(R.id.navigationBarLayout, navigationBar);
        }
        // commitAllowingStateLoss does not throw when the activity state has already been saved,
        // unlike commit.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 處理返回按鈕點擊事件
     */
    private void onBackClick(View view) {
        // closePage only calls finish(), so no result is returned to the caller.
        closePage();
    }

    /**
     * 綁定帳戶
     */
    public void bindAccount(String optype, String opid) {
        try {
            // The check lets bind, unbind and fetch share one dialog without showing it twice
            // while a refetch follows an update.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            JSONObject params = new JSONObject();
            params.put("optype", optype);
            params.put("opid", opid);
            // The tag "bindThirdPartyAccount" comes back as apiName in onSuccess2 or onFailure,
            // which is how the reply is matched to this request.
            new ApiRequest3(this).request("bindThirdPartyAccount", AppGlobals.getInstance().getTargetUrlBase(), "web-app_program/service/oauth_data/third_party_account/update", params, AppGlobals.getInstance().getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查詢已綁定的帳戶
     */
    public void fetchAccounts() {
        // When this runs as a refetch after a successful update, the dialog is already showing and
        // stays up.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        JSONObject params = new JSONObject();
        // The query sends an empty parameter object; the access token passed alongside it
        // identifies the user.
        new ApiRequest3(this).request("getThirdPartyAccount", AppGlobals.getInstance().getTargetUrlBase(), "web-app_program/service/oauth_data/third_party_account/select", params, AppGlobals.getInstance().getAccessToken(), 1);
    }

    /**
     * 解除帳戶綁定
     */
    public void unbindAccount(String optype) {
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            JSONObject params = new JSONObject();
            params.put("optype", optype);
            // The tag "unbindThirdPartyAccount" is handled together with the bind tag in
            // onSuccess2.
            new ApiRequest3(this).request("unbindThirdPartyAccount", AppGlobals.getInstance().getTargetUrlBase(), "web-app_program/service/oauth_data/third_party_account/delete", params, AppGlobals.getInstance().getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        switch (apiName) {
            case "bindThirdPartyAccount":
            case "unbindThirdPartyAccount":
                // value stays 0 when para is empty, which is treated as a failed update and only
                // dismisses the dialog.
                int value = 0;
                if (para.length() > 0) {
                    value = para.optJSONObject(0).optInt("value");
                }
                // On success, for example para = [{"value":1}], the list is refetched and the
                // dialog stays up until that reply arrives. Any other value, such as 0, leaves the
                // buttons unchanged.
                if (value == 1) {
                    fetchAccounts();
                } else if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            // This reply ends the request chain, so the dialog is closed here before the UI is
            // redrawn.
            case "getThirdPartyAccount":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                applyAccountList(para);
                break;
        }
    }

    /**
     * Rebuilds the Google and Facebook state from the server list, then redraws both buttons.
     */
    private void applyAccountList(JSONArray accounts) {
        // 清空狀態
        googleBound = false;
        // All fields are cleared first, so a provider missing from the reply shows as unbound.
        googleOpenId = "";
        googleEmail = "";
        facebookBound = false;
        facebookOpenId = "";
        facebookEmail = "";

        // An empty array skips the loop and leaves both providers unbound.
        if (accounts.length() > 0) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (account == null) continue;

                String openid = account.optString("openid");
                String email = account.optString("email");
                String tag = account.optString("tag");

                // Only the tags "google" and "facebook" are used, and any other tag is ignored. If
                // a tag appears twice, the later entry's openid and email win.
                switch (tag) {
                    case "google":
                        googleBound = true;
                        googleOpenId = openid;
                        googleEmail = email;
                        break;
                    case "facebook":
                        facebookBound = true;
                        facebookOpenId = openid;
                        facebookEmail = email;
                        break;
                }
            }
        }

        // 更新UI
        updateGoogleButton();
        updateFacebookButton();
    }

    private void bindViews() {
        // Google
        googleLoginButton = findViewById(R.id.googleLoginBtn);
        googleEmailText = findViewById(R.id.tv_googleUserEmail);
        googleCorrectIcon = findViewById(R.id.img_google_correct);

        // FB
        facebookLoginButton = findViewById(R.id.facebookLoginBtn);
        facebookEmailText = findViewById(R.id.tv_facebookUserEmail);
        facebookCorrectIcon = findViewById(R.id.img_fb_correct);

    }

    /**
     * The text colour set here is followed by styleButton, which restyles the same button.
     */
    private void updateGoogleButton() {
        if (googleBound) {
            googleLoginButton.setText("取消綁定");
            googleLoginButton.setTextColor(Color.parseColor("#9da1a8"));
            googleEmailText.setVisibility(View.VISIBLE);
            googleCorrectIcon.setVisibility(View.VISIBLE);
            styleButton(googleLoginButton, true);
        } else {
            googleLoginButton.setText("    綁定    ");
            googleLoginButton.setTextColor(Color.WHITE);
            googleEmailText.setVisibility(View.GONE);
            googleCorrectIcon.setVisibility(View.GONE);
            styleButton(googleLoginButton, false);
        }
        // The open id is written even when unbound, which then clears the hidden row to "".
        googleEmailText.setText(googleOpenId);
    }

    private void updateFacebookButton() {
        if (facebookBound) {
            facebookLoginButton.setText("取消綁定");
            facebookLoginButton.setTextColor(Color.parseColor("#9da1a8"));
            facebookEmailText.setVisibility(View.VISIBLE);
            facebookCorrectIcon.setVisibility(View.VISIBLE);
            styleButton(facebookLoginButton, true);
        } else {
            facebookLoginButton.setText("    綁定    ");
            facebookLoginButton.setTextColor(Color.WHITE);
            facebookEmailText.setVisibility(View.GONE);
            facebookCorrectIcon.setVisibility(View.GONE);
            styleButton(facebookLoginButton, false);
        }
        // As with Google, the open id rather than the email fills the text view, whether the row
        // is visible or not.
        facebookEmailText.setText(facebookOpenId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(logTag, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        // Every activity result is forwarded to the login manager unchanged, after the superclass
        // has seen it.
        loginManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any request failure closes the shared dialog, so a failed refetch does not leave the page
     * blocked.
     */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Falls back to the app's unknown-error string when the reply has no "message" key.
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);

            // Drops everything up to the first colon: "E01:Token expired" becomes "Token expired".
            // With no colon, indexOf gives -1, so the +1 makes it 0 and the whole text is kept.
            message = message.substring(message.indexOf(":") + 1);
            AppLog.debug(logTag, "錯誤：" + message);
            StyledDialogBuilder.with(this)
                    .setTitle("錯誤")
                    .setMessageText(message)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The TabManager calls this after a provider sign-in; only the social id is sent on, and the
     * email is used only in the log line.
     */
    @Override
    public void onAccountSelected(String tabType, String SocialId, String SocialEmail) {
        AppLog.debug(logTag, "type = " + tabType + " userId = " + SocialId + " userEmail = " + SocialEmail);
        // Tags other than "google" and "facebook" do not start a bind request.
        switch (tabType) {
            case "google":
            case "facebook":
                bindAccount(tabType, SocialId);
                break;
        }
    }

    /**
     * Provider sign-in errors are shown as they are, and the state fields and buttons are left as
     * they were.
     */
    @Override
    public void onError(String tabType, String errorMessage) {
        AppLog.debug(logTag, "type = " + tabType + " message = " + errorMessage);
        StyledDialogBuilder.with(this)
                .setTitle("錯誤")
                .setMessageText(errorMessage)
                .show();
    }

    private void closePage() {
        finish();
    }
}
