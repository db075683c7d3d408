/*
 * Runs a teacher's leave request screen: it loads rules and lookup lists from the server, lets the
 * user fill in or edit a request, asks the server to price the chosen period, picks proxies and
 * substitute teachers, uploads attachments and then inserts or updates the request. onCreate calls
 * init, which reads any request passed in the intent, binds and styles the views, wires the
 * listeners and fires the startup requests. Every reply comes back through onResultArray, keyed by
 * its api name, and onLoadStep counts nine startup replies before an edit is copied into the form.
 * formData is the working state shared by all handlers, while detailJson is the payload that
 * validateAndSubmit builds, the upload callbacks complete and submitLeave sends. The nested
 * SubstituteAdapter lists the lessons that need cover, and ReasonAdapter lists candidate teachers
 * inside the substitute dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import android.content.Intent;
import org.json.JSONException;
import app.date.FastDatePicker;
import app.date.TimePickerDialog2;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.feature.FeatureFlags;
import app.core2.ChildAdapter;
import app.core2.ContactRepository;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import flow.FlowViewHolder;
import java.util.Arrays;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import android.content.DialogInterface;
import user.RoleInfo;
import app.core2.RoleRepository;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import java.io.IOException;
import app.ui.StyledDialogBuilder;
import app.api.LeaveAgentApi;
import app.core2.AccountManager;
import app.download.DownloadUtil;
import user.ContactInfo;
import app.api.AccessTokenApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import api.FileUploadApi;

/**
 * The activity is also the listener for uploads and downloads, so server replies arrive in
 * onResult, onResultArray and onDownloadResult below. Many view fields are aliases: bindViews
 * assigns several differently named fields to the same view, so a visibility change made through
 * one name shows up under every other name for that view.
 */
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
    private boolean editMode;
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
    /**
     * Holds the same value that the comp-leave launch passes as a literal and that
     * onActivityResult matches in its 101 case.
     */
    private final int requestCode = 101;
    /**
     * Keeps only the simple class name for log output. For a class named
     * "a.b.NewLeaveAgentApply2", lastIndexOf(".") finds the final dot and the substring after it
     * is "NewLeaveAgentApply2".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private File photoFile = null;
    /**
     * Maps each lesson date to the list of lesson objects returned for that date. It is refilled
     * on every getSubstituteClassSchedule reply. As a TreeMap it keeps the date keys in sorted
     * order.
     */
    private Map extraParams = new TreeMap<>();
    /**
     * Flat list of every lesson object from the substitute schedule reply. SubstituteAdapter shows
     * it, each entry carries its own is_select and sub_* keys, and submitLeave sends the whole
     * list as switch_info.
     */
    private ArrayList selectedPersons = new ArrayList<>();
    private String fileLabelValue = "";
    /**
     * Search results for the substitute dialog's internal tab. Replies append to this list, so
     * each search clears it first.
     */
    private ArrayList internalPersons = new ArrayList<>();
    /**
     * Search results for the external tab, filled by the getDialogReqout reply; cleared before
     * each new search just like internalPersons.
     */
    private ArrayList externalPersons = new ArrayList<>();
    /**
     * teaid mapped to that teacher's entry from getUnavailableSubTeacherList. ReasonAdapter uses
     * it to filter out and annotate teachers who cannot cover.
     */
    private Map colorMap = new TreeMap<>();
    /**
     * Working copy of the request. req_start and req_end hold twelve digits, yyyyMMddHHmm, and
     * most handlers read and write the request keys here.
     */
    private JSONObject formData = new JSONObject();
    /**
     * Submit payload. validateAndSubmit replaces it with a new object, upload callbacks add file
     * paths to it, and submitLeave adds switch_info before sending.
     */
    private JSONObject detailJson = new JSONObject();
    private JSONArray leaveTypes = new JSONArray();
    /**
     * Leave rule objects from getLeaveType, keyed by their "no" code. Other handlers read flags
     * such as cps, showc14 and turedate from here.
     */
    private HashMap leaveTypeMap = new HashMap<>();
    /**
     * For each class code, the minimum-unit code taken from the reqlimitdays rows whose statue_no
     * equals the user's leaveStatus. updateLeaveTypeView prefers it over the rule's own unit.
     */
    private HashMap attachmentMap = new HashMap<>();
    private final int maxDays = 0;
    private JSONArray balanceArray = new JSONArray();
    private JSONArray altList = new JSONArray();
    private JSONArray holdPosList = new JSONArray();
    private JSONArray altTeacherArray = new JSONArray();
    private JSONArray holdTeacherArray = new JSONArray();
    /**
     * Despite the name, it holds the total produced by ApiResultHelper.toHours for the priced
     * period. It is passed as "total" to the comp-leave screen.
     */
    private double totalDays = 0.0;
    /**
     * The date_info entries sent with the request: one per cycle date, or a single range when the
     * cycle switch is off.
     */
    private JSONArray cycleDateArray = new JSONArray();
    /**
     * Raw day list from the last req_cycle_date reply. checkTeacherLeave and
     * loadSubstituteSchedule send it as date_info.
     */
    private JSONArray cycleDates = new JSONArray();
    /**
     * Value for each weekday box in checkBoxArray order, Monday to Saturday and then Sunday as 0.
     * refreshSelectedTypes joins the checked values.
     */
    private final int[] weekdayOrder = {1, 2, 3, 4, 5, 6, 0};
    private boolean hasAttachments = false;
    private String leaveStatus = "";
    /**
     * Set from the reruireAlt reply's is_req_alt_essential flag; it defaults to true until that
     * reply arrives.
     */
    private boolean altEssential = true;
    private final HashMap requestParams = new HashMap<>();
    private JSONArray allReasonArray = new JSONArray();
    private JSONArray reasonArray = new JSONArray();
    private JSONArray attachmentArray = new JSONArray();
    private JSONArray extraArray = new JSONArray();
    /**
     * Index 0 and 1 of the c14 tag row. When the row is drawn, index 0 writes c14 "1" and index 1
     * writes c14 "0".
     */
    private final String[] c14Options = {"國內", "國外"};
    private int c14Index = 0;
    private String c14Type = "";
    /**
     * Index 0 and 1 start the notice and rule requests in selectLeaveType; index 2 shows the
     * generic abroad file slot instead.
     */
    private final String[] abroadOptions = {"大陸", "港澳", "其他國家"};
    /**
     * -1 means no abroad place is chosen yet. validateAndSubmit rejects that, and any other value
     * indexes abroadOptions.
     */
    private int nationIndex = -1;
    /**
     * One yyyyMMdd string per day of the leave, built by loadCtcDates. The "ctc" tag row uses this
     * same list object as its data.
     */
    private List cardSelections = new ArrayList<>();
    private final List selectedDates = new ArrayList<>();
    /**
     * Index into ApiResultHelper.getSupplyOptions for the selected supply choice, or -1 for none.
     */
    private int supplyIndex = -1;
    /**
     * Up to three general attachments, each either a local path or a server path starting with
     * /central/webapi/.
     */
    private final List attachmentFiles = new ArrayList<>();
    private int attachmentCount = 0;
    /**
     * The abroad attachment list. addAttachmentView hides the add link once it holds one entry.
     */
    private final List abroadFiles = new ArrayList<>();
    private int abroadFileCount = 0;
    /**
     * The rule object from the last go_abroad_reg_rule reply. It stays empty until that reply
     * arrives, and validateAndSubmit refuses to submit a mainland or Hong Kong/Macau trip while it
     * is empty.
     */
    private JSONObject appConfig = new JSONObject();
    private String pendingMessage = "";
    private String downloadFileName = "";
    private int selectedIndex = 0;
    private boolean isMainlandTrip = false;
    private String cycleMode = "";
    /**
     * Counts the startup replies; onLoadStep acts when it reaches nine.
     */
    private int loadedCount = 0;
    /**
     * True when the screen opened with an existing request. It adds the id to the payload and
     * makes submitLeave update instead of insert.
     */
    private boolean altDone = false;
    /**
     * When false, checkDuplicateLeave does nothing. populateForm clears it so the many widget
     * changes made while restoring a request do not each send a server check.
     */
    private boolean checkEnabled = true;
    private JSONArray bereavementTargets = new JSONArray();
    private JSONArray cacheArray = new JSONArray();
    private JSONObject holidayInfo = new JSONObject();
    private String currentSubType = "";
    /**
     * Registered as a field initializer, because result launchers must be registered before the
     * activity starts. The picked media goes to onMediaPicked, which uses the attachMode current
     * at that time.
     */
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> onMediaPicked(uri));

    /**
     * Static accessors like this one let anonymous and inner classes reach private state through a
     * reference to the activity. The same pattern repeats throughout the class.
     */
    static LinearLayout getCpsLayout(NewLeaveAgentApply2 apply) {
        return apply.cpsLayout;
    }

    static void setSelectedIndex(NewLeaveAgentApply2 apply, int index) {
        apply.selectedIndex = index;
    }

    // Fills the form from an existing request held in formData.
    private void populateForm() {
        // Turns off checkDuplicateLeave during the restore. It is turned back on just before
        // updateLeaveTypeView, which then runs one check for the restored values.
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
        // Relies on leaveTypeMap being filled. onLoadStep calls this method only after all nine
        // startup replies, including getLeaveType, have arrived.
        JSONObject leaveType = (JSONObject) leaveTypeMap.get(reqClassifyNo);
        AppLog.debug(logTag, "leaveType = " + leaveType);
        boolean isCps = leaveType.optBoolean("cps");

        leaveTypeText.setText(reqClassifyName);

        // c14Type comes from the intent's c14 value. "0" or "2" selects index 1 and "1" selects
        // index 0; any other value keeps the current index. For example, "2" yields 1, so the
        // abroad tag is highlighted.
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
        // Rebuilds the tag views so that createItemView highlights the restored index and applies
        // its side effects on c14 and the abroad block.
        c14TagFlow.getAdapter().notifyDataChanged();

        // allday codes are 0 for a full day, 1 for morning, 2 for afternoon and 3 for custom
        // times. Only code 3 shows a separate end with a time of day.
        switch (allDay) {
            case "0":
                fullDayRadio.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E)"));
                break;
            case "1":
                radioBtn_am.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E)"));
                break;
            case "2":
                radioBtn_pm.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E)"));
                break;
            case "3":
                // Start and end carry a time of day
                customTimeRadio.setChecked(true);
                startDateText.setText(DateTools.formatDate(reqStart, "YYY-MM-dd(E) HH:mm"));
                endDateText.setText(DateTools.formatDate(reqEnd, "YYY-MM-dd(E) HH:mm"));
                break;
        }

        // Saved flags use "1" for checked. The travel expense box is the exception: it is checked
        // when apply_travel_expense_status is "0", the value validateAndSubmit writes for a
        // checked box.
        holidayCheckBox.setChecked(reqHolidayStr.equals("1"));
        lunchBreakCheckBox.setChecked(reqLunchStr.equals("1"));
        cpsLeaveDataCheckBox.setChecked(applyCpsLeaveStr.equals("1"));
        travelExpenseCheckBox.setChecked(applyTravelStatusStr.equals("0"));
        // optInt returns 0 for a missing key, so both hour boxes show "0" when the request carries
        // no hours.
        posCpsHoursEdit.setText(String.valueOf(posCpsHours));
        travelCpsHoursEdit.setText(String.valueOf(travelCpsHours));

        if (isCps) {
            // With no comp memo stored, the link prompt is shown; otherwise a summary of the
            // chosen comp-leave sheet with its day and hour totals is shown.
            if (StringUtil.isBlank(reqMemo)) {
                SpannableString selectString = new SpannableString("選擇補休單");
                UnderlineSpan underlineSpan = new UnderlineSpan();
                selectString.setSpan(underlineSpan, 0, selectString.length(), 0);
                selectString.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                compLeaveText.setText(selectString);
            } else {
                // Summary with a check icon in front
                String text = String.format("  已選擇補休單(%s日%s時)", totalDay, totalHour);
                Bitmap img = BitmapFactory.decodeResource(getResources(), tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_correct_green);
                int size = (int) getResources().getDimension(tw.com.gartavan.app.scss12.yunlinschapp.R.dimen.pic_size_half);
                // Scales the icon to the pic_size_half dimension so it sits on the text baseline
                // at roughly text size.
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
            // A stored name such as "X - Y" is reduced to the part after the first " - ", giving
            // "Y". A name without the separator is shown unchanged.
            String altName = reqAltNameStr;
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

        // An exact label match sets nationIndex. The loop does not stop early, so the last
        // matching label wins; no match leaves the previous index.
        for (int i = 0; i < abroadOptions.length; i++) {
            if (abroadOptions[i].equals(goAbroadNation)) {
                nationIndex = i;
            }
        }
        nationTagFlow.getAdapter().notifyDataChanged();

        abroadPlaceEdit.setText(goAbroadPlace);
        abroadContactEdit.setText(goAbroadContactme);
        abroadMemoEdit.setText(goAbroadMemo);

        // Mainland and Hong Kong/Macau trips use the rule-driven required panel, so the generic
        // abroad file slot is hidden and the rule is fetched. Any other place shows the generic
        // slot and restores its saved file.
        boolean isMainlandOrHMT = "大陸".equals(goAbroadNation) || "港澳".equals(goAbroadNation);
        if (isMainlandOrHMT) {
            isMainlandTrip = true;
            abroadFileLayout.setVisibility(View.GONE);
            requestRegRule(goAbroadNation);
        } else {
            abroadFileLayout.setVisibility(View.VISIBLE);
            // The mode must be set before addAttachmentView, because that method reads attachMode
            // to decide which list the file joins.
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

        // Finds the stored supply value among the options and records its position; the first
        // match stops the loop.
        JSONArray supplyArray = ApiResultHelper.getSupplyOptions();
        for (int i = 0; i < supplyArray.length(); i++) {
            String eText = supplyArray.optJSONObject(i).optString("value");
            if (reqSupply.equals(eText)) {
                supplyIndex = i;
                break;
            }
        }
        supplyTagFlow.getAdapter().notifyDataChanged();
        supplyTextEdit.setText(reqSupplyTxt);

        // Classes 17, 27, 28 and 29 have no memo box, because updateLeaveTypeView hides
        // contentLayout for them, so their memo is not restored.
        if (!reqClassifyNo.equals("17") && !reqClassifyNo.equals("27") && !reqClassifyNo.equals("28") && !reqClassifyNo.equals("29")) {
            memoEdit.setText(reqMemo);
        }

        // Mode 1 routes file1 to file3 into the general attachment list, which addAttachmentView
        // caps at three.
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

        // Re-enables checking before updateLeaveTypeView, whose call to checkDuplicateLeave must
        // run for the restored values.
        checkEnabled = true;
        updateLeaveTypeView();

    }

    static LayoutInflater getInflater(NewLeaveAgentApply2 apply) {
        return apply.inflater;
    }

    static void callRefreshView(NewLeaveAgentApply2 apply) {
        apply.updateLeaveTypeView();
    }

    /**
     * attachMode selects the target. 1 is the general list (up to three files), 2 is the abroad
     * file (one), and 3 or 4 fill the registration-shot or report slot of the required panel
     * through setAttachmentFile instead of adding a row.
     */
    private void addAttachmentView(String filename) {
        if (attachMode == 3 || attachMode == 4) {
            setAttachmentFile(filename, attachMode == 3);
            return;
        }

        // Each file gets its own inflated row with a name and a delete control. No parent is given
        // at inflation; the row is added to a list below.
        View view = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_new_leave_agent_apply_list2, null, false);
        AlleTextView tvName = (AlleTextView) view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.file_name);
        AlleTextView tvDelete = (AlleTextView) view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.delete);
        tvName.setText(filename);
        if (attachMode == 1) {
            attachmentFiles.add(filename);
            attachmentListLayout.addView(view);
            // The add link disappears once three files are listed. The delete handler below shows
            // it again as soon as the count drops under three.
            if (attachmentFiles.size() == 3) {
                addAttachmentText.setVisibility(View.GONE);
            }
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List.remove(Object) drops only the first equal path, so if the same path was
                    // added twice, one copy stays listed.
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
            // The abroad slot takes one file: the add link hides at one entry and comes back when
            // the list is empty again.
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
        apply.selectLeaveType(index);
    }


    private AlleTextView tv_reason;
    private FlexboxLayout flexbox_public_to_rest;
    private AlleTextView tv_abroad_sdate;
    private TagFlowLayout tag_c14;
    private AlleTextView tv_abroad_edate;
    private TagFlowLayout tagflow_abroad_place;
    private SwitchCompat switch_cycle;
    private AlleTextView tv_abroad_add_file;
    private TagFlowLayout tagflow_ctc;
    private AlleTextView tv_cycle_label;
    private AlleTextView hDept;
    private TagFlowLayout tagflow_req_supply;
    private LinearLayout layout_cycle;
    private AlleTextView hName;
    private CardView cardView;
    private LinearLayout layout_cycle_dates;
    private AlleTextView tv_add_file;
    private CardView cardViewTwo;
    private FlexboxLayout flexbox_cycle_week;
    AlleTextView tv_comp;
    private LinearLayout layout_substitute;
    private CheckBox chkBox_week_1;
    AlleTextView holdQuick;
    private LinearLayout linear_substitute_title;
    private CheckBox chkBox_week_2;
    AlleTextView altQuick;
    private LinearLayout linear_substitute_class_schedule;
    private CheckBox chkBox_week_3;
    private LinearLayout linear_c14_block;
    private ImageView substitute_chevron_icon;
    private CheckBox chkBox_week_4;
    private LinearLayout linear_leave_type;
    private RecyclerView substituteRecyclerView;
    private CheckBox chkBox_week_5;
    private LinearLayout linear_leave_sub_type;
    private CheckBox chkBox_week_6;
    private LinearLayout linear_leave_sdate;
    private LinearLayout linear_substitute_button_layout;
    private CheckBox chkBox_week_0;
    private LinearLayout linear_leave_edate;
    private AlleTextView start_substitute_button;
    private CheckBox chkBox_week_all;
    private LinearLayout linear_comp_block;
    private AlleTextView clear_substitute_button;
    private CheckBox[] chkBox_weeks;
    private LinearLayout linear_true_date_block;
    private LinearLayout linear_true_date;
    private LinearLayout linear_place_block;
    private LinearLayout linear_alt_depth;
    private LinearLayout linear_alt_name;
    private LinearLayout reason_linear;
    private LinearLayout linear_abroad_block;
    private LinearLayout linear_abroad_sdate;
    private LinearLayout linear_abroad_edate;
    private LinearLayout linear_abroad_file;
    private LinearLayout linear_holdDept;
    private LinearLayout linear_holdName;
    private LinearLayout linear_ctc_block;
    private LinearLayout linear_abroad_place_block;
    private LinearLayout memoLinear;
    private LinearLayout linear_file;
    private CheckBox chkBox_holiday;
    private ImageView accountImg;
    private CheckBox chkBox_lunch;
    private CheckBox chkBox_public_to_rest;
    private CheckBox chkBox_abroad_date;
    private AlleTextView genderText;
    private CheckBox chkBox_public_to_pay;
    private AlleTextView tv_unit;
    private CheckBox chkBox_turedate_extend;
    private AlleTextView tv_leaveType;
    private EditText edit_public_to_rest;
    private LinearLayout layout_go_abroad_mac;
    private AlleTextView tv_leaveSubType;
    private EditText edit_road_to_rest;
    private LinearLayout linear_signoff_file_block;
    private AlleTextView tv_workTime;
    private EditText edit_place;
    private CheckBox chkBox_mac_confirm;
    private AlleTextView tv_leave_sdate;
    private EditText edit_reason;
    private AlleTextView tv_mac_reminder;
    private AlleTextView tv_leave_to_edate;
    private EditText edit_abroad_country;
    private AlleTextView tv_mac_confirm_label;
    private AlleTextView tv_leave_edate;
    private EditText edit_abroad_connect;
    private AlleTextView tv_mac_link;
    private AlleTextView tv_leaveTotalTime;
    private EditText edit_abroad_memo;
    private String stateText;
    private AlleTextView tv_mac_reg_label;
    private AlleTextView leaveRemind;
    private EditText edit_supply_txt;
    private AlleTextView tv_mac_reg_required;
    private AlleTextView tv_roadToReset;
    private EditText leave_memoEdit;
    private AlleTextView tv_mac_reg_choose;
    private AlleTextView tv_roadToReset_unit;
    private RadioGroup radioGrp_allday;
    private AlleTextView tv_mac_reg_filename;
    private AlleTextView tv_true_date_title;
    private RadioButton radioBtn_allday;
    private AlleTextView tv_mac_report_label;
    private AlleTextView tv_true_date;
    private RadioButton radioBtn_am;
    private AlleTextView tv_mac_report_required;
    private AlleTextView tv_altDept;
    private RadioButton radioBtn_pm;
    private AlleTextView tv_mac_report_choose;
    private AlleTextView tv_alt_name;
    private RadioButton radioBtn_custom;
    private AlleTextView tv_mac_report_filename;
    private int currentMode;

    /**
     * Must run before any code touches the view fields. The first half looks views up by id. The
     * second half copies them into the alias fields the rest of the class uses, often several
     * aliases per view.
     */
    private void bindViews() {
        accountImg = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.accountImg);
        titleText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.positionText);
        nameText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.nameText);
        genderText = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sexText);
        cardView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.saveCardView);
        cardViewTwo = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.sendCardView);
        tv_unit = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_unit);
        tv_leaveType = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_type);
        tv_leaveSubType = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_sub_type);
        linear_c14_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_c14_block);
        tag_c14 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_c14);
        tv_workTime = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_work_time);
        tv_leave_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_sdate);
        tv_leave_to_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_to_edate);
        tv_leave_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_edate);
        tv_leaveTotalTime = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_total_time);
        leaveRemind = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_leave_remind);
        tv_roadToReset = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_road_to_rest);
        tv_roadToReset_unit = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_road_to_rest_unit);
        tv_comp = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_comp);
        tv_true_date_title = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_true_date_title);
        tv_true_date = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_true_date);
        tv_altDept = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_alt_dept);
        tv_alt_name = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_alt_name);
        altQuick = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_alt_quick);
        tv_reason = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_reason);
        tv_abroad_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_abroad_sdate);
        tv_abroad_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_abroad_edate);
        tv_abroad_add_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_abroad_add_file);
        hDept = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_hold_dept);
        hName = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_hold_name);
        holdQuick = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_hold_quick);
        tv_add_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_file);

        linear_leave_type = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_type);
        linear_leave_sub_type = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_sub_type);
        linear_leave_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_sdate);
        linear_leave_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_leave_edate);
        linear_comp_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_comp_block);
        linear_true_date_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_true_date_block);
        linear_true_date = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_true_date);
        linear_place_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_place_block);
        linear_alt_depth = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_alt_dept);
        linear_alt_name = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_alt_name);
        reason_linear = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_reason);

        linear_abroad_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_block);
        linear_abroad_sdate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_sdate);
        linear_abroad_edate = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_edate);
        linear_abroad_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_abroad_file);

        linear_holdDept = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_hold_dept);
        linear_holdName = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_hold_name);
        linear_ctc_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_ctc_block);
        linear_abroad_place_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_supply_txt_block);
        memoLinear = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.leave_memoLinear);
        linear_file = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_file);

        chkBox_holiday = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_holiday);

        chkBox_lunch = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_lunch);

        chkBox_public_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_public_to_rest);

        chkBox_public_to_pay = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_public_to_pay);

        chkBox_abroad_date = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_abroad_date);

        chkBox_turedate_extend = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_turedate_extend);

        edit_public_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_public_to_rest);

        edit_road_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_road_to_rest);

        edit_place = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_place);

        edit_reason = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_reason);

        edit_abroad_country = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_abroad_country);

        edit_abroad_connect = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_abroad_connect);

        edit_abroad_memo = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_abroad_memo);

        edit_supply_txt = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.edit_supply_txt);

        leave_memoEdit = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.leave_memoEdit);


        radioGrp_allday = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioGrp_allday);
        radioBtn_allday = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_allday);
        radioBtn_am = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_am);
        radioBtn_pm = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_pm);
        radioBtn_custom = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.radioBtn_custom);


        switch_cycle = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.switch_cycle);
        tv_cycle_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_cycle_label);
        layout_cycle = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_cycle);
        layout_cycle_dates = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_cycle_dates);
        flexbox_cycle_week = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.flexbox_cycle_week);
        chkBox_week_1 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_1);
        chkBox_week_2 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_2);
        chkBox_week_3 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_3);
        chkBox_week_4 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_4);
        chkBox_week_5 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_5);
        chkBox_week_6 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_6);
        chkBox_week_0 = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_0);
        chkBox_week_all = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_week_all);

        // Monday through Saturday, then Sunday
        chkBox_weeks = new CheckBox[]{
            chkBox_week_1 , chkBox_week_2 , chkBox_week_3 , chkBox_week_4 ,
            chkBox_week_5 , chkBox_week_6 , chkBox_week_0
        };

        flexbox_public_to_rest = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.flexbox_public_to_rest);

        tagflow_abroad_place = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_abroad_place);
        tagflow_ctc = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_ctc);
        tagflow_req_supply = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tagflow_req_supply);



        layout_go_abroad_mac = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_go_abroad_mac);
        linear_signoff_file_block = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_signoff_file_block);

        chkBox_mac_confirm = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.chkBox_mac_confirm);
        tv_mac_reminder = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reminder);
        tv_mac_confirm_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_confirm_label);
        tv_mac_link = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_link);
        tv_mac_reg_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_label);
        tv_mac_reg_required = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_required);
        tv_mac_reg_choose = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_choose);
        tv_mac_reg_filename = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_reg_filename);
        tv_mac_report_label = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_label);
        tv_mac_report_required = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_required);
        tv_mac_report_choose = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_choose);
        tv_mac_report_filename = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_mac_report_filename);

        layout_substitute = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout_substitute);
        linear_substitute_title = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_substitute_title);
        linear_substitute_class_schedule = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_substitute_class_schedule);
        substitute_chevron_icon = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.substitute_chevron_icon);
        substituteRecyclerView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.substituteRecyclerView);
        linear_substitute_button_layout = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_substitute_button_layout);
        start_substitute_button = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.start_substitute_button);
        clear_substitute_button = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.clear_substitute_button);

        // Other names the form's code uses for the same views
        accountImage = accountImg;
        // departmentText is the view with id sexText, so init's unit name ends up in that view.
        departmentText = genderText;
        leaveTypeLayout = linear_leave_type;
        leaveSubTypeLayout = linear_leave_sub_type;
        // leaveSubTypeLayout, specTypeLayout and c14Panel all name the sub type row.
        // validateAndSubmit's c14Panel check therefore asks whether that sub type row is visible.
        specTypeLayout = linear_leave_sub_type;
        c14Panel = linear_leave_sub_type;
        leaveTypeText = tv_leaveType;
        approverText = tv_leaveSubType;
        c14BlockLayout = linear_c14_block;
        C14BlockLayout = linear_c14_block;
        c14TagLayout = tag_c14;
        c14TagFlow = tag_c14;
        attendanceText = tv_workTime;
        leaveStartDateLayout = linear_leave_sdate;
        leaveEndDateLayout = linear_leave_edate;
        startDateText = tv_leave_sdate;
        dateText = tv_leave_sdate;
        endDateText = tv_leave_edate;
        c14Text = tv_leave_to_edate;
        dayHourText = tv_leaveTotalTime;
        leaveRemindText = leaveRemind;
        minUnitText = tv_unit;
        fileText = tv_roadToReset;
        cpsLabel = tv_roadToReset_unit;
        compLeaveText = tv_comp;
        compBlockLayout = linear_comp_block;
        cpsMemoLayout = linear_comp_block;
        // compBlockLayout, cpsMemoLayout and cpsLayout are one view, so the end-date and comp-memo
        // checks in validateAndSubmit both depend on whether the comp block is shown.
        cpsLayout = linear_comp_block;
        actualDateLayout = linear_true_date_block;
        // actualDateLayout and cycleDateLayout both name the true-date block. Choosing sub type 3
        // for class 14 therefore shows the same block that updateLeaveTypeView controls.
        cycleDateLayout = linear_true_date_block;
        actualDateText = tv_true_date_title;
        specDateText = tv_true_date_title;
        trueDateLayout = linear_true_date;
        trueDateText = tv_true_date;
        placeLayout = linear_place_block;
        altDeptLayout = linear_alt_depth;
        altNameLayout = linear_alt_name;
        altDeptText = tv_altDept;
        altNameText = tv_alt_name;
        altNameLabel = tv_alt_name;
        altLinks = altQuick;
        reasonLayout = reason_linear;
        reasonText = tv_reason;
        abroadBlockLayout = linear_abroad_block;
        abroadStartDateLayout = linear_abroad_sdate;
        abroadEndDateLayout = linear_abroad_edate;
        abroadStartDateText = tv_abroad_sdate;
        abroadEndDateText = tv_abroad_edate;
        abroadFileLayout = linear_abroad_file;
        // The abroad file slot and the list that receives its rows are the same layout, so hiding
        // the slot also hides any attached file row.
        abroadFileListLayout = linear_abroad_file;
        abroadLayout2 = linear_abroad_file;
        abroadAddFileText = tv_abroad_add_file;
        addAbroadFileText = tv_abroad_add_file;
        holdDeptLayout = linear_holdDept;
        holdNameLayout = linear_holdName;
        holdDeptText = hDept;
        holdNameText = hName;
        holdLinks = holdQuick;
        cardLayout = linear_ctc_block;
        supplyTextLayout = linear_abroad_place_block;
        contentLayout = memoLinear;
        attachmentListLayout = linear_file;
        addFileText = tv_add_file;
        addAttachmentText = tv_add_file;
        holidayCheckBox = chkBox_holiday;
        lunchCheckBox = chkBox_lunch;
        lunchBreakCheckBox = chkBox_lunch;
        // All five names refer to the lunch check box. countBreakCheckBox is the one read for
        // count_break in the duplicate check, and lunchBreakCheckBox for req_lunch_break in the
        // payload.
        countBreakCheckBox = chkBox_lunch;
        ignoreCheckBox = chkBox_lunch;
        customOptionCheck = chkBox_lunch;
        optionCheckBox = chkBox_public_to_rest;
        // The position comp-hours check box is optionCheckBox as well, and validateAndSubmit and
        // the payload read it under that name.
        cpsLeaveDataCheckBox = chkBox_public_to_rest;
        c14CheckBox = chkBox_public_to_pay;
        travelExpenseCheckBox = chkBox_public_to_pay;
        abroadDateCheckBox = chkBox_abroad_date;
        extendCheckBox = chkBox_turedate_extend;
        cpsFlexLayout = flexbox_public_to_rest;
        cpsEditText = edit_public_to_rest;
        posCpsHoursEdit = edit_public_to_rest;
        numberEditText = edit_road_to_rest;
        travelCpsHoursEdit = edit_road_to_rest;
        placeEdit = edit_place;
        reasonEdit = edit_reason;
        abroadCountryEdit = edit_abroad_country;
        abroadPlaceEdit = edit_abroad_country;
        abroadConnectEdit = edit_abroad_connect;
        abroadContactEdit = edit_abroad_connect;
        abroadMemoEdit = edit_abroad_memo;
        supplyTextEdit = edit_supply_txt;
        memoEdit = leave_memoEdit;
        allDayRadioGroup = radioGrp_allday;
        fullDayRadio = radioBtn_allday;
        customTimeRadio = radioBtn_custom;
        customRadioButton = radioBtn_custom;
        abroadSwitch = switch_cycle;
        // dayListLayout is the cycle panel, so setupRecyclerAdapter hides the weekday panel
        // whenever a substitute schedule arrives.
        dayListLayout = layout_cycle;
        abroadDetailLayout = layout_cycle;
        attachmentContainer = layout_cycle_dates;
        // Both names refer to the select-all weekday box: onSelectAllClicked reads it and
        // syncSelectAllCheckBox sets it.
        confirmCheckBox = chkBox_week_all;
        selectAllCheckBox = chkBox_week_all;
        // Same array as chkBox_weeks, so index i of checkBoxArray lines up with weekdayOrder[i].
        checkBoxArray = chkBox_weeks;
        abroadPlaceTagFlow = tagflow_abroad_place;
        nationTagFlow = tagflow_abroad_place;
        ctcTagFlow = tagflow_ctc;
        reqSupplyTagFlow = tagflow_req_supply;
        supplyTagFlow = tagflow_req_supply;
        extraSectionLayout = layout_go_abroad_mac;
        extraLayout = layout_go_abroad_mac;
        requiredPanelLayout = layout_go_abroad_mac;
        detailSectionLayout = linear_signoff_file_block;
        confirmCheck = chkBox_mac_confirm;
        abroadText = tv_mac_reminder;
        hintLabel = tv_mac_reminder;
        macConfirmLabelText = tv_mac_confirm_label;
        dateText2 = tv_mac_link;
        macRegLabelText = tv_mac_reg_label;
        macRegRequiredText = tv_mac_reg_required;
        altPosText = tv_mac_reg_choose;
        macRegFilenameText = tv_mac_reg_filename;
        firstPhotoText = tv_mac_reg_filename;
        macReportLabelText = tv_mac_report_label;
        macReportRequiredText = tv_mac_report_required;
        macReportFilenameText = tv_mac_report_filename;
        substituteLayout = layout_substitute;
        // abroadLayout is the substitute schedule header; clicking it toggles the lesson list and
        // its chevron.
        abroadLayout = linear_substitute_title;
        imageview_sign = substitute_chevron_icon;
        // dayRecycler is the substitute lesson list that setupRecyclerAdapter attaches
        // SubstituteAdapter to.
        dayRecycler = substituteRecyclerView;
        confirmButton = start_substitute_button;
        clearSubstituteButton = clear_substitute_button;
        attachCardA = cardView;
        attachCardB = cardViewTwo;

    } // private void bindViews() {

    // Static helpers giving access to private members
    static String getStateText(NewLeaveAgentApply2 apply) {
        return apply.stateText;
    }


    private AlleTextView abroadAddFileText;
    private LinearLayout attachmentContainer;
    private CardView attachCardA;
    private LinearLayout detailLayout;
    private AlleTextView addFileText;
    private CardView attachCardB;
    private FlexboxLayout attachFlex;
    private CheckBox chkIncludeHoliday;
    private LinearLayout leaveSubTypeLayout;
    private SubstituteAdapter adapter;
    private LinearLayout leaveStartDateLayout;
    private LinearLayout footerLayout;
    private LinearLayout leaveEndDateLayout;
    private AlleTextView confirmButton;
    private AlleTextView clearSubstituteButton;
    private LinearLayout holdDeptLayout;
    private LinearLayout altDeptLayout;
    private LinearLayout altNameLayout;
    private LinearLayout reasonLayout;
    private LinearLayout abroadStartDateLayout;
    private LinearLayout abroadEndDateLayout;
    private LinearLayout holdNameLayout;
    private LinearLayout abroadDetailLayout;
    private CheckBox lunchCheckBox;
    private int currentPage;
    private CheckBox optionCheckBox;
    private CheckBox abroadDateCheckBox;
    private String countryCode;
    private String amAttachMinute;
    private AlleTextView dateText2;
    private String amDetachMinute;
    private AlleTextView countText;
    private AlleTextView summaryText;
    private AlleTextView altPosText;
    private RadioGroup allDayRadioGroup;
    private AlleTextView hintLabel;
    private ArrayList external;
    private final int[] buttonColors = {};
    private boolean cycleEnabled;
    private final String[] optionLabels = {};
    private int countValue;
    private String applyId;

    // Sets one shared click handler on the form's views and handles the all-day / half-day / custom time choice.
    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {

            // In custom mode the picked HHmm is appended to the yyyyMMdd day, so day D and time
            // 0930 store "D0930" as req_start.
            private void applyStartDateTime(String day, String time) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("req_start", day + time);
                    getLeaveStartDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(day + time, "YYY-MM-dd(E) HH:mm"));
                    NewLeaveAgentApply2.this.checkDuplicateLeave();
                } catch (Exception error) {
                }
            }

            // In custom mode a time picker follows the date picker. Otherwise the times come from
            // the attendance hours for the current allday code. For code "1", with a morning start
            // of 08:00 and a morning end of 12:00 on day D, req_start is D0800 and req_end is
            // D1200.
            private void pickStartDate(String initial, String day) {
                if (getTimeRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId() == R.id.radioBtn_custom) {
                    new TimePickerDialog2(NewLeaveAgentApply2.this, initial, picked -> this.applyStartDateTime(day, picked)).show();
                    return;
                }
                try {
                    // A missing allday key counts as a full day.
                    switch (getFormData(NewLeaveAgentApply2.this).optString("allday", "0")) {
                        case "0": // 全天
                            getFormData(NewLeaveAgentApply2.this).put("req_start", String.format("%s%s%s", day, getAmAttachHour(NewLeaveAgentApply2.this), getAmAttachMinute(NewLeaveAgentApply2.this)));
                            getFormData(NewLeaveAgentApply2.this).put("req_end", String.format("%s%s%s", day, getPmDetachHour(NewLeaveAgentApply2.this), getPmDetachMinute(NewLeaveAgentApply2.this)));
                            break;
                        case "1": // 上午
                            getFormData(NewLeaveAgentApply2.this).put("req_start", String.format("%s%s%s", day, getAmAttachHour(NewLeaveAgentApply2.this), getAmAttachMinute(NewLeaveAgentApply2.this)));
                            getFormData(NewLeaveAgentApply2.this).put("req_end", String.format("%s%s%s", day, getAmDetachHour(NewLeaveAgentApply2.this), getAmDetachMinute(NewLeaveAgentApply2.this)));
                            break;
                        case "2": // 下午
                            getFormData(NewLeaveAgentApply2.this).put("req_start", String.format("%s%s%s", day, getPmStartHour(NewLeaveAgentApply2.this), getPmAttachMinute(NewLeaveAgentApply2.this)));
                            getFormData(NewLeaveAgentApply2.this).put("req_end", String.format("%s%s%s", day, getPmDetachHour(NewLeaveAgentApply2.this), getPmDetachMinute(NewLeaveAgentApply2.this)));
                            break;
                    }

                    // Non-custom modes show only the date, since the times follow from the
                    // attendance schedule.
                    getLeaveStartDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(day, "YYY-MM-dd(E)"));
                    NewLeaveAgentApply2.this.checkDuplicateLeave();
                } catch (Exception error) {
                }
            }

            private void applyEndDateTime(String day, String time) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("req_end", day + time);
                    getLeaveEndDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(day + time, "YYY-MM-dd(E) HH:mm"));
                    NewLeaveAgentApply2.this.checkDuplicateLeave();
                } catch (Exception error) {
                }
            }

            // Only custom mode shows the end date row, so picking an end date always continues
            // with a time picker.
            private void pickEndDate(String initial, String day) {
                new TimePickerDialog2(NewLeaveAgentApply2.this, initial, picked -> this.applyEndDateTime(day, picked)).show();
            }

            private void applyTrueDate(String date) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("turedate", date);
                    getTrueDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(date, "YYY-MM-dd(E)"));
                } catch (Exception error) {
                }
            }

            private void applyAbroadStartDate(String date) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("go_abroad_sdate", date);
                    getAbroadStartDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(date, "YYY-MM-dd(E)"));
                } catch (Exception error) {
                }
            }

            private void applyAbroadEndDate(String date) {
                try {
                    getFormData(NewLeaveAgentApply2.this).put("go_abroad_edate", date);
                    getAbroadEndDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(date, "YYY-MM-dd(E)"));
                } catch (Exception error) {
                }
            }

            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // startValue, the morning start as HHmm, seeds the time pickers. reqEnd falls back
                // to a far-future value when no end is set yet.
                try {
                    getFormData(NewLeaveAgentApply2.this).optString("req_start", "197001010000");
                    String reqEnd = getFormData(NewLeaveAgentApply2.this).optString("req_end", "297001010000");
                    String startValue = String.format("%s%s", getAmAttachHour(NewLeaveAgentApply2.this), getAmAttachMinute(NewLeaveAgentApply2.this));
                    String.format("%s%s", getPmDetachHour(NewLeaveAgentApply2.this), getPmDetachMinute(NewLeaveAgentApply2.this));
                    switch (v.getId()) {
                        // isRapidTap ignores repeated taps. Every checked lesson loses its
                        // assigned substitute, tutor type and source, and the list redraws without
                        // them.
                        case R.id.clear_substitute_button:
                            if (getAppGlobals(NewLeaveAgentApply2.this).isRapidTap()) {
                                break;
                            } else {
                                for (JSONObject person : (ArrayList<JSONObject>) getSelectedPersons(NewLeaveAgentApply2.this)) {
                                    if (person.optBoolean("is_select")) {
                                        person.remove("sub_leader");
                                        person.remove("sub_leader_str");
                                        person.remove("sub_teaid");
                                        person.remove("sub_teaname");
                                        person.remove("tealib");
                                    }
                                }

                                getSubstituteAdapter(NewLeaveAgentApply2.this).notifyDataSetChanged();
                                break;
                            }
                        case R.id.linear_abroad_edate:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.applyAbroadEndDate(picked)).show();
                            break;
                        case R.id.linear_abroad_sdate:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.applyAbroadStartDate(picked)).show();
                            break;
                        // Each of these rows opens showChoiceDialog for its key; the pick is then
                        // stored into formData inside that dialog.
                        case R.id.linear_alt_dept:
                            forwardInput(NewLeaveAgentApply2.this, "alt_dept");
                            break;
                        case R.id.linear_alt_name:
                            forwardInput(NewLeaveAgentApply2.this, "alt_name");
                            break;
                        case R.id.linear_hold_dept:
                            forwardInput(NewLeaveAgentApply2.this, "hold_dept");
                            break;
                        case R.id.linear_hold_name:
                            forwardInput(NewLeaveAgentApply2.this, "hold_name");
                            break;
                        case R.id.linear_leave_edate:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.pickEndDate(startValue, picked)).show();
                            break;
                        case R.id.linear_leave_sdate:
                            // In custom mode the current end is passed as the date picker's third
                            // argument; otherwise an empty string is passed.
                            String customStart = getTimeRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId() == R.id.radioBtn_custom ? reqEnd : "";
                            new FastDatePicker(NewLeaveAgentApply2.this, "", customStart, picked -> this.pickStartDate(startValue, picked)).show();
                            break;
                        case R.id.linear_leave_sub_type:
                            forwardInput(NewLeaveAgentApply2.this, "leave_sub_type");
                            break;
                        case R.id.linear_leave_type:
                            forwardInput(NewLeaveAgentApply2.this, "leave_type");
                            break;
                        case R.id.linear_reason:
                            forwardInput(NewLeaveAgentApply2.this, "reason");
                            break;
                        // Toggles the lesson list, using a right chevron when collapsed and a down
                        // chevron when expanded.
                        case R.id.linear_substitute_title:
                            if (getSubstituteScheduleLayout(NewLeaveAgentApply2.this).getVisibility() == LinearLayout.VISIBLE) {
                                getSignatureImage(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_right);
                                getSubstituteScheduleLayout(NewLeaveAgentApply2.this).setVisibility(LinearLayout.GONE);
                                break;
                            } else {
                                getSignatureImage(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_down);
                                getSubstituteScheduleLayout(NewLeaveAgentApply2.this).setVisibility(LinearLayout.VISIBLE);
                                break;

                            }
                        case R.id.linear_true_date:
                            new FastDatePicker(NewLeaveAgentApply2.this, picked -> this.applyTrueDate(picked)).show();
                            break;
                        // catagory 1 saves the request. With the cycle switch on, a notice appears
                        // first and its confirm button continues to validateAndSubmit.
                        case R.id.saveCardView:
                            getFormData(NewLeaveAgentApply2.this).put("catagory", 1);
                            if (isCycleEnabled(NewLeaveAgentApply2.this)) {
                                showPeriodNoticeDialog(NewLeaveAgentApply2.this);
                            } else {
                                validateAndSubmit(NewLeaveAgentApply2.this);
                            }
                            break;
                        // catagory 2 sends the request and goes straight to validation.
                        case R.id.sendCardView:
                            getFormData(NewLeaveAgentApply2.this).put("catagory", 2);
                            validateAndSubmit(NewLeaveAgentApply2.this);
                            break;
                        // Starting a substitute search clears both result lists.
                        // clearSubstituteSelection asks for the unavailable teachers, and that
                        // reply opens the dialog.
                        case R.id.start_substitute_button:
                            if (getAppGlobals(NewLeaveAgentApply2.this).isRapidTap()) {
                                break;
                            } else {
                                getInternalPersons(NewLeaveAgentApply2.this).clear();
                                getExternalPersons(NewLeaveAgentApply2.this).clear();
                                NewLeaveAgentApply2.this.clearSubstituteSelection();
                                break;
                            }
                        // Mode 2 sends the chosen file to the abroad slot, while mode 1 below
                        // sends it to the general list.
                        case R.id.tv_abroad_add_file:
                            setAttachMode(NewLeaveAgentApply2.this, 2);
                            showImageSourceDialog(NewLeaveAgentApply2.this);
                            break;
                        case R.id.tv_add_file:
                            setAttachMode(NewLeaveAgentApply2.this, 1);
                            showImageSourceDialog(NewLeaveAgentApply2.this);
                            break;
                        // Opens the comp-leave sheet picker with the current memo, total and
                        // class. Its result comes back as request code 101 in onActivityResult.
                        case R.id.tv_comp:
                            Intent intent = new Intent(NewLeaveAgentApply2.this, NewLeaveAgentApplyComp.class);
                            intent.putExtra("data", getFormData(NewLeaveAgentApply2.this).optString("req_memo"));
                            intent.putExtra("total", getTotalHours(NewLeaveAgentApply2.this));
                            intent.putExtra("reqclassify_no", getFormData(NewLeaveAgentApply2.this).optString("reqclassify_no"));
                            startActivityForResult(intent, 101);
                            break;
                        // Holiday and lunch change the counted duration, so the period is checked
                        // and priced again.
                        case R.id.chkBox_holiday:
                        case R.id.chkBox_lunch:
                            checkDuplicateLeave();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }
        };

        attachCardA.setOnClickListener(clickListener);
        attachCardB.setOnClickListener(clickListener);
        leaveTypeLayout.setOnClickListener(clickListener);
        leaveSubTypeLayout.setOnClickListener(clickListener);
        leaveStartDateLayout.setOnClickListener(clickListener);
        leaveEndDateLayout.setOnClickListener(clickListener);
        compLeaveText.setOnClickListener(clickListener);
        holdDeptLayout.setOnClickListener(clickListener);
        altDeptLayout.setOnClickListener(clickListener);
        altNameLayout.setOnClickListener(clickListener);
        reasonLayout.setOnClickListener(clickListener);
        abroadDateCheckBox.setOnClickListener(clickListener);
        abroadStartDateLayout.setOnClickListener(clickListener);
        abroadEndDateLayout.setOnClickListener(clickListener);
        abroadAddFileText.setOnClickListener(clickListener);
        holdNameLayout.setOnClickListener(clickListener);
        trueDateLayout.setOnClickListener(clickListener);
        addFileText.setOnClickListener(clickListener);
        lunchCheckBox.setOnClickListener(clickListener);
        holidayCheckBox.setOnClickListener(clickListener);
        abroadLayout.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        clearSubstituteButton.setOnClickListener(clickListener);
        // The registration-shot and report controls set mode 3 or 4 before choosing a source. The
        // link view opens the rule's external URL.
        altPosText.setOnClickListener(view -> onModeThreeClicked(view));
        tv_mac_report_choose.setOnClickListener(view -> onModeFourClicked(view));
        dateText2.setOnClickListener(view -> onReloadClicked(view));

        allDayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    String pattern = "yyyy-MM-dd(E)";
                    // Keep only the yyyyMMdd date part of the stored values.
                    String start = getFormData(NewLeaveAgentApply2.this).optString("req_start").substring(0, 8);
                    String end = getFormData(NewLeaveAgentApply2.this).optString("req_end").substring(0, 8);
                    switch (checkedId) {
                        case R.id.radioBtn_allday:
                        case R.id.radioBtn_am:
                        case R.id.radioBtn_pm:
                            // The first switch sets visibility. Preset modes hide the end date and
                            // cycle controls and clear any cycle selection, because cycles are
                            // only offered with custom times.
                            getLeaveToEndDateText(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getLeaveEndDateLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getIgnoreCheckBox(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getAbroadSwitch(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getCycleLabelText(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            resetSelections(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_custom:
                            pattern = "yyyy-MM-dd(E) HH:mm";
                            getLeaveToEndDateText(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getLeaveEndDateLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getIgnoreCheckBox(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getAbroadSwitch(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getCycleLabelText(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }

                    // The second switch writes the allday code and rebuilds both times from the
                    // attendance hours. With a morning start of 08:00 and an afternoon end of
                    // 17:00, full day on D gives D0800 to D1700. Custom keeps its own end date E,
                    // giving S0800 to E1700.
                    switch (checkedId) {
                        case R.id.radioBtn_allday:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "0");
                            start += getAmAttachHour(NewLeaveAgentApply2.this) + getAmAttachMinute(NewLeaveAgentApply2.this);
                            end = start.substring(0, 8) + getPmDetachHour(NewLeaveAgentApply2.this) + getPmDetachMinute(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_am:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "1");
                            start += getAmAttachHour(NewLeaveAgentApply2.this) + getAmAttachMinute(NewLeaveAgentApply2.this);
                            end = start.substring(0, 8) + getAmDetachHour(NewLeaveAgentApply2.this) + getAmDetachMinute(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_custom:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "3");
                            start += getAmAttachHour(NewLeaveAgentApply2.this) + getAmAttachMinute(NewLeaveAgentApply2.this);
                            end += getPmDetachHour(NewLeaveAgentApply2.this) + getPmDetachMinute(NewLeaveAgentApply2.this);
                            break;
                        case R.id.radioBtn_pm:
                            getFormData(NewLeaveAgentApply2.this).put("allday", "2");
                            start += getPmStartHour(NewLeaveAgentApply2.this) + getPmAttachMinute(NewLeaveAgentApply2.this);
                            end = start.substring(0, 8) + getPmDetachHour(NewLeaveAgentApply2.this) + getPmDetachMinute(NewLeaveAgentApply2.this);
                            break;
                    }

                    getFormData(NewLeaveAgentApply2.this).put("req_start", start);
                    getFormData(NewLeaveAgentApply2.this).put("req_end", end);
                    getLeaveStartDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(start, pattern));
                    getLeaveEndDateText(NewLeaveAgentApply2.this).setText(DateTools.formatDate(end, pattern));
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // Runs after the try block, so the period is re-priced even when rebuilding the
                // times failed.
                NewLeaveAgentApply2.this.checkDuplicateLeave();
            }
        });

        // Wires the cycle switch and the weekday boxes; these use method references rather than
        // the shared listener.
        this.bindClickListeners2();
    }


    private AlleTextView reasonText;
    private FlexboxLayout cpsFlexLayout; // 現補支
    private TagFlowLayout c14TagLayout;
    AlleTextView holdLinks;
    private CheckBox supplyCheckBox;
    AlleTextView altLinks;
    private LinearLayout substituteLayout;
    private CheckBox halfDayCheck;
    private LinearLayout C14BlockLayout;
    private CheckBox extraCheckOne;
    private LinearLayout specTypeLayout;
    private LinearLayout compBlockLayout;
    private LinearLayout actualDateLayout;
    private LinearLayout optionLayout;
    private LinearLayout supplyTextLayout;
    private LinearLayout contentLayout;
    private AlleTextView dateRangeText;
    private CheckBox extraCheckTwo;
    private CheckBox c14CheckBox;
    private AlleTextView minUnitText; //最小單位
    private EditText cpsEditText;
    private EditText numberEditText;
    private String reqClassifyNo;
    private String reqType;
    private AlleTextView entryIdText;
    private AlleTextView leaveRemindText;
    private String amAttachHour;
    private AlleTextView fileText;
    private String reqTime;
    private AlleTextView cpsLabel;
    /** 補休時使用的最小單位代碼 */
    private String cpsUnit;
    private AlleTextView actualDateText;  // 事實發生日期說明
    private final String TAG = logTag;
    private JSONArray allSpecTypeArray;
    private JSONArray specTypeArray;
    private JSONArray filteredReasonArray;
    private int checkedCount;
    private List dayTypeList;
    private String reqEndTime;
    private boolean isSettingData;
    private String reqReason;
    private int loadLoopCount;
    private boolean isFirstLogin;
    private JSONObject jsonObject;

    static String getAmAttachHour(NewLeaveAgentApply2 a) { return a.amAttachHour; }

    static void showImageSourceDialog(NewLeaveAgentApply2 a) { a.showImageSourceDialog(); }

    /**
     * Shows only the last path segment as an underlined link. The third argument becomes the
     * file_key of the download request sent when the link is tapped.
     */
    private void bindFileLink(AlleTextView textView, String text, String fileUrl) {
        String displayText = text.substring(text.lastIndexOf("/") + 1);
        textView.setText(displayText);
        textView.setTextColor(Color.parseColor("#2f80c8"));
        textView.getPaint().setUnderlineText(true);
        textView.setOnClickListener(v -> onRangeSelected(fileUrl, displayText, v));
    }

    static String getPmDetachMinute(NewLeaveAgentApply2 a) { return a.pmDetachMinute; }

    static void resetSelections(NewLeaveAgentApply2 a) { a.resetSelections(); }

    /**
     * Undoes bindFileLink's link styling and click handler, so the view becomes plain grey text.
     */
    private void setPlainText(AlleTextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(Color.parseColor("#5c5c5c"));
        textView.getPaint().setUnderlineText(false);
        textView.setOnClickListener(null);
    }

    static JSONObject getFormData(NewLeaveAgentApply2 a) { return a.formData; }

    static void loadCtcDates(NewLeaveAgentApply2 a) { a.loadCtcDates(); }

    /**
     * Adds the navigation fragment the first time and replaces it afterwards, so repeated calls
     * never stack two bars in the same container.
     */
    private void setupNavigation() {
        NavigationBar nav = NavigationBar.newInstance();
        nav.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));
        nav.setTitle(getString(R.string.leave_agent_title));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nav);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, nav);
            ft.commit();
        }
    }

    static String getLogTag(NewLeaveAgentApply2 a) { return a.TAG; }

    static RadioGroup getTimeRadioGroup(NewLeaveAgentApply2 a) { return a.allDayRadioGroup; }

    static void triggerApplyLeaveType(NewLeaveAgentApply2 a) { a.updateLeaveTypeView(); }

    /** 快速選取 */
    private void setupQuickSelectLinks() {
        SpannableStringBuilder builder = new SpannableStringBuilder("快速選取：");
        for (int i = 0; i < altTeacherArray.length(); i++) {
            JSONObject obj = altTeacherArray.optJSONObject(i);
            final int teaid = obj.optInt("teaid");
            final String dept = obj.optString("dept");
            final String teaname = obj.optString("teaname");
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        String deptName = ChildAdapter.getInstance(NewLeaveAgentApply2.this).getDeptName(dept);
                        // The contact must exist in ContactRepository; otherwise getPosId throws,
                        // the catch prints it, and the fields set before that point stay set.
                        String posid = ContactRepository.getInstance(NewLeaveAgentApply2.this).findById(teaid).getPosId();
                        getFormData(NewLeaveAgentApply2.this).put("alt_dept_name", deptName);
                        getFormData(NewLeaveAgentApply2.this).put("alt_posid", posid);
                        getFormData(NewLeaveAgentApply2.this).put("req_alt", teaid);
                        getFormData(NewLeaveAgentApply2.this).put("req_alt_name", teaname);
                        getFormData(NewLeaveAgentApply2.this).put("alt_dept", dept);
                        getAltDeptText(NewLeaveAgentApply2.this).setText(deptName);
                        getAltNameText(NewLeaveAgentApply2.this).setText(teaname);
                        // applySelection goes to checkTeacherLeave. The "alt" type makes the reply
                        // arrive as getReqleaveTool_alt.
                        applySelection(String.valueOf(teaid), "alt");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            SpannableString str = new SpannableString(String.format(" %s ", teaname));
            // The name is padded with spaces and the span covers only the name, offsets 1 to
            // length+1. For " AB " that is characters 1 to 3.
            str.setSpan(new UnderlineSpan(), 1, teaname.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.setSpan(span, 1, teaname.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(str);
        }
        // LinkMovementMethod is needed for ClickableSpan taps to reach onClick.
        altLinks.setMovementMethod(LinkMovementMethod.getInstance());
        altLinks.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        altLinks.setText(builder);

        SpannableStringBuilder builder2 = new SpannableStringBuilder("快速選取：");
        for (int i = 0; i < holdTeacherArray.length(); i++) {
            JSONObject obj = holdTeacherArray.optJSONObject(i);
            final int teaid = obj.optInt("teaid");
            final String dept = obj.optString("dept");
            final String teaname = obj.optString("teaname");
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        String deptName = ChildAdapter.getInstance(NewLeaveAgentApply2.this).getDeptName(dept);
                        String posid = ContactRepository.getInstance(NewLeaveAgentApply2.this).findById(teaid).getPosId();
                        getFormData(NewLeaveAgentApply2.this).put("hold_dept_name", deptName);
                        getFormData(NewLeaveAgentApply2.this).put("hold_posid", posid);
                        getFormData(NewLeaveAgentApply2.this).put("req_hold", teaid);
                        getFormData(NewLeaveAgentApply2.this).put("req_hold_name", teaname);
                        getFormData(NewLeaveAgentApply2.this).put("hold_dept", dept);
                        getHoldDeptText(NewLeaveAgentApply2.this).setText(deptName);
                        getHoldNameText(NewLeaveAgentApply2.this).setText(teaname);
                        applySelection(String.valueOf(teaid), "hold");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            SpannableString str = new SpannableString(String.format(" %s ", teaname));
            str.setSpan(new UnderlineSpan(), 1, teaname.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.setSpan(span, 1, teaname.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder2.append(str);
        }
        holdLinks.setMovementMethod(LinkMovementMethod.getInstance());
        holdLinks.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        holdLinks.setText(builder2);
    }

    static int getCountValue(NewLeaveAgentApply2 a) { return a.countValue; }

    static String getAmAttachMinute(NewLeaveAgentApply2 a) { return a.amAttachMinute; }

    static void showPeriodNoticeDialog(NewLeaveAgentApply2 a) { a.showPeriodNoticeDialog(); }

    /** 依假別更新畫面 */
    private void updateLeaveTypeView() {
        try {
            updateVisibilityByType();
            String reqtype = formData.optString("reqclassify_no");
            String reqc14 = formData.optString("c14");
            String spec = formData.optString("spec_type");

            // filterReasons fills specTypeArray, which the sub type checks below need.
            filterReasons(reqtype);
            JSONObject item = (JSONObject)leaveTypeMap.get(reqtype);
            AppLog.debug(TAG, "leaveType = " +item);

            String unitName = item.optString("unit");
            String unitDesc = item.optString("unit_desc");
            String trueDateDesc = item.optString("turedate_desc", "事實發生日");

            String leaveName = item.optString("name");
            boolean hasCard = item.optBoolean("card");
            boolean usePlace = item.optBoolean("reqplace");
            boolean useSupplyTxt = item.optBoolean("reqsupplytxt");
            boolean useTrueDate = item.optBoolean("turedate");
            boolean useC14 = item.optBoolean("showc14");
            boolean isSpecType = item.optBoolean("spectype");
            boolean isMouring = item.optBoolean("apply_cps");
            boolean isCPS = item.optBoolean("cps");

            if (usePlace) placeLayout.setVisibility(View.VISIBLE);
            if (useSupplyTxt) supplyTextLayout.setVisibility(View.VISIBLE);
            if (useTrueDate)
            {
                actualDateLayout.setVisibility(View.VISIBLE);
                actualDateText.setText(trueDateDesc);
                // For class 14 the true-date block stays visible only when sub type 3 is chosen.
                if (reqtype.equals("14") && !spec.equals("3")){
                    actualDateLayout.setVisibility(View.GONE);
                }
            }
            if (useC14) C14BlockLayout.setVisibility(View.VISIBLE);
            if (isSpecType){
                if (specTypeArray.length() > 0) specTypeLayout.setVisibility(View.VISIBLE);
            }
            else {
                // Class 12 reuses the sub type row as the target picker, shown when
                // bereavementTargets is non-empty, and drops any stale code key.
                if (reqtype.equals("12")) {
                    approverText.setText("選擇喪亡對象");
                    if (specTypeArray.length() > 0) specTypeLayout.setVisibility(View.VISIBLE);
                    formData.remove("code");
                }
            }
            if (isMouring){
                cpsFlexLayout.setVisibility(View.VISIBLE);
                // When feature flag 3 is on and the class is 14, the position comp-hours box, its
                // input and its unit label are hidden; otherwise they are shown.
                if (FeatureFlags.isEnabled(3) && reqtype.equals("14")){
                    optionCheckBox.setVisibility(View.GONE);
                    cpsEditText.setVisibility(View.GONE);
                    cpsLabel.setVisibility(View.GONE);
                }else {
                    optionCheckBox.setVisibility(View.VISIBLE);
                    cpsEditText.setVisibility(View.VISIBLE);
                    cpsLabel.setVisibility(View.VISIBLE);
                }

                // Class 15 also shows the travel comp-hours input that validateAndSubmit reads
                // into travel_cps_hours.
                if (reqtype.equals("15")){
                    fileText.setVisibility(View.VISIBLE);
                    numberEditText.setVisibility(View.VISIBLE);
                }
            }
            // Comp leave uses the unit from the teacher status reply, clears any chosen comp memo
            // and resets the link prompt.
            if (isCPS){
                compBlockLayout.setVisibility(View.VISIBLE);
                unitName = cpsUnit;
                formData.put("req_memo", "");
                SpannableString spannStr = new SpannableString("選擇補休單");
                spannStr.setSpan(new UnderlineSpan(), 0, spannStr.length(), 0);
                spannStr.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                compLeaveText.setText(spannStr);
            }
            else if (attachmentMap.containsKey(reqtype)) unitName = (String)attachmentMap.get(reqtype);

            // 判斷最小單位
            if ("0".equals(unitName)) {
                unitDesc = "分鐘";
                leaveRemindText.setText("(不足1分鐘，以1分鐘計算)");
            }
            else if ("1".equals(unitName)) {
                unitDesc = "小時";
                leaveRemindText.setText("(不足1小時，以1小時計算)");
            }
            else if ("2".equals(unitName)) {
                unitDesc = "半天";
                leaveRemindText.setText("(不足半天，以半天計算)");
            }
            else if ("3".equals(unitName)) {
                unitDesc = "天";
                leaveRemindText.setText("(不足1天，以1天計算)");
            }
            else if ("5".equals(unitName)) {
                unitDesc = "半小時";
                leaveRemindText.setText("(不足半小時，以半小時計算)");
            }
            minUnitText.setText(String.format("最小單位：%s", unitDesc));

            // Keeps the preset reasons whose reqtype equals this class; the reason row shows once
            // at least one matches.
            filteredReasonArray = new JSONArray();
            for (int i = 0; i < reasonArray.length(); i++) {
                JSONObject obj = reasonArray.optJSONObject(i);
                String type = obj.optString("reqtype");
                if (type.equals(reqtype)){
                    filteredReasonArray.put(obj);
                    reasonLayout.setVisibility(View.VISIBLE);
                }
            }

            // A stored reason equal to a preset shows as that preset with the free-text box
            // hidden. Any other stored text stays in the free-text box.
            String allReason = formData.optString("req_reason");
            if (!StringUtil.isBlank(allReason)){
                reasonEdit.setText(allReason);
                if (filteredReasonArray.length() > 0){
                    for (int i = 0; i < filteredReasonArray.length(); i++){
                        JSONObject alReasonObj = filteredReasonArray.optJSONObject(i);
                        String reason = alReasonObj.optString("reason");
                        if (allReason.equals(reason)){
                            reasonText.setText(reason);
                            reasonEdit.setText("");
                            reasonEdit.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }
            if (reqtype.equals("14")){
                c14CheckBox.setVisibility(View.VISIBLE);
            }else c14CheckBox.setVisibility(View.GONE);

            if (reqtype.equals("17") || reqtype.equals("27") || reqtype.equals("28") || reqtype.equals("29")){
                contentLayout.setVisibility(View.GONE);
            }else contentLayout.setVisibility(View.VISIBLE);

            // Runs only for live changes on classes with the c14 block. checkedCount becomes 0 for
            // cycleMode "1" and 1 for "0" or "2"; checkDuplicateLeave loads card dates for class 1
            // only when it is 0.
            if (checkEnabled && useC14) {
                if ("1".equals(cycleMode)) checkedCount = 0;
                else if ("0".equals(cycleMode) || "2".equals(cycleMode)) checkedCount = 1;
                bindTagLayout(c14TagLayout, "c14");
            }

            checkDuplicateLeave();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static JSONArray getAltList(NewLeaveAgentApply2 a) { return a.altList; }

    static String getSecondPhotoPath(NewLeaveAgentApply2 a) { return a.secondPhotoPath; }

    /**
     * Adds one row per cycle date reading "date start ~ end". The raw yyyyMMdd value is kept so
     * the delete control can filter the arrays by the stored date.
     */
    private void addCycleDateView(String date, String startHR, String endHR) {
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.item_new_leave_agent_apply2_cycle_date, attachmentContainer, false);
        AlleTextView textView = (AlleTextView) view.findViewById(R.id.tv_cycle_date);
        View btnDelete = view.findViewById(R.id.linear_cycle_delete);
        String tmp = date;
        date = DateTools.formatDate(date, "YYY-MM-dd(E)");
        textView.setText(String.format("%s %s ~ %s", date, startHR, endHR));
        btnDelete.setOnClickListener(v -> onAttachmentRemoved(tmp, view, v));
        attachmentContainer.addView(view);
    }

    /** 依假別篩選特殊類型，喪假改用喪亡對象列表 */
    private void filterReasons(String reqtype) {
        specTypeArray = new JSONArray();
        for (int i = 0; i < allReasonArray.length(); i++){
            JSONObject obj = allReasonArray.optJSONObject(i);
            String type = obj.optString("no");
            if (type.equals(reqtype)){
                specTypeArray.put(obj);
            }
        }
        if (reqtype.equals("12")) specTypeArray = bereavementTargets;
        extraArray = specTypeArray;
    }

    static String getReqClassifyNo(NewLeaveAgentApply2 a) { return a.reqClassifyNo; }

    static JSONArray getBereavementTargets(NewLeaveAgentApply2 a) { return a.bereavementTargets; }

    /**
     * Appends " ※必填" in red at content text size. The span starts after the space: "ABC" becomes
     * "ABC ※必填" with start 4, so characters 4 to 7 are styled. A null text is treated as empty.
     */
    private void setRequiredLabel(AlleTextView textView, String text, boolean isRequired) {
        if (text == null) text = "";
        if (isRequired) {
            String required = text + " ※必填";
            SpannableStringBuilder builder = new SpannableStringBuilder(required);
            int start = text.length() + 1;

            // 後方”※必填”使用內容文字大小
            int defaultSize = getResources().getDimensionPixelSize(R.dimen.text_size_content);

            // ForegroundColorSpan: 設定前景文字顏色 (這裡設定為red)
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff4b4b")), start, required.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // AbsoluteSizeSpan: 設定文字的絕對大小 (單位像素px)
            builder.setSpan(new AbsoluteSizeSpan(defaultSize), start, required.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
        } else {
            textView.setText(text);
        }
    }

    /**
     * Creates the lesson adapter once and only notifies it afterwards, since it reads
     * selectedPersons directly. The weekday panel is hidden each time.
     */
    private void setupRecyclerAdapter() {
        dayListLayout.setVisibility(View.GONE);
        if (adapter == null) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            dayRecycler.setLayoutManager(layoutManager);
            adapter = new SubstituteAdapter(this);
            dayRecycler.setAdapter(adapter);

        }else{
            adapter.notifyDataSetChanged();
        }
    }

    static String getPmDetachHour(NewLeaveAgentApply2 a) { return a.pmDetachHour; }

    static int getNationIndex(NewLeaveAgentApply2 a) { return a.nationIndex; }

    /** 建立循環日期資料與列表 */
    private void buildCycleDates(JSONArray cycleArray) {
        cycleDateArray = new JSONArray();
        attachmentContainer.removeAllViews();
        for (int i = 0; i < cycleArray.length(); i++) {
            JSONObject obj = cycleArray.optJSONObject(i);
            if (obj == null) continue;

            String cycleDate = obj.optString("date");
            String startHR = obj.optString("start_hr");
            String endHR = obj.optString("end_hr");
            String day_type = obj.optString("day_type");

            try {
                JSONObject cycleObj = new JSONObject();
                cycleObj.put("start_date", cycleDate);
                cycleObj.put("end_date", cycleDate);
                cycleObj.put("day_type", day_type);
                cycleObj.put("start_hour", startHR.length() >= 4 ? startHR.substring(0, 2) : startHR);
                cycleObj.put("start_min", startHR.length() >= 4 ? startHR.substring(2, 4) : "00");
                cycleObj.put("end_hour", endHR.length() >= 4 ? endHR.substring(0, 2) : endHR);
                cycleObj.put("end_min", endHR.length() >= 4 ? endHR.substring(2, 4) : "00");
                cycleObj.put("total_day", obj.optInt("total_days"));
                // Only day and hour totals come from the reply; total_min is stored as "0" for
                // cycle entries.
                cycleObj.put("total_hour", String.valueOf(obj.optInt("total_hours")));
                cycleObj.put("total_min","0");
                cycleDateArray.put(cycleObj);
            } catch (Exception e) {
                AppLog.error(TAG, "buildCycleDateInfo put failed", e);
            }
            addCycleDateView(cycleDate, obj.optString("start_hr_desc"), obj.optString("end_hr_desc"));
        }
    }

        private AlleTextView abroadText, macReportLabelText, macReportRequiredText;
        private CheckBox fullDayCheck, checkBox;
    private String amDetachHour, remarkText, ctcSelection, c14Selection;

    /**
     * Builds the tag list for one row type. The ctc row uses cardSelections directly; the others
     * use fresh copies. onSelected updates the matching index, then notifyDataChanged redraws, and
     * createItemView applies both the highlight and any side effects.
     */
    private void bindTagLayout(TagFlowLayout layout, String type) {
        String[] tags;

        List list = new ArrayList();

        switch (type) {
            case "ctc":
                tags = null;
                list = cardSelections;
                break;
            case "c14":
                List l = new ArrayList(Arrays.asList(c14Options));

                tags = null;
                list.addAll(l);
                break;
            case "abroad_place":
                List alist = new ArrayList(Arrays.asList(abroadOptions));

                tags = null;
                list.addAll(alist);
                break;
            case "req_supply":
                JSONArray supplyOptions = ApiResultHelper.getSupplyOptions();
                tags = new String[supplyOptions.length()];

                for (int i = 0; i < supplyOptions.length(); ++i) {
                    tags[i] = supplyOptions.optJSONObject(i).optString("label");
                }
                List asList = new ArrayList(Arrays.asList(tags));
                list.addAll(asList);

                break;
            default:
                tags = null;
                break;
        }

        TagAdapter<String> tagAdapter = new TagAdapter<String>(list) {
            @Override
            public View getView(FlowViewHolder parent, int position, String s) {
                return createItemView(parent, position, s);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                switch (type) {
                    case "ctc":
                        // A tap on a card day toggles its membership in allPersons;
                        // validateAndSubmit turns that membership into card_list flags.
                        String person = ((String) NewLeaveAgentApply2.getSelectedSubstitutes(NewLeaveAgentApply2.this).get(position));
                        if (NewLeaveAgentApply2.getAllPersons(NewLeaveAgentApply2.this).contains(person)) {
                            NewLeaveAgentApply2.getAllPersons(NewLeaveAgentApply2.this).remove(person);
                        } else {
                            NewLeaveAgentApply2.getAllPersons(NewLeaveAgentApply2.this).add(person);
                        }

                        AppLog.debug(NewLeaveAgentApply2.accessTag(NewLeaveAgentApply2.this),
                                "ctcArray = " + NewLeaveAgentApply2.getSelectedSubstitutes(NewLeaveAgentApply2.this));
                        AppLog.debug(NewLeaveAgentApply2.accessTag(NewLeaveAgentApply2.this),
                                "ctcIndex = " + NewLeaveAgentApply2.getAllPersons(NewLeaveAgentApply2.this));
                        break;
                    case "c14":
                        NewLeaveAgentApply2.accessSetTempC14Index(NewLeaveAgentApply2.this, position);
                        break;
                    case "abroad_place":
                        // selectLeaveType runs before nationIndex is updated. The notice and rule
                        // requests receive the place name from the position, not from the index.
                        NewLeaveAgentApply2.selectLeaveType(NewLeaveAgentApply2.this, position);
                        NewLeaveAgentApply2.accessSetAbroadPlaceIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "req_supply":
                        NewLeaveAgentApply2.accessSetTempReqSupplyIndex(NewLeaveAgentApply2.this, position);
                        break;
                }
                notifyDataChanged();
            }

            public View createItemView(FlowViewHolder parent, int position, String s) {
                View view = NewLeaveAgentApply2.accessInflater(NewLeaveAgentApply2.this)
                        .inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout);
                ImageView imageView = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.img);
                AlleTextView txt = view.findViewById(com.youth.banner.R.id.text);
                txt.setText(s);
                // Drawing the selected c14 tag also writes formData and toggles blocks, so these
                // side effects run on every redraw of the row, not only when a tag is tapped.
                if (type.equals("c14") && NewLeaveAgentApply2.accessC14Index(NewLeaveAgentApply2.this) == position) // select c14 hour item
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    imageView.setVisibility(View.VISIBLE);
                    try {
                        if (NewLeaveAgentApply2.accessC14Index(NewLeaveAgentApply2.this) == 0) {
                            // Index 0 stores c14 "1", hides the abroad block and rebuilds the card
                            // day list for the current period.
                            NewLeaveAgentApply2.accessFormData(NewLeaveAgentApply2.this).put("c14", "1");
                            NewLeaveAgentApply2.getAbroadBlockLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            NewLeaveAgentApply2.loadCtcDates(NewLeaveAgentApply2.this);

                        } else {
                            NewLeaveAgentApply2.accessFormData(NewLeaveAgentApply2.this).put("c14", "0");

                            // Index 1 stores c14 "0", hides the required panel until a place rule
                            // arrives and shows the abroad block.
                            NewLeaveAgentApply2.getRequiredPanelLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            NewLeaveAgentApply2.getAbroadBlockLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("abroad_place") && NewLeaveAgentApply2.getNationIndex(NewLeaveAgentApply2.this) == position) // select abroad place
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    imageView.setVisibility(View.VISIBLE);
                } else if (type.equals("ctc") && NewLeaveAgentApply2.getAllPersons(NewLeaveAgentApply2.this)
                        .contains(NewLeaveAgentApply2.getSelectedSubstitutes(NewLeaveAgentApply2.this).get(position))) // select substitute item
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    imageView.setVisibility(View.VISIBLE);
                } else if (type.equals("req_supply") && NewLeaveAgentApply2.accessReqSupplyIndex(NewLeaveAgentApply2.this) == position) // select required file
                {
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_green_stroke);
                    // Drawing the selected supply tag records its label; validateAndSubmit maps it
                    // back to a value with supplyValueOf.
                    NewLeaveAgentApply2.accessSetAttachmentLabel(NewLeaveAgentApply2.this, txt.getText().toString());
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    txt.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.pub_btn_grey_stroke4);
                    imageView.setVisibility(View.GONE);
                }
                return view;
            }
        };
        layout.setAdapter(tagAdapter);
    }

    static String accessAmDetachHour(NewLeaveAgentApply2 apply) {
        return apply.amDetachHour;
    }

    static JSONArray accessCacheArray(NewLeaveAgentApply2 apply) {
        return apply.cacheArray;
    }

        JSONArray leaveTypeArray, journeyArray;
        private EditText abroadCountryEdit, abroadConnectEdit;
        private AlleTextView reportFilenameText;
        private LinearLayout cardLayout, c14BlockLayout, extraLayout, cpsMemoLayout, abroadBlockLayout, c14Panel;
        private CheckBox extendCheckBox, confirmCheck, approvalCheckBox;
        private String selectedValue, reportFilePath, reqOnselected;
    private final List allPersons = new ArrayList();
    private final List approvedItems = attachmentFiles;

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

            // With the cycle switch on, at least one priced cycle date must remain after any rows
            // were deleted.
            if (cycleEnabled && cycleDateArray.length() == 0) {
                showErrorDialog(getString(R.string.notice), "請至少選擇一個週期");
                return;
            }

            // An empty or non-numeric hours box makes parseInt throw, which is reported as a
            // missing value.
            if (cpsFlexLayout.getVisibility() == View.VISIBLE && optionCheckBox.isChecked()) {
                try {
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
            // approvedItems is the general attachment list, so an extended true date needs at
            // least one general attachment.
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
            formData.put("req_place", placeEdit.getText().toString());
            //事由必填
            if (reasonEdit.getVisibility() == View.VISIBLE && StringUtil.isBlank(reasonEdit.getText().toString())) {
                showErrorDialog(getString(R.string.notice), "請輸入請假事由");
                return;
            }
            // A preset reason other than "其他" is sent as is; otherwise the free-text box supplies
            // the reason.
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
                if (nationIndex < 0) {
                    showErrorDialog(getString(R.string.notice), "請選擇出國地點");
                    return;
                }
                // nationIndex is at least 0 here, so it indexes abroadOptions directly.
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

                // Indexes 0 and 1 need the place rule. An empty appConfig means the rule reply has
                // not arrived yet, and the confirm box and the two files are checked only when the
                // rule requires them.
                if (nationIndex == 0 || nationIndex == 1) {
                    if (appConfig.length() == 0) {
                        showErrorDialog(getString(R.string.notice), "資料載入中，請稍候");
                        return;
                    }
                    if (appConfig.optBoolean("requires_confirm") && !confirmCheck.isChecked()) {
                        showErrorDialog(getString(R.string.notice), appConfig.optString("message"));
                        return;
                    }
                    // The reg-shot file selection is held in firstPhotoPath, so a blank one means
                    // that file is missing.
                    if (appConfig.optBoolean("requires_reg_shot_file") && StringUtil.isBlank(firstPhotoPath)) {
                        showErrorDialog(getString(R.string.notice), "請選擇" + appConfig.optString("reg_shot_file_label"));
                        return;
                    }
                    if (appConfig.optBoolean("requires_report_file") && StringUtil.isBlank(secondPhotoPath)) {
                        showErrorDialog(getString(R.string.notice), "請選擇" + appConfig.optString("report_file_label"));
                        return;
                    }
                }
            }

            String fromDateStr = formData.optString("req_start");
            String toDateStr = formData.optString("req_end");
            // Both values are twelve-digit yyyyMMddHHmm strings, so numeric order is time order.
            // An end at 0800 on the same day as a 1700 start fails here.
            long from = Long.parseLong(fromDateStr);
            long to = Long.parseLong(toDateStr);
            if (from > to) {
                showErrorDialog(getString(R.string.notice), "請假日期設定錯誤");
                AppLog.debug(logTag, "請假日期設定錯誤");
                return;
            }
            AppLog.debug(logTag, "reqOnselected =" + reqOnselected);
            AppLog.debug(logTag, "SupplyList =" + ApiResultHelper.getSupplyOptions());
            AppLog.debug(logTag, "Reqsupply =" + ApiResultHelper.getSupplyNames());
            AppLog.debug(logTag, "mapres =" + supplyValueOf(reqOnselected));
            // Converts the selected supply label to its value; no selection gives "".
            formData.put("req_supply", supplyValueOf(reqOnselected));
            // Writes one flag per leave day, in order. Three days with only the second chosen give
            // ",0,1,0", which becomes "0,1,0" after the leading comma is cut, and card is "1"
            // because the string contains a 1.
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
                // A hidden card row always sends card "0" and a single "0" flag.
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
            // Edits carry the existing id so the server updates that request.
            if (altDone) {
                detailJson.put("id", formData.optInt("id"));
            }
            detailJson.put("date_info", cycleDateArray);
            detailJson.put("country", userInfo.getCountyId());
            detailJson.put("schooltype", userInfo.getSchoolType());
            detailJson.put("angular", "1");
            detailJson.put("catagory", formData.optString("catagory"));
            // The teacher id is sent as a number, so parseInt must succeed on the stored id.
            detailJson.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            detailJson.put("teaname", userInfo.getName());
            detailJson.put("dept", "");
            detailJson.put("posid", userInfo.getPosId());
            detailJson.put("seyear", userInfo.getSchoolYear());
            detailJson.put("sesem", userInfo.getSemester());

            detailJson.put("req_start", formData.optString("req_start"));
            detailJson.put("req_end", formData.optString("req_end"));
            detailJson.put("req_reason", formData.optString("req_reason"));
            detailJson.put("req_holiday", holidayCheckBox.isChecked() ? "1" : "");
            detailJson.put("req_lunch_break", lunchBreakCheckBox.isChecked() ? "1" : "");
            detailJson.put("req_supply", formData.optString("req_supply"));
            detailJson.put("reqclassify_no", formData.optString("reqclassify_no"));
            detailJson.put("reqclassify_name", formData.optString("reqclassify_name"));
            detailJson.put("agency_tea", "");
            detailJson.put("allday", formData.optString("allday", "0"));
            detailJson.put("leavestatue", leaveStatus);

            // Proxy and hold fields are sent only when a person was picked, since formData gains
            // req_alt or req_hold only at that point.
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
            // Comp leave sends the chosen comp memo. Other classes send the memo box text, except
            // 17, 27, 28 and 29, whose memo box is hidden.
            if (isCps) {
                detailJson.put("req_memo", formData.optString("req_memo"));
            } else {
                if (!reqclassifyNo.equals("17") && !reqclassifyNo.equals("27") && !reqclassifyNo.equals("28") && !reqclassifyNo.equals("29")) {
                    detailJson.put("req_memo", memoEdit.getText().toString());
                }

            }
            if (reqsupplytxt) {
                detailJson.put("req_supply_txt", supplyTextEdit.getText().toString());
            }
            // Classes with sub types fall back to spec_type "1" when none was chosen.
            if (isSpecType) {
                if (specType.isEmpty()) {
                    specType = "1";
                }
                detailJson.put("spec_type", specType);
            }
            // Abroad details go only with c14 "0", which the abroad tag writes.
            if (c14) {
                detailJson.put("c14", formData.optString("c14"));
                detailJson.put("card", formData.optString("card"));
                detailJson.put("card_list", formData.optString("card_list"));
                if (formData.optString("c14").equals("0")) {
                    detailJson.put("go_abroad_sdate", formData.optString("go_abroad_sdate"));
                    detailJson.put("go_abroad_edate", formData.optString("go_abroad_edate"));
                    detailJson.put("go_abroad_contactme", formData.optString("go_abroad_contactme"));
                    detailJson.put("go_abroad_memo", formData.optString("go_abroad_memo"));
                    detailJson.put("go_abroad_nation", formData.optString("go_abroad_nation"));
                    detailJson.put("go_abroad_place", formData.optString("go_abroad_place"));
                }
            }
            // True-date fields go for every class with the rule except class 14, where only sub
            // type 3 sends them.
            if (tureDate && (!reqclassifyNo.equals("14") || specType.equals("3"))) {
                detailJson.put("turedate", formData.optString("turedate"));
                detailJson.put("turedate_extend", formData.optString("turedate_extend"));
            }
            if (applyCps) {
                detailJson.put("apply_cpsleave_data", optionCheckBox.isChecked() ? "1" : "");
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
            // Category "1" (儲存, kept as a draft) asks whether to save; "2" (送出) whether to send.
            // Both paths show the same dialog otherwise.
            if (formData.optString("catagory").equals("1")) {
                builder.setMessage(R.string.leave_agent_apply_insert_check2);
            } else {
                builder.setMessage(R.string.leave_agent_apply_insert_check);
            }
            AppLog.debug(logTag, "pubparams =" + formData);
            builder.setCancelable(false);
            // currentPage counts pending general uploads, choiceIndex the abroad upload and att
            // the two required-panel files. Each upload reply lowers its counter, and the reply
            // that brings all three to zero calls finishUpload; when nothing needed uploading, the
            // request is sent here directly.
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Files already on the server are referenced by path; local files are uploaded and counted
                        setCurrentPage(NewLeaveAgentApply2.this, 0);
                        setChoiceIndex(NewLeaveAgentApply2.this, 0);
                        for (int i = 0; i < getAttachmentFiles(NewLeaveAgentApply2.this).size(); i++) {
                            String str = (String) getAttachmentFiles(NewLeaveAgentApply2.this).get(i);
                            // Paths already on the server go into the payload as they are. Local
                            // files upload with a code: 1 to 3 for general files, 4 for the abroad
                            // file, 5 and 6 for the panel files.
                            if (str.startsWith("/central/webapi/")) {
                                getPersonInfo(NewLeaveAgentApply2.this).put(String.format("file%s", i + 1), str);
                            } else {
                                uploadAttachment(str, i + 1);
                                setCurrentPage(NewLeaveAgentApply2.this, getCurrentPage(NewLeaveAgentApply2.this) + 1);
                            }
                        }

                        for (int i = 0; i < getAbroadFiles(NewLeaveAgentApply2.this).size(); i++) {
                            String str = (String) getAbroadFiles(NewLeaveAgentApply2.this).get(i);
                            if (str.startsWith("/central/webapi/")) {
                                getPersonInfo(NewLeaveAgentApply2.this).put("go_abroad_file", str);
                            } else {
                                uploadAttachment(str, i + 4);
                                setChoiceIndex(NewLeaveAgentApply2.this, getTotalCount(NewLeaveAgentApply2.this) + 1);
                            }
                        }

                        setAttachmentCount(NewLeaveAgentApply2.this, 0);
                        // The visible required panel adds the confirm flag and the two rule-named
                        // file fields, whose key names come from the rule.
                        if (getRequiredPanel(NewLeaveAgentApply2.this).getVisibility() == View.VISIBLE) {
                            String confirmField = getDraftJson(NewLeaveAgentApply2.this).optString("confirm_field");
                            if (!StringUtil.isBlank(confirmField)) {
                                getPersonInfo(NewLeaveAgentApply2.this).put(confirmField,
                                        getNotifyCheckBox(NewLeaveAgentApply2.this).isChecked() ? "1" : "");
                            }
                            String regShotFileField = getDraftJson(NewLeaveAgentApply2.this).optString("reg_shot_file_field");
                            String reportFileField = getDraftJson(NewLeaveAgentApply2.this).optString("report_file_field");
                            if (!StringUtil.isBlank(getFirstPhotoPath(NewLeaveAgentApply2.this))) {
                                if (getFirstPhotoPath(NewLeaveAgentApply2.this).startsWith("/central")) {
                                    if (!StringUtil.isBlank(regShotFileField)) {
                                        getPersonInfo(NewLeaveAgentApply2.this).put(regShotFileField, getFirstPhotoPath(NewLeaveAgentApply2.this));
                                    }
                                } else {
                                    uploadAttachment(getFirstPhotoPath(NewLeaveAgentApply2.this), 5);
                                    setAttachmentCount(NewLeaveAgentApply2.this, getAttachmentCount(NewLeaveAgentApply2.this) + 1);
                                }
                            }
                            if (!StringUtil.isBlank(getSecondPhotoPath(NewLeaveAgentApply2.this))) {
                                if (getSecondPhotoPath(NewLeaveAgentApply2.this).startsWith("/central")) {
                                    if (!StringUtil.isBlank(reportFileField)) {
                                        getPersonInfo(NewLeaveAgentApply2.this).put(reportFileField, getSecondPhotoPath(NewLeaveAgentApply2.this));
                                    }
                                } else {
                                    uploadAttachment(getSecondPhotoPath(NewLeaveAgentApply2.this), 6);
                                    setAttachmentCount(NewLeaveAgentApply2.this, getAttachmentCount(NewLeaveAgentApply2.this) + 1);
                                }
                            }
                        }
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


    private AlleTextView detailText;

    private ImageView imageview_sign;

    private CheckBox confirmCheckBox2;

    private CheckBox confirmCheckBox;

    private CheckBox[] checkBoxArray;

    private AppGlobals appGlobals;

    private CheckBox onlyShowAvailableCheckBox;

    private RadioButton allDayRadio;

    private RecyclerView attachRecycler;

    private PermissionChecker personSearcher;

    private ReasonAdapter attachAdapter;

    private FileUtil dialogHelper;

    private ImageView accountImage;

    private CheckBox ignoreCheckBox;

    private AlleTextView dayHourText;

    private AlleTextView firstPhotoText;

    private AlleTextView macReportFilenameText;

    private String searchKeyword;

    private String cycleWeekdays;

    private String pendingType;

    private int choiceIndex;

    private String firstPhotoPath;

    private String secondPhotoPath;

    private JSONObject defaultParams;

    ActivityResultLauncher mediaPickerLauncher;

    /**
     * A cycle request must be saved before sending. The notice explains this, and its confirm
     * button continues to validateAndSubmit.
     */
    private void showCycleSaveNotice() {
        StyledDialogBuilder.with(this)
                .setMessageText("週期假單若不提交，儲存後需個別提交假單\n點擊確定進行儲存或點擊取消並確認資料後直接進行提交")
                .setMessageGravity(Gravity.START)
                .setConfirmButton("確定", v -> onEditClicked(v)).setCancelButton("取消", null)
                .show();
    }

    static String getAmDetachMinute(NewLeaveAgentApply2 r_2) {
        return r_2.amDetachMinute;
    }

    static JSONObject getPersonInfo(NewLeaveAgentApply2 r_2) {
        return r_2.detailJson;
    }

    /**
     * Builds and styles the substitute picker. The internal and external tabs each clear their
     * list and search with the typed keyword. Search re-clicks whichever tab is active, and the
     * dialog opens on the internal tab.
     */
    private void showSubstituteDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_new_leave_agent_apply2_choose_substitute, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(v);
        dialog = builder.create();
        LinearLayout dialog_layout = v.findViewById(R.id.dialog_layout);
        RelativeLayout title_layout = v.findViewById(R.id.title_layout);
        AlleTextView textview_title = v.findViewById(R.id.textview_title);
        ImageView close_button = v.findViewById(R.id.close_button);
        LinearLayout content_layout = v.findViewById(R.id.content_layout);
        AlleTextView cancel_button = v.findViewById(R.id.cancel_button);
        AlleTextView internal_recruitment_button = v.findViewById(R.id.internal_recruitment_button);
        AlleTextView external_recruitment_button = v.findViewById(R.id.external_recruitment_button);
        EditText edittext_search_person = v.findViewById(R.id.edittext_search_person);
        AlleTextView search_button = v.findViewById(R.id.search_button);
        // This is the tutor check box that applySubstitute reads to decide whether to store a
        // tutor type.
        checkBox = v.findViewById(R.id.checkbox_is_substitute_tutor);
        allDayRadio = v.findViewById(R.id.radiobutton_allday);
        morningRadio = v.findViewById(R.id.radiobutton_morning);
        afternoonRadio = v.findViewById(R.id.radiobutton_afternoon);
        onlyShowAvailableCheckBox = v.findViewById(R.id.checkbox_only_show_can_substitute);
        attachRecycler = v.findViewById(R.id.personRecyclerView);
        // Dropping the old adapter makes showReasonList build a new one bound to this dialog's
        // recycler instead of the previous dialog's.
        attachAdapter = null;
        viewStyler.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(10.0F)
                .applyTo(dialog_layout);
        viewStyler.reset()
                .backgroundColor("#007a9f")
                .cornerRadii(10.0F, 10.0F, 0.0F, 0.0F)
                .paddingAll(marginPlusHalf)
                .applyTo(title_layout);
        viewStyler.reset()
                .backgroundColor("#007a9f")
                .cornerRadius(cornerRadius)
                .paddingAll(marginFull)
                .applyTo(internal_recruitment_button);
        viewStyler.reset()
                .backgroundColorRes(R.color.white)
                .cornerRadius(cornerRadius)
                .stroke(1.0F, "#dcdcdc")
                .pressedStroke(1.0F, "#dcdcdc")
                .paddingAll(marginFull)
                .applyTo(new View[]{external_recruitment_button, edittext_search_person});
        viewStyler.reset()
                .backgroundColors("#05a392", "#058372")
                .cornerRadius(cornerRadius)
                .paddingAll(marginFull)
                .applyTo(search_button);
        viewStyler.reset()
                .backgroundColors("#c1c1c1", "#a1a1a1")
                .cornerRadius(cornerRadius)
                .paddingAll(marginFull)
                .applyTo(cancel_button);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getAppGlobals(NewLeaveAgentApply2.this).isRapidTap()) {
                    int fetchId = view.getId();
                    if (fetchId == R.id.cancel_button || fetchId == R.id.close_button) {
                        getSubstituteDialog(NewLeaveAgentApply2.this).dismiss();
                    }
                }
            }
        };
        close_button.setOnClickListener(onClickListener);
        cancel_button.setOnClickListener(onClickListener);
        internal_recruitment_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tab that is not clickable is the active one; the search button relies on this
                // to know which tab to re-run.
                internal_recruitment_button.setClickable(false);
                external_recruitment_button.setClickable(true);

                internal_recruitment_button.setTextColor(Color.WHITE);
                getViewStyler(NewLeaveAgentApply2.this)
                        .reset()
                        .backgroundColor("#007a9f")
                        .cornerRadius(getCornerRadius(NewLeaveAgentApply2.this))
                        .paddingAll(getMarginFull(NewLeaveAgentApply2.this))
                        .applyTo(internal_recruitment_button);

                external_recruitment_button.setTextColor(Color.parseColor("#afafaf"));
                getViewStyler(NewLeaveAgentApply2.this)
                        .reset()
                        .backgroundColorRes(R.color.white)
                        .cornerRadius(getCornerRadius(NewLeaveAgentApply2.this))
                        .stroke(1.0F, "#dcdcdc")
                        .pressedStroke(1.0F, "#dcdcdc")
                        .paddingAll(getMarginFull(NewLeaveAgentApply2.this))
                        .applyTo(external_recruitment_button);

                // 取得校內老師
                getInternalPersons(NewLeaveAgentApply2.this).clear();
                setSearchKeyword(NewLeaveAgentApply2.this, edittext_search_person.getText().toString());
                loadInternalTeachers();

            }
        });
        external_recruitment_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                internal_recruitment_button.setClickable(true);
                external_recruitment_button.setClickable(false);

                external_recruitment_button.setTextColor(Color.WHITE);
                getViewStyler(NewLeaveAgentApply2.this)
                        .reset()
                        .backgroundColor("#007a9f")
                        .cornerRadius(getCornerRadius(NewLeaveAgentApply2.this))
                        .paddingAll(getMarginFull(NewLeaveAgentApply2.this))
                        .applyTo(external_recruitment_button);

                internal_recruitment_button.setTextColor(Color.parseColor("#afafaf"));
                getViewStyler(NewLeaveAgentApply2.this)
                        .reset()
                        .backgroundColorRes(R.color.white)
                        .cornerRadius(getCornerRadius(NewLeaveAgentApply2.this))
                        .stroke(1.0F, "#dcdcdc")
                        .pressedStroke(1.0F, "#dcdcdc")
                        .paddingAll(getMarginFull(NewLeaveAgentApply2.this))
                        .applyTo(internal_recruitment_button);

                // 取得外聘老師
                getExternalPersons(NewLeaveAgentApply2.this).clear();
                setSearchKeyword(NewLeaveAgentApply2.this, edittext_search_person.getText().toString());
                loadExternalTeachers();

            }
        });
        onlyShowAvailableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPersonAdapter(NewLeaveAgentApply2.this).applyFilter();
            }
        });
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!internal_recruitment_button.isClickable()) {
                    internal_recruitment_button.callOnClick();
                    return;
                }
                if (!external_recruitment_button.isClickable()) {
                    external_recruitment_button.callOnClick();
                }
            }
        });

        dialog.show();
        // A transparent window background lets the rounded corners show. The width is 90% of the
        // screen, so a 1080-pixel width gives 972.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        // 預設是顯示校內
        internal_recruitment_button.callOnClick();
    }


    /**
     * A blank title falls back to the standard notice string.
     */
    private void showNoticeDialog(
            String title,
            String message
    ) {
        StyledDialogBuilder.with(this).setTitle(StringUtil.isBlank(title)
                        ? getString(R.string.notice) : title)
                .setMessageText(message)
                .setMessageGravity(Gravity.START)
                .setConfirmButton("我已閱讀", null)
                .show();
    }

    static int getTotalMinutes(NewLeaveAgentApply2 r_2) {
        return r_2.checkedCount;
    }

    static JSONArray getItemsArray(NewLeaveAgentApply2 r_2) {
        return r_2.extraArray;
    }

    /**
     * Clears all cycle rows and both date arrays, shows a zero duration and hides the substitute
     * block.
     */
    private void resetDurationViews() {
        attachmentContainer.removeAllViews();
        cycleDateArray = new JSONArray();
        cycleDates = new JSONArray();
        dayHourText.setText("0日 0小時 0分");
        substituteLayout.setVisibility(View.GONE);
    }

    private void showErrorDialog(
            String dialogTitle,
            String messageStr
    ) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(messageStr)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static CheckBox getIgnoreCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.ignoreCheckBox;
    }

    static JSONArray getBalanceArray(NewLeaveAgentApply2 r_2) {
        return r_2.balanceArray;
    }

    /**
     * Used for places other than mainland or Hong Kong/Macau: hides the required panel and its
     * hint, unticks the confirm box, forgets the rule and clears both chosen files.
     */
    private void resetAbroadViews() {
        extraLayout.setVisibility(View.GONE);
        abroadText.setVisibility(View.GONE);
        confirmCheck.setChecked(false);
        appConfig = new JSONObject();
        clearPhotoPaths();
    }

    /**
     * Ticks select-all only when every weekday box is ticked.
     */
    private void syncSelectAllCheckBox() {
        boolean allSelected = true;
        for (CheckBox checkBox : checkBoxArray) {
            if (!checkBox.isChecked()) {
                allSelected = false;
                break;
            }
        }
        confirmCheckBox.setChecked(allSelected);
    }

    static CheckBox getNotifyCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.confirmCheck;
    }

    static ArrayList getSelectedPersons(NewLeaveAgentApply2 r_2) {
        return r_2.selectedPersons;
    }

    /**
     * Forgets both panel files and shows the "no file" text in both slots.
     */
    private void clearPhotoPaths() {
        firstPhotoPath = "";
        secondPhotoPath = "";
        resetFileView(firstPhotoText);
        resetFileView(macReportFilenameText);
    }

    static AlertDialog getSubstituteDialog(NewLeaveAgentApply2 r_2) {
        return r_2.dialog;
    }

    static SubstituteAdapter getSubstituteAdapter(NewLeaveAgentApply2 r_2) {
        return r_2.adapter;
    }

    // Called when one of the nine startup requests finishes
    private void onLoadStep() {
        loadedCount++;
        if (loadedCount == 9) {
            if (editMode) {
                populateForm();
            }
            loadingDialog.dismiss();
        }
    }

    static List getSelectedSubstitutes(NewLeaveAgentApply2 r_2) {
        return r_2.cardSelections;
    }

    static ImageView getSignatureImage(NewLeaveAgentApply2 r_2) {
        return r_2.imageview_sign;
    }

    /**
     * Deleting a cycle row removes that date from both arrays by its yyyyMMdd value, then
     * recomputes the shown total.
     */
    private void removeAttachment(String date, View view) {
        attachmentContainer.removeView(view);
        cycleDateArray = filterArrayByValue(cycleDateArray, "start_date", date);
        cycleDates = filterArrayByValue(cycleDates, "date", date);
        updateTotalDuration();
    }

    static List getAllPersons(NewLeaveAgentApply2 r_2) {
        return r_2.allPersons;
    }

    static SwitchCompat getAbroadSwitch(NewLeaveAgentApply2 r_2) {
        return r_2.abroadSwitch;
    }

    /**
     * A "data" extra holding JSON opens an existing request for editing. Its c14 is kept for
     * populateForm, and altDone makes the submission an update. Without the extra, or with a blank
     * one, the screen starts a new request.
     */
    private void readIntentData() {
        Intent intent = getIntent();

        String obj2 = intent.hasExtra("data")
                ? intent.getStringExtra("data") : "";
        if (StringUtil.isBlank(obj2)) {
            return;
        }

        try {
            editMode = true;
            formData = new JSONObject(obj2);
            pendingType = formData.optString("c14");
            c14Type = pendingType;
            altDone = true;
            AppLog.debug(logTag, "編輯假單 pubparams = " + formData);
        } catch (JSONException e_2) {
            e_2.printStackTrace();
        }
    }

    static ReasonAdapter getPersonAdapter(NewLeaveAgentApply2 r_2) {
        return r_2.attachAdapter;
    }

    static int getTotalCount(NewLeaveAgentApply2 r_2) {
        return r_2.choiceIndex;
    }

    /**
     * Non-image files larger than 10485760 bytes (10 × 1024 × 1024) are rejected; images are not
     * size-checked. Mode 3 fills the registration-shot slot and mode 4 the report slot.
     */
    private void setAttachmentFile(String path, boolean isFirst) {
        // Images are not limited by size
        if (!isImageFile(path)) {
            File file = new File(path);
            // 10 MB
            if (file.exists() && file.length() > 10485760L) {
                showErrorDialog(getString(R.string.notice), "附件上限為10MB");
                return;
            }
        }
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        if (isFirst) {
            firstPhotoPath = path;
            setPlainText(firstPhotoText, fileName);
            return;
        }
        secondPhotoPath = path;
        setPlainText(macReportFilenameText, fileName);
    }

    /**
     * Hong Kong/Macau and mainland trips use different notice endpoints; the reply shows its title
     * and content in showNoticeDialog.
     */
    private void requestGoAbroadNotice(String nation) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject object = new JSONObject();
            object.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            object.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            if ("港澳".equals(nation)) {
                api.getGoabroadHkMacaoNotice(appGlobals.getTargetUrlBase(), object, appGlobals.getAccessToken());
                return;
            }
            api.getGoabroadMainlandNotice(appGlobals.getTargetUrlBase(), object, appGlobals.getAccessToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_getGoAbroadMacNotice failed", e);
        }
    }

    static CheckBox getSubstituteTutorCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.checkBox;
    }

    static int getCurrentPage(NewLeaveAgentApply2 r_2) {
        return r_2.currentPage;
    }

    /**
     * readIntentData runs before updateVisibilityByType so an edited request's req_start is not
     * replaced by today's default. bindViews must precede styling and listeners. The loading
     * dialog stays up until onLoadStep dismisses it.
     */
    private void init() {
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        (progressDialog = new ProgressDialog(this)).setCancelable(false);
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        dialogHelper = new FileUtil(this);
        personSearcher = new PermissionChecker(this);
        viewStyler = ViewStyler.with(this);
        readIntentData();
        bindViews();
        applyThemeColors();
        bindClickListeners();
        setupNavigation();
        updateVisibilityByType();
        nameText.setText(userInfo.getName());
        departmentText.setText(userInfo.getUnitName());
        String photoPath = userInfo.getPhotoPath();
        if (!StringUtil.isBlank(photoPath)) {
            String photoUrl = appGlobals.getTargetUrlBase() + photoPath;
            Glide.with(this).load(photoUrl)
                    .error(R.drawable.icon_account_default).into(accountImage);
        }
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        loadReqClassify();
        loadDefaults();
    }

    /**
     * The reply arrives as go_abroad_reg_rule and goes to applyRequirements.
     */
    private void requestRegRule(String nation) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject object = new JSONObject();
            object.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            object.put("nation", nation);
            object.put("angular", "1");
            new LeaveAgentApi(this).getGoAbroadRegRule(appGlobals.getTargetUrlBase(), object, appGlobals.getAccessToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_getGoAbroadRegRule failed", e);
        }
    }

    static CheckBox getOnlyShowAvailableCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.onlyShowAvailableCheckBox;
    }

    static int getAttachmentCount(NewLeaveAgentApply2 r_2) {
        return r_2.att;
    }

    /**
     * Compares the lower-cased path ending against common image extensions; a blank path counts as
     * not an image.
     */
    private boolean isImageFile(String absolutePath) {
        if (StringUtil.isBlank(absolutePath)) {
            return false;
        }
        String s_3 = absolutePath.toLowerCase();
        return s_3.endsWith(".jpg")
                || s_3.endsWith(".jpeg")
                || s_3.endsWith(".png")
                || s_3.endsWith(".gif")
                || s_3.endsWith(".webp")
                || s_3.endsWith(".heic")
                || s_3.endsWith(".bmp");
    }

    static RadioButton getAfternoonRadio(NewLeaveAgentApply2 r_2) {
        return r_2.afternoonRadio;
    }

    static AlleTextView getAbroadAddFileText(NewLeaveAgentApply2 r_2) {
        return r_2.abroadAddFileText;
    }

    private void onAttachmentRemoved(String date, View view1, View view2) {
        removeAttachment(date, view1);
    }

    static RadioButton getAllDayRadio(NewLeaveAgentApply2 r_2) {
        return r_2.allDayRadio;
    }

    static AlleTextView getAbroadEndDateText(NewLeaveAgentApply2 r_2) {
        return r_2.abroadEndDateText;
    }

    /**
     * From Android 10 (API 29) the saved path is opened as a Uri; older versions convert it to a
     * File first.
     */
    private void openDownloadedFile(String savePath) {
        Toast.makeText(this, "下載完成", Toast.LENGTH_LONG).show();
        AppLog.debug(logTag, "download path = " + savePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileUtil.openUri(this, Uri.parse(savePath));
            return;
        }
        try {
            File savePath2 = FileUtil.toFile(savePath);
            FileUtil.openFile(this, savePath2);
        } catch (IOException e_2) {
            AppLog.error(logTag, "open downloaded file failed", e_2);
        }
    }

    static RadioButton getMorningRadio(NewLeaveAgentApply2 r_2) {
        return r_2.morningRadio;
    }

    static AlleTextView getAbroadStartDateText(NewLeaveAgentApply2 r_2) {
        return r_2.abroadStartDateText;
    }

    /**
     * A null uri means the picker was closed without a choice. Otherwise the file must resolve to
     * an existing local path before it joins the list chosen by attachMode.
     */
    private void onMediaPicked(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String path = FileUtil.getPath(this, uri);
            if (new File(path).exists()) {
                addAttachmentView(path);
                return;
            }
            showErrorDialog(getString(R.string.error), "找不到檔案");
            return;
        }
        AppLog.debug("PhotoPicker", "No media selected");
    }

    /**
     * Ignored while the progress dialog is showing. The request uses eid when present and the id
     * otherwise, and the reply arrives as getReqleaveDownload.
     */
    private void requestDownloadFile(String fileKey, String fileName) {
        if (!progressDialog.isShowing()) {
            try {
                downloadFileName = fileName;
                String eid = formData.optString("eid");
                String leaveId = StringUtil.isBlank(eid) ? formData.optString("id") : eid;
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                JSONObject object = new JSONObject();
                object.put("eid", leaveId);
                object.put("file_key", fileKey);
                new LeaveAgentApi(this).downloadReqleave(appGlobals.getTargetUrlBase(), object, appGlobals.getAccessToken());
            } catch (Exception e) {
                AppLog.error(logTag, "webapi_getReqleaveDownload failed", e);
            }
        }
    }

    static ArrayList getExternalPersons(NewLeaveAgentApply2 r_2) {
        return r_2.externalPersons;
    }

    static AlleTextView getDetailText(NewLeaveAgentApply2 r_2) {
        return r_2.detailText;
    }

    /**
     * Turning the cycle switch on shows the weekday panel with every box cleared and resets the
     * durations. Turning it off resets the cycle state and re-prices the plain range.
     */
    private void onAbroadToggled(View view) {
        if (abroadSwitch.isChecked()) {
            cycleEnabled = true;
            dayListLayout.setVisibility(View.VISIBLE);
            cycleWeekdays = "";
            confirmCheckBox.setChecked(false);
            for (CheckBox box : checkBoxArray) {
                box.setChecked(false);
            }
            resetDurationViews();
            return;
        }
        resetSelections();
        checkDuplicateLeave();
    }

    static ArrayList getInternalPersons(NewLeaveAgentApply2 r_2) {
        return r_2.internalPersons;
    }


    /**
     * leaveSubTypes is the same array as abroadOptions, and checkBoxValues the same as
     * weekdayOrder.
     */
    private final String[] leaveSubTypes = abroadOptions;
    private final int[] checkBoxValues = weekdayOrder;
    private final List leaveTypeChoices = new ArrayList();
    private List selectedItems;
    private float dayCountF;
    private AlleTextView dateText;
    private AlleTextView amountText;
    private AlleTextView typeText;
    private AlleTextView statusText;
    private LinearLayout abroadLayout2;
    private boolean abroadNoticeLoaded;

    private void onModeFourClicked(View view) {
        attachMode = 4;
        showImageSourceDialog();
    }

    private void onModeThreeClicked(View view) {
        attachMode = 3;
        showImageSourceDialog();
    }

    private void onRangeSelected(String url, String fileName, View view) {
        requestDownloadFile(url, fileName);
    }

    /**
     * Applies the select-all state to every weekday box, then rebuilds the weekday string.
     */
    private void onSelectAllClicked(View view) {
        boolean checked = confirmCheckBox.isChecked();
        for (CheckBox cb : checkBoxArray) {
            cb.setChecked(checked);
        }
        refreshSelectedTypes();
    }

    private void onRefreshClicked(View view) {
        syncSelectAllCheckBox();
        refreshSelectedTypes();
    }

    private void onEditClicked(View view) {
        validateAndSubmit();
    }

    private void onBackClicked(View view) {
        closeScreen();
    }

    private void onReloadClicked(View view) {
        reloadPage();
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Despite the name, this handles the abroad place. Positions 0 and 1 clear the confirm box and
     * files, hide the generic file slot, may show the notice and fetch the rule. Any other
     * position resets the rule state and shows the generic slot.
     */
    private void selectLeaveType(int position) {
        if (position == 0 || position == 1) {
            String subType = leaveSubTypes[position];
            confirmCheck.setChecked(false);
            clearPhotoPaths();
            abroadLayout2.setVisibility(View.GONE);
            if (!abroadNoticeLoaded) {
                requestAbroadNotice(subType);
            }
            requestRegRule(subType);
        } else {
            resetAbroadViews();
            abroadLayout2.setVisibility(View.VISIBLE);
        }
    }

    // Joins the values of the checked boxes with "_" into the current sub type
    private void refreshSelectedTypes() {
        StringBuilder type = new StringBuilder();
        for (int i = 0; i < checkBoxArray.length; i++) {
            if (checkBoxArray[i].isChecked()) {
                if (type.length() > 0) {
                    type.append("_");
                }
                type.append(checkBoxValues[i]);
            }
        }
        currentSubType = type.toString();
        if (currentSubType.isEmpty()) {
            resetDurationViews();
        } else {
            checkDuplicateLeave();
        }
    }

    private LinearLayout cycleDateLayout;
    private AlleTextView altNameView;
    private AlleTextView specDateText;
    private String endDateValue;
    private final List holdItems = new ArrayList();
    private boolean isEditMode;

    /**
     * Shows a single-choice dialog for the given form field and stores the selection in the form data.
     */
    private void showChoiceDialog(String key) {
        String title = "";
        String[] options = new String[]{};
        String reqNo;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (key) {
            case "leave_type":
                title = "選擇請假類別";
                options = new String[leaveTypes.length()];
                for (int i = 0; i < leaveTypes.length(); i++) {
                    JSONObject leaveItem = leaveTypes.optJSONObject(i);
                    options[i] = leaveItem.has("name") ? leaveItem.optString("name") : "";
                }

                break;
            case "leave_sub_type":
                reqNo = formData.optString("reqclassify_no");
                if (reqNo.equals("12")) {
                    title = "選擇喪亡對象";
                    options = new String[bereavementTargets.length()];
                    for (int i = 0; i < bereavementTargets.length(); i++) {
                        JSONObject leaveItem = bereavementTargets.optJSONObject(i);
                        options[i] = leaveItem.optString("name");
                    }
                } else {
                    title = "選擇請假子類別";

                    // extraArray already holds only entries for this class, so every slot gets a
                    // label; a slot whose code did not match would stay null.
                    options = new String[extraArray.length()];
                    for (int i = 0; i < extraArray.length(); i++) {
                        JSONObject leaveItem = extraArray.optJSONObject(i);
                        String label = leaveItem.optString("label");
                        String code = leaveItem.optString("no");
                        if (code.equals(reqNo)) {
                            options[i] = label;
                        }
                    }
                }
                break;
            case "hold_dept":
                title = "選擇導護代理處室";
                // An extra last entry, "外聘教師", is added when external teachers exist. The click
                // handler checks for that label before indexing balanceArray.
                options = new String[balanceArray.length() + (cacheArray.length() > 0 ? 1 : 0)];
                for (int i = 0; i < balanceArray.length(); i++) {
                    JSONObject deptItem = balanceArray.optJSONObject(i);
                    options[i] = deptItem.has("dept_name") ? deptItem.optString("dept_name") : "";
                }
                if (cacheArray.length() > 0) {
                    options[options.length - 1] = "外聘教師";
                }
                break;
            case "hold_name":
                // Collects distinct position ids as a quoted list such as "'A','B'", finds the
                // contacts in those positions, removes the user, and rebuilds holdPosList in the
                // same order as the options.
                HashMap<String, String> posMap = new HashMap<>();
                title = "選擇導護代理人員";
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < holdPosList.length(); i++) {
                    JSONObject obj = holdPosList.optJSONObject(i);
                    // Both "pos_id" and "posid" are accepted. After a pick, holdPosList is rebuilt
                    // with "posid" entries, so opening this dialog again still finds the ids.
                    String pos_id = obj.has("pos_id") ? obj.optString("pos_id") : (obj.has("posid") ? obj.optString("posid") : "");
                    String pos_name = obj.has("pos_name") ? obj.optString("pos_name") : (obj.has("posname") ? obj.optString("posname") : "");
                    if (!posMap.containsKey(pos_id)) {
                        posMap.put(pos_id, pos_name);
                        code.append("'");
                        code.append(pos_id);
                        code.append("',");
                    }
                }
                if (!code.toString().equals("")) {
                    code = new StringBuilder(code.substring(0, code.length() - 1));
                    ContactRepository contactRepository = ContactRepository.getInstance(NewLeaveAgentApply2.this);
                    List<ContactInfo> list = findContactsByPositions(code.toString());
                    String myTeacherId = userInfo.getTeacherId();
                    for (int i = 0; i < list.size(); i++) {
                        String teacherId = list.get(i).getTeaId();
                        // The index steps back after a removal so the element that moved into this
                        // slot is not skipped.
                        if (myTeacherId != null && !myTeacherId.isEmpty() && myTeacherId.equals(teacherId)) {
                            list.remove(i);
                            i--;
                        }

                    }
                    options = new String[list.size()];
                    // holdPosList is replaced by one entry per person, in the same order as options.
                    // The hold_name click reads this array by index through getHoldPosList, and it
                    // needs the posid, posidName, teaid and teaName keys.
                    holdPosList = new JSONArray();
                    for (int i = 0; i < list.size(); i++) {
                        String teaName = list.get(i).getName();
                        String posID = list.get(i).getPosId();
                        String teaID = String.valueOf(list.get(i).getTeaId());
                        options[i] = teaName;
                        JSONObject item = new JSONObject();
                        try {
                            item.put("posid", posID);
                            item.put("posidName", posMap.get(posID));
                            item.put("teaid", teaID);
                            item.put("teaName", teaName);
                            holdPosList.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With no positions, the external department lists external teacher names from
                    // cacheArray; any other department gets an empty list.
                    if ("外聘教師".equals(holdDeptText.getText().toString())) {
                        options = new String[cacheArray.length()];
                        for (int i = 0; i < cacheArray.length(); i++) {
                            JSONObject deptItem = cacheArray.optJSONObject(i);
                            options[i] = deptItem.optString("out_name");
                        }
                    }
                }
                break;
            case "reason":
                title = "選擇請假事由";
                // "其他" sits at index 0, so preset reasons are shifted up by one.
                options = new String[filteredReasonArray.length() + 1];
                options[0] = "其他";
                for (int i = 1; i < filteredReasonArray.length() + 1; i++) {
                    JSONObject deptItem = filteredReasonArray.optJSONObject(i - 1);
                    options[i] = deptItem.optString("reason");
                }
                break;

            case "alt_dept":
                title = "選擇職務代理處室";
                options = new String[balanceArray.length() + (cacheArray.length() > 0 ? 1 : 0)];
                for (int i = 0; i < balanceArray.length(); i++) {
                    JSONObject deptItem = balanceArray.optJSONObject(i);
                    options[i] = deptItem.has("dept_name") ? deptItem.optString("dept_name") : "";
                }
                if (cacheArray.length() > 0) {
                    options[options.length - 1] = "外聘教師";
                }

                break;
            case "alt_name":
                HashMap<String, String> posMap3 = new HashMap<>();
                title = "選擇職務代理人員";
                StringBuilder code2 = new StringBuilder();
                for (int i = 0; i < altList.length(); i++) {
                    JSONObject obj = altList.optJSONObject(i);
                    String pos_id = obj.has("pos_id") ? obj.optString("pos_id") : (obj.has("posid") ? obj.optString("posid") : "");
                    String pos_name = obj.has("pos_name") ? obj.optString("pos_name") : (obj.has("posname") ? obj.optString("posname") : "");
                    if (!posMap3.containsKey(pos_id)) {
                        posMap3.put(pos_id, pos_name);
                        code2.append("'");
                        code2.append(pos_id);
                        code2.append("',");
                    }
                }
                AppLog.debug(logTag, "constr = " + code2);
                if (!code2.toString().equals("")) {
                    code2 = new StringBuilder(code2.substring(0, code2.length() - 1));
                    ContactRepository contactRepository = ContactRepository.getInstance(NewLeaveAgentApply2.this);
                    List<ContactInfo> list = findContactsByPositions(code2.toString());
                    String myTeacherId = userInfo.getTeacherId();
                    for (int i = 0; i < list.size(); i++) {
                        String teacherId = list.get(i).getTeaId();
                        if (myTeacherId != null && !myTeacherId.isEmpty() && myTeacherId.equals(teacherId)) {
                            list.remove(i);
                            i--;
                        }

                    }
                    options = new String[list.size()];
                    altList = new JSONArray();
                    for (int i = 0; i < list.size(); i++) {
                        String teaName = list.get(i).getName();
                        String posID = list.get(i).getPosId();
                        String teaID = String.valueOf(list.get(i).getTeaId());
                        options[i] = teaName;
                        JSONObject item = new JSONObject();
                        try {
                            item.put("posid", posID);
                            item.put("posidName", posMap3.get(posID));
                            item.put("teaid", teaID);
                            item.put("teaName", teaName);
                            altList.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if ("外聘教師".equals(altDeptText.getText().toString())) {
                        options = new String[cacheArray.length()];
                        for (int i = 0; i < cacheArray.length(); i++) {
                            JSONObject deptItem = cacheArray.optJSONObject(i);
                            options[i] = deptItem.optString("out_name");
                        }
                    }
                }
                break;
            default:
                return;
        }

        builder.setTitle(title);
        String[] finalOptions = options;
        // Starts with nothing checked and closes on the first pick.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {

                    switch (key) {
                        case "leave_type":
                            // A new class resets the sub type label and spec_type, then rebuilds
                            // the visible blocks for the new rule.
                            JSONObject item = getLeaveTypes(NewLeaveAgentApply2.this).optJSONObject(which);
                            String no = item.optString("no");
                            String name = item.optString("name");
                            getLeaveTypeText(NewLeaveAgentApply2.this).setText(name);
                            getFormData(NewLeaveAgentApply2.this).put("reqclassify_name", name);
                            getFormData(NewLeaveAgentApply2.this).put("reqclassify_no", no);
                            getApproverText(NewLeaveAgentApply2.this).setText("選擇請假子類別");
                            getFormData(NewLeaveAgentApply2.this).remove("spec_type");
                            triggerApplyLeaveType(NewLeaveAgentApply2.this);
                            break;
                        case "leave_sub_type":
                            String reqclassify_no = getFormData(NewLeaveAgentApply2.this).optString("reqclassify_no");
                            if (reqclassify_no.equals("12")) {
                                JSONObject item2 = getBereavementTargets(NewLeaveAgentApply2.this).optJSONObject(which);
                                String code = item2.optString("code");
                                String name2 = item2.optString("name");
                                getApproverText(NewLeaveAgentApply2.this).setText(name2);
                                getFormData(NewLeaveAgentApply2.this).put("object", code);

                            } else {
                                JSONObject item2 = getItemsArray(NewLeaveAgentApply2.this).optJSONObject(which);
                                String label = item2.optString("label");
                                String value = item2.optString("value");
                                getApproverText(NewLeaveAgentApply2.this).setText(label);
                                getFormData(NewLeaveAgentApply2.this).put("spec_type", value);
                                // For class 14, sub type 3 shows the true-date block with the
                                // rule's label; other sub types hide it.
                                if (reqclassify_no.equals("14")) {
                                    if (value.equals("3")) {
                                        JSONObject mm = (JSONObject) getLeaveTypeMap(NewLeaveAgentApply2.this).get(reqclassify_no);
                                        String turedate_desc = mm.optString("turedate_desc", "事實發生日");
                                        getCycleDateLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                                        getSpecDateText(NewLeaveAgentApply2.this).setText(turedate_desc);

                                    } else {
                                        getCycleDateLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                                    }
                                }
                            }

                            break;
                        case "alt_dept":
                            // org.json removes a key when put is given null, so the external
                            // choice stores alt_dept "reqout" and drops alt_dept_name.
                            if ("外聘教師".equals(finalOptions[which])) {
                                getAltDeptText(NewLeaveAgentApply2.this).setText("外聘教師");
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept", "reqout");
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept_name", null);
                                setAltList(NewLeaveAgentApply2.this, new JSONArray());
                            } else {
                                JSONObject person = getBalanceArray(NewLeaveAgentApply2.this).optJSONObject(which);
                                String dept_id = person.optString("dept_id");
                                String dept_name = person.optString("dept_name");
                                setAltList(NewLeaveAgentApply2.this, person.optJSONArray("positions") == null ? new JSONArray() : person.optJSONArray("positions"));
                                getAltDeptText(NewLeaveAgentApply2.this).setText(dept_name);
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept", dept_id);
                                getFormData(NewLeaveAgentApply2.this).put("alt_dept_name", dept_name);
                            }
                            // Changing department invalidates the chosen person, so the name label
                            // and all person keys are cleared.
                            getAltNameText(NewLeaveAgentApply2.this).setText("選擇人員");
                            getFormData(NewLeaveAgentApply2.this).remove("alt_posid");
                            getFormData(NewLeaveAgentApply2.this).remove("alt_posid_name");
                            getFormData(NewLeaveAgentApply2.this).remove("req_alt");
                            getFormData(NewLeaveAgentApply2.this).remove("req_alt_name");
                            break;
                        case "alt_name":
                            getAltNameText(NewLeaveAgentApply2.this).setText(finalOptions[which]);
                            // External teachers come from cacheArray by index and store only their
                            // id; no leave check is run for them.
                            if ("外聘教師".equals(getAltDeptText(NewLeaveAgentApply2.this).getText().toString())) {
                                JSONObject person = getJsonItems(NewLeaveAgentApply2.this).optJSONObject(which);
                                getFormData(NewLeaveAgentApply2.this).put("alt_posid", null);
                                getFormData(NewLeaveAgentApply2.this).put("alt_posid_name", null);
                                getFormData(NewLeaveAgentApply2.this).put("req_alt", person.optInt("id"));
                                getFormData(NewLeaveAgentApply2.this).put("req_alt_name", null);
                            } else {
                                // Internal picks read the rebuilt altList, whose entries hold the
                                // posid, posidName, teaid and teaName keys, and then check that
                                // teacher's leave.
                                JSONObject item2 = getAltList(NewLeaveAgentApply2.this).getJSONObject(which);
                                String teaName = item2.getString("teaName");
                                String posidName = item2.getString("posidName");
                                String posid = item2.getString("posid");
                                String teaID = item2.getString("teaid");

                                getFormData(NewLeaveAgentApply2.this).put("alt_posid", posid);
                                getFormData(NewLeaveAgentApply2.this).put("alt_posid_name", posidName);
                                getFormData(NewLeaveAgentApply2.this).put("req_alt", Integer.parseInt(teaID));
                                getFormData(NewLeaveAgentApply2.this).put("req_alt_name", teaName);
                                loadPersonDetail(teaID, "alt");

                            }
                            break;
                        case "hold_dept":
                            if ("外聘教師".equals(finalOptions[which])) {
                                getHoldDeptText(NewLeaveAgentApply2.this).setText("外聘教師");
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept", "reqout");
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept_name", null);
                                setHoldPosList(NewLeaveAgentApply2.this, new JSONArray());
                            } else {
                                JSONObject person = getBalanceArray(NewLeaveAgentApply2.this).optJSONObject(which);
                                String dept_id = person.optString("dept_id");
                                String dept_name = person.optString("dept_name");
                                setHoldPosList(NewLeaveAgentApply2.this, person.optJSONArray("positions") == null ? new JSONArray() : person.optJSONArray("positions"));
                                getHoldDeptText(NewLeaveAgentApply2.this).setText(dept_name);
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept", dept_id);
                                getFormData(NewLeaveAgentApply2.this).put("hold_dept_name", dept_name);
                            }
                            getHoldNameText(NewLeaveAgentApply2.this).setText("選擇人員");
                            getFormData(NewLeaveAgentApply2.this).remove("hold_posid");
                            getFormData(NewLeaveAgentApply2.this).remove("hold_posid_name");
                            getFormData(NewLeaveAgentApply2.this).remove("req_hold");
                            getFormData(NewLeaveAgentApply2.this).remove("req_hold_name");
                            break;
                        case "hold_name":
                            getHoldNameText(NewLeaveAgentApply2.this).setText(finalOptions[which]);
                            if ("外聘教師".equals(getHoldDeptText(NewLeaveAgentApply2.this).getText().toString())) {
                                JSONObject person = getJsonItems(NewLeaveAgentApply2.this).optJSONObject(which);
                                getFormData(NewLeaveAgentApply2.this).put("hold_posid", null);
                                getFormData(NewLeaveAgentApply2.this).put("req_hold", person.optInt("id"));
                                getFormData(NewLeaveAgentApply2.this).put("req_hold_name", null);
                            } else {
                                JSONObject item2 = getHoldPosList(NewLeaveAgentApply2.this).getJSONObject(which);
                                String teaName = item2.getString("teaName");
                                String posidName = item2.getString("posidName");
                                String posid = item2.getString("posid");
                                String teaID = item2.getString("teaid");

                                getFormData(NewLeaveAgentApply2.this).put("hold_posid", posid);
                                getFormData(NewLeaveAgentApply2.this).put("hold_posid_name", posidName);
                                getFormData(NewLeaveAgentApply2.this).put("req_hold", Integer.parseInt(teaID));
                                getFormData(NewLeaveAgentApply2.this).put("req_hold_name", teaName);
                                loadPersonDetail(teaID, "hold");

                            }
                            break;
                        case "reason":
                            getReasonText(NewLeaveAgentApply2.this).setText(finalOptions[which]);
                            // Index 0 is "其他" and shows the free-text box; a preset hides it.
                            if (which == 0) {
                                getReasonEdit(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);

                            } else {
                                getReasonEdit(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            }
                            break;


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    static JSONArray getHoldPosList(NewLeaveAgentApply2 apply) {
        return apply.holdPosList;
    }

    static AlleTextView getActualDateText(NewLeaveAgentApply2 apply) {
        return apply.actualDateText;
    }

    private void startDownload(String url, String fileName) {
        DownloadUtil.downloadToStorage(this, url, fileName);
    }

    static PermissionChecker getPermissionChecker(NewLeaveAgentApply2 apply) {
        return apply.permissionChecker;
    }

    static AlleTextView getSpecDateText(NewLeaveAgentApply2 apply) {
        return apply.specDateText;
    }

    /**
     * Opens mac_url from the rule in an outside app; a blank URL does nothing, and no handler
     * shows an error dialog.
     */
    private void openMacUrl() {
        String url = appConfig.optString("mac_url");
        if (!StringUtil.isBlank(url)) {
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return;
            } catch (Exception e) {
                AppLog.error(logTag, "openMacUrl failed", e);
                showErrorDialog(getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.notice),
                        "無法開啟連結");
                return;
            }
        }
    }

    private TagFlowLayout abroadPlaceTagFlow;
    private AlleTextView subtitleText;
    private TagFlowLayout ctcTagFlow;
    private AlleTextView noteText;
    private TagFlowLayout reqSupplyTagFlow;
    private LinearLayout altRowLayout;
    private LinearLayout extraSectionLayout;
    private CheckBox selectAllCheckBox;
    private float marginQuarter;
    private LinearLayout detailSectionLayout;
    private LinearLayout supplyPanelLayout;
    private CheckBox customOptionCheck;
    private LinearLayout requiredPanelLayout;
    private String pmAttachHour;
    private AlleTextView c14Text;
    private String pmAttachMinute;
    private AlleTextView macConfirmLabelText;
    private String pmDetachHour;
    private AlleTextView macSectionTitleText;
    private String pmDetachMinute;
    private AlleTextView macRegLabelText;
    private AlleTextView macRegRequiredText;
    private AlleTextView macRegAddFileText;
    private String restStartTime;
    private AlleTextView macRegFilenameText;
    private String restEndTime;
    private AlleTextView macReportAddFileText;
    private RadioButton customRadioButton;
    private JSONArray optionArray;
    private JSONArray recordArray;
    private int requiredCheckedCount;
    private String regShotFileName;
    private String reportFileName;
    private boolean fillSavedFields;
    private String selectedFileName;

    private void showImageSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件"}, -1, (dialog, which) -> {
                    dialog.dismiss();
                    switch (which) {
                        case 0: setPhotoFile(this, getAttachmentHelper(this).takePhoto());break;
                        case 1: getFileUtil(this).pickImage(photoPickerLauncher);break;
                        case 2: getFileUtil(this).pickFile("application/*");break;
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Hides every optional block, resets the reason controls, gives a new request today's date and
     * rebinds the three tag rows. The custom radio decides whether the end date controls show.
     */
    private void updateVisibilityByType() {
        extraSectionLayout.setVisibility(View.GONE);
        c14BlockLayout.setVisibility(View.GONE);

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

        // Only a request without req_start gets defaults, so an edited request keeps its own
        // times. With blank attendance hours each part becomes "00".
        if (!formData.has("req_start")) {
            try {
                String nowDate = DateTools.currentTimestamp(8);

                String req_start = String.format("%s%s%s",
                        nowDate, (StringUtil.isBlank(amAttachHour) ? "00" : amAttachHour), (StringUtil.isBlank(amAttachMinute) ? "00" : amAttachMinute)
                );

                // The default end uses the morning end hour, so a start of 08:00 and a morning end
                // of 12:00 on today give ...0800 to ...1200.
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

        radioBtn_allday.callOnClick();
    }

    /**
     * Stores the rule and updates the required panel: a hint when not required, the label texts
     * and required markers, then shows the panel and hides the generic file slot. Saved panel
     * fields are restored once, while fillSavedFields is set.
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

        if (fillSavedFields) {
            applyConfirmFields();
            fillSavedFields = false;
        }
    }

    // Restores the saved confirm flag and uploaded file names from the form data.
    private void applyConfirmFields() {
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

    /**
     * Reads the margin dimensions that later styling uses, then paints the two substitute buttons
     * and the cycle panel.
     */
    private void applyThemeColors() {
        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        marginFull = viewStyler.getDimen(R.dimen.margin);
        marginPlusHalf = viewStyler.getDimen(R.dimen.margin_plus_half);

        viewStyler.reset()
                .gradient(new String[]{"#3199c4", "#1179a4"}, GradientDrawable.Orientation.TOP_BOTTOM)
                .cornerRadius(marginHalf)
                .cornerRadius(marginHalf)
                .applyTo(confirmButton);

        viewStyler.reset()
                .gradient(new String[]{"#d95941", "#b93921"}, GradientDrawable.Orientation.TOP_BOTTOM)
                .cornerRadius(marginHalf)
                .cornerRadius(marginHalf)
                .applyTo(clearSubstituteButton);

        viewStyler.reset()
                .backgroundColor("#EAF3FB")
                .cornerRadius(marginHalf)
                .applyTo(abroadDetailLayout);
    }

    /**
     * Adds up day, hour and minute totals over the remaining cycle entries, converts them with
     * toHours for totalDays and hides the substitute block once no entries remain.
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

        totalDays = ApiResultHelper.toHours(total_day, total_hour, total_min);
        dayHourText.setText(String.format("%d日 %d小時 %d分", total_day, total_hour, total_min));

        if (cycleDateArray.length() == 0) substituteLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the teacher adapter for the current dialog's recycler once; later searches only swap
     * its data.
     */
    private void showReasonList(ArrayList item, String selectPeriod) {
        if (attachAdapter == null) {
            attachRecycler.setLayoutManager(new LinearLayoutManager(this));
            attachAdapter = new ReasonAdapter(this, item, selectPeriod);
            attachRecycler.setAdapter(attachAdapter);
            return;
        }

        attachAdapter.setData(item, selectPeriod);
    }

    /**
     * Returns a copy without the entries whose key equals value; null entries are dropped as well.
     * The source array is not changed.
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

    /**
     * Runs only for classes with showc14. It adds one yyyyMMdd entry per day from start to end
     * inclusive, so a start and end two days apart give three entries, then rebinds the card row.
     */
    private void loadCtcDates() {
        String reqclassify_no = formData.optString("reqclassify_no");
        JSONObject checkIdRule = (JSONObject) leaveTypeMap.get(reqclassify_no);

        if (checkIdRule == null) return;

        checkIdRule.optBoolean("card");
        boolean showc14Rule = checkIdRule.optBoolean("showc14");

        if (!showc14Rule) return;

        cardSelections = new ArrayList();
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

    /**
     * Resets a panel file slot to the "no file" text with no link styling.
     */
    private void resetFileView(AlleTextView view) {
        view.setText("未選任何檔案");
        view.setTextColor(Color.parseColor("#5c5c5c"));
        view.getPaint().setUnderlineText(false);
        view.setOnClickListener(null);
    }

    /**
     * Turns the cycle feature off: clears the weekday string, the switch, the panel and every box,
     * then the durations.
     */
    private void resetSelections() {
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
        View.OnClickListener toggle = this::onRefreshClicked;
        for (CheckBox cb : checkBoxArray) cb.setOnClickListener(toggle);
        selectAllCheckBox.setOnClickListener(this::onSelectAllClicked);
    }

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

    static void setHoldPosList(NewLeaveAgentApply2 activity, JSONArray array) {
        activity.holdPosList = array;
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

    /**
     * The download callback may run off the main thread, so the file is opened on the UI thread.
     */
    @Override
    public void onDownloadResult(JSONObject result, String fullPath) {
        runOnUiThread(() -> openDownloadedFile(fullPath));
    }

    /**
     * Reports an upload or request error. Text up to the first colon is cut, so "E1:text" shows
     * "text"; without a colon the whole message stays. A whitelist message is replaced by the list
     * of allowed extensions.
     */
    @Override
    public void onResult(JSONObject result, String fullPath) {
        progressDialog.dismiss();

        String getMessage;

        if (result.has("message")) {
            getMessage = result.optString("message");
        } else {
            getMessage = getString(R.string.unkoown_error);
        }

        getMessage = getMessage.substring(getMessage.indexOf(":") + 1);

        if (getMessage.contains("白名單")) {
            getMessage = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
        }

        showErrorDialog(getString(R.string.error), getMessage);
    }

        private String cycleDayString;
        private int att;
        private AlleTextView attendanceText, altNameLabel;
        private CheckBox countBreakCheckBox;


    /**
     * Central dispatch for replies, switched on the api name. Each case stores its data and, for
     * startup replies, calls onLoadStep.
     */
    @Override
    public void onResultArray(JSONArray array, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + array + " extra = " + extra);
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
                // Rows are grouped by consecutive lsn_date: a new list starts whenever the date
                // changes, so the grouping relies on the reply arriving ordered by date.
                extraParams.clear();
                selectedPersons.clear();
                if (array.length() > 0) {
                    substituteLayout.setVisibility(View.VISIBLE);
                    ArrayList classList = new ArrayList();
                    String datPre = "";
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (!datPre.equals(object.optString("lsn_date"))) {
                            classList = new ArrayList();
                            datPre = object.optString("lsn_date");
                        }
                        classList.add(object);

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

                // Rebuilds the unavailable map before opening the dialog so ReasonAdapter filters
                // against the current lessons.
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
            case "getReqleaveTool_hold": // 請假檢核用
                if (array.length() > 0) {
                    JSONObject response = array.optJSONObject(0);
                    // A teacher already on leave only triggers a warning; the pick stays in
                    // formData.
                    boolean canLeave = response.optBoolean("is_at_school");
                    if (!canLeave) showErrorDialog(getString(R.string.notice), String.format("%s於您的請假時間內已請假，無法擔任導代", holdNameText.getText().toString()));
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
                // Stores the eight attendance time parts used whenever start and end are rebuilt,
                // and shows them in the work-time line.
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

            // Sums the priced totals, lists the dates flagged with can_leave as duplicates joined
            // by "、", then builds date_info either from the cycle days or as one range. After that
            // it re-checks any picked proxies and reloads the lesson schedule.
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
                    totalDays += ApiResultHelper.toHours(jsonObject.optInt("total_days"), jsonObject.optInt("total_hours"), jsonObject.optInt("total_mins"));

                    if (jsonObject.has("can_leave")) {
                        startDate = DateTools.formatDate(startDate, "YYY-MM-dd(E)");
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
                    object.put("start_date", startTime.substring(0, 8));
                    object.put("end_date", endTime.substring(0, 8));

                    // Custom times are cut from the twelve-digit values: characters 8 to 10 are
                    // the hour and 10 to 12 the minute.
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
                // The sub type label is restored here when an edited request already has a class
                // and spec_type.
                allReasonArray = extra.has("spectypes") ? extra.optJSONArray("spectypes") : new JSONArray();
                String clsNoStr = formData.optString("reqclassify_no");
                String specTypeStr = formData.optString("spec_type");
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
                // leaveStatus is already set, because this request is sent only from the
                // getTeaStatus reply, so the unit overrides match the user's status.
                leaveTypeMap = new HashMap();
                String clsNo = "";
                for (int i = 0; i < leaveTypes.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    clsNo = obj.optString("no");
                    leaveTypeMap.put(clsNo, obj);
                }

                JSONArray reqlimitday = extra.getJSONArray("reqlimitdays");
                String statue = "", unit = "";
                attachmentMap = new HashMap();
                for (int i = 0; i < reqlimitday.length(); i++) {
                    JSONObject limitday = reqlimitday.getJSONObject(i);
                    clsNo = limitday.has("no") ? limitday.getString("no") : "";
                    statue = limitday.has("statue_no") ? limitday.getString("statue_no") : "";
                    unit = limitday.has("unit") ? limitday.getString("unit") : "";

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
                    // The comp unit and status must arrive before the leave types, sub types and
                    // attendance times, which all depend on leaveStatus; those three loads
                    // therefore start here.
                    cpsUnit = object.optString("cps_unit");
                    leaveStatus = object.optString("leavestatue");
                    loadLeaveTypes();
                    loadSpecTypes();
                    loadAttendanceDetail();
                } else {
                    ApiResultHelper.showNoData(this, apiName);
                }

                // Missing proxy or hold lists become empty arrays so the quick pick lines still
                // build.
                altTeacherArray = extra.optJSONArray("req_alts") == null ? new JSONArray() : extra.optJSONArray("req_alts");
                holdTeacherArray = extra.optJSONArray("req_holds") == null ? new JSONArray() : extra.optJSONArray("req_holds");
                setupQuickSelectLinks();
                onLoadStep();
                break;
            case "setReqleave":
            case "newReqleave":
                int value = 0;
                JSONObject calResult = array.length() > 0 ? array.optJSONObject(0) : new JSONObject();
                value = calResult.optInt("value");
                // A value of 1 or more means success, and the toast depends on whether the request
                // was saved or sent. For value 0 the message is message, else error_message, else
                // the error_messages array with quotes and brackets removed, so ["a","b"] shows
                // a,b.
                if (value >= 1) {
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

                    if (StringUtil.isBlank(message)) {
                        if (!StringUtil.isBlank(error_message)) message = error_message;
                        else if (error_messages != null && error_messages.length() > 0)
                            message = error_messages.toString().replaceAll("\"", "").replaceAll("\\[", "").replaceAll("]", "");
                        else message = getString(R.string.unkoown_error);
                    }

                    showErrorDialog(getString(R.string.error), message);
                }
                break;
            // The reply's uuid forms the binary download URL, saved under the name remembered by
            // requestDownloadFile.
            case "getReqleaveDownload": // 檔案下載
                // extra : uuid
                String uuid = extra.has("uuid") ? extra.getString("uuid") : "";
                String downloadUrl = appGlobals.getTargetUrlBase() + "/oauth_download/service/binary/" + uuid;
                startDownload(downloadUrl, downloadFileName);
                break;

            // Upload replies are named "uploadData_N", where N is the code given to
            // uploadAttachment. "uploadData_2" lowers currentPage and stores the server path as
            // file2.
            default:
                String apiID[] = apiName.split("_");
                String result = apiID[1];

                if (apiID[0].equals("uploadData")) {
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
                                        // Keeps the path from "/central" onward, the same form as
                                        // already-uploaded files.
                                        String extraFile = filefullpath.substring(filefullpath.indexOf("/central"));

                                        detailJson.put("file" + result, extraFile);
                                    }
                                }
                            }
                        }
                    } else if (Integer.parseInt(result) == 4) { // 出國報告上傳附件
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

                    // The reply that brings all three upload counters to zero sends the request.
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
        if (checkEnabled) {
            try {
                String startTime = formData.optString("req_start");
                String endTime = formData.optString("req_end");
                String subType = formData.optString("reqclassify_no");
                String allday = formData.optString("allday");
                formData.optString("c14");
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

                // Class 1 loads card dates here only while checkedCount is 0.
                if (subType.equals("1") && checkedCount == 0) {
                    loadCtcDates();
                }
                if (subType.equals("")) { //假別尚未選擇，結束API呼叫，並提醒使用者選擇假別
                    showErrorDialog(getString(R.string.notice), "請選擇假別");
                    return;
                }
                // A start after the end returns quietly without a request; validateAndSubmit
                // reports this case to the user.
                if (Long.parseLong(startTime) > Long.parseLong(endTime)) { //起始日期不能大於結束日期
                    AppLog.debug(logTag, "請假日期設定錯誤");
                    return;
                }
                progressDialog.setMessage(getString(R.string.leave_agent_loading_check_dul));
                progressDialog.show();
                JSONObject obj = new JSONObject();
                obj.put("start_date", startTime.substring(0, 8));
                obj.put("end_date", endTime.substring(0, 8));
                // The weekday string is sent only while the cycle switch is on.
                obj.put("cycle_day_str", cycleEnabled ? currentSubType : "");
                obj.put("day_type", allday);
                if ("3".equals(allday)) {
                    obj.put("start_hr", startTime.substring(8, 10));
                    obj.put("end_hr", endTime.substring(8, 10));
                    obj.put("start_min", startTime.substring(10, 12));
                    obj.put("end_min", endTime.substring(10, 12));
                }
                obj.put("holiday", holidayCheckBox.isChecked() ? "1" : "");
                obj.put("count_break", countBreakCheckBox.isChecked() ? "1" : "");
                obj.put("no", leaveStatus);
                obj.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
                obj.put("reqclassify_no", subType);
                obj.put("angular", "1");

                new LeaveAgentApi(this).getReqCycleDate(appGlobals.getTargetUrlBase(), obj, appGlobals.getAccessToken());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取得老師的上下班時間
     */
    protected void loadAttendanceDetail() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "attdetbydate");
            obj.put("leavestatue", leaveStatus);
            obj.put("date", DateTools.currentTimestamp(8));

            new LeaveAgentApi(this).queryReqstatue("getAttdetbydate", appGlobals.getTargetUrlBase(), obj, appGlobals.getAccessToken());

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
            if (!StringUtil.isBlank(searchKeyword)) {
                obj.put("keyword", searchKeyword);
            }

            new LeaveAgentApi(this).queryReqout("getDialogReqout", appGlobals.getTargetUrlBase(), obj, appGlobals.getAccessToken());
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
            if (!StringUtil.isBlank(searchKeyword)) {
                obj.put("keyword", searchKeyword);
            }

            new AccessTokenApi(this).queryTeacherInfo("getDialogTeainfo", appGlobals.getTargetUrlBase(), obj, appGlobals.getAccessToken());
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
            obj.put("getreqlimitday", "1");
            obj.put("angular", "1");

            new LeaveAgentApi(this).queryReqclassify("getLeaveType", appGlobals.getTargetUrlBase(), obj, appGlobals.getAccessToken());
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
            obj.put("leavestatue", leaveStatus);
            obj.put("angular", "1");

            new LeaveAgentApi(this).queryReqclassify("getSpectype", appGlobals.getTargetUrlBase(), obj, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得假別12的對象選項
     */
    protected void loadReqClassify() {
        try {
            JSONObject object = new JSONObject();
            object.put("method", "reqclassify12object");
            object.put("angular", "1");

            new LeaveAgentApi(this).queryReqclassify("getReqclassify12object", appGlobals.getTargetUrlBase(), object, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens showChoiceDialog for one of the row keys handled there.
     */
    static void forwardInput(NewLeaveAgentApply2 a, String key) { a.showChoiceDialog(key); }

    static String accessTag(NewLeaveAgentApply2 a) { return a.logTag; }

    static JSONObject accessFormData(NewLeaveAgentApply2 a) { return a.formData; }

    static int accessC14Index(NewLeaveAgentApply2 a) { return a.c14Index; }

    static void accessSetTempC14Index(NewLeaveAgentApply2 a, int index) { a.c14Index = index; }

    static void accessSetAbroadPlaceIndex(NewLeaveAgentApply2 a, int index) { a.nationIndex = index; }

    static void selectLeaveType(NewLeaveAgentApply2 a, int index) { a.selectLeaveType(index); }

    static int accessReqSupplyIndex(NewLeaveAgentApply2 a) { return a.supplyIndex; }

    static void accessSetTempReqSupplyIndex(NewLeaveAgentApply2 a, int index) { a.supplyIndex = index; }

    static void accessSetAttachmentLabel(NewLeaveAgentApply2 a, String label) { a.reqOnselected = label; }

    static LayoutInflater accessInflater(NewLeaveAgentApply2 a) { return a.inflater; }

    static AlleTextView getAltDeptText(NewLeaveAgentApply2 a) { return a.altDeptText; }

    static AlleTextView getAltNameText(NewLeaveAgentApply2 a) { return a.altNameText; }

    static AlleTextView getHoldDeptText(NewLeaveAgentApply2 a) { return a.holdDeptText; }

    static AlleTextView getHoldNameText(NewLeaveAgentApply2 a) { return a.holdNameText; }

    static AlleTextView getLeaveStartDateText(NewLeaveAgentApply2 a) { return a.tv_leave_sdate; }

    static AlleTextView getLeaveEndDateText(NewLeaveAgentApply2 a) { return a.tv_leave_edate; }

    static AlleTextView getLeaveToEndDateText(NewLeaveAgentApply2 a) { return a.tv_leave_to_edate; }

    static LinearLayout getLeaveEndDateLayout(NewLeaveAgentApply2 a) { return a.linear_leave_edate; }

    static AlleTextView getCycleLabelText(NewLeaveAgentApply2 a) { return a.tv_cycle_label; }

    static AlleTextView getApproverText(NewLeaveAgentApply2 a) { return a.approverText; }

    static AlleTextView getLeaveTypeText(NewLeaveAgentApply2 a) { return a.leaveTypeText; }

    static AlleTextView getReasonText(NewLeaveAgentApply2 a) { return a.reasonText; }

    static AlleTextView getTrueDateText(NewLeaveAgentApply2 a) { return a.trueDateText; }

    static EditText getReasonEdit(NewLeaveAgentApply2 a) { return a.reasonEdit; }

    static LinearLayout getSubstituteScheduleLayout(NewLeaveAgentApply2 a) { return a.linear_substitute_class_schedule; }

    static LinearLayout getSubstituteButtonLayout(NewLeaveAgentApply2 a) { return a.linear_substitute_button_layout; }

    static LinearLayout getCycleDateLayout(NewLeaveAgentApply2 a) { return a.cycleDateLayout; }

    static LinearLayout getRequiredPanel(NewLeaveAgentApply2 a) { return a.requiredPanelLayout; }

    static CheckBox getOnlySubstituteCheckBox(NewLeaveAgentApply2 a) { return a.onlyShowAvailableCheckBox; }

    static ViewStyler getViewStyler(NewLeaveAgentApply2 a) { return a.viewStyler; }

    static float getCornerRadius(NewLeaveAgentApply2 a) { return a.cornerRadius; }

    static float getMarginPlusHalf(NewLeaveAgentApply2 a) { return a.marginPlusHalf; }

    static float getMarginFull(NewLeaveAgentApply2 a) { return a.marginFull; }

    static AppGlobals getAppGlobals(NewLeaveAgentApply2 a) { return a.appGlobals; }

    static String getFirstPhotoPath(NewLeaveAgentApply2 a) { return a.firstPhotoPath; }

    static JSONObject getDraftJson(NewLeaveAgentApply2 a) { return a.appConfig; }

    static List getAttachmentFiles(NewLeaveAgentApply2 a) { return a.attachmentFiles; }

    static List getAbroadFiles(NewLeaveAgentApply2 a) { return a.abroadFiles; }

    static LinearLayout getAttachmentListLayout(NewLeaveAgentApply2 a) { return a.attachmentListLayout; }

    static LinearLayout getAbroadFileListLayout(NewLeaveAgentApply2 a) { return a.abroadFileListLayout; }

    static AlleTextView getAddAttachmentText(NewLeaveAgentApply2 a) { return a.addAttachmentText; }

    static AlleTextView getAddAbroadFileText(NewLeaveAgentApply2 a) { return a.addAbroadFileText; }

    static void setAttachmentCount(NewLeaveAgentApply2 a, int count) { a.att = count; }

    static void setSearchKeyword(NewLeaveAgentApply2 a, String keyword) { a.searchKeyword = keyword; }

    static String getPmStartHour(NewLeaveAgentApply2 a) { return a.pmAttachHour; }

    static String getPmAttachMinute(NewLeaveAgentApply2 a) { return a.pmAttachMinute; }

    static String getAmDetachHour(NewLeaveAgentApply2 a) { return a.amDetachHour; }

    static JSONArray getJsonItems(NewLeaveAgentApply2 a) { return a.cacheArray; }

    static void validateAndSubmit(NewLeaveAgentApply2 a) { a.validateAndSubmit(); }

    static double getTotalHours(NewLeaveAgentApply2 a) { return a.totalDays; }

    static PermissionChecker getAttachmentHelper(NewLeaveAgentApply2 a) { return a.personSearcher; }

    static FileUtil getFileUtil(NewLeaveAgentApply2 a) { return a.dialogHelper; }

    /**
     * Proxy picks from quick links, edited data and the choice dialog all end in the same leave
     * check.
     */
    private void applySelection(String teaId, String type) {
        checkTeacherLeave(teaId, type);
    }

    private void applyTeacherList(String teaId, String type) {
        checkTeacherLeave(teaId, type);
    }

    private void loadPersonDetail(String teaId, String type) {
        checkTeacherLeave(teaId, type);
    }

    private void clearSubstituteSelection() {
        loadUnavailableSubstitutes();
    }

    private void showPeriodNoticeDialog() {
        showCycleSaveNotice();
    }

    private void requestAbroadNotice(String nation) {
        requestGoAbroadNotice(nation);
    }

    private void reloadPage() {
        openMacUrl();
    }

    private void refreshCycleView() {
        loadSubstituteSchedule();
    }

    /**
     * Five of the nine startup requests start here; getReqclassify12object starts from init, and
     * three more start from the getTeaStatus reply.
     */
    private void loadDefaults() {
        loadTeacherStatus();
        loadSchoolPositions();
        loadReasons();
        loadOutRecords();
        loadRequiredAlt();
    }

    private void finishUpload() {
        submitLeave();
    }

    private void onSubmitComplete() {
        submitLeave();
    }

    // 代課方式名稱換成代碼
    private String supplyValueOf(String label) {
        JSONArray options = ApiResultHelper.getSupplyOptions();
        for (int i = 0; i < options.length(); i++) {
            if (options.optJSONObject(i).optString("label").equals(label)) return options.optJSONObject(i).optString("value");
        }
        return "";
    }

    // 職務代碼清單（'A1','B2'）內的聯絡人
    private List<ContactInfo> findContactsByPositions(String posIds) {
        List<ContactInfo> list = new ArrayList<>();
        for (ContactInfo c : ContactRepository.getInstance(this).getContacts()) {
            if (posIds.contains("'" + c.getPosId() + "'")) list.add(c);
        }
        return list;
    }


    private ArrayList candidateList;
    private JSONArray resultArray;
    private final int[] optionValues = {};
    private boolean requireAlt;

    // ─── HTTP 請求 ────────────────────────────────────────────────────────────

    //查核教師於請假期間是否已有請假
    protected void checkTeacherLeave(String teaId, String type) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("angular", "1");
            postBody.put("method", "checkTeacherHasLeave");
            postBody.put("date_info", cycleDates);
            postBody.put("teaid", teaId);

            new LeaveAgentApi(this).queryReqleaveTool(String.format("getReqleaveTool_%s", type), appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢公差紀錄
    protected void loadOutRecords() {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("only_visible", "1");
            postBody.put("angular", "1");
            new LeaveAgentApi(this).queryReqout("getReqout", appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢假別選項
    protected void loadReasons() {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("angular", "1");
            new LeaveAgentApi(this).queryReqreason("getReqreason", appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢學校職稱
    protected void loadSchoolPositions() {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("angular", "1");
            new AccessTokenApi(this).getSchPosition("getSchposition", appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢請假期間的代課課表
    protected void loadSubstituteSchedule() {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            postBody.put("date_info", cycleDates);
            postBody.put("angular", "1");
            new LeaveAgentApi(this).querySublsn("getSubstituteClassSchedule", appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查核請假人目前是否在校 及其職務代理人與代理期間狀態
    protected void loadTeacherStatus() {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("atschool", "1");
            postBody.put("getAltAndHoldInfo", "1");
            postBody.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            postBody.put("angular", "1");
            new LeaveAgentApi(this).queryTeaStatue("getTeaStatus", appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得無法代課的教師清單
    protected void loadUnavailableSubstitutes() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("method", "getUnavailableSubTeacherList2");
            postBody.put("angular", "1");
            JSONArray jary = new JSONArray();
            for (JSONObject item : (ArrayList<JSONObject>) selectedPersons) {
                if (item.optBoolean("is_select")) {
                    JSONObject jot = new JSONObject();
                    jot.put("org_date", item.optString("lsn_date"));
                    jot.put("lesson", item.optString("lesson"));
                    jot.put("clsno", item.optString("clsno"));
                    jary.put(jot);
                }
            }
            postBody.put("jary", jary);
            new LeaveAgentApi(this).queryReqleaveTool("getUnavailableSubTeacherList", appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 送出或更新請假單
    protected void submitLeave() {
        try {
            JSONArray jarys = new JSONArray();
            if (selectedPersons.size() > 0) {
                for (JSONObject item : (ArrayList<JSONObject>) selectedPersons)
                    jarys.put(item);
            }
            detailJson.put("switch_info", jarys);
            detailJson.put("angular", "1");
            LeaveAgentApi leaveApi = new LeaveAgentApi(this);
            if (altDone)
                leaveApi.updateReqleave("setReqleave", appGlobals.getTargetUrlBase(), detailJson, appGlobals.getAccessToken());
            else
                leaveApi.insertReqleave("newReqleave", appGlobals.getTargetUrlBase(), detailJson, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //確認假別是否需要代課人
    protected void loadRequiredAlt() {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("angular", "1");
            new LeaveAgentApi(this).getReruireAlt(appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ─── 檔案上傳 ─────────────────────────────────────────────────────────────

    // 上傳附件
    protected void uploadAttachment(String filePath, int requestCode) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // When offline, the progress dialog is closed, a toast is shown and no upload request
            // is made. Only JSONException is caught.
            if (appGlobals.isNetworkAvailable(this)) {
                JSONObject postBody = new JSONObject();
                postBody.put("file", filePath);
                FileUploadApi uploadApi = new FileUploadApi(this);
                uploadApi.upload(appGlobals.getTargetUrlBase(), postBody, appGlobals.getAccessToken(), filePath, requestCode);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ─── Activity 生命週期 ────────────────────────────────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9981:
                if (resultCode == Activity.RESULT_OK) {
                    if (photoFile != null) {
                        personSearcher.processPhoto(photoFile);
                        addAttachmentView(photoFile.getAbsolutePath());
                    } else {
                        showErrorDialog(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
            case FileUtil.REQUEST_PICK_FILE:
                if (data != null) {
                    String path = FileUtil.getPath(this, data.getData());
                    File file = new File(path);
                    if (file.exists()) {
                        addAttachmentView(path);
                    } else {
                        showErrorDialog(getString(R.string.error), "找不到檔案");
                    }
                }
                break;
            case 101:
                // Any positive result code counts as a choice; the memo and total come from the
                // extras.
                if (resultCode > 0) {
                    try {
                        String content = data.getStringExtra("req_memo");
                        double duration = data.getDoubleExtra("total_need", 0);
                        // Splits the returned total into day, hour and minute parts for the
                        // summary text.
                        int days = ApiResultHelper.getTimePart(duration, "days");
                        int hours = ApiResultHelper.getTimePart(duration, "hours");
                        int minutes = ApiResultHelper.getTimePart(duration, "minutes");
                        formData.put("req_memo", content);
                        String msg = String.format("  已選擇補休單(%s日%s時%s分)", days, hours, minutes);
                        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_correct_green);
                        int desiredWidth = (int) getResources().getDimension(R.dimen.pic_size_half); // 調整寬度
                        Bitmap resizedBitmap = PermissionChecker.scaleBitmap(originalBitmap, desiredWidth);

                        ImageSpan imageSpan = new ImageSpan(this, resizedBitmap, ImageSpan.ALIGN_BASELINE);
                        SpannableString spannable = new SpannableString(msg);
                        spannable.setSpan(new UnderlineSpan(), 0, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 添加底線樣式
                        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#09b7b7")), 0, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        compLeaveText.setText(spannable);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    /**
     * Registers the activity in the app's activity stack and sets the layout before init, which
     * looks up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply2);
        init();
    }

    // ─── 代課人 RecyclerView Adapter ──────────────────────────────────────────

    // 需代課課程清單的 Adapter
    class SubstituteAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        Context context;

        public SubstituteAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /** 更新選取狀態面板可見性 */
        private void updateEmptyState() {
            getSubstituteButtonLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
            for (JSONObject item : (ArrayList<JSONObject>) getSelectedPersons(NewLeaveAgentApply2.this)) {
                if (item.optBoolean("is_select")) {
                    getSubstituteButtonLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return getSelectedPersons(NewLeaveAgentApply2.this).size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SubstituteViewHolder viewHolder = (SubstituteViewHolder) holder;
            JSONObject jot = (JSONObject) getSelectedPersons(NewLeaveAgentApply2.this).get(position);
            String rollDate = jot.optString("lsn_date");
            String lesson = jot.optString("lesson_desc");
            String className = jot.optString("clsname");
            String subject = jot.optString("subno_org_desc");
            boolean isSelected = jot.optBoolean("is_select");
            String subLeader = jot.optString("sub_leader");
            String subLeaderStr = jot.optString("sub_leader_str");
            jot.optString("sub_teaid");
            String subteaName = jot.optString("sub_teaname");
            jot.optString("tealib");
            getViewStyler(NewLeaveAgentApply2.this).reset()
                    .cornerRadius(getCornerRadius(NewLeaveAgentApply2.this))
                    .stroke(1f, "#dcdcdc")
                    .pressedStroke(1f, "#dcdcdc")
                    .applyTo(viewHolder.contentLayout);

            getViewStyler(NewLeaveAgentApply2.this).reset()
                    .backgroundColor("#08a292")
                    .cornerRadii(getCornerRadius(NewLeaveAgentApply2.this), 0, getCornerRadius(NewLeaveAgentApply2.this), 0)
                    .applyTo(viewHolder.lessonLayout);

            viewHolder.dateText.setVisibility(View.GONE);
            String title = String.format("代課日期：%s", DateTools.formatByStyle(rollDate, true, "93"));
            // 同一日期只在第一筆顯示日期標題
            if (position == 0) {
                viewHolder.dateText.setVisibility(View.VISIBLE);
                viewHolder.dateText.setText(title);
            } else if (position != 0) {
                String prevRollDate = ((JSONObject) getSelectedPersons(NewLeaveAgentApply2.this).get(position - 1)).optString("lsn_date");
                if (!rollDate.equals(prevRollDate)) {
                    viewHolder.dateText.setVisibility(View.VISIBLE);
                    viewHolder.dateText.setText(title);
                }
            }
            viewHolder.lessonText.setText(lesson);
            viewHolder.classNameText.setText(className);
            viewHolder.subjectText.setText(subject);
            // Set before the click listener is attached; a click listener does not fire on
            // programmatic setChecked.
            viewHolder.lessonCheckBox.setChecked(isSelected);
            if (isSelected) {
                getSubstituteButtonLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
            }

            // 顯示代課教師姓名
            if (!StringUtil.isBlank(subteaName)) {
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.substituteNameText.setTextColor(Color.BLACK);
                viewHolder.substituteNameText.setText(subteaName);
            } else {
                viewHolder.removeButton.setVisibility(View.GONE);
                viewHolder.substituteNameText.setTextColor(Color.parseColor("#f45353"));
                viewHolder.substituteNameText.setText("未排代");
            }
            if (!StringUtil.isBlank(subLeader)) {
                viewHolder.tutorTypeText.setVisibility(View.VISIBLE);
                viewHolder.tutorTypeText.setText(subLeaderStr);
            } else {
                viewHolder.tutorTypeText.setVisibility(View.GONE);
                viewHolder.tutorTypeText.setText("");
            }

            // Writes the tick state into the shared lesson object so search and submit see it.
            viewHolder.lessonCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (viewHolder.lessonCheckBox.isChecked()) {
                            jot.put("is_select", true);
                        } else {
                            jot.put("is_select", false);
                        }
                        updateEmptyState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Repeated taps do nothing; otherwise the lesson's assignment is removed
                        // and the list redraws.
                        if (getAppGlobals(NewLeaveAgentApply2.this).isRapidTap()) ;
                        else {
                            jot.remove("sub_leader");
                            jot.remove("sub_leader_str");
                            jot.remove("sub_teaid");
                            jot.remove("sub_teaname");
                            jot.remove("tealib");
                            SubstituteAdapter.this.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.activity_new_leave_agent_apply2_substitute_items, parent, false);
            return new SubstituteViewHolder(rootView);
        }

        class SubstituteViewHolder extends RecyclerView.ViewHolder {
            /**
             * 日期
             */
            AlleTextView dateText;

            /**
             * 內容
             */
            LinearLayout contentLayout;
            /**
             * 節次
             */
            AlleTextView lessonText;

            /**
             * 班級
             */
            AlleTextView classNameText;

            /**
             * 科目
             */
            AlleTextView subjectText;

            /**
             * 姓名
             */
            AlleTextView substituteNameText;

            /**
             * 節次區塊
             */
            LinearLayout lessonLayout;

            /**
             * 刪除圖示
             */
            ImageView removeButton;

            /**
             * 班導
             *
             */
            AlleTextView tutorTypeText;
            CheckBox lessonCheckBox;

            /**
             * @param itemView 項目視圖
             */
            SubstituteViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.textview_substitute_date);
                contentLayout = itemView.findViewById(R.id.linear_substitute_content);
                lessonLayout = itemView.findViewById(R.id.linear_lesson);
                lessonText = itemView.findViewById(R.id.textview_lesson);
                classNameText = itemView.findViewById(R.id.textview_class_name);
                subjectText = itemView.findViewById(R.id.textview_subject_name);
                substituteNameText = itemView.findViewById(R.id.textview_substitute_teaname);
                removeButton = itemView.findViewById(R.id.remove_button);
                tutorTypeText = itemView.findViewById(R.id.textview_tutor_type);
                lessonCheckBox = itemView.findViewById(R.id.checkbox_lesson);
            }
        }
    }

    // 選擇代課教師清單的 Adapter
    class ReasonAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        ArrayList allItems = new ArrayList<>();
        ArrayList filteredItems = new ArrayList<>();
        boolean externalMode = false;
        final NewLeaveAgentApply2 owner = NewLeaveAgentApply2.this;

        Context context;

        public ReasonAdapter(Context context, ArrayList rows, String rawTitle) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            setData(rows, rawTitle);
        }

        static void submitSubstitute(ReasonAdapter adapter, String teaId, String teaName) {
            adapter.applySubstitute(teaId, teaName);
        }

        /**
         * Assigns the teacher to every ticked lesson, with a tutor code 1, 2 or 3 from the radios
         * when the tutor box is ticked. tealib is "10" for external and "00" for internal. The
         * lessons are then unticked, the lesson list redraws and the dialog closes.
         */
        private void applySubstitute(String teaId, String teaName) {
            try {
                for (JSONObject item : (ArrayList<JSONObject>) getSelectedPersons(NewLeaveAgentApply2.this)) {
                    if (item.optBoolean("is_select")) {
                        if (getSubstituteTutorCheckBox(NewLeaveAgentApply2.this).isChecked()) {
                            String leaderValue = "";
                            String leaderText = "";
                            if (getAllDayRadio(NewLeaveAgentApply2.this).isChecked()) {
                                leaderValue = "1";
                                leaderText = getAllDayRadio(NewLeaveAgentApply2.this).getText().toString();
                            } else if (getMorningRadio(NewLeaveAgentApply2.this).isChecked()) {
                                leaderValue = "2";
                                leaderText = getMorningRadio(NewLeaveAgentApply2.this).getText().toString();
                            } else if (getAfternoonRadio(NewLeaveAgentApply2.this).isChecked()) {
                                leaderValue = "3";
                                leaderText = getAfternoonRadio(NewLeaveAgentApply2.this).getText().toString();
                            }
                            item.put("sub_leader", leaderValue);
                            item.put("sub_leader_str", leaderText);
                        } else {
                            item.remove("sub_leader");
                            item.remove("sub_leader_str");
                        }
                        item.put("sub_teaid", teaId);
                        item.put("sub_teaname", teaName);
                        item.put("tealib", externalMode ? "10" : "00");
                        item.put("is_select", false);
                    }
                }
                getSubstituteAdapter(NewLeaveAgentApply2.this).notifyDataSetChanged();
                getSubstituteButtonLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                getSubstituteDialog(NewLeaveAgentApply2.this).dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        /**
         * With "only available" ticked, teachers listed in colorMap for the same source are
         * dropped; otherwise a shallow copy of every row is shown.
         */
        public void applyFilter() {
            filteredItems.clear();
            if (getOnlySubstituteCheckBox(NewLeaveAgentApply2.this).isChecked()) {
                for (JSONObject source : (ArrayList<JSONObject>) allItems) {
                    String teaId = source.optString(externalMode ? "id" : "teaid");
                    if (getColorMap(NewLeaveAgentApply2.this).containsKey(teaId)) {
                        String tealib = ((JSONObject) getColorMap(NewLeaveAgentApply2.this).get(teaId)).optString("tealib");
                        if ((externalMode && "10".equals(tealib)) || (!externalMode && "00".equals(tealib))) {
                            continue;
                        }
                    }
                    filteredItems.add(source);
                }

            } else {
                filteredItems = (ArrayList) allItems.clone();
            }
            notifyDataSetChanged();
        }

        /**
         * Swaps in new rows and re-derives the mode from the title before filtering.
         */
        public void setData(ArrayList rows, String rawTitle) {
            allItems = rows;
            externalMode = "外聘教師".equals(rawTitle);
            applyFilter();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TeacherViewHolder viewHolder = (TeacherViewHolder) holder;
            JSONObject jot = (JSONObject) filteredItems.get(position);
            String nameValue = jot.optString(externalMode ? "out_name" : "teaname");
            String linkedId = jot.optString(externalMode ? "id" : "teaid");

            // Odd rows get the light grey background so rows alternate.
            viewHolder.layout.setBackgroundColor(Color.parseColor(position % 2 != 0 ? "#f9f9f9" : "#ffffff"));
            String start = "#01a492";
            String end = "#018472";
            getViewStyler(NewLeaveAgentApply2.this).reset()
                    .gradient(new String[]{start, end}, GradientDrawable.Orientation.TOP_BOTTOM)
                    .cornerRadius(getCornerRadius(NewLeaveAgentApply2.this))
                    .padding(getMarginPlusHalf(NewLeaveAgentApply2.this), getMarginPlusHalf(NewLeaveAgentApply2.this), getMarginFull(NewLeaveAgentApply2.this), getMarginFull(NewLeaveAgentApply2.this))
                    .applyTo(viewHolder.actionButton);
            viewHolder.nameText.setText(nameValue);
            viewHolder.reasonText.setVisibility(View.GONE);
            viewHolder.reasonText.setText("");
            // Unavailable teachers stay listed when unfiltered, with the server's reason shown
            // under the name.
            if (getColorMap(NewLeaveAgentApply2.this).containsKey(linkedId)) {
                String tealib = ((JSONObject) getColorMap(NewLeaveAgentApply2.this).get(linkedId)).optString("tealib");
                if ((externalMode && "10".equals(tealib)) || (!externalMode && "00".equals(tealib))) {
                    viewHolder.reasonText.setVisibility(View.VISIBLE);
                    String reason = ((JSONObject) getColorMap(NewLeaveAgentApply2.this).get(linkedId)).optString("reason");
                    viewHolder.reasonText.setText(reason);
                }
            }
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applySubstitute(linkedId, nameValue);
                }
            });
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.dialog_new_leave_agent_apply2_choose_substitute_items, parent, false);
            return new TeacherViewHolder(rootView);
        }

        class TeacherViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;
            AlleTextView reasonText;
            AlleTextView actionButton;

            TeacherViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.textview_teaname);
                reasonText = itemView.findViewById(R.id.textview_cannot_substitue_reason);
                actionButton = itemView.findViewById(R.id.action_button);
            }
        }
    }
}
