package app.api;

import app.listener.ApiCallback;
import app.listener.UploadTaskBase;

import org.json.JSONObject;

/**
 * 上傳檔案的請求。結果經由 ApiCallback 回傳，apiName 為 upload 的第一個參數。
 */
public class UploadRequest extends UploadTaskBase {

    public UploadRequest(ApiCallback listener) {
        super(listener);
    }

    /**
     * 以 multipart 上傳 filePath 指向的檔案，params 放在 json 欄位的 para 中。
     *
     * @param callbackName 原樣回傳到 callback 的第二個參數
     */
    public void upload(String apiName, String baseUrl, String path, JSONObject params, String token, String filePath, String callbackName) {
        uploadFile(apiName, baseUrl, path, params, token, filePath, null, callbackName);
    }

    public void upload(String apiName, String baseUrl, String path, JSONObject params, String token, String filePath) {
        uploadFile(apiName, baseUrl, path, params, token, filePath, null, "");
    }
}
