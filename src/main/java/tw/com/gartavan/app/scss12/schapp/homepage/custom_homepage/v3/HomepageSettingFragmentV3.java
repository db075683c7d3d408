/*
 * Builds and runs the settings screen of the v3 homepage: a vertical list of tappable cards whose
 * entries depend on the current user's role, server permissions and feature flags. onCreateView
 * loads the user and the margins, registers for version info, finds the RecyclerView and then
 * calls buildSettingList. That method fills settingItems with JSON entries and hands the visible
 * ones to the inner SettingAdapter. A tap on a card is routed by its "action" key to another
 * screen, a dialog, account deletion or logout. Network calls report back through onResult for
 * errors and onResultArray for data; both close the shared progress dialog first, and a successful
 * deletion leads on to a role lookup that either switches role or logs out.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AccessTokenApi;
import app.api.AccountApi;

import app.core.AppLog;
import app.core.AppGlobals;

import app.listener.UploadResultListener;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import user.RoleInfo;
import user.UserInfo;

import app.core.ApiErrorListener;

import base.LocalDataCleaner;

import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.servicedialog.CustomerServiceDialog;

import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.CardManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.LoginRecordActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.RoleManagerActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.RoleRepository;
import app.core2.AccountManager;

import headshot.PermissionChecker;

import app.feature.FeatureFlags;

import app.login.RoleSelector;

import app.backup.FavoriteBackup;

public class HomepageSettingFragmentV3 extends Fragment implements UploadResultListener {
    /**
     * Keeps only the text after the last dot of the runtime class name and uses it as the log tag;
     * for example "a.b.HomepageSettingFragmentV3" gives "HomepageSettingFragmentV3".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private Context context;
    /**
     * Holds one JSONObject per setting, with the keys action, name, icon and type.
     * buildSettingList rebuilds it from scratch on each call.
     */
    private List settingItems = new ArrayList();
    private AppGlobals session;
    private ViewStyler ly;
    /**
     * The margin fields are read in onCreateView from dimension resources. marginPlusHalf and
     * marginDouble size each card's corners and padding, and marginDouble is also passed through
     * dpToPx to give the last card its bottom gap.
     */
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;
    private float marginQuarter;
    private float marginHalf;
    private boolean attached = false;
    /**
     * Records the flag that was last passed to buildVisibleList.
     */
    private boolean showProgress;
    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    private int counter = 0;
    private UserInfo user;
    /**
     * requestDeleteAccount creates and shows this dialog, and both API callbacks dismiss it if it
     * is still showing.
     */
    private ProgressDialog progressDialog;
    private ApiErrorListener listener;
    /**
     * Both fields are filled from the fragment result registered in registerVersionResultListener
     * and are shown by the "about" entry. They stay null until such a result arrives.
     */
    private String versionTitle;
    private String versionContent;

    public static HomepageSettingFragmentV3 newInstance() {
        return new HomepageSettingFragmentV3();
    }

    /**
     * Stores the host context and the global session before any view is built. The host must
     * implement ApiErrorListener; otherwise the cast fails and a ClassCastException is rethrown,
     * so the fragment cannot attach to any other kind of host.
     */
    @Override public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        this.context = context;
        session = AppGlobals.getInstance();
        attached = true;

        try {
            listener = (ApiErrorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFrameLayoutListener");
        }
    }

    /**
     * Needs both user and recyclerView to be set, so it only works after onCreateView has read the
     * user and called initRecyclerView. Cards appear in the order of the calls below. For example,
     * a "par" user with the par_reg permission, both flags off and no screen_saver permission
     * gets: addChild, deviceManage, customCard, signature, cancelAccount with the parent wording,
     * announce, guide, about and logout.
     */
    public HomepageSettingFragmentV3 buildSettingList() {
        // Clearing first means a repeated call replaces the list instead of adding duplicates.
        this.settingItems.clear();

        try {
            // The check short-circuits, so the role is not read when the par_reg permission is
            // absent.
            if (
                    AppGlobals.getInstance().getPermissionMap().containsKey("par_reg") &&
                            (
                                    user.getRole().equals("sch") ||
                                            user.getRole().equals("par") ||
                                            user.getRole().equals("sol")
                            )
            ) {
                addSettingItem("common", "addChild", "新增子女", R.drawable.icon_addchild_v1);
            }

            addSettingItem("common", "deviceManage", "裝置管理", R.drawable.icon_device_manage_v1);

            if (FeatureFlags.isEnabled(17)) {
                addSettingItem("common", "loginRecord", "登入紀錄", R.drawable.icon_login_record);
            }

            if (!user.getRole().equals("crd")) {
                addSettingItem("common", "customCard", "自訂首頁卡片", R.drawable.icon_custom_card_v1);
            }

            if (user.getRole().equals("par")) {
                addSettingItem("common", "signature", "家長簽章密碼", R.drawable.icon_signature_password_v1);
            }

            // Students and school accounts never get the cancellation entry. The crd role gets the
            // citizen wording and every other role gets the parent wording.
            if (!user.getRole().equals("std") && !user.getRole().equals("sch")) {
                addSettingItem(
                        "common",
                        "cancelAccount",
                        (user.getRole().equals("crd") ? "註銷民眾帳號" : "註銷家長帳號"),
                        R.drawable.icon_cancel_account_v1
                );
            }

            addSettingItem("common", "announce", getString(R.string.system_announce), R.drawable.icon_ann_v1);

            if (FeatureFlags.isEnabled(14)) {
                addSettingItem("service", "customService", "客服資訊", R.drawable.icon_customer_service_v1);
            }

            addSettingItem("guide", "guide", "操作說明", R.drawable.icon_guide_v1);
            addSettingItem("about", "about", "關於", R.drawable.icon_about_v1);

            if (AppGlobals.getInstance().getPermissionMap().containsKey("screen_saver")) {
                addSettingItem("common", "passwordLock", "密碼鎖定", R.drawable.icon_password_lock_v1);
            }

            // Every role except "tourist" can log out, so a tourist's list ends with "about" or
            // "passwordLock".
            if (!user.getRole().equals("tourist")) {
                addSettingItem("logout", "logout", "登出", R.drawable.icon_logout_v1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.debug(tag, "setting list = " + this.settingItems);
        // Passing false hides entries of type "prog". None of the entries added above uses that
        // type, so all of them are shown.
        this.adapter = new SettingAdapter(this.context, this.buildVisibleList(false));
        // Each call replaces the layout manager and the adapter. The method returns this so that
        // calls can be chained.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setAdapter(this.adapter);
        return this;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_homepage_setting_v3, container, false);
        // The user must be loaded before buildSettingList, because all of its role checks read
        // this field.
        this.user = AccountManager.getInstance(context).getCurrentUser();
        this.ly = ViewStyler.with(context);
        marginQuarter = ly.getDimen(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.margin_quarter);
        marginHalf = ly.getDimen(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.margin_half);
        margin = ly.getDimen(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.margin);
        marginPlusHalf = ly.getDimen(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.margin_plus_half);
        marginDouble = ly.getDimen(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.margin_double);

        // The order matters: the RecyclerView has to be found before buildSettingList sets its
        // adapter.
        this.registerVersionResultListener();
        this.initRecyclerView(rootView);
        this.setupViews();
        buildSettingList();
        return rootView;
    }

    private void setupViews() {

    }

    private void registerVersionResultListener() {
        // Listens on the parent FragmentManager under the key "result". Because the listener is
        // tied to this fragment's lifecycle, it is removed when the fragment is destroyed. Each
        // result overwrites both version fields, and a missing key sets its field to null.
        getParentFragmentManager().setFragmentResultListener("result", this, new FragmentResultListener() {
            @Override public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                versionTitle = result.getString("versionTitle");
                versionContent = result.getString("versionContent");
            }
        });
    }

    /**
     * Copies settingItems in order and keeps entries of type "prog" only when showProgress is
     * true. For example, items of types [common, prog, logout] with false give [common, logout].
     */
    private List buildVisibleList(boolean showProgress) {
        this.showProgress = showProgress;
        List list = new ArrayList();

        for (int i = 0; i < this.settingItems.size(); i++) {
            JSONObject item = (JSONObject) this.settingItems.get(i);
            if (item.optString("type").equals("prog")) {
                if (showProgress) list.add(item);
            } else {
                list.add(item);
            }
        }

        AppLog.debug(tag, "refresh list = " + list);
        return list;
    }

    private void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    private void startChangeRole(RoleInfo roleInfo) {
        // Opens ChangeRoleActivity with the current user's target URL, the chosen role's ca_index
        // and school_type, and a flag that marks it as a role change.
        Intent intent = new Intent(context, ChangeRoleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", user.getTargetUrl());
        bundle.putString("ca_index", roleInfo.getCaIndex());
        bundle.putString("school_type", roleInfo.getSchoolType());
        bundle.putBoolean("changeRole", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The favorites backup and the two server requests are issued first, while the session and the
     * user still hold the current account. Only after that are the local data, the keystore entry,
     * the preferences and the app state cleared, and then the app restarts.
     */
    private void logout() {
        FavoriteBackup.backup(context);
        this.requestDisableAccessToken();
        this.requestAppVersion();
        LocalDataCleaner.clear(context);
        try {
            // load(null) is required before entries of the AndroidKeyStore provider can be used.
            // If anything in this block throws, the preference edits below are skipped, but
            // clearAll and the restart still run.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");
            // Resets the agency flag, empties its time and removes the stored webview cookies.
            // apply() writes them asynchronously.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        App.getInstance().clearAll();
        this.restartApp();
    }

    // Switches to the first school role found, otherwise logs out.
    private void handleRoleResult(JSONArray para) throws JSONException {
        // An empty result array leads straight to logout.
        if (para.length() < 1) {
            logout();
            return;
        }

        JSONObject object = para.getJSONObject(0);
        JSONArray array = object.getJSONArray("roles");
        // The roles of the first element are filtered for this app and saved under the current
        // account id and idno. The list is then read back from the repository, so the loop sees
        // the stored roles rather than the raw array.
        JSONArray Fliterarray = RoleSelector.filterRolesForApp(context, array);
        RoleRepository.getInstance(context).saveRoles(Fliterarray, this.user.getAccountId(), this.user.getIdno());

        List roleInfos = RoleRepository.getInstance(context).getRoles();
        RoleInfo roleInfo = null;
        boolean schoolLoginFailed = true;

        // Only "sch" and "sol" count here. For example, stored roles [par, sol, sch] stop at index
        // 1 with sol, and that role goes to startChangeRole. With [par, std] the flag stays true
        // and the user is logged out.
        for (int i = 0; i < roleInfos.size(); i++) {
            roleInfo = (RoleInfo) roleInfos.get(i);
            if (roleInfo.getRoleType().equals("sch") || roleInfo.getRoleType().equals("sol")) {
                schoolLoginFailed = false;
                break;
            }
        }

        if (schoolLoginFailed) {
            logout();
            return;
        }

        startChangeRole(roleInfo);
    }

    private void openAccountParentNewRel() {
        // Reached from the addChild entry; passes the current user's school number and school name
        // to the next screen.
        Intent intent = new Intent(context, AccountParentNewRelActivity.class);

        intent.putExtra("schno", this.user.getSchoolNo());
        intent.putExtra("schname", this.user.getSchoolName());
        startActivity(intent);
    }

    private void addSettingItem(String type, String action, String name, int iconResId) {
        // The entry is appended even if a put fails, so the list order always matches the order of
        // the calls.
        JSONObject object = new JSONObject();

        try {
            object.put("action", action);
            object.put("name", name);
            object.put("icon", iconResId);
            object.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.settingItems.add(object);
    }

    private void requestDeleteAccount() {
        // A new dialog is created for each request and is closed by whichever callback arrives.
        // The request body is empty; only the session's target URL and access token are passed.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject keys = new JSONObject();
        new AccountApi(this).deleteAccount(session.getTargetUrlBase(), keys, session.getAccessToken());
    }

    private void requestAppVersion() {
        JSONObject keys = new JSONObject();

        try {
            // The version check goes to the maintain domain, not to the school's target URL. It
            // carries the app and device ids, the user's token and idno, and the version id from
            // resources. logout is the only caller.
            keys.put("appid", session.getAppId());
            keys.put("deviceid", session.getDeviceId());
            keys.put("domain", session.getTargetUrlBase());
            keys.put("access_token", user.getToken());
            keys.put("idno", user.getIdno());
            keys.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AccountApi(this).checkVersion(session.getMaintainDomain(), keys);
    }

    private void requestCaList() {
        JSONObject keys = new JSONObject();

        try {
            keys.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called only after a successful account deletion; the keys just name the method.
        new AccessTokenApi(this).getByCa(AppGlobals.getInstance().getTargetUrlBase(), keys, AppGlobals.getInstance().getAccessToken());
    }

    private void requestDisableAccessToken() {
        JSONObject keys = new JSONObject();

        try {
            // The token is sent both in the request body and as the call's access token.
            keys.put("method", "disableAccessToken");
            keys.put("access_token", session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AccessTokenApi(this).disableAccessToken(session.getTargetUrlBase(), keys, session.getAccessToken());
    }

    /**
     * Handles failed requests by showing the server's message, or a generic error when it has
     * none. Only the text after the first colon is shown: "E12:Not found" becomes "Not found".
     * Without a colon, indexOf returns -1, so the whole message is kept.
     */
    @Override public void onResult(JSONObject result, String action) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        try {
            String errorMessage;
            if (result.has("message")) {
                errorMessage = result.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }

            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "delAccount" and "getProgauth_web" are handled. Any other action, such as the version
     * check sent during logout, is only logged and closes the progress dialog. A JSONException
     * thrown by a handler goes on to the caller.
     */
    @Override public void onResultArray(JSONArray para, String action, JSONObject Extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + action + " para = " + para + " extra = " + Extra);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        switch (action) {
            case "delAccount":
                this.handleDeleteAccountResult(para, Extra);
                break;
            case "getProgauth_web":
                this.handleRoleResult(para);
                break;
        }
    }

    private void handleDeleteAccountResult(JSONArray para, JSONObject Extra) throws JSONException {
        // Success needs a first element whose "value" is at least 1. A missing value reads as 0,
        // and an empty array also counts as failure. For example, [{"value":1}] goes on to
        // requestCaList, while [{"value":0}] shows the failure dialog.
        if (para.length() > 0 && para.getJSONObject(0).optInt("value") >= 1) {
            this.requestCaList();
        } else {
            StyledDialogBuilder.with(context)
                    .setCancelable(false)
                    .setTitle(getString(R.string.error))
                    .setMessageText("帳號註銷失敗！")
                    .setConfirmButton(getString(R.string.confirm), null)
                    .show();
        }
    }

    private void showCancelAccountDialog() {
        String dialogStr;

        // The wording follows the same role split as the list label: crd gets the citizen text,
        // and every other role gets the parent text.
        if (this.user.getRole().equals("crd")) {
            dialogStr = "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用";
        } else {
            dialogStr = "確定要註銷家長帳號嗎？\n\n1-家長帳號註銷後，經重新註冊後可使用\n2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
        }

        String finalDialogStr = dialogStr;

        // The dialog can only be closed with its buttons, and only the confirm button starts the
        // deletion request.
        StyledDialogBuilder.with(context)
                .setCancelable(false)
                .setMessageText(finalDialogStr).setMessageGravity(Gravity.LEFT)
                .setCancelButton(getString(R.string.cancel), null)
                .setConfirmButton(getString(R.string.confirm), (view) -> {
                    requestDeleteAccount();
                }).show();
    }

    /**
     * Binds each entry's name and icon into a styled card and routes taps to handleAction. The
     * adapter keeps the list it is given by reference, so any change to that list must be followed
     * by an adapter notification.
     */
    public class SettingAdapter extends RecyclerView.Adapter {
        private List items;
        private final LayoutInflater inflater;

        public SettingAdapter(Context context, List list) {
            this.inflater = LayoutInflater.from(context);
            this.items = list;
        }

        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_settinglist_v3, parent, false);
            return new SettingViewHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                JSONObject item = (JSONObject) items.get(position);
                SettingViewHolder sViewHolder = (SettingViewHolder) holder;
                String type = item.optString("type");

                // Styling is applied again on every bind because row views are recycled.
                applyCardStyle(sViewHolder);

                ViewGroup.MarginLayoutParams marginLayoutParams = (RecyclerView.LayoutParams) sViewHolder.layout.getLayoutParams();
                // Only the last card gets a bottom margin, marginDouble converted by dpToPx. Every
                // other row is reset to 0 so that a recycled former last row does not keep the
                // gap.
                if ((items.size() - 1) == position) {
                    marginLayoutParams.bottomMargin = Math.round(DensityUtil.dpToPx(marginDouble, context));
                } else {
                    marginLayoutParams.bottomMargin = 0;
                }

                String title = item.optString("name");
                int iconResId = item.optInt("icon");

                // The logout entry is recognised by its label, not by its action, and gets red
                // text. Every other entry gets an icon tinted with the theme color and black text.
                // A malformed theme color throws here, and the catch leaves the row only partly
                // bound.
                if ("登出".equals(title)) {
                    sViewHolder.title.setTextColor(Color.parseColor("#e33333"));
                } else {
                    sViewHolder.icon.setImageTintList(ColorStateList.valueOf(Color.parseColor(AppGlobals.getInstance().getThemeColor())));
                    sViewHolder.title.setTextColor(Color.parseColor("#000000"));
                }

                sViewHolder.icon.setImageResource(iconResId);
                sViewHolder.title.setText(title);

                // The listener captures the bound item, so each click acts on the entry that was
                // shown at bind time.
                sViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        handleAction(item);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void applyCardStyle(SettingViewHolder sViewHolder) {
            // reset() clears the earlier settings on the shared styler before it applies the
            // card's two background colors, rounded corners and padding.
            ly.reset()
                    .backgroundColors("#ffffff", "#e8e8e8")
                    .cornerRadius(marginPlusHalf)
                    .padding(marginPlusHalf, marginPlusHalf, marginDouble, marginDouble)
                    .applyTo(sViewHolder.layout);
        }

        private void handleAction(JSONObject item) {
            // An action with no matching case does nothing.
            String action = item.optString("action");

            switch (action) {
                case "mobileBarcode":
                    startActivity(new Intent(context, PayeasySettingActivity.class));
                    break;
                case "deviceManage":
                    startActivity(new Intent(context, DeviceManagerActivity.class));
                    break;
                case "loginRecord":
                    startActivity(new Intent(context, LoginRecordActivity.class));
                    break;
                case "passwordLock":
                    startActivity(new Intent(context, ScreenSaveSettingActivity.class));
                    break;
                case "QRCode驗證":
                    // The QR screen opens only when the checker reports camera permission. The
                    // context must be an Activity for this cast to succeed.
                    if (PermissionChecker.checkCameraPermission((Activity) context)) {
                        startActivity(new Intent(context, QrcodeCheckActivity.class));
                    }
                    break;
                case "customService":
                    new CustomerServiceDialog().showCustomerServiceDialog(context);
                    break;
                case "customCard":
                    startActivityForResult(new Intent(context, CardManagerActivity.class), 912);
                    break;
                case "切換身分":
                    startActivity(new Intent(context, RoleManagerActivity.class));
                    break;
                case "cancelAccount":
                    showCancelAccountDialog();
                    break;
                case "about":
                    // Shows the version info from the fragment result when there is any. A blank
                    // title falls back to the session's version name, and blank content falls back
                    // to a fixed no-info message.
                    StyledDialogBuilder.with(context)
                            .setCancelable(false)
                            .setTitle((StringUtil.isBlank(versionTitle) ? session.getVersionName() : versionTitle))
                            .setMessageText((StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent))
                            .setConfirmButton(getString(R.string.confirm), null)
                            .show();
                    break;
                case "signature":
                    startActivity(new Intent(context, StdLeaveSettingActivity.class));
                    break;
                case "addChild":
                    openAccountParentNewRel();
                    break;
                case "announce":
                    startActivity(new Intent(context, MaintainAnnounceActivity.class));
                    break;
                case "logout":
                    // Logout runs only after the user confirms, and the dialog cannot be dismissed
                    // by tapping outside it.
                    StyledDialogBuilder.with(context)
                            .setCancelable(false)
                            .setMessageText("確認登出?")
                            .setCancelButton(getString(R.string.cancel), null)
                            .setConfirmButton(getString(R.string.confirm), (view) -> {
                                logout();
                            }).show();
                    break;
                case "guide":
                    startActivity(new Intent(context, GuideActivity.class));
                    break;
            }
        }

        @Override public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the card layout, icon and title views once for each inflated row.
         */
        class SettingViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView icon;
            AlleTextView title;

            SettingViewHolder(@NonNull View itemView) {
                super(itemView);
                this.layout = itemView.findViewById(R.id.layout);
                this.icon = itemView.findViewById(R.id.iconImg);
                this.title = itemView.findViewById(com.youth.banner.R.id.text);
            }
        }
    }

    /**
     * Called at the end of logout. Starts the package's launch activity with
     * FLAG_ACTIVITY_CLEAR_TOP, so that activities above it are cleared, and then hands over to the
     * session's exit routine.
     */
    public void restartApp() {
        Intent intent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        session.exitApp();
    }
}
