/*
 * All three methods pass on the caller's taskName, so one listener can match detail, form and sign
 * results. They differ only in the service path: cslmain select, cslform select and cslmainflow
 * update.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 輔導個案（web-counseling）的 API。para 的 keyword 決定動作，結果名稱為 taskName。
 */
public class ApiRequest extends ApiRequestBase {
    public ApiRequest(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 個案資料與表單清單（getDetail、formList）。
     */
    public void send(String taskName, String host, JSONObject params, String token) {
        String url = "web-counseling/service/oauth_data/cslmain/select";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 單一表單內容（getForm），taskName 帶表單序號。
     */
    public void sendIndexed(String taskName, String host, JSONObject params, String token) {
        // Putting the form index into taskName lets the results of several form loads be told
        // apart.
        String url = "web-counseling/service/oauth_data/cslform/select";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 簽核或退回（updateSign）。
     */
    public void sendAction(String taskName, String host, JSONObject params, String token) {
        // The only write call here; it posts to an update path rather than a select path.
        String url = "web-counseling/service/oauth_data/cslmainflow/update";
        postJson(taskName, host, url, params, token);
    }
}
