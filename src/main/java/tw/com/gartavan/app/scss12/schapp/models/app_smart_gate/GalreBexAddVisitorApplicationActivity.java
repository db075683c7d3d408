/*
 * Runs a form for filing a visit application to a school. The user picks a region and school, a
 * visit type, entry dates and times, the staff member to see, the party size and vehicle plates,
 * and the form posts the result to the server. Loading is chained: start-up builds the views and
 * requests the school list and the user's mobile number. Picking a school requests its
 * departments, teachers and parking setting, and picking a department fills the teacher choices
 * from the map that response built. Choices are kept partly in fields and partly in view text and
 * tags, and submitApply reads both, validates them in a fixed order and sends one JSON object.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;

import app.core2.AccountManager;

import app.api.ApiRequest3;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;
import app.date.FastDatePicker;
import date.TimeSelectDialog;

import app.galrebex.dialog.GalreBexQuestionDialog;

import api.client.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.listener.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.permission2.PermissionUtil;

import tw.com.gartavan.app.scss12.schapp.models.guard.QRCodeScannerView;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

/**
 * Receives ApiRequest3 responses through onSuccess2 and onFailure, because each ApiRequest3 here
 * is built with this activity as its callback.
 */
public class GalreBexAddVisitorApplicationActivity extends BaseActivity implements ApiCallback {

    /**
     * Takes the class name after its last dot, used as the log tag. For "a.b.Foo", lastIndexOf
     * gives 3, so the result is "Foo". With no dot, -1 + 1 = 0 and the whole name is kept.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private NavigationBar navigationBar;
    private ProgressDialog progressDialog;
    private float marginHalf, margin, marginPlusHalf, marginDouble;
    private UserInfo userProfile;
    /**
     * Role string from the current user. The values "par" and "sch" hide the organisation row,
     * skip its check on submit, and decide who may type a phone number by hand.
     */
    private String userRole = "";

    // 1. 地區
    private LinearLayout selectCityBtn;
    private LinearLayout selectSchoolBtn;
    private AlleTextView cityText;
    private AlleTextView schoolText;

    // 2. 拜訪類型
    private FlexboxLayout visitTypeLayout;
    /**
     * Radio buttons are not in a RadioGroup, so this reference lets onVisitTypeSelected uncheck
     * the previous choice by hand.
     */
    private RadioButton selectedVisitTypeRadio;
    /**
     * Text of the selected radio. It is sent as person_type and mapped through
     * GalreBexStyles.getVisitCategory to choose the date and time fields.
     */
    private String visitType = "";

    // 3. 入校時間
    private LinearLayout enterStartDateBtn, enterTimeBtn, enterEndDateBtn;
    private AlleTextView enterStartDateText, enterTimeText, toText, enterEndDateText;

    // 4. 停留時長
    private LinearLayout stayTimeLayout, stayTimeBtn, stayRangeTimeLayout, stayStartTimeBtn, stayEndTimeBtn;
    private AlleTextView stayTimeText, stayStartTimeText, stayEndTimeText;
    /**
     * Choice items built in initData from stayTimeOptions, each with "text" for display and
     * "value" in minutes, which applyStayTime stores as the text view's tag.
     */
    private JSONArray stayTimeItems;

    // 5. 申請人
    private AlleTextView applyPersonNameText;

    // 6. 手機號碼
    private EditText phoneEditText;

    // 7. 機關單位
    private LinearLayout organizationLayout;
    private EditText organizationEditText;

    // 8. 訪問對象 (依學校選項顯示)
    // 8.1 內部處室
    private LinearLayout selectDeptBtn;
    private AlleTextView deptText;
    private LinearLayout selectVisitPersonBtn;
    private AlleTextView visitPersonText;
    private EditText reasonEditText    ;
    private CheckBox elevatorCheckBox;

    // 9. 同行人數
    private LinearLayout selectPeopleCountBtn;
    private AlleTextView peopleCountText;

    // 10. 同行所有車輛車牌
    private LinearLayout selectCarCountBtn, carNumberListLayout;
    private AlleTextView carCountText;

    // 11. confirm
    private AlleTextView confirmBtn;
    /**
     * scanCardText stays hidden until onActivityResult receives a scanned code.
     */
    private AlleTextView scanCardBtn, scanCardText;

    // 最近訪問
    private AlleTextView recentVisitText;

    // 說明圖示
    private ImageView helpImage;

    /**
     * Hidden in bindViews and shown only by loadParkingSetting when the chosen school's permit is
     * "1".
     */
    private LinearLayout carApplyLayout;

    // 1. 地區
    private JSONArray cityList = new JSONArray();
    /**
     * Copies of cityList's objects with an added "text" key taken from "city", because the choice
     * dialogs display the "text" key.
     */
    private JSONArray cityListWithText = new JSONArray();
    /**
     * Maps a city_id string to the JSONArray of that city's schools. Filled by parseSchools and
     * read by applyCity and applyRecentSchool.
     */
    private Map cityToSchoolsMap = new HashMap();
    /**
     * Schools of the selected city. parseSchools resets it to empty, so pickSchool refuses to open
     * until a city has been chosen.
     */
    private JSONArray schoolList = new JSONArray();
    // 4. 停留時長
    private final String[] stayTimeOptions = {"30分鐘", "1小時", "1.5小時", "2小時", "2.5小時", "3小時以上"};
    // 8.1 內部處室/老師
    private JSONArray deptList = new JSONArray();
    /**
     * Department copies with "text" taken from "dept_name". pickDept offers these, and applyDept
     * reads "dept_id" from the chosen one.
     */
    private JSONArray deptListWithText = new JSONArray();
    /**
     * dept_id of the chosen department. It is blanked by clearDeptAndTeacher and must be non-blank
     * for submitApply to pass.
     */
    private String deptId = "";
    /**
     * Maps a dept_id string to the JSONArray of teachers for the currently loaded school.
     */
    private Map deptToTeachersMap = new HashMap();
    /**
     * Teachers of the chosen department, each given a "text" label by applyDept. parseDepartments
     * resets it to empty.
     */
    private JSONArray teacherList = new JSONArray();
    /**
     * Whole chosen teacher object, read at submit for teaname, posid and posname.
     */
    private JSONObject selectedTeacher = new JSONObject();
    /**
     * teaid of the chosen teacher, sent as visitor_id. It must be non-blank for submitApply to
     * pass.
     */
    private String visitorId = "";
    // 9. 同行人數
    private JSONArray peopleCountList = new JSONArray();
    /**
     * Sent both as the Intent extra and as the startActivityForResult code, and matched again in
     * onActivityResult.
     */
    private final int scanRequestCode = 100;
    // 車牌號碼欄位
    private List<EditText> carNumberFields = new ArrayList<>();
    // 車輛數量選項
    private JSONArray carCountOptions = new JSONArray();
    // 車輛數量上限
    private final int maxCarCount = 10;
    /**
     * Value scanned by QRCodeScannerView, sent as card_number. It stays empty unless a scan result
     * arrives.
     */
    private String cardNumber = "";
    /**
     * Set only when the parking setting response has at least one element.
     */
    private boolean parkingPermitted = false;
    //最近訪問的學校
    private JSONArray recentSchoolList = new JSONArray();

    /**
     * setContentView must run before initState, because bindViews looks up views in that layout.
     * initData runs last because it writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupToolbar later assigns a new NavigationBar to this field. The instance it creates is
        // the one added to the fragment container.
        this.navigationBar = NavigationBar.newInstance();
        this.navigationBar.setupBar(this);

        setContentView(R.layout.activity_smart_gate_add_visitor_application);

        this.initState();
        this.initData();
    }

    /**
     * Order matters: the views must be bound before styles and click listeners are applied to
     * them, because both read the view fields.
     */
    private void initState() {
        this.session = AppGlobals.getInstance();
        this.userProfile = AccountManager.getInstance(this).getCurrentUser();
        this.userRole = this.userProfile.getRole();

        // Created here but replaced by showProgress, which builds a new dialog whenever none is
        // showing.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(getString(R.string.loading));
        this.marginHalf = ViewStyler.with(this).getDimen(R.dimen.margin_half);
        this.margin = ViewStyler.with(this).getDimen(R.dimen.margin);
        this.marginPlusHalf = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);
        this.marginDouble = ViewStyler.with(this).getDimen(R.dimen.margin_double);
        this.bindViews();
        this.applyStyles();
        this.bindClickListeners();
        this.setupToolbar();
    }

    /**
     * Each id must exist in the activity's layout. A missing one leaves a null field that fails
     * later in applyStyles or bindClickListeners.
     */
    private void bindViews() {
        this.selectCityBtn = this.findViewById(R.id.selectCityBtn);
        this.selectSchoolBtn = this.findViewById(R.id.selectSchoolBtn);
        this.cityText = this.findViewById(R.id.cityText);
        this.schoolText = this.findViewById(R.id.schoolText);
        this.visitTypeLayout = this.findViewById(R.id.visitTypeRadioFlexboxLayout);
        this.enterStartDateBtn = this.findViewById(R.id.enterSdateBtn);
        this.enterStartDateText = this.findViewById(R.id.enterSdateText);
        this.enterTimeBtn = this.findViewById(R.id.enterTimeBtn);
        this.enterTimeText = this.findViewById(R.id.enterTimeText);
        this.toText = this.findViewById(R.id.toText);
        this.enterEndDateBtn = this.findViewById(R.id.enterEdateBtn);
        this.enterEndDateText = this.findViewById(R.id.enterEdateText);
        this.stayTimeLayout = this.findViewById(R.id.stayTimeLayout);
        this.stayTimeBtn = this.findViewById(R.id.stayTimeBtn);
        this.stayTimeText = this.findViewById(R.id.stayTimeText);
        this.stayRangeTimeLayout = this.findViewById(R.id.stayRangeTimeBtnLayout);
        this.stayStartTimeBtn = this.findViewById(R.id.stayStimeBtn);
        this.stayStartTimeText = this.findViewById(R.id.stayStimeText);
        this.stayEndTimeBtn = this.findViewById(R.id.stayEtimeBtn);
        this.stayEndTimeText = this.findViewById(R.id.stayEtimeText);
        this.applyPersonNameText = this.findViewById(R.id.applyPersonNameText);
        this.phoneEditText = this.findViewById(R.id.phoneEditText);
        this.organizationLayout = this.findViewById(R.id.organizationLayout);
        this.organizationEditText = this.findViewById(R.id.organizationEditText);
        this.selectDeptBtn = this.findViewById(R.id.selectDeptBtn);
        this.deptText = this.findViewById(R.id.deptText);
        this.selectVisitPersonBtn = this.findViewById(R.id.selectVisitPersonBtn);
        this.visitPersonText = this.findViewById(R.id.visitPersonText);
        this.reasonEditText     = this.findViewById(R.id.reasonEditText    );
        this.selectPeopleCountBtn = this.findViewById(R.id.selectPeopleCountBtn);
        this.peopleCountText = this.findViewById(R.id.peopleCountText);
        this.elevatorCheckBox = this.findViewById(R.id.elevatorCheckBox);
        this.selectCarCountBtn = this.findViewById(R.id.selectCarCountBtn);
        this.carCountText = this.findViewById(R.id.carCountText);
        this.carNumberListLayout = this.findViewById(R.id.carNumberListLayout);
        this.confirmBtn = this.findViewById(R.id.confirmBtn);
        this.scanCardBtn = this.findViewById(R.id.scanCardBtn);
        this.scanCardText = this.findViewById(R.id.scanCardText);
        this.carApplyLayout = this.findViewById(R.id.carApplyLLayout);
        this.recentVisitText = this.findViewById(R.id.tv_recent_visit);
        // The parking and car section starts hidden for every user until a school is chosen and
        // its parking setting is loaded.
        this.carApplyLayout.setVisibility(View.GONE);
        this.helpImage = this.findViewById(R.id.img_question);

    }

    /**
     * Gives the pickers and text inputs one rounded, bordered look, and gives the confirm and scan
     * buttons their own backgrounds. addCarNumberField repeats the first style for fields it
     * creates later.
     */
    private void applyStyles() {
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(this.marginHalf)
                .stroke(1f, "#DCDCDC")
                .stroke(1f, "#DCDCDC")
                .cornerRadii(5f, 5f, 8f, 8f)
                .applyTo(new View[]{
                        this.selectCityBtn,
                        this.selectSchoolBtn,
                        this.enterStartDateBtn,
                        this.enterTimeBtn,
                        this.enterEndDateBtn,
                        this.stayTimeBtn,
                        this.stayStartTimeBtn,
                        this.stayEndTimeBtn,
                        this.phoneEditText,
                        this.organizationEditText,
                        this.selectDeptBtn,
                        this.selectVisitPersonBtn,
                        this.reasonEditText    ,
                        this.selectPeopleCountBtn,
                        this.selectCarCountBtn
                });

        ViewStyler.with(this)
                .backgroundColors("#007CA3", "#005C83")
                .cornerRadius(5f)
                .paddingAll(this.marginPlusHalf)
                .applyTo(this.confirmBtn);
        ViewStyler.with(this)
                .backgroundColor("#F5FBFF")
                .cornerRadius(5f)
                .paddingAll(4f)
                .applyTo(this.scanCardBtn);
    }

    /**
     * Most handlers start with session.isRapidTap() to drop repeated taps. showHelp has no such
     * check.
     */
    private void bindClickListeners() {
        this.selectCityBtn.setOnClickListener(this::onCityClick);
        this.selectSchoolBtn.setOnClickListener(this::onSchoolClick);
        this.enterStartDateBtn.setOnClickListener(this::pickStartDate);
        this.enterTimeBtn.setOnClickListener(this::pickEnterTime);
        this.enterEndDateBtn.setOnClickListener(this::pickEndDate);
        this.stayTimeBtn.setOnClickListener(this::pickStayTime);
        this.stayStartTimeBtn.setOnClickListener(this::pickStayStartTime);
        this.stayEndTimeBtn.setOnClickListener(this::pickStayEndTime);
        this.selectDeptBtn.setOnClickListener(this::onDeptClick);
        this.selectVisitPersonBtn.setOnClickListener(this::onTeacherClick);
        this.selectPeopleCountBtn.setOnClickListener(this::pickPeopleCount);
        this.selectCarCountBtn.setOnClickListener(this::pickCarCount);
        this.confirmBtn.setOnClickListener(this::onConfirmClick);
        this.scanCardBtn.setOnClickListener(this::openQrScanner);
        this.recentVisitText.setOnClickListener(this::openRecentVisit);
        this.helpImage.setOnClickListener(this::showHelp);
    }

    /**
     * Adds the bar if the container is empty and replaces it otherwise, so setting it up again
     * does not stack two bars. commitAllowingStateLoss lets the commit run even after the state
     * has been saved.
     */
    private void setupToolbar() {
        this.navigationBar = NavigationBar.newInstance();
        this.navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, this::goBack));
        this.navigationBar.setTitle("新增訪客申請");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, this.navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, this.navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    private void goBack(View view) {
        this.closeActivity();
    }

    /**
     * The scanned value is read from the "scan_code" extra. A null Intent is skipped because
     * getStringExtra would fail on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 接收掃描卡號的回傳結果
        if (requestCode == this.scanRequestCode && data != null) {
            // The stored value goes into the card_number key of the next submission. A later scan
            // overwrites it.
            this.cardNumber = data.getStringExtra("scan_code");
            AppLog.debug(this.simpleName, "scanCode = " + this.cardNumber);
            this.scanCardText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the school-list request first, then fills the static choice lists. Any exception
     * stops the remaining steps, and the catch only prints the stack trace.
     */
    private void initData() {
        try {
            // API, 取得學校清單
            this.requestSchoolList();

            // 設定拜訪類型選項
            List<String> visitTypeList = GalreBexStyles.getVisitTypes();
            this.visitTypeLayout.removeAllViews();
            for (String type : visitTypeList) {
                this.addVisitTypeRadio(type);
            }

            JSONObject tempOption;
            this.stayTimeItems = new JSONArray();
            for (String timeOption : this.stayTimeOptions) {
                tempOption = new JSONObject();
                tempOption.put("text", timeOption);
                // Converts the label to minutes. "30分鐘" has no "小時", so "30" is parsed to 30.
                // "1.5小時" becomes 1.5 × 60 = 90. "3小時以上" has both suffixes removed, giving 3 × 60
                // = 180.
                tempOption.put("value", timeOption.contains("小時") ? (int) (Float.parseFloat(timeOption.replace("小時", "").replace("以上", "")) * 60f) : Integer.parseInt(timeOption.replace("分鐘", "")));
                this.stayTimeItems.put(tempOption);
            }

            // 申請人自動帶入使用者姓名
            this.applyPersonNameText.setText(this.userProfile.getName());
            // The phone field starts disabled and empty until the getMobile response decides what
            // it shows. See showPhoneVerified.
            this.phoneEditText.setEnabled(false);
            this.phoneEditText.setText("");

            // API, 取得手機號碼
            this.requestMobile();

            // 家長及學校身分不需填寫機關單位
            if ("par".equals(this.userRole) || "sch".equals(this.userRole)){
                this.organizationLayout.setVisibility(View.GONE);
            }else {
                this.organizationLayout.setVisibility(View.VISIBLE);
            }

            // 設定同行人數選項
            this.peopleCountList = new JSONArray();
            // Offers counts 1 to 100, each with "text" only. submitApply later parses that text
            // into the integer sent as number.
            for (int i = 1; i <= 100; i++) {
                JSONObject countItem = new JSONObject();
                countItem.put("text", String.valueOf(i));
                this.peopleCountList.put(countItem);
            }
            //卡號空隱藏
            this.scanCardText.setVisibility(View.GONE);

            // 設定車輛數量選項
            this.carCountOptions = new JSONArray();
            // Offers 1 to maxCarCount (10), each with a numeric "value" that applyCarCount uses as
            // the number of plate fields to build.
            for (int i = 1; i <= this.maxCarCount; i++) {
                JSONObject countItem = new JSONObject();
                countItem.put("text", String.valueOf(i));
                countItem.put("value", i);
                this.carCountOptions.put(countItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invoked by the city dialog with the chosen item. It clears the school and the chosen
     * department and teacher, because they belonged to the previous city.
     */
    private void applyCity(DialogInterface dialog, int which, JSONObject item) {
        try {
            String cityName = item.optString("text");
            String cityId = item.optString("city_id");
            AppLog.debug(this.simpleName, "city_id = " + cityId);

            // 更新顯示
            this.cityText.setText(cityName);
            // 清空已選學校資訊
            this.schoolText.setTag("");
            // Blanking the school text makes pickDept stop until a school from the new city is
            // chosen.
            this.schoolText.setText("");
            // 清空已選單位人員資訊
            this.clearDeptAndTeacher();

            // 根據選取城市過濾學校名單
            this.schoolList = this.cityToSchoolsMap.containsKey(cityId) ? (JSONArray) this.cityToSchoolsMap.get(cityId) : new JSONArray();
            // Adds a "text" key equal to "name" on the school objects themselves. These are the
            // same arrays held in cityToSchoolsMap, so the key stays there for later picks.
            for (int i = 0; i < this.schoolList.length(); i++) {
                JSONObject jsonObject = this.schoolList.optJSONObject(i);
                jsonObject.put("text", jsonObject.optString("name"));
            }
            AppLog.debug(this.simpleName, "schJsonArray = " + this.schoolList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills city and school in one step from a recent-visit entry. Like applySchool, it then
     * requests that school's departments and its parking setting.
     */
    private void applyRecentSchool(DialogInterface dialog, int which, JSONObject item) {
        try {
            String cityId = item.optString("city_id");
            // 更新城市名
            for (int i = 0; i < this.cityListWithText.length(); i++) {
                // Finds the city display name by matching city_id. If no city matches, the city
                // text keeps its previous value.
                JSONObject jsonObject = this.cityListWithText.optJSONObject(i);
                if (cityId.equals(jsonObject.optString("city_id"))) {
                    this.cityText.setText(jsonObject.optString("text"));
                    break;
                }
            }
            // 清空已選單位人員資訊
            this.clearDeptAndTeacher();

            // 更新此縣市專屬學校名單
            this.schoolList = this.cityToSchoolsMap.containsKey(cityId) ? (JSONArray) this.cityToSchoolsMap.get(cityId) : new JSONArray();
            // Same in-place "text" labelling as applyCity, so a later manual school pick from this
            // city shows names.
            for (int i2 = 0; i2 < this.schoolList.length(); i2++) {
                JSONObject jsonObject2 = this.schoolList.optJSONObject(i2);
                jsonObject2.put("text", jsonObject2.optString("name"));
            }

            // 更新學校名
            String schNo = item.optString("schno");
            // The tag holds schno, which submitApply sends. The text holds the name, which the
            // checks test for blank.
            String schoolName = item.optString("name");
            this.schoolText.setTag(schNo);
            this.schoolText.setText(schoolName);

            // 取得此學校的處室與老師名單，API
            this.requestTeacherList(schNo);

            //取得停車設定
            this.loadParkingSetting(schNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停車設定
     *
     * @param schno 學校編號
     */
    private void loadParkingSetting(String schno) {
        // Both keys are put before the request. If put throws, the request still goes out with
        // whatever keys were set.
        JSONObject para1 = new JSONObject();
        try {
            para1.put("schNo", schno);
            para1.put("configType", "parkingPermit");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Goes through ApiRequest with its own ResultCallback rather than onSuccess2, and shows no
        // progress dialog.
        new ApiRequest(this.session.getTargetUrlBase(), "web-galrebex/res/setting/load_setting")
                .setParams(para1)
                .setAccessToken(this.session.getAccessToken())
                .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray para, JSONObject extra) {
                        AppLog.debug(GalreBexAddVisitorApplicationActivity.this.tag, String.format("%s: extra = %s, results = %s", "loadSetting", extra, para));
                        //是否有設定停車
                        if (para.length() == 0) {
                            // An empty result hides the parking section. parkingPermitted keeps
                            // its earlier value in this case.
                            AppLog.debug(GalreBexAddVisitorApplicationActivity.this.tag, "未設定校內停車許可");
                            carApplyLayout.setVisibility(View.GONE);
                        } else {
                            // 取得內容
                            JSONArray contentArray = para.optJSONObject(0).optJSONArray("contents");
                            // Reads "permit" from the first element of the first result's
                            // contents, defaulting to "0". Only "1" shows the section; any other
                            // value hides it.
                            String permit = contentArray.optJSONObject(0).optString("permit", "0");
                            GalreBexAddVisitorApplicationActivity.this.parkingPermitted = ("1".equals(permit));
                            GalreBexAddVisitorApplicationActivity.this.carApplyLayout.setVisibility(GalreBexAddVisitorApplicationActivity.this.parkingPermitted ? View.VISIBLE : View.GONE);

                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Errors are shown in a dialog. The parking section's visibility is left
                        // as it was.
                        StyledDialogBuilder.with(GalreBexAddVisitorApplicationActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(error)
                                .setConfirmButton(getString(R.string.confirm), null)
                                .show();
                    }
                });
    }

    /**
     * Refuses to open with an empty city list, for example before the school-list response arrives
     * or when it had no "city_list".
     */
    private void pickCity() {
        if (this.cityListWithText.length() < 1) {
            Toast.makeText(this, "無可選地區", Toast.LENGTH_SHORT).show();
            return;
        }
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇地區")
                .setJsonTextChoices(this.cityListWithText, (dialog, which, item) -> applyCity(dialog, which, item))
                .setCancelButton("取消", null)
                .showChoiceDialog();
    }

    //最近訪問的學校
    private void pickRecentSchool() {
        // The guard checks the city list, which the same parseSchools call fills along with
        // recentSchoolList. Entries are shown by their "name" key.
        if (this.cityListWithText.length() < 1) {
            Toast.makeText(this, "無可選地區", Toast.LENGTH_SHORT).show();
            return;
        }
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇")
                .setJsonChoices(this.recentSchoolList, "name", (dialog, which, item) -> applyRecentSchool(dialog, which, item))
                .setCancelButton("取消", null)
                .showChoiceDialog();
    }

    /**
     * Two preconditions, checked in order: a city name must be shown, and that city must have at
     * least one school.
     */
    private void pickSchool() {
        if (StringUtil.isBlank(this.cityText.getText().toString())) {
            Toast.makeText(this, "請先選擇地區", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.schoolList.length() < 1) {
            Toast.makeText(this, "查無任何學校", Toast.LENGTH_SHORT).show();
            return;
        }
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇學校")
                .setJsonTextChoices(this.schoolList, (dialog, which, item) -> applySchool(dialog, which, item))
                .setCancelButton("取消", null)
                .showChoiceDialog();
    }


    // 7. 內部處室
    private void pickDept() {
        // The department list comes from the teacher-list response for the chosen school. If that
        // response is still pending or was empty, the list is empty and the dialog does not open.
        if (StringUtil.isBlank(this.schoolText.getText().toString().toString())) {
            Toast.makeText(this, "請先選擇學校", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.deptListWithText.length() < 1) {
            Toast.makeText(this, "查無任何處室", Toast.LENGTH_SHORT).show();
            return;
        }

        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇處室")
                .setJsonTextChoices(this.deptListWithText, (dialog, which, item) -> applyDept(dialog, which, item))
                .setCancelButton("取消", null)
                .showChoiceDialog();
    }

    /**
     * Needs a chosen department, and that department must have at least one entry in
     * deptToTeachersMap.
     */
    private void pickTeacher() {
        if (StringUtil.isBlank(this.deptText.getText().toString().toString())) {
            Toast.makeText(this, "請先選擇處室", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.teacherList.length() < 1) {
            Toast.makeText(this, "查無任何人員", Toast.LENGTH_SHORT).show();
            return;
        }

        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇人員")
                .setJsonTextChoices(this.teacherList, (dialog, which, item) -> applyTeacher(dialog, which, item))
                .setCancelButton("取消", null)
                .showChoiceDialog();
    }

    /**
     * Switching department blanks the chosen person, since visitorId must belong to the new
     * department's list.
     */
    private void applyDept(DialogInterface dialog, int which, JSONObject item) {
        try {

            String deptName;

            deptName = item.optString("text");
            // 更新label text
            this.deptText.setText(deptName);
            // 更新單位id
            this.deptId = item.optString("dept_id");
            // 清空人員資訊
            this.visitPersonText.setText("");
            this.visitorId = "";
            // 更新此處室的成員
            this.teacherList = this.deptToTeachersMap.containsKey(this.deptId) ? (JSONArray) this.deptToTeachersMap.get(this.deptId) : new JSONArray();
            for (int i = 0; i < this.teacherList.length(); i++) {
                JSONObject teacherJsonObject = this.teacherList.optJSONObject(i);
                // Builds the display label as posname, a space, then display_teaname. A posname of
                // "P" and display_teaname of "N" give "P N".
                teacherJsonObject.put("text", String.format("%s %s", teacherJsonObject.optString("posname"), teacherJsonObject.optString("display_teaname")));
            }
            AppLog.debug(this.simpleName, "personArray = " + this.teacherList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 7. 內部處室
    private void applyTeacher(DialogInterface dialog, int which, JSONObject item) {
        // The label text is shown, and the "teaid" key is what gets submitted.
        String teacherName = item.optString("text");
        String teaId = item.optString("teaid");

        this.visitPersonText.setText(teacherName);
        this.selectedTeacher = item;
        this.visitorId = teaId;
    }

    /**
     * Sets school name and tag, then fires two independent requests. The department list is
     * cleared only when the teacher-list response arrives with data and parseDepartments runs.
     */
    private void applySchool(DialogInterface dialog, int which, JSONObject item) {
        try {

            // 更新學校名
            String schNo = item.optString("schno");
            String schoolName = item.optString("name");
            this.schoolText.setTag(schNo);
            this.schoolText.setText(schoolName);

            // 取得此學校的處室與老師名單，API
            this.requestTeacherList(schNo);

            //取得停車設定
            this.loadParkingSetting(schNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the chosen department and person. selectedTeacher and the department and teacher
     * lists are left as they are.
     */
    private void clearDeptAndTeacher() {
        this.deptId = "";
        this.visitorId = "";
        this.deptText.setText("");
        this.visitPersonText.setText("");
    }

    /**
     * If a dialog is already showing, it stays and the new message is ignored. Otherwise a fresh
     * non-cancelable dialog replaces the field.
     */
    private void showProgress(String message) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) return;
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(message);
        this.progressDialog.show();
    }

    /**
     * Safe to call when nothing is showing, which happens for responses whose request opened no
     * dialog.
     */
    private void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    // 新增車牌號碼欄位
    private void addCarNumberField() {
        // 水平佈局 horizontal LinearLayout
        LinearLayout carFieldLayout = new LinearLayout(this);
        // Builds one row holding a numbered label and a plate input, then appends it to
        // carNumberListLayout and records the input in carNumberFields.
        LinearLayout.LayoutParams carFieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        carFieldParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin), 0, 0);
        carFieldLayout.setLayoutParams(carFieldParams);
        carFieldLayout.setOrientation(LinearLayout.HORIZONTAL);
        carFieldLayout.setGravity(Gravity.CENTER_VERTICAL);

        // 車輛label
        AlleTextView carLabel = new AlleTextView(this);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin), 0);
        carLabel.setLayoutParams(labelParams);
        carLabel.setTextColor(Color.parseColor("#000000"));
        carLabel.setTextSize(14f);
        // Numbering follows the rows already in the layout. applyCarCount empties the layout
        // first, so rows read 1, 2, 3 and so on.
        int currentCount = this.carNumberListLayout.getChildCount() + 1;
        carLabel.setText(String.format("%s.車牌號碼", currentCount));
        carFieldLayout.addView(carLabel);

        // 車牌號碼輸入欄位
        EditText carEditText = new EditText(this);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        carEditText.setLayoutParams(editTextParams);
        //灰色框
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(this.marginHalf)
                .stroke(1f, "#DCDCDC")
                .stroke(1f, "#DCDCDC")
                .cornerRadii(5f, 5f, 8f, 8f)
                .applyTo(carEditText);
        // Six ems wide, combined with the plain text input type below.
        carEditText.setEms(6);
        carEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        carEditText.setTextColor(Color.parseColor("#000000"));
        carEditText.setTextSize(14f);

        //默認10字元
        final int maxLength = 10;
        // Rejects a whole inserted chunk if any of its characters is not a letter or digit. Typing
        // or pasting "AB-12" inserts nothing, not "AB12". Returning null accepts the input
        // unchanged.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        // Caps a plate at maxLength characters. It is applied after the character filter.
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        carEditText.setFilters(new InputFilter[]{filter, lengthFilter});

        // Field order in carNumberFields matches the row order on screen, and submitApply joins
        // plates in that order.
        carFieldLayout.addView(carEditText);

        // 車牌storage
        this.carNumberFields.add(carEditText);
        // 新增到車牌清單layout
        this.carNumberListLayout.addView(carFieldLayout);
    }

    /**
     * The picker's result is passed to applyEnterTime, which shows it through
     * DateTools.formatTime.
     */
    private void pickEnterTime(View view) {
        if (session.isRapidTap()) return;

        new TimeSelectDialog(this, (result) -> {
            applyEnterTime(result);
        }).showPicker();

    }

    /**
     * Offers stayTimeItems. The chosen item's minutes end up in stayTimeText's tag.
     */
    private void pickStayTime(View view) {
        if (this.session.isRapidTap()) return;
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇停留時長")
                .setJsonTextChoices(this.stayTimeItems, (dialog, which, item) -> applyStayTime(dialog, which, item))
                .setCancelButton("取消", null)
                .showChoiceDialog();
    }

    /**
     * The chosen time is checked against the end time in applyStayStartTime before it is shown.
     */
    private void pickStayStartTime(View view) {
        if (this.session.isRapidTap()) return;
        new TimeSelectDialog(this, (result) -> {
            applyStayStartTime(result);
        }).showPicker();
    }

    /**
     * The chosen time is checked against the start time in applyStayEndTime before it is shown.
     */
    private void pickStayEndTime(View view) {
        if (this.session.isRapidTap()) return;
        new TimeSelectDialog(this, (result) -> {
            applyStayEndTime(result);
        }).showPicker();
    }

    private void onCityClick(View view) {
        if (this.session.isRapidTap()) return;
        pickCity();
    }

    private void onSchoolClick(View view) {
        if (this.session.isRapidTap()) return;
        pickSchool();
    }

    private void onDeptClick(View view) {
        if (this.session.isRapidTap()) return;
        pickDept();
    }

    private void onTeacherClick(View view) {
        if (this.session.isRapidTap()) return;
        pickTeacher();
    }

    /**
     * Ignored during rapid repeat taps, which limits duplicate submissions from double taps.
     */
    private void onConfirmClick(View view) {
        if (session.isRapidTap()) return;

        submitApply();
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns before any
     * request is sent. Only when every check passes is the payload built and posted.
     */
    private void submitApply() {
        try {

            // Payload object. It is filled only after all checks pass.
            JSONObject pa = new JSONObject();

            if (StringUtil.isBlank(this.schoolText.getText().toString())) {
                Toast.makeText(this, "請選擇學校", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(this.visitType)) {
                Toast.makeText(this, "請選擇拜訪類型", Toast.LENGTH_SHORT).show();
                return;
            }
            // Passes when a start date is set and at least one of the entry time or end date is
            // set. A start date alone fails; a start and end date pass.
            if (StringUtil.isBlank(this.enterStartDateText.getText().toString()) || (StringUtil.isBlank(this.enterTimeText.getText().toString()) && StringUtil.isBlank(this.enterEndDateText.getText().toString()))) {
                Toast.makeText(this, "請選擇入校時間", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only checked when the stay section is visible. Either the fixed duration, or both
            // the range start and the range end, satisfy it.
            if (this.stayTimeLayout.getVisibility() == View.VISIBLE && StringUtil.isBlank(this.stayTimeText.getText().toString()) && (StringUtil.isBlank(this.stayStartTimeText.getText().toString()) || StringUtil.isBlank(this.stayEndTimeText.getText().toString()))) {
                Toast.makeText(this, "請選擇停留時長", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(this.applyPersonNameText.getText().toString())) {
                Toast.makeText(this, "無法取得申請人姓名，您的帳號可能存在問題，請聯絡客服人員解決。", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(this.phoneEditText.getText().toString())) {
                Toast.makeText(this, "請輸入手機號碼", Toast.LENGTH_SHORT).show();
                return;
            }
            // Removes the "(已驗證)" suffix that showPhoneVerified adds, so the bare number is
            // validated.
            if (!GalreBexStyles.isValidPhone(this.phoneEditText.getText().toString().replace("(已驗證)", ""))) {
                Toast.makeText(this, "請輸入正確的手機號碼", Toast.LENGTH_SHORT).show();
                return;
            }
            // A blank organisation is accepted only for the "par" and "sch" roles, whose
            // organisation row is hidden.
            if (StringUtil.isBlank(this.organizationEditText.getText().toString())) {
                if (!"par".equals(userRole) && !"sch".equals(userRole)){
                    Toast.makeText(this, "請輸入機關單位", Toast.LENGTH_SHORT).show();
                    return;
                }

            }
            // Both the shown name and the stored id are required, since clearDeptAndTeacher blanks
            // them together.
            if (StringUtil.isBlank(this.deptText.getText().toString()) || StringUtil.isBlank(this.deptId)) {
                Toast.makeText(this, "請選擇處室", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(this.visitPersonText.getText().toString()) || StringUtil.isBlank(this.visitorId)) {
                Toast.makeText(this, "請選擇拜訪對象", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(this.reasonEditText    .getText().toString())) {
                Toast.makeText(this, "請輸入拜訪事由", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(this.peopleCountText.getText().toString())) {
                Toast.makeText(this, "請選擇同行人數", Toast.LENGTH_SHORT).show();
                return;
            }

            pa.put("sch_name", this.schoolText.getText().toString());
            // The tag was set from schno by applySchool or applyRecentSchool.
            pa.put("schno", this.schoolText.getTag().toString());
            pa.put("dept_name", this.deptText.getText().toString());
            pa.put("dept_id", this.deptId);
            pa.put("visitor_role", "sch");
            // These three values come from the full teacher object kept by applyTeacher, not from
            // the shown label.
            pa.put("visitor_name", this.selectedTeacher.optString("teaname"));
            pa.put("visitor_id", this.visitorId);
            pa.put("visitor_pos_id",  this.selectedTeacher.optString("posid"));
            pa.put("visitor_pos_name", this.selectedTeacher.optString("posname"));
            pa.put("person_type", this.visitType);
            pa.put("name", this.applyPersonNameText.getText().toString());
            // Sent without the verification suffix, matching the number that was validated.
            pa.put("phone", this.phoneEditText.getText().toString().replace("(已驗證)", ""));
            pa.put("unit", this.organizationEditText.getText().toString());
            // Safe to parse because the only values come from peopleCountList, which holds "1" to
            // "100".
            pa.put("number", Integer.parseInt(this.peopleCountText.getText().toString()));
            pa.put("reason", this.reasonEditText    .getText().toString());

            // Joins plates with commas. Fields "ABC" and "123" give "ABC,123". The separator is
            // added only once the string is non-blank, so an empty first field followed by "X"
            // gives just "X".
            String licensePlates = "";
            for (EditText editText : this.carNumberFields) {
                licensePlates += (StringUtil.isBlank(licensePlates) ? "" : ",") + editText.getText().toString();
            }
            pa.put("car_license", licensePlates);

            // "1" when the box is checked, otherwise an empty string.
            pa.put("elevator_request", this.elevatorCheckBox.isChecked() ? "1" : "");

            // Both times default to empty. A category not covered by the switch sends them empty.
            String startDt = "";
            String endDt = "";
            switch (GalreBexStyles.getVisitCategory(this.visitType)) {
                // self.stayTimeLayout
                case VISITOR:
                // Start is the date with dashes removed (8 digits from yyyy-MM-dd), then the entry
                // time with colons removed, then "00". stay_time is the minute count kept in
                // stayTimeText's tag.
                case PAR:
                    startDt = String.format("%s%s00", this.enterStartDateText.getText().toString().replaceAll("-", ""), this.enterTimeText.getText().toString().replaceAll(":", ""));
                    // The tag exists only after applyStayTime has run. The check above requires
                    // stayTimeText to be filled whenever the stay section is visible, which it is
                    // for these categories.
                    pa.put("stay_time", (int) this.stayTimeText.getTag());
                    break;
                case WORK:
                    // A WORK visit sends whole days: start and end date digits each followed by
                    // "000000", with no time of day.
                    startDt = this.enterStartDateText.getText().toString().replaceAll("-", "") + "000000";
                    endDt = this.enterEndDateText.getText().toString().replaceAll("-", "") + "000000";
                    break;
                // self.stayRangeTimeLayout
                case DAYCARE:
                    // A DAYCARE visit pairs the start date with the stay start time, and the end
                    // date with the stay end time, each followed by "00".
                    startDt = String.format("%s%s00", this.enterStartDateText.getText().toString().replaceAll("-", ""), this.stayStartTimeText.getText().toString().replaceAll(":", ""));
                    endDt = String.format("%s%s00", this.enterEndDateText.getText().toString().replaceAll("-", ""), this.stayEndTimeText.getText().toString().replaceAll(":", ""));
                    break;
            }
            pa.put("start_time", startDt);
            pa.put("end_time", endDt);
            //卡號
            pa.put("card_number", cardNumber);


            // Shows progress and posts. The result arrives in onSuccess2 under "newApply".
            this.submitNewApply(pa);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region API section
    private void requestSchoolList() {
        // The name "getSchoolList" is how onSuccess2 routes the response. The progress dialog
        // shown here is dismissed in onSuccess2 or onFailure.
        try {
            this.showProgress("資料讀取中...");
            JSONObject jsonObject = new JSONObject();
            ApiRequest3 apiClient = new ApiRequest3(this);
            apiClient.request("getSchoolList", this.session.getTargetUrlBase(), "web-galrebex/res/apply/get_school_list", jsonObject, this.session.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routed back as "getTeacherList". The body carries only schno.
     */
    private void requestTeacherList(String schNo) {
        try {
            this.showProgress("資料讀取中...");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schno", schNo);
            ApiRequest3 apiClient = new ApiRequest3(this);
            apiClient.request("getTeacherList", this.session.getTargetUrlBase(), "web-galrebex/res/apply/get_teacher_list", jsonObject, this.session.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses another endpoint with a "method" field in the body. No progress dialog is shown, and
     * the response is routed as "getMobile".
     */
    private void requestMobile() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "getMobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest = new ApiRequest3(this);
        apiRequest.request("getMobile", this.session.getTargetUrlBase(), "oauth_data/service/scss-app/app_register/select", jsonObject, session.getAccessToken());
    }

    /**
     * The JSON built by submitApply is posted as is. Success is judged in onSuccess2.
     */
    private void submitNewApply(JSONObject submitData) {
        this.showProgress("資料讀取中...");
        ApiRequest3 apiRequest = new ApiRequest3(this);
        apiRequest.request("newApply", session.getTargetUrlBase(), "web-galrebex/res/apply/new_apply", submitData, session.getAccessToken(), 1);
    }
    // endregion

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        // An empty para skips parsing, which leaves the previous school or department data in
        // place.
        AppLog.debug(this.simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        // Responses are dispatched on the name passed as the first argument to request,
        // so those strings must match the case labels.
        switch (apiName) {
            // An empty school list leaves cityList and its related fields unchanged.
            case "getSchoolList":
                this.dismissProgress();
                if (para.length() > 0) {
                    parseSchools(para);
                }
                break;
            // Only a non-empty result replaces the department data and clears the chosen
            // department and person.
            case "getTeacherList":
                this.dismissProgress();
                if (para.length() > 0) {
                    parseDepartments(para);
                }
                break;
            // Success needs a first element whose "value" is greater than zero, and it then closes
            // the screen. A missing or non-positive value shows the failure toast and keeps the
            // form.
            case "newApply":
                this.dismissProgress();

                if (para.length() > 0) {
                    if (para.optJSONObject(0).optInt("value") > 0) {
                        Toast.makeText(this, "申請成功", Toast.LENGTH_SHORT).show();
                        this.finish();
                    } else {
                        Toast.makeText(this, "申請失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "申請失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            // A missing first element or "mobile" key gives an empty string, which
            // showPhoneVerified treats as no number.
            case "getMobile":
                String mobile = para.length() > 0 ? para.optJSONObject(0).optString("mobile") : "";
                //判斷是否有手機號碼
                showPhoneVerified(mobile);
                break;
        }
    }

    //手機號碼驗證
    private void showPhoneVerified(String mobile) {
        // With no valid number, only the "sch" role gets an editable field. Other roles keep a
        // disabled, empty field, so submitApply's phone check will stop them.
        if (StringUtil.isBlank(mobile) || !GalreBexStyles.isValidPhone(mobile)) {
            // 設定手機號碼為無法自動取得，使用者手動輸入
            if ("sch".equals(this.userRole)) {
                // Typed numbers have no suffix. submitApply's replace then has nothing to remove.
                this.phoneEditText.setEnabled(true);
                this.phoneEditText.setHint("請輸入手機號碼");
            }
        } else {
            //設定手機號碼為已取得
            mobile = String.format("%s(已驗證)", mobile);
            // Colours the span from the first "(" to the end, which for a number without "(" is
            // the appended "(已驗證)" part, in green.
            SpannableStringBuilder ssb = new SpannableStringBuilder(mobile);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#08A300")), mobile.indexOf("("), mobile.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            this.phoneEditText.setText(ssb);
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject extra) {
        // Always dismisses progress, whichever request failed.
        AppLog.debug(this.simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra);
        this.dismissProgress();
        try {
            // Extract and format the error message
            String message = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "code:text" becomes "text". With no colon,
            // indexOf is -1, so the whole message stays.
            message = message.substring(message.indexOf(":") + 1);

            // Show an error dialog
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseSchools(JSONArray para) {
        // Reads everything from the first element of para. onSuccess2 calls this only when para is
        // non-empty.
        try {
            JSONObject cityToSchoolsJsonObject;
            if (para.optJSONObject(0).has("city_school_map")) {
                cityToSchoolsJsonObject = para.optJSONObject(0).optJSONObject("city_school_map");
            } else {
                cityToSchoolsJsonObject = new JSONObject();
            }
            // The map is rebuilt from scratch, so cities missing from this response drop out.
            this.cityToSchoolsMap.clear();
            for (Iterator iter = cityToSchoolsJsonObject.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                JSONArray value = cityToSchoolsJsonObject.optJSONArray(key);
                this.cityToSchoolsMap.put(key, value);
            }
            // A missing "city_list" gives an empty list, and pickCity then reports no regions.
            this.cityList = para.optJSONObject(0).has("city_list") ? para.optJSONObject(0).optJSONArray("city_list") : new JSONArray();
            this.cityListWithText = new JSONArray();
            // Empties the school list so a school can only be chosen after a city is picked again.
            this.schoolList = new JSONArray();
            for (int i = 0; i < this.cityList.length(); i++) {
                JSONObject temp = this.cityList.optJSONObject(i);
                // Re-parses a copy, so the "text" key is added to the copy and not to cityList's
                // objects. A missing "city" throws, and the catch leaves the list partly filled.
                temp = new JSONObject(temp.toString());
                temp.put("text", temp.getString("city"));
                this.cityListWithText.put(temp);
            }
            //parse學校最近訪問
            this.recentSchoolList = para.optJSONObject(0).has("recentVisitSchools") ? para.optJSONObject(0).optJSONArray("recentVisitSchools") : new JSONArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseDepartments(JSONArray para) {
        try {
            // Department list and department-to-teacher map both come from the first element of
            // para.
            this.deptList = para.optJSONObject(0).has("dept_list") ? para.optJSONObject(0).optJSONArray("dept_list") : new JSONArray();
            JSONObject deptToTeachersJsonObject;
            if (para.optJSONObject(0).has("dept_tea_map")) {
                deptToTeachersJsonObject = para.optJSONObject(0).optJSONObject("dept_tea_map");
            } else {
                deptToTeachersJsonObject = new JSONObject();
            }
            // Rebuilt from scratch for each school, so teacher arrays from a previous school are
            // dropped.
            this.deptToTeachersMap.clear();

            for (Iterator iter = deptToTeachersJsonObject.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                JSONArray value = deptToTeachersJsonObject.optJSONArray(key);
                this.deptToTeachersMap.put(key, value);
            }
            // A new school invalidates any earlier department and person choice.
            this.clearDeptAndTeacher();
            this.deptListWithText = new JSONArray();
            // Emptied until applyDept fills it for a department of the new school.
            this.teacherList = new JSONArray();
            for (int i = 0; i < this.deptList.length(); i++) {
                JSONObject temp = this.deptList.optJSONObject(i);
                // Same copy-then-label approach as parseSchools. A department without "dept_name"
                // throws and stops the loop.
                temp = new JSONObject(temp.toString());
                temp.put("text", temp.getString("dept_name"));
                this.deptListWithText.put(temp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region UI component creation and operation

    private void addVisitTypeRadio(String visitType) {
        // Builds one radio that grows to share its row in the FlexboxLayout. Its click goes to
        // onVisitTypeSelected with the radio itself.
        RadioButton visitTypeRadio = new RadioButton(this);
        FlexboxLayout.LayoutParams radioParams = new FlexboxLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        radioParams.setFlexGrow(1f);
        visitTypeRadio.setLayoutParams(radioParams);
        visitTypeRadio.setEms(7);
        visitTypeRadio.setTextSize(14f);
        visitTypeRadio.setTextColor(Color.BLACK);
        visitTypeRadio.setText(visitType);
        visitTypeRadio.setOnClickListener((View v) -> this.onVisitTypeSelected(visitTypeRadio, v));
        this.visitTypeLayout.addView(visitTypeRadio);

        // Only the first radio added is auto-clicked. The click is posted, so it runs after
        // initData returns and sets the initial visit type and visible fields.
        if (this.visitTypeLayout.getChildCount() == 1) {
            this.visitTypeLayout.post(() -> visitTypeRadio.performClick());
        }
    }

    private void onVisitTypeSelected(RadioButton selectedOptionRadio, View currentView) {


        // Unchecks the previous radio when another is clicked. Re-clicking the current one returns
        // early, since a checked RadioButton stays checked.
        if (this.selectedVisitTypeRadio != null && selectedOptionRadio != this.selectedVisitTypeRadio) {
            this.selectedVisitTypeRadio.setChecked(false);
        } else if (selectedOptionRadio == this.selectedVisitTypeRadio) {
            return;
        }
        // The chosen radio's text becomes visitType. Every entered date and time is cleared below,
        // because the fields differ between categories.
        this.selectedVisitTypeRadio = selectedOptionRadio;
        this.visitType = selectedOptionRadio.getText().toString();

        // hide all visit type specific fields then show
        this.enterStartDateBtn.setVisibility(View.GONE);
        // Everything category-specific is hidden first, so only the case below decides what shows.
        this.enterTimeBtn.setVisibility(View.GONE);
        this.toText.setVisibility(View.GONE);
        this.enterEndDateBtn.setVisibility(View.GONE);
        this.stayTimeLayout.setVisibility(View.GONE);
        this.stayTimeBtn.setVisibility(View.GONE);
        this.stayRangeTimeLayout.setVisibility(View.GONE);
        // clear and reset values
        this.enterStartDateText.setText("");
        // Clearing the texts forces the user to re-enter times for the new category.
        // stayTimeText's tag is not cleared here.
        this.enterEndDateText.setText("");
        this.enterTimeText.setText("");
        this.stayTimeText.setText("");

        this.stayStartTimeText.setText("");
        this.stayEndTimeText.setText("");


        // visibility
        switch (GalreBexStyles.getVisitCategory(this.visitType)) {
            // self.stayTimeLayout
            case VISITOR:
            // VISITOR and PAR show one date, an entry time and the fixed-duration picker.
            case PAR:
                this.enterStartDateBtn.setVisibility(View.VISIBLE);
                this.enterTimeBtn.setVisibility(View.VISIBLE);
                this.stayTimeLayout.setVisibility(View.VISIBLE);
                this.stayTimeBtn.setVisibility(View.VISIBLE);
                break;
            // self.enterEndDateBtn
            case WORK:
                // WORK shows a start and end date only, with no stay section, so the stay check in
                // submitApply does not apply.
                this.enterStartDateBtn.setVisibility(View.VISIBLE);
                this.toText.setVisibility(View.VISIBLE);
                this.enterEndDateBtn.setVisibility(View.VISIBLE);
                break;
            // self.stayRangeTimeLayout
            case DAYCARE:
                // DAYCARE shows the date range plus the stay start and end time pickers.
                this.enterStartDateBtn.setVisibility(View.VISIBLE);
                this.toText.setVisibility(View.VISIBLE);
                this.enterEndDateBtn.setVisibility(View.VISIBLE);
                this.stayTimeLayout.setVisibility(View.VISIBLE);
                this.stayRangeTimeLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void applyStartDate(String isoDate) {
        // Stores the date as yyyy-MM-dd. submitApply and the pickers strip the dashes again.
        this.enterStartDateText.setText(DateTools.formatDate(isoDate, "yyyy-MM-dd"));
    }

    private void pickStartDate(View view) {
        // Guarded like the other pickers against rapid repeat taps.
        if (this.session.isRapidTap()) {
            return;
        }

        // The chosen end date, with dashes removed, is passed to the picker, or an empty string if
        // none is set.
        String endDate = StringUtil.isBlank(this.enterEndDateText.getText().toString()) ? "" : this.enterEndDateText.getText().toString().replaceAll("-", "");

        // Also passes DateTools.currentTimestamp(8), and the result comes back to applyStartDate.
        FastDatePicker fdp = new FastDatePicker(this, DateTools.currentTimestamp(8), endDate, (result) -> {
            applyStartDate(result);
        });
        fdp.show();
    }

    private void applyEndDate(String isoDate) {
        this.enterEndDateText.setText(DateTools.formatDate(isoDate, "yyyy-MM-dd"));
    }

    private void pickEndDate(View view) {
        if (session.isRapidTap()) return;
        // Falls back to the current value when no start date is set.
        String currentDate = DateTools.currentTimestamp(8);
        String startDate = StringUtil.isBlank(this.enterStartDateText.getText().toString()) ? currentDate : this.enterStartDateText.getText().toString().replaceAll("-", "");

        // Passes the start date digits (or that fallback) and an empty string. The result comes
        // back to applyEndDate.
        FastDatePicker fdp = new FastDatePicker(this, startDate, "", (result) -> {
            applyEndDate(result);
        });
        fdp.show();
    }

    private void applyEnterTime(String time) {
        // The shown text is later stripped of colons by submitApply.
        this.enterTimeText.setText(DateTools.formatTime(time));
    }

    private void applyStayTime(DialogInterface dialog, int which, JSONObject item) {
        // The label is shown, and the tag keeps the integer minutes that submitApply sends as
        // stay_time.
        this.stayTimeText.setText(item.optString("text"));
        this.stayTimeText.setTag(item.optInt("value"));
    }

    private void applyStayStartTime(String time) {
        // Rejects a start time that is not earlier than the shown end time. With the end showing
        // "10:00" ("1000") and the picker returning "1030", compareTo is negative, so the start is
        // refused.
        if (!StringUtil.isBlank(this.stayEndTimeText.getText().toString())) {
            int compareResult = this.stayEndTimeText.getText().toString().replaceAll(":", "").compareTo(time);
            if (compareResult <= 0) {
                Toast.makeText(this, "開始時間不能大於等於結束時間", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        this.stayStartTimeText.setText(DateTools.formatTime(time));
    }

    private void applyStayEndTime(String time) {
        // Mirror of the start check: an end time that is not later than the shown start time is
        // refused with a toast and not shown.
        if (!StringUtil.isBlank(this.stayStartTimeText.getText().toString())) {
            int compareResult = this.stayStartTimeText.getText().toString().replaceAll(":", "").compareTo(time);
            if (compareResult >= 0) {
                Toast.makeText(this, "結束時間不能小於等於開始時間", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        this.stayEndTimeText.setText(DateTools.formatTime(time));
    }

    // 9. 同行人數
    private void pickPeopleCount(View view) {
        // Offers the 1 to 100 list built in initData.
        if (this.session.isRapidTap()) return;
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setTitle("請選擇同行人數")
                .setJsonTextChoices(this.peopleCountList, (dialog, which, item) -> applyPeopleCount(dialog, which, item))
                .setCancelButton("取消", null)
                .showChoiceDialog();
    }

    // 9. 同行人數
    private void applyPeopleCount(DialogInterface dialog, int which, JSONObject item) {
        // Falls back to "1" if the item has no "text".
        String peopleCount = item.optString("text", "1");

        // 更新顯示
        this.peopleCountText.setText(peopleCount);
    }

    // 10. 同行所有車輛車牌
    private void pickCarCount(View view) {
        // A dialog error is caught and printed, and the car count stays as it was.
        if (this.session.isRapidTap()) return;
        try {
            StyledDialogBuilder.with(this)
                    .setCancelable(false)
                    .setTitle("請選擇車輛數量")
                    .setJsonTextChoices(this.carCountOptions, (dialog, which, item) -> applyCarCount(dialog, which, item))
                    .setCancelButton("取消", null)
                    .showChoiceDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 10. 同行所有車輛車牌
    private void applyCarCount(DialogInterface dialog, int which, JSONObject item) {
        // The shown count uses "text", while the number of fields built uses the integer "value".
        String carCount = item.optString("text", "1");
        int carCountValue = item.optInt("value");

        // 更新車牌顯示
        this.carCountText.setText(carCount);

        // 根據選項數量動態變更車牌號碼欄位
        this.carNumberListLayout.removeAllViews();
        // Changing the count drops every plate already typed and rebuilds the rows from empty.
        this.carNumberFields.clear();
        // Builds one row per car. Picking 3 calls addCarNumberField three times, giving rows
        // numbered 1 to 3.
        for (int i = 0; i < carCountValue; i++) {
            this.addCarNumberField();
        }
    }

    //報到卡號
    private void openQrScanner(View view) {
        // When PermissionUtil.requestPermissionsIfNeeded returns true for the camera, this tap
        // does not open the scanner.
        if (PermissionUtil.requestPermissionsIfNeeded(GalreBexAddVisitorApplicationActivity.this, null,
                new String[]{Manifest.permission.CAMERA}, null)) return;

        Intent intent = new Intent();
        intent.setClass(GalreBexAddVisitorApplicationActivity.this, QRCodeScannerView.class);
        // The request code is passed both as an extra and to startActivityForResult.
        // onActivityResult matches it against scanRequestCode.
        intent.putExtra("requestCode", this.scanRequestCode);
        startActivityForResult(intent, this.scanRequestCode);
    }

    // endregion

    private void closeActivity() {
        // Ends the screen without saving the form.
        finish();
    }

    //最近訪問
    private void openRecentVisit(View view) {
        // Opens the recent-school dialog, whose choice fills both city and school through
        // applyRecentSchool.
        if (this.session.isRapidTap()) return;
        pickRecentSchool();
    }


    //灰色問號
    private void showHelp(View view) {

        // Shows the help dialog without the rapid-tap check the other handlers use.
        new GalreBexQuestionDialog(this).show();
    }
}
