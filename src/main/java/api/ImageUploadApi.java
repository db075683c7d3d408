/*
 * Overrides the four-argument upload to send the file to the web-maintain save path, keeping
 * FileUploadApi's background thread and multipart body.
 */
package api;

import org.json.JSONObject;

import app.listener.UploadResultListener;

/**
 * 上傳報修照片（參數 detail_id、mode），結果名稱為 "maintain_newfix"。
 */
public class ImageUploadApi extends FileUploadApi {
    public ImageUploadApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    @Override
    public void upload(String host, JSONObject params, String token, String filePath) {
        startUpload("maintain_newfix", host, "oauth_upload/service/web-maintain/maintain_newfix/save", params, token, filePath);
    }
}
