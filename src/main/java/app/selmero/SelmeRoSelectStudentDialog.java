/*
 * Shows a dialog where the user picks students by moving from a grade list to a class list to a
 * student grid, selecting whole grades, whole classes or single students. Grade, class and student
 * records are JSONObjects read from ApiCache into gradeMap, classMap and studentsByClass. The
 * check handlers write isSelected flags and selected_stdid arrays straight into those shared
 * objects, and the bind methods read them back. A class belongs to a grade when its class_id
 * starts with the grade ID, while the summary finds a class's grade from the first character of
 * its class ID. After each change updateSelectionSummary rebuilds the names, IDs and count, which
 * Confirm hands to the SelectionListener before dismissing.
 */
package app.selmero;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import cache.ApiCache;

import adapter.ItemHolder;

import adapter.RecyclerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The dialog moves between levels only through showGrades, showClasses and showStudents. Back
 * steps one level up, and Clear reloads the data and redraws the current level.
 */
public class SelmeRoSelectStudentDialog extends Dialog {

    private final String tag = "SelmeRoSelectStudentDialog";
    private AlleTextView cancelBtn, confirmBtn; // 取消、確定按鈕
    private LinearLayout dialogLayout, titleLayout, contentLayout, btnLayout; // 對話框、標題區、內容區、按鈕區
    private ImageView backBtn; // 返回上一層
    private AlleTextView titleText, selectedText, totalSelectedCountText,
            clearBtn, classText; // 標題文字、已選學生名單、選取學生人數、清除選取按鈕、班級名稱
    private RecyclerView listRecyclerView; // 班級、學生選取列表
    private RecyclerAdapter adapter; // 列表適配器
    private SelectionListener listener; // 選取結果回調

    /**
     * Holds "grade", "class" or "student". onBackClick and onClearClick switch on these exact
     * strings, so a new mode also needs cases there.
     */
    private String mode = "grade"; // 當前列表模式（年級/班級/學生）
    /**
     * Holds the grade ID and grade name while in class or student mode.
     * Handlers use it to find the grade entry in gradeMap.
     */
    private String selectedGradeId = "", selectedGradeName = ""; // 目前所在年級的 ID 與名稱
    /**
     * Set by showStudents so that onClearClick can redisplay the same class after a reload. The ID
     * is also the key into studentsByClass.
     */
    private String selectedStudentGroupId = "", selectedStudentGroupName = ""; // 點選學生組別暫存
    /**
     * gradeList holds gradeMap's values in key order and is rebuilt by loadData. classList is
     * refilled by showClasses with the current grade's classes and is the adapter's data in class
     * mode.
     */
    private List gradeList = new ArrayList(), classList = new ArrayList(); // 年級、班級資料列表
    /**
     * Keyed by grade ID, class ID and class ID. Each studentsByClass value is a list of student
     * JSONObjects. loadData points these fields at the maps ApiCache returns, so handler edits
     * land in the objects those maps hold.
     */
    private Map gradeMap = new LinkedHashMap(), classMap = new LinkedHashMap(), // 年級、班級、學生資料索引
            studentsByClass = new LinkedHashMap();
    /**
     * Both are cleared and rebuilt by every updateSelectionSummary call, and both are handed to
     * the listener on Confirm.
     */
    private List selectedNames = new ArrayList(); // 已選名單
    private Set selectedStudentIds = new HashSet(); // 已選學生 ID
    private final AppGlobals settings; // 本機設定工具類
    private Context context; // 上下文

    public interface SelectionListener {
        /**
         * selectedNames mixes grade names, class names and "classId name" entries.
         * selectedStudentIds is the union of every grade's selected_stdid.
         */
        void onSelectionConfirmed(List selectedNames, Set selectedStudentIds); // 選取確認回調
    }

    public SelmeRoSelectStudentDialog(Context context, SelectionListener listener) {
        super(context);
        // The layout must be set before init runs, because bindViews looks its views up in this
        // layout.
        setContentView(R.layout.dialog_rew_pun_select_student); // 設定版型
        this.context = context;
        this.settings = AppGlobals.getInstance();
        this.listener = listener;
        init(); // 初始化
    }

    /*
        載入並設定對話框樣式與事件
        @return void
     */
    private void init(){
        setCancelable(false); // 不可點外面關閉

        // 設定對話框大小
        Window window = getWindow();
        // getWindow can return null; in that case the default size and background are kept.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 0.8 times settings.getScreenWidth(), and height is 0.5 times getScreenHeight().
            // The int cast truncates, so 1079 * 0.8 gives 863.
            params.width = (int) (settings.getScreenWidth() * 0.8); // 寬度 80%
            params.height = (int) (settings.getScreenHeight() * 0.5); // 高度 50%
            // With a transparent window background, the only visible background is the one
            // styleButtons gives dialogLayout.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }

        // The order matters: styleButtons and setClickListeners both use the fields that bindViews
        // fills.
        bindViews(); // 綁定元件
        styleButtons(); // 套用按鈕樣式
        setClickListeners(); // 註冊按鈕監聽
    }

    /*
        對話啟動時的事件
        @return void
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Data is reloaded on every start, so a dialog shown again reads the cache afresh and
        // opens at the grade level.
        loadData(); // 載入資料
        showGrades(); // 顯示年級清單
    }

    /*
        綁定對話框元件
        @return void
     */
    private void bindViews() {
        dialogLayout = findViewById(R.id.dialogLayout);
        titleLayout = findViewById(R.id.titleLayout);
        backBtn = findViewById(R.id.backBtn);
        titleText = findViewById(R.id.titleText);
        selectedText = findViewById(R.id.selectedText);
        totalSelectedCountText = findViewById(R.id.totalSelectedCountText);
        clearBtn = findViewById(R.id.clearBtn);
        contentLayout = findViewById(R.id.contentLayout);
        classText = findViewById(R.id.classText);
        listRecyclerView = findViewById(R.id.listRecyclerView);
        btnLayout = findViewById(R.id.btnLayout);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
    }

    /*
        套用對話框按鈕樣式
        @return void
    */
    private void styleButtons() {
        ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(10f).applyTo(dialogLayout);
        ViewStyler.with(context).backgroundColors("#AFAFAF","#8F8F8F").cornerRadius(50f).elevation(6f).applyTo(cancelBtn);
        ViewStyler.with(context).backgroundColors("#007BA1","#005B81").cornerRadius(50f).elevation(6f).applyTo(confirmBtn);
    }

    /*
        綁定班級項目資料至 itemHolder
        @param ItemHolder holder 列表項目
        @param JSONObject item 班級資料
        @param int position 項目索引
        @return void
    */
    private void bindClassItem(ItemHolder holder, JSONObject item, int position) {
        try {
            LinearLayout itemLayout = (LinearLayout) holder.getView(R.id.layout);
            CheckBox classCheckBox = (CheckBox) holder.getView(R.id.classCheckBox);
            AlleTextView countText = (AlleTextView) holder.getView(R.id.countText);
            ImageView nextBtn = (ImageView) holder.getView(R.id.nextBtn);
            // RecyclerView reuses holders, so the count badge is styled again on each bind.
            ViewStyler.with(context).backgroundColor("#007BA1").cornerRadius(50f).elevation(4f).applyTo(countText);

            // 取得班級資訊
            String classId = item.optString("class_id");
            String className = item.optString("class_name");
            // A missing isSelected reads as false, and optInt gives 0 when all_std_count is
            // absent.
            boolean isSelected = item.optBoolean("isSelected", false);
            int allStdCount = item.optInt("all_std_count");
            // Records need both all_stdid and selected_stdid arrays. optJSONArray returns null for
            // a missing key, and the length calls below would then throw into the catch.
            JSONArray allStdIds = item.optJSONArray("all_stdid");
            JSONArray selectedStdIds = item.optJSONArray("selected_stdid");

            classCheckBox.setText(className);
            // Hidden first so a reused row keeps no count from an earlier item. Each branch below
            // shows it again only when it has a number to show.
            countText.setVisibility(View.GONE);
            // A selected grade forces each class on screen to selected as it binds. If the count
            // differs, the class's selected_stdid is overwritten with a copy of all its IDs.
            // Binding therefore writes state, and this lookup needs selectedGradeId to hold a
            // grade key in gradeMap.
            if(((JSONObject) gradeMap.get(selectedGradeId)).optBoolean("isSelected")){
                classCheckBox.setChecked(true);
                item.put("isSelected", true);
                if(allStdCount != selectedStdIds.length()){
                    item.put("selected_stdid", new JSONArray(allStdIds.toString()));
                }
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(allStdCount));
            } else if(isSelected){
                classCheckBox.setChecked(true);
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(allStdCount));
            }
            else{
                classCheckBox.setChecked(false);
                if (selectedStdIds.length() > 0){
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(String.valueOf(selectedStdIds.length()));
                }
            }

            // Listeners are set again on each bind so that they capture this row's item and IDs
            // rather than those of an earlier item.
            classCheckBox.setOnClickListener(v ->{
                onClassCheckChanged(allStdIds, classCheckBox, item, classId, v);
            });

            itemLayout.setOnClickListener(v ->{
                // Tapping the row, not its checkbox, opens this class's student grid.
                onClassItemClick(classId, className, v);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        綁定年級項目資料至 itemHolder
        @param ItemHolder holder 列表項目
        @param JSONObject item 年級資料
        @param int position 項目索引
        @return void
    */
    private void bindGradeItem(ItemHolder holder, JSONObject item, int position) {
        try {
            LinearLayout itemLayout = (LinearLayout) holder.getView(R.id.layout);
            // Grade rows reuse the class row layout, so the checkbox here is looked up by the
            // classCheckBox ID.
            CheckBox gradeCheckBox = (CheckBox) holder.getView(R.id.classCheckBox);
            AlleTextView countText = (AlleTextView) holder.getView(R.id.countText);
            ImageView nextBtn = (ImageView) holder.getView(R.id.nextBtn);
            ViewStyler.with(context).backgroundColor("#007BA1").cornerRadius(50f).elevation(4f).applyTo(countText);

            // 取得年級資訊
            String gradeId = item.optString("grade_id");
            String gradeName = item.optString("grade_name");
            boolean isSelected = item.optBoolean("isSelected", false);
            int allStdCount = item.optInt("all_std_count");
            JSONArray allStdIds = item.optJSONArray("all_stdid");
            JSONArray selectedStdIds = item.optJSONArray("selected_stdid");

            gradeCheckBox.setText(gradeName);
            countText.setVisibility(View.GONE);
            // Same badge rule as for classes: a whole grade shows all_std_count, and a partial
            // grade shows the size of its selected_stdid.
            if(isSelected){
                gradeCheckBox.setChecked(true);
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(allStdCount));
            }
            else{
                gradeCheckBox.setChecked(false);
                if (selectedStdIds.length() > 0){
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(String.valueOf(selectedStdIds.length()));
                }
            }

            // Checking a grade cascades to its classes and students. The row tap below only
            // navigates.
            gradeCheckBox.setOnClickListener(v ->{
                onGradeCheckChanged(gradeCheckBox, item, allStdIds, gradeId, v);
            });

            itemLayout.setOnClickListener(v ->{
                onGradeItemClick(gradeId, gradeName, v);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        綁定對話框點擊事件
        @return void
    */
    private void setClickListeners(){
        backBtn.setOnClickListener(this::onBackClick);
        clearBtn.setOnClickListener(this::onClearClick);
        cancelBtn.setOnClickListener(this::onCancelClick);
        confirmBtn.setOnClickListener(this::onConfirmClick);
    }

    /*
        綁定學生項目資料至 ItemHolder
        @param ItemHolder holder 列表項目
        @param JSONObject item 學生資料
        @param int position 項目索引
        @return void
    */
    private void bindStudentItem(ItemHolder holder, JSONObject item, int position) {
        try {
            LinearLayout itemLayout = (LinearLayout) holder.getView(R.id.layout);
            // Student rows use their own layout, whose checkbox has the ID studentCheckBox.
            CheckBox studentCheckBox = (CheckBox) holder.getView(R.id.studentCheckBox);

            // 取得學生資訊
            String studentId = item.optString("std_id");
            String studentName = item.optString("std_name");
            String studentNo = item.optString("std_no");
            String classId = item.optString("std_classid");
            boolean isSelected = item.optBoolean("isSelected", false);

            // The label is the student number directly followed by the name, with no separator.
            studentCheckBox.setText(studentNo + studentName);

            // A selected class forces its students to checked and stores the flag on each student.
            // Checking a class also flags all of its students directly.
            if(((JSONObject) classMap.get(classId)).optBoolean("isSelected")){
                studentCheckBox.setChecked(true);
                item.put("isSelected", true);
            }
            else if(isSelected){
                studentCheckBox.setChecked(true);
            }
            else{
                studentCheckBox.setChecked(false);
            }

            // Only the checkbox has a listener here. The student grid is the lowest level, so rows
            // have no tap handler.
            studentCheckBox.setOnClickListener(v ->{
                onStudentCheckChanged(classId, studentCheckBox, item, studentId, v);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        顯示所有年級列表
        @return void
    */
    private void showGrades() {
        try {
            // selectedGradeId is emptied in grade mode, so grade-level code takes its gradeId from
            // the row instead of this field.
            mode = "grade";
            selectedGradeId = "";
            selectedGradeName = "";
            backBtn.setVisibility(View.GONE);
            classText.setVisibility(View.GONE);
            titleText.setText("標示學生");
            // A new layout manager and adapter are built every time. Because the layout is then
            // linear, showStudents builds its grid adapter again on the next entry.
            listRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RecyclerAdapter(context, R.layout.item_rew_pun_select_class, (holder, item, position) -> {
                bindGradeItem(holder, item, position); // 綁定年級資料
            });
            listRecyclerView.setAdapter(adapter);
            // The adapter gets gradeList itself, so flag changes made by handlers show after
            // notifyDataSetChanged.
            adapter.setData(gradeList); // 更新列表
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        顯示指定年級的班級列表
        @param String gradeId 年級 ID
        @param String gradeName 年級名稱
        @return void
     */
    private void showClasses(String gradeId, String gradeName) {
        try {
            mode = "class";
            selectedGradeId = gradeId;
            selectedGradeName = gradeName;
            // Classes are filtered by ID prefix. With grade ID "1", classes "101" and "102" are
            // kept and "201" is not. Order follows classMap's iteration order.
            classList.clear();
            for (Object entryObj : classMap.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                if (((JSONObject) entry.getValue()).optString("class_id").startsWith(gradeId))
                    classList.add(entry.getValue()); // 篩選出屬於該年級的班級
            }
            backBtn.setVisibility(View.VISIBLE);
            classText.setVisibility(View.GONE);
            titleText.setText(String.format("標示學生-%s", selectedGradeName));
            listRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RecyclerAdapter(context, R.layout.item_rew_pun_select_class, (holder, item, position) -> {
                bindClassItem(holder, item, position);
            });
            listRecyclerView.setAdapter(adapter);
            adapter.setData(classList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        顯示指定班級的學生列表
        @param String studentGroupId 學生組別 ID
        @param String studentGroupName 學生組別名稱
        @return void
     */
    private void showStudents(String studentGroupId, String studentGroupName) {
        try {
            mode = "student";
            selectedStudentGroupId = studentGroupId;
            selectedStudentGroupName = studentGroupName;
            backBtn.setVisibility(View.VISIBLE);
            classText.setVisibility(View.VISIBLE);
            classText.setText(studentGroupName);
            titleText.setText(String.format("標示學生-%s", selectedStudentGroupName));
            // Coming from class mode the layout is linear, so a two-column grid and a new adapter
            // are built. When Clear redraws the student level the grid is already set, and the
            // adapter is reused. The check compares the layout manager's simple class name.
            if(adapter == null || !listRecyclerView.getLayoutManager().getClass().getSimpleName().equals("GridLayoutManager")) {
                listRecyclerView.setLayoutManager(new GridLayoutManager(context, 2)); // Grid 兩欄顯示
                adapter = new RecyclerAdapter(context, R.layout.item_rew_pun_select_student, (holder, item, position) -> {
                    bindStudentItem(holder, item, position);
                });
                listRecyclerView.setAdapter(adapter);
            }
            // The list from studentsByClass is passed directly, so flags set on students show in
            // the grid. A class ID with no entry passes null to setData.
            adapter.setData((List) studentsByClass.get(studentGroupId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        從快取中載入年級、班級與學生資料
        @return void
     */
    private void loadData() {
        // 清空資料
        gradeMap.clear();
        classMap.clear();
        studentsByClass.clear();
        gradeList.clear();
        classList.clear();

        // 從快取取得資料
        gradeMap = ApiCache.getGradeMap(); // 年級資料
        classMap = ApiCache.getClassMap(); // 班級資料
        studentsByClass = ApiCache.getStudentMap(); // 各班學生名單

        // gradeList follows gradeMap's key order, which is the order the grades are listed in.
        for(Object gradeId : gradeMap.keySet()){
            gradeList.add(gradeMap.get(gradeId));
        }

        // Run here so the summary text matches the loaded flags before the first list is drawn.
        updateSelectionSummary(); // 更新摘要
    }

    /*
        將 JSON 陣列解析為字串集合
        @param JSONArray array 欲解析的 JSON 陣列
        @return Set<String> 解析後的 set
     */
    private Set parseIdSet(JSONArray array) {
        // A set drops duplicates, so an ID held twice counts once. optString turns any element
        // into its string form, so the sets compare as strings.
        Set ids = new HashSet();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }

    /*
        當班級勾選狀態變更時的事件
        @param JSONArray allStdIds 班級全部學生 ID 陣列
        @param CheckBox checkBox 班級勾選框
        @param JSONObject item 班級資料
        @param String classId 班級 ID
        @return void
    */
    private void onClassCheckChanged(JSONArray allStdIds, CheckBox checkBox, JSONObject item, String classId, View v){
        try{
            // The grade entry is the one being browsed (selectedGradeId), not one derived from
            // classId.
            JSONArray selectedGradeStdIds = ((JSONObject) gradeMap.get(selectedGradeId)).optJSONArray("selected_stdid");
            Set gradeStdIdSet = parseIdSet(selectedGradeStdIds); // 年級已選學生
            Set classStdIdSet = parseIdSet(allStdIds); // 班級全部學生
            if(checkBox.isChecked()){
                item.put("isSelected", true); // 設為已選
                item.put("selected_stdid", new JSONArray(allStdIds.toString())); // 更新已選學生名單
                for(JSONObject student : (List<JSONObject>)studentsByClass.get(classId)){
                    student.put("isSelected", true); // 同步選取學生
                }
                // A union, not an append. For example, take a grade with all_std_count 60 and
                // class A's 30 IDs already in its set. Checking class B adds 30 more, making 60,
                // which equals the count, so the grade is flagged. Checking A again leaves the
                // size at 60.
                gradeStdIdSet.addAll(classStdIdSet);
                ((JSONObject) gradeMap.get(selectedGradeId)).put("selected_stdid", new JSONArray(gradeStdIdSet)); // 更新年級已選學生
                // 若該年級學生已全數選取，則整個年級被勾選
                if(((JSONObject) gradeMap.get(selectedGradeId)).optInt("all_std_count")
                        ==  ((JSONObject) gradeMap.get(selectedGradeId)).optJSONArray("selected_stdid").length())
                {
                    ((JSONObject) gradeMap.get(selectedGradeId)).put("isSelected", true); // 標記年級為已選
                }
            }
            else{
                // Unchecking any class clears the grade flag, because the grade is no longer
                // whole.
                item.put("isSelected", false);
                item.put("selected_stdid", new JSONArray()); // 清空已選學生名單
                ((JSONObject) gradeMap.get(selectedGradeId)).put("isSelected", false); // 年級取消標記
                // Removes every ID of the class from the grade set, including students that were
                // picked one at a time.
                gradeStdIdSet.removeAll(classStdIdSet);
                ((JSONObject) gradeMap.get(selectedGradeId)).put("selected_stdid", new JSONArray(gradeStdIdSet)); // 減去該班學生
                for(JSONObject student : (List<JSONObject>)studentsByClass.get(classId)){
                    student.put("isSelected", false); // 同步取消學生選取
                }
            }
            // Redraws the class rows. Student rows are redrawn only when their list is next bound.
            adapter.notifyDataSetChanged(); // 更新 UI
            updateSelectionSummary();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
        當點擊班級項目時的事件
        @param String classId 班級 ID
        @param String className 班級名稱
        @param View v 點擊的項目
        @return void
    */
    private void onClassItemClick(String classId, String className, View v){
        // When settings.isRapidTap() returns true the tap is dropped. The other guarded handlers
        // follow the same rule.
        if(settings.isRapidTap())
            return;
        showStudents(classId, className); // 進入學生列表
    }

    /*
        當年級勾選狀態變更時的事件
        @param CheckBox checkBox 年級勾選框
        @param JSONObject item 年級資料
        @param JSONArray stdIdArray 學生 ID 陣列
        @param String gradeId 年級 ID
        @param View v 點擊的項目
        @return void
    */
    private void onGradeCheckChanged(CheckBox checkBox, JSONObject item, JSONArray stdIdArray, String gradeId, View v){
        try{
            // Checking a grade marks every class whose ID starts with gradeId, and all of that
            // class's students, as selected.
            if(checkBox.isChecked()){
                // The grade's own selected_stdid becomes a copy of everything passed in as its
                // all_stdid.
                item.put("isSelected", true); // 設為已選
                item.put("selected_stdid", new JSONArray(stdIdArray.toString())); // 更新已選學生名單
                for(Object entryObj : classMap.entrySet()){
                    JSONObject cls = (JSONObject) ((Map.Entry) entryObj).getValue();
                    String classId = cls.optString("class_id");
                    if(classId.startsWith(gradeId)){
                        cls.put("isSelected", true);
                        // Each class gets a fresh copy of its own all_stdid, so later per-student
                        // edits to selected_stdid leave all_stdid unchanged.
                        cls.put("selected_stdid", new JSONArray(cls.optJSONArray("all_stdid").toString()));
                        for(JSONObject student : (List<JSONObject>)studentsByClass.get(classId)){
                            student.put("isSelected", true);
                        }
                    }
                }
            }
            else{
                // Unchecking empties the grade, every class with the grade's prefix, and all of
                // those classes' students.
                item.put("isSelected", false);
                item.put("selected_stdid", new JSONArray());
                for(Object entryObj : classMap.entrySet()){
                    Map.Entry entry = (Map.Entry) entryObj;
                    JSONObject cls = (JSONObject) entry.getValue();
                    String classId = cls.optString("class_id");
                    if(classId.startsWith(gradeId)){
                        cls.put("selected_stdid", new JSONArray());
                        cls.put("isSelected", false);
                        for(JSONObject student : (List<JSONObject>)studentsByClass.get(classId)){
                            student.put("isSelected", false);
                        }
                    }
                }
            }
            // In grade mode the adapter shows gradeList, so this redraws the grade rows. Class
            // rows pick up the new flags when showClasses runs.
            adapter.notifyDataSetChanged();
            updateSelectionSummary();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
        當點擊年級項目時的事件
        @param String gradeId 年級 ID
        @param String gradeName 年級名稱
        @param View v 點擊的項目
        @return void
    */
    private void onGradeItemClick(String gradeId, String gradeName, View v){
        if(settings.isRapidTap())
            return;
        showClasses(gradeId, gradeName); // 進入班級列表
    }

    /*
        當點擊返回按鈕時的事件
        @param View v 點擊的項目
        @return void
    */
    private void onBackClick(View v){
        if(settings.isRapidTap())
            return;
        // Any other mode value does nothing.
        switch (mode){
            case "student":
                // selectedGradeId still holds the grade, so Back from students returns to that
                // grade's class list. Grade mode has no case because Back is hidden there.
                showClasses(selectedGradeId, selectedGradeName);
            break;
            case "class":
                showGrades();
            break;
        }
    }

    /*
        清除所有勾選項目後刷新 UI
        @param View v 點擊的項目
        @return void
    */
    private void onClearClick(View v){
        if(settings.isRapidTap())
            return;
        // Takes the maps from ApiCache again and rebuilds gradeList and the summary. The current
        // level is then redrawn using the IDs and names stored when it was entered.
        loadData();
        switch (mode){
            case "student":
                showStudents(selectedStudentGroupId, selectedStudentGroupName);
            break;
            case "class":
                showClasses(selectedGradeId, selectedGradeName);
            break;
            case "grade":
                showGrades();
            break;
        }
    }

    /*
        關閉對話
        @param View v 點擊的項目
        @return void
    */
    private void onCancelClick(View v){
        // Closes without calling the listener and without the rapid-tap check.
        dismiss();
    }

    /*
        將勾選名單與 ID 傳遞給回調後關閉對話
        @param View v 點擊的項目
        @return void
    */
    private void onConfirmClick(View v){
        if(settings.isRapidTap())
            return;
        // Passes the field collections themselves. A later loadData on the next onStart clears and
        // refills them.
        listener.onSelectionConfirmed(selectedNames, selectedStudentIds); // 傳回選取結果
        dismiss();
    }

    /*
        學生勾選框變更事件
        @param String classId 班級 ID
        @param CheckBox checkBox 學生勾選框
        @param JSONObject item 學生資料
        @param String studentId 學生 ID
        @param View v 點擊的項目
        @return void
     */
    private void onStudentCheckChanged(String classId, CheckBox checkBox, JSONObject item, String studentId, View v) {
        try {
            // Student mode is reached only through showClasses, so selectedGradeId is the grade
            // being browsed, whose prefix classId carries.
            JSONArray gradeStdIds = ((JSONObject) gradeMap.get(selectedGradeId)).optJSONArray("selected_stdid");
            JSONArray classStdIds = ((JSONObject) classMap.get(classId)).optJSONArray("selected_stdid");
            Set gradeStdIdsSet = parseIdSet(gradeStdIds);
            Set classStdIdsSet = parseIdSet(classStdIds);
            if (checkBox.isChecked()) {
                item.put("isSelected", true);
                // Set.add ignores a student already present, so the arrays never hold a student
                // twice.
                gradeStdIdsSet.add(studentId);
                classStdIdsSet.add(studentId);
                ((JSONObject) gradeMap.get(selectedGradeId)).put("selected_stdid", new JSONArray(gradeStdIdsSet));
                ((JSONObject) classMap.get(classId)).put("selected_stdid", new JSONArray(classStdIdsSet));
                // 若年級所有學生已選，更新年級為已選
                if (((JSONObject) gradeMap.get(selectedGradeId)).optInt("all_std_count")
                        == ((JSONObject) gradeMap.get(selectedGradeId)).optJSONArray("selected_stdid").length()) {
                    ((JSONObject) gradeMap.get(selectedGradeId)).put("isSelected", true);
                }
                // 若班級所有學生已選，更新班級為已選
                if (((JSONObject) classMap.get(classId)).optInt("all_std_count")
                        == ((JSONObject) classMap.get(classId)).optJSONArray("selected_stdid").length()) {
                    ((JSONObject) classMap.get(classId)).put("isSelected", true);
                }
            } else {
                // Unchecking one student clears both the grade and class flags, so bindClassItem
                // and bindStudentItem stop forcing the other rows to checked.
                item.put("isSelected", false);
                ((JSONObject) gradeMap.get(selectedGradeId)).put("isSelected", false);
                ((JSONObject) classMap.get(classId)).put("isSelected", false);
                gradeStdIdsSet.remove(studentId);
                classStdIdsSet.remove(studentId);
                ((JSONObject) gradeMap.get(selectedGradeId)).put("selected_stdid", new JSONArray(gradeStdIdsSet));
                ((JSONObject) classMap.get(classId)).put("selected_stdid", new JSONArray(classStdIdsSet));
            }
            // No notifyDataSetChanged here: the tapped checkbox already shows its state, and no
            // other student's flag changed.
            updateSelectionSummary(); // 更新摘要顯示
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        更新目前已選名單、學生 ID 與人數顯示
        @return void
    */
    private void updateSelectionSummary(){
        // Rebuilt from the flags each time rather than updated step by step, so the result depends
        // only on the current JSON state.
        selectedNames.clear(); // 已選名單
        selectedStudentIds.clear(); // 已選學生 ID
        int totalCount = 0; // 已選擇人數

        // 已選年級
        for(Object gradeObj : gradeList){
            JSONObject grade = (JSONObject) gradeObj;
            JSONArray stdIds = grade.optJSONArray("selected_stdid");
            int selectedStdCount =  stdIds.length();
            boolean isSelected = grade.optBoolean("isSelected", false);

            // The count sums only the grades' selected_stdid lengths. For example, 60 in one grade
            // and 5 in another gives 共65人. It relies on the handlers keeping the grade arrays in
            // step.
            totalCount += selectedStdCount;
            // Student IDs are also taken only from the grade arrays.
            selectedStudentIds.addAll(parseIdSet(stdIds));
            if(isSelected)
                selectedNames.add(grade.optString("grade_name"));
        }

        // 已選班級
        for(Object classObj : classMap.entrySet()){
            Map.Entry entry = (Map.Entry) classObj;
            JSONObject cls = (JSONObject) entry.getValue();
            String classId = cls.optString("class_id");
            boolean isSelected = cls.optBoolean("isSelected", false);
            // A selected class is named only when its grade is not already listed as whole. The
            // grade is looked up by the first character of the class ID, so class "305" maps to
            // grade key "3".
            if(!selectedNames.contains(((JSONObject) gradeMap.get(classId.substring(0,1))).optString("grade_name")) && isSelected){
                selectedNames.add(cls.optString("class_name"));
            }
        }

        // 已選學生
        for(Object studentsObj : studentsByClass.entrySet()){
            Map.Entry entry = (Map.Entry) studentsObj;
            String classId = (String) entry.getKey();
            // A class's students are skipped when its grade name or class name is already listed,
            // so a whole group appears once. Otherwise each flagged student is added as "classId
            // name", for example "305" followed by the name.
            if(selectedNames.contains(((JSONObject) gradeMap.get(classId.substring(0,1))).optString("grade_name")))
                continue;
            if(selectedNames.contains(((JSONObject) classMap.get(classId)).optString("class_name")))
                continue;
            for(Object student : (List<JSONObject>) entry.getValue()){
                JSONObject s = (JSONObject) student;
                boolean isSelected = s.optBoolean("isSelected", false);
                if(isSelected){
                    selectedNames.add(String.format("%s %s", classId, s.optString("std_name")));
                }
            }
        }
        // Names are joined with ", " after 已選. With nothing selected the text is just 已選.
        selectedText.setText(String.format("已選%s", (String) selectedNames.stream().collect(Collectors.joining(", "))));
        totalSelectedCountText.setText(String.format("共%s人", totalCount));
    }
}
