/*
 * Shows a teacher's list of students from one or more classes with today's pick-up state, and lets
 * permitted staff mark a waiting student as picked up or on leave. onCreate builds the views, the
 * status options and the adapter. Each onResume then requests the list, and the shared onSuccess2
 * and onFailure callbacks route every reply by its API name. A status change posts the chosen code
 * and, when the server reports a positive value, reloads the list. The mode field sets the header
 * count and decides how each row is bound. The package-level edit listeners reach this activity's
 * private state only through the static accessors at the end.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import adapter.RecyclerAdapter;

import app.api.ApiRequest3;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.listener.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.settings.AccessConfig;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

/**
 * 安防接送狀態_老師-狀態管理列表
 */

public class SchoolSecurityClassPickUpStatusListActivity extends BaseActivity implements ApiCallback {

    //***********************************************************************************************
    //Global Variable
    //***********************************************************************************************
    private final String TAG = SchoolSecurityClassPickUpStatusListActivity.class.getName();
    /**
     * The class name without its package, used as the log tag in both API callbacks.
     */
    private final String simpleClassName = TAG.substring(TAG.lastIndexOf(".") + 1);

    //Components
    private ProgressDialog loadingDialog;
    private AppGlobals appGlobals;
    private ViewStyler dimenHelper;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    //Variables
    private UserInfo user;
    /**
     * The role of the signed-in user; bindWaitingStatus compares it with "sch" to decide whether a
     * waiting row gets its edit button.
     */
    private String userRole = "";
    /**
     * Expected to be "total", "unpick_up" or "picked_up". It chooses the header text and colour,
     * which students are listed, and how each row shows its state.
     */
    private String mode = "total";
    /**
     * Sent unchanged as the classids parameter of every list request.
     */
    private String classIds = "";
    private String classNames = "";
    /**
     * Choices for the status dialog, built once in initStatusOptions; each entry holds a display
     * text and the status code sent to the server.
     */
    private JSONArray statusOptions;

    //Objects
    private AlleTextView classNameText;
    private AlleTextView statusCountText;
    private AlleTextView leaveCountText;
    private RecyclerView statusListView;
    /**
     * Created in setupRecyclerView during onCreate, so it already exists when the reply to
     * onResume's first list request calls setData on it.
     */
    private RecyclerAdapter statusAdapter;


    //***********************************************************************************************
    //Activity Life Cycle: onCreate
    //***********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_security_class_pick_up_status_list);

        initData();
    }


    //***********************************************************************************************
    //Data
    //***********************************************************************************************
    private void initData() {
        this.appGlobals = AppGlobals.getInstance();
        this.user = AccountManager.getInstance(this).getCurrentUser();
        this.userRole = this.user.getRole();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        //螢幕資訊
        dimenHelper = ViewStyler.with(this);
        marginHalf = dimenHelper.getDimen(R.dimen.margin_half);
        margin = dimenHelper.getDimen(R.dimen.margin);
        marginPlusHalf = dimenHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = dimenHelper.getDimen(R.dimen.margin_double);

        // Extras are read first because setupRecyclerView shows classNames and the first list
        // request sends classIds.
        readIntentExtras();

        findViews();

        initLayout();

        setupEvents();

        setupTopBar();

        // The options are built before the adapter, so they exist before any row, and any edit
        // button on it, is bound.
        initStatusOptions();

        setupRecyclerView();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        classIds = intent.getStringExtra("classids");
        classNames = intent.getStringExtra("classnames");
        // This extra replaces the field's "total" default.
        mode = intent.getStringExtra("mode");
    }


    //***********************************************************************************************
    //View
    //***********************************************************************************************
    private void findViews() {
        classNameText = findViewById(R.id.classNameText);
        statusCountText = findViewById(R.id.statusStatisticNumberText);
        leaveCountText = findViewById(R.id.leaveNumberText);
        statusListView = findViewById(R.id.statusListRecyclerView);
    }

    private void setupTopBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(
                NavigationBar.createButton(
                        this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        this::onBackClick
                )
        );
        navigationBar.setTitle("幼兒園安防系統");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing one otherwise, so a
        // repeat call does not stack two bars; commitAllowingStateLoss lets the commit go through
        // even after the activity state has been saved.
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    private void initLayout() {

    }

    private void setupEvents() {

    }

    private void onBackClick(View view) {
        closeActivity();
    }


    //***********************************************************************************************
    //CallBack
    //***********************************************************************************************
    @Override
    protected void onResume() {
        // Runs each time the screen comes back to the foreground, so the list also refreshes after
        // the record list opened from a row is closed.
        super.onResume();

        //讀取狀態清單
        loadStatusList();
    }


    //***********************************************************************************************
    //API
    //***********************************************************************************************
    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject jObj_Return, JSONArray jAry_Return) {
        AppLog.debug(simpleClassName, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + jAry_Return + " extra = " + jObj_Return);
        if (loadingDialog.isShowing()) loadingDialog.dismiss();

        // Replies are told apart by the name given as the first argument of each ApiRequest3 call:
        // "getStatusListData" comes from loadStatusList and "setStatus" from requestStatusChange.
        // Any other name is ignored.
        switch (ApiName) {
            case "getStatusListData":
                showStatusList(jAry_Return);
                break;
            case "setStatus":
                // The change counts as done only when the first element's "value" is above zero.
                // An empty array, a missing value (optInt gives 0), or zero or below all show the
                // failure toast.
                if (jAry_Return.length() > 0) {
                    JSONObject data = jAry_Return.optJSONObject(0);
                    int value = data.optInt("value");

                    if (value > 0) {
                        //修改成功重新讀取名單
                        loadStatusList();
                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject extra) {
        AppLog.debug(simpleClassName, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + extra);
        try {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();

            // Falls back to the generic error string when extra has no "message" key.
            String message = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E12:Timeout" becomes "Timeout". With no
            // colon, indexOf returns -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);

            StyledDialogBuilder.with(this).setTitle(getString(R.string.error)).setMessageText(message).show();

        } catch (Exception e) {
            // Any exception here is only printed, so no error dialog appears.
            e.printStackTrace();
        }
    }


    //***********************************************************************************************
    //Core
    //***********************************************************************************************
    private void showStatusList(JSONArray data) {
        // Starts empty, so a reply with no elements clears the list while the header texts keep
        // what they showed before.
        JSONArray displayData = new JSONArray();

        if (data.length() > 0) {
            // Only the first element is read; it carries both the student list and the server-side
            // counts.
            JSONObject item = data.optJSONObject(0);

            //原始資料
            JSONArray originStdData = item.has("std_list") ? item.optJSONArray("std_list") : new JSONArray();
            // The header numbers come from these server totals, not from counting std_list; optInt
            // yields 0 for a missing count.
            int total = item.optInt("total");
            int countLeave = item.optInt("count_leave");
            int countPickup = item.optInt("count_pickup");
            int countWaiting = item.optInt("count_waiting");

            // Example: with count_pickup 12 and count_leave 3, picked_up mode shows "已接人數：15人" and
            // "(3人請假)", while unpick_up mode shows count_waiting instead.
            switch (mode) {
                case "total":
                    statusCountText.setTextColor(Color.parseColor("#438CD6"));
                    statusCountText.setText(String.format("全部人數：%s人", total));
                    displayData = originStdData;
                    break;
                case "unpick_up":
                    statusCountText.setTextColor(Color.parseColor("#FF9130"));
                    statusCountText.setText(String.format("待接人數：%s人", countWaiting));

                    for (int i = 0; i < originStdData.length(); i++) {
                        JSONObject student = originStdData.optJSONObject(i);
                        // A student counts as waiting when its object has neither a "pickup" nor a
                        // "leave" key. picked_up keeps exactly the other students, so the two
                        // modes split std_list between them and total shows all of it.
                        if (!student.has("pickup") && !student.has("leave") ) {
                            displayData.put(student);
                        }
                    }
                    break;
                case "picked_up":
                    statusCountText.setTextColor(Color.parseColor("#5D9E72"));
                    statusCountText.setText(String.format("已接人數：%s人", (countPickup + countLeave)));

                    // Only this mode changes the leave line, and it hides the line when nobody is
                    // on leave.
                    leaveCountText.setVisibility((countLeave > 0) ? View.VISIBLE : View.GONE);
                    leaveCountText.setText(String.format("(%s人請假)", countLeave));

                    for (int i = 0; i < originStdData.length(); i++) {
                        JSONObject student = originStdData.optJSONObject(i);
                        if (student.has("pickup") || student.has("leave") ) {
                            displayData.put(student);
                        }
                    }
                    break;
            }

        }

        statusAdapter.setData(displayData);
    }

    private void setupRecyclerView() {
        classNameText.setText(classNames);

        // Each row reads id, classname, no, name and state from its student object; the id is what
        // a status change is sent for.
        this.statusAdapter = new RecyclerAdapter(
                this,
                R.layout.models_school_security_status_list_item,
                (holder, jObj_Data, position) -> {

                    //***********************************************************************************************
                    //Variables
                    //***********************************************************************************************
                    String stdId = jObj_Data.optString("id");

                    String cls = jObj_Data.optString("classname");
                    String seat = jObj_Data.optString("no");
                    String name = jObj_Data.optString("name");
                    String state = jObj_Data.optString("state");

                    //***********************************************************************************************
                    //Component
                    //***********************************************************************************************
                    LinearLayout statusLayout = (LinearLayout) holder.getView(R.id.statusLayout);

                    AlleTextView classNameText = (AlleTextView) holder.getView(R.id.classNameText);
                    AlleTextView seatNumberText = (AlleTextView) holder.getView(R.id.seatNumberText);
                    AlleTextView studentNameText = (AlleTextView) holder.getView(R.id.studentNameText);
                    AlleTextView pickUpTimeText = (AlleTextView) holder.getView(R.id.pickUpTimeText);
                    // The edit button gets this row's listener whatever its visibility; the bind
                    // methods below decide whether it is shown.
                    ImageView editBtn = (ImageView) holder.getView(R.id.editBtn);

                    //***********************************************************************************************
                    //init - View
                    //***********************************************************************************************
                    classNameText.setText(cls);
                    seatNumberText.setText(String.format("%s號", seat));
                    studentNameText.setText(name);

                    //全部已接的部分才會需要抓狀態
                    switch (mode) {
                        // picked_up rows always use the picked-up binding and unpick_up rows
                        // always use the waiting binding.
                        case "picked_up":
                            bindPickedUpStatus(jObj_Data, editBtn, pickUpTimeText);
                            break;
                        case "unpick_up":
                            bindWaitingStatus(editBtn, pickUpTimeText);
                            break;
                        case "total":
                            // In total mode a blank state means the student is still waiting; any
                            // other state goes to bindPickedUpStatus.
                            if (StringUtil.isBlank(state)) {
                                bindWaitingStatus(editBtn, pickUpTimeText);
                            } else {
                                bindPickedUpStatus(jObj_Data, editBtn, pickUpTimeText);
                            }
                            break;
                    }

                    //***********************************************************************************************
                    //Listener - View
                    //***********************************************************************************************
                    editBtn.setOnClickListener(new StatusEditClickListener(this, stdId));
                    //狀態管理 - 前往接送紀錄
                    statusLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The whole student object goes to the record list as a serialized
                            // string in the "studentData" extra.
                            Intent intent = new Intent(SchoolSecurityClassPickUpStatusListActivity.this, SchoolSecurityStudentPickUpRecordListActivity.class);

                            //傳入學生資料
                            intent.putExtra("studentData", jObj_Data.toString());

                            //轉場
                            startActivity(intent);
                        }
                    });
                }
        );

        // Lays the rows out in a single vertical list.
        statusListView.setLayoutManager(new LinearLayoutManager(this));
        statusListView.setAdapter(statusAdapter);
    }

    private void bindPickedUpStatus(JSONObject jObj_Data, ImageView editBtn, AlleTextView pickUpTimeText) {
        String state = jObj_Data.optString("state");

        // Rows that are already picked up or on leave never offer the edit button.
        editBtn.setVisibility(View.GONE);
        
        // For a state other than "pickup" or "leave", the time text is left unchanged.
        switch (state) {
            case "pickup":
                //取得 pickup {}
                JSONObject pickup = jObj_Data.optJSONObject("pickup");
                String status = pickup.optString("status");
                String parPos = pickup.optString("par_pos");
                String gen_time = pickup.optString("gen_time");
                String pass_time = pickup.optString("pass_time");
                String con_time= pickup.optString("con_time");

                // Picks which timestamp to show from the pickup status: "2" uses pass_time, "1"
                // uses gen_time, "4" or "5" uses con_time, and anything else gives an empty
                // string. "4" and "5" are the codes the status dialog sends.
                String showTime = "2".equals(status)
                        ? pass_time
                        :
                        "1".equals(status)
                                ? gen_time
                                : ("4".equals(status) || "5".equals(status))
                                ? con_time
                                : "";

                showTime = DateTools.formatByStyle(showTime, true, "4");

                // The formatted time runs straight into par_pos, followed by the fixed text 已到達.
                String pickupText = String.format("%s%s已到達", showTime, parPos);
                pickUpTimeText.setTextColor(Color.parseColor("#5D9E72"));
                pickUpTimeText.setText(pickupText);
                break;
            case "leave":
                // A missing leave object falls back to an empty one, so abslibname then takes its
                // default text.
                JSONObject leave = (jObj_Data.has("leave")) ? jObj_Data.optJSONObject("leave") : new JSONObject();
                String abslibname = leave.optString("abslibname", "已請假");

                pickUpTimeText.setTextColor(Color.parseColor("#828282"));
                pickUpTimeText.setText(abslibname);
                break;
        }

    }

    private void bindWaitingStatus(ImageView editBtn, AlleTextView pickUpTimeText) {
        pickUpTimeText.setTextColor(Color.parseColor("#FF9130"));
        pickUpTimeText.setText("待接");

        // The edit button appears only when the role is "sch" and AccessConfig grants editor or
        // manager access.
        if ("sch".equals(userRole) && (AccessConfig.isEditor() || AccessConfig.isManager())) {
            editBtn.setVisibility(View.VISIBLE);
        } else {
            editBtn.setVisibility(View.GONE);
        }
    }
    
    //接送狀態選項清單
    private void initStatusOptions() {

        try {
            statusOptions = new JSONArray();

            JSONObject pickedUp = new JSONObject();
            pickedUp.put("text", "已接回");
            pickedUp.put("status", "4");

            JSONObject leave= new JSONObject();
            leave.put("text", "請假");
            leave.put("status", "5");

            // Leave is added first, so the dialog lists 請假 before 已接回. The chosen entry's status,
            // "5" or "4", is what requestStatusChange sends.
            statusOptions.put(leave);
            statusOptions.put(pickedUp);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //載入狀態管理清單
    private void loadStatusList() {

        try {
            JSONObject jObj_Parameters = new JSONObject();
            jObj_Parameters.put("classids", classIds);
            // The list is requested for the date given by DateTools.currentTimestamp together with
            // the class ids.
            jObj_Parameters.put("date", DateTools.currentTimestamp(8));

            // The reply arrives in onSuccess2 under "getStatusListData", or in onFailure.
            new ApiRequest3(this).request(
                    "getStatusListData",
                    appGlobals.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_cls_pickup",
                    jObj_Parameters,
                    appGlobals.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //後台相應狀態改變（按鈕點擊事件）
    private void requestStatusChange(String studentId,String status) {
        try {
            JSONObject jObj_Parameters = new JSONObject();
            //接送狀態參數
            jObj_Parameters.put("stdid", studentId);
            jObj_Parameters.put("status", status);
            // The reply comes back to onSuccess2 as "setStatus", where a positive value triggers a
            // list reload.
            new ApiRequest3(this).request(
                    "setStatus",
                    appGlobals.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/set_pickup",
                    jObj_Parameters,
                    appGlobals.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * These package-level static accessors let StatusEditClickListener and StatusChoiceListener
     * read this activity's private fields and start a status change.
     */
    static AppGlobals getAppGlobals(SchoolSecurityClassPickUpStatusListActivity activity) {
        return activity.appGlobals;
    }

    static JSONArray getStatusOptions(SchoolSecurityClassPickUpStatusListActivity activity) {
        return activity.statusOptions;
    }

    static void requestStatusChangeFor(SchoolSecurityClassPickUpStatusListActivity activity, String studentId, String status) {
        activity.requestStatusChange(studentId, status);
    }


}
