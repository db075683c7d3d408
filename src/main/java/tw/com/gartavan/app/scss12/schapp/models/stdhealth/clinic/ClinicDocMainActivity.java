/*
 * Shows the home screen for a signed-in clinic staff member and sends them on to the scanner,
 * form-list and manage screens for one chosen clinic. On create it binds and styles the buttons,
 * installs the navigation bar, and requests the clinics linked to the account's ID number. The
 * reply arrives through the ApiCallback methods. On success the first clinic becomes the current
 * one in the shared clinic field, which each action button reads when it starts its next screen. A
 * loading dialog covers the request and is dismissed on either reply, and a failure shows the
 * server message in an error dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import app.clinic.LoveClinicHelper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.health.HealthUtil;
import app.listener.ApiCallback;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ClinicDocMainActivity extends BaseActivity implements ApiCallback {

    private AppGlobals session;
    private UserInfo account;

    private ProgressDialog loadingDialog;

    private LinearLayout mainLayout;
    private LinearLayout formScanButton;
    private LinearLayout webLoginScanButton;
    private LinearLayout formListButton;
    private LinearLayout manageButton;
    private ImageView headshotView;
    private AlleTextView docNameView;
    private AlleTextView clinicNameView;
    private AlleTextView switchButton;

    /**
     * Starts as an empty array so it is never null. It is replaced by the server array only when
     * that array has at least one entry.
     */
    private JSONArray clinicList = new JSONArray();
    /**
     * The clinic that every action button sends onward, set only in showClinicInfo. Until the list
     * loads it is an empty object, so its optString calls return defaults rather than failing.
     */
    private JSONObject clinic = new JSONObject();

    /**
     * Safe to call on both reply paths, and before any dialog was created. It does nothing unless
     * a dialog exists and is showing.
     */
    private void dismissLoading() {
        if(this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * The order matters. Session and account must be set before loadClinicList reads the token and
     * ID number, and views must be bound before a reply can write to them.
     */
    private void initData() {
        this.session = AppGlobals.getInstance();
        this.account = AccountManager.getInstance(this).getCurrentUser();

        this.bindViews();
        this.setupNavigationBar();
        this.loadClinicList();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onScanFormClick(View view) {
        // Returns without action while session.isRapidTap() is true, so a quick second tap does
        // not open the scanner twice.
        if(session.isRapidTap())
            return;

        try {
            // Only the uuid and name of the current clinic are passed, as a JSON string in the
            // portal_sight extra, together with the is_love_clinic flag.
            JSONObject simpleSight = new JSONObject();
            simpleSight.put("uuid", clinic.optString("uuid"));
            simpleSight.put("name", clinic.optString("name"));

            Intent intent = new Intent(this, QrcodeCheckActivity.class);
            intent.putExtra("is_love_clinic", true);
            intent.putExtra("portal_sight", simpleSight.toString());
            startActivity(intent);
        }
        catch (Exception e) {
            // JSONObject.put can throw JSONException; it is only logged, and the scanner is then
            // not started.
            e.printStackTrace();
        }
    }

    private void onWebLoginScanClick(View view) {
        // Simulates a tap on the form-scan button, so this button opens the same scanner through
        // the same rapid-tap check.
        formScanButton.performClick();
    }

    private void onFormListClick(View view) {
        if(session.isRapidTap())
            return;

        Intent intent = new Intent(this, ClinicDocFormListActivity.class);
        // The whole current clinic object is passed as a string, so the target screen has to parse
        // it back into JSON.
        intent.putExtra("clinic", clinic.toString());
        startActivity(intent);
    }

    private void onManageClick(View view) {
        if(session.isRapidTap())
            return;

        Intent intent = new Intent(this, ClinicDocManageActivity.class);
        intent.putExtra("clinic", clinic.toString());
        startActivity(intent);
    }

    /**
     * dialog and which are not used; the chosen item simply becomes the current clinic.
     */
    private void onClinicSelected(DialogInterface dialog, int which, JSONObject item) {
        showClinicInfo(item);
    }

    private void onSwitchClick(View view) {
        if(session.isRapidTap())
            return;

        // The entries in clinicList carry a text key added in onSuccess2. This listener is
        // attached only when the server returned two or more clinics.
        StyledDialogBuilder
                .with(this)
                .setTitle("請選擇診所")
                .setJsonTextChoices(clinicList, (dialog, which, item) ->
                        onClinicSelected(dialog, which, item))
                .showChoiceDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_doc_main);

        // Runs after setContentView because bindViews looks up its views in that layout.
        this.initData();
    }

    /**
     * 更新顯示的診所資訊
     */
    private void showClinicInfo(JSONObject item) {
        // Every later button action reads this object, so switching here changes which clinic the
        // scans, form lists and management screens use.
        clinic = item;

        // 判斷職位權限
        HealthUtil.setModeFlags(item.optString("staff_auth"));

        // Joins the account name and the position with no separator between them. When
        // staff_posname is missing it falls back to 醫師.
        docNameView.setText(String.format("%s%s", account.getName(), item.optString("staff_posname", "醫師")));
        clinicNameView.setText(item.optString("name"));
    }

    private void setupNavigationBar() {

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, null,
                -1,
                view -> onBackClick(view)
        ));
        navigationBar.setTitle(LoveClinicHelper.appName);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and otherwise replaces the fragment already
        // there. commitAllowingStateLoss avoids an exception if the activity state was already
        // saved.
        if(fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
        else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void bindViews() {
        this.mainLayout = findViewById(R.id.layout_main);
        this.formScanButton = findViewById(R.id.btn_form_sanner);
        this.webLoginScanButton = findViewById(R.id.btn_web_login_sanner);
        this.formListButton = findViewById(R.id.btn_goto_form_list);
        this.manageButton = findViewById(R.id.btn_manage);
        this.headshotView = findViewById(R.id.img_headshot);
        this.docNameView = findViewById(R.id.tv_docname);
        this.clinicNameView = findViewById(R.id.tv_clinicname);
        this.switchButton = findViewById(R.id.btn_switch);

        // Each button gets two background colours with the second a darker shade, rounded corners
        // and a shadow. The manage button's elevation is slightly higher than the others.
        ViewStyler.with(this)
                .backgroundColors("#3497D5", "#1477B5")
                .cornerRadius(8.0F)
                .elevation(10.0F)
                .applyTo(this.formScanButton);

        ViewStyler.with(this)
                .backgroundColors("#92BF3C", "#729F1C")
                .cornerRadius(8.0F)
                .elevation(10.0F)
                .applyTo(this.webLoginScanButton);

        ViewStyler.with(this)
                .backgroundColors("#67A3A0", "#478380")
                .cornerRadius(8.0F)
                .elevation(10.0F)
                .applyTo(this.formListButton);

        ViewStyler.with(this)
                .backgroundColors("#007BA0", "#005B80")
                .cornerRadius(8.0F)
                .elevation(12.0F)
                .applyTo(this.manageButton);

        // The switch button is not wired here; onSuccess2 attaches its listener only when more
        // than one clinic is returned.
        this.formScanButton.setOnClickListener(view -> onScanFormClick(view));
        this.webLoginScanButton.setOnClickListener(view -> onWebLoginScanClick(view));
        this.formListButton.setOnClickListener(view -> onFormListClick(view));
        this.manageButton.setOnClickListener(view -> onManageClick(view));
    }

    private void showLoading(String message) {
        // A new dialog is created only when none is showing. A second call while loading keeps the
        // first dialog and its message.
        if(this.loadingDialog == null || !this.loadingDialog.isShowing()) {
            this.loadingDialog = new ProgressDialog(this);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setMessage(message);
            this.loadingDialog.show();
        }
    }

    /**
     * 取得診所清單
     */
    private void loadClinicList() {
        try {
            this.showLoading(getString(R.string.loading));

            JSONObject param = new JSONObject();
            // The same name goes in the method field and in the apiName argument, and the
            // callbacks switch on that argument to route the reply.
            param.put("method", "getClinicSightListByStaff");
            param.put("staff_idno", this.account.getIdno());

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request(
                    "getClinicSightListByStaff",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/sight/select",
                    param,
                    session.getAccessToken(),
                    1
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String statusCode, JSONObject jsonObject, JSONArray jsonArray) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName +
                            " returnCode = " + statusCode +
                            " para = " + jsonArray +
                            " extra = " + jsonObject);

        // Runs before the switch, so any reply clears the loading dialog, even one for an
        // unexpected apiName.
        dismissLoading();
        switch (apiName) {
            case "getClinicSightListByStaff":
                // An empty array leaves the list, the current clinic and the name labels
                // unchanged.
                if(jsonArray.length() > 0) {
                    clinicList = jsonArray;

                    JSONObject item = clinicList.optJSONObject(0);
                    showClinicInfo(item);

                    // With a single clinic there is nothing to switch to, so the text keys and the
                    // switch listener are skipped. For example, three clinics each get text set to
                    // their name, and the button then opens a three-choice dialog.
                    if(jsonArray.length() >= 2) {
                        for(int i = 0; i < clinicList.length(); i++) {
                            JSONObject obj = clinicList.optJSONObject(i);
                            // This edits the objects inside clinicList, which is the same array as
                            // jsonArray, so the choice dialog sees the added text labels.
                            obj.put("text", obj.optString("name"));
                        }

                        switchButton.setOnClickListener(view -> onSwitchClick(view));
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String statusCode, JSONObject jsonObject) {
        AppLog.debug(tag, "ApiName = " + apiName +
                            " returnCode = " + statusCode +
                            " para = " + jsonObject);
        dismissLoading();
        try {
            String errorMessage;
            if(jsonObject.has("message")) {
                errorMessage = jsonObject.getString("message");
            }
            else {
                errorMessage = getString(R.string.unkoown_error);
            }

            // Keeps only what follows the first colon, so "E01:Token expired" becomes "Token
            // expired". A message with no colon stays whole, because indexOf returns -1 and the
            // cut starts at 0.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

            StyledDialogBuilder
                    .with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(errorMessage)
                    .show();
        }
        catch (Exception e) {
            // Catches JSONException from getString and any error while building the dialog; it is
            // then only logged.
            e.printStackTrace();
        }
    }
}
