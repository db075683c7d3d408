/*
 * Runs a screen where staff record a student's illness or injury and send it to the health
 * service. onCreate inflates the layout and initAll wires everything: it requests the place and
 * memo lists, binds views, fills in the current time, and builds three tag grids whose taps flip
 * '0'/'1' characters in matching flag arrays. The class, student, date, time and place dialogs
 * write into string fields, and the eye, upper-limb and lower-limb tags open a left/right dialog
 * that sets two-character side codes. validateAndSubmit checks the selections, submitRecord packs
 * every field into one JSON request, and onResult and onResultArray close the screen on success or
 * allow another submit.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;

import api.HealthApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.date.DateTools;

import app.listener.UploadResultListener;

import app.ui.DensityUtil;

import base.BaseActivity;

import flow.FlowViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Implements UploadResultListener so that the HealthApi objects built with this activity as their
 * argument can hand results back through onResult and onResultArray.
 */
public class StdRegisterActivity extends BaseActivity implements UploadResultListener {

    /**
     * Keeps only the text after the last dot of the full class name, for example
     * "StdRegisterActivity", and uses it as the log tag.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals appGlobals;
    private UserInfo preferences;
    private LayoutInflater inflater;
    /**
     * Guards against sending the same record twice. submitRecord sets it, and it is cleared when
     * the insert reports an error or an unsuccessful value.
     */
    private boolean submitting = false;

    private ProgressDialog progressDialog;

    private AlleTextView classView, studentView, studentNameView, sexView, customDateView, customTimeView, placeView;
    private TagFlowLayout symptomFlow, outerFlow, bodyPartFlow;
    private RadioButton nowTimeRadio, customTimeRadio;
    private FlexboxLayout placeOtherOption;
    private LinearLayout hurtPartLayout;
    private LinearLayout hurtPlaceLayout;

    public void closeScreen() {
        finish();
    }

    /**
     * Holds the minute-precision timestamp taken when the screen opened. It is sent as is when the
     * "now" radio button is checked.
     */
    private String timestamp;
    /**
     * Parts of the custom time, all starting from the timestamp: eight date characters, then two
     * for the hour and two for the minute. They are joined in that order when a custom time is
     * sent.
     */
    private String dateStr = "", hourStr = "", minuteStr = "";
    /**
     * placeCode stays null until a place is chosen. It then holds "1" to "10" for the listed
     * places or "99" for the last option, and submitRecord turns a blank value into "0". placeMemo
     * holds the detail text of a sub-option and is empty for a base place.
     */
    private String placeCode, placeMemo = "";
    /**
     * gradeId and classId come from the chosen class id and drive the student lookup. studentId
     * holds the seat number of the chosen student, not a personal id.
     */
    private String gradeId = "", classId = "", studentId = "";
    /**
     * Two characters for left and right, each '0' or '1'. For example "10" means only the left
     * side is chosen. They reset to "00" when their body-part tag is deselected or their dialog is
     * cancelled.
     */
    private String eyeCode = "00", handCode = "00", footCode = "00";

    private String[] classNames, studentNames;
    private StudentInfo selectedStudent;
    /**
     * classMap maps a displayed class name to its class id. studentMap maps a "seat name" label to
     * the seat number.
     */
    private HashMap classMap, studentMap;

    /**
     * placeList is filled from the get_health_place_msg response, and each entry's acc_place and
     * content values build the sub-options in the place dialogs.
     */
    private JSONArray placeList, memoList;

    /**
     * The order of the label arrays matters. Each position matches the same position in its flag
     * array, and the body-part positions 1, 10 and 12 are tested by number in setupBodyPartTags.
     */
    private final String[] symptomNames = {"發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
    private final String[] woundNames = {"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷", "叮咬傷", "骨折","舊傷","外科其他"};
    private final String[] bodyPartNames = {"頭", "眼", "口腔", "顏面","耳鼻喉","頸", "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};
    /**
     * Index 0 is the prompt entry, so indexes 1 to 10 equal the place codes that
     * showPlaceListDialog assigns. The last entry pairs with code "99", not 11.
     */
    private final String[] placeNames = {"請選擇地點", "操場", "遊戲運動器材", "普通教室","專科教室","走廊","樓梯","地下室","體育館活動中心","廁所","校外","其他"};


    /**
     * There is one character per label: 14 symptom flags, 10 wound flags and 15 body-part flags.
     * Each array is sent as a '0'/'1' string, and validateAndSubmit compares it with all-zero
     * strings of the same length.
     */
    private final char[] symptomFlags = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    private final char[] outerFlags = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    private final char[] bodyFlags = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

    /**
     * Runs once from onCreate after setContentView. bindViews must come before the setup calls
     * because they use the bound views. The two place requests only start network work, and their
     * results arrive later in onResultArray.
     */
    private void initAll() {
        appGlobals = AppGlobals.getInstance();
        appGlobals.pushActivity(this);
        preferences = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);

        requestPlaces("place");
        requestPlaces("memo");

        setupNavigationBar();
        bindViews();
        initDateTime();
        setupSymptomTags();
        setupOuterTags();
        setupBodyPartTags();
        setupClickListeners();
    }

    /**
     * Builds the top bar with a back chevron that closes the screen and a text button that starts
     * validation. An optional "title" intent extra replaces the default title.
     */
    private void setupNavigationBar() {
        NavigationBar nvb = NavigationBar.newInstance();
        View.OnClickListener leftclick = this::onBackClicked;
        View.OnClickListener rightclick = this::onSubmitClicked;
        float xx = getResources().getDimension(R.dimen.text_size_title);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView rightImg = NavigationBar.createButton(this,
                R.drawable.icon_chevron_left, null, null, Color.WHITE, leftclick);

        TextView rightText = NavigationBar.createTextButton(this, "送出", xx, Color.WHITE, rightclick);
        nvb.setLeftView(rightImg);
        nvb.setRightView(rightText, margin);

        String title = "健康照護系統";
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        }
        nvb.setTitle(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar the first time and replaces it if the container already holds a fragment,
        // so only one bar is stacked. commitAllowingStateLoss lets the commit go through even
        // after the activity state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, nvb);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, nvb);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void onBackClicked(View view) {
        closeScreen();
    }

    private void onSubmitClicked(View view) {
        validateAndSubmit();
    }

    private void bindViews() {
        classView = (AlleTextView) findViewById(R.id.tv_class);
        studentView = (AlleTextView) findViewById(R.id.tv_student);
        studentNameView = (AlleTextView) findViewById(R.id.tv_name);
        sexView = (AlleTextView) findViewById(R.id.tv_sex);
        symptomFlow = (TagFlowLayout) findViewById(R.id.tagflow_inner);
        outerFlow = (TagFlowLayout) findViewById(R.id.tagflow_outer);
        bodyPartFlow = (TagFlowLayout) findViewById(R.id.tagflow_bodypart);
        nowTimeRadio = (RadioButton) findViewById(R.id.radio_now_time);
        customTimeRadio = (RadioButton) findViewById(R.id.radio_custom_time);
        customDateView = (AlleTextView) findViewById(R.id.tv_custom_date);
        customTimeView = (AlleTextView) findViewById(R.id.tv_custom_time);
        placeView = (AlleTextView) findViewById(R.id.tv_place);
        placeOtherOption = (FlexboxLayout) findViewById(R.id.place_other_option);
        hurtPartLayout = (LinearLayout) findViewById(R.id.hurtPart);
        hurtPlaceLayout = (LinearLayout) findViewById(R.id.hurtPlace);
    }

    /**
     * One listener serves the five tappable text views and picks the dialog by view id. The class
     * and student lists are rebuilt on every tap, so the student list always matches the gradeId
     * and classId chosen last.
     */
    private void setupClickListeners() {
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.tv_class: showChoiceDialog("請選擇班級", "class", loadClassNames());
                    break;
                case R.id.tv_student: showChoiceDialog("請選擇學生", "student", loadStudentNames());
                    break;
                case R.id.tv_custom_date: showDatePicker();
                    break;
                case R.id.tv_custom_time: showTimePicker();
                    break;
                case R.id.tv_place: showPlaceListDialog();
                    break;
            }
        };
        classView.setOnClickListener(listener);
        studentView.setOnClickListener(listener);
        customDateView.setOnClickListener(listener);
        customTimeView.setOnClickListener(listener);
        placeView.setOnClickListener(listener);

        // The two time options are kept mutually exclusive by hand: checking one unchecks the
        // other. submitRecord only reads nowTimeRadio to decide which time to send.
        nowTimeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                customTimeRadio.setChecked(false);
            }
        });
        customTimeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                nowTimeRadio.setChecked(false);
            }
        });
    }

    /**
     * The body-part grid toggles bodyFlags. Turning on eye (1), upper limb (10) or lower limb (12)
     * opens the left/right dialog for that part, and turning it off clears that part's side code
     * back to "00".
     */
    private void setupBodyPartTags() {
        List<String> list = new ArrayList<>(Arrays.asList(bodyPartNames));
        bodyPartFlow.setAdapter(new TagAdapter<String>(list) {
            @Override
            public View getView(FlowViewHolder parent, int position, String t) {
                return createItemView(parent, position, t);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (bodyFlags[position] == '1') {
                    bodyFlags[position] = '0';
                    if (position == 1) {
                        eyeCode = "00";
                    } else if (position == 10) {
                        handCode = "00";
                    } else if (position == 12) {
                        footCode = "00";
                    }
                } else {
                    bodyFlags[position] = '1';
                    if (position == 1) {
                        openBodyPartDialog("eye");
                    } else if (position == 10) {
                        openBodyPartDialog("hand");
                    } else if (position == 12) {
                        openBodyPartDialog("foot");
                    }
                }
                // Redraws every tag so createItemView can restyle it from the updated flags.
                // Selected tags get a white-on-dark style, and unselected ones black on an
                // outline.
                notifyDataChanged();
            }

            public View createItemView(FlowViewHolder parent, int position, String t) {
                View view = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView textview = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                // For labels of three characters or fewer, a three-character placeholder is
                // measured first and fixed as the width, and then the real text is set. Short
                // labels such as a single character therefore get the same width as
                // three-character ones.
                if (t.length() <= 3) {
                    textview.setText("一一一");
                    textview.setWidth(DensityUtil.measureWidth(StdRegisterActivity.this, view));
                }
                textview.setText(t);
                if (bodyFlags[position] == '1') {
                    textview.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    textview.setTextColor(Color.WHITE);
                } else {
                    textview.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    textview.setTextColor(Color.BLACK);
                }
                return view;
            }
        });
    }

    /**
     * The wound grid toggles outerFlags. The injured-part and injury-place sections are shown only
     * while at least one wound is selected.
     */
    private void setupOuterTags() {
        List<String> list = new ArrayList<>(Arrays.asList(woundNames));
        outerFlow.setAdapter(new TagAdapter<String>(list) {
            @Override
            public View getView(FlowViewHolder parent, int position, String t) {
                return createItemView(parent, position, t);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                //顯示受傷狀況和地點
                hurtPartLayout.setVisibility(View.GONE);
                // Both sections are hidden first and shown again by the loop only if any flag is
                // '1'. For example, selecting and then deselecting the only chosen wound leaves
                // them hidden.
                hurtPlaceLayout.setVisibility(View.GONE);

                if (outerFlags[position] == '1') {
                    outerFlags[position] = '0';
                } else {
                    outerFlags[position] = '1';
                }

                for (char flag : outerFlags) {
                    if (flag == '1') {
                        hurtPartLayout.setVisibility(View.VISIBLE);
                        hurtPlaceLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                notifyDataChanged();
            }

            public View createItemView(FlowViewHolder parent, int position, String t) {
                View view = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView textview = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                if (t.length() <= 3) {
                    textview.setText("一一一");
                    textview.setWidth(DensityUtil.measureWidth(StdRegisterActivity.this, view));
                }
                textview.setText(t);
                if (outerFlags[position] == '1') {
                    textview.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    textview.setTextColor(Color.WHITE);
                } else {
                    textview.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    textview.setTextColor(Color.BLACK);
                }
                return view;
            }
        });
    }

    /**
     * The symptom grid only toggles symptomFlags. Symptoms never affect which sections are visible
     * or which fields are required.
     */
    private void setupSymptomTags() {
        List<String> list = new ArrayList<>(Arrays.asList(symptomNames));
        symptomFlow.setAdapter(new TagAdapter<String>(list) {

            @Override
            public View getView(FlowViewHolder parent, int position, String t) {
                return createItemView(parent, position, t);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                if (symptomFlags[position] == '1') {
                    symptomFlags[position] = '0';
                } else {
                    symptomFlags[position] = '1';
                }
                notifyDataChanged();
            }

            public View createItemView(FlowViewHolder parent, int position, String t) {
                View view = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView textview = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                if (t.length() <= 3) {
                    textview.setText("一一一");
                    textview.setWidth(DensityUtil.measureWidth(StdRegisterActivity.this, view));
                }
                textview.setText(t);
                if (symptomFlags[position] == '1') {
                    textview.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    textview.setTextColor(Color.WHITE);
                } else {
                    textview.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    textview.setTextColor(Color.BLACK);
                }
                return view;
            }
        });
    }

    /**
     * Expects the timestamp to be a digit string of at least twelve characters in
     * year-month-day-hour-minute order. For example, characters 8 to 10 are "14" and 10 to 12 are
     * "30" for 14:30. The radio label and both custom fields start from this same moment.
     */
    private void initDateTime() {
        timestamp = DateTools.currentTimestamp(Calendar.MINUTE);
        dateStr = timestamp.substring(0, 8);
        hourStr = timestamp.substring(8, 10);
        minuteStr = timestamp.substring(10, 12);
        nowTimeRadio.setText(String.format("剛剛發生的時間約  %s", DateTools.formatDate(timestamp, "MM-dd HH:mm")));
        customDateView.setText(String.format("%s  ▼", DateTools.formatDate(timestamp, "MM-dd")));
        customTimeView.setText(String.format("%s  ▼", DateTools.formatDate(timestamp, "HH:mm")));
    }

    /**
     * Rebuilds the class name array and the name-to-id map from the teacher's classes each time it
     * is called. If two classes share a name, the map keeps the id of the later one.
     */
    private String[] loadClassNames() {
        List<ClassInfo> list = TeacherClassStore.getInstance(this).getMyClasses();
        classNames = new String[list.size()];
        classMap = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            String className = list.get(i).getClassName();
            String classId = list.get(i).getClassId();
            classNames[i] = className;
            classMap.put(className, classId);
        }
        return classNames;
    }

    /**
     * Each label is "seat name", and the map returns the seat number for that label. The students
     * come from the gradeId and classId chosen last, so this depends on a class having been picked
     * first.
     */
    private String[] loadStudentNames() {
        List<StudentInfo> list = StudentRepository.getInstance(this).getStudents(gradeId, classId);
        studentNames = new String[list.size()];
        studentMap = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            String studentName = list.get(i).getName();
            String seatNo = list.get(i).getSeatNo();
            studentNames[i] = String.format("%s %s", seatNo, studentName);
            studentMap.put(String.format("%s %s", seatNo, studentName), seatNo);
        }
        return studentNames;
    }

    /**
     * On confirm, the hour and minute are zero-padded to two digits, for example 9 and 5 become
     * "09" and "05". The custom time field then shows "09:05". Cancel leaves hourStr and minuteStr
     * unchanged.
     */
    private void showTimePicker() {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_time_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        AlleTextView positiveBtn = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);
        TimePicker timePicker = dialogView.findViewById(R.id.timePicker);

        positiveBtn.setOnClickListener(view -> {
            hourStr = String.valueOf(timePicker.getCurrentHour());
            minuteStr = String.valueOf(timePicker.getCurrentMinute());
            if (hourStr.length() == 1) {
                hourStr = "0" + hourStr;
            }
            if (minuteStr.length() == 1) {
                minuteStr = "0" + minuteStr;
            }
            String result = hourStr + ":" + minuteStr;
            customTimeView.setText(result);
            dialog.dismiss();
        });
        negativeBtn.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    private void showAlert(String title, String message) {
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Shows a single-choice list and acts on the tapped row by type. The "class" and "student"
     * branches update the selection fields and labels, and the dialog is dismissed before any work
     * is done.
     */
    private void showChoiceDialog(String title, String type, String[] letters) {
        AlertDialog.Builder res = new AlertDialog.Builder(this);
        res.setTitle(title);
        res.setSingleChoiceItems(letters, -1, (dialog, i) -> {
            dialog.dismiss();
            switch (type) {

                case "class":
                    // Changing class clears an already chosen student and resets the student
                    // labels. This way a seat number from another class is never submitted.
                    if (!StringUtil.isBlank(studentId)) {
                        studentId = "";
                        studentView.setText("請選擇座號  ▼");
                        studentNameView.setText("---");
                        sexView.setText("-");
                        studentView.setVisibility(View.VISIBLE);
                        selectedStudent = null;
                    }
                    // The tapped row text is a class name, and the map turns it into the class id.
                    // For an id such as "301", the grade is "3" and the class is "01". Ids shorter
                    // than three characters leave gradeId and classId as they were.
                    String chooseClassId = letters[i];
                    String className = (String) classMap.get(chooseClassId);
                    if (className.length() >= 3) {
                        gradeId = className.substring(0, 1);
                        classId = className.substring(1, 3);
                    }
                    classView.setText(String.format("%s  ▼", chooseClassId));
                    break;

                case "student":
                    String chooseStudentId = letters[i];
                    // The seat number is taken from the label map and used with the current grade
                    // and class to load the full student record. If no record is found,
                    // selectedStudent stays null and validation asks for a student again.
                    studentId = (String) studentMap.get(chooseStudentId);
                    studentView.setText(String.format("%s  ▼", studentId));
                    selectedStudent = StudentRepository.getInstance(this).getStudent(gradeId, classId, studentId);
                    if (selectedStudent != null) {
                        String studentName = selectedStudent.getName();
                        String sex = selectedStudent.getSex();
                        studentNameView.setText(studentName);
                        // A sex value of "1" shows the male label in blue. Any other value shows
                        // the female label in pink.
                        if (sex.equals("1")) {
                            sexView.setText("男");
                            sexView.setTextColor(Color.parseColor("#0375d6"));
                        } else {
                            sexView.setText("女");
                            sexView.setTextColor(Color.parseColor("#ff769b"));
                        }
                    }
                    break;

                case "place":
                    placeOtherOption.setVisibility(View.INVISIBLE);
                    if (i == 11) {
                        placeCode = "99";
                        showOtherPlaceDialog();
                    } else {
                        placeCode = String.valueOf(i);
                    }
                    placeView.setText(String.format("%s  ▼", letters[i]));
                    break;
            }
        });
        res.setNegativeButton("取消", null);
        res.show();
    }

    /**
     * Builds a tag list from every content value in placeList. Tapping a tag stores it as
     * placeMemo and shows the "other" label with that detail in brackets.
     */
    private void showOtherPlaceDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_stdhealth_place, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TagFlowLayout placeOptionLayout = (TagFlowLayout) dialogView.findViewById(R.id.placeFlowLayout);
        List<String> contentList = new ArrayList<>();

        builder.setNegativeButton("取消", null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        for (int j = 0; j < placeList.length(); j++) {
            JSONObject data = placeList.optJSONObject(j);
            String content = data.optString("content");
            contentList.add(content);
        }

        placeOptionLayout.setAdapter(new TagAdapter<String>(contentList) {
            @Override
            public View getView(FlowViewHolder parent, int position, String t) {
                return createItemView(parent, position, t);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                placeMemo = contentList.get(position);

                String memoStr = "";
                if (!"".equals(placeMemo)) {
                    memoStr = String.format("(%s)", placeMemo);
                }
                placeView.setText(String.format("%s ▼", "其他" + memoStr));
                dialog.dismiss();
            }

            public View createItemView(FlowViewHolder parent, int position, String t) {
                View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout final_layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView btnImg = (ImageView) view.findViewById(R.id.img);
                AlleTextView textview = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                btnImg.setVisibility(View.GONE);
                textview.setText(t);
                textview.setTextColor(Color.BLACK);
                final_layout.setBackgroundResource(R.drawable.pub_btn_black_stroke);
                return view;
            }
        });
        dialog.show();
    }

    /**
     * Builds one radio button per base place and, after each one, extra buttons for the placeList
     * entries whose acc_place equals that place's code. Base buttons clear placeMemo, and
     * sub-option buttons set it to their content. Every button writes placeCode and the label and
     * then closes the dialog.
     */
    private void showPlaceListDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_stdhealth_place_list, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        RadioGroup placeListRadioGroup = (RadioGroup) dialogView.findViewById(R.id.placeList);
        List<String> contentList = new ArrayList<>();
        String[] placeName = new String[]{"操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};

        builder.setNegativeButton("取消", null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        // The local name array has 11 entries, the same as placeNames without the prompt entry.
        // Index i maps to code i + 1, for example 0 to "1", and index 10 maps to "99".
        for (int i = 0; i < 11; i++) {
            int finalI = i;
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(placeName[i]);

            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placeView.setText(String.format("%s  ▼", radioButton.getText().toString()));
                    if (finalI == 10) {
                        placeCode = "99";
                    } else {
                        placeCode = String.valueOf(finalI + 1);
                    }
                    placeMemo = "";
                    dialog.dismiss();
                }
            });
            placeListRadioGroup.addView(radioButton);

            String accPlace = "";
            if (finalI == 10) {
                accPlace = "99";
            } else {
                accPlace = String.valueOf(finalI + 1);
            }

            // The null check lets the dialog open before the place list response has arrived,
            // showing only the base places in that case.
            for (int j = 0; placeList != null && j < placeList.length(); j++) {
                JSONObject data = placeList.optJSONObject(j);
                if (accPlace.equals(data.optString("acc_place"))) {
                    String content = data.optString("content");
                    RadioButton radioButton2 = new RadioButton(this);
                    radioButton2.setText(String.format("%s(%s)", placeName[i], content));
                    radioButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            placeView.setText(String.format("%s  ▼", radioButton2.getText().toString()));
                            if (finalI == 10) {
                                placeCode = "99";
                            } else {
                                placeCode = String.valueOf(finalI + 1);
                            }
                            placeMemo = content;
                            dialog.dismiss();
                        }
                    });
                    placeListRadioGroup.addView(radioButton2);
                }
            }
        }
        dialog.show();
    }

    private void showDatePicker() {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_date_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        AlleTextView positiveBtn = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);
        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);

        // Limits the date picker to no later than one day after the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, 1);
        datePicker.setMaxDate(calendar.getTime().getTime());

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePicker months start at 0, so one is added and single digits are padded. For
                // example, month 3 and day 7 give "04" and "07". dateStr becomes year plus "04"
                // plus "07", and the field shows "04/07".
                String month = String.valueOf(datePicker.getMonth() + 1);
                String date = String.valueOf(datePicker.getDayOfMonth());
                if (datePicker.getMonth() + 1 < 10) {
                    month = "0" + month;
                }
                if (datePicker.getDayOfMonth() < 10) {
                    date = "0" + date;
                }
                dateStr = String.valueOf(datePicker.getYear()) + month + date;
                customDateView.setText(month + "/" + date);
                dialog.dismiss();
            }
        });
        negativeBtn.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The dialog always starts with both sides unhighlighted. That matches the code, because it
     * opens only when a part turns on and its code was reset to "00" when it was last turned off.
     * Tapping a side flips that side's character, cancel resets the code to "00" while the
     * body-part tag stays selected, and confirm keeps the code.
     */
    private void openBodyPartDialog(String val) {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_stdhealth, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        LinearLayout leftlayout = (LinearLayout) dialogView.findViewById(R.id.linear_left);
        ImageView leftimg = (ImageView) dialogView.findViewById(R.id.img_left);
        AlleTextView lefttext = (AlleTextView) dialogView.findViewById(R.id.tv_left);
        LinearLayout rightlayout = (LinearLayout) dialogView.findViewById(R.id.linear_right);
        ImageView rightimg = (ImageView) dialogView.findViewById(R.id.img_right);
        AlleTextView righttext = (AlleTextView) dialogView.findViewById(R.id.tv_right);

        CardView cancel = (CardView) dialogView.findViewById(R.id.cardview_cancel);
        CardView confirm = (CardView) dialogView.findViewById(R.id.cardview_confirm);

        switch (val) {
            case "eye":
                lefttext.setText("左眼");
                righttext.setText("右眼");
                break;
            case "hand":
                lefttext.setText("左上肢");
                righttext.setText("右上肢");
                break;
            case "foot":
                lefttext.setText("左下肢");
                righttext.setText("右下肢");
                break;
        }

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.linear_left:
                    switch (val) {
                        case "eye":
                            // The left side is character 0 and the right side is character 1. For
                            // example, starting at "00", tapping left gives "10", tapping right
                            // gives "11", and tapping left again gives "01". Each flip also
                            // toggles the tick image and the green or grey style.
                            if (eyeCode.charAt(0) == '1') {
                                eyeCode = "0" + eyeCode.charAt(1);
                                leftimg.setVisibility(View.GONE);
                                lefttext.setTextColor(Color.BLACK);
                                leftlayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                            } else {
                                eyeCode = "1" + eyeCode.charAt(1);
                                leftimg.setVisibility(View.VISIBLE);
                                lefttext.setTextColor(Color.parseColor("#1fb28b"));
                                leftlayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                            }
                            break;
                        case "hand":
                            if (handCode.charAt(0) == '1') {
                                handCode = "0" + handCode.charAt(1);
                                leftimg.setVisibility(View.GONE);
                                lefttext.setTextColor(Color.BLACK);
                                leftlayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                            } else {
                                handCode = "1" + handCode.charAt(1);
                                leftimg.setVisibility(View.VISIBLE);
                                lefttext.setTextColor(Color.parseColor("#1fb28b"));
                                leftlayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                            }
                            break;
                        case "foot":
                            if (footCode.charAt(0) == '1') {
                                footCode = "0" + footCode.charAt(1);
                                leftimg.setVisibility(View.GONE);
                                lefttext.setTextColor(Color.BLACK);
                                leftlayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                            } else {
                                footCode = "1" + footCode.charAt(1);
                                leftimg.setVisibility(View.VISIBLE);
                                lefttext.setTextColor(Color.parseColor("#1fb28b"));
                                leftlayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                            }
                            break;
                    }
                    break;
                case R.id.linear_right:
                    switch (val) {
                        case "eye":
                            if (eyeCode.charAt(1) == '1') {
                                eyeCode = eyeCode.charAt(0) + "0";
                                rightimg.setVisibility(View.GONE);
                                righttext.setTextColor(Color.BLACK);
                                rightlayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                            } else {
                                eyeCode = eyeCode.charAt(0) + "1";
                                rightimg.setVisibility(View.VISIBLE);
                                righttext.setTextColor(Color.parseColor("#1fb28b"));
                                rightlayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                            }
                            break;
                        case "hand":
                            if (handCode.charAt(1) == '1') {
                                handCode = handCode.charAt(0) + "0";
                                rightimg.setVisibility(View.GONE);
                                righttext.setTextColor(Color.BLACK);
                                rightlayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                            } else {
                                handCode = handCode.charAt(0) + "1";
                                rightimg.setVisibility(View.VISIBLE);
                                righttext.setTextColor(Color.parseColor("#1fb28b"));
                                rightlayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                            }
                            break;
                        case "foot":
                            if (footCode.charAt(1) == '1') {
                                footCode = footCode.charAt(0) + "0";
                                rightimg.setVisibility(View.GONE);
                                righttext.setTextColor(Color.BLACK);
                                rightlayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                            } else {
                                footCode = footCode.charAt(0) + "1";
                                rightimg.setVisibility(View.VISIBLE);
                                righttext.setTextColor(Color.parseColor("#1fb28b"));
                                rightlayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                            }
                            break;
                    }
                    break;
                case R.id.cardview_cancel:
                    switch (val) {
                        case "eye":
                            eyeCode = "00";
                            break;
                        case "hand":
                            handCode = "00";
                            break;
                        case "foot":
                            footCode = "00";
                            break;
                    }
                    dialog.dismiss();
                    break;
                case R.id.cardview_confirm:
                    dialog.dismiss();
                    break;
            }
        };
        leftlayout.setOnClickListener(listener);
        rightlayout.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Sends the type in the request body and calls the endpoint for that type. The response comes
     * back to onResultArray as get_health_place_msg or get_health_memo_msg, so this method returns
     * before any data is available.
     */
    private void requestPlaces(String val) {
        HealthApi uploader = new HealthApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("type", val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (val) {
            case "place":
                uploader.getHealthPlaceMsg(appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
                break;
            case "memo":
                uploader.getHealthMemoMsg(appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
                break;
        }
    }

    /**
     * Checks run in this order: a student must be chosen, and at least one symptom or wound must
     * be selected. If no wound is selected, or only the ninth wound flag is set, the record is
     * sent without a body part or place. Otherwise, a body part and a place code other than "0"
     * are required. For example, a fever alone passes the second check, reaches the third branch
     * and is submitted.
     */
    public void validateAndSubmit() {
        if (selectedStudent == null) {
            showAlert(getString(R.string.notice), "請選擇學生");
        } else if (String.valueOf(symptomFlags).equals("00000000000000") && String.valueOf(outerFlags).equals("0000000000")) {
            showAlert(getString(R.string.notice), "請選擇受傷部位、狀況");
        } else if (String.valueOf(outerFlags).equals("0000000000") || String.valueOf(outerFlags).equals("0000000010")) {
            submitRecord();
        } else if (String.valueOf(bodyFlags).equals("000000000000000")) {
            showAlert(getString(R.string.notice), "請選擇受傷部位");
        } else if (StringUtil.isBlank(placeCode) || placeCode.equals("0")) {
            showAlert(getString(R.string.notice), "請選擇地點");
        } else {
            submitRecord();
        }
    }

    private void submitRecord() {
        // A second tap while a request is in flight is logged and ignored. The flag is cleared in
        // onResult or in onResultArray when the insert does not succeed.
        if (submitting) {
            AppLog.debug(simpleClassName, "insert_health_acc 重複呼叫，已擋下");
            return;
        } else {
            submitting = true;
            AppLog.debug(simpleClassName, "insert_health_acc 開始送出");
        }

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("pid", selectedStudent.getPid());
            para.put("sexid", selectedStudent.getSex());
            para.put("gradeid", selectedStudent.getGrade());

            // With "now" checked, the timestamp taken when the screen opened is sent. Otherwise
            // the value is dateStr, hourStr and minuteStr joined together, which start from that
            // same timestamp unless the pickers changed them.
            if (nowTimeRadio.isChecked()) {
                para.put("dates", timestamp);
            } else {
                para.put("dates", dateStr.concat(hourStr).concat(minuteStr));
            }
            if (StringUtil.isBlank(placeCode)) {
                placeCode = "0";
            }
            para.put("place", placeCode);
            // The flag arrays become '0'/'1' strings in label order, for example a
            // fifteen-character body-part string with '1' at index 1 when the eye is selected.
            para.put("bodyparts", String.valueOf(bodyFlags));
            para.put("asymptom", String.valueOf(outerFlags));
            para.put("hsymptom", String.valueOf(symptomFlags));
            para.put("reg_type", "2");
            para.put("eye_memo", eyeCode);
            para.put("hand_memo", handCode);
            para.put("foot_memo", footCode);
            para.put("place_memo", placeMemo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HealthApi uploader = new HealthApi(this);
        uploader.insertHealthAcc(appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_register);
        initAll();
    }

    /**
     * For the insert request, this stops the progress dialog and allows another submit. For any
     * module, it then shows an error dialog with the text after the first colon of the message,
     * for example "code:text" shows "text". A message without a colon is shown whole, and a
     * missing message falls back to a generic error string.
     */
    @Override
    public void onResult(JSONObject result, String moduleName) {
        if ("insert_health_acc".equals(moduleName)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            submitting = false;
        }
        try {
            String errorMsg = "";
            if (result.has("message")) {
                errorMsg = result.getString("message");
            } else {
                errorMsg = getString(R.string.unkoown_error);
            }
            String thisMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(thisMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts results by module name. An insert succeeds only when the first element's value is "1",
     * which closes the screen, and any other value keeps the screen open and allows another
     * submit. The place and memo lists are stored for the dialogs that need them.
     */
    @Override
    public void onResultArray(JSONArray resultList, String moduleName, JSONObject response) throws JSONException {
        AppLog.debug(simpleClassName, "ApiName = " + moduleName + " para = " + resultList);
        switch (moduleName) {
            case "insert_health_acc":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (resultList.getJSONObject(0).optString("value").equals("1")) {
                    finish();
                } else {
                    submitting = false;
                }
                break;
            case "get_health_place_msg":
                placeList = resultList;
                break;
            case "get_health_memo_msg":
                memoList = resultList;
                break;
        }
    }
}
