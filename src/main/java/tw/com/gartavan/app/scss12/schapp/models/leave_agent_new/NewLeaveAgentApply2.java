package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;

import base.BaseActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import app.core.AppLog;
import app.core.AppGlobals;

import app.date.DateTools;

import headshot.PermissionChecker;

import helper.ApiResultHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.listener.UploadResultListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;

import app.ui.ViewStyler;

import user.UserInfo;

import app.download.DownloadCallback;
import app.download.FileUtil;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {
    private AlleTextView abroadNationLabel;
    private FlexboxLayout dayFlexbox;
    private AlleTextView abroadStartDateText;
    private TagFlowLayout c14TagFlow;
    private AlleTextView abroadEndDateText;
    private TagFlowLayout nationTagFlow;
    private SwitchCompat abroadSwitch;
    private AlleTextView addAbroadFileText;
    private TagFlowLayout dayTypeTagFlow;
    private AlleTextView abroadSwitchText;
    private AlleTextView holdDeptText;
    private TagFlowLayout supplyTagFlow;
    private LinearLayout abroadSwitchLayout;
    private AlleTextView holdNameText;
    private CardView reviewCard;
    private LinearLayout cpsHoursLayout;
    private AlleTextView addAttachmentText;
    private CardView approverCard;
    private FlexboxLayout weekdayFlexbox;
    AlleTextView compLeaveText;
    private LinearLayout reviewLayout;
    private CheckBox everyDayCheckBox;
    AlleTextView cpsHintText;
    private LinearLayout reviewListLayout;
    private CheckBox mondayCheckBox;
    AlleTextView cpsStatusText;
    private LinearLayout dayListLayout;
    private CheckBox tuesdayCheckBox;
    private LinearLayout leaveTypeLayout;
    private ImageView arrowImage;
    private CheckBox wednesdayCheckBox;
    private LinearLayout c14Layout;
    private RecyclerView reasonRecycler;
    private CheckBox thursdayCheckBox;
    private LinearLayout dayTypeLayout;
    private ReasonAdapter reasonAdapter;
    private CheckBox fridayCheckBox;
    private LinearLayout startDateLayout;
    private LinearLayout dayListEmptyLayout;
    private CheckBox saturdayCheckBox;
    private LinearLayout endDateLayout;
    private AlleTextView dayListTitleText;
    private CheckBox sundayCheckBox;
    private LinearLayout holidayLayout;
    private AlleTextView dayListHintText;
    private CheckBox[] weekdayCheckBoxes;
    private LinearLayout cpsLayout;
    private LinearLayout trueDateLayout;
    private LinearLayout placeLayout;
    private AlertDialog dialog;
    private LinearLayout altLayout;
    private CheckBox agreeCheckBox;
    private AppGlobals sessionManager;
    private LinearLayout abroadLayout;
    private CheckBox notifyCheckBox;
    private UserInfo userInfo;
    private LinearLayout abroadDateLayout;
    private RadioButton approveRadio;
    private ProgressDialog progressDialog;
    private LinearLayout abroadNationLayout;
    private RadioButton rejectRadio;
    private ProgressDialog loadingDialog;
    private LinearLayout abroadPlaceLayout;
    private RadioButton returnRadio;
    private LayoutInflater inflater;
    private LinearLayout abroadContactLayout;
    private RecyclerView dayRecycler;
    private PermissionChecker permissionChecker;
    private LinearLayout abroadFileListLayout;
    private DayAdapter dayAdapter;
    private FileUtil fileUtil;
    private LinearLayout holdLayout;
    private LinearLayout cardListLayout;
    private ViewStyler viewStyler;
    private LinearLayout supplyLayout;
    private float cornerRadius;
    private LinearLayout memoLayout;
    private float marginHalf;
    private LinearLayout attachmentLayout;
    private float marginPlusHalf;
    private LinearLayout attachmentListLayout;
    private float marginFull;
    private CheckBox holidayCheckBox;
    private ImageView avatarImage;
    private CheckBox lunchBreakCheckBox;
    private int attachMode;
    private AlleTextView nameText;
    private CheckBox cpsLeaveDataCheckBox;
    private AlleTextView departmentText;
    private CheckBox posCpsCheckBox;
    private AlleTextView titleText;
    private CheckBox travelExpenseCheckBox;
    private AlleTextView leaveTypeLabel;
    private CheckBox travelCpsCheckBox;
    private AlleTextView leaveTypeText;
    private EditText posCpsHoursEdit;
    private LinearLayout approverLayout;
    private AlleTextView leaveBalanceText;
    private EditText travelCpsHoursEdit;
    private String teacherNo;
    private LinearLayout abroadFileLayout;
    private AlleTextView dayTypeText;
    private EditText placeEdit;
    private String teacherName;
    private CheckBox abroadFileCheckBox;
    private AlleTextView startDateText;
    private EditText reasonEdit;
    private String deptName;
    private AlleTextView reviewerText;
    private AlleTextView dateSeparatorText;
    private EditText abroadPlaceEdit;
    private String titleName;
    private AlleTextView reviewerDeptText;
    private AlleTextView endDateText;
    private EditText abroadContactEdit;
    private String schoolYear;
    private AlleTextView reviewerTimeText;
    private AlleTextView totalTimeText;
    private EditText abroadMemoEdit;
    private String semester;
    private AlleTextView approverText;
    private AlleTextView cpsHoursText;
    private EditText supplyTextEdit;
    private String reqNo;
    private AlleTextView approverDeptText;
    private AlleTextView travelHoursText;
    private EditText memoEdit;
    private String startDate;
    private AlleTextView approverTimeText;
    private AlleTextView supplyText;
    private RadioGroup dayTypeRadioGroup;
    private String endDate;
    private AlleTextView remindText;
    private AlleTextView trueDateLabel;
    private RadioButton fullDayRadio;
    private String editMode;
    private AlleTextView fileHintText;
    private AlleTextView trueDateText;
    private RadioButton morningRadio;
    private AlleTextView memoHintText;
    private AlleTextView altDeptText;
    private RadioButton afternoonRadio;
    private AlleTextView supplyHintText;
    private AlleTextView altNameText;
    private RadioButton customTimeRadio;
    private AlleTextView submitText;
    private final int requestCode = 101;
    /**
     * This is the class name without its package: "a.b.NewLeaveAgentApply2" gives
     * "NewLeaveAgentApply2". With no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private File photoFile = null;
    private Map extraParams = new TreeMap<>();
    private ArrayList selectedPersons = new ArrayList<>();
    private String fileLabelValue = "";
    private ArrayList internalPersons = new ArrayList<>();
    private ArrayList externalPersons = new ArrayList<>();
    private Map colorMap = new TreeMap<>();
    private JSONObject formData = new JSONObject();
    private JSONObject detailJson = new JSONObject();
    private JSONArray leaveTypes = new JSONArray();
    private HashMap leaveTypeMap = new HashMap<>();
    private HashMap attachmentMap = new HashMap<>();
    private final int maxDays = 0;
    private JSONArray balanceArray = new JSONArray();
    private JSONArray altList = new JSONArray();
    private JSONArray fileArray = new JSONArray();
    private JSONArray altTeacherArray = new JSONArray();
    private JSONArray holdTeacherArray = new JSONArray();
    private double totalDays = 0.0;
    private JSONArray cycleDateArray = new JSONArray();
    private JSONArray cycleDates = new JSONArray();
    /**
     * Lists 1 to 6 and then 0, so 0 is visited last.
     */
    private final int[] weekdayOrder = {1, 2, 3, 4, 5, 6, 0};
    private boolean hasAttachments = false;
    private String leaveStatus = "";
    private boolean altEssential = true;
    private final HashMap requestParams = new HashMap<>();
    private JSONArray allReasonArray = new JSONArray();
    private JSONArray reasonArray = new JSONArray();
    private JSONArray attachmentArray = new JSONArray();
    private JSONArray extraArray = new JSONArray();
    /**
     * c14Index indexes this array. populateForm maps c14Type onto it.
     */
    private final String[] c14Options = {"國內", "國外"};
    private int c14Index = 0;
    private String c14Type = "";
    /**
     * nationIndex indexes this array, and -1 means no entry is selected. populateForm matches
     * go_abroad_nation against these strings exactly.
     */
    private final String[] abroadOptions = {"大陸", "港澳", "其他國家"};
    private int nationIndex = -1;
    private List cardSelections = new ArrayList<>();
    private final List selectedDates = new ArrayList<>();
    private int supplyIndex = -1;
    private final List attachmentFiles = new ArrayList<>();
    private int attachmentCount = 0;
    private final List abroadFiles = new ArrayList<>();
    private int abroadFileCount = 0;
    private JSONObject appConfig = new JSONObject();
    private String pendingMessage = "";
    private String downloadFileName = "";
    private int selectedIndex = 0;
    private boolean isMainlandTrip = false;
    private String cycleMode = "";
    private int loadedCount = 0;
    private boolean altDone = false;
    private boolean checkEnabled = true;
    private JSONArray bereavementTargets = new JSONArray();
    private JSONArray cacheArray = new JSONArray();
    private JSONObject holidayInfo = new JSONObject();
    private String currentSubType = "";
    /**
     * Registered as a field initialiser, so registration happens before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> onImagePicked(this, uri));

    /**
     * These static accessors take the activity as an argument and return or change its private
     * state.
     */
    static LinearLayout getCpsLayout(NewLeaveAgentApply2 apply) {
        return apply.cpsLayout;
    }

    static void setSelectedIndex(NewLeaveAgentApply2 apply, int index) {
        apply.selectedIndex = index;
    }

    // Fills the form from an existing request held in formData.
    private void populateForm() {
        // checkEnabled stays false while fields are set from formData. It is set back only at the
        // end, just before updateLeaveTypeView. An exception partway through leaves it false.
        checkEnabled = false;
        AppLog.debug(logTag, "pubparams = " + formData);
        String reqClassifyName = this.formData.optString("reqclassify_name");
        this.formData.optString("spec_type");
        String reqClassifyNo = this.formData.optString("reqclassify_no");
        String reqCardList = this.formData.optString("card_list");
        String allDay = this.formData.optString("allday");
        String reqStart = this.formData.optString("req_start");
        String reqEnd = this.formData.optString("req_end");
        String reqHolidayStr = this.formData.optString("req_holiday");
        String reqLunchStr = this.formData.optString("req_lunch_break");
        String applyCpsLeaveStr = this.formData.optString("apply_cpsleave_data");
        String applyTravelStatusStr = this.formData.optString("apply_travel_expense_status");
        int posCpsHours = this.formData.optInt("pos_cps_hours");
        int travelCpsHours = this.formData.optInt("travel_cps_hours");
        String reqTuredate = this.formData.optString("turedate");
        String reqAltDeptName = this.formData.optString("alt_dept_name");
        String reqAltNameStr = this.formData.optString("req_alt_name");
        String goAbroadSdate = this.formData.optString("go_abroad_sdate");
        String goAbroadEdate = this.formData.optString("go_abroad_edate");
        String goAbroadNation = this.formData.optString("go_abroad_nation");
        String goAbroadPlace = this.formData.optString("go_abroad_place");
        String goAbroadContactme = this.formData.optString("go_abroad_contactme");
        String goAbroadMemo = this.formData.optString("go_abroad_memo");
        String goAbroadFile = this.formData.optString("go_abroad_file");
        String holdDeptName = this.formData.optString("hold_dept_name");
        String holdName = this.formData.optString("req_hold_name");
        String reqPlace = this.formData.optString("req_place");
        String reqSupply = this.formData.optString("req_supply");
        String reqSupplyTxt = this.formData.optString("req_supply_txt");
        String reqMemo = this.formData.optString("req_memo");
        String totalHour = this.formData.optString("req_total_hour");
        String totalDay = this.formData.optString("req_total_day");
        String file1 = this.formData.optString("file1");
        String file2 = this.formData.optString("file2");
        String file3 = this.formData.optString("file3");

        AppLog.debug(logTag, "reqclassify_no = " + reqClassifyNo);
        // Precondition: leaveTypeMap must already hold an entry for reqclassify_no. A missing or
        // unknown number gives null here, and the optBoolean call below then throws, so the form
        // is not filled.
        JSONObject leaveType = (JSONObject) leaveTypeMap.get(reqClassifyNo);
        AppLog.debug(logTag, "leaveType = " + leaveType);
        boolean isCps = leaveType.optBoolean("cps");

        leaveTypeText.setText(reqClassifyName);

        // "0" and "2" select the second entry of c14Options and "1" the first. Any other value
        // leaves c14Index as it was.
        switch (c14Type) {
            case "0":
            case "2":
                c14Index = 1;
                break;
            case "1":
                c14Index = 0;
                break;
        }
        AppLog.debug(logTag, "c14Index = " + c14Index);
        c14TagFlow.getAdapter().notifyDataChanged();

        // Each code checks one radio. Only code 3 formats with a time and fills the end date. Any
        // other code checks no radio and leaves both dates untouched.
        switch (allDay) {
            case "0":
                fullDayRadio.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E)"));
                break;
            case "1":
                morningRadio.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E)"));
                break;
            case "2":
                afternoonRadio.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E)"));
                break;
            case "3":
                // Start and end carry a time of day
                customTimeRadio.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E) HH:mm"));
                endDateText.setText(DateTools.formatDate(reqEnd, "YYY-MM-dd(E) HH:mm"));
                break;
        }

        holidayCheckBox.setChecked(reqHolidayStr.equals("1"));
        lunchBreakCheckBox.setChecked(reqLunchStr.equals("1"));
        cpsLeaveDataCheckBox.setChecked(applyCpsLeaveStr.equals("1"));
        // The sense is inverted compared with the flags above: travel expense is ticked when the
        // status is "0", not "1".
        travelExpenseCheckBox.setChecked(applyTravelStatusStr.equals("0"));
        // optInt gives 0 for a missing or non-numeric key, so both hour fields then show "0".
        posCpsHoursEdit.setText(String.valueOf(posCpsHours));
        travelCpsHoursEdit.setText(String.valueOf(travelCpsHours));

        if (isCps) {
            // For a compensatory type, a blank req_memo shows the selection prompt. Otherwise it
            // shows a summary of the chosen record.
            if (StringUtil.isBlank(reqMemo)) {
                SpannableString selectString = new SpannableString("選擇補休單");
                UnderlineSpan underlineSpan = new UnderlineSpan();
                selectString.setSpan(underlineSpan, 0, selectString.length(), 0);
                // Range 0 to 5 spans the whole five-character prompt, so the colour covers all of
                // it.
                selectString.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                compLeaveText.setText(selectString);
            } else {
                // Summary with a check icon in front
                String text = String.format("  已選擇補休單(%s日%s時)", totalDay, totalHour);
                Bitmap img = BitmapFactory.decodeResource(getResources(), tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_correct_green);
                int size = (int) getResources().getDimension(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.pic_size_half);
                Bitmap newImg = PermissionChecker.scaleBitmap(img, size);
                ImageSpan imageSpan = new ImageSpan(this, newImg, ImageSpan.ALIGN_BASELINE);
                SpannableString spannableString = new SpannableString(text);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spannableString.setSpan(underlineSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#09b7b7")), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                compLeaveText.setText(spannableString);
            }
        }

        if (!StringUtil.isBlank(reqTuredate)) {
            trueDateText.setText(DateTools.formatDate(reqTuredate, "YYY-MM-dd(E)"));
        }

        placeEdit.setText(reqPlace);

        // Substitute teacher
        if (!StringUtil.isBlank(reqAltDeptName)) {
            altDeptText.setText(reqAltDeptName);
        }
        if (!StringUtil.isBlank(reqAltNameStr)) {
            String altName = reqAltNameStr;
            // Only the second piece of a " - " separated value is shown: "A - B" shows "B", and "A
            // - B - C" also shows "B".
            if (altName.contains(" - ")) {
                altName = altName.split(" - ")[1];
            }
            altNameText.setText(altName);
        }

        if (!StringUtil.isBlank(goAbroadSdate)) {
            abroadStartDateText.setText(DateTools.formatDate(goAbroadSdate, "YYY-MM-dd(E)"));
        }
        if (!StringUtil.isBlank(goAbroadEdate)) {
            abroadEndDateText.setText(DateTools.formatDate(goAbroadEdate, "YYY-MM-dd(E)"));
        }

        // There is no break, so the last match wins. With no match, nationIndex keeps its earlier
        // value, which starts at -1 for none.
        for (int i = 0; i < abroadOptions.length; i++) {
            if (abroadOptions[i].equals(goAbroadNation)) {
                nationIndex = i;
            }
        }
        nationTagFlow.getAdapter().notifyDataChanged();

        abroadPlaceEdit.setText(goAbroadPlace);
        abroadContactEdit.setText(goAbroadContactme);
        abroadMemoEdit.setText(goAbroadMemo);

        boolean isMainlandOrHMT = "大陸".equals(goAbroadNation) || "港澳".equals(goAbroadNation);
        // For these two values the abroad file section is hidden and no go_abroad_file is loaded.
        // requestRegRule is called with the nation instead.
        if (isMainlandOrHMT) {
            isMainlandTrip = true;
            abroadFileLayout.setVisibility(View.GONE);
            requestRegRule(goAbroadNation);
        } else {
            abroadFileLayout.setVisibility(View.VISIBLE);
            // Mode 2 makes addAttachmentView put go_abroad_file into the abroad list, which holds
            // a single file.
            attachMode = 2;
            if (!StringUtil.isBlank(goAbroadFile)) {
                addAttachmentView(goAbroadFile);
            }
        }

        if (!StringUtil.isBlank(holdDeptName)) {
            holdDeptText.setText(holdDeptName);
        }
        if (!StringUtil.isBlank(holdName)) {
            holdNameText.setText(holdName);
        }

        // card_list flags each day from the start date
        String yyyymmdd = reqStart.substring(0, 8);
        String[] dateArr = reqCardList.split(",");
        for (int i = 0; i < dateArr.length; i++) {
            if (dateArr[i].equals("1")) {
                selectedDates.add(DateTools.addDays(yyyymmdd, i));
            }
        }

        JSONArray supplyArray = ApiResultHelper.getSupplyOptions();
        // The first option whose "value" equals req_supply is selected. With no match, supplyIndex
        // keeps its earlier value, which starts at -1.
        for (int i = 0; i < supplyArray.length(); i++) {
            String eText = supplyArray.optJSONObject(i).optString("value");
            if (reqSupply.equals(eText)) {
                supplyIndex = i;
                break;
            }
        }
        supplyTagFlow.getAdapter().notifyDataChanged();
        supplyTextEdit.setText(reqSupplyTxt);

        // For leave types 17, 27, 28 and 29, req_memo is not copied into memoEdit.
        if (!reqClassifyNo.equals("17") && !reqClassifyNo.equals("27") && !reqClassifyNo.equals("28") && !reqClassifyNo.equals("29")) {
            memoEdit.setText(reqMemo);
        }

        // attachMode must be 1 before these calls, so that file1 to file3 go to the main
        // attachment list rather than the abroad list that mode 2 selected above.
        attachMode = 1;
        if (!StringUtil.isBlank(file1)) {
            addAttachmentView(file1);
        }
        if (!StringUtil.isBlank(file2)) {
            addAttachmentView(file2);
        }
        if (!StringUtil.isBlank(file3)) {
            addAttachmentView(file3);
        }

        // Re-enable before updateLeaveTypeView so that the refresh runs with checks active, after
        // every field holds its loaded value.
        checkEnabled = true;
        updateLeaveTypeView();

    }

    static LayoutInflater getInflater(NewLeaveAgentApply2 apply) {
        return apply.inflater;
    }

    static void callRefreshView(NewLeaveAgentApply2 apply) {
        apply.refreshView();
    }

    /**
     * Adds one named file to the list picked by attachMode. Modes 3 and 4 are passed to
     * setPhotoPath instead, with true only for mode 3. Mode 1 uses the main list. Any other mode
     * uses the abroad list.
     */
    private void addAttachmentView(String filename) {
        if (attachMode == 3 || attachMode == 4) {
            setPhotoPath(filename, attachMode == 3);
            return;
        }

        View view = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_new_leave_agent_apply_list2, null, false);
        AlleTextView tvName = (AlleTextView) view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.file_name);
        AlleTextView tvDelete = (AlleTextView) view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.delete);
        tvName.setText(filename);
        if (attachMode == 1) {
            attachmentFiles.add(filename);
            attachmentListLayout.addView(view);
            // The add link is hidden once three files are listed. Deleting one brings it back
            // below three.
            if (attachmentFiles.size() == 3) {
                addAttachmentText.setVisibility(View.GONE);
            }
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove(Object) drops the first equal name. With two files of the same name,
                    // the list loses the first entry while this row's own view is removed.
                    NewLeaveAgentApply2.getAttachmentFiles(NewLeaveAgentApply2.this).remove(filename);
                    NewLeaveAgentApply2.getAttachmentListLayout(NewLeaveAgentApply2.this).removeView(view);
                    if (NewLeaveAgentApply2.getAttachmentFiles(NewLeaveAgentApply2.this).size() < 3) {
                        NewLeaveAgentApply2.getAddAttachmentText(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            abroadFiles.add(filename);
            abroadFileListLayout.addView(view);
            // The abroad list takes one file. The add link hides at one entry and returns when the
            // list is empty.
            if (abroadFiles.size() == 1) {
                addAbroadFileText.setVisibility(View.GONE);
            }
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewLeaveAgentApply2.getAbroadFiles(NewLeaveAgentApply2.this).remove(filename);
                    NewLeaveAgentApply2.getAbroadFileListLayout(NewLeaveAgentApply2.this).removeView(view);
                    if (NewLeaveAgentApply2.getAbroadFiles(NewLeaveAgentApply2.this).size() < 1) {
                        NewLeaveAgentApply2.getAddAbroadFileText(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                    }
                }
            });

        }

    }

    static String getSchoolYear(NewLeaveAgentApply2 apply) {
        return apply.schoolYear;
    }

    static void callSelectOption(NewLeaveAgentApply2 apply, int index) {
        apply.selectOption(index);
    }


}
