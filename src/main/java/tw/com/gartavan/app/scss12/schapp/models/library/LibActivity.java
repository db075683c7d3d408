/*
 * Builds a library home screen: a header with the user's photo, name, class and reading degree, an
 * auto-scrolling banner of top-borrowed books, and a four-column grid of menu tiles. onCreate
 * fills the header according to the user's role and then sends four requests. Their answers come
 * back by API name through onResultArray for array payloads, or through onResult, which either
 * rebuilds the menu or shows the server message as an error alert. The read check sets the picture
 * base URL and decides whether the auth check sends posid; the auth check's flags build the menu
 * and can trigger an overdue-count request, whose total appears on the overdue tile. yearFilter is
 * set by role before the requests and is shared by the hot-book request, the banner binding and
 * the hot-book screen opened from it.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.api.ApiRequest2;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.DensityUtil;
import app.ui.ViewStyler;

import base.BaseActivity;

import app.listener.UploadResultListener;

import app.feature.FeatureFlags;

import library.LibraryUtils;

import headshot.AvatarLoader;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The activity is the UploadResultListener for every ApiRequest2 it creates, so each response
 * returns here keyed by the api name string passed to request or requestMethod.
 */
public class LibActivity extends BaseActivity implements UploadResultListener {
    private AppGlobals session;
    /**
     * Simple class name, taken as the text after the last dot of the full name; for example
     * "a.b.LibActivity" gives "LibActivity". It is used only as the debug log tag in
     * onResultArray.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private UserInfo userInfo;
    private ProgressDialog loadingDialog;
    /**
     * The margin_half dimension converted from px to dp in initData, used as all four corner radii
     * of each banner card's memo panel.
     */
    float bannerRadius;
    private RoundedImageView picView;
    private AlleTextView nameText, classText, degreeText, borrowCountText, recordCountText;
    private Banner banner;
    private HotBookBannerAdapter bannerAdapter;
    private RecyclerView menuRecycler;
    private MenuAdapter menuAdapter;
    /**
     * Stays "all" for "sch"/"sol" users who are not homeroom teachers, and whenever role setup
     * throws before it is reassigned; otherwise it holds a class or student year. It is sent as
     * "type" in the hot-book request and passed to bindBookView and LibHotActivity.
     */
    private String yearFilter = "all";
    /**
     * Starts LibRecActivity when tapped, and switches to a red icon when the record response
     * contains an overdue loan.
     */
    private ImageView myRecordIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib);
        // 紀錄當前的 activity
        AppGlobals.getInstance().pushActivity(this);
        // Must run after setContentView, because bindViews looks up its views in activity_lib.
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the banner's auto-loop while the screen is not visible; initData runs from
        // onCreate, so banner is already bound here.
        banner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the loop each time the screen returns to the foreground.
        banner.start();
    }

    private void initData() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);
        bannerRadius = DensityUtil.pxToDp(this.getResources().getDimension(R.dimen.margin_half), this);
        // bindViews must come before setRecordClick and the adapter setup, since both use the view
        // fields it assigns.
        bindViews();
        setRecordClick();
        setupNavigationBar();
        menuAdapter = new MenuAdapter(this);
        // Four tiles per row; the tiles themselves appear only when a lauth_check response calls
        // setItems.
        menuRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        menuRecycler.setAdapter(menuAdapter);
        bannerAdapter = new HotBookBannerAdapter(this);
        // The banner advances every 5000 ms, shows neighbouring cards with a gallery effect, and
        // uses white indicator dots with the selected dot in #f5a50d.
        banner.setAdapter(bannerAdapter, true)
                .addBannerLifecycleObserver(this)//添加生命周期观察者
                .setIndicator(new CircleIndicator(this))
                .setLoopTime(5000)
                .setBannerGalleryEffect(20, 10)
                .setIndicatorNormalColor(Color.WHITE)
                .setIndicatorSelectedColor(Color.parseColor("#f5a50d"));
        // Any exception here, such as a non-numeric id or a missing student record, is printed and
        // skipped. The header may then be partly filled and yearFilter may keep its last value,
        // but the four requests below are still sent.
        try {
            String p = userInfo.getRole();
            if (p.equals("sch") || p.equals("sol")) {
                AvatarLoader.loadTeaPhoto(picView, userInfo.getSchoolNo(), Integer.valueOf(userInfo.getUserId()));
                nameText.setText(userInfo.getName());
                classText.setText(userInfo.getUnitName());

                // For homeroom teachers, hot books are narrowed to the year of their class instead
                // of "all".
                if (AccountManager.getInstance(this).isHomeroomTeacher()) {
                    ClassInfo classinfo = AccountManager.getInstance().getClassInfo();
                    yearFilter = classinfo.getSeyear();
                }
            } else if (p.equals("par") || p.equals("std")) {
                String studentId;
                // Role "par" uses the linked student id, while "std" uses its own user id; both
                // are then parsed as ints to look up the student.
                if (p.equals("par")) {
                    studentId = userInfo.getStudentId();
                } else {
                    studentId = userInfo.getUserId();
                }
                StudentInfo stdinfo = StudentRepository.getInstance(this).getStudent(Integer.parseInt(studentId));
                TeacherClassStore cstor = TeacherClassStore.getInstance(this);
                // The class-name key is the student's year followed by the class number; for
                // example, year "3" and class number "05" give the key "305".
                String className = cstor.getClassName(stdinfo.getYear().concat(stdinfo.getClassNo()));
                AvatarLoader.loadStdPhoto(picView, userInfo.getSchoolNo(), Integer.valueOf(studentId));
                nameText.setText(stdinfo.getName());
                // Displays the class name followed by the seat number and the 號 suffix, e.g. a
                // seat number of 12 shows as "<class> 12號".
                classText.setText(String.format("%s %s號", className, stdinfo.getSeatNo()));
                yearFilter = stdinfo.getYear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All four requests go out together, and nothing here relies on the order of their
        // answers. requestHotBooks reads the yearFilter computed above, so it has to run after the
        // role block.
        requestReadCheck();
        requestHotBooks(yearFilter);
        requestRecord();
        requestDegree();
    }

    /**
     * Passed as a method reference to the navigation bar's left button.
     */
    private void onBackClicked(View view) {
        finishActivity();
    }

    private void bindViews() {

        picView = findViewById(R.id.img_pic);
        nameText = findViewById(R.id.tv_name);
        classText = findViewById(R.id.tv_class);
        degreeText = findViewById(R.id.tv_degree);
        borrowCountText = findViewById(R.id.tv_borrow);
        recordCountText = findViewById(R.id.tv_record);
        banner = findViewById(R.id.banner);
        menuRecycler = findViewById(R.id.recyclerView);
        myRecordIcon = findViewById(R.id.img_my_rec);
    }

    /**
     * For role "par", the intent carries the linked student's name and idno, and the tap does
     * nothing if the repository has no such student; every other role sends its own name and idno.
     * The getRecord handler can also trigger this listener through callOnClick.
     */
    private void setRecordClick(){
        myRecordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LibActivity.this, LibRecActivity.class);
                if ("par".equals(userInfo.getRole())){
                    intent.putExtra("role", "par");
                    String studentId = userInfo.getStudentId();
                    StudentInfo student = StudentRepository.getInstance(LibActivity.this).getStudent(studentId);
                    if (student == null) {
                        return;
                    }
                    intent.putExtra("name", student.getName());
                    intent.putExtra("idno", student.getIdno());
                } else {
                    intent.putExtra("role", userInfo.getRole());
                    intent.putExtra("name", userInfo.getName());
                    intent.putExtra("idno", userInfo.getIdno());
                }


                startActivity(intent);
            }
        });
    }

    /**
     * Adds the bar fragment to modeltopLayout if that container is empty, and otherwise replaces
     * the fragment already there. commitAllowingStateLoss lets the commit proceed even after the
     * activity state has been saved.
     */
    private void setupNavigationBar() {
        NavigationBar bt = NavigationBar.newInstance();
        bt.setLeftView(
        NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClicked)
        );
        bt.setTitle("我的圖書館");
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bt);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, bt);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Builds a scrollable vertical list with one entry per LibraryUtils.libraryNames element,
     * separated by 1 px gray dividers (none above the first), inside a cancelable dialog. Tapping
     * entry i opens libraryUrls[i], so the two arrays must match index for index.
     */
    private void showCategoryPicker() {
        int margin = (int) getResources().getDimension(R.dimen.margin);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        layout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < LibraryUtils.libraryNames.length; i ++) {
            if (i != 0) {
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1
                ));
                divider.setBackgroundColor(Color.GRAY);
                layout.addView(divider);
            }
            AlleTextView textView = new AlleTextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(margin, margin, margin, margin);
            textView.setLayoutParams(lp);
            textView.setText(LibraryUtils.libraryNames[i]);
            textView.setTextSize(16.0f);
            // The lambda needs an effectively final copy of the loop index.
            int finalI = i;
            textView.setOnClickListener(v -> openUrl(finalI, v));
            layout.addView(textView);
        }
        scrollView.addView(layout);

        (new AlertDialog.Builder(this))
                .setTitle("請選擇")
                .setView(scrollView)
                .setCancelable(true)
                .show();
    }

    /**
     * Hands the URL at the chosen index to whichever app handles ACTION_VIEW for it.
     */
    private void openUrl(int category, View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LibraryUtils.libraryUrls[category])));
    }

    private void finishActivity() {
        this.finish();
    }

    /**
     * Non-cancelable alert: only the confirm button closes it, and that button has no other
     * action.
     */
    private void showAlert(String title, String message) {
        (new AlertDialog.Builder(this))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Asks for rows 1 through 10 of the school's hottest books, with "type" set to the year filter
     * ("all" or a year). The list comes back as getHotestBook and fills the banner.
     */
    private void requestHotBooks(String year) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("path", "web-cms_portal/service/oauth_data/l_book/select");
            postData.put("method", "getHotestBook");
            postData.put("schno", userInfo.getSchoolNo());
            postData.put("s_row", 1);
            postData.put("e_row", 10);
            postData.put("type", year);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest2(this).request("getHotestBook", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * The degree is always looked up by the signed-in user's own idno, whatever the role, and the
     * answer comes back as getLibraryDegree.
     */
    private void requestDegree() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("path", "web-national_lib/service/oauth_data/degree/select");
            postData.put("keyword", "getPerDegree");
            postData.put("idno", userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest2(this).request("getLibraryDegree", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * For role "par", the student's idno is sent; if the student is not found, the method returns
     * before sending, so the borrow and record counts stay as they are. Any exception while
     * filling the body is printed, and the request still goes out with whatever fields were set.
     */
    private void requestRecord() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("path", "oauth_data/service/web-library/record/select");
            postData.put("schno", userInfo.getSchoolNo());
            if ("par".equals(userInfo.getRole())) {
                String studentId = userInfo.getStudentId();
                StudentInfo student = StudentRepository.getInstance(this).getStudent(studentId);
                if (student == null) {
                    return;
                }
                postData.put("idno", student.getIdno());
            } else {
                postData.put("idno", userInfo.getIdno());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        new ApiRequest2(this).request("getRecord", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Receives object-shaped responses, which this screen treats as failures or non-array answers.
     */
    @Override
    public void onResult(JSONObject para, String apiName) {
        try {
            // On this path, lauth_check rebuilds the menu with no alert, and check_insert_to_read
            // retries the auth check with posid and falls through to the alert below.
            if (apiName.equals("lauth_check")) {
                menuAdapter.setItems(LibraryUtils.buildMenu(this));
                loadingDialog.dismiss();
                return;
            }
            else if (apiName.equals("check_insert_to_read")) {
                requestAuthCheck(true);
            }
            // The loading dialog is dismissed whether or not it was ever shown.
            loadingDialog.dismiss();

            String message;
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon; for example, "E01:Not found" shows as "Not
            // found". A message without a colon gives indexOf -1, so the whole message is kept.
            String error = message.substring(message.indexOf(":") + 1);
            this.showAlert(getString(R.string.error), error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses requestMethod with only a method name and the school, and no path. The answer comes
     * back as check_insert_to_read, in either callback.
     */
    protected void requestReadCheck() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "check_insert_to_read");
            postData.put("schno", userInfo.getSchoolNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest2(this).requestMethod(
                "check_insert_to_read",
                session.getTargetUrlBase(),
                postData,
                session.getAccessToken()
        );
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);
        // Routes each array response by the api name given when the request was made.
        switch (apiName) {
            case "getHotestBook": {
                List<JSONObject> list = new ArrayList<>();
                // Copies every element into a list; an element that is not an object becomes null
                // through optJSONObject.
                for (int i = 0; i < para.length(); i++) {
                    list.add(para.optJSONObject(i));
                }
                bannerAdapter.setBooks(list);
                break;
            }
            case "check_insert_to_read": {
                // A missing or non-object first row becomes an empty object, so optInt gives 0.
                JSONObject row = para.optJSONObject(0);
                if (row == null) {
                    row = new JSONObject();
                }
                int insertRead = row.optInt("value");
                LibraryUtils.setPicBaseUrl(insertRead == 1);
                // A value of 1 sets the picture-base flag and sends the auth check without posid;
                // any other value, including a missing one, clears the flag and sends it with
                // posid.
                requestAuthCheck(insertRead == 1 ? false : true);
                break;
            }
            case "getLibraryDegree": {
                JSONObject record = para.optJSONObject(0);
                if (record == null) {
                    record = new JSONObject();
                }
                String degree = record.optString("degree_name");
                // A missing or blank degree_name hides the degree label, so stale text is never
                // shown.
                if (StringUtil.isBlank(degree)) {
                    degreeText.setVisibility(View.GONE);
                } else {
                    degreeText.setVisibility(View.VISIBLE);
                    degreeText.setText(degree);
                }
                break;
            }
            case "getRecord": {
                // An empty array leaves both counts untouched. Otherwise, the borrow count is the
                // length of "reading" and the record count is the length of "history", each taken
                // as 0 when the key is absent.
                if (para.length() > 0) {
                    JSONObject record = para.optJSONObject(0);
                    JSONArray readings = record.optJSONArray("reading");
                    JSONArray histories = record.optJSONArray("history");
                    if (readings == null) {
                        readings = new JSONArray();
                    }
                    if (histories == null) {
                        histories = new JSONArray();
                    }
                    borrowCountText.setText(String.valueOf(readings.length()));
                    recordCountText.setText(String.valueOf(histories.length()));

                    // Stops at the first loan whose overdue field is "1", so the icon is set and
                    // the auto-open runs at most once per response.
                    for (int i = 0; i < readings.length(); i++) {
                        JSONObject reading = readings.optJSONObject(i);
                        if ("1".equals(reading.optString("overdue"))){
                            myRecordIcon.setImageResource(R.drawable.icon_lib_rec_red);
                            // 通知列表進來自動點擊
                            if (getIntent().getBooleanExtra("fromMsg", false)) {
                                if (userInfo.getRole().equals("par"))
                                    myRecordIcon.callOnClick();
                                else if (userInfo.getRole().equals("sch"))
                                    LibraryUtils.openOverdueActivity(this);
                            }

                            break;
                        }
                    }
                }
                break;
            }
            case "getOverdue":
                // A missing total_book_count gives 0, which hides the overdue badge.
                menuAdapter.setOverdueCount(extra.optInt("total_book_count"));
                break;
            case "lauth_check": {
                // Each flag is true only when the field is exactly "1". The menu is then rebuilt
                // from LibraryUtils, which reads these flags.
                LibraryUtils.inventoryCheckEnabled = extra.optString("inventory").equals("1") ? true : false;
                LibraryUtils.allSchool = extra.optString("overdue").equals("1") ? true : false;
                menuAdapter.setItems(LibraryUtils.buildMenu(this));

                // The overdue scope is the whole school with no year or class, then a homeroom
                // teacher's class, then a librarian's class when feature flag 16 is enabled. No
                // request is sent when the needed class info is null.
                if (LibraryUtils.allSchool) {
                    requestOverdue(null, null);
                }
                else if (AccountManager.getInstance(this).isHomeroomTeacher()) {
                    ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
                    if (classInfo != null)
                        requestOverdue(classInfo.getSeyear(), classInfo.getClassId());
                }
                else if (FeatureFlags.isEnabled(16) && LibraryUtils.isLibrarian()) {
                    ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
                    if (classInfo != null)
                        requestOverdue(classInfo.getSeyear(), classInfo.getClassId());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passing null for year and classId removes those keys, because org.json's put with a null
     * value drops the mapping, so the whole-school request carries neither "year" nor "clsno". The
     * total comes back as getOverdue.
     */
    protected void requestOverdue(String year, String classId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("path", "oauth_data/service/web-library/overdue/select");
            obj.put("method", "get_overdue");
            obj.put("schno", userInfo.getSchoolNo());
            obj.put("year", year);
            obj.put("clsno", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest2(LibActivity.this).request("getOverdue", session.getTargetUrlBase(), obj, session.getAccessToken());
    }

    /**
     * Sends the user's idno, role, school, school year and semester, adding posid only when
     * coverPath is true. The result arrives as lauth_check, whose extra carries the inventory and
     * overdue flags.
     */
    protected void requestAuthCheck(boolean coverPath) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "oauth_data/service/web-library/lauth_check/select");
            para.put("idno", this.userInfo.getIdno());
            para.put("role_type", this.userInfo.getRole());
            if (coverPath) {
                para.put("posid", this.userInfo.getPosId());
            }
            para.put("schno", this.userInfo.getSchoolNo());
            para.put("seyear", this.userInfo.getSchoolYear());
            para.put("sesem", this.userInfo.getSemester());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        (new ApiRequest2(this)).request("lauth_check", this.session.getTargetUrlBase(), para, this.session.getAccessToken());
    }

    /**
     * Each item is a JSONObject with a display "name" and an "icon" drawable id, as produced by
     * LibraryUtils.buildMenu.
     */
    public class MenuAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items = new ArrayList();

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            ImageView iconView;
            AlleTextView nameText, countText;

            MenuViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                iconView = itemView.findViewById(R.id.img_icon);
                nameText = itemView.findViewById(R.id.tv_name);
                countText = itemView.findViewById(R.id.tv_count);
            }
        }


        /**
         * Holds the badge of the bound tile named 逾期推播. Until that tile has been bound,
         * setOverdueCount changes nothing.
         */
        private AlleTextView overdueCountView = null;

        public void setOverdueCount(int count) {
            if (overdueCountView != null) {
                if (count > 0) {
                    overdueCountView.setText(String.valueOf(count));
                    overdueCountView.setVisibility(View.VISIBLE);
                } else {
                    overdueCountView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Replaces the whole list and refreshes every tile.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuViewHolder vh = (MenuViewHolder) holder;
            Context context = LibActivity.this;
            JSONObject json = (JSONObject) items.get(position);

            String name = json.optString("name");
            // A missing icon gives 0.
            int icon = json.optInt("icon");

            vh.nameText.setText(name);
            vh.iconView.setImageResource(icon);
            // Every tile's badge gets a red oval background, but only the overdue tile's badge is
            // ever shown, through setOverdueCount.
            ViewStyler.with(LibActivity.this)
                    .shape(ViewStyler.OVAL)
                    .backgroundColor("#ff0000")
                    .applyTo(vh.countText);
            if (name.equals("逾期推播"))
                overdueCountView = vh.countText;
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are dispatched by display name, so the names built by LibraryUtils
                    // must match these strings exactly; a name with no case here does nothing.
                    switch (name){
                        case "逾期推播":
                            LibraryUtils.openOverdueActivity(context);
                            break;
                        case "圖書館":
                            startActivity(new Intent(context, LibIntroActivity.class));
                            break;
                        case "書籍盤點":
                            startActivity(new Intent(context, National_libActivity.class));
                            break;
                        case "推薦書籍":
                            startActivity(new Intent(context, LibBonusListActivity.class));
                            break;
                        case "SR書目":
                            startActivity(new Intent(context, LibSrActivity.class));
                            break;
                        case "書展活動":
                            startActivity(new Intent(context, LibFairActivity.class));
                            break;
                        case "班級借閱紀錄":
                            // Librarians open the class list. Homeroom teachers go straight to
                            // their own class's student list, with the class id as "classid".
                            // Other users get no action.
                            if (LibraryUtils.isLibrarian()) {
                                startActivity(new Intent(context, LibClsListActivity.class));
                            } else {
                                if(AccountManager.getInstance().isHomeroomTeacher()){
                                    ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
                                    Intent intent = new Intent(context, LibStdListActivity.class);
                                    intent.putExtra("classid", classInfo.getClassId());
                                    startActivity(intent);
                                }
                            }
                            break;
                        case "電子書資源":
                            LibActivity.this.showCategoryPicker();
                            break;
                        case "借閱統計":
                            startActivity(new Intent(context, LibStatisticActivity.class));
                            break;
                        case "館藏查詢":
                            startActivity(new Intent(context, LibCollectionSearchActivity.class));
                            break;
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_type3, parent, false);
            return new MenuViewHolder(view);
        }
    }

    /**
     * Starts with an empty data list; setBooks fills it when getHotestBook arrives.
     */
    public class HotBookBannerAdapter extends BannerAdapter {
        private final LayoutInflater inflater;

        class BookViewHolder extends RecyclerView.ViewHolder {
            LinearLayout bookLayout;
            LinearLayout memoLayout;

            public BookViewHolder(View itemView) {
                super(itemView);
                bookLayout = itemView.findViewById(R.id.layout);
                memoLayout = itemView.findViewById(R.id.linear_memo);
            }
        }

        public HotBookBannerAdapter(Context context) {
            super(new ArrayList<>());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public BookViewHolder onCreateHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.item_book, viewGroup, false);
            int margin = (int) getResources().getDimension(R.dimen.margin);
            ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Each card gets a top and bottom margin of twice the margin dimension, and an
            // elevation equal to one margin.
            lp.setMargins(0, margin * 2, 0, margin * 2);
            view.setLayoutParams(lp);
            view.setElevation(margin);
            return new BookViewHolder(view);
        }

        /**
         * Book content is drawn by LibraryUtils.bindBookView using the shared yearFilter, and the
         * memo panel gets a light gray rounded background. A tap opens LibHotActivity with the
         * year and the book's no_isbn, which is an empty string when missing.
         */
        public void bindBook(BookViewHolder vh, JSONObject item, int position, int size) {
            LibraryUtils.bindBookView(LibActivity.this, vh.bookLayout, item, 0, yearFilter, false);

            ViewStyler.with(LibActivity.this)
                    .backgroundColor("#EEEEEE")
                    .elevation(5.0f)
                    .cornerRadii(bannerRadius, bannerRadius, bannerRadius, bannerRadius)
                    .applyTo(vh.memoLayout);
            vh.bookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LibActivity.this, LibHotActivity.class);
                    intent.putExtra("hot_year", yearFilter);
                    intent.putExtra("no_isbn", item.optString("no_isbn"));
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onBindView(Object holder, Object data, int position, int size) {
            BookViewHolder vh = (BookViewHolder) holder;
            JSONObject item = (JSONObject) data;
            bindBook(vh, item, position, size);
        }

        /**
         * setDatas swaps in the new list, and the notify call then redraws every page.
         */
        public void setBooks(List books) {
            setDatas(books);
            notifyDataSetChanged();
        }
    }

}
