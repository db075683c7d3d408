/*
 * Hosts the kindergarten security module: on creation it requests the pickup settings from the
 * server, and the reply decides what the screen shows. The first row of that reply is loaded into
 * the shared AccessConfig. That sets whether the settings button appears and whether the user may
 * enter. "par" gets the parent fragment, and "sch" gets the school fragment only when access is
 * granted. Coming back from the settings screen with RESULT_OK fetches the settings again and runs
 * the same path, while a failed request ends in onFailure, which shows the server message in a
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.api.ApiRequest3;
import base.BaseActivity;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import user.UserInfo;
import app.settings.AccessConfig;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings.SchoolSecuritySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SchoolSecurityMainActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps only the simple class name for log lines: for a name ending in
     * ".main.SchoolSecurityMainActivity", the substring after the last dot is
     * "SchoolSecurityMainActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    private AppGlobals session;
    private UserInfo user;
    private NavigationBar navigationBar;
    private ProgressDialog loadingDialog;

    private String role = "";
    /**
     * Read from preferences in initialize, so "0" only holds until then.
     */
    private String securitySetting = "0";

    private TextView settingsButton;
    /**
     * A copy of the AccessConfig info, replaced on every settings response that has at least one
     * row.
     */
    private JSONObject pickupSettings = new JSONObject();

    private float marginHalf, margin, marginPlusHalf, marginDouble;

    private FrameLayout containerLayout;
    private SchoolSecurityParentMainFragment parentFragment;
    private SchoolSecuritySchoolMainFragment schoolFragment;

    private ActivityResultLauncher settingsLauncher;

    /**
     * Called once from onCreate after setContentView, so findViewById and the fragment manager
     * already see the inflated layout. registerSettingsLauncher must run from here because result
     * launchers have to be registered before the activity reaches STARTED.
     */
    private void initialize(){
        session = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        role = user.getRole();
        securitySetting = PrefsHelper.getInstance(this).getString("app-school-security");
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        marginHalf = ViewStyler.with(this).getDimen(R.dimen.margin_half);
        margin = ViewStyler.with(this).getDimen(R.dimen.margin);
        marginPlusHalf = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);
        marginDouble = ViewStyler.with(this).getDimen(R.dimen.margin_double);

        // After a recreation the fragment manager may already hold one of the two fragments in the
        // container. Reusing that instance keeps showModuleFragment from adding a second copy on
        // top of it.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.containerLayout);
        parentFragment = restored instanceof SchoolSecurityParentMainFragment ? (SchoolSecurityParentMainFragment) restored : SchoolSecurityParentMainFragment.newInstance();
        schoolFragment = restored instanceof SchoolSecuritySchoolMainFragment ? (SchoolSecuritySchoolMainFragment) restored : SchoolSecuritySchoolMainFragment.newInstance();

        // The request starts before the navigation bar is built, yet onSuccess2 sets
        // settingsButton's visibility, so the reply must be delivered after this method returns.
        fetchPickupSettings();
        registerSettingsLauncher();
        bindContainer();
        setupNavigationBar();
    }

    private void openSettings(){
        Intent i = new Intent(this, SchoolSecuritySettingActivity.class);
        settingsLauncher.launch(i);
    }
    private void registerSettingsLauncher(){
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
    }
    /**
     * Any other result code, such as leaving the settings screen with back, keeps the current
     * settings and fragment as they are.
     */
    private void onSettingsResult(ActivityResult result){
        if (result.getResultCode() == Activity.RESULT_OK) {
            fetchPickupSettings();
        }
    }

    private void onBackClicked(View v){
        finishActivity();
    }
    private void onSettingsClicked(View v){
        openSettings();
    }

    private void finishActivity(){
        finish();
    }

    private void bindContainer(){
        containerLayout = (FrameLayout) findViewById(R.id.containerLayout);
    }

    /**
     * Replaces the navigation bar instance made in onCreate with one that carries the back and
     * settings buttons.
     */
    private void setupNavigationBar(){
        navigationBar = NavigationBar.newInstance();
        View.OnClickListener backClickListener = (this::onBackClicked);
        View.OnClickListener settingsClickListener = (this::onSettingsClicked);
        ImageView backBtn = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, backClickListener);
        settingsButton = NavigationBar.createTextButton(this, "設定", null, Color.WHITE, settingsClickListener);
        // Stays hidden until a settings reply shows a school account with manager rights.
        settingsButton.setVisibility(View.GONE);
        navigationBar.setLeftView(backBtn);
        navigationBar.setRightView(settingsButton, marginPlusHalf);
        navigationBar.setTitle("幼兒園安防系統");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment exist = fm.findFragmentById(R.id.modeltopLayout);
        // If a bar fragment already sits in modeltopLayout, for example after recreation, it is
        // replaced rather than doubled. commitAllowingStateLoss lets the commit go through even
        // after the state has been saved.
        if (exist == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }else{transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();}
    }
    /**
     * Only "par" and "sch" can pass, so showModuleFragment always gets one of the two real
     * fragments. Any other role returns false with no message, leaving the container empty.
     */
    private boolean isAllowedRole(){
        // School accounts need kindergarten access; otherwise a notice closes the screen
        if (role.equals("sch")){
            if (AccessConfig.isPosAccess()){
                return true;
            }
            else{
                StyledDialogBuilder.with(this)
                        .setCancelable(false)
                        .setMessageText("本功能為幼兒園專屬功能\n開放對象：校長、幼兒園園長、幼兒園主任、幼兒園導師，謝謝。")
                        .setConfirmButton(getString(R.string.confirm), this::closeActivity)
                        .show();
                return false;
            }
        }
        if (role.equals("par")){
            return true;
        }
        return false;
    }
    private void closeActivity(View v){finish();}

    /**
     * Runs after every settings reply that grants access, so it runs again after returning from
     * the settings screen.
     */
    private void showModuleFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        fm.findFragmentById(R.id.containerLayout);
        // This placeholder is always replaced, because isAllowedRole lets only the two roles below
        // through.
        Fragment fragment = new Fragment();
        Bundle bundle = new Bundle();
        // Any extras the activity was started with are handed on unchanged as the fragment's
        // arguments.
        if (getIntent().getExtras()!=null){
            bundle = getIntent().getExtras();
        }
        switch (role){
            case "par":
                fragment = parentFragment;
                break;
            case "sch":
                fragment = schoolFragment;
                break;
        }
        AppLog.debug(tag, "Bundle = " + bundle);
        fragment.setArguments(bundle);

        // On a repeat call the fragment is already added, so it is only shown again. Calling
        // onResume by hand makes the school fragment re-read the times and week that were just
        // reloaded into AccessConfig.
        if (!fragment.isAdded()) {
            transaction.add(R.id.containerLayout, fragment);
        }else {
            fragment.onResume();
            transaction.show(fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Sends an empty parameter object with the session access token. The reply comes back to
     * onSuccess2 or onFailure under the name "getPickupSettings".
     */
    private void fetchPickupSettings(){
        try {
            JSONObject para = new JSONObject();
            ApiRequest3 req = new ApiRequest3(this);
            req.request("getPickupSettings", session.getTargetUrlBase(), "web-pickup/res/pickup_v2/get_pickup_settings", para, session.getAccessToken(),1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String reqtoken, JSONObject extra, JSONArray paraArray) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + reqtoken + " para = " + paraArray.toString(4) + " extra = " + extra);
        if (loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        switch (apiName){
            case "getPickupSettings":
                // An empty reply changes nothing: the button keeps its visibility and no fragment
                // is shown.
                if (paraArray.length() > 0){
                    // AccessConfig is shared state; the school fragment's loadSettings reads the
                    // times and week loaded here.
                    AccessConfig.load(paraArray.optJSONObject(0));
                    pickupSettings = AccessConfig.getInfo();
                    if ("sch".equals(role)){
                        if (AccessConfig.isManager()){
                            settingsButton.setVisibility(View.VISIBLE);
                        }
                        else{
                            settingsButton.setVisibility(View.GONE);
                        }
                    }
                    else{
                        settingsButton.setVisibility(View.GONE);
                    }
                    if (isAllowedRole()){
                        showModuleFragment();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationBar = NavigationBar.newInstance();
        navigationBar.setupBar(this);
        setContentView(R.layout.activity_school_security_main);

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onFailure(String apiName, String reqToken, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + reqToken + " para = " + extra);
        try {
            if (loadingDialog.isShowing()){loadingDialog.dismiss();}
            String msg = getString(R.string.unkoown_error);
            // Without a "message" key, the unknown-error string is shown instead.
            if (extra.has("message")){msg = extra.getString("message");}
            // Drops everything up to the first colon, so "E12:Session expired" becomes "Session
            // expired". A message with no colon stays whole, because indexOf returns -1 and the
            // start index becomes 0.
            String error = msg.substring(msg.indexOf(":")+1);
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(error)
                    .show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
