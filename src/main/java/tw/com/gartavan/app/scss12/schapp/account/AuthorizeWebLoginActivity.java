/*
 * Shows a web login request to the signed-in user and sends back their approval or rejection. The
 * request's uuid and auth type, plus optional title, device, location and time text, arrive as
 * intent extras. onCreate finishes any earlier live instance, blocks the back button, then binds,
 * fills, styles and wires the views in that order. Either button posts one request to the QR-code
 * SSO update endpoint. The reply or error is shown in a non-cancelable dialog whose only button
 * finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import api.client.ApiRequest;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class AuthorizeWebLoginActivity extends BaseActivity {

    /**
     * Keeps the text after the last dot of the class name, so a name ending in
     * ".AuthorizeWebLoginActivity" gives "AuthorizeWebLoginActivity". With no dot, lastIndexOf
     * returns -1, the start becomes 0, and the whole name is kept.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Static so a new instance can find and finish an older one; weak so this reference does not
     * keep a finished screen in memory.
     */
    private static WeakReference<AuthorizeWebLoginActivity> activityRef;

    private LinearLayout deviceLayout;
    private LinearLayout locationLayout;
    private LinearLayout timeLayout;

    /**
     * uuid, identityCode and authType come straight from the intent and may be null.
     */
    private String uuid;
    private String identityCode;
    private String authType;
    private AppGlobals globals;
    private AlleTextView tv_title;
    private AlleTextView tv_device;
    private AlleTextView tv_location;
    private AlleTextView tv_time;
    private UserInfo currentUser;
    private Button btn_confirm;
    private Button btn_reject;

    private void onApproveClick(View view) { submitAuthorization(true); }

    private void onRejectClick(View view) { submitAuthorization(false); }

    private void styleButtons() {
        // Both buttons get a transparent fill and an 8-unit rounded outline, and differ only in
        // stroke colour.
        ViewStyler.with(this).backgroundColor("#00000000").cornerRadius(8f).stroke(1f, "#D20E0E").applyTo(btn_reject);
        ViewStyler.with(this).backgroundColor("#00000000").cornerRadius(8f).stroke(1f, "#007BA1").applyTo(btn_confirm);
    }

    /**
     * Must run before readIntentExtras and bindClickListeners, which use these fields and would
     * hit nulls otherwise.
     */
    private void bindViews() {
        tv_title = (AlleTextView) findViewById(R.id.tv_title);
        tv_device = (AlleTextView) findViewById(R.id.tv_device);
        tv_location = (AlleTextView) findViewById(R.id.tv_location);
        tv_time = (AlleTextView) findViewById(R.id.tv_time);
        deviceLayout = (LinearLayout) findViewById(R.id.layout_device);
        locationLayout = (LinearLayout) findViewById(R.id.layout_location);
        timeLayout = (LinearLayout) findViewById(R.id.layout_time);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_reject = (Button) findViewById(R.id.btn_reject);
    }

    private void bindClickListeners() {
        btn_confirm.setOnClickListener(this::onApproveClick);
        btn_reject.setOnClickListener(this::onRejectClick);
    }

    /**
     * Builds the request body and posts it. A null uuid or authType is sent as an empty string,
     * and the decision is sent as the string "true" or "false". A JSONException here is only
     * logged, so no dialog appears and the screen stays open.
     */
    private void submitAuthorization(boolean actionApprove) {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "app_authorize_weblogin");
            param.put("uuid", uuid != null ? uuid : "");
            param.put("accept_login", String.valueOf(actionApprove));
            param.put("auth_type", authType != null ? authType : "");
            param.put("device_id", globals.getDeviceId());
            new ApiRequest(globals.getTargetUrlBase(), "web-app_program/service/oauth_data/qrcode_sso/update")
                    .setAccessToken(globals.getAccessToken())
                    .setParams(param)
                    .executeAll("POST", new ApiRequest.ResultCallback() {
                        @Override public void onSuccess(JSONArray result, JSONObject rawResult) {
                            // Counts as success only when approving and the first result object
                            // has a "value" above zero. For example, approve with [{"value":1}] is
                            // a success, while approve with [] is a failure. A rejection always
                            // yields false, so showResultDialog shows the rejected title.
                            boolean success = actionApprove
                                    && result.length() > 0
                                    && result.optJSONObject(0) != null
                                    && result.optJSONObject(0).optInt("value") > 0;
                            showResultDialog(success, actionApprove);
                        }
                        // A failed call shows the server's error text, and the dialog's button
                        // closes the screen, as on success.
                        @Override public void onError(String errorMessage) {
                            AppLog.error(logTag, "webapi_postAuthorize fail: " + errorMessage);
                            StyledDialogBuilder.with(AuthorizeWebLoginActivity.this)
                                    .setCancelable(false)
                                    .setTitle("授權失敗")
                                    .setMessageText(errorMessage)
                                    .setConfirmButton("確定", v -> finish())
                                    .show();
                        }
                    });
        } catch (JSONException e) {
            AppLog.error(logTag, "webapi_postAuthorize error", e);
        }
    }

    /** 顯示授權結果對話框 */
    private void showResultDialog(boolean success, boolean approve) {
        String title;
        String message;
        // A failed approval and a deliberate rejection get different titles, and neither has a
        // message body.
        if (success) {
            title = "授權成功";
            message = "請回網頁查看，謝謝。";
        } else {
            title = approve ? "授權失敗" : "已拒絕授權";
            message = "";
        }
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle(title)
                .setMessageText(message)
                .setConfirmButton("確定", v -> finish())
                .show();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        uuid = intent.getStringExtra("uuid");
        identityCode = intent.getStringExtra("identity_code");
        authType = intent.getStringExtra("auth_type");
        String title = intent.getStringExtra("title");
        String device = intent.getStringExtra("device");
        String location = intent.getStringExtra("location");
        String time = intent.getStringExtra("time");
        currentUser = AccountManager.getInstance(this).getCurrentUser();

        // Falls back to a default heading when the title extra is missing or empty.
        tv_title.setText((title == null || title.isEmpty()) ? "授權登入" : title);

        // Every row is made visible first, so only the checks below decide which rows are hidden.
        deviceLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.VISIBLE);
        timeLayout.setVisibility(View.VISIBLE);

        // Each detail row is shown only when its extra is non-empty; otherwise the whole row is
        // hidden rather than left blank.
        if (device != null && !device.isEmpty()) {
            tv_device.setText(device);
        } else {
            deviceLayout.setVisibility(View.GONE);
        }
        if (location != null && !location.isEmpty()) {
            tv_location.setText(location);
        } else {
            locationLayout.setVisibility(View.GONE);
        }
        if (time != null && !time.isEmpty()) {
            tv_time.setText(time);
        } else {
            timeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: views must be bound before the extras fill them and before the listeners
     * are attached.
     */
    private void setupViews() {
        bindViews();
        readIntentExtras();
        styleButtons();
        bindClickListeners();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // single instance
        AuthorizeWebLoginActivity previous = activityRef != null ? activityRef.get() : null;
        // Keeps a single authorization screen by closing a previous one that is not already
        // finishing.
        if (previous != null && !previous.isFinishing()) previous.finish();
        activityRef = new WeakReference<>(this);

        globals = AppGlobals.getInstance();
        globals.pushActivity(this);
        setContentView(R.layout.activity_authorize_web_login);
        // The enabled, empty callback swallows back presses, so only a result dialog's button can
        // close this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { /* disable back */ }
        });
        setupViews();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so destroying an older instance does
        // not erase the newer instance's reference.
        if (activityRef != null && activityRef.get() == this) activityRef = null;
    }
}
