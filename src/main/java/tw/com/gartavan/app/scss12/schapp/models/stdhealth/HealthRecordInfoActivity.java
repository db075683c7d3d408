/*
 * Shows one student's health records in one of four modes chosen by the "type" intent extra:
 * height, weight and sight; physical-exam results; fitness and swim tests; or health-room visits.
 * loadHealthRecord points records at one of HealthRecordActivity's static arrays and binds the
 * views. It then either builds category cards or feeds the inner HealthRecordAdapter directly. A
 * card click either passes an exam record to bindHealthData, which fills fixed sections through
 * fillRecordRows and may scroll to the section named by the "scroll" extra, or reloads the
 * adapter. For parents, onResume queries today's visits and shows a pick-up banner that opens
 * PickupDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;
import base.BaseActivity;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.health.HealthDataHelper;
import app.listener.ApiCallback;
import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import android.app.AlertDialog;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.core2.AccountManager;
import app.pickup.PickupDialog;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import headshot.AvatarLoader;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import app.feature.FeatureFlags;
import java.util.TimerTask;
import android.content.Context;
import android.os.Bundle;
import app.api.ApiRequest3;
import api.client.ApiRequest;
import app.core2.SemesterStore;
import app.health.HealthUtil;
import user.SemesterTerm;
import java.util.Arrays;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import com.github.mikephil.charting.charts.LineChart;
import app.ui.DensityUtil;
import image.BitmapUtil;

/**
 * Shows a student's health records. Which kind is shown is chosen by
 * {@link #logTag}: "wh", "sshis", "stdhealth" or "bodytest".
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback {
    /**
     * Simple class name used as the log tag. It is everything after the last dot of the full name,
     * so "a.b.HealthRecordInfoActivity" yields "HealthRecordInfoActivity". A name without a dot is
     * kept whole, because lastIndexOf returns -1 and the substring then starts at 0.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * The array the current view reads. readIntentExtras sets it from the "type" extra. The
     * bodytest mode replaces it with bodyTestRecords, and the 體適能 and 游泳 cards replace it through
     * setRecords. loadRecordItems and the exam card clicks iterate it.
     */
    private JSONArray records;
    /**
     * Starts as an empty array, so the bodytest screen and the 體適能 card still have a list when
     * HealthRecordActivity.bodyTestList is empty or its first entry has no my_test_list.
     */
    private JSONArray bodyTestRecords = new JSONArray();
    /**
     * Filled only in the bodytest mode, from the first bodyTestList entry's my_swim_list; in every
     * other mode it stays null.
     */
    private JSONArray swimRecords;
    /**
     * Height and weight points, one per distinct age. The wh branch of readIntentExtras builds
     * them, and HealthDataHelper.drawChart receives them through getChartData when a chart row
     * binds.
     */
    private JSONArray growthList = new JSONArray();
    private HealthRecordAdapter adapter;
    /**
     * Created in loadHealthRecord; it is only dismissed, in onSuccess2 and onFailure.
     */
    private ProgressDialog progressDialog;
    /**
     * Runs the delayed section scroll from scrollToSection. It is cancelled in onDestroy so a task
     * still waiting does not fire after the screen is gone.
     */
    private Timer timer;
    private AlleTextView nameText, classText, genderText, birthdayText;
    private AlleTextView heightText, bodyText, bloodTypeText, visionText;
    private AlleTextView hearingText, pressureText, allergyText, dentalText;
    private AlleTextView heartText, lungText, abdomenText, mouthText, bloodCheckText;
    private AlleTextView anemiaText, medicineText, liverText, epilepsyText;
    private AlleTextView liverTitleText, hepatitisText, antihepatitisText;
    private AlleTextView psychText, dietText, skinText, labTitleText;
    private AlleTextView bloodLabelText, bloodTitleText, chestLabelText, abdomenStatusText, bellyTitleText, nurseText, doctorText;
    private AlleTextView eyeText, eyeStatusText;
    private AlleTextView earText, earStatusText, chestStatusText;
    private AlleTextView headTitleText, earTitleText, eyeTitleText, dateText;
    private LinearLayout categoryLayout, layoutStdHealth, eyeLayout, earLayout, chestLayout, layoutSwim, labDetailLayout, bloodDetailLayout;
    private LinearLayout dateLayout, hearingLayout, dentalLayout, mouthRow;
    private LinearLayout abdomenRow, abdomenSection, bloodCheckRow, skinLayout, nurseLayout, doctorLayout;
    private LinearLayout layoutExam, layoutBodyTest, examDetailLayout, classLayout;
    private LinearLayout headLayout, sightLayout, whLayout, growthLayout, chartLayout;
    private RecyclerView recyclerView;
    private RoundedImageView avatar;
    private LayoutInflater inflater;
    /**
     * One LayoutParams object shared by every row that fillRecordRows adds; weight 1 lets each row
     * fill the width of its section.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    private UserInfo account;
    /**
     * Section key from the optional "scroll" extra, or "" when the extra is absent.
     * scrollToSection acts on it once and then clears it.
     */
    private String scrollTarget;
    private ScrollView scrollView;
    /**
     * The "pid" extra. It finds the student in StudentRepository and is sent as "pid" in the
     * pick-up query.
     */
    private String pupilId;
    private ImageView icon, extraIcon;
    /**
     * Holds the CardView of each category card in the order addCategoryCard was called. Each card
     * is inserted at index 0 of categoryLayout, so the on-screen order is the reverse. In wh mode
     * 視力檢查 is added first and 身高體重 second, so cardViews.get(1) is 身高體重, the left-most card.
     */
    private final List<View> cardViews = new ArrayList<>();

    /**
     * Static accessors like this one let the inner adapter and the anonymous listeners reach
     * private fields through an explicit activity reference. Each one only returns, sets or
     * forwards to the member it names.
     */
    static UserInfo getAccount(HealthRecordInfoActivity activity) {
        return activity.account;
    }


    static JSONArray getBodyTestRecords(HealthRecordInfoActivity activity) {
        return activity.bodyTestRecords;
    }

    static void bindHealthData(HealthRecordInfoActivity activity, JSONObject object) {
        activity.bindHealthData(object);
    }

    static JSONArray getRecords(HealthRecordInfoActivity activity) {
        return activity.records;
    }


    static LayoutInflater getInflater(HealthRecordInfoActivity activity) {
        return activity.inflater;
    }

    /**
     * Adds one tab card to categoryLayout and wires its click to highlight the card and load its
     * data. The title decides what a click loads. Grade and date titles bind an exam record into
     * the fixed sections. 體適能 and 游泳 fill the adapter with fitness or swim rows. 視力檢查 and 身高體重
     * switch the adapter between the sight and height/weight views of the same records.
     */
    private void addCategoryCard(String title) {
        // Width 0 with weight 1 makes all cards share the row width equally, however many are
        // added.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        int margin = (int) getResources().getDimension(R.dimen.margin_half);
        svParams.setMargins(margin, 0, margin, 0);

        // Inflated without a parent, so the root's XML layout params are dropped; the params built
        // above are set on the next line instead.
        View v = inflater.inflate(R.layout.item_health2, null);
        v.setLayoutParams(svParams);
        CardView cv = v.findViewById(R.id.cardview);
        AlleTextView titleTv = v.findViewById(R.id.tv);
        titleTv.setText(title);

        cv.setOnClickListener(view -> {
            // Resets every stored card to the grey background and accent text before highlighting
            // this one, so only one card looks selected at a time.
            for (View item : cardViews) {
                CardView itemCv = item.findViewById(R.id.cardview);
                AlleTextView itemTitle = item.findViewById(R.id.tv);
                itemCv.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                itemTitle.setTextColor(Color.parseColor("#5e6abe"));
            }
            cv.setCardBackgroundColor(Color.parseColor("#5e6abe"));
            titleTv.setTextColor(Color.WHITE);

            // Grade titles select records whose top-level gradeid matches. Each match goes to
            // bindHealthData in turn, and every call overwrites the same sections, so the last
            // matching record is the one left on screen. If nothing matches, the previously bound
            // record stays displayed.
            switch (title) {
                case "一年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        if (row.optInt("gradeid") == 1) {
                            bindHealthData(row);
                        }
                    }
                    break;
                case "四年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        if (row.optInt("gradeid") == 4) {
                            bindHealthData(row);
                        }
                    }
                    break;
                case "七年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        if (row.optInt("gradeid") == 7) {
                            bindHealthData(row);
                        }
                    }
                    break;
                case "十年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        if (row.optInt("gradeid") == 10) {
                            bindHealthData(row);
                        }
                    }
                    break;
                // records must point at the fitness list before loadRecordItems runs, because that
                // method reads records rather than its argument. The adapter then shows one header
                // per test term.
                case "體適能":
                    setRecords(this, bodyTestRecords);
                    loadRecordItemsOf(this, "bodytest");
                    break;
                // Same pattern for swim rows: swimRecords replaces records, and the adapter uses
                // its "swim" header block. The swim detail rows bind with the fitness detail
                // holder, because the screen's mode is still bodytest.
                case "游泳":
                    setRecords(this, getSwimRecords(this));
                    loadRecordItemsOf(this, "swim");
                    break;
                // The sight and height/weight cards reuse the records loaded from
                // HealthRecordActivity.whSightList; only the adapter's display type changes.
                case "視力檢查":
                    loadRecordItemsOf(this, "sight");
                    break;
                case "身高體重":
                    loadRecordItemsOf(this, "wh");
                    break;
                // Any other title is a date label made for an exam outside the four grade checks.
                // A record matches when its top-level gradeid is 0 and its sshis_data.check.date1,
                // formatted with "YYY/MM/dd", equals the title. loadHealthRecord uses the same
                // formatting when it creates the label.
                default:
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        JSONObject sshisData = row.optJSONObject("sshis_data");
                        // Missing sshis_data or check objects are replaced with empty ones, so the
                        // optString below yields "" for such a record.
                        if (sshisData == null) sshisData = new JSONObject();
                        JSONObject check = sshisData.optJSONObject("check");
                        if (check == null) check = new JSONObject();
                        String date1 = check.optString("date1");
                        if (row.optInt("gradeid") == 0 && title.equals(DateTools.formatDate(date1, "YYY/MM/dd"))) {
                            bindHealthData(row);
                        }
                    }
                    break;
            }
        });

        // The CardView is stored, not the inflated root; the reset loop above finds the card and
        // title views inside each stored view by id.
        cardViews.add(cv);
        // Index 0 prepends the card, which reverses the on-screen order relative to cardViews.
        categoryLayout.addView(v, 0);
    }

    static LinearLayout getNurseLayout(HealthRecordInfoActivity activity) {
        return activity.nurseLayout;
    }

    /**
     * Adds one row per key in attrs to layout, labelled with the matching entry of names, so names
     * needs at least as many entries as attrs. The first rule below that fits the key chooses the
     * status text. Bare codes then become labels and date keys are reformatted. Empty values are
     * dropped in the lab, blood and x-ray sections.
     */
    private void fillRecordRows(String[] attrs, String[] names, JSONObject json, LinearLayout layout) {
        // Counts rows actually added, not keys visited, so the alternating shading stays regular
        // when empty rows are skipped.
        int a = 0;
        for (int i = 0; i < attrs.length; i++) {
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.item_health_record_info, null);
            AlleTextView nameView = row.findViewById(R.id.name);
            AlleTextView statusView = row.findViewById(R.id.status);
            // Odd counts get the grey background, so the 2nd, 4th and 6th added rows are shaded.
            if (a % 2 == 1) {
                row.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
            nameView.setText(names[i]);

            String status;
            String attrName = attrs[i];
            // The "other" x-ray finding shows its state in parentheses before its name. For
            // x99state "1" and x99_name "text" the status is "(1)text". The code switch below
            // leaves this unchanged because it is not a bare code.
            if (attrName.equals("x99")) {
                status = String.format("(%s)%s", json.optString("x99state"), json.optString("x99_name"));
            } else if (attrName.equals("ursugar") || attrName.equals("urpro") || attrName.equals("urblood") || attrName.equals("ur2") || attrName.equals("ursugar2") || attrName.equals("urpro2") || attrName.equals("urblood2")) {
                // Urine keys are numeric flags: 1 shows as 異常, 0 as 無異狀, and any other value as
                // 未實施. optInt returns 0 for a missing key, so an absent flag reads as 無異狀.
                int iVal = json.optInt(attrs[i]);
                switch (iVal) {
                    case 1: status = "異常"; break;
                    case 0: status = "無異狀"; break;
                    default: status = "未實施"; break;
                }
            } else if (attrs[i].contains("99") && json.has(String.format("%sstate", attrName))) {
                status = json.optString(String.format("%sstate", attrName));
            } else if (json.has(String.format("%s_name", attrName))) {
                status = json.optString(String.format("%s_name", attrName));
            } else if (attrName.equals("hbsa") || attrName.equals("antihb")) {
                status = String.format("%s,判讀:%s", json.optString(attrName), HealthDataHelper.getResultName(json.optInt(attrName + "result", 9)));
            } else {
                // Remaining keys show "<value>,判讀:<interpretation>" when a "<key>result_name"
                // exists. Otherwise they show just their own value, which optString gives as ""
                // when absent.
                if (json.has(String.format("%sresult_name", attrName))) {
                    status = String.format("%s,判讀:%s", json.optString(attrName), json.optString(String.format("%sresult_name", attrName)));
                } else {
                    status = json.optString(attrName);
                }
            }

            // All spaces are removed, including those inside text, before the code lookup, so " 1"
            // matches "1".
            status = status.replaceAll(" ", "");
            // Bare codes map to labels: "0" 無異狀, "1" 初診異常, "2" 複診正常, "3" 複診異常, "9" 未受檢. Any other
            // value, such as a measurement like "13.5", passes through unchanged.
            switch (status) {
                case "0": status = "無異狀"; break;
                case "1": status = "初診異常"; break;
                case "2": status = "複診正常"; break;
                case "3": status = "複診異常"; break;
                case "9": status = "未受檢"; break;
                default: break;
            }
            // Keys whose name contains "date", such as prdate or urdate2, are reformatted to
            // yyyy/MM/dd. If formatDate throws, the raw text stays, because status is only
            // reassigned when the call returns.
            if (attrs[i].contains("date") && !StringUtil.isBlank(status)) {
                try {
                    status = DateTools.formatDate(status, "yyyy/MM/dd");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An empty value hides its row only in the lab, blood and x-ray sections. The exam
            // sections keep a row even when its status is empty.
            if (status.equals("") && (layout == labDetailLayout || layout == bloodDetailLayout || layout == layoutBodyTest)) {
                continue;
            }

            statusView.setText(status);
            row.setLayoutParams(itemLayoutParams);
            layout.addView(row);
            // Incremented only for rows that were added, which keeps the shading in step with what
            // is on screen.
            a++;
        }
    }

    static LinearLayout getLayoutSwim(HealthRecordInfoActivity activity) {
        return activity.layoutSwim;
    }

    /**
     * Builds the reason text sent with a pick-up request from a visit record's flag strings. Each
     * string is read position by position against a names array from HealthDataHelper, stopping at
     * the shorter of the two. A '1' at position i adds names[i].
     */
    private String buildReason(JSONObject json) {
        List<String> tokens = new ArrayList<>();

        String hs = json.optString("hsymptom");
        // For example, hsymptom "0101" against four names adds the second and fourth names.
        // Characters beyond the end of the names array are ignored.
        for (int i = 0; i < HealthDataHelper.hsymptomNames.length && i < hs.length(); ++i) {
            if (hs.charAt(i) == '1') tokens.add(HealthDataHelper.hsymptomNames[i]);
        }

        String as = json.optString("asymptom");
        for (int i = 0; i < HealthDataHelper.asymptomNames.length && i < as.length(); ++i) {
            if (as.charAt(i) == '1') tokens.add(HealthDataHelper.asymptomNames[i]);
        }

        StringBuilder sb = new StringBuilder();
        // Environment and outer-symptom names share one list joined by "、", with no separator
        // marking where one group ends.
        if (!tokens.isEmpty()) {
            sb.append(TextUtils.join("、", tokens));
        }

        String bp = json.optString("bodyparts");
        List<String> bodyTokens = new ArrayList<>();
        for (int i = 0; i < HealthDataHelper.bodyPartNames.length && i < bp.length(); ++i) {
            if (bp.charAt(i) == '1') bodyTokens.add(HealthDataHelper.bodyPartNames[i]);
        }
        // Flagged body parts follow in full-width parentheses, so two symptoms and one body part
        // give "A、B（C）".
        if (!bodyTokens.isEmpty()) {
            sb.append("（").append(TextUtils.join("、", bodyTokens)).append("）");
        }

        // When nothing is flagged, a fixed sentence saying the nurse asked the parent to take the
        // student home is used, so the reason is never empty.
        if (sb.length() == 0) {
            sb.append("護理師通知家長帶回");
        }

        String memos = json.optString("memos");
        // Nurse notes are appended on a new line after the 醫護叮嚀 label, trimmed, and only when they
        // contain more than whitespace.
        if (memos != null && !memos.trim().isEmpty()) {
            sb.append("\n醫護叮嚀：").append(memos.trim());
        }

        String result = sb.toString();
        // The result is cut to its first 480 characters; shorter text is returned unchanged.
        return result.length() > 480 ? result.substring(0, 480) : result;
    }

    static LinearLayout getWhLayout(HealthRecordInfoActivity activity) {
        return activity.whLayout;
    }

    /**
     * Looks through visit records for the first one that requires a parent pick-up today and turns
     * it into the payload that bindTakebackStatus hands to PickupDialog. A record qualifies when
     * its msymptom pick-up flag is set, its status is "1", and its dates value starts with today's
     * eight-character stamp. Returns null for a null list, when no record qualifies, or on any
     * exception.
     */
    private JSONObject findPendingPickup(JSONArray bodyTestList) {
        if (bodyTestList == null) return null;
        try {
            // Read once before the loop, so every record is compared with the same value.
            String todayCA = DateTools.currentTimestamp(8);
            for (int i = 0; i < bodyTestList.length(); ++i) {
                JSONObject e = bodyTestList.optJSONObject(i);
                if (e == null) continue;

                String msymptom = e.optString("msymptom");
                // The pick-up flag is the character at index 5 of msymptom. A string of five
                // characters or fewer counts as not flagged, so "000001" qualifies and "00000"
                // does not.
                boolean needPick = msymptom.length() > 5 && msymptom.charAt(5) == '1';

                boolean isActive = "1".equals(e.optString("status"));

                String sendDate = e.optString("dates");
                // Only the first eight characters of dates are compared, so anything after them is
                // ignored; shorter values never match.
                boolean isToday = sendDate.length() >= 8 && sendDate.substring(0, 8).equals(todayCA);

                if (!needPick || !isActive || !isToday) continue;

                // The student is looked up only after a record qualifies. A missing student logs a
                // warning and the loop moves on to the next record instead of ending the search.
                StudentInfo std = StudentRepository.getInstance(this).findByPid(pupilId);
                if (std == null) {
                    AppLog.warn(className, "detectPendingPickup: 查無學生 pid=" + pupilId);
                    continue;
                }
                // The class id is formed the same way loadHealthRecord forms the id it passes to
                // HealthDataHelper.getClassInfo.
                String stdclassId = std.getGrade() + std.getClassNo();

                ClassInfo cls = TeacherClassStore.getInstance(this).findByClassId(stdclassId);
                // A teacher id of 0 counts the same as a missing class. Such a record is skipped
                // after a warning, because the payload needs a teacher id.
                String ctid = cls != null && cls.getTeaid() != 0 ? String.valueOf(cls.getTeaid()) : "";
                String ctname = cls != null ? cls.getTeaname() : "";

                if (ctid.isEmpty()) {
                    AppLog.warn(className, "detectPendingPickup: 查無導師 teaid, classid=" + stdclassId);
                    continue;
                }

                // The payload combines three sources. The class teacher fills the visitor fields.
                // The logged-in account supplies the school number, id number, name and phone. The
                // visit record supplies the student name, record id, current par_takeback, nurse
                // id, and the reason from buildReason.
                JSONObject pickup = new JSONObject();
                pickup.put("visitor_id", ctid);
                pickup.put("visitor_name", ctname);
                pickup.put("person_schno", account.getSchoolNo());
                pickup.put("idno", account.getIdno());
                pickup.put("name", account.getName());
                pickup.put("phone", account.getMobile());
                pickup.put("stdname", e.optString("stdname"));
                pickup.put("stdid", String.valueOf(std.getStdId()));
                pickup.put("health_id", e.optString("id"));
                pickup.put("reason", buildReason(e));
                pickup.put("par_takeback", e.optString("par_takeback"));
                pickup.put("nurse_idno", e.optString("con_user"));
                // Returns on the first qualifying record; later records are not examined.
                return pickup;
            }
        } catch (Exception e) {
            // A JSONException from put, or any runtime error in the lookups, ends the search, and
            // null is returned.
            AppLog.error(className, "detectPendingPickup error", e);
        }
        return null;
    }

    static LinearLayout getBloodDetailLayout(HealthRecordInfoActivity activity) {
        return activity.bloodDetailLayout;
    }

    /**
     * Reads the student id, the mode and the optional scroll target from the launching Intent. It
     * then points the data fields at the matching static array of HealthRecordActivity. The mode
     * must be one of the four known values; any other value leaves records null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        pupilId = intent.getStringExtra("pid");
        logTag = intent.getStringExtra("type");
        // A missing "scroll" extra becomes "", so scrollToSection's blank check skips the delayed
        // scroll.
        scrollTarget = intent.hasExtra("scroll") ? intent.getStringExtra("scroll") : "";
        switch (logTag) {
            case "stdhealth":
                // The array is shared, not copied. optJSONObject returns the stored element
                // objects, so keys that loadRecordItems later puts on them, such as "header", also
                // appear in HealthRecordActivity's list.
                records = HealthRecordActivity.healthAccList;
                break;
            case "wh":
                records = HealthRecordActivity.whSightList;
                // Points are deduplicated by the age string, keeping the first record seen for
                // each age. Records with a blank age, or with no "wh" object, add nothing. Ages
                // "7", "7", "8" give two points, for ages 7 and 8.
                growthList = new JSONArray();
                List<String> datelist = new ArrayList<>();
                for (int i = 0; i < records.length(); i++) {
                    try {
                        JSONObject row = records.optJSONObject(i);
                        JSONObject wh = row.has("wh") ? row.optJSONObject("wh") : new JSONObject();
                        String age = wh.optString("age");
                        if (!datelist.contains(age)) {
                            if (!StringUtil.isBlank(age)) {
                                JSONObject obj = new JSONObject();
                                obj.put("age", wh.optString("age"));
                                // optDouble gives NaN for a missing height or weight, and
                                // JSONObject.put rejects NaN with a JSONException. The catch below
                                // logs it, so that record adds no point and its age is not marked
                                // as seen.
                                obj.put("height", wh.optDouble("height"));
                                obj.put("weight", wh.optDouble("weight"));
                                growthList.put(obj);
                                datelist.add(age);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "sshis":
                records = HealthRecordActivity.sshisList;
                break;
            case "bodytest":
                JSONArray bodyTestList = HealthRecordActivity.bodyTestList;
                // Only the first bodyTestList entry is read, and only its my_test_list and
                // my_swim_list arrays. An empty bodyTestList leaves bodyTestRecords empty and
                // swimRecords null.
                if (bodyTestList.length() > 0) {
                    JSONObject obj = bodyTestList.optJSONObject(0);
                    if (obj != null) {
                        bodyTestRecords = obj.has("my_test_list") ? obj.optJSONArray("my_test_list") : new JSONArray();
                        swimRecords = obj.has("my_swim_list") ? obj.optJSONArray("my_swim_list") : new JSONArray();
                    }
                }
                break;
        }
    }

    static LinearLayout getSkinLayout(HealthRecordInfoActivity activity) {
        return activity.skinLayout;
    }



    private String logTag;                  // "wh" / "sshis" / "stdhealth" / "bodytest"



    private StudentInfo currentHealthData;  // student the records belong to




    /**
     * Supplies the server base URL and access token for both the read report and the pick-up
     * query.
     */
    private AppGlobals appGlobals;

    /**
     * Stays visible until rows load; the exam mode hides it at once.
     */
    private AlleTextView emptyHint;
    private AlleTextView genderText2;

    private LinearLayout firstSectionLayout;
    private LinearLayout secondSectionLayout;
    private LinearLayout thirdSectionLayout;
    private LinearLayout fourthSectionLayout;
    private LinearLayout fifthSectionLayout;
    private LinearLayout sixthSectionLayout;
    private LinearLayout seventhSectionLayout;
    private LinearLayout eighthSectionLayout;
    private LinearLayout ninthSectionLayout;
    private LinearLayout tenthSectionLayout;

    /**
     * Sets up shared state, reads the extras, binds views and builds the screen for the current
     * mode. inflater and itemLayoutParams must exist before bindViews and the card code run.
     * account must be set before anything reads the user. bindViews must come before
     * bindTabClickListeners, which sets listeners on the views it found.
     */
    private void loadHealthRecord() {
        appGlobals = AppGlobals.getInstance();
        account = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        timer = new Timer();
        readIntentExtras();
        bindViews();
        showNavigationBar();
        bindTabClickListeners();
        // Bail early on a missing student — prevents avatar/name NPEs below.
        currentHealthData = StudentRepository.getInstance(this).findByPid(pupilId);
        if (currentHealthData == null) {
            showMessageDialog(getString(R.string.notice), "找不到學生");
            return;
        }
        // The photo is located from the logged-in account's school number and the student's photo
        // name.
        AvatarLoader.loadStdPhoto(avatar, account.getSchoolNo(), currentHealthData.getPhoto());
        nameText.setText(currentHealthData.getName());
        // The class is looked up by the id formed from grade and class number, the same id
        // findPendingPickup builds.
        ClassInfo info = HealthDataHelper.getClassInfo(this, currentHealthData.getGrade() + currentHealthData.getClassNo());

        classText.setText(String.format("%s %s號", info.getClassName(), currentHealthData.getSeatNo()));
        // A sex value of "1" gives the blue 男生 label; any other value, including an empty one,
        // gives the pink 女生 label.
        genderText2.setTextColor(Color.parseColor(currentHealthData.getSex().equals("1") ? "#53b0ff" : "#ea8bb0"));
        genderText2.setText(currentHealthData.getSex().equals("1") ? "男生" : "女生");
        // The adapter starts with an empty list; rows appear only when loadRecordItems calls
        // setData.
        adapter = new HealthRecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        switch (logTag) {
            case "wh":
                icon.setImageResource(R.drawable.icon_health_height);
                liverText.setText("健康量測");
                // 身高體重 is added after 視力檢查, so it is element 1 of cardViews and the left-most card
                // on screen. The callOnClick two lines below runs its listener directly,
                // highlighting it and loading the "wh" rows without a tap.
                addCategoryCard("視力檢查");
                addCategoryCard("身高體重");
                // Opens the height/weight card by default.
                cardViews.get(1).callOnClick();
                break;
            case "sshis":
                // 身體檢查: one card per check, labelled by sshis_data.check.gradeid.
                icon.setImageResource(R.drawable.icon_health_check2);
                liverText.setText("身體診察");
                // The exam mode shows the fixed sections instead of the list, so both the list and
                // the empty-data hint are hidden.
                recyclerView.setVisibility(View.GONE);
                emptyHint.setVisibility(View.GONE);
                // One card is added per record, so a student with two exams in the same grade gets
                // two cards with the same title. Each of them binds every matching record when
                // clicked.
                for (int j = 0; j < records.length(); j++) {
                    JSONObject data = records.optJSONObject(j);
                    JSONObject sshis_data = data.has("sshis_data") ? data.optJSONObject("sshis_data") : new JSONObject();
                    JSONObject check = sshis_data.has("check") ? sshis_data.optJSONObject("check") : new JSONObject();
                    int gradeid = check.optInt("gradeid");
                    String date = check.optString("date1");
                    switch (gradeid) {
                        case 1:
                            addCategoryCard("一年級");
                            break;
                        case 4:
                            addCategoryCard("四年級");
                            break;
                        case 7:
                            addCategoryCard("七年級");
                            break;
                        case 10:
                            addCategoryCard("十年級");
                            break;
                        default:
                            addCategoryCard(DateTools.formatDate(date, "YYY/MM/dd"));
                            break;
                    }
                }
                // Selects the card of the first record, which sits right-most because of the
                // prepend. At least one record must exist for get(0) to find a card.
                cardViews.get(0).callOnClick();
                break;
            case "bodytest":
                icon.setImageResource(R.drawable.icon_bodytest);
                liverText.setText("體適能");
                // records is switched to the fitness list because loadRecordItems reads records,
                // not its argument.
                records = bodyTestRecords;
                loadRecordItems("bodytest");
                break;
            // The visit-record mode keeps the layout's default icon and shows the visits in the
            // list.
            case "stdhealth":
                liverText.setText("健康照護");
                loadRecordItems("stdhealth");
                break;
        }
    }

    static LinearLayout getFourthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.fourthSectionLayout;
    }

    /**
     * Prepares the list rows from records and hands them to the adapter with a display type. Each
     * record gets a "header" key equal to its index. The adapter uses that key to mark the row as
     * a header and to index its expanded flags, so three records get headers 0, 1 and 2. In the
     * stdhealth mode each record is also reported as read for the reader's role.
     */
    private void loadRecordItems(String purpose) {
        List<Object> recordItems = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject item = records.optJSONObject(i);
                int recordId = item.optInt("id");
                String parReadtime = item.optString("par_readtime");
                String dirTime = item.optString("dir_readtime");
                String prnTime = item.optString("prn_readtime");
                String tlTime = item.optString("tl_readtime");

                // Marks the record read for the first role that matches the user
                // and has no read time yet: parent, director, principal, team leader.
                if (purpose.equals("stdhealth")) {
                    // Only the first branch that fits sends a report. A parent account with an
                    // empty parent read time reports "parent_read", and no other role is checked.
                    // A record already read by the matching role sends nothing.
                    if (account.getRole().equals("par") && StringUtil.isBlank(parReadtime)) {
                        sendHealthUpdate(recordId, "parent_read");
                    } else if (HealthDataHelper.dirPosName.equals(account.getPosName()) && StringUtil.isBlank(dirTime)) {
                        sendHealthUpdate(recordId, "director");
                    } else if (account.getPosName().equals("校長") && StringUtil.isBlank(prnTime)) {
                        sendHealthUpdate(recordId, "principle");
                    } else if (HealthDataHelper.tlPosName.equals(account.getPosName()) && StringUtil.isBlank(tlTime)) {
                        sendHealthUpdate(recordId, "teamleader");
                    }
                }
                // The key is written into the shared element objects, so loading the same records
                // again just overwrites the same header values.
                item.put("header", i);
                recordItems.add(item);
            } catch (Exception e) {
                // A failure on one record skips only that record; the others are still added.
                e.printStackTrace();
            }
        }
        // With no rows, the adapter keeps whatever it showed before and the empty hint keeps its
        // current visibility. setData is therefore only reached with at least one row, which its
        // first-row expansion needs.
        if (recordItems.size() > 0) {
            emptyHint.setVisibility(View.GONE);
            adapter.setData(recordItems, purpose);
        }
    }

    static LinearLayout getSeventhSectionLayout(HealthRecordInfoActivity activity) {
        return activity.seventhSectionLayout;
    }

    /**
     * Shown when a pick-up request already exists; the single button only dismisses the dialog.
     */
    private void showTakebackWaitDialog(View view) {
        StyledDialogBuilder.with(this)
                .setMessageText("接回申請已送出，請至「校園出入」查看審核是否通過、領取通行證。")
                .setConfirmButton("確定", null)
                .show();
    }

    static LinearLayout getSecondSectionLayout(HealthRecordInfoActivity activity) {
        return activity.secondSectionLayout;
    }

    /**
     * Runs when PickupDialog calls back. The banner stops opening the dialog and shows the sent
     * text. setupPickupBanner then queries the server again and rebinds the banner from the
     * server's current state.
     */
    private void markTakebackSent(LinearLayout takebackLayout, AlleTextView takebackText) {
        takebackLayout.setOnClickListener(null);
        if (takebackText != null) {
            takebackText.setText("已送出接回申請");
        }
        setupPickupBanner();
    }

    static LinearLayout getSixthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.sixthSectionLayout;
    }

    /**
     * The dialog receives the pick-up payload, the student id from that payload and this screen's
     * pupil id; its completion callback is markTakebackSent.
     */
    private void showTakebackDialog(JSONObject item, String stdid, LinearLayout takebackLayout,
                                    AlleTextView takebackText, View view) {
        PickupDialog dialog = new PickupDialog(this, item, stdid, pupilId, () -> markTakebackSent(takebackLayout, takebackText));
        dialog.show();
    }

    static LinearLayout getFirstSectionLayout(HealthRecordInfoActivity activity) {
        return activity.firstSectionLayout;
    }

    /**
     * The navigation bar's back button closes this screen.
     */
    private void onReloadClick(View view) {
        closePage();
    }

    static LinearLayout getEighthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.eighthSectionLayout;
    }

    /**
     * The first argument fills the title view and the second fills the body, whatever the
     * parameter names suggest; callers pass a heading first and the message second.
     */
    private void showMessageDialog(String message, String title) {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        LinearLayout layout = view.findViewById(R.id.layout);
        TextView titleText = view.findViewById(R.id.title);
        TextView contentText = view.findViewById(R.id.context);
        AlleTextView enterBtn = view.findViewById(R.id.enterBtn);
        // Gives the dialog content a white background with rounded corners.
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(60).applyTo(layout);
        AlertDialog dialog = builder.create();
        titleText.setText(message);
        contentText.setText(title);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    static LinearLayout getThirdSectionLayout(HealthRecordInfoActivity activity) {
        return activity.thirdSectionLayout;
    }

    /**
     * Shows a health-advice dialog whose content comes from HealthDataHelper for the given type.
     * For "wh" the two flags pick the advice set: normal gives "normal"; otherwise advice true
     * gives "fat" and false gives "thin". An unknown type leaves remindRes null, so only an empty
     * dialog with its close button appears.
     */
    private void showHealthRemindDialog(String type, boolean normal, boolean advice) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_health_remind, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlleTextView tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        ImageView img_close = view.findViewById(R.id.img_close);
        AlleTextView tv_title = view.findViewById(R.id.tv_title);
        AlleTextView tv_subtitle = view.findViewById(R.id.tv_subtitle);
        LinearLayout linear_cnt = view.findViewById(R.id.linear_cnt);
        AlertDialog dialog = builder.create();
        JSONObject remindRes = null;
        switch (type) {
            case "sight":
                tv_dialog_title.setText("視力保健建議");
                remindRes = HealthDataHelper.getSightAdvice(this, normal);
                break;
            case "tooth":
                tv_dialog_title.setText("口腔保健建議");
                remindRes = HealthDataHelper.getToothAdvice(this, normal);
                break;
            case "wh":
                tv_dialog_title.setText("健康體位建議");
                if (normal) {
                    remindRes = HealthDataHelper.getBodyAdvice(this, "normal");
                } else if (advice) {
                    remindRes = HealthDataHelper.getBodyAdvice(this, "fat");
                } else {
                    remindRes = HealthDataHelper.getBodyAdvice(this, "thin");
                }
                break;
        }
        if (remindRes != null) {
            String title = remindRes.optString("title"); // headline under the dialog title
            String subtitle = remindRes.optString("subtitle");
            JSONArray list = remindRes.optJSONArray("list");
            // A missing list becomes an empty one, so the row loop below adds nothing.
            if (list == null) {
                list = new JSONArray();
            }
            tv_title.setText(title);
            // An empty subtitle hides its view, so no blank line is left under the title.
            if (subtitle.isEmpty()) {
                tv_subtitle.setVisibility(View.GONE);
            } else {
                tv_subtitle.setVisibility(View.VISIBLE);
                tv_subtitle.setText(subtitle);
            }
            for (int i = 0; i < list.length(); i++) {
                View item = LayoutInflater.from(this).inflate(R.layout.item_health_remind, null);
                LinearLayout linear_type1 = item.findViewById(R.id.linear_type1);
                TextView tv_index1 = item.findViewById(R.id.tv_index1);
                TextView tv_cnt1 = item.findViewById(R.id.tv_cnt1);
                LinearLayout linear_type2 = item.findViewById(R.id.linear_type2);
                TextView tv_index2 = item.findViewById(R.id.tv_index2);
                TextView tv_cnt2 = item.findViewById(R.id.tv_cnt2);
                // Only the first layout's index badge gets the filled style; the second layout
                // keeps its XML styling.
                ViewStyler.with(this).stroke(1, "#18afbc").backgroundColor("#18afbc").applyTo(tv_index1);
                JSONObject item2 = list.optJSONObject(i);
                int index = item2.optInt("index"); // sequence number
                String cnt = item2.optString("cnt"); // content
                // A true value under this key switches the row to the second layout. A missing key
                // makes optBoolean return false, which keeps the first layout.
                boolean hasSub = item2.optBoolean("85210");
                if (hasSub) {
                    linear_type1.setVisibility(View.GONE);
                    linear_type2.setVisibility(View.VISIBLE);
                    tv_index2.setText(String.valueOf(index));
                    tv_cnt2.setText(cnt);
                } else {
                    linear_type1.setVisibility(View.VISIBLE);
                    linear_type2.setVisibility(View.GONE);
                    tv_index1.setText(String.valueOf(index));
                    tv_cnt1.setText(cnt);
                }
                // Rows are appended in list order.
                linear_cnt.addView(item);
            }
        }
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    static LinearLayout getFifthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.fifthSectionLayout;
    }

    /**
     * Sets up the pick-up banner from a record's par_takeback value. "0" hides the banner. Any
     * other value shows it, and the check below decides whether a tap opens the waiting notice or
     * the pick-up dialog. An empty or missing value therefore shows the prompt that opens the
     * dialog.
     */
    private void bindTakebackStatus(JSONObject item, LinearLayout takebackLayout, AlleTextView takebackText) {
        String stdid = item.optString("stdid");
        String par_takeback = item.optString("par_takeback");
        if ("0".equals(par_takeback)) {
            takebackLayout.setVisibility(View.GONE);
            return;
        }
        takebackLayout.setVisibility(View.VISIBLE);
        // A 14-character value means the pick-up request was already sent.
        if (par_takeback != null && par_takeback.length() == 14) {
            if (takebackText != null) {
                takebackText.setText("已申請接回，請至「校園出入」查看是否通過");
            }
            // The request already exists, so a tap only explains where to check its progress.
            takebackLayout.setOnClickListener(view -> showTakebackWaitDialog(view));
        } else {
            if (takebackText != null) {
                takebackText.setText("護理師通知家長帶回，點此確認接回並填寫到校時間");
            }
            // The listener keeps the record, the student id and both views, so the dialog can
            // later update this same banner through markTakebackSent.
            takebackLayout.setOnClickListener(view -> showTakebackDialog(item, stdid, takebackLayout, takebackText, view));
        }
    }

    static LinearLayout getNinthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.ninthSectionLayout;
    }


    private AlleTextView spineTitleText;
    private AlleTextView reproductionTitleText;
    private AlleTextView skinTitleText;
    private AlleTextView xrayTitleText;
    private AlleTextView toothTitleText;
    private AlleTextView headText;
    private AlleTextView chestText;
    private AlleTextView bellyText;
    private AlleTextView spineText;
    private AlleTextView reproductionText;
    private AlleTextView toothText;
    private AlleTextView urText;
    private AlleTextView prText;
    private AlleTextView bloodText;
    private AlleTextView xrayText;
    private LinearLayout tabLayout;
    private LinearLayout eyeDetailLayout;
    private LinearLayout earDetailLayout;
    private LinearLayout headDetailLayout;
    private LinearLayout chestDetailLayout;
    private LinearLayout bellyDetailLayout;
    private LinearLayout spineDetailLayout;
    private ImageView toothRemindIcon;
    private LinearLayout reproductionDetailLayout;
    private LinearLayout skinDetailLayout;
    private AlleTextView sexText;
    private LinearLayout xrayDetailLayout;
    private AlleTextView typeText;
    private LinearLayout toothDetailLayout;
    private AlleTextView headStatusText;
    private AlleTextView bellyStatusText;
    private LinearLayout bellyLayout;
    private AlleTextView spineStatusText;
    private LinearLayout spineLayout;
    private AlleTextView reproductionStatusText;
    private LinearLayout reproductionLayout;
    private AlleTextView skinStatusText;
    private AlleTextView toothStatusText;
    private LinearLayout toothLayout;
    private AlleTextView urStatusText;
    private LinearLayout urLayout;
    private AlleTextView prStatusText;
    private LinearLayout prLayout;
    private AlleTextView bloodStatusText;
    private LinearLayout bloodLayout;
    private AlleTextView xrayStatusText;
    private LinearLayout xrayLayout;
    private AlleTextView sshisStatusText;
    private LinearLayout sshisTableLayout;
    private AlleTextView chestTitleText;

    // ===== 初始化：綁定所有 View =====
    private void bindViews() {
        // Looks up every view of the exam layout by id and then stores many of them again under
        // second names. It must run after setContentView and before any code that uses these
        // fields.
        icon        = findViewById(R.id.img_icon);
        avatar      = findViewById(R.id.img_pic);
        emptyHint   = findViewById(R.id.nodata);
        nameText    = findViewById(R.id.tv_name);
        sexText     = findViewById(R.id.tv_sex);
        classText   = findViewById(R.id.tv_class);
        typeText    = findViewById(R.id.tv_type);

        // 各區塊狀態
        eyeStatusText          = findViewById(R.id.tv_eye_status);
        earStatusText          = findViewById(R.id.tv_ear_status);
        headStatusText         = findViewById(R.id.tv_head_status);
        chestStatusText        = findViewById(R.id.tv_chest_status);
        bellyStatusText        = findViewById(R.id.tv_belly_status);
        spineStatusText        = findViewById(R.id.tv_spine_status);
        reproductionStatusText = findViewById(R.id.tv_reproduction_status);
        skinStatusText         = findViewById(R.id.tv_skin_status);
        toothStatusText        = findViewById(R.id.tv_tooth_status);
        sshisStatusText        = findViewById(R.id.tv_sshis_status);
        tabLayout              = findViewById(R.id.linear_tab);

        // 展開內容容器
        eyeDetailLayout          = findViewById(R.id.linear_eye_detail);
        earDetailLayout          = findViewById(R.id.linear_ear_detail);
        headDetailLayout         = findViewById(R.id.linear_head_detail);
        chestDetailLayout        = findViewById(R.id.linear_chest_detail);
        bellyDetailLayout        = findViewById(R.id.linear_belly_detail);
        spineDetailLayout        = findViewById(R.id.linear_spine_detail);
        reproductionDetailLayout = findViewById(R.id.linear_reproduction_detail);
        skinDetailLayout         = findViewById(R.id.linear_skin_detail);
        labDetailLayout          = findViewById(R.id.linear_lab_detail);
        bloodDetailLayout        = findViewById(R.id.linear_blood_detail);
        xrayDetailLayout         = findViewById(R.id.linear_xray_detail);
        toothDetailLayout        = findViewById(R.id.linear_tooth_detail);
        recyclerView             = findViewById(R.id.recyclerView);

        urLayout        = findViewById(R.id.linear_ur);
        urStatusText    = findViewById(R.id.tv_ur_status);
        prLayout        = findViewById(R.id.linear_pr);
        prStatusText    = findViewById(R.id.tv_pr_status);
        bloodLayout     = findViewById(R.id.linear_blood);
        bloodStatusText = findViewById(R.id.tv_blood_status);
        xrayLayout      = findViewById(R.id.linear_xray);
        xrayStatusText  = findViewById(R.id.tv_xray_status);

        // 詳細操作列（外層行）
        eyeLayout          = findViewById(R.id.linear_eye);
        earLayout          = findViewById(R.id.linear_ear);
        headLayout         = findViewById(R.id.linear_head);
        chestLayout        = findViewById(R.id.linear_chest);
        bellyLayout        = findViewById(R.id.linear_belly);
        spineLayout        = findViewById(R.id.linear_spine);
        reproductionLayout = findViewById(R.id.linear_reproduction);
        skinLayout         = findViewById(R.id.linear_skin);
        toothLayout        = findViewById(R.id.linear_tooth);
        sshisTableLayout   = findViewById(R.id.linear_sshis_table);

        scrollView = findViewById(R.id.scrollView);

        // 各區塊標題
        eyeTitleText          = findViewById(R.id.tv_eye_title);
        earTitleText          = findViewById(R.id.tv_ear_title);
        headTitleText         = findViewById(R.id.tv_head_title);
        chestTitleText        = findViewById(R.id.tv_chest_title);
        bellyTitleText        = findViewById(R.id.tv_belly_title);
        spineTitleText        = findViewById(R.id.tv_spine_title);
        reproductionTitleText = findViewById(R.id.tv_reproduction_title);
        skinTitleText         = findViewById(R.id.tv_skin_title);
        labTitleText          = findViewById(R.id.tv_lab_title);
        bloodTitleText        = findViewById(R.id.tv_blood_title);
        xrayTitleText         = findViewById(R.id.tv_xray_title);
        toothTitleText        = findViewById(R.id.tv_tooth_title);
        toothRemindIcon       = findViewById(R.id.img_tooth_remind);

        // 各區塊文字
        eyeText          = findViewById(R.id.tv_eye);
        earText          = findViewById(R.id.tv_ear);
        headText         = findViewById(R.id.tv_head);
        chestText        = findViewById(R.id.tv_chest);
        bellyText        = findViewById(R.id.tv_belly);
        spineText        = findViewById(R.id.tv_spine);
        reproductionText = findViewById(R.id.tv_reproduction);
        skinText         = findViewById(R.id.tv_skin);
        toothText        = findViewById(R.id.tv_tooth);
        urText           = findViewById(R.id.tv_ur);
        prText           = findViewById(R.id.tv_pr);
        bloodText        = findViewById(R.id.tv_blood);
        xrayText         = findViewById(R.id.tv_xray);

        // The same views under the names the summary and detail code use.
        categoryLayout    = tabLayout;
        // Each name on the left refers to the same view as the field on its right, so a call
        // through either name changes one on-screen view. For example, layoutSwim is the tooth
        // detail container, hearingLayout is the skin detail container, layoutBodyTest is the
        // x-ray detail container, and nurseLayout is the urine row.
        liverText         = typeText;
        genderText2       = sexText;
        dateText          = sshisStatusText;
        visionText        = eyeText;
        dentalText        = earText;
        // bodyTestLayout, allergyText and anemiaText make up the head-and-neck row that
        // applyStatus fills with the neck count.
        bodyTestLayout    = headLayout;
        allergyText       = headText;
        anemiaText        = headStatusText;
        chestLabelText    = chestText;
        abdomenRow        = bellyLayout;
        abdomenStatus     = bellyText;
        abdomenValue      = bellyStatusText;
        abdomenSection    = bellyDetailLayout;
        layoutExam        = spineLayout;
        bodyText          = spineText;
        epilepsyText      = spineStatusText;
        bodyLayout        = spineDetailLayout;
        dentalLayout      = reproductionLayout;
        medicineText      = reproductionText;
        psychText         = reproductionStatusText;
        layoutStdHealth   = reproductionDetailLayout;
        pressureText      = skinText;
        dietText          = skinStatusText;
        hearingLayout     = skinDetailLayout;
        mouthRow          = toothLayout;
        heartText         = toothText;
        mouthValue        = toothStatusText;
        layoutSwim        = toothDetailLayout;
        icon2             = toothRemindIcon;
        // bindHealthData reaches the urine and parasite rows through nurseLayout and doctorLayout,
        // and their texts through lungText, nurseText, parasiteLabel and doctorText.
        nurseLayout       = urLayout;
        lungText          = urText;
        nurseText         = urStatusText;
        doctorLayout      = prLayout;
        parasiteLabel     = prText;
        doctorText        = prStatusText;
        bloodCheckRow     = bloodLayout;
        bloodCheckValue   = bloodStatusText;
        bloodTitle        = bloodTitleText;
        classLayout       = xrayLayout;
        classText2        = xrayStatusText;
        bloodTypeText     = xrayTitleText;
        layoutBodyTest    = xrayDetailLayout;
    }

    static LinearLayout getReproductionDetail(HealthRecordInfoActivity activity) {
        return activity.reproductionDetailLayout;
    }

    static LinearLayout getTopLayout(HealthRecordInfoActivity activity) {
        return activity.sshisTableLayout;
    }

    static AlleTextView getEyeTitle(HealthRecordInfoActivity activity) {
        return activity.eyeTitleText;
    }

    static LinearLayout getEyeDetail(HealthRecordInfoActivity activity) {
        return activity.eyeDetailLayout;
    }

    static AlleTextView getEarTitle(HealthRecordInfoActivity activity) {
        return activity.earTitleText;
    }

    static LinearLayout getEarDetail(HealthRecordInfoActivity activity) {
        return activity.earDetailLayout;
    }

    static AlleTextView getHeadTitle(HealthRecordInfoActivity activity) {
        return activity.headTitleText;
    }

    static LinearLayout getHeadDetail(HealthRecordInfoActivity activity) {
        return activity.headDetailLayout;
    }

    static AlleTextView getChestTitle(HealthRecordInfoActivity activity) {
        return activity.chestTitleText;
    }

    static LinearLayout getChestDetail(HealthRecordInfoActivity activity) {
        return activity.chestDetailLayout;
    }

    static AlleTextView getBellyTitle(HealthRecordInfoActivity activity) {
        return activity.bellyTitleText;
    }

    static LinearLayout getBellyDetail(HealthRecordInfoActivity activity) {
        return activity.bellyDetailLayout;
    }

    static AlleTextView getSpineTitle(HealthRecordInfoActivity activity) {
        return activity.spineTitleText;
    }

    static LinearLayout getSpineDetail(HealthRecordInfoActivity activity) {
        return activity.spineDetailLayout;
    }

    static AlleTextView getReproductionTitle(HealthRecordInfoActivity activity) {
        return activity.reproductionTitleText;
    }

    static AlleTextView getSkinTitle(HealthRecordInfoActivity activity) {
        return activity.skinTitleText;
    }

    static LinearLayout getSkinDetail(HealthRecordInfoActivity activity) {
        return activity.skinDetailLayout;
    }

    static AlleTextView getToothTitle(HealthRecordInfoActivity activity) {
        return activity.toothTitleText;
    }

    static LinearLayout getToothDetail(HealthRecordInfoActivity activity) {
        return activity.toothDetailLayout;
    }

    static AlleTextView getLabTitle(HealthRecordInfoActivity activity) {
        return activity.labTitleText;
    }

    static LinearLayout getLabDetail(HealthRecordInfoActivity activity) {
        return activity.labDetailLayout;
    }

    static LinearLayout getBloodDetail(HealthRecordInfoActivity activity) {
        return activity.bloodDetailLayout;
    }

    /**
     * The section rows that scrollToSection taps, by section key.
     */
    static String getScrollSection(HealthRecordInfoActivity activity) {
        // Returns the pending section key that scrollToSection switches on, the same value
        // getScrollTarget returns.
        return activity.scrollTarget;
    }

    static LinearLayout getXrayLayout(HealthRecordInfoActivity activity) {
        return activity.xrayLayout;
    }

    static LinearLayout getBloodLayout(HealthRecordInfoActivity activity) {
        return activity.bloodLayout;
    }

    static LinearLayout getLabLayout(HealthRecordInfoActivity activity) {
        // The "lab" key taps the urine row, which the tab listener places at the start of the lab
        // section, the same offset as the parasite row.
        return activity.urLayout;
    }

    static LinearLayout getToothLayout(HealthRecordInfoActivity activity) {
        return activity.toothLayout;
    }

    static LinearLayout getReproductionLayout(HealthRecordInfoActivity activity) {
        return activity.reproductionLayout;
    }

    static LinearLayout getBellyLayout(HealthRecordInfoActivity activity) {
        return activity.bellyLayout;
    }

    static LinearLayout getChestLayout(HealthRecordInfoActivity activity) {
        return activity.chestLayout;
    }

    static LinearLayout getHeadLayout(HealthRecordInfoActivity activity) {
        return activity.headLayout;
    }

    static LinearLayout getEarLayout(HealthRecordInfoActivity activity) {
        return activity.earLayout;
    }

    static LinearLayout getEyeLayout(HealthRecordInfoActivity activity) {
        return activity.eyeLayout;
    }

    static JSONArray getSwimRecords(HealthRecordInfoActivity activity) {
        return activity.swimRecords;
    }

    static StudentInfo getStudentInfo(HealthRecordInfoActivity activity) {
        return activity.currentHealthData;
    }

    static UserInfo getUserInfo(HealthRecordInfoActivity activity) {
        return activity.account;
    }

    static JSONArray getChartData(HealthRecordInfoActivity activity) {
        return activity.growthList;
    }

    // ===== 綁定事件 =====
    private void bindTabClickListeners() {
        // One listener serves all thirteen section rows: it works out how far down the scroll view
        // the tapped section starts, then scrolls there. The offset starts at the summary table's
        // height plus one margin. Deliberate fall-through then adds the title, the detail and a
        // margin for every section above the tapped one.
        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getMeasuredHeight reports the last measure pass. Before the sections are laid
                // out every height is 0, and the offset reduces to the margins.
                int totalHeight = HealthRecordInfoActivity.getTopLayout(HealthRecordInfoActivity.this).getMeasuredHeight()
                        + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                // 刻意不 break：由點選的區塊往上累加前面各區塊的高度
                switch (view.getId()) {
                    // From the top, the sections are eye, ear, head, chest, belly, spine,
                    // reproduction, skin, tooth, lab, blood and x-ray. Tapping x-ray adds the
                    // blood block here and falls through every case below, collecting all eleven
                    // blocks above it.
                    case R.id.linear_xray:
                        totalHeight += HealthRecordInfoActivity.getBloodTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getBloodDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_blood:
                        totalHeight += HealthRecordInfoActivity.getLabTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getLabDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    // The parasite and urine rows share one case. Both add the tooth block and
                    // everything above it, which lands at the top of the lab section.
                    case R.id.linear_pr:
                    case R.id.linear_ur:
                        totalHeight += HealthRecordInfoActivity.getToothTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getToothDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_tooth:
                        totalHeight += HealthRecordInfoActivity.getSkinTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getSkinDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_skin:
                        totalHeight += HealthRecordInfoActivity.getReproductionTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getReproductionDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_reproduction:
                        totalHeight += HealthRecordInfoActivity.getSpineTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getSpineDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_spine:
                        totalHeight += HealthRecordInfoActivity.getBellyTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getBellyDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_belly:
                        totalHeight += HealthRecordInfoActivity.getChestTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getChestDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_chest:
                        totalHeight += HealthRecordInfoActivity.getHeadTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getHeadDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    case R.id.linear_head:
                        totalHeight += HealthRecordInfoActivity.getEarTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getEarDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);

                    // Tapping ear adds only the eye block. Tapping head enters the case above,
                    // adds the ear block, then falls into this one, for base + ear + eye.
                    case R.id.linear_ear:
                        totalHeight += HealthRecordInfoActivity.getEyeTitle(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + HealthRecordInfoActivity.getEyeDetail(HealthRecordInfoActivity.this).getMeasuredHeight()
                                + (int) HealthRecordInfoActivity.this.getResources().getDimension(R.dimen.margin);
                        // The only break ends the sum after the eye block, because eye is the top
                        // section.
                        break;

                    // The eye row and any unlisted id use only the base offset, which is the top
                    // of the eye section.
                    default:
                        break;
                }

                AppLog.debug(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "height = " + totalHeight);
                final int scrollY = totalHeight;
                // Posting queues the scroll in the view's message queue on the main thread, after
                // work already waiting there, such as a pending layout pass.
                HealthRecordInfoActivity.getScrollView(HealthRecordInfoActivity.this).post(new Runnable() {
                    @Override
                    public void run() {
                        HealthRecordInfoActivity.getScrollView(HealthRecordInfoActivity.this).smoothScrollTo(0, scrollY);
                    }
                });
            }
        };

        eyeLayout.setOnClickListener(tabClick);
        earLayout.setOnClickListener(tabClick);
        headLayout.setOnClickListener(tabClick);
        chestLayout.setOnClickListener(tabClick);
        bellyLayout.setOnClickListener(tabClick);
        spineLayout.setOnClickListener(tabClick);
        reproductionLayout.setOnClickListener(tabClick);
        skinLayout.setOnClickListener(tabClick);
        toothLayout.setOnClickListener(tabClick);
        prLayout.setOnClickListener(tabClick);
        urLayout.setOnClickListener(tabClick);
        bloodLayout.setOnClickListener(tabClick);
        xrayLayout.setOnClickListener(tabClick);
    }

    private void showNavigationBar() {
        // A new bar fragment is created on every call.
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener listener = view -> onReloadClick(view);

        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, listener));

        // The false argument is passed through to HealthDataHelper.getTitle, which decides the
        // title text.
        navigationBar.setTitle(HealthDataHelper.getInstance().getTitle(this, false));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The bar is added when the container is empty and replaces the old one otherwise.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
            return;
        }
        ft.replace(R.id.modeltopLayout, navigationBar);
        ft.commit();
    }

    private final List itemList = new ArrayList<>();

    // View
    private LinearLayout bodyLayout;


    private LinearLayout bodyTestLayout;

    private AlleTextView parasiteLabel;

    private AlleTextView bloodCheckValue;
    private AlleTextView classText2;

    private AlleTextView mouthValue;

    private AlleTextView bloodTitle;
    private AlleTextView abdomenStatus;
    private AlleTextView abdomenValue;

    private ImageView icon2;

    //Util
    private JSONArray recordArray;


    static LinearLayout getHearingLayout(HealthRecordInfoActivity activity) {
        return activity.hearingLayout;
    }

    /**
     * One second later, taps the row of the section named by scrollTarget. The delay lets the
     * sections that bindHealthData just filled be laid out, so the tab listener measures real
     * heights. A blank target schedules nothing. Keys match the section rows: "lab" reaches the
     * urine row and "spine" reaches the spine row through getSpineRow.
     */
    private void scrollToSection() {
        if (!StringUtil.isBlank(scrollTarget)) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        AppLog.debug(getLogTag(HealthRecordInfoActivity.this), "scroll = " + getScrollSection(HealthRecordInfoActivity.this));
                        // The key is read through the getter when the task runs, so a target
                        // cleared by an earlier run reads as "" and matches no case.
                        switch (getScrollSection(HealthRecordInfoActivity.this)) {
                            case "xray":
                                getXrayLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "blood":
                                getBloodLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "lab":
                                getLabLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "tooth":
                                getToothLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "skin":
                                getSkinLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "reproduction":
                                getReproductionLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "spine":
                                getSpineRow(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "belly":
                                getBellyLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "chest":
                                getChestLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "head":
                                getHeadLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "ear":
                                getEarLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "eye":
                                getEyeLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                        }

                        // The target is cleared for any key, known or not. Later card clicks,
                        // which call bindHealthData and therefore scrollToSection, then schedule
                        // nothing.
                        setScrollTarget(HealthRecordInfoActivity.this, "");
                    } catch (Exception e) {
                        // If the tap throws, the exception is logged and the clearing line above
                        // is skipped, so the target stays set.
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    static LinearLayout getDateLayout(HealthRecordInfoActivity activity) {
        return activity.dateLayout;
    }

    static LinearLayout getSpineRow(HealthRecordInfoActivity activity) {
        return activity.layoutExam;
    }

    static LinearLayout getSpineSection(HealthRecordInfoActivity activity) {
        return activity.bodyLayout;
    }

    /**
     * Shows a section's summary from its check count. -1 reads 未實施, 0 reads 正常, and any other
     * value reads "<n>項異常" on a red gradient with white and yellow text, so 2 gives "2項異常". Colors
     * and background are reset first because the same rows are reused for every record bound.
     */
    private void applyStatus(int status, LinearLayout row, AlleTextView itemTitle, AlleTextView itemStatus) {
        itemTitle.setTextColor(Color.BLACK);
        itemStatus.setTextColor(Color.parseColor("#5a5a5a"));
        row.setBackgroundResource(R.drawable.pub_bg_white12);

        if (status == -1) {
            itemStatus.setText("未實施");
        } else if (status == 0) {
            itemStatus.setText("正常");
        } else {
            itemTitle.setTextColor(Color.WHITE);
            itemStatus.setTextColor(Color.parseColor("#f4ff91"));
            itemStatus.setText(String.format("%s項異常", status));
            row.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }
    }

    /**
     * Writes one exam record into the fixed sections: the overall assessment, nine body-area
     * summaries, the lab, blood and x-ray rows, the tooth advice icon, and the detail rows under
     * each section. Missing sub-objects become empty ones, so every optInt below reads 0 and an
     * absent area shows 正常. It ends by starting the optional delayed scroll.
     */
    private void bindHealthData(JSONObject jsonObject) {
        JSONObject sub = jsonObject.has("sshis_data") ? jsonObject.optJSONObject("sshis_data") : new JSONObject();
        JSONObject check = sub.has("check") ? sub.optJSONObject("check") : new JSONObject();
        JSONObject lab = sub.has("lab") ? sub.optJSONObject("lab") : new JSONObject();
        JSONObject bloodcheck = sub.has("bloodcheck") ? sub.optJSONObject("bloodcheck") : new JSONObject();
        JSONObject xray = sub.has("xray") ? sub.optJSONObject("xray") : new JSONObject();
        JSONArray disease = sub.has("disease") ? sub.optJSONArray("disease") : new JSONArray();
        JSONObject tee = sub.has("tee") ? sub.optJSONObject("tee") : new JSONObject();

        AppLog.debug(className, "check = " + check);

        // someproblem 1 adds the departments to visit to the summary; any other value reads 無異狀.
        int problem = check.optInt("someproblem");
        String subjects = check.optString("subjects");
        int eye = check.optInt("eye");
        int ent = check.optInt("ent");
        int neck = check.optInt("neck");
        int chest = check.optInt("chest");
        int abdomen = check.optInt("abdomen");
        int spine = check.optInt("spine");
        int urogenital = check.optInt("urogenital");
        int skin = check.optInt("skin");
        int mouth = check.optInt("mouth");

        // The code below reads ur and pr as 9 hidden, 1 or 3 highlighted, and anything else plain.
        // This matches the labels fillRecordRows gives the same codes.
        int ur = lab.optInt("ur");
        int pr = lab.optInt("pr");
        String urName = lab.optString("ur_name");
        String prName = lab.optString("pr_name");

        int bloodcheckSem = bloodcheck.optInt("bloodcheck_sem");
        int xraySem = xray.optInt("xray_sem");

        if (problem == 1) {
            dateText.setText(String.format("綜合評估：有異狀    須就診科別：%s", subjects));
        } else {
            dateText.setText("綜合評估：無異狀");
        }

        // Fills nine summaries through the bindViews aliases: eye, ear, head-and-neck, chest,
        // abdomen, spine, urogenital, skin and mouth, each with its row, title text and status
        // text.
        applyStatus(eye, eyeLayout, visionText, eyeStatusText);
        applyStatus(ent, earLayout, dentalText, earStatusText);
        applyStatus(neck, bodyTestLayout, allergyText, anemiaText);
        applyStatus(chest, chestLayout, chestLabelText, chestStatusText);
        applyStatus(abdomen, abdomenRow, abdomenStatus, abdomenValue);
        applyStatus(spine, layoutExam, bodyText, epilepsyText);
        applyStatus(urogenital, dentalLayout, medicineText, psychText);
        applyStatus(skin, skinLayout, pressureText, dietText);
        applyStatus(mouth, mouthRow, heartText, mouthValue);

        // Texts are set before visibility is decided, so hidden rows still hold the latest
        // record's values.
        nurseText.setText(urName);
        doctorText.setText(prName);
        // Only a value of 1 reads 已受檢; 0, 2 or a missing field all read 未受檢.
        bloodCheckValue.setText(bloodcheckSem == 1 ? "已受檢" : "未受檢");
        classText2.setText(xraySem == 1 ? "已受檢" : "未受檢");

        // Urine row: 9 hides it, 1 or 3 shows it in red with white and yellow text, and any other
        // value, such as 0 or 2, shows it plain. The parasite row below applies the same rule to
        // pr.
        if (ur == 9) {
            nurseLayout.setVisibility(View.GONE);
        } else if (ur == 1 || ur == 3) {
            nurseLayout.setVisibility(View.VISIBLE);
            lungText.setTextColor(Color.WHITE);
            nurseText.setTextColor(Color.parseColor("#f5ff91"));
            nurseLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            nurseLayout.setVisibility(View.VISIBLE);
            lungText.setTextColor(Color.BLACK);
            nurseText.setTextColor(Color.parseColor("#5a5a5a"));
            nurseLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        if (pr == 9) {
            doctorLayout.setVisibility(View.GONE);
        } else if (pr == 1 || pr == 3) {
            doctorLayout.setVisibility(View.VISIBLE);
            parasiteLabel.setTextColor(Color.WHITE);
            doctorText.setTextColor(Color.parseColor("#f5ff91"));
            doctorLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            doctorLayout.setVisibility(View.VISIBLE);
            parasiteLabel.setTextColor(Color.BLACK);
            doctorText.setTextColor(Color.parseColor("#5a5a5a"));
            doctorLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        // The blood and x-ray summary rows appear only for a value of 1. Their detail titles and
        // rows further down appear for any non-zero value.
        if (bloodcheckSem == 1) {
            bloodCheckRow.setVisibility(View.VISIBLE);
            bloodCheckValue.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            bloodCheckRow.setVisibility(View.GONE);
        }

        if (xraySem == 1) {
            classLayout.setVisibility(View.VISIBLE);
            classText2.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            classLayout.setVisibility(View.GONE);
        }

        // The tooth advice icon appears when the helper reports support, when the account's area
        // code is "20", or when feature flag (7, 8) is on. mouth 0 picks the blue icon and opens
        // the normal advice; any other count picks the red icon and the other advice.
        if (HealthDataHelper.isSupported(this) ||
                account.getAreaCode().equals("20") ||
                FeatureFlags.isEnabled(7, 8)
        ) {
            icon2.setVisibility(View.VISIBLE);
            if (mouth == 0) {
                icon2.setImageResource(R.drawable.icon_blue_tee_remind);
            } else {
                icon2.setImageResource(R.drawable.icon_red_tee_remind);
            }

            icon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHealthRemindDialogOf(HealthRecordInfoActivity.this, "tooth", mouth == 0, false);
                }
            });
        } else {
            icon2.setVisibility(View.GONE);
        }

        // fillRecordRows only appends, so every detail container is emptied first. Without this,
        // switching cards would stack rows from several records.
        eyeDetailLayout.removeAllViews();
        earDetailLayout.removeAllViews();
        headDetailLayout.removeAllViews();
        chestDetailLayout.removeAllViews();
        abdomenSection.removeAllViews();
        bodyLayout.removeAllViews();
        layoutStdHealth.removeAllViews();

        hearingLayout.removeAllViews();
        layoutSwim.removeAllViews();
        labDetailLayout.removeAllViews();
        bloodDetailLayout.removeAllViews();
        layoutBodyTest.removeAllViews();

        // Keys and labels are parallel arrays, and their order here is the row order on screen.
        fillRecordRows(new String[]{
                        "e02",
                        "e04",
                        "e05",
                        "e06",
                        "e07",
                        "e99",
                },
                new String[]{
                        "斜視",
                        "睫毛倒插",
                        "眼球震顫",
                        "眼瞼下垂",
                        "辨色力異常",
                        "眼科其它",
                },
                check,
                eyeDetailLayout);

        fillRecordRows(new String[]{
                        "o02",
                        "o03",
                        "o04",
                        "o05",
                        "o06",
                        "o07",
                        "o09",
                        "o10",
                        "o99",
                },
                new String[]{
                        "耳道畸型",
                        "耳膜破損",
                        "唇顎裂",
                        "構音異常",
                        "耳前瘻管",
                        "耵聹栓塞",
                        "過敏性鼻炎",
                        "扁桃腺腫大",
                        "耳鼻喉其它",
                },
                check,
                earDetailLayout);

        fillRecordRows(new String[]{
                        "n04",
                        "n02",
                        "n03",
                        "n05",
                        "n99",
                },
                new String[]{
                        "異常腫塊",
                        "甲狀腺腫",
                        "淋巴腺腫大",
                        "其他異常腫塊",
                        "頭頸其他",
                },
                check,
                headDetailLayout);

        fillRecordRows(new String[]{
                        "c03",
                        "h05",
                        "h01",
                        "h02",
                        "h03",
                        "h06",
                        "c99",
                },
                new String[]{
                        "胸廓異常",
                        "心肺疾病",
                        "心雜音",
                        "心律不整",
                        "呼吸聲異常",
                        "其他心肺疾病",
                        "胸部其他",
                },
                check,
                chestDetailLayout);
        fillRecordRows(new String[]{
                        "h04",
                        "g02",
                        "b99",
                },
                new String[]{
                        "腹部異常腫大",
                        "疝氣",
                        "腹部其他",
                },
                check,
                abdomenSection);

        fillRecordRows(new String[]{
                        "c02",
                        "l05",
                        "l02",
                        "l03",
                        "l04",
                        "l06",
                        "s06",
                        "l99",
                },
                new String[]{
                        "脊椎側彎",
                        "肢體畸形",
                        "多併指",
                        "蹲距困難",
                        "關節變形",
                        "其他肢體畸形",
                        "水腫",
                        "脊柱四肢其他",
                },
                check,
                bodyLayout);
        fillRecordRows(new String[]{
                        "g01",
                        "g03",
                        "g06",
                        "g05",
                        "g99",
                },
                new String[]{
                        "隱睪",
                        "陰囊腫大",
                        "包皮異常",
                        "精索靜脈曲張",
                        "泌尿生殖其他",
                },
                check,
                layoutStdHealth);
        fillRecordRows(new String[]{
                        "s02",
                        "s01",
                        "s03",
                        "s04",
                        "s08",
                        "s05",
                        "s99",
                },
                new String[]{
                        "癬",
                        "疣",
                        "紫斑",
                        "疥瘡",
                        "濕疹",
                        "異位性皮膚炎",
                        "皮膚其他",
                },
                check,
                hearingLayout);

        fillRecordRows(new String[]{
                        "t01",
                        "t11",
                        "t12",
                        "t13",
                        "t15",
                        "t04",
                        "t05",
                        "t08",
                        "t07",
                        "t99",
                },
                new String[]{
                        "未治療齲齒",
                        "已治療齲齒",
                        "上顎恆牙第一大臼齒齲齒經驗",
                        "下顎恆牙第一大臼齒齲齒經驗",
                        "恆牙臼齒窩溝封填",
                        "口腔衛生不良",
                        "牙結石",
                        "牙齦炎",
                        "咬合不正",
                        "口腔其他",
                },
                check,
                layoutSwim);

        // The two codes decide which lab rows appear. Neither 9 gives parasite then urine rows.
        // Only pr not 9 gives the four parasite rows, and only ur not 9 gives the thirteen urine
        // rows. Both 9 leaves the lab section empty, so ur 9 with pr 0 shows only parasite rows.
        if (ur != 9 && pr != 9) {
            fillRecordRows(new String[]{
                            "pr_name",
                            "prdate",
                            "prdrug_name",
                            "prdate2",
                            "ur_name",
                            "urdate",
                            "ursugar",
                            "urpro",
                            "urblood",
                            "urph",
                            "ur2",
                            "urdate2",
                            "ursugar2",
                            "urpro2",
                            "urblood2",
                            "urph2",
                            "urfollow",
                    },
                    new String[]{
                            "寄生蟲",
                            "寄生蟲檢查日期",
                            "服藥",
                            "寄生蟲複查日期",
                            "尿液",
                            "尿液檢查日期",
                            "尿糖",
                            "尿蛋白",
                            "潛血",
                            "酸鹼度",
                            "尿液複查",
                            "尿液複查日期",
                            "尿糖複查",
                            "尿蛋白複查",
                            "潛血複查",
                            "酸鹼度複查",
                            "追蹤",
                    },
                    lab,
                    labDetailLayout);
        } else if (pr != 9) {
            fillRecordRows(new String[]{
                            "pr_name",
                            "prdate",
                            "prdrug_name",
                            "prdate2",
                    },
                    new String[]{
                            "寄生蟲",
                            "寄生蟲檢查日期",
                            "服藥",
                            "寄生蟲複查日期",
                    },
                    lab,
                    labDetailLayout);
        } else if (ur != 9) {
            fillRecordRows(new String[]{
                            "ur_name",
                            "urdate",
                            "ursugar",
                            "urpro",
                            "urblood",
                            "urph",
                            "ur2",
                            "urdate2",
                            "ursugar2",
                            "urpro2",
                            "urblood2",
                            "urph2",
                            "urfollow",

                    },
                    new String[]{
                            "尿液",
                            "尿液檢查日期",
                            "尿糖",
                            "尿蛋白",
                            "潛血",
                            "酸鹼度",
                            "尿液複查",
                            "尿液複查日期",
                            "尿糖複查",
                            "尿蛋白複查",
                            "潛血複查",
                            "酸鹼度複查",
                            "追蹤",
                    },
                    lab,
                    labDetailLayout);
        }

        AppLog.debug(className, "lab = " + lab);

        // Blood rows come from bloodcheck. fillRecordRows skips empty values in this section, so
        // only measured items are listed.
        if (bloodcheckSem != 0) {
            bloodTitle.setVisibility(View.VISIBLE);
            fillRecordRows(new String[]{
                            "hb",
                            "wbc",
                            "rbc",
                            "pl",
                            "mcv",
                            "cl",
                            "cr",
                            "ua",
                            "got",
                            "gpt",
                            "hbsa",
                            "antihb",
                            "hdl",
                            "ldl",
                            "bun",
                            "ac",
                            "pc",
                            "hbeag",
                            "ht",
                            "bloodcheckmemo",
                    },
                    new String[]{
                            "血色素",
                            "白血球",
                            "紅血球",
                            "血小板",
                            "平均血球容積",
                            "總膽固醇",
                            "肌酸酐",
                            "尿酸",
                            "SGOT",
                            "SGPT",
                            "B型肝炎表面抗原",
                            "B型肝炎表面抗體",
                            "高密度膽固醇",
                            "低密度膽固醇",
                            "血尿素氮",
                            "飯後血糖",
                            "空腹血糖",
                            "B型肝炎e抗原",
                            "血球容積比",
                            "備註",
                    },
                    bloodcheck,
                    bloodDetailLayout);
        } else {
            bloodTitle.setVisibility(View.GONE);
        }


        // bloodTypeText is the x-ray title under its alias, and the x-ray rows go into the x-ray
        // detail container through layoutBodyTest.
        if (xraySem != 0) {
            bloodTypeText.setVisibility(View.VISIBLE);
            fillRecordRows(new String[]{
                            "phthisis",
                            "calcify",
                            "c03",
                            "water",
                            "c02",
                            "bigheart",
                            "brochus",
                            "x99",
                            "memos",
                            "xray",
                    },
                    new String[]{
                            "肺結核病徵",
                            "肺結核鈣化",
                            "胸廓異常",
                            "肋膜腔積水",
                            "脊柱側彎",
                            "心臟肥大",
                            "支氣管擴張",
                            "x光其他",
                            "備註",
                            "胸部x光檢查",
                    },
                    xray,
                    layoutBodyTest);
        } else {
            bloodTypeText.setVisibility(View.GONE);
        }

        // Runs last, so the delayed tap measures sections that already hold this record's rows.
        scrollToSection();
    }






    private AlleTextView noteText;



    /** pickup 通知橫幅：家長帳號每次回到頁面時以 getAppList 查詢，有資料才顯示，否則隱藏。 */
    private void setupPickupBanner() {
        // Looked up by id on each call. In a layout without the banner the method returns without
        // hiding anything.
        LinearLayout banner = findViewById(R.id.pickup_banner_layout);
        AlleTextView bannerText = findViewById(R.id.pickup_banner_text);
        // The banner is only for parent accounts with a known student; in every other case it is
        // hidden.
        if (banner == null || pupilId == null || pupilId.isEmpty() || account == null || !"par".equals(account.getRole())) {
            if (banner != null) banner.setVisibility(View.GONE);
            return;
        }
        // Accounts that the helper does not mark as special also get no banner and send no
        // request.
        if (!HealthUtil.isSpecialAccount(this)) { banner.setVisibility(View.GONE); return; }
        try {
            JSONObject param = new JSONObject();
            // The query asks for the student's visit records in the account's school year and
            // semester.
            param.put("method", "getAppList");
            param.put("schyears", account.getSchoolYear());
            param.put("sem", account.getSemester());
            param.put("pid", pupilId);
            try {
                // The date window runs from 30 days before the semester start to 30 days after its
                // end, moved forward to today when that end has already passed. The string
                // comparison relies on both dates sharing one fixed-width format. If the semester
                // is unknown or a date call throws, the window is left out.
                SemesterTerm semester = SemesterStore.getInstance(this).findByYearAndTerm(account.getSchoolYear(), account.getSemester());
                if (semester != null) {
                    param.put("sdate", DateTools.addDays(semester.getSemStart(), -30));
                    String edate = DateTools.addDays(semester.getSemEnd(), 30);
                    String today = DateTools.currentTimestamp(8);
                    if (edate.compareTo(today) < 0) edate = today;
                    param.put("edate", edate);
                }
            } catch (Exception ignored) {}
            param.put("noti_readtime", "1");
            // The request is sent with the account's access token to the visit-record select
            // endpoint; the POST result comes back through the callback below.
            new ApiRequest(appGlobals.getTargetUrlBase(), "web-stdhealth/service/oauth_data/health_acc/select")
                    .setParams(param).setAccessToken(appGlobals.getAccessToken())
                    .executeAll("POST", new ApiRequest.ResultCallback() {
                @Override public void onSuccess(JSONArray result, JSONObject extra) {
                    // findPendingPickup picks today's pick-up record from the result, and
                    // bindTakebackStatus then sets up the banner with it.
                    JSONObject pickup = findPendingPickupOf(HealthRecordInfoActivity.this, result);
                    // No qualifying record hides the banner, which also removes a banner shown on
                    // an earlier resume.
                    if (pickup == null) { banner.setVisibility(View.GONE); return; }
                    HealthRecordInfoActivity.this.bindTakebackStatus(pickup, banner, bannerText);
                }
                // A failed request hides the banner and only logs the message.
                @Override public void onError(String message) {
                    AppLog.warn(getClassName(HealthRecordInfoActivity.this), "pickup getAppList fail = " + message);
                    banner.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            AppLog.error(className, "setupPickupBanner error", e);
            banner.setVisibility(View.GONE);
        }
    }

    static LinearLayout getMouthRow(HealthRecordInfoActivity activity) {
        return activity.mouthRow;
    }

    /**
     * A non-cancellable alert with one confirm button, used for request errors.
     */
    private void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    static LinearLayout getSwimLayout(HealthRecordInfoActivity activity) {
        return activity.layoutSwim;
    }

    /**
     * Reports that the current account has read one visit record. The reader role goes in "type",
     * alongside the account's id number, name and position. The action name given to ApiRequest3
     * is the one onSuccess2 switches on.
     */
    private void sendHealthUpdate(int headerId, String category) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "read");
            jsonObject.put("id", headerId);
            jsonObject.put("idno", account.getIdno());
            jsonObject.put("type", category);
            jsonObject.put("name", account.getName());
            jsonObject.put("_posname", account.getPosName());
        } catch (Exception e) {
            // A failed put is logged, and the request is still sent with the fields added so far.
            e.printStackTrace();
        }
        AppLog.debug(className, "data = " + jsonObject);

        new ApiRequest3(this)
                .request("update_health_acc", appGlobals.getTargetUrlBase(), "web-stdhealth/service/oauth_data/health_acc/update", jsonObject, appGlobals.getAccessToken());
    }

    static LinearLayout getClassLayout(HealthRecordInfoActivity activity) {
        return activity.classLayout;
    }

    static JSONArray getGrowthList(HealthRecordInfoActivity activity) {
        return activity.growthList;
    }

    static String getScrollTarget(HealthRecordInfoActivity activity) {
        return activity.scrollTarget;
    }

    static ScrollView getScrollView(HealthRecordInfoActivity activity) {
        return activity.scrollView;
    }

    static StudentInfo getHealthDataHelper(HealthRecordInfoActivity activity) {
        return activity.currentHealthData;
    }

    static JSONArray getRecordArray(HealthRecordInfoActivity activity) {
        return activity.recordArray;
    }

    static List getCardViews(HealthRecordInfoActivity activity) {
        return activity.cardViews;
    }

    static AlleTextView getBellyTitleText(HealthRecordInfoActivity activity) {
        return activity.bellyTitleText;
    }

    static AlleTextView getBloodTitle(HealthRecordInfoActivity activity) {
        return activity.bloodTitle;
    }

    static AlleTextView getChestTitleText(HealthRecordInfoActivity activity) {
        return activity.chestTitleText;
    }

    static AlleTextView getEarTitleText(HealthRecordInfoActivity activity) {
        return activity.earTitleText;
    }

    static AlleTextView getEyeTitleText(HealthRecordInfoActivity activity) {
        return activity.eyeTitleText;
    }

    static AlleTextView getHeadTitleText(HealthRecordInfoActivity activity) {
        return activity.headTitleText;
    }

    static AlleTextView getLabTitleText(HealthRecordInfoActivity activity) {
        return activity.labTitleText;
    }

    static AlleTextView getBirthdayText(HealthRecordInfoActivity activity) {
        return activity.birthdayText;
    }

    static AlleTextView getHeightText(HealthRecordInfoActivity activity) {
        return activity.heightText;
    }

    static AlleTextView getGenderText(HealthRecordInfoActivity activity) {
        return activity.genderText;
    }

    static AlleTextView getHearingText(HealthRecordInfoActivity activity) {
        return activity.hearingText;
    }

    static String getLogTag(HealthRecordInfoActivity activity) {
        return activity.logTag;
    }

    static void setRecords(HealthRecordInfoActivity activity, JSONArray array) {
        activity.records = array;
    }

    static void setScrollTarget(HealthRecordInfoActivity activity, String target) {
        activity.scrollTarget = target;
    }

    static JSONObject findPendingPickupOf(HealthRecordInfoActivity activity, JSONArray result) {
        return activity.findPendingPickup(result);
    }

    static void loadRecordItemsOf(HealthRecordInfoActivity activity, String s) {
        activity.loadRecordItems(s);
    }

    static void showMessageDialogOf(HealthRecordInfoActivity activity, String s, String q) {
        activity.showMessageDialog(s, q);
    }

    static String getClassName(HealthRecordInfoActivity activity) {
        return activity.className;
    }

    static void showHealthRemindDialogOf(HealthRecordInfoActivity activity, String notice, boolean z, boolean z2) {
        activity.showHealthRemindDialog(notice, z, z2);
    }

    /**
     * Finishes the activity; the navigation bar's back button calls it.
     */
    public void closePage() {
        finish();
    }

    /**
     * Logs the response and dismisses the progress dialog; a read report needs no further
     * handling.
     */
    @Override
    public void onSuccess2(String action, String api, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.debug(className, "ApiName = " + action + " returnCode = " + api + " para = " + jsonArray + " extra = " + jsonObject);
        progressDialog.dismiss();

        switch (action) {
            case "update_health_acc":
                break;
        }
    }


    /**
     * Registers the screen with AppGlobals and builds it in one pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before loadHealthRecord, because bindViews finds every view in it
        // by id.
        setContentView(R.layout.activity_health_record_info);
        AppGlobals.getInstance().pushActivity(this);

        loadHealthRecord();
    }

    /**
     * The banner is refreshed on every resume, including the first one after onCreate, so
     * returning from another screen shows the server's current pick-up state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupPickupBanner();
    }

    /**
     * Cancelling the timer drops a scroll task that has not run yet.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Dismisses the progress dialog and shows the server's message in an alert; a missing message
     * falls back to the generic error string.
     */
    @Override
    public void onFailure(String action, String err, JSONObject jsonObject) {
        AppLog.debug(className, "ApiName = " + action + " returnCode = " + err + " para = " + jsonObject);
        try {
            progressDialog.dismiss();
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "code:text" becomes "text". A message
            // without a colon is kept whole, because indexOf returns -1 and substring then starts
            // at 0.
            message = message.substring(message.indexOf(":") + 1);
            showAlertDialog(String.valueOf(getString(R.string.error)), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private String stdNo;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout emptyLayout;
    private LinearLayout yearLayout;
    private LinearLayout semesterLayout;
    private LinearLayout filterLayout;
    private LinearLayout listLayout;
    private LinearLayout remindLayout;
    private LinearLayout bottomLayout;


    /**
     * List adapter for the wh, sight, bodytest, swim and stdhealth displays. buildItems flattens
     * the data into items: one header row per record, followed by that record's detail rows when
     * its expanded flag is set. Header rows carry a "header" key and detail rows do not;
     * getItemViewType turns that difference into the holder type.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        /**
         * Rebuilt by buildItems. Its elements are JSONObjects and can include null entries from a
         * missing "wh" object, which binding treats as empty.
         */
        private List items;

        /**
         * One flag per record, indexed by the record's "header" value; setData sizes it to the
         * list length.
         */
        private Boolean[] expanded;
        private String showType;
        /**
         * The rows passed to setData, one JSONObject per record, each carrying its "header" index.
         */
        private List records;

        /**
         * View-type ids. SIGHT doubles as the id for every header row, whatever the display type.
         */
        private final int SIGHT = 0;
        private final int WH = 1;
        private final int BODYTEST = 2;
        private final int STDHEALTH = 3;

        /**
         * Indexed by grade number, 0 to 12, to label grades and swim levels.
         */
        private final String[] chineseNumbers = new String[]{"\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94",
                "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341", "\u5341\u4e00", "\u5341\u4e8c"};
        /**
         * Indexed by semester number.
         */
        private final String[] semesterNames = new String[]{"", "\u4e0a", "\u4e0b"};
        /**
         * Indexed by level minus one, so level 1 uses the first icon and level 5 the last.
         */
        private final int[] swimRankIcons = new int[]{R.drawable.icon_swim_rank1, R.drawable.icon_swim_rank2,
                R.drawable.icon_swim_rank3, R.drawable.icon_swim_rank4, R.drawable.icon_swim_rank5};
        private final String[] swimRankNames = new String[]{"\u6d77\u99ac", "\u6c34\u737a", "\u6d77\u9f9c",
                "\u6d77\u8c5a", "\u65d7\u9b5a"};

        /**
         * The adapter's own inflater is later used for photo views in visit rows and for every
         * holder layout.
         */
        public HealthRecordAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        static Boolean[] getExpanded(HealthRecordAdapter adapter) {
            return adapter.expanded;
        }

        /**
         * Rows with a "header" key use the header holder. Other rows take the detail type of the
         * screen's mode: STDHEALTH for stdhealth, WH for wh, and BODYTEST for bodytest. BODYTEST
         * also covers swim details, because the swim card runs in the bodytest mode. A null row is
         * typed like an empty detail row.
         */
        @Override
        public int getItemViewType(int i) {
            JSONObject item = null;
            if (items.get(i) == null) {
                item = new JSONObject();
            } else {
                item = (JSONObject) items.get(i);
            }
            if (item.has("header")) {
                return SIGHT;
            } else {
                if (logTag.equals("stdhealth")) {
                    return STDHEALTH;
                } else if (logTag.equals("wh")) {
                    return WH;
                } else if (logTag.equals("bodytest")) {
                    return BODYTEST;
                }
            }
            // A detail row in any other mode, such as sshis, falls back to the header type.
            return SIGHT;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Called after a header's expanded flag flips; rebuilding items adds or removes that
         * record's detail rows.
         */
        public void refresh() {
            buildItems();
            notifyDataSetChanged();
        }

        /**
         * Replaces the rows and resets every expanded flag to false. For wh and bodytest the first
         * record starts expanded, so its detail shows at position 1. The list must hold at least
         * one row for expanded[0] to exist.
         */
        public void setData(List list, String type) {
            this.records = list;
            this.showType = type;
            this.expanded = new Boolean[list.size()];
            Arrays.fill(this.expanded, Boolean.FALSE);
            if (type.equals("wh") || type.equals("bodytest")) {
                this.expanded[0] = Boolean.TRUE;
            }
            buildItems();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds items from records according to showType. Each case appends a record's header
         * row and, when its expanded flag is set, its detail rows right after it.
         */
        private void buildItems() {
            this.items = new ArrayList<>();
            JSONObject item;
            switch (this.showType) {
                case "wh":
                    for (int i = 0; i < this.records.size(); i++) {
                        JSONObject record = (JSONObject) this.records.get(i);
                        int gradeId = record.optInt("gradeid");
                        String sem = record.optString("sem");
                        try {
                            // Writes the normalized values back: a missing gradeid becomes 0 and a
                            // missing sem becomes "".
                            record.put("gradeid", gradeId);
                            record.put("sem", sem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Every record except the last gets the next record's height and weight as
                        // last_height and last_weight, which the header uses for its change
                        // arrows. The last record gets neither, so its header shows no comparison.
                        // A next record without "wh" gives "" for both.
                        if (i != this.records.size() - 1) {
                            try {
                                item = (JSONObject) this.records.get(i + 1);
                                JSONObject wh = new JSONObject();
                                if (item.has("wh")) {
                                    wh = item.optJSONObject("wh");
                                }
                                String lastHeight = wh.optString("height");
                                String lastWeight = wh.optString("weight");
                                record.put("last_height", lastHeight);
                                record.put("last_weight", lastWeight);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        this.items.add(record);
                        // The detail row is the record's own "wh" object. It binds as a chart row
                        // as long as it carries no "header" key.
                        if (this.expanded[record.optInt("header")]) {
                            this.items.add(record.optJSONObject("wh"));
                        }
                    }
                    AppLog.debug(getClassName(HealthRecordInfoActivity.this), "wh this.list = " + this.items);
                    return;
                // Sight rows have no detail, so each record is exactly one header row.
                case "sight":
                    this.items.addAll(this.records);
                    return;
                // The detail row is a copy made by a JSON round trip with "header" removed. It
                // therefore binds as a detail row while the header row keeps its key. The copy
                // keeps every other field, including the "list" array the detail binder reads.
                case "bodytest":
                case "swim":
                    AppLog.debug(getClassName(HealthRecordInfoActivity.this), "data = " + this.records);
                    for (int i = 0; i < this.records.size(); i++) {
                        try {
                            JSONObject record = (JSONObject) this.records.get(i);
                            this.items.add(record);
                            if (this.expanded[record.optInt("header")]) {
                                JSONObject detail = new JSONObject(record.toString());
                                detail.remove("header");
                                this.items.add(detail);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.debug(getClassName(HealthRecordInfoActivity.this), "this.list = " + this.items);
                    return;
                case "stdhealth":
                    // Walks records in order, adding each record's datalist entries after it when
                    // it is expanded. A record without datalist adds no detail rows.
                    int index = 0;
                    while (true) {
                        if (index >= this.records.size()) {
                            return;
                        }
                        JSONObject record = (JSONObject) this.records.get(index);
                        this.items.add(record);
                        JSONArray dataList = new JSONArray();
                        if (this.expanded[record.optInt("header")]) {
                            if (record.has("datalist")) {
                                dataList = record.optJSONArray("datalist");
                            }
                            for (int j = 0; j < dataList.length(); j++) {
                                this.items.add(dataList.optJSONObject(j));
                            }
                        }
                        index++;
                    }
                // Any other type leaves items empty.
                default:
                    return;
            }
        }


        private List allItems;
        /**
         * These aliases are compile-time constants, which is what lets onBindViewHolder use them
         * as case labels.
         */
        private final int typeHeader = SIGHT;
        private final int typeChart = WH;
        private final int typeBodyTest = BODYTEST;
        private final int typeInjury = STDHEALTH;
        private final String[] gradeNames = chineseNumbers;
        private final int[] rankIcons = swimRankIcons;
        private final String[] rankLabels = swimRankNames;

        /**
         * Binds one row according to its view type and showType, treating a null row as an empty
         * object. An exception inside a row's binding is logged, and the rest of that row keeps
         * what the recycled holder last showed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject object = (JSONObject) this.items.get(position);
            int viewType = getItemViewType(position);
            if (object == null) {
                object = new JSONObject();
            }
            AppLog.debug(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "object = " + object);
            try {
                switch (viewType) {

                    // header
                    case typeHeader:
                        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                        // Every block is hidden first because holders are recycled across display
                        // types; the case below shows only the block for showType.
                        headerHolder.stdHealthBlock.setVisibility(View.GONE);
                        headerHolder.whBlock.setVisibility(View.GONE);
                        headerHolder.sightBlock.setVisibility(View.GONE);
                        headerHolder.bodyTestBlock.setVisibility(View.GONE);
                        headerHolder.swimBlock.setVisibility(View.GONE);

                        headerHolder.sightNoDataText.setVisibility(View.GONE);

                        // Cleared so headers that cannot expand, such as sight and swim headers,
                        // do not keep a toggle from an earlier binding.
                        headerHolder.rootLayout.setOnClickListener(null);
                        ViewStyler.with(HealthRecordInfoActivity.this)
                                .shape(ViewStyler.OVAL)
                                .backgroundColor("#7c67ac").applyTo(headerHolder.gradeText);
                        AppLog.debug(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "show_type = " + this.showType);
                        switch (this.showType) {
                            case "stdhealth":
                                headerHolder.stdHealthBlock.setVisibility(View.VISIBLE);
                                int headerIndex1 = object.optInt("header");
                                int innerCount = object.optInt("innercount");
                                int outerCount = object.optInt("outercount");
                                String seyear1 = object.optString("seyear");
                                String sesem1 = object.optString("sesem");
                                JSONArray jsonArray = object.has("datalist")?object.optJSONArray("datalist"):new JSONArray();
                                try {
                                    // The grade number is the school-year difference plus one, so
                                    // a seyear two above the entry year gives 3. A result of 0
                                    // gets the 幼 label. A parse error leaves the grade text
                                    // unchanged.
                                    int i = Integer.parseInt(seyear1) - Integer.parseInt(HealthDataHelper.getEntryYear(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getSchoolYear(), HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this))) + 1;
                                    if(i == 0){
                                        headerHolder.gradeText.setText(String.format("%s%s", "幼",semesterNames[Integer.parseInt(sesem1)]));
                                    }else{
                                        headerHolder.gradeText.setText(String.format("%s%s", gradeNames[i], semesterNames[Integer.parseInt(sesem1)]));
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // The total is the number of visit entries; the inner and outer
                                // counts come straight from the record.
                                headerHolder.stdHealthCountText.setText(String.valueOf(jsonArray.length()));
                                headerHolder.stdHealthCountInnerText.setText(String.valueOf(innerCount));
                                headerHolder.stdHealthCountOuterText.setText(String.valueOf(outerCount));

                                // Records without visits show no chevron and get no click handler,
                                // so they cannot be expanded.
                                if(jsonArray.length() == 0){
                                    headerHolder.stdHealthEnterImage.setVisibility(View.GONE);
                                }else{
                                    headerHolder.stdHealthEnterImage.setVisibility(View.VISIBLE);
                                    // A down chevron marks an expanded record, an up chevron a
                                    // collapsed one.
                                    if (expanded[headerIndex1]) {
                                        headerHolder.stdHealthEnterImage.setImageResource(R.drawable.icon_chevron_down);
                                    } else {
                                        headerHolder.stdHealthEnterImage.setImageResource(R.drawable.icon_chevron_up);
                                    }
                                    headerHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Flips the flag for this record's header index and
                                            // rebuilds the list.
                                            HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex1] = !HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex1];
                                            HealthRecordAdapter.this.refresh();
                                        }
                                    });
                                }
                                break;

                            case "swim":
                                headerHolder.swimBlock.setVisibility(View.VISIBLE);
                                // Swim fields are read from the nested oridata object.
                                JSONObject swim = object.optJSONObject("oridata");
                                String seyear2 = swim.optString("seyear");
                                String sesem2 = swim.optString("sesem");
                                String rank = swim.optString("rank");
                                String saveRank = swim.optString("save_rank");
                                try {
                                    int i = Integer.parseInt(seyear2) - Integer.parseInt(HealthDataHelper.getEntryYear(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getSchoolYear(), HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this))) + 1;
                                    headerHolder.gradeText.setText(String.format("%s%s", gradeNames[i], semesterNames[Integer.parseInt(sesem2)]));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // The badge appears only when both levels are present and
                                // non-zero, and it shows the lower of the two. rank 3 and
                                // save_rank 2 give index 1, the second icon and label.
                                if (StringUtil.isBlank(rank)
                                        || StringUtil.isBlank(saveRank)
                                        || rank.equals("0")
                                        || saveRank.equals("0")) {
                                    headerHolder.swimImage.setVisibility(View.INVISIBLE);
                                    headerHolder.swimText.setText("");
                                } else {
                                    headerHolder.swimImage.setVisibility(View.VISIBLE);
                                    int i = Integer.parseInt(rank) <= Integer.parseInt(saveRank)?Integer.parseInt(rank):Integer.parseInt(saveRank);
                                    headerHolder.swimImage.setImageResource(rankIcons[i - 1]);
                                    headerHolder.swimText.setText(rankLabels[i - 1]);
                                }
                                // A blank level reads 未測試, "0" reads 未達一級, and any other number is
                                // shown through gradeNames inside 第…級.
                                if (StringUtil.isBlank(rank))
                                    headerHolder.swimRankText.setText("未測試");
                                else if (rank.equals("0"))
                                    headerHolder.swimRankText.setText("未達一級");
                                else
                                    headerHolder.swimRankText.setText(String.format("第%s級", gradeNames[Integer.parseInt(rank)]));
                                if (StringUtil.isBlank(saveRank))
                                    headerHolder.saveRankText.setText("未測試");
                                else if (saveRank.equals("0"))
                                    headerHolder.saveRankText.setText("未達一級");
                                else
                                    headerHolder.saveRankText.setText(String.format("第%s級", gradeNames[Integer.parseInt(saveRank)]));
                                break;
                            case "bodytest":
                                headerHolder.bodyTestBlock.setVisibility(View.VISIBLE);
                                String seyear3 = object.optString("seyear");
                                String sesem3 = object.optString("sesem");
                                int headerIndex3 = object.optInt("header");
                                try {
                                    // The grade index comes from HealthDataHelper.getGradeIndex
                                    // for the term's school year and this student.
                                    headerHolder.gradeText.setText(String.format("%s%s", gradeNames[HealthDataHelper.getGradeIndex(seyear3, HealthRecordInfoActivity.getStudentInfo(HealthRecordInfoActivity.this))], semesterNames[Integer.parseInt(sesem3)]));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                if (expanded[headerIndex3]) {
                                    headerHolder.bodyTestEnterImage.setImageResource(R.drawable.icon_chevron_down);
                                } else {
                                    headerHolder.bodyTestEnterImage.setImageResource(R.drawable.icon_chevron_up);
                                }
                                // Fitness headers always get a toggle, unlike visit headers, which
                                // need at least one entry.
                                headerHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex3] = !HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex3];
                                        HealthRecordAdapter.this.refresh();
                                    }
                                });
                                break;
                            case "sight":
                                headerHolder.sightBlock.setVisibility(View.VISIBLE);
                                try {
                                    JSONObject sightData = object.has("sight") ? object.optJSONObject("sight") : new JSONObject();
                                    int gradeId = object.optInt("gradeid", 0);
                                    int sem = object.optInt("sem", 0);
                                    // Raw sight values are parsed as floats for the icon
                                    // threshold, while the sight0l2 and sight0r2 strings are what
                                    // the row displays.
                                    float sight0l_2 = Float.parseFloat(sightData.optString("sight0l", "0"));
                                    float sight0r_2 = Float.parseFloat(sightData.optString("sight0r", "0"));
                                    String sight0l = sightData.optString("sight0l2", "0");
                                    String sight0r = sightData.optString("sight0r2", "0");
                                    float sightl = Float.parseFloat(sightData.optString("sightl2", "0"));
                                    float sightr = Float.parseFloat(sightData.optString("sightr2", "0"));
                                    int enearl = sightData.optInt("enearl");
                                    int enearr = sightData.optInt("enearr");
                                    int efarl = sightData.optInt("efarl");
                                    int efarr = sightData.optInt("efarr");
                                    int esanl = sightData.optInt("esanl");
                                    int esanr = sightData.optInt("esanr");
                                    String date1 = sightData.optString("date1");
                                    AppLog.debug(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "date1 = " + date1);
                                    AppLog.debug(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "gradeid1 = " + gradeId);
                                    // Checks without a grade are labelled with their date, year
                                    // above month and day. Without a date1 in sight, the record's
                                    // own date1 is shown as it is.
                                    if (gradeId == 0) {
                                        if (!StringUtil.isBlank(date1)) {
                                            headerHolder.gradeText.setText(DateTools.formatDate(date1, "YYY\nMM/dd"));
                                        } else {
                                            headerHolder.gradeText.setText(object.optString("date1"));
                                        }
                                    } else {
                                        headerHolder.gradeText.setText(String.format("%s%s", gradeNames[gradeId], semesterNames[sem]));
                                    }

                                    // When both displayed naked-eye values are "0", the row shows
                                    // the no-data text and returns, skipping everything below. A
                                    // missing value also counts as "0".
                                    if ("0".equals(sight0l) && "0".equals(sight0r)) {
                                        headerHolder.sightNoDataText.setVisibility(View.VISIBLE);
                                        headerHolder.sightBlock.setVisibility(View.GONE);
                                        return;
                                    }
                                    List<JSONObject> objects = new ArrayList<>();

                                    JSONObject object1 = new JSONObject();
                                    object1.put("title_left", "裸視左");
                                    object1.put("content_left", sight0l);
                                    // Raw values from -7 up to, but not including, 9 pick the red
                                    // icon; other values pick the blue one. 0.8 gives red and 9
                                    // gives blue.
                                    if (sight0l_2 < 9 && sight0l_2 >= -7)
                                        object1.put("res_left", R.drawable.icon_red_sight_remind);
                                    else
                                        object1.put("res_left", R.drawable.icon_blue_sight_remind);
                                    object1.put("title_right", "裸視右");
                                    object1.put("content_right", sight0r);
                                    if (sight0r_2 < 9 && sight0r_2 >= -7)
                                        object1.put("res_right", R.drawable.icon_red_sight_remind);
                                    else
                                        object1.put("res_right", R.drawable.icon_blue_sight_remind);

                                    objects.add(object1);

                                    // A corrected-vision row is added only when at least one side
                                    // is non-zero. When only one side is set, only that side's
                                    // title and value are filled. The near, far and astigmatism
                                    // rows below follow the same rule.
                                    JSONObject object2 = new JSONObject();
                                    if (sightl != 0 &&
                                            sightr != 0) {
                                        object2.put("title_left", "戴鏡左");
                                        object2.put("content_left", String.valueOf(sightl));
                                        object2.put("title_right", "戴鏡右");
                                        object2.put("content_right", String.valueOf(sightr));
                                        objects.add(object2);
                                    } else if (sightl != 0) {
                                        object2.put("title_left", "戴鏡左");
                                        object2.put("content_left", String.valueOf(sightl));
                                        objects.add(object2);
                                    } else if (sightr != 0) {
                                        object2.put("title_right", "戴鏡右");
                                        object2.put("content_right", String.valueOf(sightr));
                                        objects.add(object2);
                                    }

                                    JSONObject object3 = new JSONObject();
                                    if (enearl != 0 && enearr != 0) {
                                        object3.put("title_left", "近視左");
                                        object3.put("content_left", String.valueOf(enearl));
                                        object3.put("title_right", "近視右");
                                        object3.put("content_right", String.valueOf(enearr));
                                        objects.add(object3);
                                    } else if (enearl != 0) {
                                        object3.put("title_left", "近視左");
                                        object3.put("content_left", String.valueOf(enearl));
                                        objects.add(object3);
                                    } else if (enearr != 0) {
                                        object3.put("title_right", "近視右");
                                        object3.put("content_right", String.valueOf(enearr));
                                        objects.add(object3);
                                    }

                                    JSONObject object4 = new JSONObject();
                                    if (efarl != 0 && efarr != 0) {
                                        object4.put("title_left", "遠視左");
                                        object4.put("content_left", String.valueOf(efarl));
                                        object4.put("title_right", "遠視右");
                                        object4.put("content_right", String.valueOf(efarr));
                                        objects.add(object4);
                                    } else if (efarl != 0) {
                                        object4.put("title_left", "遠視左");
                                        object4.put("content_left", String.valueOf(efarl));
                                        objects.add(object4);
                                    } else if (efarr != 0) {
                                        object4.put("title_right", "遠視右");
                                        object4.put("content_right", String.valueOf(efarr));
                                        objects.add(object4);
                                    }

                                    JSONObject object5 = new JSONObject();
                                    if (esanl != 0 && esanr != 0) {
                                        object5.put("title_left", "散光左");
                                        object5.put("content_left", String.valueOf(esanl));
                                        object5.put("title_right", "散光右");
                                        object5.put("content_right", String.valueOf(esanr));
                                        objects.add(object5);
                                    } else if (esanl != 0) {
                                        object5.put("title_left", "散光左");
                                        object5.put("content_left", String.valueOf(esanl));
                                        objects.add(object5);
                                    } else if (esanr != 0) {
                                        object5.put("title_right", "散光右");
                                        object5.put("content_right", String.valueOf(esanr));
                                        objects.add(object5);
                                    }
                                    // Emptied first, because this holder may have shown another
                                    // record's rows.
                                    headerHolder.sightDataLayout.removeAllViews();
                                    for (JSONObject object6 : objects) {
                                        LinearLayout linearLayout_sight = (LinearLayout) HealthRecordInfoActivity.getInflater(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_sight, null);
                                        LinearLayout linear_left = linearLayout_sight.findViewById(R.id.linear_left);
                                        AlleTextView tv_title_left = linearLayout_sight.findViewById(R.id.tv_title_left);
                                        AlleTextView tv_sight_left = linearLayout_sight.findViewById(R.id.tv_sight_left);
                                        ImageView img_sight_left = linearLayout_sight.findViewById(R.id.img_sight_left);

                                        LinearLayout linear_right = linearLayout_sight.findViewById(R.id.linear_right);
                                        AlleTextView tv_title_right = linearLayout_sight.findViewById(R.id.tv_title_right);
                                        AlleTextView tv_sight_right = linearLayout_sight.findViewById(R.id.tv_sight_right);
                                        ImageView img_sight_right = linearLayout_sight.findViewById(R.id.img_sight_right);

                                        String title_left = object6.optString("title_left");
                                        String content_left = object6.optString("content_left");
                                        int res_left = object6.optInt("res_left");
                                        String title_right = object6.optString("title_right");
                                        String content_right = object6.optString("content_right");
                                        int res_right = object6.optInt("res_right");
                                        // No row built above sets show_right, so the default true
                                        // applies and the right column is shown.
                                        boolean show_right = object6.optBoolean("show_right", true);

                                        tv_title_left.setText(title_left);
                                        tv_sight_left.setText(content_left);
                                        // The icon appears when the row carries one and reminders
                                        // are enabled, or when the area code is "20" or feature
                                        // flag (7, 8) is on.
                                        if ((res_left > 0
                                                && HealthDataHelper.isRemindEnabled(HealthRecordInfoActivity.this))
                                                || HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getAreaCode().equals("20")
                                                || FeatureFlags.isEnabled(7, 8)) {
                                            img_sight_left.setVisibility(View.VISIBLE);
                                            img_sight_left.setImageResource(res_left);
                                        } else {
                                            img_sight_left.setVisibility(View.GONE);
                                        }

                                        tv_title_right.setText(title_right);
                                        tv_sight_right.setText(content_right);
                                        if ((res_right > 0 && HealthDataHelper.isRemindEnabled(HealthRecordInfoActivity.this))
                                                || HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getAreaCode().equals("20")
                                                || FeatureFlags.isEnabled(7, 8)) {
                                            img_sight_right.setVisibility(View.VISIBLE);
                                            img_sight_right.setImageResource(res_right);
                                        } else {
                                            img_sight_right.setVisibility(View.GONE);
                                        }

                                        if (show_right) {
                                            linear_right.setVisibility(View.VISIBLE);
                                        } else {
                                            linear_right.setVisibility(View.GONE);
                                        }


                                        img_sight_left.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A blue icon opens the normal advice, a red one the
                                                // other advice.
                                                HealthRecordInfoActivity.showHealthRemindDialogOf(HealthRecordInfoActivity.this, "sight", res_left == R.drawable.icon_blue_sight_remind, false);
                                            }
                                        });

                                        img_sight_right.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                HealthRecordInfoActivity.showHealthRemindDialogOf(HealthRecordInfoActivity.this, "sight", res_right == R.drawable.icon_blue_sight_remind, false);
                                            }
                                        });
                                        headerHolder.sightDataLayout.addView(linearLayout_sight);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // On an error the sight block stays visible, holding whatever
                                    // rows were added before it.
                                    headerHolder.sightBlock.setVisibility(View.VISIBLE);
                                }
                                break;
                            case "wh":
                                headerHolder.whBlock.setVisibility(View.VISIBLE);
                                JSONObject whData = object.has("wh") ? object.optJSONObject("wh") : new JSONObject();
                                int gradeId1 = object.optInt("gradeid", 0);
                                int sem1 = object.optInt("sem", 0);
                                int headerIndex2 = object.optInt("header");
                                String last_Height = object.optString("last_height", "0");
                                String last_weight = object.optString("last_weight", "0");
                                String height = whData.optString("height", "0");
                                String weight = whData.optString("weight", "0");
                                String bmi2 = whData.optString("bmi2", "0");
                                String bmi_id = whData.optString("bmi_id", "0");
                                String bmi_id_name = whData.optString("bmi_id_name");
                                String testday = whData.optString("testday");

                                whData.optJSONArray("yearlist");
                                // Checks without a grade are labelled with testday, falling back
                                // to the wh date1.
                                if (gradeId1 == 0) {
                                    if (!StringUtil.isBlank(testday)) {
                                        headerHolder.gradeText.setText(DateTools.formatDate(testday, "YYY\nMM/dd"));
                                    } else {
                                        headerHolder.gradeText.setText(DateTools.formatDate(whData.optString("date1"), "YYY\nMM/dd"));
                                    }
                                } else {
                                    headerHolder.gradeText.setText(String.format("%s%s", gradeNames[gradeId1], semesterNames[sem1]));
                                }
                                // A negative BMI reads 未測量, and a height or weight of exactly -9
                                // reads 未測量 instead of a value with its unit.
                                headerHolder.bmiText.setText(Float.parseFloat(bmi2) < 0 ? "未測量" : bmi2);
                                headerHolder.bmiStatusText.setText(bmi_id_name);
                                headerHolder.whDateText.setText(DateTools.formatDate(testday, "YYY-MM-dd"));
                                headerHolder.heightText.setText(Float.parseFloat(height) == -9 ? "未測量" : String.format("%scm", height));
                                headerHolder.weightText.setText(Float.parseFloat(weight) == -9 ? "未測量" : String.format("%skg", weight));

                                // A blank BMI category hides the card, "0" colors it green, and
                                // any other value colors it red.
                                if(StringUtil.isBlank(bmi_id))
                                    headerHolder.bmiCard.setVisibility(View.GONE);
                                else if (bmi_id.equals("0")) {
                                    headerHolder.bmiCard.setVisibility(View.VISIBLE);
                                    headerHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#3fc67d"));
                                } else {
                                    headerHolder.bmiCard.setVisibility(View.VISIBLE);
                                    headerHolder.bmiCard.setCardBackgroundColor(Color.parseColor("#ff806b"));
                                }
                                // With reminders enabled, the icon is shown. Otherwise only area
                                // code "20" or feature flag (7, 8) shows it. Either way the tap
                                // passes normal when bmi_id is "0" and advice when bmi_id is above
                                // 0, so "2" opens the fat advice and "-1" the thin advice.
                                if (!HealthDataHelper.isRemindEnabled(HealthRecordInfoActivity.this)) {
                                    if(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getAreaCode().equals("20") || FeatureFlags.isEnabled(7, 8)){
                                        headerHolder.whRemindImage.setVisibility(View.VISIBLE);
                                        if (bmi_id.equals("0"))
                                            headerHolder.whRemindImage.setImageResource(R.drawable.icon_blue_wh_remind);
                                        else
                                            headerHolder.whRemindImage.setImageResource(R.drawable.icon_red_wh_remind);
                                        headerHolder.whRemindImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                HealthRecordInfoActivity.showHealthRemindDialogOf(HealthRecordInfoActivity.this, "wh", bmi_id.equals("0"), Integer.parseInt(bmi_id) > 0);
                                            }
                                        });

                                    }else {
                                        headerHolder.whRemindImage.setVisibility(View.GONE);
                                    }
                                }else {
                                    headerHolder.whRemindImage.setVisibility(View.VISIBLE);
                                    if (bmi_id.equals("0"))
                                        headerHolder.whRemindImage.setImageResource(R.drawable.icon_blue_wh_remind);
                                    else
                                        headerHolder.whRemindImage.setImageResource(R.drawable.icon_red_wh_remind);
                                    headerHolder.whRemindImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            HealthRecordInfoActivity.showHealthRemindDialogOf(HealthRecordInfoActivity.this, "wh", bmi_id.equals("0"), Integer.parseInt(bmi_id) > 0);
                                        }
                                    });
                                }

                                try {
                                    // When both previous values are "0", the default for a record
                                    // with no next record, the comparison is hidden. Otherwise the
                                    // difference is shown with one decimal: height 130.5 against
                                    // 127.0 gives "3.5cm▴" in green, and weight 28 against 29.2
                                    // gives "1.2kg▾" in pink. No change shows nothing.
                                    if (last_Height.equals("0") && last_weight.equals("0")) {
                                        headerHolder.compareHeightText.setText("");
                                        headerHolder.compareWeightText.setText("");
                                    } else {
                                        float difH = Float.parseFloat(height) - Float.parseFloat(last_Height);
                                        float difW = Float.parseFloat(weight) - Float.parseFloat(last_weight);
                                        if (difH > 0) {
                                            headerHolder.compareHeightText.setText(String.format("%.1fcm▴", difH));
                                            headerHolder.compareHeightText.setTextColor(Color.parseColor("#02934b"));
                                        } else if (difH < 0) {
                                            headerHolder.compareHeightText.setText(String.format("%.1fcm▾", -difH));
                                            headerHolder.compareHeightText.setTextColor(Color.parseColor("#e62e91"));
                                        } else {
                                            headerHolder.compareHeightText.setText("");
                                        }
                                        if (difW > 0) {
                                            headerHolder.compareWeightText.setText(String.format("%.1fkg▴", difW));
                                            headerHolder.compareWeightText.setTextColor(Color.parseColor("#02934b"));
                                        } else if (difW < 0) {
                                            headerHolder.compareWeightText.setText(String.format("%.1fkg▾", -difW));
                                            headerHolder.compareWeightText.setTextColor(Color.parseColor("#e62e91"));
                                        } else {
                                            headerHolder.compareWeightText.setText("");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (expanded[headerIndex2]) {
                                    headerHolder.whEnterImage.setImageResource(R.drawable.icon_chevron_down);
                                } else {
                                    headerHolder.whEnterImage.setImageResource(R.drawable.icon_chevron_up);
                                }
                                // A tap anywhere on the header toggles this record's chart detail
                                // row.
                                headerHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex2] = !HealthRecordAdapter.getExpanded(HealthRecordAdapter.this)[headerIndex2];
                                        HealthRecordAdapter.this.refresh();
                                    }
                                });
                                break;
                        }
                        break;
                    // body test
                    case typeBodyTest:
                        // Builds the detail row of one fitness term. Each test gets a styled text
                        // line with its medal and PR, and HealthDataHelper.fillBodyTestBlock fills
                        // the block.
                        BodyTestViewHolder bodyTestViewHolder = (BodyTestViewHolder) holder;
                        JSONArray bodyTestList = object.has("list") ? object.optJSONArray("list") : new JSONArray();
                        String[] strings = new String[bodyTestList.length()];
                        String content = "";
                        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
                        for (int i = 0; i < bodyTestList.length(); i++) {
                            JSONObject describe = bodyTestList.optJSONObject(i);
                            String testName = describe.optString("testname");
                            String record = describe.optString("record", "0");
                            String unitpr = "";
                            // Empty record and grade values are treated as "0".
                            if ("".equals(record))
                                record = "0";
                            String unit = describe.optString("unit");
                            String degree = describe.optString("degree");
                            String gradePR = describe.optString("grade", "0");
                            if ("".equals(gradePR))
                                gradePR = "0";
                            // Words in the test name pick the unit: reach and jump tests use cm,
                            // sit-up and curl tests use Times, and the progressive run uses Trips.
                            // Anything else is read as seconds and shown as minutes'seconds", so
                            // 185 gives 3'05" (185/60 is 3, 185%60 is 5, padded to "05").
                            if (testName.contains("坐姿")) {
                                unitpr = record + " cm";
                            } else if (testName.contains("跳遠")) {
                                unitpr = record + " cm";
                            } else if (testName.contains("起坐")) {
                                unitpr = record + " Times";
                            } else if (testName.contains("捲腹")) {
                                unitpr = record + " Times";
                            } else if (testName.contains("漸速")) {
                                unitpr = record + " Trips";
                            } else {
                                unitpr = String.format("%s'%s\"", Integer.parseInt(record) / 60, Integer.parseInt(record) % 60 < 10 ? "0" + Integer.parseInt(record) % 60 : Integer.parseInt(record) % 60);
                            }
                            content += String.format("%s %s\n", testName, unitpr);
                            // Each test is also filed under a fitness category, and any test not
                            // matched by name counts as 心肺適能.
                            if (testName.contains("坐姿")) {
                                strings[i] = "柔軟度";
                            } else if (testName.contains("跳遠")) {
                                strings[i] = "瞬發力";
                            } else if (testName.contains("起坐")) {
                                strings[i] = "肌肉適能";
                            } else if (testName.contains("捲腹")) {
                                strings[i] = "肌肉適能";
                            } else if (testName.contains("漸速")) {
                                strings[i] = "心肺適能";
                            } else {
                                strings[i] = "心肺適能";
                            }

                            // Each test gets one line: a newline before every line but the first,
                            // then the test name, two tabs, the medal text, and "PR n" when PR is
                            // not "0". Each line ends with two spaces that the image spans below
                            // can replace.
                            String text1 = String.format("%s%s\t\t%s   %s  ", i == 0 ? "" : "\n", testName, degree, gradePR.equals("0") ? "" : String.format("PR %s", gradePR));
                            SpannableString sp = new SpannableString(text1);
                            // The medal color spans from the medal text to the end of the line.
                            int start = text1.indexOf(degree);
                            int end = text1.length();
                            // The medal image replaces the single character two places before
                            // "PR", one of the spaces between the medal text and the PR value.
                            int start2 = text1.indexOf("PR") - 2;
                            int end2 = text1.indexOf("PR") - 1;
                            // Medal text containing 金, 銀 or 銅 gets that medal's color and icon;
                            // any other text gets a teal color and no icon.
                            if (degree.contains("金")) {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8900")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap imageMap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_gold);
                                Bitmap imageMap2 = BitmapUtil.scale(imageMap1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan ims = new ImageSpan(HealthRecordInfoActivity.this, imageMap2, ImageSpan.ALIGN_BASELINE);
                                sp.setSpan(ims, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (degree.contains("銀")) {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#575a5a")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap imageMap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_silver);
                                Bitmap imageMap2 = BitmapUtil.scale(imageMap1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan ims = new ImageSpan(HealthRecordInfoActivity.this, imageMap2, ImageSpan.ALIGN_BASELINE);
                                sp.setSpan(ims, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (degree.contains("銅")) {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#d77c00")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                Bitmap imageMap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_degree_copper);
                                Bitmap imageMap2 = BitmapUtil.scale(imageMap1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan ims = new ImageSpan(HealthRecordInfoActivity.this, imageMap2, ImageSpan.ALIGN_BASELINE);
                                sp.setSpan(ims, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#00d7ba")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            // Lines with a PR get a clickable question icon on their last
                            // character. Tapping it explains the value; PR 85 says the student did
                            // better than 85% of peers of the same sex and age.
                            if (!gradePR.equals("0")) {
                                Bitmap mapQues1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_question_blue_bg2);
                                Bitmap mapQues2 = BitmapUtil.scale(mapQues1, (int) getResources().getDimension(R.dimen.pic_size_half));
                                ImageSpan imgSpan = new ImageSpan(HealthRecordInfoActivity.this, mapQues2, ImageSpan.ALIGN_BASELINE);
                                sp.setSpan(imgSpan, text1.length() - 1, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // Copied into an effectively final variable so the click handler
                                // can capture it.
                                String finalGradePR = gradePR;
                                sp.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        HealthRecordInfoActivity activity = HealthRecordInfoActivity.this;
                                        HealthRecordInfoActivity.showMessageDialogOf(activity
                                                , activity.getString(R.string.notice)
                                                , String.format("「%s」的PR值是%s，代表%s優於%s同性別、年齡的人。"
                                                        , testName
                                                        , finalGradePR
                                                        , HealthDataHelper.getInstance().getAbilityName(testName)
                                                        , finalGradePR + "%"));
                                    }
                                }, text1.length() - 1, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            spanBuilder.append(sp);
                        }

                        LayoutInflater layoutInflater = LayoutInflater.from(HealthRecordInfoActivity.this);
                        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_health_block_bodytest, null);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        bodyTestViewHolder.blockBodyTest.removeAllViews();
                        bodyTestViewHolder.blockBodyTest.addView(linearLayout);
                        // The freshly inflated block replaces whatever the recycled holder showed
                        // and is filled from the whole detail row.
                        HealthDataHelper.fillBodyTestBlock(HealthRecordInfoActivity.this, layoutInflater, object, linearLayout, null);
                        // LinkMovementMethod lets the ClickableSpan receive taps; without it the
                        // question icons would not respond.
                        bodyTestViewHolder.degreeText.setMovementMethod(LinkMovementMethod.getInstance());
                        bodyTestViewHolder.degreeText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
                        bodyTestViewHolder.degreeText.setText(spanBuilder);
                        break;

                    // injury record
                    case typeInjury:
                        // Binds one health-room visit: time, place, injured body parts, the three
                        // symptom groups, the notice text, the leave or pick-up time, the memo,
                        // the reply author, the attention flag and the photos.
                        InjuryViewHolder injuryHolder = (InjuryViewHolder) holder;

                        object.optInt("id");
                        String dates1 = object.optString("reg_dates");
                        String dates2 = object.optString("dates");

                        String place;
                        // An empty place is treated as "0", which hides the place row.
                        if (object.optString("place").equals("")) {
                            place = "0";
                        } else {
                            place = object.optString("place");
                        }
                        String place_memo = "";
                        if (!"".equals(object.optString("place_memo"))) {
                            place_memo = String.format("(%s)", object.optString("place_memo"));
                        }
                        String bodyparts  = object.optString("bodyparts");
                        String asymptom = object.optString("asymptom");
                        String aother_memo = object.optString("aother_memo");
                        String hsymptom = object.optString("hsymptom");
                        String hother_memo = object.optString("hother_memo");
                        String msymptom = object.optString("msymptom");
                        String mother_memo = object.optString("mother_memo");
                        String photo_path = object.optString("photo_paths");
                        String fever = object.optString("heat");

                        String left_time = object.optString("leave_time");
                        String par_signtime = object.optString("par_signtime");
                        String memos = object.optString("memos");
                        String eye_memo = object.optString("eye_memo", "00");
                        String hand_memo = object.optString("hand_memo", "00");
                        String foot_memo = object.optString("foot_memo", "00");
                        int mins = object.optInt("mins");
                        String par_attention =  object.optString("par_attention");

                        String reply_idno = object.optString("reply_idno");
                        String reply_time = object.optString("reply_time");

                        // Both dimension values go through DensityUtil.dpToPx and are rounded
                        // before being used as the time text's top and end margins.
                        float margin_double = ViewStyler.with(HealthRecordInfoActivity.this).getDimen(R.dimen.margin_double);
                        float margin = ViewStyler.with(HealthRecordInfoActivity.this).getDimen(R.dimen.margin);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)injuryHolder.timeText.getLayoutParams();
                        layoutParams.topMargin = Math.round(DensityUtil.dpToPx(margin, HealthRecordInfoActivity.this));
                        layoutParams.setMarginEnd(Math.round(DensityUtil.dpToPx(margin_double, HealthRecordInfoActivity.this)));
                        // The registration time is preferred; when it is empty, the visit date is
                        // used.
                        injuryHolder.timeText.setText(DateTools.formatDate(dates1.equals("") ? dates2 : dates1, "YYY-MM-dd(E)HH:mm"));
                        injuryHolder.timeText.setTypeface(injuryHolder.timeText.getTypeface(), Typeface.BOLD);
                        // "99" is the 其他 place, shown with its memo. Any other number indexes
                        // HealthDataHelper.placeNames, followed by the memo in parentheses when
                        // one is present.
                        if (!StringUtil.isBlank(place) && !place.equals("0")) {
                            if (place.equals("99")) {
                                injuryHolder.placeLayout.setVisibility(View.VISIBLE);
                                injuryHolder.placeText.setText("其他" + place_memo);
                            } else {
                                injuryHolder.placeLayout.setVisibility(View.VISIBLE);
                                injuryHolder.placeText.setText(HealthDataHelper.placeNames[Integer.parseInt(place)] + place_memo);
                            }

                        } else {
                            injuryHolder.placeLayout.setVisibility(View.GONE);
                        }

                        //傷口
                        String text = "";
                        // Each '1' in the body-part flags adds that part's name with a leading 、,
                        // which substring(1) drops later. Parts 1, 10 and 12 add a side from their
                        // two-character memo: "10" left, "01" right, "11" both. Part 1 with
                        // eye_memo "11" therefore adds (雙眼).
                        for (int j = 0; j < bodyparts.length(); j++) {
                            if (bodyparts.charAt(j) == '1') {
                                text = text.concat(String.format("、%s", HealthDataHelper.bodyPartNames[j]));
                                if (j == 1) {
                                    if (eye_memo.equals("10")) {
                                        text = text.concat("(左眼)");
                                    } else if (eye_memo.equals("01")) {
                                        text = text.concat("(右眼)");
                                    } else if (eye_memo.equals("11")) {
                                        text = text.concat("(雙眼)");
                                    }

                                } else if (j == 10) {
                                    if (hand_memo.equals("10")) {
                                        text = text.concat("(左上肢)");
                                    } else if (hand_memo.equals("01")) {
                                        text = text.concat("(右上肢)");
                                    } else if (hand_memo.equals("11")) {
                                        text = text.concat("(雙上肢)");
                                    }
                                } else if (j == 12) {
                                    if (foot_memo.equals("10")) {
                                        text = text.concat("(左下肢)");
                                    } else if (foot_memo.equals("01")) {
                                        text = text.concat("(右下肢)");
                                    } else if (foot_memo.equals("11")) {
                                        text = text.concat("(雙下肢)");
                                    }
                                }
                            }
                        }
                        if(StringUtil.isBlank(text)){
                            injuryHolder.bodyPartsLayout.setVisibility(View.GONE);
                        }else{
                            injuryHolder.bodyPartsLayout.setVisibility(View.VISIBLE);
                            injuryHolder.bodyPartsText.setText(text.substring(1));
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                injuryHolder.bodyPartsText.isSingleLine();
                            }
                        }

                        //身體外部狀況
                        String temp_content_outer = !StringUtil.isBlank(aother_memo) ? String.format("(%s)", aother_memo) : aother_memo;
                        // Flagged outer-symptom names are joined the same way. The free-text memo,
                        // in parentheses, is appended only after the last name of the list, and
                        // only when that last flag is set.
                        String text_outer_value = "";
                        for (int j = 0; j < asymptom.length(); j++) {
                            if (asymptom.charAt(j) == '1') {
                                text_outer_value = text_outer_value.concat(String.format("、%s",HealthDataHelper.outerSymptomNames[j]));
                                if (HealthDataHelper.outerSymptomNames.length - 1 == j) {
                                    text_outer_value = text_outer_value.concat(temp_content_outer);
                                }
                            }
                        }
                        if(StringUtil.isBlank(text_outer_value)){
                            injuryHolder.outerStatusBgLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.outerStatusBgLayout.setVisibility(View.VISIBLE);
                            injuryHolder.outerStatusText.setText(text_outer_value.substring(1));
                        }

                        //環境因素
                        String temp_content_env = !StringUtil.isBlank(hother_memo) ? String.format("(%s)", hother_memo) : hother_memo;
                        // Environment factors follow the same rule, with their own names and memo.
                        String text_env_value = "";
                        for (int j = 0; j < hsymptom.length(); j++) {
                            if (hsymptom.charAt(j) == '1') {
                                text_env_value = text_env_value.concat(String.format("、%s",HealthDataHelper.envSymptomNames[j]));
                                if (HealthDataHelper.envSymptomNames.length - 1 == j) {
                                    text_env_value = text_env_value.concat(temp_content_env);
                                }
                            }
                        }
                        if(StringUtil.isBlank(text_env_value)){
                            injuryHolder.innerStatusBgLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.innerStatusBgLayout.setVisibility(View.VISIBLE);
                            injuryHolder.innerStatusText.setText(text_env_value.substring(1));
                        }

                        //精神狀態
                        String temp_content_state = !StringUtil.isBlank(mother_memo) ? String.format("(%s)", mother_memo) : mother_memo;
                        // Mental-state flags work the same way, except that index 3 appends a
                        // duration from mins: 45 gives 45分鐘, 120 gives 2小時, and 135 gives 2小時15分鐘.
                        String text_state_value = "";
                        for (int j = 0; j < msymptom.length(); j++) {
                            if (msymptom.charAt(j) == '1') {
                                text_state_value = text_state_value.concat(String.format("、%s", HealthDataHelper.mentalStateNames[j]));
                                if (j == 3) {
                                    if (mins < 60) {
                                        text_state_value = text_state_value.concat(mins + "分鐘");
                                    } else {
                                        if (mins % 60 == 0) {
                                            text_state_value = text_state_value.concat(String.format("%s小時", mins / 60));
                                        } else {
                                            text_state_value = text_state_value.concat(String.format("%s小時%s分鐘", mins / 60, mins % 60));
                                        }
                                    }
                                } else if (HealthDataHelper.mentalStateNames.length - 1 == j) {
                                    text_state_value = text_state_value.concat(temp_content_state);
                                }
                            }
                        }
                        if(StringUtil.isBlank(text_state_value)){
                            injuryHolder.symptomBgLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.symptomBgLayout.setVisibility(View.VISIBLE);
                            injuryHolder.symptomText.setText(text_state_value.substring(1));
                        }

                        // HealthDataHelper.getNoticeText builds the parent notice from the whole
                        // record; an empty result hides the notice row.
                        String noti_val = HealthDataHelper.getNoticeText(object);
                        if(StringUtil.isBlank(noti_val)){
                            injuryHolder.notiLayout.setVisibility(View.GONE);
                        }else {
                            injuryHolder.notiLayout.setVisibility(View.VISIBLE);
                            injuryHolder.parNotiText.setText(noti_val);
                        }

                        // When the mental-state text includes the pick-up label, the line reflects
                        // par_takeback. "0" says the parent declined, any other non-empty value is
                        // formatted as the pick-up time, and an empty value hides the line.
                        if (text_state_value.contains("家長帶回")) {
                            String par_takeback = object.optString("par_takeback");
                            if (par_takeback != null && !par_takeback.isEmpty()) {
                                if ("0".equals(par_takeback)) {
                                    injuryHolder.leaveTimeText.setVisibility(View.VISIBLE);
                                    injuryHolder.leaveTimeText.setText("家長不同意帶回");
                                } else {
                                    injuryHolder.leaveTimeText.setVisibility(View.VISIBLE);
                                    injuryHolder.leaveTimeText.setText(DateTools.formatDate(par_takeback, "於 HH:mm 由家長帶回"));
                                }
                            } else {
                                injuryHolder.leaveTimeText.setVisibility(View.GONE);
                            }
                        } else {
                            // Otherwise, a set leave_time shows when the student left the health
                            // room, read from the time characters after the eight-character date.
                            if (!StringUtil.isBlank(left_time)) {
                                // a time part of "0000" means the student has not left yet
                                if (!left_time.startsWith("0000", 8)) {
                                    injuryHolder.leaveTimeText.setVisibility(View.VISIBLE);
                                    injuryHolder.leaveTimeText.setText(DateTools.formatDate(left_time, "於 HH:mm 離開健康中心"));
                                } else {
                                    injuryHolder.leaveTimeText.setVisibility(View.GONE);
                                }
                            } else {
                                injuryHolder.leaveTimeText.setVisibility(View.GONE);
                            }
                        }

                        // A blank memo hides both the memo row and its text.
                        if(StringUtil.isBlank(memos)){
                            injuryHolder.memoLayout.setVisibility(View.GONE);
                            injuryHolder.memoText.setVisibility(View.GONE);
                        }else {
                            injuryHolder.memoLayout.setVisibility(View.VISIBLE);
                            injuryHolder.memoText.setVisibility(View.VISIBLE);
                            injuryHolder.memoText.setText(memos);
                        }

                        String replyUserName = HealthDataHelper.getReplyText(HealthRecordInfoActivity.this, reply_idno, reply_time);
                        // The reply author is hidden from parent and student accounts, and also
                        // when the helper returns nothing.
                        if("par".equals(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getRole())
                                || "std".equals(HealthRecordInfoActivity.getUserInfo(HealthRecordInfoActivity.this).getRole())
                                || StringUtil.isBlank(replyUserName)){
                            injuryHolder.replyUserText.setVisibility(View.GONE);
                        }else {
                            injuryHolder.replyUserText.setVisibility(View.VISIBLE);
                            injuryHolder.replyUserText.setText(replyUserName);
                        }


                        // par_attention "1" tints the whole card pink and shows the attention
                        // label; any other value restores white.
                        if(par_attention.equals("1")){
                            injuryHolder.rootLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                            injuryHolder.parAttentionText.setVisibility(View.VISIBLE);
                        }else {
                            injuryHolder.rootLayout.setBackgroundColor(Color.WHITE);
                            injuryHolder.parAttentionText.setVisibility(View.GONE);
                        }

                        if (StringUtil.isBlank(photo_path)) {
                            injuryHolder.photoLayout.setVisibility(View.GONE);
                        } else {
                            injuryHolder.photoLayout.setVisibility(View.VISIBLE);
                            injuryHolder.photoContainer.removeAllViews();
                            // Photo paths are comma separated, and each one gets its own photo
                            // view loaded by HealthDataHelper.loadPhoto.
                            String[] paths = photo_path.split(",");
                            for (String path : paths) {
                                View item_photo = this.inflater.inflate(R.layout.item_photo, null);
                                HealthDataHelper.loadPhoto(HealthRecordInfoActivity.this, item_photo, path);
                                injuryHolder.photoContainer.addView(item_photo);

                            }
                        }
                        String finalMemoText = memos;
                        // The memo row opens a dialog titled with the visit's registration time
                        // and showing the memo.
                        injuryHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HealthRecordInfoActivity.showMessageDialogOf(HealthRecordInfoActivity.this, DateTools.formatDate(dates1, "YYY-MM-dd(E) HH:mm 醫囑小叮嚀"),String.format("請注意：%s", finalMemoText));
                            }
                        });
                        break;
                    // chart
                    case typeChart:
                        // Binds the detail row under an expanded wh header; object here is that
                        // record's wh object.
                        ChartViewHolder chartHolder = (ChartViewHolder) holder;
                        int gradeId2 = object.optInt("gradeid");
                        String sem2 = object.optString("sem");

                        String height = object.optString("height", "0");
                        String weight = object.optString("weight", "0");
                        double bmi2 = object.optDouble("bmi2", 0);
                        String bmi_id = object.optString("bmi_id", "0");
                        String bmi_id_name = object.optString("bmi_id_name");
                        String bmi_id_name1 = object.optString("bmi_id_name").replace("體重", "");
                        double bmi_hd_start = object.optDouble("bmi_hd_start");
                        double bmi_hd_end = object.optDouble("bmi_hd_end");

                        String average_height = object.optString("average_height", "0");
                        String average_weight = object.optString("average_weight", "0");
                        String average_bmi = object.optString("average_bmi", "0");
                        String max_height = object.optString("max_height", "0");
                        String max_weight = object.optString("max_weight", "0");
                        String max_bmi = object.optString("max_bmi", "0");

                        JSONArray yearlist = object.optJSONArray("yearlist");

                        chartHolder.evaluateView.setText(String.format("綜合評估：%s", bmi_id_name));

                        LinearLayout linearLayout1 = (LinearLayout) LayoutInflater.from(HealthRecordInfoActivity.this).inflate(R.layout.item_health_block_wh, null);
                        View view = linearLayout1.findViewById(R.id.view);
                        ViewStyler.with(HealthRecordInfoActivity.this)
                                .backgroundColor("#ffffff")
                                .cornerRadius(60F)
                                .applyTo(view);

                        linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        chartHolder.blockLayout.removeAllViews();
                        chartHolder.blockLayout.addView(linearLayout1);
                        // The row is wrapped under a "wh" key before it goes to fillWhBlock.
                        JSONObject whObject = new JSONObject();
                        whObject.put("wh", object);
                        HealthDataHelper.fillWhBlock(HealthRecordInfoActivity.this, whObject, linearLayout1, 3);
                        // The chart is drawn only in the row at position 1, the detail directly
                        // under the first header, which setData expands by default. A detail row
                        // at any other position hides its chart.
                        if (position == 1){
                            chartHolder.chartContainer.setVisibility(View.VISIBLE);
                            HealthDataHelper.drawChart(HealthRecordActivity.whSightData, object, HealthRecordInfoActivity.getChartData(HealthRecordInfoActivity.this), chartHolder.lineChart);
                        }else {
                            chartHolder.chartContainer.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                AppLog.debug(HealthRecordInfoActivity.getLogTag(HealthRecordInfoActivity.this), "object = " + object);
                e.printStackTrace();
            }
        }

        /**
         * Holder for wh detail rows: the assessment text, the block container and the chart.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {

            AlleTextView evaluateView;
            LinearLayout blockLayout;
            RelativeLayout chartContainer;
            LineChart lineChart;
            ChartViewHolder(View itemView) {
                super(itemView);
                evaluateView = itemView.findViewById(R.id.tv_evaluate);
                lineChart = itemView.findViewById(R.id.lineChart);
                blockLayout = itemView.findViewById(R.id.linear_block_wh);
                chartContainer = itemView.findViewById(R.id.relative_chart);
            }
        }

        /**
         * Holder for fitness and swim detail rows.
         */
        class BodyTestViewHolder extends RecyclerView.ViewHolder {

            LinearLayout blockBodyTest;
            AlleTextView degreeText;

            BodyTestViewHolder(View itemView) {
                super(itemView);
                blockBodyTest = (LinearLayout) itemView.findViewById(R.id.linear_block_bodytest);
                degreeText = itemView.findViewById(R.id.tv_degree);
            }
        }


        /**
         * Chooses the layout by view type; SIGHT and any unknown type use the header layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == typeChart) {
                View view = inflater.inflate(R.layout.item_health_record_info_wh, parent
                , false);

                return new ChartViewHolder(view);

            } else if (viewType == typeInjury) {
                View view = inflater.inflate(R.layout.item_std_health_2, parent, false); //受傷紀錄載入

                return new InjuryViewHolder(view);
            } else if (viewType == typeBodyTest) {
                View view = inflater.inflate(R.layout.item_health_record_info_bodytest, parent, false);

                return new BodyTestViewHolder(view);

            } else {
                View view = inflater.inflate(R.layout.item_health_record_info_header, parent, false);

                return new HeaderViewHolder(view);

            }

        }

        /**
         * Holder for every header row. It contains the sight, wh, fitness, visit and swim blocks,
         * and onBindViewHolder shows one of them at a time.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout sightBlock;
            LinearLayout whBlock;
            LinearLayout bodyTestBlock;
            LinearLayout stdHealthBlock;
            LinearLayout swimBlock;
            CardView bmiCard;

            ImageView whEnterImage;
            ImageView bodyTestEnterImage;
            ImageView stdHealthEnterImage;
            ImageView swimImage;

            AlleTextView gradeText;
            AlleTextView sightDateText;
            LinearLayout sightDataLayout;

            AlleTextView bmiText;
            AlleTextView bmiStatusText;
            ImageView whRemindImage;
            AlleTextView whDateText;
            AlleTextView heightText;
            AlleTextView compareHeightText;
            AlleTextView weightText;
            AlleTextView compareWeightText;

            AlleTextView stdHealthCountText;
            AlleTextView stdHealthCountInnerText;
            AlleTextView stdHealthCountOuterText;

            AlleTextView swimText;
            AlleTextView swimRankText;
            AlleTextView saveRankText;

            AlleTextView sightNoDataText;

            HeaderViewHolder(View itemView) {
                super(itemView);

                rootLayout = itemView.findViewById(R.id.layout);
                sightBlock = itemView.findViewById(R.id.linear_block_sight);
                whBlock = itemView.findViewById(R.id.linear_block_wh);
                bodyTestBlock = itemView.findViewById(R.id.linear_block_bodytest);
                stdHealthBlock = itemView.findViewById(R.id.linear_block_stdhealth);
                swimBlock = itemView.findViewById(R.id.linear_block_swim);
                bmiCard = itemView.findViewById(R.id.card_bmi_status);

                whEnterImage = itemView.findViewById(R.id.img_wh_enter);
                bodyTestEnterImage = itemView.findViewById(R.id.img_bodytest_enter);
                stdHealthEnterImage = itemView.findViewById(R.id.img_stdhealth_enter);
                swimImage = itemView.findViewById(R.id.img_swim);


                gradeText = itemView.findViewById(R.id.tv_grade);
                sightDateText = itemView.findViewById(R.id.tv_sight_date);
                sightDataLayout = itemView.findViewById(R.id.linear_sight_data);

                bmiText = itemView.findViewById(R.id.tv_bmi);
                bmiStatusText = itemView.findViewById(R.id.tv_bmi_status);
                whRemindImage = itemView.findViewById(R.id.img_wh_remind);
                whDateText = itemView.findViewById(R.id.tv_wh_date);
                heightText = itemView.findViewById(R.id.tv_height);
                compareHeightText = itemView.findViewById(R.id.tv_compare_height);
                weightText = itemView.findViewById(R.id.tv_weight);
                compareWeightText = itemView.findViewById(R.id.tv_compare_weight);

                stdHealthCountText = itemView.findViewById(R.id.tv_stdhealth_count);
                stdHealthCountInnerText = itemView.findViewById(R.id.tv_stdhealth_count_inner);
                stdHealthCountOuterText = itemView.findViewById(R.id.tv_stdhealth_count_outer);

                swimText = itemView.findViewById(R.id.tv_swim);
                swimRankText = itemView.findViewById(R.id.tv_swim_rank);
                saveRankText = itemView.findViewById(R.id.tv_save_rank);

                sightNoDataText = itemView.findViewById(R.id.tv_sight_nodata);

                // The sight date view is hidden for all headers; the grade label carries the date
                // instead.
                sightDateText.setVisibility(View.GONE);
            }
        }


        /**
         * Holder for visit rows.
         */
        class InjuryViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView timeText;
            AlleTextView placeText;
            AlleTextView bodyPartsText;
            AlleTextView injuryStatusText;
            AlleTextView symptomText;
            AlleTextView temperatureText;
            AlleTextView leaveTimeText;
            AlleTextView memoText;

            ImageView sickImage;
            LinearLayout placeLayout;
            LinearLayout bodyPartsLayout;
            LinearLayout injuryStatusLayout;
            LinearLayout temperatureLayout;
            LinearLayout memoLayout;

            AlleTextView signText;

            LinearLayout rootLayout;
            LinearLayout innerStatusBgLayout;
            LinearLayout outerStatusBgLayout;

            LinearLayout photoLayout;
            LinearLayout photoContainer;
            LinearLayout symptomBgLayout;
            LinearLayout bodyStateBgLayout;
            LinearLayout notiLayout;
            RelativeLayout leftBaseLayout;
            AlleTextView innerStatusText;
            AlleTextView outerStatusText;
            AlleTextView bodyStateText;

            AlleTextView replyUserText;
            AlleTextView parAttentionText;
            AlleTextView parNotiText;
            AlleTextView noRestText;
            ImageView enterImage;
            View underBaseLine;

            LinearLayout contentLayout;


            InjuryViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                timeText = itemView.findViewById(R.id.tv_time);
                placeText = itemView.findViewById(R.id.tv_place);
                bodyPartsText = itemView.findViewById(R.id.tv_bodyparts);
                injuryStatusText = itemView.findViewById(R.id.tv_injury_status);
                symptomText = itemView.findViewById(R.id.tv_msymptom);
                temperatureText = itemView.findViewById(R.id.tv_temperture);
                leaveTimeText = itemView.findViewById(R.id.tv_leavetime);
                memoText = itemView.findViewById(R.id.tv_memo);

                sickImage = itemView.findViewById(R.id.img_sick);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                injuryStatusLayout = itemView.findViewById(R.id.linear_injury_status);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                memoLayout = itemView.findViewById(R.id.linear_memo);

                signText = itemView.findViewById(R.id.tv_sign);
                rootLayout = itemView.findViewById(R.id.layout);
                innerStatusBgLayout = itemView.findViewById(R.id.innerStatusBgView);
                outerStatusBgLayout = itemView.findViewById(R.id.outerStatusBgView);
                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photoContainer = itemView.findViewById(R.id.linear_photo);
                symptomBgLayout = itemView.findViewById(R.id.tv_msymptom_bgView);
                bodyStateBgLayout = itemView.findViewById(R.id.bodyStateBgView);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                leftBaseLayout = itemView.findViewById(R.id.leftBaseLine);
                innerStatusText = itemView.findViewById(R.id.innerStatus);
                outerStatusText = itemView.findViewById(R.id.outerStatus);
                bodyStateText = itemView.findViewById(R.id.tv_bodyState);

                replyUserText = itemView.findViewById(R.id.replyUser);
                parAttentionText = itemView.findViewById(R.id.tv_par_attention);
                parNotiText = itemView.findViewById(R.id.tv_par_noti);
                noRestText = itemView.findViewById(R.id.tv_no_rest);
                enterImage = itemView.findViewById(R.id.img_enter);
                underBaseLine = itemView.findViewById(R.id.underBaseLine);

                contentLayout = itemView.findViewById(R.id.linear_contentLayout);

                // Parts of the shared visit layout that this screen does not use are hidden once,
                // when the holder is made. onBindViewHolder changes only the visibilities it sets
                // explicitly.
                nameText.setVisibility(View.GONE);
                sickImage.setVisibility(View.GONE);
                leftBaseLayout.setVisibility(View.VISIBLE);
                signText.setVisibility(View.GONE);
                parNotiText.setVisibility(View.GONE);
                notiLayout.setVisibility(View.GONE);
                noRestText.setVisibility(View.GONE);
                parAttentionText.setVisibility(View.GONE);
                enterImage.setVisibility(View.GONE);
                underBaseLine.setVisibility(View.GONE);
            }

        }

    }
}
