/*
 * Sends equipment-lending requests to web-equip-lend through postJson with the caller's token,
 * under fixed result names.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取 web-equip-lend（設備借用預約）相關功能。
 */
public class ApiPostRequest extends ApiRequestBase {
    public ApiPostRequest(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 設備的借用狀態（type、uuid），結果為 "getEquip"。
     */
    public void getEquip(String host, JSONObject params, String token) {
        String url = "web-equip-lend/service/oauth_data/equip_lend/select";
        postJson("getEquip", host, url, params, token);
    }

    /**
     * 送出預約，結果為 "reserveEquip"。
     */
    public void reserveEquip(String host, JSONObject params, String token) {
        // Reservations go to the equip_reserve resource, not equip_lend, which getEquip reads.
        String url = "web-equip-lend/service/oauth_data/equip_reserve/insert";
        postJson("reserveEquip", host, url, params, token);
    }
}
