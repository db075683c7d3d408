/*
 * Lets a user record a student health visit: pick a class and student, mark internal symptoms,
 * injury types and body parts as toggle tags, choose when and where it happened, then send it to a
 * health API. onCreate inflates the layout, and initialize requests the place and memo option
 * lists, binds views, seeds the time fields from the current timestamp and builds the three tag
 * flows. Selections live in shared fields: char arrays of '0'/'1' parallel to the option name
 * arrays, two-character left/right memos, and class, seat and place codes. The navigation bar's
 * send button runs validateAndSubmit, which checks the required choices before submitRecord turns
 * that state into a JSON request. Replies come back through the UploadResultListener methods,
 * which store option lists, close the page on success, or show an error and allow another submit.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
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

import app.health.HealthDataHelper;
import app.health.HealthUtil;

import app.ui.DensityUtil;

import base.BaseActivity;

import app.listener.UploadResultListener;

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

import flow.FlowViewHolder;

/**
 * Receives HealthApi replies through the two UploadResultListener callbacks at the bottom; every
 * HealthApi here is built with this activity, and replies are told apart by API name.
 */
public class StdRegisterActivity extends BaseActivity implements UploadResultListener {

    // UI 元件
    private LayoutInflater inflater;
    /**
     * Shown while the insert request runs and dismissed by either callback when the API name is
     * insert_health_acc.
     */
    private ProgressDialog progressDialog;
    private AlleTextView classText;         // 班級選取
    private AlleTextView studentText;       // 學生選取
    private AlleTextView nameText;          // 學生姓名
    private AlleTextView sexText;           // 學生性別
    private AlleTextView customDateText;    // 自訂日期
    private AlleTextView customTimeText;    // 自訂時間
    private AlleTextView placeText;         // 選擇地點名稱
    private AlleTextView injuredTimeText;
    private TagFlowLayout symptomFlow;      // 內科症狀Tag
    private TagFlowLayout injuryFlow;       // 外科症狀Tag
    private TagFlowLayout bodyPartFlow;
    private LinearLayout symptomOtherLayout;    // 內科-其他Layout
    private LinearLayout injuryOtherLayout;     // 外科-其他Layout
    private LinearLayout hurtPartLayout;
    private LinearLayout hurtPlaceLayout;
    private EditText symptomOtherEdit;      // 內科-其他Edit
    private EditText injuryOtherEdit;       // 外科-其他Edit
    private FlexboxLayout placeOptionLayout;// 自訂地點Layout
    private RadioButton nowTimeRadio;       // 剛剛發生時間
    private RadioButton customTimeRadio;    // 自訂發生時間

    // 物件宣告
    private AppGlobals appGlobals;
    private UserInfo loginInfo;
    /**
     * Filled from the get_health_memo_msg reply and stays null until that reply arrives.
     */
    private JSONArray memoRecords;
    /**
     * Filled from the get_health_place_msg reply and read by showPlaceDialog, which looks for
     * acc_place and content in each element; while it is null the dialog lists only the plain
     * place options.
     */
    private JSONArray placeRecords;

    /**
     * Null until a student is picked from the seat list, and reset to null when another class is
     * chosen after a seat; validateAndSubmit refuses to send while it is null, and submitRecord
     * reads pid, sex and grade from it.
     */
    private StudentInfo selectedStudent;
    private String[] classNames;
    private String[] studentNames;
    /**
     * Class display name to class id, rebuilt by loadClassNames each time the class list opens;
     * showSelectDialog splits the id into gradeCode and classCode.
     */
    private HashMap classCodeMap;
    /**
     * Maps the "seat name" label shown in the student list back to the seat number; rebuilt by
     * loadStudentNames on each opening.
     */
    private HashMap studentIdMap;

    /**
     * Twelve-character timestamp taken when the page opens and read as yyyyMMddHHmm by
     * initDateTime; sent unchanged as dates when the "just now" radio is checked.
     */
    private String rawDateTime;
    /**
     * date, hour and minute start as slices of rawDateTime and are overwritten by the date and
     * time pickers; submitRecord joins them when the custom-time radio is checked, so an untouched
     * custom time still sends the opening time.
     */
    private String date = "";
    private String hour = "";
    private String minute = "";
    /**
     * Grade and class used to query students; filled from the first character and the next two
     * characters of the chosen class id.
     */
    private String gradeCode = "";
    private String classCode = "";
    /**
     * Seat number of the picked student; blank until one is chosen and cleared again on a class
     * change.
     */
    private String selectedSeatNo = "";
    /**
     * Null until a place is picked, then "1" to "10" for the first ten options or "99" for the
     * last; submitRecord turns a blank value into "0".
     */
    private String placeCode;
    /**
     * Extra description taken from a place record; set only when a record option is chosen and
     * reset to empty by a plain option.
     */
    private String placeMemo = "";

    // 左右側選取狀態，第一碼為左、第二碼為右
    private String eyeMemo = "00";
    private String handMemo = "00";
    private String footMemo = "00";

    // 防止同一次操作重複呼叫 API
    private boolean submitting = false;

    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, so
     * a.b.StdRegisterActivity gives StdRegisterActivity.
     */
    private final String logTag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    // 內科症狀選項
    private final String[] symptomNames = new String[]{"發燒", "暈眩", "噁心嘔吐", "頭痛",
            "牙痛", "胃痛", "腹痛", "腹瀉", "經痛",
            "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};

    /**
     * One '0' or '1' per entry of symptomNames, in the same order and length (14); toggled by the
     * symptom tags and sent as a 14-character string, so the two arrays must change together.
     */
    private final char[] symptomFlags = new char[]{'0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0'};

    // 外科症狀選項
    private final String[] injuryNames = new String[]{"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷",
            "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"};

    /**
     * Parallel to injuryNames (10 entries); index 8 is 舊傷 and index 9 is the other-entry whose
     * text box follows it, and validateAndSubmit compares the joined string with fixed
     * 10-character patterns.
     */
    private final char[] injuryFlags = new char[]{'0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0'};

    // 症狀部位選項
    private final String[] bodyPartNames = new String[]{"頭", "眼","口腔","顏面","耳鼻喉","頸","胸",
            "腹","背","肩","上肢","腰","下肢","臀部","會陰部"};

    // 發生地點選項
    private final String[] placeNames = new String[]{"請選擇地點","操場", "遊戲運動器材", "普通教室", "專科教室"
    , "走廊", "樓梯", "地下室","體育館活動中心", "廁所","校外","其他"};

    /**
     * Parallel to bodyPartNames (15 entries); positions 1, 10 and 12 also drive eyeMemo, handMemo
     * and footMemo.
     */
    private final char[] bodyPartFlags = new char[]{'0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

    // 送出按鈕
    private void onSubmitClick(View view) {
        // Wired to the 送出 text button of the navigation bar in setupNavigationBar.
        validateAndSubmit();
    }

    // 選擇日期
    private void showDatePicker() {

        final View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_date_picker, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        final AlleTextView positiveBtn = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        final AlleTextView negativeBtn = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);

        // The upper bound is one day after the current moment, so today and tomorrow can be picked
        // but nothing later.
        final Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.add(Calendar.DATE, 1);
        datePicker.setMaxDate(today.getTime().getTime());

        positiveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // DatePicker months are zero-based, hence the +1; values under 10 get a leading
                // zero so date stays eight characters, e.g. month index 2 and day 7 give "03" and
                // "07".
                String month = String.valueOf(datePicker.getMonth() + 1);
                String day = String.valueOf(datePicker.getDayOfMonth());

                if (datePicker.getMonth() + 1 < 10) {
                    month = "0" + month;
                }
                if (datePicker.getDayOfMonth() < 10) {
                    day = "0" + day;
                }

                // Stored as yyyyMMdd for submitRecord while the label shows only MM/dd; the
                // negative button leaves the earlier date untouched.
                date = datePicker.getYear() + month + day;
                customDateText.setText(month + "/" + day);
                alertDialog.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    // 選擇時間
    private void showTimePicker() {

        final View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_time_picker, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        final AlleTextView positiveBtn = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        final AlleTextView negativeBtn = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);

        positiveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Single-digit hour or minute is padded, so both end up two characters long, e.g.
                // 9 and 5 become "09" and "05" and the label reads "09:05".
                hour = String.valueOf(timePicker.getCurrentHour());
                minute = String.valueOf(timePicker.getCurrentMinute());

                if (hour.length() == 1) {
                    hour = "0" + hour;
                }

                if (minute.length() == 1) {
                    minute = "0" + minute;
                }

                String customTime = hour + ":" + minute;
                customTimeText.setText(customTime);
                alertDialog.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    // 初始化 - 症狀部位
    private void initBodyPartFlow() {

        // Positions in this list match indexes in bodyPartFlags, which onSelected toggles.
        final List<String> data = new ArrayList<>(Arrays.asList(bodyPartNames));
        bodyPartFlow.setAdapter(new TagAdapter<String>(data) {

            @Override
            public View getView(FlowViewHolder parent, int position, String text) {

                return createTagView(parent, position, text);
            }

            @Override
            public void onSelected(int position, View view) {

                super.onSelected(position, view);

                // Tapping a selected part clears it and, for 眼, 上肢 and 下肢, resets the matching
                // left/right memo to "00"; tapping an unselected part sets it and, for those
                // three, opens showConditionDialog to pick sides.
                if (bodyPartFlags[position] == '1') {
                    bodyPartFlags[position] = '0';

                    // 重置敘述
                    if (position == 1) {
                        eyeMemo = "00";
                    } else if (position == 10) {
                        handMemo = "00";
                    } else if (position == 12) {
                        footMemo = "00";
                    }
                } else {
                    bodyPartFlags[position] = '1';

                    if (position == 1) {
                        showConditionDialog("eye");
                    } else if (position == 10) {
                        showConditionDialog("hand");
                    } else if (position == 12) {
                        showConditionDialog("foot");
                    }
                }

                // Redraws the tags so each view can take the style that matches its updated flag.
                notifyDataChanged();
            }

            // Tag 顯示設定
            public View createTagView(FlowViewHolder parent, int position, String item) {

                final View itemView = inflater.inflate(
                        R.layout.item_std_health_tagflow, parent, false);
                final AlleTextView tag = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.text);

                // For labels of three characters or fewer, the width is measured while the tag
                // holds the three-character placeholder and fixed on the tag, so short tags share
                // one width before the real text is set.
                if (item.length() <= 3) {
                    tag.setText("一一一");
                    int width = DensityUtil.measureWidth(StdRegisterActivity.this, itemView);
                    tag.setWidth(width);
                }

                tag.setText(item);
                // A flag of '1' uses the pub_btn_grey_stroke2 background with white text, '0' the
                // pub_btn_grey_stroke background with black text.
                if (bodyPartFlags[position] == '1') {
                    tag.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tag.setTextColor(Color.WHITE);
                } else {
                    tag.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tag.setTextColor(Color.BLACK);
                }
                return itemView;
            }
        });
    }

    // 綁定畫面元件
    private void bindViews() {
        // Must run after setContentView and before initDateTime, the tag flows and the listeners,
        // which all use these fields.
        classText = (AlleTextView) findViewById(R.id.tv_class);
        studentText = (AlleTextView) findViewById(R.id.tv_student);
        nameText = (AlleTextView) findViewById(R.id.tv_name);
        sexText = (AlleTextView) findViewById(R.id.tv_sex);
        symptomFlow = (TagFlowLayout) findViewById(R.id.tagflow_inner);
        symptomOtherLayout = (LinearLayout) findViewById(R.id.hotherEditTextBgView);
        symptomOtherEdit = (EditText) findViewById(R.id.hotherEditText);
        injuryFlow = (TagFlowLayout) findViewById(R.id.tagflow_outer);
        injuryOtherLayout = (LinearLayout) findViewById(R.id.aotherEditTextBgView);
        injuryOtherEdit = (EditText) findViewById(R.id.aotherEditText);
        bodyPartFlow = (TagFlowLayout) findViewById(R.id.tagflow_bodypart);
        nowTimeRadio = (RadioButton) findViewById(R.id.radio_now_time);
        customTimeRadio = (RadioButton) findViewById(R.id.radio_custom_time);
        customDateText = (AlleTextView) findViewById(R.id.tv_custom_date);
        customTimeText = (AlleTextView) findViewById(R.id.tv_custom_time);
        placeText = (AlleTextView) findViewById(R.id.tv_place);
        placeOptionLayout = (FlexboxLayout) findViewById(R.id.place_other_option);
        hurtPartLayout = (LinearLayout) findViewById(R.id.hurtPart);
        hurtPlaceLayout = (LinearLayout) findViewById(R.id.hurtPlace);
        injuredTimeText = (AlleTextView) findViewById(R.id.injuredTime);
    }

    // 初始化 - 傷害項目
    private void initInjuryFlow() {

        final List<String> data = new ArrayList<>(Arrays.asList(injuryNames));
        injuryFlow.setAdapter(new TagAdapter<String>(data) {

            @Override
            public View getView(FlowViewHolder parent, int position, String text) {

                return createTagView(parent, position, text);
            }

            @Override
            public void onSelected(int position, View view) {

                super.onSelected(position, view);

                // 初始化傷口類型，症狀部位
                hurtPartLayout.setVisibility(View.GONE);
                hurtPlaceLayout.setVisibility(View.GONE);

                if (injuryFlags[position] == '1') {
                    injuryFlags[position] = '0';
                } else {
                    injuryFlags[position] = '1';
                }

                // 如果某項傷口類型是被選中的狀態，則顯示傷口部位
                for (char flag : injuryFlags) {
                    if (flag == '1') {
                        hurtPartLayout.setVisibility(View.VISIBLE);
                        hurtPlaceLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                notifyDataChanged();
            }

            // Tag 顯示設定
            public View createTagView(FlowViewHolder parent, int position, String item) {

                final View itemView = inflater.inflate(
                        R.layout.item_std_health_tagflow, parent, false);
                final AlleTextView tag = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.text);

                if (item.length() <= 3) {
                    tag.setText("一一一");
                    int width = DensityUtil.measureWidth(StdRegisterActivity.this, itemView);
                    tag.setWidth(width);
                }

                tag.setText(item);
                if (injuryFlags[position] == '1') {
                    tag.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tag.setTextColor(Color.WHITE);
                    // The last position is 外科其他; its text box follows that flag whenever this tag
                    // view is built.
                    if (position == data.size() - 1) {
                        injuryOtherLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    tag.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tag.setTextColor(Color.BLACK);
                    if (position == data.size() - 1) {
                        injuryOtherLayout.setVisibility(View.GONE);
                    }
                }
                return itemView;
            }
        });
    }

    // 初始化 - 內科症狀
    private void initSymptomFlow() {

        final List<String> data = new ArrayList<>(Arrays.asList(symptomNames));
        symptomFlow.setAdapter(new TagAdapter<String>(data) {

            @Override
            public View getView(FlowViewHolder parent, int position, String text) {

                return createTagView(parent, position, text);
            }

            @Override
            public void onSelected(int position, View view) {

                super.onSelected(position, view);

                // Symptom tags only flip their own flag; unlike injuries they change no other
                // section.
                if (symptomFlags[position] == '1') {
                    symptomFlags[position] = '0';
                } else {
                    symptomFlags[position] = '1';
                }

                notifyDataChanged();
            }

            // Tag 顯示設定
            public View createTagView(FlowViewHolder parent, int position, String item) {

                final View itemView = inflater.inflate(
                        R.layout.item_std_health_tagflow, parent, false);
                final AlleTextView tag = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.text);

                if (item.length() <= 3) {
                    tag.setText("一一一");
                    int width = DensityUtil.measureWidth(StdRegisterActivity.this, itemView);
                    tag.setWidth(width);
                }

                tag.setText(item);
                if (symptomFlags[position] == '1') {
                    tag.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tag.setTextColor(Color.WHITE);
                    // The last position is 內科其他, whose text box is shown or hidden with its flag
                    // here.
                    if (position == data.size() - 1) {
                        symptomOtherLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    tag.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tag.setTextColor(Color.BLACK);
                    if (position == data.size() - 1) {
                        symptomOtherLayout.setVisibility(View.GONE);
                    }
                }
                return itemView;
            }
        });
    }

    // 監聽器設定
    private void setupClickListeners() {

        // One listener serves the five tappable text views and dispatches on view id; the class
        // and student lists are reloaded on each tap, so the dialog items and the lookup maps
        // match.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_class:
                        showSelectDialog("請選擇班級", "class", loadClassNames());
                        break;
                    case R.id.tv_student:
                        showSelectDialog("請選擇學生", "student", loadStudentNames());
                        break;
                    case R.id.tv_custom_date:
                        showDatePicker();
                        break;
                    case R.id.tv_custom_time:
                        showTimePicker();
                        break;
                    case R.id.tv_place:
                        showPlaceDialog();
                        break;
                }
            }
        };

        classText.setOnClickListener(clickListener);
        studentText.setOnClickListener(clickListener);
        customDateText.setOnClickListener(clickListener);
        customTimeText.setOnClickListener(clickListener);
        placeText.setOnClickListener(clickListener);

        // Checking either radio unchecks the other, so at most one time mode is on; submitRecord
        // sends rawDateTime when nowTimeRadio is checked and the picked date and time otherwise.
        nowTimeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    customTimeRadio.setChecked(false);
                }
            }
        });

        customTimeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    nowTimeRadio.setChecked(false);
                }
            }
        });
    }

    // 導覽列設定
    private void setupNavigationBar() {

        // Back arrow on the left calls onBackClick and the 送出 text on the right calls
        // onSubmitClick.
        final NavigationBar fragment = NavigationBar.newInstance();

        final View.OnClickListener listener_back = this::onBackClick;
        final View.OnClickListener listener_save = this::onSubmitClick;

        float titleSize = getResources().getDimension(R.dimen.text_size_title);
        float margin_offset = getResources().getDimension(R.dimen.margin_plus_half);
        final ImageView backImg = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, listener_back);
        final TextView rightText = NavigationBar.createTextButton(this, "送出", titleSize, Color.WHITE, listener_save);

        fragment.setLeftView(backImg);
        fragment.setRightView(rightText, margin_offset);
        fragment.setTitle(HealthDataHelper.getInstance().getTitle(this, true));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces a fragment already in modeltopLayout instead of adding a second one;
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        Fragment old_fragment = fm.findFragmentById(R.id.modeltopLayout);
        if (old_fragment == null) {
            ft.add(R.id.modeltopLayout, fragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, fragment);
            ft.commitAllowingStateLoss();
        }
    }

    // 選擇發生地點
    private void showPlaceDialog() {

        final View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_stdhealth_place_list, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.placeList);
        final List<String> placeOption = new ArrayList<>();

        builder.setNegativeButton("取消", null);
        builder.setView(view);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        // The same eleven places as placeNames without its first prompt entry; the loop bound 11
        // depends on this length.
        String[] placeOptions = new String[]{"操場", "遊戲運動器材", "普通教室",
                "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};

        for (int i = 0; i < 11; i++) {

            final RadioButton radioButton = new RadioButton(this);
            radioButton.setText(placeOptions[i]);
            final int labelIdx = i;

            radioButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    placeText.setText(String.format("%s  ▼", radioButton.getText().toString()));
                    // Codes are index plus one, so 操場 gives "1" and 校外 "10", while the last entry
                    // 其他 gives "99".
                    if (labelIdx == 10) {
                        placeCode = "99";
                    } else {
                        placeCode = String.valueOf(labelIdx + 1);
                    }
                    // A plain option clears any description left over from an earlier record
                    // option.
                    placeMemo = "";
                    dialog.dismiss();
                }
            });
            radioGroup.addView(radioButton);

            String placeLabel;
            if (i == 10) {
                placeLabel = "99";
            } else {
                placeLabel = String.valueOf(i + 1);
            }

            // 後台設定的地點敘述
            for (int j = 0; placeRecords != null && j < placeRecords.length(); j++) {

                // Each record whose acc_place equals this option's code adds an extra radio right
                // after it, labelled "name(content)"; e.g. a record with acc_place "3" adds
                // 普通教室(content), and choosing it sets placeCode to "3" and placeMemo to content.
                final JSONObject placeObject = placeRecords.optJSONObject(j);
                final String acc_place = placeObject.optString("acc_place");

                if (placeLabel.equals(acc_place)) {
                    final String content = placeObject.optString("content");
                    final RadioButton tmp = new RadioButton(this);
                    final String placeName = placeOptions[i];
                    tmp.setText(String.format("%s(%s)", placeName, content));
                    tmp.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            placeText.setText(String.format("%s  ▼", tmp.getText().toString()));
                            if (labelIdx == 10) {
                                placeCode = "99";
                            } else {
                                placeCode = String.valueOf(labelIdx + 1);
                            }
                            placeMemo = content;
                            dialog.dismiss();
                        }
                    });
                    radioGroup.addView(tmp);
                }
            }
        }
        dialog.show();
    }

    // 顯示訊息框
    private void showMessageDialog(String title, String message) {
        // Modal notice with only a confirm button; validateAndSubmit uses it for each missing
        // field.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    // 選擇: 1.班級 2.學生
    private void showSelectDialog(String title, final String kind, final String[] array) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // No item is preselected (-1); which indexes the array passed in, built by loadClassNames
        // or loadStudentNames just before the dialog opens.
        builder.setSingleChoiceItems(array, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                DialogInterface dialogInterface1 = dialogInterface;
                dialogInterface1.dismiss();

                switch (kind) {
                    case "student":
                        String contentValue = array[which];
                        // selectedSeatNo is the seat number, not the name. The map key is the "seat
                        // name" label built in loadStudentNames.
                        selectedSeatNo = (String) studentIdMap.get(contentValue);
                        // Only the seat number is shown; the full student is then looked up with
                        // the current grade and class codes.
                        studentText.setText(String.format("%s  ▼", selectedSeatNo));

                        // 取學生資訊
                        StudentRepository repository = StudentRepository.getInstance(StdRegisterActivity.this);
                        selectedStudent = repository.getStudent(gradeCode, classCode, selectedSeatNo);

                        // Sex "1" shows 男 in blue and any other value 女 in pink; if no student is
                        // found the labels keep their earlier text and selectedStudent stays null,
                        // which blocks submission.
                        if (selectedStudent != null) {
                            String stdName = selectedStudent.getName();
                            String stdSex = selectedStudent.getSex();

                            nameText.setText(stdName);
                            if (stdSex.equals("1")) {
                                sexText.setText("男");
                                sexText.setTextColor(Color.parseColor("#0375d6"));
                            } else {
                                sexText.setText("女");
                                sexText.setTextColor(Color.parseColor("#ff769b"));
                            }
                        }
                        break;
                    case "class":
                        // Changing class drops the previously chosen student so a seat from the
                        // old class is not submitted with the new one.
                        if (!StringUtil.isBlank(selectedSeatNo)) {
                            selectedSeatNo = "";
                            studentText.setText("請選擇座號  ▼");
                            nameText.setText("---");
                            sexText.setText("-");
                            studentText.setVisibility(View.VISIBLE);
                            selectedStudent = null;
                        }

                        // 選擇班級
                        contentValue = array[which];
                        String classCodeKey = (String) classCodeMap.get(contentValue);
                        // The class id is split into one grade character and two class characters,
                        // e.g. "305" gives grade "3" and class "05"; ids shorter than three
                        // characters leave the previous codes in place.
                        if (classCodeKey.length() >= 3) {
                            gradeCode = classCodeKey.substring(0, 1);
                            classCode = classCodeKey.substring(1, 3);
                        }
                        classText.setText(String.format("%s  ▼", contentValue));
                        break;
                }
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    // 選擇左右側 - eye, hand, foot
    private void showConditionDialog(final String part) {

        // Shared by the eye, hand and foot choices; part picks the side labels and which
        // two-character memo the taps change.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        final LinearLayout leftLayout = (LinearLayout) view.findViewById(R.id.linear_left);
        final ImageView leftImg = (ImageView) view.findViewById(R.id.img_left);
        final AlleTextView leftText = (AlleTextView) view.findViewById(R.id.tv_left);
        final LinearLayout rightLayout = (LinearLayout) view.findViewById(R.id.linear_right);
        final ImageView rightImg = (ImageView) view.findViewById(R.id.img_right);
        final AlleTextView rightText = (AlleTextView) view.findViewById(R.id.tv_right);
        final CardView cancel = (CardView) view.findViewById(R.id.cardview_cancel);
        final CardView confirm = (CardView) view.findViewById(R.id.cardview_confirm);

        switch (part) {
            case "eye": {
                leftText.setText("左眼");
                rightText.setText("右眼");
                break;
            }
            case "foot": {
                leftText.setText("左下肢");
                rightText.setText("右下肢");
                break;
            }
            case "hand": {
                leftText.setText("左上肢");
                rightText.setText("右上肢");
                break;
            }
        }

        // Each memo keeps the left side in its first character and the right in its second; a tap
        // flips one character and its highlight, e.g. eyeMemo "00" becomes "10" after left, "11"
        // after right, then "01" after left again.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.linear_left:
                        switch (part) {
                            case "eye":
                                if (eyeMemo.charAt(0) == '1') {
                                    eyeMemo = "0" + eyeMemo.charAt(1);
                                    leftImg.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eyeMemo = "1" + eyeMemo.charAt(1);
                                    leftImg.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot":
                                if (footMemo.charAt(0) == '1') {
                                    footMemo = "0" + footMemo.charAt(1);
                                    leftImg.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    footMemo = "1" + footMemo.charAt(1);
                                    leftImg.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand":
                                if (handMemo.charAt(0) == '1') {
                                    handMemo = "0" + handMemo.charAt(1);
                                    leftImg.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    handMemo = "1" + handMemo.charAt(1);
                                    leftImg.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }
                        break;
                    case R.id.linear_right:
                        switch (part) {
                            case "eye":
                                if (eyeMemo.charAt(1) == '1') {
                                    eyeMemo = eyeMemo.charAt(0) + "0";
                                    rightImg.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eyeMemo = eyeMemo.charAt(0) + "1";
                                    rightImg.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot":
                                if (footMemo.charAt(1) == '1') {
                                    footMemo = footMemo.charAt(0) + "0";
                                    rightImg.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    footMemo = footMemo.charAt(0) + "1";
                                    rightImg.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand":
                                if (handMemo.charAt(1) == '1') {
                                    handMemo = handMemo.charAt(0) + "0";
                                    rightImg.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    handMemo = handMemo.charAt(0) + "1";
                                    rightImg.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }
                        break;
                    // Cancel clears both sides of this part's memo but leaves the body part tag
                    // selected; confirm keeps the memo as tapped.
                    case R.id.cardview_cancel:
                        switch (part) {
                            case "eye":
                                eyeMemo = "00";
                                break;
                            case "hand":
                                handMemo = "00";
                                break;
                            case "foot":
                                footMemo = "00";
                                break;
                        }
                        dialog.dismiss();
                        break;
                    case R.id.cardview_confirm:
                        dialog.dismiss();
                        break;

                }
            }
        };
        leftLayout.setOnClickListener(click);
        rightLayout.setOnClickListener(click);
        cancel.setOnClickListener(click);
        confirm.setOnClickListener(click);

        dialog.show();
    }

    // 取得Classes
    private String[] loadClassNames() {

        // Rebuilds classNames and classCodeMap on each call, so the returned names and the map
        // describe the same list.
        final List<ClassInfo> classes = TeacherClassStore.getInstance(this)
                .getMyClasses();

        classNames = new String[classes.size()];
        classCodeMap = new HashMap();

        for (int i = 0; i < classes.size(); ++i) {
            final String className = classes.get(i).getClassName();
            final String classCode = classes.get(i).getClassId();
            classNames[i] = className;
            classCodeMap.put(className, classCode);
        }
        return classNames;
    }

    private void initPlaceholder() {
    }

    // 取得Students
    private String[] loadStudentNames() {

        // Queried with the grade and class codes of the chosen class; before any class is picked
        // both are empty strings.
        final List<StudentInfo> students = StudentRepository.getInstance(this)
                .getStudents(gradeCode, classCode);

        studentNames = new String[students.size()];
        studentIdMap = new HashMap();

        for (int i = 0; i < students.size(); ++i) {
            final String stdName = students.get(i).getName();
            final String stdSeat = students.get(i).getSeatNo();
            // The label is "seat name", e.g. seat "05" with name N gives "05 N", and studentIdMap
            // maps that label back to "05".
            studentNames[i] = String.format("%s %s", stdSeat, stdName);
            studentIdMap.put(String.format("%s %s", stdSeat, stdName), stdSeat);
        }
        return studentNames;
    }

    // 初始化 - 時間
    private void initDateTime() {

        // Read as yyyyMMddHHmm: characters 0 to 8 give the date, 8 to 10 the hour and 10 to 12 the
        // minute.
        rawDateTime = DateTools.currentTimestamp(12);
        date = rawDateTime.substring(0, 8);     // yyyyMMdd
        hour = rawDateTime.substring(8, 10);   // HH
        minute = rawDateTime.substring(10, 12); // mm

        injuredTimeText.setText(HealthUtil.getRecordTimeLabel());
        nowTimeRadio.setText(String.format("剛剛發生的時間約  %s", DateTools.formatDate(rawDateTime, "MM-dd HH:mm")));
        customDateText.setText(String.format("%s  ▼", DateTools.formatDate(rawDateTime, "MM-dd")));
        customTimeText.setText(String.format("%s  ▼", DateTools.formatDate(rawDateTime, "HH:mm")));
    }

    // 初始化 UI 控制
    private void initialize() {

        // appGlobals must be set before requestOptions, which reads the API URL and token from it,
        // and inflater before the tag flows build their views.
        appGlobals = AppGlobals.getInstance();
        appGlobals.pushActivity(this);
        loginInfo = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);

        // Both requests go out before the views are bound; their replies arrive later through
        // onResultArray and fill placeRecords and memoRecords.
        requestOptions("place");
        requestOptions("memo");
        initPlaceholder();

        bindViews();
        initDateTime();

        initSymptomFlow();
        initInjuryFlow();
        initBodyPartFlow();

        setupClickListeners();
        setupNavigationBar();
    }

    private void onBackClick(View view) {
        closePage();
    }

    // 查詢選項
    private void requestOptions(String type) {

        // The request body is {"type": type}; only "place" and "memo" lead to a call.
        final HealthApi api1 = new HealthApi(this);
        final String apiUrl = appGlobals.getApiUrl();
        final JSONObject param = new JSONObject();
        try {
            param.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (type) {
            case "place":
                api1.getHealthPlaceMsg(apiUrl, param, appGlobals.getAccessToken());
                break;
            case "memo":
                api1.getHealthMemoMsg(apiUrl, param, appGlobals.getAccessToken());
                break;
        }
    }

    // 儲存紀錄
    private void submitRecord() {

        // 防重複呼叫
        if (submitting) {
            AppLog.debug(logTag, "insert_health_acc 重複呼叫，已擋下");
            return;
        }
        // The flag stays set after sending and is cleared only by a failed reply in onResultArray
        // or by onResult; on success the page finishes.
        submitting = true;
        AppLog.debug(logTag, "insert_health_acc 開始送出");

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject parameters = new JSONObject();

        try {
            // selectedStudent is non-null here because validateAndSubmit returns earlier without
            // one.
            parameters.put("pid", selectedStudent.getPid());
            parameters.put("sexid", selectedStudent.getSex());
            parameters.put("gradeid", selectedStudent.getGrade());

            // 時間設定
            if (nowTimeRadio.isChecked()) {
                // rawDateTime is the moment the page opened, not the tap time; the custom branch
                // joins yyyyMMdd, HH and mm into the same 12-character form.
                parameters.put("dates", rawDateTime);
            } else {
                parameters.put("dates", date.concat(hour).concat(minute));
            }

            // No chosen place is sent as "0"; validateAndSubmit lets that through only when no
            // injury other than 舊傷 is flagged.
            if (StringUtil.isBlank(placeCode)) {
                placeCode = "0";
            }

            parameters.put("place_memo", placeMemo);
            parameters.put("place", placeCode);
            // String.valueOf on a char array yields its characters, so e.g. 發燒 and 頭痛 selected
            // give hsymptom "10010000000000".
            parameters.put("bodyparts", String.valueOf(bodyPartFlags));
            parameters.put("asymptom", String.valueOf(injuryFlags));
            parameters.put("hsymptom", String.valueOf(symptomFlags));

            parameters.put("reg_type", "2");
            parameters.put("eye_memo", eyeMemo);
            parameters.put("hand_memo", handMemo);
            parameters.put("foot_memo", footMemo);

            // 傷害類型"其他" 備註
            String otherMemo = injuryOtherEdit.getText().toString();
            // The other-text is sent only when the last flag is set and the box is not blank; text
            // typed before the tag was deselected is dropped.
            if ((injuryFlags[injuryFlags.length - 1] == '1') && !StringUtil.isBlank(otherMemo)) {
                parameters.put("aother_memo", otherMemo);
            }

            // 症狀"其他" 備註
            otherMemo = symptomOtherEdit.getText().toString();
            if ((symptomFlags[symptomFlags.length - 1] == '1') && !StringUtil.isBlank(otherMemo)) {
                parameters.put("hother_memo", otherMemo);
            }
        } catch (Exception e) {
            // A JSON error is only printed; the request below still goes out with the fields added
            // so far.
            e.printStackTrace();
        }
        HealthApi api2 = new HealthApi(this);
        api2.insertHealthAcc(appGlobals.getApiUrl(), parameters, appGlobals.getAccessToken());
    }

    // 驗證必填欄位並送出
    public void validateAndSubmit() {

        // 選擇學生
        if (selectedStudent == null) {
            // Checks run in order and stop at the first that fails: student, then some symptom or
            // injury, then body part and place for injuries.
            showMessageDialog(getString(R.string.notice),
                    "請選擇學生");
            return;
        }

        // 選擇症狀
        if (String.valueOf(symptomFlags).equals("00000000000000") &&
                String.valueOf(injuryFlags).equals("0000000000")) {
            // Fails only when both the symptom and the injury strings are all zeros; body parts
            // alone do not count.
            showMessageDialog(getString(R.string.notice),
                    "請選擇受傷部位、狀況");
            return;
        }

        // 選擇狀況
        if (!(String.valueOf(injuryFlags).equals("0000000000")) &&
                !(String.valueOf(injuryFlags).equals("0000000010"))) {

            // 選擇受傷部位
            if (String.valueOf(bodyPartFlags).equals("000000000000000")) {
                // Reached when some injury other than 舊傷 alone is flagged: "0000000010" (only
                // index 8) and symptom-only records skip the body part and place checks, while 擦傷
                // alone, "1000000000", needs both.
                showMessageDialog(getString(R.string.notice),
                        "請選擇受傷部位");
                return;
            }

            // 選擇事發地點
            if (StringUtil.isBlank(placeCode) || (placeCode.equals("0"))) {
                // A blank code and the "0" default both count as no place.
                showMessageDialog(getString(R.string.notice),
                        "請選擇地點");
                return;
            }
        }

        // 通過檢查後送出
        submitRecord();
    }

    // 關閉頁面
    public void closePage() {
        // Finishes only this activity; reached from the back button.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initialize, whose bindViews looks up views in this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_register);
        initialize();
    }

    // 處理後端回傳資料
    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject input) throws JSONException {

        AppLog.debug(logTag, "ApiName = " + ApiName + " para = " + para);

        // API names are matched literally; any other name is only logged.
        switch (ApiName) {
            case "get_health_memo_msg":
                memoRecords = para;
                break;
            case "get_health_place_msg":
                placeRecords = para;
                break;
            case "insert_health_acc":
                // 關閉進度框
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A value of "1" in the first element counts as success and closes the page; any
                // other value hides the progress and allows another submit, with no message shown.
                String result = para.getJSONObject(0).optString("value");
                if (result.equals("1")) {
                    finish();
                } else {
                    submitting = false;
                }
                break;
        }
    }

    // 處理失敗監聽器
    @Override
    public void onResult(JSONObject stdData, String ApiName) {

        // Only the insert call has a progress box and the submitting flag to clear; the error
        // dialog below appears for every API name.
        if ("insert_health_acc".equals(ApiName)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            submitting = false;
        }

        try {
            String message;

            if (stdData.has("message")) {
                message = stdData.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            // Only the text after the first colon is shown, e.g. "E1:timeout" shows "timeout";
            // with no colon indexOf gives -1, so the whole message is kept.
            String errorMsg = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
