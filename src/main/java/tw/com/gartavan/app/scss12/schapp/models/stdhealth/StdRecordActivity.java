/*
 * Shows one student's health-room visit records. loadStudent resolves the student key pid from the
 * signed-in parent's student, from an intent extra, or from a "stdid" extra. The header is then
 * filled from StudentRepository. Two web requests are sent through ApiRequest3: one for
 * chronic-disease and history notes, one for the semester's record list. Both answer through
 * onSuccess2 or onFailure, which switch on the API name. Loading the list sends a read mark for
 * each record still unread by the user's role. For qualifying parent accounts it also builds a
 * pickup banner from today's take-back record. A mark-read or sign reply whose value is "1"
 * reloads the whole list.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pickup.PickupDialog;

import com.google.android.flexbox.FlexboxLayout;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.List;

import user.StudentInfo;
import user.UserInfo;
import user.ClassInfo;
import user.SemesterTerm;

import base.BaseActivity;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.SemesterStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import headshot.AvatarLoader;

import app.health.HealthDataHelper;
import app.health.HealthUtil;

import app.date.DateTools;

public class StdRecordActivity extends BaseActivity implements ApiCallback {
  /**
   * Simple class name (text after the last dot of the full name), used as the log tag by every
   * AppLog call here and in the adapter.
   */
  private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
  /**
   * Labels indexed by the record's numeric "place" field: "3" shows placeNames[3]. Index 0 is the
   * prompt entry, but the adapter hides the place row for "0" and blank, so it never appears. "99"
   * is handled separately as the "other" label.
   */
  private final String[] placeNames = new String[]{"請選擇地點", "操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};
  /**
   * Labels indexed by character position in a record's hsymptom flag string. A '1' at position i
   * adds symptomNames[i]. The last entry is the one that takes hother_memo.
   */
  private final String[] symptomNames = new String[]{"發燒", "昏眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"};
  /**
   * Labels indexed by character position in asymptom. The last entry takes aother_memo when its
   * flag is set.
   */
  private final String[] woundNames = new String[]{"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"};
  /**
   * Labels indexed by character position in bodyparts. Positions 1, 10 and 12 get a
   * left/right/both suffix from eye_memo, hand_memo and foot_memo.
   */
  private final String[] bodyPartNames = new String[]{"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};
  private final String[] actionNames = new String[]{"傷科處理", "冰敷", "熱敷", "休息觀察", "通知家長", "家長帶回", "校方送醫", "衛生教育", "處理其他"};
  private final String[] durationNames = new String[]{"請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘", "1小時", "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"};

  private ImageView imgStdPic;
  private AlleTextView tvStdName, tvStdSex, tvStdClass;
  private AlleTextView tvStdCount;
  private RecyclerView recyclerView;
  private LinearLayout personalDiseaseBg, historyLayout;
  private AlleTextView tvPersonalDisease, tvHistory, tvNoData;
  private FlexboxLayout diseaseBg;
  /**
   * Student key sent by every request and used for the StudentRepository lookups. It must be set
   * by loadStudent before bindStudentInfo, the requests or the pickup logic read it.
   */
  private String pid;

  /**
   * One dialog shared by both loading requests. onSuccess2 and onFailure dismiss it for any API
   * name, so the first reply hides it even while the other request is still pending.
   */
  private ProgressDialog progressDialog;
  /**
   * Created only when bindStudentInfo finds the student. It stays null otherwise, and
   * bindHealthList checks for that.
   */
  private HealthRecordAdapter adapter;

  private AppGlobals appGlobals;
  private UserInfo user;
  private LayoutInflater inflater;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppGlobals.getInstance().pushActivity(this);
    setContentView(R.layout.activity_std_record);

    initData();
  }

  /**
   * The order is required. loadStudent sets pid. bindViews must look up the views before
   * bindStudentInfo writes to them and installs the adapter. checkAuthAndLoad runs last because it
   * may redirect and finish before any request goes out.
   */
  private void initData() {
    appGlobals = AppGlobals.getInstance();
    user = AccountManager.getInstance(this).getCurrentUser();
    progressDialog = new ProgressDialog(this);

    inflater = LayoutInflater.from(this);

    loadStudent();
    bindViews();
    setupNavBar();
    bindStudentInfo();  // 從 StudentRepository 補人員資訊和大頭貼
    checkAuthAndLoad();
  }

  /**
   * Parent accounts take pid from their own student via getStudent(int); other roles read the
   * "pid" extra. A "stdid" extra then overrides pid for any role.
   */
  private void loadStudent() {
    // pid 由 intent extra "pid" 傳入，或從 StudentRepository 查本地學生資料
    Intent intent = getIntent();

    if (user.getRole().equals("par")) {
      // 家長身分：從本地學生快取取 pid
      String stdid = user.getStudentId();
      // The parent's student id must be a numeric string; Integer.parseInt runs outside any try
      // here.
      StudentInfo studentInfo = StudentRepository.getInstance(this).getStudent(Integer.parseInt(stdid));
      if (studentInfo == null) {
        // The dialog can't be cancelled, so confirming it is the only way out, and that finishes
        // the activity. Execution still returns from here with pid left unset.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage("找不到學生資料。")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    finish();
                  }
                }).show();
      } else {
        pid = studentInfo.getPid();
      }
    } else {
      // A missing extra gives an empty string rather than null, so pid.isEmpty() checks elsewhere
      // catch this case.
      pid = intent.hasExtra("pid") ? intent.getStringExtra("pid") : "";
    }

    // The int extra defaults to 0 if absent. If the lookup returns null, the NullPointerException
    // from getPid is caught and printed, and pid keeps its earlier value.
    if (getIntent().hasExtra("stdid")) {
      try {
        int stdid = getIntent().getIntExtra("stdid", 0);
        StudentInfo studentInfo = StudentRepository.getInstance(this).getStudent(stdid);
        pid = studentInfo.getPid();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Looks the student up by pid rather than by stdid. When nothing is found it shows the closing
   * dialog and returns before the adapter exists, so later list replies skip binding.
   */
  private void bindStudentInfo() {
    // 從 StudentRepository 取得學生資料以顯示頭像和基本資訊
    StudentRepository studentRepo = StudentRepository.getInstance(this);
    StudentInfo studentInfo = studentRepo.findByPid(pid);

    if (studentInfo == null) {
      new AlertDialog.Builder(this)
          .setTitle(getString(R.string.notice))
          .setMessage("找不到學生資料。")
          .setCancelable(false)
          .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          })
          .show();
      return;
    }

    Integer stdid = Integer.valueOf(studentInfo.getStdId());
    String stdyear = studentInfo.getYear();
    String stdclassno = studentInfo.getClassNo();
    String stdno = studentInfo.getSeatNo();
    String stdname = studentInfo.getName();
    String stdsex = studentInfo.getSex();

    // 大頭貼
    AvatarLoader.loadStdPhoto(imgStdPic, user.getSchoolNo(), stdid);

    tvStdName.setText(stdname);
    tvStdClass.setText(String.format("%s年%s班%s號", stdyear, stdclassno, stdno));

    // Only "1" gets the male label and blue; every other value falls to the female label and pink.
    if (stdsex.equals("1")) {
      tvStdSex.setText("男");
      tvStdSex.setTextColor(Color.parseColor("#c7e7fe"));
    } else {
      tvStdSex.setText("女");
      tvStdSex.setTextColor(Color.parseColor("#ff769b"));
    }

    // Starts empty. bindHealthList later swaps in the fetched records through setItems.
    adapter = new HealthRecordAdapter(this, new ArrayList<>());
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);
  }

  private void bindViews() {
    imgStdPic = findViewById(R.id.img_std_pic);
    tvStdName = findViewById(R.id.tv_std_name);
    tvStdSex = findViewById(R.id.tv_std_sex);
    tvStdClass = findViewById(R.id.tv_std_class);
    tvStdCount = findViewById(R.id.tv_std_count);
    diseaseBg = findViewById(R.id.diseaseBgView);
    personalDiseaseBg = findViewById(R.id.personalDiseaseBgView);
    historyLayout = findViewById(R.id.linear_history);
    tvPersonalDisease = findViewById(R.id.personalDisease);
    tvHistory = findViewById(R.id.tv_history);
    tvNoData = findViewById(R.id.noData);
    recyclerView = findViewById(R.id.recyclerView);
  }

  /**
   * Builds the top bar with a back chevron that calls onBackClicked and a title from
   * HealthDataHelper.
   */
  private void setupNavBar() {
    NavigationBar navLeft = NavigationBar.newInstance();
    navLeft.setLeftView(NavigationBar.createButton(
        this,
        R.drawable.icon_chevron_left,
        null,
        null, -1,
        this::onBackClicked));
    navLeft.setTitle(HealthDataHelper.getInstance().getTitle(this, true));

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // Adds the bar when the container is empty and replaces it otherwise, so repeated calls never
    // stack bars. commitAllowingStateLoss avoids the exception thrown when state was already
    // saved.
    if (fm.findFragmentById(R.id.modeltopLayout) == null) {
      ft.add(R.id.modeltopLayout, navLeft);
      ft.commitAllowingStateLoss();
    } else {
      ft.replace(R.id.modeltopLayout, navLeft);
      ft.commitAllowingStateLoss();
    }
  }

  public void goBack() {
    finish();
  }

  private void onBackClicked(View view) {
    goBack();
  }

  /** 接回申請已送出後的訊息提示 */
  private void showTakebackPendingMsg(View v) {
    StyledDialogBuilder.with(this)
        .setMessageText("接回申請已送出，請至「校園出入」查看審核是否通過、領取通行證。")
        .setConfirmButton("確定", null)
        .show();
  }

  /** 接回申請送出成功後：停用 banner 點擊、更新 banner 文字、重新整理列表 */
  private void onTakebackSent(LinearLayout pickupBannerLayout, AlleTextView pickupBannerText) {
    // Dropping the click listener stops a second application from the same banner. The reload from
    // requestHealthAcc then rebuilds the banner from the server's updated par_takeback.
    pickupBannerLayout.setOnClickListener(null);
    if (pickupBannerText != null) {
      pickupBannerText.setText("已送出接回申請");
    }
    requestHealthAcc();
  }

  /** 開啟家長接回申請 Dialog */
  private void openTakebackDialog(JSONObject pendingPickup, String stdId, LinearLayout pickupBannerLayout, AlleTextView pickupBannerText, View v) {
    // The dialog gets the payload from findPendingPickup, the student id and pid. Its completion
    // callback runs onTakebackSent with this banner's views.
    new PickupDialog(this, pendingPickup, stdId, pid,
        () -> onTakebackSent(pickupBannerLayout, pickupBannerText))
        .show();
  }

  /**
   * Both auth levels are computed with a flag for parent role, but only web_health_auth decides
   * anything here. The std_health value is only logged.
   */
  private void checkAuthAndLoad() {
    int std_health_auth = HealthDataHelper.getAuthLevel(this, "stdhealth", user.getRole().equals("par"));
    int web_health_auth = HealthDataHelper.getAuthLevel(this, "web-health", user.getRole().equals("par"));
    AppLog.debug(tag, "std_health_auth = " + std_health_auth);
    AppLog.debug(tag, "web_health_auth = " + web_health_auth);

    // A parent with web-health access is sent to HealthPlayActivity with the same pid, and this
    // screen finishes before any request. Opening with the "fromMsg" extra set to true skips the
    // redirect.
    if (user.getRole().equals("par") && web_health_auth > 0) {
      if (!getIntent().getBooleanExtra("fromMsg", false)) {
        Intent intent = new Intent(this, HealthPlayActivity.class);
        intent.putExtra("pid", pid);
        startActivity(intent);
        finish();
        return;
      }
    }

    // Both requests are in flight at once, and their replies may arrive in either order.
    requestEmgContact();
    requestHealthAcc();
  }

  /**
   * Shows the server's total count from extra. It then walks the records, sending at most one read
   * mark per record, and passes every record to the adapter in server order.
   */
  private void bindHealthList(final JSONArray para, final JSONObject extra) {
    String totalcount = extra.optString("totalcount");
    tvStdCount.setText(totalcount);

    List<JSONObject> listData = new ArrayList<>();

    for (int i = 0; i < para.length(); i++) {
      JSONObject item = para.optJSONObject(i);
      int id = item.optInt("id");
      String par_noti_readtime = item.optString("par_readtime");
      String dir_noti_readtime = item.optString("dir_readtime");
      String prn_noti_readtime = item.optString("prn_readtime");
      String tl_noti_readtime = item.optString("tl_readtime");
      String tea_noti_readtime = item.optString("tea_readtime");

      // The else-if chain sends the first branch whose role test and blank read time both hold. A
      // director with dir_readtime already set fails that branch and can still reach later ones.
      // If isTeacher() is true and tea_readtime is blank, that record gets "teacher_read".
      if (user.getRole().equals("par") && StringUtil.isBlank(par_noti_readtime)) {
        requestMarkRead(id, "parent_read");
      } else if (HealthDataHelper.dirPosName.equals(user.getPosName()) && StringUtil.isBlank(dir_noti_readtime)) {
        requestMarkRead(id, "director");
      } else if (user.getPosName().equals("校長") && StringUtil.isBlank(prn_noti_readtime)) {
        requestMarkRead(id, "principle");
      } else if (HealthDataHelper.tlPosName.equals(user.getPosName()) && StringUtil.isBlank(tl_noti_readtime)) {
        requestMarkRead(id, "teamleader");
      } else if (AccountManager.getInstance().isTeacher() && StringUtil.isBlank(tea_noti_readtime)) {
        requestMarkRead(id, "teacher_read");
      }

      listData.add(item);
    }

    // Skipped when bindStudentInfo found no student and never created the adapter.
    if (adapter != null) adapter.setItems(listData);
  }

  /** 找出今日護理師通知家長帶回的紀錄，組成接回申請資料 */
  private JSONObject findPendingPickup(JSONArray para) {
    if (para == null) return null;
    try {
      String today = DateTools.currentTimestamp(8);
      for (int i = 0; i < para.length(); i++) {
        JSONObject item = para.optJSONObject(i);
        if (item == null) continue;

        String msymptom = item.optString("msymptom");
        // Position 5 of msymptom is the take-back flag. The length check guards charAt, so
        // "000001" qualifies and "00000" does not.
        boolean homeTakeback = msymptom.length() > 5 && msymptom.charAt(5) == '1';
        boolean unread = "1".equals(item.optString("status"));
        String dates = item.optString("dates");
        // Compares the first eight characters of the record's dates with the eight-character
        // current timestamp, after a length check.
        boolean isToday = dates.length() >= 8 && dates.substring(0, 8).equals(today);

        if (!homeTakeback || !unread || !isToday) continue;

        // 從 StudentRepository 取得學生年班號
        StudentInfo studentInfo = StudentRepository.getInstance(this).findByPid(pid);
        if (studentInfo == null) {
          AppLog.warn(tag, "detectPendingPickup: 查無學生 pid=" + pid);
          continue;
        }
        if (studentInfo.getStdId() == null) {
          AppLog.warn(tag, "detectPendingPickup: 學生無 stdid, pid=" + pid);
          continue;
        }
        String stdyear = studentInfo.getYear();
        String stdclassno = studentInfo.getClassNo();

        // TeacherClassStore：用年班號對應到班導
        String classkey = stdyear + stdclassno;
        String teaId = "";
        String teacherName = "";
        ClassInfo classInfo = TeacherClassStore.getInstance(this).findByClassId(classkey);
        if (classInfo != null) {
          // A teacher id of 0 is treated as absent, so teaId stays empty and the record is skipped
          // below.
          if (classInfo.getTeaid() != 0) teaId = String.valueOf(classInfo.getTeaid());
          teacherName = classInfo.getTeaname();
        }

        if (teaId.isEmpty()) {
          AppLog.warn(tag, "detectPendingPickup: 查無導師 teaid, classid=" + classkey);
          continue;
        }

        // The visitor is the class teacher. The applicant fields come from the signed-in user.
        // health_id links back to the record, and par_takeback is carried along for
        // bindPickupBanner.
        JSONObject pending = new JSONObject();
        pending.put("visitor_id", teaId);
        pending.put("visitor_name", teacherName);
        pending.put("person_schno", user.getSchoolNo());
        pending.put("idno", user.getIdno());
        pending.put("name", user.getName());
        pending.put("phone", user.getMobile());
        pending.put("stdname", item.optString("stdname"));
        pending.put("stdid", String.valueOf(studentInfo.getStdId()));
        pending.put("health_id", item.optString("id"));
        pending.put("reason", buildReason(item));
        pending.put("par_takeback", item.optString("par_takeback"));
        pending.put("nurse_idno", item.optString("con_user"));
        return pending;
      }
    } catch (Exception e) {
      AppLog.error(tag, "detectPendingPickup error", e);
    }
    return null;
  }

  /** 拼接健康紀錄的症狀/受傷部位做為接回原因（上限 480 字） */
  private String buildReason(JSONObject item) {
    List<String> parts = new ArrayList<>();
    String h = item.optString("hsymptom");
    for (int i = 0; i < HealthDataHelper.innerSymptomNames.length && i < h.length(); i++) {
      if (h.charAt(i) == '1') parts.add(HealthDataHelper.innerSymptomNames[i]);
    }
    String a = item.optString("asymptom");
    for (int i = 0; i < HealthDataHelper.outerSymptomNames.length && i < a.length(); i++) {
      if (a.charAt(i) == '1') parts.add(HealthDataHelper.outerSymptomNames[i]);
    }
    StringBuilder sb = new StringBuilder();
    if (!parts.isEmpty()) {
      sb.append(TextUtils.join("、", parts));
    }
    // 加入身體部位
    String bp = item.optString("bodyparts");
    List<String> bpParts = new ArrayList<>();
    for (int i = 0; i < HealthDataHelper.bodyPartNames.length && i < bp.length(); i++) {
      if (bp.charAt(i) == '1') bpParts.add(HealthDataHelper.bodyPartNames[i]);
    }
    if (!bpParts.isEmpty()) {
      sb.append("（").append(TextUtils.join("、", bpParts)).append("）");
    }
    // The fallback text is used only when there are neither symptoms nor body parts. The nurse
    // memo is still appended after it.
    if (sb.length() == 0) {
      sb.append("護理師通知家長帶回");
    }
    // 加入醫護備註
    String memos = item.optString("memos");
    if (memos != null && !memos.trim().isEmpty()) {
      sb.append("\n醫護叮嚀：").append(memos.trim());
    }
    String reason = sb.toString();
    // Truncation counts UTF-16 chars and happens after the memo is added, so a long memo is cut
    // first.
    if (reason.length() > 480) reason = reason.substring(0, 480);
    return reason;
  }

  /** 顯示家長待辦 banner */
  private void showPickupBanner(JSONArray para) {
    LinearLayout banner = findViewById(R.id.pickup_banner_layout);
    AlleTextView bannerText = findViewById(R.id.pickup_banner_text);
    if (banner == null) return;
    if (pid == null || pid.isEmpty() || user == null || !"par".equals(user.getRole())) {
      banner.setVisibility(View.GONE);
      return;
    }
    if (!HealthUtil.isSpecialAccount(this)) {
      banner.setVisibility(View.GONE);
      return;
    }
    JSONObject pending = findPendingPickup(para);
    if (pending == null) {
      banner.setVisibility(View.GONE);
      return;
    }
    bindPickupBanner(pending, banner, bannerText);
  }

  /** 綁定 banner 點擊事件與文字 */
  private void bindPickupBanner(JSONObject pending, LinearLayout banner, AlleTextView bannerText) {
    String stdId = pending.optString("stdid");
    String parTakeback = pending.optString("par_takeback");

    // "0" hides the banner. A 14-character value shows the already-applied text with an info
    // dialog. Any other value, including empty, offers the pickup dialog.
    if ("0".equals(parTakeback)) {
      banner.setVisibility(View.GONE);
      return;
    }

    banner.setVisibility(View.VISIBLE);
    if (parTakeback != null && parTakeback.length() == 14) {
      if (bannerText != null) bannerText.setText("已申請接回，請至「校園出入」查看是否通過");
      banner.setOnClickListener(v -> showTakebackPendingMsg(v));
    } else {
      if (bannerText != null) bannerText.setText("護理師通知家長帶回，點此確認接回並填寫到校時間");
      banner.setOnClickListener(v -> openTakebackDialog(pending, stdId, banner, bannerText, v));
    }
  }

  /**
   * A non-cancellable error dialog. Its confirm button has a null listener, so pressing it just
   * dismisses the dialog.
   */
  private void showError(String title, String errorMessage) {
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(errorMessage)
        .setCancelable(false)
        .setPositiveButton(R.string.confirm, null)
        .show();
  }

  /**
   * Sends pid under the key "idno". The reply arrives in onSuccess2 as "get_emg_contact" and fills
   * the disease and history boxes.
   */
  private void requestEmgContact() {
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    String api = "get_emg_contact";
    String apiUrl = "web-stdhealth/service/oauth_data/emg_contact/select";
    String webUrlBase = appGlobals.getTargetUrlBase();
    JSONObject load = new JSONObject();

    try {
      load.put("idno", pid);
    } catch (Exception e) {
      e.printStackTrace();
    }

    AppLog.debug(tag, "data = " + load);

    ApiRequest3 apiReq = new ApiRequest3(this);
    apiReq.request(api, webUrlBase, apiUrl, load, appGlobals.getAccessToken());
  }

  /**
   * Asks for records from 30 days before semester start to the later of semester end plus 30 days
   * or today. It is also called after a pickup is sent and after a mark-read reply of "1".
   */
  private void requestHealthAcc() {
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();

    String api = "get_health_acc";
    String apiUrl = "web-stdhealth/service/oauth_data/health_acc/select";
    String webUrlBase = appGlobals.getTargetUrlBase();
    JSONObject load = new JSONObject();

    try {
      SemesterStore semesterStore = SemesterStore.getInstance(this);
      // If no matching semester is found, getSemStart throws here. The exception is caught after
      // method, schyears, sem and pid are already set, and the request is still sent without
      // dates.
      SemesterTerm semester = semesterStore.findByYearAndTerm(user.getSchoolYear(), user.getSemester());

      load.put("method", "getAppList");
      load.put("schyears", user.getSchoolYear());
      load.put("sem", user.getSemester());
      load.put("pid", pid);
      load.put("sdate", DateTools.addDays(semester.getSemStart(), -30));

      // 結束時間取學期結束後 30 天與今日較晚者
      String edate = DateTools.addDays(semester.getSemEnd(), 30);
      String now = DateTools.currentTimestamp(8);

      // The two dates are compared as strings, which orders correctly only when both use the same
      // fixed-width digit format. If semester end plus 30 days is earlier than today, today is
      // sent.
      if (edate.compareTo(now) < 0) {
        load.put("edate", now);
      } else {
        load.put("edate", edate);
      }

      load.put("noti_readtime", "1");
    } catch (Exception e) {
      e.printStackTrace();
    }

    AppLog.debug(tag, "data = " + load);

    ApiRequest3 apiReq = new ApiRequest3(this);
    apiReq.request(api, webUrlBase, apiUrl, load, appGlobals.getAccessToken());
  }

  /**
   * Sends no progress dialog. type selects which role's read or sign time the server records:
   * "parent_read", "director", "principle", "teamleader", "teacher_read" or "parent_sign". A reply
   * value of "1" triggers a full reload in onSuccess2.
   */
  private void requestMarkRead(int id, String type) {
    String api = "update_health_acc";
    String apiUrl = "web-stdhealth/service/oauth_data/health_acc/update";
    String webUrlBase = appGlobals.getTargetUrlBase();
    JSONObject load = new JSONObject();

    try {
      load.put("method", "read");
      load.put("id", id);
      load.put("idno", user.getIdno());
      load.put("type", type);
      load.put("name", user.getName());
      load.put("_posname", user.getPosName());
    } catch (Exception e) {
      e.printStackTrace();
    }

    AppLog.debug(tag, "data = " + load);

    ApiRequest3 apiReq = new ApiRequest3(this);
    apiReq.request(api, webUrlBase, apiUrl, load, appGlobals.getAccessToken());
  }

  /**
   * Inflates a custom dialog with a white, rounded background.
   */
  private void showInfoDialog(String title, String info) {
    View layout = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setView(layout);

    LinearLayout dialogBgView = layout.findViewById(R.id.layout);
    AlleTextView tvTitle = layout.findViewById(R.id.title);
    AlleTextView tvInfo = layout.findViewById(R.id.context);
    AlleTextView btnOkay = layout.findViewById(R.id.enterBtn);

    ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(60.0F).applyTo(dialogBgView);

    // The dialog is created before the button listener so the listener can capture it and dismiss
    // it.
    AlertDialog dialog = builder.create();

    tvTitle.setText(title);
    tvInfo.setText(info);
    btnOkay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  @Override
  public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray para) {
    // 解析api回來的資料
    AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

    // Dismissed before dispatch for every API name, including mark-read replies, which never
    // showed it.
    progressDialog.dismiss();
    switch (ApiName) {
      case "get_emg_contact":
        // A missing first element becomes an empty object, so both fields read as "" and their
        // sections hide.
        JSONObject data = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);
        String diseaseHistory = data.optString("disease");
        if (StringUtil.isBlank(diseaseHistory)) {
          personalDiseaseBg.setVisibility(View.GONE);
        } else {
          personalDiseaseBg.setVisibility(View.VISIBLE);
          tvPersonalDisease.setText(diseaseHistory);
        }

        String history = data.optString("history");
        if (StringUtil.isBlank(history)) {
          historyLayout.setVisibility(View.GONE);
        } else {
          historyLayout.setVisibility(View.VISIBLE);
          tvHistory.setText(history);
        }

        // The outer box hides only when both the disease and history sections are hidden.
        if (personalDiseaseBg.getVisibility() == View.GONE && historyLayout.getVisibility() == View.GONE) {
          diseaseBg.setVisibility(View.GONE);
        } else {
          diseaseBg.setVisibility(View.VISIBLE);
        }

        break;
      case "get_health_acc":
        // With no records the empty-state label shows, while the list keeps its earlier
        // visibility. The banner is still evaluated; an empty array yields no pending record, so
        // it hides.
        if (para.length() > 0) {
          tvNoData.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);

          bindHealthList(para, extra);
        } else {
          tvNoData.setVisibility(View.VISIBLE);
        }

        // 家長待辦 banner
        showPickupBanner(para);
        break;
      case "update_health_acc":
        // Only a first element whose "value" is "1" reloads the list. Other replies change
        // nothing.
        if (para.length() > 0) {
          JSONObject jobj = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);
          String value = jobj.optString("value");

          if ("1".equals(value)) {
            requestHealthAcc();
          }
        }
        break;
    }
  }

  @Override
  public void onFailure(String ApiName, String returnCode, JSONObject extra) {
    AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + extra);
    try {
      progressDialog.dismiss();
      String msg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
      msg = msg.substring(msg.indexOf(":") + 1);
      showError(getString(R.string.error), msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Inner, non-static adapter with one view type. It reads the activity's user, label arrays, tag
   * and requestMarkRead directly.
   */
  public class HealthRecordAdapter extends RecyclerView.Adapter {
    private Context context;
    private final LayoutInflater inflater;
    private List<JSONObject> items;

    public HealthRecordAdapter(Context context, List<JSONObject> list) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      this.items = list;
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setItems(List<JSONObject> mlist) {
      items = mlist;
      notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
      final SessionHolder sessionholder = (SessionHolder) holder;

      JSONObject item = items.get(position);
      final int id = item.optInt("id");
      final String stdyear = item.optString("stdyear");
      final String stdclassno = item.optString("stdclassno");
      final String stdno = item.optString("stdno");
      final String pid = item.optString("pid");
      final String dates = item.optString("reg_dates");
      // An empty place becomes "0", which hides the place row below.
      final String place = item.optString("place").equals("") ? "0" : item.optString("place");
      final String bodyparts = item.optString("bodyparts");
      final String hsymptom = item.optString("hsymptom");
      final String hother_memo = item.optString("hother_memo");
      final String asymptom = item.optString("asymptom");
      final String aother_memo = item.optString("aother_memo");
      final String msymptom = item.optString("msymptom");
      final String heat = item.optString("heat");
      final String leaveTime = item.optString("leave_time");
      final String memos = item.optString("memos");

      final String par_noti = item.optString("par_noti", "0");
      final String par_notitime = item.optString("par_notitime");
      final String par_read = item.optString("par_readtime");
      final String par_sign = item.optString("par_signtime");
      final String par_noti_readtime = item.optString("par_noti_readtime");

      final String tea_noti = item.optString("tea_noti", "0");
      final String tea_notitime = item.optString("tea_notitime");
      final String tea_read = item.optString("tea_readtime");
      final String tea_sign = item.optString("tea_signtime");
      final String tea_noti_readtime = item.optString("tea_noti_readtime");

      final String tl_noti = item.optString("tl_noti", "0");
      final String tl_notitime = item.optString("tl_notitime");
      final String tl_read = item.optString("tl_readtime");
      final String tl_noti_readtime = item.optString("tl_noti_readtime");

      final String dir_noti = item.optString("dir_noti", "0");
      final String dir_notitime = item.optString("dir_notitime");
      final String dir_read = item.optString("dir_readtime");
      final String dir_noti_readtime = item.optString("dir_noti_readtime");

      final String prn_noti = item.optString("prn_noti", "0");
      final String prn_notitime = item.optString("prn_notitime");
      final String prn_read = item.optString("prn_readtime");
      final String prn_noti_readtime = item.optString("prn_noti_readtime");

      final String history = item.optString("history");
      final String eyeMemo = item.optString("eye_memo", "00");
      final String handMemo = item.optString("hand_memo", "00");
      final String footMemo = item.optString("foot_memo", "00");
      final String restStatus = item.optString("rest_status", "0");
      final String photoPath = item.optString("photo_paths");
      final String parAttention = item.optString("par_attention");
      final String replyIdno = item.optString("reply_idno");
      final String replyTime = item.optString("reply_time");

      String memo = "";
      if (!"".equals(item.optString("place_memo"))) {
        memo = String.format("(%s)", item.optString("place_memo"));
      }

      AppLog.debug(tag, String.format("%s:%s,%s,%s,%s", (position + 1), par_read, par_noti_readtime, tea_read, tea_noti_readtime));

      sessionholder.tvTime.setText(DateTools.formatDate(dates, "YYY-MM-dd(E)HH:mm"));

      // Any value other than blank, "0" or "99" is parsed and used as a direct index into
      // placeNames.
      if (StringUtil.isBlank(place) || place.equals("0")) {
        sessionholder.linearPlace.setVisibility(View.GONE);
      } else if (place.equals("99")) {
        sessionholder.linearPlace.setVisibility(View.VISIBLE);
        sessionholder.tvPlace.setText("其他" + memo);
      } else {
        sessionholder.linearPlace.setVisibility(View.VISIBLE);
        sessionholder.tvPlace.setText(placeNames[Integer.parseInt(place)] + memo);
      }

      String hStr = "";
      // hsymptom may be no longer than symptomNames. The memo follows only the final flag:
      // "10000000000001" with memo "x" gives symptomNames[0], then symptomNames[13] with "(x)".
      for (int i = 0; i < hsymptom.length(); i++) {
        if (hsymptom.charAt(i) == '1') {
          hStr = hStr.concat(String.format("、%s", symptomNames[i]));
          if (i == hsymptom.length() - 1 && !StringUtil.isBlank(hother_memo)) {
            hStr = hStr.concat(String.format("(%s)", hother_memo));
          }
        }
      }

      if (StringUtil.isBlank(hStr)) {
        sessionholder.linearHSymptom.setVisibility(View.GONE);
      } else {
        sessionholder.linearHSymptom.setVisibility(View.VISIBLE);
        // substring(1) removes the leading "、" that each appended item begins with.
        sessionholder.tvHSymptom.setText(hStr.substring(1));
      }

      String aStr = "";
      // Works the same way as the hsymptom loop, using woundNames and aother_memo.
      for (int i = 0; i < asymptom.length(); i++) {
        if (asymptom.charAt(i) == '1') {
          aStr = aStr.concat(String.format("、%s", woundNames[i]));
          if (i == asymptom.length() - 1 && !StringUtil.isBlank(aother_memo)) {
            aStr = aStr.concat(String.format("(%s)", aother_memo));
          }
        }
      }

      if (StringUtil.isBlank(aStr)) {
        sessionholder.linearASymptom.setVisibility(View.GONE);
      } else {
        sessionholder.linearASymptom.setVisibility(View.VISIBLE);
        sessionholder.tvASymptom.setText(aStr.substring(1));
      }

      String bStr = "";
      for (int i = 0; i < bodyparts.length(); i++) {
        if (bodyparts.charAt(i) == '1') {
          bStr = bStr.concat(String.format("、%s", bodyPartNames[i]));

          // For eyes, upper limbs and lower limbs, the two-character memo "10" means left, "01"
          // right and "11" both. The default "00" adds no suffix.
          if (i == 1) {
            if (eyeMemo.equals("10")) {
              bStr = bStr.concat("(左眼)");
            } else if (eyeMemo.equals("01")) {
              bStr = bStr.concat("(右眼)");
            } else if (eyeMemo.equals("11")) {
              bStr = bStr.concat("(雙眼)");
            }
          } else if (i == 10) {
            if (handMemo.equals("10")) {
              bStr = bStr.concat("(左上肢)");
            } else if (handMemo.equals("01")) {
              bStr = bStr.concat("(右上肢)");
            } else if (handMemo.equals("11")) {
              bStr = bStr.concat("(雙上肢)");
            }
          } else if (i == 12) {
            if (footMemo.equals("10")) {
              bStr = bStr.concat("(左下肢)");
            } else if (footMemo.equals("01")) {
              bStr = bStr.concat("(右下肢)");
            } else if (footMemo.equals("11")) {
              bStr = bStr.concat("(雙下肢)");
            }
          }
        }
      }

      if (StringUtil.isBlank(bStr)) {
        sessionholder.linearBodyparts.setVisibility(View.GONE);
      } else {
        sessionholder.linearBodyparts.setVisibility(View.VISIBLE);
        sessionholder.tvBodyparts.setText(bStr.substring(1));
      }

      // The take-back check below looks for a fixed label inside this generated text, so it
      // depends on HealthDataHelper's wording.
      String msymptomStr = HealthDataHelper.getMsymptomText(StdRecordActivity.this, item);
      if (StringUtil.isBlank(msymptomStr)) {
        sessionholder.msymptomBg.setVisibility(View.GONE);
      } else {
        sessionholder.msymptomBg.setVisibility(View.VISIBLE);
        sessionholder.tvMsymptom.setText(msymptomStr);
      }

      String bodyStateStr = HealthDataHelper.getBodyStateText(item);
      if (StringUtil.isBlank(bodyStateStr)) {
        sessionholder.bodyStateBg.setVisibility(View.GONE);
      } else {
        sessionholder.bodyStateBg.setVisibility(View.VISIBLE);
        sessionholder.tvBodyState.setText(bodyStateStr);
      }

      // Take-back records show the parent outcome from par_takeback: "0" shows refusal, any other
      // non-empty value is formatted as a time, and empty hides the line.
      if (msymptomStr.contains("家長帶回")) {
        String parTakeback = item.optString("par_takeback");

        if (parTakeback != null && !parTakeback.isEmpty()) {
          if ("0".equals(parTakeback)) {
            sessionholder.tvLeaveTime.setVisibility(View.VISIBLE);
            sessionholder.tvLeaveTime.setText("家長不同意帶回");
          } else {
            sessionholder.tvLeaveTime.setVisibility(View.VISIBLE);
            sessionholder.tvLeaveTime.setText(DateTools.formatDate(parTakeback, "於 HH:mm 由家長帶回"));
          }
        } else {
          sessionholder.tvLeaveTime.setVisibility(View.GONE);
        }
      } else if (StringUtil.isBlank(leaveTime) || leaveTime.startsWith("0000", 8)) {
        sessionholder.tvLeaveTime.setVisibility(View.GONE);
      } else {
        sessionholder.tvLeaveTime.setVisibility(View.VISIBLE);
        sessionholder.tvLeaveTime.setText(DateTools.formatDate(leaveTime, "於 HH:mm 離開健康中心"));

        if (!StringUtil.isBlank(restStatus) && "1".equals(restStatus)) {
          sessionholder.tvLeaveTime.setText("預計" + sessionholder.tvLeaveTime.getText().toString());
        }
      }

      if (StringUtil.isBlank(memos)) {
        sessionholder.linearMemo.setVisibility(View.GONE);
        sessionholder.tvMemo.setVisibility(View.GONE);
      } else {
        sessionholder.linearMemo.setVisibility(View.VISIBLE);
        sessionholder.tvMemo.setVisibility(View.VISIBLE);
        sessionholder.tvMemo.setText(memos);
      }

      String replyStr = HealthDataHelper.getReplyText(context, replyIdno, replyTime);
      // Reply info is hidden for parent and student roles and when HealthDataHelper returns blank
      // text.
      if ("par".equals(user.getRole()) || "std".equals(user.getRole()) || StringUtil.isBlank(replyStr)) {
        sessionholder.replyUser.setVisibility(View.GONE);
      } else {
        sessionholder.replyUser.setVisibility(View.VISIBLE);
        sessionholder.replyUser.setText(replyStr);
      }

      // A par_attention of "1" tints the row and shows the badge. The else branch resets both,
      // because recycled rows may carry the tint.
      if (parAttention.equals("1")) {
        sessionholder.layout.setBackgroundColor(Color.parseColor("#FFD2D2"));
        sessionholder.tvParAttention.setVisibility(View.VISIBLE);
      } else {
        sessionholder.layout.setBackgroundColor(Color.WHITE);
        sessionholder.tvParAttention.setVisibility(View.GONE);
      }

      // Parents see no notification panel, only a sign button until par_signtime is set. A tap
      // sends "parent_sign", and the "1" reply reloads the list so the row then shows the signed
      // label.
      if (user.getRole().equals("par")) { // 家長身分
        sessionholder.linearNoti.setVisibility(View.GONE);

        if (StringUtil.isBlank(par_sign)) {
          sessionholder.tvSign.setVisibility(View.VISIBLE);
          sessionholder.tvParNoti.setVisibility(View.GONE);

          sessionholder.tvSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              requestMarkRead(id, "parent_sign");
            }
          });
        } else {
          sessionholder.tvSign.setVisibility(View.GONE);
          sessionholder.tvParNoti.setVisibility(View.VISIBLE);
          sessionholder.tvParNoti.setText("已簽");
        }
      } else { // 教職員身分
        // Staff see one row per notified role: parent, teacher, team leader, director and
        // principal. Each row is visible only when its noti flag is "1". The bell variant depends
        // on whether a notify time exists, and the label reads from either readtime field.
        sessionholder.linearNoti.setVisibility(View.VISIBLE);
        sessionholder.tvSign.setVisibility(View.GONE);

        // 通知家長狀態
        if (par_noti.equals("1")) {
          sessionholder.linearParNoti.setVisibility(View.VISIBLE);
        } else {
          sessionholder.linearParNoti.setVisibility(View.GONE);
        }

        if (StringUtil.isBlank(par_notitime)) {
          sessionholder.imgParNoti.setImageResource(R.drawable.icon_bell_yellow4);
        } else {
          sessionholder.imgParNoti.setImageResource(R.drawable.icon_bell_yellow3);
        }

        // For parent and teacher, a sign time upgrades the read label to signed. The other three
        // roles only ever show read or unread.
        if (!StringUtil.isBlank(par_read) || !StringUtil.isBlank(par_noti_readtime)) { // 家長已經閱讀該次健康訊息
          if (!StringUtil.isBlank(par_sign)) {
            sessionholder.tvParRead.setText("已簽");
          } else {
            sessionholder.tvParRead.setText("已讀");
          }
        } else { // 家長還沒閱讀該次健康訊息
          sessionholder.tvParRead.setText("未讀");
        }

        // 通知老師狀態
        if (tea_noti.equals("1")) {
          sessionholder.linearTeaNoti.setVisibility(View.VISIBLE);
        } else {
          sessionholder.linearTeaNoti.setVisibility(View.GONE);
        }

        if (StringUtil.isBlank(tea_notitime)) {
          sessionholder.imgTeaNoti.setImageResource(R.drawable.icon_bell_yellow4);
        } else {
          sessionholder.imgTeaNoti.setImageResource(R.drawable.icon_bell_yellow3);
        }

        if (!StringUtil.isBlank(tea_read) || !StringUtil.isBlank(tea_noti_readtime)) { // 老師已經閱讀該次健康消息
          if (!StringUtil.isBlank(tea_sign)) {
            sessionholder.tvTeaRead.setText("已簽");
          } else {
            sessionholder.tvTeaRead.setText("已讀");
          }
        } else { // 老師還沒閱讀該次健康訊息
          sessionholder.tvTeaRead.setText("未讀");
        }

        // The team leader and director captions come from HealthDataHelper's position names, the
        // same ones bindHealthList compares against.
        sessionholder.tvTlPosname.setText(HealthDataHelper.tlPosName);

        // 通知小組長狀態
        if (tl_noti.equals("1")) {
          sessionholder.linearTlNoti.setVisibility(View.VISIBLE);
        } else {
          sessionholder.linearTlNoti.setVisibility(View.GONE);
        }

        if (StringUtil.isBlank(tl_notitime)) {
          sessionholder.imgTlNoti.setImageResource(R.drawable.icon_bell_yellow4);
        } else {
          sessionholder.imgTlNoti.setImageResource(R.drawable.icon_bell_yellow3);
        }

        if (!StringUtil.isBlank(tl_read) || !StringUtil.isBlank(tl_noti_readtime)) { // 小組長已經閱讀該次健康消息
          sessionholder.tvTlRead.setText("已讀");
        } else { // 小組長還沒閱讀該次健康訊息
          sessionholder.tvTlRead.setText("未讀");
        }

        sessionholder.tvDirPosname.setText(HealthDataHelper.dirPosName);

        // 通知主任狀態
        if (dir_noti.equals("1")) {
          sessionholder.linearDirNoti.setVisibility(View.VISIBLE);
        } else {
          sessionholder.linearDirNoti.setVisibility(View.GONE);
        }

        if (StringUtil.isBlank(dir_notitime)) {
          sessionholder.imgDirNoti.setImageResource(R.drawable.icon_bell_yellow4);
        } else {
          sessionholder.imgDirNoti.setImageResource(R.drawable.icon_bell_yellow3);
        }

        if (!StringUtil.isBlank(dir_read) || !StringUtil.isBlank(dir_noti_readtime)) { // 主任已經閱讀該次健康消息
          sessionholder.tvDirRead.setText("已讀");
        } else { // 主任還沒閱讀該次健康訊息
          sessionholder.tvDirRead.setText("未讀");
        }

        // 通知校長狀態
        if (prn_noti.equals("1")) {
          sessionholder.linearPrnNoti.setVisibility(View.VISIBLE);
        } else {
          sessionholder.linearPrnNoti.setVisibility(View.GONE);
        }

        if (StringUtil.isBlank(prn_notitime)) {
          sessionholder.imgPrnNoti.setImageResource(R.drawable.icon_bell_yellow4);
        } else {
          sessionholder.imgPrnNoti.setImageResource(R.drawable.icon_bell_yellow3);
        }

        if (!StringUtil.isBlank(prn_read) || !StringUtil.isBlank(prn_noti_readtime)) { // 校長已經閱讀該次健康消息
          sessionholder.tvPrnRead.setText("已讀");
        } else { // 校長還沒閱讀該次健康訊息
          sessionholder.tvPrnRead.setText("未讀");
        }
      }

      // photo_paths is split on commas and one item_photo view is inflated per entry.
      // removeAllViews runs first so a recycled row doesn't pile up earlier photos.
      if (StringUtil.isBlank(photoPath)) {
        sessionholder.linearPhotoLayout.setVisibility(View.GONE);
      } else {
        sessionholder.linearPhotoLayout.setVisibility(View.VISIBLE);
        sessionholder.linearPhoto.removeAllViews();

        String[] imgUrlList = photoPath.split(",");

        for (String photo : imgUrlList) {
          View item2 = inflater.inflate(R.layout.item_photo, null);
          HealthDataHelper.bindPhoto(StdRecordActivity.this, item2, photo);
          sessionholder.linearPhoto.addView(item2);
        }
      }

      // The listener is always attached, but the memo row is hidden when memos is blank, so the
      // dialog only opens with text.
      final String newMemo = memos;
      sessionholder.linearMemo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showInfoDialog(
              DateTools.formatDate(dates, "YYY-MM-dd(E) HH:mm 醫囑小叮嚀"),
              String.format("請注意：%s", newMemo.toString()));
        }
      });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Every row uses the same layout, inflated without attaching because RecyclerView adds it
      // itself.
      View view = inflater.inflate(R.layout.item_std_health_2, parent, false);
      return new SessionHolder(view);
    }

    /**
     * Caches every row view once. The constructor hides tvName, imgSick, imgEnter and tvNoRest,
     * which onBindViewHolder never touches, so they stay hidden. tvParNoti also starts hidden, and
     * only the parent branch shows it.
     */
    class SessionHolder extends RecyclerView.ViewHolder {
      LinearLayout layout;
      LinearLayout linearPlace;
      LinearLayout linearBodyparts;
      LinearLayout msymptomBg;
      LinearLayout bodyStateBg;
      LinearLayout linearNoti;
      LinearLayout linearMemo;
      LinearLayout linearParNoti;
      LinearLayout linearTeaNoti;
      LinearLayout linearDirNoti;
      LinearLayout linearPrnNoti;
      AlleTextView tvName;
      AlleTextView tvTime;
      AlleTextView tvPlace;
      AlleTextView tvBodyparts;
      AlleTextView tvMsymptom;
      AlleTextView tvBodyState;
      AlleTextView tvLeaveTime;
      AlleTextView tvMemo;
      AlleTextView tvParAttention;
      AlleTextView tvSign;
      AlleTextView tvParNoti;
      AlleTextView tvParRead;
      AlleTextView tvTeaRead;
      AlleTextView tvDirPosname;
      AlleTextView tvDirRead;
      AlleTextView tvPrnRead;
      AlleTextView tvNoRest;
      ImageView imgSick;
      ImageView imgParNoti;
      ImageView imgTeaNoti;
      ImageView imgDirNoti;
      ImageView imgPrnNoti;
      ImageView imgEnter;
      LinearLayout linearPhotoLayout;
      LinearLayout linearPhoto;
      LinearLayout linearTlNoti;
      AlleTextView tvTlPosname;
      ImageView imgTlNoti;
      AlleTextView tvTlRead;
      LinearLayout linearHSymptom;
      AlleTextView tvHSymptom;
      LinearLayout linearASymptom;
      AlleTextView tvASymptom;
      AlleTextView replyUser;

      SessionHolder(View view) {
        super(view);

        layout = view.findViewById(R.id.layout);
        linearPlace = view.findViewById(R.id.linear_place);
        linearBodyparts = view.findViewById(R.id.linear_bodyparts);
        msymptomBg = view.findViewById(R.id.tv_msymptom_bgView);
        bodyStateBg = view.findViewById(R.id.bodyStateBgView);
        linearNoti = view.findViewById(R.id.linear_noti);
        linearMemo = view.findViewById(R.id.linear_memo);
        linearParNoti = view.findViewById(R.id.linear_par_noti);
        linearTeaNoti = view.findViewById(R.id.linear_tea_noti);
        linearDirNoti = view.findViewById(R.id.linear_dir_noti);
        linearPrnNoti = view.findViewById(R.id.linear_prn_noti);
        tvName = view.findViewById(R.id.tv_name);
        tvTime = view.findViewById(R.id.tv_time);
        tvPlace = view.findViewById(R.id.tv_place);
        tvBodyparts = view.findViewById(R.id.tv_bodyparts);
        tvMsymptom = view.findViewById(R.id.tv_msymptom);
        tvBodyState = view.findViewById(R.id.tv_bodyState);
        tvLeaveTime = view.findViewById(R.id.tv_leavetime);
        tvMemo = view.findViewById(R.id.tv_memo);
        tvParAttention = view.findViewById(R.id.tv_par_attention);
        tvSign = view.findViewById(R.id.tv_sign);
        tvParNoti = view.findViewById(R.id.tv_par_noti);
        tvParRead = view.findViewById(R.id.tv_par_read);
        tvTeaRead = view.findViewById(R.id.tv_tea_read);
        tvDirPosname = view.findViewById(R.id.tv_dir_posname);
        tvDirRead = view.findViewById(R.id.tv_dir_read);
        tvPrnRead = view.findViewById(R.id.tv_prn_read);
        tvNoRest = view.findViewById(R.id.tv_no_rest);
        imgSick = view.findViewById(R.id.img_sick);
        imgParNoti = view.findViewById(R.id.img_par_noti);
        imgTeaNoti = view.findViewById(R.id.img_tea_noti);
        imgDirNoti = view.findViewById(R.id.img_dir_noti);
        imgPrnNoti = view.findViewById(R.id.img_prn_noti);
        imgEnter = view.findViewById(R.id.img_enter);
        linearPhotoLayout = view.findViewById(R.id.linear_photo_layout);
        linearPhoto = view.findViewById(R.id.linear_photo);
        linearTlNoti = view.findViewById(R.id.linear_tl_noti);
        tvTlPosname = view.findViewById(R.id.tv_tl_posname);
        imgTlNoti = view.findViewById(R.id.img_tl_noti);
        tvTlRead = view.findViewById(R.id.tv_tl_read);
        linearHSymptom = view.findViewById(R.id.innerStatusBgView);
        tvHSymptom = view.findViewById(R.id.innerStatus);
        linearASymptom = view.findViewById(R.id.outerStatusBgView);
        tvASymptom = view.findViewById(R.id.outerStatus);
        replyUser = view.findViewById(R.id.replyUser);

        tvName.setVisibility(View.GONE);
        imgSick.setVisibility(View.GONE);
        tvParNoti.setVisibility(View.GONE);
        imgEnter.setVisibility(View.GONE);
        tvNoRest.setVisibility(View.GONE);
      }
    }
  }
}
