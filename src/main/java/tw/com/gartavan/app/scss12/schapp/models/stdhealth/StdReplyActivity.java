/*
 * Shows one student health-care record passed in as JSON, lets staff edit it, and sends it back to
 * the server as either a closed case (status "1") or a temporary save (status "3"). The reply
 * JSONObject is the shared state. bindData fills the screen from it, and the dialogs write choices
 * back into it or into flag char arrays and vital-sign fields. submitReply then copies everything
 * into it and the same object goes out as the update payload. Photos not yet on the server are
 * uploaded first, and the last upload answer starts the send. Every server answer comes back
 * through onResult or onResultArray, keyed by API name.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import api.FileUploadApi;
import api.HealthApi;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.date.DateTools;

import app.download.FileUtil;

import flow.FlowViewHolder;

import headshot.AvatarLoader;
import headshot.PermissionChecker;

import app.health.HealthDataHelper;
import app.health.HealthUtil;

import app.listener.UploadResultListener;

import app.ui.DensityUtil;
import app.ui.ViewStyler;

import user.StudentInfo;
import user.UserInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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
 * Implements UploadResultListener because each HealthApi and FileUploadApi here is built with this
 * activity and reports back through onResult (error answers) and onResultArray (array answers).
 */
public class StdReplyActivity extends BaseActivity implements UploadResultListener {

    /**
     * Parses the 12-digit string built from the date picker (eight digits, year-month-day)
     * followed by the time picker (four digits, hour-minute), and turns it into the Date stored in
     * calendar.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Keeps only the text after the last dot of the fully qualified class name, so the log tag is
     * "StdReplyActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);//取得class名稱

    /**
     * The record being edited, and also the final payload: submitReply writes into this same
     * object and passes it to updateHealthAcc. It starts empty so that every optString call in
     * bindData falls back to its default if the intent JSON cannot be parsed.
     */
    private JSONObject reply = new JSONObject();
    /**
     * Record id from the intent extra "id", 0 when absent; used only as the id sent by markRead.
     */
    private int recordId;
    /**
     * Filled by onResultArray from the "get_health_memo_msg" answer; each element's "content"
     * becomes one choice in showMemoDialog, and the loop there checks for null so an unanswered
     * request shows an empty list.
     */
    private JSONArray memoList;
    /**
     * Filled from the "get_health_place_msg" answer; openPlacePicker adds an extra choice for each
     * element whose "acc_place" equals a place code.
     */
    private JSONArray placeList;

    /**
     * View references set once in bindViews; the ...Holder fields are label rows that are only
     * shown or hidden.
     */
    private AlleTextView studentNameText, genderText, seatNoText, countText, diseaseText, historyText,
            occurDateText, occurDateChangeButton, replyText9Holder, placeText, replyText11Holder, bodyText,
            innerText, outerText, replyText19Holder, replyText20Holder, bodyStateText, bodyStateEditButton,
            heatText, leaveTimeText, replyText25Holder, replyText30Holder,
            parNotiTimeText, teaNotiTimeText, tlNotiTimeText, dirNotiTimeText, prnNotiTimeText,
            placeEditButton, bodyEditButton, innerEditButton, outerEditButton, addPhotoButton,
            parAttentionTitle, memoButton, replyUserText, injuredTime;
    private TextView closeButton;
    private ImageView replyImage;
    private EditText motherMemoEdit, memoEdit;
    private Spinner minsSpinner;
    private CheckBox importCheck, parentCheck, teacherCheck, directorCheck, principalCheck, teamLeaderCheck,
            parAttentionCheck;
    private LinearLayout recordLayout, personalDiseaseLayout, historyLayout, heatLayout, bodyStateLayout,
            timeLayout, photoLayout, innerBgLayout, outerBgLayout, placeLayout;
    private TagFlowLayout restFlowLayout;
    private FlexboxLayout diseaseLayout;
    private DatePickerDialog dateDialog;
    private TimePickerDialog timeDialog;
    /**
     * Besides the URL base and access token read for every request, the session also receives this
     * activity through pushActivity in initAll.
     */
    private AppGlobals session;// 取得網路連線時的必要資訊
    private UserInfo userInfo;
    private LayoutInflater inflater;
    /**
     * One progress dialog shared by the uploads and the final update: uploadFile and submitReply
     * show it, and onResult, onResultArray and the validation returns in submitReply dismiss it.
     */
    private ProgressDialog loadingDialog;
    /**
     * Used for the camera path: takePhoto in showPhotoDialog, and processPhoto when the camera
     * result returns.
     */
    private PermissionChecker fileHelper;
    /**
     * Used for the gallery path: pickImage is handed photoLauncher, whose result ends in
     * onPhotoPicked.
     */
    private FileUtil photoPicker;

    /**
     * File the camera is writing to; kept between showPhotoDialog and onActivityResult, where a
     * null value leads to a retry message.
     */
    private File cameraFile = null;
    /**
     * Date and time pieces from the occurrence date pickers, "yyyyMMdd" and "HHmm"; updateDateText
     * falls back to today and "0000" for a piece still empty.
     */
    private String dateStr = "", timeStr = "";
    /**
     * Holds the occurrence date and time: bindData sets it from the record's "dates", it gives the
     * starting values of both pickers, and each successful pick replaces it.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * leaveDate (8 digits), leaveHour and leaveMinute (2 digits each) are joined in submitReply
     * into the 12-digit "leave_time"; heatInt and heatDecimal are the whole and tenth parts of a
     * temperature such as "37" and "5".
     */
    private String leaveDate = "", leaveHour = "", leaveMinute = "", heatInt = "", heatDecimal = "";
    /**
     * tenValues and oneValues feed the two temperature wheels in openWheelPicker; hourValues and
     * minuteValues hold two-digit labels built in bindData.
     */
    private String[] tenValues, oneValues, hourValues, minuteValues;
    private final Boolean trueValue = Boolean.TRUE;
    /**
     * Index equals the stored place code for codes 1 to 10, and index 0 is blank for code "0" or a
     * blank code. The last entry, "其他", is shown for code "99" instead of its own index.
     */
    private final String[] placeNames = new String[]{"", "操場", "遊戲運動器材", "普通教室", "專科教室",
            "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};
    /**
     * Fourteen inner symptoms, one per healthSymptoms character. Index 0 (fever) is what
     * submitReply checks with startsWith("1"), and the last entry is the "other" item that carries
     * hother_memo.
     */
    private final String[] symptomNames = new String[]{"發燒", "暈眩", "噁心嘔吐", "頭痛",
            "牙痛", "胃痛", "腹痛", "腹瀉", "經痛",
            "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
    /**
     * Ten wound types, one per asymptomFlags character; the last is the "other" item that carries
     * aother_memo.
     */
    private final String[] woundNames = new String[]{"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷",
            "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"};
    /**
     * Fifteen body parts, one per character of "bodyparts". Index 1 (eye), 10 (upper limb) and 12
     * (lower limb) also carry a two-character left/right memo.
     */
    private final String[] bodyPartNames = new String[]{"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸",
            "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};
    /**
     * Nine care actions, one per medicalSymptoms character. Index 3 (休息觀察) controls the duration
     * spinner, "家長帶回" ticks the parent box, and the last item reveals motherMemoEdit.
     */
    private final String[] restNames = new String[]{"傷口處理", "冰敷", "熱敷", "休息觀察",
            "通知家長", "家長帶回", "校方送醫", "衛生教育", "處理其他"};
    /**
     * Spinner rows. Row 0 is a prompt meaning no duration; the others are parsed by
     * getDurationMinutes by dropping the unit, for example "45分鐘" gives 45 and "2小時" gives 120.
     */
    private final String[] durationNames = new String[]{"請選擇休息觀察時間", "5分鐘", "10分鐘",
            "15分鐘", "20分鐘", "25分鐘", "30分鐘",
            "45分鐘", "1小時", "2小時", "3小時", "4小時", "5小時",
            "6小時", "7小時", "8小時"};

    /**
     * One '0' or '1' per restNames entry; bindData replaces it with the record's "msymptom" string
     * when present, and submitReply sends it back as "msymptom".
     */
    private char[] medicalSymptoms = new char[]{'0', '0', '0', '0'
            , '0', '0', '0', '0', '0'};
    /**
     * One flag per symptomNames entry; openHealthSymptomDialog reloads it from reply each time it
     * opens, so toggles from a dialog closed without confirming are dropped.
     */
    private char[] healthSymptoms = new char[]{'0', '0', '0', '0'
            , '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    /**
     * One flag per woundNames entry, reloaded from reply by openSymptomDialog in the same way.
     */
    private char[] asymptomFlags = new char[]{'0', '0', '0', '0'
            , '0', '0', '0', '0', '0', '0'};

    /**
     * Last memo chosen; it is passed back as the preselected row the next time showMemoDialog
     * opens.
     */
    private int selectedMemoIndex = 0;
    /**
     * Set just before updateHealthAcc is called so that another tap cannot send a second update.
     * onResult clears it when the update answers with an error; on success the activity finishes.
     */
    private boolean submitted = false;
    /**
     * Every photo on screen, each either a local file path or a server path containing "/central".
     * Entries are added in addPhoto and removed by their delete button, and the add button stops
     * at 10.
     */
    private final List photoPaths = new ArrayList<>();
    /**
     * Rebuilt on each submit. It collects server paths that are reused as they are and the paths
     * returned by each upload answer, and it becomes "photo_paths".
     */
    private List uploadedPaths = new ArrayList<>();
    /**
     * Uploads started but not yet answered; submit raises it before each uploadFile, and the
     * upload answer, an upload error or the offline branch lowers it.
     */
    private int pendingUploads = 0;
    private String placeMemo = "";
    /**
     * Memo for the "other" wound; openSymptomDialog keeps the typed text only when the last wound
     * flag is set at confirm, and submitReply removes "aother_memo" when this is blank.
     */
    String asymptomMemo;
    /**
     * Memo for the "other" inner symptom, handled the same way with "hother_memo".
     */
    String hsymptomMemo;
    /**
     * Vital signs kept as text, where "0" means not measured. bindData loads them from the record,
     * the body-state dialog replaces them, and submitReply writes them back. reportStatus is the
     * status to send, set by submit and reset to "1" after each send.
     */
    private String heatValue = "0", breathValue = "0", heartbeatValue = "0",
            systolicValue = "0", diastolicValue = "0", bloodOxygenValue = "0", reportStatus = "1";

    /**
     * Registered as a field initializer so that registration happens while the activity is
     * created, before it starts, which the Activity Result API requires; the chosen media URI goes
     * to onPhotoPicked.
     */
    ActivityResultLauncher photoLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> onPhotoPicked(uri));

    /**
     * Turns the picked URI into a file path through FileUtil.getPath and adds the photo only when
     * that file exists. A null URI means the picker closed without a choice and is only logged.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String absPath = FileUtil.getPath(this, uri);
            File src = new File(absPath);
            if (src.exists()) {
                addPhoto(absPath);
            } else {
                showAlert(getString(R.string.error), "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_reply);
        initAll();
    }

    /**
     * The memo and place lists are requested first so their answers can arrive before any dialog
     * needs them; they land in onResultArray. The remaining steps must keep their order:
     * readIntent fills reply, bindViews finds the views, setListeners gives the spinner its
     * adapter, which bindData's setSelection relies on, and bindData then reads reply into those
     * views.
     */
    private void initAll() {
        session = AppGlobals.getInstance();
        session.pushActivity(this); // 取得網路連線時的必要資訊
        requestTypeList("memo");//取得療護身體狀況紀錄備註用
        requestTypeList("place");//取得療護意外受傷發生地點(備註資訊)
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        loadingDialog = new ProgressDialog(this);
        photoPicker = new FileUtil(this);
        fileHelper = new PermissionChecker(this);
        readIntent();
        bindViews();
        setListeners();
        bindData();
        setupNavBar();
    }

    /**
     * A default id of 0 is used when the "id" extra is missing. If "object" is not valid JSON, the
     * exception is only printed and reply keeps its earlier value, the empty object.
     */
    private void readIntent() {
        try {
            Intent intent = getIntent();
            recordId = intent.getIntExtra("id", 0);
            String objectStr = intent.getStringExtra("object");
            reply = new JSONObject(objectStr);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lookups only; every later step dereferences these fields, so this must run before
     * setListeners and bindData.
     */
    private void bindViews() {
        replyImage = findViewById(R.id.replyImg1);//學生照片
        studentNameText = findViewById(R.id.replyText1);//學生姓名
        genderText = findViewById(R.id.replyText2);//性別
        seatNoText = findViewById(R.id.replyText3);//班級座號
        countText = findViewById(R.id.replyText5);
        recordLayout = findViewById(R.id.replyLayout1);
        diseaseLayout = findViewById(R.id.diseaseBgView);//疾病大框
        personalDiseaseLayout = findViewById(R.id.personalDiseaseBgView);//疾病小框
        historyLayout = findViewById(R.id.replyLayout2);
        diseaseText = findViewById(R.id.personalDisease);//個別疾病
        historyText = findViewById(R.id.replyText6);//歷史
        occurDateChangeButton = findViewById(R.id.occurDateChangeButton);
        occurDateText = findViewById(R.id.replyText8);//發生時間
        replyText9Holder = findViewById(R.id.replyText9);
        placeText = findViewById(R.id.replyText10);//發生地點
        replyText11Holder = findViewById(R.id.replyText11);
        bodyText = findViewById(R.id.replyText12);//受傷部位
        minsSpinner = findViewById(R.id.replySpinner1);//休息觀察時間
        importCheck = findViewById(R.id.replyCheckBox1);
        replyText19Holder = findViewById(R.id.replyText19);
        replyText20Holder = findViewById(R.id.replyText20);
        bodyStateLayout = findViewById(R.id.bodyStateBgView);
        bodyStateText = findViewById(R.id.bodyStateText);
        bodyStateEditButton = findViewById(R.id.bodyStateEditButton);
        motherMemoEdit = findViewById(R.id.motherEditText);//備註
        memoEdit = findViewById(R.id.replyEdit1);//其他紀錄
        parentCheck = findViewById(R.id.replyCheckBox2);//平安箱
        teacherCheck = findViewById(R.id.replyCheckBox3);//平安箱
        directorCheck = findViewById(R.id.replyCheckBox4);//平安箱
        principalCheck = findViewById(R.id.replyCheckBox5);//平安箱
        teamLeaderCheck = findViewById(R.id.replyCheckBox6);//平安箱
        heatText = findViewById(R.id.replySpinnerText2);//體溫
        leaveTimeText = findViewById(R.id.replySpinnerText3);//歸帳時間
        heatLayout = findViewById(R.id.replySpinnerLayout1);
        timeLayout = findViewById(R.id.replySpinnerLayout2);
        replyText25Holder = findViewById(R.id.replyText25);
        replyText30Holder = findViewById(R.id.replyText30);

        parNotiTimeText = findViewById(R.id.par_noti_time);//家長
        teaNotiTimeText = findViewById(R.id.tea_noti_time);//導師
        tlNotiTimeText = findViewById(R.id.tl_noti_time);//組長
        dirNotiTimeText = findViewById(R.id.dir_noti_time);//主任
        prnNotiTimeText = findViewById(R.id.prn_noti_time);//校長

        replyUserText = findViewById(R.id.replyUser);
        restFlowLayout = findViewById(R.id.replyFlowLayout);
        placeEditButton = findViewById(R.id.tv_place_edit);
        bodyEditButton = findViewById(R.id.tv_body_edit);
        photoLayout = findViewById(R.id.linear_photo);
        addPhotoButton = findViewById(R.id.tv_add_photo);
        parAttentionTitle = findViewById(R.id.parAttentionTitle);
        parAttentionCheck = findViewById(R.id.chk_par_attention);
        memoButton = findViewById(R.id.memoButton);
        injuredTime = findViewById(R.id.injuredTime);
        placeLayout = findViewById(R.id.placeBgView);
        innerBgLayout = findViewById(R.id.innerBgView);
        innerText = findViewById(R.id.innerText);
        innerEditButton = findViewById(R.id.innerEditButton);
        outerBgLayout = findViewById(R.id.outerBgView);
        outerText = findViewById(R.id.outerText);
        outerEditButton = findViewById(R.id.outerEditButton);
    }

    /**
     * Looks the student up by "pid" in StudentRepository. When there is no match, it only shows a
     * notice whose confirm closes the screen and leaves the form unfilled. Otherwise it fills
     * every section from reply and requests the student's record list.
     */
    private void bindData() {
        AppLog.debug(tag, "stdObject = " + reply.toString());
        StudentRepository stdBO = StudentRepository.getInstance(this);
        StudentInfo std = stdBO.findByPid(reply.optString("pid"));
        memoButton.setText(Html.fromHtml(String.format("<u>%s</u>", HealthUtil.getNurseTitle())));
        injuredTime.setText(HealthUtil.getRecordTimeLabel());
        if (std == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    })
                    .show();
        } else {
            AvatarLoader.loadStdPhoto(replyImage, userInfo.getSchoolNo(), std.getPhoto());
            //鍵入學生姓名、座號等個人資料
            studentNameText.setText(reply.optString("stdname"));
            // Only sexid "1" is shown as male; any other value, including a missing one, is shown
            // as female.
            if (reply.optString("sexid").equals("1")) {
                genderText.setText("男");
                genderText.setTextColor(Color.parseColor("#cce8ff"));
            } else {
                genderText.setText("女");
                genderText.setTextColor(Color.parseColor("#ff769b"));
            }
            // The class key is stdyear followed by stdclassno as plain text, for example "3" and
            // "05" give "305", which TeacherClassStore turns into a class name.
            String stdClassName = TeacherClassStore.getInstance(this).getClassName(reply.optString("stdyear").concat(reply.optString("stdclassno")));
            seatNoText.setText(String.format("%s %s號", stdClassName, reply.optString("stdno")));
            //個別疾病
            String stdDiseaseStr = reply.optString("disease");
            diseaseText.setText(stdDiseaseStr);
            // The disease and history boxes are each shown only for non-empty text; the outer box
            // is then hidden when both inner boxes are still gone and shown otherwise.
            if (stdDiseaseStr.length() != 0) {
                personalDiseaseLayout.setVisibility(View.VISIBLE);
            }
            //歷史
            String stdHistoryStr = reply.optString("history");
            historyText.setText(stdHistoryStr);
            if (stdHistoryStr.length() != 0) {
                historyLayout.setVisibility(View.VISIBLE);
            }
            //顯示
            if (personalDiseaseLayout.getVisibility() == View.GONE && historyLayout.getVisibility() == View.GONE) {
                diseaseLayout.setVisibility(View.GONE);
            } else {
                diseaseLayout.setVisibility(View.VISIBLE);
            }
            //發生時間
            if (reply.optString("dates").length() >= 12)
                occurDateText.setText(DateTools.formatDateString(reply.optString("dates").substring(0, 12)));//將資料庫日期字串轉換成日期格式顯示
            //將日期時間選擇視窗預設為資料庫日期時間
            if (reply.optString("dates").length() >= 12) {
                // Seeds calendar from "dates" so both pickers open on the recorded moment. A
                // string that fails to parse is rethrown unchecked rather than skipped.
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
                try {
                    Date date = format.parse(reply.optString("dates"));
                    calendar.setTime(date);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
            //發生地點
            String accPlace = reply.optString("place");
            String accPlaceMemoStr;
            // Assigns placeMemo inside the condition, so the field holds the record's memo from
            // here on.
            if ("".equals(placeMemo = reply.optString("place_memo"))) {
                accPlaceMemoStr = "";
            } else {
                accPlaceMemoStr = String.format("(%s)", placeMemo);
            }
            if (StringUtil.isBlank(accPlace)) accPlace = "0";
            if (accPlace.equals("99"))
                placeText.setText("其他" + accPlaceMemoStr);
            else
                placeText.setText(placeNames[Integer.parseInt(accPlace)] + accPlaceMemoStr);
            //受傷部位
            char[] part = reply.optString("bodyparts").toCharArray();
            String bodyPartNameStr = "";
            String eyeMemo = reply.optString("eye_memo", "00");
            String handMemo = reply.optString("hand_memo", "00");
            String footMemo = reply.optString("foot_memo", "00");
            for (int index = 0; index < part.length; index++) {
                if (part[index] == '1') {
                    bodyPartNameStr = bodyPartNameStr.equals("") ? bodyPartNameStr.concat(bodyPartNames[index])
                            : bodyPartNameStr.concat("、").concat(bodyPartNames[index]);
                    if (index == 1) {
                        if (eyeMemo.equals("10"))
                            bodyPartNameStr = bodyPartNameStr.concat("(左眼)");
                        else if (eyeMemo.equals("01"))
                            bodyPartNameStr = bodyPartNameStr.concat("(右眼)");
                        else if (eyeMemo.equals("11"))
                            bodyPartNameStr = bodyPartNameStr.concat("(雙眼)");
                    } else if (index == 10) {
                        if (handMemo.equals("10"))
                            bodyPartNameStr = bodyPartNameStr.concat("(左上肢)");
                        else if (handMemo.equals("01"))
                            bodyPartNameStr = bodyPartNameStr.concat("(右上肢)");
                        else if (handMemo.equals("11"))
                            bodyPartNameStr = bodyPartNameStr.concat("(雙上肢)");
                    } else if (index == 12) {
                        if (footMemo.equals("10"))
                            bodyPartNameStr = bodyPartNameStr.concat("(左下肢)");
                        else if (footMemo.equals("01"))
                            bodyPartNameStr = bodyPartNameStr.concat("(右下肢)");
                        else if (footMemo.equals("11"))
                            bodyPartNameStr = bodyPartNameStr.concat("(雙下肢)");
                    }
                }
                AppLog.debug(tag, String.format("bodyparts[%d] = %s", index, part[index]));
            }
            bodyText.setText(bodyPartNameStr);
            //內科症狀
            hsymptomMemo = reply.optString("hother_memo", "");
            char[] hsymptomList = reply.optString("hsymptom").toCharArray();
            String hsymptomStr = "";
            for (int index = 0; index < hsymptomList.length; index++) {
                if (hsymptomList[index] == '1') {
                    if (hsymptomStr.equals("")) {
                        hsymptomStr = hsymptomStr.concat(symptomNames[index]);
                    } else {
                        hsymptomStr = hsymptomStr.concat("、").concat(symptomNames[index]);
                    }
                    // For example flags ending in '1' with memo "咳嗽" produce "…、內科其他(咳嗽)".
                    if (index == hsymptomList.length - 1 && !StringUtil.isBlank(hsymptomMemo)) {
                        hsymptomStr = hsymptomStr.concat(String.format("(%s)", hsymptomMemo));
                    }
                }
            }
            innerText.setText(hsymptomStr);
            //外科傷口
            asymptomMemo = reply.optString("aother_memo", "");
            char[] asymptomList = reply.optString("asymptom").toCharArray();
            String asymptomStr = "";
            for (int index = 0; index < asymptomList.length; index++) {
                if (asymptomList[index] == '1') {
                    // Any set wound flag reveals the place and body-part rows; with no wound flags
                    // those rows keep the visibility they already had.
                    showPlaceViews();
                    if (asymptomStr.equals("")) {
                        asymptomStr = asymptomStr.concat(woundNames[index]);
                    } else {
                        asymptomStr = asymptomStr.concat("、").concat(woundNames[index]);
                    }
                    if (index == asymptomList.length - 1 && !StringUtil.isBlank(asymptomMemo)) {
                        asymptomStr = asymptomStr.concat(String.format("(%s)", asymptomMemo));
                    }
                }
            }
            outerText.setText(asymptomStr);
            //處理措施 (a record not yet handled carries none: keep all nine cleared)
            if (!StringUtil.isBlank(reply.optString("msymptom"))) {
                medicalSymptoms = reply.optString("msymptom").toCharArray();
            }
            // Runs after medicalSymptoms is loaded because the tag views read it to draw their
            // selected state and to show or hide the spinner and motherMemoEdit.
            setupRestAdapter();
            motherMemoEdit.setText(reply.optString("mother_memo"));
            if (reply.optString("import").equals("1")) {
                importCheck.setChecked(true);
            }
            //時、分選項
            hourValues = new String[24];
            for (int i = 0; i < 24; i++) {
                if (i < 10) {
                    hourValues[i] = "0" + i;//"00".."09"
                } else {
                    hourValues[i] = i + "";//"10".."23"
                }
            }
            minuteValues = new String[60];
            for (int i = 0; i < 60; i++) {
                if (i < 10) {
                    minuteValues[i] = "0" + i;
                } else {
                    minuteValues[i] = i + "";
                }
            }
            // Temperature wheels: whole degrees "34" to "43" (34 + i) and tenths "0" to "9".
            tenValues = new String[10];
            oneValues = new String[10];
            for (int i = 0; i < 10; i++) {
                int data = 34 + i;
                tenValues[i] = String.valueOf(data);
            }
            for (int i = 0; i < 10; i++) {
                oneValues[i] = String.valueOf(i);
            }
            //休息觀察時間
            int position = durationToIndex(reply.optInt("mins"));
            minsSpinner.setSelection(position);
            //歸帳時間
            String leaveTimeStr = reply.has("leave_time") ? reply.optString("leave_time") : DateTools.currentTimestamp(14);
            if (leaveTimeStr.equals("")) {
                leaveTimeStr = DateTools.currentTimestamp(14);
            }
            leaveDate = leaveTimeStr.substring(0, 8);
            leaveHour = leaveTimeStr.substring(8, 10);
            leaveMinute = leaveTimeStr.substring(10, 12);
            if (leaveHour.length() == 1) {
                leaveHour = "0".concat(leaveHour);
            }
            if (leaveMinute.length() == 1) {
                leaveMinute = "0".concat(leaveMinute);
            }
            String leaveTimeDisplay = leaveHour.concat(":").concat(leaveMinute);
            leaveTimeText.setText(leaveTimeDisplay);
            //體溫
            String heatStr = reply.has("heat") ? reply.optString("heat") : "";
            if (heatStr.equals("0")) {
                heatText.setText("未測量");
            } else if (!heatStr.equals("")) {
                String[] heats = heatStr.split("\\.");
                heatInt = heats[0];
                AppLog.debug(tag, "ten = " + heatInt);
                heatDecimal = heats[1];
                AppLog.debug(tag, "one = " + heatDecimal);
                if (heatInt.equals("0")) {
                    heatText.setText("未測量");
                } else {
                    heatText.setText(heatStr);
                }
            }
            //健康狀況
            heatValue = reply.has("heat") ? reply.optString("heat") : "0";
            breathValue = reply.has("breath") ? reply.optString("breath") : "0";
            heartbeatValue = reply.has("heartbeat") ? reply.optString("heartbeat") : "0";
            systolicValue = reply.has("systolic_pressure") ? reply.optString("systolic_pressure") : "0";
            diastolicValue = reply.has("diastolic_pressure") ? reply.optString("diastolic_pressure") : "0";
            bloodOxygenValue = reply.has("blood_oxygen") ? reply.optString("blood_oxygen") : "0";
            bodyStateText.setText(HealthDataHelper.getBodyStateText(reply));
            //其他狀況
            String memoStr = reply.optString("memos");
            memoEdit.setText(memoStr);
            //回覆內容
            String reply_idno = reply.optString("reply_idno");
            String reply_time = reply.optString("reply_time");
            String replyStr = HealthDataHelper.getReplyText(this, reply_idno, reply_time);
            // The replying user line stays hidden for the "par" and "std" roles and whenever
            // HealthDataHelper returns blank text.
            if ("par".equals(userInfo.getRole()) || "std".equals(userInfo.getRole()) || StringUtil.isBlank(replyStr)) {
                replyUserText.setVisibility(View.GONE);
            } else {
                replyUserText.setVisibility(View.VISIBLE);
                replyUserText.setText(replyStr);
            }
            // Asks for this student's record list for the term; the count from that answer is
            // handled in onResultArray.
            requestAppList(reply.optString("sem"), reply.optString("schyears"), reply.optString("pid"));
            //主任、組長職稱
            String directorTitle = HealthDataHelper.dirPosName;
            if (!directorTitle.equals("")) {
                replyText25Holder.setText(directorTitle);
            }
            String teamLeaderTitle = HealthDataHelper.tlPosName;
            if (!teamLeaderTitle.equals("")) {
                replyText30Holder.setText(teamLeaderTitle);
            }
            if (teamLeaderTitle.equals(userInfo.getPosName())) {
                markRead(recordId, "teamleader");
            }
            if (directorTitle.equals(userInfo.getPosName())) {
                markRead(recordId, "director");
            }
            if (userInfo.getPosName().equals("校長")) {
                markRead(recordId, "principle");
            }
            // Each party's notice is read with "0" as the default flag; the team-leader and
            // director lines use the titles above as their prefix.
            String par_noti = reply.optString("par_noti", "0");
            String par_notitime = reply.optString("par_notitime");
            String par_readtime = reply.optString("par_readtime");
            String par_signtime = reply.optString("par_signtime");
            String par_noti_readtime = reply.optString("par_noti_readtime");
            String tea_noti = reply.optString("tea_noti", "0");
            String tea_notitime = reply.optString("tea_notitime");
            String tea_readtime = reply.optString("tea_readtime");
            String tea_signtime = reply.optString("tea_signtime");
            String tea_noti_readtime = reply.optString("tea_noti_readtime");
            String tl_noti = reply.optString("tl_noti", "0");
            String tl_notitime = reply.optString("tl_notitime");
            String tl_readtime = reply.optString("tl_readtime");
            String tl_noti_readtime = reply.optString("tl_noti_readtime");
            String dir_noti = reply.optString("dir_noti", "0");
            String dir_notitime = reply.optString("dir_notitime");
            String dir_readtime = reply.optString("dir_readtime");
            String dir_noti_readtime = reply.optString("dir_noti_readtime");
            String prn_noti = reply.optString("prn_noti", "0");
            String prn_notitime = reply.optString("prn_notitime");
            String prn_readtime = reply.optString("prn_readtime");
            String prn_noti_readtime = reply.optString("prn_noti_readtime");
            String photoPathsStr = reply.optString("photo_paths");
            String parAttentionStr = reply.optString("par_attention");
            String parNotiStr = "家長：";
            String teaNotiStr = "導師：";
            String tlNotiStr = teamLeaderTitle + "：";
            String dirNotiStr = directorTitle + "：";
            String prnNotiStr = "校長：";

            //家長
            if (!StringUtil.isBlank(par_notitime)) {
                parNotiStr = parNotiStr.concat(DateTools.formatDate(par_notitime, "YYY-MM-dd HH:mm:ss"));
            } else {
                if (par_noti.equals("1")) {
                    parNotiStr = parNotiStr.concat("已發送，使用者未登入或未安裝APP，無法送達");
                } else {
                    parNotiStr = parNotiStr.concat("未設定發送");
                }
            }
            //導師
            if (!StringUtil.isBlank(tea_notitime)) {
                teaNotiStr = teaNotiStr.concat(DateTools.formatDate(tea_notitime, "YYY-MM-dd HH:mm:ss"));
            } else {
                if (tea_noti.equals("1")) {
                    teaNotiStr = teaNotiStr.concat("已發送，使用者未登入或未安裝APP，無法送達");
                } else {
                    teaNotiStr = teaNotiStr.concat("未設定發送");
                }
            }
            //組長
            if (!StringUtil.isBlank(tl_notitime)) {
                tlNotiStr = tlNotiStr.concat(DateTools.formatDate(tl_notitime, "YYY-MM-dd HH:mm:ss"));
            } else {
                if (tl_noti.equals("1")) {
                    tlNotiStr = tlNotiStr.concat("已發送，使用者未登入或未安裝APP，無法送達");
                } else {
                    tlNotiStr = tlNotiStr.concat("未設定發送");
                }
            }
            //主任
            if (!StringUtil.isBlank(dir_notitime)) {
                dirNotiStr = dirNotiStr.concat(DateTools.formatDate(dir_notitime, "YYY-MM-dd HH:mm:ss"));
            } else {
                if (dir_noti.equals("1")) {
                    dirNotiStr = dirNotiStr.concat("已發送，使用者未登入或未安裝APP，無法送達");
                } else {
                    dirNotiStr = dirNotiStr.concat("未設定發送");
                }
            }
            //校長
            if (!StringUtil.isBlank(prn_notitime)) {
                prnNotiStr = prnNotiStr.concat(DateTools.formatDate(prn_notitime, "YYY-MM-dd HH:mm:ss"));
            } else {
                if (prn_noti.equals("1")) {
                    prnNotiStr = prnNotiStr.concat("已發送，使用者未登入或未安裝APP，無法送達");
                } else {
                    prnNotiStr = prnNotiStr.concat("未設定發送");
                }
            }
            parNotiTimeText.setText(parNotiStr);
            teaNotiTimeText.setText(teaNotiStr);
            tlNotiTimeText.setText(tlNotiStr);
            dirNotiTimeText.setText(dirNotiStr);
            prnNotiTimeText.setText(prnNotiStr);

            // "photo_paths" is comma separated; empty pieces are skipped so an empty field adds
            // nothing. Each path goes through addPhoto, which also records it in photoPaths so
            // these server photos are sent again on submit.
            for (String path : photoPathsStr.split(",")) {
                // 將圖片路徑儲存起來
                if (!path.isEmpty()) addPhoto(path);
            }

            // Ticking the box here fires its listener from setListeners, which turns the title and
            // box text red.
            if (parAttentionStr.equals("1")) {
                parAttentionCheck.setChecked(true);
            }
            // Final layout for this screen: the date change button and the body-state box are
            // shown, while the single temperature row and its labels are hidden.
            occurDateChangeButton.setVisibility(View.VISIBLE);
            replyText19Holder.setVisibility(View.GONE);
            heatLayout.setVisibility(View.GONE);
            replyText20Holder.setVisibility(View.GONE);
            bodyStateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends method "getAppList" with term, school years and pid; a failure to build the JSON is
     * only printed and the request is still sent.
     */
    private void requestAppList(String sem, String schyears, String pid) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getAppList");
            param.put("sem", sem);
            param.put("pid", pid);
            param.put("schyears", schyears);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(tag, "data = " + param);
        HealthApi healthApi = new HealthApi(this);
        healthApi.getAppList(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    /**
     * Sends method "read" with the record id, reader identity and type under the "update_read" API
     * name; any error answer ends up in onResult as an alert.
     */
    private void markRead(int id, String type) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "read");
            param.put("id", id);
            param.put("idno", userInfo.getIdno());
            param.put("type", type);
            param.put("name", userInfo.getName());
            param.put("_posname", userInfo.getPosName());//标记是那个教务人员已读
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(tag, "data = " + param);
        HealthApi healthApi = new HealthApi(this);
        healthApi.request("update_read", session.getTargetUrlBase(), param, session.getAccessToken());
    }

    /**
     * Only "memo" and "place" send a request; any other type builds the parameters and sends
     * nothing.
     */
    private void requestTypeList(String type) {
        HealthApi healthApi = new HealthApi(this);
        JSONObject param = new JSONObject();
        try {
            param.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (type) {
            case "memo":
                healthApi.getHealthMemoMsg(session.getTargetUrlBase(), param, session.getAccessToken());
                break;
            case "place":
                healthApi.getHealthPlaceMsg(session.getTargetUrlBase(), param, session.getAccessToken());
                break;
        }
    }//取得備註用文字

    /**
     * Builds the top bar: back closes the screen, "結案" submits with status "1", and "暫存" submits
     * with status "3". closeButton is kept in a field so the party checkboxes can relabel it.
     * Adding or replacing keeps a single bar in the container if this runs again.
     */
    private void setupNavBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        };
        View.OnClickListener listenerR = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick(v);
            }
        };
        View.OnClickListener listenerMid = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTempClick(v);
            }
        };

        float textSize = getResources().getDimension(R.dimen.text_size_title);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        ImageView imageView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, listener);
        closeButton = NavigationBar.createTextButton(this, "結案", textSize, Color.WHITE, listenerR);
        TextView buttonR2 = NavigationBar.createTextButton(this, "暫存", textSize, Color.WHITE, listenerMid);
        navBar.setLeftView(imageView);
        navBar.setRightView(closeButton, margin);
        navBar.setRightView(buttonR2, margin);

        String title = HealthDataHelper.getInstance().getTitle(this, true);
        navBar.setTitle(title);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navBar);
        } else {
            ft.replace(R.id.modeltopLayout, navBar);
        }
        // Allows commit after state saving, so a late call does not throw an
        // IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    private void setListeners() {
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the student's record list by pid.
                Intent intent = new Intent(StdReplyActivity.this, StdRecordActivity.class);
                intent.putExtra("pid", reply.optString("pid"));
                startActivity(intent);
            }
        });
        // Setting the adapter here is what lets bindData later select the stored duration row.
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.spinner_item, durationNames);
        minsSpinner.setAdapter(adapter);
        // New leave time = base + (chosen minutes − stored "mins"). The base is the stored
        // leave_time unless it is blank or ends in "0000", when the current time is used. For
        // example, with leave_time ending "1030" and mins 15, picking "30分鐘" adds 15 minutes and
        // shows 10:45.
        minsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int data_mins = reply.optInt("mins");//資料庫休息觀察時間(資料庫分鐘數)
                int mins = getDurationMinutes();//目前更改的休息觀察時間(轉為分鐘數)
                AppLog.debug(tag, "mins = " + mins + ", data_mins = " + data_mins);
                String leaveTimeStr = reply.optString("leave_time");//資料庫提早歸帳時間
                String sqlDateStr, newDateStr;
                if (StringUtil.isBlank(leaveTimeStr) || leaveTimeStr.endsWith("0000")) {
                    sqlDateStr = DateTools.currentTimestamp(12);
                } else {
                    sqlDateStr = leaveTimeStr;
                }
                newDateStr = DateTools.adjustDate(sqlDateStr, Calendar.MINUTE, mins - data_mins, "yyyyMMddHHmm");
                leaveDate = newDateStr.substring(0, 8);
                leaveHour = newDateStr.substring(8, 10);
                leaveMinute = newDateStr.substring(10, 12);
                String yourTime = String.format("%s:%s", leaveHour, leaveMinute);
                leaveTimeText.setText(yourTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        heatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWheelPicker();
            }
        });
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePicker();
            }
        });
        // Dates are chosen in two steps: the platform date dialog, then the third-party time
        // dialog, both starting from calendar.
        occurDateChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先選日期
                dateDialog = new DatePickerDialog(StdReplyActivity.this, new DatePickerDialog.OnDateSetListener() {
                    // When dialog is cancelled
                    private void onTimeCancelled(DialogInterface dialog) {
                        AppLog.debug("TimePicker", "Dialog was cancelled");
                        timeDialog = null;
                    }

                    @Override
                    public void onDateSet(DatePicker view, int yearValue, int monthOfYear,
                                          int dayOfMonth) {
                        String year = String.valueOf(yearValue);
                        // The picker gives a zero-based month, so 1 is added; months before
                        // October and days below 10 get a leading zero, e.g. monthOfYear 2 becomes
                        // "03".
                        String month = String.valueOf(monthOfYear + 1);
                        String day = String.valueOf(dayOfMonth);
                        if (monthOfYear < 9) month = "0" + month;
                        if (dayOfMonth < 10) day = "0" + day;
                        dateStr = year + month + day;
                        // 再以第三方 TimePickerDialog 選時間
                        timeDialog = TimePickerDialog.newInstance(
                                (dialog, hourOfDay, minute, second) -> {
                                    String hourString = String.valueOf(hourOfDay);
                                    String minuteString = String.valueOf(minute);
                                    if (hourOfDay < 10) hourString = "0".concat(hourString);
                                    if (minute < 10) minuteString = "0".concat(minuteString);
                                    timeStr = hourString.concat(minuteString);
                                    try {
                                        // Parsing the 12 digits updates calendar so the next
                                        // opening starts here, and updateDateText shows and stores
                                        // the value.
                                        Date date = timeFormat.parse(dateStr.concat(timeStr));
                                        Objects.requireNonNull(date);
                                        calendar.setTime(date);
                                        updateDateText();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                },
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                true
                        );
                        timeDialog.setOnCancelListener((dialog) -> onTimeCancelled(dialog));
                        timeDialog.show(getSupportFragmentManager(), "sTimePickerDialog");

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dateDialog.show();
            }
        });
        placeEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlacePicker();
            }
        });
        bodyEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBodyPartDialog();
            }
        });
        innerEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHealthSymptomDialog();
            }
        });
        outerEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSymptomDialog();
            }
        });
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ten photos is the limit checked before the source dialog opens.
                if (photoPaths.size() >= 10) {
                    showAlert(getString(R.string.notice), "照片上限為10張");
                } else {
                    showPhotoDialog();
                }
            }
        });
        memoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemoDialog();
            }
        });
        bodyStateEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBodyStateDialog();
            }
        });
        // The close button reads "結案並發送" while any of the five notice boxes is ticked and "結案"
        // otherwise.
        CompoundButton.OnCheckedChangeListener partyCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    closeButton.setText(isChecked || hasParty() ? "結案並發送" : "結案");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };
        parentCheck.setOnCheckedChangeListener(partyCheckedListener);
        teacherCheck.setOnCheckedChangeListener(partyCheckedListener);
        directorCheck.setOnCheckedChangeListener(partyCheckedListener);
        principalCheck.setOnCheckedChangeListener(partyCheckedListener);
        teamLeaderCheck.setOnCheckedChangeListener(partyCheckedListener);
        // Checked shows the parent-attention title and box in red, unchecked in black.
        parAttentionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String color = "#000000";
                if (isChecked == true) {
                    color = "#FF5555";
                }
                parAttentionTitle.setTextColor(Color.parseColor(color));
                parAttentionCheck.setTextColor(Color.parseColor(color));
            }
        });
    }

    /**
     * Care action tags drawn from medicalSymptoms. Each redraw also syncs related views: tag 3
     * shows or hides the duration spinner and writes "rest_status" "1" or "0", unless the record's
     * rest_status was "2" when this adapter was built. The last tag shows or hides motherMemoEdit,
     * which decides whether "mother_memo" is sent.
     */
    private void setupRestAdapter() {
        List<String> nameList = new ArrayList<>();
        Collections.addAll(nameList, restNames);
        String restStatus = reply.optString("rest_status");
        restFlowLayout.setAdapter(new TagAdapter<String>(nameList) {
            @Override
            public View getView(FlowViewHolder parent, int position, String data) {
                View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView imageView = view.findViewById(R.id.img);
                // The text view id comes from the banner library's R class.
                AlleTextView textView = view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(data);
                try {
                    if (medicalSymptoms[position] == '0') {
                        layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                        textView.setTextColor(Color.parseColor("#000000"));
                        if (position == 3) {
                            minsSpinner.setVisibility(View.GONE);
                            if (!restStatus.equals("2")) {
                                reply.put("rest_status", "0");
                            }
                        } else if (position == nameList.size() - 1) {
                            motherMemoEdit.setVisibility(View.GONE);
                        }
                    } else {
                        layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                        textView.setTextColor(Color.parseColor("#ffffff"));
                        if (position == 3) {
                            minsSpinner.setVisibility(View.VISIBLE);
                            if (!restStatus.equals("2")) {
                                reply.put("rest_status", "1");
                            }
                        } else if (position == nameList.size() - 1) {
                            motherMemoEdit.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return view;
            }

            // Toggles the action flag. "家長帶回" also ticks or unticks the parent box, which relabels
            // the close button. notifyDataChanged redraws the tags so getView reapplies colours
            // and dependent views.
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (medicalSymptoms[position] == '0') {
                    medicalSymptoms[position] = '1';
                } else {
                    medicalSymptoms[position] = '0';
                }
                if ("家長帶回".equals(restNames[position])) {
                    parentCheck.setChecked(medicalSymptoms[position] == '1');
                }
                notifyDataChanged();//可解決重複點選失效
            }
        });
    }

    /**
     * Fills a missing date with today and a missing time with "0000". It then shows the formatted
     * value and stores the 12-digit string as reply "dates", which submitReply sends unchanged.
     */
    private void updateDateText() {
        if (dateStr.isEmpty()) dateStr = DateTools.currentTimestamp(8);
        if (timeStr.isEmpty()) timeStr = "0000";
        String newDate = DateTools.formatByStyle(dateStr.concat(timeStr), true, "8");
        occurDateText.setText(newDate);
        try {
            reply.put("dates", dateStr.concat(timeStr));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Changes only the leave hour and minute; leaveDate stays as bindData or the duration spinner
     * left it. A pick of 9 and 5 shows "09:05".
     */
    private void openTimePicker() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = layoutInflater.inflate(R.layout.dialog_time_picker, null);

        // 创建 AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // 创建 AlertDialog
        final AlertDialog dialog = builder.create();

        AlleTextView positiveBtn = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);
        final TimePicker picker = dialogView.findViewById(R.id.timePicker);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveHour = String.valueOf(picker.getCurrentHour());
                leaveMinute = String.valueOf(picker.getCurrentMinute());
                if (leaveHour.length() == 1) {
                    leaveHour = "0".concat(leaveHour);
                }
                if (leaveMinute.length() == 1) {
                    leaveMinute = "0".concat(leaveMinute);
                }
                String yourTime = leaveHour.concat(":").concat(leaveMinute);
                leaveTimeText.setText(yourTime);
                dialog.dismiss();
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 显示对话框
        dialog.show();
    }

    /**
     * Builds one radio button per place name after the blank entry (11 buttons), each followed by
     * any placeList memo entries for the same code. Choosing a plain entry clears place_memo;
     * choosing a memo entry stores its content.
     */
    private void openPlacePicker() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = inflater.inflate(R.layout.dialog_stdhealth_place_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.placeList);
        final List<String> wantProcessedData = new ArrayList<>();

        builder.setNegativeButton("取消", null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        // p runs 0 to 10. Button p shows placeNames[p + 1] and stores code p + 1, except the last
        // one (p 10, "其他"), which stores "99".
        for (int p = 0, pn = placeNames.length - 1; p < pn; p++) {
            final RadioButton radioButton = new RadioButton(this);
            radioButton.setText(placeNames[p + 1]);
            final int acc_place = p;
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placeText.setText(radioButton.getText().toString());
                    try {
                        if (acc_place == 10) {//其它
                            reply.put("place", "99");
                        } else {
                            reply.put("place", String.valueOf(acc_place + 1));
                        }
                        reply.put("place_memo", "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            radioGroup.addView(radioButton);
            // Server memo entries are matched by the same code rule, e.g. an entry with acc_place
            // "3" adds "普通教室(memo)" under the third button.
            String p_acc_place = p == 10 ? "99" : String.valueOf(p + 1);
            for (int i = 0; placeList != null && i < placeList.length(); i++) {
                JSONObject data = placeList.optJSONObject(i);
                if (p_acc_place.equals(data.optString("acc_place"))) {
                    final String content = data.optString("content");
                    RadioButton radioButton2 = new RadioButton(this);
                    radioButton2.setText(String.format("%s(%s)", placeNames[p + 1], content));
                    radioButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            placeText.setText(radioButton2.getText().toString());
                            try {
                                if (acc_place == 10) {//其它
                                    reply.put("place", "99");
                                } else {
                                    reply.put("place", String.valueOf(acc_place + 1));
                                }
                                reply.put("place_memo", content);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    radioGroup.addView(radioButton2);
                }
            }
        }
        dialog.show();
    }

    /**
     * Two wheels for whole degrees and tenths, opened on the current heatInt and heatDecimal.
     * Confirm stores the chosen pair in those fields and shows them joined with a dot, e.g. wheels
     * 3 and 5 give "37.5".
     */
    private void openWheelPicker() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = inflater.inflate(R.layout.dialog_wheel_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // 创建 AlertDialog
        final AlertDialog dialog = builder.create();

        AlleTextView positiveBtn = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);
        final NumberPicker numberPicker1 = dialogView.findViewById(R.id.main_picker_left);
        final NumberPicker numberPicker2 = dialogView.findViewById(R.id.main_picker_center);
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(tenValues.length - 1);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(oneValues.length - 1);
        numberPicker1.setDisplayedValues(tenValues);
        numberPicker2.setDisplayedValues(oneValues);
        // 設置當前選定的值，這樣在用戶打開選擇器時它將顯示該值
        numberPicker1.setValue(Arrays.asList(tenValues).indexOf(heatInt));
        numberPicker2.setValue(Arrays.asList(oneValues).indexOf(heatDecimal));

        // 設置選擇器顯示循環值，這樣當用戶到達最大值時，它會重置為最小值
        numberPicker1.setWrapSelectorWheel(true);
        numberPicker2.setWrapSelectorWheel(true);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(tag, "numberPicker1.getValue() = " + numberPicker1.getValue());
                AppLog.debug(tag, "numberPicker2.getValue() = " + numberPicker2.getValue());
                heatInt = tenValues[numberPicker1.getValue()];
                heatDecimal = oneValues[numberPicker2.getValue()];
                String heatStr = heatInt + "." + heatDecimal;
                heatText.setText(heatStr);
                dialog.dismiss();
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 显示对话框
        dialog.show();
    }

    /**
     * Reuses the shared symptom layout with the inner section hidden. Flags are reloaded from
     * reply, or ten zeros when blank, and the adapter toggles the asymptomFlags field directly.
     */
    private void openSymptomDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = inflater.inflate(R.layout.dialog_std_health_symptom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        TagFlowLayout tagflowInner = dialogView.findViewById(R.id.tagflow_inner);
        TagFlowLayout tagflowOuter = dialogView.findViewById(R.id.tagflow_outer);
        AlleTextView cancelBtn = (AlleTextView) dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = (AlleTextView) dialogView.findViewById(R.id.confirmBtn);
        TextView hotherEdit = dialogView.findViewById(R.id.hotherEditText);
        TextView aotherEdit = dialogView.findViewById(R.id.aotherEditText);
        LinearLayout innerBgView = (LinearLayout) dialogView.findViewById(R.id.innerBgView);
        LinearLayout outerBgView = (LinearLayout) dialogView.findViewById(R.id.outerBgView);
        View separateLine1 = dialogView.findViewById(R.id.separateLine1);
        View separateLine2 = dialogView.findViewById(R.id.separateLine2);
        innerBgView.setVisibility(View.GONE);
        separateLine1.setVisibility(View.GONE);
        asymptomFlags = (StringUtil.isBlank(reply.optString("asymptom")) ? "0000000000" : reply.optString("asymptom")).toCharArray();
        if (!StringUtil.isBlank(asymptomMemo)) {
            aotherEdit.setText(asymptomMemo);
        }
        List<String> nameList = new ArrayList<>(Arrays.asList(woundNames));
        tagflowOuter.setAdapter(new OuterSymptomAdapter(nameList, tagflowOuter, nameList, aotherEdit));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppLog.debug(tag, "asymptom = " + String.valueOf(asymptomFlags) + ", hsymptom = " + String.valueOf(healthSymptoms));
                    // Confirm writes the flags to reply at once. The memo is kept only when the
                    // last ("other") flag is set.
                    reply.put("asymptom", String.valueOf(asymptomFlags));
                    asymptomMemo = asymptomFlags[asymptomFlags.length - 1] == '1' ? aotherEdit.getText().toString() : "";
                    // The place and body-part rows are hidden first and shown again inside the
                    // loop, so they end visible only if some wound flag is set.
                    hidePlaceViews();
                    String symptomStr = "";
                    for (int index = 0; index < asymptomFlags.length; index++) {
                        if (asymptomFlags[index] == '1') {
                            showPlaceViews();
                            if (symptomStr.equals("")) {
                                symptomStr = symptomStr.concat(woundNames[index]);
                            } else {
                                symptomStr = symptomStr.concat("、").concat(woundNames[index]);
                            }
                            if (index == asymptomFlags.length - 1 && !StringUtil.isBlank(asymptomMemo)) {
                                symptomStr = symptomStr.concat(String.format("(%s)", asymptomMemo));
                            }
                        }
                    }
                    outerText.setText(symptomStr);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same dialog with the outer section hidden, for the 14 inner symptoms; flags come from reply
     * or fourteen zeros when blank.
     */
    private void openHealthSymptomDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = inflater.inflate(R.layout.dialog_std_health_symptom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TagFlowLayout tagflowInner = dialogView.findViewById(R.id.tagflow_inner);
        TagFlowLayout tagflowOuter = dialogView.findViewById(R.id.tagflow_outer);
        AlleTextView cancelBtn = (AlleTextView) dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = (AlleTextView) dialogView.findViewById(R.id.confirmBtn);
        TextView hotherEdit = dialogView.findViewById(R.id.hotherEditText);
        TextView aotherEdit = dialogView.findViewById(R.id.aotherEditText);
        LinearLayout innerBgView = (LinearLayout) dialogView.findViewById(R.id.innerBgView);
        LinearLayout outerBgView = (LinearLayout) dialogView.findViewById(R.id.outerBgView);
        View separateLine1 = dialogView.findViewById(R.id.separateLine1);
        View separateLine2 = dialogView.findViewById(R.id.separateLine2);
        outerBgView.setVisibility(View.GONE);
        separateLine2.setVisibility(View.GONE);
        healthSymptoms = (StringUtil.isBlank(reply.optString("hsymptom")) ? "00000000000000" : reply.optString("hsymptom")).toCharArray();
        if (!StringUtil.isBlank(hsymptomMemo)) {
            hotherEdit.setText(hsymptomMemo);
        }
        List<String> nameList = new ArrayList<>(Arrays.asList(symptomNames));
        tagflowInner.setAdapter(new InnerSymptomAdapter(nameList, tagflowInner, nameList, hotherEdit));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppLog.debug(tag, "asymptom = " + String.valueOf(asymptomFlags) + ", hsymptom = " + String.valueOf(healthSymptoms));
                    // Writes the flags to reply and keeps the typed memo only when the last
                    // ("other") flag is set, then rebuilds innerText the same way bindData does.
                    reply.put("hsymptom", String.valueOf(healthSymptoms));
                    hsymptomMemo = healthSymptoms[healthSymptoms.length - 1] == '1' ? hotherEdit.getText().toString() : "";
                    String symptomStr = "";
                    for (int index = 0; index < healthSymptoms.length; index++) {
                        if (healthSymptoms[index] == '1') {
                            if (symptomStr.equals("")) {
                                symptomStr = symptomStr.concat(symptomNames[index]);
                            } else {
                                symptomStr = symptomStr.concat("、").concat(symptomNames[index]);
                            }
                            if (index == healthSymptoms.length - 1 && !StringUtil.isBlank(hsymptomMemo)) {
                                symptomStr = symptomStr.concat(String.format("(%s)", hsymptomMemo));
                            }
                        }
                    }
                    innerText.setText(symptomStr);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same layout showing only the body-part section. bodyParts is a local copy of reply's
     * "bodyparts", 15 zeros when the key is missing, and BodyPartAdapter toggles this same array,
     * so confirm sees every change. Cancel drops the flag changes, but side memos already written
     * by openLimbDialog stay in reply.
     */
    private void openBodyPartDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = inflater.inflate(R.layout.dialog_std_health_symptom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TagFlowLayout tagflowInner = dialogView.findViewById(R.id.tagflow_inner);
        TagFlowLayout tagflowOuter = dialogView.findViewById(R.id.tagflow_outer);
        TagFlowLayout tagflowOuterBody = dialogView.findViewById(R.id.tagflow_outerBody);
        AlleTextView cancelBtn = (AlleTextView) dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = (AlleTextView) dialogView.findViewById(R.id.confirmBtn);
        TextView hotherEdit = dialogView.findViewById(R.id.hotherEditText);
        TextView aotherEdit = dialogView.findViewById(R.id.aotherEditText);
        LinearLayout innerBgView = (LinearLayout) dialogView.findViewById(R.id.innerBgView);
        LinearLayout outerBgView = (LinearLayout) dialogView.findViewById(R.id.outerBgView);
        LinearLayout outerBodyBgView = (LinearLayout) dialogView.findViewById(R.id.outerBodyBgView);
        View separateLine1 = dialogView.findViewById(R.id.separateLine1);
        View separateLine2 = dialogView.findViewById(R.id.separateLine2);
        View separateLine3 = dialogView.findViewById(R.id.separateLine3);
        innerBgView.setVisibility(View.GONE);
        outerBgView.setVisibility(View.GONE);
        outerBodyBgView.setVisibility(View.VISIBLE);
        separateLine1.setVisibility(View.GONE);
        separateLine2.setVisibility(View.GONE);
        separateLine3.setVisibility(View.VISIBLE);
        char[] bodyParts = reply.optString("bodyparts", "000000000000000").toCharArray();

        List<String> nameList = new ArrayList<>(Arrays.asList(bodyPartNames));
        tagflowOuterBody.setAdapter(new BodyPartAdapter(nameList, tagflowOuterBody, bodyParts));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppLog.debug(tag, "bodyparts = " + String.valueOf(bodyParts));
                    // The summary adds sides from the memos openLimbDialog stored in reply; the
                    // single-side labels here are 左手/右手 and 左腳/右腳.
                    reply.put("bodyparts", String.valueOf(bodyParts));
                    String symptomStr = "";
                    for (int index = 0; index < bodyParts.length; index++) {
                        if (bodyParts[index] == '1') {
                            if (symptomStr.equals("")) {
                                symptomStr = symptomStr.concat(bodyPartNames[index]);
                            } else {
                                symptomStr = symptomStr.concat("、").concat(bodyPartNames[index]);
                            }
                            if (index == 1) {
                                String eyeMemo = reply.optString("eye_memo", "00");
                                switch (eyeMemo) {
                                    case "10":
                                        symptomStr = symptomStr.concat("(左眼)");
                                        break;
                                    case "01":
                                        symptomStr = symptomStr.concat("(右眼)");
                                        break;
                                    case "11":
                                        symptomStr = symptomStr.concat("(雙眼)");
                                        break;
                                }
                            } else if (index == 10) {
                                String handMemo = reply.optString("hand_memo", "00");
                                switch (handMemo) {
                                    case "10":
                                        symptomStr = symptomStr.concat("(左手)");
                                        break;
                                    case "01":
                                        symptomStr = symptomStr.concat("(右手)");
                                        break;
                                    case "11":
                                        symptomStr = symptomStr.concat("(雙上肢)");
                                        break;
                                }
                            } else if (index == 12) {
                                String footMemo = reply.optString("foot_memo", "00");
                                switch (footMemo) {
                                    case "10":
                                        symptomStr = symptomStr.concat("(左腳)");
                                        break;
                                    case "01":
                                        symptomStr = symptomStr.concat("(右腳)");
                                        break;
                                    case "11":
                                        symptomStr = symptomStr.concat("(雙下肢)");
                                        break;
                                }
                            }
                        }
                    }
                    bodyText.setText(symptomStr);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /*
        選擇部位的左右側（眼、上肢、下肢）
     */
    private void openLimbDialog(String limb) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = inflater.inflate(R.layout.dialog_stdhealth, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        LinearLayout leftLayout = dialogView.findViewById(R.id.linear_left);
        ImageView leftImg = dialogView.findViewById(R.id.img_left);
        AlleTextView leftTxt = dialogView.findViewById(R.id.tv_left);
        LinearLayout rightLayout = dialogView.findViewById(R.id.linear_right);
        ImageView rightImg = dialogView.findViewById(R.id.img_right);
        AlleTextView rightTxt = dialogView.findViewById(R.id.tv_right);
        CardView cardCancel = dialogView.findViewById(R.id.cardview_cancel);
        CardView cardConfirm = dialogView.findViewById(R.id.cardview_confirm);
        switch (limb) {
            case "eye":
                leftTxt.setText("左眼");
                rightTxt.setText("右眼");
                break;
            case "hand":
                leftTxt.setText("左上肢");
                rightTxt.setText("右上肢");
                break;
            case "foot":
                leftTxt.setText("左下肢");
                rightTxt.setText("右下肢");
                break;
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String eyeMemo = reply.optString("eye_memo", "00");
                String handMemo = reply.optString("hand_memo", "00");
                String footMemo = reply.optString("foot_memo", "00");
                // A blank memo becomes "00" so the charAt calls below always have two characters
                // to read.
                if (StringUtil.isBlank(eyeMemo)) {
                    eyeMemo = "00";
                }
                if (StringUtil.isBlank(handMemo)) {
                    handMemo = "00";
                }
                if (StringUtil.isBlank(footMemo)) {
                    footMemo = "00";
                }
                AppLog.debug(tag, "eye_memo = " + eyeMemo + "hand_memo = " + handMemo + "foot_memo = " + footMemo);//確認
                switch (v.getId()) {
                    case R.id.linear_left:
                        switch (limb) {
                            case "eye":
                                // Toggling the left side flips the first character, e.g. "01"
                                // becomes "11" and "11" becomes "01", and switches the left button
                                // between green and grey.
                                if (eyeMemo.charAt(0) == '1') {
                                    eyeMemo = "0" + eyeMemo.charAt(1);
                                    leftImg.setVisibility(View.GONE);
                                    leftTxt.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eyeMemo = "1" + eyeMemo.charAt(1);
                                    leftImg.setVisibility(View.VISIBLE);
                                    leftTxt.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand":
                                if (handMemo.charAt(0) == '1') {
                                    handMemo = "0" + handMemo.charAt(1);
                                    leftImg.setVisibility(View.GONE);
                                    leftTxt.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    handMemo = "1" + handMemo.charAt(1);
                                    leftImg.setVisibility(View.VISIBLE);
                                    leftTxt.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot":
                                if (footMemo.charAt(0) == '1') {
                                    footMemo = "0" + footMemo.charAt(1);
                                    leftImg.setVisibility(View.GONE);
                                    leftTxt.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    footMemo = "1" + footMemo.charAt(1);
                                    leftImg.setVisibility(View.VISIBLE);
                                    leftTxt.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }
                        break;
                    case R.id.linear_right:
                        switch (limb) {
                            case "eye":
                                // Toggling the right side flips the second character, e.g. "10"
                                // becomes "11".
                                if (eyeMemo.charAt(1) == '1') {
                                    eyeMemo = eyeMemo.charAt(0) + "0";
                                    rightImg.setVisibility(View.GONE);
                                    rightTxt.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eyeMemo = eyeMemo.charAt(0) + "1";
                                    rightImg.setVisibility(View.VISIBLE);
                                    rightTxt.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand":
                                if (handMemo.charAt(1) == '1') {
                                    handMemo = handMemo.charAt(0) + "0";
                                    rightImg.setVisibility(View.GONE);
                                    rightTxt.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    handMemo = handMemo.charAt(0) + "1";
                                    rightImg.setVisibility(View.VISIBLE);
                                    rightTxt.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot":
                                if (footMemo.charAt(1) == '1') {
                                    footMemo = footMemo.charAt(0) + "0";
                                    rightImg.setVisibility(View.GONE);
                                    rightTxt.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    footMemo = footMemo.charAt(0) + "1";
                                    rightImg.setVisibility(View.VISIBLE);
                                    rightTxt.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }
                        break;
                    case R.id.cardview_cancel:
                        switch (limb) {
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
                try {
                    reply.put("eye_memo", eyeMemo);
                    reply.put("hand_memo", handMemo);
                    reply.put("foot_memo", footMemo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        leftLayout.setOnClickListener(listener);
        rightLayout.setOnClickListener(listener);
        cardCancel.setOnClickListener(listener);
        cardConfirm.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Edits six vital signs with seek bars and plus/minus buttons. Values start from the vital
     * fields, and "0" shows "未測量". Submit reads the shown texts back into the fields and refreshes
     * bodyStateText; reply receives the values only in submitReply.
     */
    private void openBodyStateDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 載入 XML 佈局
        View dialogView = inflater.inflate(R.layout.dialog_health_body_state, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        ImageView cancelButtonNav = (ImageView) dialogView.findViewById(R.id.cancelButton_nav);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancelButton);
        TextView submitButton = (TextView) dialogView.findViewById(R.id.submitButton);
        TextView temperatureTitle = (TextView) dialogView.findViewById(R.id.temperatureTitle);
        TextView breathTitle = (TextView) dialogView.findViewById(R.id.breathTitle);
        TextView heartbeatTitle = (TextView) dialogView.findViewById(R.id.heartbeatTitle);
        TextView systolicPressureTitle = (TextView) dialogView.findViewById(R.id.systolicPressureTitle);
        TextView diastolicPressureTitle = (TextView) dialogView.findViewById(R.id.diastolicPressureTitle);
        TextView bloodOxygenTitle = (TextView) dialogView.findViewById(R.id.bloodOxygenTitle);
        TextView temperatureText = (TextView) dialogView.findViewById(R.id.temperatureText);
        TextView breathText = (TextView) dialogView.findViewById(R.id.breathText);
        TextView heartbeatText = (TextView) dialogView.findViewById(R.id.heartbeatText);
        TextView systolicPressureText = (TextView) dialogView.findViewById(R.id.systolicPressureText);
        TextView diastolicPressureText = (TextView) dialogView.findViewById(R.id.diastolicPressureText);
        TextView bloodOxygenText = (TextView) dialogView.findViewById(R.id.bloodOxygenText);
        AppCompatSeekBar temperatureSeekBar = (AppCompatSeekBar) dialogView.findViewById(R.id.temperatureSeekBar);
        AppCompatSeekBar breathSeekBar = (AppCompatSeekBar) dialogView.findViewById(R.id.breathSeekBar);
        AppCompatSeekBar heartbeatSeekBar = (AppCompatSeekBar) dialogView.findViewById(R.id.heartbeatSeekBar);
        AppCompatSeekBar systolicPressureSeekBar = (AppCompatSeekBar) dialogView.findViewById(R.id.systolicPressureSeekBar);
        AppCompatSeekBar diastolicPressureSeekBar = (AppCompatSeekBar) dialogView.findViewById(R.id.diastolicPressureSeekBar);
        AppCompatSeekBar bloodOxygenSeekBar = (AppCompatSeekBar) dialogView.findViewById(R.id.bloodOxygenSeekBar);
        TextView temperatureSubtractButton = (TextView) dialogView.findViewById(R.id.temperatureSubtractButton);
        TextView breathSubtractButton = (TextView) dialogView.findViewById(R.id.breathSubtractButton);
        TextView heartbeatSubtractButton = (TextView) dialogView.findViewById(R.id.heartbeatSubtractButton);
        TextView systolicPressureSubtractButton = (TextView) dialogView.findViewById(R.id.systolicPressureSubtractButton);
        TextView diastolicPressureSubtractButton = (TextView) dialogView.findViewById(R.id.diastolicPressureSubtractButton);
        TextView bloodOxygenSubtractButton = (TextView) dialogView.findViewById(R.id.bloodOxygenSubtractButton);
        TextView temperatureAddButton = (TextView) dialogView.findViewById(R.id.temperatureAddButton);
        TextView breathAddButton = (TextView) dialogView.findViewById(R.id.breathAddButton);
        TextView heartbeatAddButton = (TextView) dialogView.findViewById(R.id.heartbeatAddButton);
        TextView systolicPressureAddButton = (TextView) dialogView.findViewById(R.id.systolicPressureAddButton);
        TextView diastolicPressureAddButton = (TextView) dialogView.findViewById(R.id.diastolicPressureAddButton);
        TextView bloodOxygenAddButton = (TextView) dialogView.findViewById(R.id.bloodOxygenAddButton);

        temperatureTitle.setText("體溫(" + HealthDataHelper.getUnit("temperature") + ")");
        breathTitle.setText("呼吸(" + HealthDataHelper.getUnit("breath") + ")");
        heartbeatTitle.setText("心跳(" + HealthDataHelper.getUnit("heartbeat") + ")");
        systolicPressureTitle.setText("收縮壓(" + HealthDataHelper.getUnit("systolicPressure") + ")");
        diastolicPressureTitle.setText("舒張壓(" + HealthDataHelper.getUnit("diastolicPressure") + ")");
        bloodOxygenTitle.setText("血氧(" + HealthDataHelper.getUnit("bloodOxygen") + ")");

        int titleTextColor = Color.parseColor("#4E98B6");
        temperatureTitle.setTextColor(titleTextColor);
        breathTitle.setTextColor(titleTextColor);
        heartbeatTitle.setTextColor(titleTextColor);
        systolicPressureTitle.setTextColor(titleTextColor);
        diastolicPressureTitle.setTextColor(titleTextColor);
        bloodOxygenTitle.setTextColor(titleTextColor);
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#FFFFFF")
                .stroke(1.0f, "#D0D0D0")
                .pressedStroke(1.0f, "#D0D0D0")
                .cornerRadius(DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_triple), this))
                .applyTo(new View[]{
                        temperatureSubtractButton,
                        breathSubtractButton,
                        heartbeatSubtractButton,
                        systolicPressureSubtractButton,
                        diastolicPressureSubtractButton,
                        bloodOxygenSubtractButton,
                        temperatureAddButton,
                        breathAddButton,
                        heartbeatAddButton,
                        systolicPressureAddButton,
                        diastolicPressureAddButton,
                        bloodOxygenAddButton});
        ViewStyler.with(this).padding(
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin), this),
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin), this),
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_double), this),
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_double), this))
                .backgroundColors("#b1b1b1", "#b1b1b1")
                .cornerRadius(DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_triple), this))
                .applyTo(cancelButton);
        ViewStyler.with(this).padding(
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin), this),
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin), this),
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_double), this),
                DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_double), this))
                .backgroundColors("#65b7a4", "#65b7a4")
                .cornerRadius(DensityUtil.dpToPx(getResources().getDimension(R.dimen.margin_triple), this))
                .applyTo(submitButton);

        boolean nonMeasurementTemperature = "0".equals(heatValue), nonMeasurementBreath = "0".equals(breathValue),
                nonMeasurementHeartbeat = "0".equals(heartbeatValue), nonMeasurementSystolicPressure = "0".equals(systolicValue),
                nonMeasurementDiastolicPressure = "0".equals(diastolicValue), nonMeasurementBloodOxygen = "0".equals(bloodOxygenValue);
        temperatureText.setText(nonMeasurementTemperature ? "未測量" : heatValue.concat(HealthDataHelper.getUnit("temperature")));
        breathText.setText(nonMeasurementBreath ? "未測量" : breathValue.concat(HealthDataHelper.getUnit("breath")));
        heartbeatText.setText(nonMeasurementHeartbeat ? "未測量" : heartbeatValue.concat(HealthDataHelper.getUnit("heartbeat")));
        systolicPressureText.setText(nonMeasurementSystolicPressure ? "未測量" : systolicValue.concat(HealthDataHelper.getUnit("systolicPressure")));
        diastolicPressureText.setText(nonMeasurementDiastolicPressure ? "未測量" : diastolicValue.concat(HealthDataHelper.getUnit("diastolicPressure")));
        bloodOxygenText.setText(nonMeasurementBloodOxygen ? "未測量" : bloodOxygenValue.concat(HealthDataHelper.getUnit("bloodOxygen")));
        // Progress is an offset from the bar's start: temperature in tenths minus 350 (37.5 → 375
        // − 350 = 25), systolic minus 40, diastolic minus 20, and the others raw. updateVitalText
        // reverses these offsets.
        if (!nonMeasurementTemperature) temperatureSeekBar.setProgress(
                (int) Math.floor((Double.parseDouble(heatValue) * 10)) - 350);
        if (!nonMeasurementBreath) breathSeekBar.setProgress(Integer.parseInt(breathValue));
        if (!nonMeasurementHeartbeat) heartbeatSeekBar.setProgress(Integer.parseInt(heartbeatValue));
        if (!nonMeasurementSystolicPressure)
            systolicPressureSeekBar.setProgress(Integer.parseInt(systolicValue) - 40);
        if (!nonMeasurementDiastolicPressure)
            diastolicPressureSeekBar.setProgress(Integer.parseInt(diastolicValue) - 20);
        if (!nonMeasurementBloodOxygen) bloodOxygenSeekBar.setProgress(Integer.parseInt(bloodOxygenValue));

        // Every progress change, from dragging or from the buttons below, rewrites the value text
        // with its unit, replacing "未測量".
        temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVitalText(temperatureText, progress, "temperature");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        breathSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVitalText(breathText, progress, "breath");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        heartbeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVitalText(heartbeatText, progress, "heartbeat");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        systolicPressureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVitalText(systolicPressureText, progress, "systolicPressure");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        diastolicPressureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVitalText(diastolicPressureText, progress, "diastolicPressure");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bloodOxygenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVitalText(bloodOxygenText, progress, "bloodOxygen");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Moves the matching bar down by one step while it is above its minimum; setProgress then
        // triggers the bar's listener to refresh the text.
        View.OnClickListener subtractButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressBar targetSeekBar = null;
                TextView targetText = null;
                switch (v.getId()) {
                    case R.id.temperatureSubtractButton:
                        targetSeekBar = temperatureSeekBar;
                        targetText = temperatureText;
                        break;
                    case R.id.breathSubtractButton:
                        targetSeekBar = breathSeekBar;
                        targetText = breathText;
                        break;
                    case R.id.heartbeatSubtractButton:
                        targetSeekBar = heartbeatSeekBar;
                        targetText = heartbeatText;
                        break;
                    case R.id.systolicPressureSubtractButton:
                        targetSeekBar = systolicPressureSeekBar;
                        targetText = systolicPressureText;
                        break;
                    case R.id.diastolicPressureSubtractButton:
                        targetSeekBar = diastolicPressureSeekBar;
                        targetText = diastolicPressureText;
                        break;
                    case R.id.bloodOxygenSubtractButton:
                        targetSeekBar = bloodOxygenSeekBar;
                        targetText = bloodOxygenText;
                        break;
                }
                if (targetSeekBar != null && targetText != null) {
                    int val = targetSeekBar.getProgress();
                    if (val > targetSeekBar.getMin()) {
                        val -= 1;
                        targetSeekBar.setProgress(val);
                    }
                }
            }
        };
        temperatureSubtractButton.setOnClickListener(subtractButtonListener);
        breathSubtractButton.setOnClickListener(subtractButtonListener);
        heartbeatSubtractButton.setOnClickListener(subtractButtonListener);
        systolicPressureSubtractButton.setOnClickListener(subtractButtonListener);
        diastolicPressureSubtractButton.setOnClickListener(subtractButtonListener);
        bloodOxygenSubtractButton.setOnClickListener(subtractButtonListener);

        // Moves the matching bar up by one step while it is below its maximum.
        View.OnClickListener addButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressBar targetSeekBar = null;
                TextView targetText = null;
                switch (v.getId()) {
                    case R.id.temperatureAddButton:
                        targetSeekBar = temperatureSeekBar;
                        targetText = temperatureText;
                        break;
                    case R.id.breathAddButton:
                        targetSeekBar = breathSeekBar;
                        targetText = breathText;
                        break;
                    case R.id.heartbeatAddButton:
                        targetSeekBar = heartbeatSeekBar;
                        targetText = heartbeatText;
                        break;
                    case R.id.systolicPressureAddButton:
                        targetSeekBar = systolicPressureSeekBar;
                        targetText = systolicPressureText;
                        break;
                    case R.id.diastolicPressureAddButton:
                        targetSeekBar = diastolicPressureSeekBar;
                        targetText = diastolicPressureText;
                        break;
                    case R.id.bloodOxygenAddButton:
                        targetSeekBar = bloodOxygenSeekBar;
                        targetText = bloodOxygenText;
                        break;
                }
                if (targetSeekBar != null && targetText != null) {
                    int val = targetSeekBar.getProgress();
                    if (val < targetSeekBar.getMax()) {
                        val += 1;
                        targetSeekBar.setProgress(val);
                    }
                }
            }
        };
        temperatureAddButton.setOnClickListener(addButtonListener);
        breathAddButton.setOnClickListener(addButtonListener);
        heartbeatAddButton.setOnClickListener(addButtonListener);
        systolicPressureAddButton.setOnClickListener(addButtonListener);
        diastolicPressureAddButton.setOnClickListener(addButtonListener);
        bloodOxygenAddButton.setOnClickListener(addButtonListener);
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        cancelButtonNav.setOnClickListener(dismissListener);
        cancelButton.setOnClickListener(dismissListener);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips each unit suffix from the shown text to recover the number; "未測量" maps
                // back to "0".
                String tempStr = temperatureText.getText().toString().replace(HealthDataHelper.getUnit("temperature"), ""),
                        breathStr = breathText.getText().toString().replace(HealthDataHelper.getUnit("breath"), ""),
                        heartbeatStr = heartbeatText.getText().toString().replace(HealthDataHelper.getUnit("heartbeat"), ""),
                        systolicStr = systolicPressureText.getText().toString().replace(HealthDataHelper.getUnit("systolicPressure"), ""),
                        diastolicStr = diastolicPressureText.getText().toString().replace(HealthDataHelper.getUnit("diastolicPressure"), ""),
                        bloodOxygenStr = bloodOxygenText.getText().toString().replace(HealthDataHelper.getUnit("bloodOxygen"), "");

                heatValue = "未測量".equals(tempStr) ? "0" : tempStr;
                breathValue = "未測量".equals(breathStr) ? "0" : breathStr;
                heartbeatValue = "未測量".equals(heartbeatStr) ? "0" : heartbeatStr;
                systolicValue = "未測量".equals(systolicStr) ? "0" : systolicStr;
                diastolicValue = "未測量".equals(diastolicStr) ? "0" : diastolicStr;
                bloodOxygenValue = "未測量".equals(bloodOxygenStr) ? "0" : bloodOxygenStr;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("heat", heatValue);
                    jsonObject.put("breath", breathValue);
                    jsonObject.put("heartbeat", heartbeatValue);
                    jsonObject.put("systolic_pressure", systolicValue);
                    jsonObject.put("diastolic_pressure", diastolicValue);
                    jsonObject.put("blood_oxygen", bloodOxygenValue);
                    bodyStateText.setText(HealthDataHelper.getBodyStateText(jsonObject));
                } catch (JSONException e) {
                    AppLog.debug(tag, "身體徵象彈窗.submitButton.before.getBodyStateAppendStr.JSONException = " + e);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        // Makes the dialog window background transparent after show, leaving only the inflated
        // layout's own background visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Turns a bar position into display text: temperature (350 + progress) / 10 with one decimal,
     * e.g. 25 → "37.5"; systolic progress + 40, e.g. 80 → "120"; diastolic progress + 20; others
     * the raw number. The unit for the type is then appended.
     */
    private void updateVitalText(TextView textView, int progress, String type) {
        String text = "";
        if ("temperature".equals(type)) {
            text = String.format("%.1f", ((double) 350 + progress) / 10);
        } else if ("systolicPressure".equals(type)) {
            text = String.format("%d", progress + 40);
        } else if ("diastolicPressure".equals(type)) {
            text = String.format("%d", progress + 20);
        } else {
            text = String.format("%d", progress);
        }
        textView.setText(text.concat(HealthDataHelper.getUnit(type)));
    }

    /**
     * Finds the first row whose label equals "<hours>小時" or "<remainder>分鐘". For example 120 gives
     * "2小時" at row 9, 45 gives "45分鐘" at row 7, and an unmatched value stays at row 0.
     */
    private int durationToIndex(int data_mins) {
        int hours = data_mins / 60;
        int minutes = data_mins % 60;
        int hour = hours;
        String hoursString = hour + "小時", minutesString = minutes + "分鐘";
        if (hour == 0 && minutes == 0) {
            return 0;
        } else {
            int position = 0;
            for (int index = 0; index < durationNames.length; index++) {
                if (durationNames[index].equals(hoursString) || durationNames[index].equals(minutesString)) {
                    position = index;
                    break;
                }
            }
            return position;
        }
    }

    /**
     * Row 0 (the prompt, or no selection) gives 0; minute rows give their number and hour rows
     * their number times 60.
     */
    private int getDurationMinutes() {
        int pos = minsSpinner.getSelectedItemPosition();//若無選擇為0
        int mins = 0;
        if (pos != 0) {
            String duration = durationNames[pos];
            if (duration.contains("分鐘")) {
                duration = duration.replaceAll("分鐘", "");
                mins = Integer.parseInt(duration);
            } else if (duration.contains("小時")) {
                duration = duration.replaceAll("小時", "");
                int hour = Integer.parseInt(duration);
                mins = hour * 60;
            }
        }
        return mins;
    }

    /**
     * Lists memoList contents with the last choice preselected. Picking one appends its text to
     * the existing memoEdit text rather than replacing it.
     */
    private void showMemoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        String content = "";
        List<String> wantProcessedData = new ArrayList<>();
        builder.setTitle(HealthUtil.getNurseTitle());
        for (int i = 0; memoList != null && i < memoList.length(); i++) {
            try {
                JSONObject data = memoList.getJSONObject(i);
                content = data.getString("content");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            wantProcessedData.add(content);
        }
        final String[] memos = wantProcessedData.toArray(new String[wantProcessedData.size()]);//設給陣列大小
        builder.setNegativeButton("取消", null);
        builder.setSingleChoiceItems(memos, selectedMemoIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedMemoIndex = which;
                memoEdit.setText(memoEdit.getText().toString().concat(memos[selectedMemoIndex]));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Camera keeps the returned file in cameraFile for onActivityResult; gallery launches
     * photoLauncher, whose result reaches onPhotoPicked.
     */
    private void showPhotoDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇附件")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        cameraFile = fileHelper.takePhoto();
                                        break;
                                    case 1:
                                        photoPicker.pickImage(photoLauncher);
                                        break;
                                }
                            }
                        })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Adds a thumbnail and records the path. Paths containing "/central" are server paths and are
     * loaded from the target URL base plus the path; any other path is loaded as a local file.
     */
    private void addPhoto(String photoPath) {
        View view = inflater.inflate(R.layout.item_photo, null);
        ImageView photoImg = (ImageView) view.findViewById(R.id.img_photo);
        ImageView deleteImg = (ImageView) view.findViewById(R.id.img_delete);
        if (photoPath.contains("/central")) {
            Glide.with(this)
                    .load(session.getTargetUrlBase().concat(photoPath))
                    .placeholder(R.drawable.icon_picture)
                    .into(photoImg);
        } else {
            Glide.with(this)
                    .load(photoPath)
                    .into(photoImg);
        }
        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(StdReplyActivity.this)
                        .setTitle("提示")
                        .setMessage("確定要移除相片？")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The view and its path are removed together, so photoPaths keeps
                                // matching what is shown; remove(Object) drops the first equal
                                // path.
                                photoLayout.removeView(view);
                                photoPaths.remove(photoPath);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
        photoLayout.addView(view);
        photoPaths.add(photoPath);
    }

    public void goBack() {
        finish();
    }

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Body-part tags drawn from the shared flags array. Eye, upper limb and lower limb labels gain
     * their side from the memos in reply, and turning one of those on opens openLimbDialog to
     * choose sides.
     */
    private class BodyPartAdapter extends TagAdapter<String> {
        char[] flags;

        public BodyPartAdapter(List<String> datas, TagFlowLayout parent, char[] flags) {
            super(datas);
            this.flags = flags;
        }

        @Override
        public View getView(FlowViewHolder parent, int position, String data) {
            View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            AlleTextView textView = (AlleTextView) view.findViewById(R.id.text);
            imageView.setVisibility(View.GONE);
            if (position == 1) {
                String eyeMemo = reply.optString("eye_memo", "00");
                switch (eyeMemo) {
                    case "10":
                        data = data.concat("(左眼)");
                        break;
                    case "01":
                        data = data.concat("(右眼)");
                        break;
                    case "11":
                        data = data.concat("(雙眼)");
                        break;
                }
            } else if (position == 10) {
                String handMemo = reply.optString("hand_memo", "00");
                switch (handMemo) {
                    case "10":
                        data = data.concat("(左手)");
                        break;
                    case "01":
                        data = data.concat("(右手)");
                        break;
                    case "11":
                        data = data.concat("(雙上肢)");
                        break;
                }
            } else if (position == 12) {
                String footMemo = reply.optString("foot_memo", "00");
                switch (footMemo) {
                    case "10":
                        data = data.concat("(左腳)");
                        break;
                    case "01":
                        data = data.concat("(右腳)");
                        break;
                    case "11":
                        data = data.concat("(雙下肢)");
                        break;
                }
            }
            textView.setText(data);
            if (flags[position] == '0') {
                layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                textView.setTextColor(Color.parseColor("#000000"));
            } else {
                layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                textView.setTextColor(Color.parseColor("#ffffff"));
            }
            return view;
        }

        @Override
        public void onSelected(int position, View view) {
            super.onSelected(position, view);
            // Flips the flag first, so the side dialog opens only when the part has just been
            // selected, not when it is cleared.
            if (flags[position] == '0') {
                flags[position] = '1';
            } else {
                flags[position] = '0';
            }
            // 眼、上肢、下肢需再選左右側
            if (flags[position] == '1') {
                if (position == 1) {
                    openLimbDialog("eye");
                } else if (position == 10) {
                    openLimbDialog("hand");
                } else if (position == 12) {
                    openLimbDialog("foot");
                }
            }
            notifyDataChanged();
        }
    }

    /**
     * Inner-symptom tags backed by the healthSymptoms field; redrawing the last ("other") tag
     * shows or hides the memo box passed in.
     */
    private class InnerSymptomAdapter extends TagAdapter<String> {
        List<String> nameList;
        TagFlowLayout tagFlowLayout;
        TextView edit;

        public InnerSymptomAdapter(List<String> datas, TagFlowLayout parent, List<String> nameList, TextView edit) {
            super(datas);
            this.nameList = nameList;
            this.tagFlowLayout = parent;
            this.edit = edit;
        }

        @Override
        public View getView(FlowViewHolder parent, int position, String data) {
            View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            AlleTextView textView = (AlleTextView) view.findViewById(R.id.text);
            imageView.setVisibility(View.GONE);
            textView.setText(data);
            if (healthSymptoms[position] == '0') {
                layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                textView.setTextColor(Color.parseColor("#000000"));
                if (position == nameList.size() - 1) {
                    edit.setVisibility(View.GONE);
                }
            } else {
                layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                textView.setTextColor(Color.parseColor("#ffffff"));
                if (position == nameList.size() - 1) {
                    edit.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        @Override
        public void onSelected(int position, View view) {
            super.onSelected(position, view);
            if (healthSymptoms[position] == '0') {
                healthSymptoms[position] = '1';
            } else {
                healthSymptoms[position] = '0';
            }
            notifyDataChanged();
        }

    }

    /**
     * Wound tags backed by the asymptomFlags field; the last ("other") tag shows or hides its memo
     * box in the same way.
     */
    private class OuterSymptomAdapter extends TagAdapter<String> {
        List<String> nameList;
        TagFlowLayout tagFlowLayout;
        TextView edit;

        public OuterSymptomAdapter(List<String> datas, TagFlowLayout parent, List<String> nameList, TextView edit) {
            super(datas);
            this.nameList = nameList;
            this.tagFlowLayout = parent;
            this.edit = edit;
        }

        @Override
        public View getView(FlowViewHolder parent, int position, String data) {
            View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            AlleTextView textView = (AlleTextView) view.findViewById(R.id.text);
            imageView.setVisibility(View.GONE);
            textView.setText(data);
            if (asymptomFlags[position] == '0') {
                layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                textView.setTextColor(Color.parseColor("#000000"));
                if (position == nameList.size() - 1) {
                    edit.setVisibility(View.GONE);
                }
            } else {
                layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                textView.setTextColor(Color.parseColor("#ffffff"));
                if (position == nameList.size() - 1) {
                    edit.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        @Override
        public void onSelected(int position, View view) {
            super.onSelected(position, view);
            if (asymptomFlags[position] == '0') {
                asymptomFlags[position] = '1';
            } else {
                asymptomFlags[position] = '0';
            }
            notifyDataChanged();
        }

    }

    /**
     * Requires a duration when "休息觀察" is ticked. Photos already on the server keep their paths;
     * every local photo is uploaded first, and the upload answer that brings pendingUploads to 0
     * calls submitReply. With no photos, or only server photos, the reply is sent at once.
     */
    public void submit(String status) {
        uploadedPaths = new ArrayList<>();
        if (medicalSymptoms[3] == '1' && getDurationMinutes() == 0) {
            //勾選休息觀察時必須選擇休息觀察時間
            Toast.makeText(this, "請選擇休息觀察時間", Toast.LENGTH_SHORT).show();
            return;
        }
        //先上傳尚未上傳的圖片
        boolean allRemote = true;
        if (photoPaths.size() == 0) {
            reportStatus = status;
            submitReply(uploadedPaths);
        } else {
            reportStatus = status;
            for (String path : (List<String>) photoPaths) {
                if (path.contains("/central")) {
                    // 已上傳的圖片沿用路徑
                    uploadedPaths.add(path);
                } else {
                    // The counter is raised before uploadFile because that method lowers it at
                    // once when offline.
                    pendingUploads++;
                    uploadFile(path);
                    allRemote = false;
                }
            }
            if (allRemote) {
                submitReply(uploadedPaths);
            }
        }
    }

    /**
     * Builds the final payload in reply and sends it through updateHealthAcc. A null list leaves
     * photo_paths as it came in with the record.
     */
    private void submitReply(List uploadPaths) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        // Writes straight into reply, so edits made here persist on the object even when a
        // validation below returns early.
        JSONObject data = reply;
        try {
            if (medicalSymptoms[3] == '1') {
                data.put("mins", getDurationMinutes());
            } else {
                data.put("mins", 0);
            }
            //未填體溫卻有發燒時警告
            if ("0".equals(heatValue) || StringUtil.isBlank(heatValue)) {
                if (data.optString("hsymptom").startsWith("1")) {
                    loadingDialog.dismiss();
                    Toast.makeText(this, "學生有填寫發燒，請選擇體溫。", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            //若內科症狀、外科症狀皆未填需提醒要填寫
            if (StringUtil.isBlank(outerText.getText().toString()) || outerText.getText().toString().isEmpty()) {
                if (StringUtil.isBlank(innerText.getText().toString()) || innerText.getText().toString().isEmpty()) {
                    loadingDialog.dismiss();
                    Toast.makeText(this, "學生未填寫任何內外科狀況，請填寫狀況。", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            //若外科狀況有填寫需提醒要選擇部位
            if (StringUtil.isBlank(bodyText.getText().toString()) || bodyText.getText().toString().isEmpty()) {
                // A missing body-part summary is accepted only when "asymptom" is exactly ten
                // zeros; any other value, including an empty one, stops the send.
                String asymptomFlagsStr = data.optString("asymptom");
                if (!"0000000000".equals(asymptomFlagsStr)) {
                    loadingDialog.dismiss();
                    Toast.makeText(this, "學生有填寫外科狀況，請選擇外科部位。", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Joins the three leave-time parts into the 12-digit leave_time, e.g. the date digits
            // followed by "10" and "45".
            data.put("leave_time", leaveDate.concat(leaveHour).concat(leaveMinute));
            data.put("memos", memoEdit.getText().toString());
            //0:無/1:帶回
            data.put("import", importCheck.isChecked() ? "1" : "0");
            data.put("msymptom", String.valueOf(medicalSymptoms));
            // This "status" is overwritten by reportStatus near the end of the block.
            data.put("status", "1");
            data.put("method", "");
            data.put("reply_type", "2");//回覆類別
            //平安簿
            if (parentCheck.isChecked()) {
                data.put("parent", "1");
            } else {
                data.put("parent", "0");
            }
            if (teacherCheck.isChecked()) {
                data.put("teacher", "1");
            } else {
                data.put("teacher", "0");
            }
            if (directorCheck.isChecked()) {
                data.put("director", "1");
            } else {
                data.put("director", "0");
            }
            if (principalCheck.isChecked()) {
                data.put("principle", "1");
            } else {
                data.put("principle", "0");
            }
            if (teamLeaderCheck.isChecked()) {
                data.put("teamleader", "1");
            } else {
                data.put("teamleader", "0");
            }
            // Paths are joined with a leading comma that is then cut, e.g. two paths give
            // ",/central/a,/central/b" → "/central/a,/central/b"; an empty list gives "".
            if (uploadPaths != null) {
                StringBuilder s = new StringBuilder();
                for (String path : (List<String>) uploadPaths) {
                    s.append(",").append(path);
                }
                String paths = s.toString();
                data.put("photo_paths", !paths.isEmpty() ? paths.substring(1) : paths);
            }
            // Only a ticked box writes "1"; an unticked box leaves the field as it came with the
            // record.
            if (parAttentionCheck.isChecked()) {
                data.put("par_attention", "1");
            }
            if (!StringUtil.isBlank(asymptomMemo)) {
                data.put("aother_memo", asymptomMemo);
            } else {
                data.remove("aother_memo");
            }
            if (!StringUtil.isBlank(hsymptomMemo)) {
                data.put("hother_memo", hsymptomMemo);
            } else {
                data.remove("hother_memo");
            }
            // mother_memo is sent only while its box is visible, that is while the last care
            // action tag is selected; otherwise the key is removed.
            if (motherMemoEdit.getVisibility() == View.VISIBLE) {
                data.put("mother_memo", motherMemoEdit.getText().toString());
            } else {
                data.remove("mother_memo");
            }
            // Blank vitals are sent as "0", the same as not measured.
            data.put("heat", "0".equals(heatValue) || StringUtil.isBlank(heatValue) ? "0" : heatValue);
            data.put("breath", "0".equals(breathValue) || StringUtil.isBlank(breathValue) ? "0" : breathValue);
            data.put("heartbeat", "0".equals(heartbeatValue) || StringUtil.isBlank(heartbeatValue) ? "0" : heartbeatValue);
            data.put("systolic_pressure", "0".equals(systolicValue) || StringUtil.isBlank(systolicValue) ? "0" : systolicValue);
            data.put("diastolic_pressure", "0".equals(diastolicValue) || StringUtil.isBlank(diastolicValue) ? "0" : diastolicValue);
            data.put("blood_oxygen", "0".equals(bloodOxygenValue) || StringUtil.isBlank(bloodOxygenValue) ? "0" : bloodOxygenValue);
            data.put("reply_idno", userInfo.getIdno());
            data.put("status", reportStatus);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The guard sits after the payload is built, so a repeated tap updates reply but does not
        // send it again.
        if (submitted) return;
        submitted = true;
        AppLog.debug(tag, "data = " + data);
        HealthApi healthApi = new HealthApi(this);
        healthApi.updateHealthAcc(session.getTargetUrlBase(), data, session.getAccessToken());
        // Resets the status so a later send without a new submit call uses "1".
        reportStatus = "1";
    }


    /**
     * The "結案" button closes the case with status "1".
     */
    private void onSaveClick(View view) {
        submit("1");
    }

    private void onTempClick(View view) {
        onTempPressed();
    }

    /**
     * The "暫存" button saves with status "3".
     */
    public void onTempPressed() {
        AppLog.debug(tag, "tempButtonPressed");
        submit("3");
    }

    @Override
    public void onResult(JSONObject json, String apiName) {
        // An error answer to the update closes the loading dialog and allows another send; a
        // failed upload no longer counts as pending.
        if ("update_health_acc".equals(apiName)) {
            loadingDialog.dismiss();
            submitted = false;
        } else if ("uploadData".equals(apiName) && --pendingUploads == 0) {
            loadingDialog.dismiss();
        }
        try {
            // Shows the text after the first colon, e.g. "code:text" becomes "text"; with no colon
            // indexOf gives −1 and the whole message is kept.
            String msg = json.has("message") ? json.getString("message") : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Single sink for all HealthApi/FileUploadApi array replies, dispatched by apiName. memoList
     * and placeList stay null until their replies arrive.
     */
    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            case "get_health_memo_msg":
                memoList = jsonArray;
                break;
            case "get_health_place_msg":
                placeList = jsonArray;
                break;
            case "get_health_acc":
                // The record count comes from the extra JSON object, not from the array.
                String totalCount = jsonObject.optString("totalcount");
                countText.setText(totalCount);
                break;
            case "uploadData":
                JSONArray fileList;
                JSONObject fileData;
                // Reads the first file of the first element and keeps "filefullpath" from
                // "/central" onward, e.g. "<base>/central/…/x.jpg" becomes "/central/…/x.jpg", the
                // same form addPhoto treats as a server path.
                if (jsonArray.length() > 0) {
                    jsonObject = jsonArray.getJSONObject(0);
                    if (!jsonObject.isNull("file_list")) {
                        fileList = jsonObject.getJSONArray("file_list");
                        if (fileList.length() > 0) {
                            fileData = fileList.getJSONObject(0);
                            if (!fileData.isNull("filefullpath")) {
                                String filefullpath = fileData.getString("filefullpath");
                                String uploadPath = filefullpath.substring(filefullpath.indexOf("/central"));
                                uploadedPaths.add(uploadPath);
                            }
                        }
                    }
                }
                // Each upload answer counts down, even one without a path; the last one sends the
                // reply with every collected path.
                pendingUploads--;
                if (pendingUploads == 0) {
                    submitReply(uploadedPaths);
                }
                break;
            case "update_health_acc":
                // A successful update shows "結案成功" and closes the screen.
                Toast.makeText(this, "結案成功", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                finish();
                break;
        }
    }

    /**
     * One upload per local file. The response comes back as "uploadData" in onResultArray; when
     * offline, the file no longer counts as pending and a toast is shown.
     */
    protected void uploadFile(String itemPath) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            if (session.isNetworkAvailable(this)) {
                // Stores the file in the "stdhealth" folder with public scope, without overwriting
                // an existing file of the same name.
                JSONObject data = new JSONObject();
                data.put("db", "false");
                data.put("file", "true");
                data.put("overwrite", "false");// 檔案存在不覆蓋
                data.put("folder_name", "stdhealth");
                data.put("scope", "public");
                FileUploadApi uploader = new FileUploadApi(this);
                uploader.uploadData(
                        session.getTargetUrlBase(),
                        data,
                        session.getAccessToken(),
                        itemPath);
            } else {
                pendingUploads--;
                loadingDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 相機拍照返回
        if (requestCode == 9981 && resultCode == Activity.RESULT_OK) {
            if (cameraFile != null) {
                fileHelper.processPhoto(cameraFile);
                addPhoto(cameraFile.getAbsolutePath());
            } else {
                showAlert(getString(R.string.error), "請重新嘗試");
            }
        }
    }

    /**
     * A modal alert with a single confirm button; the catch only prints any exception thrown while
     * building or showing it.
     */
    private void showAlert(String title, String message) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The place and body-part rows are shown together; bindData and openSymptomDialog call this
     * when any wound flag is set.
     */
    private void showPlaceViews() {
        placeLayout.setVisibility(View.VISIBLE);
        replyText9Holder.setVisibility(View.VISIBLE);
        placeText.setVisibility(View.VISIBLE);
        placeEditButton.setVisibility(View.VISIBLE);
        replyText11Holder.setVisibility(View.VISIBLE);
        bodyText.setVisibility(View.VISIBLE);
        bodyEditButton.setVisibility(View.VISIBLE);
    }

    /**
     * The counterpart used by openSymptomDialog before it re-checks the wound flags.
     */
    private void hidePlaceViews() {
        placeLayout.setVisibility(View.GONE);
        replyText9Holder.setVisibility(View.GONE);
        placeText.setVisibility(View.GONE);
        placeEditButton.setVisibility(View.GONE);
        replyText11Holder.setVisibility(View.GONE);
        bodyText.setVisibility(View.GONE);
        bodyEditButton.setVisibility(View.GONE);
    }

    /**
     * True when any of the five notice boxes is ticked; drives the close button label.
     */
    private boolean hasParty() {
        return parentCheck.isChecked()
                || teacherCheck.isChecked()
                || directorCheck.isChecked()
                || principalCheck.isChecked()
                || teamLeaderCheck.isChecked();
    }
}
