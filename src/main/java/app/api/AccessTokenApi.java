/*
 * Wraps the school-list, parent-registration, program-permission, position, teacher-info and token
 * endpoints. Each method fixes a path and posts the caller's JSONObject through the inherited
 * postJson (with a token) or postJsonDefault (without one). Some methods first stamp a default
 * "method" into params through putMethod. The first post argument is the result name the listener
 * receives. Several pairs share one endpoint and differ only in that name or in the method value.
 */
package app.api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.listener.ApiRequestBase;
import app.listener.UploadResultListener;

/**
 * 存取學校清單、家長註冊、程式權限與 token 相關功能。
 */
public class AccessTokenApi extends ApiRequestBase {
    public AccessTokenApi(UploadResultListener uploadResultListener) {
        super(uploadResultListener);
    }

    /**
     * 學校清單（依 city_id 或 country_id），結果為 "getSchoolList"。
     */
    public void requestSchoolList(String host, JSONObject params) {
        // putMethod leaves any "method" the caller already set, so "getSchoolList" is only a
        // default.
        putMethod(params, "getSchoolList");
        String url = "scss-server/service/scss/webapi/school_list/select";
        postJsonDefault("getSchoolList", host, url, params);
    }

    /**
     * The result name "getBassem3" does not match the bassem path segment, so listeners must match
     * on that exact string.
     */
    public void fetchBassem(String host, JSONObject params) {
        String url = "web-stdbasicmgt/service/oauth_data/bassem/select";
        postJsonDefault("getBassem3", host, url, params);
    }

    /**
     * 學校的班級清單，結果為 "bascls"。
     */
    public void fetchSchoolInfo(String host, JSONObject params) {
        String url = "web-stdbasicmgt/service/oauth_data/bascls/select";
        postJsonDefault("bascls", host, url, params);
    }

    /**
     * 送出家長註冊資料並發送簡訊驗證碼，結果為 "insertAppRegister"。
     */
    public void sendSmsCode(String host, JSONObject params) {
        String url = "web-stdbasicmgt/service/oauth_data/app_register/insert";
        postJsonDefault("insertAppRegister", host, url, params);
    }

    /**
     * 以簡訊驗證碼完成家長註冊，結果為 "updateAppRegister"。
     */
    public void submitRegister(String host, JSONObject params) {
        String url = "web-stdbasicmgt/service/oauth_data/app_register/update";
        postJsonDefault("updateAppRegister", host, url, params);
    }

    /**
     * This uses the same endpoint as disableAccessToken but adds no method, so the caller's params
     * alone decide the action.
     */
    public void syncAccessToken(String host, JSONObject params, String token) {
        String url = "oauth_data/service/auth/access_token/update";
        postJson("updateToken", host, url, params, token);
    }

    public void disableAccessToken(String host, JSONObject params, String token) {
        // The default only applies when params has no "method" key, so a caller-supplied method
        // wins over "disableAccessToken".
        putMethod(params, "disableAccessToken");
        String url = "oauth_data/service/auth/access_token/update";
        postJson("disableAccessToken", host, url, params, token);
    }

    /**
     * 目前身分可用的程式，結果為 "getProgauth"。
     */
    public void getByCa(String host, JSONObject params, String token) {
        putMethod(params, "getByCa");
        String url = "web-app_program/service/oauth_data/app_program_auth/select";
        postJson("getProgauth", host, url, params, token);
    }

    /**
     * This sends the same request as getByCa, including the same default method. Only the result
     * name "getProgauth_web" differs, which lets the listener tell the two replies apart.
     */
    public void getProgauthWeb(String host, JSONObject params, String token) {
        putMethod(params, "getByCa");
        String url = "web-app_program/service/oauth_data/app_program_auth/select";
        postJson("getProgauth_web", host, url, params, token);
    }

    public void getSchoolInfo(String host, JSONObject params, String token) {
        // This is a fixed-name shortcut: it always reports under "schposition".
        getSchPosition("schposition", host, params, token);
    }

    public void getSchPosition(String taskName, String host, JSONObject params, String token) {
        String url = "web-leave_agent/service/oauth_data/schposition/select";
        postJson(taskName, host, url, params, token);
    }

    public void getSemesterInfo(String host, JSONObject params, String token) {
        // This delegates to the teainfo endpoint under the task name "teainfo". The method name
        // mentions semesters, but the request is the teacher-info query.
        queryTeacherInfo("teainfo", host, params, token);
    }

    public void queryTeacherInfo(String taskName, String host, JSONObject params, String token) {
        String url = "web-leave_agent/service/oauth_data/teainfo/select";
        postJson(taskName, host, url, params, token);
    }

    /**
     * 以 access token 換取一次性登入 secret，結果為 "getTokenExchange"：[{"secret": ...}]。
     */
    public void getTokenExchange(String host, Map params) {
        String url = "oauth_auth/service/token/exchange";
        // Unlike the other methods, params is a raw Map and goes through postString with no token.
        postString("getTokenExchange", host, url, params);
    }

    /**
     * This mutates the caller's JSONObject in place. The added "method" key stays in params after
     * the call.
     */
    private static void putMethod(JSONObject params, String method) {
        try {
            if (!params.has("method")) {
                params.put("method", method);
            }
        } catch (JSONException e) {
            // The exception is only printed, so the request is still posted without the method
            // key.
            e.printStackTrace();
        }
    }
}
