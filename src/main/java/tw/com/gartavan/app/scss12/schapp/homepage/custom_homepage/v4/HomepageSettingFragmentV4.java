/*
 * Shows a settings list whose rows are chosen from the current user's role and the global
 * permission map, and routes each tap to an activity, a dialog or an account action. Each row is a
 * JSONObject with name, icon and type. The adapter dispatches taps by the row's name, so labels in
 * loadSettings and cases in onItemAction must match. Account cancellation and logout send network
 * requests whose replies come back through onResult or onResultArray, keyed by API name. onAttach
 * must run before onCreateView, because every later step reads the stored context.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AccessTokenApi;
import app.api.AccountApi;

import app.backup.FavoriteBackup;

import base.LocalDataCleaner;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.RoleRepository;

import app.listener.UploadResultListener;

import app.login.RoleSelector;

import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.RoleInfo;
import user.UserInfo;

import headshot.PermissionChecker;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.CardManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.RoleManagerActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HomepageSettingFragmentV4 extends Fragment implements UploadResultListener {
    /**
     * Simple class name used as the log tag: for "a.b.HomepageSettingFragmentV4" the text after
     * the last dot gives "HomepageSettingFragmentV4".
     */
    private final String logTag = this.getClass().getName().substring( this.getClass().getName().lastIndexOf(".") + 1 );
    private Context context;
    private ViewStyler dimenHelper;
    private UserInfo userSession;
    private ProgressDialog progressDialog;
    private SessionManager listener;
    /**
     * Full list of row JSONObjects built by loadSettings; buildItemList derives the displayed list
     * from it.
     */
    private List settingItems = new ArrayList();
    private RecyclerView recyclerView;
    private SettingAdapter settingAdapter;
    /**
     * Remembers the flag last passed to buildItemList.
     */
    private boolean showProgress;
    private AppGlobals appConfig;
    /**
     * Filled by the "result" fragment-result listener and read by the About dialog; both stay null
     * until a result arrives.
     */
    private String versionContent;
    private String versionTitle;
    private boolean attached = false;
    private int counter = 0;

    /**
     * Dimension values read in onCreateView and used by the adapter for card padding, corner
     * radius and the last row's bottom margin.
     */
    private float marginQuarter,
            marginHalf,
            marginNormal,
            marginPlusHalf,
            marginDouble;




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        // Stored for every later call, including the adapter's, so nothing here may run before
        // onAttach.
        this.context = context;
        appConfig = AppGlobals.getInstance();
        attached = true;

        try {

            // The host activity must be a SessionManager; a failed cast is rethrown, so attaching
            // to any other host fails at once.
            this.listener = (SessionManager) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context + " must implement OnFrameLayoutListener");

        }
    }

    public static HomepageSettingFragmentV4 newInstance() {

        return new HomepageSettingFragmentV4();

    }

    /**
     * Copies settingItems in order and keeps every row except those whose type is "prog", which
     * are kept only when showProgress is true. Example: types [common, prog, about] with false
     * give [common, about]. A missing type reads as "" through optString, so such rows are kept.
     */
    private List buildItemList(boolean showProgress) {

        this.showProgress = showProgress;

        List list = new ArrayList();

        for (int i2 = 0; i2 < settingItems.size(); i2++ ) {

            JSONObject itemInfo = (JSONObject) settingItems.get( i2 );

            if (itemInfo.optString("type").equals("prog")) {

                if (showProgress) {

                    list.add(itemInfo);

                }

            } else {

                list.add(itemInfo);

            }

        }

        AppLog.debug(logTag, "refresh list = " + list);
        return list;

    }

    /**
     * Appends one row. A JSONException from put is only logged, and the row is still appended with
     * whatever fields were set.
     */
    private void addSettingItem(String type, String name, int icon) {

        JSONObject settingInfo = new JSONObject();


        try {

            settingInfo.put("name", name);
            settingInfo.put("icon", icon);
            settingInfo.put("type", type);

        } catch (JSONException e) {

            e.printStackTrace();

        }

        settingItems.add( settingInfo );

    }

    private void bindRecyclerView(View view) {

        recyclerView = view.findViewById( R.id.recyclerView );

    }

    private void setupEmpty() {

    }

    /**
     * Picks the message by role: "crd" gets the citizen-account text, all others the parent text.
     * The dialog cannot be dismissed without a button. Cancel only closes it, and confirm starts
     * the delete request.
     */
    private void showCancelAccountDialog() {

        String msg = userSession.getRole().equals("crd") ?
                "確定要註銷民眾帳號嗎？\n\n" + "民眾帳號註銷後，經重新註冊後可使用" :
                "確定要註銷家長帳號嗎？\n\n" +
                        "1-家長帳號註銷後，經重新註冊後可使用\n" +
                        "2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";

        StyledDialogBuilder.with( context )
                    .setCancelable( Boolean.FALSE )
                    .setMessageText( msg )
                    .setMessageGravity( Gravity.LEFT )
                    .setCancelButton( getString( R.string.cancel ), null )
                    .setConfirmButton( getString( R.string.confirm ), v -> onCancelAccountConfirmed( v ) )
                    .show();

    }

    private void onCancelAccountConfirmed(View view) {
        requestDelAccount();
    }

    /**
     * The progress dialog stays up until onResult or onResultArray dismisses it. The request sends
     * an empty JSON body to the target base URL with the current access token.
     */
    private void requestDelAccount() {

        progressDialog = new ProgressDialog( context );
        progressDialog.setMessage( "資料處理中" );
        progressDialog.show();

        JSONObject para = new JSONObject();

        new AccountApi(this).deleteAccount( appConfig.getTargetUrlBase(), para, appConfig.getAccessToken() );

    }

    /**
     * Success means the first element has "value" of at least 1. Example: [{"value":1}] goes on to
     * requestGetByCa. [], [{"value":0}] or a missing value (optInt gives 0) shows the failure
     * dialog instead.
     */
    private void handleCancelAccountResult(JSONArray paraArray, JSONObject jSONObject) throws JSONException {

        if (paraArray.length() > 0 &&
                    paraArray.getJSONObject(0).optInt("value") >=1) {

            requestGetByCa();

        } else {

            StyledDialogBuilder.with(context)
                    .setCancelable(Boolean.FALSE)
                    .setTitle(getString(R.string.error))
                    .setMessageText("帳號註銷失敗！")
                    .setConfirmButton( getString( R.string.confirm ), null )
                    .show();

        }

    }

    /**
     * Sends the "getByCa" method to the target base URL with the access token; a put failure is
     * only logged, and the request is still sent.
     */
    private void requestGetByCa() {

        JSONObject para = new JSONObject();

        try {

            para.put("method", "getByCa");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        AccessTokenApi accessTokenApi = new AccessTokenApi(this);
        accessTokenApi.getByCa( AppGlobals.getInstance().getTargetUrlBase(), para,
                                AppGlobals.getInstance().getAccessToken() );

    }

    private void registerResultListener() {

        // Listens on the parent fragment manager under key "result", bound to this fragment's
        // lifecycle. getString yields null for absent keys, and the About dialog then falls back
        // to defaults.
        getParentFragmentManager().setFragmentResultListener( "result", this, new FragmentResultListener() {

            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

                versionTitle = result.getString("versionTitle");
                versionContent = result.getString( "versionContent" );

            }

        } );

    }

    /**
     * Rebuilds the rows from scratch, and clearing first keeps repeated calls from duplicating
     * them. Call order is display order. It needs userSession and recyclerView, so it must follow
     * onCreateView's setup. Any exception while adding rows is logged, and the rows added so far
     * are still shown. Example for role "par" with both permissions: add child, device management,
     * custom card, signature password, cancel parent account, announcements, guide, about,
     * password lock, logout.
     */
    public HomepageSettingFragmentV4 loadSettings() {

        settingItems.clear();

        try {

            // 檢查 permission map 是否包含 "par_reg"
            if (AppGlobals.getInstance().getPermissionMap().containsKey("par_reg")) {

                // 僅當使用者類型為 sch、par、sol 時，才允許新增子女
                if (userSession.getRole().equals("sch") ||
                        userSession.getRole().equals("par") ||
                        userSession.getRole().equals("sol")) {

                    addSettingItem( "common", "新增子女", R.drawable.icon_addchild_v1 );

                }

            }

            // Device management is shown for every role.
            addSettingItem( "common", "裝置管理", R.drawable.icon_device_manage_v1 );

            // Custom cards are hidden only for the "crd" role.
            if (!userSession.getRole().equals("crd")) {

                addSettingItem( "common", "自訂卡片", R.drawable.icon_custom_card_v1 );

            }

            if (userSession.getRole().equals("par")) {

                addSettingItem("common", "家長簽章密碼", R.drawable.icon_signature_password_v1 );

            }

            // Cancel-account appears for every role except "std" and "sch". Its label depends on
            // "crd", and onItemAction handles both labels with one case.
            if (!userSession.getRole().equals("std") && !userSession.getRole().equals("sch")) {

                addSettingItem( "common", userSession.getRole().equals("crd") ? "註銷民眾帳號" : "註銷家長帳號", R.drawable.icon_cancel_account_v1 );

            }

            // This label comes from a string resource, so onItemAction reaches it through its
            // default branch rather than a case constant.
            addSettingItem( "common", getString( R.string.system_announce ), R.drawable.icon_ann_v1 );
            addSettingItem( "guide", "操作說明", R.drawable.icon_guide_v1 );
            addSettingItem( "about", "關於", R.drawable.icon_about_v1 );

            if (AppGlobals.getInstance().getPermissionMap().containsKey("screen_saver")) {

                addSettingItem( "common", "密碼鎖定", R.drawable.icon_password_lock_v1 );

            }

            // Only the "tourist" role gets no logout row.
            if (!userSession.getRole().equals("tourist")) {

                addSettingItem( "logout", "登出", R.drawable.icon_logout_v1 );

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        AppLog.debug(logTag, "setting list = " + settingItems);

        // setting adapter
        settingAdapter = new SettingAdapter( context, buildItemList(false) );
        recyclerView.setLayoutManager( new LinearLayoutManager( context ) );
        recyclerView.setAdapter( settingAdapter );

        return this;

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView( inflater, container, savedInstanceState );
        View view = inflater.inflate( R.layout.fragment_homepage_setting_v4, container, false );

        // The current user is read here, not in onAttach; loadSettings and all request builders
        // depend on it.
        userSession = AccountManager.getInstance(context).getCurrentUser();
        dimenHelper = ViewStyler.with( context );
        marginQuarter = dimenHelper.getDimen(R.dimen.margin_quarter);
        marginHalf = dimenHelper.getDimen(R.dimen.margin_half);
        marginNormal = dimenHelper.getDimen(R.dimen.margin);
        marginPlusHalf = dimenHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = dimenHelper.getDimen(R.dimen.margin_double);

        // Order matters: the RecyclerView must be bound before loadSettings sets its adapter.
        registerResultListener();
        bindRecyclerView( view );
        setupEmpty();
        loadSettings();

        return view;
    }

    /**
     * Favorites are backed up before LocalDataCleaner clears local data. The token-disable and
     * unregister requests are issued first, while the token and user data are still readable.
     * Keystore or preference errors are only logged, so reset and restart always run.
     */
    private void logout() {

        FavoriteBackup.backup( context );

        requestDisableAccessToken();
        requestUnregister();
        LocalDataCleaner.clear( context );

        try {

            // 刪除 AndroidKeyStore 中的金鑰
            KeyStore ks = KeyStore.getInstance( "AndroidKeyStore" );
            ks.load( null );
            ks.deleteEntry( "ALLE" );

            // Clears the agency flag and time and removes stored webview cookies; apply writes
            // them asynchronously.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit();

            editor.putBoolean( "is_agency", false );
            editor.putString( "agency_time", "" );
            editor.remove( "webview_cookies" );
            editor.apply();

        } catch (Exception e) {

            e.printStackTrace();

        }

        App.getInstance().reset();
        restartApp();

    }

    /**
     * Sends app, device, domain, the user's token, idno and the maintenance version id. The
     * request goes to the fixed base URL, not the target one.
     */
    private void requestUnregister() {

        JSONObject para = new JSONObject();

        try {

            para.put("appid", appConfig.getAppId());
            para.put("deviceid", appConfig.getDeviceId());
            para.put("domain", appConfig.getTargetUrlBase());
            para.put("access_token", userSession.getToken());
            para.put("idno", userSession.getIdno());
            para.put("version_id", getString( R.string.maintain_version_id ));

        } catch (JSONException e) {

            e.printStackTrace();

        }

        new AccountApi(this).unregisterDevice( appConfig.getFixedUrlBase(), para );

    }

    /**
     * The access token goes both in the body and as the call's token argument.
     */
    private void requestDisableAccessToken() {

        JSONObject para = new JSONObject();

        try {

            para.put("method", "disableAccessToken");
            para.put("access_token", appConfig.getAccessToken());

        } catch (JSONException e) {

            e.printStackTrace();

        }

        AccessTokenApi accessTokenApi = new AccessTokenApi(this);

        accessTokenApi.disableAccessToken( appConfig.getTargetUrlBase(), para, appConfig.getAccessToken() );

    }

    private void openAccountParentNewRel() {

        Intent intent = new Intent( context, AccountParentNewRelActivity.class );
        intent.putExtra( "schno", userSession.getSchoolNo() );
        intent.putExtra( "schname", userSession.getSchoolName() );
        startActivity( intent );

    }

    /**
     * Starts the app's own launch intent with CLEAR_TOP, then asks AppGlobals to exit the current
     * app instance. getLaunchIntentForPackage can return null, which is why the flag is set only
     * when an intent exists.
     */
    public void restartApp() {

        Intent i2 = context.getApplicationContext()
                            .getPackageManager()
                            .getLaunchIntentForPackage( context.getApplicationContext().getPackageName() );

        if (i2 != null) {

            i2.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        }

        startActivity( i2 );
        appConfig.exitApp();

    }

    /**
     * Error path for API calls: dismisses any progress dialog and shows the server message. Text
     * up to the first colon is stripped, so "E01:Token expired" becomes "Token expired". With no
     * colon, indexOf gives -1 and the whole message stays. With no "message" key, a resource
     * string is shown instead.
     */
    @Override
    public void onResult(JSONObject extra, String api) {

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();

        }

        try {

            String message = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Dispatches successful array replies by API name. For any other name, the reply is only
     * logged and the progress dialog dismissed.
     */
    @Override
    public void onResultArray(JSONArray paraArray, String apiName, JSONObject object) throws JSONException {

        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + paraArray + " extra = " + object);

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();

        }

        switch (apiName) {
            case "delAccount":

                handleCancelAccountResult(paraArray, object);
                break;

            case "getProgauth_web":

                handleProgAuthResult(paraArray);
                break;

        }

    }

    /**
     * An empty reply logs out. Otherwise the first element's "roles" are filtered for this app,
     * saved for the user, then re-read from the repository. The first saved role of type "sch" or
     * "sol" is switched to; with none, the user is logged out. Example: saved types [par, sol,
     * sch] pick the "sol" role.
     */
    private void handleProgAuthResult(JSONArray array) throws JSONException {

        if (array.length() < 1) {

            logout();
            return;

        }

        // getJSONObject and getJSONArray throw if the first element or its "roles" key is missing,
        // and the exception goes to the caller.
        JSONArray progAuthList = array.getJSONObject(0).getJSONArray("roles");
        progAuthList = RoleSelector.filterRolesForApp(context, progAuthList);
        RoleRepository.getInstance( context ).saveRoles(progAuthList, userSession.getUserId(), userSession.getIdno());
        boolean hasRole = false;
        RoleInfo switchRoleInfo = null;

        List roles = RoleRepository.getInstance( context ).getRoles();

        for (int i2 = 0; i2 < roles.size(); i2++) {

            RoleInfo roleInfo = (RoleInfo) roles.get( i2 );

            if (roleInfo.getRoleType().equals("sch") ||
                    roleInfo.getRoleType().equals("sol")) {

                hasRole = true;
                switchRoleInfo = roleInfo;
                break;

            }

        }

        if (hasRole) {

            openChangeRole(switchRoleInfo);

        } else {

            logout();

        }

    }

    /**
     * Opens ChangeRoleActivity with the user's target URL, the role's ca_index and school type,
     * and changeRole set to true.
     */
    private void openChangeRole(RoleInfo roleInfo) {

        Intent intent = new Intent( context, ChangeRoleActivity.class );
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", userSession.getTargetUrl());
        bundle.putString("ca_index", roleInfo.getCaIndex());
        bundle.putString("school_type", roleInfo.getSchoolType());
        bundle.putBoolean("changeRole", true);
        intent.putExtras( bundle );
        startActivity( intent );

    }

    /**
     * An inner, non-static adapter, so it reads the fragment's context, margins and dimenHelper
     * and calls its methods. It keeps the list given at construction and never changes it.
     */
    public class SettingAdapter extends RecyclerView.Adapter {

        private List items;
        private final LayoutInflater inflater;

        public SettingAdapter(Context context, List items) {

            this.inflater = LayoutInflater.from(context);
            this.items = items;

        }

        class SettingViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            ImageView icon;
            AlleTextView title;

            SettingViewHolder(View itemView) {

                super(itemView);
                layout = itemView.findViewById( R.id.layout );
                icon = itemView.findViewById( R.id.iconImg );
                title = itemView.findViewById( com.youth.banner.R.id.text );

            }


        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = inflater.inflate( R.layout.item_settinglist_v4, parent, false );
            return new SettingViewHolder( view );

        }

        /**
         * Every bind restyles the row and resets its margin, colors, icon, text and click handler,
         * because RecyclerView reuses holders across positions.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            try {

                JSONObject itemInfo = (JSONObject) items.get(position);

                SettingViewHolder viewHolder = (SettingViewHolder) holder;

                String type = itemInfo.optString("type");

                applyCardStyle(viewHolder);

                // The cast assumes the row's root view is the layout's direct child inside the
                // RecyclerView, so its params are RecyclerView.LayoutParams.
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) viewHolder.layout.getLayoutParams();

                // Only the last row gets extra bottom space, marginDouble converted from dp to
                // pixels. Other rows are set back to 0, so a reused holder does not keep the last
                // row's margin.
                if (items.size() - 1 == position) {

                    params.bottomMargin = Math.round(DensityUtil.dpToPx(marginDouble, context));

                } else {

                    params.bottomMargin = 0;

                }

                String name = itemInfo.optString("name");
                int icon = itemInfo.optInt("icon");

                // The logout row is matched by its label and gets red text. The other rows get
                // black text and an icon tinted with the theme color.
                if ("登出".equals(name)) {

                    viewHolder.title.setTextColor(Color.parseColor("#e33333"));

                } else {

                    viewHolder.icon.setImageTintList(ColorStateList.valueOf(Color.parseColor(AppGlobals.getInstance().getThemeColor())));
                    viewHolder.title.setTextColor(Color.parseColor("#000000"));

                }

                viewHolder.icon.setImageResource(icon);
                viewHolder.title.setText(name);

                // The click handler captures the row's name, and onItemAction routes by that
                // label.
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        onItemAction( name );

                    }

                });

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        /**
         * dimenHelper is shared by all rows, so reset() clears the previous row's settings before
         * two background colors, the corner radius and padding are applied.
         */
        private void applyCardStyle(@NonNull SettingViewHolder viewHolder) {
            dimenHelper.reset()
                    .backgroundColors("#ffffff", "#e8e8e8")
                    .cornerRadius(marginPlusHalf)
                    .padding(marginPlusHalf, marginPlusHalf, marginDouble, marginDouble)
                    .applyTo(viewHolder.layout);
        }

        /**
         * Routes a tapped label to its screen or dialog, and unknown labels do nothing. The card
         * manager is started for a result with request code 912. The About dialog shows
         * versionTitle or else the app version name, and versionContent or else a fixed
         * placeholder, treating blank strings like null.
         */
        private void onItemAction(String name) {
            switch (name) {
                case "新增子女":
                    openAccountParentNewRel();
                    break;

                case "裝置管理":
                    startActivity( new Intent( context, DeviceManagerActivity.class ) );
                    break;

                case "自訂卡片":
                    startActivityForResult( new Intent( context, CardManagerActivity.class ), 912 );
                    break;

                case "家長簽章密碼":
                    startActivity( new Intent( context, StdLeaveSettingActivity.class ) );
                    break;

                case "手機條碼載具":
                    startActivity( new Intent( context, PayeasySettingActivity.class ) );
                    break;

                case "註銷民眾帳號":
                case "註銷家長帳號":
                    showCancelAccountDialog();
                    break;

                case "QRCode驗證":
                    // The QR screen opens only when the camera permission check returns true, and
                    // the context must be an Activity for the cast.
                    if (PermissionChecker.checkCameraPermission((Activity) context)) {

                        startActivity( new Intent( context, QrcodeCheckActivity.class ) );

                    }

                    break;

                case "操作說明":
                    startActivity( new Intent( context, GuideActivity.class ) );
                    break;

                case "關於":
                    StyledDialogBuilder.with( context )
                            .setCancelable( Boolean.FALSE )
                            .setTitle( StringUtil.isBlank( versionTitle ) ?
                                    appConfig.getVersionName() :
                                    versionTitle )
                            .setMessageText( StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent )
                            .setConfirmButton( getString( R.string.confirm ), null )
                            .show();
                    break;

                case "密碼鎖定":
                    startActivity( new Intent( context, ScreenSaveSettingActivity.class ) );
                    break;

                case "登出":
                    StyledDialogBuilder.with( context )
                            .setCancelable( Boolean.FALSE )
                            .setMessageText( "確認登出?" )
                            .setCancelButton( getString( R.string.cancel ), null )
                            .setConfirmButton( getString( R.string.confirm ), v -> onLogoutConfirmed( v ) )
                            .show();
                    break;

                case "切換身分":
                    startActivity( new Intent( context, RoleManagerActivity.class ) );
                    break;

                default:
                    // The announcements label is compared with the localized resource string at
                    // runtime, since it cannot be a case constant.
                    if (name.equals( inflater.getContext().getString( R.string.system_announce ) )) {

                        startActivity( new Intent( context, MaintainAnnounceActivity.class ) );

                    }
                    break;

            }

        }

        private void onLogoutConfirmed(View view) {
            // Calls the outer fragment's logout through the qualified this, from the confirm
            // button of the logout dialog.
            HomepageSettingFragmentV4.this.logout();
        }

        @Override
        public int getItemCount() {

            return items.size();

        }

    }

}
