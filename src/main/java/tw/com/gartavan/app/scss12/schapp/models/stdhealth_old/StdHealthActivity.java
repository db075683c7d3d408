/*
 * Shows a school health-care screen. Homeroom teachers are sent straight to the class health
 * activity. Everyone else sees today's health-center records, a grid of their classes, or both
 * under two tabs, depending on two stored settings. loadStatus turns those settings into
 * permissionState, and onResume uses that state to start a 10-second polling Timer, reload the
 * class grid, or restore the selected tab; onPause stops the polling. Each server call goes
 * through ApiRequest3 with a name that onSuccess2 and onFailure switch on, and the record list is
 * filled only in onStatusListChanged.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.health.HealthDataHelper;
import app.health.HealthUtil;
import app.listener.ApiCallback;
import app.ui.DensityUtil;
import app.ui.ViewStyler;

import base.BaseActivity;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthStatActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdReplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.component.StdHealthLightSignal;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StdHealthActivity extends BaseActivity implements ApiCallback,AbsentActionListener, StdHealthLightSignal.OnLightSignalListener {

    /**
     * Keeps only the text after the last '.' of the runtime class name, so a name ending in
     * ".StdHealthActivity" gives the log tag "StdHealthActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private FunctionTag functionTag ;
    /**
     * Starts as the screen title and is overwritten by onTabSelected with the selected tab's name.
     * Every activity launched from here gets it as the "title" extra, so children see the last
     * selected tab's name.
     */
    private String title = "健康照護系統" ;
    private UserInfo repository;
    private JSONArray emptyArray = new JSONArray();
    private AppGlobals session ;
    /**
     * Indexed by a record's numeric "place" code. Index 0 is the prompt entry, and
     * onBindViewHolder hides the place row for "0" or blank. It handles "99" separately, so any
     * other code must lie between 1 and 11 to index this array.
     */
    private final String [] placeNames={ "請選擇地點" , "操場" ,"遊戲運動器材" ,"普通教室" ,"專科教室" ,"走廊" ,"樓梯", "地下室" ,"體育館活動中心" ,"廁所" ,"校外" ,"其他"};
    /**
     * Position i names the symptom whose flag is character i of a record's "hsymptom" string, so
     * that string may be at most 14 characters long.
     */
    private final String [] symptomNames={"發燒","暈眩","噁心嘔吐","頭痛","牙痛","胃痛","腹痛","腹瀉","經痛","氣喘","流鼻血","疹癢","眼疾","內科其他"};
    /**
     * Position i matches character i of a record's "asymptom" flag string, which may therefore be
     * at most 10 characters long.
     */
    private final String [] injuryNames={"擦傷","裂割刺傷","夾壓傷","挫撞傷","扭傷","灼燙傷","叮咬傷","骨折","舊傷","外科其他"};
    /**
     * Position i matches character i of "bodyparts". Positions 1, 10 and 12 also get a
     * left/right/both suffix from the eye, hand and foot memo fields.
     */
    private final String [] bodyPartNames={"頭","眼" , "口腔" , "顏面", "耳鼻喉", "頸",  "胸", "腹", "背", "肩", "上肢", "腰","下肢", "臀部","會陰部"};
    /**
     * Position i matches character i of "msymptom". Position 3 gets the "mins" duration appended
     * when the list of treatments is built.
     */
    private final String [] actionNames={"傷科處理" , "冰敷","熱敷" ,"休息觀察" ,"通知家長" ,"家長帶回","校方送醫","衛生教育","處理其他"};
    private final String [] durationNames={"請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘", "1小時", "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"};
    // 0: no access, 1: health records only, 2: class list only, 3: both (tabs)
    private int permissionState ;
    private RecyclerView healthListView, classListView;
    private AlleTextView noDataView;
    private HealthRecordAdapter healthAdapter;
    private ClassListAdapter classAdapter;
    /**
     * Receives each polled result through setData. It is visible only in states 1 and 3, and on
     * tab 0.
     */
    private StdHealthLightSignal lightSignal;
    /**
     * At most one polling Timer is alive at a time: startPolling cancels the previous one before
     * creating a new one, and onPause cancels the current one.
     */
    private Timer timer;
    /**
     * Shown while a rest-status update is in flight. onStatusListChanged treats its visibility as
     * a flag and ignores incoming lists while it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Number of grid columns, computed in setupClassList and used by loadClasses to pad each
     * school year to a full row. It is at least 1 only while the sample label is narrower than the
     * screen.
     */
    private int spanCount;

    /**
     * session must be assigned before loadStatus, because setupClassList reads the screen width
     * from it. The position names are static, so once both are filled, later instances skip the
     * request.
     */
    private void initData() {
        session = AppGlobals.getInstance();
        repository= AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        loadStatus();

        if (StringUtil.isBlank(HealthDataHelper.tlPosName) || StringUtil.isBlank(HealthDataHelper.dirPosName))
            fetchPosNames();
    }

    /**
     * Click handler for the navigation bar's back button.
     */
    private void onBackClick(View v) {
        closeActivity();
    }
    /**
     * Click handler for the navigation bar's statistics button.
     */
    private void onStatClick(View v) {
        openStatistics();
    }
    /**
     * Shows a cancelable dialog with a custom layout whose container gets a white, rounded
     * background. The confirm label only dismisses it and triggers no other action.
     */
    private void showRecordDialog(String title, String message) {
        View view = LayoutInflater.from(StdHealthActivity.this).inflate(R.layout.activity_std_record_dialog,null);
        AlertDialog.Builder alertDialog =new AlertDialog.Builder(StdHealthActivity.this);
        alertDialog.setCancelable(true);
        alertDialog.setView(view);
        final  LinearLayout layout=view.findViewById(R.id.layout);
        final AlleTextView titleTextview = (AlleTextView)view.findViewById(R.id.title);
        final AlleTextView contentTextView=(AlleTextView) view.findViewById(R.id.context);
        final AlleTextView derbericomfirm=(AlleTextView) view.findViewById(R.id.enterBtn);
        ViewStyler.with(StdHealthActivity.this)
                .backgroundColor("#ffffff")
                .cornerRadius(60)
                .applyTo(layout);
        final AlertDialog dialog =alertDialog.create();
        titleTextview.setText(title);
        contentTextView.setText(message);
        derbericomfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Lets the user pick the time a student ends rest observation. The picker starts at the
     * record's leave_time, or at the current 12-character timestamp when leave_time is blank.
     * Confirming writes the new time into the same record object and posts it.
     */
    private void showRestDialog(JSONObject jB) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_std_health_rest, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setView(view);
        AlertDialog dialog = alertDialog.create();
        AlleTextView tvContent = (AlleTextView) view.findViewById(R.id.tv_content);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        AlleTextView cancelBtn = (AlleTextView) view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = (AlleTextView) view.findViewById(R.id.confirmBtn);
        String idno = jB.optString("idno");
        String beforeleaveTime = jB.optString("leave_time");
        String leaveTime = StringUtil.isBlank(beforeleaveTime) ? DateTools.currentTimestamp(12) : beforeleaveTime;
        StudentInfo studentInfo = StudentRepository.getInstance(this).findByIdno(idno);
        // A student missing from the repository falls back to an empty StudentInfo, so the prompt
        // can still be formatted without a null dereference.
        studentInfo = studentInfo == null ? new StudentInfo() : studentInfo;
        tvContent.setText(String.format("確定以下列離開時間結束學生 %s的休息觀察狀態？", studentInfo.getName()));
        // leave_time is yyyyMMddHHmm
        timePicker.setCurrentHour(Integer.parseInt(leaveTime.substring(8, 10)));
        // Characters 10–11 are the minutes; a leave time ending in "1430" puts the picker at
        // 14:30.
        timePicker.setCurrentMinute(Integer.parseInt(leaveTime.substring(10, 12)));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both parts are zero-padded to two ASCII digits with Locale.ROOT. Hour 9 and
                // minute 5 become "09" and "05", so the time part is "0905".
                String hour = String.format(Locale.ROOT, "%02d", timePicker.getCurrentHour());
                String minute = String.format(Locale.ROOT, "%02d", timePicker.getCurrentMinute());
                try {
                    // Keeps the first 8 characters (the date part) of the old value and replaces
                    // only hour and minute. This mutates the record object the adapter is still
                    // holding.
                    jB.put("leave_time", leaveTime.substring(0, 8) + hour + minute);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request goes out before the dialog closes. updateRestStatus shows the
                // progress dialog, which blocks list refreshes until the reply arrives.
                updateRestStatus(jB);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Decides what this screen shows. Homeroom teachers are forwarded, and the return keeps views
     * unbound. Otherwise the "stdhealth" and "web-health" settings give the state: both "4" gives
     * 3 (tabs and both lists), only stdhealth "4" gives 1 (records), only web-health "4" gives 2
     * (classes), and anything else gives 0, for which onResume shows a notice and finishes.
     */
    private void loadStatus() {
        if (AccountManager.getInstance().isHomeroomTeacher()){
            Intent intent = new Intent(this, StdHealthClassActivity.class);
            intent.putExtra("classid", AccountManager.getInstance().getClassInfo().getClassId());
            intent.putExtra("title", title);
            startActivity(intent);
            // The forwarding activity replaces this one, so the back stack does not return here.
            finish();
            return;
        }

        // Views are looked up before any branch below sets their visibility. This needs
        // setContentView to have run in onCreate.
        bindViews();
        setupEmptyState();
        setupNavigation();

        String stdHealthSetting = HealthUtil.getSettingValue(this,"stdhealth");
        String webHealthSetting = HealthUtil.getSettingValue(this,"web-health");

        // 依據 stdhealth 和 web-health 的值設定顯示

        if ("4".equals(stdHealthSetting) && "4".equals(webHealthSetting)) {
            permissionState = 3;
            lightSignal.setVisibility(View.VISIBLE);
            // In state 3 both lists are built here, and which one is visible is left to
            // onTabSelected, which onResume calls with the selected tab index.
            setupTabs();
            setupHealthList();
            setupClassList();
        } else if ("4".equals(stdHealthSetting)) {
            permissionState = 1;
            lightSignal.setVisibility(View.VISIBLE);
            healthListView.setVisibility(View.VISIBLE);
            classListView.setVisibility(View.GONE);
            setupHealthList();
        } else if ("4".equals(webHealthSetting)) {
            permissionState = 2;
            lightSignal.setVisibility(View.GONE);
            healthListView.setVisibility(View.GONE);
            classListView.setVisibility(View.VISIBLE);
            setupClassList();
        }else{
            permissionState = 0;
        }
    }
    /**
     * Rebuilds the class grid from the teacher's classes. Each time the school year changes, blank
     * JSONObjects are appended until the list size is a multiple of spanCount. With spanCount 4
     * and three classes of one year, one blank cell is added, so the next year starts at position
     * 4. The padding is based only on changes between neighbours, so it groups years only if the
     * list arrives ordered by year.
     */
    private void loadClasses(){
        noDataView.setVisibility(View.GONE);
        List<ClassInfo> list = TeacherClassStore.getInstance(this).getMyClasses();
        List<JSONObject> arrays = new ArrayList<>();
        String year = "";
        for(ClassInfo item : list){
            String y = item.getSeyear();
            String id = item.getClassId();
            String name = item.getClassName();
            // The first class always differs from the initial "" year, but the list is empty then,
            // so no padding is added.
            if (!y.equals(year)){
                // start each year on a new grid row
                while (arrays.size() % spanCount > 0){
                    arrays.add(new JSONObject());
                }
                year = y;
            }
            try {
                JSONObject jO = new JSONObject();
                jO.put("year",y);
                jO.put("classid",id);
                jO.put("className", name);
                arrays.add(jO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // ClassListAdapter.onBindViewHolder treats entries without "className" as padding cells.
        classAdapter.setItems(arrays);
    }

    /**
     * Sizes the class grid. A sample class label is inflated into the same item layout and
     * measured, and the column count is the screen width divided by that width using integer
     * division. For example, 1080 / 250 gives 4 columns.
     */
    private void setupClassList() {
        View view = LayoutInflater.from(this).inflate(R.layout.models_std_basic_list_item,null,false);
        AlleTextView nameText = (AlleTextView)view.findViewById(R.id.nameText);
        nameText.setText(" 一年一班 ");

        int screenWidth = session.getScreenWidth();
        int textWidth = DensityUtil.measureWidth(this,view);
        spanCount = screenWidth / textWidth;
        // The adapter starts empty; loadClasses supplies the items from onResume or onTabSelected.
        classAdapter = new ClassListAdapter(this,new ArrayList<>());
        classListView.setLayoutManager(new GridLayoutManager(this,spanCount));
        classListView.setAdapter(classAdapter);
    }

    /**
     * Caches the four views the state logic toggles. The lookups assume old_activity_std_health is
     * already the content view.
     */
    private void bindViews() {
        lightSignal = findViewById(R.id.lightSignal);
        noDataView = findViewById(R.id.noData);
        healthListView = findViewById(R.id.recyclerView1);
        classListView = findViewById(R.id.recyclerView2);
    }

    /**
     * Starts with an empty list; records arrive later through onStatusListChanged.
     */
    private void setupHealthList() {
        healthAdapter = new HealthRecordAdapter(this,new ArrayList<>());
        healthListView.setLayoutManager(new LinearLayoutManager(this));
        healthListView.setAdapter(healthAdapter);
    }

    private void setupEmptyState() {

    }

    /**
     * Builds the top bar with a back chevron on the left and a statistics icon on the right. The
     * back button is given null sizes, while the statistics icon uses pic_size for both dimensions
     * and margin_plus_half as its margin.
     */
    private void setupNavigation() {
        NavigationBar nav = NavigationBar.newInstance();
        View.OnClickListener backClick= v -> {
            onBackClick(v);
        };
        View.OnClickListener statClick= v -> {
            onStatClick(v);
        };
        float pSize = getResources().getDimension(R.dimen.pic_size);
        float pSize2 = getResources().getDimension(R.dimen.margin_plus_half);
        ImageView backView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,backClick);
        ImageView statView = NavigationBar.createButton(this, R.drawable.icon_stat_white, pSize, pSize, Color.WHITE,statClick);
        nav.setLeftView(backView);
        nav.setRightView(statView, pSize2);
        nav.setTitle("健康照護系統");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces it when a fragment already occupies the
        // container, so rerunning does not stack bars. commitAllowingStateLoss commits even after
        // the state is saved, instead of throwing.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nav);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, nav);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Creates the two-tab FunctionTag from a JSONArray of {"tagName": ...} objects, with tab 0
     * selected. functionTag is kept so onResume can read the selected index; in state 3 it must be
     * set before onResume runs.
     */
    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment modeltabLayout = fm.findFragmentById(R.id.modeltabLayout);
        JSONArray jA = new JSONArray();
        String [] tagNames = new String[] { "學生健康登錄", "健康量測紀錄"};
        for (int i =0 ; i< tagNames.length ; i++) {
            try {
                JSONObject jO = new JSONObject();
                jO.put("tagName", tagNames[i]);
                jA.put(jO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (modeltabLayout == null) {
            functionTag=FunctionTag.newInstance(jA,0);
            ft.add(R.id.modeltabLayout, functionTag);
            ft.commitAllowingStateLoss();
        } else {
            functionTag=FunctionTag.newInstance(jA,0);
            ft.replace(R.id.modeltabLayout,functionTag );
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The first fetch runs at once (delay 0), then every sec seconds. Each call creates a new
     * Timer (the previous one is cancelled), and onPause cancels the current one. TimerTask.run
     * executes on the Timer's background thread, not the main thread.
     */
    private void startPolling(int sec) {
        // Cancelling first ensures an older Timer thread cannot keep fetching alongside the new
        // one.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchHealthAccounts();
            }
        },0,sec*1000);
    }

    /**
     * Modal error dialog: setCancelable(false) means only the confirm button closes it.
     */
    private void showError(String title,String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm,null)
                .show();
    }

    /**
     * Asks for the two position names shown in the notification rows. It uses the same select
     * endpoint as fetchHealthAccounts, and the request name "getNotiPosname" routes the reply to
     * its own case in onSuccess2.
     */
    private void fetchPosNames() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getNotiPosname");
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ApiRequest3(this).request("getNotiPosname",
                session.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/select", postData, session.getAccessToken());
    }

    /**
     * Requests the health-center records from the same select endpoint. This runs on the Timer
     * thread while polling and on the caller's thread after an update. sdate and edate are both
     * the current 8-character timestamp, which asks for a single-day range. The reply is handled
     * under "get_health_acc".
     */
    private void fetchHealthAccounts() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "getAppList");
            postData.put("sdate", DateTools.currentTimestamp(8));
            postData.put("edate", DateTools.currentTimestamp(8));
            postData.put("noti_readtime","1");
            postData.put("is_get_temp",true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logs the request body, so every polling cycle writes one debug line.
        AppLog.debug(logTag,"data = " + postData);
        new ApiRequest3(this).request("get_health_acc",
                session.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/select", postData, session.getAccessToken());
    }
    /**
     * Marks the record's rest status as "2" and posts the whole record. While the progress dialog
     * is visible, onStatusListChanged skips list updates. The reply dismisses it.
     */
    private void updateRestStatus(JSONObject jB) {
        // Showing the dialog before posting makes onStatusListChanged ignore polls until
        // onSuccess2 or onFailure dismisses it.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            jB.put("method","");
            jB.put("rest_status","2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts the whole record object, so the leave_time written by showRestDialog goes out
        // together with rest_status.
        new ApiRequest3(this).request("update_health_acc",
                session.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/update", jB, session.getAccessToken());
    }

    /**
     * Opens the statistics screen on top of this one; this activity is not finished.
     */
    public void openStatistics() {
        Intent intent = new Intent(this, StdHealthStatActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the registration screen and passes the current title along.
     */
    @Override
    public void onRegister() {
        Intent intent = new Intent(this, StdRegisterActivity.class);
        intent.putExtra("title",title);
        startActivity(intent);
    }

    /**
     * Used by the back button; it only finishes this activity.
     */
    public void closeActivity() {
        finish();
    }

    /**
     * Switches between the two tab pages in state 3. Tab 0 shows the signal and record list and
     * starts polling every 10 seconds. Tab 1 stops polling, shows the class grid and rebuilds it.
     * Each case also updates title, which is passed to activities opened afterwards.
     */
    @Override
    public void onTabSelected(int page) {
        switch (page) {
            case 0:
                title = "學生健康登錄";
                lightSignal.setVisibility(View.VISIBLE);
                healthListView.setVisibility(View.VISIBLE);
                classListView.setVisibility(View.GONE);
                startPolling(10);
                break;
            case 1:
                title = "健康量測紀錄";
                timer.cancel();
                lightSignal.setVisibility(View.GONE);
                healthListView.setVisibility(View.GONE);
                classListView.setVisibility(View.VISIBLE);
                // Rebuilding on every switch picks up any change in the teacher's class store.
                loadClasses();
                break;
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject jObj, JSONArray jAry) throws JSONException {
        AppLog.debug(logTag,"ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jAry  + " extra = " + jObj);
        switch (apiName){
            case "get_health_acc":
                // Toggles the empty view from the raw reply. onStatusListChanged may toggle it
                // again from the list it receives.
                if (jAry.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
                lightSignal.setData(jAry,jObj,null);
                break;
            case "update_health_acc":
                // Dismissing first is required: while the dialog shows, onStatusListChanged drops
                // lists, so the refetch would otherwise not reach the screen.
                progressDialog.dismiss();
                fetchHealthAccounts();
                break;
            case "getNotiPosname":
                // The first item's pos_name fills tlPosName and the second fills dirPosName;
                // further items are ignored. A reply with one item sets only tlPosName. An empty
                // reply changes nothing, so initData will request the names again next time.
                if (jAry.length() > 0){
                    for(int i = 0 ; i < jAry.length() ; i++) {
                        JSONObject item = jAry.getJSONObject(i);
                        if (i==0) {
                            HealthDataHelper.tlPosName = item.optString("pos_name", "");
                        }
                        if (i == 1) {
                            HealthDataHelper.dirPosName = item.optString("pos_name", "");
                        }
                    }
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initData because bindViews looks up views from it.
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.old_activity_std_health);
        System.out.println("StdHealthActivity");
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the screen is not in front; onResume starts it again in states 1 and
        // 3.
        if (timer != null) timer.cancel();
    }

    @Override
    protected void onResume() {
        // Restarts work for the current state. This also runs after onCreate, so this is where the
        // first fetch or class load happens. In state 0 a non-cancelable notice appears and its
        // confirm button finishes the activity.
        super.onResume();
        switch (permissionState){
            case 1:
                startPolling(10);
                break;
            case 2:
                loadClasses();
                break;
            case 3:
                // Restores the page selected before pausing. onTabSelected then either starts
                // polling or rebuilds the class grid.
                onTabSelected(functionTag.getSelectedIndex());
                break;
            case 0:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("權限不足。")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject jObj) {
        AppLog.debug(logTag,"ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jObj);
        String des;
        try {
            progressDialog.dismiss();
            if (jObj.has("message"))
                des = jObj.getString("message");
            else
                des = getString(R.string.unkoown_error);
            des = des.substring(des.indexOf(":")+1);
            showError(getString(R.string.error),des);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusListChanged(ArrayList statusList) {
        if (progressDialog.isShowing())
            return;
        healthAdapter.setItems(statusList);
        noDataView.setVisibility(statusList.size()>0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows one card per health-center record. Every visibility, text, color and listener is set
     * again on each bind, because RecyclerView reuses holders from other positions.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {

        private Context context;
        private List items;
        private final LayoutInflater inflater;

        public HealthRecordAdapter(Context context, List items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps the list reference and redraws every row.
         */
        public void setItems(List list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list is shown as zero rows.
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HealthViewHolder hholder = (HealthViewHolder) holder;
            JSONObject item = (JSONObject) items.get(position);
            int id = item.optInt("id");
            String stdyear = item.optString("stdyear");
            String stdclassno = item.optString("stdclassno");
            // The class key is year followed by class number; for example stdyear "3" and
            // stdclassno "05" give "305", which TeacherClassStore maps to a display name.
            String stdclass=stdyear.concat(stdclassno);
            String stdno = item.optString("stdno");
            String pid = item.optString("pid");
            String regdates = item.optString("reg_dates");
            String place = item.optString("place");
            String placestring,bodyparts,hsymptom,asymptom,heat,msymptom,treatments="",leavetime,mems
                    ,noti,notitime,readtime,signtime,noti_readtime
                    ,tnoti,tnotitime,treadtime,tsigntime,tnoti_readtime,
                    tlnoti,tlnotitime,tlreadtime,tlnoti_readtime,
                    dnoti,dnotitime,dreadtime,dnoti_readtime,
                    pcnoti,pcnotitime,pcreadtime,pcnoti_readtime,
                    ssstatus,status,parattention,place_memo,temp_when,eyememo,handmemo,footmemo, reststatus;
            int duration;
            String stdClassName;
            // A blank place becomes "0", which hides the place row below.
            placestring = place.equals("") ? "0" : item.optString("place");
            bodyparts = item.optString("bodyparts");
            hsymptom = item.optString("hsymptom");
            asymptom = item.optString("asymptom");
            msymptom = item.optString("msymptom");
            heat=item.optString("heat");
            leavetime = item.optString("leave_time");
            mems = item.optString("memos");
            // Notification flags default to "0", so a record without a recipient's key hides that
            // recipient's row.
            noti = item.optString("par_noti", "0");
            notitime = item.optString("par_notitime");
            readtime = item.optString("par_readtime");
            signtime = item.optString("par_signtime");
            noti_readtime = item.optString("par_noti_readtime");
            tnoti = item.optString("tea_noti", "0");
            tnotitime = item.optString("tea_notitime");
            treadtime = item.optString("tea_readtime");
            tsigntime = item.optString("tea_signtime");
            tnoti_readtime = item.optString("tea_noti_readtime");
            tlnoti = item.optString("tl_noti", "0");
            tlnotitime = item.optString("tl_notitime");
            tlreadtime = item.optString("tl_readtime");
            tlnoti_readtime = item.optString("tl_noti_readtime");
            dnoti = item.optString("dir_noti", "0");
            dnotitime = item.optString("dir_notitime");
            dreadtime = item.optString("dir_readtime");
            dnoti_readtime = item.optString("dir_noti_readtime");
            pcnoti = item.optString("prn_noti", "0");
            pcnotitime = item.optString("prn_notitime");
            pcreadtime = item.optString("prn_readtime");
            pcnoti_readtime = item.optString("prn_noti_readtime");
            ssstatus = item.optString("history");
            status = item.optString("status");
            // The side memos default to "00", which matches none of the left, right or both cases,
            // so no suffix is added.
            eyememo = item.optString("eye_memo","00");
            handmemo = item.optString("hand_memo","00");
            footmemo=item.optString("foot_memo","00");
            reststatus=item.optString("rest_status","0");
            duration=item.optInt("mins");
            temp_when=item.optString("photo_paths");
            parattention=item.optString("par_attention");
            // A non-blank place memo is wrapped in parentheses and appended to the place label,
            // for example "B1" becomes "(B1)".
            place_memo=item.optString("place_memo").equals("") ? "" : String.format("(%s)",item.optString("place_memo"));
            stdClassName= TeacherClassStore.getInstance(StdHealthActivity.this).getClassName(stdclass);
            // A student missing from the repository falls back to an empty StudentInfo, so its
            // name is printed as whatever the empty object returns.
            StudentInfo studentInfo = StudentRepository.getInstance(StdHealthActivity.this).findByIdno(pid);
            if (studentInfo == null) {
                studentInfo = new StudentInfo();
            }
            String patientName = String.format("%s %s號 %s %s",stdClassName, stdno, studentInfo.getName(), HealthDataHelper.symptomLabel(hsymptom,asymptom));
            hholder.nameText.setText(patientName);

            // The sick icon shows whenever the record has any "history" text.
            if (StringUtil.isBlank(ssstatus)) {
                hholder.sickImage.setVisibility(View.GONE);
            } else {
                hholder.sickImage.setVisibility(View.VISIBLE);
            }
            hholder.timeText.setText(DateTools.formatDate(regdates, "YYY-MM-dd(E)HH:mm"));

            // Examples: "0" or blank hides the row, "99" shows the "other" label plus memo, and
            // "4" shows placeNames[4] plus memo.
            if (StringUtil.isBlank(placestring) || placestring.equals("0")) {
                hholder.placeLayout.setVisibility(View.GONE);
            } else if (placestring.equals("99")) {
                hholder.placeLayout.setVisibility(View.VISIBLE);
                hholder.placeText.setText("其他"+place_memo);
            } else {
                hholder.placeLayout.setVisibility(View.VISIBLE);
                hholder.placeText.setText(placeNames[Integer.parseInt(placestring)]+place_memo);
            }

            // each flag string has one '0'/'1' character per entry of the matching name array
            String patientItems = "";
            // For example hsymptom "1001" gives "、發燒、頭痛", and the leading separator is removed
            // when the text is set.
            for (int i = 0; i < hsymptom.length(); i++) {
                if (hsymptom.charAt(i) == '1')
                    patientItems = patientItems.concat(String.format("、%s", symptomNames[i]));
            }
            if (StringUtil.isBlank(patientItems)) {
                hholder.innerStatusBg.setVisibility(View.GONE);
            } else {
                hholder.innerStatusBg.setVisibility(View.VISIBLE);
                hholder.innerStatusText.setText(patientItems.substring(1));
            }

            patientItems = "";
            // Same scheme for injuries: "011" gives 裂割刺傷、夾壓傷.
            for (int i = 0; i < asymptom.length(); i++) {
                if (asymptom.charAt(i) == '1')
                    patientItems = patientItems.concat(String.format("、%s", injuryNames[i]));
            }
            if (StringUtil.isBlank(patientItems)) {
                hholder.outerStatusBg.setVisibility(View.GONE);
            } else {
                hholder.outerStatusBg.setVisibility(View.VISIBLE);
                hholder.outerStatusText.setText(patientItems.substring(1));
            }

            patientItems = "";
            // Positions 1 (eye), 10 (upper limb) and 12 (lower limb) get a side suffix from their
            // two-character memo: "10" left, "01" right, "11" both. For example bodyparts "01"
            // with eye_memo "10" gives 眼(左眼).
            for (int i = 0; i < bodyparts.length(); i++) {
                if (bodyparts.charAt(i) == '1') {
                    patientItems = patientItems.concat(String.format("、%s", bodyPartNames[i]));
                    if (i==1) {
                        if (eyememo.equals("10"))
                            patientItems +="(左眼)";
                        else if ((eyememo.equals("01")))
                            patientItems +="(右眼)";
                        else if (eyememo.equals("11"))
                            patientItems +="(雙眼)";
                    }
                    else if (i==10) {
                        if (handmemo.equals("10"))
                            patientItems +="(左上肢)";
                        else if ((handmemo.equals("01")))
                            patientItems +="(右上肢)";
                        else if (handmemo.equals("11"))
                            patientItems +="(雙上肢)";

                    }
                    else if (i==12) {
                        if (footmemo.equals("10"))
                            patientItems +="(左下肢)";
                        else if ((footmemo.equals("01")))
                            patientItems +="(右下肢)";
                        else if (footmemo.equals("11"))
                            patientItems +="(雙下肢)";
                    }

                }
            }
            if (StringUtil.isBlank(patientItems)) {
                hholder.bodyPartsLayout.setVisibility(View.GONE);
            } else {
                hholder.bodyPartsLayout.setVisibility(View.VISIBLE);
                hholder.bodyPartsText.setText(patientItems.substring(1));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    hholder.bodyPartsText.isSingleLine();
                }
            }

            // Position 3 also gets the "mins" duration. 45 gives "45分鐘", 120 gives "2小時", and 90
            // gives "1小時30分鐘", because 90 / 60 = 1 and 90 % 60 = 30.
            for (int i = 0; i < msymptom.length(); i++)
            {
                if (msymptom.charAt(i) == '1') {
                    treatments = treatments.concat(String.format("、%s", actionNames[i]));
                    if (i==3) {
                        if (duration>=60) {
                            int minutes= duration%60;
                            if (minutes==0)
                                treatments +=String.format("%s小時",duration/60);
                            else
                                treatments +=String.format("%s小時%s分鐘",duration/60,minutes);
                        } else
                            treatments +=String.format("%s分鐘",duration);
                    }
                }
            }

            if (StringUtil.isBlank(treatments)) {
                hholder.msymptomText.setVisibility(View.GONE);
            } else {
                hholder.msymptomText.setVisibility(View.VISIBLE);
                hholder.msymptomText.setText(treatments.substring(1));
            }

            // The temperature is parsed as a float and truncated, so "0", "0.5" or blank hide the
            // row. A non-numeric value would throw NumberFormatException, so "heat" must be blank
            // or numeric.
            if (StringUtil.isBlank(heat) || (int) Float.parseFloat(heat) == 0) {
                hholder.temperatureLayout.setVisibility(View.GONE);
            } else {
                hholder.temperatureLayout.setVisibility(View.VISIBLE);
                hholder.temperatureText.setText(String.format("體溫%s度", heat));
            }
            // Checks the joined treatment text. If the parent take-back treatment is present,
            // "par_takeback" decides the line: "0" shows the refusal text, any other value is
            // formatted as a time, and a blank value hides the line.
            if (treatments.contains("家長帶回")) {
                String parTakeback = item.optString("par_takeback");
                if (parTakeback != null && !parTakeback.isEmpty()) {
                    if ("0".equals(parTakeback)) {
                        hholder.leaveTimeText.setVisibility(View.VISIBLE);
                        hholder.leaveTimeText.setText("家長不同意帶回");
                    } else {
                        hholder.leaveTimeText.setVisibility(View.VISIBLE);
                        hholder.leaveTimeText.setText(DateTools.formatDate(parTakeback, "於 HH:mm 由家長帶回"));
                    }
                } else {
                    hholder.leaveTimeText.setVisibility(View.GONE);
                }
            } else if (StringUtil.isBlank(leavetime) || leavetime.startsWith("0000", 8)) {
                // a leave time of 00:00 counts as not set
                hholder.leaveTimeText.setVisibility(View.GONE);
            } else {
                hholder.leaveTimeText.setVisibility(View.VISIBLE);
                hholder.leaveTimeText.setText(DateTools.formatDate(leavetime, "於 HH:mm 離開健康中心"));
                // While rest_status is "1" the leave time is prefixed with "預計", marking it as a
                // planned time rather than one already passed.
                if (!StringUtil.isBlank(reststatus) && "1".equals(reststatus)) {
                    hholder.leaveTimeText.setText("預計" + hholder.leaveTimeText.getText().toString());
                }
            }

            // The end-rest button appears only for records still resting ("1"). Its dialog edits
            // this same item object and posts it.
            if (reststatus.equals("1")) {
                hholder.noRestText.setVisibility(View.VISIBLE);
                hholder.noRestText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRestDialog(item);
                    }
                });
            } else
                hholder.noRestText.setVisibility(View.GONE);

            // The memo row and text are toggled together; the memo row's listener is set further
            // down either way.
            if (StringUtil.isBlank(mems)) {
                hholder.memoLayout.setVisibility(View.GONE);
                hholder.memoText.setVisibility(View.GONE);
            } else {
                hholder.memoLayout.setVisibility(View.VISIBLE);
                hholder.memoText.setVisibility(View.VISIBLE);
                hholder.memoText.setText(mems);
            }

            // Records flagged "1" for par_attention get a pink card and the attention label. The
            // else branch resets both, because the holder may have shown a flagged record before.
            if (parattention.equals("1")) {
                hholder.layout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                hholder.parAttentionText.setVisibility(View.VISIBLE);
            } else {
                hholder.layout.setBackgroundColor(Color.WHITE);
                hholder.parAttentionText.setVisibility(View.GONE);
            }


            // A status of "0" hides the whole notification block; any other value shows it.
            if (status.equals("0"))
                hholder.notiLayout.setVisibility(View.GONE);
            else
                hholder.notiLayout.setVisibility(View.VISIBLE);

            // The parent, teacher, tl, dir and prn rows follow one pattern. A noti flag of "1"
            // shows the row, the bell icon depends on whether the notify time is set, and the text
            // reads unread only when both read-time fields are blank. Only the parent and teacher
            // rows also show signed when a sign time exists.
            if (noti.equals("1"))
                hholder.parNotiLayout.setVisibility(View.VISIBLE);
            else
                hholder.parNotiLayout.setVisibility(View.GONE);

            if (StringUtil.isBlank(notitime))
                hholder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            else
                hholder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow3);

            if (StringUtil.isBlank(readtime) && StringUtil.isBlank(noti_readtime))
                hholder.parReadText.setText("未讀");
            else if (!StringUtil.isBlank(signtime)) hholder.parReadText.setText("已簽");
            else hholder.parReadText.setText("已讀");

            if (tnoti.equals("1"))
                hholder.teaNotiLayout.setVisibility(View.VISIBLE);
            else
                hholder.teaNotiLayout.setVisibility(View.GONE);

            if (StringUtil.isBlank(tnotitime))
                hholder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            else
                hholder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow3);

            if (StringUtil.isBlank(treadtime) && StringUtil.isBlank(tnoti_readtime))
                hholder.teaReadText.setText("未讀");
            else if (!StringUtil.isBlank(tsigntime)) hholder.teaReadText.setText("已簽");
            else hholder.teaReadText.setText("已讀");

            // The label comes from the static name fetched by fetchPosNames; rows bound before
            // that reply arrives keep a blank label until they are bound again.
            hholder.tlPosnameText.setText(HealthDataHelper.tlPosName);
            if (tlnoti.equals("1"))
                hholder.tlNotiLayout.setVisibility(View.VISIBLE);
            else
                hholder.tlNotiLayout.setVisibility(View.GONE);

            if (StringUtil.isBlank(tlnotitime))
                hholder.tlNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            else
                hholder.tlNotiImage.setImageResource(R.drawable.icon_bell_yellow3);

            if (StringUtil.isBlank(tlreadtime) && StringUtil.isBlank(tlnoti_readtime))
                hholder.tlReadText.setText("未讀");
            else  hholder.tlReadText.setText("已讀");

            hholder.dirPosnameText.setText(HealthDataHelper.dirPosName);
            if (dnoti.equals("1"))
                hholder.dirNotiLayout.setVisibility(View.VISIBLE);
            else
                hholder.dirNotiLayout.setVisibility(View.GONE);

            if (StringUtil.isBlank(dnotitime))
                hholder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            else
                hholder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow3);

            if (StringUtil.isBlank(dreadtime) && StringUtil.isBlank(dnoti_readtime))
                hholder.dirReadText.setText("未讀");
            else  hholder.dirReadText.setText("已讀");

            if (pcnoti.equals("1"))
                hholder.prnNotiLayout.setVisibility(View.VISIBLE);
            else
                hholder.prnNotiLayout.setVisibility(View.GONE);

            if (StringUtil.isBlank(pcnotitime))
                hholder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            else
                hholder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow3);

            if (StringUtil.isBlank(pcreadtime) && StringUtil.isBlank(pcnoti_readtime))
                hholder.prnReadText.setText("未讀");
            else  hholder.prnReadText.setText("已讀");

            // photo_paths holds comma-separated paths, so "a.jpg,b.jpg" adds two photo views. The
            // container is cleared first so a reused holder does not keep the previous record's
            // photos.
            if (StringUtil.isBlank(temp_when))
                hholder.photoLayout.setVisibility(View.GONE);
            else {
                hholder.photoLayout.setVisibility(View.VISIBLE);
                hholder.photoContainer.removeAllViews();
                String[] urls = temp_when.split(",");
                for(String url : urls) {
                    View view = inflater.inflate(R.layout.item_photo,null);
                    HealthDataHelper.loadPhoto(StdHealthActivity.this,view,url);
                    hholder.photoContainer.addView(view);
                }
            }


            // Opening the reply screen passes the record id, the whole record as a JSON string,
            // and the current title.
            hholder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(StdHealthActivity.this, StdReplyActivity.class);
                    intent.putExtra("id",id);
                    intent.putExtra("object",item.toString());
                    intent.putExtra("title",title);
                    startActivity(intent);
                }
            });

            // Shows the memo in a dialog whose title is the registration date formatted with a
            // fixed suffix.
            hholder.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRecordDialog(DateTools.formatDate(regdates,"YYY-MM-dd(E) HH:mm 醫囑小叮嚀"), String.format("請注意：%s",mems));
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_std_health, parent, false);
            return new HealthViewHolder(view);
        }

        /**
         * Caches every view of a record card once per inflated row, so binding does not repeat the
         * lookups.
         */
        class HealthViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout, placeLayout, bodyPartsLayout, temperatureLayout, notiLayout,memoLayout,parNotiLayout,teaNotiLayout,dirNotiLayout,prnNotiLayout;
            AlleTextView nameText, timeText, placeText, bodyPartsText, msymptomText, temperatureText,
                    leaveTimeText, memoText, parAttentionText, signText, parNotiText, parReadText,
                    teaReadText,dirPosnameText,dirReadText,prnReadText,noRestText;
            ImageView sickImage,parNotiImage,teaNotiImage,dirNotiImage,prnNotiImage,enterImage;
            LinearLayout photoLayout,photoContainer, tlNotiLayout;
            AlleTextView tlPosnameText,tlReadText;
            ImageView tlNotiImage;
            private LinearLayout innerStatusBg,outerStatusBg;
            AlleTextView innerStatusText,outerStatusText;

            HealthViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);

                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                parNotiLayout = itemView.findViewById(R.id.linear_par_noti);
                teaNotiLayout = itemView.findViewById(R.id.linear_tea_noti);
                dirNotiLayout = itemView.findViewById(R.id.linear_dir_noti);
                prnNotiLayout = itemView.findViewById(R.id.linear_prn_noti);

                nameText = itemView.findViewById(R.id.tv_name);
                timeText = itemView.findViewById(R.id.tv_time);
                placeText = itemView.findViewById(R.id.tv_place);
                bodyPartsText = itemView.findViewById(R.id.tv_bodyparts);
                msymptomText=itemView.findViewById(R.id.tv_msymptom);
                temperatureText = itemView.findViewById(R.id.tv_temperture);

                leaveTimeText = itemView.findViewById(R.id.tv_leavetime);
                memoText = itemView.findViewById(R.id.tv_memo);
                parAttentionText = itemView.findViewById(R.id.tv_par_attention);
                signText = itemView.findViewById(R.id.tv_sign);
                parNotiText = itemView.findViewById(R.id.tv_par_noti);
                parReadText = itemView.findViewById(R.id.tv_par_read);
                teaReadText = itemView.findViewById(R.id.tv_tea_read);
                dirPosnameText = itemView.findViewById(R.id.tv_dir_posname);
                dirReadText = itemView.findViewById(R.id.tv_dir_read);
                prnReadText = itemView.findViewById(R.id.tv_prn_read);

                noRestText = itemView.findViewById(R.id.tv_no_rest);
                sickImage = itemView.findViewById(R.id.img_sick);

                parNotiImage = itemView.findViewById(R.id.img_par_noti);
                teaNotiImage = itemView.findViewById(R.id.img_tea_noti);
                dirNotiImage = itemView.findViewById(R.id.img_dir_noti);
                prnNotiImage = itemView.findViewById(R.id.img_prn_noti);
                enterImage = itemView.findViewById(R.id.img_enter);

                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photoContainer = itemView.findViewById(R.id.linear_photo);

                tlNotiLayout = itemView.findViewById(R.id.linear_tl_noti);
                tlPosnameText = itemView.findViewById(R.id.tv_tl_posname);
                tlNotiImage = itemView.findViewById(R.id.img_tl_noti);
                tlReadText = itemView.findViewById(R.id.tv_tl_read);

                innerStatusBg = itemView.findViewById(R.id.innerStatusBgView);
                innerStatusText = itemView.findViewById(R.id.innerStatus);
                outerStatusBg = itemView.findViewById(R.id.outerStatusBgView);
                outerStatusText = itemView.findViewById(R.id.outerStatus);

                // These three views are hidden once here, and onBindViewHolder never changes their
                // visibility.
                timeText.setVisibility(View.GONE);
                signText.setVisibility(View.GONE);
                parNotiText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the teacher's classes as a grid of buttons. Entries without a class name are blank
     * padding cells that keep each school year on its own rows.
     */
    public class ClassListAdapter extends RecyclerView.Adapter {
        private List items;
        private final LayoutInflater inflater;

        public ClassListAdapter(Context context , List list){
            inflater = LayoutInflater.from(context);
            items = list;
        }
        public void setItems(List list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // items is never null here: the constructor and loadClasses both pass a list.
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder cholder = (ClassViewHolder) holder;
            JSONObject jO = (JSONObject)items.get(position);
            String y = jO.optString("year");
            // Letter years a, b and c (in either case) become 1, 2 and 3, so the parity check
            // below works for them. For example "B" becomes 2, which is even and gives the grey
            // background.
            switch (y.toLowerCase(Locale.ROOT)){
                case "a":
                    y = "1";
                    break;
                case "b":
                    y = "2";
                    break;
                case "c":
                    y = "3";
                    break;
            }
            String classid = jO.optString("classid");
            String className = jO.optString("className");
            // padding cells have no class name
            if (StringUtil.isBlank(className)){
                // The return skips the background and listener set below, so a padding cell only
                // hides its label.
                cholder.nameText.setVisibility(View.GONE);
                return;
            }

            cholder.nameText.setVisibility(View.VISIBLE);
            try {
                // Odd years get the blue background and even or blank years the grey one. A
                // non-numeric year throws, is logged, and leaves the previous background in place.
                if (!StringUtil.isBlank(y) && Integer.parseInt(y) % 2 != 0) {
                    cholder.nameText.setBackgroundResource(R.drawable.pub_btn_blue_press11);
                } else {
                    cholder.nameText.setBackgroundResource(R.drawable.pub_btn_grey_press4);
                }
            }catch (Exception e){
                AppLog.error(logTag,e.toString());
            }
            cholder.nameText.setText(className);
            // Opens the class health screen for this class with showHealthData true and the
            // current title.
            cholder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StdHealthActivity.this, StdHealthClassActivity.class);
                    intent.putExtra("classid",classid);
                    intent.putExtra("showHealthData",true);
                    intent.putExtra("title",title);
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_std_basic_list_item,parent,false);
            return new ClassViewHolder(view);
        }

        /**
         * Holds the one label used both as the class button and as an empty padding cell.
         */
        class ClassViewHolder extends RecyclerView.ViewHolder {

            AlleTextView nameText;
            public ClassViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
            }
        }
    }
}
