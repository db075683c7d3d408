/*
 * Callback pair through which API helpers deliver a JSON array result with its extra object, or a
 * failure object.
 */
package app.listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ApiCallback {

    void onSuccess2(String type, String apiName, JSONObject extra, JSONArray result) throws JSONException;

    void onFailure(String type, String apiName, JSONObject Result);
}
