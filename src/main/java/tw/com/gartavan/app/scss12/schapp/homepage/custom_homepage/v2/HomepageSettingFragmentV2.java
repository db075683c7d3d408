/*
 * Builds the settings page of the home screen: a list of account actions chosen by the current
 * user's role and the app's permission map, shown through the inner adapter, whose clicks dispatch
 * on the row label to dialogs or other activities. The fragment is the result listener for every
 * account and token request it sends, and onResultArray routes replies by API name, so a
 * successful account cancellation asks for the role list and handleRoles then either switches to a
 * school role or logs out. onAttach must run before onCreateView, because the latter uses the
 * stored context and globals, loads the user, reads the margin dimensions and only then builds the
 * list. Logout backs up favorites, sends its network calls, clears local data and keys, signs out
 * of the social logins and restarts the app.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AccessTokenApi;
import app.api.AccountApi;
import app.backup.FavoriteBackup;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.RoleRepository;
import app.data.DataListener;
import app.listener.UploadResultListener;
import app.login.RoleSelector;
import user.RoleInfo;
import user.UserInfo;
import base.LocalDataCleaner;
import app.ui.DensityUtil;
import app.ui.ViewStyler;
import headshot.PermissionChecker;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.account.ThirdPartyAccountActivity;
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

public class HomepageSettingFragmentV2 extends Fragment
        implements UploadResultListener {

    /**
     * Keeps only the text after the last dot of the runtime class name, so
     * "a.b.HomepageSettingFragmentV2" yields "HomepageSettingFragmentV2". A subclass would log
     * under its own name.
     */
    private final String logTag =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private Context context;
    private RecyclerView recyclerView;
    private DataListener dataListener;
    /**
     * Raw list of JSONObjects with name, icon and type keys, rebuilt by buildSettings. The adapter
     * receives a filtered copy from buildSettingList, so edits here show only after buildSettings
     * runs again.
     */
    private List settingItems = new ArrayList();
    private ProgressDialog progressDialog;
    private SettingAdapter settingAdapter;
    /**
     * Records the showMore flag from the most recent buildSettingList call.
     */
    private boolean showPrograms;
    private AppGlobals appGlobals;
    private UserInfo userInfo;
    /**
     * Filled by the "result" fragment listener. Both stay null until that result arrives, and the
     * About dialog then falls back to the version name and a placeholder message.
     */
    private String versionContent;
    private String versionTitle;
    private ViewStyler styler;
    /**
     * Read from dimension resources in onCreateView. The card style and the last-row bottom margin
     * depend on them, so they must be loaded before the adapter binds any row.
     */
    private float quarterMargin, halfMargin, margin,
            plusHalfMargin, doubleMargin;

    private boolean attached = false;
    private int loadCount = 0;

    /**
     * Appends one row description. The type drives filtering in buildSettingList, where "prog"
     * rows are hidden unless showMore is set. A JSONException is only printed, and the object is
     * still added.
     */
    private void addItem(String type, String title, @DrawableRes int iconRes) {

        JSONObject object = new JSONObject();
        try {
            object.put("name", title);
            object.put("icon", iconRes);
            object.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        settingItems.add(object);
    }

    private void showCancelAccountDialog() {
        // The "crd" role gets the citizen-account text and every other role gets the
        // parent-account text. getRole() must not be null here, or equals throws.
        String message =
                userInfo.getRole().equals("crd") ?
                        "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用"
                        : "確定要註銷家長帳號嗎？\n\n" +
                        "1-家長帳號註銷後，經重新註冊後可使用\n" +
                        "2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
        // Only the positive button starts the cancel request. The neutral button has no listener
        // and just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCancelAccount();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Success needs a non-empty array whose first object has "value" of at least 1. optInt returns
     * 0 when the key is missing, so that case counts as failure. For example, [{"value":1}] leads
     * to requestGetByCa, while [] or [{"value":0}] shows the error dialog.
     */
    private void handleDelAccountResult(JSONArray para, JSONObject extra) throws JSONException {
        if (para.length() > 0 && para.getJSONObject(0).optInt("value") >= 1) {
            requestGetByCa();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage("帳號註銷失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    /**
     * Listens on the parent fragment manager under the key "result" and is tied to this fragment's
     * lifecycle. Bundle.getString returns null for a missing key, which the About dialog treats as
     * blank.
     */
    private void registerResultListener() {
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.setFragmentResultListener("result", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                versionTitle = result.getString("versionTitle");
                versionContent = result.getString("versionContent");
            }
        });
    }

    /**
     * The order matters. The token disable call and the maintenance check build their request
     * bodies from the current globals and user before LocalDataCleaner.clear runs. A failure while
     * deleting the key or resetting preferences is only printed, and logout continues. The host
     * must be a HomepageActivityV2, or the casts below throw ClassCastException.
     */
    private void logout() {
        FavoriteBackup.backup(context);
        disableAccessToken();
        fetchMaintainInfo();
        LocalDataCleaner.clear(context);
        try {
            // The AndroidKeyStore provider must be loaded, here with a null parameter, before
            // entries can be removed.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((HomepageActivityV2) context).tabManager.signOutGoogle();
        ((HomepageActivityV2) context).tabManager.signOutFacebook();

        App.getInstance().clearAll();

        restartApp();
    }

    public static HomepageSettingFragmentV2 newInstance() {
        return new HomepageSettingFragmentV2();
    }

    /**
     * Keeps every item whose type is not "prog", and keeps "prog" items only when showMore is
     * true, preserving order. For example, types [common, prog, logout] give [common, logout] for
     * false and all three for true. A missing type reads as "" and is kept.
     */
    private List buildSettingList(boolean showMore) {
        showPrograms = showMore;
        List tempList = new ArrayList();
        for (int i = 0; i < settingItems.size(); i++) {
            JSONObject settingItem = (JSONObject) settingItems.get(i);
            if (!settingItem.optString("type").equals("prog")) {
                tempList.add(settingItem);
            } else if (showMore) {
                tempList.add(settingItem);
            }
        }
        AppLog.debug(logTag, "refresh list = " + tempList);
        return tempList;
    }

    /**
     * Passes the user's target URL with the chosen role's ca_index and school_type, and sets
     * changeRole to true.
     */
    private void openChangeRole(RoleInfo roleInfo) {
        Intent intent = new Intent(context, ChangeRoleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", userInfo.getTargetUrl());
        bundle.putString("ca_index", roleInfo.getCaIndex());
        bundle.putString("school_type", roleInfo.getSchoolType());
        bundle.putBoolean("changeRole", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void findRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    private void setupListeners() {
    }

    /**
     * Reads only the first element's "roles" array. A missing key throws JSONException out to the
     * caller. The filtered roles are saved under the user's id and idno and then read back as the
     * repository's list, and the first role of type "sch" or "sol" is opened. For example, stored
     * roles [par, sch, sol] open the "sch" role, while [par] or an empty reply log out.
     */
    private void handleRoles(@NonNull JSONArray permitRoles) throws JSONException {
        int rolesCount = permitRoles.length();
        boolean isParentOnly = true;
        if (rolesCount < 1) {
            isParentOnly = true;
        } else {
            JSONObject firstRole = permitRoles.getJSONObject(0);
            JSONArray roles = firstRole.getJSONArray("roles");

            JSONArray filteredRoles = RoleSelector.filterRolesForApp(context, roles);
            RoleRepository.getInstance(context).saveRoles(
                    filteredRoles, userInfo.getUserId(), userInfo.getIdno());

            List<RoleInfo> sortedRoles = RoleRepository.getInstance(context).getRoles();

            RoleInfo lastRole = null;

            for (int i = 0; i < sortedRoles.size(); i++) {
                RoleInfo role = sortedRoles.get(i);
                if (role.getRoleType().equals("sch") || role.getRoleType().equals("sol")) {
                    isParentOnly = false;
                    lastRole = role;
                    break;
                }
            }

            if (!isParentOnly) {
                openChangeRole(lastRole);
            }
        }

        if (isParentOnly) {
            logout();
        }
    }

    /**
     * Hands the current user's school number and school name to the parent relation screen.
     */
    private void openParentRelation() {
        Intent intent = new Intent(context, AccountParentNewRelActivity.class);
        intent.putExtra("schno", userInfo.getSchoolNo());
        intent.putExtra("schname", userInfo.getSchoolName());
        startActivity(intent);
    }

    /**
     * The dialog is kept in a field so that onResultArray or onResult can dismiss it when the
     * reply arrives. The request body is empty, and the access token is passed as a separate
     * argument.
     */
    private void requestCancelAccount() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject requestObject = new JSONObject();
        AccountApi accountApi = new AccountApi(this);
        accountApi.deleteAccount(
                appGlobals.getTargetUrlBase(),
                requestObject,
                appGlobals.getAccessToken()
        );
    }

    /**
     * Sends app id, device id, domain, the user's token, idno and the maintain version id to the
     * fixed base URL instead of the target URL. The reply comes back to this fragment's result
     * methods.
     */
    private void fetchMaintainInfo() {
        JSONObject maintainObject = new JSONObject();
        try {
            maintainObject.put("appid", appGlobals.getAppId());
            maintainObject.put("deviceid", appGlobals.getDeviceId());
            maintainObject.put("domain", appGlobals.getTargetUrlBase());
            maintainObject.put("access_token", userInfo.getToken());
            maintainObject.put("idno", userInfo.getIdno());
            maintainObject.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AccountApi accountApi = new AccountApi(this);
        accountApi.checkVersion(appGlobals.getFixedUrlBase(), maintainObject);
    }

    /**
     * Reads the same AppGlobals singleton that is held in appGlobals, but directly, so it does not
     * depend on onAttach having run.
     */
    private void requestGetByCa() {
        JSONObject getByCAObject = new JSONObject();
        try {
            getByCAObject.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AccessTokenApi tokenApi = new AccessTokenApi(this);
        tokenApi.getByCa(
                AppGlobals.getInstance().getTargetUrlBase(),
                getByCAObject,
                AppGlobals.getInstance().getAccessToken());
    }

    /**
     * The access token appears both in the JSON body and as the separate token argument of the
     * call.
     */
    private void disableAccessToken() {

        JSONObject paraObject = new JSONObject();
        try {
            paraObject.put("method", "disableAccessToken");
            paraObject.put("access_token", appGlobals.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AccessTokenApi accessTokenApi = new AccessTokenApi(this);
        accessTokenApi.disableAccessToken(
                appGlobals.getTargetUrlBase(),
                paraObject,
                appGlobals.getAccessToken()
        );
    }

    /**
     * Binds the filtered JSONObject list it is given. It keeps that list reference rather than
     * making a copy, and uses fields of the outer fragment for styling and click handling.
     */
    public class SettingAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        class SettingViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView iconView;
            AlleTextView title;

            SettingViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                iconView = v.findViewById(R.id.iconImg);
                // The title id is taken from the banner library's R class, so item_settinglist_v2
                // must hold a view with that id, or title stays null and binding throws into the
                // catch.
                title = v.findViewById(com.youth.banner.R.id.text);
            }
        }

        public SettingAdapter(Context context, List list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        /**
         * Dispatches on the displayed label, so any label changed in buildSettings must be changed
         * in the matching case here. The system announcement label comes from a string resource,
         * which is why it is compared in default. Unmatched labels do nothing.
         */
        private void onItemClick(String name) {
            Intent intent;
            switch (name) {
                case "註銷民眾帳號":
                case "註銷家長帳號":
                    showCancelAccountDialog();
                    break;
                case "密碼鎖定":
                    startActivity(new Intent(context, ScreenSaveSettingActivity.class));
                    break;
                case "關於": {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // isBlank treats null, empty and whitespace-only values alike, so any of them
                    // falls back to the app version name and the placeholder message.
                    builder.setTitle(
                            StringUtil.isBlank(versionTitle) ?
                                    appGlobals.getVersionName() : versionTitle);
                    builder.setMessage(
                            StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
                    builder.setPositiveButton("確定", null);
                    builder.create().show();
                    break;
                }
                case "登出": {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setMessage("確認登出?")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout();
                                }
                            }).setNeutralButton(R.string.cancel, null).show();
                    break;
                }
                case "新增子女":
                    openParentRelation();
                    break;
                case "切換身分":
                    intent = new Intent(context, RoleManagerActivity.class);
                    startActivity(intent);
                    break;
                case "裝置管理":
                    intent = new Intent(context, DeviceManagerActivity.class);
                    startActivity(intent);
                    break;
                case "手機條碼載具":
                    intent = new Intent(context, PayeasySettingActivity.class);
                    startActivity(intent);
                    break;
                case "家長簽章密碼":
                    intent = new Intent(context, StdLeaveSettingActivity.class);
                    startActivity(intent);
                    break;
                case "QRCode驗證": {
                    // PermissionChecker receives the context cast to Activity. Without camera
                    // permission the method returns and no activity starts.
                    boolean havePermission = PermissionChecker.checkCameraPermission((Activity) context);
                    if (!havePermission) {
                        return;
                    }
                    intent = new Intent(context, QrcodeCheckActivity.class);
                    startActivity(intent);
                    break;
                }
                case "自訂首頁卡片":
                    intent = new Intent(context, CardManagerActivity.class);
                    // Started for a result with request code 912, unlike the other screens, which
                    // use plain startActivity.
                    startActivityForResult(intent, 912);
                    break;
                case "綁定第三方登入":
                    intent = new Intent(context, ThirdPartyAccountActivity.class);
                    startActivity(intent);
                    break;
                case "操作說明":
                    intent = new Intent(context, GuideActivity.class);
                    startActivity(intent);
                    break;
                default:
                    if (name.equals(inflater.getContext().getString(R.string.system_announce))) {
                        intent = new Intent(context, MaintainAnnounceActivity.class);
                        startActivity(intent);
                    }
                    break;

            }
        }

        private void applyCardStyle(SettingViewHolder settingViewHolder) {
            // The shared styler is reset first so that settings from the previous holder are not
            // carried over. It then applies two background colors, corner radius and padding to
            // the row layout.
            styler.reset()
                    .backgroundColors("#ffffff", "#e8e8e8")
                    .cornerRadius(plusHalfMargin)
                    .padding(plusHalfMargin, plusHalfMargin, doubleMargin, doubleMargin)
                    .applyTo(settingViewHolder.layout);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                JSONObject json = (JSONObject) items.get(position);
                SettingViewHolder vh = (SettingViewHolder) holder;
                String type = json.optString("type");

                applyCardStyle(vh);

                // Only the last row gets a bottom margin, doubleMargin converted from dp to
                // pixels. Every other row is set back to 0 because holders are recycled, and a
                // holder that once showed the last row would otherwise keep its margin.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) vh.layout.getLayoutParams();
                if (items.size() - 1 == position) {
                    params.bottomMargin =
                            Math.round(DensityUtil.dpToPx(doubleMargin, context));
                } else {
                    params.bottomMargin = 0;
                }

                final String name = json.optString("name");
                int iconRes = json.optInt("icon");
                // The logout row gets red text, and no icon tint is set on it here. Every other
                // row gets a green icon tint and black text.
                if ("登出".equals(name)) {
                    vh.title.setTextColor(Color.parseColor("#e33333"));
                } else {
                    vh.iconView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0fa054")));
                    vh.title.setTextColor(Color.parseColor("#000000"));
                }

                vh.iconView.setImageResource(iconRes);
                vh.title.setText(name);

                // The listener captures this binding's name and is replaced on every bind, so
                // recycled holders dispatch the label they currently show.
                vh.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(name);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v;
            v = inflater.inflate(R.layout.item_settinglist_v2, parent, false);
            return new SettingViewHolder(v);
        }
    }

    public void restartApp() {
        // Asks the package manager for this app's launcher intent. CLEAR_TOP is added only when
        // that intent is not null.
        Intent mStartActivity = context.
                getApplicationContext().
                getPackageManager().
                getLaunchIntentForPackage(
                        context.
                                getApplicationContext()
                                .getPackageName());
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(mStartActivity);
        // Runs right after the relaunch is started, so the current process state is dropped while
        // the launcher activity starts again.
        appGlobals.exitApp();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        // The context and globals are stored here because onCreateView, buildSettings and the API
        // callbacks all use them.
        this.context = context;
        appGlobals = AppGlobals.getInstance();
        attached = true;
        try {
            // The host must implement DataListener. Otherwise a ClassCastException with a
            // descriptive message is thrown and attaching fails.
            dataListener = (DataListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFrameLayoutListener");
        }
    }

    /**
     * Clears and rebuilds the rows from the role and the permission map, then installs a new
     * adapter. It needs recyclerView and userInfo, so it only works after onCreateView has found
     * the view. An exception stops the remaining rows, but rows already added are still shown. For
     * example, role "par" with no permissions and only parent roles gives device management,
     * signature password, parent cancellation, announcement, third-party binding, guide, about and
     * logout.
     */
    public HomepageSettingFragmentV2 buildSettings() {
        settingItems.clear();

        try {
            if (AppGlobals.getInstance().getPermissionMap().containsKey("par_reg")
                    && (userInfo.getRole().equals("sch")
                    || userInfo.getRole().equals("par")
                    || userInfo.getRole().equals("sol"))) {
                addItem("common", "新增子女", R.drawable.icon_addchild_v1);
            }
            addItem("common", "裝置管理", R.drawable.icon_device_manage_v1);
            if (userInfo.getRole().equals("par"))
                addItem("common", "家長簽章密碼", R.drawable.icon_signature_password_v1);
            if (!userInfo.getRole().equals("std") && !userInfo.getRole().equals("sch"))
                addItem("common", userInfo.getRole().equals("crd") ? "註銷民眾帳號" : "註銷家長帳號", R.drawable.icon_cancel_account_v1);
            addItem("common", getString(R.string.system_announce), R.drawable.icon_ann_v1);

            // Third-party binding is offered only when every stored role is a parent role
            List<RoleInfo> currentRoleInfoList = RoleRepository.getInstance(context).getRoles();
            // An empty role list leaves this flag true, so third-party binding is also offered
            // when no roles are stored.
            boolean onlyParentRoles = true;
            for (RoleInfo roleInfo : currentRoleInfoList) {
                if (!"par".equals(roleInfo.getRoleType())) {
                    onlyParentRoles = false;
                    break;
                }
            }
            if (onlyParentRoles) {
                addItem("third_party_account", "綁定第三方登入", R.drawable.icon_link2);
            }
            addItem("guide", "操作說明", R.drawable.icon_guide_v1);
            addItem("about", "關於", R.drawable.icon_about_v1);
            if (AppGlobals.getInstance().getPermissionMap().containsKey("screen_saver")) {
                addItem("common", "密碼鎖定", R.drawable.icon_password_lock_v1);
            }
            if (!userInfo.getRole().equals("tourist")) {
                addItem("logout", "登出", R.drawable.icon_logout_v1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.debug(logTag, "setting list = " + settingItems);

        // The list starts with showMore false, so rows of type "prog" are hidden.
        settingAdapter = new SettingAdapter(context, buildSettingList(false));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(settingAdapter);

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_homepage_setting_v2, container, false);
        // The user is loaded before buildSettings, because every role check there calls getRole()
        // on it.
        userInfo = AccountManager.getInstance(context).getCurrentUser();

        styler = ViewStyler.with(context);
        quarterMargin = styler.getDimen(R.dimen.margin_quarter);
        halfMargin = styler.getDimen(R.dimen.margin_half);
        margin = styler.getDimen(R.dimen.margin);
        plusHalfMargin = styler.getDimen(R.dimen.margin_plus_half);
        doubleMargin = styler.getDimen(R.dimen.margin_double);

        // Registered on each view creation. Passing this fragment as owner ties the listener to
        // its lifecycle.
        registerResultListener();

        findRecyclerView(rootView);
        setupListeners();
        buildSettings();

        return rootView;
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) throws JSONException {

        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        switch (apiName) {
            case "getProgauth_web":
                handleRoles(para);
                break;
            case "delAccount":
                handleDelAccountResult(para, extra);
        }
    }

    @Override
    public void onResult(JSONObject para, String apiName) {

        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        try {
            // Falls back to the unknown-error string resource when the reply has no "message" key.
            String error = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(error.substring(error.indexOf(":") + 1))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
