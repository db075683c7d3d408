/*
 * Two token-authenticated posts made after a QR scan, each on its own service: one inserts an SSO
 * token request, the other a parent registration, and each has a fixed result name.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * QR code 掃描後的 API：單一登入 token 與家長綁定申請。
 */
public class PointUtil extends ApiRequestBase {
    public PointUtil(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 取得 SSO token，結果為 "getSSOToken"，extra 帶 uuid。
     */
    public void sendSsoLogin(String host, JSONObject params, String token) {
        String url = "web-app_program/service/oauth_data/qrcode_sso/insert";
        postJson("getSSOToken", host, url, params, token);
    }

    /**
     * 送出家長綁定申請（method qrcodeParReg），結果為 "insertReg"。
     */
    public void sendParReg(String host, JSONObject params, String token) {
        // Goes to web-stdbasicmgt, not web-app_program like the SSO call.
        String url = "web-stdbasicmgt/service/oauth_data/app_psreg/insert";
        postJson("insertReg", host, url, params, token);
    }
}
