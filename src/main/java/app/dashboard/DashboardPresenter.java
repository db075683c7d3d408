/*
 * Prepares the dashboard's data. It builds the signed-in user's header labels and turns each
 * program's server payload into card items with title, content and prog_name_en fields. It also
 * refreshes local lookup stores from a sync payload and asks for clinic counts. Location runs as a
 * chain: the permission request, the permission result, requestLastLocation, the last known
 * location, a reverse geocode and then a weather request. Requests sent through ApiRequest3
 * deliver their replies to the ApiCallback host under their api name, while the clinic request
 * handles its own reply. The context is cast to Activity, ViewModelStoreOwner and, in the
 * one-argument constructor, ApiCallback, so it must be all of these.
 */
package app.dashboard;

import app.clinic.ClinicRemindAdDialog;
import app.clinic.LoveClinicHelper;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import user.StudentInfo;
import user.UserInfo;
import user.ContactInfo;
import user.ClassInfo;
import user.RoleInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.DeptPositionStore;
import app.core2.ChildAdapter;
import app.core2.RoleRepository;
import app.core2.SemesterStore;
import app.core2.StudentRepository;
import app.core2.ContactRepository;
import app.core2.ScheduleDao;
import app.core2.TeacherClassStore;

import api.client.ApiRequest;

import app.backup.FavoriteBackup;

import app.codec.ParamCodec;

import app.feature.FeatureFlags;

import app.permission2.PermissionUtil;

/**
 * session is captured once at construction and later decides whether rollcall requests are sent,
 * while getUserInfo reads the current user afresh on each call.
 */
public class DashboardPresenter {
    private final String logTag;
    private final Context context;
    private ApiCallback host;
    /**
     * Set by the permission path; requestLastLocation asks for a location only while it is true,
     * and being public it can also be set by a caller.
     */
    public boolean locationEnabled;
    private final UserInfo session;
    private final AppGlobals config;
    /**
     * Overwritten by every successful location task, including with null when the provider has no
     * last location.
     */
    private Location lastLocation;
    private DashboardViewModel viewModel;
    /**
     * Replaced with a fresh client on every requestLastLocation call.
     */
    private FusedLocationProviderClient locationClient;

    public DashboardPresenter(Context context) {
        // Keeps the text after the last dot of the runtime class name, so
        // app.dashboard.DashboardPresenter gives DashboardPresenter and a subclass logs under its
        // own name.
        this.logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
        this.context = context;
        // The cast throws ClassCastException unless the context implements ApiCallback; every
        // weather and rollcall reply is delivered to this host.
        this.host = (ApiCallback) context;
        this.session = AccountManager.getInstance().getCurrentUser();
        this.config = AppGlobals.getInstance();
        // The view model is scoped to the context's ViewModelStore, so presenters built on the
        // same owner share one DashboardViewModel instance.
        this.viewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(DashboardViewModel.class);
    }

    public DashboardPresenter(Context context, ApiCallback apiCallback) {
        this.logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
        this.context = context;
        // Here the host is passed in, so the context need not implement ApiCallback, but it must
        // still be a ViewModelStoreOwner for the view model lookup.
        this.host = apiCallback;
        this.session = AccountManager.getInstance().getCurrentUser();
        this.config = AppGlobals.getInstance();
        this.viewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(DashboardViewModel.class);
    }

    public static boolean hasAiRobot() {
        // True when the permission map has the key at all, whatever value it maps to.
        return AppGlobals.getInstance().getPermissionMap().containsKey("app-ai-robot");
    }

    /**
     * The context must be an Activity. A permission already held marks location as enabled at once. Otherwise
     * only the result callback sets the flag, and when permission is granted that callback also
     * fetches the location.
     */
    public void requestLocationPermission() {
        // requestPermissionsIfNeeded answers false when the permission is already held (true: a request is under way).
        if (!PermissionUtil.requestPermissionsIfNeeded((Activity) context, null, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, granted -> onPermissionResult(granted))) {
            // Only the flag is set on this path; requestLastLocation is not called from here, so a
            // caller that wants a location must call it.
            this.locationEnabled = true;
        }
    }

    /**
     * A denial clears the flag, so a later requestLastLocation does nothing until permission is
     * granted.
     */
    private void onPermissionResult(boolean granted) {
        if (granted) {
            this.locationEnabled = true;
            requestLastLocation();
        } else {
            this.locationEnabled = false;
        }
    }

    public void requestLastLocation() {
        try {
            this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);
            if (this.locationEnabled) {
                // The listener is bound to the Activity, so the Tasks API drops it when that
                // Activity stops and onLocationResult may then never run.
                this.locationClient.getLastLocation().addOnCompleteListener((Activity) this.context, task -> onLocationResult(task));
            }
        } catch (SecurityException e) {
            // A SecurityException from a missing permission is only logged and the flag is left as
            // it was; Log.e takes its first argument as the tag.
            Log.e("Exception: %s", e.getMessage(), e);
        }
    }

    private void onLocationResult(Task task) {
        // Three outcomes: a failed task is only logged, a successful task with no location clears
        // the weather with an empty array, and a found location leads to a weather request whose
        // reply goes to the host.
        if (task.isSuccessful()) {
            this.lastLocation = (Location) task.getResult();
            Location location = this.lastLocation;
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = this.lastLocation.getLongitude();
                Address reverseGeocode = reverseGeocode(this.context, latitude, longitude);
                // When geocoding gives no address, nothing is sent and the view model's weather is
                // left unchanged.
                if (reverseGeocode != null) {
                    fetchWeather(reverseGeocode);
                    return;
                }
                return;
            }
            this.viewModel.setWeather(new JSONArray());
            return;
        }
        AppLog.debug(this.logTag, "Current location is null. Using defaults.");
        AppLog.logFormat(this.logTag, "Exception: %s", task.getException());
    }

    private Address reverseGeocode(Context context2, double d, double d2) {
        try {
            // Asks for up to 100 addresses in the Taiwan locale and keeps only the first; an empty
            // result makes get(0) throw, and the catch turns that, like a geocoder I/O error, into
            // null.
            return new Geocoder(context2, Locale.TAIWAN).getFromLocation(d, d2, 100).get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void fetchWeather(Address address) {
        JSONObject jSONObject = new JSONObject();
        try {
            String adminArea = address.getAdminArea();
            String subAdminArea = address.getSubAdminArea();
            // Blank or null area names become empty strings, so the request is still sent without
            // them.
            if (StringUtil.isBlank(adminArea)) {
                adminArea = "";
            }
            if (StringUtil.isBlank(subAdminArea)) {
                subAdminArea = "";
            }
            // Every 台 in the county name is replaced by the variant character 臺 before both names
            // go into the params object.
            JSONObject put = jSONObject.put("county_name", adminArea.replace("台", "臺")).put("city_name", subAdminArea);
            AppLog.debug(this.logTag, "ApiName = getWeather params = " + put);
            // The params JSON is encoded by ParamCodec into the query string, not the body, which
            // is an empty JSON object; the reply arrives at the host under the api name
            // getWeather.
            new ApiRequest3(this.host).request("getWeather", this.config.getTargetUrlBase(), "web-app_program/rest/service/weather?params=" + ParamCodec.encode(put.toString()), new JSONObject(), this.config.getAccessToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result keys are username, rolename, posname, classname and schname. The early returns
     * for parents and students with missing data set only rolename and posname, and an exception
     * leaves whatever keys were already set.
     */
    public JSONObject getUserInfo() {
        UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
        String roleType = userInfo.getRole();
        String userName = userInfo.getName();
        String schoolName = userInfo.getSchoolName();
        JSONObject jSONObject = new JSONObject();
        int i = 0;
        try {
            // A null role makes this call throw inside the try, so an empty object comes back.
            boolean equals = roleType.equals("sch");
            String str2 = "";
            String str;
            String str3;
            if (equals) {
                str = userInfo.getPosName();
                str3 = "";
                RoleRepository store = RoleRepository.getInstance();
                List<RoleInfo> list = store.getRoles();
                // Only the first stored role is consulted. A non-empty title is appended in
                // parentheses, so posname X with title Y gives X(Y); otherwise a class id adds the
                // class name, or the id itself when the name is blank. Only that class path fills
                // classname.
                if (list.size() > 0) {
                    RoleInfo roleInfo = list.get(i);
                    if (!roleInfo.getTitle().isEmpty()) {
                        str = String.format("%s(%s)", new Object[]{str, roleInfo.getTitle()});
                    } else if (!roleInfo.getClassId().isEmpty()) {
                        TeacherClassStore classStore = TeacherClassStore.getInstance();
                        String className = classStore.getClassName(roleInfo.getClassId());
                        if (StringUtil.isBlank(className)) {
                            className = roleInfo.getClassId();
                        }
                        str = String.format("%s(%s)", new Object[]{str, className});
                        str3 = className;
                    }
                }
                // rolename by role: sch is 教師, sol 志工, par 家長, std 學生, crd 民眾; any other role,
                // tourist included, leaves rolename, posname and classname empty.
                str2 = "教師";
            } else if (roleType.equals("sol")) {
                str2 = "志工";
                str = userInfo.getPosName();
                str3 = "";
            } else if (roleType.equals("par")) {
                // A blank student id and an unknown student give different posname texts, 暫無學生資料
                // and 查無學生資料, and neither sets username or school name.
                String childId = userInfo.getStudentId();
                if (StringUtil.isBlank(childId)) {
                    jSONObject.put("rolename", "家長");
                    jSONObject.put("posname", "暫無學生資料");
                    return jSONObject;
                }
                StudentInfo student = StudentRepository.getInstance().getStudent(childId);
                if (student == null) {
                    jSONObject.put("rolename", "家長");
                    jSONObject.put("posname", "查無學生資料");
                    return jSONObject;
                }
                String classNo = student.getClassNo();
                String gradeNo = student.getGrade();
                String seatNo = student.getSeatNo();
                // Classes are looked up by the grade string followed by the class number string,
                // so grade 3 and class 05 give 305.
                ClassInfo findByClassId = TeacherClassStore.getInstance().findByClassId(gradeNo.concat(classNo));
                String str5;
                String className = "";
                if (findByClassId != null) {
                    String foundName = findByClassId.getClassName();
                    if (findByClassId.getClassName() != null) {
                        className = findByClassId.getClassName();
                    }
                    // With a class found the line reads class, seat 號, name; without one the class
                    // part is dropped and classname stays empty.
                    str5 = String.format("%s %s號 %s", new Object[]{className, seatNo, student.getName()});
                    className = foundName;
                } else {
                    str5 = String.format("%s號 %s", new Object[]{seatNo, student.getName()});
                }
                // The student number is appended on a new line when the first flag set is on,
                // after a space when only the second is, and is otherwise left out; the student
                // branch repeats this rule.
                if (FeatureFlags.isEnabled(3, 1, 0, 13, 14, 17)) {
                    str5 = str5.concat(String.format("\n學號%s", new Object[]{student.getStudentNo()}));
                } else if (FeatureFlags.isEnabled(16)) {
                    str5 = str5.concat(String.format(" 學號 %s", new Object[]{student.getStudentNo()}));
                }
                str = str5;
                str3 = className;
                str2 = "家長";
            } else if (roleType.equals("std")) {
                StudentInfo student = StudentRepository.getInstance().getStudent(userInfo.getStudentId());
                if (student == null) {
                    jSONObject.put("rolename", "學生");
                    jSONObject.put("posname", "查無學生資料");
                    return jSONObject;
                }
                String classNo = student.getClassNo();
                String gradeNo = student.getGrade();
                String seatNo = student.getSeatNo();
                ClassInfo findByClassId = TeacherClassStore.getInstance().findByClassId(gradeNo.concat(classNo));
                String str5 = "";
                // When the class is not found, posname holds only the student number suffix, or is
                // empty if neither flag applies.
                if (findByClassId != null) {
                    str5 = String.format("%s %s號", new Object[]{findByClassId.getClassName(), seatNo});
                }
                if (FeatureFlags.isEnabled(3, 1, 0, 13, 14, 17)) {
                    str5 = str5.concat(String.format("\n學號%s", new Object[]{student.getStudentNo()}));
                } else if (FeatureFlags.isEnabled(16)) {
                    str5 = str5.concat(String.format(" 學號 %s", new Object[]{student.getStudentNo()}));
                }
                str = str5;
                str3 = "";
                str2 = "學生";
            } else if (roleType.equals("crd")) {
                str = userInfo.getPosName();
                str2 = "民眾";
                str3 = "";
            } else {
                roleType.equals("tourist");
                str = "";
                str3 = "";
            }
            jSONObject.put("username", userName);
            jSONObject.put("rolename", str2);
            jSONObject.put("posname", str);
            jSONObject.put("classname", str3);
            jSONObject.put("schname", schoolName);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return jSONObject;
    }

    /**
     * Maps a program code to card items. The array holds the program's records and the object
     * holds side data such as unread counts and leave summaries; which fields are read depends on
     * the code. Any exception yields an empty array, as does an unknown code.
     */
    public JSONArray buildProgramItems(String str, JSONArray jSONArray, JSONObject jSONObject) {
        JSONArray jSONArray2 = new JSONArray();
        try {
            char c = '\uffff';
            // The hash code picks a candidate branch and equals confirms it, so an unknown code,
            // even one sharing a hash, leaves c at its initial value and reaches default.
            switch (str.hashCode()) {
                case -593325684:
                    if (str.equals("web-lsnmgt")) {
                        c = 3;
                        break;
                    }
                    break;
                case -585972635:
                    if (str.equals("app-school-chat")) {
                        c = 6;
                        break;
                    }
                    break;
                case -545160658:
                    if (str.equals("web-leave_agent2")) {
                        c = 5;
                        break;
                    }
                    break;
                case -332603970:
                    if (str.equals("web-msg_hub")) {
                        c = 0;
                        break;
                    }
                    break;
                case -203040406:
                    if (str.equals("app-calendar")) {
                        c = 2;
                        break;
                    }
                    break;
                case 1367887492:
                    if (str.equals("web-leave_agent")) {
                        c = 4;
                        break;
                    }
                    break;
                case 1485399393:
                    if (str.equals("dailymgt")) {
                        c = 1;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    JSONArray jSONArray3 = new JSONArray();
                    // Only records without read_time become items, and each carries the overall
                    // role_unread_count, which is 0 when absent.
                    int optInt = jSONObject.optInt("role_unread_count");
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject2 = new JSONObject();
                        JSONObject jSONObject3 = jSONArray.getJSONObject(i);
                        if (!jSONObject3.has("read_time")) {
                            String string = jSONObject3.has("vle_owen") ? jSONObject3.getString("vle_owen") : "";
                            String string2 = jSONObject3.has("rawdata") ? jSONObject3.getString("rawdata") : "";
                            String str2;
                            // A sys_admin message is named after the module in its rawdata JSON:
                            // the AI robot module has its own label, other modules use their
                            // prog_name, and a missing module, name or rawdata gives 系統訊息. Any
                            // other sender is looked up as a contact, and an unknown one gives an
                            // empty title.
                            if (string.equals("sys_admin")) {
                                if (!string2.equals("")) {
                                    // rawdata must parse as JSON; if it does not, the exception
                                    // abandons the whole list and an empty array is returned.
                                    JSONObject jSONObject4 = new JSONObject(string2);
                                    String string3 = jSONObject4.has("module") ? jSONObject4.getString("module") : "";
                                    if ("app-ai-robot".equals(string3)) {
                                        str2 = "AI系統訊息";
                                    } else {
                                        Map<String, JSONObject> programMap = AppGlobals.getInstance().getProgramNameMap();
                                        if (programMap.containsKey(string3)) {
                                            str2 = programMap.get(string3).optString("prog_name");
                                            if (str2.equals("")) {
                                                str2 = "系統訊息";
                                            }
                                        } else {
                                            str2 = "系統訊息";
                                        }
                                    }
                                } else {
                                    str2 = "系統訊息";
                                }
                            } else {
                                ContactInfo contact = ContactRepository.getInstance(this.context).findById(string);
                                if (contact != null) {
                                    str2 = contact.getName();
                                } else {
                                    str2 = "";
                                }
                            }
                            jSONObject2.put("title", str2);
                            jSONObject2.put("content", jSONObject3.getString("sms_title"));
                            jSONObject2.put("time", jSONObject3.getString("sms_schsnd"));
                            jSONObject2.put("prog_name_en", str);
                            // sms_title, sms_schsnd and id are read with getters, so one record
                            // missing any of them also empties the whole result.
                            jSONObject2.put("id", jSONObject3.getInt("id"));
                            jSONObject2.put("role_unread_count", optInt);
                            jSONArray3.put(jSONObject2);
                        }
                    }
                    // The stored count mirrors role_unread_count; at zero or below it is stored as
                    // 0 and every notification of the app is cancelled, on each msg_hub refresh.
                    if (optInt > 0) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                        editor.putInt("apps_unread_count", optInt);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                        editor2.putInt("apps_unread_count", 0);
                        editor2.apply();
                        ((NotificationManager) this.context.getSystemService("notification")).cancelAll();
                    }
                    return jSONArray3;
                case 1:
                    // Records are ordered by stime, then etime, compared as strings, so times must
                    // share a width to sort chronologically; a pair with a missing field compares
                    // as equal.
                    ArrayList arrayList = new ArrayList();
                    for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                        arrayList.add(jSONArray.getJSONObject(i2));
                    }
                    Collections.sort(arrayList, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject jSONObject, JSONObject jSONObject2) {
                            try {
                                int compareTo = jSONObject.getString("stime").compareTo(jSONObject2.getString("stime"));
                                return compareTo == 0 ? jSONObject.getString("etime").compareTo(jSONObject2.getString("etime")) : compareTo;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return 0;
                            }
                        }
                    });
                    JSONArray jSONArray4 = new JSONArray(arrayList);
                    HashMap hashMap = new HashMap();
                    for (int i3 = 0; i3 < jSONArray4.length(); i3++) {
                        JSONObject jSONObject3 = jSONArray4.getJSONObject(i3);
                        // dept_name comes from the department lookup, except that the code edu is
                        // always labelled 局端公告.
                        String string4 = jSONObject3.getString("dept_id");
                        jSONObject3.put("dept_name", ChildAdapter.getInstance(this.context).getDeptName(string4));
                        if (string4.equals("edu")) {
                            jSONObject3.put("dept_name", "局端公告");
                        }
                        // Each new department takes the next palette colour and the modulo wraps
                        // it, so with three colours the fourth department gets index 0 again.
                        if (!hashMap.containsKey(string4)) {
                            int size = hashMap.size();
                            String[] colorPalette = this.config.getColorPalette();
                            if (hashMap.size() >= colorPalette.length) {
                                size = hashMap.size() % colorPalette.length;
                            }
                            hashMap.put(string4, colorPalette[size]);
                        }
                    }
                    JSONArray jSONArray5 = new JSONArray();
                    for (int i4 = 0; i4 < jSONArray4.length(); i4++) {
                        JSONObject jSONObject4 = new JSONObject();
                        JSONObject jSONObject5 = jSONArray4.getJSONObject(i4);
                        String str3 = "";
                        String string5 = jSONObject5.getString("stime");
                        String string6 = jSONObject5.getString("etime");
                        String str4 = "";
                        // A non-empty preclassname adds the homepage_at text and the class name
                        // after the time range; null or empty adds nothing.
                        String str5 = jSONObject5.isNull("preclassname") ? str4 : jSONObject5.getString("preclassname").equals(str4) ? str4 : this.context.getString(R.string.homepage_at) + jSONObject5.getString("preclassname");
                        // Content is filled only when both times are exactly four digits, e.g.
                        // 0810 and 0900 give 今日 08:10 至 09:00; any other form leaves content
                        // empty.
                        if (string5.matches("[0-9]{4}") && string6.matches("[0-9]{4}")) {
                            str4 = "今日 " + string5.substring(0, 2) + ":" + string5.substring(2, 4) + " 至 " + string6.substring(0, 2) + ":" + string6.substring(2, 4) + str5;
                        }
                        // Newlines are stripped so the title stays on one line, and a missing
                        // scheduledate becomes an empty string.
                        String replace = jSONObject5.getString("title").replace("\n", str3);
                        String string7 = jSONObject5.has("scheduledate") ? jSONObject5.getString("scheduledate") : str3;
                        jSONObject4.put("title", replace);
                        jSONObject4.put("content", str4);
                        jSONObject4.put("prog_name_en", str);
                        jSONObject4.put("id", jSONObject5.getInt("id"));
                        jSONObject4.put("scheduledate", string7);
                        jSONArray5.put(jSONObject4);
                    }
                    return jSONArray5;
                case 2:
                    ArrayList<JSONObject> arrayList2 = new ArrayList<>();
                    // Only the calendarEvents array of the first record is used; an empty list or
                    // a first record without that key gives no items.
                    JSONObject optJSONObject3 = jSONArray.length() > 0 ? jSONArray.optJSONObject(0) : new JSONObject();
                    JSONArray optJSONArray = optJSONObject3.has("calendarEvents") ? optJSONObject3.optJSONArray("calendarEvents") : new JSONArray();
                    AppLog.debug(this.logTag, "app-calendar = " + optJSONArray);
                    for (int i5 = 0; i5 < optJSONArray.length(); i5++) {
                        arrayList2.add(optJSONArray.optJSONObject(i5));
                    }
                    // Same stime-then-etime string order as dailymgt, but optString turns missing
                    // fields into empty strings, which sort first.
                    Collections.sort(arrayList2, (first, second) -> {
                        try {
                            int compareTo = first.optString("stime").compareTo(second.optString("stime"));
                            return compareTo == 0 ? first.optString("etime").compareTo(second.optString("etime")) : compareTo;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    });
                    JSONArray jSONArray6 = new JSONArray(arrayList2);
                    JSONArray jSONArray7 = new JSONArray();
                    for (int i6 = 0; i6 < jSONArray6.length(); i6++) {
                        JSONObject jSONObject6 = new JSONObject();
                        JSONObject optJSONObject4 = jSONArray6.optJSONObject(i6);
                        String optString = optJSONObject4.optString("stime");
                        String optString2 = optJSONObject4.optString("etime");
                        String optString3 = optJSONObject4.optString("calendarClassName");
                        String optString4 = optJSONObject4.optString("calendarContent");
                        String optString5 = optJSONObject4.optString("eventDate");
                        jSONObject6.put("title", optString3);
                        jSONObject6.put("content", optString4);
                        jSONObject6.put("prog_name_en", str);
                        // id is read with getInt, so one event without a numeric id empties the
                        // whole result.
                        jSONObject6.put("id", optJSONObject4.getInt("id"));
                        jSONObject6.put("scheduledate", optString5);
                        jSONArray7.put(jSONObject6);
                    }
                    return jSONArray7;
                case 3:
                    // today's lessons are built after this try block
                    break;
                case 4:
                    JSONArray jSONArray8 = new JSONArray();
                    for (int i7 = 0; i7 < jSONArray.length(); i7++) {
                        JSONObject jSONObject7 = new JSONObject();
                        JSONObject jSONObject8 = jSONArray.getJSONObject(i7);
                        String string8 = jSONObject8.getString("reqclassify_name");
                        String string9 = jSONObject8.getString("teaname");
                        String string10 = jSONObject8.getString("posname");
                        String string11 = jSONObject8.getString("req_start");
                        String string12 = jSONObject8.getString("req_end");
                        String str7 = "-";
                        // Both times are cut by position: characters 4–5 and 6–7 joined by a dash,
                        // two spaces, then 8–9 and 10–11 joined by a colon, so each value needs at
                        // least twelve characters or substring throws and the result is empty.
                        String str6 = string11.substring(4, 6) + str7 + string11.substring(6, 8) + "  " + string11.substring(8, 10) + ":" + string11.substring(10, 12) + " 至 " + string12.substring(4, 6) + str7 + string12.substring(6, 8) + "  " + string12.substring(8, 10) + ":" + string12.substring(10, 12);
                        jSONObject7.put("title", string10 + " - " + string9 + "   " + string8);
                        jSONObject7.put("content", str6);
                        jSONObject7.put("id", jSONObject8.getInt("id"));
                        jSONObject7.put("prog_name_en", str);
                        jSONArray8.put(jSONObject7);
                    }
                    return jSONArray8;
                case 5:
                    JSONArray jSONArray9 = new JSONArray();
                    // Only the first reqleave_infos entry is read; a missing key throws and
                    // empties the result.
                    JSONObject jSONObject9 = jSONObject.getJSONArray("reqleave_infos").getJSONObject(0);
                    AppLog.debug(this.logTag, "reqleave_info = " + jSONObject9);
                    JSONArray jSONArray10 = jSONObject9.getJSONArray("depts");
                    for (int i8 = 0; i8 < jSONArray10.length(); i8++) {
                        JSONObject jSONObject10 = new JSONObject();
                        JSONObject jSONObject11 = jSONArray10.getJSONObject(i8);
                        // Departments with a null or zero count are skipped; each other one
                        // becomes a today item titled with the department name, a colon and the
                        // count.
                        if (!jSONObject11.isNull("count") && jSONObject11.getInt("count") != 0) {
                            int i9 = jSONObject11.getInt("count");
                            String string13 = jSONObject11.getString("dept_id");
                            jSONObject10.put("title", ChildAdapter.getInstance(this.context).getDeptName(string13) + ":" + i9);
                            jSONObject10.put("content", "");
                            jSONObject10.put("type", "today");
                            jSONObject10.put("prog_name_en", str);
                            jSONArray9.put(jSONObject10);
                        }
                    }
                    int i10 = 0;
                    // Entries whose is_normal_str is not exactly 正常 are counted, a missing field
                    // included: one normal entry, one with other text and one without the field
                    // give 2. The record item is added even when the count is 0.
                    JSONArray jSONArray11 = jSONObject.has("signlog_list") ? jSONObject.getJSONArray("signlog_list") : new JSONArray();
                    for (int i11 = 0; i11 < jSONArray11.length(); i11++) {
                        JSONObject jSONObject12 = jSONArray11.getJSONObject(i11);
                        if (!(jSONObject12.has("is_normal_str") ? jSONObject12.getString("is_normal_str") : "").equals("正常")) {
                            i10++;
                        }
                    }
                    JSONObject jSONObject13 = new JSONObject();
                    jSONObject13.put("title", this.context.getString(R.string.leave_agent_signlog_error) + i10);
                    jSONObject13.put("content", "");
                    jSONObject13.put("type", "record");
                    jSONObject13.put("prog_name_en", str);
                    jSONArray9.put(jSONObject13);
                    return jSONArray9;
                case 6:
                    for (int i12 = 0; i12 < jSONArray.length(); i12++) {
                        JSONObject jSONObject14 = jSONArray.getJSONObject(i12);
                        // camelCase keys are read first, with snake_case as fallback; only chats
                        // with a positive unread count become items, and totalUnread repeats the
                        // side object's unreadCount.
                        int optInt2 = jSONObject14.optInt("unreadCount", jSONObject14.optInt("unread_count"));
                        if (optInt2 > 0) {
                            JSONObject jSONObject15 = new JSONObject();
                            String optString6 = jSONObject14.optString("chatName", jSONObject14.optString("chat_name"));
                            jSONObject15.put("prog_name_en", str);
                            jSONObject15.put("chatName", optString6);
                            jSONObject15.put("unreadCount", optInt2);
                            jSONObject15.put("totalUnread", jSONObject.optInt("unreadCount"));
                            jSONObject15.put("title", optString6);
                            jSONObject15.put("content", "");
                            jSONArray2.put(jSONObject15);
                        }
                    }
                    return jSONArray2;
                default:
                    return jSONArray2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        try {
            // Each lesson is copied once per listed teacher, skipping teachers whose tealib is
            // out, so a lesson with three teachers, one of them out, gives two entries and a
            // lesson without tealist gives none.
            ArrayList arrayList3 = new ArrayList();
            for (int i13 = 0; i13 < jSONArray.length(); i13++) {
                JSONObject jSONObject16 = jSONArray.getJSONObject(i13);
                // A null or missing chklib counts as 10; for 20, subno and subname are taken from
                // clscode and actname.
                String optString7 = !jSONObject16.isNull("chklib") ? jSONObject16.getString("chklib") : "10";
                if (optString7.equals("20")) {
                    jSONObject16.put("subno", jSONObject16.opt("clscode"));
                    jSONObject16.put("subname", jSONObject16.opt("actname"));
                }
                JSONArray optJSONArray2 = jSONObject16.has("tealist") ? jSONObject16.getJSONArray("tealist") : new JSONArray();
                for (int i14 = 0; i14 < optJSONArray2.length(); i14++) {
                    // Copying through toString gives each teacher entry its own object, so the
                    // teaid, teaname and tag written next do not overwrite one another.
                    JSONObject jSONObject17 = new JSONObject(jSONObject16.toString());
                    JSONObject jSONObject18 = optJSONArray2.getJSONObject(i14);
                    String string14 = !jSONObject18.isNull("teaname") ? jSONObject18.getString("teaname") : "";
                    int i15 = !jSONObject18.isNull("teaid") ? jSONObject18.getInt("teaid") : 0;
                    boolean z = !jSONObject18.isNull("tag") && jSONObject18.getBoolean("tag");
                    if (!"out".equals(jSONObject18.optString("tealib"))) {
                        jSONObject17.put("teaid", i15);
                        jSONObject17.put("teaname", string14);
                        jSONObject17.put("tag", z);
                        arrayList3.add(jSONObject17);
                    }
                }
            }
            JSONArray jSONArray13 = new JSONArray();
            HashMap hashMap2 = new HashMap();
            // Characters 8 to 11 of a 12-character timestamp are parsed as an integer and compared
            // with stime and etime, which are also parsed as integers.
            int parseInt = Integer.parseInt(DateTools.currentTimestamp(12).substring(8, 12));
            for (int i16 = 0; i16 < arrayList3.size(); i16++) {
                JSONObject jSONObject19 = new JSONObject();
                JSONObject jSONObject20 = (JSONObject) arrayList3.get(i16);
                String optString8 = jSONObject20.optString("chklib");
                String optString9 = jSONObject20.optString("subname");
                String optString10 = jSONObject20.optString("room_desc");
                String str9 = jSONObject20.isNull("stime") ? "0" : jSONObject20.getString("stime");
                String str10 = jSONObject20.isNull("etime") ? "0" : jSONObject20.getString("etime");
                int parseInt2 = 0;
                int i17;
                // If stime fails to parse, both bounds stay 0; if only etime fails, the end is 0.
                // Either way the lesson counts as ended unless the current value is 0.
                try {
                    parseInt2 = Integer.parseInt(str9);
                    i17 = Integer.parseInt(str10);
                } catch (Exception unused) {
                    i17 = 0;
                }
                // status: "1" = in progress now, "0" = already ended, "2" = not started yet
                String str11 = (parseInt2 > parseInt || ((long) parseInt) > ((long) i17)) ? i17 < parseInt ? "0" : "2" : "1";
                // With the current value 1030, lesson 0900–0945 gets 0, 1000–1045 gets 1 and
                // 1100–1145 gets 2; the bounds are inclusive, so a lesson ending at 1030 is still
                // 1.
                String str12 = "-";
                // Content is the time range, class name and room, with the class name left out for
                // chklib 20; lesson_time repeats the time range alone.
                String concat = DateTools.formatTime(str9).concat(str12).concat(DateTools.formatTime(str10)).concat(" ").concat(jSONObject20.optString("clsname")).concat(" ").concat(optString10);
                if (optString8.equals("20")) {
                    concat = DateTools.formatTime(str9).concat(str12).concat(DateTools.formatTime(str10)).concat(" ").concat(optString10);
                }
                jSONObject19.put("status", str11);
                jSONObject19.put("title", optString9);
                jSONObject19.put("content", concat);
                jSONObject19.put("lesson", jSONObject20.optString("lesson"));
                jSONObject19.put("clsno", jSONObject20.optString("clsno"));
                jSONObject19.put("prog_name_en", str);
                jSONObject19.put("chklib", optString8);
                jSONObject19.put("subno", jSONObject20.optString("subno"));
                jSONObject19.put("data", jSONObject20);
                jSONObject19.put("lesson_desc", jSONObject20.optString("lesson_desc"));
                jSONObject19.put("room_desc", optString10);
                jSONObject19.put("lesson_time", DateTools.formatTime(str9).concat(str12).concat(DateTools.formatTime(str10)));
                // Entries are stored per status until the first not-started lesson is kept, then
                // nothing changes. Earlier keys are overwritten, so lessons at 0900, 1000, 1100
                // and 1300 at 1030 keep 0900, 1000 and 1100.
                if (!hashMap2.containsKey("2")) {
                    hashMap2.put(str11, jSONObject19);
                }
            }
            // Output order is ended, current, next; for the sch role, each kept entry also sends a
            // rollcall request whose api name carries its status.
            if (hashMap2.containsKey("0")) {
                JSONObject jSONObject21 = (JSONObject) hashMap2.get("0");
                jSONArray13.put(jSONObject21);
                if (this.session.getRole().equals("sch")) {
                    submitRollcall("getAbsent0", jSONObject21.getString("lesson"), jSONObject21.getString("clsno"), jSONObject21.getString("subno"), jSONObject21.getString("chklib"));
                }
            }
            if (hashMap2.containsKey("1")) {
                JSONObject jSONObject22 = (JSONObject) hashMap2.get("1");
                jSONArray13.put(jSONObject22);
                if (this.session.getRole().equals("sch")) {
                    submitRollcall("getAbsent1", jSONObject22.getString("lesson"), jSONObject22.getString("clsno"), jSONObject22.getString("subno"), jSONObject22.getString("chklib"));
                }
            }
            if (hashMap2.containsKey("2")) {
                JSONObject jSONObject23 = (JSONObject) hashMap2.get("2");
                jSONArray13.put(jSONObject23);
                if (this.session.getRole().equals("sch")) {
                    submitRollcall("getAbsent2", jSONObject23.getString("lesson"), jSONObject23.getString("clsno"), jSONObject23.getString("subno"), jSONObject23.getString("chklib"));
                }
            } else {
                JSONObject jSONObject24 = new JSONObject();
                jSONObject24.put("status", 2);
                jSONObject24.put("title", "");
                jSONObject24.put("content", "本日已無下一節課程");
                jSONObject24.put("prog_name_en", str);
                jSONObject24.put("data", new JSONObject());
                jSONArray13.put(jSONObject24);
            }
            return jSONArray13;
        } catch (Exception e2) {
            e2.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Sends a rollcall query for one lesson of the session's school, dated with the 8-character
     * timestamp; the reply reaches the host under the given api name, and failures while building
     * or sending are only printed.
     */
    public void submitRollcall(String api, String lesson, String clsno, String subno, String chklib) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("schno", this.session.getSchoolNo()).put("lsndate", DateTools.currentTimestamp(8)).put("lesson", lesson).put("clsno", clsno).put("subno", subno).put("chklib", chklib);
            new ApiRequest3(this.host).request(api, this.config.getTargetUrlBase(), "oauth_data/service/web-stdchk/rollcall/select", jSONObject, this.config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first element is read. Each list present clears its store before loading, so an
     * absent key keeps that store's old contents. The string argument goes to the department and
     * contact stores. A null or empty array changes nothing and skips the favourite restore.
     */
    public void cacheSyncData(JSONArray jSONArray, String str) {
        try {
            if (jSONArray != null && jSONArray.length() > 0) {
                JSONObject jSONObject = jSONArray.getJSONObject(0);
                if (jSONObject.has("class_list")) {
                    JSONArray jSONArray2 = jSONObject.getJSONArray("class_list");
                    TeacherClassStore.getInstance(this.context).clear();
                    TeacherClassStore.getInstance(this.context).loadClasses(jSONArray2);
                }
                if (jSONObject.has("dept_list")) {
                    JSONArray jSONArray3 = jSONObject.getJSONArray("dept_list");
                    ChildAdapter.getInstance(this.context).clear();
                    ChildAdapter.getInstance(this.context).insertAll(jSONArray3, str);
                }
                if (jSONObject.has("pos_list")) {
                    JSONArray jSONArray4 = jSONObject.getJSONArray("pos_list");
                    DeptPositionStore.getInstance(this.context).clear();
                    DeptPositionStore.getInstance(this.context).loadPositions(jSONArray4);
                }
                if (jSONObject.has("seyear_list")) {
                    JSONArray jSONArray5 = jSONObject.getJSONArray("seyear_list");
                    SemesterStore.getInstance(this.context).clear();
                    SemesterStore.getInstance(this.context).loadSemesters(jSONArray5);
                }
                if (jSONObject.has("stu_list")) {
                    JSONArray jSONArray6 = jSONObject.getJSONArray("stu_list");
                    StudentRepository.getInstance(this.context).clear();
                    StudentRepository.getInstance(this.context).insertAll(jSONArray6);
                }
                if (jSONObject.has("tea_list")) {
                    JSONArray jSONArray7 = jSONObject.getJSONArray("tea_list");
                    ContactRepository.getInstance(this.context).clear();
                    ContactRepository.getInstance(this.context).insertAll(jSONArray7, str);
                }
                if (jSONObject.has("schedule_list")) {
                    ScheduleDao.getInstance(this.context).clear();
                    ScheduleDao.getInstance(this.context).insertAll(jSONObject.getJSONArray("schedule_list"));
                }
                // Favourites are restored only after every present list has been reloaded.
                FavoriteBackup.restoreIfPresent(this.context);
            }
        } catch (Throwable th) {
            // Any failure, checked JSONException included, leaves unchecked through sneakyThrow,
            // and stores already reloaded keep their new data.
            throw sneakyThrow(th);
        }
    }

    /**
     * Gathers the student ids and school numbers of every parent role, asks the clinic service for
     * undone clinic counts and may show the reminder dialog from its own callback; errors are
     * ignored.
     */
    public void fetchClinicCounts() {
        try {
            String str = "";
            String str2 = str;
            for (RoleInfo next : RoleRepository.getInstance().getRoles()) {
                if ("par".equals(next.getRoleType())) {
                    str = str + next.getStdId() + ",";
                    str2 = str2 + next.getSchoolNo() + ",";
                }
            }
            String str3 = "";
            if (!StringUtil.isBlank(str)) {
                // Trailing commas are trimmed, so parent roles for students 11 and 12 give 11,12;
                // with no parent role both fields are sent empty.
                str = str.substring(0, str.length() - 1);
            }
            if (!StringUtil.isBlank(str2)) {
                str3 = str2.substring(0, str2.length() - 1);
            }
            AppLog.debug(this.logTag, "stdids = " + str);
            AppLog.debug(this.logTag, "schnos = " + str3);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("stdids", str);
            jSONObject.put("schnos", str3);
            jSONObject.put("state", "undone");
            // This request uses the ApiRequest client with its own callback, so the reply does not
            // pass through the host.
            new ApiRequest(this.config.getTargetUrlBase(), LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/list/r/std_clinic_count")).setPayload(jSONObject).setAccessToken(this.config.getAccessToken()).executeRequest("GET", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray jSONArray, JSONObject jSONObject) {
                    AppLog.debug("API_SUCCESS", "std_clinic_count = " + jSONArray.toString());
                    SharedPreferences sharedPreferences = context.getSharedPreferences("clinicPrefs", Context.MODE_PRIVATE);
                    // doNotNotice and the stored clinicList text come from the clinicPrefs file,
                    // which nothing here writes.
                    boolean z = sharedPreferences.getBoolean("doNotNotice", false);
                    String string = sharedPreferences.getString("clinicList", "");
                    List arrayList = new ArrayList();
                    List arrayList2 = new ArrayList();
                    boolean z2 = false;
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject optJSONObject = jSONArray.optJSONObject(i);
                        int optInt = optJSONObject.optInt("stdid");
                        JSONArray optJSONArray = optJSONObject.isNull("clinicUuids") ? new JSONArray() : optJSONObject.optJSONArray("clinicUuids");
                        if (optJSONArray.length() > 0) {
                            arrayList.add(Integer.valueOf(optInt));
                            for (int i2 = 0; i2 < optJSONArray.length(); i2++) {
                                String optString = optJSONArray.optString(i2);
                                arrayList2.add(optString);
                                // A uuid counts as new only when it is not a substring of the
                                // stored text, so one contained in it, even inside a longer value,
                                // counts as seen.
                                if (!string.contains(optString)) {
                                    z2 = true;
                                }
                            }
                        }
                    }
                    // The dialog shows when there is at least one undone clinic and either the
                    // user has not opted out or a new uuid appeared, so an opt-out holds only
                    // while every uuid is already known.
                    if (arrayList2.size() > 0 && (!z || z2)) {
                        new ClinicRemindAdDialog(context, arrayList, arrayList2).show();
                    }
                }

                @Override
                public void onError(String str) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // rethrows any throwable unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked throwables pass without a
        // throws clause; the method never returns, and the throw at the call site only marks that
        // control ends there.
        throw (T) thrown;
    }
}
