/*
 * Runs the sign-in for one chosen account role. It fetches the role list, picks a role, runs an
 * SMS check when configured, obtains tokens, builds the stored user profile, registers the device
 * for push and then opens a homepage. Every server call goes through ApiRequest3 and returns to
 * onSuccess2 or onFailure under an API name, so each step starts the next request from its
 * response handler. The plain path asks for the role list first. The OIDC path asks for user info
 * first, keeps it in oidcUserInfo and then matches it against the role list. Fields such as
 * roleData, caIndex, roles, userData and isOidc carry the choice between callbacks, and the
 * session singleton holds the base URL and tokens that later requests read.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import androidx.activity.result.contract.ActivityResultContracts;

import app.core.AppLog;
import core.PageCallback;
import app.core.AppGlobals;

import app.login.RoleSelector;

import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.core2.RoleRepository;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.feature.FeatureFlags;

import app.crypto.CryptoHelper;

import user.RoleInfo;

import java.util.List;

import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageActivityV4;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ChangeRoleActivity extends BaseActivity implements PageCallback, ApiCallback {
    /**
     * Log tag made of the text after the last dot of the full class name, which is the simple
     * class name.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    /**
     * Role index kept as a string. It starts at "0" and is replaced from the intent extras in
     * change-role mode, or from the picked role otherwise. buildUserData later parses it as an
     * integer position into roles.
     */
    private String caIndex = "0";             // ca_index
    /**
     * Starts as an empty object, so optString lookups such as domain return an empty string until
     * a role has been picked.
     */
    private JSONObject roleData = new JSONObject();     // 取到的身分資料
    private JSONArray roles;                  // 所有身分
    private JSONObject userData;              // 登入的身分的 userData
    private RelativeLayout loadLayout;        // loading pic
    private LinearLayout backgroundLayout;    // background
    private boolean isChangeRole;
    /**
     * Stays empty unless the intent marks the launch as coming from login; buildUserData copies it
     * into userData as sname.
     */
    private String studentName = "";
    /**
     * Receives the SMS verification activity's result; it is assigned inside readIntentExtras,
     * which runs from onCreate.
     */
    private ActivityResultLauncher<Intent> roleLauncher;
    // 是否走 OIDC 流程
    private boolean isOidc;
    /**
     * Null until the first user info reply arrives in OIDC mode. onSuccess2 uses this null check
     * to tell that first reply apart from a later one.
     */
    private JSONArray oidcUserInfo;  // 暫存 /userinfo 回傳(單物件陣列)

    // 找第一筆 sch 身分，找不到時回退 roles[0]
    private JSONObject findSchoolRole(JSONArray roles) throws JSONException {
        // Callers make sure at least one role exists, because on an empty array the fallback read
        // below would throw JSONException.
        for (int i = 0; i < roles.length(); i++) {
            JSONObject r = roles.getJSONObject(i);
            if ("sch".equals(r.getString("role"))) {
                return r;
            }
        }
        return roles.getJSONObject(0);
    }

    /**
     * Must run after bindViews, because change-role mode toggles the two bound layouts, and after
     * session is assigned, because the first request reads it. It ends by sending the first
     * request of the chain.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        boolean fromLogin = intent.getBooleanExtra("fromLogin", false);
        this.isOidc = intent.getBooleanExtra("isOidc", false);
        if (fromLogin) {
            studentName = intent.getStringExtra("sname");
        }

        Bundle bundle = intent.getExtras();
        // The changeRole extra selects change-role mode. In that mode ca_index comes from the
        // intent and the loading view replaces the background while the chain runs.
        this.isChangeRole = bundle.getBoolean("changeRole");
        if (this.isChangeRole) {
            this.caIndex = bundle.getString("ca_index");
            backgroundLayout.setVisibility(View.GONE);
            loadLayout.setVisibility(View.VISIBLE);
        }

        //  ntpc (meta)
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            AlleTextView version = findViewById(R.id.versionText);
            version.setText(String.format("%s 版", AppGlobals.getInstance().getVersionName()));
        }

        // 註冊 ActivityResultLauncher 來等待 role_sms_verify Activity 回傳結果
        this.roleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // The launcher is registered while onCreate is still running, as the androidx result
            // API requires registration before the activity starts.
            @Override
            public void onActivityResult(ActivityResult ar) {
                AppLog.debug(tag, "ActivityResult = " + ar.getResultCode());
                Intent intent = ar.getData();
                // Counts as success only when an intent came back and its success extra is true. A
                // cancelled activity with no data therefore lands in the failure dialog.
                boolean success = intent != null && intent.getBooleanExtra("success", false);
                String errorTmp = intent != null ? intent.getStringExtra("error_msg") : null;
                // A missing or blank error_msg is replaced by the default SMS failure text.
                String errorMsg = StringUtil.isBlank(errorTmp) ? "簡訊驗證失敗" : errorTmp;
                if (success) {
                    continueLogin(); // 已經驗證成功
                } else { // 登入驗證失敗,結束角色身分登入
                    new AlertDialog.Builder(ChangeRoleActivity.this).setTitle("提示").setMessage(errorMsg).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog finishes this activity, so a failed verification
                            // ends the role sign-in.
                            onExit();
                        }
                    }).show();
                }
            }
        });

        // 分流：OIDC 先要求 /userinfo，非 OIDC 先要求身分列表
        if (isOidc) {
            // OIDC launches start from user info. The role list is requested only after that reply
            // has been stored in oidcUserInfo.
            requestUserInfo();
        } else {
            requestRoleList(); // 要求身分列表
        }
    }

    private void bindViews() {
        loadLayout = findViewById(R.id.loadLayout);
        backgroundLayout = findViewById(R.id.background);
    }

    private void applyLoginToken(JSONArray para) throws JSONException {
        AppLog.debug(tag, "para.length = " + para.length());
        // The first element of the reply must be a JSONObject holding the new tokens.
        JSONObject role = (JSONObject) para.get(0);
        // Points later requests at the picked role's own server: the role's domain becomes the
        // base URL, with an https scheme and a trailing slash.
        session.setTargetUrlBase(String.format("https://%s/", roleData.optString("domain")));
        session.setAccessToken(role.optString("access_token"));
        session.setPreauthToken(role.optString("preauth_token"));
        // The reply comes back under "userinfo". With isOidc false, or oidcUserInfo already set,
        // it goes to buildUserData.
        requestUserInfo(); // 要求使用者基本資料 (包含 identity)
    }

    private void continueLogin() {
        // In OIDC mode the stored user info is reused and no token request is made. After a failed
        // OIDC match isOidc is false, so that case goes on to the token requests below.
        if (isOidc) {
            try {
                buildUserData(this.oidcUserInfo);
            } catch (JSONException e) { e.printStackTrace(); }
            return;
        }
        // A non-empty domain on the role asks for a remote access token. Otherwise a client token
        // is requested by ca_index on the current base URL.
        if (roleData.optString("domain").length() > 0) {
            requestRemoteLogin();
        } else {
            requestClientLogin();
        }
    }

    private void registerDevice() {
        try {
            // The device upload request is sent before the profile is saved. Its
            // "insertUserDevice" reply is what opens the homepage.
            uploadUserDevice(); // 先通知雲端推播,再進入主頁
            AccountManager.getInstance(this).saveUserData(userData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleRoleList(JSONArray para) throws JSONException {
        // An empty reply stops the chain here and leaves the current screen showing.
        if (para.length() < 1) return;
        JSONObject result = para.getJSONObject(0);
        this.roles = result.has("roles") ? result.getJSONArray("roles") : new JSONArray();
        AppLog.debug(tag, "roles = " + roles);

        // 依 App 過濾可用身分
        JSONArray validRoles = RoleSelector.filterRolesForApp(this, roles);
        if (validRoles.length() < 1) {
            showNoRoleDialog();
            return;
        }

        try {
            if (this.isChangeRole) {
                // Change-role mode matches the ca_index given in the intent. If no role matches,
                // roleData keeps its previous value, which is empty on a fresh start.
                for (int i = 0; i < validRoles.length(); i++) {
                    JSONObject cur = validRoles.getJSONObject(i);
                    if (cur.optString("ca_index").equals(caIndex)) {
                        roleData = cur;
                        break;
                    }
                }
            } else {
                // On first login the first valid "sch" role is picked, or else the first valid
                // role, and its ca_index becomes caIndex.
                roleData = findSchoolRole(validRoles);
                caIndex = roleData.optString("ca_index");
            }
        } catch (Exception ex) {
            // Any error while picking resets roleData to empty. checkSmsVerify then fails on the
            // missing role field and the chain stops after printing the error.
            roleData = new JSONObject();
        }
        AppLog.debug(tag, "roledata = " + roleData);
        checkSmsVerify(this.roleData);
    }

    // OIDC：以 /userinfo 的 schno + posid 於身分列表中比對身分，比對失敗退回舊流程
    private void handleOidcRoleList(JSONArray para) throws JSONException {
        if (para.length() < 1) return;
        JSONObject result = para.getJSONObject(0);
        this.roles = result.has("roles") ? result.getJSONArray("roles") : new JSONArray();
        AppLog.debug(tag, "roles = " + roles);
        JSONArray validRoles = RoleSelector.filterRolesForApp(this, roles);
        if (validRoles.length() < 1) {
            showNoRoleDialog();
            return;
        }
        // oidcUserInfo was filled by onSuccess2 before the role list was requested, so it is
        // non-null here.
        JSONObject info = this.oidcUserInfo.getJSONObject(0);
        String schno = info.optString("schno");
        String posid = info.optString("posid");
        JSONObject matched = null;
        for (int i = 0; i < validRoles.length(); i++) {
            JSONObject r = validRoles.getJSONObject(i);
            // Both schno and posid must be equal. Missing fields read as empty strings, so user
            // info without either field matches a role that also lacks both.
            if (schno.equals(r.optString("schno")) && posid.equals(r.optString("posid"))) {
                matched = r;
                break;
            }
        }
        if (matched == null) {
            // 比對失敗：退回舊流程(取第一筆 sch 身分)
            AppLog.debug(tag, "OIDC 身份比對失敗 (schno=" + schno + ", posid=" + posid + ")，退回舊流程");
            // Clearing isOidc makes continueLogin and the later user info reply follow the plain
            // token path.
            isOidc = false;
            roleData = findSchoolRole(validRoles);
            caIndex = roleData.optString("ca_index");
            checkSmsVerify(this.roleData);
            return;
        }
        roleData = matched;
        caIndex = matched.optString("ca_index");
        AppLog.debug(tag, "OIDC 比對到身份 roledata = " + roleData);
        checkSmsVerify(this.roleData);
    }

    private void buildUserData(JSONArray para) throws JSONException {
        // The first element of the user info reply becomes the profile that is filled in below and
        // then saved.
        userData = (JSONObject) para.get(0);
        String role = userData.has("role") ? userData.getString("role") : "";

        // Each role code maps its own source fields onto the shared name, posname and userid keys.
        // A "crd" role sets no userid.
        if ("sch".equals(role)) { //  老師
            userData.put("name", userData.optString("user_name"));
            userData.put("posname", userData.optString("posname"));
            userData.put("userid", userData.optString("teaid"));
            if (isChangeRole) {
                // Change-role mode reads the locally stored RoleInfo records for caIndex and uses
                // the first one, if any.
                List<RoleInfo> infoList = RoleRepository.getInstance(this).findByRoleId(caIndex);
                if (infoList.size() > 0) {
                    userData.put("pro_classid", infoList.get(0).getProClassId());
                    userData.put("pro_classname", infoList.get(0).getProClassName());
                }
            } else {
                // Assumes the role's position in roles equals its ca_index: a caIndex of "2" reads
                // roles[2]. A non-numeric value throws NumberFormatException.
                JSONObject token = roles.getJSONObject(Integer.parseInt(caIndex));
                userData.put("pro_classid", token.optString("pro_classid"));
                userData.put("pro_classname", token.optString("pro_classname"));
            }
        } else if ("par".equals(role)) { // 家長
            userData.put("name", userData.optString("user_name"));
            userData.put("posname", userData.optString("posname"));
            userData.put("userid", userData.optString("solid"));
            // These defaults stay when change-role mode finds no stored RoleInfo: stdid "0" and
            // classno "101".
            String stdId = "0";
            String clsNo = "101";
            if (isChangeRole) {
                List<RoleInfo> infoList = RoleRepository.getInstance(this).findByRoleId(caIndex);
                if (infoList.size() > 0) {
                    stdId = infoList.get(0).getStdId();
                    clsNo = infoList.get(0).getStdClassNo();
                }
            } else {
                JSONObject token = roles.getJSONObject(Integer.parseInt(caIndex));
                stdId = token.optString("stdid");
                clsNo = token.optString("stdclsno");
            }
            userData.put("stdid", stdId);
            userData.put("classno", clsNo);
        } else if ("std".equals(role)) { // 學生
            userData.put("name", userData.optString("name"));
            userData.put("posname", userData.optString("posname"));
            userData.put("userid", userData.optString("teaid"));
        } else if ("sol".equals(role)) {
            userData.put("name", userData.optString("user_name"));
            userData.put("posname", userData.optString("posname"));
            userData.put("userid", userData.optString("solid"));
        } else if ("crd".equals(role)) {
            userData.put("name", userData.optString("user_name"));
            userData.put("posname", userData.optString("posname"));
        }
        // Tokens come from the session as set by the last login reply, so they belong to the
        // picked role.
        userData.put("access_token", session.getAccessToken());
        userData.put("preauth_token", session.getPreauthToken());
        // identity_md5 is copied from opid. getString throws JSONException if opid is missing, and
        // the exception leaves through onSuccess2.
        userData.put("identity_md5", userData.getString("opid"));
        userData.put("ca_index", caIndex);
        userData.put("ip", session.getTargetUrlBase());
        // roleData.opt may return null. JSONObject.put with a null value removes the key instead
        // of storing it.
        userData.put("pic", roleData.opt("pic"));
        if (isChangeRole) {
            List<RoleInfo> infoList = RoleRepository.getInstance(this).findByRoleId(caIndex);
            if (infoList.size() > 0) {
                userData.put("school_type", infoList.get(0).getSchoolType());
                userData.put("seyear", infoList.get(0).getSeyear());
                userData.put("sesem", infoList.get(0).getSesem());
                userData.put("libno", infoList.get(0).getLibNo());
                userData.put("relation", infoList.get(0).getRelation());
            }
        } else {
            JSONObject token = roles.getJSONObject(Integer.parseInt(caIndex));
            userData.put("school_type", token.optString("schooltype"));
            userData.put("seyear", token.optString("seyear"));
            userData.put("sesem", token.optString("sesem"));
            String relation = token.optString("relation");
            // The two named relation values give libno "1" and "2"; any other value, including an
            // empty one, gives "3".
            String libNo = relation.equals("爸爸") ? "1" : relation.equals("媽媽") ? "2" : "3";
            userData.put("libno", libNo);
            userData.put("relation", relation);
        }
        // An absent or JSON-null mod becomes an empty school_mod.
        userData.put("school_mod", !userData.isNull("mod") ? userData.getString("mod") : "");
        userData.put("account", session.getAccount());
        userData.put("sname", studentName);
        userData.put("schoolyeartype", roleData.optString("schoolyeartype"));
        userData.put("schoolyearno", roleData.optString("schoolyearno"));
        userData.put("schoolyearname", roleData.optString("schoolyearname"));
        userData.put("schoolyearaccess", roleData.optString("schoolyearaccess"));
        AppLog.debug(tag, "userData =>  " + userData.names());
        if (isChangeRole) {
            // After switching roles, the saved program list is cleared so that the new role does
            // not see the old one.
            PrefsHelper.getInstance(this).clearPrograms();
        }
        // Requires identity and identity_md5 in userData, because uploadUserDevice reads both.
        registerDevice();
    }

    // 依身分設定決定是否需要簡訊驗證
    private void checkSmsVerify(JSONObject role) {
        AppLog.debug(tag, "checkRoleSmsVerify=" + role);
        try {
            // Throws JSONException when the role has no role field; the catch below then prints
            // the error and the chain stops.
            String roleName = role.getString("role");
            JSONObject smsVerify = session.getAppConfig().getJSONObject("sms_verify");
            // The app config maps role codes to flags. With {"par": true}, a "par" role goes to
            // the server check, while a missing key or false continues straight to login.
            if (smsVerify.has(roleName) && smsVerify.getBoolean(roleName)) {
                requestRoleSmsVerify(role);
                return;
            }
            continueLogin();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 無可用身分：列出被過濾的原因後結束
    private void showNoRoleDialog() {
        // Builds a numbered list with one line per reason, such as "1.reason" and then "2.reason".
        String list = "";
        for (int i = 0; i < RoleSelector.errorMessages.size(); i++) {
            list = list.concat(String.format("%s.%s\n", (i + 1), RoleSelector.errorMessages.get(i)));
        }
        new AlertDialog.Builder(this).setTitle("目前您無可使用之身分，所有身分因以下幾點原因被過濾：").setMessage(list).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onExit();
            }
        }).show();
    }

    // 檢查 role_sms_verify
    private void requestRoleSmsVerify(JSONObject role) {
        // If a field is missing, the catch keeps the fields already added and the request is still
        // sent.
        JSONObject para = new JSONObject();
        try {
            para.put("role", role.getString("role"));
            para.put("schno", role.getString("schno"));
            para.put("schname", role.getString("schname"));
            para.put("deviceid", session.getDeviceId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The server decides. Its reply under "checkRoleSmsVerify" carries a pass flag in extra
        // that onSuccess2 reads.
        new ApiRequest3(this).request("checkRoleSmsVerify", session.getTargetUrlBase(), "oauth_data/service/scss-app/role_sms_verify/select", para, session.getAccessToken());
    }

    private void requestClientLogin() {
        JSONObject para = new JSONObject();
        try {
            // Sent as an integer. A non-numeric caIndex is caught and the request goes out without
            // ca_index.
            para.put("ca_index", Integer.parseInt(caIndex));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new ApiRequest3(this).request("client_login", session.getTargetUrlBase(), "scss-client/service/scss/webapi/token_by_caindex/select", para, session.getAccessToken());
    }

    private void requestRoleList() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getByCa");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The reply comes back as "getRoleList" and is routed by isOidc.
        new ApiRequest3(this).request("getRoleList", session.getTargetUrlBase(), "web-app_program/service/oauth_data/app_program_auth/select", para, session.getAccessToken());
    }

    private void requestUserInfo() {
        JSONObject para = new JSONObject();
        try {
            para.put("access_token", session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Unlike the other requests, the token travels in the request body and is not passed as a
        // separate argument.
        new ApiRequest3(this).request("userinfo", session.getTargetUrlBase(), "oauth_auth/service/token/oauth_userinfo/select", para);
    }

    /**
     * Sends the push registration to the fixed base URL, not to the role's own server.
     */
    private void uploadUserDevice() {
        JSONObject para = new JSONObject();

        try {
            // Only for one specific fixed base URL are the plain identity and device id added next
            // to the encrypted fields.
            if (session.getFixedUrlBase().contains("angular.school-portal.example")) {
                para.put("user_key", userData.getString("identity")); // identity
                para.put("idno", userData.getString("identity"));
                para.put("deviceid", session.getDeviceId());
            }
            // The same identity is encrypted into both enc_user_key and enc_idno.
            para.put("enc_user_key", CryptoHelper.getInstance().encrypt(userData.getString("identity"))); // identity
            para.put("key_type", "idno");
            para.put("regid", session.getFcmToken());
            para.put("appid", session.getAppId());
            para.put("idno_md5", userData.getString("identity_md5")); // identity_md5
            para.put("enc_idno", CryptoHelper.getInstance().encrypt(userData.getString("identity"))); // identity
            para.put("enc_deviceid", CryptoHelper.getInstance().encrypt(session.getDeviceId()));
            para.put("ostype", "0"); // Android
            para.put("typeno", session.getDeviceModel());
            para.put("osver", session.getOsVersion());
            para.put("access_token", session.getAccessToken());
            para.put("domain", session.getTargetUrlBase());
            para.put("schno", userData.optString("schno"));
            para.put("role", userData.optString("role"));
            // If any field throws, the catch keeps the fields added so far and the insert is still
            // sent.
            para.put("version_id", getString(R.string.maintain_version_id));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new ApiRequest3(this).request("insertUserDevice", session.getFixedUrlBase(), "scss-server/service/scss/webapi/userdevice/insert", para);
    }

    private void requestRemoteLogin() {
        JSONObject para = new JSONObject();
        try {
            para.put("domain", roleData.opt("domain"));
            para.put("schno", roleData.opt("schno"));
            para.put("posid", roleData.opt("posid"));
            // stdid is sent only for that posid value.
            if ("-666".equals(roleData.opt("posid"))) {
                para.put("stdid", roleData.opt("stdid"));
            }
            // pro_classid is sent only when the role has a non-blank value.
            if (!StringUtil.isBlank(roleData.optString("pro_classid"))) {
                para.put("pro_classid", roleData.opt("pro_classid"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The reply "new_client_login" goes to applyLoginToken, which also moves the base URL to
        // the role's domain.
        new ApiRequest3(this).request("new_client_login", session.getTargetUrlBase(), "oauth_data/service/auth/remote_access_token/select", para, session.getAccessToken());
    }

    /**
     * Used by the failure dialogs and by onFailure in change-role mode to close this activity.
     */
    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onClear() {
    }

    /**
     * Single dispatcher for every successful reply: the API name given to ApiRequest3 selects the
     * next step in the chain.
     */
    @Override
    public void onSuccess2(String ApiName, String method, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + ", para.length = " + para.length());
        switch (ApiName) {
            case "client_login": {
                handleClientLogin(para);
                break;
            }
            case "new_client_login": {
                applyLoginToken(para);
                break;
            }
            case "userinfo": {
                // OIDC 已取得 /userinfo 但尚未取身分列表 → 先要求身分列表比對身分
                if (isOidc && oidcUserInfo == null) {
                    // Only the first OIDC user info reply is stored. The role list is then fetched
                    // to find the matching role.
                    oidcUserInfo = para;
                    requestRoleList();
                } else {
                    // Plain-path replies and any later OIDC reply build and save the profile.
                    buildUserData(para);
                }
                break;
            }
            case "getUserDevice": {
                if (para.length() > 0) {
                    // Stores the server's device record id from the first row; an empty reply
                    // changes nothing.
                    AccountManager.getInstance(this).setDeviceId(para.getJSONObject(0).getInt("id"));
                }
                break;
            }
            case "insertUserDevice": { // Here jump to homepage
                // The homepage is opened before the device lookup request is sent, and
                // goToHomepage already finishes this activity.
                goToHomepage();
                requestUserDevice();
                break;
            }
            case "getRoleList": {
                if (isOidc) {
                    handleOidcRoleList(para);
                } else {
                    handleRoleList(para);
                }
                break;
            }
            // ChangeRoleActivity ApiRequest requestRoleSmsVerify endpoint
            case "checkRoleSmsVerify":{
                // A true pass skips SMS verification. Otherwise the verification screen opens and
                // roleLauncher's callback resumes or ends the flow.
                if (extra.getBoolean("pass")) {
                    // no sms verify, not show simple auth
                    continueLogin();
                } else {
                    Intent intent = new Intent(this, AccountRoleSmsVerifyActivity.class);
                    roleLauncher.launch(intent);
                }
            }
        }
    }

    /**
     * Each later matching check overrides the previous one. The flag 16 target overrides flags 3,
     * 13, 14, 15 and 17, and appId "150" overrides all of them.
     */
    private void goToHomepage() {
        // 依 flags 決定要顯示的 HomepageActivity
        Intent intent = new Intent(this, HomePageNewActivity.class);
        if (FeatureFlags.isEnabled(3)) {
            intent = new Intent(this, tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1.class);
        }
        if (FeatureFlags.isEnabled(13)) {
            intent = new Intent(this, tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.HomepageActivityV2.class);
        }
        if (FeatureFlags.isEnabled(14, 15, 17)) {
            intent.setClass(this, tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.HomepageActivityV3.class);
        }
        if (FeatureFlags.isEnabled(16)) {
            intent.setClass(this, HomepageActivityV4.class);
        }
        if ("150".equals(session.getAppId())) {
            intent.setClass(this, tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity.class);
        }
        // Once app initialisation is done, this activity's own extras are passed on to the
        // homepage.
        if (AppGlobals.getInstance().isInitDone()) {
            intent.putExtras(getIntent().getExtras());
        }
        // 結束目前的 HomepageActivity，避免重複堆疊
        Activity current = HomepageActivity.instance;
        if (current != null) {
            current.finish();
        }
        // The new homepage is started first, and then this activity closes.
        startActivity(intent);
        finish(); // 登入完成後，結束 ChangeRoleActivity
    }

    /**
     * Looks up the server-side device record. Its "getUserDevice" reply stores the record id in
     * AccountManager.
     */
    protected void requestUserDevice() {
        JSONObject para = new JSONObject();
        try {
            para.put("deviceid", session.getDeviceId());
            para.put("appid", session.getAppId());
            para.put("version_id", getString(R.string.maintain_version_id));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new ApiRequest3(this).request("getUserDevice", session.getTargetUrlBase(), "scss-server/service/scss/webapi/userdevice/select", para);
    }

    /**
     * Unlike applyLoginToken, this keeps the current base URL, because the client token comes from
     * the same server.
     */
    private void handleClientLogin(JSONArray para) throws JSONException {
        JSONObject role = (JSONObject) para.get(0);
        session.setAccessToken(role.optString("access_token"));
        session.setPreauthToken(role.optString("preauth_token"));
        requestUserInfo(); // 要求使用者基本資料 (包含 identity)
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only above API 26 is the sensor-portrait lock requested, and it is requested before
        // super.onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        // The first matching flag picks the navigation bar setup; with neither flag set, none is
        // set up.
        if (FeatureFlags.isEnabled(3, 13)) {
            NavigationBar.getInstance().setupBar(this);
        } else if (FeatureFlags.isEnabled(14)) {
            NavigationBar.getInstance().setupBarWithFlag(this, true);
        }

        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.activity_account_change_role);

        AppGlobals.getInstance().pushActivity(this);

        // session must be set before readIntentExtras, whose first request reads the base URL and
        // token from it.
        session = AppGlobals.getInstance();

        bindViews();
        readIntentExtras();
    }

    /**
     * Any failed call shows the server message in a dialog. In change-role mode it also closes the
     * activity, while on first login the screen stays open.
     */
    @Override
    public void onFailure(String apiName, String method, JSONObject jsonObject) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonObject);
        try {
            String message;
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon: "code:text" shows "text". With no colon,
            // indexOf gives -1, so the whole message is shown.
            String error_text = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(error_text).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isChangeRole) {
            onExit();
        }
    }
}
