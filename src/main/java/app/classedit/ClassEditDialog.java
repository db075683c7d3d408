/*
 * Shows a dialog that creates a new class or edits an existing one, then sends the result to the
 * server. Passing a class JSON to the constructor turns on edit mode. In that mode the education
 * system and class code are locked, and every field is prefilled from that JSON. Each picker row
 * keeps its current choice as a JSONObject in its layout's view tag. The option lists load
 * asynchronously and then replace those seeded tags with matching server items. When the user
 * confirms, the tags are read back into one payload and sent with POST for create or PUT for
 * update.
 */
package app.classedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.hr.HumanResourceUtils;

import java.util.Locale;

import user.UserInfo;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;

import app.apipath.ApiPaths;

public class ClassEditDialog extends Dialog {

    /**
     * Called only after the server accepts a create or update and parseResponseError finds no
     * error code, just before the dialog dismisses itself.
     */
    public interface SaveListener {
        void onSaved();
    }

    private Context context;
    private SaveListener listener;
    /**
     * Fixed at construction from whether class data was given; it decides titles, locked pickers,
     * styling and whether confirm sends an update or an insert.
     */
    private boolean editMode;
    /**
     * Source record in edit mode, with keys such as classid, schtype, classlib, special and
     * teaid/teaname through teaid4/teaname4; it is read only for prefilling and never written
     * back.
     */
    private JSONObject classData;

    private LinearLayout bgView;
    private AlleTextView titleText;
    private AlleTextView eduSystemText;
    private LinearLayout eduSystemLayout;
    private AlleTextView classCodeText;
    private EditText classNameEdit;
    private AlleTextView classType1Text;
    private AlleTextView classType2Text;
    private LinearLayout classCodeLayout;
    private LinearLayout classType1Layout;
    private LinearLayout classType2Layout;
    private LinearLayout teacherContainer;
    private AlleTextView cancelButton;
    private AlleTextView confirmButton;

    private UserInfo userInfo;
    private AppGlobals appGlobals;
    /**
     * Picker sources start as empty arrays so the length checks in the click handlers work before
     * any request has answered; an empty list means the picker shows a hint or does nothing.
     */
    private JSONArray schtypeOptions = new JSONArray();
    private JSONArray classOptions = new JSONArray();
    /**
     * Options for the second class category, which depend on both the education system and the
     * first category; each reload or failure resets this to empty.
     */
    private JSONArray classLibOptions = new JSONArray();
    private JSONArray teacherOptions = new JSONArray();

    public ClassEditDialog(Context context, SaveListener listener) {
        this(context, null, listener);
    }

    public ClassEditDialog(Context context, JSONObject classData, SaveListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.classData = classData;
        // A null classData means create mode; anything else, even an empty object, means edit
        // mode.
        this.editMode = classData != null;
        this.appGlobals = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance().getCurrentUser();

        // The steps run in this order because the later calls read the view fields set in
        // bindViews. In edit mode bindViews also starts the category requests through
        // fillClassData, before loadData asks for the education systems and teachers.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_class_edit, null);
        setContentView(view);
        setDialogWidth();

        bindViews(view);
        bindListeners();
        applyStyles();
        loadData();
    }

    private void bindViews(View view) {
        bgView = view.findViewById(R.id.bgView);
        titleText = view.findViewById(R.id.tv_dialog_title);
        eduSystemText = view.findViewById(R.id.tv_edu_system);
        eduSystemLayout = view.findViewById(R.id.layout_edu_system);
        classCodeLayout = view.findViewById(R.id.layout_class_code);
        classCodeText = view.findViewById(R.id.tv_class_code);
        classNameEdit = view.findViewById(R.id.et_class_name);
        classType1Text = view.findViewById(R.id.tv_class_type1);
        classType2Text = view.findViewById(R.id.tv_class_type2);
        classType1Layout = view.findViewById(R.id.layout_class_type1);
        classType2Layout = view.findViewById(R.id.layout_class_type2);
        teacherContainer = view.findViewById(R.id.layout_teacher_container);
        cancelButton = view.findViewById(R.id.btn_cancel);
        confirmButton = view.findViewById(R.id.btn_confirm);

        // Create mode starts with a single blank teacher row that has the add button; edit mode
        // builds its teacher rows from the record instead.
        if (editMode) {
            titleText.setText("編輯班級");
            confirmButton.setText("儲存");
            fillClassData();
        } else {
            titleText.setText("新增班級");
            confirmButton.setText("新增");
            addTeacherRow(true, null);
        }
    }

    /**
     * The view tags are seeded with the same keys that buildClassData later reads (text, lib,
     * schtype, divno, k), so saving works even if the option lists never load. Each successful
     * load then swaps a seeded tag for the full matching server item.
     */
    private void fillClassData() {
        if (classData == null)
            return;

        String classCode = classData.optString("classid");
        classCodeText.setText(classCode);
        classNameEdit.setText(classData.optString("classname"));

        try {
            // 設定 Tag
            JSONObject classCodeTag = new JSONObject();
            classCodeTag.put("text", classCode);
            classCodeLayout.setTag(classCodeTag);

            JSONObject schtypeTag = new JSONObject();
            schtypeTag.put("lib", classData.optString("lib"));
            schtypeTag.put("schtype", classData.optString("schtype"));
            // The schtype value is also stored under v, because the education system picker
            // compares the old and new choice by v.
            schtypeTag.put("v", classData.optString("schtype"));
            eduSystemLayout.setTag(schtypeTag);

            JSONObject classLibTag = new JSONObject();
            classLibTag.put("divno", classData.optString("classlib"));
            classType1Layout.setTag(classLibTag);

            JSONObject specialTag = new JSONObject();
            specialTag.put("k", classData.optString("special"));
            classType2Layout.setTag(specialTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The record has four teacher slots: slot 1 uses teaid/teaname and slots 2 to 4 use teaid2
        // to teaid4. Only the first slot builds a row with the add button; the others get remove
        // buttons.
        teacherContainer.removeAllViews();
        boolean hasTeacherData = false;
        for (int i = 1; i <= 4; i++) {
            String suffix = i == 1 ? "" : String.valueOf(i);
            String teacherId = classData.optString("teaid" + suffix);
            String teacherName = classData.optString("teaname" + suffix);

            // A slot is skipped when its id is empty or the literal text "null". For example, with
            // ids only in slots 1 and 3, two rows are built: slot 1 with the add button and slot 3
            // with a remove button.
            if (!teacherId.isEmpty() && !"null".equals(teacherId)) {
                try {
                    JSONObject teacherTag = new JSONObject();
                    teacherTag.put("teaid", teacherId);
                    teacherTag.put("teaname", teacherName);
                    teacherTag.put("text", teacherName);
                    addTeacherRow(i == 1, teacherTag);
                    hasTeacherData = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // This keeps at least one row with the add button, so the user can still add teachers when
        // the record has none.
        if (!hasTeacherData) {
            addTeacherRow(true, null);
        }

        String schtype = classData.optString("schtype");
        String classLib = classData.optString("classlib");

        // The first category list needs only the education system, but the second needs the system
        // and the first category, so each load is started only when its inputs are present.
        if (!schtype.isEmpty()) {
            loadClassType1Options(schtype);
        }

        if (!schtype.isEmpty() && !classLib.isEmpty()) {
            loadClassType2Options(schtype, classLib);
        }
    }

    private void applyStyles() {
        ViewStyler.with(context).cornerRadius(20.0F).backgroundColor("#FFFFFF").applyTo(bgView);

        HumanResourceUtils.applyCardStyle(context, eduSystemLayout, classCodeLayout, classNameEdit, classType1Layout,
                                          classType2Layout);

        HumanResourceUtils.setGrayBackground(context, cancelButton, 8);
        HumanResourceUtils.setGradientBackground(context, confirmButton, 8);

        // In edit mode the two locked pickers get a flat gray look with the same stroke on press,
        // which overrides the card style set just above.
        if (editMode) {
            ViewStyler.with(context)
                    .backgroundColor("#F5F5F5")
                    .cornerRadius(5.0F)
                    .stroke(1.0F, "#D9D9D9")
                    .pressedStroke(1.0F, "#D9D9D9")
                    .padding(5.0F, 5.0F, 10.0F, 10.0F)
                    .applyTo(eduSystemLayout);
            ViewStyler.with(context)
                    .backgroundColor("#F5F5F5")
                    .cornerRadius(5.0F)
                    .stroke(1.0F, "#D9D9D9")
                    .pressedStroke(1.0F, "#D9D9D9")
                    .padding(5.0F, 5.0F, 10.0F, 10.0F)
                    .applyTo(classCodeLayout);
        }
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        // The locked handlers only show a toast, so the education system and class code of an
        // existing class cannot be changed.
        if (editMode) {
            eduSystemLayout.setOnClickListener(v -> onEduSystemLockedClick(v));
        } else {
            eduSystemLayout.setOnClickListener(v -> onEduSystemClick(v));
        }

        if (editMode) {
            classCodeLayout.setOnClickListener(v -> onClassCodeLockedClick(v));
        } else {
            classCodeLayout.setOnClickListener(v -> onClassCodeClick(v));
        }

        classType1Layout.setOnClickListener(v -> onClassType1Click(v));
        classType2Layout.setOnClickListener(v -> onClassType2Click(v));
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }

    private void loadData() {
        loadSchtypeOptions();
        loadTeachers();
    }

    private void loadSchtypeOptions() {
        HumanResourceUtils.loadSchtypeOptions(appGlobals, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray resultArray, JSONObject rawResponse) {
                schtypeOptions = resultArray;

                if (editMode && classData != null) {
                    String schtype = classData.optString("schtype");
                    // The saved schtype is matched against each option's v; the first match
                    // supplies the label and becomes the tag. The update is posted through the
                    // view so it runs on that view's UI thread.
                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject item = resultArray.optJSONObject(i);
                        if (item != null && schtype.equals(item.optString("v"))) {
                            String text = item.optString("text");
                            eduSystemText.post(() -> {
                                eduSystemText.setText(text);
                                eduSystemLayout.setTag(item);
                            });
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    private void loadClassType1Options(String schType) {
        // Reassigning classOptions on success replaces the list used by onClassType1Click; in edit
        // mode the saved classlib is matched against each item's v to label the first category.
        HumanResourceUtils.loadBasclsOptions(appGlobals, "divno3", schType, "divname", "divno", new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray resultArray, JSONObject rawResponse) {
                classOptions = resultArray;

                if (editMode && classData != null) {
                    String classlib = classData.optString("classlib");
                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject item = resultArray.optJSONObject(i);
                        if (item != null && classlib.equals(item.optString("v"))) {
                            String text = item.optString("text");
                            classType1Text.post(() -> {
                                classType1Text.setText(text);
                                classType1Layout.setTag(item);
                            });
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        });

        // This runs right after the request is issued, not in its callback, so the second category
        // list is empty until loadClassType2Options fills it again.
        classLibOptions = new JSONArray();
    }

    private void loadClassType2Options(String schType, String divNo) {
        String host = appGlobals.getTargetUrlBase();
        // The education system and first category go into the URL path; an empty education system
        // is sent as "4".
        String endpoint = "b/stdmang/u/bascls/query_clslib/schtype/"
                          + (schType.isEmpty() ? "4" : schType)
                          + "/divno/" + divNo;

        new ApiRequest(host, endpoint)
            .setAccessToken(appGlobals.getAccessToken())
            .executeSyit("GET", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray resultArray, JSONObject rawResponse) {
                    classLibOptions = resultArray;
                    // The picker shows each option's text key; putTextFromField is given the v
                    // field for this list. In edit mode the saved special value is matched against
                    // each item's k.
                    HumanResourceUtils.putTextFromField(classLibOptions, "v");

                    if (editMode && classData != null) {
                        String special = classData.optString("special");
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject item = resultArray.optJSONObject(i);
                            if (item != null && special.equals(item.optString("k"))) {
                                String text = item.optString("text");
                                classType2Text.post(() -> {
                                    classType2Text.setText(text);
                                    classType2Layout.setTag(item);
                                });
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // Clearing the list on failure makes the second category picker show a hint
                    // instead of stale choices.
                    classLibOptions = new JSONArray();
                }
            });
    }

    private void loadTeachers() {
        String host = appGlobals.getTargetUrlBase();
        String endpoint = ApiPaths.resolve("b/unitmgt/{router}/app_hr/r/get_all_tea");
        JSONObject payload = new JSONObject();
        try {
            // The school number comes from the current user; if the put fails, the request is
            // still sent with an empty payload.
            payload.put("schno", userInfo.getSchoolNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            new ApiRequest(host, endpoint)
                .setPayload(payload)
                .setAccessToken(appGlobals.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray resultArray, JSONObject rawResponse) {
                        teacherOptions = resultArray;
                        HumanResourceUtils.putTextFromField(teacherOptions, "teaname");

                        // Each teacher label becomes the name, a space, and the ID number. An ID
                        // longer than six characters loses its first six, so a 10-character ID
                        // adds its last 4. A shorter non-empty ID is added whole, and an empty ID
                        // leaves the label unchanged.
                        for (int i = 0; i < teacherOptions.length(); i++) {
                            JSONObject item = teacherOptions.optJSONObject(i);
                            if (item != null) {
                                String idno = item.optString("idno");
                                String teaname = item.optString("teaname");
                                try {
                                    if (idno.length() > 6) {
                                        item.put("text", teaname + " " + idno.substring(6));
                                    } else if (!idno.isEmpty()) {
                                        item.put("text", teaname + " " + idno);
                                    }
                                } catch (JSONException e) {
                                    // A JSON error inside this callback is rethrown unchecked
                                    // instead of being logged like the other JSON errors in this
                                    // class.
                                    throw new RuntimeException(e);
                                }
                            }
                        }

                        // In edit mode the rows seeded from the record carry no ID number, so they
                        // are relabelled from the loaded list once it arrives.
                        if (editMode) {
                            bgView.post(() -> applyTeachersFromClassData(resultArray));
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each row whose tag has a teaid, the first loaded teacher with the same teaid replaces
     * the tag and supplies the label. Rows without a tag, or without a match, keep what they
     * already show.
     */
    private void applyTeachersFromClassData(JSONArray teacherList) {
        for (int i = 0; i < teacherContainer.getChildCount(); i++) {
            View teacherView = teacherContainer.getChildAt(i);
            LinearLayout teacherLayout = teacherView.findViewById(R.id.layout_teacher);
            TextView teacherNameText = teacherView.findViewById(R.id.tv_teacher);
            JSONObject teacherTag = (JSONObject) teacherLayout.getTag();

            if (teacherTag != null) {
                String teaId = teacherTag.optString("teaid");
                for (int j = 0; j < teacherList.length(); j++) {
                    JSONObject item = teacherList.optJSONObject(j);
                    if (item == null)
                        continue;
                    if (teaId.equals(item.optString("teaid"))) {
                        teacherNameText.setText(item.optString("text"));
                        teacherLayout.setTag(item);
                        break;
                    }
                }
            }
        }
    }

    private void setDialogWidth() {
        android.view.Window window = getWindow();
        if (window == null)
            return;
        // A transparent window background leaves only bgView's rounded white background visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        // Width is 90% of getScreenWidth(), truncated; 1080 gives 972.
        params.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.9);
        window.setAttributes(params);
    }

    /**
     * isNewRow only chooses the action button: a blue plus that adds a row, or a red cross that
     * removes this row. teacherJson, when given, sets the label and the tag that buildClassData
     * reads.
     */
    private void addTeacherRow(boolean isNewRow, JSONObject teacherJson) {
        View teacherRow = LayoutInflater.from(context).inflate(R.layout.item_class_add_teacher, teacherContainer,
                                                               false);
        LinearLayout teacherLayout = teacherRow.findViewById(R.id.layout_teacher);
        AlleTextView teacherText = teacherRow.findViewById(R.id.tv_teacher);
        ImageView actionImage = teacherRow.findViewById(R.id.img_action);

        HumanResourceUtils.applyCardStyle(context, teacherLayout);

        if (teacherJson != null) {
            // teaname is preferred and text is the fallback; the ID number rule is the same as in
            // loadTeachers.
            String teacherName = teacherJson.optString("teaname", teacherJson.optString("text"));
            String idno = teacherJson.optString("idno");

            // Append the ID number, without its first six characters when longer
            if (!idno.isEmpty()) {
                if (idno.length() > 6) {
                    teacherName += " " + idno.substring(6);
                } else {
                    teacherName += " " + idno;
                }
            }
            teacherText.setText(teacherName);
            teacherLayout.setTag(teacherJson);
        }

        if (isNewRow) {
            actionImage.setImageResource(R.drawable.icon_plus);
            actionImage.setColorFilter(Color.parseColor("#007BA1"));
            actionImage.setOnClickListener(v -> onAddTeacherClick(v));
        } else {
            actionImage.setImageResource(R.drawable.icon_x_grey2);
            actionImage.setColorFilter(Color.parseColor("#D32F2F"));
            actionImage.setOnClickListener(v -> removeTeacherRow(teacherRow, v));
        }

        teacherLayout.setOnClickListener(v -> onTeacherClick(teacherText, teacherLayout, v));

        teacherContainer.addView(teacherRow);
    }

    private void onAddTeacherClick(View view) {
        // The limit counts every row, including the one with the add button, so at most four
        // teachers can be entered, which matches the four slots in the payload.
        int count = teacherContainer.getChildCount();
        if (count >= 4) {
            Toast.makeText(context, "最多只能設定 4 位教師", Toast.LENGTH_SHORT).show();
            return;
        }

        addTeacherRow(false, null);
    }

    private void removeTeacherRow(View rowView, View clickView) {
        // Removing a row moves the rows below it up. Because buildClassData numbers slots by row
        // position, a teacher in the third row is sent as teaid2 once the second row is gone.
        teacherContainer.removeView(rowView);
    }

    private void onTeacherClick(AlleTextView teacherText, LinearLayout teacherLayout, View view) {
        // Until the teacher list has loaded, tapping a row does nothing.
        if (teacherOptions.length() == 0)
            return;

        StyledDialogBuilder.with(context)
            .setTitle("選擇教師")
            .setJsonChoices(teacherOptions, "text", (dialog, which, item) -> {
                teacherText.setText(item.optString("text"));
                teacherLayout.setTag(item);
            })
            .showChoiceDialog();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onEduSystemLockedClick(View view) {
        Toast.makeText(context, "編輯模式下無法修改學制", Toast.LENGTH_SHORT).show();
    }

    private void onEduSystemClick(View view) {
        if (schtypeOptions.length() == 0)
            return;

        StyledDialogBuilder.with(context)
            .setTitle("選擇學制")
            .setJsonChoices(schtypeOptions, "text", (dialog, which, item) -> {
                // The education system choices are compared by v. Picking the same system again
                // keeps both category choices; picking a different one clears them and reloads the
                // first category list.
                JSONObject currentTag = (JSONObject) eduSystemLayout.getTag();
                String oldSchType = (currentTag != null) ? currentTag.optString("v") : "";
                String newSchType = item.optString("v");

                eduSystemText.setText(item.optString("text"));
                eduSystemLayout.setTag(item);

                if (!newSchType.equals(oldSchType)) {
                    classType1Text.setText("");
                    classType1Layout.setTag(null);
                    classType2Text.setText("");
                    classType2Layout.setTag(null);

                    loadClassType1Options(newSchType);
                }
            })
            .showChoiceDialog();
    }

    private void onClassCodeLockedClick(View view) {
        Toast.makeText(context, "編輯模式下無法修改班級代碼", Toast.LENGTH_SHORT).show();
    }

    private void onClassCodeClick(View view) {
        JSONArray codes = buildClassCodeOptions();
        StyledDialogBuilder.with(context)
            .setTitle("選擇班級代碼")
            .setJsonChoices(codes, "text", (dialog, which, item) -> {
                classCodeText.setText(item.optString("text"));
                classCodeLayout.setTag(item);
            })
            .showChoiceDialog();
    }

    /**
     * Builds the fixed class code choices "001" to "030": 30 entries, each with only a text key,
     * which is all buildClassData reads.
     */
    private JSONArray buildClassCodeOptions() {
        JSONArray codes = new JSONArray();
        for (int index = 1; index <= 30; index++) {
            try {
                JSONObject item = new JSONObject();
                item.put("text", String.format(Locale.TAIWAN, "%03d", index));
                codes.put(item);
            } catch (JSONException e) {
                AppLog.error("ClassEditDialog", e.toString());
            }
        }
        return codes;
    }

    private void onClassType1Click(View view) {
        // An empty list gets a different hint depending on whether an education system tag exists
        // yet.
        if (classOptions.length() == 0) {
            if (eduSystemLayout.getTag() == null) {
                Toast.makeText(context, "請先選擇學制", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "查無此學制的類別資料", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        StyledDialogBuilder.with(context)
            .setTitle("選擇班級類別(一)")
            .setJsonChoices(classOptions, "text", (dialog, which, item) -> {
                // The first category choices are compared by divno; a change clears the second
                // category and reloads its list. That list is keyed by the tag's schtype, or by
                // "4" when no education system tag is set.
                JSONObject currentTag = (JSONObject) classType1Layout.getTag();
                String oldDivno = (currentTag != null) ? currentTag.optString("divno") : "";
                String newDivno = item.optString("divno");

                classType1Text.setText(item.optString("text"));
                classType1Layout.setTag(item);

                if (!newDivno.equals(oldDivno)) {
                    classType2Text.setText("");
                    classType2Layout.setTag(null);
                    JSONObject schtypeTag = (JSONObject) eduSystemLayout.getTag();
                    String schType = schtypeTag != null ? schtypeTag.optString("schtype") : "4";
                    loadClassType2Options(schType, newDivno);
                }
            })
            .showChoiceDialog();
    }

    private void onClassType2Click(View view) {
        showOptionPicker("選擇班級類別(二)", classLibOptions, classType2Text, classType2Layout);
    }

    /**
     * This is a general single-choice picker that stores the chosen item as tagView's tag. When
     * the list is empty, it shows hints that check the earlier choices in order: education system
     * first, then the first category.
     */
    private void showOptionPicker(String title, JSONArray options, AlleTextView textView, View tagView) {
        if (options.length() == 0) {
            if (eduSystemLayout.getTag() == null) {
                Toast.makeText(context, "請先選擇學制", Toast.LENGTH_SHORT).show();
            } else if (classType1Layout.getTag() == null) {
                Toast.makeText(context, "請先選擇班級類別(一)", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "查無類別資料", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        StyledDialogBuilder.with(context)
            .setTitle(title)
            .setJsonChoices(options, "text", (dialog, which, item) -> {
                textView.setText(item.optString("text"));
                tagView.setTag(item);
            })
            .showChoiceDialog();
    }

    /**
     * Fields are checked in order (education system, class code, class name, both categories) and
     * the first missing one produces a toast and a null result. The class code goes into both
     * classid and clsno, sehsesn is fixed at "01", and the year and semester come from the current
     * user.
     */
    private JSONObject buildClassData() {
        try {
            JSONObject schtypeTag = (JSONObject) eduSystemLayout.getTag();
            JSONObject classCodeTag = (JSONObject) classCodeLayout.getTag();
            String className = classNameEdit.getText().toString();

            if (schtypeTag == null) {
                Toast.makeText(context, "請選擇學制", Toast.LENGTH_SHORT).show();
                return null;
            }
            if (classCodeTag == null) {
                Toast.makeText(context, "請選擇班級代碼", Toast.LENGTH_SHORT).show();
                return null;
            }

            String classCode = classCodeTag.optString("text");

            if (className.isEmpty()) {
                Toast.makeText(context, "請填寫完整資訊", Toast.LENGTH_SHORT).show();
                return null;
            }

            JSONObject classType1Tag = (JSONObject) classType1Layout.getTag();
            JSONObject classType2Tag = (JSONObject) classType2Layout.getTag();

            if (classType1Tag == null || classType2Tag == null) {
                Toast.makeText(context, "請選擇班級類別", Toast.LENGTH_SHORT).show();
                return null;
            }

            JSONObject classData = new JSONObject();
            classData.put("classid", classCode);
            classData.put("clsno", classCode);
            classData.put("classname", className);
            classData.put("classlib", classType1Tag.optString("divno"));
            classData.put("special", classType2Tag.optString("k"));
            classData.put("lib", schtypeTag.optString("lib"));
            classData.put("schtype", schtypeTag.optString("schtype"));

            classData.put("sehsesn", "01");
            classData.put("seyear", userInfo.getSchoolYear());
            classData.put("sesem", userInfo.getSemester());

            // All eight teacher keys start as empty strings, so slots without a row, or rows with
            // no teacher chosen, are sent as blanks rather than left out.
            for (int i = 1; i <= 4; i++) {
                String suffix = i == 1 ? "" : String.valueOf(i);
                classData.put("teaid" + suffix, "");
                classData.put("teaname" + suffix, "");
            }

            // Slots follow row order: row 0 fills teaid/teaname and row n fills teaid(n+1). A row
            // with no tag leaves its slot blank, even when later rows are filled.
            for (int i = 0; i < teacherContainer.getChildCount() && i < 4; i++) {
                View teacherRow = teacherContainer.getChildAt(i);
                LinearLayout teacherLayout = teacherRow.findViewById(R.id.layout_teacher);
                JSONObject teacherTag = (JSONObject) teacherLayout.getTag();
                if (teacherTag != null) {
                    String suffix = i == 0 ? "" : String.valueOf(i + 1);
                    classData.put("teaid" + suffix, teacherTag.optString("teaid"));
                    classData.put("teaname" + suffix, teacherTag.optString("teaname"));
                }
            }

            return classData;
        } catch (JSONException e) {
            AppLog.error("ClassEditDialog", e.toString());
            return null;
        }
    }

    private void onConfirmClick(View view) {
        JSONObject classData = buildClassData();
        // A null result means buildClassData has already shown the reason, so nothing is sent.
        if (classData == null)
            return;

        if (editMode) {
            updateClass(classData);
        } else {
            createClass(classData);
        }
    }

    private void createClass(JSONObject classData) {
        String host = appGlobals.getTargetUrlBase();
        String endpoint = "b/stdmang/u/bascls/cls_insert";

        new ApiRequest(host, endpoint)
            .setParams(classData)
            .setAccessToken(appGlobals.getAccessToken())
            .executeSyit("POST", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray resultArray, JSONObject rawResponse) {
                    // A response that reaches onSuccess can still carry a failure code in its
                    // first item. That is checked before the success toast, the listener call and
                    // the dismiss.
                    String errorMsg = parseResponseError(resultArray);
                    if (errorMsg != null) {
                        Toast.makeText(context, "新增失敗：" + errorMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Toast.makeText(context, "新增成功", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onSaved();
                    }
                    dismiss();
                }

                @Override
                public void onError(String errorMessage) {
                    // On error the dialog stays open with its inputs, so the user can try again.
                    Toast.makeText(context, "新增失敗：" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void updateClass(JSONObject classData) {
        String host = appGlobals.getTargetUrlBase();
        String endpoint = "b/stdmang/u/bascls/cls_update";

        new ApiRequest(host, endpoint)
            .setParams(classData)
            .setAccessToken(appGlobals.getAccessToken())
            .executeSyit("PUT", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray resultArray, JSONObject rawResponse) {
                    String errorMsg = parseResponseError(resultArray);
                    if (errorMsg != null) {
                        Toast.makeText(context, "編輯失敗：" + errorMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Toast.makeText(context, "編輯成功", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onSaved();
                    }
                    dismiss();
                }

                @Override
                public void onError(String errorMessage) {
                    Toast.makeText(context, "編輯失敗：" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Returns null, meaning success, when the array is null or empty, the first entry is not an
     * object, or its code is missing, empty or "200". Any other code returns the message, or a
     * fixed fallback text; for example, code "500" with no message gives the fallback.
     */
    private String parseResponseError(JSONArray resultArray) {
        JSONObject item = null;
        if (resultArray != null && resultArray.length() > 0) {
            item = resultArray.optJSONObject(0);
        }

        if (item == null) {
            return null;
        }

        String code = item.optString("code");
        if (code.isEmpty() || "200".equals(code)) {
            return null;
        }

        String message = item.optString("message");
        if (message.isEmpty()) {
            message = "操作失敗，請稍後再試";
        }
        return message;
    }
}
