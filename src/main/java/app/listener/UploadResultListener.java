/*
 * Receives upload results with their URL, as a single JSON object or as an array plus parameters.
 */
package app.listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface UploadResultListener {
    void onResult(JSONObject jsonObject, String url);

    public void onResultArray(JSONArray jsonArray, String url, JSONObject para) throws JSONException;
}
