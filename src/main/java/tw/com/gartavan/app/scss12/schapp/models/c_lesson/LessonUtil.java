package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.widget.Toast;

import app.sign.StringPair;

import app.core.AppLog;

import app.core.AppGlobals;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import user.ContactInfo;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;

import app.core2.ContactRepository;

import app.api.LessonApi;

import app.listener.UploadResultListener;

import user.UserInfo;

/**
 * Utility class for lesson (研習) operations such as sign-up, sign-down, and data formatting.
 */
public class LessonUtil {

    /** Log tag for this class */
    static String tag = "C_lessonUti";

    /** Activity context */
    private final Context context;

    /** Session manager for app-wide state */
    private final AppGlobals session;

    /** Loaded from R.array.c_lesson_util */
    public String[] names;

    /** Loaded from R.array.c_lesson_util2, indexed like {@link #codes} */
    public String[] labels;

    /** Codes 01-19, matched by index against labels */
    public String[] codes = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
            "11", "12", "13", "14", "15", "16", "17", "18", "19"};

    public String[] typeIds = {"2", "6", "1", "3"};

    /** Training type names (校內研習, 校本研習, 市內研習, 市外研習) */
    public String[] trainingTypes = {
        "校內研習",
        "校本研習",
        "市內研習",
        "市外研習"
    };

    /**
     * Constructor -- initializes context, session, and loads the string arrays
     * R.array.c_lesson_util and R.array.c_lesson_util2.
     * @param ctx the application/activity context
     */
    public LessonUtil(Context ctx) {
        context = ctx;
        session = AppGlobals.getInstance();
        names = ctx.getResources().getStringArray(R.array.c_lesson_util);
        labels = ctx.getResources().getStringArray(R.array.c_lesson_util2);
    }

    /**
     * Updates the food preference for a registered lesson.
     * @param lesson the Lesson object to update
     * @param f the food choice value
     */
    public void updateFood(Lesson lesson, Integer f) {
        try {
            // The context must also implement UploadResultListener. If it doesn't, this cast
            // throws inside the try and no request is sent.
            LessonApi api =
                    new LessonApi((UploadResultListener) context);
            JSONObject data = new JSONObject();
            data.put("lessonid", lesson.lessonId);
            // The food value is sent as text, so 3 becomes "3".
            data.put("food", "" + f);
            AppLog.debug(tag, "修正資料 ＝" + data);
            // Errors are only printed, so the caller gets no result from this method.
            api.updateSignbas(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a sign-down (取消報名) request for the specified lesson.
     * @param lesson the Lesson to sign down from
     */
    public void signDown(Lesson lesson) {
        try {
            LessonApi api =
                    new LessonApi((UploadResultListener) context);
            JSONObject requestData = new JSONObject();
            // This keyword makes the request a cancellation. The same querySignup call with
            // "signup" registers instead.
            requestData.put("keyword", "signdown");
            requestData.put("lessonid", lesson.lessonId);
            api.querySignup(session.getTargetUrlBase(), requestData, session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Convenience method to sign up for a lesson with a null food preference.
     * @param lesson the Lesson to sign up for
     */
    public void signUp(Lesson lesson) {
        // A null food means the request carries no food key at all.
        signUpWithFood(lesson, null);
    }

    /**
     * Sends a sign-up (學員報名) request for the specified lesson with an optional food preference.
     * Builds a JSON request with user account info (email, city, area), lesson ID,
     * and optional food preference, then sends it via {@link LessonApi}.
     * @param lesson the Lesson to sign up for
     * @param f the food preference (nullable)
     */
    public void signUpWithFood(Lesson lesson, Integer f) {
        // If anything throws while the request is built, such as a null user or contact being
        // dereferenced, the error is printed and nothing is sent.
        try {
            AppLog.debug(tag, "報名研習");
            UserInfo userInfo =
                    AccountManager.getInstance(context).getCurrentUser();
            ContactInfo contact =
                    ContactRepository.getInstance(context).findById(userInfo.getTeacherId());
            LessonApi api =
                    new LessonApi((UploadResultListener) context);
            JSONObject requestData = new JSONObject();
            requestData.put("area", session.getAreaInfo().id);
            requestData.put("city_id", userInfo.getCityId());
            requestData.put("keyword", "signup");
            requestData.put("teamail", contact.getEmail());
            requestData.put("lessonid", lesson.lessonId);
            // Only a non-null food is sent, so signUp omits the key rather than sending an empty
            // value.
            if (f != null)
                requestData.put("food", "" + f);
            api.querySignup(session.getTargetUrlBase(), requestData, session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a calendar edit intent to add the lesson as a calendar event.
     * Parses start and end dates in "yyyyMMddHHmm" format.
     */
    public void addToCalendar(Lesson lesson) {
        String title = lesson.name;
        String place = lesson.place;
        String startDateTime = lesson.startDate;
        String endDateTime = lesson.endDate;

        // Dates must be 12 digits: year, month, day, 24-hour hour and minute. They are read in the
        // device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN);
        Date startDate = null;
        Date endDate = null;
        // Both parses share one try. If the start fails, the end is never parsed, both extras are
        // left out and the calendar app picks its own times.
        try {
            startDate = df.parse(startDateTime);
            endDate = df.parse(endDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar beginTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // Each time extra is added only when its date parsed.
        if (startDate != null) {
            beginTime.setTime(startDate);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
        }
        if (endDate != null) {
            endTime.setTime(endDate);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
        }
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, title);
        // The place fills both the description and the location.
        intent.putExtra(CalendarContract.Events.DESCRIPTION, place);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, lesson.place);
        // With no app to handle the edit intent, startActivity throws ActivityNotFoundException.
        // Only that case shows a toast; other failures are just printed.
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex instanceof ActivityNotFoundException) {
                Toast.makeText(context, "找不到開啟程式", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks whether Google Maps is installed on the device.
     * @return true if Google Maps is found among installed packages, false otherwise
     */
    public boolean hasGoogleMaps() {
        String packageName = "com.google.android.apps.maps";
        PackageManager pm = context.getPackageManager();
        // This scans every installed package. Flag 0 asks for no extra package details.
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            PackageInfo info = packageInfoList.get(i);
            if (info.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * Converts a code to its display label.
     * @param code the code (e.g., "01", "02", ..., "19")
     * @return the display name from labels, or empty string if not found
     */
    public String codeToName(String code) {
        // This is a linear search over codes. "05" sits at index 4 and returns labels[4]. An
        // unknown or null code returns "".
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code))
                return labels[i];
        }
        return "";
    }

    /**
     * Looks up a school_type code and returns its [name, value, code] triplet,
     * or three empty strings when the code is not found.
     */
    public Vector parseSchoolTypes(String school_type) {
        // This looks up school_type among three parallel lists and returns every matching name,
        // value and code triple, padded to three empty strings when none match.
        Vector ret = new Vector();
        // Names, values and codes are three comma lists walked in lockstep, so the i-th token of
        // each describes the same school type. All three must keep the same token count, or
        // nextToken on a shorter list throws NoSuchElementException.
        StringTokenizer st1 = new StringTokenizer("國小,國中,國小+國中,高中,國小+高中,國中+高中," +
                "國小+國中+高中,高職,國小+高職,國中+高職,國小+國中+高職,高中+高職," +
                "國小+高中+高職,國中+高中+高職,國小+國中+高中+高職,綜合高中,國小+綜合高中," +
                "國中+綜合高中,國小+國中+綜合高中,高中+綜合高中,國小+高中+綜合高中," +
                "國中+高中+綜合高中,國小+國中+高中+綜合高中," +
                "高職+綜合高中,國小+高職+綜合高中,國中+高職+綜合高中,國小+國中" +
                "+高職+綜合高中,高中+高職+綜合高中," +
                "國小+高中+高職+綜合高中,國中+高中+高職+綜合高中," +
                "國小+國中+高中+高職+綜合高中,幼兒園,國小,國中," +
                "國小+國中,高中,國小+高中,國中+高中," +
                "國小+國中+高中,高職,國小+高職,國中+高職," +
                "國小+國中+高職,高中+高職," +
                "國小+高中+高職,國中+高中+高職," +
                "國小+國中+高中+高職," +
                "綜合高中,國小+綜合高中," +
                "國中+綜合高中,國小+國中+綜合高中," +
                "高中+綜合高中,國小+高中+綜合高中," +
                "國中+高中+綜合高中,國小+國中+高中+綜合高中," +
                "高職+綜合高中,國小+高職+綜合高中," +
                "國中+高職+綜合高中,國小+國中+高職+綜合高中," +
                "高中+高職+綜合高中,國小+高中+高職+綜合高中," +
                "國中+高中+高職+綜合高中,國小+國中+高中+高職+綜合高中," +
                "國小補校,國中補校,高中進修學校,高職進修學校", ",");
        // Values keep spaces around their numbers so isEligible can search for " 1 " without also
        // hitting " 16 ". Each value is a sum of the flags 1, 2, 4, 8 and 16, or 32 alone.
        StringTokenizer st2 = new StringTokenizer(" 1 , 2 , 1 + 2 , 4 , 1 + 4 , 2 + 4 , 1 + 2 + 4 , 8 , 1 + 8 " +
                ", 2 + 8 , 1 + 2 + 8 , 4 + 8 , 1 + 4 + 8 , 2 + 4 + 8 , 1 + 2 + 4 + 8 , 16 , 1 + 16 , 2 + 16 , 1 + 2 + 16 , 4 + 16 " +
                ", 1 + 4 + 16 , 2 + 4 + 16 , 1 + 2 + 4 + 16 , 8 + 16 , 1 + 8 + 16 , 2 + 8 + 16 " +
                ", 1 + 2 + 8 + 16 , 4 + 8 + 16 , 1 + 4 + 8 + 16 , 2 + 4 + 8  + 16 , 1 + 2 + 4  + 8  + 16 " +
                ", 32 , 1 , 2 , 1 + 2 , 4 , 1 + 4 , 2 + 4 " +
                ",1 + 2 + 4 , 8 , 1  + 8 " +
                ",  2 + 8 " +
                ",  1 + 2 + 8 , 4 + 8 , 1 + 4  + 8 " +
                ", 2 + 4 + 8 , 1 + 2 + 4  + 8 " +
                ", 16 , 1 + 16 , 2 + 16 , 1 + 2 + 16 , 4 + 16 " +
                ", 1 + 4 + 16 , 2 + 4 + 16 , 1 + 2 + 4 + 16 , 8 + 16 " +
                ", 1 + 8 + 16 " +
                ", 2 + 8 + 16 " +
                ", 1 + 2 + 8 + 16 " +
                ", 4 + 8 + 16 , 1 + 4 + 8 + 16 " +
                ", 2 + 4 + 8 + 16 " +
                ", 1 + 2 + 4 + 8 + 16 " +
                ", 1 , 2 , 4 , 8 ", ",");
        // Codes are compared as strings against school_type. After 64 the last three names take
        // 128, 256 and 512.
        StringTokenizer st3 = new StringTokenizer("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21," +
                "22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37," +
                "38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55," +
                "56,57,58,59," +
                "60,61,62,63,64,128,256" +
                ",512" +
                "", ",");
        while (st1.hasMoreTokens()) {
            String w1 = st1.nextToken();
            String w2 = st2.nextToken();
            String w3 = st3.nextToken();

            // school_type must be non-null, since equals is called on it. Every matching position
            // appends three entries, so callers read the value at index 1.
            if (school_type.equals(w3)) {
                ret.add(w1);
                ret.add(w2);
                ret.add(w3);
            }
        }
        // Padding guarantees at least three entries, so index 1 is always readable.
        if (ret.size() < 3) {
            ret.add("");
            ret.add("");
            ret.add("");
        }
        return ret;
    }

    /**
     * 取得縣市名稱
     */
    public String getCityName(String school_type, String city) {
        String city_name = "";
        try {
            // Only school_type "1" or "2" produces a name; any other value returns "".
            if (school_type.equals("1") || (school_type.equals("2") && !school_type.equals("1"))) {
                if ("all".equals(city))
                    city_name = context.getString(R.string.c_lesson_all_city);
                else {
                    // The area list holds StringPair entries keyed by first. The first match wins,
                    // and no match leaves "".
                    for (int i = 0; i < session.getAreaList().size(); i++) {
                        StringPair sp = session.getAreaList().get(i);
                        if (sp.first.equals(city)) {
                            city_name = sp.second;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return city_name;
    }

    /**
     * Checks whether the given schtype matches the school type and school mode.
     */
    boolean isEligible(String school_type, String school_mod, String schtype) {
        // Any exception, such as a null argument, leaves the result false.
        boolean isShow = false;
        try {
            // An empty schtype means no restriction, so the lesson is shown without consulting the
            // school type.
            if (schtype.length() <= 0)
                return true;
            Vector allow = parseSchoolTypes(school_type);
            String tempStr = "";
            // Index 1 is the space-padded value string, e.g. " 1 + 4 ".
            if (allow.size() > 1)
                tempStr = String.valueOf(allow.get(1));
            AppLog.debug(tag, "school_type=" + school_type
                    + ", school_mod=" + school_mod
                    + ", vtValue=" + tempStr
                    + ", schtype=" + schtype);

            // The rules are ORed and never reset isShow. school_mod "1" selects one code of each
            // pair and any other value selects the other. Matches are substrings, so "100" is
            // found anywhere in schtype. Example: school_type "5" gives " 1 + 4 ", so with
            // school_mod "1" a schtype containing "100" or "130" is shown.
            if (tempStr.contains(" 1 ") && school_mod.equals("1") && schtype.contains("100"))
                isShow = true;
            if (tempStr.contains(" 1 ") && !school_mod.equals("1") && schtype.contains("000"))
                isShow = true;

            if (tempStr.contains(" 2 ") && school_mod.equals("1") && schtype.contains("110"))
                isShow = true;
            if (tempStr.contains(" 2 ") && !school_mod.equals("1") && schtype.contains("010"))
                isShow = true;

            if ((tempStr.contains(" 4 ") || tempStr.contains(" 8 ") || tempStr.contains(" 16 ")) && school_mod.equals("1") && schtype.contains("130"))
                isShow = true;
            if ((tempStr.contains(" 4 ") || tempStr.contains(" 8 ") || tempStr.contains(" 16 ")) && !school_mod.equals("1") && schtype.contains("030"))
                isShow = true;

            if (tempStr.contains(" 8 ") && !school_mod.equals("1") && schtype.contains("200"))
                isShow = true;
            if (tempStr.contains(" 8 ") && school_mod.equals("1") && schtype.contains("190"))
                isShow = true;

            if (tempStr.contains(" 32 ") && school_mod.equals("1") && schtype.contains("150"))
                isShow = true;
            if (tempStr.contains(" 32 ") && !school_mod.equals("1") && schtype.contains("170"))
                isShow = true;

            if (school_type.equals(" 90 "))
                isShow = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isShow;
    }
}
