/*
 * Three token-authenticated posts under web-card_fill, each with a fixed result name: select a
 * card's payment, insert an online payment, and update it to confirm.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取 web-card_fill（卡片繳費）相關功能。
 */
public class ApiService extends ApiRequestBase {
    public ApiService(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 卡片的繳費資料（cardentityid），結果為 "getPayment"。
     */
    public void getPayment(String host, JSONObject params, String token) {
        // Only selects data; this method writes nothing.
        String url = "web-card_fill/service/oauth_data/payment/select";
        postJson("getPayment", host, url, params, token);
    }

    /**
     * 建立線上繳費，結果為 "insertOnlinePay"。
     */
    public void insertOnlinePay(String host, JSONObject params, String token) {
        // insertOnlinePay and updatePayConfirm share the online_pay resource and differ only in
        // insert versus update.
        String url = "web-card_fill/service/oauth_data/online_pay/insert";
        postJson("insertOnlinePay", host, url, params, token);
    }

    /**
     * 確認繳費，結果為 "updatePayConfirm"。
     */
    public void updatePayConfirm(String host, JSONObject params, String token) {
        String url = "web-card_fill/service/oauth_data/online_pay/update";
        postJson("updatePayConfirm", host, url, params, token);
    }
}
