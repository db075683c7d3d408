/*
 * Gathers static lookup tables and formatting helpers for the health screens. Name arrays are
 * indexed by position in strings of '0' and '1' flags, and figure drawables by sex, glasses and
 * BMI class. Other helpers turn JSON records into display text, TextView rows in a LinearLayout,
 * or chart data. Permission, class and student lookups delegate to preference and store
 * singletons. Several public methods are aliases that pass the same arguments to another method.
 * The few instance methods (titles, ability names, Q&A lists) need getInstance.
 */
package app.health;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;

import app.core.AppGlobals;
import app.core2.PrefsHelper;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import user.ClassInfo;
import user.StudentInfo;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 健康照護共用資料：症狀、部位、地點名稱表，權限、班級、學生查詢，以及各區塊的填寫。
 */
public class HealthDataHelper {

    private static HealthDataHelper instance;

    /** 受傷部位（bodyparts 旗標字串的位置） */
    public static final String[] bodyPartNames = new String[]{"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸",
            "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};
    /** 外科症狀（asymptom） */
    public static final String[] outerSymptomNames = new String[]{"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷",
            "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"};
    /** 內科症狀（hsymptom） */
    public static final String[] innerSymptomNames = new String[]{"發燒", "暈眩", "噁心嘔吐", "頭痛",
            "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
    /** 處理方式（msymptom），位置 3 為休息觀察 */
    public static final String[] mentalStateNames = new String[]{"傷口處理", "冰敷", "熱敷", "休息觀察",
            "通知家長", "家長帶回", "校方送醫", "衛生教育", "處理其他"};
    /** 受傷地點，代碼 1..11 直接對應，0 為未填 */
    public static final String[] placeNames = new String[]{"", "操場", "遊戲運動器材", "普通教室", "專科教室",
            "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};

    /**
     * These aliases point to the same array objects as the tables above, so a write through one
     * name shows through every other.
     */
    public static final String[] bodyParts = bodyPartNames;
    public static final String[] BODY_PARTS = bodyPartNames;
    public static final String[] asymptomNames = outerSymptomNames;
    public static final String[] ASYMPTOMS = outerSymptomNames;
    public static final String[] outerSymptoms = outerSymptomNames;
    public static final String[] hsymptomNames = innerSymptomNames;
    public static final String[] HSYMPTOMS = innerSymptomNames;
    public static final String[] innerSymptoms = innerSymptomNames;
    /**
     * Refers to the internal-medicine symptom table, like the other aliases in this group.
     */
    public static final String[] envSymptomNames = innerSymptomNames;
    public static final String[] places = placeNames;

    /** 年級名稱，索引即年級 */
    public static final String[] GRADE_NAMES = new String[]{"幼", "一", "二", "三", "四", "五", "六",
            "七", "八", "九", "十", "十一", "十二"};

    /**
     * Hex strings meant for Color.parseColor; COLORS refers to this same array.
     */
    public static final String[] cardColors = new String[]{"#7c67ac", "#18afbc", "#ff806b", "#3fc67d",
            "#5e6abe", "#ea8bb0"};
    public static final String[] COLORS = cardColors;

    /** 人偶圖：男生 0-3、男生戴鏡 4-7、女生 8-11、女生戴鏡 12-15，各組依 bmi_id -1、0、1、2 */
    public static final int[] YELLOW_CLOTHES = new int[]{
            R.drawable.health_figure_yellow_1, R.drawable.health_figure_yellow_2, R.drawable.health_figure_yellow_3, R.drawable.health_figure_yellow_4,
            R.drawable.health_figure_yellow_5, R.drawable.health_figure_yellow_6, R.drawable.health_figure_yellow_7, R.drawable.health_figure_yellow_8,
            R.drawable.health_figure_yellow_9, R.drawable.health_figure_yellow_10, R.drawable.health_figure_yellow_11, R.drawable.health_figure_yellow_12,
            R.drawable.health_figure_yellow_13, R.drawable.health_figure_yellow_14, R.drawable.health_figure_yellow_15, R.drawable.health_figure_yellow_16};
    /**
     * Uses the same 16-slot layout as the yellow set, with index = group base + bmi_id + 1, e.g. a
     * girl with glasses (base 12) and bmi_id 1 gives 14.
     */
    public static final int[] RED_CLOTHES = new int[]{
            R.drawable.health_figure_red_1, R.drawable.health_figure_red_2, R.drawable.health_figure_red_3, R.drawable.health_figure_red_4,
            R.drawable.health_figure_red_5, R.drawable.health_figure_red_6, R.drawable.health_figure_red_7, R.drawable.health_figure_red_8,
            R.drawable.health_figure_red_9, R.drawable.health_figure_red_10, R.drawable.health_figure_red_11, R.drawable.health_figure_red_12,
            R.drawable.health_figure_red_13, R.drawable.health_figure_red_14, R.drawable.health_figure_red_15, R.drawable.health_figure_red_16};
    public static final int[] BLUE_CLOTHES = new int[]{
            R.drawable.health_figure_blue_1, R.drawable.health_figure_blue_2, R.drawable.health_figure_blue_3, R.drawable.health_figure_blue_4,
            R.drawable.health_figure_blue_5, R.drawable.health_figure_blue_6, R.drawable.health_figure_blue_7, R.drawable.health_figure_blue_8,
            R.drawable.health_figure_blue_9, R.drawable.health_figure_blue_10, R.drawable.health_figure_blue_11, R.drawable.health_figure_blue_12,
            R.drawable.health_figure_blue_13, R.drawable.health_figure_blue_14, R.drawable.health_figure_blue_15, R.drawable.health_figure_blue_16};
    public static final int[] GREEN_CLOTHES = new int[]{
            R.drawable.health_figure_green_1, R.drawable.health_figure_green_2, R.drawable.health_figure_green_3, R.drawable.health_figure_green_4,
            R.drawable.health_figure_green_5, R.drawable.health_figure_green_6, R.drawable.health_figure_green_7, R.drawable.health_figure_green_8,
            R.drawable.health_figure_green_9, R.drawable.health_figure_green_10, R.drawable.health_figure_green_11, R.drawable.health_figure_green_12,
            R.drawable.health_figure_green_13, R.drawable.health_figure_green_14, R.drawable.health_figure_green_15, R.drawable.health_figure_green_16};

    /** 通知用職稱（getNotiPosname 第 0 筆為組長、第 1 筆為主任），為空時畫面會再查一次 */
    public static String tlPosName = "";
    /**
     * Both names start empty, and getNoticeText drops any flag whose title is blank, so tl_noti
     * and dir_noti show nothing until these are set.
     */
    public static String dirPosName = "";

    public static HealthDataHelper getInstance() {
        if (instance == null) {
            instance = new HealthDataHelper();
        }
        return instance;
    }

    /** 模組的權限等級（程式的 auth 值），沒有或非數字為 0。 */
    public static int getAuthLevel(Context context, String module, boolean isParent) {
        try {
            // The module name is used directly as the preference key, and isParent is not
            // consulted; for example, a stored "2" returns 2.
            return Integer.parseInt(PrefsHelper.getInstance(context).getString(module));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getPermission(Context context, String module, boolean isParent) {
        // Same result as getAuthLevel.
        return getAuthLevel(context, module, isParent);
    }

    public static int getModuleCount(Context context, String module, boolean isParent) {
        // Returns the auth level, the same value as getAuthLevel.
        return getAuthLevel(context, module, isParent);
    }

    /** classId 為年級加班級；找不到時回傳空的 ClassInfo。 */
    public static ClassInfo getClassInfo(Context context, String classId) {
        ClassInfo info = TeacherClassStore.getInstance(context).findByClassId(classId);
        // Returns a blank ClassInfo instead of null so callers can use the result without a null
        // check.
        return info != null ? info : new ClassInfo();
    }

    public static ClassInfo findClass(Context context, String classId) {
        return getClassInfo(context, classId);
    }

    /** 班上學生的 pid，以逗號分隔。 */
    public static String getStudentPids(Context context, String classId) {
        List<String> pids = new ArrayList<>();
        // The last two characters are the class number and the rest is the grade, e.g. "1203"
        // gives grade "12" and class "03"; an id of two characters or fewer gives "".
        if (classId != null && classId.length() > 2) {
            String grade = classId.substring(0, classId.length() - 2);
            String classNo = classId.substring(classId.length() - 2);
            for (StudentInfo s : StudentRepository.getInstance(context).getStudents(grade, classNo)) {
                pids.add(s.getPid());
            }
        }
        // Joins the pids with commas, so a class with no students gives "".
        return android.text.TextUtils.join(",", pids);
    }

    public static String getPids(Context context, String classId) {
        return getStudentPids(context, classId);
    }

    /** 入學學年：目前學年減去年級再加一。 */
    public static String getEntryYear(String seyear, StudentInfo student) {
        // A blank seyear falls back to the student's own year; e.g. year 112 and grade 3 give 112
        // - 3 + 1 = 110, and non-numeric input returns the year unchanged.
        String year = StringUtil.isBlank(seyear) ? student.getYear() : seyear;
        try {
            return String.valueOf(Integer.parseInt(year) - Integer.parseInt(student.getGrade()) + 1);
        } catch (NumberFormatException e) {
            return year;
        }
    }

    /** 某學年是該生的第幾年級（入學年由目前學年與年級推得，如其他呼叫處）。 */
    public static int getGradeIndex(String seyear, StudentInfo student) {
        // The entry year is based on the current user's school year, not on seyear; e.g. entry
        // year 110 and seyear 112 give 112 - 110 + 1 = 3. Non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(seyear) - Integer.parseInt(getEntryYear(app.core2.AccountManager.getInstance().getCurrentUser().getSchoolYear(), student)) + 1;
    }

    public static String getUnit(String type) {
        // The keys match the third column of the field table in getBodyStateText; an unknown type
        // gets no unit.
        switch (type) {
            case "temperature":
                return "°C";
            case "breath":
                return "次/分";
            case "heartbeat":
                return "下/分";
            case "systolicPressure":
            case "diastolicPressure":
                return "mmHg";
            case "bloodOxygen":
                return "%";
            default:
                return "";
        }
    }

    /** B 肝檢驗判讀 */
    public static String getResultName(int result) {
        // Any value other than 0 or 1 reads as not examined.
        switch (result) {
            case 0:
                return "陰性";
            case 1:
                return "陽性";
            default:
                return "未受檢";
        }
    }

    /**
     * Position i in flags selects names[i] when that character is '1', e.g. "0101" with
     * bodyPartNames gives "眼、顏面"; a null string or characters past the end of names are ignored.
     */
    private static String joinFlags(String flags, String[] names) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; flags != null && i < flags.length() && i < names.length; i++) {
            if (flags.charAt(i) == '1') parts.add(names[i]);
        }
        return android.text.TextUtils.join("、", parts);
    }

    /** 名字後的症狀類別：內科、外科或內外科。 */
    public static String getSymptomStatus(String hsymptom, String asymptom) {
        // A '1' in any position counts, whatever its meaning.
        boolean inner = hsymptom != null && hsymptom.contains("1");
        boolean outer = asymptom != null && asymptom.contains("1");
        if (inner && outer) return "內外科";
        if (inner) return "內科";
        if (outer) return "外科";
        return "";
    }

    /**
     * Same result as getSymptomStatus.
     */
    public static String symptomLabel(String hsymptom, String asymptom) {
        return getSymptomStatus(hsymptom, asymptom);
    }

    /** 處理方式，休息觀察附上分鐘數，處理其他附上說明。 */
    public static String getMsymptomText(Context context, JSONObject item) {
        String msymptom = item.optString("msymptom");
        StringBuilder sb = new StringBuilder();
        // For example, msymptom "0001" with mins 15 gives "休息觀察15分鐘"; a '1' in the last position
        // adds mother_memo in parentheses when it is not blank.
        for (int i = 0; i < msymptom.length() && i < mentalStateNames.length; i++) {
            if (msymptom.charAt(i) != '1') continue;
            if (sb.length() > 0) sb.append("、");
            sb.append(mentalStateNames[i]);
            // The minutes are appended only when they are positive.
            if (i == 3 && item.optInt("mins") > 0) {
                sb.append(item.optInt("mins")).append("分鐘");
            } else if (i == mentalStateNames.length - 1 && !StringUtil.isBlank(item.optString("mother_memo"))) {
                sb.append("(").append(item.optString("mother_memo")).append(")");
            }
        }
        return sb.toString();
    }

    /** 生命徵象，未測量（空白或 0）的不列出。 */
    public static String getBodyStateText(JSONObject item) {
        // Each entry lists the JSON key, the display label, and the getUnit type.
        String[][] fields = new String[][]{{"heat", "體溫", "temperature"}, {"breath", "呼吸", "breath"},
                {"heartbeat", "心跳", "heartbeat"}, {"systolic_pressure", "收縮壓", "systolicPressure"},
                {"diastolic_pressure", "舒張壓", "diastolicPressure"}, {"blood_oxygen", "血氧", "bloodOxygen"}};
        List<String> parts = new ArrayList<>();
        for (String[] f : fields) {
            String v = item.optString(f[0]);
            // Blank and "0" both count as not measured; e.g. heat "37.5" gives "體溫 37.5°C".
            if (!StringUtil.isBlank(v) && !"0".equals(v)) {
                parts.add(f[1] + " " + v + getUnit(f[2]));
            }
        }
        return android.text.TextUtils.join("、", parts);
    }

    /** 已通知的對象。 */
    public static String getNoticeText(JSONObject item) {
        // The table is built on every call so the current tlPosName and dirPosName values are
        // used.
        String[][] fields = new String[][]{{"par_noti", "家長"}, {"tea_noti", "導師"}, {"tl_noti", tlPosName},
                {"dir_noti", dirPosName}, {"prn_noti", "校長"}};
        List<String> parts = new ArrayList<>();
        for (String[] f : fields) {
            // Only the exact string "1" counts as notified.
            if ("1".equals(item.optString(f[0])) && !StringUtil.isBlank(f[1])) parts.add(f[1]);
        }
        return parts.isEmpty() ? "" : "已通知：" + android.text.TextUtils.join("、", parts);
    }

    /** 處理時間，沒有回覆時為空字串。 */
    public static String getReplyText(Context context, String replyIdno, String replyTime) {
        // Both the reply id and the reply time must be present, otherwise the result is empty.
        if (StringUtil.isBlank(replyIdno) || StringUtil.isBlank(replyTime)) return "";
        return String.format("護理師已於 %s 處理", DateTools.formatDate(replyTime, "yyyy/MM/dd HH:mm"));
    }

    public static String getReplyUserText(Context context, String replyIdno, String replyTime) {
        return getReplyText(context, replyIdno, replyTime);
    }

    /** 照片路徑相對於學校主機時補上主機位址。 */
    private static String photoUrl(String path) {
        // Any path starting with "http", https included, is returned as is; anything else gets the
        // school host base in front.
        if (path.startsWith("http")) return path;
        return AppGlobals.getInstance().getTargetUrlBase() + path;
    }

    /** 把照片載入 item_photo，紀錄中的照片不能刪除。 */
    public static void loadPhoto(Context context, View itemView, String path) {
        ImageView photo = itemView.findViewById(R.id.img_photo);
        View delete = itemView.findViewById(R.id.img_delete);
        // Hides the delete button when the layout has one.
        if (delete != null) delete.setVisibility(View.GONE);
        Glide.with(context).load(photoUrl(path)).placeholder(R.drawable.icon_picture).into(photo);
    }

    public static void bindPhoto(Context context, View itemView, String path) {
        loadPhoto(context, itemView, path);
    }

    /**
     * Appends a grey "label：value" TextView and does not clear the layout first.
     */
    private static void addRow(Context context, LinearLayout layout, String label, String value) {
        TextView tv = new TextView(context);
        tv.setText(String.format("%s：%s", label, value));
        tv.setTextColor(Color.parseColor("#5a5a5a"));
        layout.addView(tv);
    }

    /** 身高、體重與 BMI；data 內含 "wh"。style 只影響文字大小。 */
    public static void fillWhBlock(Context context, JSONObject data, LinearLayout layout, int style) {
        JSONObject wh = data.optJSONObject("wh");
        if (wh == null) wh = new JSONObject();
        // A missing key defaults to "-9", so it shows as not measured just like a stored "-9" or
        // an empty value.
        String height = wh.optString("height", "-9");
        String weight = wh.optString("weight", "-9");
        addRow(context, layout, "身高", "-9".equals(height) || height.isEmpty() ? "未測量" : height + "cm");
        addRow(context, layout, "體重", "-9".equals(weight) || weight.isEmpty() ? "未測量" : weight + "kg");
        // BMI skips those checks: a missing bmi2 shows the 未測量 text followed by the class name,
        // and style is not used here.
        addRow(context, layout, "BMI", wh.optString("bmi2", "未測量") + " " + wh.optString("bmi_id_name"));
    }

    /** 體適能各項成績。 */
    public static void fillBodyTestBlock(Context context, LayoutInflater inflater, JSONObject data, LinearLayout layout, StudentInfo student) {
        // Nothing is added when there is no list; a non-object entry is skipped, and e.g. record
        // "25", unit "cm" with no degree gives "25cm" after trim.
        JSONArray list = data.optJSONArray("list");
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject test = list.optJSONObject(i);
            if (test == null) continue;
            addRow(context, layout, test.optString("testname"),
                    String.format("%s%s %s", test.optString("record"), test.optString("unit"), test.optString("degree")).trim());
        }
    }

    /** 成長紀錄：身高體重與裸視視力。 */
    public static void fillHealthBlock(Context context, JSONObject record, LinearLayout layout, int style) {
        // Clears the layout here because fillWhBlock only appends.
        layout.removeAllViews();
        fillWhBlock(context, record, layout, style);
        JSONObject sight = record.optJSONObject("sight");
        if (sight != null) {
            // A missing eye value shows "-".
            addRow(context, layout, "裸視", String.format("左 %s 右 %s", sight.optString("sight0l2", "-"), sight.optString("sight0r2", "-")));
        }
    }

    /** 生長曲線：growthList 每筆為 {age, height, weight}。 */
    public static void drawChart(JSONObject whSightData, JSONObject item, JSONArray growthList, LineChart chart) {
        List<Entry> heights = new ArrayList<>();
        List<Entry> weights = new ArrayList<>();
        for (int i = 0; growthList != null && i < growthList.length(); i++) {
            JSONObject p = growthList.optJSONObject(i);
            if (p == null) continue;
            // A missing age uses the list index as the x value, and a missing height or weight
            // plots at 0.
            float age = (float) p.optDouble("age", i);
            heights.add(new Entry(age, (float) p.optDouble("height", 0)));
            weights.add(new Entry(age, (float) p.optDouble("weight", 0)));
        }
        // Both data sets use ages as x values; invalidate forces the chart to redraw.
        chart.setData(new LineData(new LineDataSet(heights, "身高"), new LineDataSet(weights, "體重")));
        chart.invalidate();
    }

    /**
     * Builds {title, subtitle, list} where each list row is {index, cnt} and index counts from 1.
     */
    private static JSONObject advice(String title, String subtitle, String... items) {
        JSONObject res = new JSONObject();
        try {
            res.put("title", title);
            res.put("subtitle", subtitle);
            JSONArray list = new JSONArray();
            for (int i = 0; i < items.length; i++) {
                JSONObject row = new JSONObject();
                row.put("index", i + 1);
                row.put("cnt", items[i]);
                list.put(row);
            }
            res.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static JSONObject getSightAdvice(Context context, boolean normal) {
        if (normal) {
            // Normal results get an empty subtitle; abnormal ones put the recheck instruction in
            // the subtitle.
            return advice("視力正常，請繼續保持", "", "用眼30分鐘休息10分鐘", "每天戶外活動2小時以上", "每學期定期檢查視力");
        }
        return advice("視力不良，請儘速就醫複檢", "請持複檢通知單至眼科診所檢查", "遵照醫師指示配鏡或治療", "用眼30分鐘休息10分鐘", "每天戶外活動2小時以上");
    }

    public static JSONObject getToothAdvice(Context context, boolean normal) {
        if (normal) {
            return advice("口腔檢查無異狀，請繼續保持", "", "餐後潔牙、睡前刷牙", "使用含氟牙膏", "每半年定期檢查牙齒");
        }
        return advice("口腔檢查有異狀，請儘速就醫", "請持複檢通知單至牙科診所檢查", "餐後潔牙、睡前刷牙", "少吃甜食與含糖飲料");
    }

    /** type 為 normal、fat 或 thin。 */
    public static JSONObject getBodyAdvice(Context context, String type) {
        // Any type other than fat or thin, normal included, takes the default branch.
        switch (type) {
            case "fat":
                return advice("體位過重，請注意飲食與運動", "", "天天吃早餐、少喝含糖飲料", "每天運動30分鐘以上", "早睡早起，睡眠充足");
            case "thin":
                return advice("體位過輕，請注意營養均衡", "", "三餐定時定量", "均衡攝取六大類食物", "適度運動、睡眠充足");
            default:
                return advice("體位適中，請繼續保持", "", "均衡飲食", "每天運動30分鐘以上", "睡眠充足");
        }
    }

    /** 視力保健提示是否開放。 */
    public static boolean isSightEnabled(Context context) {
        // The key only has to be present; its value is not checked.
        return AppGlobals.getInstance().getPermissionMap().containsKey("health_sight");
    }

    /** 保健建議圖示是否開放。 */
    public static boolean isRemindEnabled(Context context) {
        return AppGlobals.getInstance().getPermissionMap().containsKey("health_remind");
    }

    public static boolean isSupported(Context context) {
        // Same result as isRemindEnabled.
        return isRemindEnabled(context);
    }

    /** 運動與飲水區塊只在沒有成長功能的學校顯示。 */
    public static boolean hidesChiayiInfo(Context context) {
        // Returns HealthUtil.isHealthGrowupEnabled unchanged.
        return HealthUtil.isHealthGrowupEnabled(context);
    }

    public String getTitle(Context context, boolean nurse) {
        // The nurse view always gets the fixed title; everyone else gets HealthUtil's title.
        return nurse ? "健康中心" : HealthUtil.getHealthTitle();
    }

    /** 健康頁標題列底色 */
    public String getBarStyle(Context context, boolean nurse) {
        // Returns the same colour whatever the arguments.
        return "#5e6abe";
    }

    public String buildTitle(Context context, boolean nurse) {
        return getTitle(context, nurse);
    }

    /** 體適能項目對應的能力。 */
    public String getAbilityName(String testName) {
        // The checks run in order and the first match wins; any name that matches none of them
        // maps to 心肺耐力.
        if (testName.contains("坐姿")) return "柔軟度";
        if (testName.contains("跳遠")) return "瞬發力";
        if (testName.contains("起坐") || testName.contains("捲腹")) return "肌耐力";
        return "心肺耐力";
    }

    /** 保健問答：question、answer。 */
    public List<JSONObject> getQuestions(String type) {
        String[][] qa;
        // Any type other than sight or tooth gets the general questions.
        switch (type) {
            case "sight":
                qa = new String[][]{{"怎樣保護眼睛？", "用眼30分鐘休息10分鐘，每天戶外活動2小時以上。"},
                        {"視力檢查不良怎麼辦？", "請持複檢通知單至眼科診所複檢，並依醫師指示治療。"}};
                break;
            case "tooth":
                qa = new String[][]{{"怎樣保護牙齒？", "餐後潔牙、睡前刷牙，使用含氟牙膏。"},
                        {"多久檢查一次牙齒？", "每半年定期到牙科檢查。"}};
                break;
            default:
                qa = new String[][]{{"孩子在學校受傷怎麼辦？", "健康中心會先處理，必要時通知家長。"},
                        {"怎樣維持健康體位？", "均衡飲食、天天運動、睡眠充足。"}};
                break;
        }
        List<JSONObject> list = new ArrayList<>();
        // A new list is built on every call, so callers may change it freely.
        for (String[] row : qa) {
            JSONObject item = new JSONObject();
            try {
                item.put("question", row[0]);
                item.put("answer", row[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            list.add(item);
        }
        return list;
    }
}
