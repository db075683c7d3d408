/*
 * Shows one class's health-center records for a single day and lets teacher users mark them read
 * or signed. onCreate lays out the screen and calls initData, which reads the class id from the
 * launching intent, binds the header views, installs the navigation and date-bar fragments, fills
 * the class header, attaches an empty list adapter and requests today's records. loadHealthData
 * sends the query. onSuccess2 fills the counters and passes the returned JSON rows through
 * showRecords to the adapter, which turns each row into one card. Picking a date calls
 * onDateChanged, which reloads. markRead posts read or sign updates. The session, current user and
 * progress dialog are set up in initData and are needed before any request or bind runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.ApiErrorListener;
import app.core.AppLog;
import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.List;

import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.health.HealthDataHelper;

import base.BaseActivity;

import app.feature.FeatureFlags;

import app.date.DateTools;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

/**
 * Receives API results through onSuccess2 and onFailure, and date picks through onDateChanged. All
 * of these share the single progress dialog.
 */
public class StdHealthClassActivity extends BaseActivity implements ApiCallback, ApiErrorListener {

    /**
     * Set from the "classid" intent extra. It is null when the extra is missing. It is used both
     * for the header lookup and for the pids sent with every query.
     */
    private String classId;
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.StdHealthClassActivity"
     * becomes "StdHealthClassActivity". With no dot, lastIndexOf gives -1, and -1 + 1 = 0 keeps
     * the whole name.
     */
    private final String logTag = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * userInfo, session and loadDlg stay null until initData runs. Every request and every row
     * bind depends on them.
     */
    private UserInfo userInfo;
    private AppGlobals session;
    private ProgressDialog loadDlg;

    private AlleTextView className;
    private AlleTextView jobTitle;
    /**
     * Shows the server's stdcount value, and totalCount shows totalcount. Both fall back to "0"
     * when the key is absent.
     */
    private AlleTextView sickCount;
    private AlleTextView totalCount;
    private AlleTextView noData;

    private RecyclerView recyclerView;
    /**
     * Created in initData with an empty list. After that, its contents are only swapped through
     * updateItems.
     */
    private HealthRecordAdapter healthRecordAdapter;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        // Must come before initData, because bindViews looks up views in this layout and would get
        // nulls otherwise.
        setContentView(R.layout.activity_std_health_class);

        // Initial data
        initData();
    }

    private void loadClassId() {
        classId = getIntent().getStringExtra("classid");
    }

    private void initData() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        loadDlg = new ProgressDialog(this);

        // Runs before the header lookup and the first load, because both read classId.
        loadClassId();

        // Runs before the header text and the RecyclerView are touched, since those fields are
        // assigned here.
        bindViews();

        setupNavigationBar();
        setupDateBar();

        ClassInfo classInfo = HealthDataHelper.getClassInfo(this, classId);
        // The header is filled only when the lookup result is not equal to a default ClassInfo.
        // Otherwise the layout's own text stays.
        if (!classInfo.equals(new ClassInfo())) {
            className.setText(classInfo.getClassName());
            jobTitle.setText(String.format("導師：%s", classInfo.getTeaname()));
        }

        // initial RecyclerView
        healthRecordAdapter = new HealthRecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(healthRecordAdapter);

        // The first query uses DateTools.currentTimestamp(8), the same value the date bar is built
        // with in setupDateBar. This keeps the shown date and the loaded data in step.
        loadHealthData(DateTools.currentTimestamp(8));
    }

    /**
     * onBackClick, onStatClick and onListClick are the targets of the lambdas built in
     * setupNavigationBar.
     */
    private void onBackClick(View view) {
        closeActivity();
    }

    private void onStatClick(View view) {
        openStatPage();
    }

    private void onListClick(View view) {
        openStdList();
    }

    /**
     * Opens the student list screen without passing any extras.
     */
    public void openStdList() {
        Intent intent = new Intent(this, StdListActivity.class);
        startActivity(intent);
    }

    public void openStatPage() {
        // When FeatureFlags.isEnabled(3) is true, the web statistics screen opens. Otherwise the
        // native statistics screen opens.
        if (FeatureFlags.isEnabled(3)) {
            Intent intent = new Intent(this, HealthStatWebActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, StdHealthStatActivity.class);
            startActivity(intent);
        }
    }

    public void closeActivity() {
        finish();
    }

    @Override
    public void onDateChanged(String date) {
        loadHealthData(date);
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, org.json.JSONObject para, org.json.JSONArray array) {
        AppLog.debug(this.logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + array + " extra = " + para);
        // Dismissed for every API name, including update_health_acc replies from markRead. Those
        // replies reach the default branch and change nothing else.
        loadDlg.dismiss();

        switch (apiName) {
            case "get_health_acc":
                String stdcount = para.optString("stdcount", "0");
                String totalcount = para.optString("totalcount", "0");
                sickCount.setText(stdcount);
                totalCount.setText(totalcount);

                // An empty array shows the noData label. showRecords still runs, so the adapter is
                // cleared to an empty list instead of keeping the previous day's rows.
                if (array.length() > 0) {
                    noData.setVisibility(View.GONE);
                } else {
                    noData.setVisibility(View.VISIBLE);

                }

                showRecords(array);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, org.json.JSONObject para) {
        AppLog.debug(this.logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        // An exception inside this block, for example from a null para, is only printed, and no
        // alert is shown.
        try {
            loadDlg.dismiss();
            String errorMsg = getString(R.string.unkoown_error);
            if (para.has("message")) {
                errorMsg = para.getString("message");
            }
            // Drops everything up to the first colon, so "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf gives -1 and substring(0) keeps the whole message.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);

            showAlert(getString(R.string.error), errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the JSON rows into the adapter's list. For a teacher user, it also fires one
     * teacher_read update per row whose tea_readtime is blank. This happens on every load while
     * that field stays blank.
     */
    private void showRecords(org.json.JSONArray array) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i);
            int id = record.optInt("id");
            String teaReadTime = record.optString("tea_readtime");
            /**老师已读登论*/
            if (AccountManager.getInstance().isTeacher()) {
                if (StringUtil.isBlank(teaReadTime)) {
                    markRead(id, "teacher_read");
                }
            }

            items.add(array.optJSONObject(i));
        }

        healthRecordAdapter.updateItems(items);
    }

    /**
     * Holds the raw JSONObject rows and uses a single view type. Each row is bound to a
     * RecordViewHolder built from item_std_health_2.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private Context context;
        private List items;

        public HealthRecordAdapter(Context context, List items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list reference and rebinds every visible row. No per-item diff is done.
         */
        public void updateItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every item must be a JSONObject. showRecords only adds values from optJSONObject.
            JSONObject item = (JSONObject) items.get(position);
            getItemViewType(position);

            RecyclerView.ViewHolder baseHolder = holder;
            // The cast holds because onCreateViewHolder only ever returns RecordViewHolder.
            RecordViewHolder rH = (RecordViewHolder) baseHolder;

            int id = item.optInt("id");
            String r_stdyear = item.optString("stdyear");
            String r_classno = item.optString("stdclassno");
            String r_stdno = item.optString("stdno");
            String r_pid = item.optString("pid");
            String r_regDates = item.optString("reg_dates");
            String r_place;
            // An empty place becomes "0", which the place section below treats as "no place" and
            // hides.
            if (item.optString("place").equals("")) {
                r_place = "0";
            } else {
                r_place = item.optString("place");
            }

            String r_bodyparts = item.optString("bodyparts");
            String r_hsymptom = item.optString("hsymptom");
            String r_hotherMemo = item.optString("hother_memo");
            String r_asymptom = item.optString("asymptom");
            String r_aotherMemo = item.optString("aother_memo");
            String r_msymptom = item.optString("msymptom");//用藥狀況
            String r_heat = item.optString("heat");//體溫
            String r_leaveTime = item.optString("leave_time");
            String r_memos = item.optString("memos");
            String r_par_notitime = item.optString("par_notitime");
            String r_par_readtime = item.optString("par_readtime");
            String r_par_signtime = item.optString("par_signtime");
            String r_par_noti_readtime = item.optString("par_noti_readtime");
            String r_tea_notitime = item.optString("tea_notitime");
            String r_tea_readtime = item.optString("tea_readtime");
            String r_tea_signtime = item.optString("tea_signtime");
            String r_tea_noti_readtime = item.optString("tea_noti_readtime");
            String r_dir_notitime = item.optString("dir_notitime");
            String r_dir_readtime = item.optString("dir_readtime");
            String r_dir_noti_readtime = item.optString("dir_noti_readtime");
            String r_prn_notitime = item.optString("prn_notitime");
            String r_prn_readtime = item.optString("prn_readtime");
            String r_prn_noti_readtime = item.optString("prn_noti_readtime");
            String history = item.optString("history");
            // The eye, hand and foot memos default to "00", which matches none of the side
            // suffixes below. The rest status defaults to "0", which never adds the "預計" prefix.
            String r_eye_memo = item.optString("eye_memo", "00");
            String r_hand_memo = item.optString("hand_memo", "00");
            String r_foot_memo = item.optString("foot_memo", "00");
            String r_rest_status = item.optString("rest_status", "0");
            String r_photo_paths = item.optString("photo_paths");
            String par_attention = item.optString("par_attention");
            String r_place_memo = "";
            String r_reply_idno = item.optString("reply_idno");
            String r_reply_time = item.optString("reply_time");

            // A non-empty place_memo is wrapped in parentheses, so "走廊" becomes "(走廊)". It is then
            // appended directly after the place name.
            if ("".equals(item.optString("place_memo"))) {
                r_place_memo = "";
            } else {
                r_place_memo = String.format("(%s)", item.optString("place_memo"));
            }
            TeacherClassStore classStore = TeacherClassStore.getInstance(StdHealthClassActivity.this);
            /**姓名*/
            classStore.findByClassId(r_stdyear.concat(r_classno));
            // Falls back to a blank StudentInfo when the pid is unknown, so getName can still be
            // called for the header line.
            StudentInfo studentInfo = StudentRepository.getInstance(StdHealthClassActivity.this).findByPid(r_pid);
            if (studentInfo == null) {
                studentInfo = new StudentInfo();
            }

            String status = HealthDataHelper.getSymptomStatus(r_hsymptom, r_asymptom);

            // For example, stdno "5" yields "5號 <name> <status>", where status comes from the
            // inner and outer symptom strings.
            String stdinfo = String.format("%s號 %s %s", r_stdno, studentInfo.getName(), status);
            rH.nameView.setText(stdinfo);
            // The sick icon follows whether a history value exists for the row. It is reset on
            // every bind because holders are reused.
            if (StringUtil.isBlank(history)) {
                rH.sickImg.setVisibility(View.GONE);
            } else {
                rH.sickImg.setVisibility(View.VISIBLE);
            }
            {
                rH.timeView.setText(DateTools.formatDate(r_regDates, "YYY-MM-dd(E)HH:mm"));
                /***地點*/
                if (StringUtil.isBlank(r_place) || r_place.equals("0")) {
                    rH.placeLayout.setVisibility(View.GONE);
                } else {
                    if (r_place.equals("99")) {
                        rH.placeLayout.setVisibility(View.VISIBLE);
                        rH.placeView.setText("其他" + r_place_memo);
                    } else {
                        rH.placeLayout.setVisibility(View.VISIBLE);
                        rH.placeView.setText(HealthDataHelper.places[Integer.parseInt(r_place)] + r_place_memo);

                    }
                }
                /***hsymptom內部症狀*/
                String r_inner_status = "";
                // hsymptom is read as a flag string, where each '1' at position i adds "、" plus
                // innerSymptoms[i]. The hother_memo text is appended only when the last position
                // is '1'. For example, "0101" with memo "咳" gives
                // "、innerSymptoms[1]、innerSymptoms[3](咳)".
                for (int i = 0; i < r_hsymptom.length(); i++) {
                    if (r_hsymptom.charAt(i) == '1') {
                        r_inner_status = r_inner_status.concat(String.format("、%s", HealthDataHelper.innerSymptoms[i]));
                        if (i == r_hsymptom.length() - 1) {
                            if (!StringUtil.isBlank(r_hotherMemo)) {
                                r_inner_status = r_inner_status.concat(String.format("(%s)", r_hotherMemo));
                            }
                        }
                    }
                }
                if (StringUtil.isBlank(r_inner_status)) {
                    rH.innerStatusBg.setVisibility(View.GONE);
                } else {
                    rH.innerStatusBg.setVisibility(View.VISIBLE);
                    // substring(1) removes the leading "、" that the loop puts before every entry.
                    // It runs only when the text is non-blank, so there is always a first
                    // character to drop.
                    rH.innerStatusView.setText(r_inner_status.substring(1));
                }
                /***asymptom外部症狀*/
                String r_outer_status = "";
                // Works the same way as the inner symptoms, using outerSymptoms and aother_memo.
                // The string's length must not exceed the outerSymptoms array.
                for (int i = 0; i < r_asymptom.length(); i++) {
                    if (r_asymptom.charAt(i) == '1') {
                        r_outer_status = r_outer_status.concat(String.format("、%s", HealthDataHelper.outerSymptoms[i]));
                        if (i == r_asymptom.length() - 1) {
                            if (!StringUtil.isBlank(r_aotherMemo)) {
                                r_outer_status = r_outer_status.concat(String.format("(%s)", r_aotherMemo));
                            }
                        }
                    }
                }
                if (StringUtil.isBlank(r_outer_status)) {
                    rH.outerStatusBg.setVisibility(View.GONE);
                } else {
                    rH.outerStatusBg.setVisibility(View.VISIBLE);
                    rH.outerStatusView.setText(r_outer_status.substring(1));
                }
                /***bodyparts部位*/
                String bodyparts = "";
                // Each '1' in bodyparts adds bodyParts[i]. Positions 1, 10 and 12 also take a side
                // suffix from their two-character memo: "10" means left, "01" right, "11" both.
                // For example, a '1' at position 1 with eye_memo "01" adds "(右眼)".
                for (int i = 0; i < r_bodyparts.length(); i++) {
                    if (r_bodyparts.charAt(i) == '1') {
                        bodyparts = bodyparts.concat(String.format("、%s", HealthDataHelper.bodyParts[i]));
                        if (i == 1) { //眼睛
                            if (r_eye_memo.equals("10")) {
                                bodyparts = bodyparts.concat("(左眼)");
                            } else if (r_eye_memo.equals("01")) {
                                bodyparts = bodyparts.concat("(右眼)");
                            } else if (r_eye_memo.equals("11")) {
                                bodyparts = bodyparts.concat("(雙眼)");
                            }
                        } else if (i == 10) { //手
                            if (r_hand_memo.equals("10")) {
                                bodyparts = bodyparts.concat("(左上肢)");
                            } else if (r_hand_memo.equals("01")) {
                                bodyparts = bodyparts.concat("(右上肢)");
                            } else if (r_hand_memo.equals("11")) {
                                bodyparts = bodyparts.concat("(雙上肢)");
                            }
                        } else if (i == 12) { //腳
                            if (r_foot_memo.equals("10")) {
                                bodyparts = bodyparts.concat("(左下肢)");
                            } else if (r_foot_memo.equals("01")) {
                                bodyparts = bodyparts.concat("(右下肢)");
                            } else if (r_foot_memo.equals("11")) {
                                bodyparts = bodyparts.concat("(雙下肢)");
                            }
                        }
                    }
                }

                if (StringUtil.isBlank(bodyparts)) {
                    rH.bodypartsLayout.setVisibility(View.GONE);
                } else {
                    rH.bodypartsLayout.setVisibility(View.VISIBLE);
                    rH.bodypartsView.setText(bodyparts.substring(1));
                }
                /***用藥狀況*/
                String msymptom = HealthDataHelper.getMsymptomText(StdHealthClassActivity.this, item);
                if (StringUtil.isBlank(msymptom)) {
                    rH.msymptomBg.setVisibility(View.GONE);
                } else {
                    rH.msymptomBg.setVisibility(View.VISIBLE);
                    rH.msymptomView.setText(msymptom);
                }
                /**身體狀況*/
                String bodyState = HealthDataHelper.getBodyStateText(item);
                if (StringUtil.isBlank(bodyState)) {
                    rH.bodyStateBg.setVisibility(View.GONE);
                } else {
                    rH.bodyStateBg.setVisibility(View.VISIBLE);
                    rH.bodyStateView.setText(bodyState);
                }

                // When the medication text mentions a parent take-home, the leave line comes from
                // par_takeback instead of leave_time. Empty hides the line, "0" shows the refusal
                // text, and any other value is formatted as the pick-up time.
                if (msymptom.contains("家長帶回")) {
                    String par_takeback = item.optString("par_takeback");
                    if (par_takeback != null && !par_takeback.isEmpty()) {
                        if ("0".equals(par_takeback)) {
                            rH.leaveTimeView.setVisibility(View.VISIBLE);
                            rH.leaveTimeView.setText("家長不同意帶回");
                        } else {
                            rH.leaveTimeView.setVisibility(View.VISIBLE);
                            rH.leaveTimeView.setText(DateTools.formatDate(par_takeback, "於 HH:mm 由家長帶回"));
                        }
                    } else {
                        rH.leaveTimeView.setVisibility(View.GONE);
                    }
                } else {
                    // A leave_time whose characters starting at index 8 begin with "0000" counts
                    // as no time and is hidden. A string shorter than that makes startsWith return
                    // false, so the line is shown.
                    if (StringUtil.isBlank(r_leaveTime) || r_leaveTime.startsWith("0000", 8)) {
                        rH.leaveTimeView.setVisibility(View.GONE);
                    } else {
                        rH.leaveTimeView.setVisibility(View.VISIBLE);
                        rH.leaveTimeView.setText(DateTools.formatDate(r_leaveTime, "於 HH:mm 離開健康中心"));
                        // A rest_status of "1" prefixes the already-formatted leave text with
                        // "預計".
                        if (!StringUtil.isBlank(r_rest_status) && "1".equals(r_rest_status)) {
                            //表示預計
                            rH.leaveTimeView.setText("預計" + rH.leaveTimeView.getText().toString());
                        }
                    }
                }

                /***登錄備註*/
                if (StringUtil.isBlank(r_memos)) {
                    // The memo layout and memo text are hidden or shown together, so the clickable
                    // area never appears without its text.
                    rH.memoLayout.setVisibility(View.GONE);
                    rH.memoView.setVisibility(View.GONE);
                } else {
                    rH.memoLayout.setVisibility(View.VISIBLE);
                    rH.memoView.setVisibility(View.VISIBLE);
                    rH.memoView.setText(r_memos);
                }
                /**回覆者*/
                String replyUserInfo = HealthDataHelper.getReplyUserText(context, r_reply_idno, r_reply_time);
                // The reply line appears only for users whose role is neither "par" nor "std", and
                // only when the helper returns non-blank text.
                if (!"par".equals(userInfo.getRole())
                        && !"std".equals(userInfo.getRole())
                        && !StringUtil.isBlank(replyUserInfo)) {
                    rH.replyUserView.setVisibility(View.VISIBLE);
                    rH.replyUserView.setText(replyUserInfo);
                } else {
                    rH.replyUserView.setVisibility(View.GONE);
                }
                this.defaultStyle(par_attention, r_par_signtime, r_par_readtime, r_par_noti_readtime, r_tea_signtime, rH, id, r_photo_paths);
            }
            /***開啟登入備註dialog*/
            rH.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRecordDialog(
                            DateTools.formatDate(r_regDates, "YYY-MM-dd(E) HH:mm 醫囑小叮嚀"),
                            String.format("請注意：%s", r_memos)
                    );
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is not used. Every row inflates the same layout.
            View view = inflater.inflate(R.layout.item_std_health_2, parent, false);
            return new RecordViewHolder(view);

        }

        /**
         * Applies the attention highlight, parent read status, sign button and photo strip. Every
         * branch sets both states, because a recycled holder still carries the previous row's
         * values.
         */
        private void defaultStyle(String attention, String parSignTime, String par_readtime, String par_noti_readtime, String teaSignTime, RecordViewHolder rH, int id, String r_photo_paths) {
            //判斷請注意
            if (attention.equals("1")) {
                rH.itemLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                rH.parAttentionView.setVisibility(View.VISIBLE);
            } else {
                rH.itemLayout.setBackgroundColor(Color.WHITE);
                rH.parAttentionView.setVisibility(View.GONE);
            }
            /**家長簽收狀態*/
            if (!StringUtil.isBlank(parSignTime)) {
                rH.parNotiView.setText(DateTools.formatDate(parSignTime, "MM-dd HH:mm 家長已簽"));
            } else if (!StringUtil.isBlank(par_readtime) && !StringUtil.isBlank(par_noti_readtime)) {
                // A positive result shows par_readtime. Zero or negative shows par_noti_readtime.
                int diff = DateTools.compareDates(par_readtime, par_noti_readtime);
                if (diff > 0) {
                    rH.parNotiView.setText(DateTools.formatDate(par_readtime, "MM-dd HH:mm 家長已讀"));
                } else {
                    rH.parNotiView.setText(DateTools.formatDate(par_noti_readtime, "MM-dd HH:mm 家長已讀"));
                }
            } else if (!StringUtil.isBlank(par_readtime)) {
                rH.parNotiView.setText(DateTools.formatDate(par_readtime, "MM-dd HH:mm 家長已讀"));
            } else if (!StringUtil.isBlank(par_noti_readtime)) {
                rH.parNotiView.setText(DateTools.formatDate(par_noti_readtime, "MM-dd HH:mm 家長已讀"));
            } else {
                rH.parNotiView.setText("家長未讀");
            }
            /**該記錄老師尚未簽章*/
            if (StringUtil.isBlank(teaSignTime)) {
                rH.signView.setVisibility(View.VISIBLE);
                int finalId = id;
                rH.signView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        markRead(finalId, "teacher_sign");
                        rH.signView.setVisibility(View.GONE);
                    }
                });
            } else {
                rH.signView.setVisibility(View.GONE);
            }

            /**連結照片*/

            if (StringUtil.isBlank(r_photo_paths)) {
                rH.photoLayoutWrap.setVisibility(View.GONE);
            } else {
                rH.photoLayoutWrap.setVisibility(View.VISIBLE);
                rH.photoLayout.removeAllViews();
                String[] paths = r_photo_paths.split(",");
                for (String path : paths) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View photoLayout = inflater.inflate(R.layout.item_photo, null);
                    HealthDataHelper.loadPhoto(StdHealthClassActivity.this, photoLayout, path);
                    rH.photoLayout.addView(photoLayout);
                }
            }

        }

        /**
         * Looks up every child view once, when the holder is created. timeView, notiLayout,
         * enterImg and noRestView are hidden here, and binding never makes them visible again.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout, placeLayout, bodypartsLayout, msymptomBg, bodyStateBg, notiLayout, memoLayout;
            AlleTextView nameView, timeView, placeView, bodypartsView, msymptomView, bodyStateView, leaveTimeView, memoView,
                         parAttentionView, signView, parNotiView, parReadView, teaReadView, dirPosnameView, dirReadView,
                         prnReadView, noRestView;
            ImageView sickImg, parNotiImg, teaNotiImg, dirNotiImg, prnNotiImg, enterImg;

            /**動態產生照片*/
            LinearLayout photoLayoutWrap, photoLayout, innerStatusBg, outerStatusBg;
            AlleTextView innerStatusView, outerStatusView, replyUserView;


            RecordViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.layout);
                placeLayout = view.findViewById(R.id.linear_place);
                bodypartsLayout = view.findViewById(R.id.linear_bodyparts);
                msymptomBg = view.findViewById(R.id.tv_msymptom_bgView);
                bodyStateBg = view.findViewById(R.id.bodyStateBgView);
                notiLayout = view.findViewById(R.id.linear_noti);
                memoLayout = view.findViewById(R.id.linear_memo);

                nameView = view.findViewById(R.id.tv_name);
                timeView = view.findViewById(R.id.tv_time);
                placeView = view.findViewById(R.id.tv_place);
                bodypartsView = view.findViewById(R.id.tv_bodyparts);
                msymptomView = view.findViewById(R.id.tv_msymptom);//用藥狀況
                bodyStateView = view.findViewById(R.id.tv_bodyState);
                leaveTimeView = view.findViewById(R.id.tv_leavetime);
                memoView = view.findViewById(R.id.tv_memo);
                parAttentionView = view.findViewById(R.id.tv_par_attention);
                signView = view.findViewById(R.id.tv_sign);
                parNotiView = view.findViewById(R.id.tv_par_noti);
                parReadView = view.findViewById(R.id.tv_par_read);
                teaReadView = view.findViewById(R.id.tv_tea_read);
                dirPosnameView = view.findViewById(R.id.tv_dir_posname);
                dirReadView = view.findViewById(R.id.tv_dir_read);
                prnReadView = view.findViewById(R.id.tv_prn_read);
                noRestView = view.findViewById(R.id.tv_no_rest); //java初始化之後，就要從java隱藏資訊欄

                sickImg = view.findViewById(R.id.img_sick);
                parNotiImg = view.findViewById(R.id.img_par_noti);
                teaNotiImg = view.findViewById(R.id.img_tea_noti);
                dirNotiImg = view.findViewById(R.id.img_dir_noti);
                prnNotiImg = view.findViewById(R.id.img_prn_noti);
                enterImg = view.findViewById(R.id.img_enter); //java初始化之後，就要從java隱藏資訊欄
                /**動態產生照片*/
                photoLayoutWrap = view.findViewById(R.id.linear_photo_layout);
                photoLayout = view.findViewById(R.id.linear_photo);

                /**bodypartsView內部、外部集合型態*/
                innerStatusBg = view.findViewById(R.id.innerStatusBgView);
                innerStatusView = view.findViewById(R.id.innerStatus);
                outerStatusBg = view.findViewById(R.id.outerStatusBgView);
                outerStatusView = view.findViewById(R.id.outerStatus);
                replyUserView = view.findViewById(R.id.replyUser);//回覆者

                timeView.setVisibility(View.GONE);
                notiLayout.setVisibility(View.GONE);
                enterImg.setVisibility(View.GONE);
                noRestView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Builds a cancelable dialog with a white background, a corner radius of 60 and the given
     * title and text. The dialog is created before the button listener is attached, because the
     * listener dismisses that instance.
     */
    private void showRecordDialog(String title_textval, String context_textval) {

        LayoutInflater inflater = LayoutInflater.from(StdHealthClassActivity.this);
        View view = inflater.inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setView(view);
        //宣告並實體化view中的元件
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);//整體
        AlleTextView title = (AlleTextView) view.findViewById(com.youth.banner.R.id.title);//標題
        AlleTextView context = (AlleTextView) view.findViewById(R.id.context);//內容
        AlleTextView enterBtn = (AlleTextView) view.findViewById(R.id.enterBtn);//確定按鈕

        final float rZise = 60f; //背景圓角度
        ViewStyler.with(StdHealthClassActivity.this).backgroundColor("#ffffff").cornerRadius(rZise).applyTo(layout);

        AlertDialog alertDialog = dialog.create();
        title.setText(title_textval);
        context.setText(context_textval);

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Adds the date bar fragment, or replaces one already in the container, so calling this again
     * does not stack duplicates. The activity itself is passed to the fragment.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modelDatePickerLayout) == null) {
            ft.add(R.id.modelDatePickerLayout, new ModelDatebar(this, DateTools.currentTimestamp(8), "#FAFAFA", "2", true));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modelDatePickerLayout, new ModelDatebar(this, DateTools.currentTimestamp(8), "#FAFAFA", "2", true));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Requires setContentView to have run, since every lookup targets the activity layout.
     */
    private void bindViews() {
        className = findViewById(R.id.tv_std_classname);
        jobTitle = findViewById(R.id.tv_std_teaname);
        sickCount = findViewById(R.id.tv_injure_count);
        totalCount = findViewById(R.id.tv_total_count);
        noData = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /******Function Helper********/
    private void setupNavigationBar() {
        // Builds the top bar from three buttons. The back button passes null sizes. The statistics
        // and list buttons use pic_size and are added to the right side in that order, with the
        // same margin.
        NavigationBar navigationBar = NavigationBar.newInstance();


        View.OnClickListener backOnClickListener = view -> onBackClick(view);
        View.OnClickListener statOnClickListener = view -> onStatClick(view);
        View.OnClickListener listOnClickListener = view -> onListClick(view);

        final Float ZISE_20 = getResources().getDimension(R.dimen.pic_size);
        final Float MARGIN_L2 = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView backImg = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, null, Color.WHITE, backOnClickListener
        );
        ImageView statImg = NavigationBar.createButton(
                this,
                R.drawable.icon_stat_white,
                ZISE_20, ZISE_20,Color.WHITE, statOnClickListener
        );
        ImageView listImg = NavigationBar.createButton(
                this,
                R.drawable.icon_pickup_clock_w,
                ZISE_20, ZISE_20,Color.WHITE, listOnClickListener
        );

        navigationBar.setLeftView(backImg);
        navigationBar.setRightView(statImg, MARGIN_L2);
        navigationBar.setRightView(listImg, MARGIN_L2);
        navigationBar.setTitle(HealthDataHelper.getInstance().getTitle(this, true));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Uses the same add-or-replace pattern as setupDateBar, so re-running it swaps in the new
        // bar.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
        else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }


    }

    /**
     * Cannot be cancelled by tapping outside. Only the confirm button, which has no listener,
     * closes it.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(StdHealthClassActivity.this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.confirm, null);
        alert.show();
    }

    /**
     * Shows the progress dialog, which onSuccess2 or onFailure dismisses. A failure while building
     * the JSON is only printed, and the request is still sent with whatever fields were set.
     */
    private void loadHealthData(String date) {
        loadDlg.setMessage(getString(R.string.loading));
        loadDlg.show();

        JSONObject param = new JSONObject();
        try {
            param.put("method", "getAppList");
            param.put("sdate", date);
            param.put("edate", date);
            param.put("pids", HealthDataHelper.getPids(this, classId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest3 = new ApiRequest3(this);
        // The name "get_health_acc" must match the case in onSuccess2, or the returned rows are
        // never shown.
        apiRequest3.request("get_health_acc", session.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/select", param, session.getAccessToken());
    }

    /**
     * mode is "teacher_read" when called from showRecords and "teacher_sign" when called from the
     * sign button. The current user's id number, name and position name are sent with it. No
     * progress dialog is shown, and the reply is only logged under update_health_acc.
     */
    private void markRead(int id, String mode) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "read");
            param.put("id", id);
            param.put("idno", userInfo.getIdno());
            param.put("type", mode);
            /**老师登记*/
            param.put("name", userInfo.getName());
            param.put("_posname", userInfo.getPosName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest3 = new ApiRequest3(this);
        apiRequest3.request("update_health_acc",
                session.getTargetUrlBase(), "web-stdhealth/service/oauth_data/health_acc/update",
                param, session.getAccessToken());
    }
}
