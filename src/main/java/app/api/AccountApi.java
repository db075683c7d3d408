/*
 * Posts account and device requests: area lists, account deletion, version checks, device
 * registration and error reports. Each method fixes a path and forwards to postJsonDefault without
 * a token, or to postJson with one. The first argument is the result name the listener receives.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取帳號與裝置相關功能：縣市清單、刪除帳號、版本資訊、裝置註冊與錯誤回報。
 */
public class AccountApi extends ApiRequestBase {
    public AccountApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 縣市與鄉鎮清單，結果為 "getAddrGencity"。
     */
    public void requestAreaList(String host, JSONObject params) {
        try {
            // Unlike AccessTokenApi.putMethod, this always overwrites any "method" already in
            // params.
            params.put("method", "getAddrGencity");
        } catch (JSONException e) {
            // A put failure is only printed, and the request is still sent.
            e.printStackTrace();
        }
        String url = "scss-server/service/scss/webapi/addr_gencity/select";
        postJsonDefault("getAddrGencity", host, url, params);
    }

    /**
     * This is the only call in this class that carries a token. The result is reported as
     * "delAccount".
     */
    public void deleteAccount(String host, JSONObject params, String token) {
        String url = "web-app_program/service/oauth_data/account/delete";
        postJson("delAccount", host, url, params, token);
    }

    /**
     * 取得 app 版本資訊，結果為 "checkVersion"。
     */
    public void checkVersion(String host, JSONObject params) {
        String url = "scss-server/service/scss/webapi/app_version/select";
        postJsonDefault("checkVersion", host, url, params);
    }

    public void unregisterDevice(String host, JSONObject params) {
        String url = "scss-server/service/scss/webapi/userdevice/delete";
        postJsonDefault("deleteUserDevice", host, url, params);
    }

    public void postDeviceInfo(String host, JSONObject params) {
        String url = "scss-server/service/scss/webapi/userdevice/update";
        // Registration and removal use the same userdevice resource, through its update and delete
        // actions.
        postJsonDefault("postDeviceInfo", host, url, params);
    }

    public void postErrorReport(String host, JSONObject params) {
        String url = "scss-server/service/scss/webapi/appexceptionlog/insert";
        // The result name "app_exception_log" is not the same string as the appexceptionlog path
        // segment.
        postJsonDefault("app_exception_log", host, url, params);
    }
}
