package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import adapter.RecyclerAdapter;
import api.ApiRequest;
import base.BaseActivity;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import user.ClassInfo;
import user.UserInfo;
import util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Single screen for absence stats, leave approval, roll call lists and morning checks; every API
 * reply comes back through onApiResponse, keyed by the request name passed to ApiRequest.
 */
public class AbsentMainActivity extends BaseActivity implements ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {

    /**
     * Simple class name used as the log tag, e.g. "a.b.AbsentMainActivity" gives
     * "AbsentMainActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private UserInfo userInfo;
    private LinearLayout layoutState0;
    private LinearLayout layoutState2;
    private LinearLayout absentLayout;
    private LinearLayout signRollCallLayout;
    private AlleTextView emptyText;
    private RecyclerView classRecyclerView;
    private RecyclerAdapter dataLoader;
    private LinearLayout absentCountLayout;
    private AlleTextView stopLsnText;
    private AlleTextView absentCountText;
    private AlleTextView signRollCallText;
    private ProgressDialog progressDialog;

    private ArrayList absentList = new ArrayList<>();
    private ArrayList extraList = new ArrayList<>();
    private ArrayList checkedItems = new ArrayList<>();
    /**
     * The stats screen's date; onDateSelected writes it only while layoutState0 is visible.
     */
    private String date = DateUtil.getToday(8);
    private int dateIndex = 0;
    private ArrayList absentRecords = new ArrayList<>();


    String absentTypeFilter = "0";
    String lateTypeFilter = "0";

    private String approveFlag = "";
    float density;

    private TabFragment tabFragment;
    private boolean hasRollCallTab = false;
    private int selectedIndex = 0;

    /**
     * The leave list's date; onDateSelected writes it only while layoutState0 is hidden, so the
     * two dates can differ.
     */
    private String sessionKey = DateUtil.getToday(8);
    private String schoolYear;
    private String semester;

    private String classId;
    private ClassInfo classInfo;

    private String currentStatus = "1";
    private boolean isLoading = false;
    private String absorders = "";
    private JSONObject currentStudent;
    private MorningCheckAdapter libAdapter;

    private ArrayList absenceList = new ArrayList<>();
    private ArrayList tabItems;

    int batchCount = 0;
    int batchDone = 0;


    @Override
    public void onApiResponse(String apiName, String result, JSONObject resultObj, JSONArray resultArr) throws JSONException {
        AppLog.d(className, "ApiName = " + apiName + " returnCode = " + result + " para = " + resultArr + " extra = " + resultObj);
        String msg = "";

        switch (apiName) {

            case "absentStat": {
                if (dataLoader != null) {
                    dataLoader.updateData(resultArr);
                }
                break;
            }
            case "getAbsentList": {
                JSONArray students;
                // A reply without "stds" is treated as no absent students, which hides the count
                // banner.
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
                    absentCountLayout.setVisibility(View.VISIBLE);
                    String absentCountStr = String.format("今日有 %d 名學生缺曠", absentTotal);
                    absentCountText.setText(absentCountStr);
                } else {
                    absentCountLayout.setVisibility(View.GONE);
                }
                break;
            }
            case "deleteAbs": {
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                loadNormalLeaves();
                break;
            }
            case "rfidattendgroup": {
                onRfidGroupLoaded(resultArr);
                break;
            }
            case "multi_auditleave": {
                // Only react once every batched audit request has answered
                batchDone++;
                if (batchDone >= batchCount) {
                    progressDialog.dismiss();
                    // A value above zero counts as success; zero or less shows the server's
                    // "message" instead.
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
            case "updateAbs": {
                progressDialog.dismiss();
                // The success text depends on which action was sent: "1" means approve, anything
                // else means return.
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
                    // On failure the server's message replaces the success text; the list is
                    // reloaded either way once the dialog closes.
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
            case "unapproved": {
                loadAbsentRecords(resultArr);
                break;
            }
            case "normal": {
                bindLeaveList(resultArr);
                break;
            }
            case "getManagerRollcallLesson": {
                onManagerLessonsLoaded(resultArr, resultObj);
                break;
            }
            case "updateStabsentlsn": {
                progressDialog.dismiss();
                loadStats();
                break;
            }
            case "getsmscalc": {
                loadHeaderRows(resultArr);
                break;
            }
            case "getoption": {
                handleConfigResponse(resultObj);
                break;
            }
            case "getstats": {
                // A missing "is_class" reads as false, so the list is hidden and the empty text
                // shown.
                boolean isClass = resultObj.optBoolean("is_class");
                if (isClass) {
                    classRecyclerView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    // Role-based actions are applied only when the user has a class.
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
            case "getSignRollCallDatas": {
                // The banner count is the number of returned rows; none hides the banner.
                if (resultArr.length() > 0) {
                    signRollCallLayout.setVisibility(View.VISIBLE);
                    String text = String.format("您有 %d 筆 課堂點名待核可", resultArr.length());
                    signRollCallText.setText(text);
                } else {
                    signRollCallLayout.setVisibility(View.GONE);
                }
                break;
            }
            case "ntpc_highschool_login": {
                String url = "";
                // The url stays empty when the reply has no fields, and a blank url shows an error
                // dialog instead of opening a browser.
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
            case "get_stop_lsn": {
                // An empty reply and any status other than "1" or "2" both show the "not yet
                // filled" text.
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
            case "getSetnyearlsn": {
                JSONArray schoolLessons = resultObj.optJSONArray("nyearlsns");
                // Reset before joining so a repeated load does not append to the previous list.
                this.absorders = "";
                for (int i = 0; i < schoolLessons.length(); i++) {
                    JSONObject item = schoolLessons.getJSONObject(i);
                    String absOrder = item.optString("absorder");
                    // Builds a comma-joined list, e.g. absorder "1", "2", "3" gives "1,2,3";
                    // sendLeaveRemind sends it as leave_absorders.
                    if (absorders.equals("")) {
                        absorders = absOrder;
                    } else {
                        absorders = String.format("%s,%s", absorders, absOrder);
                    }
                }
                break;
            }
            case "getNoti": {
                // The list is replaced rather than cleared before the adapter is notified.
                absenceList = new ArrayList();
                for (int i = 0; i < resultArr.length(); i++) {
                    JSONObject studentItem = resultArr.getJSONObject(i);
                    absenceList.add(studentItem);
                }
                libAdapter.notifyDataSetChanged();
                break;
            }
            case "insertNoti": {
                JSONObject returnItem = resultArr.getJSONObject(0);
                int value = returnItem.optInt("value");
                // Zero means the notice was not sent; otherwise the notice history of
                // currentStudent is reloaded.
                if (value == 0) {
                    Toast.makeText(this, "發送失敗", Toast.LENGTH_LONG).show();
                } else {
                    loadNotifications(currentStudent);
                }
                // Closes the dialog opened by sendLeaveRemind on both success and failure.
                progressDialog.dismiss();
                break;
            }
        }
    }

    /**
     * Rebuilds extraList from scratch: an optional class roll call entry, an optional header, then
     * the teacher's lessons, and finally refreshes the list.
     */
    public void onTeaRollCallLoaded(JSONArray resArr, JSONObject resObj) throws JSONException {
        JSONArray lessons = resObj.optJSONArray("lsnadms");
        extraList = new ArrayList();
        // The reply object itself becomes the class roll call item, tagged with a flag and a
        // display name.
        if (absentTypeFilter.equals("1") && resObj.has("tutor_set_nabsdate")) {
            resObj.put("isDutyClassRollcall", true);
            if (classInfo != null) {
                String name = String.format("%s 班級點名", classInfo.getName());
                resObj.put("name", name);
            } else {
                resObj.put("name", "班級點名");
            }
            extraList.add(resObj);
        }

        if (hasRollCallTab) {
            boolean schoolMode = "sch".equals(userInfo.getAccountType());
            // School accounts in status "3" that are not tutors get a header with the button for
            // another class's roll call.
            if (schoolMode && currentStatus.equals("3") && !AccountManager.getInstance(this).isTutor()) {
                JSONObject headerItem = new JSONObject();
                headerItem.put("isRollCallHeader", true);
                headerItem.put("isShowAnotherClassRollCallBtn", true);
                extraList.add(headerItem);
            }
        }
        if (lessons != null && lateTypeFilter.equals("1")) {
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject record = lessons.getJSONObject(i);
                // "lesson" must be a numeric string, or Integer.parseInt throws.
                record.put("absorder", Integer.parseInt(record.optString("lesson")));
                record.put("name", record.optString("lesson_name"));
                record.put("itemtype", "tealesson");
                if (i == 0) {
                    boolean schoolMode = "sch".equals(userInfo.getAccountType());
                    if (schoolMode) {
                        // If a header was already added above, mark it to show the sub title
                        // rather than adding a second header in a row.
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
     * Tags each row as "nablsn_stat" and then requests the teacher's lessons, so absentList is
     * filled before onTeaRollCallLoaded refreshes the list.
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
     * Replaces the checked items with the new group rows and refreshes the list.
     */
    public void onRfidGroupLoaded(JSONArray resArr) throws JSONException {
        checkedItems = new ArrayList();
        for (int i = 0; i < resArr.length(); i++) {
            JSONObject studentRecord = resArr.getJSONObject(i);
            checkedItems.add(studentRecord);
        }
        refreshDisplayList();

    }

    @Override
    public void setViewState(int viewState) {
        this.dateIndex = viewState;
        switch (viewState) {
            case 0: {
                layoutState0.setVisibility(View.VISIBLE);
                absentLayout.setVisibility(View.GONE);
                layoutState2.setVisibility(View.GONE);
                break;
            }
            case 1: {
                layoutState0.setVisibility(View.GONE);
                absentLayout.setVisibility(View.VISIBLE);
                layoutState2.setVisibility(View.GONE);
                // The tabs are rebuilt each time state 1 is entered, and the saved tab is selected
                // again.
                showTabFragment();
                selectTab(this.selectedIndex);
                break;
            }
            case 2: {
                layoutState0.setVisibility(View.GONE);
                absentLayout.setVisibility(View.GONE);
                layoutState2.setVisibility(View.VISIBLE);
                openMorningCheck();
                break;
            }
        }
    }

    @Override
    public void onDateSelected(String date) {
        AppLog.d(className, "date = " + date);
        if (layoutState0.getVisibility() == View.VISIBLE) {
            this.date = date;
            // Schools whose id ends in "9999" load absentStat by country instead of getstats.
            if (userInfo.getSchoolId().endsWith("9999")) {
                loadAbsentStat();
            } else {
                loadStats();
            }
        } else {
            this.sessionKey = date;
            loadNormalLeaves();
        }
        // The stop-lesson survey state is loaded only when the global extras hold the
        // "absent_stop_lsn" key.
        if (AppGlobals.getInstance().getExtras().containsKey("absent_stop_lsn")) {
            loadStopLesson();
        }
    }

    /**
     * The reply shows a success toast and reloads the normal leaves.
     */
    protected void deleteAbsent(int leaveId) {
        try {
            JSONObject args = new JSONObject();
            args.put("id", leaveId);
            args.put("web", "1");
            new ApiRequest(this).request("deleteAbs", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/stdleave/delete", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog shown here is closed in the "insertNoti" reply.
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
            // The student id comes from "stdid" here, while loadNotifications reads it from "id".
            args.put("stdid", obj.opt("stdid"));
            new ApiRequest(this).request("insertNoti", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/notification/insert", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadNotifications(JSONObject obj) {
        try {
            JSONObject args = new JSONObject();
            args.put("date", date);
            args.put("method", "par_record");
            args.put("stdid", obj.opt("id"));
            new ApiRequest(this).request("getNoti", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/notification/select", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadDayStats() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("method", "daystats");
            stats.put("date", this.date);
            stats.put("absent", "1");
            stats.put("app", "1");
            // Only tutors send school year and semester; the class number is added only when
            // classInfo is set.
            if (AccountManager.getInstance(this).isTutor()) {
                stats.put("seyear", userInfo.getSchoolYear());
                stats.put("sesem", userInfo.getSemester());
                if (classInfo != null) {
                    stats.put("clsno", this.classInfo.getClassNo());
                }
            }
            new ApiRequest(this).request("getAbsentList", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/nabsdate/select", stats, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends rollcall_type "2"; the reply decides between the class list and the empty text.
     */
    protected void loadStats() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("method", "getstats");
            stats.put("date", this.date);
            stats.put("rollcall_type", "2");
            new ApiRequest(this).request("getstats", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/setnabsdate/select", stats, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadAbsentStat() {
        try {
            JSONObject args = new JSONObject();
            args.put("country", userInfo.getCountry());
            args.put("date", date);
            new ApiRequest(this).request("absentStat", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/absentStat/select", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadStopLesson() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("date", this.date);
            stats.put("method", "date_check");
            new ApiRequest(this).request("get_stop_lsn", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/stop_lsn/select", stats, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadSmsCalc() {
        try {
            JSONObject args = new JSONObject();
            args.put("method", "getCalcList");
            args.put("classid", classId);
            args.put("seyear", schoolYear);
            args.put("sesem", semester);
            new ApiRequest(this).request("getsmscalc", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/smscalc/select", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadTeaRollCallLessons() {
        try {
            // The reply is handled by onTeaRollCallLoaded, which also runs after the manager
            // lessons load.
            JSONObject args = new JSONObject();
            args.put("date", this.date);
            args.put("absent", "1");
            new ApiRequest(this).request("getTeaRollcallLesson", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/lsnadm/select", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadYearLessons(String year) {
        try {
            JSONObject args = new JSONObject();
            args.put("checkisclass", "1");
            args.put("date", this.date);
            args.put("year", year);
            new ApiRequest(this).request("getSetnyearlsn", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/setnyearlsn/select", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadManagerRollCallLessons() {
        try {
            JSONObject args = new JSONObject();
            args.put("date", this.date);
            args.put("method", "getAllRollCallData");
            new ApiRequest(this).request("getManagerRollcallLesson", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/stdattend/select", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadSignRollCalls() {
        try {
            JSONObject args = new JSONObject();
            args.put("method", "getSignRollCallDatas");
            new ApiRequest(this).request("getSignRollCallDatas", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/cadre_rollcall/select", args, AppGlobals.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadOptions() {
        // The reply is passed to handleConfigResponse.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject args = new JSONObject();
            args.put("basyear", "1");
            args.put("config", "1");
            args.put("seyear", userInfo.getSchoolYear());
            args.put("sesem", userInfo.getSemester());

            new ApiRequest(this).request("getoption", AppGlobals.getInstance().getBaseUrl(), "web-absent/service/oauth_data/selectoption/select", args, AppGlobals.getInstance().getApiToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Replaces the tab fragment with a new one built from the current menu items and selected
     * index.
     */
    public void showTabFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment tFrag = fragmentManager.findFragmentById(R.id.switchTabLayout);
        // fills tabItems
        buildMenuItems();
        String[] itemList = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            JSONObject jsonObject = (JSONObject) tabItems.get(i);
            itemList[i] = jsonObject.toString();
        }
        // At most five tabs are shown at once, e.g. 7 items give 5 and 3 items give 3.
        int itemCount = itemList.length >= 5 ? 5 : itemList.length;
        tabFragment = TabFragment.newInstance(itemList, selectedIndex, itemCount, 13);
        // The first branch runs when the container holds no fragment; the second when one is
        // already there.
        if (tFrag == null) {
            transaction.c(R.id.switchTabLayout, tabFragment);
            transaction.j();
        } else {
            transaction.r(R.id.switchTabLayout, tabFragment);
            transaction.j();
        }
    }

}
