/*
 * Runs the login screen, which offers OIDC and Google sign-in plus a hidden panel for switching
 * between two server address sets. onCreate sets the layout and then calls initComponents, which
 * writes default addresses and the device id into the AppGlobals singleton before it finds, styles
 * and wires the views. Google sign-in results come back through the GoogleSignInHelper callbacks,
 * and a successful one opens a LoginDialog. Every LoginDialog reports back through onLoginResult.
 * On success that result goes to ChatMessageHandler, whose callback saves the login info, updates
 * AccountManager and closes the screen. A long press on the logo asks AgencyHelper whether the
 * device qualifies before the address panel is shown.
 */
package tw.com.gartavan.app.scss12.schapp.eii_platform.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.core2.AccountManager;

import api.client.ApiRequest;

import auth.AgencyHelper;
import auth.ChatMessageHandler;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;

import app.googlesignin.GoogleSignInHelper;

import logindialog.LoginDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.account.AccountPolicyActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

public class EiiLoginActivity extends BaseActivity implements GoogleSignInHelper.Callback, LoginDialog.LoginCallback {
    /**
     * Request code used to start the privacy-policy screen; onActivityResult treats any result
     * carrying it as agreement, while Google results are matched against 200.
     */
    private final Integer googleRequestCode = 103;
    /**
     * Login panel and domain panel: one is visible at a time, switched by the logo long press and
     * onBackClick.
     */
    private ConstraintLayout constraintLogin;
    private ConstraintLayout constraintDomain;
    private LinearLayout linearOidc;
    private LinearLayout linearGoogle;
    private CheckBox privacyCheckBox;
    private ImageView logoImage;
    private ImageView closeImage;
    private AlleTextView domainText, formalText, testText;
    private ImageView backImage;
    /**
     * Shared AppGlobals instance; the address bases written here are what domainText shows and
     * what the reset-password browser intent opens.
     */
    private AppGlobals config;
    private LoadingDialog progressHelper;
    private GoogleSignInHelper googleSignIn;
    /**
     * A new dialog replaces this field on each OIDC click or Google success, and onLoginResult
     * dismisses whichever dialog was created last.
     */
    private LoginDialog loginDialog;

    //初始化元件
    private void initViews() {
        // Must run after setContentView, or findViewById finds nothing and the later style and
        // listener calls fail on null fields.
        constraintLogin = findViewById(R.id.constraint_login);
        constraintDomain = findViewById(R.id.constraint_domain);
        linearOidc = findViewById(R.id.linear_oidc);
        linearGoogle = findViewById(R.id.linear_google);
        domainText = findViewById(R.id.tv_domain);
        formalText = findViewById(R.id.tv_change_formal);
        testText = findViewById(R.id.tv_change_test);
        logoImage = findViewById(R.id.img_logo);
        backImage = findViewById(R.id.img_back);
        closeImage = findViewById(R.id.img_close);
        privacyCheckBox = findViewById(R.id.checkbox_privacy_policy);
    }

    //初始化物件實例
    private void initComponents() {
        config = AppGlobals.getInstance();
        progressHelper = new LoadingDialog(this, 300);
        googleSignIn = new GoogleSignInHelper(this);
        // Starts on the same addresses that onFormalClick restores, so the domain panel opens on
        // the formal setting.
        config.setTargetUrlBase("https://portal.example/");
        config.setAllUrlBase("https://portal.example/");
        config.setFixedUrlBase("https://api.example/");
        config.setClientId("");
        config.setClientSecret("");
        // The agency check and the login page send the device's id, which this launcher sets as MainActivity does.
        config.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Order matters: applyButtonStyle and bindListeners both use the view fields that
        // initViews fills.
        initViews();
        applyButtonStyle();
        bindListeners();
    }

    //關閉鍵事件
    private void onCloseClick(View view) {
        finish();
    }

    //返回鍵事件
    private void onBackClick(View view) {
        // Only swaps the panels, so an address chosen on the domain panel stays in effect after
        // going back.
        constraintLogin.setVisibility(View.VISIBLE);
        constraintDomain.setVisibility(View.GONE);
    }

    //OIDC登入鍵事件
    private void onOidcClick(View view) {
        // OIDC opens the dialog with an empty JSON object, whereas the Google path passes the
        // signed-in user's data.
        loginDialog = new LoginDialog(this, "OIDC", new JSONObject(), this);
        loginDialog.show();
    }

    //google登入事件
    private void onGoogleClick(View view) {
        AppLog.info(tag, "使用 Google 登入");
        // The outcome arrives later through onSuccess, onError, onCancelled or
        // onGoogleSignInIncomplete, after onActivityResult forwards request code 200 to the
        // helper.
        googleSignIn.signIn(this);
    }

    //切換正式網址
    private void onFormalClick(View view) {
        AppLog.info(tag, "切換至正式網址登入教育實習平台");
        // Target and "all" bases are always changed together, and the label is refreshed from the
        // stored value.
        config.setTargetUrlBase("https://portal.example/");
        config.setAllUrlBase("https://portal.example/");
        domainText.setText(config.getTargetUrlBase());
    }

    //切換測試網址
    private void onTestClick(View view) {
        AppLog.info(tag, "切換至測試網址登入教育實習平台");
        config.setTargetUrlBase("https://staging.portal.example/");
        config.setAllUrlBase("https://staging.portal.example/");
        domainText.setText(config.getTargetUrlBase());
    }

    //設定按鈕樣式
    private void applyButtonStyle() {
        // Gives both sign-in buttons the same white background with rounded corners.
        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(25.0F)
                .applyTo(new View[]{linearOidc, linearGoogle});
    }

    //綁定按鈕事件
    private void bindListeners() {
        closeImage.setOnClickListener(view -> onCloseClick(view));
        backImage.setOnClickListener(view -> onBackClick(view));
        // The privacy checkbox opens the policy; its result comes back under googleRequestCode.
        privacyCheckBox.setOnClickListener(view -> startActivityForResult(new Intent(this, AccountPolicyActivity.class), googleRequestCode));
        logoImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Hidden path: the domain panel appears only when the agency check's extra object
                // has is_alle set; an error is just logged.
                AgencyHelper helper = new AgencyHelper(EiiLoginActivity.this);
                helper.checkAgencyDevice(new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray para, JSONObject extra) {
                        AppLog.info(tag, String.format("%s: extra = %s, results = %s", "agency_device", extra, para));
                        // optBoolean yields false when the key is absent, so a reply without the
                        // flag keeps the panel hidden.
                        if (extra.optBoolean("is_alle")) {
                            domainText.setText(config.getTargetUrlBase());
                            constraintLogin.setVisibility(View.GONE);
                            constraintDomain.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        AppLog.info(tag, String.format("%s: result = %s", "agency_device", msg));
                    }
                });
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        linearOidc.setOnClickListener(view -> onOidcClick(view));
        linearGoogle.setOnClickListener(view -> onGoogleClick(view));
        formalText.setOnClickListener(view -> onFormalClick(view));
        testText.setOnClickListener(view -> onTestClick(view));
    }

    //Dialog返回事件
    @Override
    public void onLoginResult(LoginDialog.LoginResult type, JSONArray para, String extra) {
        switch (type) {
            case SUCCESS:
                // Closes the dialog first; the isFinishing check keeps the handler from starting
                // on a screen that is already closing.
                loginDialog.dismiss();
                // 解析 JSON
                if (!isFinishing()) {
                    ChatMessageHandler _chatMessage = new ChatMessageHandler(this);
                    _chatMessage.handle(para, false, "0", new ChatMessageHandler.Callback() {
                        @Override
                        public void onSuccess(JSONObject para) {
                            try {
                                // Saves the login info, updates the account, closes the handler
                                // and then finishes. If any step throws, the error is logged and
                                // the screen stays open.
                                new AgencyHelper(EiiLoginActivity.this).saveLoginInfo(para);
                                AccountManager.getInstance().updateUserInfo(para);
                                _chatMessage.close();
                                finish();
                            } catch (Exception e) {
                                AppLog.error(tag, e.toString());
                            }
                        }
                    });
                }
                break;
            case FAIL:
                // A failure shows the dialog's extra text as the message, with a single confirm
                // button.
                new AlertDialog.Builder(EiiLoginActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(extra)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                break;
            case RESET_PASSWORD:
                // On confirm, opens a browser at the current target base, which is the test
                // address if the user switched to it.
                new AlertDialog.Builder(EiiLoginActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.login_go_to_login)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent it = new Intent(Intent.ACTION_VIEW);
                                it.setData(Uri.parse(config.getTargetUrlBase()));
                                startActivity(it);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
        }
    }


    @Override
    public void onCancelled() {
        // A cancelled sign-in is only logged and leaves the screen unchanged.
        AppLog.info(tag, "使用者取消登入");
    }

    @Override
    public void onSuccess(JSONObject data) {
        AppLog.info(tag, "Google 登入成功 userData=" + data.toString());
        // The Google user data seeds a LoginDialog labelled "Google"; its outcome returns through
        // onLoginResult.
        loginDialog = new LoginDialog(this, "Google", data, this);
        loginDialog.show();
    }

    @Override
    public void onError(String message, int code) {
        AppLog.info(tag, "Google 登入失敗: " + message + " code=" + code);
        StyledDialogBuilder.with(this)
                .setTitle("錯誤")
                .setMessageText(message)
                .show();
    }

    @Override
    public void onGoogleSignInIncomplete() {
        AppLog.info(tag, "未正常登入，登出google");
        // A sign-in that did not finish normally ends the Google session.
        googleSignIn.signOut();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google 登入結果
        if (requestCode == 200) {
            googleSignIn.onActivityResult(requestCode, resultCode, data);
        }
        // resultCode is not checked, so returning from the policy screen in any way ticks the box
        // and saves the agreement.
        if (requestCode == googleRequestCode) {
            privacyCheckBox.setChecked(true);
            config.savePrivacyAgreement();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before initComponents looks up views.
        setContentView(R.layout.activity_eii_login);
        initComponents();
    }
}
