/*
 * Runs the attendance screen, which setViewState switches among three views: a rollcall view (0),
 * a three-tab leave view (1) and a morning-check fragment (2). onCreate calls initAdapters, which
 * binds the views and sends the getoption request. Replies come back into onSuccess2 or onFailure
 * under the api name given to each ApiRequest3 call; each branch fills one of the activity's
 * lists, notifies the adapter that shows it, and often sends the next request in a chain such as
 * getoption, then getstats, then the rollcall lesson requests. The adapters built in initAdapters
 * keep no copy of their rows: they read those lists through the static getters on every count and
 * bind, so a list must be replaced before its adapter is notified. The getoption settings
 * (clsIdFilter, absentTypeFilter, lateTypeFilter, isAdminMode) and the role in currentStatus
 * decide which requests run, which rows refreshDisplayList merges and which screen a row click
 * opens.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.makeramen.roundedimageview.RoundedImageView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.SemesterStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.feature.FeatureFlags;
import app.listener.ApiCallback;
import app.ui.DensityUtil;
import app.ui.ViewStyler;
import auth.AuthHelper;
import base.BaseActivity;
import headshot.AvatarLoader;
import user.ClassInfo;
import user.SemesterTerm;
import user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.absent.morning_check.fragment.AbsentMorningCheckFragment;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentClsDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Main screen of the absence / rollcall module.
 */
public class AbsentMainActivity extends BaseActivity implements
        ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {

    /**
     * Simple class name, used as the AppLog tag and returned by getClassTag. It is everything
     * after the last dot of the full name, so a name ending in ".AbsentMainActivity" gives
     * "AbsentMainActivity". A name with no dot gives the whole name, because lastIndexOf returns
     * -1 and the start becomes 0.
     */
    private final String className = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);

    // Filter / display state
    private String actionType;
    /**
     * School year of the statistics tab. updateSemesterHeader sets it from the user, setSeYear
     * replaces it when a term is picked, loadSmsCalc sends it as seyear, and openStdDetail writes
     * it into the detail data.
     */
    private String schoolYear;
    /**
     * Semester paired with schoolYear. It is set in the same places and sent with it as sesem.
     */
    private String semester;
    /**
     * Copied from the config key late_mgt in handleConfigResponse. When it is "1",
     * applyRoleActions requests the RFID attend groups and refreshDisplayList puts date header
     * rows at the top of the rollcall list.
     */
    String clsIdFilter = "0";
    /**
     * Copied from the config key leave_mgt. When it is "1", each morning header row also shows the
     * grid with the leaving-school sign counts sign2_read and sign2_nodata.
     */
    String leaveMgt = "0";
    /**
     * Copied from rollcall_status1. When it is "1", refreshDisplayList keeps records that have no
     * absorder, onTeaRollCallLoaded may add the class rollcall row, and applyRoleActions loads
     * lesson data.
     */
    String absentTypeFilter = "0";
    /**
     * Copied from rollcall_status2. When it is "1", refreshDisplayList keeps records that carry an
     * absorder and onTeaRollCallLoaded adds one row per lesson from lsnadms.
     */
    String lateTypeFilter = "0";
    /**
     * Read from sysconfig is_dayset_yo; it stays false when the reply has no sysconfig object.
     */
    boolean daySetEnabled = false;
    /**
     * Statistics scope sent to the server. It stays "2" for status "4" and admin users.
     * updateSemesterHeader sets "0" for a homeroom teacher with a class and "9" for everyone else.
     * With "9" loadRfidAttendGroup sends nothing; with "0" the requests and the date header row
     * carry classid.
     */
    private String statsType = "2";
    /**
     * Deadline from rollcall_etime1. The school-wide class rollcall row shows it through
     * DateTools.formatTime unless feature flag 3 is on.
     */
    private String rollcallEndTime = "";
    /**
     * Set to "1" for approve or "2" for reject when a confirm dialog opens. The updateAbs reply
     * reads it to choose between the approve and the return success message.
     */
    private String approveFlag = "";
    /**
     * Set true in handleConfigResponse when the user's teacher id appears in rollcall_teaids1; it
     * is not reset there. Wherever it is read it gets the same treatment as status "4": manager
     * lesson loading, school-wide rows and auth "4" passed to rollcall screens.
     */
    private boolean isAdminMode = false;
    /**
     * Copied from tea_rollcall_for_all. Only its comparison with "1" is used, to set
     * hasRollCallTab.
     */
    private String roleFilter = "0";
    /**
     * When true, onTeaRollCallLoaded adds the header row with the another-class rollcall button
     * for sch-role status "3" users who are not homeroom teachers.
     */
    private boolean hasRollCallTab = false;
    private boolean hasRollCallTab2;
    /**
     * Number of unapproved leave records that are not deleted. buildMenuItems puts it as the count
     * on the first leave tab.
     */
    private int leaveCount = 0;
    /**
     * Index of the last leave tab that onTabSelected actually loaded. A refused tab returns before
     * this is updated, so its notice dialog can send the user back to this index.
     */
    private int selectedIndex = 0;
    private int tabIndex = 0;
    /**
     * True when the activity was started with isFromMsg. Together with method auditstdleave it
     * opens the leave view at start.
     */
    private boolean isFromMsg = false;
    /**
     * True when any basyear entry in the getoption reply has schtype "4"; it is only filled for
     * the one package name checked in handleConfigResponse. Tab 2 uses it for the moved-feature
     * notice and to show hintText.
     */
    private boolean dataLoaded = false;
    private String searchText = "";
    int startIndex = 0;
    int endIndex = 0;


    // Core data collections
    private List absentRecords2 = new ArrayList<>();  // Leave records, newest first
    /**
     * Rows of the leave query tab. bindLeaveList swaps in a new list, and AbsentListAdapter reads
     * it by position.
     */
    private List leaveItems = new ArrayList<>();
    /**
     * Terms for the year-semester picker. The list is rebuilt each time the picker opens, so the
     * chosen index matches the list the names came from. It is null until the first build.
     */
    private List semesterList;                        // Year-semester selection list
    /**
     * Classes the user may pick for the statistics tab. It is null until loadClasses runs, and
     * updateSemesterHeader and buildClassNames read it, so loadClasses must come first.
     */
    private List classList;                           // Class selection list

    /**
     * Most recent confirm dialog from showConfirmDialog or showBatchConfirmDialog. The button
     * handlers dismiss it through getDialog.
     */
    private AlertDialog batchDialog;
    /**
     * Tab entries built by buildMenuItems; each call creates a new list.
     */
    private ArrayList absentItems2;

    // Role / auth
    private UserInfo userInfo;
    /**
     * Homeroom class of the user from AccountManager. It may be null, and each use checks it
     * first.
     */
    private ClassInfo classInfo;
    /**
     * Role code from AuthHelper.getAuthStatus; it is "1" until initRoleFlags runs. "4" unlocks the
     * manager paths, and "3" with class info passes class details to the morning check.
     */
    private String currentStatus = "1";
    /**
     * Decides in bindViews whether addBtn2 is shown. Only initRoleFlags sets it, and only to true.
     */
    private boolean canAddLeave = false;

    // Data lists
    private ArrayList absentItems = new ArrayList<>();
    /**
     * School-wide lesson statistics from getManagerRollcallLesson, each tagged with itemtype
     * nablsn_stat.
     */
    private ArrayList absentList = new ArrayList<>();
    /**
     * Rows from onTeaRollCallLoaded: the class rollcall row, rollcall header rows and teacher
     * lesson rows. They are appended after the absentList rows.
     */
    private ArrayList extraList = new ArrayList<>();
    /**
     * RFID attend group rows from onRfidGroupLoaded. When the list is not empty they replace the
     * single date header.
     */
    private ArrayList checkedItems = new ArrayList<>();
    /**
     * Students absent today, from the getAbsentList reply. The banner count, the absence list
     * dialog and AbsentStdAdapter all use it.
     */
    private ArrayList absentRecords = new ArrayList<>();
    /**
     * Rebuilt by loadHeaderRows; each child row is given its header's stdid.
     */
    private ArrayList absentDetails = new ArrayList<>();  // Student header rows followed by their records
    private ArrayList studentList = new ArrayList<>();
    /**
     * Parents of the student in the open emergency dialog, each carrying that student's stdid.
     * ParListAdapter reads it.
     */
    private ArrayList parentList = new ArrayList<>();
    private final HashMap stateMap = new HashMap<>();
    /**
     * Student of the open emergency dialog. Parent reminders are sent for this student, and the
     * insertNoti reply reloads its notifications.
     */
    private JSONObject currentStudent;

    // Adapters
    private AbsentAdapter recordAdapter;
    /**
     * Lists absentRecords in the absence dialog.
     */
    private AbsentStdAdapter filterAdapter;
    private ParListAdapter parListAdapter;
    /**
     * Leave query tab adapter over leaveItems.
     */
    AbsentListAdapter dateAdapter;
    AbsentMainAdapter absentListAdapter; // Leave records
    /**
     * Statistics grid adapter. It is only created in the stats branch of handleConfigResponse;
     * otherwise it stays null and absentStat replies are ignored.
     */
    private RecyclerAdapter dataLoader;
    /**
     * Notification history adapter over absenceList.
     */
    private MsgAdapter libAdapter;
    GroupedAbsentAdapter childAdapter; // Grouped absence details
    /**
     * Shared progress dialog. Some paths show this instance, while others first replace the field
     * with a new one. Replies dismiss whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;

    // UI references
    private LinearLayout rollcallLayout;
    private LinearLayout rollcallAbsentLayout;
    private LinearLayout layoutState2;        // Morning check layout
    /**
     * Banner text giving the number of students absent today.
     */
    private AlleTextView absentCountText;
    /**
     * Empty-state text for the rollcall list.
     */
    private AlleTextView emptyText;
    private RecyclerView headerRecyclerView;
    private RecyclerView classRecyclerView;
    private FunctionTag functionTag;
    /**
     * Text of the banner that counts cadre rollcalls waiting for approval.
     */
    private AlleTextView signRollCallText;
    private LinearLayout absentLayout;
    private LinearLayout signRollCallLayout;
    private LinearLayout addBtn;
    private LinearLayout addBtn2;
    private LinearLayout absMenuLayout;
    private LinearLayout absSemBtn;
    private LinearLayout absClsBtn;
    private LinearLayout searchBtn;
    private AlleTextView absSemText;
    /**
     * Shows the selected class name on the statistics tab.
     */
    private AlleTextView absClsText;
    CardView approveMultiSendBtn;
    RelativeLayout approveMultiSendLayout;
    AlleTextView approveSelectAllText;  // Select-all button text
    AlleTextView approveSelectCountText; // "Selected N items" label
    /**
     * High-school rollcall button; it becomes visible only with the ntpc_highschool_rollcall
     * permission.
     */
    private LinearLayout highSchoolRollcallBtn;

    /**
     * Leave tab bar. showTabFragment replaces it each time, and loadLeaveRecords pushes new items
     * into whichever instance is current.
     */
    private TabFragment tabFragment;
    private RecyclerView absentRecyclerView;
    private AlleTextView leaveEmptyText;
    private AlleTextView hintText;

    // Stop-lesson banner
    private CardView absentStopCard;
    private LinearLayout stopLsnLayout;
    private AlleTextView stopLsnText;

    /**
     * margin_half converted to dp; used as the corner radius of the date chips.
     */
    float density;
    /**
     * margin converted to dp; used as the left and right padding of the date chips.
     */
    float cornerRadius;
    /**
     * Notification list inside the emergency dialog.
     */
    private RecyclerView morningRecycler;

    /**
     * Returns absentRecords, the students absent today. The list object itself is returned, so
     * callers must call again after a getAbsentList reply swaps it.
     */
    static ArrayList getStdItems(AbsentMainActivity activity) {
        return activity.absentRecords;
    }

    /**
     * The first call adds a date bar; later calls replace it, so the container never holds more
     * than one. Each call builds a new bar from the current leaveDate.
     */
    private void showDateBar() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        // commitAllowingStateLoss lets this run even after the activity state was saved, where a
        // plain commit would throw; the change may then be lost on restore.
        if (mFragmentManager.findFragmentById(R.id.absentModeldatebarLayout) == null) {
            mTransaction.add(R.id.absentModeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, leaveDate));
            mTransaction.commitAllowingStateLoss();
        } else {
            mTransaction.replace(R.id.absentModeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, leaveDate));
            mTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the flat header-and-child list used by GroupedAbsentAdapter and openStdDetail.
     */
    static ArrayList getAbsentDetails(AbsentMainActivity activity) {
        return activity.absentDetails;
    }

    /**
     * Handles the unapproved reply. It filters, counts, refreshes the tab badge and sorts before
     * notifying, so the adapter sees the final order in one pass.
     */
    private void loadLeaveRecords(JSONArray items) throws JSONException {
        absentRecords2 = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            // Records with del "1" are dropped. A missing del reads as an empty string, so the
            // record stays. Example: three records with del "", "1" and "0" keep two, and
            // leaveCount becomes 2.
            if (!"1".equals(obj.optString("del"))) {
                absentRecords2.add(obj);
            }
        }
        leaveCount = absentRecords2.size();
        try {
            // buildMenuItems reads leaveCount, so the count must be set first. tabFragment is null
            // until the leave view has been opened, and the catch turns the call into a no-op
            // then.
            tabFragment.setItems(buildMenuItems());
        } catch (Exception e) {
            // the tab bar is only refreshed when it is available
        }
        // Sorts newest first by comparing con_time as text in reverse. This follows time order
        // only while every con_time uses the same fixed-width layout. A missing con_time reads as
        // an empty string and sorts last.
        Collections.sort(absentRecords2, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                return second.optString("con_time").compareTo(first.optString("con_time"));
            }
        });
        absentListAdapter.notifyDataSetChanged();
        if (absentRecords2.size() < 1) {
            leaveEmptyText.setVisibility(View.VISIBLE);
        } else {
            leaveEmptyText.setVisibility(View.GONE);
        }
        // The label is reset because the list now holds the reply's objects, so earlier ticks on
        // the old objects no longer count.
        approveSelectCountText.setText("請勾選假單");
    }

    /**
     * Returns absSemText so the picker callback can update the term label.
     */
    static AlleTextView getSemText(AbsentMainActivity activity) {
        return activity.absSemText;
    }

    /**
     * Sets canAddLeave before bindViews reads it. Status "4" or an AccountManager admin gets true;
     * anyone else keeps the default false.
     */
    private void initRoleFlags() {
        currentStatus = AuthHelper.getAuthStatus();
        if (currentStatus.equals("4")) {
            canAddLeave = true;
        } else if (AccountManager.getInstance(this).isAdmin()) {
            canAddLeave = true;
        }
    }

    /**
     * Returns the list behind the term picker. Its indexes match the names that
     * getYearSemesterNames produced when the same picker opened.
     */
    static List getSemesterList(AbsentMainActivity activity) {
        return activity.semesterList;
    }

    /**
     * Needs the views from bindViews, which initAdapters runs just before. addBtn and addBtn2 get
     * the same oval style so they look alike.
     */
    private void styleButtons() {
        ViewStyler.with(this)
                .gradient(new String[]{"#20a8b4", "#345bdd"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .applyTo(stopLsnLayout);

        ViewStyler.with(this).shape(ViewStyler.OVAL).backgroundColor("#55af8d").applyTo(new View[]{addBtn, addBtn2});
        ViewStyler.with(this).shape(ViewStyler.OVAL).backgroundColors("#3072D2", "#803072D2").applyTo(highSchoolRollcallBtn);
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(3.0f).stroke(1.0f, "#9E9E9E")
                .padding(3.0f, 3.0f, 5.0f, 5.0f).applyTo(new View[]{absSemBtn, absClsBtn});
    }

    /**
     * Returns the semester for the picker callback's label.
     */
    static String getSemester(AbsentMainActivity activity) {
        return activity.semester;
    }

    /**
     * Handles the getsmscalc reply by flattening students and their absence counts into one list.
     * Each student object is marked isHeader and followed by the objects of its libs array.
     * Example: student A with libs [x, y] and student B without libs give [A, x, y, B]. x and y
     * get A's stdid so a child row can be tied to its student.
     */
    private void loadHeaderRows(JSONArray items) throws JSONException {
        absentDetails = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            obj.put("isHeader", true);
            absentDetails.add(obj);
            JSONArray jsonArray;
            if (obj.has("libs")) {
                jsonArray = obj.getJSONArray("libs");
            } else {
                jsonArray = new JSONArray();
            }
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject detail = jsonArray.getJSONObject(j);
                detail.put("stdid", obj.opt("stdid"));
                absentDetails.add(detail);
            }
        }
        // Notified after the list is replaced, because the adapter reads absentDetails through the
        // getter on every bind. An empty reply, or the empty array that onFailure passes in, shows
        // the empty text.
        childAdapter.notifyDataSetChanged();
        if (absentDetails.size() < 1) {
            leaveEmptyText.setVisibility(View.VISIBLE);
        } else {
            leaveEmptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns schoolYear for the picker callback's label.
     */
    static String getSchoolYear(AbsentMainActivity activity) {
        return activity.schoolYear;
    }

    /**
     * Same add-or-replace pattern as showDateBar, but in the rollcall container and seeded with
     * date.
     */
    private void showModelDateBar() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        // Same container check as showDateBar. A new bar replaces the old one, so it starts from
        // the current rollcall date.
        if (mFragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            mTransaction.add(R.id.modeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, date));
            mTransaction.commitAllowingStateLoss();
        } else {
            mTransaction.replace(R.id.modeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, date));
            mTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the last loaded leave tab; the refusal dialogs use it to return there.
     */
    static int getSelectedIndex(AbsentMainActivity activity) {
        return activity.selectedIndex;
    }

    /**
     * Binds the views used everywhere else. It must run after setContentView and before
     * styleButtons and setListeners, which use these fields. canAddLeave must already be set.
     */
    private void bindViews() {
        rollcallLayout = findViewById(R.id.rollcallLayout);
        classRecyclerView = findViewById(R.id.recyclerView);
        // The rollcall list starts as a vertical list over absentItems. In stats mode,
        // handleConfigResponse swaps in a two-column grid with the statistics adapter.
        classRecyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, LinearLayoutManager.VERTICAL, false));
        classRecyclerView.setAdapter(recordAdapter);
        rollcallAbsentLayout = findViewById(R.id.rollcallAbsentLayout);
        absentCountText = findViewById(R.id.titleText);
        emptyText = findViewById(R.id.nodata);
        highSchoolRollcallBtn = findViewById(R.id.high_school_rollcallBtn);
        // The button is only made visible here; without the permission key it keeps the visibility
        // from the layout.
        if (AppGlobals.getInstance().getPermissionMap().containsKey("ntpc_highschool_rollcall")) {
            highSchoolRollcallBtn.setVisibility(View.VISIBLE);
        }
        addBtn2 = findViewById(R.id.addBtn2);
        if (canAddLeave) {
            addBtn2.setVisibility(View.VISIBLE);
        }
        signRollCallLayout = findViewById(R.id.stdRollcallLayout);
        signRollCallText = findViewById(R.id.stdRollcallText);
        absentLayout = findViewById(R.id.absentLayout);
        addBtn = findViewById(R.id.addBtn);
        absentRecyclerView = findViewById(R.id.absentRecyclerView);
        // No adapter is set yet: onTabSelected sets the approval, query or grouped adapter for
        // each tab.
        absentRecyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, LinearLayoutManager.VERTICAL, false));
        absMenuLayout = findViewById(R.id.absMenuLayout);
        absSemBtn = findViewById(R.id.absSemBtn);
        absClsBtn = findViewById(R.id.absClsBtn);
        absSemText = findViewById(R.id.absSemText);
        absClsText = findViewById(R.id.absClsText);
        searchBtn = findViewById(R.id.searchBtn);
        leaveEmptyText = findViewById(R.id.nodata2);
        hintText = findViewById(R.id.hintText);
        absentStopCard = findViewById(R.id.stop_lsn_card);
        stopLsnLayout = findViewById(R.id.stop_lsn_layout);
        stopLsnText = findViewById(R.id.stop_lsnText);
        approveMultiSendBtn = findViewById(R.id.approveMultiSendBtn);
        approveMultiSendLayout = findViewById(R.id.approveMultiSendLayout);
        approveSelectAllText = findViewById(R.id.approveSelectAllBtn);
        approveSelectCountText = findViewById(R.id.approveSelectCountText);
        // Morning check container, shown by setViewState(2).
        layoutState2 = findViewById(R.id.morningCheckLayout);
    }

    /**
     * Returns the user so adapters can read the school number when loading photos.
     */
    static UserInfo getUserInfo(AbsentMainActivity activity) {
        return activity.userInfo;
    }

    /**
     * Returns addBtn so addBtn2 can forward its click.
     */
    static LinearLayout getAddBtn(AbsentMainActivity activity) {
        return activity.addBtn;
    }

    /**
     * Wires every button bound in bindViews. Each handler reads the current state when clicked,
     * not when wired.
     */
    private void setListeners() {
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                // Request code 23837; onActivityResult answers it by reloading leave tab 1.
                startActivityForResult(intent, 23837);
            }
        });
        addBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to addBtn, so both buttons open the same screen with the same request
                // code.
                getAddBtn(AbsentMainActivity.this).performClick();
            }
        });
        highSchoolRollcallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server for a single-sign-on URL; the reply under ntpc_highschool_login
                // opens it in a browser.
                postSsoMethod(AbsentMainActivity.this, "ntpc_highschool_login");
            }
        });
        absSemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Term picker with nothing preselected (-1). getYearSemesterNames also rebuilds
                // semesterList, so the tapped index points into the list built for this dialog.
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇學年期")
                        .setSingleChoiceItems(getYearSemesterNames(AbsentMainActivity.this), -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SemesterTerm term = (SemesterTerm) getSemesterList(AbsentMainActivity.this).get(which);
                                setSeYear(AbsentMainActivity.this, term.getSeyear());
                                setSemester(AbsentMainActivity.this, term.getSesem());
                                // Example: year Y and semester S give "Y學年度 第S學期", the same format
                                // buildYearSemesterNames uses.
                                String str = String.format("%s學年度 第%s學期", getSchoolYear(AbsentMainActivity.this), getSemester(AbsentMainActivity.this));
                                getSemText(AbsentMainActivity.this).setText(str);
                                // Reloads the grouped counts with the new term and the class
                                // already held in classId.
                                loadSmsCalc();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        absClsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Class picker over classList, in the same order as getClassNames, so the tapped
                // index selects the matching ClassInfo.
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇班級")
                        .setSingleChoiceItems(getClassNames(AbsentMainActivity.this), -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ClassInfo classInfo = (ClassInfo) getClassList(AbsentMainActivity.this).get(which);
                                getClassText(AbsentMainActivity.this).setText(classInfo.getClassName());
                                // classId must be set before loadSmsCalc, which sends it.
                                setSelectedClassId(AbsentMainActivity.this, classInfo.getClassId());
                                loadSmsCalc();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        rollcallAbsentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the students in absentRecords, the same list behind the absent banner.
                openAbsentListDialog(AbsentMainActivity.this);
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                // Opens the same selection screen in search mode. It is started without a request
                // code, so nothing reloads when it closes.
                intent.putExtra("is_search", true);
                startActivity(intent);
            }
        });
        absentStopCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the stop-lesson questionnaire without a request code; the banner text
                // changes only on the next stop-lesson request, such as a date change.
                startActivity(new Intent(AbsentMainActivity.this, StopLsnActivity.class));
            }
        });
        approveMultiSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the ticked records first, and shows a notice instead of the dialog when
                // none are ticked.
                openBatchConfirm(AbsentMainActivity.this);
            }
        });
        approveSelectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles every approval record based on the button's current text. Example: with
                // four records and the text showing select all, all four get checked true, the
                // text turns to deselect all and the label reads 已選擇 4筆假單. The next tap clears all
                // four and resets the label.
                boolean isChecked;
                int checkCount = getAbsentRecords(AbsentMainActivity.this).size();
                if (approveSelectAllText.getText().toString().equals(getString(R.string.select_all))) {
                    isChecked = true;
                    approveSelectAllText.setText(R.string.dis_select_all);
                } else {
                    isChecked = false;
                    approveSelectAllText.setText(R.string.select_all);
                    checkCount = 0;
                }
                for (int i = 0; i < getAbsentRecords(AbsentMainActivity.this).size(); i++) {
                    JSONObject obj = (JSONObject) getAbsentRecords(AbsentMainActivity.this).get(i);
                    try {
                        obj.put("checked", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every row's check box may change, so the whole list is rebound.
                absentListAdapter.notifyDataSetChanged();
                if (checkCount == 0) {
                    approveSelectCountText.setText("請勾選假單");
                } else {
                    approveSelectCountText.setText(
                            String.format("已選擇 %d筆假單", checkCount));
                }
            }
        });
        signRollCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 777; onActivityResult reloads the pending cadre rollcalls and the
                // statistics.
                startActivityForResult(new Intent(AbsentMainActivity.this, AbsentVerifyStdRollcallActivity.class), 777);
            }
        });
    }

    /**
     * Returns the latest confirm dialog so the button handlers can dismiss it.
     */
    static AlertDialog getDialog(AbsentMainActivity activity) {
        return activity.batchDialog;
    }

    /**
     * Returns absentRecords2, the leave approval list, not absentRecords. The approval adapter,
     * select all and batch approve use it.
     */
    static List getAbsentRecords(AbsentMainActivity activity) {
        return activity.absentRecords2;
    }

    /**
     * Puts a new morning check fragment into its container each time state 2 is shown. Status "4"
     * gets the class list view; every other status gets the student list view.
     */
    private void openMorningCheck() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = AbsentMorningCheckFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("viewType", "4".equals(currentStatus) ? "ClassList" : "StudentList");
        // Only role "3" passes class details, and only when classInfo is set.
        if ("3".equals(currentStatus) && classInfo != null) {
            bundle.putString("className", classInfo.getClassName());
            bundle.putString("teaName", classInfo.getTeaname());
            bundle.putString("classId", classInfo.getClassId());
        }
        fragment.setArguments(bundle);
        transaction.replace(R.id.frameLayout_morningCheck, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns the role code; rollcall launches read it for the auth extra.
     */
    static String getAuthStatus(AbsentMainActivity activity) {
        return activity.currentStatus;
    }

    /**
     * Returns isAdminMode; callers treat true the same as status "4".
     */
    static boolean isAdminMode(AbsentMainActivity activity) {
        return activity.isAdminMode;
    }



    private boolean isPush;
    /**
     * Class used by the statistics tab. It is set by updateSemesterHeader or by the class picker,
     * and sent by loadSmsCalc, by loadRfidAttendGroup and in the date header row when statsType is
     * "0".
     */
    private String classId;
    /**
     * Only written through setSelectedCourseId.
     */
    private String courseId;
    /**
     * Both date and leaveDate are set from DateTools.currentTimestamp(8) when the activity object
     * is created and keep that value.
     */
    private String date = DateTools.currentTimestamp(8);
    /**
     * Initial selection handed to FunctionTag.newInstance. This class never assigns it again, so
     * the tag bar opens on index 0.
     */
    private int selectedTabIndex = 0;



    /**
     * Date of the leave query tab. While the rollcall layout is hidden, onDateChanged updates this
     * instead of date, and loadNormalLeaves sends it as sdate.
     */
    private String leaveDate = DateTools.currentTimestamp(8);



    /**
     * Tab 1 shows addBtn only while this is true.
     */
    private boolean isLoading = false;

    /**
     * Maps a year key to whether that year's schtype is "4". It is filled only for one package, in
     * handleConfigResponse. loadClasses drops classes whose first id character maps to true, and
     * tab 2 reads it for the moved-feature notice.
     */
    private final HashMap hiddenMap = new HashMap<>();
    /**
     * Notification records from the getNoti reply, shown by MsgAdapter in the emergency dialog.
     */
    private ArrayList absenceList = new ArrayList<>();

    /**
     * Binds one statistics card for the RecyclerAdapter grid. Counts of 100000 and above are shown
     * in units of ten thousand using integer division, so 123456 shows 12 with 萬 before the unit.
     * Smaller counts show in full with grouping, and a % unit shows data_count as a decimal, so
     * 12.5 reads 12.50. The sign of data_diff picks the arrow and the background pair.
     */
    private void bindStatItem(ItemHolder holder, JSONObject data, int position) {
        AlleTextView roleTextView = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.roleText);
        AlleTextView nowCountTextView = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.nowCountText);
        AlleTextView nowCountUnitTextView = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.nowCountUnitText);
        AlleTextView iconTextView = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.iconText);
        AlleTextView diffCountTextView = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.diffCountText);
        AlleTextView diffPercentageTextView = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.diffPercentText);
        LinearLayout layout = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout);
        LinearLayout titleLayout = holder.getView(tw.com.gartavan.app.scss12.yunlinschapp.R.id.titleLayout);
        int diff = data.optInt("data_diff");
        int nowCount = data.optInt("data_count");
        String percentage = data.optString("data_percentage");
        String dataUnit = data.optString("data_unit");
        String diffUnit = data.optString("data_type_name");
        // The title joins the statistic name and its data type name with a dash.
        roleTextView.setText(data.optString("stat_type_name") + "-" + diffUnit);

        if (nowCount >= 100000) {
            nowCountTextView.setText(String.format(Locale.getDefault(), "%,d", nowCount / 10000));
            nowCountUnitTextView.setText("萬" + dataUnit);
        }else {
            nowCountTextView.setText(String.format(Locale.getDefault(), "%,d", nowCount));
            if ("%".equals(dataUnit)) {
                nowCountTextView.setText(String.format(Locale.getDefault(), "%.2f", data.optDouble("data_count")));
            }
            nowCountUnitTextView.setText(dataUnit);
        }
        // The difference is formatted with grouping and gets the same unit as the count. The
        // percentage is shown as received, followed by %.
        diffCountTextView.setText(String.format(Locale.getDefault(), "%,d", diff)+dataUnit);
        diffPercentageTextView.setText(percentage+"%");

        // A zero difference replaces the percentage with --% and shows a dash. Positive and
        // negative differences get an up or down arrow, each with its own background pair.
        if (diff == 0) {
            iconTextView.setText("–");
            diffPercentageTextView.setText("--%");
            layout.setBackgroundColor(Color.parseColor("#4e7bf7"));
            titleLayout.setBackgroundColor(Color.parseColor("#4b6dcf"));
        } else if (diff > 0) {
            iconTextView.setText("▲");
            layout.setBackgroundColor(Color.parseColor("#e8603c"));
            titleLayout.setBackgroundColor(Color.parseColor("#ec7a5b"));
        } else {
            iconTextView.setText("▼");
            layout.setBackgroundColor(Color.parseColor("#619b32"));
            titleLayout.setBackgroundColor(Color.parseColor("#7aab53"));
        }
    }

    /**
     * Returns leaveItems for AbsentListAdapter and its click handlers.
     */
    static List getLeaveItems(AbsentMainActivity activity) {
        return activity.leaveItems;
    }

    /**
     * Returns absentItems, the rollcall rows that AbsentAdapter reads.
     */
    static ArrayList getAbsentItems(AbsentMainActivity activity) {
        return activity.absentItems;
    }

    /**
     * Builds the three leave tabs (approval, query, statistics), each with selected and unselected
     * icons. Only the approval entry carries a count, taken from leaveCount at call time, so the
     * badge is current only after loadLeaveRecords has set it. Each call rebuilds absentItems2; a
     * JSONException keeps the entries added so far.
     */
    private List buildMenuItems() {
        absentItems2 = new ArrayList<>();
        try {
            JSONObject item = new JSONObject();
            item.put("name", "假單審核");
            item.put("count" , leaveCount);
            item.put("selectedIcon", tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_pen_white2);
            item.put("unselectedIcon", tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_pen_tiffany3);
            absentItems2.add(item);
            JSONObject item3 = new JSONObject();
            item3.put("name", "假單查詢");
            item3.put("selectedIcon", tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_magnifier_white3);
            item3.put("unselectedIcon", tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_magnifier_tiffany);
            absentItems2.add(item3);
            JSONObject item4 = new JSONObject();
            item4.put("name", "出缺統計");
            item4.put("selectedIcon", tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_stat_white2);
            item4.put("unselectedIcon", tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_stat_tiffany);
            absentItems2.add(item4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.absentItems2;
    }

    /**
     * Returns the progress dialog field as it is at the moment of the call.
     */
    static ProgressDialog getProgressDialog(AbsentMainActivity activity) {
        return activity.progressDialog;
    }

    /**
     * Shows the function tag bar built from the AuthHelper tag names. With no names the container
     * is hidden and no fragment is added. Otherwise a new FunctionTag replaces any earlier one,
     * starting at selectedTabIndex.
     */
    private void showFunctionTab(){
        JSONArray tagArray = buildTagArray();
        if (tagArray.length() == 0) {
            findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout).setVisibility(View.GONE);
            return;
        } else {
            findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout).setVisibility(View.VISIBLE);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existing = fm.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout);
        functionTag = FunctionTag.newInstance(tagArray, selectedTabIndex);
        if (existing == null) {
            ft.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout, this.functionTag);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout, this.functionTag);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the rollcall date: the one sent by statistics and rollcall requests and passed to
     * rollcall screens.
     */
    static String getDate(AbsentMainActivity activity) {
        return activity.date;
    }

    /**
     * Returns parentList for ParListAdapter.
     */
    static ArrayList getParentList(AbsentMainActivity activity) {
        return activity.parentList;
    }

    /**
     * Adds the title bar with a back chevron that finishes the activity; the title depends on
     * feature flag 3. A plain commit works here because this runs from onCreate, before any state
     * is saved.
     */
    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(this, tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left, null, null, -1, v -> this.onQueryClick(v)));
        bar.setTitle(FeatureFlags.isEnabled(3) ? "上課YO" : "學生出缺席");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existing = fm.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout);
        if (existing == null) {
            ft.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, bar);
            ft.commit();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, bar);
            ft.commit();
        }
    }

    /**
     * Returns absenceList for MsgAdapter.
     */
    static ArrayList getAbsenceList(AbsentMainActivity activity) {
        return activity.absenceList;
    }

    /**
     * Returns the current tab bar so the refusal dialogs can move its highlight.
     */
    static TabFragment getTabFragment(AbsentMainActivity activity) {
        return activity.tabFragment;
    }

    /**
     * Builds one object per tag name, in the order AuthHelper returns them. An empty name array
     * gives an empty JSONArray, which hides the tag bar.
     */
    private JSONArray buildTagArray() {
        JSONArray tagConfigs = new JSONArray();
        String[] tagNames = AuthHelper.getTagNames();
        for (int i = 0; i < tagNames.length; i++) {
            JSONObject tagConfig = new JSONObject();
            try {
                tagConfig.put("tagName", tagNames[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagConfigs.put(tagConfig);
        }
        return tagConfigs;
    }

    /**
     * Returns the rollcall deadline for the school-wide row.
     */
    static String getRollcallEndTime(AbsentMainActivity activity) {
        return activity.rollcallEndTime;
    }

    /**
     * Handles the getoption reply, the first reply of the startup chain. It copies the config,
     * rollcall config and system config into the filter fields, builds hiddenMap for one package
     * and records the morning check setting. It then either enters stats mode or loads the
     * classes, the term header and the statistics. Missing sections leave the defaults in place.
     */
    private void handleConfigResponse(JSONObject response) {
        // Closes the loading dialog that loadOptions opened.
        progressDialog.dismiss();
        JSONObject att = response.optJSONObject("config");
        JSONObject callArg = response.optJSONObject("rollcallconfig");
        JSONObject sysCfg = response.optJSONObject("sysconfig");

        if (att != null) {
            clsIdFilter = att.optString("late_mgt");
            leaveMgt = att.optString("leave_mgt");
            roleFilter = att.optString("tea_rollcall_for_all");
            // hasRollCallTab follows roleFilter exactly; any value other than "1" gives false.
            hasRollCallTab = "1".equals(roleFilter);
        }
        if (callArg != null) {
            absentTypeFilter = callArg.optString("rollcall_status1");
            lateTypeFilter = callArg.optString("rollcall_status2");
            rollcallEndTime = callArg.optString("rollcall_etime1");
            // rollcall_teaids1 is a comma list. Example: "12,34" with teacher id "34" sets
            // isAdminMode. An empty value splits into one empty string, which matches only an
            // empty teacher id.
            String[] adminTeaIds = callArg.optString("rollcall_teaids1").split(",");
            for (String teaId : adminTeaIds) {
                if (teaId.equals(userInfo.getTeacherId())) {
                    isAdminMode = true;
                }
            }
        }
        if (sysCfg != null) {
            daySetEnabled = sysCfg.optBoolean("is_dayset_yo");
        }

        // Only this package reads basyear. Example: entries {year 1, schtype 4} and {year 2,
        // schtype 1} give hiddenMap {1: true, 2: false} and dataLoaded true. A missing basyear
        // gives an empty map and dataLoaded false.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            JSONArray years = response.has("basyear") ? response.optJSONArray("basyear") : new JSONArray();
            for (int i = 0; i < years.length(); i++) {
                JSONObject yearObj = years.optJSONObject(i);
                hiddenMap.put(yearObj.optString("year"), yearObj.optString("schtype").equals("4"));
            }
            dataLoaded = hiddenMap.containsValue(true);
        }

        // 晨間點名
        if (FeatureFlags.isEnabled(15)) {
            // A missing config section counts as no morning check.
            boolean isMorning = att != null && "1".equals(att.optString("morning_check"));
            AuthHelper.setMorningCheck(currentStatus, isMorning);
        }

        // Runs after setMorningCheck, so buildTagArray asks AuthHelper for the tag names after
        // that call.
        showFunctionTab();

        // School numbers ending in 9999 with feature flag 3 get the county statistics grid and
        // stop here. loadClasses and updateSemesterHeader then do not run, and classList stays
        // null.
        if (userInfo.getSchoolNo().endsWith("9999") && FeatureFlags.isEnabled(3)) {
            // 顯示統計資料
            dataLoader = new RecyclerAdapter(this, tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_statistic_item, this::bindStatItem);
            classRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            classRecyclerView.setAdapter(dataLoader);
            classRecyclerView.setVisibility(View.VISIBLE);
            addBtn2.setVisibility(View.GONE);
            loadAbsentStat();
            return;
        }
        // Order matters: updateSemesterHeader reads classList, which loadClasses builds. loadStats
        // then starts the getstats reply that leads to applyRoleActions.
        loadClasses();
        updateSemesterHeader();
        loadStats();
    }

    /**
     * Dialog listing absentRecords, with the total in the title. The same filterAdapter is
     * attached to each new dialog's list and notified here, because getAbsentList replies swap the
     * list without notifying it.
     */
    private void showAbsentListDialog() {
        View view = LayoutInflater.from(this).inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.dialog_absent_std_main, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlleTextView title = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.titleText);
        RecyclerView recyclerView = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView);
        ConstraintLayout cancelBtn = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cancelBtn);
        ImageView closeBtn = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.closeBtn);
        title.setText(String.format("共 %d 筆缺曠紀錄", absentRecords.size()));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(filterAdapter);
        filterAdapter.notifyDataSetChanged();

        AlertDialog dialog = builder.create();
        // A transparent window background means only the layout's own shape shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ViewStyler.with(this)
                .backgroundColors("#e2e6ed", "#b4b8bd")
                .cornerRadius(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Stores courseId on the activity.
     */
    static void setSelectedCourseId(AbsentMainActivity activity, String courseId) {
        activity.courseId = courseId;
    }

    /**
     * Approve or reject dialog for one leave. action is the leave id, message the question text,
     * and flag "1" for approve or "2" for reject. Only reject shows the memo box and its counter.
     * Confirm calls auditLeaveWithMemo with the typed memo, which is sent only for reject.
     */
    private void showConfirmDialog(int action, String message, String flag) {
        View view = LayoutInflater.from(this).inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlleTextView messageText = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.contentText);
        AlleTextView messageCountText = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.emsText);
        EditText memoEditText = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.memoEdit);
        ConstraintLayout cancelBtn = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cancelBtn);
        ConstraintLayout confirmBtn = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.confirmBtn);
        AlleTextView alertText = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.hintText);
        ViewStyler.with(this)
                .backgroundColor("#ffffff")
                .cornerRadius(4)
                .stroke(1, "#d8d8d8")
                .padding(8, 8, 8, 8)
                .applyTo(memoEditText);
        ViewStyler.with(this)
                .backgroundColors("#e2e6ed", "#b4b8bd")
                .cornerRadius(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);
        ViewStyler.with(this)
                .backgroundColors("#0c51bf", "#094098")
                .cornerRadius(4)
                .padding(4, 4, 8, 8)
                .applyTo(confirmBtn);

        memoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts typed characters against 200. Example: 15 characters show 15/200.
                messageCountText.setText(String.format("%d/200", s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageText.setText(message);
        if (flag.equals("1")){
            memoEditText.setVisibility(View.GONE);
            messageCountText.setVisibility(View.GONE);
        } else {
            memoEditText.setVisibility(View.VISIBLE);
            messageCountText.setVisibility(View.VISIBLE);
        }
        // Stored before the request so the updateAbs reply can pick the approve or return message.
        approveFlag = flag;

        // The hint text is shown for one package name only.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")){
            alertText.setVisibility(View.VISIBLE);
        } else {
            alertText.setVisibility(View.GONE);
        }
        batchDialog = builder.create();
        batchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(v -> {
            // isRapidTap drops a quick second tap, so one confirm sends one request.
            if (AppGlobals.getInstance().isRapidTap()) return;
            auditLeaveWithMemo(action, flag, memoEditText.getText().toString());
            // getDialog returns batchDialog, which is this dialog unless another one was opened in
            // between.
            getDialog(AbsentMainActivity.this).dismiss();
        });
        cancelBtn.setOnClickListener(v -> {
            getDialog(AbsentMainActivity.this).dismiss();
        });
        batchDialog.show();
    }

    /**
     * Stores the class picked in the class dialog for the next loadSmsCalc.
     */
    static void setSelectedClassId(AbsentMainActivity activity, String classId) {
        activity.classId = classId;
    }



    /**
     * method extra of the start intent; it is compared with auditstdleave when isFromMsg is true.
     */
    private String launchMethod;

    private boolean listLoaded = false;




    /**
     * True once a class is chosen for statistics. While it is false, tabs 1 and 2 show a notice
     * and refuse to open.
     */
    private boolean featureOpen = false;


    /**
     * Parent list adapter inside the emergency dialog, over parentList.
     */
    private ParListAdapter highSchoolAdapter;
    /**
     * Requests sent in the current batch approve. The replies compare batchDone plus batchFailed
     * against it.
     */
    int batchCount = 0;
    /**
     * Failed replies in the current batch, counted in onFailure.
     */
    int batchFailed = 0;

    /**
     * Confirms approving every ticked record in absentRecords2. The counters are reset first. A
     * count of zero shows a notice and stops. Otherwise the dialog asks, and confirm sends one
     * auditLeave per ticked record while a progress dialog waits for all the replies.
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

        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(4).stroke(1, "#d8d8d8").padding(8, 8, 8, 8).applyTo(memoEdit);
        ViewStyler.with(this).backgroundColors("#e2e6ed", "#b4b8bd").cornerRadius(4).padding(4, 4, 8, 8).applyTo(cancelBtn);
        ViewStyler.with(this).backgroundColors("#0c51bf", "#094098").cornerRadius(4).padding(4, 4, 8, 8).applyTo(confirmBtn);

        // Reset before each batch so this batch's replies are counted from zero.
        batchCount = 0;
        batchFailed = 0;
        batchDone = 0;

        // 計算勾選的假單數量
        int count = 0;
        for (int i = 0; i < absentRecords2.size(); i++) {
            JSONObject item = (JSONObject) absentRecords2.get(i);
            if (item.optBoolean("checked")) {
                count++;
            }
        }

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
        // Batch approve can only approve, so the memo box is hidden and the flag is "1".
        approveFlag = "1";

        if (this.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        batchDialog = builder.create();
        batchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppGlobals.getInstance().isRapidTap()) {
                    return;
                }
                // A fresh progress dialog. The reply that completes the batch, in onSuccess2 or
                // onFailure, dismisses the instance the field holds.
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

    /**
     * Setter used by the term picker.
     */
    static void setSeYear(AbsentMainActivity absentMainActivity, String data) {
        absentMainActivity.schoolYear = data;
    }

    static void setSemester(AbsentMainActivity absentMainActivity, String data) {
        absentMainActivity.semester = data;
    }


    /**
     * Image dialog for a leave attachment. PhotoView zoom is set to levels of 1x, 2x and 4x. Glide
     * loads at screen width and four fifths of screen height, dividing first: a 2001-pixel screen
     * gives 400 times 4, which is 1600.
     */
    private void showPhotoDialog(String title, String imageUrl) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_absent_main_pic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        TextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        PhotoView pic = (PhotoView) dialogView.findViewById(R.id.pic);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);

        pic.setMinimumScale(1.0f);
        pic.setMediumScale(2.0f);
        pic.setMaximumScale(4.0f);

        titleText.setText(title);
        Glide.with(this)
                .load(imageUrl)
                .apply(new RequestOptions()
                        .override(AppGlobals.getInstance().getScreenWidth(),
                                (AppGlobals.getInstance().getScreenHeight() / 5) * 4))
                .into(pic);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ViewStyler.with(this)
                .backgroundColors("#e2e6ed", "#b4b8bd")
                .cornerRadius(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Replaces the shared progress dialog; batch approve uses it.
     */
    static void setProgressDialog(AbsentMainActivity absentMainActivity, ProgressDialog progressDialog) {
        absentMainActivity.progressDialog = progressDialog;
    }

    /**
     * Opens the detail dialog for one absent student. It stores the student in currentStudent and
     * requests the year's lessons, which fill absorders, and the notification history. It fills
     * parentList with the student's parents and shows the name, absence type and recording
     * teacher. Quick second taps are dropped.
     */
    private void showEmergencyDialog(JSONObject student) throws JSONException {
        if (AppGlobals.getInstance().isRapidTap()) {
            return;
        }
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_morning_absent_emergency, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // Set before the requests and before the parent rows exist, because reminder taps and the
        // insertNoti reply both read currentStudent.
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

        // Kept in fields; each dialog reattaches the shared adapters to its own lists.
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
        String gender = student.optString("abslibname");

        // Example: name N, class C and number 5 give "N(C 5號)".
        String titleText = String.format("%s(%s %s號)", stuName, stuClassName, stdNo);
        int stdId = student.optInt("id");
        StudentRepository.getInstance(this).getStudent(stdId);

        ViewStyler.with(this)
                .backgroundColor("#5c6072")
                .cornerRadius(5)
                .padding(4, 4, 4, 4)
                .applyTo(historyText);

        AvatarLoader.loadStdPhoto(
                image,
                this.userInfo.getSchoolNo(),
                stdId
        );
        String seColor = student.optString("abslib");
        // Recording note: the con_username teacher and con_time formatted with style 4.
        String absNote = String.format(
                "%s老師 %s紀錄",
                student.optString("con_username"),
                DateTools.formatByStyle(student.optString("con_time"), false, "4")
        );

        JSONArray lsns = student.optJSONArray("lsns");
        String periodText = "";
        // Example: lsns ["1", "3", "5"] give "1、3、5"; a missing array gives an empty string.
        if (lsns != null) { // 串接節次名稱
            for (int i = 0; i < lsns.length(); i++) {
                String lsn = lsns.getString(i);
                periodText = periodText.isEmpty()
                        ? lsn
                        : String.format("%s、%s", periodText, lsn);
            }
        }

        JSONArray parBasArray = student.has("parbasarray")
                ? student.getJSONArray("parbasarray")
                : new JSONArray();
        // Replaced rather than cleared, then the adapter is notified so it reads the new list.
        // Each parent gets the student's id as stdid.
        parentList = new ArrayList();
        for (int i = 0; i < parBasArray.length(); i++) {
            JSONObject item = parBasArray.getJSONObject(i);
            // 把 stdid 塞進每個 item
            item.put("stdid", stdId);
            parentList.add(item);
        }
        highSchoolAdapter.notifyDataSetChanged();

        // The card colour comes from AuthHelper.colorOf for the abslib code.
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

    /**
     * Forwards to buildClassNames, which reads classList.
     */
    static String[] getClassNames(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.buildClassNames();
    }

    /**
     * Forwards to buildYearSemesterNames, which also rebuilds semesterList.
     */
    static String[] getYearSemesterNames(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.buildYearSemesterNames();
    }

    /**
     * Forwards a morning header row and a filter type, such as missing or late, to
     * startFilterWithType.
     */
    static void openStatsFilter(AbsentMainActivity absentMainActivity, JSONObject obj, String data) {
        absentMainActivity.startFilterWithType(obj, data);
    }

    /**
     * Forwards a position in absentDetails to openStdDetail.
     */
    static void openDetailAt(AbsentMainActivity absentMainActivity, int data) {
        absentMainActivity.openStdDetail(data);
    }

    static void openAbsentListDialog(AbsentMainActivity absentMainActivity) {
        absentMainActivity.showAbsentListDialog();
    }

    /**
     * Forwards with the roles renamed: id is the leave id, status the question text, and note the
     * flag ("1" approve, "2" reject).
     */
    static void showConfirmDialog(
            AbsentMainActivity absentMainActivity,
            int id,
            String status,
            String note
    ) {
        absentMainActivity.showConfirmDialog(id, status, note);
    }

    /**
     * Sends a single-sign-on request. method is both the api name and the method parameter, so the
     * reply comes back under the same name. Only ntpc_highschool_login adds target rollcall.
     */
    private void postSsoLogin(String method) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", method);
            if ("ntpc_highschool_login".equals(method)) {
                params.put("target", "rollcall");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request(
                method,
                AppGlobals.getInstance().getTargetUrlBase(),
                "web-app_program/service"
                        + "/oauth_data/qrcode_sso/insert",
                params,
                AppGlobals.getInstance().getAccessToken());
    }

    /**
     * Forwards to showBatchConfirmDialog.
     */
    static void openBatchConfirm(AbsentMainActivity absentMainActivity) {
        absentMainActivity.showBatchConfirmDialog();
    }

    static void openPhotoDialog(AbsentMainActivity absentMainActivity, String title, String image) {
        absentMainActivity.showPhotoDialog(title, image);
    }

    /**
     * Forwards to showEmergencyDialog; its JSONException reaches the caller.
     */
    static void openEmergencyDialog(
            AbsentMainActivity absentMainActivity,
            JSONObject obj
    ) throws JSONException {
        absentMainActivity.showEmergencyDialog(obj);
    }

    /**
     * Forwards the sign-on method name to postSsoLogin.
     */
    static void postSsoMethod(AbsentMainActivity absentMainActivity, String data) {
        absentMainActivity.postSsoLogin(data);
    }


    /**
     * Runs when getstats reports a class day. If either rollcall setting is "1", status "4" users
     * and admins load the manager lessons, which in turn load the teacher lessons; others load the
     * teacher lessons directly. clsIdFilter "1" adds the RFID groups. Status "4" users and
     * homeroom teachers also load today's absent students.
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

        if (this.currentStatus.equals("4") || AccountManager.getInstance(this).isHomeroomTeacher()) {
            loadDayStats();
        }
    }


    /**
     * Returns the class names in classList order, so an index from the picker maps straight back
     * to the list. classList must already have been built by loadClasses.
     */
    private String[] buildClassNames() {
        String[] categories = new String[classList.size()];
        for (int i = 0; i < this.classList.size(); i++) {
            ClassInfo item = (ClassInfo) this.classList.get(i);
            categories[i] = item.getClassName();
        }
        return categories;
    }

    /**
     * Reads the launch extras; launchMethod is null when method is absent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        this.isFromMsg = intent.getBooleanExtra("isFromMsg", false);
        this.launchMethod = intent.getStringExtra("method");
    }

    /**
     * Rebuilds semesterList from SemesterStore with the argument "6" and the user's current term,
     * then formats one label per term in the same order.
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
            categories[i] = String.format("%s學年度 第%s學期", item.getSeyear(), item.getSesem());
        }
        return categories;
    }

    /**
     * Starts the student filter screen with stats_type "0", the data row as JSON and the filter
     * type.
     */
    private void startStatsFilterActivity(JSONObject info, String filterType) {
        Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", info.toString());
        intent.putExtra("stats_type", "0");
        intent.putExtra("type", filterType);
        startActivity(intent);
    }

    /**
     * Sends the same extras as startStatsFilterActivity. statsType "0" goes through that method;
     * any other value, such as "2" or "9", is sent as is.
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


    /**
     * Setup run from onCreate. The adapters and user state come first because bindViews and the
     * listeners use them, and readIntentExtras and initRoleFlags come before bindViews, which
     * reads canAddLeave. Then the fragments are added and the views are bound, styled and wired.
     * Last come the startup requests: loadOptions, the optional sign rollcall request and the
     * stop-lesson banner.
     */
    private void initAdapters() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        recordAdapter = new AbsentAdapter(this);
        progressDialog = new ProgressDialog(this);
        classInfo = AccountManager.getInstance(this).getClassInfo();
        libAdapter = new MsgAdapter(this);
        highSchoolAdapter = new ParListAdapter(this);
        filterAdapter = new AbsentStdAdapter(this);
        absentListAdapter = new AbsentMainAdapter(this);
        dateAdapter = new AbsentListAdapter(this);
        childAdapter = new GroupedAbsentAdapter(this);

        // The dimensions arrive in pixels and are converted to dp for ViewStyler.
        density = DensityUtil.pxToDp(getResources()
                .getDimension(R.dimen.margin_half), this);
        cornerRadius = DensityUtil.pxToDp(getResources()
                .getDimension(R.dimen.margin), this);
        readIntentExtras();
        initRoleFlags();
        setupNavigationBar();
        showModelDateBar();
        showDateBar();
        bindViews();
        styleButtons();
        setListeners();
        // The && skips reading launchMethod unless isFromMsg is true; a message launch without a
        // "method" extra leaves launchMethod null.
        if (this.isFromMsg && this.launchMethod
                .equals("auditstdleave")) {
            // A message launch for leave audit opens the leave view at once, which loads its
            // current tab.
            setViewState(1);
        }

        // Starts the chain: getoption, then handleConfigResponse, getstats and applyRoleActions.
        loadOptions();
        if (AppGlobals.getInstance().getPermissionMap()
                .containsKey("stdbasicmgt_position")) {
            // Sent only with the stdbasicmgt_position permission; the reply shows the pending
            // cadre rollcall banner.
            loadSignRollCalls();
        }
        if (AppGlobals.getInstance().getPermissionMap()
                .containsKey("absent_stop_lsn") &&
                (this.currentStatus
                        .equals("4") ||
                        AccountManager.getInstance(this).isHomeroomTeacher())) {
            absentStopCard.setVisibility(View.VISIBLE);
            loadStopLesson();
        } else {
            absentStopCard.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the term label from the user's current term and picks the statistics class by role.
     * Status "4" or admin takes the first class of classList, or leaves featureOpen false when the
     * list is empty. A homeroom teacher with class info uses that class, hides the class picker
     * and sets statsType "0". Anyone else gets statsType "9", and featureOpen stays false.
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
                absClsText.setText(first.getClassName());
                classId = first.getClassId();
                featureOpen = true;
            }
        } else if (this.classInfo != null && AccountManager.getInstance(this).isHomeroomTeacher()) {
            absClsText.setText(classInfo.getClassName());
            classId = classInfo.getClassId();
            featureOpen = true;
            absClsBtn.setVisibility(View.GONE);
            statsType = "0";
        } else {
            statsType = "9";
        }
    }

    /**
     * Back chevron handler; it finishes the activity.
     */
    private void onQueryClick(View view) {
        finishActivity();
    }

    /**
     * Returns the log tag for inner classes.
     */
    static String getClassTag(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.className;
    }

    /**
     * Opens the detail screen for a row of absentDetails. Header rows and child rows both open,
     * each with its own object. seyear and sesem are written into the shared object before it is
     * sent, so the list row keeps them too.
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

    /**
     * Returns absClsText for the class picker callback.
     */
    static AlleTextView getClassText(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.absClsText;
    }


    /**
     * Builds the visible class list. A class is dropped only when hiddenMap
     * maps its key to true; a missing key or false keeps it.
     */
    private List loadClasses() {
        // Checks each class by the first character of its id. Example: ids "301" and "702" with
        // hiddenMap {3: true} keep only "702"; an empty map keeps every class.
        List allClasses = TeacherClassStore.getInstance(this).getMyClasses();
        classList = new ArrayList();

        for (int i = 0; i < allClasses.size(); i++) {
            ClassInfo classInfo = (ClassInfo) allClasses.get(i);
            String key = classInfo.getClassId().substring(0, 1);
            if (!this.hiddenMap.containsKey(key) ||
                    !((Boolean) this.hiddenMap.get(key)).booleanValue()) {
                classList.add(classInfo);
            }
        }
        return classList;
    }

    static List getClassList(AbsentMainActivity absentMainActivity) {
        return absentMainActivity.classList;
    }

    /**
     * Handles the normal reply. It copies each record into a new list, swaps that list into
     * leaveItems, then notifies the query adapter, which reads the list through getLeaveItems.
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
     * Rebuilds the rollcall rows in a fixed order: date headers first, then the absentList records
     * that pass the rollcall settings, then every extraList row. It is called after each reply
     * that changes one of those lists. The empty text shows only when nothing was added.
     */
    public void refreshDisplayList() throws JSONException {
        this.absentItems = new ArrayList();

        // 日期 header
        if (this.clsIdFilter.equals("1")) {
            // With clsIdFilter "1", status "4" users and homeroom teachers get headers. RFID
            // groups become headers as they are. With no groups, one header carries the current
            // date and, for statsType "0", the class.
            if (this.currentStatus.equals("4") || AccountManager.getInstance(this).isHomeroomTeacher()) {
                if (this.checkedItems.size() > 0) {
                    for (int i = 0; i < this.checkedItems.size(); i++) {
                        JSONObject gp = (JSONObject) this.checkedItems.get(i);
                        gp.put("isHeader", true);
                        this.absentItems.add(gp);
                    }
                } else {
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
            // Records without absorder are class rollcalls and need absentTypeFilter "1"; records
            // with one need lateTypeFilter "1". Example: with only lateTypeFilter "1", a record
            // with absorder 3 is kept and one without absorder is skipped.
            Integer absOrder = record.has("absorder") ? record.optInt("absorder") : null;

            if (absOrder == null ? this.absentTypeFilter.equals("1") : this.lateTypeFilter.equals("1")) {
                this.absentItems.add(record);
            }
        }

        // extraList rows were already filtered when onTeaRollCallLoaded built them, so all of them
        // are appended.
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





    /**
     * Shown view: 0 rollcall, 1 leave, 2 morning check. onTabSelected compares the function tag
     * selection with it.
     */
    private int viewState = 0;







    /**
     * Comma list of absorder values from getSetnyearlsn, sent as leave_absorders by
     * sendLeaveRemind.
     */
    private String absorders = "";

    /**
     * Tab entries from the last showTabFragment.
     */
    private ArrayList tabItems;

    /**
     * Successful replies in the current batch approve.
     */
    int batchDone = 0;


    /**
     * Handles every successful reply by api name. Most branches replace a list and notify its
     * adapter, or send the next request. The approval branches show a result dialog whose
     * dismissal reloads the unapproved list.
     */
    @Override
    public void onSuccess2(String apiName, String result, JSONObject resultObj, JSONArray resultArr) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + result + " para = " + resultArr + " extra = " + resultObj);
        String msg = "";

        switch (apiName) {

            // dataLoader is null outside stats mode, so a late reply is ignored there.
            case "absentStat": {
                if (dataLoader != null) {
                    dataLoader.setData(resultArr);
                }
                break;
            }
            // Today's absent students. The banner shows only for a count above zero; for example,
            // 3 gives 今日有 3 名學生缺曠. The dialog adapter is notified when the dialog opens, not here.
            case "getAbsentList": {
                JSONArray students;
                if (resultObj.has("stds")) {
                    students = resultObj.getJSONArray("stds");
                } else {
                    students = new JSONArray();
                }
                absentRecords = new ArrayList();
                for (int i = 0; i < students.length(); i++) {
                    JSONObject studentItem = students.getJSONObject(i);
                    absentRecords.add(studentItem);
                }
                int absentTotal = students.length();
                if (absentTotal > 0) {
                    rollcallAbsentLayout.setVisibility(View.VISIBLE);
                    String absentCountStr = String.format("今日有 %d 名學生缺曠", absentTotal);
                    absentCountText.setText(absentCountStr);
                } else {
                    rollcallAbsentLayout.setVisibility(View.GONE);
                }
                break;
            }
            // After a leave is revoked, the query tab is reloaded with the current leaveDate.
            case "deleteAbs": {
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                loadNormalLeaves();
                break;
            }
            case "rfidattendgroup": {
                onRfidGroupLoaded(resultArr);
                break;
            }
            // Example: batchCount 3 with two successes and one failure ends at the third reply,
            // whichever kind it is. When that reply is a success, this branch shows the result
            // from that reply's own value; when it is a failure, onFailure reloads instead.
            case "multi_auditleave": {
                // Only react once every batched audit request has answered
                batchDone++;
                if (batchDone + batchFailed >= batchCount) {
                    progressDialog.dismiss();
                    int returnValue = resultArr.getJSONObject(0).getInt("value");
                    if (returnValue > 0) {
                        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("核准成功").setPositiveButton(R.string.confirm, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                loadUnapprovedLeaves();
                            }
                        }).show();
                    } else {
                        msg = resultObj.optString("message");
                        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg).setPositiveButton(R.string.confirm, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                loadUnapprovedLeaves();
                            }
                        }).show();
                    }
                }
                break;
            }
            // Single approve or reject. A positive value gives the approve or return message
            // chosen by approveFlag; zero or less shows the server message. Both dialogs reload
            // the unapproved list when dismissed.
            case "updateAbs": {
                progressDialog.dismiss();
                if (approveFlag.equals("1")) {
                    msg = "核准成功";
                } else {
                    msg = "退回成功";
                }
                int returnValue = resultArr.getJSONObject(0).getInt("value");
                if (returnValue > 0) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg).setPositiveButton(R.string.confirm, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            loadUnapprovedLeaves();
                        }
                    }).show();
                } else {
                    msg = resultObj.optString("message");
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg).setPositiveButton(R.string.confirm, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            loadUnapprovedLeaves();
                        }
                    }).show();
                }
                break;
            }
            // Unapproved leaves go to loadLeaveRecords.
            case "unapproved": {
                loadLeaveRecords(resultArr);
                break;
            }
            // Leave query records go to bindLeaveList.
            case "normal": {
                bindLeaveList(resultArr);
                break;
            }
            // The manager statistics arrive first. onManagerLessonsLoaded then requests the
            // teacher lessons, so refreshDisplayList runs with both lists.
            case "getManagerRollcallLesson": {
                onManagerLessonsLoaded(resultArr, resultObj);
                break;
            }
            // After a lesson update the statistics are reloaded.
            case "updateStabsentlsn": {
                progressDialog.dismiss();
                loadStats();
                break;
            }
            // Grouped absence counts go to loadHeaderRows.
            case "getsmscalc": {
                loadHeaderRows(resultArr);
                break;
            }
            case "getoption": {
                handleConfigResponse(resultObj);
                break;
            }
            // is_class true keeps the rollcall list and loads the role-specific rows. False shows
            // the empty text and sends nothing more.
            case "getstats": {
                boolean isClass = resultObj.optBoolean("is_class");
                if (isClass) {
                    classRecyclerView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    applyRoleActions();
                } else {//not class
                    classRecyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "getTeaRollcallLesson": {
                onTeaRollCallLoaded(resultArr, resultObj);
                break;
            }
            // Pending cadre rollcalls: a banner with the count (for example, 2 gives 您有 2 筆
            // 課堂點名待核可), hidden when there are none.
            case "getSignRollCallDatas": {
                if (resultArr.length() > 0) {
                    signRollCallLayout.setVisibility(View.VISIBLE);
                    String text = String.format("您有 %d 筆 課堂點名待核可", resultArr.length());
                    signRollCallText.setText(text);
                } else {
                    signRollCallLayout.setVisibility(View.GONE);
                }
                break;
            }
            // Opens the returned url in a browser. A missing or blank url shows an error dialog
            // that cannot be cancelled.
            case "ntpc_highschool_login": {
                String url = "";
                if (resultObj.length() > 0) {
                    url = resultObj.optString("url");
                }
                if (!StringUtil.isBlank(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    String message = "網頁開啟失敗！";
                    new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
                }
                break;
            }
            // Questionnaire status from the first record: "1" done, "2" not needed, and anything
            // else, or no record at all, not yet filled.
            case "get_stop_lsn": {
                if (resultArr.length() > 0) {
                    String status = resultArr.getJSONObject(0).optString("status");
                    switch (status) {
                        case "1": {//填寫完成
                            stopLsnText.setText("暫停實體課問卷調查(填寫完成)");
                            break;
                        }
                        case "2": {//無需填寫
                            stopLsnText.setText("暫停實體課問卷調查(無需填寫)");
                            break;
                        }
                        default: {
                            stopLsnText.setText("暫停實體課問卷調查(尚未填寫)");
                            break;
                        }
                    }
                } else {
                    stopLsnText.setText("暫停實體課問卷調查(尚未填寫)");
                }
                break;
            }
            // Joins the absorder values in reply order. Example: absorders 1, 3 and 4 give
            // "1,3,4".
            case "getSetnyearlsn": {
                JSONArray schoolLessons = resultObj.optJSONArray("nyearlsns");
                this.absorders = "";
                for (int i = 0; i < schoolLessons.length(); i++) {
                    JSONObject item = schoolLessons.getJSONObject(i);
                    String absOrder = item.optString("absorder");
                    if (absorders.equals("")) {
                        absorders = absOrder;
                    } else {
                        absorders = String.format("%s,%s", absorders, absOrder);
                    }
                }
                break;
            }
            // Notification history for the emergency dialog.
            case "getNoti": {
                absenceList = new ArrayList();
                for (int i = 0; i < resultArr.length(); i++) {
                    JSONObject studentItem = resultArr.getJSONObject(i);
                    absenceList.add(studentItem);
                }
                libAdapter.notifyDataSetChanged();
                break;
            }
            // A value of 0 shows a failure toast; any other value reloads the history for
            // currentStudent. The dialog that sendLeaveRemind showed is closed either way.
            case "insertNoti": {
                JSONObject returnItem = resultArr.getJSONObject(0);
                int value = returnItem.optInt("value");
                if (value == 0) {
                    Toast.makeText(this, "發送失敗", Toast.LENGTH_LONG).show();
                } else {
                    loadNotifications(currentStudent);
                }
                progressDialog.dismiss();
                break;
            }
        }
    }

    /**
     * Builds extraList from the teacher lesson reply, then rebuilds the rollcall rows. Up to three
     * kinds of rows are added, in order: the class rollcall row, a rollcall header for users who
     * may roll call another class, and one row per lesson.
     */
    public void onTeaRollCallLoaded(JSONArray resArr, JSONObject resObj) throws JSONException {
        JSONArray lessons = resObj.optJSONArray("lsnadms");
        extraList = new ArrayList();
        // The reply object itself becomes the class rollcall row. It is marked isDutyClassRollcall
        // and named after the homeroom class when that is known.
        if (absentTypeFilter.equals("1") && resObj.has("tutor_set_nabsdate")) {
            resObj.put("isDutyClassRollcall", true);
            if (classInfo != null) {
                String name = String.format("%s 班級點名", classInfo.getClassName());
                resObj.put("name", name);
            } else {
                resObj.put("name", "班級點名");
            }
            extraList.add(resObj);
        }

        if (hasRollCallTab) {
            boolean schoolMode = "sch".equals(userInfo.getRole());
            // The header with the another-class button is for sch-role users with status "3" who
            // are not homeroom teachers.
            if (schoolMode && currentStatus.equals("3") && !AccountManager.getInstance(this).isHomeroomTeacher()) {
                JSONObject headerItem = new JSONObject();
                headerItem.put("isRollCallHeader", true);
                headerItem.put("isShowAnotherClassRollCallBtn", true);
                extraList.add(headerItem);
            }
        }
        if (lessons != null && lateTypeFilter.equals("1")) {
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject record = lessons.getJSONObject(i);
                // lesson is parsed to an int absorder so the row binds as a lesson row rather than
                // a class rollcall. Example: lesson "3" gives absorder 3.
                record.put("absorder", Integer.parseInt(record.optString("lesson")));
                record.put("name", record.optString("lesson_name"));
                record.put("itemtype", "tealesson");
                // Before the first lesson, an sch-role user gets the subtitle. A header already at
                // the end of extraList is reused; otherwise a new header is added. Example: when
                // the another-class header was just added, it gets the subtitle and no second
                // header appears.
                if (i == 0) {
                    boolean schoolMode = "sch".equals(userInfo.getRole());
                    if (schoolMode) {
                        if (extraList.size() > 0 && ((JSONObject) extraList.get(extraList.size() - 1)).optBoolean("isRollCallHeader")) {
                            ((JSONObject) extraList.get(extraList.size() - 1)).put("isShowSubRollCallTitleText", true);
                        } else {
                            JSONObject headerItem = new JSONObject();
                            headerItem.put("isRollCallHeader", true);
                            headerItem.put("isShowSubRollCallTitleText", true);
                            extraList.add(headerItem);
                        }
                    }
                }
                extraList.add(record);
            }
        }
        refreshDisplayList();
    }

    /**
     * Tags each school-wide lesson with itemtype nablsn_stat, which AbsentAdapter binds as a
     * school lesson row, then requests the teacher lessons.
     */
    public void onManagerLessonsLoaded(JSONArray resArr, JSONObject resObj) throws JSONException {
        absentList = new ArrayList();
        for (int i = 0; i < resArr.length(); i++) {
            JSONObject studentRecord = resArr.getJSONObject(i);
            studentRecord.put("itemtype", "nablsn_stat");
            absentList.add(studentRecord);
        }
        loadTeaRollCallLessons();
    }

    /**
     * Stores the RFID groups used as date headers and rebuilds the rollcall rows.
     */
    public void onRfidGroupLoaded(JSONArray resArr) throws JSONException {
        checkedItems = new ArrayList();
        for (int i = 0; i < resArr.length(); i++) {
            JSONObject studentRecord = resArr.getJSONObject(i);
            checkedItems.add(studentRecord);
        }
        refreshDisplayList();

    }

    /**
     * Shows one of the three containers. State 1 also rebuilds the tab bar and loads the last
     * selected tab; state 2 puts in a new morning check fragment. Any other value only stores the
     * state.
     */
    public void setViewState(int viewState) {
        this.viewState = viewState;
        switch (viewState) {
            case 0: {
                rollcallLayout.setVisibility(View.VISIBLE);
                absentLayout.setVisibility(View.GONE);
                layoutState2.setVisibility(View.GONE);
                break;
            }
            case 1: {
                rollcallLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.VISIBLE);
                layoutState2.setVisibility(View.GONE);
                // Rebuilt on each entry, so the badge shows the current leaveCount.
                showTabFragment();
                onTabSelected(this.selectedIndex);
                break;
            }
            case 2: {
                rollcallLayout.setVisibility(View.GONE);
                absentLayout.setVisibility(View.GONE);
                layoutState2.setVisibility(View.VISIBLE);
                openMorningCheck();
                break;
            }
        }
    }

    /**
     * Date bar callback. While the rollcall layout is visible it changes date: school numbers
     * ending in 9999 reload the statistics grid, others the getstats chain. Otherwise it changes
     * leaveDate and reloads the leave query. The stop-lesson status is reloaded as well, with
     * date.
     */
    @Override
    public void onDateChanged(String date) {
        AppLog.debug(className, "date = " + date);
        if (rollcallLayout.getVisibility() == View.VISIBLE) {
            this.date = date;
            if (userInfo.getSchoolNo().endsWith("9999")) {
                loadAbsentStat();
            } else {
                loadStats();
            }
        } else {
            this.leaveDate = date;
            loadNormalLeaves();
        }
        if (AppGlobals.getInstance().getPermissionMap().containsKey("absent_stop_lsn")) {
            loadStopLesson();
        }
    }

    /**
     * Revokes a leave; the deleteAbs reply shows a toast and reloads the leave query.
     */
    protected void deleteAbsent(int leaveId) {
        try {
            JSONObject args = new JSONObject();
            args.put("id", leaveId);
            args.put("web", "1");
            new ApiRequest3(this).request("deleteAbs", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdleave/delete", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a leave reminder to one parent of a student, using date and the absorders from the
     * latest getSetnyearlsn reply. The insertNoti reply closes the progress dialog and reloads the
     * history.
     */
    protected void sendLeaveRemind(JSONObject obj, JSONObject parentObj) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject args = new JSONObject();
            args.put("date", date);
            args.put("leave_absorders", absorders);
            args.put("method", "stdleave_remind");
            args.put("paridno", parentObj.optString("idno"));
            args.put("stdid", obj.opt("id"));
            new ApiRequest3(this).request("insertNoti", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/notification/insert", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the roll call a cadre student submitted for this lesson, read-only.
     */
    private void openRollCallRecord(JSONObject object) {
        // Hands the row to AppGlobals for the next screen. Admins open it with auth "4", and
        // request code 11022 reloads the statistics on return.
        AppGlobals.getInstance().setUserInfo(object);
        Intent intent = new Intent(this, MorningAbsentClassActivity.class);
        intent.putExtra("nowDate", getDate(this));
        intent.putExtra("classid", object.optString("clsno"));
        intent.putExtra("auth", isAdminMode(this) ? "4" : getAuthStatus(this));
        intent.putExtra("rollcall_type", "2");
        intent.putExtra("isstd", true);
        intent.putExtra("absorder", object.optInt("lesson"));
        startActivityForResult(intent, 11022);
    }

    /**
     * Sends the leave reminder for the student of the open emergency dialog to this row's parent.
     */
    class ParListClickListener implements View.OnClickListener {
        final ParListAdapter adapter;
        final JSONObject item;

        ParListClickListener(ParListAdapter adapter, JSONObject item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Quick second taps are dropped, so one tap sends one reminder.
            if (AppGlobals.getInstance().isRapidTap()) return;
            sendLeaveRemind(currentStudent, item);
        }
    }

    /**
     * Requests the parent notifications for a student on the current date.
     */
    protected void loadNotifications(JSONObject obj) {
        try {
            JSONObject args = new JSONObject();
            args.put("date", date);
            args.put("method", "par_record");
            args.put("stdid", obj.opt("id"));
            new ApiRequest3(this).request("getNoti", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/notification/select", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests today's absent students; the reply comes back under the name getAbsentList. A
     * homeroom teacher adds the term and, when known, the class.
     */
    protected void loadDayStats() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("method", "daystats");
            stats.put("date", this.date);
            stats.put("absent", "1");
            stats.put("app", "1");
            if (AccountManager.getInstance(this).isHomeroomTeacher()) {
                stats.put("seyear", userInfo.getSchoolYear());
                stats.put("sesem", userInfo.getSemester());
                if (classInfo != null) {
                    stats.put("clsno", this.classInfo.getClassId());
                }
            }
            new ApiRequest3(this).request("getAbsentList", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/nabsdate/select", stats, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether date is a class day; the getstats reply continues to applyRoleActions.
     */
    protected void loadStats() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("method", "getstats");
            stats.put("date", this.date);
            stats.put("rollcall_type", "2");
            new ApiRequest3(this).request("getstats", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/setnabsdate/select", stats, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * County statistics for the grid, sent with the user's county id and date.
     */
    protected void loadAbsentStat() {
        try {
            JSONObject args = new JSONObject();
            args.put("country", userInfo.getCountyId());
            args.put("date", date);
            new ApiRequest3(this).request("absentStat", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/absentStat/select", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Questionnaire status for date.
     */
    protected void loadStopLesson() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("date", this.date);
            stats.put("method", "date_check");
            new ApiRequest3(this).request("get_stop_lsn", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stop_lsn/select", stats, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grouped absence counts for classId and the term. Android's JSONObject.put with a null value
     * removes the key, so a null classId is simply not sent.
     */
    protected void loadSmsCalc() {
        try {
            JSONObject args = new JSONObject();
            args.put("method", "getCalcList");
            args.put("classid", classId);
            args.put("seyear", schoolYear);
            args.put("sesem", semester);
            new ApiRequest3(this).request("getsmscalc", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/smscalc/select", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Teacher lessons for date; the reply goes to onTeaRollCallLoaded.
     */
    protected void loadTeaRollCallLessons() {
        try {
            JSONObject args = new JSONObject();
            args.put("date", this.date);
            args.put("absent", "1");
            new ApiRequest3(this).request("getTeaRollcallLesson", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/lsnadm/select", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lessons of a student's year on date; the reply fills absorders.
     */
    protected void loadYearLessons(String year) {
        try {
            JSONObject args = new JSONObject();
            args.put("checkisclass", "1");
            args.put("date", this.date);
            args.put("year", year);
            new ApiRequest3(this).request("getSetnyearlsn", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/setnyearlsn/select", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * School-wide lesson statistics for date; the reply goes to onManagerLessonsLoaded.
     */
    protected void loadManagerRollCallLessons() {
        try {
            JSONObject args = new JSONObject();
            args.put("date", this.date);
            args.put("method", "getAllRollCallData");
            new ApiRequest3(this).request("getManagerRollcallLesson", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/stdattend/select", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cadre rollcalls waiting for approval.
     */
    protected void loadSignRollCalls() {
        try {
            JSONObject args = new JSONObject();
            args.put("method", "getSignRollCallDatas");
            new ApiRequest3(this).request("getSignRollCallDatas", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/cadre_rollcall/select", args, AppGlobals.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First request of startup, sent with the user's current term. The loading dialog stays up
     * until handleConfigResponse or onFailure closes it.
     */
    protected void loadOptions() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject args = new JSONObject();
            args.put("basyear", "1");
            args.put("config", "1");
            args.put("seyear", userInfo.getSchoolYear());
            args.put("sesem", userInfo.getSemester());

            new ApiRequest3(this).request("getoption", AppGlobals.getInstance().getTargetUrlBase(), "web-absent/service/oauth_data/selectoption/select", args, AppGlobals.getInstance().getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the back key and the back chevron.
     */
    public void finishActivity() {
        finish();
    }

    /**
     * Puts in a new tab bar for the leave view, built from buildMenuItems with selectedIndex
     * selected. The visible tab count is capped at 5, so three entries give 3. The last argument,
     * 13, is passed to TabFragment as is.
     */
    public void showTabFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment tFrag = fragmentManager.findFragmentById(R.id.switchTabLayout);
        // fills tabItems
        tabItems = (ArrayList) buildMenuItems();
        String[] itemList = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            JSONObject jsonObject = (JSONObject) tabItems.get(i);
            itemList[i] = jsonObject.toString();
        }
        int itemCount = itemList.length >= 5 ? 5 : itemList.length;
        tabFragment = TabFragment.newInstance(itemList, selectedIndex, itemCount, 13);
        if (tFrag == null) {
            transaction.add(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        }
    }










    /**
     * Leave query for leaveDate. A homeroom teacher with class info limits it to that class.
     */
    protected void loadNormalLeaves() {
        try {
            JSONObject model = new JSONObject();
            model.put("method", "normal");
            model.put("sdate", this.leaveDate);
            if (AccountManager.getInstance(this).isHomeroomTeacher()) {
                if (this.classInfo != null) {
                    model.put("clsno", this.classInfo.getClassId());
                }
            }
            ApiRequest3 request = new ApiRequest3(this);
            request.request("normal",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/select",
                    model,
                    AppGlobals.getInstance().getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Leave tab handler. It hides the per-tab controls, then shows the ones for the tapped tab and
     * loads its data. Tabs 1 and 2 may refuse with a notice. A refused tab returns before
     * selectedIndex changes, and confirming the notice reloads the previous tab and moves the tab
     * highlight back.
     */
    @Override
    public void onTabSelected(int tab) {
        // The function tags (點名, 請假, 晨間關懷) also report here: a tag other than the shown state switches the view.
        if (functionTag != null && functionTag.getSelectedIndex() != viewState) {
            setViewState(functionTag.getSelectedIndex());
            return;
        }
        this.findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.GONE);
        addBtn.setVisibility(View.GONE);
        absMenuLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        approveMultiSendLayout.setVisibility(View.GONE);

        switch (tab) {
            // Approval tab: the batch controls are shown and the unapproved list is loaded.
            case 0:
                approveMultiSendLayout.setVisibility(View.VISIBLE);
                loadUnapprovedLeaves();
                absentRecyclerView.setAdapter(absentListAdapter);
                break;
            case 1:
                // Example: on tab 0 with featureOpen false, tapping tab 1 shows the notice.
                // Confirming calls onTabSelected(0) and sets the tab bar back to index 0. When the
                // refused tab equals selectedIndex, nothing more happens.
                if(!featureOpen){
                    // 顯示開放公告, 確定後回到本頁
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (tab == getSelectedIndex(AbsentMainActivity.this)) {
                                        return;
                                    }
                                    try {
                                        onTabSelected(getSelectedIndex(AbsentMainActivity.this));
                                        TabFragment currentFragment = getTabFragment(AbsentMainActivity.this);
                                        currentFragment.setSelectedIndex(getSelectedIndex(AbsentMainActivity.this));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                    return;
                } else {
                    // Query tab: leaves for leaveDate, with the date bar shown.
                    loadNormalLeaves();
                    absentRecyclerView.setAdapter(dateAdapter);
                    this.findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.VISIBLE);
                    if (isLoading){
                        addBtn.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                // Moved-feature notice, only for one package and only when dataLoaded. A user
                // whose school type is "4" always gets it. Otherwise, status "4" users and
                // non-homeroom users skip it, and a homeroom teacher gets it only when the first
                // character of the class number maps to true in hiddenMap.
                if (this.getPackageName().equals("tw.com.ischool.ntpc") && dataLoaded) {
                    boolean showMovedNotice = true;
                    if (!userInfo.getSchoolType().equals("4")) {
                        AppLog.debug(className, "有其他學制");
                        if (currentStatus.equals("4") || !AccountManager.getInstance(this).isHomeroomTeacher()) {
                            showMovedNotice = false;
                        } else {
                            String nameKey = userInfo.getClassNo().substring(0, 1);
                            if (!hiddenMap.containsKey(nameKey) || !(Boolean) hiddenMap.get(nameKey)) {
                                showMovedNotice = false;
                            }
                        }
                    }
                    if (showMovedNotice) {
                        // 顯示訊息
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notice)
                                .setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請老師至WEB校務H功能(高中職校務)進行查詢。")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (tab == getSelectedIndex(AbsentMainActivity.this)) {
                                            return;
                                        }
                                        onTabSelected(getSelectedIndex(AbsentMainActivity.this));
                                        TabFragment currentFragment = getTabFragment(AbsentMainActivity.this);
                                        currentFragment.setSelectedIndex(getSelectedIndex(AbsentMainActivity.this));
                                    }
                                }).show();
                        return;
                    }
                }

                // The statistics tab needs a chosen class; otherwise it shows the same notice and
                // returns, as tab 1 does.
                if(!featureOpen){
                    // 顯示開放公告, 確定後回到本頁
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (tab == getSelectedIndex(AbsentMainActivity.this)) {
                                        return;
                                    }
                                    onTabSelected(getSelectedIndex(AbsentMainActivity.this));
                                    TabFragment currentFragment = getTabFragment(AbsentMainActivity.this);
                                    currentFragment.setSelectedIndex(getSelectedIndex(AbsentMainActivity.this));
                                }
                            }).show();
                    return;
                }else {
                    absMenuLayout.setVisibility(View.VISIBLE);
                    if (dataLoaded) {
                        hintText.setVisibility(View.VISIBLE);
                    }
                    // Loads the grouped counts for the chosen class and term.
                    loadSmsCalc();
                    absentRecyclerView.setAdapter(childAdapter);
                }
                break;
        }
        // Reached only when the tab actually loaded.
        selectedIndex = tab;
    }

    /**
     * RFID groups for date. statsType "9" sends nothing, and "0" adds the class.
     */
    protected void loadRfidAttendGroup() {
        if (statsType.equals("9"))return;
        try {
            JSONObject object = new JSONObject();
            object.put("stats_type", this.statsType);
            object.put("date", this.date);
            if (statsType.equals("0")) {
                object.put("classid", this.classId);
            }
            ApiRequest3 request = new ApiRequest3(this);
            request.request("rfidattendgroup",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/rfidattendgroup/select",
                    object,
                    AppGlobals.getInstance().getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Reloads by request code, whatever the result code: 23837 reopens leave tab 1, 11022 reloads
     * the statistics, 1002 reloads the leave query, and 777 reloads the cadre rollcalls and the
     * statistics.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23837) {
            onTabSelected(1);
        } else if (requestCode == 11022) {
            loadStats();
        } else if (requestCode == 1002) {
            loadNormalLeaves();
        } else if (requestCode == 777) {
            loadSignRollCalls();
            loadStats();
        }
    }

    /**
     * The content view must be set before initAdapters, which looks up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        this.setContentView(R.layout.models_absent_main);
        initAdapters();
    }

    /**
     * The first press of back finishes the activity; repeats of a held key go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
        if (keyCode == KeyEvent.KEYCODE_BACK && evt.getRepeatCount() == 0) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, evt);
    }

    /**
     * Unapproved leaves; the reply goes to loadLeaveRecords.
     */
    protected void loadUnapprovedLeaves() {
        try {
            JSONObject object = new JSONObject();
            object.put("method", "unapproved");
            ApiRequest3 request = new ApiRequest3(this);
            request.request("unapproved",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/select",
                    object,
                    AppGlobals.getInstance().getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Approves one leave as part of a batch. No result field is sent, and the reply name
     * multi_auditleave ties the reply to the batch counters.
     */
    protected void auditLeave(int item) {
        try {
            JSONObject object = new JSONObject();
            object.put("method", "auditleave");
            object.put("id", item);
            ApiRequest3 request = new ApiRequest3(this);
            request.request("multi_auditleave",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/update",
                    object,
                    AppGlobals.getInstance().getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Single approve or reject, with a new progress dialog. Only result "2" adds the result and
     * the memo; "1" sends the same fields as auditLeave, but under updateAbs.
     */
    protected void auditLeaveWithMemo(int item, String result, String memo) {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            JSONObject object = new JSONObject();
            object.put("method", "auditleave");
            object.put("id", item);
            if (result.equals("2")) {
                object.put("result", "2");
                object.put("sign_memo", memo);
            }
            ApiRequest3 request = new ApiRequest3(this);
            request.request("updateAbs",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/update",
                    object,
                    AppGlobals.getInstance().getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Updates a lesson record. year is the first character of clsno_new, so "301" gives "3", and
     * an empty jary is sent. The reply reloads the statistics.
     */
    protected void updateStabsentLsn(JSONObject data) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject object = new JSONObject();
            object.put("date", data.optString("lsn_date"));
            object.put("absorder", data.optInt("absorder"));
            object.put("jary", new JSONArray());
            object.put("year", data.optString("clsno_new").substring(0, 1));
            object.put("classid", data.optString("clsno_new"));
            ApiRequest3 request = new ApiRequest3(this);
            request.request("updateStabsentlsn",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stabsentlsn/update",
                    object,
                    AppGlobals.getInstance().getAccessToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Handles failed replies. Some api names repair state first: getsmscalc clears the grouped
     * list, multi_auditleave counts the failure and finishes the batch once all replies are in,
     * and updateAbs reloads the list. Then the message is shown without its prefix up to the first
     * colon, and the progress dialog is closed if it is showing.
     */
    @Override
    public void onFailure(String apiID, String apiURL, JSONObject result) {
        AppLog.debug(className, "ApiName = " + apiID + " " + "returnCode = " + apiURL + " " + "para = " + result);
        String errorMsg = "";
        try {
            if (apiID.equals("getsmscalc")) {
                loadHeaderRows(new JSONArray());
            } else if (apiID.equals("multi_auditleave")) {
                // Closes the dialog and reloads only once successes and failures together reach
                // batchCount. For example, with batchCount 3 it waits for the third reply. When
                // batchCount is 0, the first failure already triggers this.
                batchFailed++;
                if (batchFailed + batchDone >= batchCount) {
                    progressDialog.dismiss();
                    loadUnapprovedLeaves();
                }
            } else if (apiID.equals("updateAbs")) {
                loadUnapprovedLeaves();
            }

            if (result.has("message")) {
                errorMsg = result.getString("message");
            } else {
                errorMsg = getString(R.string.unkoown_error);
            }
            // Example: "E1:not found" shows "not found". With no colon, indexOf gives -1, the
            // start becomes 0 and the whole text stays.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rollcall list adapter over absentItems, with three row kinds: morning statistics headers,
     * rollcall headers and lesson rows. Each bind reads the current list by position.
     */
    class AbsentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public AbsentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private void openAnotherClassRollCall(View view) {
            // Does nothing while getDate is blank. The same value is passed on as selectDate.
            if (StringUtil.isBlank(getDate(AbsentMainActivity.this)))return;
            Intent intent = new Intent(AbsentMainActivity.this, AbsentAnotherClassRollCallSelectActivity.class);
            intent.putExtra("selectDate", getDate(AbsentMainActivity.this));
            AbsentMainActivity.this.startActivityForResult(intent, 11022);
        }

        @Override
        public int getItemCount() {
            // Reads absentItems at call time, so refreshDisplayList must swap the list before
            // notifying.
            return getAbsentItems(AbsentMainActivity.this).size();
        }

        @Override
        public int getItemViewType(int position) {
            // isHeader wins over isRollCallHeader; rows with neither are lesson rows.
            if (((JSONObject) getAbsentItems(AbsentMainActivity.this).get(position)).optBoolean("isHeader")) {
                return 1;
            } else if (((JSONObject) getAbsentItems(AbsentMainActivity.this).get(position)).optBoolean("isRollCallHeader")) {
                return 2;
            }
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View root = inflater.inflate(R.layout.models_absent_main_morning_item, parent, false);
                return new MorningItemHolder(root);
            } else if (viewType == 2) {
                View root = inflater.inflate(R.layout.models_absent_main_rollcall_item, parent, false);
                return new RollCallItemHolder(root);
            } else {
                View root = inflater.inflate(R.layout.models_absent_main_lsn_item, parent, false);
                return new LsnItemHolder(root);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject object = (JSONObject) getAbsentItems(AbsentMainActivity.this).get(position);

            // Morning header: RFID counts, each with a filter screen behind it.
            if (viewType == 1) {
                MorningItemHolder morningItemHolder = (MorningItemHolder) holder;

                try {

                    // Counts missing from the row default to 0, and the punch rate to 0.00.
                    int stdNum = object.has("std_num") ? object.getInt("std_num") : 0;
                    int rollCallRead = object.has("sign1_read") ? object.getInt("sign1_read") : 0;
                    int rollCallLate = object.has("sign1_late") ? object.getInt("sign1_late") : 0;
                    int rollCallNodata = object.has("sign1_nodata") ? object.getInt("sign1_nodata") : 0;
                    int rollCallLeave = object.has("sign1_leave") ? object.getInt("sign1_leave") : 0;
                    int rollCallForget = object.has("sign1_forget") ? object.getInt("sign1_forget") : 0;
                    int rollCallmissing = object.has("sign1_missing") ? object.getInt("sign1_missing") : 0;
                    String rollCallPercent = object.optString("punch_both_rate", "0.00");

                    morningItemHolder.absent_statstxt_reading.setText(String.format("到校刷卡%d人", rollCallRead));
                    morningItemHolder.absent_statstxt_nodata.setText(String.format("未刷卡%d人", rollCallNodata));
                    morningItemHolder.absent_statstxt_unreaded.setText(String.format("無資料%d人", rollCallmissing));

                    morningItemHolder.absent_statstxt_nabsent.setText(String.format("請假%d人", rollCallLeave));
                    morningItemHolder.absent_statstxt_late.setText(String.format("遲到%d人", rollCallLate));

                    morningItemHolder.absent_statstxt_forget.setText(String.format("已到校未刷%d人", rollCallForget));

                    // The leaving-school grid appears only when leaveMgt is "1".
                    if (leaveMgt.equals("1")) {
                        morningItemHolder.reader_gril.setVisibility(View.VISIBLE);
                        int reader_num = object.optInt("sign2_read");
                        int nodata_num = object.optInt("sign2_nodata");

                        morningItemHolder.reader_txt.setText(String.format("離校刷卡%d人", reader_num));
                        morningItemHolder.nodata_txt.setText(String.format("未刷卡%d人", nodata_num));

                    } else {
                        morningItemHolder.reader_gril.setVisibility(View.GONE);
                    }

                    // Hidden first because holders are reused. Feature flag 6 shows the punch
                    // rate, with %% printing a literal %; for example, 刷卡率 95.00 %.
                    morningItemHolder.micro_lable.setVisibility(View.GONE);
                    if (FeatureFlags.isEnabled(6)) {
                        morningItemHolder.micro_lable.setVisibility(View.VISIBLE);
                        morningItemHolder.micro_lable.setText(String.format("刷卡率 %s %%", rollCallPercent));
                    }

                    morningItemHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Status "4" users and admins open the school-wide list with
                            // stats_type "1"; others open the class detail screen.
                            if (getAuthStatus(AbsentMainActivity.this).equals("4") || isAdminMode(AbsentMainActivity.this)) {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentListActivity.class);
                                intent.putExtra("date", getDate(AbsentMainActivity.this));
                                intent.putExtra("stats_type", "1");
                                intent.putExtra("fromAbsent", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentClsDetailActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

                    // Each count label opens the filter screen with its own type: missing, forget,
                    // leave, reader, nodata, late, all, reader2 and nodata2.
                    morningItemHolder.absent_statstxt_unreaded.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "missing");
                        }
                    });


                    morningItemHolder.absent_statstxt_forget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "forget");
                        }
                    });

                    morningItemHolder.absent_statstxt_nabsent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "leave");
                        }
                    });

                    morningItemHolder.absent_statstxt_reading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "reader");
                        }
                    });

                    morningItemHolder.absent_statstxt_nodata.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "nodata");
                        }
                    });

                    morningItemHolder.absent_statstxt_late.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "late");
                        }
                    });

                    morningItemHolder.peekTitle1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "all");
                        }
                    });


                    morningItemHolder.reader_txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "reader2");
                        }
                    });

                    morningItemHolder.nodata_txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "nodata2");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (viewType == 2) {
                // Rollcall header: flags on the row object choose whether the subtitle and the
                // another-class button show.
                RollCallItemHolder rollCallItemHolder = (RollCallItemHolder) holder;

                boolean isShowSubRollCallTitleText = object.optBoolean("isShowSubRollCallTitleText");
                boolean isShowAnotherClassRollCallBtn = object.optBoolean("isShowAnotherClassRollCallBtn");

                AppLog.debug(getClassTag(AbsentMainActivity.this), "object = " + object);

                rollCallItemHolder.subRollCallTitleText.setVisibility(isShowSubRollCallTitleText ? View.VISIBLE : View.GONE);
                rollCallItemHolder.anotherClassRollCallBtn.setVisibility(isShowAnotherClassRollCallBtn ? View.VISIBLE : View.GONE);

                ViewStyler.with(AbsentMainActivity.this)
                        .backgroundColors("#007CA3", "#005C83")
                        .cornerRadius(2.0F)
                        .padding(2.0F, 2.0F, 4.0F, 4.0F)
                        .applyTo(rollCallItemHolder.anotherClassRollCallBtn);

                rollCallItemHolder.anotherClassRollCallBtn.setOnClickListener((view) -> {
                    openAnotherClassRollCall(view);
                });

            } else {
                LsnItemHolder lessonHolder = (LsnItemHolder) holder;
                // Reset before the branches, because lesson holders are reused between row kinds.
                lessonHolder.subLsnDate.setVisibility(View.GONE);
                lessonHolder.subLsnNoAbsentText.setVisibility(View.GONE);
                lessonHolder.itemView.findViewById(R.id.border).setVisibility(View.GONE);

                lessonHolder.acrRecordBtn.setVisibility(View.GONE);
                lessonHolder.acrEditBtn.setVisibility(View.GONE);
                AppLog.debug(getClassTag(AbsentMainActivity.this), "object = " + object);

                // Four lesson kinds follow: the school-wide class rollcall summary, the class
                // rollcall, school-wide lesson statistics and a teacher lesson.
                String title = object.optString("name");
                Integer absOrder = null;

                if (object.has("absorder")) {
                    absOrder = object.optInt("absorder");
                }

                boolean isDutyClassRollcall = object.optBoolean("isDutyClassRollcall", false);

                lessonHolder.subLsnTitle.setText(title);

                // School-wide class rollcall summary: no absorder, not the duty row, and status
                // "4" or admin. The row opens MorningAbsentSchoolActivity with rollcall_type "1".
                if (absOrder == null
                        && (!isDutyClassRollcall)
                        && (getAuthStatus(AbsentMainActivity.this).equals("4") || isAdminMode(AbsentMainActivity.this))) {
                    //全校某堂刷卡
                    lessonHolder.subLsnDate.setVisibility(View.VISIBLE);
                    lessonHolder.container.setBackgroundColor(Color.parseColor("#1188d9"));
                    lessonHolder.anotherLsnBtn.setVisibility(View.GONE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.VISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.GONE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.sub_vcode_msg.setVisibility(View.VISIBLE);
                    lessonHolder.approval_card.setVisibility(View.INVISIBLE);
                    // 完成點名 尚未完成


                    int symptom = object.optInt("symptom");
                    int complete_roll_call = object.optInt("complete_roll_call");
                    int incomplete_roll_call = object.optInt("incomplete_roll_call");

                    lessonHolder.completeTxt.setText(String.format("完成點名 %d班", complete_roll_call));
                    lessonHolder.incompleteTxt.setText(String.format("尚未完成 %d班", incomplete_roll_call));

                    // Feature flag 3 blanks the deadline text; otherwise it shows rollcall_etime1.
                    if (FeatureFlags.isEnabled(3)){
                        lessonHolder.subLsnDate.setText("");

                    }else{
                        lessonHolder.subLsnDate.setText(String.format("請於%s前完成點名",
                                DateTools.formatTime(getRollcallEndTime(AbsentMainActivity.this))));
                    }
                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            AppGlobals.getInstance().setUserInfo(object);

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                            intent.putExtra("rollcall_type", "1");
                            intent.putExtra("date", getDate(AbsentMainActivity.this));
                            intent.putExtra("fromAbsent", true);
                            AbsentMainActivity.this.startActivityForResult(intent, 11022);
                        }
                    });

                } else if (absOrder == null) {

                    lessonHolder.container.setBackgroundColor(Color.parseColor("#1188d9"));

                    lessonHolder.anotherLsnBtn.setVisibility(View.GONE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.INVISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.VISIBLE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.sub_vcode_msg.setVisibility(View.GONE);
                    lessonHolder.approval_card.setVisibility(View.VISIBLE);


                    ((RelativeLayout.LayoutParams)lessonHolder.subLsnDate.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT,lessonHolder.subLsnDate.getId());

                    lessonHolder.itemView.findViewById(R.id.border).setVisibility(View.VISIBLE);

                    JSONObject rollcallObj;

                    if (object.has("tutor_set_nabsdate")) {
                        rollcallObj = object.optJSONObject("tutor_set_nabsdate");
                    } else {
                        rollcallObj = new JSONObject();
                    }

                    // An empty ldatetime means the class has no finished rollcall yet.
                    String end_time = rollcallObj.optString("ldatetime");

                    lessonHolder.subLsnNoAbsentText.setVisibility(View.INVISIBLE);

                    boolean is_span = object.optBoolean("is_span");
                    boolean isclass = object.optBoolean("isclass");

                    // is_span is flipped by the span card in LsnItemHolder. Expanded rows show
                    // tutor_lsnadms in a nested list; collapsed rows hide it.
                    if (is_span) {
                        lessonHolder.approval_card.setCardBackgroundColor(Color.parseColor("#b1b1b1"));
                        lessonHolder.recordTitle.setText("班級點名紀錄");
                        lessonHolder.handclick.setImageResource(R.drawable.icon_chevron_up);
                        lessonHolder.approval_filter.setVisibility(View.VISIBLE);

                        JSONArray pute_summoned = object.optJSONArray("tutor_lsnadms");
                        if (pute_summoned != null) {
                            lessonHolder.approval_filter_adapter = new AbsentLessonAdapter(AbsentMainActivity.this, pute_summoned,isclass);
                            lessonHolder.approval_filter.setAdapter(lessonHolder.approval_filter_adapter);
                        }
                    } else {
                        lessonHolder.approval_filter.setVisibility(View.GONE);
                        lessonHolder.approval_card.setCardBackgroundColor(Color.parseColor("#38b7c7"));
                        lessonHolder.recordTitle.setText("班級點名紀錄");
                        lessonHolder.handclick.setImageResource(R.drawable.icon_chevron_down);
                    }

                    lessonHolder.isPassMsg.setVisibility(View.GONE);
                    // With no finish time the rollcall button shows; otherwise the finishing
                    // teacher and the time in style 6.
                    if (end_time.equals("")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.VISIBLE);
                        lessonHolder.subLsnFinishLayout.setVisibility(View.GONE);
                    } else {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.GONE);
                        lessonHolder.subLsnFinishLayout.setVisibility(View.VISIBLE);
                        String d = String.format("%s %s完成點名", rollcallObj.optString("teaname"), DateTools.formatByStyle(end_time, false, "6"));
                        lessonHolder.subLsnFinishTxt.setText(d);
                    }

                    JSONObject finalRollcallObj = rollcallObj;
                    lessonHolder.subLsnNoAbsentTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The name is set before the class-day check. A false isclass shows a
                            // not-a-class-day notice and stops. A missing isclass makes getBoolean
                            // throw; the catch logs it and the screen still opens.
                            try {
                                object.put("name", "班級點名");
                                if (!object.getBoolean("isclass")) {

                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(
                                                    DateTools.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日"
                                            )
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();

                                    return;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppGlobals.getInstance().setUserInfo(object);

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                            intent.putExtra("classid", object.optString("tutor_class"));
                            intent.putExtra("auth", getAuthStatus(AbsentMainActivity.this));
                            // Admins are passed as auth "4".
                            if (isAdminMode(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("rollcall_type", "1");

                            // The sync extras are sent only when sync_time is not blank.
                            if (!StringUtil.isBlank(finalRollcallObj.optString("sync_time"))){
                                intent.putExtra("sync_time", finalRollcallObj.optString("sync_time"));
                                intent.putExtra("sync_status", finalRollcallObj.optString("sync_status"));
                            }

                            AppLog.debug(className, "我是 MorningAbsentClassActivity(1)");
                            AppLog.debug(className, "object = " + object.toString());

                            startActivityForResult(intent, 11022);
                        }
                    });

                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Tapping anywhere on the row acts like the rollcall button.
                            lessonHolder.subLsnNoAbsentTxt.performClick();
                        }
                    });

                } else if ("nablsn_stat".equals(object.optString("itemtype"))) {
                    lessonHolder.subLsnDate.setVisibility(View.VISIBLE);
                    lessonHolder.container.setBackgroundColor(Color.parseColor("#38b7c7"));
                    lessonHolder.anotherLsnBtn.setVisibility(View.GONE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.VISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.GONE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.sub_vcode_msg.setVisibility(View.VISIBLE);
                    lessonHolder.approval_card.setVisibility(View.INVISIBLE);

                    int complete_roll_call = object.optInt("complete_roll_call");
                    int incomplete_roll_call = object.optInt("incomplete_roll_call");
                    String stime = object.optString("stime");
                    String etime = object.optString("etime");
                    String timeRange = String.format("%s-%s", DateTools.formatTime(stime), DateTools.formatTime(etime));

                    lessonHolder.completeTxt.setText(String.format("完成點名 %d班", complete_roll_call));
                    lessonHolder.incompleteTxt.setText(String.format("尚未完成 %d班", incomplete_roll_call));
                    lessonHolder.subLsnDate.setText(timeRange);

                    Integer finalAbsOrder = absOrder;
                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            AppGlobals.getInstance().setUserInfo(object);

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                            intent.putExtra("rollcall_type", "2");
                            intent.putExtra("date", getDate(AbsentMainActivity.this));
                            intent.putExtra("absorder", finalAbsOrder);
                            intent.putExtra("fromAbsent", true);
                            AbsentMainActivity.this.startActivityForResult(intent, 11022);
                        }
                    });

                } else {
                    // Teacher lesson row. The teacher and class names fall back from the _org
                    // fields to the _new fields when empty. The title joins the lesson name, the
                    // class name and the location name.
                    String lessonName = object.optString("lesson_name");
                    String stime = object.optString("stime");
                    String etime = object.optString("etime");
                    String timeRange = String.format("%s-%s", DateTools.formatTime(stime), DateTools.formatTime(etime));

                    String teacherName = object.optString("teaname_org");
                    if (teacherName == null || teacherName.isEmpty()) {
                        teacherName = object.optString("teaname_new");
                    }

                    JSONObject rollcallObj;

                    if (object.has("set_nabsdate")) {
                        rollcallObj = object.optJSONObject("set_nabsdate");
                    } else {
                        rollcallObj = new JSONObject();
                    }

                    String end_time = rollcallObj.optString("ldatetime");
                    String lcnameOrg = object.optString("lcname_org");
                    String lcname = lcnameOrg == null || lcnameOrg.isEmpty() ? object.optString("lcname_new") : lcnameOrg;
                    String lessonTitle = String.format("%s %s %s", lessonName, object.optString("classname_new"), lcname);
                    int absentCount = object.optInt("nabsdate_cdla");
                    String acrSignStatus = object.optString("acr_sign_status");
                    String acrPassTime = object.optString("acr_pass_time");

                    lessonHolder.container.setBackgroundColor(Color.parseColor("#38b7c7"));
                    lessonHolder.sub_vcode_msg.setVisibility(View.GONE);
                    lessonHolder.anotherLsnBtn.setVisibility(View.VISIBLE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.INVISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.VISIBLE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.approval_card.setVisibility(View.INVISIBLE);

                    lessonHolder.subLsnTitle.setText(lessonTitle);
                    lessonHolder.subLsnTeacher.setText(teacherName);
                    lessonHolder.subLsnTime.setText(timeRange);
                    lessonHolder.subLsnTime.setVisibility(View.GONE);
                    lessonHolder.subLsnFinishLayout.setVisibility(View.GONE);
                    lessonHolder.isPassMsg.setVisibility(View.VISIBLE);

                    // acr_sign_status: "0" finished by a student, "1" passed by a teacher
                    if (acrSignStatus.equals("0")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.INVISIBLE);
                        String msg = String.format("(%s %s完成點名)", object.optString("acr_stdname"),
                                DateTools.formatByStyle(object.optString("acr_rollcall_time"), false, "6"));
                        lessonHolder.acrRecordBtn.setVisibility(View.VISIBLE);
                        lessonHolder.acrEditBtn.setVisibility(View.VISIBLE);
                        lessonHolder.isPassMsg.setText(msg);
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#315a7e"));
                        // For a rollcall finished by a student, the absent count comes from acrr.c
                        // when present, replacing nabsdate_cdla.
                        JSONObject acrr = object.optJSONObject("acrr");
                        if (acrr != null && acrr.has("c")) {
                            absentCount = acrr.optInt("c");
                        }
                    } else if (acrSignStatus.equals("1")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.INVISIBLE);
                        lessonHolder.acrEditBtn.setVisibility(View.VISIBLE);
                        String msg = String.format("(%s %s完成點名)", object.optString("acr_pass_teaname"),
                                DateTools.formatByStyle(acrPassTime, false, "6"));
                        lessonHolder.isPassMsg.setText(msg);
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#315a7e"));
                    } else if (end_time.equals("")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.VISIBLE);
                        lessonHolder.isPassMsg.setText("尚未完成點名");
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#cecece"));
                    } else {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.INVISIBLE);
                        String msg = String.format("(%s %s完成點名)", rollcallObj.optString("teaname"),
                                DateTools.formatByStyle(end_time, false, "6"));
                        lessonHolder.isPassMsg.setText(msg);
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#315a7e"));
                    }

                    // Example: absentCount 2 shows 曠課 2人. A zero count shows std_num with 人全到 only
                    // when a cadre result exists (status "0" or "1"); otherwise the text is
                    // hidden.
                    if (absentCount > 0) {
                        String msg = String.format("曠課 %d人", absentCount);
                        lessonHolder.subLsnNoAbsentText.setText(msg);
                        lessonHolder.subLsnNoAbsentText.setVisibility(View.VISIBLE);
                        lessonHolder.subLsnNoAbsentText.setTextColor(Color.parseColor("#ff4141"));
                    } else if (!acrSignStatus.equals("1") && !acrSignStatus.equals("0")) {
                        lessonHolder.subLsnNoAbsentText.setVisibility(View.INVISIBLE);
                    } else {
                        String msg = String.format("%d人全到", object.optInt("std_num"));
                        lessonHolder.subLsnNoAbsentText.setText(msg);
                        lessonHolder.subLsnNoAbsentText.setVisibility(View.VISIBLE);
                        lessonHolder.subLsnNoAbsentText.setTextColor(Color.parseColor("#498e24"));
                    }

                    JSONObject finalRollcallObj = rollcallObj;
                    lessonHolder.subLsnNoAbsentTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                object.put("name", object.optString("lesson_name"));
                                if (!object.getBoolean("isclass")) {

                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(
                                                    DateTools.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日"
                                            )
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();

                                    return;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppGlobals.getInstance().setUserInfo(object);
                            int lesson = Integer.parseInt(object.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                            intent.putExtra("classid", object.optString("clsno"));
                            intent.putExtra("auth", getAuthStatus(AbsentMainActivity.this));
                            if (isAdminMode(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("rollcall_type", "2");

                            if (!StringUtil.isBlank(finalRollcallObj.optString("sync_time"))){
                                intent.putExtra("sync_time", finalRollcallObj.optString("sync_time"));
                                intent.putExtra("sync_status", finalRollcallObj.optString("sync_status"));
                            }

                            intent.putExtra("absorder", lesson);
                            AppLog.debug(className, "我是 MorningAbsentClassActivity(2)");

                            startActivityForResult(intent, 11022);
                        }
                    });

                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            lessonHolder.subLsnNoAbsentTxt.performClick();
                        }
                    });

                    // The record button is only made visible for status "0"; it opens that
                    // submission read-only.
                    lessonHolder.acrRecordBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            AbsentMainActivity.this.openRollCallRecord(object);
                        }
                    });

                    // Edit opens the same class rollcall screen with isedit true.
                    lessonHolder.acrEditBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                object.put("name", object.optString("lesson_name"));
                                if (!object.getBoolean("isclass")) {

                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(
                                                    DateTools.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日"
                                            )
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();

                                    return;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppGlobals.getInstance().setUserInfo(object);
                            int lesson = Integer.parseInt(object.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                            intent.putExtra("classid", object.optString("clsno"));
                            intent.putExtra("auth", getAuthStatus(AbsentMainActivity.this));
                            if (isAdminMode(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("isedit", true);
                            intent.putExtra("rollcall_type", "2");

                            if (!StringUtil.isBlank(finalRollcallObj.optString("sync_time"))){
                                intent.putExtra("sync_time", finalRollcallObj.optString("sync_time"));
                                intent.putExtra("sync_status", finalRollcallObj.optString("sync_status"));
                            }

                            intent.putExtra("absorder", lesson);
                            AppLog.debug(className, "我是 MorningAbsentClassActivity(3)");

                            startActivityForResult(intent, 11022);
                        }
                    });
                }


            }
        }

        /**
         * Holder of the morning statistics header.
         */
        class MorningItemHolder extends RecyclerView.ViewHolder {
            ConstraintLayout containerLayout;
            RelativeLayout peekTitle1;
            AlleTextView absent_statstxt_reading, absent_statstxt_late, absent_statstxt_nodata, absent_statstxt_nabsent, absent_statstxt_forget, absent_statstxt_unreaded;
            RelativeLayout reader_gril;
            AlleTextView reader_txt, nodata_txt;
            AlleTextView micro_lable;

            MorningItemHolder(@NonNull View v) {
                super(v);
                containerLayout = v.findViewById(R.id.layout);
                peekTitle1 = v.findViewById(R.id.arriveLayout);
                absent_statstxt_reading = v.findViewById(R.id.signText);
                absent_statstxt_late = v.findViewById(R.id.lateText);
                absent_statstxt_nodata = v.findViewById(R.id.unsignText);
                absent_statstxt_nabsent = v.findViewById(R.id.leaveText);
                absent_statstxt_forget = v.findViewById(R.id.inschText);
                absent_statstxt_unreaded = v.findViewById(R.id.absText);
                reader_gril = v.findViewById(R.id.leaveLayout);
                reader_txt = v.findViewById(R.id.leaveSignText);
                nodata_txt = v.findViewById(R.id.leaveUnsignText);
                micro_lable = v.findViewById(R.id.punchRateText);
            }
        }

        class RollCallItemHolder extends RecyclerView.ViewHolder {
            AlleTextView subRollCallTitleText;
            LinearLayout anotherClassRollCallBtn;

            RollCallItemHolder(@NonNull View v) {
                super(v);
                subRollCallTitleText = v.findViewById(R.id.subRollCallTitleText);
                anotherClassRollCallBtn = v.findViewById(R.id.anotherClassRollCallBtn);
            }
        }

        /**
         * Holder shared by all lesson row kinds; each bind sets the visibility of every view for
         * its kind.
         */
        class LsnItemHolder extends RecyclerView.ViewHolder {
            LinearLayout containerLayout;
            View container;
            AlleTextView subLsnTitle, subLsnTime, subLsnDate, completeTxt, yetDivider, incompleteTxt;
            LinearLayout sub_vcode_msg;
            ImageView vcodeStabsentBtn;
            AlleTextView subLsnTeacher, isPassMsg;
            LinearLayout subLsnEndDate;
            CardView subLsnNoAbsentTxt, approval_card;
            AlleTextView recordTitle, sub_vcode_lable;
            RecyclerView approval_filter;
            LinearLayout anotherLsnBtn, subLsnFinishLayout;
            ImageView handclick;
            RelativeLayout spanLayout;
            AlleTextView subLsnNoAbsentText, border, subLsnFinishTxt;
            CardView acrRecordBtn, acrEditBtn;


            AbsentLessonAdapter approval_filter_adapter;


            LsnItemHolder(@NonNull View v) {
                super(v);
                containerLayout = v.findViewById(R.id.layout);
                container = v.findViewById(R.id.colorbar);
                subLsnTitle = v.findViewById(R.id.lsnText);
                subLsnTime = v.findViewById(R.id.lsnTimeText);
                subLsnDate = v.findViewById(R.id.lsnTime2Text);
                completeTxt = v.findViewById(R.id.doneText);
                yetDivider = v.findViewById(R.id.yetDivider);
                incompleteTxt = v.findViewById(R.id.yetText);
                sub_vcode_msg = v.findViewById(R.id.statLayout);
                vcodeStabsentBtn = v.findViewById(R.id.icon);
                subLsnTeacher = v.findViewById(R.id.teanameText);
                isPassMsg = v.findViewById(R.id.statusText);
                subLsnEndDate = v.findViewById(R.id.statusLayout);
                subLsnNoAbsentTxt = v.findViewById(R.id.rollcallBtn);
                approval_card = v.findViewById(R.id.spanBtn);
                recordTitle = v.findViewById(R.id.spanText);
                sub_vcode_lable = v.findViewById(R.id.divider);
                approval_filter = v.findViewById(R.id.recyclerView);
                approval_filter.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this,
                        LinearLayoutManager.VERTICAL, false));
                anotherLsnBtn = v.findViewById(R.id.lsnInfoLayout);
                subLsnFinishLayout = v.findViewById(R.id.rollcallLayout);
                handclick = v.findViewById(R.id.spanIcon);
                spanLayout = v.findViewById(R.id.spanLayout);
                subLsnNoAbsentText = v.findViewById(R.id.absentText);
                border = v.findViewById(R.id.border);
                subLsnFinishTxt = v.findViewById(R.id.newStatusText);
                acrRecordBtn = v.findViewById(R.id.confirmBtn);
                acrEditBtn = v.findViewById(R.id.editBtn);

                // Toggles the item's expanded state
                approval_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while a row is being removed, and the tap
                        // is ignored then. The flag is flipped on the shared row object, so the
                        // next bind sees the same state until the list is rebuilt.
                        if (getAdapterPosition() >= 0) {
                            try {
                                ((JSONObject) AbsentMainActivity.getAbsentItems(AbsentMainActivity.this).get(getAdapterPosition()))
                                        .put("is_span", !((JSONObject) AbsentMainActivity.getAbsentItems(AbsentMainActivity.this).get(getAdapterPosition())).optBoolean("is_span"));
                                getOuterAdapter().notifyItemChanged(getAdapterPosition());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

            }

            final AbsentAdapter getOuterAdapter() {
                return AbsentAdapter.this;
            }
        }
    }

    /**
     * Notification history in the emergency dialog. Each row parses its rawdata JSON: parlibno "1"
     * fills the first parent block, "2" the second, and any other value leaves both hidden. An
     * empty read_time means unread.
     */
    class MsgAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public MsgAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return getAbsenceList(AbsentMainActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MsgAdapter.MsgViewHolder customHolder = (MsgAdapter.MsgViewHolder) holder;
            JSONObject obj = ((JSONObject) getAbsenceList(AbsentMainActivity.this).get(position));
            String title = String.format("%s 發送推播", DateTools.formatByStyle(obj.optString("sms_factsnd"), false, "8"));
            String rawData = obj.optString("rawdata");
            String readTime = obj.optString("read_time");
            // The relation labels come from AppGlobals for codes "1" and "2".
            customHolder.fRelation.setText(AppGlobals.getInstance().getRelationCode("1"));
            customHolder.mRelation.setText(AppGlobals.getInstance().getRelationCode("2"));
            try {
                JSONObject rawObj = new JSONObject(rawData);
                String historyName = rawObj.optString("history_name");
                String parType = rawObj.optString("parlibno");
                customHolder.fLayout.setVisibility(View.GONE);
                customHolder.mLayout.setVisibility(View.GONE);
                if (parType.equals("1")) {
                    customHolder.fLayout.setVisibility(View.VISIBLE);
                    customHolder.fnameText.setText(historyName);

                    if (readTime.isEmpty()) {
                        customHolder.fstatusText.setText("未讀");
                        customHolder.fstatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        customHolder.fstatusText.setText("已讀");
                        customHolder.fstatusText.setTextColor(Color.parseColor("#4a8343"));
                    }
                } else if (parType.equals("2")) {
                    customHolder.mLayout.setVisibility(View.VISIBLE);
                    customHolder.mnameText.setText(historyName);
                    if (readTime.isEmpty()) {
                        customHolder.mstatusText.setText("未讀");
                        customHolder.mstatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        customHolder.mstatusText.setText("已讀");
                        customHolder.mstatusText.setTextColor(Color.parseColor("#4a8343"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set after the try, so the title shows even when rawdata fails to parse.
            customHolder.timeText.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_dialog_msg_list_item, parent, false);
            return new MsgViewHolder(view);
        }

        class MsgViewHolder extends RecyclerView.ViewHolder {
            AlleTextView timeText;
            AlleTextView fnameText;
            AlleTextView fstatusText;
            AlleTextView mnameText;
            AlleTextView mstatusText;
            LinearLayout fLayout;
            LinearLayout mLayout;
            AlleTextView fRelation;
            AlleTextView mRelation;

            MsgViewHolder(View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                fnameText = itemView.findViewById(R.id.fnameText);
                fstatusText = itemView.findViewById(R.id.fstatusText);
                mnameText = itemView.findViewById(R.id.mnameText);
                mstatusText = itemView.findViewById(R.id.mstatusText);
                fLayout = itemView.findViewById(R.id.flayout);
                mLayout = itemView.findViewById(R.id.mlayout);
                fRelation = itemView.findViewById(R.id.frelation);
                mRelation = itemView.findViewById(R.id.mrelation);
            }
        }
    }

















    /**
     * Parent rows in the emergency dialog, over parentList. The send button sends a leave reminder
     * to that parent through ParListClickListener.
     */
    class ParListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public ParListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ParListHolder parListHolder = (ParListHolder) holder;

            JSONObject selectedItem = (JSONObject) AbsentMainActivity.getParentList(AbsentMainActivity.this).get(position);
            String parTitle = AppGlobals.getInstance().getRelationCode(selectedItem.optString("parlibno"));
            ViewStyler.with(AbsentMainActivity.this).gradient(new String[]{"#ff8b43", "#e1470e"}, GradientDrawable.Orientation.TOP_BOTTOM).cornerRadius(3.0F).padding(5.0F, 5.0F, 10.0F, 10.0F).applyTo(parListHolder.sendBtn);
            parListHolder.nameTitle.setText(parTitle);
            parListHolder.nameText.setText(selectedItem.optString("name"));

            parListHolder.sendBtn.setOnClickListener(new ParListClickListener(ParListAdapter.this, selectedItem));

        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getParentList(AbsentMainActivity.this).size();
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.models_morning_absent_dialog_par_list_item, parent, false);
            return new ParListHolder(root);
        }

        class ParListHolder extends RecyclerView.ViewHolder {
            AlleTextView nameTitle, nameText, sendBtn;
            ParListHolder(@NonNull View v) {
                super(v);
                nameTitle = v.findViewById(R.id.nameTitle);
                nameText = v.findViewById(R.id.nameText);
                sendBtn = v.findViewById(R.id.sendBtn);
            }
        }
    }

    /**
     * Absent student rows in the absence dialog, over absentRecords. Tapping a row opens the
     * emergency dialog for that student.
     */
    class AbsentStdAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentStdAdapter(Context context) {
           inflater = LayoutInflater.from(context);
           this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AbsentStdHolder absentStdHolder = (AbsentStdHolder) holder;
            JSONObject selectedItem = (JSONObject) AbsentMainActivity.getStdItems(AbsentMainActivity.this).get(position);
            String stdName = String.format("%s(%s %s號)", selectedItem.optString("name"), selectedItem.optString("classname"), selectedItem.optString("no"));
            String absLibName = selectedItem.optString("abslibname");//缺曠名稱
            int stdId = selectedItem.optInt("id");
            // The photo is loaded only when StudentRepository already has the student.
            if (StudentRepository.getInstance(AbsentMainActivity.this).getStudent(stdId) != null) {
                AvatarLoader.loadStdPhoto(absentStdHolder.image, AbsentMainActivity.getUserInfo(AbsentMainActivity.this).getSchoolNo(), stdId);
            }
            String absLib = selectedItem.optString("abslib");
            String teaTxt = String.format("%s老師 %s紀錄", selectedItem.optString("con_username"), DateTools.formatByStyle(selectedItem.optString("con_time"), false, "6"));
            String emptyString = "";
            JSONArray lsns = selectedItem.optJSONArray("lsns");

            // Joins the lesson names with 、; for example, ["1", "2"] gives "1、2". An unreadable
            // entry is skipped, and the rest are still joined.
            if (lsns != null) {
                for (int i = 0; i < lsns.length(); i++) {
                    try {
                        String lsnItem = lsns.getString(i);
                        if (!emptyString.isEmpty()) {
                            lsnItem = String.format("%s、%s", emptyString, lsnItem);
                        }
                        emptyString = lsnItem;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            absentStdHolder.libLayout.setCardBackgroundColor(Color.parseColor(AuthHelper.colorOf(absLib)));
            absentStdHolder.nameText.setText(stdName);
            absentStdHolder.libText.setText(absLibName);
            absentStdHolder.teaText.setText(teaTxt);
            absentStdHolder.lsnText.setText(emptyString);

        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getStdItems(AbsentMainActivity.this).size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.models_absent_std_main_absent_item, parent, false);

            return new AbsentStdHolder(root);
        }

        class AbsentStdHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            AlleTextView nameText, teaText, libText, lsnText, leaveText;
            CardView libLayout, leaveBtn, dataLayout, notiBtn;
            LinearLayout layout;
            AbsentStdHolder(@NonNull View v) {
                super(v);
                image = v.findViewById(R.id.image);
                nameText = v.findViewById(R.id.nameText);
                teaText = v.findViewById(R.id.teaText);
                libText = v.findViewById(R.id.libText);
                lsnText = v.findViewById(R.id.lsnText);
                leaveText = v.findViewById(R.id.leaveText);
                libLayout = v.findViewById(R.id.libLayout);
                leaveBtn = v.findViewById(R.id.leaveBtn);
                // This list hides the leave and data parts and shows the notification button.
                leaveBtn.setVisibility(View.GONE);
                dataLayout = v.findViewById(R.id.dataLayout);
                dataLayout.setVisibility(View.GONE);
                layout = v.findViewById(R.id.layout);
                notiBtn = v.findViewById(R.id.notiBtn);
                notiBtn.setVisibility(View.VISIBLE);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AbsentMainActivity activity = AbsentMainActivity.this;
                            // Reads the row at the tapped position at tap time.
                            AbsentMainActivity.openEmergencyDialog(activity,
                                    (JSONObject) AbsentMainActivity.getStdItems(activity).get(getAdapterPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }








    /**
     * Approval list over absentRecords2. Each row shows the student or a group leave, the absence
     * type colour, the days and lessons, the applicant, the memo, the date chips and an optional
     * attachment. It also has approve, reject and a check box for batch approval.
     */
    public class AbsentMainAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentMainAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return getAbsentRecords(AbsentMainActivity.this).size();
        }

        class ApproveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView libText;
            AlleTextView countText;
            AlleTextView applierNameText;
            AlleTextView memoText;
            AlleTextView picNameText;
            LinearLayout dateLayout;
            LinearLayout picLayout;
            LinearLayout rejectBtn;
            LinearLayout approveBtn;
            ImageView picImage;
            CardView libCard;
            CheckBox checkBox;

            ApproveViewHolder(View itemView) {
                super(itemView);
                this.nameText = (AlleTextView) itemView.findViewById(R.id.stdnameText);
                this.libText = (AlleTextView) itemView.findViewById(R.id.libText);
                this.countText = (AlleTextView) itemView.findViewById(R.id.countText);
                this.applierNameText = (AlleTextView) itemView.findViewById(R.id.applyNameText);
                this.memoText = (AlleTextView) itemView.findViewById(R.id.memoText);
                this.picNameText = (AlleTextView) itemView.findViewById(R.id.picText);
                this.dateLayout = (LinearLayout) itemView.findViewById(R.id.dateLayout);
                this.picLayout = (LinearLayout) itemView.findViewById(R.id.picLayout);
                this.rejectBtn = (LinearLayout) itemView.findViewById(R.id.rejectBtn);
                this.approveBtn = (LinearLayout) itemView.findViewById(R.id.approveBtn);
                this.picImage = (ImageView) itemView.findViewById(R.id.pic);
                this.libCard = (CardView) itemView.findViewById(R.id.libCard);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.models_absent_main_approve_list_item, parent, false);
            return new ApproveViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = (JSONObject) getAbsentRecords(AbsentMainActivity.this).get(position);
            ApproveViewHolder tmpHolder = (ApproveViewHolder) holder;
            String nameText;
            String lessonsText;
            String countText;
            String libColor;
            String applierNameText;
            String memoText;
            boolean isChecked;


            try {
                String stdno = item.optString("stdno");
                String stdname = item.optString("stdname");

                // Example: class C, number 5 and name N give "C 5號 N".
                nameText = String.format("%s %s號 %s", item.optString("classname"), stdno, stdname);

                item.optString("group");


                String abslib = item.optString("abslib");
                String abslibname = item.optString("abslibname");
                libColor = AuthHelper.colorOf(abslib);

                int days = item.optInt("days");
                int lsns = item.optInt("lsns");

                // Example: 2 days and 8 lessons give 2日(合計8節).
                countText = String.format("%d日(合計%d節)", days, lsns);

                lessonsText = String.format("%s %s %s請假",
                        DateTools.formatByStyle(item.optString("con_time"), true, "9"),
                        item.optString("con_pos_name"),
                        item.optString("con_username")
                );

                applierNameText = lessonsText;
                memoText = item.optString("lsnmemo");

                // a record without a student name is a group leave request
                if (stdname.isEmpty()) {
                    nameText = "團體假單";
                    countText = "";
                }

                isChecked = item.optBoolean("checked");

                ViewStyler.with(AbsentMainActivity.this)
                        .backgroundColors("#F3F3F3", "#BDBDBD")
                        .cornerRadius(5.0F)
                        .padding(5.0F, 5.0F, 5.0F, 5.0F)
                        .applyTo(new View[]{tmpHolder.rejectBtn, tmpHolder.approveBtn});

                tmpHolder.nameText.setText(nameText);
                tmpHolder.libText.setText(abslibname);
                tmpHolder.libCard.setCardBackgroundColor(Color.parseColor(libColor));
                tmpHolder.countText.setText(countText);
                tmpHolder.applierNameText.setText(applierNameText);
                tmpHolder.memoText.setText(memoText);
                tmpHolder.checkBox.setChecked(isChecked);

                JSONArray aldate_ary;
                if (item.has("aldate_ary")) {
                    aldate_ary = item.getJSONArray("aldate_ary");
                } else {
                    aldate_ary = new JSONArray();
                }

                // A record without an id sends id 0 from approve or reject.
                int id = 0;
                if (item.has("id")) {
                    id = item.getInt("id");
                }


                String file1 = item.optString("file1");

                int finalId = id;
                tmpHolder.approveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = String.format("確定要核准 %s 的假單？", item.optString("stdname"));
                        showConfirmDialog(AbsentMainActivity.this, finalId, text, "1");
                    }
                });

                tmpHolder.rejectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = String.format("確定要退回 %s 的假單？", item.optString("stdname"));
                        showConfirmDialog(AbsentMainActivity.this, finalId, text, "2");
                    }
                });


                // Reused holders still hold the previous row's chips, so they are removed first.
                tmpHolder.dateLayout.removeAllViews();

                for (int j = 0; j < aldate_ary.length(); j++) {
                    JSONObject dateObj = aldate_ary.getJSONObject(j);

                    View view = this.inflater.inflate(R.layout.models_absent_date_list_item, null);
                    AlleTextView dateText = (AlleTextView) view.findViewById(R.id.dateText);
                    AlleTextView daylsnText = (AlleTextView) view.findViewById(R.id.daylsnText);

                    ViewStyler.with(AbsentMainActivity.this)
                            .backgroundColor("#e3e3e3")
                            .cornerRadius(density)
                            .padding(0, 0, cornerRadius, cornerRadius)
                            .applyTo(dateText);


                    dateText.setText(dateObj.optString("date"));
                    String content = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>", dateObj.optString("daylsn"), dateObj.optString("actlsn"));

                    // cancelled dates show who cancelled them and when
                    if ("1".equals(dateObj.optString("del"))) {
                        String temp = String.format(
                                "%s %s %s已註銷",
                                dateObj.optString("del_posname"),
                                dateObj.optString("del_username"),
                                dateObj.optString("del_time")
                        );

                        content += String.format("<br><font color=#E54B4A>%s</font>", temp);
                    }

                    daylsnText.setText(Html.fromHtml(content));


                    tmpHolder.dateLayout.addView(view);
                }


                if (file1.length() > 0) {
                    tmpHolder.picLayout.setVisibility(View.VISIBLE);
                    // The url is the target base followed by file1. The label shows the part after
                    // the last slash, so "a/b/x.jpg" shows x.jpg.
                    String file1Url = AppGlobals.getInstance().getTargetUrlBase().concat(file1);

                    Glide.with(AbsentMainActivity.this).load(file1Url).into(tmpHolder.picImage);
                    tmpHolder.picNameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String tmp = String.format("%s %s號 %s 附件圖片", item.optString("classname"), item.optString("stdno"), item.optString("stdname"));
                            openPhotoDialog(AbsentMainActivity.this, tmp, file1Url);
                        }
                    });
                    String tmp = file1.substring(file1.lastIndexOf("/") + 1);
                    tmpHolder.picNameText.setText(tmp);
                } else {
                    tmpHolder.picLayout.setVisibility(View.GONE);
                }


                // Flips the captured isChecked. notifyItemChanged rebinds the row, so the next tap
                // captures the new value. The label then recounts every ticked record.
                tmpHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            item.put("checked", !isChecked);
                            absentListAdapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // count the checked records to update the selection label
                        int tmp = 0;

                        for (int k = 0; k < getAbsentRecords(AbsentMainActivity.this).size(); k++) {
                            if (((JSONObject) getAbsentRecords(AbsentMainActivity.this).get(k)).optBoolean("checked")) {
                                tmp++;
                            }
                        }

                        if(tmp == 0){
                            approveSelectCountText.setText("請勾選假單");
                        }else{
                            approveSelectCountText.setText(String.format("已選擇 %d筆假單", tmp));
                        }

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }


    }







    private ArrayList rowItems;








    /**
     * Binds each entry of getLeaveItems() by its adapter position. That list and this adapter must
     * stay in step, or get(position) reads the wrong row or goes out of range.
     */
    class AbsentListAdapter extends RecyclerView.Adapter {
        /**
         * Holder of one leave query row; its click handlers read leaveItems at tap time.
         */
        class AbsentViewHolder extends RecyclerView.ViewHolder {

            LinearLayout rootLayout;
            AlleTextView dateText;
            CardView libCard;
            AlleTextView libText;
            AlleTextView reasonText;
            AlleTextView statusText;
            AlleTextView lessonText;
            AlleTextView clsText;
            AlleTextView noText;
            AlleTextView nameText;
            LinearLayout dateLayout;
            ImageView filePic;
            AlleTextView countText;
            LinearLayout syncTimeLayout;
            AlleTextView syncTimeText;
            LinearLayout sendBtn;
            AlleTextView rejectReasonText;
            LinearLayout confirmBtn;
            int statusColor;

            AbsentViewHolder(View rootView) {
                super(rootView);

                dateText = rootView.findViewById(R.id.dateText);
                libCard = rootView.findViewById(R.id.libLayout);
                libText = rootView.findViewById(R.id.libText);
                reasonText = rootView.findViewById(R.id.reasonText);
                statusText = rootView.findViewById(R.id.statusText);
                // Colour from the layout, kept so each bind can reset the status text before
                // choosing another colour.
                statusColor = statusText.getCurrentTextColor();
                lessonText = rootView.findViewById(R.id.lessonText);
                sendBtn = rootView.findViewById(R.id.sendBtn);
                clsText = rootView.findViewById(R.id.clsText);
                noText = rootView.findViewById(R.id.noText);
                nameText = rootView.findViewById(R.id.nameText);
                dateLayout = rootView.findViewById(R.id.dateLayout);
                filePic = rootView.findViewById(R.id.filePic);
                confirmBtn = rootView.findViewById(R.id.confirmBtn);
                rootLayout = rootView.findViewById(R.id.layout);
                rejectReasonText = rootView.findViewById(R.id.rejectReasonText);
                countText = rootView.findViewById(R.id.countText);
                syncTimeLayout = rootView.findViewById(R.id.syncTimeLayout);
                syncTimeText = rootView.findViewById(R.id.syncTimeText);

                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Ignored while the row is being removed.
                        if (getAdapterPosition() < 0)return;
                        JSONObject abs = (JSONObject)AbsentMainActivity.getLeaveItems(AbsentMainActivity.this).get(getAdapterPosition());

                        AppLog.debug(AbsentMainActivity.getClassTag(AbsentMainActivity.this),"abs = " + abs);

                        Intent intent = new Intent(AbsentMainActivity.this, StdLeaveDetailActivity.class);
                        intent.putExtra("data",abs.toString());

                        // The detail screen is editable only for sign_status "1". Request code
                        // 1002 reloads the query on return.
                        boolean flag = abs.optString("sign_status").equals("1");
                        AppLog.debug(AbsentMainActivity.getClassTag(AbsentMainActivity.this),"flag = " + flag);
                        intent.putExtra("editable",flag);
                        startActivityForResult(intent,1002);
                    }
                });


                // Revoke asks for confirmation; confirm calls deleteAbsent, whose reply reloads
                // the list.
                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        Object[] args1 = new Object[1];
                        JSONObject object = (JSONObject) AbsentMainActivity.getLeaveItems(AbsentMainActivity.this).get(getAdapterPosition());
                        args1[0] = object.optString("stdname");
                        String msg = String.format("確定要註銷 %s 的假單？", args1);
                        new AlertDialog.Builder(AbsentMainActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (AppGlobals.getInstance().isRapidTap()) return;

                                        AbsentMainActivity.this.deleteAbsent(object.optInt("id"));
                                    }
                                })
                                .setNeutralButton(R.string.cancel,null)
                                .show();
                    }
                });
            }
        }

        private final Context context;
        private final LayoutInflater inflater;

        public AbsentListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View rowView = inflater.inflate(R.layout.models_absent_list_item, viewGroup, false);
            return new AbsentViewHolder(rowView);
        }

        /**
         * Binds one leave query row: the names and type, the status text by sign_status, then the
         * deleted override, the date chips or the aldate text, the attachment and the sync time.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AbsentViewHolder vh = (AbsentViewHolder) holder;
            JSONObject object = (JSONObject) AbsentMainActivity.getLeaveItems(AbsentMainActivity.this).get(position);
            try {
                String date = object.has("sdate") ? object.getString("sdate") : "";
                String lib = object.optString("abslib");
                String libName = object.optString("abslibname");
                String conName = object.has("con_username") ? object.getString("con_username") : "";
                // Without con_pos_name, the position is 教師 or 家長 depending on feature flag 14.
                String conPos = object.has("con_pos_name") ? object.getString("con_pos_name") : FeatureFlags.isEnabled(14) ? "教師" : "家長";
                String signStatus = object.has("sign_status") ? object.getString("sign_status") : "";
                String className = object.has("classname") ? object.getString("classname") : "";
                String stdNo = String.format("%s號", object.has("stdno") ? object.getString("stdno") : "");
                String stdName = object.has("stdname") ? object.getString("stdname") : "";
                String del = object.optString("del");
                String time = DateTools.formatByStyle(object.optString("con_time"),true,"9");
                time.concat(DateTools.formatDate(date,"(E)"));
                String reason = String.format("%s %s請假", conPos, conName);
                String statusText = "";
                JSONArray leaveDateAry = object.has("aldate_ary") ? object.getJSONArray("aldate_ary"):new JSONArray();
                String file1 = object.optString("file1");
                String daylsnText = String.format("%d日(合計%d節)",object.optInt("days"),object.optInt("lsns"));

                ViewStyler.with(AbsentMainActivity.this).gradient(new String[]{"#2196f3","#1A78C2"}, GradientDrawable.Orientation.TOP_BOTTOM).cornerRadius(4).padding(2,2,8,8).applyTo(vh.confirmBtn);
                ViewStyler.with(AbsentMainActivity.this).gradient(new String[]{"#fc3479","#ff334e"}, GradientDrawable.Orientation.TOP_BOTTOM).cornerRadius(4).padding(2,2,8,8).applyTo(vh.sendBtn);

                // A group leave hides the class and number and shows no day or lesson counts.
                if (stdName.isEmpty()) {
                    // 團體假單
                    stdName = "團體假單";
                    vh.clsText.setVisibility(View.GONE);
                    vh.noText.setVisibility(View.GONE);
                    daylsnText = "";
                } else {
                    vh.clsText.setVisibility(View.VISIBLE);
                    vh.noText.setVisibility(View.VISIBLE);
                }

                // Holders are recycled, so the reject line is hidden and the status colour reset
                // first. Only status "2" shows the reject line again.
                vh.rejectReasonText.setVisibility(View.GONE);
                vh.statusText.setTextColor(vh.statusColor);
                // Example: sign_status "2" with both del_memo and sign_memo ends with the returned
                // text and 退回原因 plus the sign memo, since the sign memo check comes last. With
                // neither memo, the reject line stays visible with an empty text.
                switch (signStatus) {
                    // In progress: the current signer's position and name.
                    case "1":
                        statusText = String.format("%s %s簽核中", object.optString("curr_sign_posname"),
                                object.optString("curr_sign_teaname"));
                        vh.statusText.setTextColor(Color.parseColor("#0ca000"));
                        break;
                    case "2": // 退回
                        String delMemo = object.optString("del_memo");
                        String signMemo = object.optString("sign_memo");
                        vh.rejectReasonText.setVisibility(View.VISIBLE);
                        String message = "";
                        if (!StringUtil.isBlank(delMemo)) {
                            statusText = String.format("%s %s已註銷", object.optString("del_posname"),
                                    object.optString("del_username"));
                            message = String.format("註銷原因：%s", delMemo);
                            vh.rejectReasonText.setText(delMemo);
                            vh.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        } else {
                            statusText = "已簽核";
                        }
                        if (!StringUtil.isBlank(signMemo)) {
                            statusText = String.format("%s %s已退回", object.optString("last_sign_posname"),
                                    object.optString("last_sign_teaname"));
                            message = String.format("退回原因：%s", signMemo);
                            vh.rejectReasonText.setText(signMemo);
                            vh.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        }
                        vh.rejectReasonText.setText(message);
                        break;
                    // Approved: shows the last signer.
                    case "9": // 核准
                        statusText = String.format("%s %s已簽核", object.optString("last_sign_posname"),
                                object.optString("last_sign_teaname"));
                        vh.statusText.setTextColor(Color.parseColor("#2f82b5"));
                        break;
                    default:
                        statusText = "已簽核";
                        break;
                }
                // A deleted record overrides any status with the revoker's position and name.
                if ("1".equals(del)) {
                    statusText = String.format("%s %s已註銷", object.optString("del_posname"),
                            object.optString("del_username"));
                    vh.statusText.setTextColor(Color.parseColor("#a8a8a8"));
                }
                // Absence types C and A, in either case, show 須補請假 as the reason.
                if (lib.equalsIgnoreCase("C") || lib.equalsIgnoreCase("A")) {
                    // 補假
                    reason = "須補請假";
                }
                String color = AuthHelper.colorOf(lib);
                vh.libCard.setCardBackgroundColor(Color.parseColor(color));
                StudentRepository studentRepo = StudentRepository.getInstance(AbsentMainActivity.this);
                studentRepo.getStudent(object.optInt("stdid"));

                vh.confirmBtn.setVisibility(View.GONE);
                // The revoke button follows AuthHelper.canRevoke for this record.
                vh.sendBtn.setVisibility(AuthHelper.canRevoke(object) ? View.VISIBLE : View.GONE);

                vh.dateText.setText(time);
                vh.libText.setText(libName);
                vh.countText.setText(daylsnText);
                vh.reasonText.setText(reason);

                // Records with aldate_ary show one chip per date, with the revoker under deleted
                // dates. Others show aldate with each | turned into a line break.
                if (leaveDateAry.length() > 0) {

                    vh.lessonText.setVisibility(View.GONE);
                    vh.dateLayout.removeAllViews();
                    for (int j = 0; j < leaveDateAry.length(); j++) {

                        JSONObject subObject = leaveDateAry.getJSONObject(j);
                        View dateItemView = inflater.inflate(R.layout.models_absent_date_list_item, null);

                        TextView dateText = dateItemView.findViewById(R.id.dateText);
                        TextView daylsnText1 = dateItemView.findViewById(R.id.daylsnText);

                        ViewStyler.with(AbsentMainActivity.this).backgroundColor("#e3e3e3").cornerRadius(density).padding(0,0,cornerRadius,cornerRadius).applyTo(dateText);

                        dateText.setText(subObject.optString("date"));

                        String html = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                                subObject.optString("daylsn"), subObject.optString("actlsn"));
                        if ("1".equals(subObject.optString("del"))) {
                            Object[] args2 = new Object[1];
                            args2[0] = String.format("%s %s %s已註銷",
                                    subObject.optString("del_posname"), subObject.optString("del_username"),
                                    subObject.optString("del_time"));
                            html += String.format("<br><font color=#E54B4A>%s</font>", args2);
                        }

                        daylsnText1.setText(Html.fromHtml(html));

                        vh.dateLayout.addView(dateItemView);
                    }
                } else {
                    String lessonText = object.has("aldate") ? object.getString("aldate") : "";
                    lessonText = lessonText.replaceAll("\\|", "\n");
                    vh.lessonText.setVisibility(View.VISIBLE);
                    vh.lessonText.setText(lessonText);
                }
                vh.statusText.setText(statusText);
                vh.clsText.setText(className);
                vh.noText.setText(stdNo);
                vh.nameText.setText(stdName);

                if (file1.length() > 0) {
                    vh.filePic.setVisibility(View.VISIBLE);
                    String imgUrl = AppGlobals.getInstance().getTargetUrlBase().concat(file1);
                    vh.filePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Object[] args1 = new Object[3];
                            args1[0] = object.optString("classname");
                            args1[1] = object.optString("stdno");
                            args1[2] = object.optString("stdname");
                            String title = String.format("%s %s號 %s 附件圖片", args1);
                            AbsentMainActivity.openPhotoDialog(AbsentMainActivity.this, title, imgUrl);
                        }
                    });

                } else {
                    vh.filePic.setVisibility(View.GONE);
                }

                // The sync time is shown for one package only, when sync_status is "2".
                if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {

                    if (object.optString("sync_status").equals("2")) {
                        vh.syncTimeLayout.setVisibility(View.VISIBLE);
                        String time1 = String.format("回寫時間: %s", DateTools.formatByStyle(object.optString("sync_time"), false, "8"));
                        vh.syncTimeText.setText(time1);
                    } else {
                        vh.syncTimeLayout.setVisibility(View.GONE);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getLeaveItems(AbsentMainActivity.this).size();
        }
    }

    /**
     * Binds getAbsentDetails(), one flat list of header and child entries. isHeader picks the view
     * type: 1 for a header, 0 for a child.
     */
    class GroupedAbsentAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;

        class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
            AlleTextView numberText;
            AlleTextView weekText;
            RelativeLayout rowLayout;

            GroupHeaderViewHolder(View itemView) {
                super(itemView);
                rowLayout = (RelativeLayout)itemView.findViewById(R.id.layout);
                numberText = itemView.findViewById(R.id.dateText);
                weekText = itemView.findViewById(R.id.weekText);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the detail for the tapped position; header rows and child rows use
                        // the same call.
                        AbsentMainActivity.openDetailAt(getAdapter().getActivity(),getAdapterPosition());
                    }
                });
            }

            final AbsentMainActivity.GroupedAbsentAdapter getAdapter() {
                return GroupedAbsentAdapter.this;
            }
        }

        class ChildViewHolder extends RecyclerView.ViewHolder {
            AlleTextView clsText;
            AlleTextView lsnNameText;
            RelativeLayout rowLayout;
            View colorBar;

            ChildViewHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.layout);
                clsText = itemView.findViewById(R.id.clsText);
                lsnNameText = itemView.findViewById(R.id.lsnNameText);
                colorBar = itemView.findViewById(R.id.colorbar);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AbsentMainActivity.openDetailAt(getAdapter().getActivity(),getAdapterPosition());
                    }
                });
            }

            final AbsentMainActivity.GroupedAbsentAdapter getAdapter() {
                return GroupedAbsentAdapter.this;
            }
        }

        public GroupedAbsentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getAbsentDetails(AbsentMainActivity.this).size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject object = (JSONObject)AbsentMainActivity.getAbsentDetails(AbsentMainActivity.this).get(position);
            return object.optBoolean("isHeader") ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View itemView = inflater.inflate(R.layout.models_absent_std_main_group_item,
                        parent, false);
                return new GroupHeaderViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.models_absent_std_main_child_item2,
                        parent, false);
                return new ChildViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject item = (JSONObject)AbsentMainActivity.getAbsentDetails(AbsentMainActivity.this).get(position);
            // Header rows show the number and stdname on a light background.
            if (type == 1) {
                // HeaderViewHolder
                GroupHeaderViewHolder h = (GroupHeaderViewHolder) holder;
                String stdno = item.optString("no");
                String stdname = item.optString("stdname");
                String no = String.format("%s 號", stdno);
                String name = String.format("%s", stdname);
                h.numberText.setText(no);
                h.weekText.setText(name);
                h.rowLayout.setBackgroundColor(Color.parseColor("#f4f4f4"));
                h.numberText.setTextColor(Color.parseColor("#262626"));
                h.weekText.setTextColor(Color.parseColor("#262626"));
            } else {
                ChildViewHolder h = (ChildViewHolder) holder;
                String lib = item.optString("label");
                // Child rows show the label, its count and a colour bar from AuthHelper.colorOf
                // for the label.
                String count = String.format(Locale.TAIWAN, "%d", item.optInt("count"));
                String color = AuthHelper.colorOf(lib);
                h.clsText.setText(lib); h.lsnNameText.setText(count);
                h.colorBar.setBackgroundColor(Color.parseColor(color));
            }
        }

        final AbsentMainActivity getActivity() {
            return AbsentMainActivity.this;
        }
    }




    /**
     * Nested lesson list inside an expanded class rollcall row. The lesson objects are copied into
     * the adapter's own list at construction, so later changes to the JSON array do not change the
     * rows. classDay comes from the row's isclass.
     */
    class AbsentLessonAdapter extends RecyclerView.Adapter {

        private final List lessons = new ArrayList();
        private boolean classDay = true;
        private final LayoutInflater inflater;

        public AbsentLessonAdapter(Context context, JSONArray args0, boolean args1) {
            inflater = LayoutInflater.from(context);
            classDay = args1;
            // An entry that is not an object is logged and skipped.
            for (int i = 0; i < args0.length(); i++) {
                try {
                    JSONObject jsonObject = args0.getJSONObject(i);
                    lessons.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder args0, int args1) {
            JSONObject eachLsn = (JSONObject) lessons.get(args1);
            LessonViewHolder vh = (LessonViewHolder) args0;

            String lessonName = eachLsn.optString("lesson_name");
            String lesson = eachLsn.optString("stime");
            String lessonEnd = eachLsn.optString("etime");
            String time = String.format("%s-%s", DateTools.formatTime(lesson), DateTools.formatTime(lessonEnd));

            String teaName_new = eachLsn.optString("teaname_org");

            if (teaName_new == null || teaName_new == ""  || teaName_new.isEmpty() ) {
                teaName_new = eachLsn.optString("teaname_new");
            }

            JSONObject set_nabsdate = eachLsn.optJSONObject("set_nabsdate");
            if (set_nabsdate == null) {
                set_nabsdate = new JSONObject();
            }
            String ldatetime = set_nabsdate.optString("ldatetime");

            String clsname_new = eachLsn.optString("lcname_org");

            if (clsname_new == null || clsname_new == "" || clsname_new.isEmpty() ) {
                clsname_new = eachLsn.optString("lcname_new");
            }

            String colname = String.format("%s %s %s", lessonName, eachLsn.optString("classname_new"), clsname_new);
            String teanameJustDisplay = String.format("%s", teaName_new);
            // An empty ldatetime means the lesson has not been rolled: the rollcall button shows
            // and the status hides.
            boolean isRollCallAble = ldatetime.equals("") ? true : false;

            String nabsdate_cdla = String.format("曠課 %d人", eachLsn.optInt("nabsdate_cdla"));

            vh.lessonText.setText(colname);
            vh.timeText.setText(time);
            vh.teacherText.setText(teanameJustDisplay);

            if(isRollCallAble) {
                vh.rollcallButton.setVisibility(View.VISIBLE);
                vh.statusLayout.setVisibility(View.GONE);
                vh.absentText.setVisibility(View.GONE);
            } else {
                vh.rollcallButton.setVisibility(View.GONE);
                vh.statusLayout.setVisibility(View.VISIBLE);
                vh.absentText.setVisibility(View.VISIBLE);
                String status = String.format("%s %s完成點名", set_nabsdate.optString("teaname"), DateTools.formatByStyle(ldatetime, false, "6"));
                vh.statusText.setText(status);
            }

            // This sets absentText's visibility last, overriding the branch above: it shows only
            // for a count above zero.
            if(eachLsn.optInt("nabsdate_cdla") > 0) {
                vh.absentText.setVisibility(View.VISIBLE);
            } else {
                vh.absentText.setVisibility(View.GONE);
            }
            vh.absentText.setText(nabsdate_cdla);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup args0, int args1) {
            View view = inflater.inflate(R.layout.models_absent_main_lesson_item, args0, false);
            return new LessonViewHolder(view);
        }

        class LessonViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout rootLayout;
            AlleTextView lessonText;
            AlleTextView timeText;
            AlleTextView teacherText;
            AlleTextView statusText;
            AlleTextView absentText;
            LinearLayout statusLayout;
            CardView rollcallButton;

            LessonViewHolder(View args0) {
                super(args0);
                rootLayout = args0.findViewById(R.id.layout);
                lessonText = args0.findViewById(R.id.lsnText);
                timeText = args0.findViewById(R.id.lsnTimeText);
                teacherText = args0.findViewById(R.id.teanameText);
                statusText = args0.findViewById(R.id.statusText);
                absentText = args0.findViewById(R.id.absentText);
                statusLayout = args0.findViewById(R.id.statusLayout);
                rollcallButton = args0.findViewById(R.id.rollcallBtn);

                // Row taps act like the rollcall button.
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 等同於 點名按鈕 巴下去
                        rollcallButton.performClick();
                    }
                });

                rollcallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignored while the row is being removed. The lesson is read from this
                        // adapter's own list.
                        if (getAdapterPosition() < 0) return;
                        JSONObject eachLesson = (JSONObject) lessons.get(getAdapterPosition());

                        try {
                            eachLesson.put("name", eachLesson.optString("lesson_name"));

                            // A non-class day shows a notice and stops, after the name has already
                            // been set.
                            if (!classDay) {
                                new android.app.AlertDialog.Builder(AbsentMainActivity.this)
                                        .setCancelable(false)
                                        .setTitle("提示")
                                        .setMessage(DateTools.formatDate(AbsentMainActivity.getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                        .setPositiveButton(R.string.confirm, null)
                                        .show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AppGlobals.getInstance().setUserInfo(eachLesson);

                        int lessonid = Integer.parseInt(eachLesson.optString("lesson"));
                        Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                        intent.putExtra("nowDate", AbsentMainActivity.getDate(AbsentMainActivity.this));
                        intent.putExtra("classid", eachLesson.optString("clsno"));
                        intent.putExtra("auth", AbsentMainActivity.getAuthStatus(AbsentMainActivity.this));
                        if (AbsentMainActivity.isAdminMode(AbsentMainActivity.this)) {
                            intent.putExtra("auth", "4");
                        }
                        intent.putExtra("rollcall_type", "2");
                        intent.putExtra("absorder", lessonid);
                        AppLog.debug(AbsentMainActivity.this.className, "我是 MorningAbsentClassActivity(4)");
                        AbsentMainActivity.this.startActivityForResult(intent, 11022);
                    }
                });
            }
        }
    }
}
