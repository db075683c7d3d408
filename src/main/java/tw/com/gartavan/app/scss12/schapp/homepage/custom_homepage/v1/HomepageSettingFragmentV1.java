/*
 * Builds the settings screen as a list of JSONObject entries, each with a headline, an icon
 * resource and a type, chosen from the current user's role and the global permission map, and
 * shows them in a RecyclerView through the inner SettingAdapter. A tap on an entry is routed by
 * its headline text to another activity, a dialog, or the logout and account-deletion flows. The
 * fragment is the UploadResultListener for its own API calls: a deletion result leads to a role
 * fetch, and that response either switches to a school role or logs out. onAttach must run before
 * onCreateView, because context and session are set there and used to build the list.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AccessTokenApi;
import app.api.AccountApi;
import app.backup.FavoriteBackup;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.UploadResultListener;
import app.login.RoleSelector;
import app.ui.DensityUtil;
import app.ui.ViewStyler;

import app.core2.AccountManager;
import app.core2.RoleRepository;

import base.LocalDataCleaner;

import headshot.HeadShotChangeManager;
import headshot.PermissionChecker;

import host.HostListener;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import user.RoleInfo;
import user.UserInfo;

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

//設定頁面:顯示設定選項清單並處理各選項的動作
public class HomepageSettingFragmentV1 extends Fragment  implements UploadResultListener {

    /**
     * Keeps only the text after the last dot of the class name, so "a.b.HomepageSettingFragmentV1"
     * becomes "HomepageSettingFragmentV1" for log output.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private Context context;
    private AppGlobals session;
    private HostListener hostListener;
    private ProgressDialog progressDialog;
    private String versionTitle, versionContent;
    private ViewStyler dimens;
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble;
    private UserInfo user;
    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    private boolean showProgress;
    /**
     * Holds the full set of entries for the current user; setupList clears it and refills it on
     * each call, and buildItemList then filters it into the list the adapter gets.
     */
    private List settingItems = new ArrayList();
    private boolean attached = false;
    private int itemIndex = 0;

    /**
     * Stores the headline under "name" and the category under "type", so the two parameters are
     * swapped relative to their names; adapter clicks match on "name", while buildItemList filters
     * on "type".
     */
    private void addSettingItem(String itemName, String itemHeadline, int mItemIConId) {
        JSONObject mJSONObjItem = new JSONObject();
        try {
            mJSONObjItem.put("name", itemHeadline);
            mJSONObjItem.put("icon", mItemIConId);
            mJSONObjItem.put("type", itemName);
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        this.settingItems.add(mJSONObjItem);
    }

    /**
     * The "crd" role gets one message, and every other role gets a longer message saying only the
     * parent account is removed; confirming starts requestDeleteAccount, and the neutral button
     * just closes the dialog.
     */
    private void showCancelAccountDialog() {
        String mDialogMsg = this.user.getRole().equals("crd") ? "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用" : "確定要註銷家長帳號嗎？\n\n1-家長帳號註銷後，經重新註冊後可使用\n2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
        new AlertDialog.Builder(context).setTitle(R.string.notice).setMessage(mDialogMsg).setPositiveButton(R.string.confirm, (dialog, which) -> this.requestDeleteAccount()).setNeutralButton(R.string.cancel, null).show();
    }

    /**
     * Runs from onResultArray for "delAccount", after the progress dialog from
     * requestDeleteAccount has been dismissed.
     */
    private void handleDeleteAccountResult(JSONArray array, JSONObject extra) throws JSONException {
        // Success needs a non-empty array whose first object has "value" of at least 1; optInt
        // returns 0 when the key is missing, so an absent value counts as failure. On success the
        // role list is fetched again, which leads to handleRolesResponse.
        if (array.length() > 0 && array.getJSONObject(0).optInt("value") >= 1) {
            requestCaList();
        } else {
            //提示錯誤訊息
            new AlertDialog.Builder(this.context).setTitle(R.string.error).setMessage("帳號註銷失敗").setPositiveButton(R.string.confirm, null).show();
        }
    }

    /**
     * The listener is tied to this fragment's lifecycle, so results posted under key "result" are
     * delivered only while it is at least started.
     */
    private void registerVersionResultListener() {
        //跨 Fragment 的溝通方式
        this.getParentFragmentManager().setFragmentResultListener("result", this, (key, bundle) -> {
            // These values are used only by the about dialog, which falls back to the session
            // version name and a fixed text when they are blank.
            HomepageSettingFragmentV1.this.versionTitle = bundle.getString("versionTitle");
            HomepageSettingFragmentV1.this.versionContent = bundle.getString("versionContent");
        });
    }

    public static HomepageSettingFragmentV1 newInstance() {
        return new HomepageSettingFragmentV1();
    }

    //只有在參數為 true 時才保留 prog 類型的項目
    private List buildItemList(boolean showCancelAccount) {
        // Records the flag in showProgress; nothing else in this class reads it.
        showProgress = showCancelAccount;
        List list = new ArrayList();
        for (int i = 0; i < settingItems.size(); i++) {
            JSONObject json = (JSONObject) settingItems.get(i);
            // Entries of type "prog" pass only when the flag is true. setupList passes false, but
            // addCommonSettings adds only the types common, guide, about and logout, so every
            // entry it adds reaches the adapter.
            if (json.optString("type").equals("prog") == true) {
                if (showCancelAccount)
                    list.add(json);

            } else {
                list.add(json);
            }
        }

        AppLog.debug(logTag, "refresh list = " + list);
        return list;
    }

    /**
     * ChangeRoleActivity gets the user's target URL plus the chosen role's CA index and school
     * type, and changeRole=true marks this as a switch rather than a first login.
     */
    private void openChangeRole(RoleInfo role){
        Intent intent= new Intent(context, ChangeRoleActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("targetUrl",            user.getTargetUrl());
        mBundle.putString("ca_index",                     role.getCaIndex());
        mBundle.putString("school_type",              role.getSchoolType());
        mBundle.putBoolean("changeRole",                       true);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    private void bindRecyclerView(View mView) {
        recyclerView = mView.findViewById(R.id.recyclerView);
    }

    private void setupPlaceholder(){

    }

    //沒有身分資料或找不到 sch/sol 身分時直接登出,否則切換到該身分
    private void handleRolesResponse(JSONArray roleData) throws JSONException {
        // An empty response means no role data came back, so the session is ended.
        if (roleData.length() < 1) {
            logout();
            return;
        }

        // Only the first element's "roles" array is read; it is filtered for this app and saved
        // under the user's id and idno before being read back.
        JSONArray allRoles = roleData.getJSONObject(0).getJSONArray("roles");
        JSONArray filteredRoles = RoleSelector.filterRolesForApp(context, allRoles);
        RoleRepository.getInstance(context).saveRoles(filteredRoles, user.getUserId(), user.getIdno());

        // Reading the roles back from RoleRepository means the search below runs over the saved,
        // filtered list, not the raw response.
        List rolePerms = RoleRepository.getInstance(context).getRoles();
        boolean isInvalid = true;
        RoleInfo selectedRole = null;

        // Takes the first "sch" or "sol" role in list order; for saved roles [par, sch, sol] the
        // "sch" entry is chosen and the loop stops.
        for (int i = 0; i < rolePerms.size(); i++) {
            RoleInfo temp = (RoleInfo) rolePerms.get(i);
            if (temp.getRoleType().equals("sch") || temp.getRoleType().equals("sol")) {
                isInvalid = false;
                selectedRole = temp;
                break;
            }
        }

        // No school-type role remains after the parent account is removed, so the user is logged
        // out instead of switched.
        if (isInvalid) {
            logout();
            return;
        }

        openChangeRole(selectedRole);
    }

    private void openParentNewRel() {
        Intent mIntent = new Intent(context, AccountParentNewRelActivity.class);
        mIntent.putExtra("schno", user.getSchoolNo());
        mIntent.putExtra("schname", user.getSchoolName());
        startActivity(mIntent);
    }

    /**
     * Binds each JSONObject to a row, styles it, and on click routes the entry's headline through
     * dispatchItemAction.
     */
    public class SettingAdapter extends RecyclerView.Adapter {
        private List items;
        private final LayoutInflater inflater;

        public SettingAdapter(Context mContext, List mJSONObjItems) {
            inflater = LayoutInflater.from(mContext);
            items = mJSONObjItems;
        }

        /**
         * Matches on the displayed headline, so a renamed headline in addCommonSettings must be
         * renamed here too, or its tap silently does nothing.
         */
        private void dispatchItemAction(String itemHeadline) {
            switch (itemHeadline) {
                case "登出": {
                    new AlertDialog.Builder(HomepageSettingFragmentV1.this.context).setTitle(R.string.notice).setMessage("確認登出?").setPositiveButton(R.string.confirm, (dialog, which) -> logout()).setNeutralButton(R.string.cancel, null).show();
                    return;
                }
                case "切換身分": {
                    startActivity(new Intent(context, RoleManagerActivity.class));
                    return;
                }
                case "更換大頭照": {
                    HeadShotChangeManager.getInstance().showChangeConfirm();
                    return;
                }
                case "新增子女": {
                    openParentNewRel();
                    return;
                }
                case "QRCode驗證": {
                    // The QR screen opens only when the camera permission check returns true;
                    // otherwise this tap does nothing further here.
                    if (PermissionChecker.checkCameraPermission((Activity) context))
                        startActivity(new Intent(context, QrcodeCheckActivity.class));

                    return;
                }
                case "操作說明": {
                    startActivity(new Intent(context, GuideActivity.class));
                    return;
                }
                case "裝置管理": {
                    startActivity(new Intent(context, DeviceManagerActivity.class));
                    return;
                }
                case "密碼鎖定":{
                    startActivity(new Intent(context, ScreenSaveSettingActivity.class));
                    return;
                }

                case "自訂首頁卡片": {
                    // Started with request code 912 through the fragment, so the result is
                    // delivered back to this fragment.
                    startActivityForResult(new Intent(context, CardManagerActivity.class), 912);
                    return;
                }

                case "註銷家長帳號":
                case "註銷民眾帳號":
                {
                    HomepageSettingFragmentV1.this.showCancelAccountDialog();
                    return;
                }
                case "手機條碼載具":{
                    startActivity(new Intent(context, PayeasySettingActivity.class));
                    return;
                }
                case "家長簽章密碼":{
                    startActivity(new Intent(context, StdLeaveSettingActivity.class));
                    return;
                }
                case "關於": {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomepageSettingFragmentV1.this.context);
                    // StringUtil.isBlank treats null, empty and whitespace-only text as blank, so
                    // the title falls back to the installed version name until version info
                    // arrives through the "result" listener.
                    builder.setTitle(StringUtil.isBlank(versionTitle) ? session.getVersionName() : HomepageSettingFragmentV1.this.versionTitle);
                    builder.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : HomepageSettingFragmentV1.this.versionContent);
                    builder.setPositiveButton("確定", null);
                    builder.create().show();
                    return;
                }
                case"新北智能客服":{
                    // 客服接口
                    Uri chatUrl = Uri.parse("https://webchat.example:12822/WebChat/index.html");
                    Intent chatIntent = new Intent(Intent.ACTION_VIEW, chatUrl);
                    startActivity(chatIntent);
                    return;
                }
                default: {
                    // The system announcement headline comes from a string resource, not a
                    // literal, so it cannot be a case label and is compared here; any other
                    // unmatched headline does nothing.
                    if (itemHeadline.equals(inflater.getContext().getString(R.string.system_announce))) {
                        startActivity(new Intent(context, MaintainAnnounceActivity.class));
                        return;
                    }
                    break;
                }
            }
        }

        /**
         * Uses marginDouble for the corner radius and for all four paddings, on a white
         * background; reset clears any style left from an earlier bind of a reused holder.
         */
        private void applyStyle(SettingViewHolder holder) {
            dimens.reset().backgroundColor("#ffffff").cornerRadius(marginDouble).padding(marginDouble, marginDouble, marginDouble, marginDouble).applyTo(holder.container);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            try {
                JSONObject mJSONObjItem = (JSONObject) items.get(index);
                SettingViewHolder holder = (SettingViewHolder) viewHolder;
                String itemName = mJSONObjItem.optString("type");
                applyStyle(holder);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.container.getLayoutParams();
                // Only the last row gets a bottom margin, marginDouble converted from dp to
                // pixels; every other row is set back to 0, because recycled views keep the margin
                // they had before.
                if (items.size() - 1 == index)
                    lp.bottomMargin = Math.round(DensityUtil.dpToPx(marginDouble, context));
                else
                    lp.bottomMargin = 0;

                String itemHeadline = mJSONObjItem.optString("name");
                int mItemIConId = mJSONObjItem.optInt("icon");
                // The logout row is drawn in red and all others in black; both branches are needed
                // because the color persists in recycled holders.
                if ("登出".equals(itemHeadline))
                    holder.title.setTextColor(Color.parseColor("#e33333"));
                else
                    holder.title.setTextColor(Color.parseColor("#000000"));

                holder.icon.setImageResource(mItemIConId);
                holder.title.setText(itemHeadline);
                // The lambda captures this bind's headline, so a recycled holder dispatches the
                // entry it currently shows.
                holder.container.setOnClickListener(view -> {
                    dispatchItemAction(itemHeadline);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_settinglist_v1, parent, false);
            return new SettingViewHolder(view);
        }

        class SettingViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            ImageView icon;
            AlleTextView title;

            SettingViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layout);
                icon = itemView.findViewById(R.id.iconImg);
                title = itemView.findViewById(com.youth.banner.R.id.text);
            }
        }
    }

    /**
     * The progress dialog stays up until onResult or onResultArray dismisses it.
     */
    private void requestDeleteAccount() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject mJSONObjPara = new JSONObject();
        AccountApi accountApi = new AccountApi(this);
        // Sends an empty parameter object; the request is identified by the target URL base and
        // the session access token, and the answer comes back as "delAccount".
        accountApi.deleteAccount(session.getTargetUrlBase(), mJSONObjPara, session.getAccessToken());
    }

    /**
     * Uses the fixed URL base, not the target URL base, and includes the user token, idno and the
     * maintained version id from resources.
     */
    private void requestDeviceUnregister() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("appid", session.getAppId());
            parameters.put("deviceid", session.getDeviceId());
            parameters.put("domain", session.getTargetUrlBase());
            parameters.put("access_token", user.getToken());
            parameters.put("idno", user.getIdno());
            parameters.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AccountApi api = new AccountApi(this);
        api.unregisterDevice(session.getFixedUrlBase(), parameters);
    }

    /**
     * The response arrives in onResultArray as "getProgauth_web" and is handled by
     * handleRolesResponse.
     */
    private void requestCaList() {
        JSONObject auth_web_para = new JSONObject();
        try {
            auth_web_para.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AccessTokenApi(this).getProgauthWeb(AppGlobals.getInstance().getTargetUrlBase(), auth_web_para, AppGlobals.getInstance().getAccessToken());
    }

    /**
     * Sends the session access token both as a parameter and as the request credential.
     */
    private void requestDisableAccessToken() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("method", "disableAccessToken");
            parameters.put("access_token", session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AccessTokenApi api = new AccessTokenApi(this);
        api.disableAccessToken(session.getTargetUrlBase(), parameters, session.getAccessToken());
    }

    /**
     * Handles object results as errors: it dismisses any progress dialog, then shows the message
     * or a generic error text.
     */
    @Override
    public void onResult(JSONObject result, String apiName) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        try {
            String message;
            if (result.has("message"))
                message = result.getString("message");
            else
                message = getString(R.string.unkoown_error);

            // Keeps the text after the first colon; "E01:Timeout" becomes "Timeout", and a message
            // with no colon gives indexOf -1, so substring(0) keeps it whole.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Only role fetches and account deletions are handled; results from other API names are
        // only logged.
        switch (apiName) {
            case "getProgauth_web": {
                handleRolesResponse(jsonArray);
                break;
            }
            case "delAccount": {
                handleDeleteAccountResult(jsonArray, extra);
                break;
            }
        }
    }

    /**
     * Relaunches the app's own launch activity with CLEAR_TOP and then asks the session to exit
     * the current process state.
     */
    public void restartApp() {
        Intent intent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        session.exitApp();
    }

    /**
     * The order matters: favorites are backed up and both server requests are built from the
     * current token, device id and user values before LocalDataCleaner.clear runs, and restartApp
     * comes last.
     */
    private void logout() {
        FavoriteBackup.backup(context);
        requestDisableAccessToken();
        requestDeviceUnregister();
        LocalDataCleaner.clear(context);
        try {
            SharedPreferences preferences;
            KeyStore keyStore;
            // Removes the "ALLE" key entry from the Android key store; any failure here or in the
            // preference edits is only logged, and logout continues.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // Clears the agency flag and time and drops the stored web view cookies; apply writes
            // them asynchronously.
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();
        }catch(Exception e){ e.printStackTrace(); }

        // The app state is reset before relaunch, so the new launch starts without the old user.
        App.getInstance().reset();
        restartApp();
    }

    //參考指定布局,來建立可供操作的布局物件
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_homepage_setting_v1, container, false);
        // context is already set because onAttach runs before onCreateView in the fragment
        // lifecycle.
        user = AccountManager.getInstance(context).getCurrentUser();

        dimens = ViewStyler.with(context);
        marginQuarter = dimens.getDimen(R.dimen.margin_quarter);
        marginHalf = dimens.getDimen(R.dimen.margin_half);
        margin = dimens.getDimen(R.dimen.margin);
        marginPlusHalf = dimens.getDimen(R.dimen.margin_plus_half);
        marginDouble = dimens.getDimen(R.dimen.margin_double);

        // bindRecyclerView must run before setupList, which sets the layout manager and adapter on
        // recyclerView.
        registerVersionResultListener();
        bindRecyclerView(view);
        setupPlaceholder();
        setupList();
        return view;
    }

    /**
     * Items appear in the order they are added here. An exception part way through is only logged,
     * so the entries added before it stay and the later ones are skipped.
     */
    private void addCommonSettings() {
        try {
            // Adding children needs both the "par_reg" permission and the sch, par or sol role.
            if (AppGlobals.getInstance().getPermissionMap().containsKey("par_reg"))
                if(user.getRole().equals("sch")||user.getRole().equals("par")||user.getRole().equals("sol"))
                    addSettingItem("common", "新增子女", R.drawable.icon_addchild_v1);
            if(HeadShotChangeManager.canChangeHeadShot())
                addSettingItem("common", "更換大頭照", R.drawable.icon_headshot_v1);

            addSettingItem("common", "裝置管理", R.drawable.icon_device_manage_v1);
            // Account cancellation is offered to every role except "std" and "sch", labeled for
            // "crd" or for parents.
            if (!user.getRole().equals("std") && !user.getRole().equals("sch"))
                addSettingItem("common", user.getRole().equals("crd") ? "註銷民眾帳號" : "註銷家長帳號", R.drawable.icon_cancel_account_v1);

            if (!user.getRole().equals("crd"))
                addSettingItem("common", "自訂首頁卡片", R.drawable.icon_custom_card_v1);

            addSettingItem("common", getString(R.string.system_announce), R.drawable.icon_ann_v1);
            // The customer service entry is added only when the running package name equals one
            // specific value.
            if(context.getPackageName().equals("tw.com.ischool.ntpc"))
                addSettingItem("common", "新北智能客服", R.drawable.icon_customer_service);

            addSettingItem("guide", "操作說明", R.drawable.icon_guide_v1);
            addSettingItem("about", "關於", R.drawable.icon_about_v1);

            if (user.getRole().equals("par")) {
                addSettingItem("common", "手機條碼載具", R.drawable.icon_barcode_v1);
                addSettingItem("common", "家長簽章密碼", R.drawable.icon_signature_password_v1);

            }
            if(AppGlobals.getInstance().getPermissionMap().containsKey("screen_saver"))
                addSettingItem("common", "密碼鎖定", R.drawable.icon_password_lock_v1);

            // Every role except "tourist" gets the logout entry.
            if (!user.getRole().equals("tourist"))
                addSettingItem("logout", "登出", R.drawable.icon_logout_v1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //配置選項清單
    public HomepageSettingFragmentV1 setupList() {

        // Clearing first keeps a repeated call from adding every entry twice.
        settingItems.clear();
        addCommonSettings();

        AppLog.debug(logTag, "setting list = " + settingItems);


        // A new adapter is built each time, so calling setupList again replaces the shown list
        // instead of updating it in place.
        adapter = new SettingAdapter(context, buildItemList(false));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        return this;
    }

    //onAttach()的相依防範
    @Override
    public void onAttach(Context context) {
        // Sets context, session and the attached flag before any view is created.
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        this.context = context;
        session = AppGlobals.getInstance();
        attached = true;
        try
        {
            // The host activity must implement HostListener; otherwise attaching fails with a
            // ClassCastException naming the context.
            hostListener = (HostListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnFrameLayoutListener");
        }
    }
}
