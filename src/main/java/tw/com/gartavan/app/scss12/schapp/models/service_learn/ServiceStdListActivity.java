/*
 * Shows a teacher's class roster with each student's service-learning hours and scores, in one of
 * two modes: current semester or all years. onCreate runs init, which reads the class id, builds
 * the header and list, draws the empty current view and sends the getClsRecord request. The
 * server's array comes back through onResultArray, is kept in recordArray, and is redrawn by
 * showRecordsFor in whichever mode isHistory holds. The isHistory flag is shared by the activity
 * and RecordAdapter, so it picks both the header layout and each row's layout. The history card
 * switches to the all-years mode, and the top-left button either returns from it or closes the
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.service_learn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.WebSocketManager;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.ApiCallback;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.ClassInfo;
import user.UserInfo;

import util.ServiceLearnUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import listener.ModeltopListener;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ServiceStdListActivity extends BaseActivity implements ApiCallback, UploadResultListener, ModeltopListener {

    /**
     * Keeps only the text after the last dot of the class name, so "a.b.ServiceStdListActivity"
     * gives "ServiceStdListActivity" as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals sessionManager;
    private UserInfo userInfo;

    private AlleTextView className, remindText, hoursTitle, scoreTitle;
    private CardView historyCard;
    private LinearLayout title1Layout, title2Layout;
    private RecyclerView recyclerView;

    private RecordAdapter adapter;
    private ProgressDialog progressDialog;

    private String classId;
    /**
     * Read by RecordAdapter.getItemViewType and onBindViewHolder as well as by this class, so it
     * must be set before the adapter is told to redraw.
     */
    private boolean isHistory = false;

    /**
     * Starts empty so the first draw in init shows no rows; it is replaced whole by each
     * getClsRecord result.
     */
    private JSONArray recordArray = new JSONArray();


    private void bindViews() {
        className = findViewById(R.id.tv_classname);
        remindText = findViewById(R.id.tv_remind);
        hoursTitle = findViewById(R.id.tv_hours_title);
        scoreTitle = findViewById(R.id.tv_score_title);
        historyCard = findViewById(R.id.cardview_history);
        title1Layout = findViewById(R.id.linear_title1);
        title2Layout = findViewById(R.id.linear_title2);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setListeners() {
        // The card is visible only in the current-semester mode, so this click only ever switches
        // from current to history.
        historyCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRecordsFor(true);
                    }
                }
        );
    }

    /**
     * Sets the mode, rewrites the title and header rows to match, then hands recordArray to the
     * adapter. The adapter's item view type depends on isHistory, so the flag must change before
     * setRecords triggers the redraw.
     */
    private void showRecordsFor(boolean isHistory_) {

        // Assigned before the class lookup, so the mode flag changes even when the lookup fails
        // and nothing is drawn.
        isHistory = isHistory_;

        ClassInfo classInfo = TeacherClassStore.getInstance(this).findByClassId(classId);
        // If called from init, confirming this dialog finishes the activity. If called for
        // history, confirming calls showRecordsFor(false); if the lookup is still null, the same
        // dialog shows again and a second confirm closes the screen.
        if (classInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到班級資料")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onTopLeftClick();
                        }
                    })
                    .show();
            return;
        }
        String classNameStr = classInfo.getClassName();
        String teacherName = "導師" + classInfo.getTeaname();
        String grade = classInfo.getClasslib();
        // Maps the digits 7, 8 and 9 to the characters put in front of the column titles. Any
        // other value gives an empty prefix, so the titles then start with the semester label.
        switch (grade) {
            case "7":
                grade = "七";
                break;
            case "8":
                grade = "八";
                break;
            case "9":
                grade = "九";
                break;
            default:
                grade = "";
                break;
        }

        if (isHistory_) {
            String title = String.format("%s %s 歷年分數時數統計", classNameStr, teacherName);
            // Both offsets come from searching the finished title. For class "701" and teacher
            // name "X", the title begins "701 " and the teacher text starts at index 4. It runs
            // three characters, the two-character prefix plus "X", so it is colored from 4 to 7.
            int _1 = title.indexOf(teacherName);
            int _2 = title.indexOf("歷年分數時數統計");
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#9d6fa3")), _1, _1 + teacherName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            );
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#4baed9")), _2, _2 + "歷年分數時數統計".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            );
            className.setText(spannableString);

            // The two header rows are exclusive: the history header appears and the
            // current-semester header and history card are hidden. The else branch does the
            // reverse.
            remindText.setVisibility(View.VISIBLE);
            historyCard.setVisibility(View.GONE);
            title1Layout.setVisibility(View.GONE);
            title2Layout.setVisibility(View.VISIBLE);
        }
        else {
            String title = String.format("%s %s", classNameStr, teacherName);
            int _1 = title.indexOf(teacherName);
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#9d6fa3")), _1, _1 + teacherName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            );
            className.setText(spannableString);

            remindText.setVisibility(View.GONE);
            historyCard.setVisibility(View.VISIBLE);
            title1Layout.setVisibility(View.VISIBLE);
            title2Layout.setVisibility(View.GONE);

            // Joins the grade character with the semester label from semesterLabel, so grade 8 in
            // semester "1" gets the grade-8 character followed by the first-semester label.
            hoursTitle.setText(String.format("%s%s時數", grade, semesterLabel()));
            scoreTitle.setText(String.format("%s%s分數", grade, semesterLabel()));
        }

        adapter.setRecords(recordArray);
    }

    /**
     * Returns the first-semester label only for the exact string "1"; every other semester value,
     * including "2", gets the second-semester label.
     */
    private String semesterLabel() {
        if (userInfo.getSemester().equals("1")) {
            return "上";
        }
        else {
            return "下";
        }
    }

    /**
     * Either adds a new header fragment or replaces the one already in the container, so the
     * header is always a fresh Modeltop with the same title and search icon.
     * commitAllowingStateLoss lets the commit go through even after the activity state has been
     * saved. Any exception is only printed.
     */
    private void setupModeTop() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment headerFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            if (headerFragment == null) {
                Fragment header = Modeltop.newInstance("服務學習", 0, R.drawable
                        .icon_search1);
                transaction.add(R.id.modeltopLayout, header);
                transaction.commitAllowingStateLoss();
            }
            else {
                headerFragment = Modeltop.newInstance("服務學習", 0, R.drawable
                        .icon_search1);
                transaction.replace(R.id.modeltopLayout, headerFragment);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * If building the JSON throws, the error is only printed and the call is still sent with
     * whatever fields were set. The returned array is handled by onResultArray under the same api
     * name.
     */
    private void requestRecords() {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getClsRecord");
            param.put("classid", classId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new WebSocketManager(this).callApi("getClsRecord",
                sessionManager.getTargetUrlBase(),
                param, sessionManager.getAccessToken());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_std_list);
        AppGlobals.getInstance().pushActivity(this);
        // Runs after setContentView, since init looks up views from that layout.
        init();
    }

    private void init() {
        sessionManager = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        progressDialog = new ProgressDialog(this);

        // Must come before showRecordsFor, which looks the class up by classId. A missing
        // "classid" extra leaves it null.
        readIntent();

        bindViews();

        setListeners();

        setupModeTop();

        // The adapter has to exist before showRecordsFor, which calls adapter.setRecords at its
        // end.
        adapter = new RecordAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Draws the header and an empty list right away; the rows appear once requestRecords'
        // result arrives and is redrawn in the current mode.
        showRecordsFor(false);

        requestRecords();
    }

    private void readIntent() {
        Intent intent = this.getIntent();
        classId = intent.getStringExtra("classid");
    }



    /*---

    實作 ApiCallback

    ---*/

    @Override
    public void onResult(JSONObject para, String extra) {
        try {
            // Every call to this callback ends in an error dialog built from the reply's message.
            progressDialog.dismiss();

            String message;
            if (para.has("message")) {
                message = para.getString("message");
            }
            else {
                message = getString(R.string.unkoown_error);
            }
            // Shows only the text after the first colon, so "E01:Timeout" shows "Timeout". With no
            // colon, indexOf gives -1 and substring(0) keeps the whole message.
            int _1 = message.indexOf(":");
            String new_string = message.substring(_1 + 1);
            showMessage(getString(R.string.error), new_string);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);

        switch (apiName) {
            case "getClsRecord":
                // Keeps the server's array itself. Redrawing with the current isHistory means a
                // reply that arrives while the history view is open fills that view.
                recordArray = para;
                showRecordsFor(isHistory);
                break;
        }
    }



    /*---

    實作 UploadResultListener

    ---*/

    @Override
    public void onTopLeftClick() {
        // In history mode this returns to the current-semester view with the records already held,
        // without sending a new request.
        if (isHistory) {
            showRecordsFor(false);
        }
        else {
            finish();
        }
    }

    @Override
    public void onTopExtraClick() {

    }

    @Override
    public void onTopRightClick() {
        // Opens the search for the same class id this screen was started with.
        ServiceLearnUtils.openSearch(this, classId);
    }



    /*---

    RecyclerView Adapter

    ---*/

    public class RecordAdapter extends RecyclerView.Adapter {

        private final Context context;
        private final LayoutInflater inflater;

        /**
         * Starts empty so getItemCount is 0 until setRecords is called.
         */
        private JSONArray records = new JSONArray();

        public RecordAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            if (isHistory) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            if (viewType == 1) {
                view = inflater.inflate(R.layout.item_service_std_history, parent, false);
            }
            else {
                view = inflater.inflate(R.layout.item_service_std, parent, false);
            }

            // Holder fields whose ids are not in the inflated layout are left null by
            // findViewById. onBindViewHolder only touches the set that belongs to the current
            // mode.
            return new StdViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            StdViewHolder viewHolder = (StdViewHolder)holder;

            try {
                // A missing "stdid" gives 0 through optInt. The hour values default to the string
                // "0" when the key is absent.
                JSONObject item = records.optJSONObject(position);
                int stdId = item.optInt("stdid");
                String studentNo = item.optString("no");
                String studentName = item.optString("name");
                String classNo = item.optString("clsno");

                String hour7_p = item.optString("hour7_p", "0");
                String hour7_n = item.optString("hour7_n", "0");
                String hour8_p = item.optString("hour8_p", "0");
                String hour8_n = item.optString("hour8_n", "0");
                String hour9_p = item.optString("hour9_p", "0");
                String hour9_n = item.optString("hour9_n", "0");

                // Scores are read as int while hours stay strings. A decimal value is truncated,
                // and a missing or non-numeric value counts as 0.
                int score7_p = item.optInt("score7_p", 0);
                int score7_n = item.optInt("score7_n", 0);
                int score8_p = item.optInt("score8_p", 0);
                int score8_n = item.optInt("score8_n", 0);
                int score9_p = item.optInt("score9_p", 0);
                int score9_n = item.optInt("score9_n", 0);

                int maxScore = item.optInt("maxscore", 0);

                String title = String.format("%s號 %s", studentNo, studentName);
                int _1 = title.indexOf(studentName);
                SpannableString spannableString = new SpannableString(title);
                // Only the student name is bolded, not the seat number; its start is found by
                // searching the finished title.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), _1, _1 + studentName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolder.nameText.setText(spannableString);

                // The history row shows all six grade-and-semester pairs. The current row shows
                // one pair, chosen by the student's grade and the user's semester.
                if (isHistory) {

                    viewHolder.score7pText.setText(ServiceLearnUtils.formatScore(score7_p));
                    viewHolder.hour7pText.setText(ServiceLearnUtils.formatHours(hour7_p));

                    viewHolder.score8pText.setText(ServiceLearnUtils.formatScore(score8_p));
                    viewHolder.hour8pText.setText(ServiceLearnUtils.formatHours(hour8_p));

                    viewHolder.score9pText.setText(ServiceLearnUtils.formatScore(score9_p));
                    viewHolder.hour9pText.setText(ServiceLearnUtils.formatHours(hour9_p));

                    viewHolder.score7nText.setText(ServiceLearnUtils.formatScore(score7_n));
                    viewHolder.hour7nText.setText(ServiceLearnUtils.formatHours(hour7_n));

                    viewHolder.score8nText.setText(ServiceLearnUtils.formatScore(score8_n));
                    viewHolder.hour8nText.setText(ServiceLearnUtils.formatHours(hour8_n));

                    viewHolder.score9nText.setText(ServiceLearnUtils.formatScore(score9_n));
                    viewHolder.hour9nText.setText(ServiceLearnUtils.formatHours(hour9_n));

                }
                else {

                    int grade;
                    // The first character of clsno picks the grade. For clsno "803" this gives
                    // "8", so grade 1, and semester "1" shows hour8_p and score8_p, while any
                    // other semester shows hour8_n and score8_n. An empty clsno makes substring
                    // throw, and the catch below stops the rest of this row's binding.
                    String gradeStr = classNo.substring(0, 1);
                    switch (gradeStr) {
                        case "7":
                            grade = 0;
                            break;
                        case "8":
                            grade = 1;
                            break;
                        case "9":
                            grade = 2;
                            break;
                        default:
                            grade = -1;
                            break;
                    }

                    // Grade -1 matches no case, so the hours and score views keep whatever text
                    // they already had.
                    switch (grade) {
                        case 0:
                            if (userInfo.getSemester().equals("1")) {
                                viewHolder.hoursText.setText(ServiceLearnUtils.formatHours(hour7_p));
                                viewHolder.scoreText.setText(ServiceLearnUtils.formatScore(score7_p));
                            }
                            else {
                                viewHolder.hoursText.setText(ServiceLearnUtils.formatHours(hour7_n));
                                viewHolder.scoreText.setText(ServiceLearnUtils.formatScore(score7_n));
                            }
                            break;
                        case 1:
                            if (userInfo.getSemester().equals("1")) {
                                viewHolder.hoursText.setText(ServiceLearnUtils.formatHours(hour8_p));
                                viewHolder.scoreText.setText(ServiceLearnUtils.formatScore(score8_p));
                            }
                            else {
                                viewHolder.hoursText.setText(ServiceLearnUtils.formatHours(hour8_n));
                                viewHolder.scoreText.setText(ServiceLearnUtils.formatScore(score8_n));
                            }
                            break;
                        case 2:
                            if (userInfo.getSemester().equals("1")) {
                                viewHolder.hoursText.setText(ServiceLearnUtils.formatHours(hour9_p));
                                viewHolder.scoreText.setText(ServiceLearnUtils.formatScore(score9_p));
                            }
                            else {
                                viewHolder.hoursText.setText(ServiceLearnUtils.formatHours(hour9_n));
                                viewHolder.scoreText.setText(ServiceLearnUtils.formatScore(score9_n));
                            }
                            break;
                    }

                    viewHolder.allScoreText.setText(ServiceLearnUtils.formatScore(maxScore));

                    // Only current-semester rows get a click handler. It opens the per-student
                    // record screen with the stdid read above.
                    viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ServiceStdRecordActivity.class);
                            intent.putExtra("stdid", stdId);
                            startActivity(intent);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Follows the array set last; a JSONArray's length is never negative.
            return records.length();
        }

        /**
         * Stores the given array as is and redraws every row, which also recreates the views when
         * isHistory has changed the view type.
         */
        public void setRecords(JSONArray records) {
            this.records = records;
            notifyDataSetChanged();
        }

        class StdViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView nameText;
            AlleTextView allScoreText, hoursText, scoreText;
            AlleTextView score7pText, hour7pText, score8pText, hour8pText, score9pText, hour9pText,
                    score7nText, hour7nText, score8nText, hour8nText, score9nText, hour9nText;

            /**
             * Looks up every id used by either row layout so a single holder class can serve both.
             */
            StdViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.tv_name);
                allScoreText = itemView.findViewById(R.id.tv_all_score);
                hoursText = itemView.findViewById(R.id.tv_hours);
                scoreText = itemView.findViewById(R.id.tv_score);
                score7pText = itemView.findViewById(R.id.tv_score7_p);
                hour7pText = itemView.findViewById(R.id.tv_hour7_p);
                score8pText = itemView.findViewById(R.id.tv_score8_p);
                hour8pText = itemView.findViewById(R.id.tv_hour8_p);
                score9pText = itemView.findViewById(R.id.tv_score9_p);
                hour9pText = itemView.findViewById(R.id.tv_hour9_p);
                score7nText = itemView.findViewById(R.id.tv_score7_n);
                hour7nText = itemView.findViewById(R.id.tv_hour7_n);
                score8nText = itemView.findViewById(R.id.tv_score8_n);
                hour8nText = itemView.findViewById(R.id.tv_hour8_n);
                score9nText = itemView.findViewById(R.id.tv_score9_n);
                hour9nText = itemView.findViewById(R.id.tv_hour9_n);
            }
        }

    }


}
