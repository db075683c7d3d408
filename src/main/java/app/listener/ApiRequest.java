/*
 * Collects the settings of one API call through chained setters; execute() then hands this object
 * to ApiRequest3 or UploadRequest as their ApiCallback, so results come back to onSuccess2 and
 * onFailure. Those two log the outcome and pass it to the optional success and failure listeners.
 * The defaults are mode 0, an empty url and api name, empty params and token, one attempt, and an
 * account id taken from the target URL base in AppGlobals.
 */
package app.listener;

import app.api.UploadRequest;
import app.api.ApiRequest3;

import app.core.AppGlobals;
import app.core.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder-style API call. execute() sends through ApiRequest3.request for mode 0,
 * UploadRequest.upload for mode 2, and ApiRequest3.requestResource for any other mode. Results
 * come back via onSuccess2 and onFailure.
 */
public class ApiRequest implements ApiCallback {
    /**
     * Simple class name used as the log tag, e.g. "ApiRequest" from "app.listener.ApiRequest";
     * getClass() gives a subclass its own name.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private int mode = 0; // 哪種ApiRequest
    private String url, apiName, accountId;
    private JSONObject params;
    private String token = "";
    private SuccessListener mSuccessListener; // 成功參照
    private FailureListener mFailureListener; // 失敗參照

    /**
     * Used only by the mode-2 upload path, together with extraToken.
     */
    private String extraKey = "";
    private String extraToken = "";
    /**
     * Passed to ApiRequest3 in every mode other than 2; UploadRequest does not receive it.
     */
    private int attempts = 1;

    public void execute() {
        try {
            ApiRequest3 apt3 = new ApiRequest3(ApiRequest.this);

            if (mode == 0) {
                apt3.request(url, accountId, apiName, params, token, attempts);
                return;
            } else if (mode == 2) {
                UploadRequest apt2 = new UploadRequest(ApiRequest.this);
                apt2.upload(url, accountId, apiName, params, token, extraKey, extraToken);
            } else {
                apt3.requestResource(url, accountId, apiName, params, token, attempts);
                return;
            }
        } catch (Exception er) {
            er.printStackTrace();
            // A failure while dispatching goes through the same onFailure path with an empty
            // object, with apiName given as both the type and the name.
            onFailure(apiName, apiName, new JSONObject());
        }
    }

    public ApiRequest() {
        params = new JSONObject();
        accountId = AppGlobals.getInstance().getTargetUrlBase();
        apiName = "";
        url = "";
    }

    public ApiRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public ApiRequest setMode(int mode) { // 預設mode = 0
        this.mode = mode;
        return this;
    }

    public ApiRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public ApiRequest setParams(JSONObject params) {
        this.params = params;
        return this;
    }

    public ApiRequest setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }

    public ApiRequest setAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public ApiRequest setFailureListener(FailureListener listener) {
        this.mFailureListener = listener;
        return this;
    }

    public ApiRequest setSuccessListener(SuccessListener listener) {
        this.mSuccessListener = listener;
        return this;
    }

    public ApiRequest setExtraKey(String extraKey) {
        this.extraKey = extraKey;
        return this;
    }

    public ApiRequest setAttempts(int attempts) {
        this.attempts = attempts;
        return this;
    }

    @Override
    public void onSuccess2(String type, String apiName, JSONObject para, JSONArray result) throws JSONException {
        // Pretty-prints both objects with an indent of 4; a JSONException from that or from the
        // listener propagates to the caller as declared.
        AppLog.debug(tag, String.format("success apiname = %s, extra = %s, result = %s",
                type, para.toString(4), result.toString(4)));
        if(mSuccessListener != null)
            mSuccessListener.onSuccess(result, para);
    }

    @Override
    public void onFailure(String type, String apiName, JSONObject Result) {
        try {
            AppLog.debug(tag, String.format("fail apiname = %s, result = %s", type, Result.toString(4)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a failure listener the error is only logged.
        if (mFailureListener != null)
            mFailureListener.onFailure(Result);
    }

    /**
     * 使用ApiCallback,不做UploadResultListener
     */
    public interface SuccessListener {
        /**
         * Receives the result array before the extra object, the reverse of onSuccess2's argument
         * order.
         */
        void onSuccess(JSONArray result, JSONObject extra) throws JSONException;
    }

    public interface FailureListener {
        /**
         * Receives the failure object handed to onFailure, e.g. {} when execute itself fails.
         */
        void onFailure(JSONObject para);
    }
}
