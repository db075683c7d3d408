/*
 * Both calls post JSON without an access token through postJsonDefault to paths under
 * web-app_program; postEncrypted always reports "getProgram", while postRecord reports under the
 * caller's taskName.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 代管（agency）相關：回報目前身分以取得 app 初始資料，以及代管裝置的登入紀錄。
 */
public class AgencyApi extends ApiRequestBase {
    public AgencyApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * params 的 args 為加密後的身分資料，結果為 "getProgram"：程式清單與各身分權限欄（sch、par、std、citizen）。
     */
    public void postEncrypted(String host, JSONObject params) {
        String url = "web-app_program/rest/service/program";
        postJsonDefault("getProgram", host, url, params);
    }

    public void postRecord(String taskName, String host, JSONObject params) {
        // The agency endpoint takes its result name from the caller, unlike postEncrypted.
        String url = "web-app_program/rest/service/agency";
        postJsonDefault(taskName, host, url, params);
    }
}
