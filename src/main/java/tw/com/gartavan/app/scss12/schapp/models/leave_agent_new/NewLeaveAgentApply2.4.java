package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;

import base.BaseActivity;
import config.FeatureFlags;
import data.ChildAdapter;
import app.core2.ContactRepository;
import app.download.DownloadCallback;
import app.listener.UploadResultListener;
import app.core.AppLog;
import app.date.DateTools;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Leave application form. Selections are kept in formData, which the quick-select links write and
 * the leave-type update reads.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {

    private AlleTextView reasonText;
    private FlexboxLayout cpsFlexLayout; // 現補支
    private TagFlowLayout c14TagLayout;
    private LinearLayout abroadLayout;
    private LinearLayout attachmentContainer;
    private FlexboxLayout attachFlex;
    AlleTextView compLeaveText;
    private LinearLayout abroadDetailLayout;
    private CheckBox chkIncludeHoliday;
    AlleTextView holdLinks;
    private LinearLayout abroadEndDateLayout;
    private CheckBox supplyCheckBox;
    AlleTextView altLinks;
    private LinearLayout substituteLayout;
    private CheckBox halfDayCheck;
    private LinearLayout C14BlockLayout;
    private ImageView arrowImage;
    private CheckBox abroadDateCheckBox;
    private RecyclerView dayRecycler;
    private CheckBox extraCheckOne;
    private LinearLayout specTypeLayout;
    private LeaveAgentAdapter adapter;
    private LinearLayout dayListLayout;
    private LinearLayout compBlockLayout;
    private LinearLayout actualDateLayout;
    private LinearLayout placeLayout;
    private LinearLayout reasonLayout;
    private LinearLayout optionLayout;
    private LinearLayout supplyTextLayout;
    private LinearLayout contentLayout;
    private CheckBox optionCheckBox;
    private AlleTextView dateRangeText;
    private CheckBox extraCheckTwo;
    private CheckBox c14CheckBox;
    private AlleTextView minUnitText; //最小單位
    private EditText cpsEditText;
    private AlleTextView approverText;
    private EditText numberEditText;
    private String reqClassifyNo;
    private String reqType;
    private EditText reasonEdit;
    private AlleTextView dateText2;
    private EditText abroadMemoEdit;
    private String deptName;
    private AlleTextView entryIdText;
    private AlleTextView leaveRemindText;
    private String amAttachHour;
    private AlleTextView fileText;
    private String reqTime;
    private AlleTextView cpsLabel;
    private RadioGroup allDayRadioGroup;
    /** 補休時使用的最小單位代碼 */
    private String cpsUnit;
    private AlleTextView actualDateText;  // 事實發生日期說明
    private final String TAG;
    private JSONObject formData;
    /** 各項假別列表 */
    private HashMap leaveTypeMap;
    /** 假別對應的最小單位代碼 */
    private HashMap attachmentMap;
    private JSONArray altList;
    private JSONArray altTeacherArray;
    private JSONArray holdTeacherArray;
    private JSONArray cycleDateArray;
    private JSONArray allSpecTypeArray;
    private JSONArray specTypeArray;
    private JSONArray reasonArray;
    private JSONArray filteredReasonArray;
    private int checkedCount;
    private String cycleMode;
    private final String[] optionLabels;
    private int countValue;
    private List dayTypeList;
    private final List cardSelections;
    private int nationIndex;
    private String amAttachMinute;
    private String reqEndTime;
    private boolean isSettingData;
    private String reqReason;
    private int loadLoopCount;
    private boolean checkEnabled;
    private boolean isFirstLogin;
    private JSONArray bereavementTargets;
    private JSONArray cacheArray;
    private JSONObject jsonObject;

    /**
     * Returns amAttachHour.
     */
    static String getUnitCode(NewLeaveAgentApply2 a) { return a.amAttachHour; }

    static void triggerRefresh(NewLeaveAgentApply2 a) { a.showImageSourceDialog(); }

    private void bindFileLink(AlleTextView textView, String text, String fileUrl) {
        // lastIndexOf returns -1 when there is no "/", so the full text is shown. "a/b/c.pdf"
        // displays as "c.pdf".
        String displayText = text.substring(text.lastIndexOf("/") + 1);
        textView.setText(displayText);
        textView.setTextColor(Color.parseColor("#2f80c8"));
        textView.getPaint().setUnderlineText(true);
        textView.setOnClickListener(v -> onRangeSelected(fileUrl, displayText, v));
    }

    static String getReqTime(NewLeaveAgentApply2 a) { return a.reqTime; }

    static void triggerLoadDetails(NewLeaveAgentApply2 a) { a.resetSelections(); }

    private void setPlainText(AlleTextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(Color.parseColor("#5c5c5c"));
        textView.getPaint().setUnderlineText(false);
        textView.setOnClickListener(null);
    }

    static JSONObject getFormData(NewLeaveAgentApply2 a) { return a.formData; }

    static void triggerReset(NewLeaveAgentApply2 a) { a.loadCtcDates(); }

    private void setupNavigation() {
        NavigationBar nav = NavigationBar.getInstance();
        nav.setLeftItem(NavigationBar.createItem(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));
        nav.setTitle(getString(R.string.leave_agent_title));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar to an empty container and replaces whatever is already there otherwise, so
        // repeated calls never stack two bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nav);
            ft.j();
        } else {
            ft.replace(R.id.modeltopLayout, nav);
            ft.j();
        }
    }

    static String getLogTag(NewLeaveAgentApply2 a) { return a.TAG; }

    static RadioGroup getTimeRadioGroup(NewLeaveAgentApply2 a) { return a.allDayRadioGroup; }

    static void triggerApplyLeaveType(NewLeaveAgentApply2 a) { a.updateLeaveTypeView(); }

    /** 快速選取 */
    private void setupQuickSelectLinks() {
        // Builds two independent rows of name links, one for the alternate (alt) and one for the
        // holder (hold). Each writes its own set of formData keys.
        SpannableStringBuilder builder = new SpannableStringBuilder("快速選取：");
        for (int i = 0; i < altTeacherArray.length(); i++) {
            JSONObject obj = altTeacherArray.optJSONObject(i);
            // A missing teaid becomes 0 through optInt.
            final int teaid = obj.optInt("teaid");
            final String dept = obj.optString("dept");
            final String teaname = obj.optString("teaname");
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        // Any exception stops the remaining steps, but the formData entries
                        // already put stay in place. The map can then hold a partly updated
                        // alternate.
                        String deptName = ChildAdapter.of(NewLeaveAgentApply2.this).deptName(dept);
                        String posid = ContactRepository.of(NewLeaveAgentApply2.this).findById(teaid).posId();
                        getFormData(NewLeaveAgentApply2.this).put("alt_dept_name", deptName);
                        getFormData(NewLeaveAgentApply2.this).put("alt_posid", posid);
                        getFormData(NewLeaveAgentApply2.this).put("req_alt", teaid);
                        getFormData(NewLeaveAgentApply2.this).put("req_alt_name", teaname);
                        getFormData(NewLeaveAgentApply2.this).put("alt_dept", dept);
                        getTitleText(NewLeaveAgentApply2.this).setText(deptName);
                        getSummaryText(NewLeaveAgentApply2.this).setText(teaname);
                        applySelection(String.valueOf(teaid), "alt");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            SpannableString str = new SpannableString(String.format(" %s ", teaname));
            // The span runs from 1 to length + 1, which skips the padding spaces on both sides.
            // For "王小明" the string is " 王小明 " and indices 1 to 4 are underlined and clickable.
            str.setSpan(new UnderlineSpan(), 1, teaname.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.setSpan(span, 1, teaname.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(str);
        }
        // Without LinkMovementMethod, the ClickableSpan entries receive no clicks.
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
                        String deptName = ChildAdapter.of(NewLeaveAgentApply2.this).deptName(dept);
                        String posid = ContactRepository.of(NewLeaveAgentApply2.this).findById(teaid).posId();
                        getFormData(NewLeaveAgentApply2.this).put("hold_dept_name", deptName);
                        getFormData(NewLeaveAgentApply2.this).put("hold_posid", posid);
                        getFormData(NewLeaveAgentApply2.this).put("req_hold", teaid);
                        getFormData(NewLeaveAgentApply2.this).put("req_hold_name", teaname);
                        getFormData(NewLeaveAgentApply2.this).put("hold_dept", dept);
                        getStartDateText(NewLeaveAgentApply2.this).setText(deptName);
                        getEndDateText(NewLeaveAgentApply2.this).setText(teaname);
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

    /**
     * Returns amAttachMinute.
     */
    static String getReqNo(NewLeaveAgentApply2 a) { return a.amAttachMinute; }

    static void triggerRefreshCycle(NewLeaveAgentApply2 a) { a.showPeriodNoticeDialog(); }

    /** 依假別更新畫面 */
    private void updateLeaveTypeView() {
        try {
            updateVisibilityByType();
            String reqtype = formData.optString("reqclassify_no");
            String reqc14 = formData.optString("c14");
            String spec = formData.optString("spec_type");

            filterReasons(reqtype);
            // A reqtype missing from the map gives null here. The next optString call then throws,
            // and the outer catch skips every view update below.
            JSONObject item = (JSONObject)leaveTypeMap.get(reqtype);
            AppLog.d(TAG, "leaveType = " +item);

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

            // These lines only show layouts. Nothing here hides them when a flag is false.
            if (usePlace) placeLayout.setVisibility(View.VISIBLE);
            if (useSupplyTxt) supplyTextLayout.setVisibility(View.VISIBLE);
            if (useTrueDate)
            {
                actualDateLayout.setVisibility(View.VISIBLE);
                actualDateText.setText(trueDateDesc);
                // For type "14", the fact-date row is kept only when spec_type is "3".
                if (reqtype.equals("14") && !spec.equals("3")){
                    actualDateLayout.setVisibility(View.GONE);
                }
            }
            if (useC14) C14BlockLayout.setVisibility(View.VISIBLE);
            if (isSpecType){
                if (specTypeArray.length() > 0) specTypeLayout.setVisibility(View.VISIBLE);
            }
            else {
                // Without spectype, type "12" still shows its list, using the bereavement targets
                // set by filterReasons. Any earlier "code" is dropped from the form.
                if (reqtype.equals("12")) {
                    approverText.setText("選擇喪亡對象");
                    if (specTypeArray.length() > 0) specTypeLayout.setVisibility(View.VISIBLE);
                    formData.remove("code");
                }
            }
            if (isMouring){
                cpsFlexLayout.setVisibility(View.VISIBLE);
                // When feature flag 3 is enabled, type "14" shows the cps block without its
                // checkbox, input or label.
                if (FeatureFlags.isEnabled(3) && reqtype.equals("14")){
                    optionCheckBox.setVisibility(View.GONE);
                    cpsEditText.setVisibility(View.GONE);
                    cpsLabel.setVisibility(View.GONE);
                }else {
                    optionCheckBox.setVisibility(View.VISIBLE);
                    cpsEditText.setVisibility(View.VISIBLE);
                    cpsLabel.setVisibility(View.VISIBLE);
                }

                if (reqtype.equals("15")){
                    fileText.setVisibility(View.VISIBLE);
                    numberEditText.setVisibility(View.VISIBLE);
                }
            }
            // The compensatory-leave unit takes precedence. Otherwise an attachmentMap entry
            // overrides the unit from the leave type, and if neither applies the item's own unit
            // stays.
            if (isCPS){
                compBlockLayout.setVisibility(View.VISIBLE);
                unitName = cpsUnit;
                // Choosing compensatory leave clears any memo already entered.
                formData.put("req_memo", "");
                SpannableString spannStr = new SpannableString("選擇補休單");
                spannStr.setSpan(new UnderlineSpan(), 0, spannStr.length(), 0);
                // The range 0 to 5 covers all five characters of "選擇補休單".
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

            // The list is rebuilt on every call. reasonLayout is shown on the first match and is
            // never hidden here.
            filteredReasonArray = new JSONArray();
            for (int i = 0; i < reasonArray.length(); i++) {
                JSONObject obj = reasonArray.optJSONObject(i);
                String type = obj.optString("reqtype");
                if (type.equals(reqtype)){
                    filteredReasonArray.put(obj);
                    reasonLayout.setVisibility(View.VISIBLE);
                }
            }

            // A saved reason matching a preset is shown as the chosen preset, and the free-text
            // box is emptied and hidden. Otherwise it stays as free text. Nothing here makes the
            // box visible again.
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

            // cycleMode "1" starts the count at 0, "0" or "2" at 1, and any other value keeps the
            // previous count. The count must be set before the tag layout is bound.
            if (checkEnabled && useC14) {
                if ("1".equals(cycleMode)) checkedCount = 0;
                else if ("0".equals(cycleMode) || "2".equals(cycleMode)) checkedCount = 1;
                bindTagLayout(c14TagLayout, "c14");
            }

            // Runs last, after formData and the views reflect the current leave type.
            checkDuplicateLeave();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static JSONArray getAltList(NewLeaveAgentApply2 a) { return a.altList; }

    static String getReqEndTime(NewLeaveAgentApply2 a) { return a.reqEndTime; }

    private void addCycleDateView(String date, String startHR, String endHR) {
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.item_new_leave_agent_apply2_cycle_date, attachmentContainer, false);
        AlleTextView textView = (AlleTextView) view.findViewById(R.id.tv_cycle_date);
        View btnDelete = view.findViewById(R.id.linear_cycle_delete);
        // The raw date is kept before it is reformatted for display. The delete listener must
        // receive the unformatted value, and `date` is reassigned, so the lambda cannot capture
        // it.
        String tmp = date;
        date = DateTools.formatDate(date, "YYY-MM-dd(E)");
        textView.setText(String.format("%s %s ~ %s", date, startHR, endHR));
        btnDelete.setOnClickListener(v -> onAttachmentRemoved(tmp, view, v));
        attachmentContainer.addView(view);
    }

    /** 依假別篩選特殊類型，喪假改用喪亡對象列表 */
    private void filterReasons(String reqtype) {
        specTypeArray = new JSONArray();
        for (int i = 0; i < allSpecTypeArray.length(); i++){
            JSONObject obj = allSpecTypeArray.optJSONObject(i);
            String type = obj.optString("no");
            if (type.equals(reqtype)){
                specTypeArray.put(obj);
            }
        }
        // For type "12" the filtered result is discarded and specTypeArray points at the same
        // array object as bereavementTargets. Changes made through one are seen through the other.
        if (reqtype.equals("12")) specTypeArray = bereavementTargets;
    }

    static String getReqClassifyNo(NewLeaveAgentApply2 a) { return a.reqClassifyNo; }

    static JSONArray getBereavementTargets(NewLeaveAgentApply2 a) { return a.bereavementTargets; }

    private void setRequiredLabel(AlleTextView textView, String text, boolean isRequired) {
        // A null label is treated as empty, so a required field shows just " ※必填".
        if (text == null) text = "";
        if (isRequired) {
            String required = text + " ※必填";
            SpannableStringBuilder builder = new SpannableStringBuilder(required);
            // The span starts after the joining space, so only "※必填" is styled. For text "假別",
            // required is "假別 ※必填", start is 3 and the span runs to 6.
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

    private void setupRecyclerAdapter() {
        dayListLayout.setVisibility(View.GONE);
        // The adapter and layout manager are created once. Later calls only refresh the existing
        // adapter. The day list is hidden on every call.
        if (adapter == null) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            dayRecycler.setLayoutManager(layoutManager);
            adapter = new LeaveAgentAdapter(this);
            dayRecycler.setAdapter(adapter);

        }else{
            adapter.notifyDataSetChanged();
        }
    }

    static String getReqType(NewLeaveAgentApply2 a) { return a.reqType; }

    static int getPageIndex(NewLeaveAgentApply2 a) { return a.nationIndex; }

    /** 建立循環日期資料與列表 */
    private void buildCycleDates(JSONArray cycleArray) {
        // Both the data array and the row views are reset, so each call replaces the previous
        // dates instead of appending to them.
        cycleDateArray = new JSONArray();
        attachmentContainer.removeAllViews();
        for (int i = 0; i < cycleArray.length(); i++) {
            JSONObject obj = cycleArray.optJSONObject(i);
            // Non-object entries are skipped without adding a row.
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
                // Times arrive as "HHmm" and are split into hour and minute, so "0830" becomes
                // hour "08" and minute "30". A value shorter than four characters is used whole as
                // the hour with minute "00", so "9" becomes "9" and "00".
                cycleObj.put("start_hour", startHR.length() >= 4 ? startHR.substring(0, 2) : startHR);
                cycleObj.put("start_min", startHR.length() >= 4 ? startHR.substring(2, 4) : "00");
                cycleObj.put("end_hour", endHR.length() >= 4 ? endHR.substring(0, 2) : endHR);
                cycleObj.put("end_min", endHR.length() >= 4 ? endHR.substring(2, 4) : "00");
                cycleObj.put("total_day", obj.optInt("total_days"));
                // total_day is stored as an int but total_hour as a string, and total_min is
                // always "0". Anything reading these entries must expect those types.
                cycleObj.put("total_hour", String.valueOf(obj.optInt("total_hours")));
                cycleObj.put("total_min","0");
                cycleDateArray.put(cycleObj);
            } catch (Exception e) {
                AppLog.e(TAG, "buildCycleDateInfo put failed", e);
            }
            // The row is added even when building the data entry failed, so the views and
            // cycleDateArray can differ in length.
            addCycleDateView(cycleDate, obj.optString("start_hr_desc"), obj.optString("end_hr_desc"));
        }
    }
}
