package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.api.AccessTokenApi;
import app.api.LeaveAgentApi;
import base.BaseActivity;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.download.DownloadCallback;
import helper.ApiResultHelper;
import app.listener.UploadResultListener;
import user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Form screen for a leave application. Every API reply arrives in onResultArray and is routed by
 * apiName. Several of the initial loads each finish by calling onLoadStep.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {
    private final String logTag;
    private Map colorMap, extraParams;

    private boolean checkEnabled, altEssential, cycleEnabled;
    private String leaveStatus, cycleDayString;
    private String amAttachHour, amAttachMinute, amDetachHour, amDetachMinute;
    private String pmAttachHour, pmAttachMinute, pmDetachHour, pmDetachMinute;
    private ArrayList selectedPersons, internalPersons, externalPersons;
    private JSONArray holdTeacherArray, altTeacherArray, bereavementTargets, cacheArray, reasonArray, allReasonArray, leaveTypes, cycleDates, cycleDateArray, balanceArray;
    private JSONObject holidayInfo, detailJson, formData, appConfig;

    private double totalDays;
    private float dayCountF;
    private String cpsUnit, searchKeyword, downloadFileName;
    private AppGlobals apiClient;
    private ProgressDialog progressDialog;
    private int att, checkedCount, currentPage, choiceIndex;
    private UserInfo userInfo;
    androidx.activity.result.d_2 photoPickerLauncher;
    private HashMap leaveTypeMap;
    private final List approvedItems;
    private HashMap attachmentMap;
    private AlleTextView dateRangeText, attendanceText, dayHourText, approverText, altNameLabel;
    private EditText abroadMemoEdit;
    private CheckBox holidayCheckBox, countBreakCheckBox, optionCheckBox;
    private LinearLayout contentLayout, substituteLayout;


    @Override
    public void onResultArray(JSONArray array, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + array + " extra = " + extra);
        // The shared progress dialog is dismissed for every reply, before dispatching, so each
        // request that shows it relies on this single dismiss.
        progressDialog.dismiss();
        switch (apiName) {
            case "go_abroad_reg_rule":
                if (array.length() > 0) applyRequirements(array.optJSONObject(0));
                break;
            case "goabroad_hk_macao_notice": // 港澳地區注意事項
            case "goabroad_mainland_notice": // 大陸地區注意事項
                if (array.length() > 0) {
                    JSONObject obj = array.optJSONObject(0);
                    String content = obj.optString("content");
                    showNoticeDialog(obj.optString("title"), content);
                }
                break;
            case "getSubstituteClassSchedule":
                // Both collections are rebuilt from scratch on each schedule reply, so lessons
                // from an earlier date range never carry over.
                extraParams.clear();
                selectedPersons.clear();
                if (array.length() > 0) {
                    substituteLayout.setVisibility(View.VISIBLE);
                    ArrayList classList = new ArrayList();
                    // Rows are grouped by lsn_date, and a new list starts only when the date
                    // changes, so rows for one date must arrive next to each other. For example,
                    // dates A, A, B give A→[row1,row2] and B→[row3].
                    String datPre = "";
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (!datPre.equals(object.optString("lsn_date"))) {
                            classList = new ArrayList();
                            datPre = object.optString("lsn_date");
                        }
                        classList.add(object);

                        // The same list object is put again on every row of its date, so the map
                        // entry always points at the growing list.
                        extraParams.put(datPre, classList);
                        //紀錄每一堂要代課/課務調整的項目
                        selectedPersons.add(object);
                    }
                    setupRecyclerAdapter();
                } else {
                    substituteLayout.setVisibility(View.GONE);
                }
                AppLog.debug(logTag, "substituteClassSchedule_Maps = " + extraParams);
                AppLog.debug(logTag, "substituteClassSchedule_Lists = " + selectedPersons);

                break;
            case "getUnavailableSubTeacherList":

                // Holds the unavailable teachers keyed by teaid. It is cleared on each reply, and
                // the dialog opens even when the reply is empty.
                colorMap.clear();
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        String teaId = object.optString("teaid");
                        colorMap.put(teaId, object);
                    }
                }

                showSubstituteDialog();
                break;
            case "getReqleaveTool_hlod": // 請假檢核用
                if (array.length() > 0) {
                    JSONObject response = array.optJSONObject(0);
                    boolean canLeave = response.optBoolean("is_at_school");
                    if (!canLeave) showErrorDialog(getString(R.string.notice), String.format("%s於您的請假時間內已請假，無法擔任導代", altNameLabel.getText().toString()));
                }
                break;
            case "getReqleaveTool_alt": // 請假檢核用
                if (array.length() > 0) {
                    JSONObject response = array.optJSONObject(0);
                    boolean canLeave = response.optBoolean("is_at_school");
                    if (!canLeave) showErrorDialog(getString(R.string.notice), String.format("%s於您的請假時間內已請假，無法擔任職代", altNameLabel.getText().toString()));
                }
                break;
            case "getAttdetbydate":
                // The times come from extra, not array. A missing attdetobj makes every hour and
                // minute an empty string, and the label then shows only separators.
                JSONObject response = extra.has("attdetobj") ? extra.optJSONObject("attdetobj") : new JSONObject();
                String name = response.optString("name");
                amAttachHour = response.optString("am_attatch_hr");
                amAttachMinute = response.optString("am_attatch_min");
                amDetachHour = response.optString("am_detatch_hr");
                amDetachMinute = response.optString("am_detatch_min");
                pmAttachHour = response.optString("pm_attatch_hr");
                pmAttachMinute = response.optString("pm_attatch_min");
                pmDetachHour = response.optString("pm_detatch_hr");
                pmDetachMinute = response.optString("pm_detatch_min");
                attendanceText.setText(String.format("(%s %s:%s~%s:%s,%s:%s~%s:%s)", name, amAttachHour, amAttachMinute, amDetachHour, amDetachMinute, pmAttachHour, pmAttachMinute, pmDetachHour, pmDetachMinute));
                onLoadStep();
                break;

            case "getDialogTeainfo": // 查找內聘教師
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        internalPersons.add(object);
                    }
                }
                showReasonList(internalPersons, "內聘教師");
                break;
            case "getDialogReqout": // 查找外聘教師
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        externalPersons.add(object);
                    }
                }
                showReasonList(externalPersons, "外聘教師");
                break;

            case "req_cycle_date": // 用於送出前取得計算的時間
                totalDays = 0;
                cycleDates = array;
                int totalDay = 0, totalHour = 0, totalMin = 0;
                String dupliate = "";
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);

                    String startDate = jsonObject.optString("date");
                    totalDay += jsonObject.optInt("total_days");
                    totalHour += jsonObject.optInt("total_hours");
                    totalMin += jsonObject.optInt("total_mins");
                    totalDays += ApiResultHelper.toDays(totalDay, totalHour, totalMin);

                    // A date counts as already requested when the entry has the can_leave key at
                    // all. The key's value is not read.
                    if (jsonObject.has("can_leave")) {
                        startDate = DateTools.formatDate(startDate, "YYY-MM-dd(E)");
                        // Duplicate dates are joined with "、", e.g. "A、B", and all of them are
                        // shown in one dialog after the loop.
                        if (dupliate.equals("")) {
                            dupliate = dupliate.concat(startDate);
                        } else {
                            dupliate = dupliate.concat("、" + startDate);
                        }
                    }
                }
                if (!dupliate.equals("")) {
                    String message = String.format("%s重複請假", dupliate);
                    showErrorDialog(getString(R.string.notice), message);
                }
                // In cycle mode the per-date server entries build the list. Otherwise a single
                // entry summarises the whole range using the summed totals.
                if (cycleEnabled) {
                    buildCycleDates(array);
                } else {
                    cycleDateArray = new JSONArray();

                    JSONObject object = new JSONObject();
                    String startTime = formData.optString("req_start");
                    String endTime = formData.optString("req_end");
                    String allday = formData.optString("allday");

                    object.put("total_day", totalDay);
                    object.put("total_hour", totalHour);
                    object.put("total_min", totalMin);
                    object.put("day_type", allday);
                    // req_start and req_end are digit strings: chars 0–8 are the date, 8–10 the
                    // hour and 10–12 the minute. Custom-time requests ("3") need at least 12
                    // characters.
                    object.put("start_date", startTime.substring(0, 8));
                    object.put("end_date", endTime.substring(0, 8));

                    if ("3".equals(allday)) {
                        object.put("start_hour", startTime.substring(8, 10));
                        object.put("end_hour", endTime.substring(8, 10));
                        object.put("start_min", startTime.substring(10, 12));
                        object.put("end_min", endTime.substring(10, 12));
                    }
                    cycleDateArray.put(object);
                }

                dayHourText.setText(String.format("%s日 %s小時 %s分", totalDay, totalHour, totalMin));

                //若資料已存在，則填入職代教師
                if (formData.has("req_alt")) applyTeacherList(formData.optString("req_alt"), "alt");
                //若資料已存在，則填入導代教師
                if (formData.has("req_hold")) applyTeacherList(formData.optString("req_hold"), "hold");

                refreshCycleView();
                break;

            case "getSpectype": // 事假原因 & 假別選項對應事假項目
                allReasonArray = extra.has("spectypes") ? extra.optJSONArray("spectypes") : new JSONArray();
                String clsNoStr = formData.optString("reqclassify_no");
                String specTypeStr = formData.optString("spec_type");
                // A label is looked up only when both a leave type and a spec_type are already on
                // the form. If several reasons match, the last one wins.
                if (!StringUtil.isBlank(clsNoStr) && !StringUtil.isBlank(specTypeStr)) {
                    for (int i = 0; i < allReasonArray.length(); i++) {
                        JSONObject reason = allReasonArray.optJSONObject(i);
                        String label = reason.optString("label");
                        String value = reason.optString("value");

                        if (clsNoStr.equals(reason.optString("no")) && specTypeStr.equals(value))
                            approverText.setText(label);
                    }
                }
                onLoadStep();
                break;
            case "getSchposition": // 學校職位名稱列表
                balanceArray = array;
                onLoadStep();
                break;
            case "getLeaveType": // 假別列表
                leaveTypes = array;
                // Leave types are keyed by "no", and a later entry with the same no replaces an
                // earlier one.
                leaveTypeMap = new HashMap();
                String clsNo = "";
                for (int i = 0; i < leaveTypes.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    clsNo = obj.optString("no");
                    leaveTypeMap.put(clsNo, obj);
                }

                // getJSONArray throws when reqlimitdays is absent, and the exception propagates
                // out of this method.
                JSONArray reqlimitday = extra.getJSONArray("reqlimitdays");
                String statue = "", unit = "";
                attachmentMap = new HashMap();
                for (int i = 0; i < reqlimitday.length(); i++) {
                    JSONObject limitday = reqlimitday.getJSONObject(i);
                    clsNo = limitday.has("no") ? limitday.getString("no") : "";
                    statue = limitday.has("statue_no") ? limitday.getString("statue_no") : "";
                    unit = limitday.has("unit") ? limitday.getString("unit") : "";

                    // Only limits that have a unit and belong to the teacher's leavestatue are
                    // kept, so leaveStatus must already be set from getTeaStatus.
                    if (limitday.has("unit")) {
                        if (leaveStatus.equals(statue)) {
                            attachmentMap.put(clsNo, unit);
                        }
                    }
                }
                onLoadStep();
                break;
            case "getReqclassify12object":
                bereavementTargets = extra.optJSONArray("reqclassify12object");
                onLoadStep();
                break;
            case "reruireAlt": // 取得是否需要必須有代理人
                if (array.length() > 0) {
                    JSONObject response2 = array.optJSONObject(0);
                    altEssential = response2.optBoolean("is_req_alt_essential");
                }
                onLoadStep();
                break;
            case "getReqreason":
                reasonArray = array;
                onLoadStep();
                break;
            case "getReqout":
                cacheArray = array;
                onLoadStep();
                break;
            case "getTeaStatus":
                if (array.length() > 0) {
                    JSONObject object = array.getJSONObject(0);
                    cpsUnit = object.optString("cps_unit");
                    // leaveStatus is assigned before the three loads below because their requests
                    // send it.
                    leaveStatus = object.optString("leavestatue");
                    loadLeaveTypes();
                    loadSpecTypes();
                    loadAttendanceDetail();
                } else {
                    ApiResultHelper.reportNoData(this, apiName);
                }

                // A missing list becomes an empty array, so later code never sees null here.
                altTeacherArray = extra.optJSONArray("req_alts") == null ? new JSONArray() : extra.optJSONArray("req_alts");
                holdTeacherArray = extra.optJSONArray("req_holds") == null ? new JSONArray() : extra.optJSONArray("req_holds");
                setupQuickSelectLinks();
                onLoadStep();
                break;
            case "setReqleave":
            case "newReqleave":
                int value = 0;
                // A missing result row reads as value 0, which shows the error dialog. Negative
                // values fall through and only close the progress dialog.
                JSONObject calResult = array.length() > 0 ? array.optJSONObject(0) : new JSONObject();
                value = calResult.optInt("value");
                if (value >= 1) {
                    // catagory 1 means an existing record was saved. Any other value reports a new
                    // insert.
                    if(formData.optInt("catagory") == 1) {
                        Toast.makeText(this, R.string.leave_agent_leave_save_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.leave_agent_leave_insert_success, Toast.LENGTH_SHORT).show();
                    }
                    setResult(RESULT_OK);
                    closeScreen();

                } else if (value == 0) {
                    String message = extra.optString("message");
                    String error_message = extra.optString("error_message");
                    JSONArray error_messages = extra.optJSONArray("error_messages");

                    // The message is taken in this order: message, then error_message, then
                    // error_messages flattened. For example, ["a","b"] becomes a,b. If none is
                    // present, the generic unknown-error text is used.
                    if (StringUtil.isBlank(message)) {
                        if (!StringUtil.isBlank(error_message)) message = error_message;
                        else if (error_messages != null && error_messages.length() > 0)
                            message = error_messages.toString().replaceAll("\"", "").replaceAll("\\[", "").replaceAll("]", "");
                        else message = getString(R.string.unkoown_error);
                    }

                    showErrorDialog(getString(R.string.error), message);
                }
                break;
            case "getReqleaveDownload": // 檔案下載
                // extra : uuid
                String uuid = extra.has("uuid") ? extra.getString("uuid") : "";
                // A missing uuid leaves the URL ending in "binary/".
                String downloadUrl = apiClient.getTargetUrlBase() + "/oauth_download/service/binary/" + uuid;
                downloadFile(downloadUrl, downloadFileName);
                break;

            default:
                // Any other apiName must contain "_", or indexing [1] throws. Upload replies are
                // named "uploadData_N", and N must parse as an integer.
                String apiID[] = apiName.split("_");
                String result = apiID[1];

                if (apiID[0].equals("uploadData")) {
                    // N of 1–3 is a leave attachment, stored as file1–file3. currentPage is
                    // decremented even when the reply has no file.
                    if (Integer.parseInt(result) <= 3) { // 請假申請上傳附件
                        currentPage--;
                        if (array.length() > 0) {
                            JSONObject object = array.getJSONObject(0);
                            if (!object.isNull("file_list")) {
                                JSONArray fileList = object.getJSONArray("file_list");

                                if (fileList.length() > 0) {
                                    JSONObject file = fileList.getJSONObject(0);
                                    if (!file.isNull("filefullpath")) {
                                        String filefullpath = file.getString("filefullpath");
                                        // Only the part from "/central" onward is stored, so the
                                        // returned path must contain it. For example,
                                        // "/x/central/a.pdf" is stored as "/central/a.pdf".
                                        String extraFile = filefullpath.substring(filefullpath.indexOf("/central"));

                                        detailJson.put("file" + result, extraFile);
                                    }
                                }
                            }
                        }
                    } else if (Integer.parseInt(result) == 4) { // 出國報告上傳附件
                        // choiceIndex counts outstanding abroad-report uploads and drops once per
                        // reply.
                        choiceIndex--;
                        if (array.length() > 0) {
                            JSONObject object = array.getJSONObject(0);
                            if (!object.isNull("file_list")) {
                                JSONArray fileList = object.getJSONArray("file_list");

                                if (fileList.length() > 0) {
                                    JSONObject file = fileList.getJSONObject(0);
                                    if (!file.isNull("filefullpath")) {
                                        String filefullpath = file.getString("filefullpath");
                                        String extraFile = filefullpath.substring(filefullpath.indexOf("/central"));

                                        detailJson.put("go_abroad_file", extraFile);
                                    }
                                }
                            }
                        }
                    } else if (Integer.parseInt(result) == 5 || Integer.parseInt(result) == 6) { // 出國報名表及回國報告上傳附件
                        // att counts outstanding uploads of type 5 and 6 together.
                        att--;
                        if (array.length() > 0) {
                            JSONObject object = array.getJSONObject(0);
                            if (!object.isNull("file_list")) {
                                JSONArray fileList = object.getJSONArray("file_list");

                                if (fileList.length() > 0) {
                                    JSONObject file = fileList.getJSONObject(0);
                                    if (!file.isNull("filefullpath")) {
                                        String filefullpath = file.getString("filefullpath");
                                        String extraFile = filefullpath.substring(filefullpath.indexOf("/central"));

                                        String fileName = "";

                                        if (Integer.parseInt(result) == 5) {
                                            // The JSON key comes from appConfig. When that key is
                                            // blank, the uploaded path is not recorded.
                                            fileName = appConfig.optString("reg_shot_file_field");
                                        } else {
                                            fileName = appConfig.optString("report_file_field");
                                        }

                                        if (!StringUtil.isBlank(fileName)) detailJson.put(fileName, extraFile);
                                    }
                                }
                            }
                        }
                    }

                    // Submission continues only after all three counters return to zero. They must
                    // be set to the number of uploads before any upload starts, and an upload that
                    // never replies blocks finishUpload.
                    if (currentPage == 0 && choiceIndex == 0 && att == 0) {
                        finishUpload();
                    }
                }

                break;

        }
    }


    /**
     * 請假日期申請前先把請假時間送去後台檢查，回傳計算後的請假日期
     */
    protected void checkDuplicateLeave() {
        // Nothing is sent unless checkEnabled is true.
        if (checkEnabled) {
            try {
                String startTime = formData.optString("req_start");
                String endTime = formData.optString("req_end");
                String subType = formData.optString("reqclassify_no");
                String allday = formData.optString("allday");
                formData.optString("c14");
                // formData is overwritten with full timestamps built from the attendance hours, so
                // later reads of req_start and req_end see the expanded values. For example, date
                // part D with am attach 08 and 00 becomes D0800. If attendance has not loaded,
                // only the 8-digit date remains.
                switch (allday) {
                    case "0": //全天：上午上班至下午下班
                        formData.put("req_start", String.format("%s%s%s", startTime.substring(0, 8), amAttachHour, amAttachMinute));
                        formData.put("req_end", String.format("%s%s%s", endTime.substring(0, 8), pmDetachHour, pmDetachMinute));
                        break;
                    case "1": //上午：上午上班至上午下班
                        formData.put("req_start", String.format("%s%s%s", startTime.substring(0, 8), amAttachHour, amAttachMinute));
                        formData.put("req_end", String.format("%s%s%s", endTime.substring(0, 8), amDetachHour, amDetachMinute));
                        break;
                    case "2": //下午：下午上班至下午下班
                        formData.put("req_start", String.format("%s%s%s", startTime.substring(0, 8), pmAttachHour, pmAttachMinute));
                        formData.put("req_end", String.format("%s%s%s", endTime.substring(0, 8), pmDetachHour, pmDetachMinute));
                        break;
                    case "3": //自訂時間，沿用輸入的時間
                        break;
                }
                startTime = formData.optString("req_start");
                endTime = formData.optString("req_end");

                // This runs before the blank-type check, and only while checkedCount is 0.
                if (subType.equals("1") && checkedCount == 0) {
                    loadCtcDates();
                }
                if (subType.equals("")) { //假別尚未選擇，結束API呼叫，並提醒使用者選擇假別
                    showErrorDialog(getString(R.string.notice), "請選擇假別");
                    return;
                }
                // The timestamps are compared as numbers, so both must be digit-only. A parse
                // failure lands in the catch, and nothing is requested.
                if (Long.parseLong(startTime) > Long.parseLong(endTime)) { //起始日期不能大於結束日期
                    AppLog.debug(logTag, "請假日期設定錯誤");
                    return;
                }
                // The dialog is closed when the req_cycle_date reply arrives in onResultArray.
                progressDialog.setMessage(getString(R.string.leave_agent_loading_check_dul));
                progressDialog.show();
                JSONObject obj = new JSONObject();
                obj.put("start_date", startTime.substring(0, 8));
                obj.put("end_date", endTime.substring(0, 8));
                // The cycle pattern is sent only in cycle mode, and an empty string otherwise.
                obj.put("cycle_day_str", cycleEnabled ? cycleDayString : "");
                obj.put("day_type", allday);
                if ("3".equals(allday)) {
                    obj.put("start_hr", startTime.substring(8, 10));
                    obj.put("end_hr", endTime.substring(8, 10));
                    obj.put("start_min", startTime.substring(10, 12));
                    obj.put("end_min", endTime.substring(10, 12));
                }
                // Checkbox flags are sent as "1" when checked and "" when not.
                obj.put("holiday", holidayCheckBox.isChecked() ? "1" : "");
                obj.put("count_break", countBreakCheckBox.isChecked() ? "1" : "");
                obj.put("no", leaveStatus);
                // The teacher id is sent as an int. A non-numeric id throws into the catch, and no
                // request is made.
                obj.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
                obj.put("reqclassify_no", subType);
                obj.put("angular", "1");

                new LeaveAgentApi(this).getReqCycleDate(apiClient.getTargetUrlBase(), obj, apiClient.getPushToken());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取得老師的上下班時間
     */
    protected void loadAttendanceDetail() {
        // The request sends leaveStatus, so this must run after getTeaStatus has set it. The reply
        // fills the attendance hours that checkDuplicateLeave uses.
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "attdetbydate");
            obj.put("leavestatue", leaveStatus);
            obj.put("date", DateTools.currentTimestamp(8));

            new LeaveAgentApi(this).queryAttendanceDetail("getAttdetbydate", apiClient.getTargetUrlBase(), obj, apiClient.getPushToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 取得外聘教師清單
     */
    protected void loadExternalTeachers() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject obj = new JSONObject();
            obj.put("only_visible", "1");
            obj.put("angular", "1");
            // A keyword is sent only when it is non-blank, so a blank search requests the full
            // visible list.
            if (!StringUtil.isBlank(searchKeyword)) {
                obj.put("keyword", searchKeyword);
            }

            // The reply is appended to externalPersons, which is not cleared here.
            new LeaveAgentApi(this).queryReqout("getDialogReqout", apiClient.getTargetUrlBase(), obj, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得內聘教師清單
     */
    protected void loadInternalTeachers() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject obj = new JSONObject();
            obj.put("subdate", "1");
            obj.put("angular", "1");
            // As with external teachers, a blank keyword is left out of the request.
            if (!StringUtil.isBlank(searchKeyword)) {
                obj.put("keyword", searchKeyword);
            }

            // The reply is appended to internalPersons, which is not cleared here.
            new AccessTokenApi(this).queryTeacherInfo("getDialogTeainfo", apiClient.getTargetUrlBase(), obj, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得假別列表
     */
    protected void loadLeaveTypes() {
        try {
            JSONObject obj = new JSONObject();
            // getreqlimitday asks for the reqlimitdays list, which the getLeaveType reply reads
            // with getJSONArray.
            obj.put("getreqlimitday", "1");
            obj.put("angular", "1");

            new LeaveAgentApi(this).queryReqclassify("getLeaveType", apiClient.getTargetUrlBase(), obj, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 取得事假項目
     */
    protected void loadSpecTypes() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final JSONObject obj = new JSONObject();
        try {
            obj.put("method", "spectype");
            // Also depends on leaveStatus from getTeaStatus.
            obj.put("leavestatue", leaveStatus);
            obj.put("angular", "1");

            new LeaveAgentApi(this).queryReqclassify("getSpectype", apiClient.getTargetUrlBase(), obj, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得假別12的對象選項
     */
    protected void loadReqClassify() {
        // Unlike the other loaders, this one shows no progress dialog, but the reply still calls
        // dismiss.
        try {
            JSONObject object = new JSONObject();
            object.put("method", "reqclassify12object");
            object.put("angular", "1");

            new LeaveAgentApi(this).queryReqclassify("getReqclassify12object", apiClient.getTargetUrlBase(), object, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
