/*
 * Sends three calls to a remote service, each on a new ApiRequest built from the global target
 * base URL and access token, and hands the response to the caller's callback. Two of the paths go
 * through buildUrl under this module's name, while the case-detail call uses its path as given. If
 * filling the JSON body throws, the error is logged and the request is still sent with whatever
 * fields were already set.
 */
package selnotor;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.apipath.ApiPaths;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelnoTorApi extends ApiPaths {
    public static String moduleName = "web-c_security";
    private static String logTag = "CSecurityUtils";

    public static String buildUrl(String str) {
        return ApiPaths.resolveUrl(str, moduleName);
    }

    public static void fetchSelnoTor(ApiRequest.ResultCallback resultCallback) {
        String buildUrl = buildUrl("b/care-alert/{router}/{auth}/care_alert003_01/r/table1");
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("nofityType", "1");
        } catch (JSONException e) {
            AppLog.error(logTag, e.toString());
        }
        // The body is attached with setPayload and sent as a GET through executeSyit, unlike the
        // two POST calls below, which use setParams.
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), buildUrl).setAccessToken(AppGlobals.getInstance().getAccessToken()).setPayload(jSONObject).executeSyit("GET", resultCallback);
    }

    public static void submitCaseDetail(String str, ApiRequest.ResultCallback resultCallback) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("method", "care-alert-detail");
            jSONObject.put("caseno", str);
        } catch (JSONException e) {
            AppLog.error(logTag, e.toString());
        }
        // This call runs through executeAll rather than executeSyit and sends the case number next
        // to a fixed method name.
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), "web-app_program/service/oauth_data/qrcode_sso/insert").setAccessToken(AppGlobals.getInstance().getAccessToken()).setParams(jSONObject).executeAll("POST", resultCallback);
    }

    public static void sendUuid(String str, ApiRequest.ResultCallback resultCallback) {
        String buildUrl = buildUrl("b/care-alert/{router}/{auth}/care_alert902/u/api1");
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("uuid", str);
        } catch (JSONException e) {
            AppLog.error(logTag, e.toString());
        }
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), buildUrl).setAccessToken(AppGlobals.getInstance().getAccessToken()).setParams(jSONObject).executeSyit("POST", resultCallback);
    }
}
