package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import adapter.RecyclerAdapter;

import auth.AuthHelper;

import base.BaseActivity;

import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;

import app.date.DateTools;

import app.listener.ApiCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.absent.morning_check.fragment.AbsentMorningCheckFragment;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.ViewStyler;

import user.ClassInfo;
import user.SemesterTerm;
import user.UserInfo;

/**
 * Main screen of the absence / rollcall module.
 */
public class AbsentMainActivity extends BaseActivity implements
        ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {

    /**
     * Simple class name after the last dot, for example "a.b.AbsentMainActivity" gives
     * "AbsentMainActivity". Without a dot, -1 + 1 = 0 keeps the whole name.
     */
    private final String className = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);

    // Filter / display state
    private String actionType;
    private String schoolYear;
    private String semester;
    private String selectedClassId;
    String clsIdFilter = "0";
    String leaveMgt = "0";
    String absentTypeFilter = "0";
    String lateTypeFilter = "0";
    boolean daySetEnabled = false;
    private String statsType = "2";
    private String rollcallEndTime = "";
    private String approveFlag = "";
    private boolean isAdminMode = false;
    private String roleFilter = "0";
    private boolean hasRollCallTab = false;
    private boolean hasRollCallTab2;
    private int leaveCount = 0;
    private int selectedIndex = 0;
    private int tabIndex = 0;
    private boolean isFromMsg = false;
    private boolean dataLoaded = false;
    private String searchText = "";
    int startIndex = 0;
    int endIndex = 0;

    // Dates shown by the two date bars
    private String rollcallDate = DateTools.currentTimestamp(8);
    private String absentDate = DateTools.currentTimestamp(8);

    // Core data collections
    private List absentRecords2 = new ArrayList<>();  // Leave records, newest first
    private List leaveItems = new ArrayList<>();
    private List semesterList;                        // Year-semester selection list
    private List classList;                           // Class selection list

    private AlertDialog batchDialog;
    private ArrayList absentItems2;

    // Role / auth
    private UserInfo userInfo;
    private ClassInfo classInfo;
    private String currentStatus = "1";
    private boolean canAddLeave = false;

    // Data lists
    private ArrayList absentItems = new ArrayList<>();
    private ArrayList absentList = new ArrayList<>();
    private ArrayList extraList = new ArrayList<>();
    private ArrayList checkedItems = new ArrayList<>();
    private ArrayList absentRecords = new ArrayList<>();
    /**
     * Order matters: each student header row is followed directly by that student's records.
     */
    private ArrayList absentDetails = new ArrayList<>();  // Student header rows followed by their records
    private ArrayList studentList = new ArrayList<>();
    private ArrayList parentList = new ArrayList<>();
    private final HashMap stateMap = new HashMap<>();
    private JSONObject currentStudent;

    // Adapters
    private AbsentAdapter recordAdapter;
    private AbsentStdAdapter filterAdapter;
    private ParListAdapter parListAdapter;
    AbsentListAdapter dateAdapter;
    AbsentMainAdapter absentListAdapter; // Leave records
    private RecyclerAdapter dataLoader;
    private MsgAdapter libAdapter;
    GroupedAbsentAdapter childAdapter; // Grouped absence details
    private ProgressDialog progressDialog;

    // UI references
    private LinearLayout rollcallLayout;
    private LinearLayout rollcallAbsentLayout;
    private LinearLayout layoutState2;        // Morning check layout
    private AlleTextView absentCountText;
    private AlleTextView emptyText;
    private RecyclerView headerRecyclerView;
    private RecyclerView classRecyclerView;
    private FunctionTag functionTag;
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
    private AlleTextView absClsText;
    CardView approveMultiSendBtn;
    RelativeLayout approveMultiSendLayout;
    AlleTextView approveSelectAllText;  // Select-all button text
    AlleTextView approveSelectCountText; // "Selected N items" label
    private LinearLayout highSchoolRollcallBtn;

    private TabFragment tabFragment;
    private RecyclerView absentRecyclerView;
    private AlleTextView leaveEmptyText;
    private AlleTextView hintText;

    // Stop-lesson banner
    private CardView absentStopCard;
    private LinearLayout stopLsnLayout;
    private AlleTextView stopLsnText;

    float density;
    float cornerRadius;
    private RecyclerView morningRecycler;

    /**
     * Static accessors let the anonymous listeners and dialogs below reach private state through
     * an explicit activity reference.
     */
    static ArrayList getStdItems(AbsentMainActivity activity) {
        return activity.absentRecords;
    }

    /**
     * The first call adds a date bar; later calls replace it, so the container never holds more
     * than one. Each call builds a new bar from the current absentDate.
     */
    private void showDateBar() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        if (mFragmentManager.findFragmentById(R.id.absentModeldatebarLayout) == null) {
            mTransaction.add(R.id.absentModeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, absentDate));
            mTransaction.commitAllowingStateLoss();
        } else {
            mTransaction.replace(R.id.absentModeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, absentDate));
            mTransaction.commitAllowingStateLoss();
        }
    }

    static ArrayList getRowItems(AbsentMainActivity activity) {
        return activity.absentDetails;
    }

    private void loadLeaveRecords(JSONArray items) throws JSONException {
        // The list is replaced rather than cleared, so anything still holding the previous list
        // keeps the old contents.
        absentRecords2 = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            // Entries whose del is "1" are dropped before counting, so leaveCount covers only the
            // records that are kept.
            if (!"1".equals(obj.optString("del"))) {
                absentRecords2.add(obj);
            }
        }
        leaveCount = absentRecords2.size();
        // A failure while rebuilding the tabs is swallowed, so the records are still sorted, shown
        // and counted even when the tab bar cannot be refreshed.
        try {
            tabFragment.setTabs(getTabItems());
        } catch (Exception e) {
            // the tab bar is only refreshed when it is available
        }
        // Newest first: con_time is compared as a plain string, so the order is only chronological
        // when every value has the same fixed-width format. A missing con_time reads as "" and
        // sorts after all non-empty values.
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
        // The selection label is reset on every load, whatever was checked before.
        approveSelectCountText.setText("請勾選假單");
    }

    static AlleTextView getSemText(AbsentMainActivity activity) {
        return activity.absSemText;
    }

    private void initRoleFlags() {
        currentStatus = AuthHelper.getAuthStatus();
        // canAddLeave is only ever set to true here, never reset, so calling this again cannot
        // take the right away. It must run before bindViews, which reads it to show addBtn2.
        if (currentStatus.equals("4")) {
            canAddLeave = true;
        } else if (AccountManager.getInstance(this).isAdmin()) {
            canAddLeave = true;
        }
    }

    static List getSemesterList(AbsentMainActivity activity) {
        return activity.semesterList;
    }

    private void styleButtons() {
        ViewStyler.with(this)
                .gradient(new String[]{"#20a8b4", "#345bdd"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .applyTo(stopLsnLayout);

        ViewStyler.with(this).shape(1).backgroundColor("#55af8d").applyTo(new View[]{addBtn, addBtn2});
        ViewStyler.with(this).shape(1).backgroundColors("#3072D2", "#803072D2").applyTo(highSchoolRollcallBtn);
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(3.0f).stroke(1.0f, "#9E9E9E")
                .padding(3.0f, 3.0f, 5.0f, 5.0f).applyTo(new View[]{absSemBtn, absClsBtn});
    }

    static String getSemester(AbsentMainActivity activity) {
        return activity.semester;
    }

    /**
     * Flattens students and their records into one list. Each student object is marked as a header
     * and followed by its libs entries. For example, two students with 3 and 0 libs give 5 rows:
     * header, 3 details, header.
     */
    private void loadHeaderRows(JSONArray items) throws JSONException {
        absentDetails = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            // Mutates the incoming JSON objects; the same instances become the rows.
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
                // Each detail row is tagged with its header's stdid so a row can be traced back to
                // its student without scanning upward.
                detail.put("stdid", obj.opt("stdid"));
                absentDetails.add(detail);
            }
        }
        childAdapter.notifyDataSetChanged();
        // Every input item adds at least its header row, so this is empty only when the input
        // array is empty.
        if (absentDetails.size() < 1) {
            leaveEmptyText.setVisibility(View.VISIBLE);
        } else {
            leaveEmptyText.setVisibility(View.GONE);
        }
    }

    static String getSchoolYear(AbsentMainActivity activity) {
        return activity.schoolYear;
    }

    /**
     * Same add-or-replace pattern as showDateBar, but in the rollcall container and seeded with
     * rollcallDate.
     */
    private void showModelDateBar() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        if (mFragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            mTransaction.add(R.id.modeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, rollcallDate));
            mTransaction.commitAllowingStateLoss();
        } else {
            mTransaction.replace(R.id.modeldatebarLayout, new ModelDatebar(AbsentMainActivity.this, rollcallDate));
            mTransaction.commitAllowingStateLoss();
        }
    }

    static int getSelectedIndex(AbsentMainActivity activity) {
        return activity.selectedIndex;
    }

    private void bindViews() {
        rollcallLayout = findViewById(R.id.rollcallLayout);
        classRecyclerView = findViewById(R.id.recyclerView);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        classRecyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, 1, false));
        // The adapter is passed by its current value, so recordAdapter has to be created before
        // this runs or the list gets no adapter.
        classRecyclerView.setAdapter(recordAdapter);
        rollcallAbsentLayout = findViewById(R.id.rollcallAbsentLayout);
        absentCountText = findViewById(R.id.titleText);
        emptyText = findViewById(R.id.nodata);
        highSchoolRollcallBtn = findViewById(R.id.high_school_rollcallBtn);
        // The button is shown only when this permission key exists; otherwise it keeps the
        // visibility set in the layout.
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
        absentRecyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, 1, false));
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
        layoutState2 = findViewById(R.id.morningCheckLayout);
    }

    static UserInfo getAbsentModel(AbsentMainActivity activity) {
        return activity.userInfo;
    }

    static LinearLayout getAddBtn(AbsentMainActivity activity) {
        return activity.addBtn;
    }

    private void setListeners() {
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                // The request code identifies this launch when the result comes back to this
                // activity.
                startActivityForResult(intent, 23837);
            }
        });
        addBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to addBtn so both buttons start the same flow with the same request
                // code.
                getAddBtn(AbsentMainActivity.this).performClick();
            }
        });
        highSchoolRollcallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postSsoMethod(AbsentMainActivity.this, "ntpc_highschool_login");
            }
        });
        absSemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇學年期")
                        .setSingleChoiceItems(getYearSemesterNames(AbsentMainActivity.this), -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SemesterTerm term = (SemesterTerm) getSemesterList(AbsentMainActivity.this).get(which);
                                setSchoolYear(AbsentMainActivity.this, term.getSeyear());
                                setSemester(AbsentMainActivity.this, term.getSesem());
                                String str = String.format("%s學年度 第%s學期", getSchoolYear(AbsentMainActivity.this), getSemester(AbsentMainActivity.this));
                                getSemText(AbsentMainActivity.this).setText(str);
                                reloadStats();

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
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇班級")
                        .setSingleChoiceItems(getClassNames(AbsentMainActivity.this), -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ClassInfo classInfo = (ClassInfo) getClassList(AbsentMainActivity.this).get(which);
                                getClsText(AbsentMainActivity.this).setText(classInfo.getClassName());
                                setSelectedClassId(AbsentMainActivity.this, classInfo.getClassId());
                                reloadStats();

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
                reloadData(AbsentMainActivity.this);
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same screen as the add flow, but opened in search mode and with no result
                // expected back.
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                intent.putExtra("is_search", true);
                startActivity(intent);
            }
        });
        absentStopCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AbsentMainActivity.this, StopLsnActivity.class));
            }
        });
        approveMultiSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBatchConfirm(AbsentMainActivity.this);
            }
        });
        approveSelectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked;
                // When selecting, the count is every record; when clearing, it is forced to 0. For
                // example, 5 records give "已選擇 5筆假單" after select all, and the prompt text after
                // clearing.
                int checkCount = getAbsentRecords(AbsentMainActivity.this).size();
                // The button's current text is the toggle state: showing "select all" means the
                // next tap checks everything, otherwise it clears everything.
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
                startActivityForResult(new Intent(AbsentMainActivity.this, AbsentVerifyStdRollcallActivity.class), 777);
            }
        });
    }

    static AlertDialog getDialog(AbsentMainActivity activity) {
        return activity.batchDialog;
    }

    static List getAbsentRecords(AbsentMainActivity activity) {
        return activity.absentRecords2;
    }

    private void openMorningCheck() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = AbsentMorningCheckFragment.newInstance();
        Bundle bundle = new Bundle();
        // Role code "4" gets the class list view, every other role gets the student list.
        bundle.putString("viewType", "4".equals(currentStatus) ? "ClassList" : "StudentList");
        // Only role "3" passes class details, so classInfo must be non-null for that role before
        // this runs.
        if ("3".equals(currentStatus)) {
            bundle.putString("className", classInfo.getClassName());
            bundle.putString("teaName", classInfo.getTeaname());
            bundle.putString("classId", classInfo.getClassId());
        }
        fragment.setArguments(bundle);
        // replace rather than add, so opening it again swaps the fragment instead of stacking a
        // second one.
        transaction.replace(R.id.frameLayout_morningCheck, fragment);
        transaction.commitAllowingStateLoss();
    }

    static String getRoleType(AbsentMainActivity activity) {
        return activity.currentStatus;
    }

    static boolean isMultiSelect(AbsentMainActivity activity) {
        return activity.isAdminMode;
    }
}
