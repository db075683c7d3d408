/*
 * Shows a teacher's classes grouped by grade, with summary panels for parent APP registration,
 * student and teacher birthdays, teacher APP logins and pending verification requests. A keyword
 * search swaps the class rows for a list of students, and in manage mode a dialog adds a new
 * student. loadClassList and searchStudents post to the server, and their callbacks fill the
 * shared items list through setClassData or setSearchData. Each fill rebuilds the adapter through
 * setupAdapter, and setSearchMode then switches isSearching and the panel visibility. Row types
 * are chosen from isSearching and from a __year_header key, so the mode flag must match what items
 * holds. onViewCreated binds views before it styles them or attaches listeners, because both steps
 * dereference the bound fields.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.input.MaxLengthWatcher;

import api.client.ApiRequest;

import app.backup.StdMgmtFeature;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.ContactRepository;
import app.core2.StdFavoriteStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.dialog2.StdAddStudentDialog;
import app.refund.StdInfoApi;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import app.feature.FeatureFlags;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.FavoriteHelper;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdBirActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdExecutiveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInstallActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair.StdfamVerifyListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair.StdfamVerifyRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.stdClassListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Built through newInstance, which stores isManage in the arguments bundle; onViewCreated reads
 * the flag back from there. Favorite changes are reported to a host that implements
 * OnFavoriteChangedListener.
 */
public class StudentListFragment extends Fragment {

    /**
     * Fired after each favorite toggle and on every onResume. The fragment only receives one when
     * the attaching context implements this interface.
     */
    public interface OnFavoriteChangedListener {
        void onChanged();
    }

    /**
     * Simple class name used as the log tag: everything after the last dot of the runtime class
     * name, so "a.b.StudentListFragment" becomes "StudentListFragment". A subclass would log under
     * its own name.
     */
    private final String tag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private AlleTextView noDataText;

    private AppGlobals session;
    private UserInfo profile;
    private StdInfoApi api;
    private RecyclerAdapter adapter;
    /**
     * The one backing list for every mode. It holds server class entries, generated grade headers
     * or student objects, all as JSONObject. setClassData and setSearchData clear and refill it in
     * place, and the adapter and getItemViewType read it by position.
     */
    private final List items = new ArrayList<>();
    private EditText searchEdit;
    private LinearLayout searchLayout;
    private ImageView searchIcon;

    private ConstraintLayout appLayout;
    private ConstraintLayout birthdayLayout;
    private ConstraintLayout executiveLayout;
    private ImageView searchButton;
    private ConstraintLayout onlineRepairLayout;

    private AlleTextView appCountText;
    private AlleTextView notInstalledText;

    /**
     * Sums of app_installed and app_notinstalled over all class entries. setClassData resets both
     * to 0 at the start of each fill.
     */
    private int installedCount;
    private int notInstalledCount;

    private AlleTextView birthdayText;
    private ConstraintLayout teaLoggedInLayout;
    private AlleTextView teaLoggedInText;
    private AlleTextView teaUnLoggedInText;
    private ConstraintLayout teaBirthdayLayout;
    private AlleTextView teaBirthdayText;
    private LinearLayout stdfamVerifyLayout;
    private AlleTextView stdfamVerifyText;
    private LinearLayout addStudentLayout;

    /**
     * Read from the arguments in onViewCreated. It decides only whether the add-student button is
     * shown.
     */
    private boolean isManage;
    /**
     * When true, every row uses the student search layout (view type 1). setSearchMode is the only
     * place that changes it.
     */
    private boolean isSearching = false;
    /**
     * Set when the permission map has the stdbasicmgt_position key; the value under the key is
     * ignored. It gates the executive settings panel outside search mode.
     */
    private boolean positionEnabled = false;
    /**
     * Taken from is_teainfo_enable in each class-list response that carries an items object. It
     * stays false until one arrives, so the teacher panels start hidden.
     */
    private boolean teaInfoEnabled = false;

    /**
     * Set only in onAttach, so it stays null when the host does not implement the interface. Each
     * use is null-checked.
     */
    private StudentListFragment.OnFavoriteChangedListener favoriteListener;
    /**
     * Replaced by each class-list response that has items. Its length is the logged-in teacher
     * count, and openTeacherLoginStats passes it on as JSON text.
     */
    private JSONArray loggedInTeaIds = new JSONArray();

    // Binds the year-grade header row inserted before each grade's classes.
    private void bindYearHeader(ItemHolder holder, JSONObject item) {
        // The title comes from the yearname of the first class of that grade, with 年級 appended, so
        // "三" displays as "三年級".
        AlleTextView yearHeaderText = holder.getView(R.id.tv_year_header);
        yearHeaderText.setText(String.format("%s年級", item.optString(
                "__year_header")));
    }

    /**
     * Builds the class picker for the add-student dialog from the locally stored teacher classes.
     * Each option has name, classid, year and classno. Null entries are skipped, and an entry
     * whose JSON put throws is logged and left out.
     */
    private JSONArray buildClassOptions() {
        JSONArray clsno = new JSONArray();
        List<ClassInfo> classList = TeacherClassStore.getInstance(requireContext())
                .getMyClasses();
        if (classList != null) {
            for (ClassInfo item : classList) {
                if (item == null)
                    continue;
                try {
                    // classno is the classid without its leading year.
                    String classid = orEmpty(item.getClassId());
                    String year = orEmpty(item.getSeyear());
                    // Example: year "110" and classid "110305" give classno "305". If the year is
                    // empty, the classid does not start with it, or the classid is no longer than
                    // the year, classno is the whole classid.
                    String classno = !year.isEmpty()
                            && classid.length() > year.length()
                            && classid.startsWith(year)
                            ? classid.substring(year.length())
                            : classid;
                    clsno.put(new JSONObject()
                            .put("name", item.getClassName())
                            .put("classid", classid)
                            .put("year", year)
                            .put("classno", classno));
                } catch (Exception ex) {
                    AppLog.debug(tag, "buildClassOptions", ex);
                }
            }
        }
        return clsno;
    }

    // Copies the teacher names and head counts into the keys the class row reads,
    // falling back to 0 when a counter is missing.
    private void fillClassCounts(JSONObject item) {
        // Writes the row keys into the server entry itself, so that same object is both data and
        // display model. optString gives "" when teanames is missing.
        try {
            item.put("teacher",
                    item.optString("teanames"));
            item.put("stdTotal", item.optInt("acnt", 0));
            item.put("stdMale", item.optInt("bcnt", 0));
            item.put("stdFemale", item.optInt("gcnt", 0));
        } catch (Exception e) {
            AppLog.debug(tag, "fillClassCounts error", e);
        }
    }

    // Birthday counts for the current and the next month.
    private int[] getBirthdayCounts(JSONObject items) {
        // Both counts start at 0. Any failure below, such as a missing countMap, a map of another
        // type or a month that does not parse, is logged and returns the zeros.
        int[] data = {0, 0};
        try {
            // The value must be a HashMap keyed by Integer. JSONObject.get throws when the key is
            // absent, and a map of another class fails the cast; the catch below handles both.
            HashMap<Integer, Integer> countMap =
                    (HashMap<Integer, Integer>) items.get("countMap");
            // Despite the name, this holds the month number parsed from getYearMonth, e.g. "03"
            // becomes 3, and the lookups use it as an Integer key.
            int yearMonth = Integer.parseInt(getYearMonth());
            int nextMonth = yearMonth + 1;
            // December wraps to January: 12 + 1 = 13, which resets to 1.
            if (nextMonth > 12)
                nextMonth = 1;
            // A month missing from the map counts as 0 instead of unboxing a null.
            data[0] = countMap.containsKey(yearMonth)
                    ? countMap.get(yearMonth) : 0;
            data[1] = countMap.containsKey(nextMonth)
                    ? countMap.get(nextMonth) : 0;

        } catch (Exception e) {
            AppLog.debug(tag, "getBirthdayCounts error", e);
        }
        return data;

    }

    // Month part of the current date string.
    private String getYearMonth() {
        // Keeps everything after the first four characters of the timestamp string; a string
        // shorter than four characters throws StringIndexOutOfBoundsException. The result is the
        // key for the repositories' getBirthdayStats and is parsed as an int in getBirthdayCounts.
        String serverTime = DateTools.currentTimestamp(6);
        return serverTime.substring(4);
    }

    /**
     * Student version of the birthday page. The teacher version below sends the same title plus
     * isTea=true.
     */
    private void openBirthdayStats() {
        Intent i = new Intent(requireContext(), StdBirActivity.class);
        i.putExtra("modelName", "壽星統計");
        startActivity(i);
    }

    /**
     * isClsTeacher is forwarded to the class page; the only caller here, onClassItemClick, passes
     * false.
     */
    private void openClassList(String classId, String className, boolean isClsTeacher) {
        Intent i = new Intent(requireContext(), stdClassListActivity.class);
        i.putExtra("modelName", StdMgmtFeature.getStdMgmtTitle(requireContext()));
        i.putExtra("classid", classId);
        i.putExtra("classname", className);
        i.putExtra("isClsTeacher", isClsTeacher);
        startActivity(i);
    }

    private void openStudentInfo(String idNo) {
        Intent i = new Intent(requireContext(), StdInfoActivity.class);
        i.putExtra("idno", idNo);
        startActivity(i);
    }

    /**
     * The page title is the feature title with "-APP安裝統計" appended. It has no isTea extra, unlike
     * the teacher login page, which uses the same activity.
     */
    private void openAppInstallStats() {
        Intent i = new Intent(requireContext(), StdInstallActivity.class);
        i.putExtra("modelName", StdMgmtFeature.getStdMgmtTitle(requireContext())
                .concat("-APP安裝統計"));
        startActivity(i);
    }

    private void openTeacherBirthdayStats() {
        Intent i = new Intent(requireContext(), StdBirActivity.class);
        i.putExtra("isTea", true);
        i.putExtra("modelName", "壽星統計");
        startActivity(i);
    }

    /**
     * Opens the same install-statistics activity in teacher mode. It hands over the logged-in ids
     * from the latest class-list response, so a page opened before that response arrives gets an
     * empty array.
     */
    private void openTeacherLoginStats() {
        Intent i = new Intent(requireContext(), StdInstallActivity.class);
        i.putExtra("isTea", true);
        // Sent as JSON text, e.g. "[3,7]", because the extra is a string.
        i.putExtra("loggedInTeaids", loggedInTeaIds.toString());
        i.putExtra("modelName", StdMgmtFeature.getStdMgmtTitle(requireContext())
                .concat("-APP登入統計"));
        startActivity(i);
    }

    private void openStdfamVerifyRecord() {
        Intent i = new Intent(requireContext(), StdfamVerifyRecordActivity.class);
        startActivity(i);
    }

    // True when any of the year-grade header rows has a blank title.
    private boolean hasBlankYearHeader(List groups) {
        // Each element is cast to JSONObject. The only caller passes the header objects built in
        // setClassData.
        for (Object obj : groups) {
            JSONObject group = (JSONObject) obj;
            if (StringUtil.isBlank(group.optString("__year_header")))
                return true;
        }
        return false;
    }

    // Only enters the class when classid and classname are both non-blank.
    private void onClassItemClick(String classId, String className, View v) {
        // jsoup's isBlank treats null, "" and whitespace-only text as blank, so a class row with
        // no id or no name does nothing when tapped.
        if (StringUtil.isBlank(classId) || StringUtil.isBlank(className))
            return;
        openClassList(classId, className, false);
    }

    private void onStudentItemClick(String idNo, View v) {
        openStudentInfo(idNo);
    }

    // Swaps the star between the favorite and non-favorite icon and notifies the host.
    private void updateFavoriteIcon(ImageView img, boolean isFav) {
        // The icon comes from the new state reported by FavoriteHelper, not from a fresh store
        // lookup.
        img.setImageResource(isFav ? R.drawable.icon_favorite
                : R.drawable.icon_unfavorite);
        // The host is told on every toggle so it can refresh its own favorite view.
        if (favoriteListener != null)
            favoriteListener.onChanged();
    }

    private void onFavoriteClick(String classNo, String no, String name,
                                 String stdNo, ImageView img, View v) {
        // Same label format as the search row, e.g. " 三年一班 5號 name ", stored as the favorite's
        // description.
        String desc = String.format(" %s %s號 %s ", classNo, no, name);
        // bindStudentItem checks favorites with the same resolveName owner. The two must agree, or
        // a toggled star would not show on the next bind.
        FavoriteHelper.toggleFavorite(requireContext(), profile.getUserId(),
                FavoriteHelper.resolveName(profile.getAccountId()),
                stdNo, desc, isFav -> updateFavoriteIcon(img, isFav));
    }

    private void onSearchClick(View view) {
        // Non-empty text searches, and whitespace-only text counts as non-empty. Empty text
        // reloads the classes only while in search mode; in class mode it does nothing.
        if (searchEdit.getText().toString().length() > 0) {
            searchStudents(searchEdit.getText().toString());
        } else if (searchEdit.getText().toString().length() == 0
                && isSearching) {
            loadClassList();
        }
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Search, Done and Go from the keyboard run the same logic as the search button and
        // consume the event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO) {
            String keyword = v.getText().toString();
            if (keyword.length() > 0) {
                searchStudents(keyword);
            } else if (keyword.length() == 0 && isSearching) {
                loadClassList();
            }
            return true;
        }
        // Other action ids, such as IME_NULL from a hardware Enter key, return false so the
        // framework keeps handling them.
        return false;
    }

    private void onAddStudentClick(View view) {
        showAddStudentDialog();
    }

    private void onExecutiveClick(View view) {
        startActivity(new Intent(requireContext(),
                StdExecutiveSettingActivity.class));
    }

    /**
     * Only shows or hides the search bar. It neither clears the keyword nor leaves search mode.
     */
    private void toggleSearchLayout(View view) {
        searchLayout.setVisibility(
                searchLayout.getVisibility() == View.GONE
                        ? View.VISIBLE
                        : View.GONE);
    }

    private void onStdfamVerifyListClick(View view) {
        startActivity(new Intent(requireContext(),
                StdfamVerifyListActivity.class));
    }

    private void onStdfamRecordClick(View view) {
        openStdfamVerifyRecord();
    }

    private void onAppStatsClick(View view) {
        openAppInstallStats();
    }

    private void onBirthdayStatsClick(View view) {
        openBirthdayStats();
    }

    private void onTeacherLoginStatsClick(View view) {
        openTeacherLoginStats();
    }

    private void onTeacherBirthdayClick(View view) {
        openTeacherBirthdayStats();
    }

    /**
     * The flag goes in the arguments instead of a field so it is still there when the system
     * recreates the fragment.
     */
    public static StudentListFragment newInstance(boolean isManage) {
        StudentListFragment fragment = new StudentListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isManage", isManage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_std_list, container,
                false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Session, current user and API helper are fetched here, before any method that reads them
        // can run.
        session = AppGlobals.getInstance();
        profile = AccountManager.getInstance().getCurrentUser();
        api = new StdInfoApi(session);
        // Missing arguments count as non-manage mode.
        isManage = getArguments() != null && getArguments().getBoolean("isManage", false);
        positionEnabled = session.getPermissionMap()
                .containsKey("stdbasicmgt_position");

        // Step 1: View 綁定
        bindViews(view);

        // Step 2: UI 設定
        applyBackgrounds();

        // Step 3: 事件監聽
        bindListeners();

        // Step 4: 預設搜尋列收起
        setSearchMode(false);

        // Final
        loadClassList();
    }

    // Leaves search mode and reloads the class list; returns true when the back press was handled.
    public boolean onBackPressed() {
        // The reload is asynchronous, so isSearching stays true until the class-list response
        // calls setSearchMode(false). Returning true tells the host the back press was used.
        if (isSearching) {
            loadClassList();
            TextView search = searchEdit;
            if (search != null) {
                search.setText("");
            }
            return true;
        }
        return false;
    }

    // A host implementing the listener is notified when favorites change.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets no favorite notices; there is no
        // error.
        if (context instanceof OnFavoriteChangedListener) {
            favoriteListener = (OnFavoriteChangedListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local birthday counts are refreshed on each resume. Before the first class-list response
        // teaInfoEnabled is still false, so updateTeacherBirthday hides the teacher panels.
        updateBirthdayCount();
        updateTeacherBirthday();
        if (favoriteListener != null) {
            favoriteListener.onChanged();
        }
        // A shown search result survives a trip to a student page and back; the class list reloads
        // only when not searching.
        if (!isSearching)
            loadClassList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pending-verification count is fetched again each time the fragment starts.
        loadStdfamVerifyCount();

    }

    /**
     * Must run first in onViewCreated: applyBackgrounds, bindListeners and setSearchMode all
     * dereference these fields.
     */
    private void bindViews(View view) {
        noDataText = view.findViewById(R.id.nodata);
        recyclerView = view.findViewById(R.id.std_basicRecyclerView1);
        searchEdit = view.findViewById(R.id.std_basicEdit1);
        searchButton = view.findViewById(R.id.std_basicImgBtn1);
        searchLayout = view.findViewById(R.id.std_basicLayout1);
        appCountText = view.findViewById(R.id.std_basicAppText1);
        notInstalledText = view.findViewById(R.id.std_basicAppText2);
        birthdayText = view.findViewById(R.id.std_basicBirText1);
        appLayout = view.findViewById(R.id.std_basicLayout2);
        birthdayLayout = view.findViewById(R.id.std_basicLayout3);
        executiveLayout = view.findViewById(R.id.std_basicLayout4);
        searchIcon = view.findViewById(R.id.btn_search);

        teaLoggedInLayout = view.findViewById(R.id.teaLoggedInBgView);
        teaLoggedInText = view.findViewById(R.id.teaLoggedIn);
        teaUnLoggedInText = view.findViewById(R.id.teaUnLoggedIn);
        teaBirthdayLayout = view.findViewById(R.id.teaBirthdayBgView);
        teaBirthdayText = view.findViewById(R.id.teaBirthday);
        stdfamVerifyLayout = view
                .findViewById(R.id.linear_stdfam_verify);
        stdfamVerifyText = view
                .findViewById(R.id.tv_stdfam_verify);
        onlineRepairLayout = view
                .findViewById(R.id.onlineRepairRecordLayout);
        // The online repair record panel is shown only when feature flag 13 is enabled.
        onlineRepairLayout.setVisibility(FeatureFlags.isEnabled(13) ? View.VISIBLE : View.GONE);

        // With feature flag 15 enabled, the hint also lists village (里) and address.
        String hint = FeatureFlags.isEnabled(15) ?
                "姓名、電話、身分證、里、地址" : "姓名、電話、身分證";
        searchEdit.setHint(hint);
        addStudentLayout = view.findViewById(R.id.btn_add_student);
        // The add-student button appears only in manage mode, though its listener is attached
        // either way.
        addStudentLayout.setVisibility(isManage ? View.VISIBLE : View.GONE);

        // Gives the add button its round colored background.
        ViewStyler.with(requireContext())
                .backgroundColor("#007BA1")
                .shape(ViewStyler.OVAL)
                .applyTo(addStudentLayout);
    }

    private void bindListeners() {
        searchButton.setOnClickListener(this::onSearchClick);
        searchEdit.addTextChangedListener(new MaxLengthWatcher(searchEdit, 20));
        searchEdit.setOnEditorActionListener(this::onSearchAction);
        executiveLayout.setOnClickListener(this::onExecutiveClick);
        // The search icon only toggles the bar; searching starts from searchButton or the keyboard
        // action.
        searchIcon.setOnClickListener(this::toggleSearchLayout);
        stdfamVerifyLayout.setOnClickListener(this::onStdfamVerifyListClick);
        onlineRepairLayout.setOnClickListener(this::onStdfamRecordClick);

        appLayout.setOnClickListener(this::onAppStatsClick);
        birthdayLayout.setOnClickListener(this::onBirthdayStatsClick);
        teaLoggedInLayout.setOnClickListener(this::onTeacherLoginStatsClick);
        teaBirthdayLayout.setOnClickListener(this::onTeacherBirthdayClick);
        addStudentLayout.setOnClickListener(this::onAddStudentClick);
    }

    private void applyBackgrounds() {
        // Styling is set up once per view creation; the panels keep it across reloads.
        ViewStyler.with(requireContext())
                .backgroundColor("#eeeeee")
                .cornerRadius(4F)
                .applyTo(searchEdit);

        ViewStyler.with(requireContext())
                .backgroundColor("#f5f5f5")
                .cornerRadius(4F)
                .applyTo(new View[]{
                        appLayout,
                        birthdayLayout,
                        executiveLayout,
                        onlineRepairLayout});
    }

    /**
     * Creates a new adapter and layout manager on each data fill. Every caller passes 1, so the
     * grid acts as a single column.
     */
    private void setupAdapter(int spanCount) {
        adapter = new RecyclerAdapter(requireContext(), new RecyclerAdapter.ViewTypeProvider() {

            // Types are read live from isSearching, not stored per item. Both callers set the mode
            // right after filling items.
            @Override
            public int getItemViewType(int position) {
                if (isSearching) {
                    // 搜尋模式：STD_SEARCH
                    return 1;
                }
                // Year-grade header row when __year_header is present, else a normal class row.
                JSONObject item = (position >= 0 && position < items.size())
                        ? (JSONObject) items.get(position) : null;
                // 2 is a grade header and 0 is a class row; positions outside the list also fall
                // back to 0.
                if (item != null && item.has("__year_header"))
                    return 2;
                return 0;
            }

            @Override
            public int getLayoutId(int viewType) {
                // The three types map to the search row, the grade header and, by default, the
                // class row.
                if (viewType == 1) {
                    return R.layout.activity_std_basic_list_search_item;
                } else if (viewType == 2) {
                    return R.layout.item_std_class_year_header;
                }
                // 預設：班級清單
                return R.layout.item_std_class_row;
            }

        }, this::bindItem);
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(),
                spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Adapter and items share the list reference, which is why setClassData and setSearchData
        // refill it instead of replacing it.
        adapter.setData(items);

    }

    private void bindItem(ItemHolder holder, JSONObject item, int position) {
        // Asks the adapter for the type again so binding follows the same isSearching and
        // __year_header rules as layout selection.
        int viewType = adapter.getItemViewType(position);
        if (viewType == 1) {
            // STD_SEARCH 模式
            bindStudentItem(holder, item);
        } else if (viewType == 2) {
            bindYearHeader(holder, item);
        } else {
            // 班級清單模式
            bindClassItem(holder, item);
        }
    }

    /**
     * Fills one class row from the keys fillClassCounts wrote. Missing counts show 0 through
     * optInt's default.
     */
    private void bindClassItem(ItemHolder holder, JSONObject item) {
        LinearLayout layout = holder
                .getView(R.id.layout_class_item);
        AlleTextView classCode = holder
                .getView(R.id.tv_class_code);
        AlleTextView className = holder.getView(R.id.nameText);
        AlleTextView teacher = holder
                .getView(R.id.tv_class_teacher);
        AlleTextView total = holder
                .getView(R.id.tv_class_total);
        AlleTextView male = holder
                .getView(R.id.tv_class_male);
        AlleTextView female = holder
                .getView(R.id.tv_class_female);

        String classId = item.optString("classid");
        String className_ = item.optString("classname");
        String teacherName = item.optString("teacher");
        classCode.setText(classId);
        // A blank classid or teacher name hides its label instead of leaving an empty gap.
        classCode.setVisibility(
                StringUtil.isBlank(classId) ? View.GONE : View.VISIBLE);
        className.setText(className_);
        teacher.setText(teacherName);
        teacher.setVisibility(
                StringUtil.isBlank(teacherName) ? View.GONE : View.VISIBLE);
        total.setText(String.format("人數:%d",
                item.optInt("stdTotal")));
        male.setText(
                String.format("男:%d", item.optInt("stdMale")));
        female.setText(String.format("女:%d",
                item.optInt("stdFemale")));
        // The row click passes the raw classid and classname, which onClassItemClick checks for
        // blanks.
        layout.setOnClickListener((v) -> onClassItemClick(classId, className_, v));
    }

    /**
     * Binds one search result. Identity and class name come from local stores, while display
     * fields come from the server object.
     */
    private void bindStudentItem(ItemHolder holder, JSONObject item) {
        TextView info = holder
                .getView(R.id.search_itemText1);
        AlleTextView sex = holder
                .getView(R.id.search_itemText2);
        // This local tag is the badge view and hides the log-tag field inside this method.
        AlleTextView tag = holder.getView(R.id.tv_acc);
        ImageView fav = holder
                .getView(R.id.search_itemImg2);
        ImageView appInstalled = holder
                .getView(R.id.search_itemImg3);
        LinearLayout layout = holder
                .getView(R.id.search_itemLayout1);

        String classno = item.optString("classno");
        String name = item.optString("name");
        String no = item.optString("no");
        String sexStr = item.optString("sex");
        String stdno = item.optString("stdno");
        String year = item.optString("year");
        String app = item.optString("app");
        String acc = item.optString("acc");

        // These start empty so that lookup failures, which are swallowed below, leave empty values
        // rather than stale ones.
        String idNo = "";
        String stdNo = "";
        String classInfo = "";
        // Looks the student up by idno, or by stdno when idno is blank; falls back to the
        // item's idno when the stored one is blank.
        try {
            String itemIdno = item.optString("idno");
            // Example: idno "" and stdno "S1" call findByStdNo("S1"); a non-empty idno is always
            // tried first.
            StudentInfo source = !itemIdno.isEmpty()
                    ? StudentRepository.getInstance(requireContext()).findByIdno(itemIdno)
                    : StudentRepository.getInstance(requireContext()).findByStdNo(stdno);
            // stdNo comes only from the repository record and stays "" when no student is found.
            // It is the key for the favorite lookup and toggle.
            idNo = source != null ? orEmpty(source.getIdno()) : "";
            stdNo = source != null ? orEmpty(source.getStudentNo()) : "";
            if (idNo.isEmpty())
                idNo = itemIdno;
        } catch (Exception ignored) {
        }
        // Class display name looked up by year + classno.
        try {
            // Rebuilds the full class id the way buildClassOptions splits it, e.g. year "110" plus
            // classno "305" gives "110305". classInfo stays "" when no class matches.
            String clsId = year.concat(classno);
            ClassInfo cls = TeacherClassStore.getInstance(requireContext())
                    .findFirstByClassId(clsId);
            if (cls != null)
                classInfo = cls.getClassName();
        } catch (Exception ignored) {
        }

        // Example: " 三年一班 5號 name ", with the grade, the seat number with 號, then the name.
        info.setText(String.format(" %s %s號 %s ", classInfo, no, name));

        // Sex may arrive as a code or as text. "1" or 男 shows blue 男, and "0" or 女 shows pink 女.
        if ("1".equals(sexStr) || "男".equals(sexStr)) {
            sex.setText("男");
            sex.setTextColor(Color.parseColor("#4c7fe0"));
        } else if ("0".equals(sexStr) || "女".equals(sexStr)) {
            sex.setText("女");
            sex.setTextColor(Color.parseColor("#ff769b"));
        } else {
            // Any other value is shown as received, with the text color left as it is.
            sex.setText(sexStr);
        }

        // The account badge is restyled on every bind.
        ViewStyler.with(requireContext())
                .backgroundColor("#ffffff")
                .cornerRadius(3F)
                .stroke(1F, "#f7931e")
                .padding(0F, 0F, 3F, 3F)
                .applyTo(tag);

        // Badge and installed icon show only for the exact string "1"; any other value, including
        // a missing key, hides them.
        tag.setVisibility("1".equals(acc) ? View.VISIBLE : View.GONE);
        appInstalled.setVisibility("1".equals(app) ? View.VISIBLE : View.GONE);

        String ownerName = FavoriteHelper
                .resolveName(profile.getAccountId());
        // The star reflects the local favorite store at bind time, keyed by resolved owner name
        // and stdNo.
        boolean isFav = StdFavoriteStore.getInstance(requireContext())
                .findByUserAndStd(ownerName, stdNo) != null;
        fav.setImageResource(isFav ? R.drawable.icon_favorite
                : R.drawable.icon_unfavorite);

        // Opens the student's info page.
        String finalIdNo = idNo;
        layout.setOnClickListener((view) -> onStudentItemClick(finalIdNo, view));
        // Toggles the favorite and updates the star icon.
        String finalStdNo = stdNo;
        // The lambdas need effectively final copies because idNo, stdNo and classInfo are
        // reassigned above.
        String finalClassInfo = classInfo;
        fav.setOnClickListener((view) -> onFavoriteClick(finalClassInfo, no, name, finalStdNo, fav, view));
    }

    /**
     * Posts to the class-list service. Success fills items with grouped class rows and leaves
     * search mode, and errors show a dialog. An exception while building the request is only
     * logged and leaves the screen as it was.
     */
    protected void loadClassList() {
        JSONObject params = new JSONObject();
        try {
            // Sent as the string "true", not a JSON boolean.
            params.put("app", "true");
            new ApiRequest(session.getTargetUrlBase(),
                    "web-stdbasicmgt/service/oauth_data/clsno/select")
                    .setAccessToken(session.getAccessToken())
                    .setParams(params)
                    .executeAll("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray data, JSONObject items) {
                            // Teacher flag and logged-in ids must be stored before setClassData,
                            // which reads both. When items is null the previous values stay.
                            // A fragment already gone does nothing.
                            if (!isAdded()) return;
                            if (items != null) {
                                teaInfoEnabled = items.optBoolean(
                                        "is_teainfo_enable", false);
                                // A missing logged_in_teaids key becomes an empty array, so the
                                // login count shows 0.
                                loggedInTeaIds = items.optJSONArray(
                                        "logged_in_teaids") != null
                                                ? items.optJSONArray(
                                                        "logged_in_teaids")
                                                : new JSONArray();
                            }
                            // A JSONException in setClassData is only logged; setSearchMode(false)
                            // below still runs, so the summary panels come back even if the list
                            // was not rebuilt.
                            try {
                                setClassData(data);
                            } catch (JSONException e) {
                                AppLog.debug(tag,
                                        "webapi_getClassList setData error", e);
                            }
                            setSearchMode(false);
                        }

                        @Override
                        public void onError(String error) {
                            if (!isAdded()) return;
                            showError(error);
                        }
                    });
        } catch (Exception e) {
            AppLog.debug(tag, "webapi_getClassList error", e);
        }
    }

    /**
     * Keyword search over students. On success items hold the raw student objects and the screen
     * enters search mode; errors go to showError.
     */
    protected void searchStudents(String keyword) {
        JSONObject params = new JSONObject();
        try {
            // method=keySearch selects keyword matching on the stdbasic select service; the
            // keyword is sent as typed.
            params.put("method", "keySearch");
            params.put("keyword", keyword);
            params.put("app", "true");
            new ApiRequest(session.getTargetUrlBase(),
                    "web-stdbasicmgt/service/oauth_data/stdbasic/select")
                            .setAccessToken(session.getAccessToken())
                            .setParams(params)
                            .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                                @Override
                                public void onSuccess(JSONArray data, JSONObject items) {
                                    // Callbacks can arrive after the fragment is detached;
                                    // requireContext in the binders would then throw, so they
                                    // return early.
                                    if (!isAdded()) return;
                                    try {
                                        setSearchData(data);
                                    } catch (JSONException ex) {
                                        AppLog.debug(tag,
                                                "webapi_queryStd setSearchData error", ex);
                                    }
                                    // Search mode is set even when the result is empty; the
                                    // no-data text was already shown by setSearchData.
                                    setSearchMode(true);
                                }

                                @Override
                                public void onError(String error) {
                                    if (!isAdded()) return;
                                    showError(error);
                                }
                            });
        } catch (Exception e) {
            AppLog.debug(tag, "webapi_queryStd error", e);
        }
    }

    // A __year_header row precedes the classes of each grade. The header rows are
    // dropped when there is at most one grade or any header title is blank.
    private void setClassData(JSONArray clsnoData) throws JSONException {
        // Rebuilds everything from scratch, so counts never add up across reloads.
        items.clear();
        installedCount = 0;
        notInstalledCount = 0;
        // Keeps the generated headers so they can be removed as a group once all grades are known.
        List yearItems = new ArrayList();
        String lastYear = null;
        int absoluteIndex = 0;
        // Example: entries with years 1,1,2 give [H1, c, c, H2, c], and with years 1,1 the single
        // H1 is removed below. A header is added at each change of year, so the server must send
        // each grade's classes next to each other.
        for (int i = 0; i < clsnoData.length(); i++) {
            JSONObject entry = clsnoData.getJSONObject(i);
            // Missing counters add 0.
            installedCount += entry.optInt("app_installed", 0);
            notInstalledCount += entry.optInt("app_notinstalled", 0);
            fillClassCounts(entry);
            String year = entry.optString("year");
            if (lastYear == null || !lastYear.equals(year)) {
                lastYear = year;
                JSONObject header = new JSONObject();
                header.put("__year_header",
                        entry.optString("yearname"));
                yearItems.add(header);
                items.add(header);
            }
            items.add(entry);
            // Counts class entries only, not headers, and drives the no-data text.
            absoluteIndex++;
        }

        // One grade needs no header. A blank yearname in any header drops all of them, so the list
        // never shows some groups titled and others not.
        if (yearItems.size() <= 1 || hasBlankYearHeader(yearItems)) {
            items.removeAll(yearItems);
        }
        // Parent registration summary, e.g. 家長已註冊APP12人 and 未註冊3人.
        appCountText.setText(
                String.format("家長已註冊APP%d人", installedCount));
        notInstalledText.setText(
                String.format("未註冊%d人", notInstalledCount));
        // Uses the teaInfoEnabled just stored by loadClassList's callback, which is why that
        // callback sets it before calling here.
        if (teaInfoEnabled) {
            teaLoggedInLayout.setVisibility(View.VISIBLE);
            teaBirthdayLayout.setVisibility(View.VISIBLE);
            teaLoggedInText.setText(String.format("教師已登入APP%d人",
                    loggedInTeaIds.length()));
            // Not-logged-in count = local contact count minus logged-in ids, e.g. 40 contacts and
            // 12 ids give 28.
            teaUnLoggedInText.setText(String.format("未登入%d人", ContactRepository.getInstance(requireContext()).getContacts().size()
                    - loggedInTeaIds.length()));
        } else {
            teaLoggedInLayout.setVisibility(View.GONE);
            teaBirthdayLayout.setVisibility(View.GONE);
        }
        // Shown when no class entries came back, whether the array was empty or not.
        noDataText.setVisibility(
                absoluteIndex == 0 ? View.VISIBLE : View.GONE);
        // The adapter is rebuilt only after items are final, headers included.
        setupAdapter(1);
        // Refreshes the teacher birthday panel now that teaInfoEnabled reflects the latest
        // response.
        updateTeacherBirthday();
    }

    /**
     * Replaces the rows with the server's student objects as they are. The summary counters and
     * panels are left alone; setSearchMode hides the panels.
     */
    private void setSearchData(JSONArray students) throws JSONException {
        items.clear();
        // getJSONObject throws on a non-object element; the caller logs it and the rows added so
        // far stay.
        for (int i = 0; i < students.length(); i++) {
            JSONObject source = students.getJSONObject(i);
            items.add(source);
        }
        // Empty results show the no-data text.
        noDataText.setVisibility(
                items.isEmpty() ? View.VISIBLE : View.GONE);
        setupAdapter(1);
    }

    /**
     * Entering search hides every summary panel. Leaving it shows the student panels and the
     * executive panel only with positionEnabled; the teacher panels come back through setClassData
     * or updateTeacherBirthday.
     */
    private void setSearchMode(boolean isSearchMode) {
        this.isSearching = isSearchMode;
        appLayout.setVisibility(
                isSearchMode ? View.GONE : View.VISIBLE);
        birthdayLayout.setVisibility(
                isSearchMode ? View.GONE : View.VISIBLE);
        // The executive panel needs both non-search mode and the position permission.
        executiveLayout.setVisibility(
                isSearchMode ? View.GONE
                        : positionEnabled ? View.VISIBLE : View.GONE);
        if (isSearchMode) {
            teaLoggedInLayout.setVisibility(View.GONE);
            teaBirthdayLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Turns null into "" so the string checks in buildClassOptions and bindStudentItem do not need
     * null tests.
     */
    private String orEmpty(String value) {
        return value == null ? "" : value;
    }

    // Shows the add-student dialog; the id check, district lookup and submit are
    // forwarded from the dialog's listener.
    private void showAddStudentDialog() {
        // Mutable holder lets the callbacks reference the dialog after construction.
        final StdAddStudentDialog[] dialogRef = new StdAddStudentDialog[1];
        // The listener passes submit, id check and city selection back to this fragment, which
        // does the network work and pushes results into the dialog through dialogRef.
        final StdAddStudentDialog dialog = new StdAddStudentDialog(
                requireContext(),
                new StdAddStudentDialog.Listener() {
                    @Override
                    public void onSubmit(JSONObject data) {
                        saveNewStudent(data, dialogRef[0]);
                    }

                    @Override
                    public void onCheckId(String idno) {
                        api.checkIdno(idno, new StdInfoApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONArray response,
                                    JSONObject data) {
                                if (!isAdded()) return;
                                // An empty response becomes {}, so formatValid reads false and the
                                // check reports an invalid format.
                                JSONObject result = response.length() > 0
                                        ? response.optJSONObject(0)
                                        : new JSONObject();
                                // Format is checked before existence: an id with a bad format and
                                // an existing record shows only the format message.
                                boolean formatValid = result.optBoolean(
                                        "formatValid", false);
                                boolean exists = result.optBoolean("exists",
                                        false);
                                if (!formatValid) {
                                    dialogRef[0].showCheckResult(false,
                                            getString(R.string.stdmgt_idno_check_format_invalid));
                                } else if (exists) {
                                    dialogRef[0].showCheckResult(false,
                                            getString(R.string.stdmgt_idno_check_exists));
                                } else {
                                    dialogRef[0].showCheckResult(true,
                                            getString(R.string.stdmgt_idno_check_pass));
                                }
                            }

                            @Override
                            public void onFailure(String s) {
                                // A failed request is shown as a failed check, using the failure
                                // text.
                                dialogRef[0].showCheckResult(false, s);
                            }
                        });
                    }

                    @Override
                    public void onAreaSelected(StdAddStudentDialog.AddressType addressType, JSONObject param) {
                        // param's "no" is the chosen city code. The district list for that address
                        // type is replaced when the answer arrives.
                        api.getCityOptions(param.optString("no"), new StdInfoApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONArray response,
                                                  JSONObject data) {
                                // A null response becomes an empty district list instead of
                                // reaching the dialog as null.
                                dialogRef[0].setDistList(addressType,
                                        response == null ? new JSONArray() : response);
                            }
                        });
                    }
                });
        // Set before show so the callbacks can find the dialog; no callback can fire before this
        // point because the dialog is not yet visible.
        dialogRef[0] = dialog;
        // Class options come from the locally stored teacher classes, not from the server.
        dialog.setClassList(buildClassOptions());
        // The form starts disabled; the dialog itself decides when to enable it.
        dialog.setFormEnabled(false);
        dialog.show();
        // Cities are requested after the dialog opens, so the list fills in asynchronously; a null
        // response becomes an empty list.
        api.getCountryOptions(new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject data) {
                dialog.setCityList(
                        response == null ? new JSONArray() : response);
            }
        });
    }

    // Creates one new student (id=-1); on success closes the dialog and reloads the class list.
    private void saveNewStudent(JSONObject data, StdAddStudentDialog dialog) {
        // Maps dialog keys onto the service's field names and sends one create request. If
        // building the body throws, the error is logged and the partial body is still sent.
        JSONObject body = new JSONObject();
        try {
            // id -1 asks modifyStudent to create a record rather than update one.
            body.put("id", -1);
            body.put("idno", data.optString("idno"));
            body.put("name", data.optString("name"));
            body.put("birthday", data.optString("birthday"));
            body.put("no", data.optString("no"));
            // The dialog's phone value goes out as cptel.
            body.put("cptel", data.optString("phone"));
            boolean sameAddress = data.optBoolean("same_address", false);
            // City/district codes plus the free-text address; the contact address
            // reuses the registered one when same_address is set.
            JSONObject regCity = data.optJSONObject("reg_city");
            JSONObject regDist = data.optJSONObject("reg_dist");
            // Registered address: hpa and hpb are the city and district codes, hpe is the free
            // text. A missing selection sends "".
            body.put("hpa", regCity != null ? regCity.optString("no") : "");
            body.put("hpb", regDist != null ? regDist.optString("no") : "");
            body.put("hpe", data.optString("reg_addr"));
            // With same_address set, the contact fields copy the registered city, district and
            // text. Example: same_address true and reg_city no "A" give both hpa and cpa "A".
            JSONObject contactCity = sameAddress ? regCity : data.optJSONObject("contact_city");
            JSONObject contactDist = sameAddress ? regDist : data.optJSONObject("contact_dist");
            body.put("cpa", contactCity != null ? contactCity.optString("no") : "");
            body.put("cpb", contactDist != null ? contactDist.optString("no") : "");
            // The free-text contact address follows the same_address choice.
            body.put("cpe", sameAddress ? data.optString("reg_addr") : data.optString("contact_addr"));
            // Without a selected class, year and classno are left out of the body.
            JSONObject classInfo = data.optJSONObject("class");
            if (classInfo != null) {
                body.put("year", classInfo.optString("year"));
                body.put("classno", classInfo.optString("classno"));
            }
            // optString gives "" for a missing key, so an empty enroll date leaves indate out.
            String indate = data.optString("enroll_date");
            if (indate != null && !indate.isEmpty()) {
                body.put("indate", indate);
            }
        } catch (Exception e) {
            AppLog.debug(tag, "saveNewStudentFromDialog build body", e);
        }

        // The dialog stays open on failure so the entry can be corrected and sent again.
        api.modifyStudent(body, new StdInfoApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, JSONObject data) {
                if (!isAdded()) return;
                // The dialog is closed before the success message is shown.
                if (dialog != null)
                    dialog.dismiss();
                // The class list reloads only when the success message's confirm button is
                // pressed.
                StyledDialogBuilder.with(requireContext())
                        .setMessageText("新增成功")
                        .setConfirmButton(getString(R.string.confirm),
                                v -> loadClassList())
                        .show();
            }

            @Override
            public void onFailure(String s) {
                // Failure text is shown as received, without the colon trimming that showError
                // does.
                if (!isAdded()) return;
                StyledDialogBuilder.with(requireContext())
                        .setTitle(getString(R.string.error))
                        .setMessageText(s)
                        .setConfirmButton(getString(R.string.confirm), null)
                        .show();
            }
        });
    }

    /**
     * Student birthday summary from the local repository for the current month key, e.g. 本月學生壽星 4人
     * / 下月壽星2人.
     */
    private void updateBirthdayCount() {
        JSONObject stats = StudentRepository.getInstance(requireContext())
                .getBirthdayStats(getYearMonth());
        int[] counts = getBirthdayCounts(stats);
        birthdayText.setText(String.format(
                "本月學生壽星 %d人 / 下月壽星%d人", counts[0], counts[1]));
    }

    /**
     * Shows or hides the teacher login and birthday panels according to teaInfoEnabled, and fills
     * the birthday text from local contacts.
     */
    private void updateTeacherBirthday() {
        // With teacher info disabled, both teacher panels are hidden and no stats are read.
        if(!teaInfoEnabled){
            teaLoggedInLayout.setVisibility(View.GONE);
            teaBirthdayLayout.setVisibility(View.GONE);
            return;
        }
        teaLoggedInLayout.setVisibility(View.VISIBLE);
        teaBirthdayLayout.setVisibility(View.VISIBLE);
        // Same month key and count logic as the student panel, applied to contacts.
        JSONObject stats = ContactRepository.getInstance(requireContext())
                .getBirthdayStats(getYearMonth());
        int[] counts = getBirthdayCounts(stats);
        teaBirthdayText.setText(String
                .format("本月教師壽星 %d人 / 下月壽星%d人", counts[0], counts[1]));
    }

    /**
     * Fetches the pending parent re-entry requests and shows their count. An empty list hides the
     * panel, and errors are ignored, leaving the panel as it was.
     */
    private void loadStdfamVerifyCount() {
        new ApiRequest(session.getTargetUrlBase(),
                "web-stdbasicmgt/res/stdfam_verify/get_list")
                        .setAccessToken(session.getAccessToken())
                        .executeAllNormal("GET",
                                new ApiRequest.ResultCallback() {
                                    @Override
                                    public void onSuccess(JSONArray data,
                                            JSONObject items) {
                                        // With zero rows the panel is hidden and no text is built.
                                        if (data.length() == 0) {
                                            stdfamVerifyLayout
                                                    .setVisibility(View.GONE);
                                            return;
                                        }
                                        // The count is the number of returned rows; nothing inside
                                        // them is read.
                                        String count = String
                                                .valueOf(data.length());
                                        String text = "登入資料更新家長重填申請資料，待審核共 "
                                                + count + " 筆";
                                        // The fixed prefix has no digits, so the first match is
                                        // the count itself. Example: 3 rows give text ending "共 3
                                        // 筆", and the red span covers just "3".
                                        int start = text.indexOf(count);
                                        int end = start + count.length();
                                        android.text.SpannableStringBuilder spn = new android.text.SpannableStringBuilder(
                                                text);
                                        spn.setSpan(
                                                new android.text.style.ForegroundColorSpan(
                                                        android.graphics.Color
                                                                .parseColor(
                                                                        "#FD0000")),
                                                start, end,
                                                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        // Always visible at this point, since the empty case
                                        // returned above.
                                        stdfamVerifyLayout.setVisibility(
                                                data.length() > 0
                                                        ? View.VISIBLE
                                                        : View.GONE);
                                        stdfamVerifyText.setText(spn);
                                    }

                                    // Failures are silent here, unlike the list requests, which
                                    // show a dialog.
                                    @Override
                                    public void onError(
                                            String error) {

                                    }
                                });
    }

    /**
     * Shows a server error in a dialog with one confirm button.
     */
    private void showError(String error) {
        // Drops everything up to and including the first colon, e.g. "E01: timeout" becomes "
        // timeout", leading space kept. Text without a colon is shown whole.
        String message = error.contains(":")
                ? error.substring(error.indexOf(":") + 1)
                : error;
        // The confirm button has no action, so it only dismisses the dialog.
        StyledDialogBuilder.with(requireContext())
                .setTitle(
                        getString(R.string.error))
                .setMessageText(message)
                .setConfirmButton(
                        getString(R.string.confirm),
                        null)
                .show();
    }
}
