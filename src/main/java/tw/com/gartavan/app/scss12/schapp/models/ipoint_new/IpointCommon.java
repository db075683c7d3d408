/*
 * Holds the shared, static state of a points feature and the helpers its screens call. That state
 * covers the signed-in user and student, the current activity's JSON, role flags, reason types,
 * lookup maps and option lists. setActivityInfo stores the activity JSON and derives the activity
 * flags, expiry and grade list from it. buildActivityFlags reads gradeKeys and typeNames, which
 * the static initializer fills once from the teacher class store. initAuthRole sets the admin
 * flags and hasAnyRole reads the other roles from activityInfo, so initAuthRole runs first;
 * setEnabled must also precede initAuthRole, and buildGradeOptions precedes getGradeName. The
 * remaining helpers format numbers, pick dates and times within a range, compute a period end,
 * show dialogs and keep per-user announcements in preferences.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.core.AppGlobals;
import app.core.AppLog;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import app.ui.DensityUtil;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.date.DateTools;

import app.core2.PrefsHelper;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.feature.FeatureFlags;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public abstract class IpointCommon {
    private static boolean editable = false;
    /**
     * Read by initAuthRole to choose between schoolAdmin and eduAdmin, and by calcPeriodCode,
     * which returns a fixed string while this is false.
     */
    private static boolean enabled = false;
    /**
     * Set only by buildGradeOptions; getGradeName reads it to decide whether codes "1" to "3" are
     * named as high-school years.
     */
    private static boolean isHighSchool = false;
    /**
     * Set by showStudentDetail for parent and student accounts; other roles leave it as it was.
     */
    private static StudentInfo currentStudent;
    /**
     * Option list of JSON objects, each with name, text and a value of "1", built once by the
     * static initializer.
     */
    static List giverTypes = new ArrayList<>();
    static List permitTypes = new ArrayList<>();
    /**
     * Each entry carries its display text and a bit value taken from its position in the full list
     * of thirteen school kinds.
     */
    static List schoolTypes = new ArrayList<>();
    /**
     * Starts with all twelve grades valued 1 to 12; buildGradeOptions replaces it with a filtered
     * list.
     */
    static List gradeItems = new ArrayList<>();
    static final String cardColors[] = {"#d0edff", "#ebebeb"};
    /**
     * Indexed cyclically by getColorForGrade.
     */
    private static final String gradeColors[] = {"#fd971f", "#26b5b5", "#348dd9", "#8d56d8"};
    static final String statusColors[] = {"#ffa700", "#3bbc2a", "#b5b5b5"};
    public static List cachedItems = new ArrayList<>();
    public static JSONObject currentUser = new JSONObject();
    public static List loadedItems = new ArrayList<>();
    public static List pendingItems = new ArrayList<>();

    /**
     * Keys are the distinct group ids from the teacher class store, other than "0"; every value is
     * an empty string, and buildActivityFlags uses only the keys.
     */
    public static HashMap gradeKeys = new HashMap<>(); //儲存 年級代號
    private static HashMap gradeNameMap = new HashMap<>(); //儲存 年級代號+年級名稱
    /**
     * Holds the same grade code and name pairs as gradeNameMap, but as JSON objects in first-seen
     * order; loadGradeInfo rebuilds both together.
     */
    private static List gradeList = new ArrayList<>();

    /**
     * Filled once at class load; when a class id repeats, the first name is kept.
     */
    static HashMap typeNames = new HashMap<>(); //儲存 班級代號+班級名稱
    /**
     * loadDegreeNames only adds to this map and never clears it, so a repeated idno takes the
     * newest degree name.
     */
    static HashMap degreeNames = new HashMap<>(); //儲存 idno+degree_name

    /**
     * This pair and the three below it are replaced as a whole by setSubjectData, setScoreData,
     * setActivityData and setRuleData.
     */
    public static HashMap<String, String> subjectMap = new HashMap<>();
    public static List subjectList = new ArrayList<>();
    public static HashMap<String, String> scoreMap = new HashMap<>();
    public static List scoreList = new ArrayList<>();
    public static HashMap<String, String> activityMap = new HashMap<>();
    public static List activityList = new ArrayList<>();
    public static HashMap<String, String> ruleMap = new HashMap<>();
    public static List ruleList = new ArrayList<>();
    static ArrayList tempList = new ArrayList<>();

    static HashMap cacheMap = new HashMap<>();

    private static boolean admin = false;
    private static boolean schoolAdmin = false;
    private static boolean eduAdmin = false;
    private static boolean manage = false;
    private static boolean giver = false;
    private static boolean applyHelper = false;
    private static boolean approveHelper = false;
    private static boolean permit = false;
    private static boolean dutyActivity = false;
    private static boolean subjectActivity = false;
    private static boolean schoolActivity = false;
    private static boolean classActivity = false;
    private static boolean gradeActivity = false;
    private static boolean allSchoolActivity = false;
    private static boolean expired = false;
    /**
     * These three are swapped for new objects by their setters and by resetPointMaps, so a caller
     * still holding an older reference keeps the older contents.
     */
    static JSONObject pointInfo = new JSONObject();
    static Map<String, JSONObject> pointMap = new HashMap<>();
    static Map<String, List> detailMap = new HashMap<>();

    /**
     * The source for role flags, activity flags, expiry, grade info and isClassMatch; replace it
     * through setActivityInfo so the derived state is rebuilt.
     */
    static JSONObject activityInfo = new JSONObject();
    /**
     * This field, reasonTypeNames, allTypes, validTypes and reasonListMap are cleared and refilled
     * together by loadReasonTypes.
     */
    private static Map<String, JSONObject> reasonTypeMap = new HashMap<>();
    public static HashMap<String, String> reasonTypeNames = new HashMap<>(); //儲存 事由類別代號+類別名稱
    public static List awdTypes = new ArrayList<>();
    public static final String[] colors = {"#dff3d8", "#fde0dc", "#d0edff", "#fff0c8"};
    private static Map sumMap = new HashMap<>();
    private static List allTypes = new ArrayList<>();
    private static List validTypes = new ArrayList<>();
    private static Map reasonListMap = new HashMap<>();
    private static Map extraMap = new HashMap<>();
    /**
     * Set only through setReasonTypes, separately from the collections that loadReasonTypes fills.
     */
    private static ArrayList reasonTypes = new ArrayList<>();
    /**
     * Reloaded from preferences on every saveAnnouncement and getAnnouncement call; it serves as a
     * working copy rather than a lasting cache.
     */
    private static JSONObject annotations = new JSONObject();
    private static JSONArray pendingArray = new JSONArray();
    /**
     * The four filter fields here are written by applyPointMode and read by matchesPoint.
     */
    private static String pointTypeCode = "";
    private static boolean requirePositive = false;
    private static boolean requireNegative = false;
    private static boolean matchAll = false;
    private static Map extraFieldMap = new HashMap<>();

    static {
        // Each option list is built in its own try block, so a JSON failure in one block leaves
        // the lists built before it intact.
        try {
            JSONObject newObj = new JSONObject();
            newObj.put("name", "giver_cls_tea");
            newObj.put("text", "導師可給點");
            newObj.put("value", "1");
            giverTypes.add(newObj);
            newObj = new JSONObject();
            newObj.put("name", "giver_sub_tea");
            newObj.put("text", "科任可給點");
            newObj.put("value", "1");
            giverTypes.add(newObj);
            newObj = new JSONObject();
            newObj.put("name", "giver_staff");
            newObj.put("text", "行政人員可給點");
            newObj.put("value", "1");
            giverTypes.add(newObj);
            newObj = new JSONObject();
            newObj.put("name", "giver_par");
            newObj.put("text", "家長可給點");
            newObj.put("value", "1");
            giverTypes.add(newObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject newObj = new JSONObject();
            newObj.put("name", "permit_tea");
            newObj.put("text", "教師");
            newObj.put("value", "1");
            permitTypes.add(newObj);
            newObj = new JSONObject();
            newObj.put("name", "permit_std");
            newObj.put("text", "學生");
            newObj.put("value", "1");
            permitTypes.add(newObj);
            newObj = new JSONObject();
            newObj.put("name", "permit_par");
            newObj.put("text", "家長");
            newObj.put("value", "1");
            permitTypes.add(newObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String[] schoolname = {"國小", "國中", "高中", "高職", "綜合高中", "幼兒園", "國小補校", "國中補校", "高中進修學校", "高職進修學校", "專科", "大學", "其他"};
            // The value is 2 to the power of the index in the full list, so high school at index 2
            // gets 4. The four kinds left out still use up their bits, which gives schoolTypes
            // nine entries valued 1, 2, 4, 8, 16, 64, 128, 256 and 512.
            for (int i = 0; i < 13; i++) {
                JSONObject newObj = new JSONObject();
                newObj.put("text", schoolname[i]);
                newObj.put("value", (int) Math.pow(2, i));
                if (schoolname[i].equals("幼兒園") || schoolname[i].equals("專科") || schoolname[i].equals("大學") || schoolname[i].equals("其他")) {
                } else {
                    schoolTypes.add(newObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String[] schoolname = {"一年級", "二年級", "三年級", "四年級", "五年級", "六年級", "國一", "國二", "國三", "高一", "高二", "高三"};
            // Values run from 1 to 12 in list order, so 國一 is 7 and 高一 is 10.
            for (int i = 0; i < 12; i++) {
                JSONObject newObj = new JSONObject();
                newObj.put("text", schoolname[i]);
                newObj.put("value", i + 1);
                gradeItems.add(newObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The store is read through the application context when the class is first used.
            // Whatever it holds at that moment is all that buildActivityFlags will see, because
            // nothing in this class refills gradeKeys or typeNames. Any failure is printed and
            // leaves the map empty.
            gradeKeys = new HashMap<>();
            for (String groupId : TeacherClassStore.getInstance(App.getContext()).getDistinctGroups()) {
                // Group "0" is skipped, and the containsKey check keeps the first entry for each
                // id.
                if (!"0".equals(groupId) && !gradeKeys.containsKey(groupId)) {
                    gradeKeys.put(groupId, "");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try{
            typeNames = new HashMap<>();
            for(ClassInfo classInfo : TeacherClassStore.getInstance(App.getContext()).getMyClasses()){
                String classId = classInfo.getClassId();
                String className = classInfo.getClassName();
                if (!typeNames.containsKey(classId))
                    typeNames.put(classId, className);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static JSONObject getActivityInfo() {
        return activityInfo;
    }

    /**
     * For each element, reads id and name when present, otherwise type_id and type_name, deciding
     * separately for each element; {"type_id":"3","type_name":"X"} gives "3" -> "X". A null array
     * gives an empty map, and a repeated id keeps its last name.
     */
    public static HashMap buildIdNameMap(JSONArray arr) {
        HashMap hm = new HashMap<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject _json = arr.optJSONObject(i);
                String id = _json.has("id") ? "id" : "type_id";
                String id_val = _json.optString(id);
                String name = _json.has("name") ? "name" : "type_name";
                String name_val = _json.optString(name);
                hm.put(id_val, name_val);
            }
        }
        return hm;
    }

    public static ArrayList getReasonTypes() {
        return reasonTypes;
    }

    public static StudentInfo getCurrentStudent() {
        return currentStudent;
    }

    public static List getGradeItems() {
        return gradeItems;
    }

    /**
     * Codes "1" to "3" depend on isHighSchool, letters a, b and c in either case always name
     * high-school years, and "4" to "9" name fixed grades. Any other code, such as "0", falls to
     * the default label.
     */
    public static String getGradeName(String g) {
        switch (g) {
            case "1":
                return isHighSchool ? "高一" : "一年級";
            case "2":
                return isHighSchool ? "高二" : "二年級";
            case "3":
                return isHighSchool ? "高三" : "三年級";
            case "a":
            case "A":
                return "高一";
            case "b":
            case "B":
                return "高二";
            case "c":
            case "C":
                return "高三";
            case "4":
                return "四年級";
            case "5":
                return "五年級";
            case "6":
                return "六年級";
            case "7":
                return "國一";
            case "8":
                return "國二";
            case "9":
                return "國三";
            default:
                return "幼兒園";
        }
    }

    /**
     * All four filter fields are reset first so nothing carries over from an earlier mode. PLUS
     * and MINUS keep type "01" records of the given sign, and SYSTEM keeps type "02" records of
     * any sign. ALL sets matchAll, after which matchesPoint ignores the other fields.
     */
    public static void applyPointMode(PointMode mode) {
        pointTypeCode = "";
        requirePositive = false;
        requireNegative = false;
        matchAll = false;
        switch (mode) {
            case MINUS:
                pointTypeCode = "01";
                requireNegative = true;
                break;
            case PLUS:
                pointTypeCode = "01";
                requirePositive = true;
                break;
            case SYSTEM:
                pointTypeCode = "02";
                break;
            default:
                matchAll = true;
                pointTypeCode = "01";
                requirePositive = true;
                break;
        }
    }

    public static void resetPointMaps() {
        pointInfo = new JSONObject();
        pointMap = new HashMap<>();
        detailMap = new HashMap<>();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDutyActivity() {
        return dutyActivity;
    }

    public static boolean isEditable() {
        return editable;
    }

    public static boolean isExpired() {
        return expired;
    }

    public static boolean isSchoolActivity() {
        return schoolActivity;
    }

    public static boolean isSubjectActivity() {
        return subjectActivity;
    }

    /**
     * With MINUS set, {"point_type_id":"01","point":"-3"} matches and "point":"5" does not. With
     * SYSTEM set, a type "02" record matches without its point being parsed. The point is parsed
     * only when the type matches and a sign is required, and a non-integer point then throws
     * NumberFormatException.
     */
    public static boolean matchesPoint(JSONObject obj) {
        String type = obj.optString("point_type_id");
        String point = obj.optString("point");
        return matchAll || (type.equals(pointTypeCode)
                && (!requireNegative || Integer.parseInt(point) < 0)
                && (!requirePositive || Integer.parseInt(point) > 0));
    }

    /**
     * edate and udate are yyyyMMdd strings, optionally followed by HHmm. A bound shorter than
     * eight characters stands for today. The picker opens on today and is limited to the two
     * dates. The farge text is toasted when the choice is too late, and the erwere text when it is
     * too early. If a bound fails to parse, the exception is printed and no dialog appears.
     */
    public static void showDatePicker(final Context context, final AlleTextView attv, final String format, final boolean selectTime,
                                      final String selTime, final String edate, final String udate, final String erwere, final String farge) {
        try {
            int year;
            int month;
            int day;
            String nowTime = DateTools.currentTimestamp(8);
            year = Integer.parseInt(nowTime.substring(0, 4));
            // DatePickerDialog months are zero-based, so one is taken off here and added back in
            // onDateSet.
            month = Integer.parseInt(nowTime.substring(4, 6)) - 1;
            day = Integer.parseInt(nowTime.substring(6, 8));

            String minDateStr;
            if (edate.length() < 8) {
                minDateStr = nowTime;
            } else {
                minDateStr = edate.substring(0, 8);
            }
            String maxDateStr;
            if (udate.length() < 8) {
                maxDateStr = nowTime;
            } else {
                maxDateStr = udate.substring(0, 8);
            }
            DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            Date minDate = df.parse(minDateStr);
            Date maxDate = df.parse(maxDateStr);

            DatePickerDialog datePickerDialog = new DatePickerDialog(context, android.app.AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datePicker, int _year, int _month, int _day) {
                    final String yyyy = String.valueOf(_year);
                    // _month is zero-based, so a value below 9 is a one-digit month; _month 5
                    // becomes "06".
                    final String MM = _month < 9 ? "0" + (_month + 1) : String.valueOf(_month + 1);
                    final String dd = _day < 10 ? "0" + _day : String.valueOf(_day);
                    String selectedTime = yyyy + MM + dd;
                    // 假如 selectTime 是 true,開啟TimePicker
                    if (selectTime) {
                        AppLog.debug("IpointCommon", "dateStr為" + selectedTime + ", 開啟TimePicker");
                        // When a time is also wanted, the range check is left to showTimePicker,
                        // which gets the chosen yyyyMMdd.
                        showTimePicker(context, attv, format, selTime, selectedTime, edate, udate, erwere, farge);
                    } else {
                        // 拿edate&udate判斷是否在區間內
                        long maxDate = Long.parseLong(udate.length() < 8 ? maxDateStr + "2359" : udate),
                                minDate = Long.parseLong(edate.length() < 8 ? minDateStr + "0000" : edate),
                                selected = Long.parseLong(selectedTime + "0000");
                        if (selected > maxDate) {
                            Toast.makeText(context, farge, Toast.LENGTH_SHORT).show();
                        } else if (selected < minDate) {
                            Toast.makeText(context, erwere, Toast.LENGTH_SHORT).show();
                        } else {
                            attv.setText(DateTools.formatDate(selectedTime, format));
                        }
                    }
                }
            }, year, month, day);
            DatePicker datePicker = datePickerDialog.getDatePicker();
            datePicker.setMinDate(minDate.getTime());
            datePicker.setMaxDate(maxDate.getTime());
            datePickerDialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static void showTimePicker(final Context context, final AlleTextView attv, final String format, String selTime,
                                      final String selectDate, final String edate, final String udate, final String er, final String fa) {
        // The time picker opens on selTime when it has exactly four characters, read as HHmm;
        // otherwise it opens on the current time, taken from characters 8 to 11 of a
        // twelve-character timestamp.
        int hour;
        int minute;
        if (selTime.length() == 4) {
            hour = Integer.parseInt(selTime.substring(0, 2));
            minute = Integer.parseInt(selTime.substring(2, 4));
        } else {
            String now = DateTools.currentTimestamp(12);
            hour = Integer.parseInt(now.substring(8, 10));
            minute = Integer.parseInt(now.substring(10, 12));
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, android.app.AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int _hour, int _min) {
                final String hh = _hour < 10 ? "0" + _hour : String.valueOf(_hour);
                final String mm = _min < 10 ? "0" + _min : String.valueOf(_min);
                String selectedTime = hh + mm;

                // 拿edate&udate判斷是否在區間內
                long maxDate = Long.parseLong(udate.length() < 8 ? DateTools.currentTimestamp(8) + "2359" : udate),
                        minDate = Long.parseLong(edate.length() < 8 ? DateTools.currentTimestamp(8) + "0000" : edate),
                        selected = Long.parseLong(selectDate + selectedTime);
                // The formatted text is built before the range check but written to the view only
                // when the choice is in range.
                String str = DateTools.formatDate(String.format("%s%s", StringUtil.isBlank(selectDate) ? "" : selectDate, selectedTime), format);

                if (selected > maxDate) {
                    Toast.makeText(context, fa, Toast.LENGTH_SHORT).show();
                } else if (selected < minDate) {
                    Toast.makeText(context, er, Toast.LENGTH_SHORT).show();
                } else {
                    attv.setText(str);
                }
            }
        }, hour, minute, true);
        timePickerDialog.show();
    }

    /**
     * Only commas are removed, so "1,234" gives 1234; any other non-digit throws
     * NumberFormatException.
     */
    public static int parseNumber(String n) {
        return Integer.parseInt(n.replaceAll(",", ""));
    }

    public static String formatNumber(int n) {
        // US symbols with a forced comma separator give grouping by thousands, so 1234567 becomes
        // "1,234,567" and -1500 becomes "-1,500".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        decimalFormat.setDecimalFormatSymbols(symbols);
        return decimalFormat.format(n);
    }

    /**
     * Reloads the five role flags from activityInfo on every call. isAdmin reflects only the last
     * initAuthRole call, so that call must come first for admin to imply manage.
     */
    public static boolean hasAnyRole() {
        // 取出登入者的所有權限
        manage = activityInfo.optBoolean("is_manage");
        // optBoolean returns false when a key is missing, so an activity without these keys grants
        // none of these roles.
        giver = activityInfo.optBoolean("is_giver");
        applyHelper = activityInfo.optBoolean("is_apply_helper");
        approveHelper = activityInfo.optBoolean("is_approve_helper");
        permit = activityInfo.optBoolean("is_permit");

        // 若是 admin 屬於管理者
        if (isAdmin()) {
            manage = true;
        }

        // 任意權限確認
        return manage || giver || applyHelper || approveHelper || permit;
    }

    /**
     * Only the first non-blank source is used, in the order grades, classid, classids. For class
     * ids the grade is the first character, so classids "301,302,415" gives grades "3" and "4" in
     * that order. gradeNameMap prevents duplicates, and the names depend on isHighSchool at the
     * time of the call.
     */
    public static void loadGradeInfo() {
        gradeNameMap.clear();
        gradeList.clear();
        try {
            //取出登入者年級代號資訊
            String grades = activityInfo.optString("grades");
            String classid = activityInfo.optString("classid");
            String classids = activityInfo.optString("classids");

            //取出年級名稱，存入map
            if (!StringUtil.isBlank(grades)) {
                for (String grade : Arrays.asList(grades.split(","))) {
                    if (!gradeNameMap.containsKey(grade)) {
                        JSONObject newObj = new JSONObject();
                        String gradeName = getGradeName(grade);
                        newObj.put("grade", grade);
                        newObj.put("grade_name", gradeName);
                        gradeNameMap.put(grade, gradeName);
                        gradeList.add(newObj);
                    }
                }
            } else if (!StringUtil.isBlank(classid)) {
                String grade = classid.substring(0, 1);
                if (!gradeNameMap.containsKey(grade)) {
                    JSONObject newObj = new JSONObject();
                    String gradeName = getGradeName(grade);
                    newObj.put("grade", grade);
                    newObj.put("grade_name", gradeName);
                    gradeNameMap.put(grade, gradeName);
                    gradeList.add(newObj);
                }
            } else if (!StringUtil.isBlank(classids)) {
                for (String classid_each : Arrays.asList(classids.split(","))) {
                    String grade = classid_each.substring(0, 1);
                    if (!gradeNameMap.containsKey(grade)) {
                        JSONObject newObj = new JSONObject();
                        String gradeName = getGradeName(grade);
                        newObj.put("grade", grade);
                        newObj.put("grade_name", gradeName);
                        gradeNameMap.put(grade, gradeName);
                        gradeList.add(newObj);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void loadActivityFlags() {
        //取出登入者年級代號資訊
        JSONObject activityflag = buildActivityFlags(activityInfo.optString("grades"),
                activityInfo.optString("classid"),
                activityInfo.optString("classids"));
        classActivity = activityflag.optBoolean("isClassActivity");
        gradeActivity = activityflag.optBoolean("isGradeActivity");
        allSchoolActivity = activityflag.optBoolean("isAllSchoolActivity");
        dutyActivity = activityflag.optBoolean("isDutyActivity");
        subjectActivity = activityflag.optBoolean("isSubjectActivity");
        schoolActivity = activityflag.optBoolean("isSchoolActivity");

        //確認此項目是否過期
        expired = activityInfo.optString("edate").compareTo(DateTools.currentTimestamp(12)) < 0;
    }

    public static void loadDegreeNames(JSONArray degreeArray) {
        for (int i = 0; degreeArray.length() > i; ++i) {
            JSONObject data = degreeArray.optJSONObject(i);
            String idno = data.optString("idno");
            String name = data.optString("degree_name");
            degreeNames.put(idno, name);
        }
    }

    /**
     * The same JSON object is shared by reasonTypeMap, allTypes and, when valid, validTypes. A
     * type counts as valid when its status is blank or "1". A missing reason_list is stored as an
     * empty list, so reasonListMap has an entry for every type id.
     */
    public static void loadReasonTypes(JSONArray types) {
        reasonTypeMap.clear();
        reasonTypeNames.clear();
        allTypes.clear();
        validTypes.clear();
        reasonListMap.clear();
        for (int i = 0; i < types.length(); ++i) {
            JSONObject json = types.optJSONObject(i);
            String typeId = json.optString("type_id");
            reasonTypeMap.put(typeId, json);
            reasonTypeNames.put(typeId, json.optString("type_name"));
            allTypes.add(json);
            if (StringUtil.isBlank(json.optString("status")) || "1".equals(json.optString("status"))) {
                validTypes.add(json);
            }

            JSONArray jarr = json.has("reason_list") ? json.optJSONArray("reason_list") : new JSONArray();
            List list = new ArrayList<>();
            for (int j = 0; jarr.length() > j; ++j) {
                list.add(jarr.optJSONObject(j));
            }
            reasonListMap.put(typeId, list);
        }
    }

    /**
     * Keeps the caller's map by reference and copies the array into a new list. An element that is
     * not a JSON object is stored as null.
     */
    public static void setActivityData(HashMap hashMap, JSONArray array) {
        activityMap = hashMap;
        activityList = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            activityList.add(array.optJSONObject(i));
        }
    }

    public static void setSubjectData(HashMap hashMap, JSONArray array) {
        subjectMap = hashMap;
        subjectList = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            subjectList.add(array.optJSONObject(i));
        }
    }

    public static void setRuleData(HashMap hashMap, JSONArray array) {
        ruleMap = hashMap;
        ruleList = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            ruleList.add(array.optJSONObject(i));
        }
    }

    public static boolean isApplyHelper() {
        return applyHelper;
    }

    public static void setScoreData(HashMap hashMap, JSONArray array) {
        scoreMap = hashMap;
        scoreList = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            scoreList.add(array.optJSONObject(i));
        }
    }

    public static boolean isApproveHelper() {
        return approveHelper;
    }

    public static void setPointInfo(JSONObject info) {
        pointInfo = info;
    }

    public static boolean isGiver() {
        return giver;
    }

    /**
     * The caller's map is kept by reference, so later changes the caller makes show through
     * getDetailMap.
     */
    public static void setDetailMap(Map map) {
        detailMap = map;
    }

    public static boolean isManage() {
        return manage;
    }

    public static void setPointMap(Map map) {
        pointMap = map;
    }

    public static boolean isSchoolAdmin() {
        return schoolAdmin;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEduAdmin() {
        return eduAdmin;
    }

    /**
     * Education-bureau and system admins manage the activity over several schools.
     */
    public static boolean isMultiSchool() {
        // Both flags are set only by initAuthRole.
        return eduAdmin || admin;
    }

    public static void saveSumData(Map map) {
        sumMap = map;
    }

    /**
     * Shows the activity name at the top of a screen, in the layout the screen reserves for it.
     */
    public static void showActivityTitle(Activity activity, android.widget.LinearLayout layout, String function, String name) {
        // A null layout is ignored. The existing children are removed so that repeated calls
        // replace the title instead of stacking copies.
        if (layout == null) return;
        layout.removeAllViews();
        TextView title = new TextView(activity);
        title.setText(name);
        title.setTextSize(18);
        // Twelve density-independent pixels are converted to pixels so the padding looks the same
        // on every screen density.
        int padding = DensityUtil.dpToPx(12, activity);
        title.setPadding(padding, padding, padding, padding);
        layout.addView(title);
    }

    public static void setExtraMap(Map map) {
        extraMap = map;
    }

    public static boolean isAdmin() {
        return admin;
    }

    public static void setEditable(boolean value) {
        editable = value;
    }

    public static boolean isPermit() {
        return permit;
    }

    /**
     * The order matters. activityInfo must be assigned first because both loaders read it. The
     * activity flags are rebuilt before the grade lists.
     */
    public static void setActivityInfo(JSONObject newInfo) {
        activityInfo = newInfo;

        //清理登入者的 activityflag 後設置
        loadActivityFlags();

        //清理登入者的 gradeMap 後設置
        loadGradeInfo();
    }

    /**
     * Announcements live in the default preferences as one JSON object under "ipoint_ann_list",
     * keyed by the current user's idno, so setCurrentUser must come first. Each message is
     * appended after a comma, so saving "a" and then "b" stores ",a,b". Failures are printed and
     * nothing is saved.
     */
    public static void saveAnnouncement(Context context, String message) {
        try {
            String key = currentUser.optString("idno");
            annotations = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("ipoint_ann_list", "{}"));
            String annotation = annotations.optString(key) + "," + message;
            if (annotations.has(key)) {
                annotations.remove(key);
            }
            annotations.put(key, annotation);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("ipoint_ann_list", annotations.toString());
            // apply() writes to disk in the background, while the in-memory preferences update at
            // once, so an immediate getAnnouncement already sees the new message.
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setCurrentUser(String name, String idno, String role) {
        // A new object is made on each call, so references to the previous user object keep the
        // old values.
        currentUser = new JSONObject();
        try {
            currentUser.put("name", name);
            currentUser.put("idno", idno);
            currentUser.put("role", role);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the six activity flags plus permit_Str, a readable list of the grades or classes
     * covered. grades takes priority over classid, which takes priority over classids. It reads
     * gradeKeys and typeNames from the static initializer, and creator_role from activityInfo rather
     * than from the arguments. Any exception leaves the flags object partly filled or empty.
     */
    public static JSONObject buildActivityFlags(String grades, String classid, String classids) {
        JSONObject flags = new JSONObject();
        try {
            boolean isClassActivity = false;
            boolean isGradeActivity = false;
            boolean isAllSchoolActivity = false;
            boolean isDutyActivity = false;
            boolean isSubjectActivity = false;
            boolean isSchoolActivity = false;
            String permit_Str = "";

            boolean isFirst = true;
            String grade_name;
            // Every gradeKeys key is tested for containment in grades, and the names of contained
            // keys are joined with "、". With keys "1", "2" and "3" and grades "1,2", the string
            // gets both names and isGradeActivity becomes true because "3" is absent. The activity
            // stays all-school only when every key is contained. Keys come out in HashMap order,
            // so the order of names is not fixed.
            if (!StringUtil.isBlank(grades)) {
                isAllSchoolActivity = true;
                Iterator<String> keySet = gradeKeys.keySet().iterator();
                while (keySet.hasNext()) {
                    String key = keySet.next();
                    // Containment is checked on substrings, so a key is found wherever it appears
                    // inside grades, including inside a longer code.
                    if (grades.contains(key)) {
                        grade_name = isFirst ? String.format("%s", getGradeName(key))
                                : String.format("%s、%s", permit_Str, getGradeName(key));
                        permit_Str = grade_name;
                        isFirst = false;
                    } else {
                        isGradeActivity = true;
                        isAllSchoolActivity = false;
                    }
                }
            } else if (!StringUtil.isBlank(classid)) {
                isClassActivity = true;
                // A single class scopes the activity to that class and uses its name from
                // typeNames.
                permit_Str = (String) typeNames.get(classid);
            } else if (!StringUtil.isBlank(classids)) {
                isAllSchoolActivity = true;
                // Works like the grades branch, but over class ids and their names in typeNames; a
                // class that is not contained marks the activity as class-scoped.
                for (Iterator<String> tit = typeNames.keySet().iterator(); tit.hasNext(); ) {
                    String key = tit.next();
                    if (classids.contains(key)) {
                        grade_name = isFirst ? String.format("%s", typeNames.get(key))
                                : String.format("%s、%s", permit_Str, typeNames.get(key));
                        permit_Str = grade_name;
                        isFirst = false;
                    } else {
                        isClassActivity = true;
                        isAllSchoolActivity = false;
                    }
                }
            }

            // A role other than these four leaves the duty, subject and school flags false.
            String activity_role = activityInfo.optString("creator_role");
            switch (activity_role) {
                case "duty":
                    isDutyActivity = true;
                    break;
                case "sub":
                    isSubjectActivity = true;
                    break;
                case "school":
                case "edu":
                    isSchoolActivity = true;
                    break;
            }

            flags.put("isClassActivity", isClassActivity);
            flags.put("isGradeActivity", isGradeActivity);
            flags.put("isAllSchoolActivity", isAllSchoolActivity);
            flags.put("isDutyActivity", isDutyActivity);
            flags.put("isSubjectActivity", isSubjectActivity);
            flags.put("isSchoolActivity", isSchoolActivity);
            flags.put("permit_Str", permit_Str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return flags;
    }

    /**
     * An empty grade and grade 0 both give orange. Other grades cycle through the four colors by
     * (grade - 1) % 4, so 1 and 5 are orange and 2 is teal. A non-numeric grade such as "a" throws
     * NumberFormatException.
     */
    public static String getColorForGrade(String grade) {
        if ("".equals(grade)) {
            return gradeColors[0];
        }
        if ("00".equals(grade) || Integer.parseInt(grade) == 0) {
            return "#fd971f";
        } else {
            int g = Integer.parseInt(grade) - 1;
            return gradeColors[g % 4];
        }
    }

    public static void setTruncatedText(AlleTextView attv, TextUtils.TruncateAt truncateAt, int maxline) {
        setTruncatedTextWithTitle(attv, truncateAt, maxline, "詳情");
    }

    /**
     * An empty target accepts every value; otherwise expected must appear inside target, so
     * ("1,2", "2") is true.
     */
    public static boolean matchesOrEmpty(String target, String expected) {
        if (target.isEmpty()) {
            return true;
        }
        return target.contains(expected);
    }

    public static void setTruncatedTextWithTitle(final AlleTextView attv, TextUtils.TruncateAt truncateAt, int maxline, final String title) {
        // The text is captured when this runs, so set the final text before calling; later setText
        // calls do not change what the dialog shows.
        final String msg = attv.getText().toString();
        attv.setEllipsize(truncateAt);
        attv.setMaxLines(maxline);
        attv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showMessageDialog(attv.getContext(), msg, title);
            }
        });
    }

    public static String calcPeriodCode(Context context, UserInfo userInfo, AppGlobals appGlobals) {
        // While enabled is false, the fixed string is returned without any lookups.
        if (enabled) {
            UserInfo info = userInfo;
            String teacherId = info.getUid();
            TeacherClassStore dbManager = TeacherClassStore.getInstance(context);
            // The teacher is found by parsing the uid as an int, and their class grade is read
            // from the store; a non-numeric uid throws NumberFormatException.
            String grade = dbManager.findByTeacherId(Integer.parseInt(teacherId)).getClasslib();
            List schoolList = appGlobals.decodeSchoolTypes(info.getSchoolType());
            // When the first school kind is 國中 or 國中補校, grades 1 to 3 become 7 to 9. This lets the
            // count below treat middle-school years the same way in every school.
            if ("國中".equals(schoolList.get(0)) || "國中補校".equals(schoolList.get(0))) {
                switch (grade) {
                    case "1":
                        grade = "7";
                        break;
                    case "2":
                        grade = "8";
                        break;
                    case "3":
                        grade = "9";
                        break;
                }
            }
            JSONObject iDate = DateTools.toRocYearObject(DateTools.currentTimestamp(12));
            boolean isTwoInOne = iDate.optString("type").equals("0");

            // 依年級決定往後推移的期數
            int count;
            switch (grade) {
                case "1":
                case "3":
                case "5":
                case "8":
                case "11":
                    count = isTwoInOne ? 3 : 2;
                    break;
                case "7":
                case "10":
                    count = isTwoInOne ? 5 : 4;
                    break;
                default:
                    count = isTwoInOne ? 1 : 0;
                    break;
            }
            for (int i = 0; i < count; i++) {
                iDate = DateTools.nextPeriod(iDate);
            }
            return DateTools.periodEndDate(iDate);
        } else {
            return "999999999999";
        }
    }

    public static void setReasonTypes(ArrayList list) {
        reasonTypes = list;
    }

    /**
     * The comparison is case-insensitive substring containment against the module's activityInfo, not
     * the UserInfo argument. The teacher's class id is checked against classids and classid, and
     * their grade against grades.
     */
    public static boolean isClassMatch(Context context, UserInfo userInfo) {
        TeacherClassStore dbManager = TeacherClassStore.getInstance(context);
        // The teacher's class comes from the local store, looked up by the uid parsed as an int.
        ClassInfo info = dbManager.findByTeacherId(Integer.parseInt(userInfo.getUid()));
        String gclass = info.getClasslib().toLowerCase();
        String thisClass = info.getClassId().toLowerCase();

        return IpointCommon.activityInfo.optString("classids").toLowerCase().contains(thisClass)
                || IpointCommon.activityInfo.optString("classid").toLowerCase().contains(thisClass)
                || IpointCommon.activityInfo.optString("grades").toLowerCase().contains(gclass);
    }

    public static boolean initAuthRole() {
        // Only the three admin flags are reset and set here; hasAnyRole sets the other role flags.
        UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
        PrefsHelper prefs = PrefsHelper.getInstance();
        String account_auth = prefs.getString("app-ipoint2");
        String account_role = userInfo.getRole();
        account_role = userInfo.getRole();

        AppLog.debug("IpointCommon", "account_auth = " + account_auth);
        AppLog.debug("IpointCommon", "account_role = " + account_role);

        admin = false;
        schoolAdmin = false;
        eduAdmin = false;
        // Value "4" makes the user admin regardless of role. Value "3" together with role "sch"
        // gives schoolAdmin when enabled is true and eduAdmin otherwise. The return value tells
        // whether any admin flag was set.
        if ("4".equals(account_auth)) {
            admin = true;
            return true;
        }
        if ("3".equals(account_auth) && "sch".equals(account_role)) {
            if (isEnabled()) {
                schoolAdmin = true;
            } else {
                eduAdmin = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Target "0" never matches, and an empty current matches any other target. Letters a, b and c
     * match when current holds any of "10", "11" or "12", so ("10,11", "b") is true. Any other
     * target must appear inside current.
     */
    public static boolean matchesGrade(String current, String target) {
        if ("0".equals(target)) {
            return false;
        }
        if (current.isEmpty()) {
            return true;
        }
        if (!"abcABC".contains(target)) {
            return current.contains(target);
        }
        return current.contains("10") || current.contains("11") || current.contains("12");
    }

    public static void setCurrentStudent(StudentInfo student) {
        currentStudent = student;
    }

    public static List getGradeList() {
        return gradeList;
    }

    public static void setExtraFieldMap(Map info) {
        extraFieldMap = info;
    }

    public static HashMap getGradeNameMap() {
        return gradeNameMap;
    }

    /**
     * Takes school-kind names and keeps indexes 0 to 5 for elementary schools, 6 to 8 for middle
     * schools and 9 to 11 for high schools. ["國中","高中"] gives 國一 to 高三, and because the list has
     * high-school labels but no "年級" labels, isHighSchool becomes true and getGradeName("1")
     * returns 高一.
     */
    public static void buildGradeOptions(List grades) {
        String content = grades.toString();
        boolean isElementary = content.contains("國小") || content.contains("國小補校");
        boolean isMiddleSchool = content.contains("國中") || content.contains("國中補校");
        boolean hasHighSchool = content.contains("高中") || content.contains("高職") || content.contains("綜合高中")
                || content.contains("高中進修學校") || content.contains("高職進修學校");

        String[] labels = {"一年級", "二年級", "三年級", "四年級", "五年級", "六年級", "國一", "國二", "國三", "高一", "高二", "高三"};
        gradeItems = new ArrayList<>();

        for (int i = 0; i < 12; i++) {
            if (!isElementary && i <= 5) continue;
            if (!isMiddleSchool && i > 5 && i <= 8) continue;
            if (!hasHighSchool && i > 8) continue;

            try {
                JSONObject item = new JSONObject();
                item.put("text", labels[i]);
                item.put("value", i + 1);
                gradeItems.add(item);
            } catch (JSONException ex) {
                AppLog.error("IpointCommon", ex);
                break;
            }
        }

        if (!gradeItems.toString().contains("年級") && gradeItems.toString().contains("高")) {
            isHighSchool = true;
        } else {
            isHighSchool = false;
        }
    }

    public static List getValidTypes() {
        return validTypes;
    }

    public static void showStudentDetail(final Context context, UserInfo userInfo) {
        // For a parent, the student is looked up by the account's student id and becomes both
        // currentUser, with role "par", and currentStudent.
        if ("par".equals(userInfo.getRole())) {
            String studentId = userInfo.getStudentId();
            StudentInfo studentInfo = StudentRepository.getInstance(context).getStudent(studentId);
            // When the student is missing, any dismissal of the notice finishes the screen, so
            // context must be an Activity here.
            if (studentInfo == null) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("找不到學生資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ((Activity) context).finish();
                            }
                        }).show();
                return;
            }
            setCurrentUser(studentInfo.getName(), studentInfo.getIdno(), "par");
            setCurrentStudent(studentInfo);
        } else if ("std".equals(userInfo.getRole())) {
            setCurrentUser(userInfo.getName(), userInfo.getIdno(), userInfo.getRole());
            String studentId = userInfo.getUid();
            StudentInfo studentInfo = StudentRepository.getInstance(context).getStudent(studentId);
            setCurrentStudent(studentInfo);
        } else {
            setCurrentUser(userInfo.getName(), userInfo.getIdno(), userInfo.getRole());
        }
    }

    public static Map getReasonListMap() {
        return reasonListMap;
    }

    public static void showMessageDialog(Context context, String message, String title) {
        // The dialog cannot be cancelled, so the confirm button is the only way to close it.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    public static Map<String, JSONObject> getReasonTypeMap() {
        return reasonTypeMap;
    }

    public static void showOpenPointTips(Context context) {
        showOpenPointDialog(context, false);
    }

    public static String getAnnouncement(Context context) {
        try {
            // Returns the comma-joined messages saved for the current idno, or "" when there are
            // none or the stored JSON cannot be read.
            String key = currentUser.optString("idno");
            annotations = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("ipoint_ann_list", "{}"));
            String annotation = annotations.optString(key);
            return annotation;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The window background is made transparent so only the inflated layout shows, and the view is
     * inset by 24 dp on each side. Only when isAdmin is true does the button open the open-point
     * management screen; in every case it then dismisses the dialog.
     */
    public static void showOpenPointDialog(final Context context, final boolean isAdmin) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.dialog_ipoint_openpoint_tips, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog;
        TextView button = (TextView) view.findViewById(R.id.goBtn);
        final ImageView image = (ImageView) view.findViewById(R.id.tips_view);

        ViewStyler.with(context)
                .gradient(new String[]{"#FFA900", "#FF6A00"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .cornerRadius(20)
                .padding(4, 4, 8, 8)
                .applyTo(button);

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int inset = DensityUtil.dpToPx(24, context);
        alertDialog.setView(view, inset, inset, inset, inset);
        UserInfo info = AccountManager.getInstance(context).getCurrentUser();
        // Feature flag 3 and school number "31" choose between the two tip images.
        if (FeatureFlags.isEnabled(3) || info.getSchoolNo().equals("31")) {
            image.setImageResource(R.drawable.tips_ipoint_openpoint_yogym_pic);
        } else {
            image.setImageResource(R.drawable.tips_ipoint_openpoint_yenjay_pic);
        }
        button.setOnClickListener(v -> {
            if (isAdmin) {
                Intent intent = new Intent(context, IpointOpenPointManageActivity.class);
                context.startActivity(intent);
            }
            alertDialog.dismiss();
        });
        alertDialog.show();
    }

    public static JSONObject getPointInfo() {
        return pointInfo;
    }

    /**
     * Built the same way as showOpenPointDialog, except that its button only dismisses the dialog.
     */
    public static void showTipsDialog(Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View alertDialogView = factory.inflate(R.layout.dialog_ipoint_tips, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog;
        TextView button = (TextView) alertDialogView.findViewById(R.id.goBtn);

        ViewStyler.with(context)
                .backgroundColors("#05b2ab", "#05929b")
                .cornerRadius(20)
                .padding(4, 4, 8, 8)
                .applyTo(button);

        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int v = DensityUtil.dpToPx(24, context);
        alertDialog.setView(alertDialogView, v, v, v, v);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static Map<String, List> getDetailMap() {
        return detailMap;
    }

    /**
     * Each type is copied down to type_id, type_name, status, is_default and reason_list, then
     * passed to loadReasonTypes. An element lacking type_id or type_name is still added as an
     * empty object, which counts as valid because its status is blank. A non-object element throws
     * JSONException before loadReasonTypes runs, so the data loaded earlier stays in place.
     */
    public static void loadReasonTypeData(JSONObject data) {
        try {
            if (data.length() > 0 && data.has("reason_type_list")) {
                JSONArray array = data.optJSONArray("reason_type_list");
                JSONArray typeArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    JSONObject obj = new JSONObject();
                    if (json.has("type_id") && json.has("type_name")) {
                        obj.put("type_id", json.optString("type_id"));
                        obj.put("type_name", json.optString("type_name"));
                        obj.put("status", json.optString("status"));
                        obj.put("is_default", json.optString("is_default"));
                        obj.put("reason_list", json.optJSONArray("reason_list"));
                    }
                    typeArray.put(obj);
                }
                loadReasonTypes(typeArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Map<String, JSONObject> getPointMap() {
        return pointMap;
    }

    public static Map getExtraMap() {
        return extraMap;
    }

    /**
     * Passed to applyPointMode; ALL matches every record, and any other mode filters by type and
     * sign.
     */
    public enum PointMode {
        ALL, PLUS, MINUS, SYSTEM
    }
}
