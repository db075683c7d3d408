package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import app.api.ApiRequest3;
import base.BaseActivity;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import user.ClassInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AbsentMainActivity extends BaseActivity implements
        ApiCallback,
        ApiErrorListener,
        AbsentActionListener,
        AbsentRefreshListener {

    /**
     * Log tag is the simple class name, the text after the last dot. For example
     * "a.b.AbsentMainActivity" gives "AbsentMainActivity". A name without a dot gives index -1 + 1
     * = 0, so the whole name is used.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    AbsentListAdapter absentListAdapter;
    AbsentMainAdapter dateAdapter;

    GroupedAbsentAdapter childAdapter;

    RelativeLayout approveMultiSendLayout;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private String date = DateTools.currentTimestamp(8);
    private String statsType = "2";
    private LinearLayout addBtn;
    private LinearLayout absMenuLayout;
    private String classId;
    private ClassInfo classInfo;
    private String semester;
    float density;
    /** 目前選取的分頁索引 */
    private int selectedIndex = 0;

    private AlleTextView leaveEmptyText;
    private AlleTextView hintText;
    private String sessionKey = DateTools.currentTimestamp(8);
    private String currentStatus = "1";
    private boolean isLoading = false;
    private final HashMap hiddenMap = new HashMap<>();
    private RecyclerView absentRecyclerView;
    private boolean dataLoaded = false;
    private LinearLayout absentLayout;

    private ArrayList absentItems2;
    private boolean featureOpen = false;
    int batchCount = 0;
    int batchFailed = 0;

    /**
     * Sends no class filter unless the account manager is enabled and classInfo is set. A JSON or
     * request error is printed and nothing is sent.
     */
    protected void loadNormalLeaves() {
        try {
            JSONObject model = new JSONObject();
            model.put("method", "normal");
            model.put("sdate", this.sessionKey);
            if (AccountManager.getInstance(this).isEnabled()) {
                if (this.classInfo != null) {
                    model.put("clsno", this.classInfo.getClassNo());
                }
            }
            ApiRequest3 request = new ApiRequest3(this);
            request.send("normal",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/select",
                    model,
                    AppGlobals.getInstance().getPushToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Every tab-specific control is hidden first, so each case only switches on what its tab
     * needs. selectedIndex is updated only at the end, so a case that shows a notice and returns
     * early keeps the previous tab as the selected index. Values outside 0 to 2 only hide the
     * controls and still record the index.
     */
    @Override
    public void onTabSelected(int tab) {
        this.findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.GONE);
        addBtn.setVisibility(View.GONE);
        absMenuLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        approveMultiSendLayout.setVisibility(View.GONE);

        switch (tab) {
            case 0:
                approveMultiSendLayout.setVisibility(View.VISIBLE);
                loadUnapprovedLeaves();
                absentRecyclerView.setAdapter(absentListAdapter);
                break;
            case 1:
                if(!featureOpen){
                    // 顯示開放公告, 確定後回到本頁
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the user was already on this tab, there is nothing to go
                                    // back to. Otherwise the previous tab is rebuilt and the tab
                                    // strip is moved back to match it.
                                    if (tab == getSelectedIndex(AbsentMainActivity.this)) {
                                        return;
                                    }
                                    try {
                                        onTabSelected(getSelectedIndex(AbsentMainActivity.this));
                                        TabFragment currentFragment = getTabFragment(AbsentMainActivity.this);
                                        currentFragment.selectTab(getSelectedIndex(AbsentMainActivity.this));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                    return;
                } else {
                    loadNormalLeaves();
                    absentRecyclerView.setAdapter(dateAdapter);
                    this.findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.VISIBLE);
                    // The add button shows only while isLoading is true. Otherwise tab 1 shows
                    // just the date bar and the list.
                    if (isLoading){
                        addBtn.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                // This notice can only appear in one build package, and only after dataLoaded is
                // set. For user type "4" it is always shown. For other types it is skipped when
                // currentStatus is "4", when the account manager is disabled, or when hiddenMap
                // has no true entry for the first character of the unit code.
                if (this.getPackageName().equals("tw.com.ischool.ntpc") && dataLoaded) {
                    boolean showMovedNotice = true;
                    if (!userInfo.getUserType().equals("4")) {
                        AppLog.debug(className, "有其他學制");
                        if (currentStatus.equals("4") || !AccountManager.getInstance(this).isEnabled()) {
                            showMovedNotice = false;
                        } else {
                            // Requires a non-empty unit code, because substring(0, 1) throws on an
                            // empty string. hiddenMap values must be Boolean for the cast below.
                            String nameKey = userInfo.getUnitCode().substring(0, 1);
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
                                        currentFragment.selectTab(getSelectedIndex(AbsentMainActivity.this));
                                    }
                                }).show();
                        return;
                    }
                }

                // Checked even when the moved notice did not apply, so tab 2 also needs
                // featureOpen.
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
                                    currentFragment.selectTab(getSelectedIndex(AbsentMainActivity.this));
                                }
                            }).show();
                    return;
                }else {
                    absMenuLayout.setVisibility(View.VISIBLE);
                    // The hint appears only once data has loaded. The menu appears whenever the
                    // feature is open.
                    if (dataLoaded) {
                        hintText.setVisibility(View.VISIBLE);
                    }
                    loadSmsCalc();
                    absentRecyclerView.setAdapter(childAdapter);
                }
                break;
        }
        selectedIndex = tab;
    }

    /**
     * Stats type "9" sends nothing. Only type "0" adds the class id; the default type "2" queries
     * by date alone.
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
            request.send("rfidattendgroup",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/rfidattendgroup/select",
                    object,
                    AppGlobals.getInstance().getPushToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so these reloads run even when the child screen was
        // cancelled. 11022 is the code used when opening the other-class roll call screen, so
        // returning from it reloads the stats. 777 reloads roll calls before stats.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        this.setContentView(R.layout.models_absent_main);
        initAdapters();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
        // A repeat count of 0 means a held back key finishes the activity only once. Returning
        // true consumes the event, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && evt.getRepeatCount() == 0) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, evt);
    }

    protected void loadUnapprovedLeaves() {
        try {
            JSONObject object = new JSONObject();
            object.put("method", "unapproved");
            ApiRequest3 request = new ApiRequest3(this);
            request.send("unapproved",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/select",
                    object,
                    AppGlobals.getInstance().getPushToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Uses the tag "multi_auditleave" so that failures are counted in onFailure against
     * batchCount. This file never sets batchCount or resets batchFailed; that belongs to whatever
     * starts the batch.
     */
    protected void auditLeave(int item) {
        try {
            JSONObject object = new JSONObject();
            object.put("method", "auditleave");
            object.put("id", item);
            ApiRequest3 request = new ApiRequest3(this);
            request.send("multi_auditleave",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/update",
                    object,
                    AppGlobals.getInstance().getPushToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only result "2" sends a result and a sign_memo. Any other result sends only the id, and memo
     * is dropped. A new progress dialog is created on every call.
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
            request.send("updateAbs",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/update",
                    object,
                    AppGlobals.getInstance().getPushToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reuses progressDialog and does not create one, so it must already exist before this is
     * called. Year is the first character of clsno_new, for example "301" gives "3". An empty
     * clsno_new throws inside the try, and the request is not sent.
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
            request.send("updateStabsentlsn",
                    AppGlobals.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stabsentlsn/update",
                    object,
                    AppGlobals.getInstance().getPushToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onFailure(String apiID, String apiURL, JSONObject result) {
        AppLog.debug(className, "ApiName = " + apiID + " " + "returnCode = " + apiURL + " " + "para = " + result);
        String errorMsg = "";
        try {
            // On failure the headers are built from an empty array, so the tab shows no rows
            // instead of stale ones.
            if (apiID.equals("getsmscalc")) {
                loadHeaderRows(new JSONArray());
            } else if (apiID.equals("multi_auditleave")) {
                // Closes the dialog and reloads only once failures reach batchCount. For example,
                // with batchCount 3 it waits for the third failure. When batchCount is 0, the
                // first failure already triggers this.
                batchFailed++;
                if (batchFailed >= batchCount) {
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
            // Drops everything up to the first colon, so "E12:Not allowed" becomes "Not allowed".
            // With no colon, indexOf returns -1 and the start index is 0, so the full message
            // stays.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            // Dismissed only if it is still showing, since the batch branch above may already have
            // closed it.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * View types are 1 for a header, 2 for a roll call header and 0 for a normal row. When an item
     * has both flags, isHeader wins.
     */
    class AbsentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public AbsentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private void openAnotherClassRollCall(View view) {
            // Does nothing while getRandomKey is blank. The same value is passed on as selectDate.
            if (StringUtil.isBlank(getRandomKey(AbsentMainActivity.this)))return;
            Intent intent = new Intent(AbsentMainActivity.this, AbsentAnotherClassRollCallSelectActivity.class);
            intent.putExtra("selectDate", getRandomKey(AbsentMainActivity.this));
            AbsentMainActivity.this.startActivityForResult(intent, 11022);
        }

        @Override
        public int getItemCount() {
            return getSelectedItems(AbsentMainActivity.this).size();
        }

        @Override
        public int getItemViewType(int position) {
            if (((JSONObject) getSelectedItems(AbsentMainActivity.this).get(position)).optBoolean("isHeader")) {
                return 1;
            } else if (((JSONObject) getSelectedItems(AbsentMainActivity.this).get(position)).optBoolean("isRollCallHeader")) {
                return 2;
            }
            return 0;
        }
    }

    /**
     * Each item is a sent push message. Field parlibno "1" fills the f row and "2" fills the m
     * row. Any other value leaves both rows hidden.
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
            return getTagList(AbsentMainActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MsgAdapter.MsgViewHolder customHolder = (MsgAdapter.MsgViewHolder) holder;
            JSONObject obj = ((JSONObject) getTagList(AbsentMainActivity.this).get(position));
            String title = String.format("%s 發送推播", DateTools.formatByStyle(obj.optString("sms_factsnd"), false, "8"));
            String rawData = obj.optString("rawdata");
            String readTime = obj.optString("read_time");
            // Relation labels are set before rawdata is parsed, so they are filled even when
            // parsing fails.
            customHolder.fRelation.setText(AppGlobals.getInstance().getRelationCode("1"));
            customHolder.mRelation.setText(AppGlobals.getInstance().getRelationCode("2"));
            try {
                JSONObject rawObj = new JSONObject(rawData);
                String historyName = rawObj.optString("history_name");
                String parType = rawObj.optString("parlibno");
                // Both rows are hidden before one is shown because holders are recycled. Without
                // this, a row from a previously bound item would stay visible.
                customHolder.fLayout.setVisibility(View.GONE);
                customHolder.mLayout.setVisibility(View.GONE);
                if (parType.equals("1")) {
                    customHolder.fLayout.setVisibility(View.VISIBLE);
                    customHolder.fnameText.setText(historyName);

                    // An empty read_time means unread and is shown in grey. Any non-empty value
                    // means read and is shown in green.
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
            // Set after the try, so the send-time title still appears when rawdata is not valid
            // JSON.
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
}
