package consent;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;

/**
 * 未滿 13 歲帳號的家長同意書：讀取同意書內容（getCa）與送出同意結果（save）。
 */
public class ConsentApi {
    private static final String TAG = "ConsentApi";
    private static final String PATH = "web-app_program/service/oauth_data/guardian_consent/";

    private final Context context;

    public ConsentApi(Context context) {
        this.context = context;
    }

    private ApiRequest newRequest(String action, JSONObject params) {
        AppGlobals globals = AppGlobals.getInstance();
        return new ApiRequest(globals.getTargetUrlBase(), PATH + action)
                .setAccessToken(globals.getAccessToken())
                .setParams(params);
    }

    /** 取得目前帳號要同意的條款 */
    public void getCa(ApiRequest.ResultCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getCa");
        } catch (JSONException e) {
            AppLog.error(TAG, e);
        }
        newRequest("select", params).executeAll("POST", callback);
    }

    /** 送出家長的同意結果 */
    public void save(JSONObject consent) {
        JSONObject params = consent == null ? new JSONObject() : consent;
        try {
            params.put("method", "saveCa");
        } catch (JSONException e) {
            AppLog.error(TAG, e);
        }
        newRequest("insert", params).executeAll("POST", new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(org.json.JSONArray array, JSONObject extra) {
                AppLog.debug(TAG, "saveCa: " + array);
            }

            @Override
            public void onError(String errorMsg) {
                AppLog.warn(TAG, "saveCa: " + errorMsg);
            }
        });
    }
}
