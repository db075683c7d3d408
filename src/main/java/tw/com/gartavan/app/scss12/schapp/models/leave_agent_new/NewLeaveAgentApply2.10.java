package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;

import app.core.AppGlobals;
import app.core.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ViewStyler;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.listener.UploadResultListener;
import app.date.DateTools;
import base.BaseActivity;

/**
 * Second step of the agent leave application form. It shows or hides sections by leave type, fills
 * default times, builds one travel-card date per leave day, sums the duration and reports upload
 * results. It receives both upload and download callbacks.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {

    private AlleTextView reasonText;
    private FlexboxLayout cpsFlexLayout;
    private TagFlowLayout c14TagLayout;
    private TagFlowLayout abroadPlaceTagFlow;
    private SwitchCompat abroadSwitch;
    private AlleTextView subtitleText;
    private TagFlowLayout ctcTagFlow;
    private AlleTextView noteText;
    private TagFlowLayout reqSupplyTagFlow;
    private LinearLayout abroadDetailLayout;
    private LinearLayout substituteLayout;
    private LinearLayout altRowLayout;
    private LinearLayout c14BlockLayout;
    private LinearLayout extraSectionLayout;
    private LinearLayout dayListLayout;
    private LinearLayout c14Panel;
    private AlleTextView confirmButton;
    private CheckBox selectAllCheckBox;
    private LinearLayout compBlockLayout;
    private AlleTextView clearSubstituteButton;
    private CheckBox[] checkBoxArray;
    private LinearLayout actualDateLayout;
    private LinearLayout placeLayout;
    private AppGlobals apiClient;
    private LinearLayout reasonLayout;
    private LinearLayout abroadBlockLayout;
    private ProgressDialog progressDialog;
    private RecyclerView attachRecycler;
    private LinearLayout abroadFileLayout;
    private ReasonAdapter attachAdapter;
    private ViewStyler viewStyler;
    private LinearLayout cardLayout;
    private float marginQuarter;
    private LinearLayout detailSectionLayout;
    private float marginHalf;
    private LinearLayout contentLayout;
    private float marginFull;
    private LinearLayout supplyPanelLayout;
    private float marginPlusHalf;
    private CheckBox customOptionCheck;
    private int attachMode;
    private CheckBox optionCheckBox;
    private CheckBox c14CheckBox;
    private LinearLayout requiredPanelLayout;
    private EditText numberEditText;
    private String amAttachHour;
    private LinearLayout abroadLayout2;
    private String amAttachMinute;
    private CheckBox confirmCheck;
    private AlleTextView dateText;
    private EditText reasonEdit;
    private String pmAttachHour;
    private AlleTextView hintLabel;
    private AlleTextView c14Text;
    private String pmAttachMinute;
    private AlleTextView macConfirmLabelText;
    private String pmDetachHour;
    private AlleTextView macSectionTitleText;
    private AlleTextView dayHourText;
    private EditText abroadMemoEdit;
    private String pmDetachMinute;
    private AlleTextView macRegLabelText;
    private String amDetachHour;
    private AlleTextView macRegRequiredText;
    private AlleTextView fileText;
    private String amDetachMinute;
    private AlleTextView macRegAddFileText;
    private String restStartTime;
    private AlleTextView macRegFilenameText;
    private RadioButton allDayRadio;
    private String restEndTime;
    private AlleTextView macReportLabelText;
    private AlleTextView macReportRequiredText;
    private AlleTextView macReportAddFileText;
    private RadioButton customRadioButton;
    private AlleTextView macReportFilenameText;
    private final String logTag;
    private File photoFile;
    private String fileLabelValue;
    private Map colorMap;
    private JSONObject formData;
    private JSONArray leaveTypes;
    private HashMap leaveTypeMap;
    private final int maxDays;
    private JSONArray altList;
    private JSONArray fileArray;
    private JSONArray optionArray;
    private JSONArray recordArray;
    private double totalDays;
    private JSONArray cycleDateArray;
    private boolean cycleEnabled;
    private String currentSubType;
    private int requiredCheckedCount;
    private int nationIndex;
    private List cardSelections;
    private int countValue;
    private int currentPage;
    private int choiceIndex;
    private JSONObject appConfig;
    private String regShotFileName;
    private String reportFileName;
    private boolean fillSavedFields;
    private JSONArray cacheArray;
    private String selectedFileName;
    ActivityResultLauncher photoPickerLauncher;

    /**
     * Indices 0, 1 and 2 map to camera, gallery and attachment. The -1 starts the list with
     * nothing preselected. The dialog is dismissed before the chosen source is started.
     */
    private void showImageSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件"}, -1, (dialog, which) -> {
                    dialog.dismiss();
                    switch (which) {
                        case 0: setPhotoFile(this, getAttachmentHelper(this).getPhotoFile());break;
                        case 1: getFileUtil(this).pickPhoto(photoPickerLauncher);break;
                        case 2: getFileUtil(this).pickByMimeType("application/*");break;
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    private void updateVisibilityByType() {
        extraSectionLayout.setVisibility(View.GONE);
        c14BlockLayout.setVisibility(View.GONE);

        // The c14 label, panel and option checkbox appear only while the custom radio is checked.
        if (customRadioButton.isChecked()) {
            c14Text.setVisibility(View.VISIBLE);
            c14Panel.setVisibility(View.VISIBLE);
            customOptionCheck.setVisibility(View.VISIBLE);
        } else {
            c14Text.setVisibility(View.GONE);
            c14Panel.setVisibility(View.GONE);
            customOptionCheck.setVisibility(View.GONE);
        }

        cpsFlexLayout.setVisibility(View.GONE);
        fileText.setVisibility(View.GONE);
        numberEditText.setVisibility(View.GONE);
        c14CheckBox.setVisibility(View.GONE);
        compBlockLayout.setVisibility(View.GONE);
        actualDateLayout.setVisibility(View.GONE);
        placeLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        abroadBlockLayout.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        detailSectionLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        substituteLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        reasonText.setText("其他");
        reasonEdit.setVisibility(View.VISIBLE);

        // Defaults are written only when no start exists yet, so a start the user already set is
        // kept. Each value is the current date followed by hour and minute, and a blank hour or
        // minute becomes "00". If any step throws, "req_start" stays absent and the next call
        // tries again.
        if (!formData.has("req_start")) {
            try {
                String nowDate = DateTools.currentTimestamp(8);

                String req_start = String.format("%s%s%s",
                        nowDate, (StringUtil.isBlank(amAttachHour) ? "00" : amAttachHour), (StringUtil.isBlank(amAttachMinute) ? "00" : amAttachMinute)
                );

                String req_end = String.format("%s%s%s",
                        nowDate, (StringUtil.isBlank(amDetachHour) ? "00" : amDetachHour), (!StringUtil.isBlank(amDetachMinute) ? amDetachMinute : "00")
                );

                formData.put("req_start", req_start);
                formData.put("req_end", req_end);
                formData.put("allday", "0");
                dateText.setText(DateTools.formatDate(nowDate, "YYY-MM-dd(E)"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        bindTagLayout(c14TagLayout, "c14");
        bindTagLayout(abroadPlaceTagFlow, "abroad_place");
        bindTagLayout(reqSupplyTagFlow, "req_supply");

        // callOnClick runs the all-day radio's listener without toggling its checked state. It
        // comes last so the listener sees the defaults written above.
        allDayRadio.callOnClick();
    }

    /**
     * A null config leaves appConfig and every label unchanged.
     */
    private void applyRequirements(JSONObject config) {
        if (config == null) return;
        appConfig = config;

        boolean reqConfirm = config.optBoolean("requires_confirm");
        boolean reqRegShot = config.optBoolean("requires_reg_shot_file");
        boolean reqReportFile = config.optBoolean("requires_report_file");
        boolean isRequired = config.optBoolean("required");
        String inValidText = config.optString("non_required_message");
        String regShotLabel = config.optString("reg_shot_file_label");
        String reportLabel = config.optString("report_file_label");

        // The hint shows only when the item is optional and has a non-blank message.
        if (!isRequired && !StringUtil.isBlank(inValidText)) {
            hintLabel.setText(inValidText);
            hintLabel.setVisibility(View.VISIBLE);
        } else {
            hintLabel.setVisibility(View.GONE);
        }

        setRequiredLabel(macConfirmLabelText,
                "是否已完成陸委會動態登錄，並上傳「網站登錄完成畫面截圖」及「通報表」附件。",
                reqConfirm);

        macRegLabelText.setText(regShotLabel);
        macRegRequiredText.setVisibility(reqRegShot ? View.VISIBLE : View.GONE);

        macReportLabelText.setText(reportLabel);
        macReportRequiredText.setVisibility(reqReportFile ? View.VISIBLE : View.GONE);

        requiredPanelLayout.setVisibility(View.VISIBLE);

        abroadLayout2.setVisibility(View.GONE);

        // Saved values are restored once, on the first config after the flag is set. Clearing the
        // flag keeps later configs from overwriting the user's edits.
        if (fillSavedFields) {
            applyConfirmFields();
            fillSavedFields = false;
        }
    }

    // Restores the saved confirm flag and uploaded file names from the form data.
    private void applyConfirmFields() {
        // Field names come from appConfig, so applyRequirements must store it first. A blank field
        // name skips that field. The confirm box is only ever set, never cleared, here.
        String confirmField = appConfig.optString("confirm_field");
        String regShotField = appConfig.optString("reg_shot_file_field");
        String reportField = appConfig.optString("report_file_field");

        if (!StringUtil.isBlank(confirmField)) {
            if ("1".equals(formData.optString(confirmField))) confirmCheck.setChecked(true);
        }

        String regShotValue = StringUtil.isBlank(regShotField) ? "" : formData.optString(regShotField);
        if (!StringUtil.isBlank(regShotValue)) {
            regShotFileName = regShotValue;
            bindFileLink(macRegFilenameText, regShotValue, regShotField);
        }

        String reportValue = StringUtil.isBlank(reportField) ? "" : formData.optString(reportField);
        if (!StringUtil.isBlank(reportValue)) {
            reportFileName = reportValue;
            bindFileLink(macReportFilenameText, reportValue, reportField);
        }
    }

    private void applyThemeColors() {
        // Margins are loaded first because the builders below use marginHalf for corners.
        marginQuarter = viewStyler.dimenPx(R.dimen.margin_quarter);
        marginHalf = viewStyler.dimenPx(R.dimen.margin_half);
        marginFull = viewStyler.dimenPx(R.dimen.margin);
        marginPlusHalf = viewStyler.dimenPx(R.dimen.margin_plus_half);

        viewStyler.builder()
                .gradient("#3199c4", "#1179a4")
                .corner(marginHalf)
                .radius(marginHalf)
                .apply(confirmButton);

        viewStyler.builder()
                .gradient("#d95941", "#b93921")
                .corner(marginHalf)
                .radius(marginHalf)
                .apply(clearSubstituteButton);

        viewStyler.builder()
                .solid("#EAF3FB")
                .corner(marginHalf)
                .apply(abroadDetailLayout);
    }

    /**
     * Day, hour and minute are summed separately with no carry. Entries of 5 and 4 hours show "0日
     * 9小時 0分", not one day and one hour. Null entries are skipped.
     */
    private void updateTotalDuration() {
        int total_day = 0, total_hour = 0, total_min = 0;

        for (int i = 0; i < cycleDateArray.length(); i++) {
            JSONObject obj = cycleDateArray.optJSONObject(i);
            if (obj == null) continue;
            total_day += obj.optInt("total_day");
            total_hour += obj.optInt("total_hour");
            total_min += obj.optInt("total_min");
        }

        totalDays = ApiResultHelper.toTotalDays(total_day, total_hour, total_min);
        dayHourText.setText(String.format("%d日 %d小時 %d分", total_day, total_hour, total_min));

        // An empty list hides the substitute section. A non-empty list does not show it again.
        if (cycleDateArray.length() == 0) substituteLayout.setVisibility(View.GONE);
    }

    private void showReasonList(ArrayList item, String selectPeriod) {
        // The adapter is created once, on the first call, with that call's data. Later calls only
        // feed it new data.
        if (attachAdapter == null) {
            attachRecycler.setLayoutManager(new LinearLayoutManager(this));
            attachAdapter = new ReasonAdapter(this, item, selectPeriod);
            attachRecycler.setAdapter(attachAdapter);
            return;
        }

        attachAdapter.update(item, selectPeriod);
    }

    /**
     * Keeps the entries whose key value does not equal value; matching entries and null entries
     * are dropped. Value must not be null.
     */
    private JSONArray filterArrayByValue(JSONArray src, String key, String value) {
        JSONArray result = new JSONArray();

        for (int i = 0; i < src.length(); i++) {
            JSONObject o = src.optJSONObject(i);
            if (o == null) continue;
            if (value.equals(o.optString(key))) continue;
            result.put(o);
        }
        return result;
    }

    private void loadCtcDates() {
        String reqclassify_no = formData.optString("reqclassify_no");
        // Leave types with no rule, or without showc14, get no travel-card dates.
        JSONObject checkIdRule = (JSONObject) leaveTypeMap.get(reqclassify_no);

        if (checkIdRule == null) return;

        checkIdRule.optBoolean("card");
        boolean showc14Rule = checkIdRule.optBoolean("showc14");

        if (!showc14Rule) return;

        // The list is replaced before the range check, so an invalid range leaves it empty.
        cardSelections = new ArrayList();
        // Both dates need at least 8 characters, or substring throws. The first 8 are compared as
        // numbers, which gives date order for a year-month-day prefix.
        String req_start = formData.optString("req_start").substring(0, 8),
                req_end = formData.optString("req_end").substring(0, 8);

        if (Long.parseLong(req_start) > Long.parseLong(req_end)) {
            showErrorDialog(
                    getString(R.string.notice),
                    "請假日期設定錯誤，無法設定國民旅遊卡"
            );
            return;
        }

        // one entry per day from the start date to the end date
        while (Long.parseLong(req_start) <= Long.parseLong(req_end)) {
            cardSelections.add(req_start);
            req_start = DateTools.addDays(req_start, 1);
        }

        AppLog.debug(logTag, "ctcArray = " + cardSelections);
        bindTagLayout(ctcTagFlow, "ctc");
    }

    private void resetFileView(AlleTextView view) {
        view.setText("未選任何檔案");
        view.setTextColor(Color.parseColor("#5c5c5c"));
        view.getPaint().setUnderlineText(false);
        // Removing the listener keeps a reset label from still opening the previous file.
        view.setOnClickListener(null);
    }

    private void resetSelections() {
        // Clears the cycle state, the abroad toggle and every day checkbox, then the duration
        // views.
        cycleEnabled = false;
        currentSubType = "";
        abroadSwitch.setChecked(false);
        abroadDetailLayout.setVisibility(View.GONE);
        selectAllCheckBox.setChecked(false);
        for (CheckBox cb : checkBoxArray) cb.setChecked(false);
        resetDurationViews();
    }

    private void bindClickListeners2() {
        abroadSwitch.setOnClickListener(this::onAbroadToggled);
        // All day checkboxes share one listener.
        View.OnClickListener toggle = this::onRefreshClicked;
        for (CheckBox cb : checkBoxArray) cb.setOnClickListener(toggle);
        selectAllCheckBox.setOnClickListener(this::onSelectAllClicked);
    }

    /**
     * These static accessors read and write private fields of the given activity. None of them
     * checks its argument.
     */
    static boolean isCycleEnabled(NewLeaveAgentApply2 activity) {
        return activity.cycleEnabled;
    }

    static Map getColorMap(NewLeaveAgentApply2 activity) {
        return activity.colorMap;
    }

    static LinearLayout getRequiredPanelLayout(NewLeaveAgentApply2 activity) {
        return activity.requiredPanelLayout;
    }

    static void setNationIndex(NewLeaveAgentApply2 activity, int index) {
        activity.nationIndex = index;
    }

    static double getTotalDays(NewLeaveAgentApply2 activity) {
        return activity.totalDays;
    }

    static void setAltList(NewLeaveAgentApply2 activity, JSONArray array) {
        activity.altList = array;
    }

    static JSONArray getLeaveTypes(NewLeaveAgentApply2 activity) {
        return activity.leaveTypes;
    }

    static void setRequiredCheckedCount(NewLeaveAgentApply2 activity, int count) {
        activity.requiredCheckedCount = count;
    }

    static HashMap getLeaveTypeMap(NewLeaveAgentApply2 activity) {
        return activity.leaveTypeMap;
    }

    static void setFileLabelValue(NewLeaveAgentApply2 activity, String value) {
        activity.fileLabelValue = value;
    }

    static LinearLayout getAbroadBlockLayout(NewLeaveAgentApply2 activity) {
        return activity.abroadBlockLayout;
    }

    static void setAttachMode(NewLeaveAgentApply2 activity, int mode) {
        activity.attachMode = mode;
    }

    static LinearLayout getAbroadFileLayout(NewLeaveAgentApply2 activity) {
        return activity.abroadFileLayout;
    }

    static void setFileArray(NewLeaveAgentApply2 activity, JSONArray array) {
        activity.fileArray = array;
    }

    static LinearLayout getCardLayout(NewLeaveAgentApply2 activity) {
        return activity.cardLayout;
    }

    static void setPhotoFile(NewLeaveAgentApply2 activity, File file) {
        activity.photoFile = file;
    }

    static LinearLayout getSupplyPanelLayout(NewLeaveAgentApply2 activity) {
        return activity.supplyPanelLayout;
    }

    static void setSelectedFileName(NewLeaveAgentApply2 activity, String name) {
        activity.selectedFileName = name;
    }

    static LinearLayout getC14Panel(NewLeaveAgentApply2 activity) {
        return activity.c14Panel;
    }

    static void setCountValue(NewLeaveAgentApply2 activity, int value) {
        activity.countValue = value;
    }

    static LinearLayout getDayListLayout(NewLeaveAgentApply2 activity) {
        return activity.dayListLayout;
    }

    static void setChoiceIndex(NewLeaveAgentApply2 activity, int index) {
        activity.choiceIndex = index;
    }

    static LinearLayout getAltRowLayout(NewLeaveAgentApply2 activity) {
        return activity.altRowLayout;
    }

    static void setCurrentPage(NewLeaveAgentApply2 activity, int page) {
        activity.currentPage = page;
    }

    @Override
    public void onDownloadResult(JSONObject result, String fullPath) {
        // Opening the file touches the UI, so it is posted to the main thread.
        runOnUiThread(() -> openDownloadedFile(fullPath));
    }

    @Override
    public void onResult(JSONObject result, String fullPath) {
        // Assumes the progress dialog was created before the upload started.
        progressDialog.dismiss();

        String getMessage;

        if (result.has("message")) {
            getMessage = result.optString("message");
        } else {
            getMessage = getString(R.string.unkoown_error);
        }

        // Keeps only the text after the first colon. With no colon, indexOf gives -1, so the whole
        // message stays. "E01: bad type" becomes " bad type", leading space included.
        getMessage = getMessage.substring(getMessage.indexOf(":") + 1);

        // A message mentioning the whitelist is replaced with the list of allowed extensions.
        if (getMessage.contains("白名單")) {
            getMessage = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
        }

        showErrorDialog(getString(R.string.error), getMessage);
    }
}
