/*
 * Every method posts the caller's params with a token to one fixed path under BASE_PATH and
 * reports a fixed result name. The calls cover stored value, stored-value history, classroom and
 * personal power use, settings and status.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取 web-ems（教室用電、儲值）相關功能。
 */
public class AttachmentHelper extends ApiRequestBase {
    /**
     * Joined with each endpoint; for example, "stored_history/select" gives
     * "web-ems/service/oauth_data/stored_history/select".
     */
    private static final String BASE_PATH = "web-ems/service/oauth_data/";

    public AttachmentHelper(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 目前帳號的儲值資料，結果為 "getStored_value_by_token"。
     */
    public void getStoredValueByToken(String host, JSONObject params, String token) {
        postJson("getStored_value_by_token", host, BASE_PATH + "stored_value_by_token/select", params, token);
    }

    /**
     * 儲值紀錄（idno），結果為 "getStored_history"。
     */
    public void getStoredHistory(String host, JSONObject params, String token) {
        postJson("getStored_history", host, BASE_PATH + "stored_history/select", params, token);
    }

    /**
     * 教室的用電月份（classroom_uuid），結果為 "getwatt_month"。
     */
    public void getMonths(String host, JSONObject params, String token) {
        // Classroom-level calls key on classroom_uuid and personal ones on idno; both pairs split
        // into a months call and a days call.
        postJson("getwatt_month", host, BASE_PATH + "getwatt_month/select", params, token);
    }

    /**
     * 教室某月的用電（vyear、vmonth），結果為 "getwatt_day"。
     */
    public void getWattMonth(String host, JSONObject params, String token) {
        // getWattMonth and getWattDay post to the same path with the same result name
        // "getwatt_day", so the listener cannot tell them apart by name; only their params differ.
        postJson("getwatt_day", host, BASE_PATH + "getwatt_day/select", params, token);
    }

    /**
     * 教室每日用電，結果為 "getwatt_day"。
     */
    public void getWattDay(String host, JSONObject params, String token) {
        postJson("getwatt_day", host, BASE_PATH + "getwatt_day/select", params, token);
    }

    /**
     * 個人的用電月份（idno），結果為 "peo_getwatt_month"。
     */
    public void getTeacherInfo(String host, JSONObject params, String token) {
        // Person-level counterpart of getMonths, on the peo_ prefixed path.
        postJson("peo_getwatt_month", host, BASE_PATH + "peo_getwatt_month/select", params, token);
    }

    /**
     * 個人某月的用電（idno、vyear、vmonth），結果為 "peo_getwatt_day"。
     */
    public void getPeoWattMonth(String host, JSONObject params, String token) {
        postJson("peo_getwatt_day", host, BASE_PATH + "peo_getwatt_day/select", params, token);
    }

    /**
     * 個人設定，結果為 "getSetting"。
     */
    public void getSetting(String host, JSONObject params, String token) {
        postJson("getSetting", host, BASE_PATH + "setting/select", params, token);
    }

    /**
     * 小工具定時更新的用電狀態，結果為 "ems_status"。
     */
    public void sendRequest(String host, JSONObject params, String token) {
        // Same pattern as the other methods, with the result name "ems_status"; the caller decides
        // how often it runs.
        postJson("ems_status", host, BASE_PATH + "ems_status/select", params, token);
    }
}
