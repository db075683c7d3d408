package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 查詢程式設定（program_name_en，例如 par_reg、login_openid）。結果的名稱即 requestProgram 的第一個參數。
 */
public class CameraEditDialog extends ApiRequestBase {
    public CameraEditDialog(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void requestProgram(String taskName, String host, JSONObject params) {
        String url = "web-app_program/rest/service/auth";
        postJsonDefault(taskName, host, url, params);
    }
}
