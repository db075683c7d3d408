package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiRequest3;
import app.auth.AuthHelper;
import app.core.ApiErrorListener;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.core2.SemesterStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.base.BaseActivity;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.DensityUtil;
import app.ui.ViewStyler;
import app.user.ClassInfo;
import app.user.SemesterTerm;
import app.user.UserInfo;

import headshot.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AbsentMainActivity extends BaseActivity
        implements ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {
    /**
     * Keeps only the text after the last dot of the runtime class name, e.g.
     * "a.b.AbsentMainActivity" gives "AbsentMainActivity"; with no dot, lastIndexOf returns -1 and
     * the whole name is kept.
     */
    private final String className = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ArrayList absentItems = new ArrayList();
    private ArrayList absentList = new ArrayList();
    private ArrayList extraList = new ArrayList();
    private ArrayList checkedItems = new ArrayList();
    private CardView absentStopCard;
    private ProgressDialog progressDialog;
    /**
     * Computed once when the activity is constructed, so it does not advance if the screen stays
     * open past the moment it was taken.
     */
    private String date = DateTools.currentTimestamp(8);
    private AlleTextView emptyText;
    /**
     * These filters are compared against the string "1" to switch a section on; any other value
     * leaves it off.
     */
    String clsIdFilter = "0";
    String absentTypeFilter = "0";
    String lateTypeFilter = "0";
    private String statsType = "2";
    private String dateText;
    private String approveFlag = "";

    private List semesterList;
    private List classList;
    private boolean isAdminMode = false;
    private String sessionKey = DateTools.currentTimestamp(8);
    private List absentRecords = new ArrayList();
    private List leaveItems = new ArrayList();
    private String currentStatus = "1";
    private boolean listLoaded = false;

    private AlleTextView absSemText;
    private AlleTextView absClsText;
    private RecyclerView headerRecyclerView;
    private RecyclerView morningRecycler;
    private AlertDialog batchDialog;

    private String schoolYear;
    private String semester;


    private LinearLayout absClsBtn;
    private ArrayList absentDetails = new ArrayList();
    private UserInfo userInfo;
    private ClassInfo classInfo;
    private String classId;
    private boolean featureOpen = false;
    private boolean isFromMsg;
    private final HashMap hiddenMap = new HashMap();
    AbsentMainAdapter absentListAdapter;
    AbsentListAdapter dateAdapter;
    GroupedAbsentAdapter childAdapter;
    private AlleTextView leaveEmptyText;
    private boolean dataLoaded = false;
    float density;
    float cornerRadius;

    private ArrayList absenceList = new ArrayList();

    private ParListAdapter highSchoolAdapter;
    private ArrayList parentList = new ArrayList();
    private MsgAdapter libAdapter;
    private JSONObject currentStudent;
    private AbsentStdAdapter filterAdapter;
    private AbsentAdapter recordAdapter;
    int batchCount = 0;
    int batchFailed = 0;

    /**
     * Builds and shows the batch-approve dialog for the records in absentRecords whose "checked"
     * flag is true.
     */
    private void showBatchConfirmDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        TextView contentText = (AlleTextView) dialogView.findViewById(R.id.contentText);
        AlleTextView emsText = (AlleTextView) dialogView.findViewById(R.id.emsText);
        EditText memoEdit = (EditText) dialogView.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = (ConstraintLayout) dialogView.findViewById(R.id.confirmBtn);
        AlleTextView hintText = (AlleTextView) dialogView.findViewById(R.id.hintText);

        ViewStyler.with(this).backgroundColor("#ffffff").radius(4).stroke(1, "#d8d8d8").corners(8, 8, 8, 8).applyTo(memoEdit);
        ViewStyler.with(this).pressedColors("#e2e6ed", "#b4b8bd").radius(4).corners(4, 4, 8, 8).applyTo(cancelBtn);
        ViewStyler.with(this).pressedColors("#0c51bf", "#094098").radius(4).corners(4, 4, 8, 8).applyTo(confirmBtn);

        // The counters start from zero each time the dialog opens, so totals from an earlier batch
        // do not carry into this one.
        batchCount = 0;
        batchFailed = 0;

        // 計算勾選的假單數量
        int count = 0;
        for (int i = 0; i < absentRecords.size(); i++) {
            JSONObject item = (JSONObject) absentRecords.get(i);
            if (item.optBoolean("checked")) {
                count++;
            }
        }

        // With nothing checked, only a notice is shown and the confirm dialog is never built, so
        // approveFlag keeps its previous value.
        if (count == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請先選擇假單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        contentText.setText(String.format("確定要批次核准 %d筆假單？", count));
        memoEdit.setVisibility(View.GONE);
        emsText.setVisibility(View.GONE);
        approveFlag = "1";

        // The hint row is shown only when running under this exact package name.
        if (this.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        batchDialog = builder.create();
        // A transparent window background lets the rounded corners of the inflated layout show
        // instead of the default dialog frame.
        batchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a repeated tap so the same batch is not submitted twice.
                if (AppGlobals.getInstance().isRapidTap()) {
                    return;
                }
                // A fresh progress dialog is created for every confirm; touching outside it does
                // not dismiss it while requests go out.
                setProgressDialog(AbsentMainActivity.this,
                        new ProgressDialog(AbsentMainActivity.this));
                getProgressDialog(AbsentMainActivity.this)
                        .setMessage(AbsentMainActivity.this.getString(R.string.loading));
                getProgressDialog(AbsentMainActivity.this).setCanceledOnTouchOutside(false);
                getProgressDialog(AbsentMainActivity.this).show();

                // 批次核准所有勾選的假單
                for (int i = 0;
                     i < getAbsentRecords(AbsentMainActivity.this).size(); i++) {
                    JSONObject leave = (JSONObject)
                            getAbsentRecords(AbsentMainActivity.this).get(i);
                    if (leave.optBoolean("checked")) {
                        batchCount++;
                        int leaveId = leave.optInt("id");
                        auditLeave(leaveId);
                    }
                }

                getDialog(AbsentMainActivity.this).dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog(AbsentMainActivity.this).dismiss();
            }
        });

        batchDialog.show();
    }

    static void setSeYear(AbsentMainActivity absentMainActivity, String data) {
        absentMainActivity.schoolYear = data;
    }


    private void showPhotoDialog(String title, String imageUrl) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_absent_main_pic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        TextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        PhotoView pic = (PhotoView) dialogView.findViewById(R.id.pic);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);

        // Zoom steps are 1x, 2x and 4x.
        pic.setMinimumScale(1.0f);
        pic.setMediumScale(2.0f);
        pic.setMaximumScale(4.0f);

        titleText.setText(title);
        // The height is computed with integer division before multiplying, e.g. a page size of
        // 1004 gives (1004 / 5) * 4 = 200 * 4 = 800.
        Glide.with(this)
                .load(imageUrl)
                .apply(new RequestOptions()
                        .override(AppGlobals.getInstance().getRetryCount(),
                                (AppGlobals.getInstance().getPageSize() / 5) * 4))
                .into(pic);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ViewStyler.with(this)
                .pressedColors("#e2e6ed", "#b4b8bd")
                .radius(4)
                .corners(4, 4, 8, 8)
                .applyTo(cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    static void setProgressDialog(AbsentMainActivity absentMainActivity, ProgressDialog progressDialog) {
        absentMainActivity.progressDialog = progressDialog;
    }

    /**
     * A rapid repeat tap returns before any view is inflated or any load starts.
     */
    private void showEmergencyDialog(JSONObject student) throws JSONException {
        if (AppGlobals.getInstance().isRapidTap()) {
            return;
        }
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_morning_absent_emergency, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // The student is stored on the activity, so it remains available after this method
        // returns.
        this.currentStudent = student;
        loadYearLessons(student.optString("year"));
        loadNotifications(student);

        ImageView closeBtn = (ImageView)
                dialogView.findViewById(R.id.closeBtn);
        RoundedImageView image = (RoundedImageView) dialogView
                .findViewById(R.id.image);
        TextView nameText = (AlleTextView)
                dialogView.findViewById(R.id.nameText);
        CardView libLayout = (CardView)
                dialogView.findViewById(R.id.libLayout);
        TextView libText = (AlleTextView)
                dialogView.findViewById(R.id.libText);
        TextView teaText = (AlleTextView)
                dialogView.findViewById(R.id.teaText);
        AlleTextView historyText = (AlleTextView) dialogView
                .findViewById(R.id.historyText);

        // These fields are replaced by the views of the newest dialog each time one opens.
        this.morningRecycler = (RecyclerView) dialogView
                .findViewById(R.id.recyclerView);
        morningRecycler.setLayoutManager(new LinearLayoutManager(this));
        morningRecycler.setAdapter(libAdapter);

        this.headerRecyclerView = (RecyclerView) dialogView
                .findViewById(R.id.parRecyclerView);
        headerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        headerRecyclerView.setAdapter(highSchoolAdapter);

        String stuName = student.optString("name");
        String stuClassName = student.optString("classname");
        String stdNo = student.optString("no");
        // The variable named gender holds "abslibname", and that value is what fills libText.
        String gender = student.optString("abslibname");

        // E.g. name "A", classname "101" and no "5" give "A(101 5號)".
        String titleText = String.format("%s(%s %s號)", stuName, stuClassName, stdNo);
        int stdId = student.optInt("id");
        StudentRepository.with(this).load(stdId);

        ViewStyler.with(this)
                .backgroundColor("#5c6072")
                .radius(5)
                .corners(4, 4, 4, 4)
                .applyTo(historyText);

        AvatarLoader.loadPhoto(
                image,
                this.userInfo.getSchoolCode(),
                stdId
        );
        String seColor = student.optString("abslib");
        String absNote = String.format(
                "%s老師 %s紀錄",
                student.optString("con_username"),
                DateTools.formatByStyle(student.optString("con_time"), false, "4")
        );

        JSONArray lsns = student.optJSONArray("lsns");
        String periodText = "";
        // Joins the period names with "、", e.g. ["1","2","3"] gives "1、2、3"; a missing or empty
        // array leaves the text empty.
        if (lsns != null) { // 串接節次名稱
            for (int i = 0; i < lsns.length(); i++) {
                String lsn = lsns.getString(i);
                periodText = periodText.isEmpty()
                        ? lsn
                        : String.format("%s、%s", periodText, lsn);
            }
        }

        // A missing "parbasarray" yields an empty list, so the parent list is cleared rather than
        // left over from the previous student.
        JSONArray parBasArray = student.has("parbasarray")
                ? student.getJSONArray("parbasarray")
                : new JSONArray();
        parentList = new ArrayList();
        for (int i = 0; i < parBasArray.length(); i++) {
            JSONObject item = parBasArray.getJSONObject(i);
            // 把 stdid 塞進每個 item
            item.put("stdid", stdId);
            parentList.add(item);
        }
        highSchoolAdapter.notifyDataSetChanged();

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // ends this method before the dialog is shown.
        libLayout.setCardBackgroundColor(
                Color.parseColor(AuthHelper.colorOf(seColor))
        );

        nameText.setText(titleText);
        libText.setText(gender);
        teaText.setText(absNote);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    static String[] getSemesterNames(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.buildSemesterNames();
    }

    static String[] getYearSemesterNames(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.buildYearSemesterNames();
    }

    static void openStatsFilter(AbsentMainActivity absentMainActivity, JSONObject obj, String data) {
        absentMainActivity.startFilterWithType(obj, data);
    }

    static void openDetailAt(AbsentMainActivity absentMainActivity, int data) {
        absentMainActivity.openStdDetail(data);
    }

    static void reloadData(AbsentMainActivity absentMainActivity) {
        absentMainActivity.showAbsentListDialog();
    }

    static void loadRecordWith(
            AbsentMainActivity absentMainActivity,
            int id,
            String status,
            String note
    ) {
        absentMainActivity.showConfirmDialog(id, status, note);
    }

    /**
     * The request is still sent even if building a parameter throws; the exception is only
     * printed.
     */
    private void postSsoLogin(String method) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", method);
            // Only the "ntpc_highschool_login" method adds the "rollcall" target.
            if ("ntpc_highschool_login".equals(method)) {
                params.put("target", "rollcall");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).post(
                method,
                AppGlobals.getInstance().getTargetUrlBase(),
                "web-app_program/service"
                        + "/oauth_data/qrcode_sso/insert",
                params,
                AppGlobals.getInstance().getPushToken());
    }

    static void openBatchConfirm(AbsentMainActivity absentMainActivity) {
        absentMainActivity.showBatchConfirmDialog();
    }

    static void openPhotoDialog(AbsentMainActivity absentMainActivity, String title, String image) {
        absentMainActivity.showPhotoDialog(title, image);
    }

    static void openEmergencyDialog(
            AbsentMainActivity absentMainActivity,
            JSONObject obj
    ) throws JSONException {
        absentMainActivity.showEmergencyDialog(obj);
    }

    static void postSsoMethod(AbsentMainActivity absentMainActivity, String data) {
        absentMainActivity.postSsoLogin(data);
    }


    /**
     * Lessons are loaded only when the absent or late filter is on. Status "4" or admin mode uses
     * the manager variant, and everyone else uses the teacher variant.
     */
    private void applyRoleActions() {
        if (this.absentTypeFilter.equals("1") || this.lateTypeFilter.equals("1")) {
            if (this.currentStatus.equals("4") || this.isAdminMode) {
                loadManagerRollCallLessons();
            } else {
                loadTeaRollCallLessons();
            }
        }

        if (this.clsIdFilter.equals("1")) {
            loadRfidAttendGroup();
        }

        // Day statistics load only for status "4" or a homeroom teacher.
        if (this.currentStatus.equals("4") || AccountManager.with(this).isHomeroomTeacher()) {
            loadDayStats();
        }
    }


    /**
     * The names come from classList and keep its order, so index i in the result matches
     * classList.get(i).
     */
    private String[] buildSemesterNames() {
        String[] categories = new String[classList.size()];
        for (int i = 0; i < this.classList.size(); i++) {
            ClassInfo item = (ClassInfo) this.classList.get(i);
            categories[i] = item.getName();
        }
        return categories;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        this.isFromMsg = intent.getBooleanExtra("isFromMsg", false);
        this.dateText = intent.getStringExtra("method");
    }

    /**
     * Also replaces semesterList, so the labels and semesterList stay aligned by index.
     */
    private String[] buildYearSemesterNames() {
        this.semesterList = SemesterStore.getInstance(this).filterPreviousTerms(
                "6",
                userInfo.getSchoolYear(),
                userInfo.getSemester()
        );
        String[] categories = new String[semesterList.size()];
        for (int i = 0; i < this.semesterList.size(); i++) {
            SemesterTerm item = (SemesterTerm) this.semesterList.get(i);
            // E.g. year "110" and semester "1" give "110學年度 第1學期".
            categories[i] = String.format("%s學年度 第%s學期", item.getYear(), item.getSemester());
        }
        return categories;
    }

    private void startStatsFilterActivity(JSONObject info, String filterType) {
        Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", info.toString());
        intent.putExtra("stats_type", "0");
        intent.putExtra("type", filterType);
        startActivity(intent);
    }

    /**
     * When statsType is "0", startStatsFilterActivity is used; otherwise the current statsType is
     * forwarded to the filter screen.
     */
    private void startFilterWithType(JSONObject model, String filterType) {
        if (this.statsType.equals("0")) {
            startStatsFilterActivity(model, filterType);
        } else {
            Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
            intent.putExtra("data", model.toString());
            intent.putExtra("stats_type", this.statsType);
            intent.putExtra("type", filterType);
            startActivity(intent);
        }
    }


    private void initAdapters() {
        userInfo = AccountManager.with(this).getUser();
        recordAdapter = new AbsentAdapter(this);
        progressDialog = new ProgressDialog(this);
        classInfo = AccountManager.current().getHomeroomClass();
        libAdapter = new MsgAdapter(this);
        highSchoolAdapter = new ParListAdapter(this);
        filterAdapter = new AbsentStdAdapter(this);
        absentListAdapter = new AbsentMainAdapter(this);
        dateAdapter = new AbsentListAdapter(this);
        childAdapter = new GroupedAbsentAdapter(this);

        density = DensityUtil.pxToDp(getResources()
                .getDimension(R.dimen.margin_half), this);
        cornerRadius = DensityUtil.pxToDp(getResources()
                .getDimension(R.dimen.margin), this);
        // This must run before the isFromMsg check below, which reads the values it sets.
        readIntentExtras();
        initRoleFlags();
        setupNavigationBar();
        showModelDateBar();
        showDateBar();
        bindViews();
        styleButtons();
        setListeners();
        // The && skips reading dateText unless isFromMsg is true; a message launch without a
        // "method" extra leaves dateText null.
        if (this.isFromMsg && this.dateText
                .equals("auditstdleave")) {
            setViewState(1);
        }

        loadOptions();
        if (AppGlobals.getInstance().getPermissionMap()
                .containsKey("stdbasicmgt_position")) {
            loadSignRollCalls();
        }
        // The stop-lesson card needs both the "absent_stop_lsn" permission and either status "4"
        // or a homeroom teacher; otherwise it is hidden.
        if (AppGlobals.getInstance().getPermissionMap()
                .containsKey("absent_stop_lsn") &&
                (this.currentStatus
                        .equals("4") ||
                        AccountManager.with(this).isHomeroomTeacher())) {
            absentStopCard.setVisibility(View.VISIBLE);
            loadStopLesson();
        } else {
            absentStopCard.setVisibility(View.GONE);
        }
    }

    /**
     * In the status "4" or admin branch, classList must already be non-null. In that branch the
     * first visible class becomes the default, and an empty list leaves featureOpen false with the
     * class label unchanged.
     */
    private void updateSemesterHeader() {
        schoolYear = userInfo.getSchoolYear();
        semester = userInfo.getSemester();
        String headerText = String.format("%s學年度 第%s學期", schoolYear, semester);
        absSemText.setText(headerText);
        if (this.currentStatus.equals("4") || isAdminMode) {
            if (this.classList.size() < 1) {
                featureOpen = false;
            } else {
                ClassInfo first = (ClassInfo) this.classList.get(0);
                absClsText.setText(first.getName());
                classId = first.getId();
                featureOpen = true;
            }
        } else if (this.classInfo != null && AccountManager.with(this).isHomeroomTeacher()) {
            absClsText.setText(classInfo.getName());
            classId = classInfo.getId();
            featureOpen = true;
            absClsBtn.setVisibility(View.GONE);
            statsType = "0";
        } else {
            statsType = "9";
        }
    }

    private void onQueryClick(View view) {
        finishActivity();
    }

    static String getClassTag(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.className;
    }

    /**
     * Adds seyear and sesem directly onto the stored item before passing it on; 1991 is the
     * request code for the returned result.
     */
    private void openStdDetail(int position) {
        JSONObject item = (JSONObject) this.absentDetails.get(position);
        try {
            item.put("seyear", schoolYear);
            item.put("sesem", semester);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, AbsentStdDetailActivity.class);
        intent.putExtra("data", item.toString());
        startActivityForResult(intent, 1991);
    }

    static AlleTextView getSemesterText(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.absClsText;
    }


    /**
     * Despite the name, this builds the visible class list. A class is dropped only when hiddenMap
     * maps its key to true; a missing key or false keeps it.
     */
    private List loadSemesters() {
        List allClasses = TeacherClassStore.getInstance(this).getMyClasses();
        classList = new ArrayList();

        for (int i = 0; i < allClasses.size(); i++) {
            ClassInfo classInfo = (ClassInfo) allClasses.get(i);
            String key = classInfo.getKey();
            if (!this.hiddenMap.containsKey(key) ||
                    !((Boolean) this.hiddenMap.get(key)).booleanValue()) {
                classList.add(classInfo);
            }
        }
        return classList;
    }

    static List getSemesterList2(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.classList;
    }

    /**
     * Replaces leaveItems with a new list built from the array, then shows the empty label when
     * that list is empty.
     */
    private void bindLeaveList(JSONArray absents) throws JSONException {
        ArrayList absentList = new ArrayList();
        for (int i = 0; i < absents.length(); i++) {
            JSONObject record = absents.getJSONObject(i);
            absentList.add(record);
        }
        this.leaveItems = absentList;
        this.dateAdapter.notifyDataSetChanged();

        if (leaveItems.size() < 1) {
            leaveEmptyText.setVisibility(View.VISIBLE);
        } else {
            leaveEmptyText.setVisibility(View.GONE);
        }
    }

    /**
     * The display list is rebuilt in a fixed order: header rows, then filtered records, then every
     * entry of extraList.
     */
    public void refreshDisplayList() throws JSONException {
        this.absentItems = new ArrayList();

        // 日期 header
        if (this.clsIdFilter.equals("1")) {
            if (this.currentStatus.equals("4") || AccountManager.with(this).isHomeroomTeacher()) {
                if (this.checkedItems.size() > 0) {
                    for (int i = 0; i < this.checkedItems.size(); i++) {
                        JSONObject gp = (JSONObject) this.checkedItems.get(i);
                        // Each checked item is flagged as a header in place, so it keeps that flag
                        // in checkedItems too.
                        gp.put("isHeader", true);
                        this.absentItems.add(gp);
                    }
                } else {
                    // Without checked items, a single header is added for the current date. The
                    // class id is attached only when statsType is "0".
                    JSONObject header = new JSONObject();
                    header.put("isHeader", true);
                    header.put("date", this.date);
                    if (this.statsType.equals("0")) {
                        header.put("classid", this.classId);
                    }
                    this.absentItems.add(header);
                }
            }
        }

        // 缺曠紀錄
        for (int i = 0; i < this.absentList.size(); i++) {
            JSONObject record = (JSONObject) this.absentList.get(i);
            // Only whether the "absorder" key exists matters here: a present key with value 0
            // still counts as ordered.
            Integer absOrder = record.has("absorder") ? record.optInt("absorder") : null;

            // Records without "absorder" show only when absentTypeFilter is "1"; records with it
            // show only when lateTypeFilter is "1".
            if (absOrder == null ? this.absentTypeFilter.equals("1") : this.lateTypeFilter.equals("1")) {
                this.absentItems.add(record);
            }
        }

        // Extra entries are appended after the records without any filtering.
        for (int i = 0; i < this.extraList.size(); i++) {
            JSONObject stop = (JSONObject) this.extraList.get(i);
            this.absentItems.add(stop);
        }

        if (this.absentItems.size() < 1) {
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.emptyText.setVisibility(View.GONE);
        }
        this.recordAdapter.notifyDataSetChanged();
    }
}
