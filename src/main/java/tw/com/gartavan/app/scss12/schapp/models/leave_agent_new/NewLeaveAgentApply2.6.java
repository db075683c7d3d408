package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.flexbox.FlexboxLayout;

import app.core.AppLog;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import user.RoleInfo;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.listener.UploadResultListener;
import app.core2.RoleRepository;
import base.BaseActivity;
import user.UserInfo;

/**
 * Leave application screen: checks the form, builds the request payload and, after confirmation,
 * starts any attachment uploads before submitting.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {
    private UserInfo userInfo;
    private JSONObject formData, detailJson, appConfig;
    private final String logTag;
    HashMap leaveTypeMap, attachmentMap;
    private final HashMap requestParams;
    JSONArray leaveTypeArray, journeyArray, altList;
    private EditText reasonEdit, placeEdit, cpsEditText, memoEdit, supplyTextEdit, abroadCountryEdit, abroadConnectEdit, abroadMemoEdit, numberEditText;
    private AlleTextView reasonText, dateRangeText, hintLabel, reportFilenameText;
    private LinearLayout cardLayout, reasonLayout, c14BlockLayout, extraLayout, compBlockLayout, cpsMemoLayout, actualDateLayout, placeLayout, abroadBlockLayout, c14Panel;
    private FlexboxLayout cpsFlexLayout;
    private CheckBox holidayCheckBox, lunchBreakCheckBox, optionCheckBox, extraCheckOne, extraCheckTwo, c14CheckBox,
            extendCheckBox, confirmCheck, approvalCheckBox;
    private String countryCode, selectedValue, leaveStatus, cycleMode, reportFilePath, reqOnselected;
    private boolean cycleEnabled, altDone;
    private int nationIndex;
    private Map extraParams;
    private JSONArray cycleDateArray;
    //abroad data
    private final String[] abroadOptions;
    private List cardSelections;
    private final List allPersons;
    private final List approvedItems;

    // 送出流程
    private void validateAndSubmit() {
        try {
            //0.請假類別必填
            if (StringUtil.isBlank(formData.optString("reqclassify_no"))) {
                showErrorDialog(getString(R.string.notice), "請選擇請假類別");
                return;
            }
            //1.喪亡對象或請假子類別
            if (c14Panel.getVisibility() == View.VISIBLE) {
                // Category "12" requires an object; every other category shown with this panel
                // requires a spec type instead.
                if (formData.optString("reqclassify_no").equals("12")) {
                    if (StringUtil.isBlank(formData.optString("object"))) {
                        showErrorDialog(getString(R.string.notice), "請選擇喪亡對象");
                        return;
                    }
                } else {
                    if (StringUtil.isBlank(formData.optString("spec_type"))) {
                        showErrorDialog(getString(R.string.notice), "請選擇請假子類別");
                        return;
                    }
                }
            }
            //2.選擇國內外
            if (c14BlockLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(formData.optString("c14"))) {
                    showErrorDialog(getString(R.string.notice), "請選擇國內外");
                    return;
                }
            }
            //3.日期選擇
            if (StringUtil.isBlank(formData.optString("req_start"))) {
                showErrorDialog(getString(R.string.notice), "請選擇日期");
                return;
            }
            if (compBlockLayout.getVisibility() == View.VISIBLE && StringUtil.isBlank(formData.optString("req_end"))) {
                showErrorDialog(getString(R.string.notice), "請選擇結束日期");
                return;
            }

            // With cycles enabled, at least one date must be picked, because cycleDateArray is
            // sent as date_info.
            if (cycleEnabled && cycleDateArray.length() == 0) {
                showErrorDialog(getString(R.string.notice), "請至少選擇一個週期");
                return;
            }

            if (cpsFlexLayout.getVisibility() == View.VISIBLE && optionCheckBox.isChecked()) {
                try {
                    // An empty, non-numeric or out-of-int-range entry throws here and is reported
                    // as a missing hours value.
                    int ss = Integer.parseInt(cpsEditText.getText().toString());
                    formData.put("pos_cps_hours", ss);
                } catch (Exception e) {
                    showErrorDialog(getString(R.string.notice), "請輸入職務補休時數");
                    return;
                }
                if (numberEditText.getVisibility() == View.VISIBLE) {
                    try {
                        int ss = Integer.parseInt(numberEditText.getText().toString());
                        formData.put("travel_cps_hours", ss);
                    } catch (Exception e) {
                        showErrorDialog(getString(R.string.notice), "請輸入路程補休時數");
                        return;
                    }
                }
            }
            //補休單必選
            if (cpsMemoLayout.getVisibility() == View.VISIBLE && StringUtil.isBlank(formData.optString("req_memo"))) {
                showErrorDialog(getString(R.string.notice), "請選擇補休單");
                return;
            }
            //事實發生日必選
            if (actualDateLayout.getVisibility() == View.VISIBLE && StringUtil.isBlank(formData.optString("turedate"))) {
                showErrorDialog(getString(R.string.notice), "請選擇事實發生日");
                return;
            }
            // The extension flag is stored only when at least one approved attachment exists.
            // Otherwise formData keeps whatever turedate_extend it already held.
            if (actualDateLayout.getVisibility() == View.VISIBLE && extendCheckBox.isChecked()) {
                if (approvedItems.size() == 0) {
                    showErrorDialog(getString(R.string.notice), "請附上核准延長附件");
                    return;
                } else {
                    formData.put("turedate_extend", "1");
                }
            }
            //地點必填
            if (placeLayout.getVisibility() == View.VISIBLE && StringUtil.isBlank(placeEdit.getText().toString())) {
                showErrorDialog(getString(R.string.notice), "請輸入地點");
                return;
            }
            // req_place is written even when the place field is hidden. It is only sent when the
            // rule's reqplace is true.
            formData.put("req_place", placeEdit.getText().toString());
            //事由必填
            if (reasonEdit.getVisibility() == View.VISIBLE && StringUtil.isBlank(reasonEdit.getText().toString())) {
                showErrorDialog(getString(R.string.notice), "請輸入請假事由");
                return;
            }
            // A preset reason is used unless the layout is hidden or "其他" is chosen. In those
            // cases the free-text reason is sent instead.
            if (reasonLayout.getVisibility() == View.VISIBLE && !reasonText.getText().toString().equals("其他")) {
                formData.put("req_reason", reasonText.getText().toString());
            } else {
                formData.put("req_reason", reasonEdit.getText().toString());
            }
            //出國資料
            if (abroadBlockLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(formData.optString("go_abroad_sdate"))) {
                    showErrorDialog(getString(R.string.notice), "請選擇出國日期");
                    return;
                }
                if (StringUtil.isBlank(formData.optString("go_abroad_edate"))) {
                    showErrorDialog(getString(R.string.notice), "請選擇出國結束日期");
                    return;
                }
                // A negative nationIndex means no destination was picked. It also guards the array
                // lookup on the next line.
                if (nationIndex < 0) {
                    showErrorDialog(getString(R.string.notice), "請選擇出國地點");
                    return;
                }
                formData.put("go_abroad_nation", abroadOptions[nationIndex]);
                if (StringUtil.isBlank(abroadCountryEdit.getText().toString())) {
                    showErrorDialog(getString(R.string.notice), "請輸入出國抵達城市或國家");
                    return;
                }
                formData.put("go_abroad_place", abroadCountryEdit.getText().toString());
                if (StringUtil.isBlank(abroadConnectEdit.getText().toString())) {
                    showErrorDialog(getString(R.string.notice), "請輸入出國聯繫方式");
                    return;
                }
                formData.put("go_abroad_contactme", abroadConnectEdit.getText().toString());
                formData.put("go_abroad_memo", abroadMemoEdit.getText().toString());

                // The extra checks apply only to destinations 0 and 1. An empty appConfig is
                // treated as still loading, and sending is blocked until it is filled.
                if (nationIndex == 0 || nationIndex == 1) {
                    if (appConfig.length() == 0) {
                        showErrorDialog(getString(R.string.notice), "資料載入中，請稍候");
                        return;
                    }
                    if (appConfig.optBoolean("requires_confirm") && !confirmCheck.isChecked()) {
                        showErrorDialog(getString(R.string.notice), appConfig.optString("message"));
                        return;
                    }
                    // The reg-shot file selection is held in cycleMode, so a blank cycleMode means
                    // that file is missing.
                    if (appConfig.optBoolean("requires_reg_shot_file") && StringUtil.isBlank(cycleMode)) {
                        showErrorDialog(getString(R.string.notice), "請選擇" + appConfig.optString("reg_shot_file_label"));
                        return;
                    }
                    if (appConfig.optBoolean("requires_report_file") && StringUtil.isBlank(reportFilePath)) {
                        showErrorDialog(getString(R.string.notice), "請選擇" + appConfig.optString("report_file_label"));
                        return;
                    }
                }
            }

            String fromDateStr = formData.optString("req_start");
            String toDateStr = formData.optString("req_end");
            // Both dates must be all digits, since they are compared as numbers. A blank or
            // non-numeric value throws, and the outer catch only logs it with no message to the
            // user.
            long from = Long.parseLong(fromDateStr);
            long to = Long.parseLong(toDateStr);
            if (from > to) {
                showErrorDialog(getString(R.string.notice), "請假日期設定錯誤");
                AppLog.debug(logTag, "請假日期設定錯誤");
                return;
            }
            AppLog.debug(logTag, "reqOnselected =" + reqOnselected);
            AppLog.debug(logTag, "SupplyList =" + ApiResultHelper.getSupplyList());
            AppLog.debug(logTag, "Reqsupply =" + ApiResultHelper.getReqSupply());
            AppLog.debug(logTag, "mapres =" + ApiResultHelper.mapReqSupply(reqOnselected));
            formData.put("req_supply", ApiResultHelper.mapReqSupply(reqOnselected));
            // card_list has one flag per cardSelections entry, "1" when allPersons contains it.
            // For example, three selections with only the second present give ",0,1,0", trimmed to
            // "0,1,0", and card becomes "1". No selections give "" and card "0".
            if (cardLayout.getVisibility() == View.VISIBLE) {
                String result = "";
                for (int i = 0; i < cardSelections.size(); i++) {
                    if (allPersons.contains(cardSelections.get(i))) {
                        result = result.concat(",1");
                    } else {
                        result = result.concat(",0");
                    }
                }
                if (result.length() > 0) {
                    result = result.substring(1);
                }
                formData.put("card_list", result);
                if (result.contains("1")) {
                    formData.put("card", "1");
                } else {
                    formData.put("card", "0");
                }
            } else {
                formData.put("card", "0");
                formData.put("card_list", "0");
            }

            String reqclassifyNo = formData.optString("reqclassify_no");
            String specType = formData.optString("spec_type");
            //create param
            JSONObject currentRule = (JSONObject) leaveTypeMap.get(reqclassifyNo);
            String unit = currentRule.optString("unit");
            String unitDesc = currentRule.optString("unit_desc");
            String tureDateDesc = currentRule.optString("turedate_desc", "事實發生日");
            String leaveName = currentRule.optString("name");
            boolean card = currentRule.optBoolean("card");
            boolean reqplace = currentRule.optBoolean("reqplace");
            boolean reqsupplytxt = currentRule.optBoolean("reqsupplytxt");
            boolean tureDate = currentRule.optBoolean("turedate");
            boolean c14 = currentRule.optBoolean("showc14");
            boolean isSpecType = currentRule.optBoolean("spectype");
            boolean applyCps = currentRule.optBoolean("apply_cps");
            boolean isCps = currentRule.optBoolean("cps");

            detailJson = new JSONObject();
            // The record id is sent only when altDone is set. Without it the request carries no
            // id.
            if (altDone) {
                detailJson.put("id", formData.optInt("id"));
            }
            detailJson.put("date_info", cycleDateArray);
            detailJson.put("country", userInfo.getCountry());
            // Uses the first role returned for the school, so that list must not be empty.
            detailJson.put("schooltype", ((RoleInfo) RoleRepository.getInstance(this).getRolesBySchool(userInfo.getSchoolId()).get(0)).getSchoolType());
            detailJson.put("angular", "1");
            detailJson.put("catagory", formData.optString("catagory"));
            // The teacher id must be numeric, or parseInt throws into the outer catch.
            detailJson.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            detailJson.put("teaname", userInfo.getTeacherName());
            detailJson.put("dept", "");
            detailJson.put("posid", userInfo.getPositionId());
            detailJson.put("seyear", userInfo.getSchoolYear());
            detailJson.put("sesem", userInfo.getSemester());

            detailJson.put("req_start", formData.optString("req_start"));
            detailJson.put("req_end", formData.optString("req_end"));
            detailJson.put("req_reason", formData.optString("req_reason"));
            // Checkbox flags are sent as "1" or an empty string, never "0".
            detailJson.put("req_holiday", holidayCheckBox.isChecked() ? "1" : "");
            detailJson.put("req_lunch_break", lunchBreakCheckBox.isChecked() ? "1" : "");
            detailJson.put("req_supply", formData.optString("req_supply"));
            detailJson.put("reqclassify_no", formData.optString("reqclassify_no"));
            detailJson.put("reqclassify_name", formData.optString("reqclassify_name"));
            detailJson.put("agency_tea", "");
            detailJson.put("allday", formData.optString("allday", "0"));
            detailJson.put("leavestatue", leaveStatus);

            // Agent fields are sent only when an agent was chosen (req_alt present). The same
            // holds for the holder fields below with req_hold.
            if (formData.has("req_alt")) {
                detailJson.put("req_alt", formData.optString("req_alt"));
                detailJson.put("req_alt_name", formData.optString("req_alt_name"));
                detailJson.put("alt_dept", formData.optString("alt_dept"));
                detailJson.put("req_alt_name", formData.optString("req_alt_name"));
                detailJson.put("alt_posid", formData.optString("alt_posid"));
                detailJson.put("alt_posid_name", formData.optString("alt_posid_name"));
            }
            if (formData.has("req_hold")) {
                detailJson.put("req_hold", formData.optString("req_hold"));
                detailJson.put("req_hold_name", formData.optString("req_hold_name"));
                detailJson.put("hold_dept", formData.optString("hold_dept"));
                detailJson.put("hold_dept_name", formData.optString("hold_dept_name"));
                detailJson.put("hold_posid", formData.optString("hold_posid"));
                detailJson.put("hold_posid_name", formData.optString("hold_posid_name"));
            }

            if (reqclassifyNo.equals("12")) {
                detailJson.put("object", formData.optString("object"));
            }
            if (reqplace) {
                detailJson.put("req_place", formData.optString("req_place"));
            }
            if (isCps) {
                detailJson.put("req_memo", formData.optString("req_memo"));
            } else {
                // When the rule is not cps, categories 17, 27, 28 and 29 send no req_memo at all.
                if (!reqclassifyNo.equals("17") && !reqclassifyNo.equals("27") && !reqclassifyNo.equals("28") && !reqclassifyNo.equals("29")) {
                    detailJson.put("req_memo", memoEdit.getText().toString());
                }

            }
            if (reqsupplytxt) {
                detailJson.put("req_supply_txt", supplyTextEdit.getText().toString());
            }
            if (isSpecType) {
                // A rule that needs a spec type but has none chosen falls back to "1".
                if (specType.isEmpty()) {
                    specType = "1";
                }
                detailJson.put("spec_type", specType);
            }
            if (c14) {
                detailJson.put("c14", formData.optString("c14"));
                detailJson.put("card", formData.optString("card"));
                detailJson.put("card_list", formData.optString("card_list"));
                // The abroad fields are sent only when c14 is "0". Other c14 values send just c14,
                // card and card_list.
                if (formData.optString("c14").equals("0")) {
                    detailJson.put("go_abroad_sdate", formData.optString("go_abroad_sdate"));
                    detailJson.put("go_abroad_edate", formData.optString("go_abroad_edate"));
                    detailJson.put("go_abroad_contactme", formData.optString("go_abroad_contactme"));
                    detailJson.put("go_abroad_memo", formData.optString("go_abroad_memo"));
                    detailJson.put("go_abroad_nation", formData.optString("go_abroad_nation"));
                    detailJson.put("go_abroad_place", formData.optString("go_abroad_place"));
                }
            }
            // The fact date is sent for rules with turedate, except category 14, where it goes
            // only with spec type "3".
            if (tureDate && (!reqclassifyNo.equals("14") || specType.equals("3"))) {
                detailJson.put("turedate", formData.optString("turedate"));
                detailJson.put("turedate_extend", formData.optString("turedate_extend"));
            }
            if (applyCps) {
                detailJson.put("apply_cpsleave_data", optionCheckBox.isChecked() ? "1" : "");
                // optInt gives 0 when the hours were never stored, for example when the option box
                // was unchecked.
                detailJson.put("pos_cps_hours", formData.optInt("pos_cps_hours"));
                if (reqclassifyNo.equals("15")) {
                    detailJson.put("travel_cps_hours", formData.optInt("travel_cps_hours"));
                }
            }
            if (reqclassifyNo.equals("14") && c14CheckBox.isChecked()) {
                detailJson.put("apply_travel_expense_status", "0");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(NewLeaveAgentApply2.this);
            builder.setTitle(R.string.notice);
            // Category "1" gets a different confirmation text. Both paths show the same dialog
            // otherwise.
            if (formData.optString("catagory").equals("1")) {
                builder.setMessage(R.string.leave_agent_apply_insert_check2);
            } else {
                builder.setMessage(R.string.leave_agent_apply_insert_check);
            }
            AppLog.debug(logTag, "pubparams =" + formData);
            builder.setCancelable(false);
            // Nothing is uploaded or submitted until the user confirms. Cancel only closes the
            // dialog, but values written into formData during checking stay.
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Files already on the server are referenced by path; local files are uploaded and counted
                        setSelectedReason(NewLeaveAgentApply2.this, 0);
                        setSelectedMinutes(NewLeaveAgentApply2.this, 0);
                        // Slot numbers passed to uploadAttachment: approved items 1, 2, 3 and on;
                        // rejected items from 4; reg-shot file 5; report file 6.
                        for (int i = 0; i < getApprovedItems(NewLeaveAgentApply2.this).size(); i++) {
                            String str = (String) getApprovedItems(NewLeaveAgentApply2.this).get(i);
                            if (str.startsWith("/central/webapi/")) {
                                getPersonInfo(NewLeaveAgentApply2.this).put(String.format("file%s", i + 1), str);
                            } else {
                                uploadAttachment(str, i + 1);
                                setSelectedReason(NewLeaveAgentApply2.this, getCurrentPage(NewLeaveAgentApply2.this) + 1);
                            }
                        }

                        for (int i = 0; i < getRejectedItems(NewLeaveAgentApply2.this).size(); i++) {
                            String str = (String) getRejectedItems(NewLeaveAgentApply2.this).get(i);
                            if (str.startsWith("/central/webapi/")) {
                                // Every server-side rejected item writes the same go_abroad_file
                                // key, so a later one replaces an earlier one.
                                getPersonInfo(NewLeaveAgentApply2.this).put("go_abroad_file", str);
                            } else {
                                uploadAttachment(str, i + 4);
                                setSelectedMinutes(NewLeaveAgentApply2.this, getTotalCount(NewLeaveAgentApply2.this) + 1);
                            }
                        }

                        setSelectedDocCount(NewLeaveAgentApply2.this, 0);
                        if (getRequiredPanel(NewLeaveAgentApply2.this).getVisibility() == View.VISIBLE) {
                            // The draft JSON names the keys that receive the confirm flag and file
                            // paths. A blank key name means that value is not stored.
                            String confirmField = getDraftJson(NewLeaveAgentApply2.this).optString("confirm_field");
                            if (!StringUtil.isBlank(confirmField)) {
                                getPersonInfo(NewLeaveAgentApply2.this).put(confirmField,
                                        getNotifyCheckBox(NewLeaveAgentApply2.this).isChecked() ? "1" : "");
                            }
                            String regShotFileField = getDraftJson(NewLeaveAgentApply2.this).optString("reg_shot_file_field");
                            String reportFileField = getDraftJson(NewLeaveAgentApply2.this).optString("report_file_field");
                            if (!StringUtil.isBlank(getCycleMode(NewLeaveAgentApply2.this))) {
                                // A path starting with "/central" is already on the server and is
                                // stored as is. Anything else is uploaded.
                                if (getCycleMode(NewLeaveAgentApply2.this).startsWith("/central")) {
                                    if (!StringUtil.isBlank(regShotFileField)) {
                                        getPersonInfo(NewLeaveAgentApply2.this).put(regShotFileField, getCycleMode(NewLeaveAgentApply2.this));
                                    }
                                } else {
                                    uploadAttachment(getCycleMode(NewLeaveAgentApply2.this), 5);
                                    setSelectedDocCount(NewLeaveAgentApply2.this, getAttachmentCount(NewLeaveAgentApply2.this) + 1);
                                }
                            }
                            if (!StringUtil.isBlank(getReqEndTime(NewLeaveAgentApply2.this))) {
                                if (getReqEndTime(NewLeaveAgentApply2.this).startsWith("/central")) {
                                    if (!StringUtil.isBlank(reportFileField)) {
                                        getPersonInfo(NewLeaveAgentApply2.this).put(reportFileField, getReqEndTime(NewLeaveAgentApply2.this));
                                    }
                                } else {
                                    uploadAttachment(getReqEndTime(NewLeaveAgentApply2.this), 6);
                                    setSelectedDocCount(NewLeaveAgentApply2.this, getAttachmentCount(NewLeaveAgentApply2.this) + 1);
                                }
                            }
                        }
                        // The three counters were reset to 0 above and raised after each
                        // uploadAttachment call. Submission happens here only when all are still
                        // 0, so onSubmitComplete is not called here once any upload was started.
                        if (getCurrentPage(NewLeaveAgentApply2.this) == 0
                                && getTotalCount(NewLeaveAgentApply2.this) == 0
                                && getAttachmentCount(NewLeaveAgentApply2.this) == 0) {
                            onSubmitComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
