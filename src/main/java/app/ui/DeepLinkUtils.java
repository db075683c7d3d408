/*
 * Routes deep-link actions to three flows: approving or refusing a web login, creating a clinic
 * reply form (sub-clinic), and scanning a clinic QR code. dispatch stores the caller's context in
 * a static field, and every later dialog, toast and intent uses that field, so dispatch must run
 * first. The login flow goes from the confirm dialog to postLoginAuth, which records the user's
 * choice in loginAccepted before sending the request; handleApiResult reads that flag later. The
 * clinic-form flow may fetch the staff's clinic list, add the chosen clinic as portal_sight and
 * re-enter handleClinicFormDeepLink, which then creates the sub-clinic. API callbacks come back to
 * handleApiResult or handleApiError, keyed by the API name string.
 */
package app.ui;

import app.clinic.ClinicSelectDialog;
import app.clinic.LoveClinicHelper;
import app.feature.FeatureFlags;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.core.AppLog;
import app.core.AppGlobals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicWebviewActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.listener.ApiRequest;


public abstract class DeepLinkUtils {
    /**
     * Holds the context from the most recent dispatch call; every later dialog, toast and activity
     * start uses it.
     */
    private static Context appContext;
    /**
     * Set by postLoginAuth before the request is sent and read when the web_postLoginAuth result
     * arrives, so a refusal by the user can be told apart from a server-side failure.
     */
    public static Boolean loginAccepted;
    static Context getAppContext() {
        return appContext;
    }
    /**
     * Called by both buttons of the login confirm dialog, with true for accept and false for
     * refuse.
     */
    static void confirmWebLogin(String Uuid , Boolean AcceptLogin, String authType) {
        postLoginAuth(Uuid, AcceptLogin, authType);
    }

    public static void dispatch(Context context, String action, JSONObject para) {
        AppLog.debug("DeepLinkUtils","action = " + action + " para = " + para);
        // Must be assigned before the switch, because every handler below reads appContext rather
        // than taking the context as a parameter.
        appContext = context;
        // Unknown actions do nothing. A null action would throw NullPointerException, because Java
        // cannot switch on a null String.
        switch (action) {
            case "app_authorize_weblogin":
                showLoginConfirmDialog(para);
                break;

            case "love_clinic_par_form":
                handleClinicFormDeepLink(para);
                break;

            case "love_clinic":
                handleClinicDeepLink(para);
                break;
            default:
                break;
        }
    }

    private static void handleClinicDeepLink(JSONObject para) {
        // When feature flag 3 is off, the love_clinic deep link is silently ignored.
        if (FeatureFlags.isEnabled(3)){
            // optString returns "" when "sn" is absent, so an empty code is still sent to the scan
            // request.
            String Clinic_qrcode = para.optString("sn");
            AppLog.debug("DeepLinkUtils","Clinic_qrcode = " + Clinic_qrcode);
            scanClinicQrcode(Clinic_qrcode);
        }
    }

    /**
     * para is the returnCode passed through from the request and is only logged here.
     */
    private static void handleApiError(String apiName, JSONObject resultJson, String para) {
        AppLog.debug("DeepLinkUtils","ApiName = " + apiName  + " resultJson = " + resultJson + " returnCode = " + para);
        try {
            switch (apiName) {
                case "web_postLoginAuth":
                    StyledDialogBuilder.with(appContext).setCancelable(Boolean.TRUE).setTitle("授權失敗").show();
                    break;
                case "getClinicSightListByStaff":
                    // Keeps only the text after the first colon. For example, "E01:no data"
                    // becomes "no data"; without a colon, indexOf gives -1, so substring(0) keeps
                    // the whole message.
                    String message = resultJson.has("message") ? resultJson.getString("message") : "未取得診所資料。";
                    message = message.substring(message.indexOf(":") + 1);
                    StyledDialogBuilder.with(appContext).setCancelable(Boolean.FALSE).setMessageText(message).show();
                    break;
                case "new_sub_clinic_from_clinic":
                    StyledDialogBuilder.with(appContext).setCancelable(Boolean.FALSE).setMessageText("診所回條產生失敗。").show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For getClinicSightListByStaff, returnCode carries the original deep-link parameters
     * serialized as a JSON string. JSONException from getJSONObject or getInt is not caught here
     * and propagates to the caller.
     */
    private static void handleApiResult(String apiName, JSONArray resultJson, JSONObject extraData, String returnCode) throws JSONException {
        AppLog.debug("DeepLinkUtils","ApiName = " + apiName + " resultJson = " + resultJson + " extra = " + extraData + " returnCode = " + returnCode);
        switch (apiName) {
            case "web_postLoginAuth":
                // If the user refused, the server's value is not inspected and a refusal message
                // is shown instead.
                if (loginAccepted) {
                    // Reads value from the first array element; a value above 0 means success. An
                    // empty array throws JSONException here.
                    int value = resultJson.getJSONObject(0).getInt("value");
                    if (value > 0) {
                        StyledDialogBuilder.with(appContext).setCancelable(Boolean.TRUE).setTitle("授權成功").setMessageText("請回網頁查看，謝謝。").show();
                    } else {
                        StyledDialogBuilder.with(appContext).setCancelable(Boolean.TRUE).setTitle("授權失敗").show();
                    }

                } else {
                    StyledDialogBuilder.with(appContext).setCancelable(Boolean.TRUE).setTitle("授權失敗!").setMessageText("使用者拒絕授權。").show();
                }
                break;
            case "getClinicSightListByStaff":
                if (resultJson.length() > 0) {
                    // With two or more clinics the user picks one from a dialog. With exactly one,
                    // it is used directly without asking. With zero, nothing is shown.
                    if (resultJson.length() >= 2) {
                        for (int i = 0; i < resultJson.length(); i++) {
                            JSONObject optJSONObject = resultJson.optJSONObject(i);
                            // Copies each clinic's name into a text field before the array is
                            // handed to the choice dialog.
                            optJSONObject.put("text", optJSONObject.optString("name"));
                        }
                        StyledDialogBuilder.with(appContext).setTitle("請選擇診所").setJsonTextChoices(resultJson, (dialog, which, choice) -> {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("uuid", choice.optString("uuid"));
                                jsonObject.put("name", choice.optString("name"));
                                // Rebuilds the original deep-link parameters and adds the chosen
                                // clinic as portal_sight. Because portal_sight is now present, the
                                // call below goes straight to createSubClinic instead of fetching
                                // the list again.
                                JSONObject sorefapara = new JSONObject(returnCode);
                                sorefapara.put("portal_sight", jsonObject);
                                handleClinicFormDeepLink(sorefapara);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }).showChoiceDialog();
                    } else {
                        // This is the same construction as in the chooser callback, applied to the
                        // single returned clinic.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("uuid", resultJson.optJSONObject(0).optString("uuid"));
                        jsonObject.put("name", resultJson.optJSONObject(0).optString("name"));
                        JSONObject sorefapara = new JSONObject(returnCode);
                        sorefapara.put("portal_sight", jsonObject);
                        handleClinicFormDeepLink(sorefapara);
                    }
                }
                break;
            case "new_sub_clinic_from_clinic":
                if (resultJson.length() > 0) {
                    JSONObject data = resultJson.optJSONObject(0);
                    // optInt yields 0 when result is missing, which leads to the failure branch.
                    int val = data.optInt("result");
                    String message = data.optString("message");
                    if (val > 0) {
                        String subClinicUuid = data.optString("subClinicUuid");
                        String chk_type = data.optString("chk_type");
                        StyledDialogBuilder.with(appContext).setCancelable(Boolean.FALSE).setMessageText("診所回條產生成功。").setConfirmButton("確定", v -> {
                            // A tap that AppGlobals reports as rapid is ignored, so the webview
                            // activity is not started twice.
                            if (!AppGlobals.getInstance().isRapidTap()) {
                                Intent intent = new Intent(appContext, ClinicWebviewActivity.class);
                                intent.putExtra("sub_clinic_uuid", subClinicUuid);
                                intent.putExtra("chk_type", chk_type);
                                appContext.startActivity(intent);
                                // The launching context is closed only when it is the QR check
                                // activity.
                                if (appContext instanceof QrcodeCheckActivity) {
                                    ((Activity) appContext).finish();
                                }
                            }
                        }).show();
                    } else {
                        // The server's message is shown when it is non-blank; otherwise the
                        // generic failure text is used.
                        StyledDialogBuilder.with(appContext).setCancelable(Boolean.FALSE).setMessageText(!StringUtil.isBlank(message) ? message : "診所回條產生失敗。").show();
                    }
                } else {
                    StyledDialogBuilder.with(appContext).setCancelable(Boolean.FALSE).setMessageText("診所回條產生失敗。").show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a non-cancelable dialog from the deep-link uuid, identity_code and auth_type; missing
     * keys become empty strings.
     */
    private static void showLoginConfirmDialog(JSONObject para) {
        String Uuid = para.optString("uuid");
        AppLog.debug("DeepLinkUtils", "Login_Uuid = " + Uuid);
        String Identity_Code = para.optString("identity_code");
        AppLog.debug("DeepLinkUtils", "Login_Identity_code = " + Identity_Code);
        String authType = para.optString("auth_type");
        AppLog.debug("DeepLinkUtils", "Login_Auth_Type = " + authType);
        String CheckInStr = "";
        // The identity code line is included only when identity_code is non-empty.
        if (!"".equals(Identity_Code)) {
            CheckInStr = String.format("" + "識別序號：%s\n" +
                    "" + "是否授權網頁登入？", Identity_Code);
        } else {
            CheckInStr = "是否授權網頁登入？";
        }
        new AlertDialog.Builder(DeepLinkUtils.appContext)
                .setTitle(R.string.notice)
                .setMessage(CheckInStr)
                .setCancelable(false)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a uuid no request is sent; only a toast appears.
                        if (Uuid != null && !"".equals(Uuid)) {
                            confirmWebLogin(Uuid, true, authType);
                        } else {
                            Toast.makeText(DeepLinkUtils.getAppContext(), "查無授權ID，請檢查是否正確。", Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                .setNeutralButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Uuid != null && !"".equals(Uuid)) {
                            confirmWebLogin(Uuid, false, authType);
                        } else {
                            Toast.makeText(DeepLinkUtils.getAppContext(), "查無授權ID，請檢查是否正確。", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    /**
     * The apiName argument is passed to setUrl and also serves as the key that handleApiResult and
     * handleApiError switch on, while apiPath goes to setApiName. This method differs from
     * sendApiRequestWithType only in passing mode 0.
     */
    private static void sendApiRequest(String apiName, String apiServer, String apiPath, JSONObject payload, String token, int loggingFileMode,String returnCode) {
        try {
            new ApiRequest().setMode(0)
                    .setAttempts(loggingFileMode)
                    .setAccountId(apiServer)
                    .setToken(token)
                    .setApiName(apiPath)
                    .setUrl(apiName)
                    .setParams(payload)
                    .setSuccessListener((resultJson, responseBody) -> {
                        handleApiResult(apiName, resultJson, responseBody, returnCode);
                    })
                    .setFailureListener(resultJson -> {
                        handleApiError(apiName, resultJson, returnCode);
                    })
                    .execute();
        } catch (Exception e) {
            // If the request cannot be built or started, no callback runs and the user sees
            // nothing.
            e.printStackTrace();
        }
    }

    /**
     * This is the same as sendApiRequest except that it uses mode 1; createSubClinic uses it.
     */
    private static void sendApiRequestWithType(String apiName, String apiServer, String apiPath, JSONObject payload, String token, int loggingFileMode,String returnCode) {
        try {
            new ApiRequest().setMode(1)
                    .setAttempts(loggingFileMode)
                    .setAccountId(apiServer)
                    .setToken(token)
                    .setApiName(apiPath)
                    .setUrl(apiName)
                    .setParams(payload)
                    .setSuccessListener((resultJson, responseBody) -> {
                        handleApiResult(apiName, resultJson, responseBody, returnCode);
                    })
                    .setFailureListener(resultJson -> {
                        handleApiError(apiName, resultJson, returnCode);
                    })
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current user's idno as staff_idno. The serialized deep-link parameters travel as
     * returnCode so the result handler can rebuild them.
     */
    private static void fetchClinicSightList(JSONObject sorefapara) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", "getClinicSightListByStaff");
            payload.put("staff_idno", AccountManager.getInstance().getCurrentUser().getIdno());
            // If getCurrentUser returns null, the call above throws inside the try block, and the
            // exception is caught and printed.
            sendApiRequest("getClinicSightListByStaff", AppGlobals.getInstance().getTargetUrlBase(), "web-schsearch/service/oauth_data/sight/select", payload,  AppGlobals.getInstance().getAccessToken(), 1,sorefapara.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createSubClinic(JSONObject params) {
        try {
            // The path template is resolved through LoveClinicHelper.getClinicUrl before sending.
            // The whole parameter object, including portal_sight, becomes the payload.
            String url = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/newSubClinic/c/new_sub_clinic_from_clinic");
            sendApiRequestWithType("new_sub_clinic_from_clinic", AppGlobals.getInstance().getTargetUrlBase(), url, params, AppGlobals.getInstance().getAccessToken(), 1,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a different request class from the other calls, issuing a GET with the qrcode in the
     * payload.
     */
    private static void scanClinicQrcode(String qrcode) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("qrcode", qrcode);
            String API_URL = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/clinicList/r/scan_qrcode");
            new api.client.ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), API_URL).setPayload(payload).setAccessToken(AppGlobals.getInstance().getAccessToken()).executeRequest("GET", new api.client.ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, JSONObject jsonObject) {
                    AppLog.debug("API_SUCCESS", "scan_qrcode = " + jsonArray.toString());
                    try {
                        if (jsonArray.length() > 0) {
                            JSONObject clinicInfo = jsonArray.optJSONObject(0);
                            // A missing clinic_list is treated as an empty list, so it falls
                            // through to the no-forms message.
                            JSONArray clinicList = clinicInfo.has("clinic_list") ? clinicInfo.optJSONArray("clinic_list") : new JSONArray();
                            if (clinicList.length() > 0) {
                                // The dialog receives the whole first result object, not only its
                                // clinic_list.
                                new ClinicSelectDialog(getAppContext(), jsonArray.optJSONObject(0)).show();
                            } else {
                                StyledDialogBuilder.with(getAppContext()).setMessageText("您沒有任何複檢單。").show();
                            }
                        } else {
                            StyledDialogBuilder.with(getAppContext()).setMessageText("您沒有任何複檢單。").show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String s) {
                    AppLog.debug("API_FAIL", "scan_qrcode = " + s);
                    // A blank error string is replaced by a default message.
                    s = StringUtil.isBlank(s) ? "未取得複檢單。" : s;
                    StyledDialogBuilder.with(getAppContext()).setCancelable(Boolean.FALSE).setMessageText(s).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void postLoginAuth(String Uuid, Boolean alowLogin, String authType) {
        try {
            // The flag is stored before sending so that the success callback can read it. There is
            // one static flag, so the most recent call's choice is the one read.
            loginAccepted = alowLogin;
            JSONObject accessPayload = new JSONObject();
            accessPayload.put("method", "app_authorize_weblogin");
            accessPayload.put("uuid", Uuid);
            // accept_login is sent as the string "true" or "false", not as a JSON boolean.
            accessPayload.put("accept_login", alowLogin.toString());
            accessPayload.put("auth_type", authType);
            accessPayload.put("device_id", AppGlobals.getInstance().getDeviceId());
            sendApiRequest("web_postLoginAuth", AppGlobals.getInstance().getTargetUrlBase(), "web-app_program/service/oauth_data/qrcode_sso/update", accessPayload,  AppGlobals.getInstance().getAccessToken(), 1,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleClinicFormDeepLink(JSONObject para) {
        try {
            boolean hasSightUuid = para.has("portal_sight");
            // Both helper checks must pass before any request is made; otherwise only a
            // no-permission message is shown.
            if (!(LoveClinicHelper.hasLoveClinicApp() && LoveClinicHelper.isLoveClinicStaff())) {
                StyledDialogBuilder.with(appContext).setCancelable(Boolean.FALSE).setMessageText("本帳號沒有醫指通相關權限。").show();
            } else if (!hasSightUuid) {
                // The list result re-enters this method with portal_sight set, which ends the
                // recursion.
                fetchClinicSightList(para);
            } else {
                AppLog.debug("DeepLinkUtils", "createLoveClinicFormProcess_para = " + para);
                createSubClinic(para);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
