/*
 * Posts the caller's params without an access token to the announce service through
 * postJsonDefault; the listener receives the result under a fixed name, not one the caller
 * chooses.
 */
package api;

import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 取得系統公告（method pubann 或 allann），結果為 "getServerAnnounce"。
 */
public class AnnouncementApi extends ApiRequestBase {
    public AnnouncementApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    public void requestAnnouncements(String host, JSONObject params) {
        String url = "web-app_program/rest/service/announce";
        postJsonDefault("getServerAnnounce", host, url, params);
    }
}
