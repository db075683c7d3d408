/*
 * Wraps the student-transfer endpoints with one method per call, each building a JSON parameter
 * object, creating an ApiRequest against the session's base URL with its access token, and running
 * it with the given HTTP verb. Results reach the caller's ApiCallback through one of two adapters.
 * Every GET uses createCallback, which forwards both outcomes unchanged, and every PUT or POST
 * uses createTolerantCallback, which turns one kind of error message into success. Paths are
 * templates with a {router} segment handed to ApiPaths.resolve, with any trailing identifiers
 * appended afterwards.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer;

import app.apipath.ApiPaths;

import api.client.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轉出管理功能 - API 呼叫封裝
 * @apiNote
 * 1. getGradStudents() - 載入畢業應屆生清單
 * 2. setLeave() - 設定畢業應屆生離校狀態
 */
public class StdTransferApi {

    /**
     * The base URL and the token are fetched from this session on every request rather than stored
     * here.
     */
    private final AppGlobals session;

    /**
     * @param session AppGlobals，提供 targetUrl 與 token
     */
    public StdTransferApi(AppGlobals session) {
        this.session = session;
    }

    /**
     * Mirrors the signatures of ApiRequest.ResultCallback, so the adapters below can forward
     * arguments one to one.
     */
    public interface ApiCallback {

        /**
         * @param data 回傳資料陣列
         * @param raw  原始回應物件
         */
        void onSuccess(JSONArray data, JSONObject raw);

        /**
         * @param message 錯誤訊息
         */
        void onError(String message);
    }

    /**
     * 將 ApiCallback 包裝為 ResultCallback
     * @param callback ApiCallback
     * @return ResultCallback
     */
    private ApiRequest.ResultCallback createCallback(ApiCallback callback) {
        return new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject raw) {
                callback.onSuccess(data, raw);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        };
    }

    /**
     * 將 ApiCallback 包裝為 ResultCallback；
     * 錯誤訊息含「處理回應失敗」時視為成功，回傳空資料
     * @param callback ApiCallback
     * @return ResultCallback
     */
    private ApiRequest.ResultCallback createTolerantCallback(ApiCallback callback) {
        return new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject raw) {
                callback.onSuccess(data, raw);
            }

            @Override
            public void onError(String message) {
                // A message containing the processing-failure text is reported as success with an
                // empty array and an empty object, so GradDetailActivity still shows its success
                // dialog and reloads after a set-leave POST; a null or any other message goes to
                // onError.
                if (message != null && message.contains("處理回應失敗")) {
                    callback.onSuccess(new JSONArray(), new JSONObject());
                } else {
                    callback.onError(message);
                }
            }
        };
    }

    /**
     * 取得新生入學清單
     * 路徑: b/stdmod/{router}/stdmod/newEnrolleeList (GET)
     */
    public void getNewEnrolleeList(String seyear, ApiCallback callback) {
        JSONObject params = new JSONObject();
        // JSONObject.put declares a checked JSONException; it is logged, and the request is still
        // sent with whatever keys were already set.
        try {
            params.put("seyear", seyear);
        } catch (Exception e) {
            AppLog.debug("StdTransferApi", "getNewEnrolleeList params", e);
        }

        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmod/{router}/stdmod/newEnrolleeList"))
            .setAccessToken(session.getAccessToken())
            .setPayload(params)
            .setPagingAndFields(0, 9999, "")
            .executeSyit("GET", createCallback(callback));
    }

    /**
     * 更新指定紀錄
     * 路徑: b/stdmod/{router}/stdmod/d/{targetHash} (PUT)
     * @param targetHash 紀錄識別碼
     */
    public void updateStdmod(String targetHash, ApiCallback callback) {
        // Only the fixed template goes through ApiPaths.resolve; targetHash is appended as given,
        // so it must already be in a form the path accepts.
        String rawUrl = ApiPaths.resolve("b/stdmod/{router}/stdmod/d/") + targetHash;
        
        new ApiRequest(session.getTargetUrlBase(), rawUrl)
            .setAccessToken(session.getAccessToken())
            .executeSyit("PUT", createTolerantCallback(callback));
    }

    /**
     * 新增紀錄
     * 路徑: b/stdmod/{router}/stdmod (POST)
     * @param stdmodJO 紀錄資料
     */
    public void addRecord(JSONObject stdmodJO, ApiCallback callback) {
        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmod/{router}/stdmod"))
            .setAccessToken(session.getAccessToken())
            .setParams(stdmodJO)
            .executeSyit("POST", createTolerantCallback(callback));
    }

    /**
     * 查詢班級清單 (帶入學年與學期)
     */
    public void getClassList(String seyear, String sesem, ApiCallback callback) {
        // Year and semester are concatenated after resolving, e.g. seyear "112" and sesem "1" give
        // a path ending in seyear/112/sesem/1.
        String rawUrl = ApiPaths.resolve("b/stdmang/{router}/bascls/query_clslist_all/seyear/") + seyear + "/sesem/" + sesem;
        new ApiRequest(session.getTargetUrlBase(), rawUrl)
            .setAccessToken(session.getAccessToken())
            .executeSyit("GET", createCallback(callback));
    }

    /**
     * 取得指定班級的應屆畢業生清單
     * @param classNo 班級代碼
     */
    public void getGradStudents(String classNo, ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // Sent as classno; GradDetailActivity passes its class id extra here, which may be an
            // empty string.
            params.put("classno", classNo);
        } catch (Exception e) {
            AppLog.debug("StdTransferApi", "getGradStudents params", e);
        }

        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmang/{router}/4/stdmang001_01_m9_c1/r/table1"))
            .setAccessToken(session.getAccessToken())
            .setPayload(params)
            .setPagingAndFields(0, 9999, "")
            .executeSyit("GET", createCallback(callback));
    }

    /**
     * 目前已勾選的應屆生清單做設定狀態
     * @param stdsemUuidArray 勾選學生的 stdsemUuid 陣列
     */
    public void setLeave(JSONArray stdsemUuidArray, ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // The array goes in as given, so an empty selection would still be sent as an empty
            // list.
            params.put("stdsemUuidList", stdsemUuidArray);
        } catch (Exception e) {
            AppLog.debug("StdTransferApi", "setLeave params", e);
        }

        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmang/{router}/4/stdmang001_01_m9_c1/u/form1_body2_stdLeaveBtn"))
            .setAccessToken(session.getAccessToken())
            .setParams(params)
            .executeSyit("POST", createTolerantCallback(callback));
    }

    /**
     * 查詢歷屆學年列表
     */
    public void getSeyearList(ApiCallback callback) {
        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmang/{router}/student/getSeyearList"))
            .setAccessToken(session.getAccessToken())
            .executeSyit("GET", createCallback(callback));
    }

    public void transferMoveIn(String stdsemUuid, String classno, ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // The single id is wrapped in a one-element stdsemUuidList, the same key that setLeave
            // uses for many students.
            JSONArray arr = new JSONArray();
            arr.put(stdsemUuid);
            params.put("stdsemUuidList", arr);
            params.put("classno", classno);
        } catch (Exception e) {
            AppLog.debug("StdTransferApi", "transferMoveIn params", e);
        }

        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmang/{router}/4/stdmang001_01_m9_c2/u/form1_body1_comfirmMoveInBtn"))
            .setAccessToken(session.getAccessToken())
            .setParams(params)
            .executeSyit("POST", createTolerantCallback(callback));
    }

    public void transferMoveOut(String stdsemUuid, ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            arr.put(stdsemUuid);
            params.put("stdsemUuidList", arr);
        } catch (Exception e) {
            AppLog.debug("StdTransferApi", "transferMoveOut params", e);
        }

        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmang/{router}/4/stdmang001_01_m9_c1/u/form1_body2_moveOutStdBtn"))
            .setAccessToken(session.getAccessToken())
            .setParams(params)
            .executeSyit("POST", createTolerantCallback(callback));
    }

    public void getRecords(String year, String sesem, String modlib, String keyWord, ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("scope", "sesem");
            params.put("seyear", year);
            params.put("sesem", sesem);
            params.put("modlib", modlib);
            // kword is added only when the keyword has non-whitespace text, and it is trimmed
            // first, e.g. "  abc " becomes "abc", while "   " or null leaves the key out.
            if(keyWord != null && !keyWord.trim().isEmpty()){
                params.put("kword", keyWord.trim());
            }
        } catch (Exception e) {
            AppLog.debug("StdTransferApi", "getRecords params", e);
        }

        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmod/{router}/stdmod/getAllByScope"))
            .setAccessToken(session.getAccessToken())
            .setPayload(params)
            .setPagingAndFields(0, 9999, "")
            .executeSyit("GET", createCallback(callback));
    }

    public void getRecordsByDateRange(String start, String end, ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // Shares the getAllByScope endpoint with getRecords; this scope value asks for a date
            // range instead of a year and semester.
            params.put("scope", "dateRange");
            params.put("moddateStart", start);
            params.put("moddateEnd", end);
        } catch (Exception e) {
            AppLog.debug("StdTransferApi", "getRecordsByDateRange params", e);
        }

        new ApiRequest(session.getTargetUrlBase(), ApiPaths.resolve("b/stdmod/{router}/stdmod/getAllByScope"))
            .setAccessToken(session.getAccessToken())
            .setPayload(params)
            .setPagingAndFields(0, 9999, "")
            .executeSyit("GET", createCallback(callback));
    }
}
