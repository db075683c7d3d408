/*
 * Static helpers for the human-resource screens: three apply fixed ViewStyler looks to views, and
 * the rest each build one ApiRequest from AppGlobals.getTargetUrlBase() plus the token from
 * getAccessToken(), most with paths passed through ApiPaths.resolve. GET calls put their data in a
 * payload, while POST and PUT calls put it in params. Several loaders wrap the caller's callback
 * so that each row gets a "text" label, and sometimes a "v" value, copied from a chosen field
 * before the array is forwarded; getTeacherAuthStat filters the rows instead. No state is kept
 * between calls, and each method reads the base URL and token again. Methods that fill a
 * JSONObject inside try/catch only log a failure to AppLog, so the callback is then never called.
 */
package app.hr;

import android.content.Context;
import android.view.View;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.apipath.ApiPaths;

import app.date.DateTools;

import app.ui.ViewStyler;

import user.UserInfo;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人事管理通用工具类：
 * - 视图页面样式设置
 * - 下拉选项接口封装
 * - API 调用统一入口
 */
public abstract class HumanResourceUtils {

    /* ==================== 样式设置方法 ==================== */

    /**
     * 设置渐变背景
     */
    public static void setGradientBackground(Context context, View view, int radius) {
        // Gives the view two background colours, #007BA1 and #005a75, corners rounded by the int
        // radius, and the same four padding values the other two stylers use, so the styled views
        // line up with each other.
        ViewStyler.with(context)
            .backgroundColors("#007BA1", "#005a75")
            .cornerRadius(radius)
            .padding(5f,5f, 10f, 10f)
            .applyTo(view);
    }

    /**
     * 设置灰色背景
     */
    public static void setGrayBackground(Context context, View view, int radius) {
        // Same chain as setGradientBackground with a single #D9D9D9 colour, the grey that
        // applyCardStyle also uses for its border, so a grey block and a card edge match.
        ViewStyler.with(context)
            .backgroundColor("#D9D9D9")
            .cornerRadius(radius)
            .padding(5f,5f, 10f, 10f)
            .applyTo(view);
    }

    /**
     * 应用卡片样式（白色背景 + 圆角 + 浅灰边框 + 阴影）
     */
    public static void applyCardStyle(Context context, View... views) {
        // All varargs views go to applyTo in one call, so each one gets the same white fill, fixed
        // 5f radius and 1f #D9D9D9 stroke. pressedStroke repeats the normal stroke, so the border
        // is set to the same width and colour for the pressed state.
        ViewStyler.with(context)
            .backgroundColor("#ffffff")
            .cornerRadius(5f)
            .stroke(1f, "#D9D9D9")
            .pressedStroke(1f, "#D9D9D9")
            .padding(5f,5f, 10f, 10f)
            .applyTo(views);
    }

    /* ==================== API 接口封装方法 ==================== */

    /**
     * 更新学校基础信息
     */
    public static void updateSchBasicData(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        // The path holds the {router} placeholder and goes through ApiPaths.resolve, like every
        // such path here. Unlike the other writes, this POST is sent through executeSyit rather
        // than executeAllNormal.
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/schbasicdata/u");
        String token = appGlobals.getAccessToken();

        // The caller's params go out unchanged and the callback is passed straight through, so no
        // text or v fields are added to the result.
        new ApiRequest(baseUrl, apiPath)
            .setAccessToken(token)
            .setParams(params)
            .executeSyit("POST", callback);
    }

    /**
     * 更新教师岗位
     */
    public static void updateTeaAndPos(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/u/update_tea_and_pos");
        String token = appGlobals.getAccessToken();

        // Params are sent as given. addTeaAndPos below has the same shape and differs only in the
        // /u/ versus /c/ path, so the params object must already hold every field the endpoint
        // reads.
        new ApiRequest(baseUrl, apiPath)
            .setParams(params)
            .setAccessToken(token)
            .executeAllNormal("POST", callback);
    }

    /**
     * 添加教师岗位
     */
    public static void addTeaAndPos(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/c/add_tea_and_pos");
        String token = appGlobals.getAccessToken();

        new ApiRequest(baseUrl, apiPath)
            .setParams(params)
            .setAccessToken(token)
            .executeAllNormal("POST", callback);
    }

    /**
     * 复制上学期教师
     */
    public static void copyLastSemTeachers(AppGlobals appGlobals, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_copy_last_sem/c/copy_last_sem_teasrv");
        String token = appGlobals.getAccessToken();

        // The request carries no params or payload: only the base URL, the resolved path and the
        // token.
        new ApiRequest(baseUrl, apiPath)
            .setAccessToken(token)
            .executeAllNormal("POST", callback);
    }

    /**
     * 从学校删除教师
     */
    public static void deleteTeaFromSchool(AppGlobals appGlobals, String teaBasUuid, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/d/delete_tea_from_school");
        String token = appGlobals.getAccessToken();

        // Wraps the single teaBasUuid into params under the key "uuid". A null teaBasUuid makes
        // JSONObject.put drop the key, so the POST then goes out without a uuid.
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", teaBasUuid);

            new ApiRequest(baseUrl, apiPath)
                .setParams(params)
                .setAccessToken(token)
                .executeAllNormal("POST", callback);

        } catch (Exception e) {
            // Any exception while building or sending is only logged. The callback is then not
            // called, so a screen waiting on it gets neither onSuccess nor onError.
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 退班操作
     */
    public static void dropClass(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String token = appGlobals.getAccessToken();
        // The path is used as written: it has no {router} placeholder, and it sits outside the
        // b/unitmgt tree the other writes use.
        String apiPath = "b/stdmang/u/bascls/cls_drop";
        // This is the only PUT here. Params are sent unchanged, and with no try/catch an exception
        // from the request builder reaches the caller instead of being logged.
        new ApiRequest(baseUrl, apiPath)
            .setParams(params)
            .setAccessToken(token)
            .executeAllNormal("PUT", callback);
    }

    /* ==================== 数据格式化方法 ==================== */

    /**
     * 为 JSONArray 中的每个 JSONObject 添加 "text" 字段作为显示文本。
     *
     * 主要用于下拉选项（Spinner/Picker）或列表项的显示名称设置。
     *
     * <p>输入示例（sourceField = "deptName"）：</p>
     * <pre>
     * [
     *   {"deptName": "行政部", ...},
     *   {"deptName": "后勤部", ...}
     * ]
     * </pre>
     *
     * <p>输出效果：</p>
     * <pre>
     * [
     *   {"text": "行政部", "deptName": "行政部", ...},
     *   {"text": "后勤部", "deptName": "后勤部", ...}
     * ]
     * </pre>
     *
     * @param array       源 JSONArray（元素为 JSONObject）
     * @param sourceField 源字段名（从该字段获取文本内容）
     */
    public static void putTextFromField(JSONArray array, String sourceField) {
        // A null array is ignored, so callers can pass a server result without checking it.
        if (array == null) return;

        try {
            // optJSONObject returns null for elements that are not objects, and those elements are
            // skipped. Any existing "text" key on an object is overwritten.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    // optString gives "" for a missing field, so {"code":"A"} with sourceField
                    // "deptName" becomes {"code":"A","text":""}. A numeric value such as 7 becomes
                    // the string "7".
                    obj.put("text", obj.optString(sourceField));
                }
            }
        } catch (JSONException e) {
            // A failure stops the loop, so rows after the failing one keep their earlier state
            // while the array is still forwarded by the callers.
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /* ==================== 下拉选项加载方法 ==================== */

    /**
     * 加载班级基础数据选项
     */
    public static void loadBasclsOptions(AppGlobals appGlobals, String method, String schtype,
                                         String textField, String valueField, ApiRequest.ResultCallback callback) {

        String baseUrl = appGlobals.getTargetUrlBase();
        String token = appGlobals.getAccessToken();

        try {
            // method and schtype travel as params in a POST, the same shape loadSchtypeOptions
            // uses, whereas most other lookups send a GET payload.
            JSONObject params = new JSONObject();
            params.put("method", method);
            params.put("schtype", schtype);
            // Fixed path, not resolved, sent with executeAll. The anonymous callback sits between
            // the server and the caller so the rows are relabelled before the caller sees them.
            new ApiRequest(baseUrl, "web-stdbasicmgt/service/oauth_data/bascls/select")
                .setParams(params)
                .setAccessToken(token)
                .executeAll("POST", new ApiRequest.ResultCallback() {

                    @Override
                    public void onSuccess(JSONArray array, JSONObject meta) {

                        // 初始化 text / v 字段
                        try {
                            // Unlike putTextFromField, this loop sets two keys, both as strings
                            // through optString. With textField "classname" and valueField "id",
                            // the row {"classname":"1A","id":12} gains text "1A" and v "12", and a
                            // missing field yields "".
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                if (obj != null) {
                                    obj.put("text", obj.optString(textField));
                                    obj.put("v", obj.optString(valueField));
                                }
                            }
                        } catch (JSONException e) {
                            AppLog.error("HumanResourceUtils", e.toString());
                        }

                        // 回调结果
                        if (callback != null) {
                            // The server's own array object is forwarded after being changed in
                            // place, together with the untouched meta. With a null callback, the
                            // result is dropped.
                            callback.onSuccess(array, meta);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (callback != null) {
                            // Errors are passed on unchanged and are not logged here.
                            callback.onError(msg);
                        }
                    }
                });

        } catch (Exception e) {
            // On an exception while preparing the request, the caller's callback is never reached.
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 加载城市列表
     */
    public static void loadCityOptions(AppGlobals appGlobals, String country, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            payload.put("country", country);
            // area is always an empty string; only country comes from the caller.
            payload.put("area", "");
            new ApiRequest(baseUrl, "b/unitmgt/m/options/city")
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    // Each city row has its "text" copied from its own "v", so the shown label and
                    // the kept value are the same string.
                    @Override
                    public void onSuccess(JSONArray array, JSONObject meta) {
                        // 初始化 text 字段
                        putTextFromField(array, "v");

                        if (callback != null) {
                            callback.onSuccess(array, meta);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }
                });

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取班级列表
     */
    public static void getBasclsList(AppGlobals appGlobals, String seyear, String sesem, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/r/get_bascls_list");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            // seyear and sesem go into the payload as given. A null value makes put leave that key
            // out.
            payload.put("seyear", seyear);
            payload.put("sesem", sesem);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", new ApiRequest.ResultCallback() {

                    // Rows are labelled from "classname" before forwarding; their other keys stay
                    // as the server sent them.
                    @Override
                    public void onSuccess(JSONArray array, JSONObject meta) {
                        // 初始化 text 字段
                        putTextFromField(array, "classname");

                        if (callback != null) {
                            callback.onSuccess(array, meta);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }

                });

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取部门列表
     *
     * @param appGlobals 全局应用信息
     * @param userInfo   用户信息
     * @param callback   结果回调（返回部门列表 JSONArray）
     */
    public static void getDeptList(AppGlobals appGlobals, UserInfo userInfo, ApiRequest.ResultCallback callback) {

        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_dept");
        String token = appGlobals.getAccessToken();

        try {
            // The school number is read from userInfo, so a null userInfo throws inside the try
            // and is only logged, with no callback.
            JSONObject payload = new JSONObject();
            payload.put("schno", userInfo.getSchoolNo());
            // status "1", an empty parentUuid and deptId "08" are the same in every call, so
            // callers cannot change these filters through this method.
            payload.put("status", "1");
            payload.put("parentUuid", "");
            payload.put("deptId", "08");

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    // Rows are labelled from "deptName" before forwarding.
                    @Override
                    public void onSuccess(JSONArray array, JSONObject meta) {

                        // 初始化 text 字段
                        putTextFromField(array, "deptName");

                        if (callback != null) {
                            callback.onSuccess(array, meta);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }

                });

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取职位人员权限状态
     */
    public static void getPosPeoAuthStat(AppGlobals appGlobals, String schno, String deptId, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/pos_peo_auth_stat");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            // This is the same endpoint getTeacherAuthStat uses, but keyed by deptId instead of
            // teaid, and the rows come back unfiltered.
            payload.put("schno", schno);
            payload.put("deptId", deptId);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 加载学校类型选项
     */
    public static void loadSchtypeOptions(AppGlobals appGlobals, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String token = appGlobals.getAccessToken();

        try {
            JSONObject requestData = new JSONObject();
            // The method value "schtypeX" is fixed. The call matches loadBasclsOptions, except
            // that the text and v sources are hard-wired rather than passed in.
            requestData.put("method", "schtypeX");

            new ApiRequest(baseUrl, "web-stdbasicmgt/service/oauth_data/stdbasic/select")
                .setParams(requestData)
                .setAccessToken(token)
                .executeAll("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray array, JSONObject meta) {
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                if (obj != null) {
                                    // text comes from schtype_desc and v from schtype. A row with
                                    // no schtype gets v "", the same as any other such row.
                                    obj.put("text", obj.optString("schtype_desc"));
                                    obj.put("v", obj.optString("schtype"));
                                }
                            }

                        } catch (JSONException e) {
                            AppLog.error("HumanResourceUtils", e.toString());
                        }

                        if (callback != null) {
                            callback.onSuccess(array, meta);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }
                });

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取模块权限
     */
    public static void getModuleAuth(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_auth_set/module_auth");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            // Fields are copied with optString, so a key missing from params is sent as "" rather
            // than left out.
            payload.put("schno", params.optString("schno"));
            payload.put("authType", params.optString("authType"));
            payload.put("posId", params.optString("posId"));
            payload.put("positionUuid", params.optString("positionUuid"));
            // progAuth is always "all", whatever params hold.
            payload.put("progAuth", "all");

            // The teacher keys are added only when authType reads as "2". A numeric 2 in params
            // still matches because optString turns it into "2", while "02" or "" does not.
            if ("2".equals(params.optString("authType"))) {
                payload.put("teaid", params.optString("teaid"));
                payload.put("teabasUuid", params.optString("teabasUuid"));
            }

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取职位模块标签
     */
    public static void getPosModuleTab(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_auth_set/posModuleTab");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            payload.put("schno", params.optString("schno"));
            payload.put("posId", params.optString("posId"));
            payload.put("positionUuid", params.optString("positionUuid"));

            // Here the presence of the key decides, not its value: params with "teaid":"" still
            // send teaid "", whereas getModuleAuth decides by authType.
            if (params.has("teaid")) {
                payload.put("teaid", params.optString("teaid"));
            }

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取职位人员模块权限
     */
    public static void getPosPeoModuleAuth(AppGlobals appGlobals, String schno, String progId, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_auth_set/pos_peo_module_auth");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            // Both arguments go into the payload as given; a null one is left out by put.
            payload.put("schno", schno);
            payload.put("progId", progId);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取模块程序列表
     */
    public static void getModuleProgram(AppGlobals appGlobals, String schno, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_program");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            // schno is the only field sent.
            payload.put("schno", schno);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取职位列表
     *
     * @param appGlobals 全局应用信息
     * @param userInfo   用户信息
     * @param callback   结果回调（返回职位列表 JSONArray）
     */
    public static void getPositionList(AppGlobals appGlobals, UserInfo userInfo, String myDeptId, ApiRequest.ResultCallback callback) {

        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_position");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            payload.put("schno", userInfo.getSchoolNo());
            // schno comes from userInfo and deptId from the caller. A null myDeptId leaves deptId
            // out of the payload, and a null userInfo is caught and only logged.
            payload.put("deptId", myDeptId);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", new ApiRequest.ResultCallback() {

                    // Rows are labelled from "posName" before forwarding.
                    @Override
                    public void onSuccess(JSONArray array, JSONObject meta) {

                        // 初始化 text 字段
                        putTextFromField(array, "posName");

                        if (callback != null) {
                            callback.onSuccess(array, meta);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }

                });

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取私立幼儿园列表
     */
    public static void getPrivatePreschoolList(AppGlobals appGlobals, String country, String cityId, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            payload.put("country", country);
            payload.put("cityId", cityId);
            // area is fixed to "" as in loadCityOptions, and the path is a literal with no
            // {router} placeholder to resolve.
            payload.put("area", "");

            // The callback is handed straight to the request, so rows arrive without a text field.
            new ApiRequest(baseUrl, "b/unitmgt/m/app_hr/r/get_private_preschool_list")
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取模块授权变更日志
     */
    public static void getModuleAuthChangeLog(AppGlobals appGlobals, String schno, ApiRequest.ResultCallback callback) {

        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_auth_chg_log");
        // DateTools.currentTimestamp(8) supplies edate. adjustDate shifts that value by -30 on
        // Calendar.DATE and formats the result as yyyyMMdd for sdate, so sdate lies 30 days before
        // the value sent as edate.
        String currentTimestamp = DateTools.currentTimestamp(8);
        String seDate = DateTools.adjustDate(currentTimestamp, Calendar.DATE, -30, "yyyyMMdd");

        // The payload is filled outside any try around the request, and a JSONException is
        // swallowed, so the request is still sent with whatever keys were set.
        JSONObject payload = new JSONObject();
        try {
            payload.put("schno", schno);
            payload.put("sdate", seDate);
            payload.put("edate", currentTimestamp);
        } catch (JSONException e) {
            // ignore
        }

        // Paging arguments 0 and 10000 and the string "applyTime,desc" go through
        // setPagingAndFields. With no try/catch, builder exceptions reach the caller.
        new ApiRequest(appGlobals.getTargetUrlBase(), apiPath)
            .setPayload(payload)
            .setPagingAndFields(0, 10000, "applyTime,desc")
            .setAccessToken(appGlobals.getAccessToken())
            .executeSyit("GET", callback);
    }



    /**
     * 获取学校基础信息
     */
    public static void getSchBasicData(AppGlobals appGlobals, String schno, ApiRequest.ResultCallback callback) {

        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/r/get_sch_basic_data");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            payload.put("schno", schno);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (JSONException e) {
            // Only JSONException is caught, unlike the catch-all blocks elsewhere, so other
            // exceptions from the request builder propagate to the caller.
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取教师权限状态
     */
    public static void getTeacherAuthStat(AppGlobals appGlobals, String schno, String teaid, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/pos_peo_auth_stat");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            payload.put("schno", schno);
            // The payload has teaid in place of deptId; the path is the same one getPosPeoAuthStat
            // calls.
            payload.put("teaid", teaid);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray array, JSONObject meta) {
                        // 过滤出 authType = "2" 的项
                        JSONArray filteredArray = new JSONArray();
                        // A null server result yields an empty filteredArray, so the caller
                        // receives a non-null array on success.
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                // [{"authType":"1"},{"authType":"2"},{"authType":2}] keeps the
                                // last two, since the numeric 2 also reads as "2" through
                                // optString. Kept rows are the same objects as in the server
                                // array.
                                if (obj != null && "2".equals(obj.optString("authType"))) {
                                    filteredArray.put(obj);
                                }
                            }
                        }

                        // 回调结果
                        if (callback != null) {
                            // meta is passed unchanged, so it still belongs to the server response
                            // rather than to filteredArray.
                            callback.onSuccess(filteredArray, meta);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }
                });

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 获取最近6个学期列表
     */
    public static void getLast6SeyearSesem(AppGlobals appGlobals, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/r/get_last_6_seyear_sesem");
        String token = appGlobals.getAccessToken();

        // The request has no payload and no try/catch, and carries only the token. Each semester
        // row is labelled from its own "v", so the shown text equals the value.
        new ApiRequest(baseUrl, apiPath)
            .setAccessToken(token)
            .executeSyit("GET", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray array, JSONObject meta) {
                    // 初始化 text 字段
                    putTextFromField(array, "v");

                    // 回调结果
                    if (callback != null) {
                        callback.onSuccess(array, meta);
                    }
                }

                @Override
                public void onError(String msg) {
                    if (callback != null) {
                        callback.onError(msg);
                    }
                }

            });
    }

    /**
     * 获取教师岗位模块列表
     */
    public static void getTeaPosModuleList(AppGlobals appGlobals, String posId, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/app_hr/r/get_tea_pos_module_list");
        String token = appGlobals.getAccessToken();

        try {
            JSONObject payload = new JSONObject();
            // posId is the only field sent; no school number goes with it.
            payload.put("posId", posId);

            new ApiRequest(baseUrl, apiPath)
                .setPayload(payload)
                .setAccessToken(token)
                .executeSyit("GET", callback);

        } catch (Exception e) {
            AppLog.error("HumanResourceUtils", e.toString());
        }
    }

    /**
     * 判断 schno 是否包含 9999
     */
    public static boolean isTestSchool(UserInfo userInfo) {
        // Matches "9999" anywhere in the school number: "A99990" and "9999" give true and "999"
        // gives false. A null userInfo or a null school number gives false.
        return userInfo != null && userInfo.getSchoolNo() != null && userInfo.getSchoolNo().contains("9999");
    }

    /**
     * 學校身分（role "sch"）才可編輯校長資料。
     */
    public static boolean isSchoolAccount(UserInfo userInfo) {
        // The match is exact and case-sensitive: "sch" gives true, while "SCH" or "school" gives
        // false. A null userInfo or a null role gives false.
        return userInfo != null && "sch".equals(userInfo.getRole());
    }

    /**
     * 全量保存所有模块权限信息
     */
    public static void saveAllModuleAuth(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {
        String baseUrl = appGlobals.getTargetUrlBase();
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_auth_set/saveAll");
        String token = appGlobals.getAccessToken();

        // Params go out unchanged in a single POST; nothing is merged with earlier values on this
        // side.
        new ApiRequest(baseUrl, apiPath)
            .setParams(params)
            .setAccessToken(token)
            .executeAllNormal("POST", callback);
    }

    /**
     * 保存职位信息
     */
    public static void savePosition(AppGlobals appGlobals, JSONObject params, ApiRequest.ResultCallback callback) {

        String baseUrl = appGlobals.getTargetUrlBase();
        // This is the same module_position path that getPositionList reads with GET; here it
        // receives a POST with the caller's params.
        String apiPath = ApiPaths.resolve("b/unitmgt/{router}/module_position");
        String token = appGlobals.getAccessToken();
        new ApiRequest(baseUrl, apiPath)
            .setParams(params)
            .setAccessToken(token)
            .executeAllNormal("POST", callback);
    }

}
