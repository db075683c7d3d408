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

public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback {
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals session;
    private JSONArray records;
    private JSONArray bodyTestRecords;
    private JSONArray swimRecords;
    private JSONArray growthList = new JSONArray();
    private StudentInfo student;
    private HealthRecordAdapter adapter;
    private ProgressDialog progressDialog;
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
    private LinearLayout.LayoutParams itemLayoutParams;
    private UserInfo account;
    private String scrollTarget;
    private ScrollView scrollView;
    private String pupilId;
    private ImageView icon, extraIcon;
    private String recordType;
    private final List<View> cardViews = new ArrayList<>();

    /**
     * Package-level static accessors give other classes in this package access to private state
     * and methods.
     */
    static UserInfo getAccount(HealthRecordInfoActivity activity) {
        return activity.account;
    }

    static void callFillSection(HealthRecordInfoActivity activity, JSONObject object, LinearLayout layout, AlleTextView view) {
        activity.fillSection(object, layout, view);
    }

    static JSONArray getBodyTestRecords(HealthRecordInfoActivity activity) {
        return activity.bodyTestRecords;
    }

    static void callAddRecordItem(HealthRecordInfoActivity activity, JSONObject object) {
        activity.addRecordItem(object);
    }

    static JSONArray getRecords(HealthRecordInfoActivity activity) {
        return activity.records;
    }

    static void callUpdateHeader(HealthRecordInfoActivity activity, String title, String value) {
        activity.updateHeader(title, value);
    }

    static LayoutInflater getInflater(HealthRecordInfoActivity activity) {
        return activity.inflater;
    }

    /**
     * Each card is inserted at index 0, so the last card added shows first. Clicking a card
     * highlights only that card and adds that category's rows.
     */
    private void addCategoryCard(String title) {
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        int margin = (int) getResources().getDimension(R.dimen.margin_half);
        svParams.setMargins(margin, 0, margin, 0);

        View v = inflater.inflate(R.layout.item_health2, null);
        v.setLayoutParams(svParams);
        CardView cv = v.findViewById(R.id.cardview);
        AlleTextView titleTv = v.findViewById(R.id.tv);
        titleTv.setText(title);

        cv.setOnClickListener(view -> {
            // Every card is reset first, so exactly one card stays highlighted.
            for (View item : cardViews) {
                CardView itemCv = item.findViewById(R.id.cardview);
                AlleTextView itemTitle = item.findViewById(R.id.tv);
                itemCv.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                itemTitle.setTextColor(Color.parseColor("#5e6abe"));
            }
            cv.setCardBackgroundColor(Color.parseColor("#5e6abe"));
            titleTv.setTextColor(Color.WHITE);

            switch (title) {
                case "一年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        // A missing gradeid reads as 0. Such rows never match a grade card and are
                        // handled only by the default branch.
                        if (row.optInt("gradeid") == 1) {
                            addRecordItem(row);
                        }
                    }
                    break;
                case "四年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        if (row.optInt("gradeid") == 4) {
                            addRecordItem(row);
                        }
                    }
                    break;
                case "七年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        if (row.optInt("gradeid") == 7) {
                            addRecordItem(row);
                        }
                    }
                    break;
                case "十年級":
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        if (row.optInt("gradeid") == 10) {
                            addRecordItem(row);
                        }
                    }
                    break;
                case "體適能":
                    applyRecords(this, bodyTestRecords);
                    showCategory(this, "bodytest");
                    break;
                case "游泳":
                    applyRecords(this, getSwimRecords(this));
                    showCategory(this, "swim");
                    break;
                case "視力檢查":
                    showCategory(this, "sight");
                    break;
                case "身高體重":
                    showCategory(this, "wh");
                    break;
                default:
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject row = records.optJSONObject(i);
                        JSONObject sshisData = row.optJSONObject("sshis_data");
                        // Missing sshis_data or check becomes an empty object, so date1 reads as
                        // "" instead of failing.
                        if (sshisData == null) sshisData = new JSONObject();
                        JSONObject check = sshisData.optJSONObject("check");
                        if (check == null) check = new JSONObject();
                        String date1 = check.optString("date1");
                        // The card title must equal the check date formatted with this exact
                        // pattern, and only for rows with gradeid 0.
                        if (row.optInt("gradeid") == 0 && title.equals(DateTools.formatDate(date1, "YYY/MM/dd"))) {
                            addRecordItem(row);
                        }
                    }
                    break;
            }
        });

        // The stored view is the CardView itself. The click handler looks up R.id.tv inside it, so
        // the title view must sit within the card in item_health2.
        cardViews.add(cv);
        categoryLayout.addView(v, 0);
    }

    static LinearLayout getNurseLayout(HealthRecordInfoActivity activity) {
        return activity.nurseLayout;
    }

    /**
     * attrs and names are parallel arrays, and names must be at least as long as attrs. Each
     * attribute's status comes from the first matching rule, in the order below.
     */
    private void fillRecordRows(String[] attrs, String[] names, JSONObject json, LinearLayout layout) {
        int a = 0;
        for (int i = 0; i < attrs.length; i++) {
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.item_health_record_info, null);
            AlleTextView nameView = row.findViewById(R.id.name);
            AlleTextView statusView = row.findViewById(R.id.status);
            // a counts only rows actually added, so the grey stripe alternates across visible rows
            // even when blank rows are skipped.
            if (a % 2 == 1) {
                row.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
            nameView.setText(names[i]);

            String status;
            String attrName = attrs[i];
            if (attrName.equals("x99")) {
                status = String.format("(%s)%s", json.optString("x99state"), json.optString("x99_name"));
            } else if (attrName.equals("ursugar") || attrName.equals("urpro") || attrName.equals("urblood") || attrName.equals("ur2") || attrName.equals("ursugar2") || attrName.equals("urpro2") || attrName.equals("urblood2")) {
                // optInt returns 0 for a missing key, so a missing urine result shows as the 0
                // text. Only values other than 0 and 1 fall to the default.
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
                // A missing result code defaults to 9 before being turned into a name.
                status = String.format("%s,判讀:%s", json.optString(attrName), HealthDataHelper.getResultName(json.optInt(attrName + "result", 9)));
            } else {
                if (json.has(String.format("%sresult_name", attrName))) {
                    status = String.format("%s,判讀:%s", json.optString(attrName), json.optString(String.format("%sresult_name", attrName)));
                } else {
                    status = json.optString(attrName);
                }
            }

            // All spaces are stripped before the code mapping, so " 1" maps the same as "1". Any
            // status that is exactly one of these digits is translated, whatever field it came
            // from.
            status = status.replaceAll(" ", "");
            switch (status) {
                case "0": status = "無異狀"; break;
                case "1": status = "初診異常"; break;
                case "2": status = "複診正常"; break;
                case "3": status = "複診異常"; break;
                case "9": status = "未受檢"; break;
                default: break;
            }
            if (attrs[i].contains("date") && !StringUtil.isBlank(status)) {
                try {
                    status = DateTools.formatDate(status, "yyyy/MM/dd");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Empty rows are dropped only in these three layouts, compared by reference. Other
            // layouts show a row with a blank status.
            if (status.equals("") && (layout == labDetailLayout || layout == bloodDetailLayout || layout == layoutBodyTest)) {
                continue;
            }

            statusView.setText(status);
            row.setLayoutParams(itemLayoutParams);
            layout.addView(row);
            a++;
        }
    }

    static LinearLayout getLayoutSwim(HealthRecordInfoActivity activity) {
        return activity.layoutSwim;
    }

    /**
     * hsymptom, asymptom and bodyparts are flag strings: a '1' at position i picks name i. Each
     * loop stops at the shorter of the string and the name array. For example, hsymptom "0101"
     * picks names 1 and 3. Body parts go in full-width parentheses after the symptoms.
     */
    private String buildReason(JSONObject json) {
        List<String> tokens = new ArrayList<>();

        String hs = json.optString("hsymptom");
        for (int i = 0; i < HealthDataHelper.hsymptomNames.length && i < hs.length(); ++i) {
            if (hs.charAt(i) == '1') tokens.add(HealthDataHelper.hsymptomNames[i]);
        }

        String as = json.optString("asymptom");
        for (int i = 0; i < HealthDataHelper.asymptomNames.length && i < as.length(); ++i) {
            if (as.charAt(i) == '1') tokens.add(HealthDataHelper.asymptomNames[i]);
        }

        StringBuilder sb = new StringBuilder();
        if (!tokens.isEmpty()) {
            sb.append(TextUtils.join("、", tokens));
        }

        String bp = json.optString("bodyparts");
        List<String> bodyTokens = new ArrayList<>();
        for (int i = 0; i < HealthDataHelper.bodyPartNames.length && i < bp.length(); ++i) {
            if (bp.charAt(i) == '1') bodyTokens.add(HealthDataHelper.bodyPartNames[i]);
        }
        if (!bodyTokens.isEmpty()) {
            sb.append("（").append(TextUtils.join("、", bodyTokens)).append("）");
        }

        // This fallback text is used only when no symptom or body part flag is set. Memos are
        // still appended after it.
        if (sb.length() == 0) {
            sb.append("護理師通知家長帶回");
        }

        String memos = json.optString("memos");
        if (memos != null && !memos.trim().isEmpty()) {
            sb.append("\n醫護叮嚀：").append(memos.trim());
        }

        String result = sb.toString();
        // The result is capped at 480 characters, which can cut off the end of the memo.
        return result.length() > 480 ? result.substring(0, 480) : result;
    }

    static LinearLayout getWhLayout(HealthRecordInfoActivity activity) {
        return activity.whLayout;
    }

    /**
     * Returns a pickup request for the first entry that needs pickup, has status "1" and was sent
     * today. Entries whose student or homeroom teacher cannot be found are skipped. Returns null
     * for a null list, when nothing matches, or when any step throws.
     */
    private JSONObject findPendingPickup(JSONArray bodyTestList) {
        if (bodyTestList == null) return null;
        try {
            String todayCA = DateTools.currentTimestamp(8);
            for (int i = 0; i < bodyTestList.length(); ++i) {
                JSONObject e = bodyTestList.optJSONObject(i);
                if (e == null) continue;

                String msymptom = e.optString("msymptom");
                // msymptom is read as a flag string; a '1' at index 5 marks an entry needing
                // pickup. The length check keeps charAt from throwing on shorter or empty strings.
                boolean needPick = msymptom.length() > 5 && msymptom.charAt(5) == '1';

                boolean isActive = "1".equals(e.optString("status"));

                String sendDate = e.optString("dates");
                // The first eight characters of dates must equal DateTools.currentTimestamp(8)
                // exactly, so only entries sent today qualify. Shorter values never match.
                boolean isToday = sendDate.length() >= 8 && sendDate.substring(0, 8).equals(todayCA);

                if (!needPick || !isActive || !isToday) continue;

                StudentInfo std = StudentRepository.getInstance(this).findByPid(pupilId);
                if (std == null) {
                    AppLog.warn(className, "detectPendingPickup: 查無學生 pid=" + pupilId);
                    continue;
                }
                String stdclassId = std.getGrade() + std.getClassNo();

                ClassInfo cls = TeacherClassStore.getInstance(this).findByClassId(stdclassId);
                // ctid is empty when the class is not found or has no teacher id. Such entries are
                // skipped below, while the teacher name may still be null.
                String ctid = cls != null && cls.getTeaid() != null ? String.valueOf(cls.getTeaid()) : "";
                String ctname = cls != null ? cls.getTeaname() : "";

                if (ctid.isEmpty()) {
                    AppLog.warn(className, "detectPendingPickup: 查無導師 teaid, classid=" + stdclassId);
                    continue;
                }

                JSONObject pickup = new JSONObject();
                pickup.put("visitor_id", ctid);
                pickup.put("visitor_name", ctname);
                pickup.put("person_schno", account.getSchoolNo());
                pickup.put("idno", account.getIdno());
                pickup.put("name", account.getName());
                pickup.put("phone", account.getIdno());
                pickup.put("stdname", e.optString("stdname"));
                pickup.put("stdid", String.valueOf(std.getStdId()));
                pickup.put("health_id", e.optString("id"));
                pickup.put("reason", buildReason(e));
                pickup.put("par_takeback", e.optString("par_takeback"));
                pickup.put("nurse_idno", e.optString("con_user"));
                return pickup;
            }
        } catch (Exception e) {
            AppLog.error(className, "detectPendingPickup error", e);
        }
        return null;
    }

    static LinearLayout getBloodDetailLayout(HealthRecordInfoActivity activity) {
        return activity.bloodDetailLayout;
    }

    /**
     * type selects which static list from HealthRecordActivity becomes records. The arrays are
     * shared references, not copies. scroll defaults to "" when absent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        pupilId = intent.getStringExtra("pid");
        recordType = intent.getStringExtra("type");
        scrollTarget = intent.hasExtra("scroll") ? intent.getStringExtra("scroll") : "";
        switch (recordType) {
            case "stdhealth":
                records = HealthRecordActivity.healthAccList;
                break;
            case "wh":
                records = HealthRecordActivity.whSightList;
                growthList = new JSONArray();
                List<String> datelist = new ArrayList<>();
                for (int i = 0; i < records.length(); i++) {
                    try {
                        JSONObject row = records.optJSONObject(i);
                        JSONObject wh = row.has("wh") ? row.optJSONObject("wh") : new JSONObject();
                        String age = wh.optString("age");
                        // Growth points are kept one per distinct non-blank age, and the first row
                        // for an age wins. Rows without wh give a blank age and are skipped.
                        if (!datelist.contains(age)) {
                            if (!StringUtil.isBlank(age)) {
                                JSONObject obj = new JSONObject();
                                obj.put("age", wh.optString("age"));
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
                // Only the first element of the body test list is read. Keys it lacks give empty
                // arrays. If the list is empty or its first element is not an object, both fields
                // stay unassigned.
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

}
