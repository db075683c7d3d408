/*
 * Shows a semester calendar in two views: a scrolling day-by-day list, and a one-week summary
 * grouped by office, with both views filtered by office tabs. Loading is a chain of server
 * requests, and each one starts from the previous one's success callback: semester list, office
 * list, week numbers, then the daily or weekly events for the chosen tab. Each response is
 * flattened into a list of JSONObject rows, and each row's "type" field picks its layout. The
 * lookup maps dayMap, weekMap and colorMap let the date picker, the week arrows and the row
 * binders find rows, weeks and office colours. Picking another semester clears this shared state
 * and restarts the chain from the office request.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_calendar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;

import base.BaseActivity;

import user.UserInfo;

import app.calendar.CalendarUtil;
import app.date.DateTools;
import app.core2.AccountManager;
import api.client.ApiRequest;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * onTabSelected, an override at the end of this class, is the entry point that loads data for a
 * tab. This class also calls it directly once week numbers arrive.
 */
public class CalendarMainActivity extends BaseActivity implements AbsentRefreshListener {

    // ========== Constants ==========
    private final String simpleClassName = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Colours go to offices by their position in the office response, wrapping with a modulo over
     * these 33 entries, so the office at index 33 gets the same colour as the one at index 0.
     */
    private final String[] palette = {
            "#24BB9D", "#8186E2", "#8BA6C0", "#D1475C", "#3493D8",
            "#FFCA28", "#82EEE0", "#CCCCFF", "#89B1B1", "#78ADD8",
            "#EA95BB", "#9BB957", "#CB8D94", "#C9B16B", "#768ECD",
            "#FD7C6A", "#9F95DB", "#FFBB2F", "#CC66FF", "#527CD3",
            "#688505", "#AF60FF", "#FD7C6A", "#666699", "#4B7272",
            "#E270A4", "#637832", "#81613D", "#2D5A88", "#6666CC",
            "#FFBB2F", "#CC66FF", "#FF9E1C"
    };

    // ========== Start Fields ==========
    // Session & User
    private AppGlobals sessionHelper;
    /**
     * Supplies the fallback semester key and the role. Role "par" hides the weekly view and turns
     * off the important-event styling in the daily list.
     */
    private UserInfo userInfo;

    // General UI
    private ProgressDialog loadingDialog;
    private NavigationBar navigationBar;   // modeltopLayout 內的依附 Fragment
    private TabFragment tabFragment;       // 頂部分頁（週簡曆 / 日曆）
    /**
     * Rebuilt by buildTabItems on each showTabs call. onTabSelected reads the "name" at the
     * reported index, so index 0 is the 週簡曆 tab for most roles but the 日曆 tab for role "par".
     */
    private ArrayList tabItems;

    /**
     * Starts at 0, which is the first tab for either role. It is passed to showTabs and
     * onTabSelected on every week-number reload, so a semester change keeps the current tab.
     */
    private int selectedTab = 0;

    // 佈局容器
    private FrameLayout tabContainer;
    private LinearLayout dailyLayout;
    private LinearLayout weeklyLayout;
    private LinearLayout noDataLayout;

    // --- 日曆列表 ---
    private LinearLayout weekSwitchButton;
    private AlleTextView weekSwitchText;
    private AlleTextView todayButton;
    private ImageView weekSwitchIcon;
    private CalendarView calendarView;

    private RecyclerView dailyOfficeList;
    private RecyclerAdapter dailyOfficeAdapter;

    private RecyclerView dailyList;
    private RecyclerAdapter dailyAdapter;
    /**
     * Entries carry the semester key in "k" and its label in "v". The list stays empty until the
     * semester request succeeds, and while it is empty the picker shows only a message.
     */
    private JSONArray semesterList=new JSONArray();
    /**
     * Sent as "semester" in every request. It starts as the userInfo-derived key and is then
     * replaced by the first list entry or by the user's pick.
     */
    private String semester = "";
    private String semesterName="";

    private Map colorMap = new HashMap<>();     // office(String) -> color(String)
    private JSONArray calendarClassValues = new JSONArray();     // [ "calendarClassName"... ]
    /**
     * A LinkedHashMap keeps keys in the order of the response. scrollToDate reads its first entry
     * as the start of the loaded range.
     */
    private Map dayMap = new LinkedHashMap();      // date -> day(JSONObject)
    /**
     * Flat row list behind dailyList, holding week headers, day headers and events in response
     * order. Each day's "index_position" is its own index in this list.
     */
    private List dailyItems = new ArrayList<>();     // [ ...日期資訊 & 行事曆事件... ]
    private String selectedDate = "";     // 選擇日期
    /**
     * Office filter for the daily view. When it is empty, the request sends every office in
     * calendarClassValues.
     */
    private Set checkedClasses = new HashSet();  // [ "scheOffice"... ]

    // --- 行事曆列表 ---
    private ConstraintLayout weeklyContent;
    private LinearLayout weeklyTitle;
    private AlleTextView weeklyName;
    private AlleTextView weeklyDateRange;
    private CheckBox showImportantCheck;
    private ImageView previousButton;
    private ImageView nextButton;

    private RecyclerView weeklyOfficeList;
    private RecyclerAdapter weeklyOfficeAdapter;

    private RecyclerView weeklyList;
    private RecyclerAdapter weeklyAdapter;

    private RecyclerView weekSelectList;
    private RecyclerAdapter weekSelectAdapter;

    /**
     * Keys are Integer week numbers taken from "k". Values hold the original entry plus "sdate"
     * and "edate" as yyyyMMdd strings. previousWeek and nextWeek wrap using its size, so they
     * assume weeks numbered 1 through size.
     */
    private Map weekMap = new HashMap<>();     // no -> week(JSONObject)
    private List weeklyItems = new ArrayList();        // [ ...行事曆事件 (所有)... ]
    private List importantWeeklyItems = new ArrayList();   // [ ...行事曆事件 (重要)... ]
    /**
     * Chosen in populateWeekSelector as the week that contains today, or the nearest end of the
     * term. The weekly tab jumps back to it whenever that tab is selected.
     */
    private int defaultWeek = 1;     // 預設周次
    /**
     * -1 means no week is chosen yet. fetchWeeklyCalendar sends nothing until the value is
     * positive, and populateWeekSelector overwrites it only while it is negative.
     */
    private int selectedWeek = -1;     // current selected week number
    /**
     * Office filter for the weekly view, kept apart from checkedClasses so each view has its own
     * selection until onTabSelected clears both.
     */
    private Set checkedOffices = new HashSet();    // [ "scheOffice"... ]

    /**
     * These four dimensions are read once in setupStyles and reused as corner radii and paddings
     * by every row binder.
     */
    private float smallRadius;
    private float mediumRadius;
    private float mediumLargeRadius;
    private float largeRadius;

    // Adapter item 類型
    private final int typeWeek = 0;
    /**
     * Each row stores one of these values under "type", and the adapters return it as the
     * RecyclerView view type. typeWeek and typeDay appear only in the daily list, typeClassHeader
     * only in the weekly list, and typeContent in both.
     */
    private final int typeDay = 1;
    private final int typeClassHeader = 2;
    private final int typeContent = 3;

    // ===========================
    // 生命週期
    // ===========================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_main);

        // All setup runs from here, including the first network request.
        initData();     // 初始化Data
    }

    /**
     * Only forwards to the superclass, so coming back to this screen does not reload any data.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    // ===========================
    // 初始化
    // ===========================

    private void initData() {

        // One catch covers every step, so an exception in any step skips all the steps after it,
        // including fetchSemesterList, and only prints a stack trace.
        try {

            // 初始化Singleton
            sessionHelper = AppGlobals.getInstance();
            sessionHelper.pushActivity(this);

            // 取得登入資料
            userInfo = AccountManager.getInstance(CalendarMainActivity.this).getCurrentUser();
            // Builds the fallback key as "<schoolYear>_<semester>". applySemesters replaces it
            // when the server returns a semester list.
            semester = String.format("%s_%s", userInfo.getSchoolYear(), userInfo.getSemester());
            // Both values must be set before setupNavigationBar, which uses semesterName as the
            // first title. setupStyles and setupListeners also depend on bindViews having filled
            // the view fields before they run.
            semesterName=String.format("%s-%s 行事曆", userInfo.getSchoolYear(), userInfo.getSemester());

            // 繫結UI
            bindViews();

            // 樣式
            setupStyles();

            // 註冊事件
            setupListeners();

            // 設定NavigationBar
            setupNavigationBar();

            // Today, in the same yyyyMMdd form as the dayMap keys. setCalendarRange later clamps
            // it into the term range.
            selectedDate =DateTools.currentTimestamp(8);
            // toggleCalendar decides between open and closed by reading this visibility, so this
            // line sets the starting state to closed, matching the down chevron.
            calendarView.setVisibility(View.GONE);

            // 取得學年期
            fetchSemesterList();   // Request API 取得學年期資訊

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a fresh NavigationBar on each call, with a back chevron, the semester title, and a
     * down-chevron title that opens the semester picker.
     */
    private void setupNavigationBar() {

        navigationBar = NavigationBar.newInstance();

        // Chevron-Left
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                view -> onBackClicked(view)
        ));

        // 設定Navigation本文
        navigationBar.setTitle(semesterName);

        // Chevron-Down
        int smallIconSize = Math.round(getResources().getDimension(R.dimen.pic_size_small_icon));
        navigationBar.setTitleIcon(R.drawable.icon_chevron_down, smallIconSize, Color.WHITE);

        // 設定Navigation區塊的監聽Listener
        navigationBar.setTitleClickListener(view -> onSemesterClicked(view));

        // 執行Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // If a fragment already sits in modeltopLayout it is replaced rather than stacked, so
        // repeated calls leave exactly one bar.
        if ( fragmentManager.findFragmentById(R.id.modeltopLayout)== null) {

            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);

        } else {

            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);

        }

        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved, where a plain commit would throw.
        fragmentTransaction.commitAllowingStateLoss();

    }

    // ===========================
    // UI樣式 & 事件
    // ===========================

    private void bindViews() {

        // 頂部分頁（週簡曆 / 日曆）
        tabContainer = (FrameLayout) findViewById(R.id.frameLayout_tab);

        // 佈局容器
        weeklyLayout = (LinearLayout) findViewById(R.id.linearLayout_weeklyCalendar);
        dailyLayout = (LinearLayout) findViewById(R.id.linearLayout_dailyCalendar);
        noDataLayout = (LinearLayout) findViewById(R.id.linearLayout_nodata);

        // --- 日曆列表 ---
        weekSwitchButton = (LinearLayout) findViewById(R.id.btn_weekSwitch);
        weekSwitchText = (AlleTextView) findViewById(R.id.tv_weekSwitch);
        weekSwitchIcon = (ImageView) findViewById(R.id.img_weekSwitch);
        todayButton = (AlleTextView) findViewById(R.id.btn_today);
        calendarView = (CalendarView) findViewById(R.id.view_calendar);
        dailyOfficeList = (RecyclerView) findViewById(R.id.recyclerView_daily_officeList);
        dailyList = (RecyclerView) findViewById(R.id.recyclerView_dailyList);

        weeklyOfficeList = (RecyclerView) findViewById(R.id.recyclerView_weekly_officeList);
        weeklyList = (RecyclerView) findViewById(R.id.recyclerView_weeklyList);
        weeklyContent = (ConstraintLayout) findViewById(R.id.constraintLayout_weeklyContent);
        weeklyTitle = (LinearLayout) findViewById(R.id.linearLayout_weeklyTitle);
        previousButton = (ImageView) findViewById(R.id.btn_previous);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        showImportantCheck = (CheckBox) findViewById(R.id.checkbox_showImportant);
        weeklyName = findViewById(R.id.tv_weeklyName);
        weeklyDateRange = findViewById(R.id.tv_weeklyDateRange);
        weekSelectList = findViewById(R.id.recyclerView_weekly_selectList);

    }

    /**
     * The radii are read before the style calls below because those calls, and every row binder
     * later, use them. ViewStyler.with is called anew for each view that gets styled.
     */
    private void setupStyles() {

        // Style
        smallRadius = ViewStyler.with(this).getDimen(R.dimen.margin_half);
        mediumRadius = ViewStyler.with(this).getDimen(R.dimen.margin);
        mediumLargeRadius = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);
        largeRadius = ViewStyler.with(this).getDimen(R.dimen.margin_double);

        // 今天按鈕
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius( smallRadius )
                .stroke(1, "#CCCCCC")
                .pressedStroke(1, "#CCCCCC")
                .padding(smallRadius, smallRadius, mediumRadius, mediumRadius)
                .applyTo( todayButton );

        // 日曆列表
        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadii( largeRadius, largeRadius,0, 0)
                .padding(0, 0, largeRadius, largeRadius)
                .applyTo( dailyList );

        // 行事曆列表
        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadii( largeRadius, largeRadius,0, 0)
                .applyTo( weeklyContent );

    }

    /** 事件聆聽 */
    private void setupListeners() {

        // 註冊返回鍵
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The back key and the left chevron both go straight to finishActivity, so neither
                // one first closes an open panel such as the date picker or the week selector.
                finishActivity();
            }
        });

        // 週次切換
        weekSwitchButton.setOnClickListener( view -> toggleCalendar(view) );

        // 今天
        todayButton.setOnClickListener(view -> onTodayClicked(view));

        // CalendarView reports a 0-based month, and onDateChanged converts it before scrolling the
        // list.
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            onDateChanged(view, year, month, dayOfMonth);
        });

        // 打開週次選擇
        weeklyTitle.setOnClickListener( view -> toggleWeekSelect(view) );

        // 上週
        previousButton.setOnClickListener( view -> previousWeek(view) );

        // 下週
        nextButton.setOnClickListener( view -> nextWeek(view) );

        // 檢視重要行事曆
        showImportantCheck.setOnCheckedChangeListener( (button, b) -> onImportantChanged(button, b) );

    }

    // --------------------------
    // UI事件處理
    // --------------------------

    /** 切換日曆狀態 (Open <-> Close) */
    private void toggleCalendar( View view ) {

        // Returns early when sessionHelper.isRapidTap() is true, leaving the picker and its icon
        // as they were.
        if ( sessionHelper.isRapidTap() ) {return;}

        // Both branches update the chevron, because the icon does not track the picker's
        // visibility by itself.
        if ( calendarView.getVisibility() == View.GONE ) {

            // Open
            calendarView.setVisibility( View.VISIBLE );
            weekSwitchIcon.setImageResource( R.drawable.icon_chevron_up );

        } else {

            // Close
            calendarView.setVisibility( View.GONE );
            weekSwitchIcon.setImageResource( R.drawable.icon_chevron_down );

        }

    }

    /** (事件) 返回今日 */
    private void onTodayClicked( View view ) {

        if ( sessionHelper.isRapidTap() ) {return;}

        long targetDate;
        long currentTime = System.currentTimeMillis();
        long minDate = calendarView.getMinDate();
        long maxDate = calendarView.getMaxDate();

        // Clamps now into the picker's range. For example, if the term ended before now,
        // targetDate becomes maxDate.
        targetDate = Math.max(minDate, Math.min(currentTime, maxDate));     // 限制在可選範圍內

        calendarView.setDate( targetDate, true, true );
        // Hides the picker directly instead of going through toggleCalendar, so it always ends
        // closed whatever its state was before.
        calendarView.setVisibility( View.GONE );
        weekSwitchIcon.setImageResource( R.drawable.icon_chevron_down );

        // Scrolls using today's unclamped date. If today has no row, scrollToDate falls back to
        // the first or last row and shows the non-teaching-week text.
        scrollToDate(DateTools.currentTimestamp(8));

    }

    /** (事件) 日期更改時的動作 */
    private void onDateChanged(CalendarView view, int year, int month, int dayOfMonth) {

        // performClick runs toggleCalendar, which hides the picker and flips the icon, subject to
        // the same rapid-tap guard. The date is then rebuilt as yyyyMMdd, adding 1 to the 0-based
        // month, so month 0 becomes "01".
        weekSwitchButton.performClick();    // Close calendar automatically.

        // yyyyMMdd
        scrollToDate( String.format("%04d%02d%02d", year, (month + 1), dayOfMonth) );

    }

    /** 切換周次選擇的打開/關閉 */
    private void toggleWeekSelect(View view) {

        // Only flips visibility. There is no rapid-tap guard here, unlike toggleCalendar.
        if(weekSelectList.getVisibility() == View.GONE) {
            weekSelectList.setVisibility(View.VISIBLE);
        } else {
            weekSelectList.setVisibility(View.GONE);
        }

    }

    /** 上週 */
    private void previousWeek(View view) {

        // Does nothing before week numbers are loaded, which is always the case for role "par",
        // since weekMap is never filled for that role.
        if ( weekMap.size() == 0 ) {return;}

        weekSelectList.setVisibility(View.GONE);

        // Wraps at the start. With 18 weeks, going back from week 1 lands on week 18.
        selectedWeek = (selectedWeek == 1) ? weekMap.size() : (selectedWeek - 1);

        // fetchWeeklyCalendar also refreshes the week selector, so the highlighted cell follows
        // the new week.
        fetchWeeklyCalendar();

    }

    /** 下週 */
    private void nextWeek(View view) {

        if ( weekMap.size() == 0 ) {return;}

        weekSelectList.setVisibility(View.GONE);

        // Wraps at the end. With 18 weeks, week 18 advances to week 1.
        selectedWeek = (selectedWeek == weekMap.size()) ? 1 : (selectedWeek + 1);

        fetchWeeklyCalendar();

    }

    /** 切換重要行事曆的打開/關閉 */
    private void onImportantChanged(CompoundButton button, boolean b) {

        // populateWeeklyList builds the full and the important lists together, so a toggle only
        // swaps which one is shown. Before the first weekly load there is no adapter yet, and
        // populateWeeklyList reads isChecked when it sets data.
        if (weeklyAdapter == null) {return;}

        if (b) {
            weeklyAdapter.setData(importantWeeklyItems);
        } else {
            weeklyAdapter.setData(weeklyItems);
        }

    }

    /**
     * (事件) 關閉頁面
     */
    private void onBackClicked(View view) {

        finishActivity();

    }

    /**
     * (事件) 打開Semester清單
     */
    private void onSemesterClicked(View view) {

        showSemesterPicker();

    }

    /** 打開Dialog: 選擇Semester */
    private void showSemesterPicker() {

        // semesterList stays empty when the semester request failed or returned no entries, so the
        // user gets a message instead of an empty chooser.
        if ( semesterList.length() == 0 ) {

            // 無選項 (Message)
            StyledDialogBuilder.with(this)
                    .setMessageText("查無可切換的學年期")
                    .setConfirmButton(getString(R.string.confirm), null)
                    .show();

            return;

        }

        // Each choice is labelled with the entry's "v", and the callback receives the chosen
        // JSONObject.
        StyledDialogBuilder.with(this)
                .setTitle("選擇學年期")
                .setJsonChoices(semesterList, "v", (dialog, which, item) -> onSemesterSelected(dialog, which, item))
                .showChoiceDialog();

    }

    /**
     *  Semester Choice被點擊後的動作 (方法綁定)
     */
    private void onSemesterSelected(DialogInterface dialog, int which, JSONObject item) {

        String value = item.optString("k");
        String newSemesterName = item.optString("v");

        // An empty key, or the semester already shown, has nothing to reload. Any other key resets
        // state and reruns the chain from the office request.
        if ( value.isEmpty() || value.equals(semester)) {return;}     // 避免點選無資料或重複選項

        changeSemester(value, newSemesterName);     // Semester改變，做後續處理
    }

    // ===========================
    // UI操作
    // ===========================

    /** (函數) 確保日期範圍在可選範圍內，並自動顯示在日曆、高亮該日期 */
    private void setCalendarRange(JSONArray calendarDateList) {

        try {

            // Uses the first and last week entries. Once hyphens are removed, each side of "~"
            // must parse as yyyyMMdd, so the range runs from the first week's start to the last
            // week's end.
            String calendarStartDate = calendarDateList.optJSONObject(0).optString("v").replaceAll("-", "");
            String[] calendarStartDateArray = calendarStartDate.split("~");
            String calendarEndDate = calendarDateList.optJSONObject(calendarDateList.length()-1).optString("v").replaceAll("-", "");
            String[] calendarEndDateArray = calendarEndDate.split("~");

            // An entry without "~" splits into one element, and the picker range is then left
            // unchanged.
            if ( calendarStartDateArray.length >= 2 && calendarEndDateArray.length >= 2 ) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                Date sD = sdf.parse(calendarStartDateArray[0]);
                Date eD = sdf.parse(calendarEndDateArray[1]);

                if ( sD != null && eD != null ) {

                    // The order of the two setters keeps the minimum from passing the maximum at
                    // any step. When the new start lies beyond the current maximum, the maximum is
                    // raised first, and otherwise the minimum is moved first.
                    if (sD.getTime() > calendarView.getMaxDate()) {
                        calendarView.setMaxDate(eD.getTime());
                        calendarView.setMinDate(sD.getTime());
                    } else {
                        calendarView.setMinDate(sD.getTime());
                        calendarView.setMaxDate(eD.getTime());
                    }

                    // Today is parsed with the same pattern, so all three values are midnights in
                    // the default time zone and compare consistently.
                    Date today = sdf.parse(DateTools.currentTimestamp(8));
                    long targetDate = (today != null)? today.getTime() : sD.getTime();
                    long minDate = sD.getTime();
                    long maxDate = eD.getTime();
                    long validDate = Math.max(minDate, Math.min(targetDate, maxDate));     // 今天落在最小/最大的範圍之外 -> 使用最小/最大; 之內 -> 使用today

                    // For example, if today is after the last week's end, validDate equals
                    // maxDate, the picker shows that last day, and selectedDate becomes that day's
                    // yyyyMMdd string for the later list scroll.
                    calendarView.setDate( validDate, false, true );
                    selectedDate = sdf.format(new Date(validDate));     // (用於滑動日曆List)

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /** (函數) 滑動日曆List至指定天 */
    private void scrollToDate(String targetDate) {

        // Stored even when the date has no row, so the next populateDailyList reload scrolls to
        // the same target.
        selectedDate = targetDate;     // 選擇的日期
        JSONObject day = (JSONObject) dayMap.get( selectedDate );
        int index;

        if ( day != null ) {

            // The row index recorded when populateDailyList added this day. It matches the adapter
            // only until dailyItems is rebuilt.
            index  = day.optInt("index_position");
            int weekNo = day.optInt("weekno");

            // Shows the week number followed by 週, so weekno 5 shows "5週".
            weekSwitchText.setText( String.format("%s週", weekNo) );

            LinearLayoutManager layoutManager = (LinearLayoutManager) dailyList.getLayoutManager();

            if (layoutManager != null) {

                // A custom scroller is used because default smooth scrolling stops as soon as the
                // row is visible. SNAP_TO_START brings the day header to the top of the list.
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(this) {
                    @Override
                    protected int getVerticalSnapPreference() {
                        return SNAP_TO_START;     // 對齊項目頂端
                    }
                };

                smoothScroller.setTargetPosition(index);
                layoutManager.startSmoothScroll(smoothScroller);

            }

        } else {

            weekSwitchText.setText( "本日非教學週" );

            // This branch reads the first entry of dayMap, so it returns early when no day has
            // been loaded. Fixed-width yyyyMMdd strings compare in date order, so compareTo
            // suffices. Any date not before the first day, including one between listed days, goes
            // to the last item.
            if ( dayMap.isEmpty() ) {return;}

            JSONObject firstDay = (JSONObject) ((Map.Entry) dayMap.entrySet().iterator().next()).getValue();

            // For example, a date earlier than the first day's "date" compares negative and
            // scrolls to row 0, and any later missing date scrolls to the last row.
            if ( selectedDate.compareTo( firstDay.optString("date") ) < 0 ) {
                index = 0;      // 在日曆範圍之前，跳至首頁
                dailyList.smoothScrollToPosition( index );
            } else {
                index = dailyAdapter.getItemCount()-1;     // 在日曆範圍之後，跳至末頁
                dailyList.smoothScrollToPosition( index );
            }

        }

    }

    /** (函數) 切換 semester */
    private void changeSemester(String value, String newSemesterName) {

        // 更新狀態
        semester = value;
        // Every cache tied to the old semester is emptied below. populateOfficeTabs,
        // populateWeekSelector and the event fetches rebuild them.
        semesterName = newSemesterName;

        setNavigationTitle( newSemesterName );

        calendarClassValues = new JSONArray();
        colorMap.clear();
        checkedClasses.clear();
        checkedOffices.clear();
        dayMap.clear();
        weekMap.clear();

        // Setting selectedWeek back to -1 lets populateWeekSelector pick the new term's default
        // week. selectedDate returns to today so setCalendarRange can clamp it again.
        selectedDate = DateTools.currentTimestamp(8);
        defaultWeek = 1;
        selectedWeek = -1;

        // UI reset
        weekSwitchText.setText("");     // e.g. 1週
        weekSwitchIcon.setImageResource( R.drawable.icon_chevron_down );
        calendarView.setVisibility(View.GONE);
        weekSelectList.setVisibility(View.GONE);
        // Showing weeklyList and hiding noDataLayout undo any no-data state left by the previous
        // semester.
        weeklyList.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);

        // Starts the chain at the office request, skipping fetchSemesterList, because the choices
        // themselves are unchanged.
        fetchOfficeList();     // 取得科室清單

    }

    // ===========================
    // 後端API呼叫
    // ===========================

    /**
     * 取得Semester資訊
     * APIs:
     * b/calendar/{router}/{auth}/calendar001/r/form1_body1_seyearSesem
     * */
    private void fetchSemesterList() {

        try {

            // ProgressDialog - 開始
            showLoading( getString(R.string.loading) );

            // Each of the five endpoints here passes its route template through
            // CalendarUtil.toCalendarKey before building the request.
            String routerName = "b/calendar/{router}/{auth}/calendar001/r/form1_body1_seyearSesem";
            String router = CalendarUtil.toCalendarKey(routerName);

            // The chain goes on only from inside the callbacks below, so nothing after this
            // statement waits for the response.
            new ApiRequest(sessionHelper.getTargetUrlBase(), router)
                    .setAccessToken(sessionHelper.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extras) {

                    AppLog.debug("API_SUCCESS", "form1_body1_seyearSesem = " + data.toString());

                    try {
                        // A failure while applying the list is logged and ignored, so the office
                        // request still runs.
                        applySemesters(data);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // Runs whether or not applySemesters succeeded, using whichever semester key
                    // is current at that point.
                    fetchOfficeList();

                }

                @Override
                public void onError(String error) {

                    AppLog.debug("API_FAIL", "form1_body1_seyearSesem = " + error);

                    // A failed semester request is not shown to the user. The page still loads
                    // with the userInfo-derived key, and the picker later reports that there are
                    // no choices.
                    fetchOfficeList();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void applySemesters(JSONArray list) {

        // The response becomes the picker list, and its first entry becomes the active semester,
        // overriding the userInfo-derived key. An empty list changes only semesterList.
        semesterList = list;

        // Set the first schSemester in schSemesterList as default.
        JSONObject data = semesterList.optJSONObject(0);

        if ( data != null ) {
            semester = data.optString("k");     // key (default first)
            semesterName = data.optString("v");
            setNavigationTitle( semesterName );     // 設定NavigationBar標題 (調整Semester之後)
        }

    }

    /**
     * 取得科室清單
     * APIs:
     * b/calendar/{router}/{auth}/calendar001/r/form1_body2_depts
     * */
    private void fetchOfficeList() {

        try {

            // ProgressDialog - 開始
            showLoading( getString(R.string.loading) );

            JSONObject payload = new JSONObject();
            payload.put("semester", semester);

            String routerName = "b/calendar/{router}/{auth}/calendar001/r/form1_body2_depts";
            String router = CalendarUtil.toCalendarKey(routerName);

            new ApiRequest(sessionHelper.getTargetUrlBase(), router)
                    .setPayload(payload)
                    .setAccessToken(sessionHelper.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extras) {

                    AppLog.debug("API_SUCCESS", "form1_body2_depts = " + data.toString());

                    try {

                        // populateOfficeTabs continues the chain by calling fetchWeekNumbers at
                        // its end.
                        populateOfficeTabs(data);

                    } catch( Exception e) {
                        e.printStackTrace();
                        dismissLoading();     // ProgressDialog - 結束
                    }

                }

                @Override
                public void onError(String error) {

                    // An office-request error ends the chain. The error text is shown, the dialog
                    // closes, and no week or event request follows.
                    AppLog.debug("API_FAIL", "form1_body2_depts = " + error);

                    // ProgressDialog - 結束
                    dismissLoading();

                    StyledDialogBuilder.with(CalendarMainActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessageText( error )
                            .show();

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void populateOfficeTabs(JSONArray data) {

        try {

            List dailyOfficeTabs = new ArrayList();     // 日科室清單
            List weeklyOfficeTabs = new ArrayList();     // 行事曆科室清單

            // Colours and the all-offices list are rebuilt from this response, so both follow the
            // server's order.
            colorMap.clear();     // 科室對應顏色刷新
            calendarClassValues = new JSONArray();

            for (int i = 0; i < data.length(); i++) {

                JSONObject o = data.getJSONObject(i);
                String office = o.optString("v");

                // Offices are keyed by their "v" label, so two entries with the same label share
                // one key, and the later entry's colour wins.
                colorMap.put( office, palette[i % palette.length] );     // 建立office對應color Map

                // The list sent when no office is checked. It also fixes the group order in
                // populateWeeklyList.
                calendarClassValues.put( office );     // 全部科室清單

                // Each tab list gets its own copy through a JSON string round-trip, so the two
                // adapters never share row objects.
                dailyOfficeTabs.add( new JSONObject(o.toString()) );
                weeklyOfficeTabs.add( new JSONObject(o.toString()) );

            }

            // 日科室清單
            dailyOfficeList.setLayoutManager( new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) );

            dailyOfficeAdapter = new RecyclerAdapter(
                    this,
                    R.layout.item_calendar_office_tab,
                    (holder, o, pos) -> bindDailyOfficeTab(holder, o, pos)
            );

            dailyOfficeList.setAdapter(dailyOfficeAdapter);
            dailyOfficeAdapter.setData(dailyOfficeTabs);

            // 行事曆科室清單
            weeklyOfficeList.setLayoutManager( new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) );

            weeklyOfficeAdapter = new RecyclerAdapter(this,
                    R.layout.item_calendar_office_tab,
                    (holder, o, pos) -> bindWeeklyOfficeTab(holder, o, pos)
            );

            weeklyOfficeList.setAdapter(weeklyOfficeAdapter);
            weeklyOfficeAdapter.setData(weeklyOfficeTabs);

            // Week numbers are requested only after colorMap and both office adapters exist,
            // because event rows look up colours and onTabSelected refreshes both adapters.
            fetchWeekNumbers();     // 取得週次資料

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取得週次資料
     * APIs:
     * b/calendar/{router}/{auth}/calendar001_m2/r/form1_body6_weeknoList
     * */
    private void fetchWeekNumbers() {

        try {

            // showLoading does nothing while the dialog is already open, so the whole chain keeps
            // a single dialog up until an event fetch finishes or fails.
            showLoading( getString(R.string.loading) );

            JSONObject payload = new JSONObject();
            payload.put("semester", semester);

            String routerName = "b/calendar/{router}/{auth}/calendar001_m2/r/form1_body6_weeknoList";
            String router = CalendarUtil.toCalendarKey(routerName);

            new ApiRequest(sessionHelper.getTargetUrlBase(), router)
                    .setPayload(payload)
                    .setAccessToken(sessionHelper.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extras) {

                    AppLog.debug("API_SUCCESS", "form1_body6_weeknoList = " + data.toString());

                    try {

                        // An empty week list means the semester has no calendar. The dialog closes
                        // and the no-data panel is shown.
                        if ( data.length() > 0 ) {

                            // The range is set before the lists are built, so selectedDate already
                            // holds the clamped day when populateDailyList scrolls.
                            setCalendarRange(data);

                            // For role "par", weekMap stays empty and the week arrows do nothing.
                            if ( !"par".equals( userInfo.getRole() ) ) {
                                populateWeekSelector( data );     // 家長角色沒有週簡曆
                            }

                            showTabs( selectedTab );     // 顯示頂層Tab
                            // Called directly, right after showTabs, to start the event request
                            // for the remembered tab.
                            onTabSelected( selectedTab );     // 處理目前選中的Tab

                        } else {

                            dismissLoading();     // ProgressDialog - 結束
                            noDataLayout.setVisibility(View.VISIBLE);

                        }

                    } catch( Exception e) {
                        e.printStackTrace();
                        dismissLoading();     // ProgressDialog - 結束
                    }

                }

                @Override
                public void onError(String error) {

                    AppLog.debug("API_FAIL", "form1_body6_weeknoList = " + error);

                    // ProgressDialog - 結束
                    dismissLoading();

                    // On error the no-data panel is shown as well as the message, since no tab or
                    // list gets built.
                    noDataLayout.setVisibility(View.VISIBLE);

                    StyledDialogBuilder.with(CalendarMainActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessageText( error )
                            .show();

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取得行事曆 (After get week no.)
     * APIs:
     * b/calendar/{router}/{auth}/calendar001/r/table1
     * */
    private void fetchWeeklyCalendar() {

        try {

            // Redraws the week selector so bindWeekSelectItem moves the highlight to selectedWeek.
            // This happens even when the range check below skips the request.
            weekSelectAdapter.notifyDataSetChanged();     // UI刷新

            AppLog.debug(simpleClassName, "selectedWeek = " + selectedWeek);

            if ( selectedWeek > 0 ) {     // == -1: 尚未取得週次資料

                // A week missing from weekMap falls back to an empty object, so sdate and edate
                // become empty strings instead of throwing.
                String selectedWeekSdate = ((JSONObject) weekMap.getOrDefault(selectedWeek, new JSONObject())).optString("sdate");
                String selectedWeekEdate = ((JSONObject) weekMap.getOrDefault(selectedWeek, new JSONObject())).optString("edate");

                // e.g. 第1週
                weeklyName.setText(String.format("第%s週", selectedWeek ));
                // e.g. 03月01日~03月07日
                weeklyDateRange.setText( String.format("%s~%s", DateTools.formatDate(selectedWeekSdate, "MM月dd日"), DateTools.formatDate(selectedWeekEdate, "MM月dd日")) );

                JSONObject payload = new JSONObject();
                payload.put("semester", semester);
                // sweekno and eweekno are equal, so the request covers exactly the selected week.
                payload.put("sweekno", selectedWeek);
                payload.put("eweekno", selectedWeek);
                // The checked offices are sent when there are any. Otherwise every office from the
                // office list is sent, so an empty filter means all offices.
                if ( checkedOffices.size() > 0 ) {
                    payload.put("calendarClassNames", new JSONArray(checkedOffices));
                } else {
                    payload.put("calendarClassNames", calendarClassValues);
                }

                String routerName = "b/calendar/{router}/{auth}/calendar001/r/table1";
                String router = CalendarUtil.toCalendarKey(routerName);

                new ApiRequest(sessionHelper.getTargetUrlBase(), router)
                        .setPayload(payload)
                        .setAccessToken(sessionHelper.getAccessToken())
                        .executeRequest("GET", new ApiRequest.ResultCallback() {

                    @Override
                    public void onSuccess(JSONArray data, JSONObject extras) {

                        AppLog.debug("API_SUCCESS", "getCalendarWeeklyList = " + data.toString());

                        try {
                            populateWeeklyList(data);
                        } catch( Exception e) {
                            e.printStackTrace();
                        } finally {
                            // finally closes the dialog even if building the rows throws.
                            dismissLoading();
                        }

                    }

                    @Override
                    public void onError(String error) {

                        AppLog.debug("API_FAIL", "getCalendarWeeklyList = " + error);

                        dismissLoading();

                        StyledDialogBuilder.with(CalendarMainActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText( error )
                                .show();

                    }

                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取得日曆
     * APIs:
     * b/calendar/{router}/{auth}/calendar001/r/table2
     * */
    private void fetchDailyCalendar() {

        try {

            // There is no showLoading here. On first load the chain's dialog is still open, and
            // reloads from office toggles run without one.
            JSONObject payload = new JSONObject();
            payload.put("semester", semester);
            // Asks for weeks 1 through 30 in one request, so the whole range is loaded at once for
            // scrolling.
            payload.put("sweekno", 1);
            payload.put("eweekno", 30);
            // Same rule as the weekly request, but using the daily filter checkedClasses.
            if ( checkedClasses.size() > 0 ) {
                payload.put("calendarClassNames", new JSONArray(checkedClasses));
            } else {
                payload.put("calendarClassNames", calendarClassValues);
            }

            String routerName = "b/calendar/{router}/{auth}/calendar001/r/table2";
            String router = CalendarUtil.toCalendarKey(routerName);

            new ApiRequest(sessionHelper.getTargetUrlBase(), router)
                    .setPayload(payload)
                    .setAccessToken(sessionHelper.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extras) {

                    AppLog.debug("API_SUCCESS", "getCalendarDailyList = " + data.toString());

                    try {
                        populateDailyList(data);
                    } catch( Exception e) {
                        e.printStackTrace();
                    } finally {
                        dismissLoading();
                    }

                }

                @Override
                public void onError(String error) {

                    AppLog.debug("API_FAIL", "getCalendarDailyList = " + error);

                    dismissLoading();

                    StyledDialogBuilder.with(CalendarMainActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessageText( error )
                            .show();

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ===========================
    // API response處理
    // ===========================

    private void populateDailyList(JSONArray scheWeekInfos) {

        try {

            // Both are cleared together, because each day's index_position is valid only for the
            // dailyItems built in this pass.
            dayMap.clear();     // 日曆內天的KV
            dailyItems.clear();     // 日曆 List Data

            for ( int i = 0; i < scheWeekInfos.length(); i++ ) {

                JSONObject week = scheWeekInfos.optJSONObject(i);
                JSONArray days = week.optJSONArray("dayInfos");

                // Only week entries whose isWeek is "1" produce rows. Other entries, and all of
                // their days, are skipped.
                if ( "1".equals( week.optString("isWeek") ) ) {

                    // dayInfos is removed after it was read into days, so the week row keeps only
                    // header fields. This modifies the response object itself.
                    week.remove("dayInfos");
                    week.put("type", typeWeek);

                    dailyItems.add( week );

                    for ( int j = 0; j < days.length(); j++ ) {

                        JSONObject day = days.optJSONObject(j);
                        String isWeekDay = day.optString("isWeek");
                        String date = day.optString("date");
                        // A missing event array counts as empty, so the day still gets its header
                        // row.
                        JSONArray calendarEvents = day.optJSONArray("calendarEvents") == null ? new JSONArray() : day.optJSONArray("calendarEvents") ;

                        // A day is kept only when its own isWeek is "0". Other days get no row and
                        // no dayMap entry, so scrollToDate treats them as dates outside the list.
                        if ( "0".equals( isWeekDay ) ) {     // isWeekDay

                            day.remove("calendarEvents");
                            day.put("type", typeDay);
                            // Read before the add, so the value equals this day's own index. For
                            // example: week header at 0, a day at 1 with two events at 2 and 3,
                            // and the next day at 4.
                            day.put("index_position", dailyItems.size());     // daily item的 index position
                            // Only the day at the final position of dayInfos is flagged. If that
                            // day was skipped, no day in this week carries the flag.
                            if ( j == days.length()-1 ) {
                                day.put("isLast", true);
                            }

                            dailyItems.add( day );

                            dayMap.put( date, day );     // 日曆內天的KV

                            // dailyCalendarEvents
                            for ( int k = 0; k < calendarEvents.length(); k++ ) {

                                JSONObject event = calendarEvents.optJSONObject(k);

                                event.put("type", typeContent);
                                // Flags the last event of each day, so bindDailyItem can add a
                                // bottom gap after the group.
                                if ( k == calendarEvents.length()-1 ) {
                                    event.put("isLast", true);
                                }

                                dailyItems.add(event);

                            }

                        }

                    }

                }

            }

            // UI Binder (RecyclerView)
            dailyList.setLayoutManager( new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) );

            // A new adapter is built on every reload. getItemViewType reads each row's stored
            // "type", and getLayoutId treats any type other than week or day as an event row.
            dailyAdapter = new RecyclerAdapter(
                    this,
                    new RecyclerAdapter.ViewTypeProvider() {

                        @Override
                        public int getLayoutId(int viewType) {
                            if ( viewType == typeWeek ) {
                                return R.layout.item_calendar_header_week;
                            } else if ( viewType == typeDay ) {
                                return R.layout.item_calendar_header_day;
                            } else {
                                return R.layout.item_calendar_content;
                            }
                        }

                        @Override
                        public int getItemViewType(int position) {
                            JSONObject o = (JSONObject) dailyItems.get(position);
                            return o.optInt("type");
                        }

                    },
                    (holder, o, pos) -> bindDailyItem(holder, o, pos)
            );

            dailyList.setAdapter(dailyAdapter);
            dailyAdapter.setData(dailyItems);

            // Scrolls after setData, so the recorded index positions match the adapter's rows.
            scrollToDate( selectedDate );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void populateWeeklyList(JSONArray scheWeekOfYearInfos) {

        try {

            weeklyItems.clear();
            importantWeeklyItems.clear();

            Map calendarEventsByClass = new LinkedHashMap();     // Map( calendar class -> events(got) )
            Map importantEventsByClass = new LinkedHashMap();     // Map( calendar class -> important events )

            // Groups are created up front in calendarClassValues order, so the weekly list follows
            // the office order, not the order of events in the response.
            for (int i = 0; i < calendarClassValues.length(); i++) {     // Map( calendar class -> events )

                String calendarClassName = calendarClassValues.optString(i);

                calendarEventsByClass.put( calendarClassName, new ArrayList() );
                importantEventsByClass.put( calendarClassName, new ArrayList() );

            }

            for ( int i = 0; i < scheWeekOfYearInfos.length(); i++ ) {

                // Each event is copied, so the response array is left unchanged.
                JSONObject item = new JSONObject( scheWeekOfYearInfos.optJSONObject(i).toString() );
                String calendarClassName = item.optString("calendarClassName");
                // A missing "important" counts as "0".
                String isImportant = item.optString("important", "0");

                item.put("type", typeContent);

                if ( "1".equals(isImportant) ) {
                    // "no" is the 1-based position within the office group, counted separately in
                    // each list. For example, events A (important), B and C (important) in one
                    // office are numbered 1, 2, 3 in the full list and 1, 2 in the important list.
                    item.put("no", ((List) importantEventsByClass.get(calendarClassName)).size()+1);
                    ((List) importantEventsByClass.get(calendarClassName)).add( new JSONObject(item.toString()) );
                }

                // This put overwrites the important-list number, and a second copy is made right
                // after. Without the copies, both lists would share one object and one number.
                item.put("no", ((List) calendarEventsByClass.get(calendarClassName)).size()+1);
                ((List) calendarEventsByClass.get(calendarClassName)).add( new JSONObject(item.toString()) );

            }

            Iterator iterator = calendarEventsByClass.entrySet().iterator();

            // Map( calendar class -> events )
            while (iterator.hasNext()) {

                Map.Entry pair = (Map.Entry) iterator.next();

                // Offices with no events get no header, in both loops.
                if (((List) pair.getValue()).size() > 0) {

                    JSONObject header = new JSONObject();
                    header.put("type", typeClassHeader);
                    header.put("calendarClassName", pair.getKey());

                    weeklyItems.add(header);

                    weeklyItems.addAll( (Collection) pair.getValue() );

                }

            }

            iterator = importantEventsByClass.entrySet().iterator();

            // Map( calendar class -> important events )
            while (iterator.hasNext()) {

                Map.Entry pair = (Map.Entry) iterator.next();

                if (((List) pair.getValue()).size() > 0) {

                    JSONObject header = new JSONObject();
                    header.put("type", typeClassHeader);
                    header.put("calendarClassName", pair.getKey());

                    importantWeeklyItems.add(header);

                    importantWeeklyItems.addAll( (Collection) pair.getValue() );

                }

            }

            // UI Binder (RecyclerView)
            weeklyList.setLayoutManager( new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) );

            // getItemViewType reads whichever list matches the checkbox, so it must agree with the
            // list handed to setData below and in onImportantChanged.
            weeklyAdapter = new RecyclerAdapter(
                    this,
                    new RecyclerAdapter.ViewTypeProvider() {
                        @Override
                        public int getLayoutId(int viewType) {
                            if ( viewType == typeClassHeader ) {
                                return R.layout.item_calendar_weekly_header;
                            } else {
                                return R.layout.item_calendar_weekly_content;
                            }
                        }

                        @Override
                        public int getItemViewType(int position) {
                            JSONObject o = showImportantCheck.isChecked() ? (JSONObject) importantWeeklyItems.get(position) : (JSONObject) weeklyItems.get(position);
                            return o.optInt("type");
                        }

                    },
                    (holder, o, pos) -> bindWeeklyItem(holder, o, pos)
            );

            weeklyList.setAdapter(weeklyAdapter);

            // Respects a checkbox that was ticked before this load.
            if ( showImportantCheck.isChecked() ) {
                weeklyAdapter.setData(importantWeeklyItems);
            } else {
                weeklyAdapter.setData(weeklyItems);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** (函數) 填入週次選單 */
    private void populateWeekSelector(JSONArray data) {

        try {

            weekMap.clear();
            List selectOptions = new ArrayList();

            for (int i = 0; i < data.length(); i++) {

                JSONObject o = data.getJSONObject(i);

                int no = o.optInt("k");     // weekno
                // As in setCalendarRange, "v" loses its hyphens and splits on "~" into yyyyMMdd
                // start and end strings. Being fixed-width digits, these compare in date order as
                // plain strings.
                String[] dateRange = o.optString("v").replaceAll("-", "" ).split("~");
                String s_date = dateRange[0];
                String e_date = dateRange[1];

                o.put("sdate", s_date);
                o.put("edate", e_date);

                // weekMap and the selector each get their own copy, and both carry the added sdate
                // and edate.
                weekMap.put(no, new JSONObject(o.toString()) );     // Map( weekno -> week info )
                selectOptions.add(new JSONObject(o.toString()) );

                // Every entry is tested and later matches overwrite earlier ones. With weeks 1 to
                // 3: today inside week 2 gives 2, before week 1 gives 1, and after week 3 gives 3.
                // A date between two weeks keeps the earlier value.
                if (i == 0 && DateTools.currentTimestamp(8).compareTo(s_date) < 0) {     // (1) 當日期小於第一週的日期 -> 預設第一週做為初始值

                    defaultWeek = 1;

                } else if ( i == data.length()-1 && DateTools.currentTimestamp(8).compareTo(e_date) > 0 ) {     // (2) 當日期大於最後一週的日期 -> 預設最後一週做為初始值

                    defaultWeek = no;

                } else if (DateTools.currentTimestamp(8).compareTo(s_date) >= 0
                        && DateTools.currentTimestamp(8).compareTo(e_date) <= 0) {     // (3) 在中間：假如日期在s_date~e_date之間 -> 預設該周次

                    defaultWeek = no;

                }

            }

            // UI event handler
            weekSelectList.setLayoutManager( new GridLayoutManager(this, 2) );

            weekSelectAdapter = new RecyclerAdapter(this,
                    R.layout.item_calendar_weekly_select,
                    (holder, o, pos) -> bindWeekSelectItem(holder, o, pos)
            );

            weekSelectList.setAdapter(weekSelectAdapter);
            weekSelectAdapter.setData(selectOptions);

            // Only a fresh or reset selectedWeek of -1 takes the default here. onTabSelected still
            // resets the weekly tab to defaultWeek on every selection.
            if ( weekMap.size() > 0 && selectedWeek < 0 ) {
                selectedWeek = defaultWeek;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ===========================
    // RecyclerAdapter binder
    // ===========================

    private void bindDailyItem(ItemHolder holder, JSONObject o, int pos) {

        // The view type comes from the row's stored "type", through the adapter's provider.
        int viewType = dailyAdapter.getItemViewType(pos);
        LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);

        if ( viewType == typeWeek ) {     // isWeek= 1

            AlleTextView weekNo = (AlleTextView) holder.getView(R.id.tv_weekName);
            AlleTextView dateRange = (AlleTextView) holder.getView(R.id.tv_weekDateRange);

            String week = o.optString("weekno");
            String startDate = o.optString("sdate");
            String endDate = o.optString("edate");

            // Style
            ViewStyler.with(this)
                    .backgroundColor("#E6EDFA")
                    .cornerRadius( smallRadius )
                    .padding(smallRadius, smallRadius, mediumLargeRadius, mediumLargeRadius)
                    .applyTo( layout );
            // 標題Margin top
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // The first row gets a smaller top gap (margin_double) than later week headers
            // (margin_triple). It is set on every bind because rows are recycled.
            int topMargin = pos == 0 ? Math.round( getResources().getDimension(R.dimen.margin_double) ) : Math.round( getResources().getDimension(R.dimen.margin_triple) );
            layoutParams.topMargin = topMargin;

            // UI
            weekNo.setText( String.format("第%s週", week) );
            dateRange.setText( String.format("%s~%s", DateTools.formatDate(startDate, "MM月dd日"), DateTools.formatDate(endDate, "MM月dd日")) );

        } else if ( viewType == typeDay ) {     // isWeekDay= 0

            AlleTextView tvDate = (AlleTextView) holder.getView(R.id.tv_dayName);
            TextView tvStatus = (AlleTextView) holder.getView(R.id.tv_dayStatus);

            String date = o.optString("date");
            String isWork = o.optString("iswork");
            String isClass = o.optString("isclass");
            String partialNoClass = o.optString("partialNoClass");
            boolean isLast = o.optBoolean("isLast");

            // Margin bottom
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // Set on every bind, 0 included, because a recycled row would otherwise keep the
            // margin from an earlier day.
            int bottomMargin = isLast ? Math.round( getResources().getDimension(R.dimen.margin_double) ) : 0;
            layoutParams.bottomMargin = bottomMargin;

            // UI
            String status = "";

            if ( "0".equals(isWork) ) {
                status += "不上班";
            } else if ( "1".equals(isWork) ) {
                status += "全天班";
            } else if ( "2".equals(isWork) ) {
                status += "上午班";
            } else if ( "3".equals(isWork) ) {
                status += "下午班";
            }

            // 上班/上*堂課
            if ( "0".equals(isClass) ) {
                // isclass "0" is checked before partialNoClass, so a no-class day never shows the
                // partial text, and unknown codes leave just "/". For example, iswork "1" with
                // isclass "2" gives "全天班/上午課".
                status += "/不上課";
            } else if ( "1".equals(partialNoClass) ) {
                status += "/部分不上課";
            } else if ( "1".equals(isClass) ) {
                status += "/全天課";
            } else if ( "2".equals(isClass) ) {
                status += "/上午課";
            } else if ( "3".equals(isClass) ) {
                status += "/下午課";
            } else {
                status += "/";
            }

            // Dates for which DateTools.dayOfWeek returns 0 or 6 get the alternate colour. Both
            // branches set a colour so recycled rows do not keep the wrong one.
            if ( DateTools.dayOfWeek(date) == 0 || DateTools.dayOfWeek(date) == 6 ) {
                tvDate.setTextColor( Color.parseColor("#3E8039") );
            } else {
                tvDate.setTextColor( Color.parseColor("#222222") );
            }
            tvDate.setText( DateTools.formatDate(date, "MM月dd日 星期E") );
            tvStatus.setText( status );

        } else {     // typeContent

            View typeView = holder.getView(R.id.view_type);
            AlleTextView tvContent = (AlleTextView) holder.getView(R.id.tv_content);

            // The event dot uses the office colour, with a fixed fallback for offices missing from
            // colorMap.
            String scheOffice = o.optString("calendarClassName");
            String calendarContent = o.optString("calendarContent");
            String important = o.optString("important");
            boolean isLast = o.optBoolean("isLast");

            // margin bottom
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            int bottomMargin = isLast ? Math.round( getResources().getDimension(R.dimen.margin_double) ) : 0;
            layoutParams.bottomMargin = bottomMargin;

            // Style
            ViewStyler.with(this)
                    .backgroundColor( (String) colorMap.getOrDefault(scheOffice, "#454545") )
                    .cornerRadius( 50 )
                    .applyTo( typeView );

            // UI
            tvContent.setText( calendarContent );

            // Important styling is left off for role "par". Both branches set typeface and colour
            // because recycled rows keep their earlier values.
            if ( "1".equals(important) && !"par".equals( userInfo.getRole() ) ) { tvContent.setTypeface(null, Typeface.BOLD);
                tvContent.setTextColor( Color.parseColor("#C44848") );
            } else {
                tvContent.setTypeface(null, Typeface.NORMAL);
                tvContent.setTextColor( Color.parseColor("#454545") );
            }

        }

    }

    private void bindDailyOfficeTab(ItemHolder holder, JSONObject o, int pos) {

        try {

            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            ImageView checkImg = (ImageView) holder.getView(R.id.img_check);
            AlleTextView officeName = (AlleTextView) holder.getView(R.id.tv_officeName);

            String scheOffice = o.optString("v");
            // The checked state is read from checkedClasses at bind time, so the
            // notifyDataSetChanged after a toggle redraws every tab correctly.
            boolean isCheck = checkedClasses.contains(scheOffice);
            String color = (String) colorMap.getOrDefault(scheOffice, "#454545");

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // Gaps appear only between tabs: the first tab has no left margin and the last has no
            // right margin.
            int leftMargin = pos == 0 ? 0 : Math.round( getResources().getDimension(R.dimen.margin) );
            layoutParams.leftMargin = leftMargin;
            int rightMargin = pos == dailyOfficeAdapter.getItemCount()-1 ? 0 : Math.round( getResources().getDimension(R.dimen.margin) );
            layoutParams.rightMargin = rightMargin;
            officeName.setTextColor( Color.parseColor(color) );

            checkImg.setImageTintList(ColorStateList.valueOf( Color.parseColor(color) ));     // 設定圖片tint顏色

            if ( isCheck ) {

                // Style: checked
                checkImg.setVisibility(View.VISIBLE);
                ViewStyler.with(this)
                        .backgroundColor( ViewStyler.withAlpha(color, 0.80f, true) )
                        .cornerRadius( smallRadius )
                        .stroke( 1, color )
                        .pressedStroke( 1, color )
                        .padding(smallRadius, smallRadius, mediumRadius, mediumRadius)
                        .applyTo( layout );

            } else {

                // Style: unchecked
                checkImg.setVisibility(View.GONE);
                ViewStyler.with(this)
                        .backgroundColors("#FFFFFF", "#E8E8E8")
                        .cornerRadius( smallRadius )
                        .padding(smallRadius, smallRadius, mediumRadius, mediumRadius)
                        .applyTo( layout );

            }

            officeName.setText( scheOffice );

            // isCheck is captured on each bind. Each toggle causes a rebind, so the next click
            // sees the new state.
            layout.setOnClickListener( view -> toggleDailyOffice(isCheck, scheOffice, view) );

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /** Daily office tab點擊 */
    private void toggleDailyOffice( boolean isCheck, String scheOffice, View view ) {

        try {

            // Unchecking the last office empties the set, and the request then asks for all
            // offices.
            if (isCheck) {
                checkedClasses.remove(scheOffice);
            } else {
                checkedClasses.add(scheOffice);
            }

            dailyOfficeAdapter.notifyDataSetChanged();     // 更新UI

            // Reloads at once without a loading dialog. The result replaces dailyItems and scrolls
            // back to selectedDate.
            fetchDailyCalendar();     // API: 取得行事曆 (after update selected office)

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void bindWeeklyOfficeTab(ItemHolder holder, JSONObject o, int pos) {

        try {

            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            ImageView checkImg = (ImageView) holder.getView(R.id.img_check);
            AlleTextView officeName = (AlleTextView) holder.getView(R.id.tv_officeName);

            String scheOffice = o.optString("v");
            // Works like the daily tab but checks checkedOffices, so each view keeps its own
            // selection.
            boolean isCheck = checkedOffices.contains(scheOffice);
            String color = (String) colorMap.getOrDefault(scheOffice, "#454545");

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            int leftMargin = pos == 0 ? 0 : Math.round( getResources().getDimension(R.dimen.margin) );
            layoutParams.leftMargin = leftMargin;
            int rightMargin = pos == weeklyOfficeAdapter.getItemCount()-1 ? 0 : Math.round( getResources().getDimension(R.dimen.margin) );
            layoutParams.rightMargin = rightMargin;
            officeName.setTextColor( Color.parseColor(color) );

            checkImg.setImageTintList(ColorStateList.valueOf( Color.parseColor(color) ));

            // Style
            if ( isCheck ) {     // checked

                checkImg.setVisibility(View.VISIBLE);
                ViewStyler.with(this)
                        .backgroundColor( ViewStyler.withAlpha(color, 0.80f, true) )
                        .cornerRadius( smallRadius )
                        .stroke( 1, color )
                        .pressedStroke( 1, color )
                        .padding(smallRadius, smallRadius, mediumRadius, mediumRadius)
                        .applyTo( layout );

            } else {     // unchecked

                checkImg.setVisibility(View.GONE);
                ViewStyler.with(this)
                        .backgroundColors("#FFFFFF", "#E8E8E8")
                        .cornerRadius( smallRadius )
                        .padding(smallRadius, smallRadius, mediumRadius, mediumRadius)
                        .applyTo( layout );

            }

            officeName.setText( scheOffice );

            layout.setOnClickListener(view -> toggleWeeklyOffice(isCheck, scheOffice, view));

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /** weekly office tab點擊 */
    private void toggleWeeklyOffice( boolean isCheck, String scheOffice, View view ) {

        try {

            if ( isCheck ) {
                checkedOffices.remove(scheOffice);
            } else {
                checkedOffices.add(scheOffice);
            }

            weeklyOfficeAdapter.notifyDataSetChanged();     // UI 更新

            // Reloads only the current week. While selectedWeek is still -1, nothing is requested.
            fetchWeeklyCalendar();     // API 取得行事曆 (after update selected office)

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void bindWeeklyItem(ItemHolder holder, JSONObject o, int pos) {

        int viewType = weeklyAdapter.getItemViewType(pos);
        LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);

        if ( viewType == typeClassHeader ) {     // header item

            View typeView = holder.getView(R.id.view_type);
            AlleTextView deptName = (AlleTextView) holder.getView(R.id.tv_deptName);

            String scheOffice = o.optString("calendarClassName");

            // first header top-Margin
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // The first header sits closer to the top (margin_plus_half) than later group headers
            // (margin_triple).
            int topMargin = pos == 0 ? Math.round( getResources().getDimension(R.dimen.margin_plus_half) ) : Math.round( getResources().getDimension(R.dimen.margin_triple) );
            layoutParams.topMargin = topMargin;

            // Style
            ViewStyler.with(this)
                    .backgroundColor( (String) colorMap.getOrDefault(scheOffice, "#454545") )
                    .cornerRadius( 50 )
                    .applyTo( typeView );

            deptName.setText( scheOffice );
            deptName.setTextColor( Color.parseColor( (String) colorMap.getOrDefault(scheOffice, "#454545") ) );     // 科室顏色

        } else {

            AlleTextView tvIndex = (AlleTextView) holder.getView(R.id.tv_no);
            AlleTextView tvContent = (AlleTextView) holder.getView(R.id.tv_content);

            int index = o.optInt("no");
            String calendarContent = o.optString("calendarContent");
            String important = o.optString("important", "0");

            // Margin bottom
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // Compares against the size of whichever list the adapter currently holds, so the last
            // row of either list gets the bottom gap.
            int bottomMargin = (pos == weeklyAdapter.getItems().size()-1) ? Math.round( getResources().getDimension(R.dimen.margin_triple) ) : 0;     // 最後一項 底部Margin
            layoutParams.bottomMargin = bottomMargin;

            // UI
            if ( "1".equals(important) ) {     // 重要行事曆
                // Both branches restyle the index and the content because recycled rows keep
                // earlier styles. Here the role is not checked, unlike in the daily list.
                tvIndex.setTypeface(null, Typeface.BOLD);
                tvIndex.setTextColor( Color.parseColor("#C44848") );
                tvContent.setTypeface(null, Typeface.BOLD);
                tvContent.setTextColor( Color.parseColor("#C44848") );
            } else {
                tvIndex.setTypeface(null, Typeface.NORMAL);
                tvIndex.setTextColor( Color.parseColor("#454545") );
                tvContent.setTypeface(null, Typeface.NORMAL);
                tvContent.setTextColor( Color.parseColor("#454545") );
            }

            // The number is shown with a trailing dot, so "no" 2 shows as "2.".
            tvIndex.setText( index + "." );
            tvContent.setText( calendarContent );

        }

    }

    private void bindWeekSelectItem(ItemHolder holder, JSONObject o, int pos) {

        try {

            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            AlleTextView titleName = (AlleTextView) holder.getView(R.id.tv_week);
            AlleTextView dataRange = (AlleTextView) holder.getView(R.id.tv_dateRange);

            int weekNo = o.optInt("k");
            String startDate = o.optString("sdate");
            String endDate = o.optString("edate");

            // Style
            ColorStateList colorStateList = null;

            // The highlight depends only on selectedWeek, which is why fetchWeeklyCalendar
            // refreshes this adapter after every change.
            if ( selectedWeek == weekNo ) {

                ViewStyler.with(this)
                        .backgroundColor("#4E82E6")
                        .cornerRadius( smallRadius )
                        .padding(mediumRadius, mediumRadius, largeRadius, largeRadius)
                        .applyTo( layout );

                // Text color
                titleName.setTextColor( Color.parseColor("#FFFFFF"));
                dataRange.setTextColor( Color.parseColor("#FFFFFF"));

            } else {

                ViewStyler.with(this)
                        .backgroundColors("#E6E6E6", "#4E82E6")
                        .cornerRadius( smallRadius )
                        .padding(mediumRadius, mediumRadius, largeRadius, largeRadius)
                        .applyTo( layout );

                // Text color
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_pressed},    // pressed
                        new int[] { android.R.attr.state_focused},    // focused
                        new int[] { }    // default
                };

                // ColorStateList uses the first state set that matches, so the empty default set
                // must come last or it would hide the pressed and focused colours.
                int[] colors = new int[] {
                        Color.parseColor("#FFFFFF"),     // pressed => #FFFFFF
                        Color.parseColor("#FFFFFF"),    // focused => #FFFFFF
                        Color.parseColor("#222222")    // default => #222222
                };

                colorStateList = new ColorStateList(states, colors);

                titleName.setTextColor(colorStateList);
                dataRange.setTextColor(colorStateList);

            }

            // UI
            titleName.setText( String.format("第%s週", weekNo) );
            dataRange.setText( String.format("%s~%s", DateTools.formatDate(startDate, "MM/dd"), DateTools.formatDate(endDate, "MM/dd")) );

            // The week number from "k" is captured for this cell's click.
            layout.setOnClickListener( view -> selectWeek(weekNo, view) );

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /** 選取周次 */
    private void selectWeek(int no, View view) {

        if ( sessionHelper.isRapidTap() ) {return;}     // rapid-tap check

        weekSelectList.setVisibility(View.GONE);

        // Hides the selector first, then loads the chosen week, which also moves the highlight.
        selectedWeek = no;     // 設置selected week number
        fetchWeeklyCalendar();

    }

    // ===========================
    // 其它
    // ===========================

    private void setNavigationTitle(String title) {

        try {

            // navigationBar is null until setupNavigationBar runs, and the check lets an early
            // title change pass without effect.
            if ( navigationBar != null ) {
                navigationBar.setTitle(title);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // =========================================================================
    // Utilities
    // =========================================================================

    private void showLoading( String message ) {

        if ( loadingDialog == null ) {
            loadingDialog = new ProgressDialog(this);
        }
        if ( !loadingDialog.isShowing() ) {
            // The user cannot cancel it, so only dismissLoading closes it. If it is already
            // showing, the message is not updated.
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage( message );
            loadingDialog.show();
        }

    }

    private void dismissLoading() {

        // Does nothing when there is no dialog or it is already closed, so error paths and finally
        // blocks can call it freely.
        if ( loadingDialog != null && loadingDialog.isShowing() ) {
            loadingDialog.dismiss();
        }

    }

    /**
     * Replaces the tab strip with a new TabFragment built from buildTabItems, passing each item as
     * a JSON string together with the starting index and the item count.
     */
    public void showTabs(int index) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment tabFrag = fragmentManager.findFragmentById(R.id.frameLayout_tab);

        List items = buildTabItems();
        String[] tabJsonArray;
        // buildTabItems returns tabItems itself, so sizing the array by items and looping over
        // tabItems use the same list.
        tabJsonArray = new String[items.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            tabJsonArray[i] = tabItems.get(i).toString();
        }
        tabFragment = TabFragment.newInstance(tabJsonArray, index, tabJsonArray.length, 22);
        if (tabFrag == null) {
            fragmentTransaction.add(R.id.frameLayout_tab, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.frameLayout_tab, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    private List buildTabItems() {

        tabItems = new ArrayList<>();
        String[] tabNames;

        // Role "par" gets only the 日曆 tab with the strip hidden. Every other role gets 週簡曆 first,
        // so tab index 0 means a different view per role.
        if ( "par".equals( userInfo.getRole() ) ) {     // Role := parents

            tabContainer.setVisibility(View.GONE);

            tabNames = new String[] { "日曆" };

        } else {     // Role := others

            tabContainer.setVisibility(View.VISIBLE);

            tabNames = new String[] { "週簡曆", "日曆" };

        }

        for (int i = 0; i < tabNames.length; i++) {

            JSONObject item = new JSONObject();

            try {

                // The name must equal a case label in onTabSelected, which picks the view by this
                // string.
                item.put("name", tabNames[i]);     // tab name
                item.put("select_text_color", "#7B7CA6");
                item.put("select_underbar_color", "#6C71A6");     // 選取底線color
                item.put("select_background_color", "#F6F8F9");
                item.put("unselect_text_color", "#7E7D7F");     // 未選取文字color
                item.put("unselect_underbar_color", "#E8EAEB");
                item.put("unselect_background_color", "#E8EAEB");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            tabItems.add(item);

        }

        return tabItems;

    }

    public void finishActivity() {

        finish();

    }

    /** (owner := tabFragment) 選中tab選項的處理 */
    @Override
    public void onTabSelected(int index) {

        // Remembered so a later week-number reload reopens the same tab.
        selectedTab = index;
        String selectedKey = ( (JSONObject) tabItems.get(index) ).optString("name");

        // Clear State
        checkedClasses.clear();
        // Switching tabs drops both office filters and redraws both tab lists unchecked, so a tab
        // always starts showing all offices.
        checkedOffices.clear();
        dailyOfficeAdapter.notifyDataSetChanged();
        weeklyOfficeAdapter.notifyDataSetChanged();
        // Both panels are hidden first and then only the matching one is shown. An unknown name
        // leaves both hidden.
        dailyLayout.setVisibility(View.GONE);
        weeklyLayout.setVisibility(View.GONE);

        // get calendar data
        switch ( selectedKey ) {

            case "日曆" :
                dailyLayout.setVisibility(View.VISIBLE);
                // The daily view reloads its whole range and scrolls to selectedDate once rows
                // arrive.
                fetchDailyCalendar();     // API Request
                break;

            case "週簡曆" :
                weeklyLayout.setVisibility(View.VISIBLE);
                // The weekly view always goes back to defaultWeek, dropping any week picked
                // earlier.
                selectedWeek = defaultWeek;
                fetchWeeklyCalendar();     // API Request
                break;

            default: break;

        }

    }

}
