/*
 * Lets the user pick students from a three-level list of grades, classes and students, ticking
 * checkboxes at any level, and on confirm hands the picked names and student ids to a listener.
 * Grade, class and student records come from AlbumDataStore as JSON objects. The selection is
 * stored inside those same objects, as an isSelected flag plus, on grades and classes, a
 * selected_stdid array. Each show method installs a layout manager and adapter for one level, and
 * each bind method paints a row and attaches handlers. Each check handler updates flags at its own
 * and linked levels, then calls refreshSelectionSummary to rebuild the summary text and the
 * outgoing selection.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import data.AlbumDataStore;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import app.ui.ViewStyler;

import adapter.RecyclerAdapter;

import adapter.ItemHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * A dialog the user cannot cancel: it closes only through the cancel button, which reports
 * nothing, or the confirm button, which reports the current selection to confirmListener.
 */
public class SelectClassTagDialog extends Dialog {
    private final String tag = "AlbumSelectClassTagDialog";
    private final AppGlobals appSettings;
    private LinearLayout dialogLayout;
    private LinearLayout titleLayout;
    private ImageView backBtn;
    private AlleTextView titleText;
    private AlleTextView selectedSummaryText;
    private AlleTextView selectedCountText;
    private AlleTextView clearBtn;
    private LinearLayout contentLayout;
    private AlleTextView classText;
    private RecyclerView listRecyclerView;
    private LinearLayout btnLayout;
    private AlleTextView cancelBtn;
    private AlleTextView confirmBtn;
    private Context context;

    /**
     * Holds "grade", "class" or "student"; onBackClick and onClearClick switch on it to decide
     * which list to show.
     */
    private String currentLevel = "grade";
    /**
     * showClasses stores the opened grade's id here. The class and student handlers use it as the
     * key into gradeMap for the grade whose counts they update.
     */
    private String currentClassId = "";
    private String currentClassName = "";
    /**
     * Remembers the class last opened by showStudents, so onClearClick can redraw the same student
     * list.
     */
    private String currentStudentClassId = "";
    private String currentStudentClassName = "";

    /**
     * loadData replaces these with AlbumDataStore's maps. Grade records are keyed by grade id and
     * class records by class id; studentMap maps a class id to a List of student JSON objects.
     */
    private Map gradeMap = new LinkedHashMap();
    /**
     * Holds the grade records in gradeMap's key order. It is the adapter's data at grade level and
     * the source for totals in refreshSelectionSummary.
     */
    private List gradeList = new ArrayList();
    private Map classMap = new LinkedHashMap();
    private List classList = new ArrayList();
    private Map studentMap = new LinkedHashMap();

    /**
     * Output of refreshSelectionSummary, rebuilt from scratch on each call and passed to
     * confirmListener on confirm.
     */
    private List selectedNames = new ArrayList<>();
    private Set selectedStdIds = new HashSet();

    private RecyclerAdapter adapter;
    private AlbumPhotoEditActivity.PersonSelectListener confirmListener;

    public SelectClassTagDialog(Context context, AlbumPhotoEditActivity.PersonSelectListener confirmListener) {
        super(context);
        // The layout must be set before setupWindow, because findViews inside it looks up views in
        // this layout.
        setContentView(R.layout.dialog_album_select_class_tag);
        this.context = context;
        this.appSettings = AppGlobals.getInstance();
        this.confirmListener = confirmListener;
        setupWindow();
    }

    private void setupWindow() {
        // The back key and taps outside the dialog cannot close it.
        setCancelable(false);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = (int) (appSettings.getScreenWidth() * 0.8); // 螢幕寬度的 80%
            lp.height = (int) (appSettings.getScreenHeight() * 0.7); // 螢幕高度的 70%

            // 確保透明背景
            window.setBackgroundDrawableResource(android.R.color.transparent);

            window.setAttributes(lp);
        }

        // findViews must run first, because styling, listeners and the summary refresh inside
        // loadData all use the views it assigns. loadData must then fill gradeList before
        // showGrades hands it to the adapter.
        findViews();
        applyButtonStyles();
        bindClickListeners();

        loadData();
        showGrades();
    }

    private void findViews() {
        dialogLayout = findViewById(R.id.dialogLayout);
        titleLayout = findViewById(R.id.titleLayout);
        backBtn = findViewById(R.id.backBtn);
        titleText = findViewById(R.id.titleText);
        selectedSummaryText = findViewById(R.id.selectedText);
        selectedCountText = findViewById(R.id.totalSelectedCountText);
        clearBtn = findViewById(R.id.clearBtn);
        contentLayout = findViewById(R.id.contentLayout);
        classText = findViewById(R.id.classText);
        listRecyclerView = findViewById(R.id.listRecyclerView);
        btnLayout = findViewById(R.id.btnLayout);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
    }

    private void applyButtonStyles() {
        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(10)
                .applyTo(dialogLayout);

        ViewStyler.with(context)
                .backgroundColors("#AFAFAF", "#8F8F8F")
                .cornerRadius(50)
                .paddingAll(6)
                .applyTo(cancelBtn);

        ViewStyler.with(context)
                .backgroundColors("#007BA1", "#005B81")
                .cornerRadius(50)
                .paddingAll(6)
                .applyTo(confirmBtn);
    }

    private void bindClickListeners() {
        backBtn.setOnClickListener(v -> onBackClick(v));
        clearBtn.setOnClickListener(v -> onClearClick(v));
        cancelBtn.setOnClickListener(v -> onCancelClick(v));
        confirmBtn.setOnClickListener(v -> onConfirmClick(v));

    }

    /**
     * Clearing gradeList matters because onClearClick calls this method again; without it, every
     * grade would be appended a second time.
     */
    private void loadData() {
        gradeMap.clear();
        classMap.clear();
        studentMap.clear();
        gradeList.clear();
        classList.clear();

        gradeMap = AlbumDataStore.getGradeMap();
        classMap = AlbumDataStore.getClassMap();
        studentMap = AlbumDataStore.getStudentMap();

        Set keys = gradeMap.keySet();
        for (Object key : keys) {
            gradeList.add(gradeMap.get(key));
        }

        refreshSelectionSummary();
    }

    private void showGrades() {
        try {
            // Resets the opened-grade fields so that a later back or clear starts from the top
            // level. The back button is hidden because there is no level above this one.
            currentLevel = "grade";
            currentClassId = "";
            currentClassName = "";
            backBtn.setVisibility(View.GONE);
            classText.setVisibility(View.GONE);
            titleText.setText("標示學生");

            // A new adapter is built so its row binder matches grade rows. Switching back to a
            // LinearLayoutManager also makes the next showStudents build a fresh grid and student
            // adapter.
            listRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RecyclerAdapter(context, R.layout.item_album_select_class, (holder, item, position) -> bindGradeItem(holder, item, position));
            listRecyclerView.setAdapter(adapter);
            adapter.setData(gradeList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showClasses(String gradeId, String gradeName) {
        try {
            currentLevel = "class";
            currentClassId = gradeId;
            currentClassName = gradeName;

            classList.clear();

            // Keeps the classes whose class_id begins with the grade id, in classMap's order. For
            // example, grade "1" takes classes "101" and "102" but not "201".
            Set keys = classMap.entrySet();
            for (Object key : keys) {
                Map.Entry entry = (Map.Entry) key;
                JSONObject entryValue = (JSONObject) entry.getValue();
                if (entryValue.optString("class_id").startsWith(gradeId)) {
                    classList.add(entryValue);
                }
            }

            backBtn.setVisibility(View.VISIBLE);
            classText.setVisibility(View.GONE);
            titleText.setText(String.format("標示學生-%s", currentClassName));

            listRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RecyclerAdapter(context, R.layout.item_album_select_class, (holder, item, position) -> bindClassItem(holder, item, position));
            listRecyclerView.setAdapter(adapter);
            adapter.setData(classList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStudents(String classId, String className) {
        try {
            currentLevel = "student";
            currentStudentClassId = classId;
            currentStudentClassName = className;

            backBtn.setVisibility(View.VISIBLE);
            classText.setVisibility(View.VISIBLE);
            classText.setText(className);
            titleText.setText(String.format("標示學生-%s", currentStudentClassName));

            // The adapter is reused only when the list already shows the two-column student grid,
            // which happens when a clear redraws the student level. Coming from the class list,
            // the layout manager is linear, so a new grid and student adapter are created.
            if (adapter == null || !listRecyclerView.getLayoutManager().getClass().getSimpleName().equals("GridLayoutManager")) {
                listRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
                adapter = new RecyclerAdapter(context, R.layout.item_album_select_student, (holder, item, position) -> bindStudentItem(holder, item, position));
                listRecyclerView.setAdapter(adapter);
            }
            // The list comes straight from studentMap, so flags the bind and check methods set on
            // these objects stay in the shared data.
            adapter.setData((List) studentMap.get(classId));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A ticked grade shows its full all_std_count. An unticked grade shows how many of its
     * students were picked through classes or students, or no badge when that is zero.
     */
    private void bindGradeItem(ItemHolder holder, Object item, int position) {
        try {
            JSONObject gradeObj = (JSONObject) item;

            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            CheckBox checkBox = (CheckBox) holder.getView(R.id.classCheckBox);
            AlleTextView countText = (AlleTextView) holder.getView(R.id.countText);
            ImageView nextBtn = (ImageView) holder.getView(R.id.nextBtn);

            ViewStyler.with(context)
                    .backgroundColor("#007BA1")
                    .cornerRadius(50)
                    .paddingAll(4)
                    .applyTo(countText);

            String gradeId = gradeObj.optString("grade_id");
            String gradeName = gradeObj.optString("grade_name");
            boolean isGradeSelected = gradeObj.optBoolean("isSelected", false);
            int gradeAllStdCount = gradeObj.optInt("all_std_count");
            JSONArray gradeAllStdIdList = gradeObj.optJSONArray("all_stdid");
            JSONArray gradeSelectedStdIdList = gradeObj.optJSONArray("selected_stdid");

            checkBox.setText(gradeName);
            // The badge is hidden first because rows are recycled and may still show another
            // grade's count.
            countText.setVisibility(View.GONE);

            if (isGradeSelected) {
                checkBox.setChecked(true);
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(gradeAllStdCount));
            } else {
                checkBox.setChecked(false);
                if (gradeSelectedStdIdList.length() > 0) {
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(String.valueOf(gradeSelectedStdIdList.length()));
                }
            }

            // Listeners are reattached on every bind so a recycled row acts on the grade it now
            // shows. The checkbox changes the selection; a tap elsewhere on the row opens the
            // grade's classes.
            checkBox.setOnClickListener(v -> onGradeCheckChanged(checkBox, gradeObj, gradeAllStdIdList, gradeId, v));
            layout.setOnClickListener(v -> onGradeItemClick(gradeId, gradeName, v));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints a class row the same way as a grade row, except that a ticked parent grade forces the
     * class to show as ticked.
     */
    private void bindClassItem(ItemHolder holder, Object item, int position) {
        try {
            JSONObject classObj = (JSONObject) item;

            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            CheckBox checkBox = (CheckBox) holder.getView(R.id.classCheckBox);
            AlleTextView countText = (AlleTextView) holder.getView(R.id.countText);
            ImageView nextBtn = (ImageView) holder.getView(R.id.nextBtn);

            ViewStyler.with(context)
                    .backgroundColor("#007BA1")
                    .cornerRadius(50)
                    .paddingAll(4)
                    .applyTo(countText);

            String classId = classObj.optString("class_id");
            String className = classObj.optString("class_name");
            boolean isClassSelected = classObj.optBoolean("isSelected", false);
            int classAllStdCount = classObj.optInt("all_std_count");
            JSONArray classAllStdIdList = classObj.optJSONArray("all_stdid");
            JSONArray classSelectedStdIdList = classObj.optJSONArray("selected_stdid");

            checkBox.setText(className);
            countText.setVisibility(View.GONE);

            // grade 選中時，class 也跟著選中
            JSONObject parentGrade = (JSONObject) gradeMap.get(currentClassId);
            // A ticked grade overrides the class's own flag. The class is marked selected in its
            // JSON during binding, so that state stays even if the user never touches the row.
            boolean isGradeSelected = parentGrade.optBoolean("isSelected");

            if (isGradeSelected) {
                checkBox.setChecked(true);
                classObj.put("isSelected", true);

                // 確保 class 的 selected_stdid 等於 all_stdid
                if (classAllStdCount != classSelectedStdIdList.length()) {
                    // For example, a class with all_std_count 30 and 12 picked ids gets a copy of
                    // all 30 ids. The copy is parsed from the array's string form, so later edits
                    // to one array do not change the other.
                    classObj.put("selected_stdid", new JSONArray(classAllStdIdList.toString()));
                }

                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(classAllStdCount));

            } else if (isClassSelected) {
                checkBox.setChecked(true);
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(classAllStdCount));

            } else {
                checkBox.setChecked(false);
                if (classSelectedStdIdList.length() > 0) {
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(String.valueOf(classSelectedStdIdList.length()));
                }
            }

            checkBox.setOnClickListener(v -> onClassCheckChanged(classAllStdIdList, checkBox, classObj, classId, v));
            layout.setOnClickListener(v -> onClassItemClick(classId, className, v));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints one student cell, labelled with std_no followed directly by std_name.
     */
    private void bindStudentItem(ItemHolder holder, Object item, int position) {
        try {
            JSONObject studentObj = (JSONObject) item;
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            CheckBox checkBox = (CheckBox) holder.getView(R.id.studentCheckBox);

            String stdId = studentObj.optString("std_id");
            String stdName = studentObj.optString("std_name");
            String stdNo = studentObj.optString("std_no");
            String stdClassId = studentObj.optString("std_classid");
            boolean isStudentSelected = studentObj.optBoolean("isSelected", false);
            checkBox.setText(stdNo + stdName);

            // The student's own class record, looked up by std_classid, decides first. When that
            // class is ticked, the student is forced selected and the flag is written back to its
            // JSON.
            JSONObject classObj = (JSONObject) classMap.get(stdClassId);
            boolean isClassSelected = classObj.optBoolean("isSelected");
            if (isClassSelected) {
                checkBox.setChecked(true);
                studentObj.put("isSelected", true);
            } else if (isStudentSelected) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnClickListener(v -> onStudentCheckChanged(stdClassId, checkBox, studentObj, stdId, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element is read with optString and duplicates collapse, so sizes derived from these
     * sets count each id once. An empty array gives an empty set.
     */
    private Set toStringSet(JSONArray array) {
        Set result = new HashSet();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    private void onGradeCheckChanged(CheckBox checkBox, JSONObject obj, JSONArray allStdIdList, String gradeId, View v) {
        try {
            // The CheckBox has already toggled when its click listener runs, so isChecked reports
            // the new state.
            if (checkBox.isChecked()) {
                obj.put("isSelected", true);
                // Ticking a grade copies all its ids but leaves class and student records alone.
                // bindClassItem and bindStudentItem mark those records selected when they are
                // shown.
                obj.put("selected_stdid", new JSONArray(allStdIdList.toString()));
            } else {
                obj.put("isSelected", false);
                obj.put("selected_stdid", new JSONArray());

                // Unticking clears every class whose id starts with the grade id, and every
                // student in those classes, so no lower-level tick survives under an unticked
                // grade.
                Set classKeys = classMap.entrySet();
                for (Object classKey : classKeys) {
                    Map.Entry classEntry = (Map.Entry) classKey;
                    JSONObject classObj = (JSONObject) classEntry.getValue();
                    String classId = classObj.optString("class_id");

                    if (classId.startsWith(gradeId)) {
                        classObj.put("selected_stdid", new JSONArray());
                        classObj.put("isSelected", false);

                        List studentArray = (List) studentMap.get(classId);
                        for (Object studentObj : studentArray) {
                            ((JSONObject) studentObj).put("isSelected", false);
                        }
                    }
                }
            }
            // Redraws the grade rows so their badges match the new arrays.
            adapter.notifyDataSetChanged();
            refreshSelectionSummary();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onGradeItemClick(String gradeId, String gradeName, View v) {
        // Ignores a tap that isRapidTap reports as too soon after the previous one, so a double
        // tap does not open the level twice.
        if (appSettings.isRapidTap()) return;
        showClasses(gradeId, gradeName);
    }

    private void onClassCheckChanged(JSONArray classAllStdIdList, CheckBox checkBox, JSONObject classObj, String classId, View v) {
        try {
            // The opened grade's selected_stdid holds the running set of picked ids for the whole
            // grade. This class's ids are merged into it or removed from it.
            JSONArray currentSelectedStdIdList = ((JSONObject) gradeMap.get(currentClassId)).optJSONArray("selected_stdid");
            Set existingIds = toStringSet(currentSelectedStdIdList);
            Set classAllStdIds = toStringSet(classAllStdIdList);

            if (checkBox.isChecked()) {
                classObj.put("isSelected", true);
                classObj.put("selected_stdid", new JSONArray(classAllStdIdList.toString()));
                existingIds.addAll(classAllStdIds);
                ((JSONObject) gradeMap.get(currentClassId)).put("selected_stdid", new JSONArray(existingIds));

                // For example, a grade with all_std_count 60 that already holds 30 ids from one
                // class reaches 60 when a second class of 30 is ticked, and the whole grade is
                // marked selected.
                if (((JSONObject) gradeMap.get(currentClassId)).optInt("all_std_count") == ((JSONObject) gradeMap.get(currentClassId)).optJSONArray("selected_stdid").length()) {
                    ((JSONObject) gradeMap.get(currentClassId)).put("isSelected", true);
                }

            } else {
                classObj.put("isSelected", false);
                classObj.put("selected_stdid", new JSONArray());
                ((JSONObject) gradeMap.get(currentClassId)).put("isSelected", false);

                // Only this class's ids are removed, so picks in sibling classes stay. The grade
                // flag was cleared just before, since the grade can no longer be complete.
                existingIds.removeAll(classAllStdIds);
                ((JSONObject) gradeMap.get(currentClassId)).put("selected_stdid", new JSONArray(existingIds));

                // 該班的 student 也要取消
                List students = (List) studentMap.get(classId);
                for (Object studentObj : students) {
                    ((JSONObject) studentObj).put("isSelected", false);
                }
            }

            adapter.notifyDataSetChanged();
            refreshSelectionSummary();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onClassItemClick(String classId, String className, View v) {
        if (appSettings.isRapidTap()) return;
        showStudents(classId, className);
    }

    private void onStudentCheckChanged(String classId, CheckBox checkBox, JSONObject studentObj, String stdId, View v) {
        try {
            // The grade is the one opened in showClasses; the class is the student's own, passed
            // in from std_classid.
            JSONArray gradeSelectedStdIdList = ((JSONObject) gradeMap.get(currentClassId)).optJSONArray("selected_stdid");
            JSONArray classSelectedStdIdList = ((JSONObject) classMap.get(classId)).optJSONArray("selected_stdid");
            Set gradeSelectedStdIds = toStringSet(gradeSelectedStdIdList);
            Set classSelectedStdIds = toStringSet(classSelectedStdIdList);

            if (checkBox.isChecked()) {
                studentObj.put("isSelected", true);
                gradeSelectedStdIds.add(stdId);
                classSelectedStdIds.add(stdId);
                ((JSONObject) gradeMap.get(currentClassId)).put("selected_stdid", new JSONArray(gradeSelectedStdIds));
                ((JSONObject) classMap.get(classId)).put("selected_stdid", new JSONArray(classSelectedStdIds));

                // For example, a class of 25 with 24 picked becomes complete on the 25th tick and
                // its flag is set. The same completeness test runs on the grade.
                if (((JSONObject) gradeMap.get(currentClassId)).optInt("all_std_count") == ((JSONObject) gradeMap.get(currentClassId)).optJSONArray("selected_stdid").length()) {
                    ((JSONObject) gradeMap.get(currentClassId)).put("isSelected", true);
                }
                if (((JSONObject) classMap.get(classId)).optInt("all_std_count") == ((JSONObject) classMap.get(classId)).optJSONArray("selected_stdid").length()) {
                    ((JSONObject) classMap.get(classId)).put("isSelected", true);
                }

            } else {
                // Unticking a student clears both the grade and class flags and removes the id
                // from both arrays.
                studentObj.put("isSelected", false);
                ((JSONObject) gradeMap.get(currentClassId)).put("isSelected", false);
                ((JSONObject) classMap.get(classId)).put("isSelected", false);
                gradeSelectedStdIds.remove(stdId);
                classSelectedStdIds.remove(stdId);
                ((JSONObject) gradeMap.get(currentClassId)).put("selected_stdid", new JSONArray(gradeSelectedStdIds));
                ((JSONObject) classMap.get(classId)).put("selected_stdid", new JSONArray(classSelectedStdIds));
            }
            // No redraw happens here: the tapped checkbox already shows its new state, and no
            // other cell's state changes with it.
            refreshSelectionSummary();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View v) {
        if (appSettings.isRapidTap()) return;
        // From students, back returns to the class list of the grade stored in currentClassId.
        // From classes, it returns to grades. At grade level the button is hidden, so no case
        // applies.
        switch (currentLevel) {
            case "student":
                showClasses(currentClassId, currentClassName);
                break;
            case "class":
                showGrades();
                break;
        }
    }

    private void onClearClick(View v) {
        if (appSettings.isRapidTap()) return;
        // Reloads the maps from AlbumDataStore, then redraws whichever level is open, using the
        // stored grade or class ids.
        loadData();

        switch (currentLevel) {
            case "grade":
                showGrades();
                break;
            case "class":
                showClasses(currentClassId, currentClassName);
                break;
            case "student":
                showStudents(currentStudentClassId, currentStudentClassName);
                break;
        }
    }

    /**
     * Cancel skips the rapid-tap check and dismisses without calling confirmListener.
     */
    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        if (appSettings.isRapidTap()) return;
        // Hands over the field objects themselves, holding what the last refreshSelectionSummary
        // built.
        confirmListener.onSelected(selectedNames, selectedStdIds);
        dismiss();
    }

    /**
     * Rebuilds the outgoing selection and summary from the JSON flags. Whole grades are named
     * first, then ticked classes outside those grades, then single students outside both.
     */
    private void refreshSelectionSummary() {
        selectedNames.clear();
        selectedStdIds.clear();

        int totalSelectedCount = 0;

        for (Object gradeItem : gradeList) {
            JSONObject gradeObj = (JSONObject) gradeItem;
            JSONArray gradeSelectedStdIdList = gradeObj.optJSONArray("selected_stdid");
            int gradeSelectedCount = gradeSelectedStdIdList.length();
            boolean isGradeSelected = gradeObj.optBoolean("isSelected", false);
            // The total is the sum of each grade's selected_stdid length, while the ids are
            // collected as one union set.
            totalSelectedCount += gradeSelectedCount;
            selectedStdIds.addAll(toStringSet(gradeSelectedStdIdList));

            if (isGradeSelected) {
                selectedNames.add(gradeObj.optString("grade_name"));
            }
        }

        Set classKeys = classMap.entrySet();
        for (Object classKey : classKeys) {
            Map.Entry classEntry = (Map.Entry) classKey;
            JSONObject classObj = (JSONObject) classEntry.getValue();
            String classId = classObj.optString("class_id");
            boolean isClassSelected = classObj.optBoolean("isSelected", false);

            // The grade key is the first character of the class id. A ticked class is named only
            // when its grade is not already named; for example, class "203" ticked under an
            // incomplete grade "2" adds its class_name.
            if (!selectedNames.contains(((JSONObject) gradeMap.get(classId.substring(0, 1))).optString("grade_name")) && isClassSelected) {
                selectedNames.add(classObj.optString("class_name"));
            }
        }

        Set studentKeys = studentMap.entrySet();
        for (Object stdKey : studentKeys) {
            Map.Entry studentEntry = (Map.Entry) stdKey;
            String classId = (String) studentEntry.getKey();

            // Students are named only when neither their grade nor their class is already named.
            // For example, a lone pick in class "305" appears as "305" followed by a space and the
            // student's name.
            if (!selectedNames.contains(((JSONObject) gradeMap.get(classId.substring(0, 1))).optString("grade_name")) && !selectedNames.contains(((JSONObject) classMap.get(classId)).optString("class_name"))) {
                List studentArray = (List) studentEntry.getValue();
                for (Object studentObj : studentArray) {
                    boolean isStudentSelected = ((JSONObject) studentObj).optBoolean("isSelected", false);
                    if (isStudentSelected) {
                        selectedNames.add(String.format("%s %s", classId, ((JSONObject) studentObj).optString("std_name")));
                    }
                }
            }
        }

        // The summary shows the names joined by a comma and space after the "已選" prefix, and the
        // count between "共" and "人".
        selectedSummaryText.setText(String.format("已選%s", selectedNames.stream().collect(Collectors.joining(", "))));
        selectedCountText.setText(String.format("共%s人", totalSelectedCount));

    }

}
