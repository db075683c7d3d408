/*
 * Receives a finished download's JSON context, if any, and its saved location.
 */
package app.download;

import org.json.JSONObject;

public interface DownloadCallback {
    void onDownloadResult(JSONObject params, String filepath);
}
