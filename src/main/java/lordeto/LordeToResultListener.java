/*
 * Callback contract delivering a JSONObject result with a message string.
 */
package lordeto;

import org.json.JSONObject;

public interface LordeToResultListener {
    void onResult(JSONObject obj, String msg);
}
