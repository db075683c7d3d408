/*
 * Shows chat conflict statistics for a date range at one of three levels, chosen from Intent
 * extras: the whole school by grade, one grade by class, or one class by student. initView reads
 * the parameters, binds and styles the views, creates the adapter and then requests the stats.
 * Each successful response goes through renderSummary, which normalises it into rows whose keys
 * bindStatItem reads. Tapping a grade or class row starts another instance of this activity with
 * narrower extras, so drilling down stacks activities. Changing either date reloads the data.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.date.FastDatePicker;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import base.BaseActivity;
import headshot.AvatarLoader;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AppChatManagerStatisticActivity extends BaseActivity {

    /**
     * Takes the text after the last dot of the fully qualified class name, giving the simple name.
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals appGlobals;
    private UserInfo chatService;
    private ProgressDialog progressDialog;

    private String title = "";
    private String year = "";
    private String clsno = "";

    // 0 = 全校（依年級）, 1 = 年級（依班級）, 2 = 班級（依學生）
    private int queryMode = 0;

    /**
     * Dates are held as yyyyMMdd strings. readParams sets them, the pickers replace them, and
     * loadStats sends them as sdate and edate.
     */
    private String startDate = "";
    private String endDate = "";

    private AlleTextView startDateView;
    private AlleTextView endDateView;
    private AlleTextView totalCountView;
    private AlleTextView totalLabelView;
    private AlleTextView conflictCountView;
    private AlleTextView resolveCountView;
    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;
    private LinearLayout totalLayout;
    private LinearLayout conflictLayout;
    private LinearLayout resolveLayout;
    private RecyclerView statsRecyclerView;
    private RecyclerAdapter statsAdapter;

    /**
     * Missing extras become empty strings, so later blank checks and request parameters never see
     * null. The most specific non-blank value decides the mode, and clsno wins over year. For
     * example, openYearStats supplies year "3" and no clsno, which gives mode 1.
     */
    private void readParams() {
        title = getIntent().getStringExtra("title");
        year = getIntent().getStringExtra("year");
        clsno = getIntent().getStringExtra("clsno");
        if (title == null) title = "";
        if (year == null) year = "";
        if (clsno == null) clsno = "";
        if (!StringUtil.isBlank(clsno)) queryMode = 2;
        else if (!StringUtil.isBlank(year)) queryMode = 1;
        else queryMode = 0;
        // The initial range ends today. The start is today shifted by DateTools.adjustDate with
        // offset -6 and formatted as yyyyMMdd.
        startDate = DateTools.adjustDate(DateTools.currentTimestamp(8), 5, -6, "yyyyMMdd");
        endDate = DateTools.currentTimestamp(8);
    }

    /**
     * A numeric grade from 1 to 12 indexes the names table, so "3" gives names[3] followed by the
     * suffix. Values outside 1 to 12, non-numeric text and empty strings skip the table and get
     * the suffix appended to the raw text, so "0" yields "0" plus the suffix.
     */
    private String toGradeName(String grade) {
        String[] names = new String[]{"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
        try {
            int code = Integer.parseInt(grade);
            if (code > 0 && code < 13) return names[code] + "年級";
        } catch (Exception e) { /* ignore */ }
        return grade + "年級";
    }

    /**
     * Reads the totals and the rows from the object chosen by ChatUtils.firstObject. Server keys
     * are looked up under camelCase or snake_case spellings and copied into a fixed set of
     * lowercase keys. Those keys are the only ones bindStatItem reads, so renaming one here means
     * renaming it there too. Any exception is logged and the rows built so far are discarded. In
     * that case the adapter keeps its previous data, while any totals set before the failure
     * remain updated.
     */
    private void renderSummary(JSONArray list, JSONObject obj) {
        try {
            JSONObject r = ChatUtils.firstObject(list, obj);
            totalCountView.setText(String.valueOf(ChatUtils.optFirstInt(r, "totalChatCount", "total_chat_count")));
            conflictCountView.setText(String.valueOf(ChatUtils.optFirstInt(r, "totalConflictCount", "total_conflict_count")));
            resolveCountView.setText(String.valueOf(ChatUtils.optFirstInt(r, "totalResolveCount", "total_resolve_count")));
            // A response without a rows array still updates the totals and gives the list an empty
            // array.
            JSONArray rawRows = r.optJSONArray("rows");
            JSONArray rows = new JSONArray();
            if (rawRows != null) {
                for (int i = 0; i < rawRows.length(); i++) {
                    JSONObject raw = rawRows.optJSONObject(i);
                    // Null or non-object entries are skipped rather than producing blank rows.
                    if (raw == null) continue;
                    JSONObject row = new JSONObject();
                    row.put("year", ChatUtils.optFirstString(raw, "grade"));
                    row.put("clsno", ChatUtils.optFirstString(raw, "clsno"));
                    row.put("classname", ChatUtils.optFirstString(raw, "className", "class_name"));
                    row.put("teaname", ChatUtils.optFirstString(raw, "teaName", "tea_name"));
                    row.put("stdid", ChatUtils.optFirstInt(raw, "stdId", "std_id", "stdid"));
                    row.put("stdname", ChatUtils.optFirstString(raw, "stdName", "std_name"));
                    row.put("no", ChatUtils.optFirstString(raw, "seatNo", "seat_no"));
                    row.put("scname", ChatUtils.optFirstString(raw, "subName", "sub_name"));
                    row.put("chatUuid", ChatUtils.optFirstString(raw, "chatUuid", "chat_uuid"));
                    row.put("chat_count", ChatUtils.optFirstInt(raw, "chatCount", "chat_count"));
                    row.put("conflict_count", ChatUtils.optFirstInt(raw, "conflictCount", "conflict_count"));
                    row.put("resolve_count", ChatUtils.optFirstInt(raw, "resolveCount", "resolve_count"));
                    rows.put(row);
                }
            }
            statsAdapter.setData(rows);
        } catch (Exception exception) {
            AppLog.error(TAG, exception.toString());
        }
    }

    /**
     * Order matters here. readParams must run before setupNavigationBar and setupViews, which read
     * title and queryMode. bindViews must come before any code that touches views. setupViews
     * creates statsAdapter, which renderSummary needs once loadStats returns.
     */
    private void initView() {
        appGlobals = AppGlobals.getInstance();
        chatService = AccountManager.getInstance(this).getCurrentUser();

        progressDialog = new ProgressDialog(this);
        // The user cannot cancel the loading dialog, so it stays up until a callback or the catch
        // in loadStats dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

        readParams();
        bindViews();
        setupNavigationBar();
        setupViews();
        bindClickListeners();
        loadStats();
    }

    /**
     * Stores the picked date, shows it formatted and immediately reloads the stats for the new
     * range.
     */
    private void setStartDate(String newStartDate) {
        startDate = newStartDate;
        startDateView.setText(DateTools.formatDate(newStartDate, "YYY-MM-dd"));
        loadStats();
    }

    private void onStartDateClick(View view) {
        // The start picker receives an empty second argument and endDate as its third.
        // onEndDateClick mirrors this by passing startDate second and an empty third.
        new FastDatePicker(this, startDate, "", endDate, date -> setStartDate(date)).show();
    }

    private void setEndDate(String newEndDate) {
        endDate = newEndDate;
        endDateView.setText(DateTools.formatDate(newEndDate, "YYY-MM-dd"));
        loadStats();
    }

    private void onEndDateClick(View view) {
        new FastDatePicker(this, endDate, startDate, "", date -> setEndDate(date)).show();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Opens a new instance with only title and year. readParams there finds no clsno and picks
     * mode 1.
     */
    private void openYearStats(String yearLabel, String yearValue, View view) {
        Intent intent = new Intent(this, AppChatManagerStatisticActivity.class);
        intent.putExtra("title", yearLabel);
        intent.putExtra("year", yearValue);
        startActivity(intent);
    }

    /**
     * Opens a new instance with title and clsno and no year. That screen picks mode 2 and its
     * request sends only clsno with the dates.
     */
    private void openClassStats(String className, String clsnoValue, View view) {
        Intent intent = new Intent(this, AppChatManagerStatisticActivity.class);
        intent.putExtra("title", className);
        intent.putExtra("clsno", clsnoValue);
        startActivity(intent);
    }

    private void bindViews() {
        startDateLayout = findViewById(R.id.linear_sdate);
        endDateLayout = findViewById(R.id.linear_edate);
        startDateView = findViewById(R.id.tv_sdate);
        endDateView = findViewById(R.id.tv_edate);
        totalCountView = findViewById(R.id.tv_total_count);
        totalLabelView = findViewById(R.id.tv_total_label);
        conflictCountView = findViewById(R.id.tv_conflict_count);
        resolveCountView = findViewById(R.id.tv_resolve_count);
        totalLayout = findViewById(R.id.linear_total);
        conflictLayout = findViewById(R.id.linear_conflict);
        resolveLayout = findViewById(R.id.linear_resolve);
        statsRecyclerView = findViewById(R.id.recyclerView);
    }

    private void bindClickListeners() {
        startDateLayout.setOnClickListener(v -> onStartDateClick(v));
        endDateLayout.setOnClickListener(v -> onEndDateClick(v));
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                v -> onBackClick(v)
        ));
        // A blank title, as in the school-wide mode 0, gets the plain heading. Otherwise the
        // parent's label is appended.
        navigationBar.setTitle(StringUtil.isBlank(title)
                ? "親師生聯絡網統計"
                : "親師生聯絡網統計-" + title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding when the container is empty and replacing otherwise leaves exactly one navigation
        // bar in the container.
        if (fm.findFragmentById(R.id.frame_navigation_bar) == null) {
            ft.add(R.id.frame_navigation_bar, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.frame_navigation_bar, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Binds a recycled row according to queryMode. Each branch sets the image, the chevron and the
     * click listener, so no state from another row carries over. For conflict_count 3 and
     * resolve_count 1 the counts read "3筆" then " /1筆已解決", and missing keys show 0.
     */
    private void bindStatItem(ItemHolder holder, JSONObject row, int position) {
        ConstraintLayout constraintItem = holder.getView(R.id.constraint_item);
        RoundedImageView imgPic = holder.getView(R.id.img_pic);
        AlleTextView tvMainInfo = holder.getView(R.id.tv_main_info);
        AlleTextView tvSubInfo = holder.getView(R.id.tv_sub_info);
        AlleTextView tvItemConflictCount = holder.getView(R.id.tv_item_conflict_count);
        AlleTextView tvItemResolveCount = holder.getView(R.id.tv_item_resolve_count);
        ImageView imgChevron = holder.getView(R.id.img_chevron);

        int conflictCount = row.optInt("conflict_count", 0);
        int resolveCount = row.optInt("resolve_count", 0);
        tvItemConflictCount.setText(String.format("%d筆", conflictCount));
        tvItemResolveCount.setText(String.format(" /%d筆已解決", resolveCount));

        switch (queryMode) {
            case 2: {
                imgPic.setVisibility(View.VISIBLE);
                imgChevron.setVisibility(View.GONE);
                int stdid = row.optInt("stdid", 0);
                String seatNo = row.optString("no", "");
                String stdname = row.optString("stdname", "");
                String teaname = row.optString("teaname", "");
                String scname = row.optString("scname", "");
                // A photo is requested only for a positive stdid. Otherwise imgPic is cleared.
                if (stdid > 0) {
                    AvatarLoader.loadStdPhoto(imgPic, chatService.getSchoolNo(), stdid);
                } else {
                    imgPic.setImageDrawable(null);
                }
                // In mode 2, title holds the class name passed by openClassStats, so each line
                // starts with it, followed by the seat number and the student name.
                tvMainInfo.setText(String.format("%s %s號 %s", title, seatNo, stdname));
                tvSubInfo.setText(String.format("↔ %s（%s）", teaname, scname));
                // Student rows are the last level, so any listener left from an earlier binding is
                // removed.
                constraintItem.setOnClickListener(null);
                break;
            }
            case 1: {
                imgPic.setVisibility(View.GONE);
                imgChevron.setVisibility(View.VISIBLE);
                String classname = row.optString("classname", "");
                String teaname = row.optString("teaname", "");
                String rowClsno = row.optString("clsno", "");
                tvMainInfo.setText(classname);
                tvSubInfo.setText(teaname);
                // Captures this row's class name and clsno for the next level down.
                constraintItem.setOnClickListener(v -> openClassStats(classname, rowClsno, v));
                break;
            }
            case 0: {
                imgPic.setVisibility(View.GONE);
                imgChevron.setVisibility(View.VISIBLE);
                String yearValue = row.optString("year", "");
                // The raw grade value is passed on as year, while the readable label becomes the
                // next screen's title.
                String yearLabel = toGradeName(yearValue);
                int chatCount = row.optInt("chat_count", 0);
                tvMainInfo.setText(yearLabel);
                // chat_count defaults to 0 when the row lacks it.
                tvSubInfo.setText(String.format("共%d個", chatCount));
                constraintItem.setOnClickListener(v -> openYearStats(yearLabel, yearValue, v));
                break;
            }
        }
    }

    private void setupViews() {
        startDateView.setText(DateTools.formatDate(startDate, "YYY-MM-dd"));
        endDateView.setText(DateTools.formatDate(endDate, "YYY-MM-dd"));

        // Modes 1 and 2 label the totals with the title received from the parent screen. Mode 0
        // uses a fixed school-wide label.
        switch (queryMode) {
            case 2:
                totalLabelView.setText(title + "留言簿");
                break;
            case 1:
                totalLabelView.setText(title + "留言簿");
                break;
            case 0:
                totalLabelView.setText("全校留言簿");
                break;
        }

        ViewStyler.with(this).backgroundColor("#FFFFFF").cornerRadius(6f).stroke(1f, "#D8DEE2").applyTo(startDateLayout);
        ViewStyler.with(this).backgroundColor("#FFFFFF").cornerRadius(6f).stroke(1f, "#D8DEE2").applyTo(endDateLayout);
        ViewStyler.with(this).backgroundColor("#EBF4FF").cornerRadius(8f).applyTo(totalLayout);
        ViewStyler.with(this).backgroundColor("#FFEEE6").cornerRadius(8f).applyTo(conflictLayout);
        ViewStyler.with(this).backgroundColor("#EBF7EE").cornerRadius(8f).applyTo(resolveLayout);

        // The adapter must exist before loadStats runs, because renderSummary calls setData on it.
        statsAdapter = new RecyclerAdapter(
                this,
                R.layout.item_app_chat_manager_statistic,
                (holder, object, position) -> bindStatItem(holder, object, position));
        statsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        statsRecyclerView.setAdapter(statsAdapter);
    }

    /**
     * Shows the loading dialog unless it is already showing, then requests stats for the current
     * range. grade and clsno are added only when non-blank, so mode 0 sends just the two dates.
     * setPagingAndFields is given 0 and 9999.
     */
    private void loadStats() {
        try {
            if (!progressDialog.isShowing()) progressDialog.show();

            String apiUrl = ChatUtils.buildChatUrl("conflict/stats");
            JSONObject params = new JSONObject();
            params.put("sdate", startDate);
            params.put("edate", endDate);
            if (!StringUtil.isBlank(year)) params.put("grade", year);
            if (!StringUtil.isBlank(clsno)) params.put("clsno", clsno);

            new ApiRequest(appGlobals.getTargetUrlBase(), apiUrl)
                    .setAccessToken(appGlobals.getAccessToken())
                    .setPayload(params)
                    .setPagingAndFields(0, 9999)
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray list, JSONObject obj) {
                            // Callbacks switch to the UI thread with runOnUiThread before touching
                            // the dialog and views.
                            runOnUiThread(() -> {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                renderSummary(list, obj);
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            // On failure the message is logged and shown in an error dialog.
                            // Totals and rows from the previous load stay on screen.
                            runOnUiThread(() -> {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                AppLog.error(TAG, "webapi_getConflictStatisticList fail: " + msg);
                                StyledDialogBuilder.with(AppChatManagerStatisticActivity.this)
                                        .setTitle(getString(R.string.error))
                                        .setMessageText(msg)
                                        .show();
                            });
                        }
                    });
        } catch (Exception exception) {
            // An exception while building or sending the request is logged and the dialog is
            // closed, so the non-cancelable dialog does not block the screen.
            AppLog.error(TAG, exception.toString());
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView looks up views from this layout, so setContentView must run first.
        setContentView(R.layout.activity_app_chat_manager_statistic);
        initView();
    }
}
