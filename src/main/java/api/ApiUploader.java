/*
 * Overrides the four-argument upload so the file goes to the web-download save path instead of
 * appparser, reusing FileUploadApi's background multipart upload.
 */
package api;

import org.json.JSONObject;

import app.listener.UploadResultListener;

/**
 * 上傳檔案到模組的檔案區（參數 module_name），結果名稱為 "uploadData"。
 */
public class ApiUploader extends FileUploadApi {
    public ApiUploader(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    @Override
    public void upload(String host, JSONObject params, String token, String filePath) {
        startUpload("uploadData", host, "oauth_upload/service/web-download/download/save", params, token, filePath);
    }
}
