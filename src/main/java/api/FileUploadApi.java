/*
 * Every public overload funnels into startUpload, which starts a new thread running the inherited
 * uploadFile; the overloads differ only in the result name and share UPLOAD_PATH. Subclasses
 * change the target by overriding an overload with their own path.
 */
package api;

import org.json.JSONObject;

import app.listener.AuthenticatedUploader;
import app.listener.UploadResultListener;

/**
 * 以 multipart 上傳檔案到 appparser，結果的 save 物件（含 file_list[].filefullpath）經由
 * onResultArray 回傳。上傳在背景執行緒進行，結果回到 UI 執行緒。listener 必須是 Activity。
 */
public class FileUploadApi extends AuthenticatedUploader {
    private static final String UPLOAD_PATH = "oauth_upload/service/web-appparser/appparser/save";

    public FileUploadApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 結果名稱為 callbackName。
     */
    public void upload(String callbackName, String host, JSONObject params, String token, String filePath) {
        startUpload(callbackName, host, UPLOAD_PATH, params, token, filePath);
    }

    /**
     * 結果名稱為 "uploadData_" + index。
     */
    public void upload(String host, JSONObject params, String token, String filePath, int index) {
        // The index in the name, for example "uploadData_2", lets the results of several uploads
        // be matched to their files.
        startUpload("uploadData_" + index, host, UPLOAD_PATH, params, token, filePath);
    }

    /**
     * Behaves the same as the indexed upload overload.
     */
    public void uploadFile(String host, JSONObject params, String token, String filePath, int index) {
        startUpload("uploadData_" + index, host, UPLOAD_PATH, params, token, filePath);
    }

    /**
     * 結果名稱為 "uploadData"。
     */
    public void upload(String host, JSONObject params, String token, String filePath) {
        startUpload("uploadData", host, UPLOAD_PATH, params, token, filePath);
    }

    /**
     * Same as the four-argument upload, but subclasses override only upload, so in them this
     * method still targets the appparser path.
     */
    public void uploadData(String host, JSONObject params, String token, String filePath) {
        startUpload("uploadData", host, UPLOAD_PATH, params, token, filePath);
    }

    protected void startUpload(String callbackName, String host, String path, JSONObject params, String token, String filePath) {
        // Each call starts its own thread, so several uploads can run in parallel.
        new Thread(() -> uploadFile(callbackName, host, path, params, token, filePath, null)).start();
    }
}
