/*
 * Main menu of the national library feature, with two entries. Scanning opens National_libActivity
 * only when the server grants permission, and records always opens National_libRecordActivity.
 * onCreate registers the activity with AppGlobals, sets the layout and calls initData, which binds
 * the views, wires the clicks and then sends the lauth_check permission request behind a progress
 * dialog. The reply sets validFlag, and the scan click reads it on every tap, so the permission
 * takes effect as soon as the reply is handled.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest2;
import app.core.AppLog;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.UploadResultListener;
import app.ui.MessageDialog;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class National_libMainActivity extends BaseActivity implements UploadResultListener {

    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo userInfo;

    private LinearLayout scanLayout;
    private LinearLayout recordLayout;

    private ProgressDialog progressDialog; // progress dialog
    /**
     * Starts as "0", so scanning is refused until a lauth_check reply sets another value; any
     * value other than "0" allows it.
     */
    private String validFlag = "0"; // 0 or 1, 是否有清點國圖書權限

    private void setupClickListeners() {
        this.scanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read at tap time, not when the listener is attached, so a tap before
                // the reply shows the no-permission message.
                if (National_libMainActivity.this.validFlag.equals("0")) {
                    new MessageDialog(National_libMainActivity.this).withMessage("",
                            "您沒有清點權限").show();
                } else {
                    startActivity(new Intent(National_libMainActivity.this, National_libActivity.class));
                }
            }
        });

        this.recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(National_libMainActivity.this, National_libRecordActivity.class));
            }
        });
    }

    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, this::onBackClick));

        navigationBar.setTitle(getString(R.string.national_lib_title_main));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the top slot is empty and otherwise replaces the existing one, so
        // recreating the screen leaves a single bar.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void initData() {
        this.session = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        setupToolbar();
        bindViews();
        // Listeners are attached before the permission request is sent, so both buttons respond at
        // once; scanning stays blocked by the default flag until the reply.
        setupClickListeners();

        // 請求國圖清單權限
        checkAuthorization();
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void bindViews() {
        this.scanLayout = findViewById(R.id.scan);
        this.recordLayout = findViewById(R.id.record);
    }

    /**
     * Shows a loading dialog, then posts the lauth_check query with the user's id number, role,
     * school, school year and semester. The dialog is kept in a field so that either result
     * callback can dismiss it. A JSON error while filling the parameters is only printed, and the
     * request still goes out with the fields added so far.
     */
    protected void checkAuthorization() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();

        JSONObject jParam = new JSONObject();

        try {
            jParam.put("path", "oauth_data/service/web-library/lauth_check/select");
            jParam.put("idno", this.userInfo.getIdno());
            jParam.put("role_type", this.userInfo.getRole());
            jParam.put("schno", this.userInfo.getSchoolNo());
            jParam.put("seyear", this.userInfo.getSchoolYear());
            jParam.put("sesem", this.userInfo.getSemester());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest2 api = new ApiRequest2(this);
        api.request("lauth_check", this.userInfo.getAccountId(), jParam, session.getAccessToken());
    }

    /**
     * Any object reply closes the loading dialog, whatever its API name.
     */
    @Override
    public void onResult(JSONObject response, String ApiName) {
        this.progressDialog.dismiss();
    }

    /**
     * A lauth_check reply closes the dialog and takes valid from extraData, falling back to "0"
     * when the key is missing, which keeps scanning blocked.
     */
    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject extraData) throws JSONException {
        AppLog.debug(className, "ApiName = " + ApiName + " para = " + para);
        switch (ApiName) {
            case "lauth_check":
                this.progressDialog.dismiss();
                this.validFlag = extraData.has("valid") ? extraData.getString("valid") : "0";
                break;
            default:
                break;
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_national_lib_main);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press closes the screen; repeats from a held key go to the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
