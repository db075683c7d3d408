/*
 * Runs the roll-call screen for one class, date and lesson: it loads options and the student list
 * from the web-absent service, shows each student with a status and merged leave and roll-call
 * rows, lets a teacher or a student cadre edit entries, and submits them. onCreate calls
 * setupScreen, which reads the intent and the lesson object held in AppGlobals, builds the bars,
 * then requests either the lesson admin row first (type "2") or the options directly. Every
 * response comes back through onSuccess2, keyed by API name; "getoption" runs parseOptions and
 * then bindLessonInfo, which rebuilds the students list. Adapter taps, the choice dialog and
 * onActivityResult edit those student JSONObjects in place, and the submit builders read them
 * back, using the "changed" flag to pick edited entries. The user's role together with isEdit and
 * isStd decides the top-bar button and the submit path.
 */
package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core.ApiErrorListener;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.EventTracker;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import headshot.AvatarLoader;

import app.feature.FeatureFlags;

import auth.AuthHelper;

import storage.PrefStore;

import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

/**
 * Receives API results from ApiRequest3: successful calls land in onSuccess2 and failed ones in
 * onFailure, each identified by the name passed to request().
 */
public class MorningAbsentClassActivity extends BaseActivity implements ApiCallback, ApiErrorListener {

    /**
     * Simple class name used as the log tag, taken after the last dot of the full name; for
     * example "a.b.Foo" becomes "Foo".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals globals;
    private UserInfo userInfo;
    private LayoutInflater inflater;

    private AlleTextView clsText, teaText, statusText;
    private RecyclerView recyclerView;
    private AlleTextView lsnText, lsnTimeText, stdRollcallText, teaVerifyText, intermediaryText;
    private RollcallAdapter rollcallAdapter;
    private TeacherAdapter teacherAdapter;
    private ProgressDialog progressDialog;

    private String seYear;//學年
    private String seSem;//學期
    private String classId;//班級代碼
    /**
     * Starts as "1" but readIntent overwrites it with the "auth" extra, which is null when the
     * extra is missing.
     */
    private String auth = "1";//權限

    /**
     * Replaced by the "nowDate" extra in readIntent and by onDateChanged; it is sent as "date" in
     * every request and compared numerically with today.
     */
    private String date = DateTools.currentTimestamp(8);//日期
    private String rollcallType = "";//簽到類別
    private String syncTime;//中介同步資訊-同步時間
    private String syncStatus;//中介同步資訊-同步狀態
    /**
     * Labels shown in the choice dialog, at the same indexes as choiceList, so a position picked
     * in the list also indexes the matching choiceList entry.
     */
    private String[] itemLabels;//假別項目列表

    private final String today = DateTools.currentTimestamp(8);//今天日期

    /**
     * Maps an absence code to its display label. It is filled by parseOptions and never cleared,
     * so each reload adds to or overwrites the earlier entries. The "" key is always mapped to the
     * attendance label.
     */
    private final HashMap abslibNames = new HashMap();//假別名稱
    /**
     * One JSONObject per student, as returned by "getoption" and then enriched by bindLessonInfo.
     * The adapter, the dialogs and the submit builders all read and change these objects in place.
     */
    private ArrayList students = new ArrayList();//學生清單
    private ArrayList teachers = new ArrayList();//老師清單
    private String endTime = "";
    /**
     * Options a student may be given in the choice dialog, rebuilt on every parseOptions call; the
     * first entry is always the attendance option with value "".
     */
    private ArrayList choiceList;
    /**
     * Set when the server config's rollcall_type is "1"; while true, the adapter and
     * submitTeaRollcall both skip the segmented status mode.
     */
    boolean rollcallTypeOne = false;
    private String configRollcallType = "";
    /**
     * First lesson admin row returned by "get_lsnadm"; submitRollcall takes the class, lesson and
     * group from it for the throttle key when it is set.
     */
    private JSONObject lsnAdmin; //lsnadm
    /**
     * Group number from the lesson admin row; it is added as "subno" to the options, roll-call and
     * cadre requests only when it is not blank.
     */
    private String subNo = "";//組別

    private boolean futureDate = false;//是否日期為未來日期
    private boolean fromEduhr = false;
    boolean isEdit = false;
    boolean isStd = false;//幹部簽到
    /**
     * Checked by confirmExit to decide whether to ask before leaving; it is set in
     * onActivityResult and cleared after a successful submit.
     */
    private boolean hasUnsaved = false;//是否有未儲存的資料
    /**
     * Scratch flag rewritten at the start of every onBindViewHolder call, so it reflects only the
     * row that was bound last.
     */
    private boolean hasLeave = false;

    /**
     * Stays -1 when the intent carries no "absorder" extra, which loadOptions and bindLessonInfo
     * treat as the morning case.
     */
    int absOrder = -1;//節次  rollcall_type=2時，用此欄位來顯示

    private JSONObject lessonInfo = new JSONObject();

    /**
     * Index into teachers of the teacher who will sign a cadre submission. It defaults to the
     * first teacher and is changed by taps in TeacherAdapter.
     */
    private int selectedTeacher = 0;
    /**
     * Row index remembered when the student detail screen is opened; onActivityResult writes the
     * returned lessons back to the student at this index.
     */
    private int selectedStudent = 0;
    /**
     * Sign status taken from the last "getoption" result. "1" or "2" hides the student submit
     * button in setupTopBar, and "0" shows the waiting-for-teacher text.
     */
    String signStatus = "";

    /**
     * Allows at most one submission per 60 seconds for a given school, class, lesson and group,
     * with the last accepted time kept in PrefStore. A blank school number becomes "" in the key.
     * The time is stored only when the call is allowed, so a refused attempt does not restart the
     * window. The time is also stored before the request is sent, so a request that then fails
     * still starts the window.
     */
    private boolean isSubmitAllowed(String clsNo, String lesson, String subNoOrg) {
        String key = String.format(
                "%s_%s_%s_%s_last_update_rollcall_time",
                StringUtil.isBlank(userInfo.getSchoolNo())?"":userInfo.getSchoolNo(),
                clsNo,
                lesson,
                subNoOrg
        );

        // Stored as yyyyMMddHHmmss in the Taiwan locale; this is the value DateTools.secondsSince
        // reads back on the next call.
        String currentTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new Date());
        String lastUpdateTime = (String) PrefStore.get(key, String.class);  // 取得上次儲存時間
        if (!StringUtil.isBlank(lastUpdateTime)) {
            long diff = DateTools.secondsSince(lastUpdateTime);
            // For example, a value of 45 refuses the submit and leaves the stored time unchanged,
            // while a value of 75 allows it and stores the current time.
            if (diff < 60) {
                return false;
            }else{
                PrefStore.put(key, currentTime);  // 更新儲存時間
                return true;
            }
        } else {
            PrefStore.put(key, currentTime);  // 更新儲存時間
            return true;
        }
    }
    /**
     * Copies the launch extras into fields. It has to run before setupTopBar and the first load,
     * because both read futureDate, isEdit, isStd, rollcallType and absOrder.
     */
    private void readIntent() {
        this.auth = getIntent().getStringExtra("auth");
        this.date = getIntent().getStringExtra("nowDate");
        classId = getIntent().getStringExtra("classid");
        this.rollcallType = getIntent().getStringExtra("rollcall_type");
        absOrder = getIntent().getIntExtra("absorder", -1);
        // The lesson object is handed over through the shared AppGlobals user-info slot, which the
        // launching screen fills. openStudent later overwrites the same slot with a student item,
        // but this field keeps its own reference.
        lessonInfo = AppGlobals.getInstance().getUserInfo();
        AppLog.debug(tag, "lsnObj = " + lessonInfo);
        fromEduhr = getIntent().getBooleanExtra("from_eduhr", false);
        isEdit = getIntent().getBooleanExtra("isedit", false);
        isStd = getIntent().getBooleanExtra("isstd", false);

        // Compares the two date strings as integers, which matches calendar order only when both
        // have the same digit layout. If either one fails to parse, futureDate keeps its previous
        // value.
        try {
            int iDate = Integer.parseInt(this.date);
            int iToday = Integer.parseInt(this.today);
            futureDate = iDate > iToday;
        } catch (Exception e) {

        }

        syncTime = getIntent().getStringExtra("sync_time");
        syncStatus = getIntent().getStringExtra("sync_status");
    }

    /**
     * Order matters here. userInfo and the adapters must exist before bindViews attaches the
     * adapter and before setupTopBar reads the role, and readIntent must run before the bars and
     * requests use the intent fields.
     */
    private void setupScreen() {
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();

        inflater = LayoutInflater.from(this);
        rollcallAdapter = new RollcallAdapter(this);
        progressDialog = new ProgressDialog(this);
        teacherAdapter = new TeacherAdapter(this, teachers);

        // Reads the intent after the adapters are created but before anything depends on the flags
        // that readIntent sets.
        readIntent();

        setupTopBar();
        setupDateBar();

        // to bind all views
        bindViews();

        // For type "2", the lesson admin row is fetched first, and its "get_lsnadm" response then
        // calls loadOptions, so the options request already carries subNo. For other types, the
        // options are loaded right away.
        if ("2".equals(this.rollcallType)) {
            loadLsnAdm();
        } else {
            this.loadOptions();
        }
        if (isStd) {
            loadClsTeaDatas();
        }


        // Header made of the formatted date plus weekday, followed by the lesson name and the
        // class name. This local variable hides the clsText field; the result goes into lsnText.
        String clsText = String.format(
                "%s%s", DateTools.formatByStyle(date, false, "32"), DateTools.formatDate(date, "(E)")
        );

        String name = this.lessonInfo.optString("classname_new");
        String lsnName = this.lessonInfo.optString("name");
        clsText = String.format("%s %s %s", clsText, lsnName, name);

        lsnText.setText(clsText);
        // Initial deadline for the hint in bindLessonInfo. parseOptions overwrites it for type "1"
        // whenever a rollcallconfig object is present, even with "" when the key is missing.
        endTime = this.lessonInfo.optString("etime");

        String lcnameOrg = this.lessonInfo.optString("lcname_org");
        String lcText;
        // Prefers the *_org class and teacher names and falls back to the *_new ones when the
        // first is empty.
        if (lcnameOrg == null || lcnameOrg.isEmpty()) {
            lcText = this.lessonInfo.optString("lcname_new");
        } else {
            lcText = lcnameOrg;
        }

        String teanameOrg = this.lessonInfo.optString("teaname_org");
        String teaText;
        if (teanameOrg == null || teanameOrg.isEmpty()) {
            teaText = this.lessonInfo.optString("teaname_new");
        } else {
            teaText = teanameOrg;
        }

        teaText = String.format("%s-%s", lcText, teaText);
        // A cadre (isStd) sees the lesson admin's names from the lsnadm_* fields in place of the
        // lesson's own names.
        if (isStd) {
            lcText = this.lessonInfo.optString("lsnadm_lcname_org");
            teaText = this.lessonInfo.optString("lsnadm_teaname_org");
            teaText = String.format("%s-%s", lcText, teaText);
        }
        // When both parts are empty the format yields "-", which is cleared so the view stays
        // blank.
        if (teaText.equals("-")) {
            teaText = "";
        }
        this.teaText.setText(teaText);

        String word1;
        // The sync line is shown only when a sync time was passed. Status "2" and "f" each get a
        // word, and anything else gets none. If the formatted time is blank, the line is hidden.
        if (!StringUtil.isBlank(syncTime)) {
            if ("2".equals(syncStatus)) {
                word1 = "成功";
            } else if ("f".equals(syncStatus)) {
                word1 = "失敗";
            } else {
                word1 = "";
            }
            String text = DateTools.formatDate(syncTime, "yyyy/MM/dd HH:mm");
            intermediaryText.setVisibility((StringUtil.isBlank(text)) ? View.GONE : View.VISIBLE);
            intermediaryText.setText(String.format("傳送中介時間：%s %s", text, word1));
        }

    }

    /**
     * Takes the school year and semester from the current user, then binds the student data.
     * parseOptions must already have filled abslibNames, because bindLessonInfo looks up names
     * there.
     */
    private void handleOptions(JSONObject map) throws JSONException {
        this.seYear = this.userInfo.getSchoolYear();
        this.seSem = this.userInfo.getSemester();

        bindLessonInfo(map);
    }


    /**
     * Flag 13 turns on the submit throttle, and the adapter also checks it for the segmented
     * status control.
     */
    private boolean isRollcallFeatureOn() {
        return FeatureFlags.isEnabled(13);
    }

    private void onBackClicked(View view) {
        confirmExit();
    }

    private void onSaveClicked(View view) {
        confirmSave();
    }


    /**
     * Does nothing for future dates. A cadre gets the inline choice dialog. Otherwise the item is
     * given the context the detail screen needs and is handed over through AppGlobals, and the
     * result comes back in onActivityResult.
     */
    private void openStudent(int adapterPosition) {

        if (futureDate) {
            return;
        }

        JSONObject item = (JSONObject) students.get(adapterPosition);
        if (isStd) {
            //顯示假別選擇視窗
            showLibDialog(adapterPosition, item);
        } else {
            this.selectedStudent = adapterPosition;
            //傳遞需要的參數!!
            try {
                // These keys are written into the student JSONObject itself, so they remain on the
                // entry in students after the detail screen returns.
                item.put("seyear", seYear);
                item.put("sesem", seSem);
                item.put("date", this.date);
                item.put("rollcall_type", this.rollcallType);
                if (this.rollcallType.equals("2")) {
                    item.put("absorder", absOrder);
                }
                if (this.fromEduhr) {
                    item.put("schno", this.lessonInfo.optString("schno"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, MorningAbsentStdActivity.class);
            intent.putExtra("from_eduhr", this.fromEduhr);

            AppGlobals globals = AppGlobals.getInstance();
            // Replaces the shared user-info object with this student item, which is how the detail
            // screen receives it.
            globals.setUserInfo(item);
            // The request code is not checked in onActivityResult; only the result code is.
            startActivityForResult(intent, 1991);
        }
    }

    /**
     * Removes every absents entry of the given student whose stdid and absorder both match. If the
     * student has no absents array, getJSONArray throws and the exception is only printed.
     */
    private void removeAbsent(int stdId, int absOrder) {
        for (int i = 0; i < students.size(); i++) {
            JSONObject std = (JSONObject) students.get(i);
            AppLog.debug(tag, "setTeaRollcall: at 730 => std = " + std);
            int stdid = std.optInt("id");
            if (stdid == stdId) {
                try {
                    JSONArray jary = std.getJSONArray("absents");
                    for (int j = 0; j < jary.length(); j++) {
                        JSONObject absent = jary.getJSONObject(j);
                        int absstd = absent.optInt("stdid");
                        int absabsorder = absent.optInt("absorder");
                        if (absstd == stdId && absabsorder == absOrder) {
                            jary.remove(j);
                            // Steps back after a removal so the element that moved into slot j is
                            // checked too; without this, two matching entries next to each other
                            // would leave the second one in place.
                            j--;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when any leave entry, skipping nulls, has the given absorder; an empty array
     * gives false.
     */
    private boolean hasLeaveOn(JSONArray leaves, int order) {
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject leave = leaves.optJSONObject(i);
            if (leave != null && leave.optInt("absorder") == order) {
                return true;
            }
        }
        return false;
    }

    private List classInfos;
    /**
     * Loads each ClassInfo returned by TeacherClassStore and collects them into a new classInfos
     * list, replacing the earlier one on each "getoption" response.
     */
    private void loadTeacherClasses() {
        TeacherClassStore teacherClassStore = TeacherClassStore.getInstance(this);
        List records = teacherClassStore.getMyClasses();
        classInfos = new ArrayList();
        for (int i = 0; i < records.size(); i++) {
            ClassInfo classInfo = (ClassInfo) records.get(i);
            classInfo.load();
            classInfos.add(classInfo);
        }
    }

    /**
     * Sets the code and memo of the student's entry for one lesson, adding an entry, or the whole
     * absents array, when none exists. Every student object with a matching id is updated.
     */
    private void updateAbsentRecord(int stdId, int absOrder, String abslib, String lsnmemo) {
        for (int i = 0; i < students.size(); i++) {
            JSONObject std = (JSONObject) students.get(i);
            AppLog.debug(tag, "setTeaRollcall: at 683 => std = " + std);
            int stdid = std.optInt("id");
            if (stdid == stdId) {
                try {
                    JSONArray jary;
                    if (std.has("absents")) {
                        jary = std.getJSONArray("absents");
                    } else {
                        jary = new JSONArray();
                    }

                    if (std.has("absents")) {
                        boolean found = false;
                        for (int j = 0; j < jary.length(); j++) {
                            JSONObject absent = jary.getJSONObject(j);
                            String libOld = absent.optString("abslib");
                            int absstd = absent.optInt("stdid");
                            int absabsorder = absent.optInt("absorder");
                            if (absstd == stdId && absabsorder == absOrder) {
                                absent.put("abslib", abslib);
                                absent.put("lsnmemo", lsnmemo);
                                // "changed" is true when the new code differs from the entry's
                                // current one; submitTeaRollcall sends only entries with this flag
                                // set. For example, changing "C" to "D" sets it to true, while
                                // writing "C" over "C" sets it to false.
                                absent.put("changed", !abslib.equals(libOld));
                                found = true;
                            }
                        }
                        // No entry exists yet for this lesson, so a new one is appended, marked as
                        // changed.
                        if (!found) {
                            JSONObject newAbsent = new JSONObject();
                            newAbsent.put("absorder", absOrder);
                            newAbsent.put("abslib", abslib);
                            newAbsent.put("stdid", stdId);
                            newAbsent.put("lsnmemo", lsnmemo);
                            newAbsent.put("changed", true);

                            jary.put(newAbsent);
                        }
                    } else {
                        // The student had no absents key, so a new array holding the single entry
                        // is attached to the student.
                        JSONObject newAbsent = new JSONObject();
                        newAbsent.put("absorder", absOrder);
                        newAbsent.put("abslib", abslib);
                        newAbsent.put("stdid", stdId);
                        newAbsent.put("lsnmemo", lsnmemo);
                        newAbsent.put("changed", true);

                        jary.put(newAbsent);

                        std.put("absents", jary);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates the sign-status texts, then rebuilds students from the response. Each student gets a
     * seat number, a current code and name, and a "leaveArray" list for display. The old list is
     * kept if the response has no "students" array.
     */
    private void bindLessonInfo(JSONObject extra) throws JSONException {
        JSONArray studentArray = extra.optJSONArray("students");
        signStatus = extra.optString("acr_sign_status");
        // "0" means the cadre's submission is waiting for a teacher; it shows who sent it, when,
        // and to whom.
        if (signStatus.equals("0")) {
            String stdName = extra.optString("acr_stdname");
            String rollcallTime = extra.optString("acr_rollcall_time");
            String signTeaName = extra.optString("acr_sign_teaname");
            stdRollcallText.setText(String.format("%s %s送出點名給%s", stdName, DateTools.formatByStyle(rollcallTime, false, "6"), signTeaName));
            teaVerifyText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
        } else if (!signStatus.equals("1") && !signStatus.equals("2")) {
            stdRollcallText.setVisibility(View.GONE);
            teaVerifyText.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            String ldatetime = extra.optString("ldatetime");
            if (ldatetime.length() > 0) {
                statusText.setText(String.format("%s 已點名", DateTools.formatByStyle(ldatetime, false, "6")));
                statusText.setTextColor(Color.parseColor("#0ba559"));
            } else {
                String hint;
                // The hint is chosen as follows: with no deadline, a not-yet-taken text; with flag
                // 3 on, nothing, which the blank check below then hides; otherwise a text naming
                // the deadline time.
                if (endTime.isEmpty()) {
                    hint = "尚未點名";
                } else if (FeatureFlags.isEnabled(3)) {
                    hint = "";
                } else {
                    hint = String.format("請於%s前完成點名", DateTools.formatTime(endTime));
                }
                statusText.setText(hint);
                statusText.setTextColor(Color.parseColor("#eb590c"));
            }
            // Hides statusText whenever the chosen text is blank, so an empty hint leaves no gap.
            if (StringUtil.isBlank(statusText.getText().toString())) {
                statusText.setVisibility(View.GONE);
            }
        } else {
            // Status "1" or "2" shows who passed the roll call and when. The top bar is rebuilt
            // because setupTopBar hides the student submit button for these statuses.
            String passTime = extra.optString("acr_pass_time");
            String passTeaName = extra.optString("acr_pass_teaname");
            stdRollcallText.setText(String.format("%s %s完成點名", passTeaName, DateTools.formatByStyle(passTime, false, "6")));
            teaVerifyText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            // setupScreen first built the bar while signStatus was still "", so this rebuild is
            // what removes the student submit button.
            setupTopBar();
        }

        // A new list is created rather than clearing the old one; the adapter reads the students
        // field on every call, so it sees the new list.
        if (studentArray != null) {
            students = new ArrayList();
            for (int i = 0; i < studentArray.length(); i++) {
                JSONObject std = studentArray.getJSONObject(i);
                JSONArray absents = std.optJSONArray("absents");
                JSONArray stdleaves = std.optJSONArray("stdleaves");
                // Seat number comes from the local StudentRepository, and "no" is left unset when
                // the student is not found there.
                StudentInfo studentInfo = StudentRepository.getInstance().getStudent(std.optInt("id"));
                if (studentInfo != null) {
                    std.put("no", studentInfo.getSeatNo());
                }
                JSONArray acrrs = std.optJSONArray("acrrs");
                // The first cadre record sets the current code. Leaves and absents processed below
                // may overwrite it, so the last matching source wins.
                if (acrrs != null && acrrs.length() > 0) {
                    JSONObject acrr = acrrs.getJSONObject(0);
                    std.put("abslib", acrr.get("abslib"));
                    std.put("abslibname", abslibNames.get(acrr.get("abslib")));
                }

                // 假單，依假單 id 合併節次
                JSONArray leaveItems = new JSONArray();
                // Leave rows are grouped by leave id in first-seen order. Each group becomes one
                // display item that uses the first row's code, name and sign status, with the
                // lesson numbers joined by "、". For example, id 7 with absorder_sn "1" and "2"
                // gives lsnstr "1、2".
                if (stdleaves != null && stdleaves.length() > 0) {
                    LinkedHashMap leaveMap = new LinkedHashMap();
                    for (int j = 0; j < stdleaves.length(); j++) {
                        JSONObject leave = stdleaves.getJSONObject(j);
                        int leaveId = leave.optInt("id");
                        JSONArray group = new JSONArray();
                        if (leaveMap.containsKey(leaveId)) {
                            group = (JSONArray) leaveMap.get(leaveId);
                        }
                        group.put(new JSONObject(leave.toString()));
                        leaveMap.put(leaveId, group);
                    }
                    ArrayList groups = new ArrayList(leaveMap.values());
                    for (int j = 0; j < groups.size(); j++) {
                        JSONArray group = (JSONArray) groups.get(j);
                        JSONObject leaveItem = new JSONObject();
                        String status = "";
                        String lib = "";
                        String libName = "";
                        String lsnStr = "";
                        for (int k = 0; k < group.length(); k++) {
                            JSONObject leave = group.getJSONObject(k);
                            int absorder = leave.optInt("absorder");
                            // A leave on this lesson, or on absorder 0 when absOrder is -1,
                            // becomes the student's current code.
                            if (absorder == absOrder || absOrder == -1 && absorder == 0) {
                                std.put("abslib", leave.get("abslib"));
                                std.put("abslibname", abslibNames.get(leave.get("abslib")));
                            }
                            // Only the first row of a group supplies the code, name and sign
                            // status; later rows add only their lesson number.
                            if (k == 0) {
                                lib = leave.optString("abslib");
                                libName = (String) abslibNames.get(lib);
                                status = leave.optString("sign_status");
                            }
                            String sn = leave.optString("absorder_sn");
                            if (!lsnStr.isEmpty()) {
                                sn = String.format("%s、%s", lsnStr, sn);
                            }
                            lsnStr = sn;
                        }
                        leaveItem.put("abslib", lib);
                        leaveItem.put("abslibname", libName);
                        leaveItem.put("lsnstr", lsnStr);
                        leaveItem.put("type", "leave");
                        leaveItem.put("sign_status", status);
                        leaveItems.put(leaveItem);
                    }
                }

                // 點名紀錄，依假別合併節次
                JSONArray rollcallItems = new JSONArray();
                // Roll-call absents are grouped by code in the same way, so two lessons marked "C"
                // become one item "C" with both lesson numbers.
                if (absents != null && absents.length() > 0) {
                    LinkedHashMap absentMap = new LinkedHashMap();
                    for (int j = 0; j < absents.length(); j++) {
                        JSONObject absent = absents.getJSONObject(j);
                        String lib = absent.optString("abslib");
                        JSONArray group = new JSONArray();
                        if (absentMap.containsKey(lib)) {
                            group = (JSONArray) absentMap.get(lib);
                        }
                        group.put(new JSONObject(absent.toString()));
                        absentMap.put(lib, group);
                    }
                    ArrayList groups = new ArrayList(absentMap.values());
                    for (int j = 0; j < groups.size(); j++) {
                        JSONArray group = (JSONArray) groups.get(j);
                        JSONObject rollcallItem = new JSONObject();
                        String lib = "";
                        String libName = "";
                        String lsnStr = "";
                        for (int k = 0; k < group.length(); k++) {
                            JSONObject absent = group.getJSONObject(k);
                            if (k == 0) {
                                lib = absent.optString("abslib");
                                libName = (String) abslibNames.get(lib);
                            }
                            String sn = absent.optString("absorder_sn");
                            if (!lsnStr.isEmpty()) {
                                sn = String.format("%s、%s", lsnStr, sn);
                            }
                            lsnStr = sn;
                        }
                        rollcallItem.put("abslib", lib);
                        rollcallItem.put("abslibname", libName);
                        rollcallItem.put("lsnstr", lsnStr);
                        rollcallItem.put("type", "rollcall");
                        rollcallItems.put(rollcallItem);
                    }
                    try {
                        // For types other than "1", the first absent on this lesson sets the
                        // current code. For type "1", the first absent overall sets it, whatever
                        // its lesson.
                        if (!rollcallType.equals("1")) {
                            for (int j = 0; j < absents.length(); j++) {
                                JSONObject absent = absents.getJSONObject(j);
                                if (absent.optInt("absorder") == absOrder) {
                                    std.put("abslib", absent.get("abslib"));
                                    std.put("abslibname", abslibNames.get(absent.get("abslib")));
                                    break;
                                }
                            }
                        } else {
                            JSONObject absent = absents.getJSONObject(0);
                            std.put("abslib", absent.get("abslib"));
                            std.put("abslibname", abslibNames.get(absent.get("abslib")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Leave items are appended after the roll-call items, so each student row lists
                // its roll-call entries before its leaves.
                for (int j = 0; j < leaveItems.length(); j++) {
                    rollcallItems.put(leaveItems.get(j));
                }
                std.put("leaveArray", rollcallItems);
                students.add(std);
            }
            rollcallAdapter.notifyDataSetChanged();
            return;
        }
        // Reached only when the response has no "students" array; in that case the previous list
        // and display are left as they were.
        Toast.makeText(this, "取得點名紀錄失敗", Toast.LENGTH_LONG).show();
    }

    /**
     * Renders students; all editing goes through the inner StudentViewHolder, which writes
     * straight into the shared student objects.
     */
    class RollcallAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;

        public RollcallAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the field on every call, so replacing the students list in bindLessonInfo
            // takes effect after notifyDataSetChanged.
            return students.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh2, int position) {
            JSONObject item = (JSONObject) students.get(position);

            StudentViewHolder vh = (StudentViewHolder) vh2;
            int stdid = item.optInt("id");
            String stdno = item.optString("no");
            String numStr = String.format("%s號", stdno);
            String stdname = item.optString("name");
            String stdsex = item.optString("sex");
            String stdlib = item.optString("abslib");
            String abslibname = item.optString("abslibname");
            String stdlesson = item.optString("lsn");
            String stdapp = item.optString("app");
            String libname = (abslibname.equals("")) ? "出席" : abslibname;
            String flag = stdapp;
            String stdno2 = item.optString("stdno");
            JSONArray leaveArray = item.optJSONArray("leaveArray");
            JSONArray stdleavesArray = item.optJSONArray("stdleaves");

            // True when any of the student's leaves falls on the current lesson; it greys out the
            // segmented control for this row.
            hasLeave = false;
            if (stdleavesArray != null && stdleavesArray.length() > 0) {
                for (int i = 0; i < stdleavesArray.length(); i++) {
                    JSONObject carrObj = stdleavesArray.optJSONObject(i);
                    int absorder = carrObj.optInt("absorder");
                    if (absorder == absOrder) {
                        hasLeave = true;
                        break;
                    }
                }
            }

            // INVISIBLE rather than GONE keeps the row layout the same whether or not the app
            // marker is shown.
            if (flag.equals("1")) {
                vh.appText.setVisibility(View.VISIBLE);
            } else {
                vh.appText.setVisibility(View.INVISIBLE);
            }

            // An absents entry for this lesson overrides the stored "abslib", so taps made through
            // applyStatus show up after the next bind.
            if (item.has("absents")) {
                JSONArray absentArray = item.optJSONArray("absents");
                if (absentArray != null) {
                    for (int i = 0; i < absentArray.length(); i++) {
                        JSONObject absents = absentArray.optJSONObject(i);
                        if (absents == null) {
                            continue;
                        }
                        int absorder = absents.optInt("absorder");
                        if (absorder == absOrder) {
                            stdlib = absents.optString("abslib");
                            break;
                        }
                    }
                }
            }

            vh.abslib = stdlib;

            // The segmented control replaces the picker button only when flag 13 is on, the type
            // is "2", and the server config does not force type "1".
            if (FeatureFlags.isEnabled(13) && rollcallType.equals("2") && !(rollcallTypeOne | rollcallTypeOne)) {

                vh.statusLayout.setVisibility(View.VISIBLE);
                vh.libBtn.setVisibility(View.GONE);

                // "" and "0" show as attend, "C" as absence and "D" as late; any other code
                // selects no segment.
                switch (stdlib) {
                    case "":
                    case "0":
                        vh.setStatus(StudentViewHolder.AbsentStatus.attend, hasLeave);
                        break;
                    case "C":
                        vh.setStatus(StudentViewHolder.AbsentStatus.absence, hasLeave);
                        break;
                    case "D":
                        vh.setStatus(StudentViewHolder.AbsentStatus.late, hasLeave);
                        break;
                    default:
                        vh.setStatus(StudentViewHolder.AbsentStatus.none, hasLeave);
                }
            } else {
                vh.statusLayout.setVisibility(View.GONE);
                vh.libBtn.setVisibility(View.VISIBLE);
            }

            String schno = userInfo.getSchoolNo();
            // The photo is looked up by school number and student id.
            AvatarLoader.loadStdPhoto(vh.image, schno, stdid);

            // The text is set even when hidden, so a student with no seat number keeps the row
            // layout but shows no number.
            if (stdno.isEmpty()) {
                vh.numberText.setVisibility(View.GONE);
            } else {
                vh.numberText.setVisibility(View.VISIBLE);
            }
            vh.numberText.setText(numStr);

            vh.nameText.setText(stdname);

            vh.sexText.setText((stdsex.equals("1")) ? "男" : "女");
            vh.sexText.setTextColor(Color.parseColor((stdsex.equals("1")) ? "#53b0ff" : "#ea8bb0"));

            vh.libnameText.setText(libname);

            // The label color comes from AuthHelper.colorOf for the row's current code and is
            // parsed with Color.parseColor.
            vh.libnameText.setTextColor(Color.parseColor(AuthHelper.colorOf(stdlib)));

            vh.lsnText.setText(stdlesson);

            // Hiding the icon for future dates also removes the only tap target that leads to
            // openStudent.
            if (futureDate) {
                vh.libIcon.setVisibility(View.GONE);
            } else {
                vh.libIcon.setVisibility(View.VISIBLE);
            }

            // Recycled holders still hold the previous student's rows, so they are cleared before
            // the merged items are inflated again.
            vh.lsnLayout.removeAllViews();
            for (int i = 0; i < leaveArray.length(); i++) {
                try {
                    JSONObject leaveObj = leaveArray.getJSONObject(i);

                    View view = this.inflater.inflate(R.layout.models_morning_absent_class_lsn_item, null, false);
                    final AlleTextView typeText = view.findViewById(R.id.typeText);
                    CardView libLayout = view.findViewById(R.id.libLayout);
                    AlleTextView libText = view.findViewById(R.id.libText);
                    final AlleTextView lsnText = view.findViewById(R.id.lsnText);
                    AlleTextView statusText = view.findViewById(R.id.statusText);
                    String type = leaveObj.optString("type");
                    String abslib = leaveObj.optString("abslib");
                    String libName = leaveObj.optString("abslibname");
                    String lsnStr = leaveObj.optString("lsnstr");
                    String status = leaveObj.optString("sign_status");
                    // Roll-call items hide the status text; leave items show their sign status as
                    // described below.
                    if (type.equals("rollcall")) {
                        typeText.setText("【點】");
                        statusText.setVisibility(View.GONE);
                    } else {
                        typeText.setText("【假】");
                    }


                    //1:簽核中 2:已退回 9:已簽核
                    if (status.equals("1")) {
                        statusText.setText("簽核中");
                        statusText.setTextColor(Color.parseColor("#0ca000"));
                    } else if (status.equals("2")) {
                        statusText.setTextColor(Color.parseColor("#f52a2a"));
                        statusText.setText("已退回");
                    } else if (status.equals("9")) {
                        statusText.setTextColor(Color.parseColor("#2f82b5"));
                        statusText.setText("已簽核");
                    }

                    // Card color comes from the same AuthHelper.colorOf mapping as the row label.
                    libLayout.setCardBackgroundColor(Color.parseColor(AuthHelper.colorOf(abslib)));
                    libText.setText(libName);
                    lsnText.setText(lsnStr);

                    vh.lsnLayout.addView(view);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The listeners are set again on every bind so that each one captures the item
            // currently shown in this holder.
            vh.absenceText.setOnClickListener(view -> {
                vh.applyStatus("C", "曠課", StudentViewHolder.AbsentStatus.absence, item);
            });

            vh.lateText.setOnClickListener(view -> {
                vh.applyStatus("D", "遲到", StudentViewHolder.AbsentStatus.late, item);
            });

            vh.attendText.setOnClickListener(view -> {
                vh.applyStatus("0", "出席", StudentViewHolder.AbsentStatus.attend, item);
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses one layout, and the item is attached to its parent only by
            // RecyclerView itself.
            View view = this.inflater.inflate(R.layout.models_morning_absent_class_list_item, parent, false);

            return new StudentViewHolder(view);
        }

        /**
         * Holds one row's views and the last code and segment state shown for it. applyStatus
         * edits the bound student through the activity's methods.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView numberText;
            AlleTextView nameText, sexText, libnameText, appText, lsnText;
            RoundedImageView image;
            LinearLayout libBtn, libIcon, lsnLayout;
            LinearLayout statusLayout;
            AlleTextView absenceText, lateText, attendText;

            /**
             * These are the per-row selection state, reset by each bind through setStatus and
             * vh.abslib.
             */
            AbsentStatus status = AbsentStatus.attend;
            String abslib = "";

            public enum AbsentStatus {
                none,
                absence,
                late,
                attend
            }

            /**
             * 點選出缺席狀態，與目前假別相同時取消該節點名
             *
             * @param libValue 假別代碼 (C 曠課、D 遲到、0 出席)
             * @param libName  假別名稱
             */
            public void applyStatus(String libValue, String libName, AbsentStatus status, JSONObject std) {
                // The current code is re-read from absents for this lesson; if no entry matches,
                // the value set during the last bind stays in place.
                try {
                    int stdid = std.optInt("id");
                    JSONArray absentArr = null;
                    boolean hasAbsents = std.has("absents");
                    if (hasAbsents) {
                        absentArr = std.optJSONArray("absents");
                        for (int j = 0; j < absentArr.length(); j++) {
                            JSONObject absents = absentArr.getJSONObject(j);
                            int absorder = absents.optInt("absorder");
                            if (absOrder == absorder) {
                                abslib = absents.optString("abslib");
                            }

                        }
                    }
                    JSONArray stdleavesArray = std.optJSONArray("stdleaves");

                    // Edits go through only for students with no leave on this lesson.
                    if (stdleavesArray == null || !hasLeaveOn(stdleavesArray, absOrder)) {
                        // Tapping the segment that is already selected cancels it. For example,
                        // with abslib "C", tapping absence removes the entry and selects nothing,
                        // while tapping late stores "D" through updateAbsentRecord.
                        boolean isCancel = libValue.equals(abslib);
                        if (!isCancel) {
                            updateAbsentRecord(stdid, absOrder, libValue, libName);
                        } else {
                            removeAbsent(stdid, absOrder);
                        }

                        // Updates only this holder's state and colors; the adapter is not
                        // notified, so other rows are not redrawn.
                        abslib = isCancel ? "" : libValue;
                        setStatus(isCancel ? AbsentStatus.none : status, false);
                        return;
                    }

                    // Reached only when a leave exists on this lesson, so the change is refused
                    // with a toast naming the student.
                    for (int k = 0; k < stdleavesArray.length(); k++) {
                        JSONObject leaveObj = stdleavesArray.optJSONObject(k);
                        int absorder = leaveObj.optInt("absorder");
                        if (absorder == absOrder) {
                            String stdname = std.optString("name");
                            Toast.makeText(RollcallAdapter.this.context, String.format("%s，所選節次有已審核假單或是非該點名節次，不可修改。", stdname), Toast.LENGTH_LONG).show();
                            return;
                        }

                    }

                } catch (JSONException e) {
                    AppLog.error(MorningAbsentClassActivity.this.tag, e.toString());
                }
            }

            /**
             * Binds the views once per holder; the icon tap opens the student using the holder's
             * current position.
             */
            StudentViewHolder(View v) {
                super(v);

                layout = v.findViewById(R.id.layout);
                numberText = v.findViewById(R.id.numberText);
                nameText = v.findViewById(R.id.nameText);
                sexText = v.findViewById(R.id.sexText);
                appText = v.findViewById(R.id.appText);
                libnameText = v.findViewById(R.id.libnameText);
                image = v.findViewById(R.id.image);
                libBtn = v.findViewById(R.id.libBtn);
                lsnText = v.findViewById(R.id.lsnText);
                libIcon = v.findViewById(R.id.libIcon);
                lsnLayout = v.findViewById(R.id.lsnLayout);
                statusLayout = v.findViewById(R.id.statusLayout);
                absenceText = v.findViewById(R.id.absenceText);
                lateText = v.findViewById(R.id.lateText);
                attendText = v.findViewById(R.id.attendText);
                libIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative position means the holder is no longer bound to an item, so
                        // the tap is ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        openStudent(getAdapterPosition());
                    }
                });

            }

            /**
             * Resets all three segments to unselected, greyed when hasLeave, then highlights the
             * one for t. For none it returns before updating status or the text color, so nothing
             * stays highlighted.
             */
            private void setStatus(AbsentStatus t, boolean hasLeave) {

                for (AlleTextView textView : new AlleTextView[]{absenceText, lateText, attendText}) {
                    textView.setTextColor(Color.parseColor("#979797"));
                    textView.setBackgroundColor(hasLeave ? Color.parseColor("#E3E3E3") : Color.WHITE);
                }
                // The outer control and the two end segments get rounded corners; the middle late
                // segment only gets a plain background color.
                ViewStyler.with(RollcallAdapter.this.context)
                        .backgroundColor(hasLeave ? "#979797" : "#007BA0")
                        .cornerRadius(30.0F)
                        .applyTo(statusLayout);

                ViewStyler.with(RollcallAdapter.this.context)
                        .backgroundColor(hasLeave ? "#E3E3E3" : "#FFFFFF")
                        .cornerRadii(15.0F, 0.0F, 15.0F, 0.0F)
                        .applyTo(absenceText);

                ViewStyler.with(RollcallAdapter.this.context)
                        .backgroundColor(hasLeave ? "#E3E3E3" : "#FFFFFF")
                        .cornerRadii(0.0F, 15.0F, 0.0F, 15.0F)
                        .applyTo(attendText);

                AlleTextView selected;
                // Only absence and attend need corner radii again when selected; late is the
                // middle segment, so a plain color is enough.
                switch (t) {
                    case none -> {
                        return;
                    }
                    case absence -> {
                        selected = absenceText;
                        ViewStyler.with(RollcallAdapter.this.context)
                                .backgroundColor("#007BA0").cornerRadii(15.0F, 0.0F, 15.0F, 0.0F).applyTo(selected);
                    }
                    case attend -> {
                        selected = attendText;
                        ViewStyler.with(RollcallAdapter.this.context)
                                .backgroundColor("#007BA0").cornerRadii(0.0F, 15.0F, 0.0F, 15.0F).applyTo(selected);
                    }
                    default -> {
                        selected = lateText;
                        selected.setBackgroundColor(Color.parseColor("#007BA0"));
                    }
                }

                // Stored only for a real selection, since none returns earlier.
                status = t;
                selected.setTextColor(Color.WHITE);
            }
        }

    }

    /**
     * Leaves at once when nothing is unsaved; otherwise asks first, and cancel keeps the screen
     * open.
     */
    private void confirmExit() {

        if (hasUnsaved) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("點名紀錄尚未儲存，是否繼續返回?")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Adds the date bar the first time and replaces it later, so calling this again does not stack
     * fragments.
     */
    private void setupDateBar() {

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeldatebarLayout);

        if (fragment == null) {
            transaction.add(R.id.modeldatebarLayout, new ModelDatebar(this, this.date));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeldatebarLayout, new ModelDatebar(this, this.date));
            transaction.commit();
        }
    }

    /**
     * Also attaches the adapter, so rollcallAdapter must be created before this runs.
     */
    private void bindViews() {

        clsText = findViewById(R.id.clsText);
        teaText = findViewById(R.id.teaText);
        statusText = findViewById(R.id.statusText);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(rollcallAdapter);

        lsnText = findViewById(R.id.lsnText);
        lsnTimeText = findViewById(R.id.lsnTimeText);
        stdRollcallText = findViewById(R.id.stdRollcallText);
        teaVerifyText = findViewById(R.id.teaVerifyText);
        intermediaryText = findViewById(R.id.intermediaryText);

    }

    /**
     * Builds the option lists and name map from "getoption" extras and reads the server config.
     * Missing simbollibs arrays are treated as empty. An entry without "label" or "value" throws,
     * and the exception leaves onSuccess2.
     */
    private void parseOptions(JSONArray para, JSONObject extra) throws JSONException {


        JSONArray simbollibs;
        if (extra.has("simbollibs")) {
            simbollibs = extra.getJSONArray("simbollibs");
        } else {
            simbollibs = new JSONArray();
        }

        JSONArray simbollibsAll;
        if (extra.has("simbollibs_all")) {
            simbollibsAll = extra.getJSONArray("simbollibs_all");
        } else {
            simbollibsAll = new JSONArray();
        }

        // sysconfig is read but not used below; config decides rollcallTypeOne, and rollcallconfig
        // supplies the deadline for type "1".
        JSONObject rollcallconfig = extra.optJSONObject("rollcallconfig");
        JSONObject sysconfig = extra.optJSONObject("sysconfig");
        JSONObject config = extra.optJSONObject("config");
        if (config != null) {
            this.configRollcallType = config.optString("rollcall_type");
            rollcallTypeOne = this.configRollcallType.equals("1");
        }
        // Only type "1" takes its deadline from the server config; other types keep the lesson's
        // etime from setupScreen.
        if (rollcallconfig != null) {
            if (rollcallType.equals("1")) {
                endTime = rollcallconfig.optString("rollcall_etime1");
            }
        }

        // Rebuilt on every load so that repeated "getoption" responses do not add duplicate
        // choices.
        choiceList = new ArrayList();
        choiceList.add(new JSONObject() {{
            put("value", "");
            put("label", "出席");
        }});
        abslibNames.put("", "出席");

        for (int i = 0; i < simbollibs.length(); i++) {
            JSONObject item = simbollibs.getJSONObject(i);
            String name = item.getString("label");
            boolean flag = item.optBoolean("rollcall");
            if (configRollcallType.equals("1")) {
                flag = true;
            }
            // A cadre may choose only the option whose label equals the given literal; this
            // overrides both the per-item flag and the config override.
            if (isStd) {
                flag = name.equals("曠課");
            }

            item.put("selected", false);

            if (flag) {
                choiceList.add(item);
            }
        }


        // The full list fills the name map, so codes that are hidden from choiceList still show
        // their names in rows.
        for (int i = 0; i < simbollibsAll.length(); i++) {
            JSONObject item = simbollibsAll.getJSONObject(i);
            String id = item.getString("value");
            String name = item.getString("label");
            abslibNames.put(id, name);
        }

        // Built in choiceList order, which keeps the dialog positions aligned with choiceList
        // indexes.
        itemLabels = new String[choiceList.size()];
        for (int i = 0; i < choiceList.size(); i++) {
            JSONObject choice = (JSONObject) choiceList.get(i);
            String name = choice.getString("label");
            itemLabels[i] = name;
        }
    }


    /**
     * Replaces the list with the rows of "getClsTeaDatas". The adapter holds its own reference, so
     * it has to be given the new list.
     */
    private void loadTeachers(JSONArray para) throws JSONException {
        teachers = new ArrayList();

        for (int i = 0; i < para.length(); i++) {
            JSONObject item = para.getJSONObject(i);
            teachers.add(item);

        }
        teacherAdapter.setTeachers(teachers);
    }

    /**
     * Rebuilds the top bar from the current futureDate, role, isEdit, isStd and signStatus. Both
     * save buttons lead to confirmSave; future dates get no right-hand button.
     */
    private void setupTopBar() {
        NavigationBar topBar = NavigationBar.newInstance();

        ImageView backBtn = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClicked);
        float svgWH = getResources().getDimension(R.dimen.pic_size);
        float textSize1 = getResources().getDimension(R.dimen.text_size_title);
        final float margin_plus_half = getResources().getDimension(R.dimen.margin_plus_half);
        LinearLayout completeBtn = NavigationBar.createIconTextButton(this, R.drawable.icon_check_w2, svgWH, svgWH, Color.WHITE, "完成點名", textSize1, Color.WHITE, this::onSaveClicked);
        // A single text button is reused for both the approve action and the student submit
        // action, with its text set per case below.
        TextView confirmText = NavigationBar.createTextButton(this, "核可", textSize1, Color.WHITE, this::onSaveClicked);
        // 各按鈕顯示條件
        topBar.setLeftView(backBtn);


        // 未來的日期無法新增點名內容
        if (!futureDate) {
            // In order: a school editor gets the approve text, a student cadre gets the submit
            // text unless signStatus is "1" or "2", and everyone else gets the complete button.
            if (userInfo.getRole().equals("sch") && isEdit) {
                confirmText.setText("核可");
                topBar.setRightView(confirmText, margin_plus_half);
            } else if (userInfo.getRole().equals("std") && isStd) {
                //簽核過後，就不顯示btn
                if (!signStatus.equals("1") && !signStatus.equals("2")) {
                    confirmText.setText("送交老師審核");
                    topBar.setRightView(confirmText, margin_plus_half);
                }
            } else {
                topBar.setRightView(completeBtn, margin_plus_half);
            }
        }


        // Flag 3 switches the bar title between two fixed texts.
        topBar.setTitle(FeatureFlags.isEnabled(3) ? "上課YO" : "班級點名");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);

        // Adds the bar the first time and replaces it on each later call, since bindLessonInfo and
        // onDateChanged call this again.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, topBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, topBar);
            transaction.commit();
        }

    }

    /**
     * Collects the code and student id from each student's cadre records ("acrrs") into one array;
     * students without records add nothing.
     */
    private void submitStdRollcall() {

        JSONArray jary = new JSONArray();
        for (int i = 0; i < students.size(); i++) {
            JSONObject std = (JSONObject) students.get(i);
            AppLog.debug(tag, "setStdRollcall: at 496 => std = " + std);
            try {
                JSONArray jary2 = null;
                boolean hasAbsents = std.has("acrrs");
                if (hasAbsents) {
                    jary2 = std.getJSONArray("acrrs");
                } else {
                    jary2 = new JSONArray();
                }

                for (int j = 0; j < jary2.length(); j++) {
                    JSONObject item = jary2.getJSONObject(j);

                    JSONObject item2 = new JSONObject();
                    item2.put("abslib", item.optString("abslib"));
                    item2.put("stdid", item.optInt("stdid"));

                    jary.put(item2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.debug(tag, "para.length() = " + jary.length());
        AppLog.debug(tag, "para = " + jary);

        submitCadreRollcall(jary);
    }

    /**
     * In segmented mode, all absents on this lesson are added first. After that, every entry
     * flagged "changed" is added, restricted to absOrder when the type is "2" and from any lesson
     * otherwise.
     */
    private void submitTeaRollcall() {

        JSONArray para = new JSONArray();

        // Same condition as the adapter's segmented control, so this first pass runs only when
        // rows were edited through applyStatus.
        if (FeatureFlags.isEnabled(13) && rollcallType.equals("2") && !(rollcallTypeOne | rollcallTypeOne)) {

            for (int i = 0; i < students.size(); i++) {
                JSONObject std = (JSONObject) students.get(i);
                AppLog.debug(tag, "setTeaRollcall: at 756 => std = " + std);
                try {
                    JSONArray jary2 = null;
                    boolean hasAbsents = std.has("absents");
                    if (hasAbsents) {
                        jary2 = std.getJSONArray("absents");
                    } else {
                        jary2 = new JSONArray();
                    }

                    for (int j = 0; j < jary2.length(); j++) {
                        JSONObject item = jary2.getJSONObject(j);

                        JSONObject item2 = new JSONObject();
                        item2.put("absorder", item.optInt("absorder"));
                        item2.put("abslib", item.optString("abslib"));
                        item2.put("stdid", item.optInt("stdid"));

                        // The lesson filter applies only to type "2"; for any other type, entries
                        // from all lessons pass.
                        if (!(rollcallType.equals("2")) || item.optInt("absorder") == absOrder) {
                            para.put(item2);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

        // This second pass runs in every mode and picks up edits flagged "changed" by
        // updateAbsentRecord.
        for (int i = 0; i < students.size(); i++) {
            JSONObject std = (JSONObject) students.get(i);
            AppLog.debug(tag, "setTeaRollcall: at 780 => std = " + std);
            try {
                JSONArray jary2;
                boolean hasAbsents = std.has("absents");
                if (hasAbsents) {
                    jary2 = std.getJSONArray("absents");
                } else {
                    jary2 = new JSONArray();
                }

                for (int j = 0; j < jary2.length(); j++) {
                    JSONObject item = jary2.getJSONObject(j);

                    JSONObject item2 = new JSONObject();
                    if (item.optBoolean("changed")) {
                        item2.put("absorder", item.optInt("absorder"));
                        item2.put("abslib", item.optString("abslib"));
                        item2.put("stdid", item.optInt("stdid"));

                        if (!(rollcallType.equals("2")) || item.optInt("absorder") == absOrder) {
                            para.put(item2);
                        }
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.debug(tag, "para.length() = " + para.length());
        AppLog.debug(tag, "para = " + para);
        submitRollcall(para);
    }

    /**
     * Lets a cadre pick a code for one student from itemLabels. If the student has a leave on this
     * lesson, a notice is shown instead. The pick replaces the student's "acrrs" (cadre) or
     * "absents" array with a single entry for this lesson.
     */
    private void showLibDialog(int adapterPosition, JSONObject item) {

        View view = LayoutInflater.from(this).inflate(R.layout.models_lsn_student_rollcall_lib_dialog, null);
        AlertDialog customDialog = new AlertDialog.Builder(this).setView(view).create();

        RelativeLayout relativeLayout = view.findViewById(R.id.relativelayout);
        LinearLayout layout = view.findViewById(R.id.layout);
        ListView listView = view.findViewById(R.id.listview);
        TextView numText = view.findViewById(com.youth.banner.R.id.text2);
        TextView nameText = view.findViewById(R.id.text3);

        ViewStyler.with(this).backgroundColor("#e6ffffff").cornerRadius(10.0F).applyTo(relativeLayout);
        ViewStyler.with(this).backgroundColor("#E0E0E0").cornerRadii(10.0F, 10.0F, 0.0F, 0.0F).applyTo(layout);

        JSONArray jAryStdLeaves;

        boolean hasStdLeaves = item.has("stdleaves");
        if (hasStdLeaves) {
            jAryStdLeaves = item.optJSONArray("stdleaves");
        } else {
            jAryStdLeaves = new JSONArray();
        }
        // All leaves are checked; one leave on this lesson is enough to block the dialog.
        boolean isLeave = false;
        for (int i = 0; i < jAryStdLeaves.length(); i++) {
            try {
                JSONObject carrObj = jAryStdLeaves.getJSONObject(i);
                int absorder = carrObj.optInt("absorder");
                if (absorder == absOrder) {
                    isLeave = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isLeave) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("學生無法更動此假別，要請老師協助修改喔。")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // The row layout is a CheckedTextView, and its check mark is refreshed from the ListView's
        // own checked state on each getView.
        ArrayAdapter<String> listViewAdapter = new ArrayAdapter(this, R.layout.models_lsn_student_rollcall_lib_item, itemLabels) {
            @Override
            public View getView(int position, final View convertView, final ViewGroup parent) {

                View row = super.getView(position, convertView, parent);
                CheckedTextView tv = (CheckedTextView) row.findViewById(android.R.id.text1);
                tv.setChecked(((ListView) parent).isItemChecked(position));
                return row;
            }
        };
        String no = item.optString("no");
        no = String.format("%s 號", no);

        listView.setAdapter(listViewAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        String absLib = item.optString("abslib");
        String abslibName = item.optString("abslibname");

        // The current choice is preselected by matching the display name, not the code, so a name
        // missing from itemLabels preselects nothing.
        for (int i = 0; i < itemLabels.length; i++) {
            if (abslibName.equals(itemLabels[i])) {
                listView.setItemChecked(i, true);
                break;
            }

        }

        numText.setText(no);
        nameText.setText(item.optString("name"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int which, long arg3) {

                AppLog.debug(tag, "which = " + which);

                try {
                    // Relies on choiceList and itemLabels sharing indexes, which parseOptions
                    // guarantees by filling both in the same order.
                    JSONObject select = (JSONObject) choiceList.get(which);
                    String itemLabel = itemLabels[which];
                    item.put("abslibname", itemLabel);
                    try {
                        item.put("abslib", select.optString("value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppLog.debug(tag, "item = " + item);
                    JSONArray absentArray = new JSONArray();
                    JSONObject jObject2 = new JSONObject();
                    try {
                        jObject2.put("absorder", absOrder);
                        jObject2.put("abslib", select.optString("value"));
                        jObject2.put("lsnmemo", itemLabel);
                        jObject2.put("stdid", item.optInt("id"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    absentArray.put(jObject2);
                    // The whole array is replaced, so any entries the student had for other
                    // lessons are dropped from that array.
                    if (isStd) {
                        item.put("acrrs", absentArray);
                    } else {
                        item.put("absents", absentArray);
                    }
                    rollcallAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customDialog.dismiss();
            }
        });
        customDialog.show();
        // Width is two thirds of the screen, with integer division done first; for example, 1000
        // gives 333 * 2 = 666.
        customDialog.getWindow().setLayout(this.globals.getScreenWidth() / 3 * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * A school editor submits at once, a student cadre chooses a signing teacher in a dialog, and
     * anyone else confirms first. Whether cadre or teacher data is sent depends on isStd.
     */
    private void confirmSave() {
        if (userInfo.getRole().equals("sch") && isEdit) {
            if (isStd) {
                submitStdRollcall();
            } else {
                submitTeaRollcall();
            }
        } else if (userInfo.getRole().equals("std") && isStd) {
            showStdRollcallConfirm();
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("是否儲存點名資料？")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isStd) {
                                submitStdRollcall();
                            } else {
                                submitTeaRollcall();
                            }
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The signing teacher is chosen from the teacherAdapter grid, which writes selectedTeacher,
     * and the send button submits with that choice.
     */
    private void showStdRollcallConfirm() {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_morning_absent_class_std_rollcall_check_lsn, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        ImageView imageViewClose = (ImageView) view.findViewById(R.id.closeBtn);
        AlleTextView titleText = view.findViewById(R.id.titleText);

        CardView sendBtn = (CardView) view.findViewById(R.id.sendBtn);
        GridView listView = (GridView) view.findViewById(R.id.list);
        // This list is filled by "getClsTeaDatas", which setupScreen requests only when isStd is
        // set.
        listView.setAdapter(teacherAdapter);

        String header = String.format(
                "%s%s", DateTools.formatByStyle(date, false, "32"), DateTools.formatDate(date, "(E)")
        );
        String name = this.lessonInfo.optString("classname_new");
        String lsnName = this.lessonInfo.optString("name");
        header = String.format("%s %s %s", header, lsnName, name);

        titleText.setText(header);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The dialog is closed right after the request starts; the outcome arrives later in
        // onSuccess2 or onFailure.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStd) {
                    submitStdRollcall();
                } else {
                    submitTeaRollcall();
                }
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * 老師點名追蹤的事件
     *
     * @throws JSONException
     */
    protected void trackTeaRollcall() throws JSONException {

        // Sent after a successful teacher submission, carrying the date and class.
        JSONObject extra = new JSONObject();
        extra.put("date", date);
        extra.put("clsno", classId);

        EventTracker tracker = EventTracker.getInstance();
        tracker.track("absent_tearollcall", extra);
    }

    /**
     * 學生簽到的事件
     *
     * @throws JSONException
     */
    protected void trackStdRollcall() throws JSONException {

        // Also includes the lesson order and lesson id from lessonInfo.
        JSONObject extra = new JSONObject();
        extra.put("date", date);
        extra.put("clsno", classId);
        extra.put("absorder", absOrder);
        extra.put("lsnid", this.lessonInfo.optInt("lsnid"));

        EventTracker tracker = EventTracker.getInstance();
        tracker.track("absent_stdrollcall", extra);
    }

    /**
     * Called by the date bar. It recomputes futureDate and rebuilds the top bar, skipping both
     * when parsing fails, and always reloads the options for the new date.
     */
    @Override
    public void onDateChanged(String date) {
        this.date = date;
        try {
            int iDate = Integer.parseInt(this.date);
            int iToday = Integer.parseInt(this.today);

            futureDate = iDate > iToday;
            setupTopBar();
        } catch (Exception e) {

        }
        this.loadOptions();
    }

    /**
     * Sends the cadre records for this lesson along with the chosen signing teacher. An empty
     * teachers list makes get throw, and the exception is only printed.
     */
    protected void submitCadreRollcall(JSONArray para) {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("date", date);
            params.put("method", "cadreRollCall");
            params.put("absorder", absOrder);
            params.put("lsnid", this.lessonInfo.optInt("lsnid"));
            params.put("absentstds", para);

            // selectedTeacher is 0 unless changed, so the first teacher signs by default.
            JSONObject object = (JSONObject) teachers.get(selectedTeacher);
            params.put("sign_teaid", object.optInt("teaid"));
            params.put("sign_teaname", object.optString("teaname"));

            if (!StringUtil.isBlank(subNo)) {
                params.put("subno", subNo);
            }

            ApiRequest3 request1 = new ApiRequest3(this);
            request1.request("cadre_rollcall", globals.getTargetUrlBase(), "web-absent/service/oauth_data/cadre_rollcall/select", params, globals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes every successful response by API name. Exceptions from parsing leave this method.
     */
    @Override
    public void onSuccess2(String apiName, String originCode, JSONObject extra, JSONArray para) throws JSONException {

        AppLog.debug(tag, "ApiName = " + apiName
                + " returnCode = " + originCode
                + " para = " + para
                + " extra = " + extra);

        switch (apiName) {
            // Order matters: the options must fill abslibNames before handleOptions binds the
            // students.
            case "getoption": {
                parseOptions(para, extra);
                loadTeacherClasses();
                handleOptions(extra);

                break;
            }
            case "updateStabsentlsn": {
                progressDialog.dismiss();

                // A first "value" above 0 means the roll call was saved; the list is then reloaded
                // and RESULT_OK is set for the caller.
                int value = para.getJSONObject(0).optInt("value");
                if (value > 0) {
                    trackTeaRollcall();

                    Toast.makeText(this, "點名完成", Toast.LENGTH_LONG).show();

                    this.loadOptions();
                    hasUnsaved = false;

                    setResult(RESULT_OK);
                } else {
                    String message = extra.optString("message");
                    if (!message.isEmpty()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }
                break;
            }
            // After a cadre submission the screen always leaves, since hasUnsaved is cleared first
            // and confirmExit then finishes without asking.
            case "cadre_rollcall": {
                progressDialog.dismiss();

                trackStdRollcall();
                Toast.makeText(this, "點名完成", Toast.LENGTH_LONG).show();

                hasUnsaved = false;
                setResult(RESULT_OK);
                confirmExit();
                break;
            }
            // Feeds the signing-teacher grid.
            case "getClsTeaDatas":
                loadTeachers(para);
                break;
            // Always reloads the options afterwards; subNo and lsnAdmin are set only when at least
            // one row came back.
            case "get_lsnadm":
                if (extra.length() > 0) {
                    JSONArray lsnadm = extra.optJSONArray("lsnadms");
                    if (lsnadm != null && lsnadm.length() > 0) {
                        lsnAdmin = lsnadm.optJSONObject(0);
                        subNo = lsnadm.optJSONObject(0).optString("subno_org"); //官方組別
                    }
                }
                this.loadOptions();
                break;

            default:
                break;
        }
    }

    /**
     * Requests the class's teachers for the given date from the cadre roll-call service; the reply
     * goes to loadTeachers.
     */
    protected void loadClsTeaDatas() {

        try {
            JSONObject params = new JSONObject();
            params.put("date", date);
            params.put("method", "getClsTeaDatas");

            ApiRequest3 request = new ApiRequest3(this);
            request.request("getClsTeaDatas", globals.getTargetUrlBase(), "web-absent/service/oauth_data/cadre_rollcall/select", params, globals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the lesson admin row for this class, date and lesson; its reply sets subNo and then
     * triggers loadOptions.
     */
    protected void loadLsnAdm() {
        try {
            JSONObject params = new JSONObject();
            params.put("getlsnadm", "1");
            params.put("date", date);
            params.put("clsno", classId);
            params.put("lesson", String.valueOf(absOrder));

            ApiRequest3 request = new ApiRequest3(this);
            AppGlobals appGlobals = AppGlobals.getInstance();
            request.request("get_lsnadm", appGlobals.getTargetUrlBase(), "web-absent/service/oauth_data/lsnadm/select", params, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only RESULT_OK; any other result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // For a cadre, the returned lessons replace the selected student's absents locally and
        // mark the screen unsaved. Anyone else simply reloads from the server.
        if (resultCode == RESULT_OK) {
            if (isStd) {
                hasUnsaved = true;
                try {
                    String json = data.getStringExtra("lsns");
                    JSONArray lsns = new JSONArray(json);
                    AppLog.debug(tag, "lsns = " + lsns);
                    JSONObject student = (JSONObject) students.get(selectedStudent);
                    JSONArray jsonArray = new JSONArray();
                    String abslibname = "";
                    String abslib = "";
                    String lsnmemo = "";
                    for (int i = 0; i < lsns.length(); i++) {
                        JSONObject item = lsns.getJSONObject(i);
                        abslib = item.optString("abslib");
                        lsnmemo = item.optString("lsnmemo");
                        int absorder = item.optInt("absorder");
                        // For type "1", lesson numbers with a code are joined into "lsn", and the
                        // last such entry sets the code. For example, "1" with "C", "2" with ""
                        // and "3" with "D" give "1、3" and "D".
                        if (rollcallType.equals("1")) {
                            if (!abslib.isEmpty()) {
                                String stdno = item.optString("absorder_sn");
                                if (abslibname.isEmpty()) {
                                    abslibname = stdno;
                                } else {
                                    abslibname = String.format("%s、%s", abslibname, stdno);
                                }

                                student.put("abslib", abslib);
                                student.put("abslibname", lsnmemo);
                            }
                        } else {
                            if (absorder == absOrder) {
                                student.put("abslib", abslib);
                                student.put("abslibname", lsnmemo);
                            }
                        }
                        jsonArray.put(item);
                    }

                    // If no entry had a code in type "1", the last entry's values (which may be
                    // empty) become the student's code and name.
                    if (abslibname.equals("") && rollcallType.equals("1")) {
                        student.put("abslib", abslib);
                        student.put("abslibname", lsnmemo);
                    }


                    student.put("lsn", abslibname);
                    student.put("absents", jsonArray);
                    rollcallAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Other roles get fresh data from the server instead of merging the result.
                this.loadOptions();
            }
        }
    }


    /**
     * globals has to be set before setupScreen, because the requests and showLibDialog read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globals = AppGlobals.getInstance();
        // Registers this activity with the AppGlobals activity stack.
        globals.pushActivity(this);
        setContentView(R.layout.models_morning_absent_class);

        setupScreen();
    }

    /**
     * The first back press goes through confirmExit and is consumed; repeated key events and other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //點名選項
    protected void loadOptions() {

        // Requests the options, students, absents, leaves and config in one call. Type "1" adds
        // symptoms, and the morning check too when absOrder is -1; other types send absOrder
        // instead.
        try {

            JSONObject params = new JSONObject();
            params.put("simbollib", "1");
            params.put("simbolliball", "1");
            params.put("basyear", "1");
            params.put("seyear", this.userInfo.getSchoolYear());
            params.put("sesem", this.userInfo.getSemester());
            params.put("classid", classId);
            params.put("date", date);
            params.put("student", "1");
            params.put("studentwithabsents", "1");
            params.put("studentwithapp", "1");
            params.put("withabsent", "1");
            params.put("config", "1");
            // For type "1", absorder is never sent; the server gets the morning check and symptoms
            // flags instead.
            if (rollcallType.equals("1")) {
                if (absOrder == -1) {
                    params.put("studentwithmorningcheck", "1");
                }
                params.put("studentwithsymptoms", "1");
            } else {
                params.put("absorder", absOrder);

            }
            params.put("studentwithstdleave", "1");
            if (fromEduhr) {
                params.put("app_schno", this.lessonInfo.optString("schno"));
            }

            // The year is the first character of classId, for example "3" for "301"; an empty
            // classId makes substring throw, and the exception is only printed.
            params.put("year", classId.substring(0, 1));
            if (!StringUtil.isBlank(subNo)) {
                params.put("subno", subNo);
            }

            ApiRequest3 request = new ApiRequest3(this);
            request.request("getoption", globals.getTargetUrlBase(), "web-absent/service/oauth_data/selectoption/select", params, globals.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the collected entries for the class and date, with absOrder added for type "2". With
     * flag 13 on, a submission within 60 seconds of the last accepted one is stopped before any
     * request is made.
     */
    protected void submitRollcall(JSONArray para) {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {

            JSONObject params = new JSONObject();
            params.put("jary", para);
            params.put("date", date);
            params.put("year", this.classId.substring(0, 1));
            params.put("classid", this.classId);
            if (rollcallType.equals("2")) {
                params.put("absorder", absOrder);
            }

            if (this.fromEduhr) {
                params.put("app_schno", this.lessonInfo.optString("schno"));
            }
            if (!StringUtil.isBlank(subNo)) {
                params.put("subno", subNo);
            }

            // 取得班級、節次、組別
            String clsNo = this.classId;
            String lesson = "";
            String subNoOrg = "";
            // Without a lesson admin row, the throttle key falls back to the class id with an
            // empty lesson and group.
            if (lsnAdmin != null) {
                clsNo = lsnAdmin.optString("clsno");
                lesson = lsnAdmin.optString("lesson");
                subNoOrg = lsnAdmin.optString("subno_org");
            }

            // The progress dialog was shown above, so it must be dismissed here before the early
            // return.
            if (isRollcallFeatureOn()) {
                if (!isSubmitAllowed(clsNo, lesson, subNoOrg)) {
                    progressDialog.dismiss();

                    StyledDialogBuilder.with(this)
                            .setMessageText(String.format("距離上次點名尚未超過%d秒，請稍後再試"
                                    , 60))
                            .show();

                    return;
                }
            }

            ApiRequest3 request = new ApiRequest3(this);
            request.request("updateStabsentlsn", globals.getTargetUrlBase(), "web-absent/service/oauth_data/stabsentlsn/update", params, globals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dismisses the progress dialog and shows the server message, or a generic one, in an error
     * dialog.
     */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject extra) {

        AppLog.debug(tag, "ApiName = " + apiName
                + " returnCode = " + returnCode
                + " para = " + extra);

        progressDialog.dismiss();

        try {
            String message;
            if (extra.has("message")) {
                message = extra.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon; for example, "code:text" becomes "text".
            if (message.indexOf(":") != -1) {
                message = message.substring(message.indexOf(":") + 1);
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter for the signing-teacher picker. The selection lives in the activity's
     * selectedTeacher, so it outlives rebinding, and a tap redraws the whole grid.
     */
    public class TeacherAdapter extends BaseAdapter {

        private List teacherList;
        private final LayoutInflater inflater;

        public TeacherAdapter(Context context, List teachers) {
            this.inflater = LayoutInflater.from(context);
            this.teacherList = teachers;
        }

        /**
         * Needed because loadTeachers creates a new list instead of filling the old one.
         */
        public void setTeachers(List teachers) {
            this.teacherList = teachers;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.teacherList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.teacherList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TeacherViewHolder vh;

            View view;
            // Views are inflated only for new rows; recycled views keep their holder in the view
            // tag.
            if (convertView == null) {
                vh = new TeacherViewHolder();
                view = inflater.inflate(R.layout.item_type6, parent, false);

                vh.layout = (LinearLayout) view.findViewById(R.id.layout);
                vh.image = (ImageView) view.findViewById(R.id.img);
                vh.nameText = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);

                view.setTag(vh);
            } else {
                view = convertView;
                vh = (TeacherViewHolder) convertView.getTag();
            }

            JSONObject item = (JSONObject) getItem(position);
            String scname = item.optString("scname");
            String teaname = item.optString("teaname");
            String name = String.format("%s-%s", teaname, scname);

            //已選取顏色
            if (position == selectedTeacher) {
                vh.layout.setBackgroundResource(R.drawable.pub_btn_blue_press40);
                vh.nameText.setTextColor(Color.parseColor("#ffffff"));
                vh.image.setVisibility(View.VISIBLE);
            } else {
                vh.layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke10);
                vh.nameText.setTextColor(Color.parseColor("#000000"));
                vh.image.setVisibility(View.GONE);
            }


            // Each bind replaces the tap listener so that it stores this row's position.
            vh.layout.setOnClickListener((view2) -> {
                selectedTeacher = position;
                notifyDataSetChanged();
            });

            vh.nameText.setText(name);

            return view;
        }

        /**
         * Caches the three views of a row, so a recycled view is not searched again with
         * findViewById.
         */
        public final class TeacherViewHolder {
            AlleTextView nameText;
            ImageView image;
            LinearLayout layout;
        }
    }
}
