/*
 * Sends the agency-device query with this device's and app's ids. After an agency login it stores
 * the tokens and account in the AppGlobals session, and writes an is_agency flag and a timestamp
 * to the default SharedPreferences.
 */
package auth;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;

/**
 * 代管裝置查詢與登入資料保存（教育實習平台登入頁）。
 */
public class AgencyHelper {
    private final String tag = "AgencyHelper";
    private final Context context;

    public AgencyHelper(Context context) {
        this.context = context;
    }

    /** 查詢本裝置是否為代管裝置；結果的 extra.is_alle 為 true 時可切換正式與測試網址 */
    public void checkAgencyDevice(ApiRequest.ResultCallback callback) {
        AppGlobals session = AppGlobals.getInstance();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "agency_device");
            para.put("deviceid", session.getDeviceId());
            para.put("appid", session.getAppId());
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with whatever fields were
            // added.
            AppLog.error(tag, e);
        }
        // Uses the session's fixed URL base rather than its target base.
        new ApiRequest(session.getFixedUrlBase(), "web-app_program/rest/service/agency")
                .setParams(para)
                .executeAll("POST", callback);
    }

    /**
     * 登入成功後，把 token 與帳號存入 AppGlobals，之後的請求以此身分送出；這是代管（越位）登入，
     * 記下 is_agency 與登入時間 agency_time（yyyyMMddHHmm），AgencyService 在 30 分鐘後結束它
     */
    public void saveLoginInfo(JSONObject info) {
        // Written before the session is updated; apply commits asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_agency", true)
                .putString("agency_time", DateTools.currentTimestamp(12))
                .apply();
        AppGlobals session = AppGlobals.getInstance();
        // optString turns any missing field into an empty string, and that empty string is what
        // gets stored.
        session.setAccessToken(info.optString("access_token"));
        session.setPreauthToken(info.optString("preauth_token"));
        session.setAccount(info.optString("account"));
        AppLog.debug(tag, "saveLoginInfo account = " + info.optString("account"));
    }
}
