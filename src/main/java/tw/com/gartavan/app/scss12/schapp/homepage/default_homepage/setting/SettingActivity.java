/*
 * Builds and drives the settings screen: it greets the current user, shows the version and a
 * service number, colours the header by role and lists menu entries that depend on role, agency
 * state, granted permissions and package name. A RecyclerView adapter turns each entry into a row
 * whose click is dispatched on its title text, mostly to other activities. Cancelling the account
 * runs as a chain of API callbacks through onResultArray: a delete request, then a role request,
 * then either switching to a remaining staff role or a full logout that clears tokens, local data
 * and the keystore entry before relaunching the app.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AccessTokenApi;
import app.api.AccountApi;

import app.backup.FavoriteBackup;

import core.AgencyChecker;
import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.RoleRepository;

import app.listener.UploadResultListener;

import app.login.RoleSelector;

import app.servicedialog.CustomerServiceDialog;

import base.BaseActivity;
import base.LocalDataCleaner;

import headshot.PermissionChecker;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import user.RoleInfo;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Implements UploadResultListener so that the AccountApi and AccessTokenApi instances created with
 * this activity report back through onResult and onResultArray.
 */
public class SettingActivity extends BaseActivity implements UploadResultListener {

    /**
     * Raw list of JSONObject items, each with only a "title" key; buildMenuItems replaces it and
     * the adapter reads it by position.
     */
    private ArrayList menuItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private AppGlobals config;
    /**
     * Filled from AgencyChecker in initSettings before buildMenuItems runs, so agency users lose
     * entries such as custom cards.
     */
    private boolean isAgency = false;
    /**
     * Only created in deleteAccount, so it is null for any callback that arrives before that; both
     * callbacks dismiss it inside try blocks.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout topLayout;
    private LayoutInflater inflater;
    private AlleTextView nameText;
    private AlleTextView versionText;
    private AlleTextView telText;
    private AlleTextView phoneText;

    /**
     * Simple class name used as the log tag, e.g. "...setting.SettingActivity" gives
     * lastIndexOf(".")+1 pointing past the final dot, leaving "SettingActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private UserInfo user;
    private ImageView lastPageButton;
    private String versionTitle ;
    private String versionContent;

    /**
     * Sets the layout and registers this activity with AppGlobals before initSettings, which needs
     * the inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting2);

        AppGlobals.getInstance().pushActivity(this);

        initSettings();

    }

    /**
     * Adapter over menuItems; every row uses one layout and one holder type, so the view type is
     * not used to pick a layout.
     */
    public class SettingAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public SettingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        /**
         * Only the title is bound; the click handling lives in the holder so it can read the
         * current position at click time.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            final int viewType = getItemViewType(position);
            final JSONObject item = (JSONObject) menuItems.get(position);

            final SettingViewHolder settingViewHolder = (SettingViewHolder) holder;
            final String title = item.optString("title");
            settingViewHolder.titleText.setText(title);

        } // end of onBindViewHolder

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.settings_group_item,
                    parent, false);
            SettingViewHolder holder = new SettingViewHolder(view);
            return holder;
        }

        /**
         * Holds the title view and the clickable row layout; the listener is attached once per
         * holder and reused as rows are recycled.
         */
        class SettingViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            RelativeLayout layout;

            SettingViewHolder(View viewItem) {
                super(viewItem);

                titleText = (AlleTextView) viewItem.findViewById(R.id.titleText);
                layout = (RelativeLayout) viewItem.findViewById(R.id.layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // getAdapterPosition returns -1 when the row is no longer bound, e.g.
                        // during a list change, so such clicks are ignored instead of indexing
                        // menuItems.
                        if (getAdapterPosition() >= 0) {
                            try {
                                String title = ((JSONObject) menuItems.get(getAdapterPosition())).optString("title");
                                // The displayed title is the dispatch key, so a title passed to
                                // addMenuItem must match its case label exactly or the click does
                                // nothing.
                                switch (title) {
                                    case "裝置管理":
                                        SettingActivity.this.startActivity(new Intent(SettingActivity.this, DeviceManagerActivity.class));
                                        break;

                                    case "自訂首頁卡片":
                                        SettingActivity.this.startActivityForResult(new Intent(SettingActivity.this, CardManagerActivity.class), 912);
                                        break;

                                    case "密碼鎖定":
                                        SettingActivity.this.startActivity(new Intent(SettingActivity.this, ScreenSaveSettingActivity.class));
                                        break;

                                    case "QRCode驗證":
                                        // If the camera permission is not yet granted the click
                                        // stops here; the user must tap again after granting it.
                                        if (!PermissionChecker.checkCameraPermission(SettingActivity.this)) {
                                            return;
                                        }
                                        SettingActivity.this.startActivity(new Intent(SettingActivity.this, QrcodeCheckActivity.class));
                                        break;

                                    case "切換身分":
                                        SettingActivity.this.startActivity(new Intent(SettingActivity.this, RoleManagerActivity.class));
                                        break;

                                    case "新增子女":
                                        openAddChild();
                                        break;

                                    case "家長簽章密碼":
                                        SettingActivity.this.startActivity(new Intent(SettingActivity.this, StdLeaveSettingActivity.class));
                                        break;

                                    case "手機條碼載具":
                                        SettingActivity.this.startActivity(new Intent(SettingActivity.this, PayeasySettingActivity.class));
                                        break;

                                    case "客服諮詢":
                                        new CustomerServiceDialog().showCustomerServiceDialog(SettingActivity.this);
                                        break;

                                    // Both cancel-account titles open the same confirmation;
                                    // showUnbindConfirm picks the wording by role.
                                    case "註銷民眾帳號":
                                    case "註銷家長帳號":
                                        showUnbindConfirm();
                                        break;

                                    // The announcement title comes from a string resource, which
                                    // is not a compile-time constant and so cannot be a case
                                    // label; it is compared here instead.
                                    default:
                                        if (title.equals(getString(R.string.system_announce))) {
                                            SettingActivity.this.startActivity(new Intent(SettingActivity.this, MaintainAnnounceActivity.class));
                                            break;
                                        }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Passes the current user's school number and name as extras "schno" and "schname".
     */
    private void openAddChild() {
        SettingActivity.this.startActivity(new Intent(SettingActivity.this, AccountParentNewRelActivity.class)
                .putExtra("schno", user.getSchoolNo())
                .putExtra("schname", user.getSchoolName()));
    }

    /**
     * Order matters: the user and isAgency must be loaded and the views found before
     * buildMenuItems reads them and sets the adapter.
     */
    private void initSettings() {
        config = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);

        isAgency = AgencyChecker.getInstance(this).isAgency();

        findViews();
        bindBackListener();
        buildMenuItems();

        String helloTimes = String.format("Hello %s", user.getName());
        nameText.setText(helloTimes);

        String versionText_String = String.format("目前版本 %s\n為提供順暢的使用體驗，敬請使用Android 7.0版以上版本", config.getVersionName());
        versionText.setText(versionText_String);

        // Reads optional "versionTitle" and "versionContent" extras; getStringExtra gives null
        // when the caller did not supply them.
        Intent get = getIntent();
        versionTitle = get.getStringExtra("versionTitle");
        versionContent = get.getStringExtra("versionContent");

        // header color by role
        switch (user.getRole()) {
            // Roles map to fixed indexes of AppGlobals.themeColors, e.g. "par" uses index 1; "sch"
            // and "sol" share index 0.
            case "std":
                topLayout.setBackgroundColor(Color.parseColor(AppGlobals.themeColors[2]));
                break;
            case "sch":
            case "sol":
                topLayout.setBackgroundColor(Color.parseColor(AppGlobals.themeColors[0]));
                break;
            case "par":
                topLayout.setBackgroundColor(Color.parseColor(AppGlobals.themeColors[1]));
                break;
            case "crd":
                topLayout.setBackgroundColor(Color.parseColor(AppGlobals.themeColors[3]));
                break;
            case "tourist":
                topLayout.setBackgroundColor(Color.parseColor(AppGlobals.themeColors[4]));
                break;
            // Any role not listed above, including an unexpected string, falls back to index 5.
            default:
                topLayout.setBackgroundColor(Color.parseColor(AppGlobals.themeColors[5]));
                break;
        }

        // For one specific package name the screen shows a different short number plus a phone
        // line; all other packages show "#60" and leave phoneText as laid out.
        if(getPackageName().equals("tw.com.ischool.ntpc")) {
            String telWord = "#552";
            telText.setText(telWord);
            String phoneWord ="客服電話 (02)5550-0100";
            phoneText.setText(phoneWord);
        }else{
            String telWord = "#60";
            telText.setText(telWord);
        }

    }

    /**
     * Looks up every view this screen uses and gives the list a vertical LinearLayoutManager,
     * which it needs before an adapter can display rows.
     */
    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.settingRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        nameText = (AlleTextView) findViewById(R.id.settingNameText);
        versionText = (AlleTextView) findViewById(R.id.versionText);
        lastPageButton = (ImageView) findViewById(R.id.img_lastpage);
        topLayout = (RelativeLayout) findViewById(R.id.relative_top);

        telText = (AlleTextView) findViewById(R.id.tv_tel_sub);
        phoneText = (AlleTextView) findViewById(R.id.phoneText);
    }


    private void bindBackListener() {
        lastPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
    }

    /**
     * Rebuilds the list from scratch each call, so entries are never added twice; the resulting
     * order is the order rows appear. Example: a parent, not an agency, with "par_reg" and
     * "screen_saver" permissions in another package gets eight rows: add child, device management,
     * custom cards, password lock, signature password, barcode carrier, cancel parent account,
     * announcements.
     */
    private void buildMenuItems() {

        menuItems = new ArrayList<>();

        //  新增子女
        if (AppGlobals.getInstance().getPermissionMap().containsKey("par_reg")
                && (user.getRole().equals("sch") || user.getRole().equals("par") || user.getRole().equals("sol"))) {
            // Only for "sch", "par" or "sol" roles, and only when the permission map has a
            // "par_reg" key.
            addMenuItem("新增子女");
        }

        addMenuItem("裝置管理");
        // Hidden for "crd" users and for agency sessions.
        if (!user.getRole().equals("crd") && !isAgency) {
            addMenuItem("自訂首頁卡片");
        }

        if(getPackageName().equals("tw.com.ischool.ntpc")) {
            addMenuItem("客服諮詢");
        }

        //  密碼鎖定
        if (AppGlobals.getInstance().getPermissionMap().containsKey("screen_saver")) {
            addMenuItem("密碼鎖定");
        }

        //  家長簽章密碼、手機條碼載具
        if (user.getRole().equals("par") && !isAgency) {
            addMenuItem("家長簽章密碼");
            addMenuItem("手機條碼載具");
        }

        //  註銷家長帳號
        if (!user.getRole().equals("std") && !user.getRole().equals("sch")) {
            // Every role other than "std" and "sch" gets a cancel entry; "crd" gets the citizen
            // wording, all others the parent wording.
            if (user.getRole().equals("crd")) {
                addMenuItem("註銷民眾帳號");
            } else {
                addMenuItem("註銷家長帳號");
            }
        }

        // 系統公告
        addMenuItem(getString(R.string.system_announce));
        // The adapter is created after the list is complete and reads menuItems directly, so later
        // changes to the list need a new adapter or a notify call.
        SettingAdapter adapter = new SettingAdapter(this);
        recyclerView.setAdapter(adapter);

        String versionText_String = String.format("目前版本 %s\n為提供順暢的使用體驗，敬請使用Android 7.0版以上版本", config.getVersionName());
        versionText.setText(versionText_String);
    }

    // 家長帳號註銷
    private void showUnbindConfirm() {
        // The message differs by role; the non-"crd" text says only the parent account is removed
        // while any teacher account stays.
        String msg = user.getRole().equals("crd") ?
                "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用" :
                "確定要註銷家長帳號嗎？\n\n1-家長帳號註銷後，經重新註冊後可使用\n2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";

        // Only the positive button starts deletion; the neutral button has no listener and just
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteAccount();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shows a progress dialog and sends an empty parameter object; the outcome arrives in
     * onResultArray under "delAccount", which dismisses the dialog.
     */
    private void deleteAccount() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject params = new JSONObject();

        new AccountApi(SettingActivity.this).deleteAccount(config.getTargetUrlBase(), params, config.getAccessToken());
    }

    /**
     * Sends app, device, domain, token, ID and version id to the fixed base URL rather than the
     * school target URL; a failing put is printed and the request is still sent with whatever keys
     * were added.
     */
    private void checkVersion(){
        JSONObject params = new JSONObject();

        try {
            params.put("appid",config.getAppId());
            params.put("deviceid",config.getDeviceId());
            params.put("domain",config.getTargetUrlBase());
            params.put("access_token", user.getToken());
            params.put("idno",user.getIdno());
            params.put("version_id",this.getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AccountApi(this).checkVersion(config.getFixedUrlBase(), params);
    }

    /**
     * Requests the user's role data with the current access token after a successful deletion; a
     * "getProgauth_web" result is routed to handleRoleResult.
     */
    private void requestByCa() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AccessTokenApi(this)
                .getByCa(AppGlobals.getInstance().getTargetUrlBase(), params, AppGlobals.getInstance().getAccessToken());
    }

    /**
     * Asks the server to disable the current token, sending it both in the body and as the call's
     * token argument.
     */
    private void disableAccessToken() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "disableAccessToken");
            params.put("access_token", this.config.getAccessToken());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AccessTokenApi(this)
                .disableAccessToken(this.config.getTargetUrlBase(), params, this.config.getAccessToken());
    }

    /**
     * Central callback for array results; apiName selects the handler, and names other than the
     * two cases are only logged.
     */
    @Override
    public void onResultArray(final JSONArray para, final String apiName, final JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra );

        // Dismisses the spinner for every array result; the empty catch covers a dialog that was
        // never created.
        try {
            progressDialog.dismiss();
        }catch (Exception e){

        }

        switch (apiName) {

            case "getProgauth_web":
                handleRoleResult(para);
                break;

            case "delAccount":
                handleUnbindResult(para, extra);
                break;
        }
    }

    /**
     * Deletion counts as successful only when the first element has "value" of at least 1.
     * Example: [{"value":1}] continues to requestByCa, while [], [{"value":0}] or a missing key
     * (optInt gives 0) shows the failure dialog.
     */
    private void handleUnbindResult(JSONArray para, JSONObject extra) throws JSONException {

        boolean isError = true;
        if (para.length() > 0) {
            JSONObject res = para.getJSONObject(0);
            if (res.optInt("value") >= 1) {
                isError = false;
            }
        }

        if (isError) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("帳號註銷失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            requestByCa();
        }
    }

    /**
     * Decides what happens after the account is cancelled: with no data or no remaining staff role
     * the user is logged out, otherwise the first "sch" or "sol" role is opened.
     */
    private void handleRoleResult(JSONArray para) throws JSONException {

        if (para.length() < 1) {
            logout();
            return;
        }

        // getJSONArray throws JSONException when "roles" is missing, which propagates out of
        // onResultArray.
        JSONArray allRoles = para.getJSONObject(0).getJSONArray("roles");
        JSONArray myRoles = RoleSelector.filterRolesForApp(this, allRoles);

        // The filtered roles are saved, then read back from the repository, so the loop below sees
        // the stored RoleInfo objects.
        RoleRepository ma = RoleRepository.getInstance(this);
        ma.saveRoles(myRoles, user.getName(), user.getIdno());

        boolean has = false;
        RoleInfo rh = null;
        List<RoleInfo> roles = RoleRepository.getInstance(this).getRoles();
        // Stops at the first "sch" or "sol" role; later matching roles are not considered.
        for (int i = 0; i < roles.size(); i++) {
            RoleInfo temp = roles.get(i);
            if (temp.getRoleType().equals("sch") || temp.getRoleType().equals("sol")) {
                has = true;
                rh = temp;
                break;
            }
        }

        if (!has) {
            logout();
            return;
        }

        openChangeRole(rh);
    }

    /**
     * Favorites are backed up first because LocalDataCleaner.clear runs afterwards; the token and
     * version requests are started before local data is cleared.
     */
    private void logout() {

        FavoriteBackup.backup(this);

        disableAccessToken();
        checkVersion();
        LocalDataCleaner.clear(this);

        // Removes the "ALLE" keystore entry and resets agency flags and saved web view cookies;
        // any failure here is printed and logout still continues to the restart.
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets the App singleton before relaunching so the new start does not reuse the old
        // session state.
        App.getInstance().reset();
        restartApp();
    }

    /**
     * Relaunches the app's launcher activity; FLAG_ACTIVITY_CLEAR_TOP is added only when the
     * package manager returned an intent.
     */
    public void restartApp() {
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        // Called after startActivity so the launcher activity is already requested when the app
        // exits.
        config.exitApp();
    }

    /**
     * Opens ChangeRoleActivity for the chosen role with the user's target URL, the role's ca_index
     * and school_type, and changeRole set to true.
     */
    private void openChangeRole(RoleInfo m) {

        Intent i = new Intent(this, ChangeRoleActivity.class);
        Bundle b = new Bundle();
        b.putString("targetUrl", user.getTargetUrl());
        b.putString("ca_index", m.getCaIndex());
        b.putString("school_type", m.getSchoolType());
        b.putBoolean("changeRole", true);
        i.putExtras(b);
        startActivity(i);
    }


    /**
     * Wraps a title in a JSONObject; put throws only for a null key or non-finite number, so a
     * string title is always added.
     */
    private void addMenuItem(String title) {
        JSONObject item = new JSONObject();
        try {
            item.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        menuItems.add(item);
    }

    /**
     * Single-object results: "getProgauth" leads to logout, every other name is treated as an
     * error and shown in a dialog.
     */
    @Override
    public void onResult(JSONObject result, String apiName) {
        try {
            if (apiName.equals("getProgauth")) {
                logout();
            } else {
                String message;

                if (result.has("message")) {
                    message = result.getString("message");
                } else {
                    message = this.getString(R.string.unkoown_error);
                }

                // Shows only the text after the first colon. Example: "E01:Token expired" has
                // indexOf(":") = 3, so substring(4) gives "Token expired"; without a colon indexOf
                // returns -1 and the whole message is kept.
                String errorMsg = message.substring(message.indexOf(":") + 1);

                new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }

            // A null progressDialog throws here; the catch below prints it, and any dialog already
            // shown stays on screen.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
