/*
 * Builds JSON request bodies for student, family, custody and refund account endpoints, sends them
 * through ApiRequest and reports results to an ApiCallback. Three private helpers cover the send
 * styles. postRequest posts through executeAll, getRequest sends a bodyless GET through
 * executeSyit, and sendRequest sends any method through executeSyit and checks a status code in
 * the reply. The public methods only assemble parameters and choose a path and helper, so each
 * call is independent and keeps no state beyond the shared AppGlobals.
 */
package app.refund;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.apipath.ApiPaths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps ApiRequest calls for student data and refund accounts. Every request uses AppGlobals' base
 * URL and sends AppGlobals' push token as the access token.
 */
public class StdInfoApi {

    /**
     * onFailure does nothing by default, so a caller that overrides only onSuccess silently drops
     * errors.
     */
    public interface ApiCallback {
        void onSuccess(JSONArray data, JSONObject obj);
        default void onFailure(String msg) {}
    }

    private final AppGlobals appGlobals;

    public StdInfoApi(AppGlobals appGlobals) {
        this.appGlobals = appGlobals;
    }

    /**
     * Passes the reply arrays and error messages straight to the callback without checking their
     * content.
     */
    private void postRequest(String url, JSONObject body, ApiCallback cb) {
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .setParams(body)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray arr, JSONObject obj) {
                        cb.onSuccess(arr, obj);
                    }
                    @Override
                    public void onError(String msg) {
                        cb.onFailure(msg);
                    }
                });
    }

    /**
     * No body is attached, so any parameter must already be part of the path, as in
     * getStdMemSingle.
     */
    private void getRequest(String url, ApiCallback cb) {
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray arr, JSONObject obj) {
                        cb.onSuccess(arr, obj);
                    }
                    @Override
                    public void onError(String msg) {
                        cb.onFailure(msg);
                    }
                });
    }

    /**
     * Success here means the reply array's first object has code 200, compared as text through
     * optString, so a numeric 200 also passes. For example, [{"code":"500","message":"busy"}]
     * calls onFailure with busy. A null or empty array, or a first element that is not an object,
     * calls onFailure with the default message.
     */
    private void sendRequest(String url, String method, JSONObject body, ApiCallback cb) {
        new ApiRequest(appGlobals.getTargetUrlBase(), url)
                .setAccessToken(appGlobals.getAccessToken())
                .setParams(body)
                .executeSyit(method, new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray arr, JSONObject obj) {
                        JSONObject first = arr != null && arr.length() > 0 ? arr.optJSONObject(0) : null;
                        if (first != null && "200".equals(first.optString("code"))) {
                            cb.onSuccess(arr, obj);
                        } else {
                            cb.onFailure(first != null ? first.optString("message", "操作失敗") : "操作失敗");
                        }
                    }
                    @Override
                    public void onError(String msg) {
                        cb.onFailure(msg);
                    }
                });
    }

    /**
     * Unlike the other readers, this sends the id through setPayload on a GET and applies no
     * status code check. The request is made after the try block, so it still goes out if building
     * the body threw.
     */
    public void checkIdno(String idno, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("idno", idno);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "checkIdno params", e);
        }
        new ApiRequest(appGlobals.getTargetUrlBase(), ApiPaths.resolve("b/stdmang/{router}/student/check_idno"))
                .setAccessToken(appGlobals.getAccessToken())
                .setPayload(param)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray data, JSONObject obj) {
                        cb.onSuccess(data, obj);
                    }
                    @Override
                    public void onError(String msg) {
                        cb.onFailure(msg);
                    }
                });
    }

    public void getBranchList(String bankNo, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("bank_no", bankNo);
            // The request is sent inside the try, so if building the body throws, only a log entry
            // is written and cb is never called. The same holds for the other methods that post
            // from inside their try block.
            postRequest("web-stdcharge/service/oauth_data/refund_branch/select", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getBranchList", e);
        }
    }

    public void getChangeCustodyUser(String STDID, String PARNAME, String MOBILE, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getChangeCustodyUser");
            param.put("stdid_encode", STDID);
            param.put("parname", PARNAME);
            param.put("mobile", MOBILE);
            postRequest("web-stdbasicmgt/service/oauth_data/app_psreg/select", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getChangeCustodyUser", e);
        }
    }

    /**
     * The city value goes under the country key. The request is sent after the catch, so it goes
     * out even if the body is incomplete.
     */
    public void getCityOptions(String city, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "city_option");
            param.put("country", city);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getCityOptions", e);
        }
        postRequest("web-stdbasicmgt/service/oauth_data/stdbasic/select", param, cb);
    }

    public void getCountryOptions(ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "country_option");
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getCountryOptions", e);
        }
        postRequest("web-stdbasicmgt/service/oauth_data/stdbasic/select", param, cb);
    }

    /**
     * idno_plain is always sent. Only when needMore is true are idno, stdid and schno added, and
     * idno repeats the same IDNO value.
     */
    public void getStdBasicInfo(String IDNO, boolean needMore, String STDID, String SCHNO, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "detail");
            param.put("idno_plain", IDNO);
            if (needMore) {
                param.put("idno", IDNO);
                param.put("stdid", STDID);
                param.put("schno", SCHNO);
            }
            postRequest("web-stdbasicmgt/service/oauth_data/stdbasic/select", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getStdBasicInfo", e);
        }
    }

    public void getStdBroInfo(String ID, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "detail");
            param.put("id", ID);
            postRequest("web-stdbasicmgt/service/oauth_data/stdbro/select", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getStdBroInfo", e);
        }
    }

    public void getStdMemInfo(String ID, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "detail");
            param.put("id", ID);
            postRequest("web-stdbasicmgt/service/oauth_data/stdmem/select", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getStdMemInfo", e);
        }
    }

    /**
     * The app flag is sent as the string true, not as a JSON boolean.
     */
    public void getStdParentInfo(String ID, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "detail");
            param.put("id", ID);
            param.put("app", "true");
            postRequest("web-stdbasicmgt/service/oauth_data/stdparent/select", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "getStdParentInfo", e);
        }
    }

    /**
     * Goes through sendRequest, so the reply must carry code 200 in its first element to count as
     * success. The same holds for the stdfam and stdmem update, insert and drop calls below.
     */
    public void modifyStudent(JSONObject obj, ApiCallback cb) {
        sendRequest(ApiPaths.resolve("b/stdmang/{router}/student/modify_student"), "POST", obj, cb);
    }

    /**
     * The id is appended to the resolved path as text, so id 42 ends the path in stdid/42.
     */
    public void getStdMemSingle(int id, ApiCallback cb) {
        getRequest(ApiPaths.resolve("b/stdmang/{router}/stdmem/query_stdmem_single/stdid/") + id, cb);
    }

    /**
     * stdno is sent only when isNewBank is true; otherwise the body carries just the action.
     */
    public void refundAccount(boolean isNewBank, String stdno, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("action", "account_info");
            if (isNewBank) {
                param.put("stdno", stdno);
            }
            postRequest("web-stdcharge/service/oauth_data/refund_account/select", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "refundAccount", e);
        }
    }

    /**
     * Sends an empty JSON object as the body.
     */
    public void getRefundBank(ApiCallback cb) {
        JSONObject param = new JSONObject();
        postRequest("web-stdcharge/service/oauth_data/refund_bank/select", param, cb);
    }

    public void refundNoProvide(ApiCallback cb) {
        JSONObject param = new JSONObject();
        postRequest("web-stdcharge/service/oauth_data/refund_par_account_apply_no_provide/update", param, cb);
    }

    /**
     * Uses the same stdid_encode, parname and mobile fields as getChangeCustodyUser, plus the
     * type, but posts to the update path.
     */
    public void changeCustody(String STDID, String PARNAME, String MOBILE, String TYPE, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "changeCustody");
            param.put("stdid_encode", STDID);
            param.put("parname", PARNAME);
            param.put("mobile", MOBILE);
            param.put("type", TYPE);
            postRequest("web-stdbasicmgt/service/oauth_data/app_psreg/update", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "setProperty", e);
        }
    }

    public void updateStdFam(JSONObject param, ApiCallback cb) {
        // Sent as PUT. Of the four stdfam and stdmem writers, only insertStdMem below uses POST.
        sendRequest(ApiPaths.resolve("b/stdmang/{router}/stdfam/stdfam_update"), "PUT", param, cb);
    }

    public void dropStdMem(JSONObject param, ApiCallback cb) {
        sendRequest(ApiPaths.resolve("b/stdmang/{router}/stdmem/stdmem_drop2"), "PUT", param, cb);
    }

    public void insertStdMem(JSONObject param, ApiCallback cb) {
        sendRequest(ApiPaths.resolve("b/stdmang/{router}/stdmem/stdmem_insert"), "POST", param, cb);
    }

    public void updateStdMem(JSONObject param, ApiCallback cb) {
        sendRequest(ApiPaths.resolve("b/stdmang/{router}/stdmem/stdmem_update"), "PUT", param, cb);
    }

    /**
     * Sends the verify action with the student number and the verify value to the refund account
     * update path.
     */
    public void updateRefundAccount(String stdno, String verify, ApiCallback cb) {
        JSONObject param = new JSONObject();
        try {
            param.put("action", "verify");
            param.put("stdno", stdno);
            param.put("verify", verify);
            postRequest("web-stdcharge/service/oauth_data/refund_account/update", param, cb);
        } catch (Exception e) {
            AppLog.error("StdInfoApi", "updateRefundAccount", e);
        }
    }
}
