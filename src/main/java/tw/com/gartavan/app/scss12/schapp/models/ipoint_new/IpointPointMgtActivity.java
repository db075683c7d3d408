/*
 * Runs a points screen for one activity with two tabs. The first tab shows the signed-in user's
 * own point records and held total. The second tab lets a manager pick a school and a department,
 * tick teachers, and give, revoke or zero their points in a batch, and it lets the user apply for
 * points. Every server call goes through ApiRequest3 with this activity as the callback, and the
 * method name sent as the request name comes back as apiName in onSuccess2, which updates views
 * and sometimes starts the next load (matched schools, then the school's departments, then the
 * department's members). The fields schno, deptList, selectedDeptIndex and selectedTeachers carry
 * the current school, departments and selection between those callbacks and the dialogs, while
 * onCreate only binds and styles views and onResume does the loading.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiRequest3;
import base.BaseActivity;
import record.PointRecordAdapter;
import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.TeacherClassStore;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointPointVerifyActivity;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives the result of every request it starts through onSuccess2 and onFailure; onTabSelected
 * is also called directly from onResume and from the newVerify success path.
 */
public class IpointPointMgtActivity extends IpointBaseActivity implements ApiCallback, AbsentRefreshListener {

    /**
     * Simple class name used as the log tag: a name ending in ".ipoint_new.IpointPointMgtActivity"
     * yields "IpointPointMgtActivity", and a name with no dot is kept whole because lastIndexOf
     * returns -1 and the substring starts at 0.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * School number of the teacher list being shown. loadPointMgtList sets it before each request,
     * and it is written into every hold_schno of a batch request, passed to the verify screen and
     * reused to reload after a successful batch.
     */
    private String schno;
    private AppGlobals appSession;
    private UserInfo userProfile;
    /**
     * One shared loading indicator. Each loader shows it only when it is not already showing, and
     * the main click listener ignores taps while it is visible.
     */
    private ProgressDialog loadingDialog;
    private ViewStyler shapeBuilder;

    /**
     * Dimension resources read once in initData and reused as padding and corner sizes for the
     * styled views and dialogs.
     */
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble;

    /**
     * Activity JSON from the "data" extra. Its uuid goes into every request as activity_uuid, and
     * its text is forwarded to the record and verify screens.
     */
    private JSONObject activityData;
    /**
     * Pending applications from the last getVerifyList answer, sent as text to the verify screen
     * when the banner is tapped.
     */
    private JSONArray verifyList;

    // tabs
    private ArrayList tabItems;
    /**
     * Container for the TabFragment; initAdapters hides it for givers who do not manage, so they
     * only ever see the first tab.
     */
    private FrameLayout switchTabLayout;
    private TabFragment tabFragment;
    /**
     * Kept across onResume, so the same tab is rebuilt and reloaded each time the screen comes
     * back.
     */
    private int selectedTab = 0; // 0=我的點數, 1=配發點數

    // menu
    private IpointMenuFragment menuFragment;

    /**
     * Shown for the first tab and hidden for the second; onTabSelected makes exactly one of these
     * two layouts visible.
     */
    private RelativeLayout myPointLayout;
    private LinearLayout pointMgtLayout;

    private LinearLayout pointGiveLayout;
    private AlleTextView tvPointGiveCount, tvPointExchangeCount, tvPointUnexchangeCount;
    private ImageView giveExplainBtn, exchangeExplainBtn, unexchangeExplainBtn;
    private LinearLayout manageLayout;
    private AlleTextView verifyText;

    private LinearLayout sortBtn, applyBtn;
    private AlleTextView noDataText;
    private ImageView sortIcon;
    private RecyclerView recordRecyclerView;

    private AlleTextView tvSelectSchool, tvSelectDept, tvListTitle;
    private CheckBox checkBoxAll;
    private AlleTextView sendBtn, retrieveBtn, recordBtn;
    private LinearLayout selectSchoolBtn, selectDeptBtn, linearOrderby1, linearOrderby2;
    private AlleTextView orderby1Pic, orderby2Pic;

    private RecyclerView recyclerView;
    private TeacherPointAdapter adapter;
    private PointRecordAdapter recordAdapter;

    /**
     * The user's own records from getPointRecord. sort_btn sorts this list in place and hands it
     * back to recordAdapter.
     */
    private List pointRecords = new ArrayList<>();
    /**
     * Teachers ticked for a batch action, held as the same JSONObject instances the adapter shows.
     * contains compares them by identity because JSONObject does not override equals, so a
     * reloaded list needs a fresh selection, which loadDeptMembers makes.
     */
    private List selectedTeachers = new ArrayList<>();

    /**
     * Schools and departments from the server, empty until getMatchSchool and getPointmgtList
     * answer. The chooser dialogs are built from them, so an empty array gives a chooser with no
     * entries.
     */
    private JSONArray schoolList = new JSONArray(), deptList = new JSONArray();

    /**
     * Direction of the two header sorts. A header tap picks the opposite sort type and
     * sortTeachers sets the flag to match, so repeated taps alternate.
     */
    private boolean orderby1Asc = false, orderby2Asc = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initData, whose bindViews looks up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_point_mgt_new);
        AppGlobals.getInstance().pushActivity(this);
        // No request is sent here; onResume, which always follows onCreate, does the first load.
        initData();
    }

    /**
     * The order of the steps matters: the activity data and view references must exist before
     * styling and listeners use them, and initAdapters runs last because it sets the visibility of
     * views bound earlier.
     */
    private void initData() {
        appSession = AppGlobals.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);
        // Not cancelable, so back cannot hide it during a request; only the callbacks and the
        // newVerify failure path dismiss it.
        loadingDialog.setCancelable(false);
        shapeBuilder = ViewStyler.with(this);
        marginQuarter   = shapeBuilder.getDimen(R.dimen.margin_quarter);
        marginHalf      = shapeBuilder.getDimen(R.dimen.margin_half);
        margin          = shapeBuilder.getDimen(R.dimen.margin);
        marginPlusHalf  = shapeBuilder.getDimen(R.dimen.margin_plus_half);
        marginDouble    = shapeBuilder.getDimen(R.dimen.margin_double);
        parseActivityData();
        bindViews();
        styleButtons();
        setListeners();
        initMenuFragment();
        initAdapters();
    }

    /**
     * Reads the "data" extra. A missing or blank extra gives an empty JSONObject, so the later
     * optString("uuid") calls find no key and return an empty value instead of throwing.
     */
    private void parseActivityData() {
        String activityDataStr = getIntent().getStringExtra("data");
        try {
            if (StringUtil.isBlank(activityDataStr))
                activityData = new JSONObject();
            else
                activityData = new JSONObject(activityDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches every view reference used later; all other methods assume these fields are set, so
     * this must run before styling, listeners and adapters.
     */
    private void bindViews() {
        tvPointGiveCount     = findViewById(R.id.tv_point_give_count);
        tvPointExchangeCount = findViewById(R.id.tv_point_exchange_count);
        tvPointUnexchangeCount = findViewById(R.id.tv_point_unexchange_count);
        giveExplainBtn       = findViewById(R.id.give_explain_btn);
        exchangeExplainBtn   = findViewById(R.id.exchange_explain_btn);
        unexchangeExplainBtn = findViewById(R.id.unexchange_explain_btn);

        verifyText      = findViewById(R.id.tv_verify);
        applyBtn        = findViewById(R.id.btn_apply);
        recordRecyclerView     = findViewById(R.id.recyclerView2);
        noDataText      = findViewById(R.id.tv_nodata);
        sortBtn         = findViewById(R.id.sort_btn);
        sortIcon        = findViewById(R.id.sort_icon);

        selectSchoolBtn = findViewById(R.id.select_school_btn);
        selectDeptBtn   = findViewById(R.id.select_dept_btn);
        tvSelectSchool  = findViewById(R.id.tv_select_school);
        tvSelectDept    = findViewById(R.id.tv_select_dept);
        checkBoxAll     = findViewById(R.id.checkBox_all);
        sendBtn         = findViewById(R.id.send_btn);
        retrieveBtn     = findViewById(R.id.retrieve_btn);
        recordBtn       = findViewById(R.id.record_btn);
        tvListTitle     = findViewById(R.id.tv_list_title);
        linearOrderby1  = findViewById(R.id.linear_orderby1);
        orderby1Pic     = findViewById(R.id.orderby1_pic);
        linearOrderby2  = findViewById(R.id.linear_orderby2);
        orderby2Pic     = findViewById(R.id.orderby2_pic);
        recyclerView    = findViewById(R.id.recyclerView);
        myPointLayout   = findViewById(R.id.layout_my_point);
        pointMgtLayout  = findViewById(R.id.layout_point_mgt);
        manageLayout    = findViewById(R.id.linear_manage);
        pointGiveLayout = findViewById(R.id.linear_point_give);
        switchTabLayout = findViewById(R.id.switchTabLayout);
    }

    /**
     * Each block starts from reset() on the single shared ViewStyler, then sets shape, colours,
     * corners, stroke and padding for one view or an array of views.
     */
    private void styleButtons() {
        // verifyText
        shapeBuilder.reset()
                .backgroundColors("#f87273", "#d85253")
                .padding(marginHalf, marginHalf, marginHalf, marginHalf)
                .applyTo(verifyText);

        // applyBtn
        shapeBuilder.reset()
                .shape(ViewStyler.OVAL)
                .backgroundColors("#05b2ab", "#05928b")
                .applyTo(applyBtn);

        // retrieveBtn
        shapeBuilder.reset()
                .backgroundColors("#f87373", "#d85353")
                .cornerRadius(marginHalf)
                .padding(marginHalf, marginHalf, margin, margin)
                .applyTo(retrieveBtn);

        // sendBtn
        shapeBuilder.reset()
                .backgroundColors("#2d93dd", "#0d73bd")
                .cornerRadius(marginHalf)
                .padding(marginHalf, marginHalf, margin, margin)
                .applyTo(sendBtn);

        // recordBtn
        shapeBuilder.reset()
                .backgroundColors("#05b2ab", "#05928b")
                .cornerRadius(marginHalf)
                .padding(marginHalf, marginHalf, margin, margin)
                .applyTo(recordBtn);

        // selectSchoolBtn + selectDeptBtn
        shapeBuilder.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(marginHalf)
                .stroke(1, "#BDBDBD").pressedStroke(1, "#BDBDBD")
                .padding(marginHalf, marginHalf, margin, margin)
                .applyTo(new View[]{selectSchoolBtn, selectDeptBtn});

        // sortBtn
        shapeBuilder.reset()
                .backgroundColors("#ffffff", "#bdc0c0")
                .cornerRadius(marginHalf)
                .stroke(1, "#9da0a0").pressedStroke(1, "#9da0a0")
                .padding(marginHalf, marginHalf, margin, margin)
                .applyTo(sortBtn);
    }

    /**
     * One listener serves every tappable view registered at the end and dispatches on the view id.
     * A tap is dropped while the loading dialog shows, so a second request or dialog cannot start
     * while a call is pending.
     */
    private void setListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialog.isShowing()) return;
                switch (v.getId()) {
                    case R.id.select_school_btn:
                        // The school chooser lists each schoolList entry's sname in server order
                        // with nothing preselected (-1), so the index the dialog reports is also
                        // the index into schoolList.
                        String[] schoolNames = new String[schoolList.length()];
                        for (int i = 0; i < schoolList.length(); i++)
                            schoolNames[i] = schoolList.optJSONObject(i).optString("sname");
                        new AlertDialog.Builder(IpointPointMgtActivity.this)
                                .setTitle("請選擇學校")
                                .setSingleChoiceItems(schoolNames, -1, (dialog, which) -> {
                                    JSONObject selected = schoolList.optJSONObject(which);
                                    tvSelectSchool.setText(selected.optString("sname"));
                                    // Picking a school reloads its departments and statistics and
                                    // stores its number in schno through loadPointMgtList.
                                    loadPointMgtList(selected.optString("schno"));
                                    dialog.dismiss();
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        break;

                    case R.id.select_dept_btn:
                        // The department chooser works from the already loaded deptList; the
                        // chosen index is stored and loadDeptMembers rebuilds the teacher list
                        // without a server call.
                        String[] deptNames = new String[deptList.length()];
                        for (int i = 0; i < deptList.length(); i++)
                            deptNames[i] = deptList.optJSONObject(i).optString("dept_name");
                        new AlertDialog.Builder(IpointPointMgtActivity.this)
                                .setTitle("請選擇處室")
                                .setSingleChoiceItems(deptNames, -1, (dialog, which) -> {
                                    selectedDeptIndex = which;
                                    loadDeptMembers();
                                    dialog.dismiss();
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        break;

                    // The box already holds its new state when the click arrives, so checked adds
                    // every shown teacher not yet selected (contains prevents duplicates) and
                    // unchecked removes each shown teacher.
                    case R.id.checkBox_all:
                        List items = adapter.getItems();
                        boolean allChecked = checkBoxAll.isChecked();
                        for (Object item : items) {
                            JSONObject obj = (JSONObject) item;
                            if (allChecked) {
                                if (!selectedTeachers.contains(obj)) selectedTeachers.add(obj);
                            } else {
                                selectedTeachers.remove(obj);
                            }
                        }
                        // Rebinding makes every row read its tick from selectedTeachers again.
                        adapter.refresh();
                        break;

                    case R.id.send_btn:
                        showSendDialog();
                        break;

                    case R.id.retrieve_btn:
                        showRetrieveDialog();
                        break;

                    case R.id.record_btn:
                        // Opens the record screen in management-record mode for this activity.
                        Intent recordIntent = new Intent(IpointPointMgtActivity.this, IpointRecordActivity.class);
                        recordIntent.putExtra("data", activityData.toString());
                        recordIntent.putExtra("isMgtRecord", true);
                        startActivity(recordIntent);
                        break;

                    case R.id.btn_apply:
                        showApplyDialog();
                        break;

                    case R.id.tv_verify:
                        // verifyList is filled by getVerifyList on the second tab, and the banner
                        // is only made visible there when that list has entries.
                        Intent verifyIntent = new Intent(IpointPointMgtActivity.this, IpointPointVerifyActivity.class);
                        verifyIntent.putExtra("data", activityData.toString());
                        verifyIntent.putExtra("verifyList", verifyList.toString());
                        verifyIntent.putExtra("schno", schno);
                        startActivity(verifyIntent);
                        break;

                    // Each info icon opens the same explanation dialog with its own type key.
                    case R.id.give_explain_btn:
                        showExplainDialog("give");
                        break;
                    case R.id.exchange_explain_btn:
                        showExplainDialog("exchange");
                        break;
                    case R.id.unexchange_explain_btn:
                        showExplainDialog("unexchange");
                        break;

                    case R.id.linear_orderby1:
                        // With orderby1Asc true the next tap sorts by given points descending
                        // (type 2), otherwise ascending (type 1); sortTeachers then flips the
                        // flag.
                        if (orderby1Asc)
                            sortTeachers(adapter.getItems(), 2);
                        else
                            sortTeachers(adapter.getItems(), 1);
                        break;

                    case R.id.linear_orderby2:
                        // Same toggle for the held-points header: type 4 is descending and type 3
                        // ascending.
                        if (orderby2Asc)
                            sortTeachers(adapter.getItems(), 4);
                        else
                            sortTeachers(adapter.getItems(), 3);
                        break;

                    case R.id.linear_point_give:

                        // Only managers get the statistic record screen from the given-points
                        // summary; for other users the tap does nothing.
                        if (IpointCommon.isManage()) {
                            Intent intent1 = new Intent();
                            intent1.putExtra("data", activityData.toString());
                            intent1.putExtra("isStatisticRecord", true);
                            intent1.setClass(IpointPointMgtActivity.this, IpointRecordActivity.class);
                            startActivity(intent1);
                        }
                        break;

                    case R.id.sort_btn:
                        // Flips the arrow between 0 and 180 degrees. The comparator below reads
                        // the new rotation, so 0 sorts newest first and 180 oldest first by text.
                        int iconRotation = sortIcon.getRotation() == 0 ? 180 : 0;
                        sortIcon.setRotation(iconRotation);
                        // tempList is the same list object as pointRecords, so the sort reorders
                        // pointRecords itself.
                        List<JSONObject> tempList = pointRecords;
                        // sort by date (con_time when date is blank); direction follows the icon rotation
                        Collections.sort(tempList, (o1, o2) -> {

                            // A record's sort key is its date, or con_time when date is blank.
                            String time1, time2;
                            if (StringUtil.isBlank(o1.optString("date")))
                                time1 = o1.optString("con_time");
                            else
                                time1 = o1.optString("date");

                            if (StringUtil.isBlank(o2.optString("date")))
                                time2 = o2.optString("con_time");
                            else
                                time2 = o2.optString("date");

                            // At rotation 0 the arguments are swapped to reverse the order: for
                            // keys "b" on o1 and "a" on o2 the comparison runs "a" against "b",
                            // returns -1, and "b" comes first. Keys compare as text ignoring case,
                            // so this matches time order only when all keys share one fixed-width
                            // format.
                            String item1 = sortIcon.getRotation() == 0 ? time2 : time1;
                            String item2 = sortIcon.getRotation() == 0 ? time1 : time2;

                            if (item1.compareToIgnoreCase(item2) > 0) return 1;
                            else if (item1.compareToIgnoreCase(item2) < 0) return -1;
                            else return 0;
                        });

                        // The adapter receives the resorted list and redraws.
                        recordAdapter.setData(pointRecords);

                        break;
                }
            }
        };

        // Only the views registered here reach the listener; a new case in the switch needs its
        // view added to this list.
        verifyText.setOnClickListener(listener);
        selectSchoolBtn.setOnClickListener(listener);
        selectDeptBtn.setOnClickListener(listener);
        sendBtn.setOnClickListener(listener);
        retrieveBtn.setOnClickListener(listener);
        recordBtn.setOnClickListener(listener);
        linearOrderby1.setOnClickListener(listener);
        linearOrderby2.setOnClickListener(listener);
        applyBtn.setOnClickListener(listener);
        checkBoxAll.setOnClickListener(listener);
        sortBtn.setOnClickListener(listener);
        giveExplainBtn.setOnClickListener(listener);
        exchangeExplainBtn.setOnClickListener(listener);
        unexchangeExplainBtn.setOnClickListener(listener);
        pointGiveLayout.setOnClickListener(listener);
    }

    // ==================== 點數說明 Dialog ====================
    private void showExplainDialog(String type) {
        // Builds the shared dialog frame, hides its picture and cancel button, inserts one text
        // view and fills the title and text from type; an unknown type leaves both empty. The
        // close icon and the confirm button only dismiss.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        LinearLayout dialogLayout = dialogView.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = dialogView.findViewById(R.id.title_layout);
        ImageView titlePic = dialogView.findViewById(R.id.title_pic);
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = dialogView.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        titlePic.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        // The only visible button is relabelled to close.
        confirmBtn.setText("關閉");

        // dialog_item_ipoint_explain
        View explainView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_item_ipoint_explain, null);
        AlleTextView tvExplain = explainView.findViewById(R.id.tv_explain);

        // The explanation view is placed into the frame's content area before styling, so one
        // frame layout serves all the dialogs in this class.
        contentLayout.addView(explainView);

        // styling
        shapeBuilder.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(10f)
                .applyTo(dialogLayout);

        shapeBuilder.reset()
                .backgroundColor("#05b2ab")
                .cornerRadii(10f, 10f, 0f, 0f)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(titleLayout);

        shapeBuilder.reset()
                .backgroundColors("#cecece", "#aeaeae")
                .cornerRadius(20f)
                .padding(margin, margin, 0f, 0f)
                .applyTo(cancelBtn);

        shapeBuilder.reset()
                .backgroundColors("#05b2ab", "#05928b")
                .cornerRadius(20f)
                .padding(margin, margin, 0f, 0f)
                .applyTo(confirmBtn);

        String title = "";
        String explain = "";

        switch (type){
            case "give":
                title = "發出點數說明";
                explain = "此活動已發出去給積點對象(學生)的點數合計。";
                break;
            case "exchange":
                title = "已兌換點數說明";
                explain = "此活動已被積點對象(學生)兌換使用掉的點數合計。";
                break;
            case "unexchange":
                title = "尚未兌換點數說明";
                explain = "此活動還沒被積點對象(學生)兌換使用掉的點數合計。";
                break;
        }

        tvExplain.setText(explain);
        titleText.setText(title);

        // listeners
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        confirmBtn.setOnClickListener(v -> dialog.dismiss());

        // Window changes are made after show(), once the dialog window exists; the transparent
        // window background lets the rounded dialogLayout show its corners.
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The width is 85% of the value from getScreenWidth(), used as pixels. For example, 1080
        // gives 918.
        int width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.85);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // ==================== 批次給點 Dialog ====================
    private void showSendDialog() {
        // Batch give: shows the selected teachers, lets the user set an amount with the minus and
        // plus buttons or by typing, and on confirm sends one newPoint request for all selected
        // teachers; the result is handled in onSuccess2.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        LinearLayout dialogLayout = dialogView.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = dialogView.findViewById(R.id.title_layout);
        ImageView titlePic = dialogView.findViewById(R.id.title_pic);
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = dialogView.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        // dialog_item_ipoint_point_mgt
        View pointMgtView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_item_ipoint_point_mgt, null);
        LinearLayout layoutCount = pointMgtView.findViewById(R.id.layout_count);
        AlleTextView tvChoiceCount = pointMgtView.findViewById(R.id.tv_choice_count);
        ImageView showBtn = pointMgtView.findViewById(R.id.showBtn);
        AlleTextView namesText = pointMgtView.findViewById(R.id.namesText);
        AlleTextView lessBtn = pointMgtView.findViewById(R.id.less_btn);
        AlleTextView plusBtn = pointMgtView.findViewById(R.id.plus_btn);
        EditText editPoint = pointMgtView.findViewById(R.id.edit_point);

        contentLayout.addView(pointMgtView);

        // styling
        titlePic.setVisibility(View.GONE);
        layoutCount.setVisibility(View.VISIBLE);
        titleText.setText("批次給點");
        cancelBtn.setText("取消");
        confirmBtn.setText("確定");
        editPoint.setText("0");

        shapeBuilder.reset().backgroundColor("#ffffff").cornerRadius(10f).applyTo(dialogLayout);
        shapeBuilder.reset().backgroundColor("#05b2ab").cornerRadii(10f,10f,0,0)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(titleLayout);
        shapeBuilder.reset().backgroundColors("#cecece","#aeaeae").cornerRadius(20f)
                .padding(margin,margin,0,0).applyTo(cancelBtn);
        shapeBuilder.reset().backgroundColors("#05b2ab","#05928b").cornerRadius(20f)
                .padding(margin,margin,0,0).applyTo(confirmBtn);
        shapeBuilder.reset().backgroundColors("#05b2ab","#05928b").cornerRadius(marginHalf)
                .padding(marginHalf,marginHalf,marginHalf,marginHalf)
                .applyTo(new View[]{lessBtn, plusBtn});
        shapeBuilder.reset().cornerRadius(marginHalf)
                .stroke(1,"#9da0a0").pressedStroke(1,"#9da0a0")
                .padding(margin,margin,marginHalf,marginHalf)
                .applyTo(editPoint);

        // With nothing selected only a toast appears. The dialog was built but the method returns
        // before show(), so it is never displayed.
        if (selectedTeachers.size() == 0) {
            Toast.makeText(IpointPointMgtActivity.this, "請選擇人員", Toast.LENGTH_SHORT).show();
            return;
        }

        // %d takes the selection size, e.g. 3 teachers gives 已選擇3人.
        tvChoiceCount.setText(String.format("已選擇%d人", selectedTeachers.size()));
        // Each name is appended after a comma and the first comma is cut afterwards: names A and B
        // give ",A,B" and then "A,B".
        String names = "";
        for (int i = 0; i < selectedTeachers.size(); i++) {
            String name = ((JSONObject) selectedTeachers.get(i)).optString("teaname");
            names = names.concat(",").concat(name);
        }

        namesText.setText(names.startsWith(",") ? names.substring(1) : names);

        // listeners
        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (namesText.getVisibility() == View.VISIBLE) {
                    showBtn.setImageResource(R.drawable.icon_eye_w2);
                    namesText.setVisibility(View.GONE);
                } else {
                    showBtn.setImageResource(R.drawable.icon_eye_w3);
                    namesText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Decrements only while the value is above 1, so the button never goes below 1. From the
        // initial 0 a tap does nothing, and text that is not an integer is left unchanged.
        lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (point > 1) editPoint.setText(String.valueOf(point - 1));
            }
        });

        // Increments while the value is below 99999999, so the button stops there; from the
        // initial 0 the first tap gives 1.
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (point < 99999999) editPoint.setText(String.valueOf(point + 1));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Text that is not an integer keeps the dialog open without sending. Otherwise the parsed
        // value is sent as it is and the dialog closes before the answer arrives.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    JSONArray holdArray = new JSONArray();
                    // Each selected teacher becomes one hold entry. hold_schno is the school of
                    // the list shown, read from schno at confirm time.
                    for (JSONObject teacher : (List<JSONObject>) selectedTeachers) {
                        JSONObject holdObj = new JSONObject();
                        holdObj.put("hold_schno", schno);
                        holdObj.put("hold_role", "sch");
                        holdObj.put("hold_posid", teacher.optString("pos_id"));
                        holdObj.put("hold_posname", teacher.optString("pos_name"));
                        holdObj.put("hold_idno", teacher.optString("idno"));
                        holdObj.put("hold_name", teacher.optString("teaname"));
                        holdArray.put(holdObj);
                    }
                    JSONObject postData = new JSONObject();
                    postData.put("method", "newPoint");
                    postData.put("activity_uuid", activityData.optString("uuid"));
                    postData.put("point", point);
                    postData.put("hold_array", holdArray);
                    // submitPointRequest takes "newPoint" from the body as the request name, which
                    // routes the answer to the newPoint case of onSuccess2.
                    submitPointRequest(postData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.85);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // ==================== 點數申請 Dialog ====================
    private void showApplyDialog() {
        // Application for the user's own points. It uses the same amount picker with a hint line
        // and no teacher list, and confirm sends newVerify with the chosen amount.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        LinearLayout dialogLayout = dialogView.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = dialogView.findViewById(R.id.title_layout);
        ImageView titlePic = dialogView.findViewById(R.id.title_pic);
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = dialogView.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        // dialog_item_ipoint_point_mgt
        View pointMgtView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_item_ipoint_point_mgt, null);
        AlleTextView lessBtn = pointMgtView.findViewById(R.id.less_btn);
        AlleTextView plusBtn = pointMgtView.findViewById(R.id.plus_btn);
        EditText editPoint = pointMgtView.findViewById(R.id.edit_point);
        AlleTextView tvHint = pointMgtView.findViewById(R.id.tv_hint);

        // The hint row is shown only in this dialog and is hidden in the others that use the same
        // layout.
        tvHint.setVisibility(View.VISIBLE);
        contentLayout.addView(pointMgtView);

        // styling
        shapeBuilder.reset().backgroundColor("#ffffff").cornerRadius(10f).applyTo(dialogLayout);
        shapeBuilder.reset().backgroundColor("#05b2ab").cornerRadii(10f,10f,0,0)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(titleLayout);
        shapeBuilder.reset().backgroundColors("#cecece","#aeaeae").cornerRadius(20f)
                .padding(margin,margin,0,0).applyTo(cancelBtn);
        shapeBuilder.reset().backgroundColors("#05b2ab","#05928b").cornerRadius(20f)
                .padding(margin,margin,0,0).applyTo(confirmBtn);
        shapeBuilder.reset().backgroundColors("#05b2ab","#05928b").cornerRadius(marginHalf)
                .padding(marginHalf,marginHalf,marginHalf,marginHalf)
                .applyTo(new View[]{lessBtn, plusBtn});
        shapeBuilder.reset().cornerRadius(marginHalf)
                .stroke(1,"#9da0a0").pressedStroke(1,"#9da0a0")
                .padding(margin,margin,marginHalf,marginHalf)
                .applyTo(editPoint);


        titlePic.setVisibility(View.GONE);
        editPoint.setText("0");
        titleText.setText("申請點數");
        cancelBtn.setText("取消");
        confirmBtn.setText("確定申請");

        // listeners
        lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (point > 1) editPoint.setText(String.valueOf(point - 1));
            }
        });

        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (point < 99999999) editPoint.setText(String.valueOf(point + 1));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 0 or less closes the dialog without a request; only text that is not
                // an integer keeps the dialog open.
                try {
                    int point = Integer.parseInt(editPoint.getText().toString());
                    if (point > 0) {
                        submitVerify(point);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.85);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // ==================== 批次收回/歸零 Dialog ====================
    private void showRetrieveDialog() {
        // Batch revoke or zero: the same teacher list and picker, plus a zero-all checkbox and a
        // reason field; confirm sends one revokePoint request for all selected teachers.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        LinearLayout dialogLayout = dialogView.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = dialogView.findViewById(R.id.title_layout);
        ImageView titlePic = dialogView.findViewById(R.id.title_pic);
        AlleTextView titleText = dialogView.findViewById(R.id.tv_title);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = dialogView.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        // dialog_item_ipoint_point_mgt
        View pointMgtView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_item_ipoint_point_mgt, null);
        LinearLayout layoutCount = pointMgtView.findViewById(R.id.layout_count);
        AlleTextView tvChoiceCount = pointMgtView.findViewById(R.id.tv_choice_count);
        ImageView showBtn = pointMgtView.findViewById(R.id.showBtn);
        AlleTextView namesText = pointMgtView.findViewById(R.id.namesText);
        AlleTextView lessBtn = pointMgtView.findViewById(R.id.less_btn);
        AlleTextView plusBtn = pointMgtView.findViewById(R.id.plus_btn);
        EditText editPoint = pointMgtView.findViewById(R.id.edit_point);
        CheckBox zeroCheck = pointMgtView.findViewById(R.id.zeroCheck);
        TextView hintText = pointMgtView.findViewById(R.id.hintText);
        LinearLayout pointLayout = pointMgtView.findViewById(R.id.pointLayout);
        LinearLayout layoutReason = pointMgtView.findViewById(R.id.layout_reason);
        EditText reasonEdit = pointMgtView.findViewById(R.id.reasonEdit);

        contentLayout.addView(pointMgtView);

        // styling
        titlePic.setVisibility(View.GONE);
        layoutCount.setVisibility(View.VISIBLE);
        zeroCheck.setVisibility(View.VISIBLE);
        layoutReason.setVisibility(View.VISIBLE);
        titleText.setText("批次收回/歸零");
        cancelBtn.setText("取消");
        confirmBtn.setText("送出");
        editPoint.setText("0");

        shapeBuilder.reset().backgroundColor("#ffffff").cornerRadius(10f).applyTo(dialogLayout);
        shapeBuilder.reset().backgroundColor("#05b2ab").cornerRadii(10f,10f,0,0)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(titleLayout);
        shapeBuilder.reset().backgroundColors("#cecece","#aeaeae").cornerRadius(20f)
                .padding(margin,margin,0,0).applyTo(cancelBtn);
        shapeBuilder.reset().backgroundColors("#05b2ab","#05928b").cornerRadius(20f)
                .padding(margin,margin,0,0).applyTo(confirmBtn);
        shapeBuilder.reset().backgroundColors("#05b2ab","#05928b").cornerRadius(marginHalf)
                .padding(marginHalf,marginHalf,marginHalf,marginHalf)
                .applyTo(new View[]{lessBtn, plusBtn});
        shapeBuilder.reset().cornerRadius(marginHalf)
                .stroke(1,"#9da0a0").pressedStroke(1,"#9da0a0")
                .padding(margin,margin,marginHalf,marginHalf)
                .applyTo(editPoint);
        shapeBuilder.reset().backgroundColor("#ffffff").cornerRadius(5f).stroke(1,"#cccccc")
                .padding(5f,5f,5f,5f).applyTo(reasonEdit);

        // As in the give dialog, an empty selection returns before show(), so only the toast is
        // seen.
        if (selectedTeachers.size() == 0) {
            Toast.makeText(IpointPointMgtActivity.this, "請選擇人員", Toast.LENGTH_SHORT).show();
            return;
        }

        tvChoiceCount.setText(String.format("已選擇%d人", selectedTeachers.size()));
        String names = "";
        for (int i = 0; i < selectedTeachers.size(); i++) {
            String name = ((JSONObject) selectedTeachers.get(i)).optString("teaname");
            names = names.concat(",").concat(name);
        }
        namesText.setText(names.startsWith(",") ? names.substring(1) : names);
        editPoint.setText("0");

        // listeners
        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (namesText.getVisibility() == View.VISIBLE) {
                    showBtn.setImageResource(R.drawable.icon_eye_w2);
                    namesText.setVisibility(View.GONE);
                } else {
                    showBtn.setImageResource(R.drawable.icon_eye_w3);
                    namesText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Zeroing hides the amount picker and shows the hint text; unticking restores the picker.
        zeroCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hintText.setVisibility(View.VISIBLE);
                    pointLayout.setVisibility(View.GONE);
                } else {
                    hintText.setVisibility(View.GONE);
                    pointLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (point > 1) editPoint.setText(String.valueOf(point - 1));
            }
        });

        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (point < 99999999) editPoint.setText(String.valueOf(point + 1));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason may be at most 100 chars as counted by String.length. Longer text
                // shows a toast and keeps the dialog open so it can be shortened.
                String memo = reasonEdit.getText().toString();
                if (memo.length() > 100) {
                    Toast.makeText(IpointPointMgtActivity.this, "原因上限100字", Toast.LENGTH_LONG).show();
                    return;
                }
                int point;
                try {
                    point = Integer.parseInt(editPoint.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    JSONArray holdArray = new JSONArray();
                    for (JSONObject teacher : (List<JSONObject>) selectedTeachers) {
                        JSONObject holdObj = new JSONObject();
                        holdObj.put("hold_schno", schno);
                        holdObj.put("hold_role", "sch");
                        holdObj.put("hold_posid", teacher.optString("pos_id"));
                        holdObj.put("hold_posname", teacher.optString("pos_name"));
                        holdObj.put("hold_idno", teacher.optString("idno"));
                        holdObj.put("hold_name", teacher.optString("teaname"));
                        holdArray.put(holdObj);
                    }
                    JSONObject postData = new JSONObject();
                    postData.put("method", "revokePoint");
                    postData.put("activity_uuid", activityData.optString("uuid"));
                    // Exactly one of zero_point and point goes into the body, chosen by the
                    // checkbox state at confirm time.
                    if (zeroCheck.isChecked()) {
                        postData.put("zero_point", "1");
                    } else {
                        postData.put("point", point);
                    }
                    // The reason is sent as typed and may be empty.
                    postData.put("memo", memo);
                    postData.put("hold_array", holdArray);
                    submitPointRequest(postData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.85);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // ==================== 初始化 MenuFragment ====================
    private void initMenuFragment() {
        // Puts a new IpointMenuFragment built with the current appSession into menulist. It adds
        // the fragment when the container is empty and replaces the existing one otherwise, as
        // after the FragmentManager restores fragments on recreation, so the container holds one
        // menu fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.menulist) == null) {
            menuFragment = new IpointMenuFragment(this, appSession);
            fragmentTransaction.add(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        } else {
            menuFragment = new IpointMenuFragment(this, appSession);
            fragmentTransaction.replace(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the header fragment for the signed-in user with an already formatted points text. It
     * is called from the getGiveRecord answer, so each reload of the first tab swaps in a new
     * header with the latest held sum.
     */
    private void initTopFragment(String points) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.ipoint_pub_top);
        IpointPubTop pubTop = IpointPubTop.newInstance("", userProfile, points, this, "#ecf8f8", "#05b2ab");
        if (fragment == null) {
            fragmentTransaction.add(R.id.ipoint_pub_top, pubTop);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.ipoint_pub_top, pubTop);
            fragmentTransaction.commit();
        }
    }

    // ==================== tab 資料 ====================
    private List buildTabItems() {
        // Rebuilds tabItems from scratch with two entries, each a JSON object with a name and text
        // and underline colours for the selected and unselected states. onTabSelected dispatches
        // on the name field, so these names must match its case labels.
        tabItems = new ArrayList<>();
        String[] tabNames = new String[]{"我的點數", "配發點數"};
        for (int i = 0; i < 2; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("name", tabNames[i]);
                item.put("select_text_color", "#05b2ab");
                item.put("select_underbar_color", "#05b2ab");
                item.put("unselect_text_color", "#959595");
                item.put("unselect_underbar_color", "#00000000");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(item);
        }
        return tabItems;
    }

    // ==================== 教師點數列表 Adapter ====================
    public class TeacherPointAdapter extends RecyclerView.Adapter {
        /**
         * Lists the teachers of the chosen department with name, position, given and held points
         * and a checkbox tied to selectedTeachers. As an inner class, its rows read and change the
         * activity's selection, select-all box and header width.
         */
        private final LayoutInflater inflater;
        private List items;
        /**
         * Width of the held-points header, copied to each row's held column so the numbers line up
         * under the header.
         */
        private int itemWidth;

        /**
         * The list is held by reference; the activity starts it with an empty list and later calls
         * setItems.
         */
        public TeacherPointAdapter(Context ctx, List items) {
            this.inflater = LayoutInflater.from(ctx);
            this.items = items;
        }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * Returns the live list, which the select-all handler and the header sorts use and reorder
         * directly.
         */
        public List getItems() { return items; }

        /**
         * Rebinds all rows without changing the data, e.g. after the selection changes.
         */
        public void refresh() { notifyDataSetChanged(); }

        /**
         * Keeps the given list by reference, so a later sort of that list changes what is shown.
         * The select-all box is shown once there are items but is not hidden for an empty list.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
            if (items.size() > 0) {
                IpointPointMgtActivity.this.checkBoxAll.setVisibility(View.VISIBLE);
            }
            // getWidth() is 0 until the header has been laid out, so a list set before that gives
            // rows a held column width of 0.
            itemWidth = linearOrderby2.getWidth();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // optInt and optString return 0 or an empty string for missing keys, so rows with
            // incomplete data still bind.
            JSONObject teacher = (JSONObject) items.get(position);
            TeacherViewHolder h = (TeacherViewHolder) holder;
            try {
                String name        = teacher.optString("teaname");
                String idno        = teacher.optString("idno");
                Integer teaid      = teacher.optInt("teaid");
                String posid       = teacher.optString("pos_id");
                String posname     = teacher.optString("pos_name");

                int usedPoint       = teacher.optInt("already_give_sum");
                int holdPoint       = teacher.optInt("hold_sum");
                String deptClsname  = "";
                // homeroom teachers get their class name in front of the position
                if (posname.equals("導師")) deptClsname = TeacherClassStore.getInstance(IpointPointMgtActivity.this).findByTeacherId(teaid).getClassName();

                h.tvPointHold.setWidth(itemWidth);
                h.tvName.setText(name);
                // The class name goes in front of the position when one was found, e.g. class 3A
                // and 導師 give 3A導師; otherwise only the position is shown.
                h.tvPosName.setText(StringUtil.isBlank(deptClsname) ? posname : deptClsname + posname);
                h.tvPointUsed.setText(IpointCommon.formatNumber(usedPoint));
                h.tvPointHold.setText(IpointCommon.formatNumber(holdPoint));
                // The tick is read from selectedTeachers on every bind, because a recycled row
                // would otherwise keep another teacher's tick.
                h.checkBox.setChecked(selectedTeachers.contains(teacher));

                setUnderline(h.tvPointUsed);
                setUnderline(h.tvPointHold);

                // Toggling one row keeps select-all in step: it is checked only when the selection
                // size equals the shown list size, e.g. 5 of 5 selected.
                h.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedTeachers.contains(teacher)) {
                            selectedTeachers.remove(teacher);
                        } else {
                            selectedTeachers.add(teacher);
                        }
                        checkBoxAll.setChecked(selectedTeachers.size() == getItems().size());
                        notifyDataSetChanged();
                    }
                });

                // Opens the giver record of this teacher, passing their id number, held sum, name,
                // position, role, school and teaid so the record screen can build its header.
                h.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("permit_idno", idno);
                        intent.putExtra("isGiverRecord", true);
                        intent.putExtra("hold_sum_str", String.valueOf(holdPoint));
                        intent.putExtra("top_sub_name", posname);
                        intent.putExtra("top_name", name);
                        intent.putExtra("isOtherTea", true);
                        intent.putExtra("top_account_role", "sch");
                        intent.putExtra("top_schno", schno);
                        intent.putExtra("top_userid", teaid);
                        intent.setClass(IpointPointMgtActivity.this, IpointRecordActivity.class);
                        startActivity(intent);
                    }
                });


            } catch (Exception e) {
                // Any exception while binding is only printed, and the row keeps what was set
                // before the exception.
                e.printStackTrace();
            }
        }

        /**
         * Sets the underline, anti-alias and dither flags on the text paint of the point numbers.
         */
        private void setUnderline(TextView tv) {
            tv.getPaint().setUnderlineText(true);
            tv.getPaint().setAntiAlias(true);
            tv.getPaint().setDither(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached (false), as RecyclerView attaches rows
            // itself.
            View v = inflater.inflate(R.layout.item_ipoint_point_mgt, parent, false);
            return new TeacherViewHolder(v);
        }

        class TeacherViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            CheckBox checkBox;
            RoundedImageView avatar;
            AlleTextView tvName, tvPosName, tvPointUsed, tvPointHold;

            TeacherViewHolder(View v) {
                super(v);
                layout      = v.findViewById(R.id.layout);
                checkBox    = v.findViewById(R.id.checkBox);
                avatar      = v.findViewById(R.id.img_pic);
                tvName      = v.findViewById(R.id.tv_name);
                tvPosName   = v.findViewById(R.id.tv_posname);
                tvPointUsed = v.findViewById(R.id.tv_point_used);
                tvPointHold = v.findViewById(R.id.tv_point_hold);
            }
        }
    }

    // ==================== Adapter ====================
    private void initAdapters() {
        // Both lists start empty and are filled by the API callbacks.
        adapter = new TeacherPointAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        recordAdapter = new PointRecordAdapter(this, new ArrayList<>());
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        recordRecyclerView.setAdapter(recordAdapter);

        // Givers who do not manage see only their own points, so the tab bar is hidden. Everyone
        // else keeps the tabs, and the verify banner and select-all stay hidden until data
        // arrives; the school picker is shown only for managers of several schools.
        if (!IpointCommon.isManage() && IpointCommon.isGiver()) {
            switchTabLayout.setVisibility(View.GONE);
        } else {
            verifyText.setVisibility(View.GONE);
            checkBoxAll.setVisibility(View.GONE);
            if (!IpointCommon.isMultiSchool()) {
                selectSchoolBtn.setVisibility(View.GONE);
            }
        }

    }

    // ==================== 部門切換 ====================
    int selectedDeptIndex = 0;
    /**
     * Fills the teacher list from the department at selectedDeptIndex, a field that starts at 0.
     * An index beyond the current list, e.g. 4 after moving to a school with 3 departments, falls
     * back to 0. deptList must not be empty; the getPointmgtList answer checks this, and the
     * chooser can only report an existing index.
     */
    private void loadDeptMembers() {
        if (selectedDeptIndex >= deptList.length()) selectedDeptIndex = 0;
        JSONObject dept = deptList.optJSONObject(selectedDeptIndex);
        // A department without a "list" key yields no members.
        JSONArray members = dept.has("list") ? dept.optJSONArray("list") : new JSONArray();
        List list = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) list.add(members.optJSONObject(i));
        // The selection is cleared because the new list holds different objects, which would never
        // match the old ones.
        selectedTeachers = new ArrayList<>();
        tvSelectDept.setText(dept.optString("dept_name"));
        // Sorting by held points ascending also hands the list to the adapter and sets the arrows.
        sortTeachers(list, 3);
        checkBoxAll.setChecked(false);
    }

    // sortType 1/2: by given points, 3/4: by held points; also updates the order arrows
    private void sortTeachers(List teacherList, int sortType) {
        // Sorts teacherList in place and then gives it to the adapter. Given means
        // already_give_sum and held means hold_sum. Type 1 sorts by given points ascending with
        // ties by held ascending, type 2 by given descending with ties by held ascending, type 3
        // by held ascending with ties by given descending, and type 4 by held descending with ties
        // by given descending. For type 3, held 5, 2, 5 with given 1, 0, 4 gives held 2, then held
        // 5 with given 4, then held 5 with given 1.
        Collections.sort(teacherList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // The values are read crosswise: used1 and hold1 belong to o2, used2 and hold2 to
                // o1, and each return below is written against that.
                int used1 = o2.optInt("already_give_sum");
                int used2 = o1.optInt("already_give_sum");
                int hold1 = o2.optInt("hold_sum");
                int hold2 = o1.optInt("hold_sum");
                switch (sortType) {
                    // The arrow texts and direction flags are set inside compare, so they change
                    // only when the list has at least two items to compare.
                    case 1:
                        orderby1Pic.setText("▲"); orderby2Pic.setText("▲");
                        orderby1Asc = true;
                        return (used1 == used2) ? hold2 - hold1 : used2 - used1;
                    case 2:
                        orderby1Pic.setText("▼"); orderby2Pic.setText("▲");
                        orderby1Asc = false;
                        return (used1 == used2) ? hold2 - hold1 : used1 - used2;
                    case 3:
                        orderby1Pic.setText("▼"); orderby2Pic.setText("▲");
                        orderby2Asc = true;
                        return (hold1 == hold2) ? used1 - used2 : hold2 - hold1;
                    case 4:
                        orderby1Pic.setText("▼"); orderby2Pic.setText("▼");
                        orderby2Asc = false;
                        return (hold1 == hold2) ? used1 - used2 : hold1 - hold2;
                }
                return 0;
            }
        });
        adapter.setItems(teacherList);
    }

    // ==================== API 請求 ====================
    private void loadGiveRecord(String permitIdno, String topNumber) {
        // Requests one person's sums in one school from record/select; the answer only rebuilds
        // the top header. Like every loader here, it shows the loading dialog if it is not already
        // showing and sends the method name as the request name, so onSuccess2 can dispatch on it.
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getGiveRecord");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("idno", permitIdno);
            postData.put("schno", topNumber);
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getGiveRecord", appSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", postData, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the signed-in user's own records for this activity; the answer fills pointRecords
     * and the record list.
     */
    private void loadPointRecord() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getPointRecord");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("idno", userProfile.getIdno());
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getPointRecord", appSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/select", postData, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the schools matched to this activity; the answer selects the first school and
     * chains to loadPointMgtList.
     */
    private void loadMatchSchool() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getMatchSchool");
            postData.put("activity_uuid", activityData.optString("uuid"));
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getMatchSchool", appSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/select", postData, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores schoolNo in schno before sending, so later batch requests and reloads use the school
     * whose list is being fetched. The answer replaces deptList and the summary counts.
     */
    private void loadPointMgtList(String schoolNo) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        try {
            schno = schoolNo;
            JSONObject postData = new JSONObject();
            postData.put("method", "getPointmgtList");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("schno", schoolNo);
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getPointmgtList", appSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/select", postData, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the pending applications for this activity; the answer sets the verify banner.
     */
    private void loadVerifyList() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getVerifyList");
            postData.put("activity_uuid", activityData.optString("uuid"));
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getVerifyList", appSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/select", postData, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a ready newPoint or revokePoint body to pointmgt/insert. The request name is read from
     * the body's method field so the callback case matches it.
     */
    private void submitPointRequest(JSONObject postData) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        try {
            String newMethod = postData.optString("method");
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request(newMethod, appSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/insert", postData, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one application for point points, adding a fixed prog_dir. The answer keeps the
     * loading dialog up and, on success, reloads the current tab.
     */
    private void submitVerify(int point) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "newVerify");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("point", point);
            postData.put("prog_dir", "app-ipoint2");
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("newVerify", appSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/insert", postData, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== API callbacks ====================
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        // Dispatches on apiName, the request name each loader passed.
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        // newVerify keeps the dialog open because its success path starts more loads, which see it
        // showing and do not show it again; the first of those answers then closes it.
        if (loadingDialog.isShowing() && !"newVerify".equals(apiName)) {
            loadingDialog.dismiss();
        }

        switch (apiName) {

            case "getGiveRecord":
                extra.optInt("already_give_sum");
                // Only hold_sum, formatted, reaches the top header.
                initTopFragment(IpointCommon.formatNumber(extra.optInt("hold_sum")));
                break;

            case "getPointRecord":

                // pointRecords is replaced by a new list. An empty answer shows the no-data text
                // and hides the list without passing the empty list to the adapter.
                List list = new ArrayList();
                for (int i = 0; i < para.length(); i++) {
                    JSONObject item = para.optJSONObject(i);
                    list.add(item);
                }
                pointRecords = list;
                if (para.length() > 0) {
                    recordRecyclerView.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                    recordAdapter.setData(pointRecords);
                } else {
                    recordRecyclerView.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;

            case "getMatchSchool":
                schoolList = para;
                // With no matching school nothing more loads, and the teacher list keeps its
                // earlier content.
                if (schoolList.length() > 0) {
                    JSONObject firstSchool = schoolList.optJSONObject(0);
                    tvSelectSchool.setText(firstSchool.optString("sname"));
                    loadPointMgtList(firstSchool.optString("schno"));
                }
                break;

            case "getPointmgtList":
                deptList = para;
                JSONObject statistic = extra.optJSONObject("statistic_point");

                // The summary counts change only when statistic_point is present; otherwise the
                // earlier figures stay.
                if (statistic != null) {
                    tvPointGiveCount.setText(IpointCommon.formatNumber(statistic.optInt("already_give_point")));
                    tvPointExchangeCount.setText(IpointCommon.formatNumber(statistic.optInt("already_exch_point")));
                    tvPointUnexchangeCount.setText(IpointCommon.formatNumber(statistic.optInt("valid_point")));
                }
                // Refills the teacher list for the stored department index, so a reload after a
                // batch stays on the same index when it still exists.
                if (deptList.length() > 0) loadDeptMembers();
                break;

            case "newPoint":
                // A first para entry with value above 0 means success. The list is then reloaded
                // so held sums refresh; otherwise the server msg, or a default text, is shown.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(IpointPointMgtActivity.this, "批次給點成功", Toast.LENGTH_SHORT).show();
                    loadPointMgtList(schno);
                } else {
                    Toast.makeText(IpointPointMgtActivity.this, extra.optString("msg", "批次給點失敗"), Toast.LENGTH_SHORT).show();
                }
                break;

            case "newVerify":
                // value is read as text with "0" as the default. A positive result rebuilds the
                // tabs and reloads the current tab, the same steps as onResume; otherwise the
                // dialog kept open above is closed here.
                int result = Integer.parseInt(para.optJSONObject(0).optString("value", "0"));
                if (result > 0) {
                    initTabFragment(selectedTab);
                    onTabSelected(selectedTab);
                } else {
                    loadingDialog.dismiss();
                }
                break;

            case "revokePoint":
                // Same handling as newPoint: a positive value reloads the list, otherwise the
                // server message or a default is shown.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(IpointPointMgtActivity.this, "批次收回/歸零成功", Toast.LENGTH_SHORT).show();
                    loadPointMgtList(schno);
                } else {
                    Toast.makeText(IpointPointMgtActivity.this, extra.optString("msg", "批次收回/歸零失敗"), Toast.LENGTH_SHORT).show();
                }
                break;

            case "getVerifyList":
                verifyList = para;
                if (verifyList.length() > 0) {
                    // %s takes the count, e.g. 2 pending gives 2筆申請待審核.
                    verifyText.setText(String.format("%s筆申請待審核", verifyList.length()));
                    verifyText.setVisibility(View.VISIBLE);
                } else {
                    verifyText.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Closes the loading dialog and shows the error text in an alert. Only the part after the
     * first colon is shown, so "E1:timeout" becomes "timeout"; without a colon indexOf returns -1
     * and the whole text is kept.
     */
    @Override
    public void onFailure(String apiName, String errorCode, JSONObject extra) {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + errorCode + " para = " + extra);
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
        try {
            String mess;
            if (extra.has("message")) {
                mess = extra.getString("message");
            } else {
                mess = getString(R.string.unkoown_error);
            }
            mess = mess.substring(mess.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(mess)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the tab and dispatches on the name stored in tabItems, not on the index, so tabItems
     * must already be built, which initTabFragment does. The second tab loads the school list or
     * the user's own school for managers, and the verify list for every user.
     */
    @Override
    public void onTabSelected(int position) {
        selectedTab = position;
        String tabName = ((JSONObject) tabItems.get(position)).optString("name");
        switch (tabName) {
            case "我的點數":

                // The header uses IpointCommon.currentUser's idno together with the signed-in
                // profile's school number.
                loadGiveRecord(IpointCommon.currentUser.optString("idno"), userProfile.getSchoolNo());
                loadPointRecord();
                // Resets the arrow to 0, so the first sort_btn tap turns it to 180 and sorts
                // oldest first.
                sortIcon.setRotation(0);
                myPointLayout.setVisibility(View.VISIBLE);
                pointMgtLayout.setVisibility(View.GONE);

                break;
            case "配發點數":
                if (IpointCommon.isManage()) {
                    if (IpointCommon.isMultiSchool()) {
                        loadMatchSchool();
                    } else {
                        // A manager of one school skips the school chooser and loads their own
                        // school directly.
                        loadPointMgtList(userProfile.getSchoolNo());
                    }
                }

                loadVerifyList();
                myPointLayout.setVisibility(View.GONE);
                pointMgtLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Back on its first event only (repeat count 0) closes the base class's end-side drawer when
     * it is open and otherwise finishes; either way the event is consumed. Other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        // The same rule as in initAdapters: givers without manage rights see 我的點數, all other users
        // 點數管理.
        String currentTitle = !IpointCommon.isManage() && IpointCommon.isGiver() ? "我的點數" : "點數管理";
        navigationBar.setTitle(currentTitle);
    }

    /**
     * Runs on the first start and on each return, e.g. from the record or verify screen, so the
     * tab bar and the current tab's data are rebuilt each time. initTabFragment must come first
     * because it builds the tabItems that onTabSelected reads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initTabFragment(selectedTab);
        onTabSelected(selectedTab);
    }

    // ==================== Tab 切換 ====================
    public void initTabFragment(int startPosition) {
        // Rebuilds tabItems and passes each item's full JSON text, not only its name, to a new
        // TabFragment starting at startPosition, with tabCount being 2. The new fragment is added
        // into switchTabLayout, or replaces the fragment already there.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.switchTabLayout);
        buildTabItems();
        int tabCount = tabItems.size();
        String[] tabNames = new String[tabCount];
        for (int i = 0; i < tabItems.size(); i++)
            tabNames[i] = tabItems.get(i).toString();
        tabFragment = TabFragment.newInstance(tabNames, startPosition, tabCount, 22);
        if (fragment == null) {
            fragmentTransaction.add(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commit();
        }
    }


}
