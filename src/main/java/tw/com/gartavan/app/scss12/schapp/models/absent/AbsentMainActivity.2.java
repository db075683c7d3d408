package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.listener.ApiCallback;
import auth.AuthHelper;
import base.BaseActivity;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.date.DateTools;
import feature.FeatureFlags;
import app.ui.ViewStyler;
import user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

// 假單審核 / 假單查詢 / 出缺統計
public class AbsentMainActivity extends BaseActivity implements ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {

    private UserInfo userInfo;
    private AlertDialog batchDialog;
    private FunctionTag functionTag;
    private ProgressDialog progressDialog;
    private TabFragment tabFragment;
    private LeaveAdapter filterAdapter;
    private RecyclerAdapter dataLoader;
    private boolean isPush;
    private ArrayList<JSONObject> absentItems2;
    private LinearLayout addBtn2;
    private RecyclerView classRecyclerView;
    private String classId;
    private String courseId;
    private ArrayList<JSONObject> absentItems = new ArrayList<>();
    /**
     * Both date and sessionKey are set from DateTools.currentTimestamp(8) when the activity object
     * is created and keep that value.
     */
    private String date = DateTools.currentTimestamp(8);
    private int selectedTabIndex = 0;
    private ArrayList<JSONObject> absentRecords = new ArrayList<>(); //缺曠紀錄

    /**
     * These config values stay "0" until handleConfigResponse sets them; clsIdFilter is filled
     * from late_mgt.
     */
    String clsIdFilter = "0";
    String leaveMgt = "0";
    String absentTypeFilter = "0";
    String lateTypeFilter = "0";
    boolean daySetEnabled = false;
    private String rollcallEndTime = "";
    private String approveFlag = "";
    private boolean isAdminMode = false;
    private String roleFilter = "0";
    private boolean hasRollCallTab = false;

    private int leaveCount = 0;

    private String sessionKey = DateTools.currentTimestamp(8);

    private List leaveItems = new ArrayList<>();

    private String currentStatus = "1";

    private boolean isLoading = false;

    private final HashMap hiddenMap = new HashMap<>();
    private boolean dataLoaded = false;
    private ArrayList absenceList = new ArrayList<>();
    private ArrayList parentList = new ArrayList<>();

    /**
     * Binds one statistics card; missing numeric keys read as 0, which falls into the neutral "–"
     * style.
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
        roleTextView.setText(data.optString("stat_type_name") + "-" + diffUnit);

        // At 100000 or more the count is shown in units of 萬 (ten thousand) using integer
        // division, so 123456 shows as "12" and the remainder is dropped.
        if (nowCount >= 100000) {
            nowCountTextView.setText(String.format(Locale.getDefault(), "%,d", nowCount / 10000));
            nowCountUnitTextView.setText("萬" + dataUnit);
        }else {
            nowCountTextView.setText(String.format(Locale.getDefault(), "%,d", nowCount));
            // A "%" unit replaces the integer text with data_count read as a double to two
            // decimals, e.g. 12.5 shows as "12.50".
            if ("%".equals(dataUnit)) {
                nowCountTextView.setText(String.format(Locale.getDefault(), "%.2f", data.optDouble("data_count")));
            }
            nowCountUnitTextView.setText(dataUnit);
        }
        diffCountTextView.setText(String.format(Locale.getDefault(), "%,d", diff)+dataUnit);
        diffPercentageTextView.setText(percentage+"%");

        // The sign of data_diff alone picks the arrow and colours; a zero diff also overrides the
        // percentage with "--%" whatever data_percentage holds.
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
     * The static accessors below give other classes direct access to this activity's fields, not
     * copies, so changes made through them affect this activity.
     */
    static List getStatItems(AbsentMainActivity activity) {
        return activity.leaveItems;
    }

    static ArrayList getSelectedItems(AbsentMainActivity activity) {
        return activity.absentItems;
    }

    /**
     * Rebuilds absentItems2 on each call; only the first entry carries a count, taken from
     * leaveCount at call time.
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

    static ProgressDialog getProgressDialog(AbsentMainActivity activity) {
        return activity.progressDialog;
    }

    private void showFunctionTab(){
        JSONArray tagArray = buildTagArray();
        // With no tag names the tab container is hidden and no fragment is attached, so
        // functionTag keeps its previous value.
        if (tagArray.length() == 0) {
            findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout).setVisibility(View.GONE);
            return;
        } else {
            findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout).setVisibility(View.VISIBLE);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing fragment in the container is replaced rather than added over, so repeated
        // calls never stack tab fragments.
        Fragment existing = fm.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout);
        // A new tab fragment is built on every call, opened at selectedTabIndex.
        functionTag = FunctionTag.newInstance(tagArray, selectedTabIndex);
        if (existing == null) {
            ft.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout, this.functionTag);
            ft.j();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltabLayout, this.functionTag);
            ft.j();
        }
    }

    /**
     * Returns the date field set at construction.
     */
    static String getRandomKey(AbsentMainActivity activity) {
        return activity.date;
    }

    static ArrayList getRecordList(AbsentMainActivity activity) {
        return activity.parentList;
    }

    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();
        // The back-arrow button is wired to onQueryClick.
        bar.setLeftButton(NavigationBar.createButton(this, tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left, null, null, -1, v -> this.onQueryClick(v)));
        // Feature 3 decides the title text.
        bar.setTitle(FeatureFlags.isEnabled(3) ? "上課YO" : "學生出缺席");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existing = fm.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout);
        // Adds the navigation bar on first use and replaces it afterwards, keeping a single bar in
        // modeltopLayout.
        if (existing == null) {
            ft.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, bar);
            ft.j();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, bar);
            ft.j();
        }
    }

    static ArrayList getTagList(AbsentMainActivity activity) {
        return activity.absenceList;
    }

    static TabFragment getTabFragment(AbsentMainActivity activity) {
        return activity.tabFragment;
    }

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
            // The entry is appended even if setting tagName failed, so the array length always
            // equals the number of tag names.
            tagConfigs.put(tagConfig);
        }
        return tagConfigs;
    }

    static String getRollcallEndTime(AbsentMainActivity activity) {
        return activity.rollcallEndTime;
    }

    private void handleConfigResponse(JSONObject response) {
        // The progress dialog is dismissed before parsing, so it closes even when the response has
        // none of the expected sections.
        progressDialog.dismiss();
        JSONObject att = response.optJSONObject("config");
        JSONObject callArg = response.optJSONObject("rollcallconfig");
        JSONObject sysCfg = response.optJSONObject("sysconfig");

        if (att != null) {
            // optString yields "" for a missing key, so once a config object arrives these filters
            // become "" rather than keeping their "0" defaults.
            clsIdFilter = att.optString("late_mgt");
            leaveMgt = att.optString("leave_mgt");
            roleFilter = att.optString("tea_rollcall_for_all");
            hasRollCallTab = "1".equals(roleFilter);
        }
        if (callArg != null) {
            absentTypeFilter = callArg.optString("rollcall_status1");
            lateTypeFilter = callArg.optString("rollcall_status2");
            rollcallEndTime = callArg.optString("rollcall_etime1");
            // Ids are matched exactly after splitting on commas, so "12, 34" would not match "34".
            // The flag is only ever set to true here and is not reset by a later config without
            // the id.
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

        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            JSONArray years = response.has("basyear") ? response.optJSONArray("basyear") : new JSONArray();
            for (int i = 0; i < years.length(); i++) {
                JSONObject yearObj = years.optJSONObject(i);
                // Maps each year to whether its schtype is "4"; a repeated year keeps the last
                // entry's value.
                hiddenMap.put(yearObj.optString("year"), yearObj.optString("schtype").equals("4"));
            }
            // True only if at least one listed year has schtype "4"; an absent or empty basyear
            // leaves it false.
            dataLoaded = hiddenMap.containsValue(true);
        }

        // 晨間點名
        if (FeatureFlags.isEnabled(15)) {
            boolean isMorning = "1".equals(att.optString("morning_check"));
            AuthHelper.setMorningCheck(currentStatus, isMorning);
        }

        showFunctionTab();

        // Users whose type ends in "9999" get the two-column statistics grid when feature 3 is on,
        // and the early return skips the semester and stats loading below.
        if (userInfo.getUserType().endsWith("9999") && FeatureFlags.isEnabled(3)) {
            // 顯示統計資料
            dataLoader = new RecyclerAdapter(this, tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_statistic_item, this::bindStatItem);
            classRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            classRecyclerView.setAdapter(dataLoader);
            classRecyclerView.setVisibility(View.VISIBLE);
            addBtn2.setVisibility(View.GONE);
            loadAbsentStat();
            return;
        }
        loadSemesters();
        updateSemesterHeader();
        loadStats();
    }

    private void showAbsentListDialog() {
        View view = LayoutInflater.from(this).inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.dialog_absent_std_main, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlleTextView title = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.titleText);
        RecyclerView recyclerView = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView);
        ConstraintLayout cancelBtn = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cancelBtn);
        ImageView closeBtn = view.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.closeBtn);
        // The title counts absentRecords, while the rows come from filterAdapter, so the two can
        // differ if they are not filled from the same data.
        title.setText(String.format("共 %d 筆缺曠紀錄", absentRecords.size()));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(filterAdapter);
        filterAdapter.notifyDataSetChanged();

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout draw the dialog's visible shape
        // instead of the default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ViewStyler.with(this)
                .setPressedColors("#e2e6ed", "#b4b8bd")
                .setCornerRadius(4)
                .setPadding(4, 4, 8, 8)
                .applyTo(cancelBtn);

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    static void setSelectedCourseId(AbsentMainActivity activity, String courseId) {
        activity.courseId = courseId;
    }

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
                .setBackgroundColor("#ffffff")
                .setCornerRadius(4)
                .setStroke(1, "#d8d8d8")
                .setPadding(8, 8, 8, 8)
                .applyTo(memoEditText);
        ViewStyler.with(this)
                .setPressedColors("#e2e6ed", "#b4b8bd")
                .setCornerRadius(4)
                .setPadding(4, 4, 8, 8)
                .applyTo(cancelBtn);
        ViewStyler.with(this)
                .setPressedColors("#0c51bf", "#094098")
                .setCornerRadius(4)
                .setPadding(4, 4, 8, 8)
                .applyTo(confirmBtn);

        memoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length against 200 on every text change; nothing
                // in this method limits the input.
                messageCountText.setText(String.format("%d/200", s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageText.setText(message);
        // Flag "1" hides the memo field and its counter, yet the confirm button still sends
        // whatever text the field holds.
        if (flag.equals("1")){
            memoEditText.setVisibility(View.GONE);
            messageCountText.setVisibility(View.GONE);
        } else {
            memoEditText.setVisibility(View.VISIBLE);
            messageCountText.setVisibility(View.VISIBLE);
        }
        // The chosen flag is kept in approveFlag for use after this dialog closes.
        approveFlag = flag;

        // The hint line is shown only for the yunlinschapp package.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")){
            alertText.setVisibility(View.VISIBLE);
        } else {
            alertText.setVisibility(View.GONE);
        }
        // batchDialog is replaced on each call, so only the most recent confirm dialog is held.
        batchDialog = builder.create();
        batchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(v -> {
            // Repeated quick taps are ignored so one confirmation sends the audit only once.
            if (AppGlobals.getInstance().isRapidTap()) return;
            auditLeaveWithMemo(action, flag, memoEditText.getText().toString());
            getDialog(AbsentMainActivity.this).dismiss();
        });
        cancelBtn.setOnClickListener(v -> {
            getDialog(AbsentMainActivity.this).dismiss();
        });
        batchDialog.show();
    }

    static void setSelectedClassId(AbsentMainActivity activity, String classId) {
        activity.classId = classId;
    }

}
