/*
 * Sends RFID attendance requests to the web-absent service. Each method fixes an endpoint under
 * oauth_data and passes the caller's host, params and token to the inherited postJson. The first
 * argument of postJson names the result the listener receives.
 */
package app.api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取 RFID 到校紀錄（web-absent）相關功能。
 */
public class AbsentRecordApi extends ApiRequestBase {
    public AbsentRecordApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 補登 RFID 刷卡紀錄（sign_infos），結果為 "rfid_absent_complement_for_app"。
     */
    public void upload(String host, JSONObject params, String token) {
        String url = "web-absent/service/oauth_data/rfid_absent_complement_for_app/insert";
        postJson("rfid_absent_complement_for_app", host, url, params, token);
    }

    /**
     * 學生的到校紀錄（month、search），結果為 "rfid_attend_student"。
     */
    public void loadRecords(String host, JSONObject params, String token) {
        // Reads use the select endpoint of rfid_attend_student, which is separate from the
        // complement insert endpoint used by upload.
        String url = "web-absent/service/oauth_data/rfid_attend_student/select";
        postJson("rfid_attend_student", host, url, params, token);
    }
}
