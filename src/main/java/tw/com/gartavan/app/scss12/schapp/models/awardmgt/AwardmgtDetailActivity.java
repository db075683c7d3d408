/*
 * Shows the detail of one scholarship notice and lets an editor open the recommend screen or a
 * parent submit an application. Setup reads the selected item, builds the views and sends the
 * detail request, preceded by a child-info request for parents. Replies arrive in onSuccess2 or
 * onFailure, which close the shared progress dialog and route by apiName, mostly into
 * handleApiData. A parent's apply runs confirm dialog, sendApply, then a completion dialog. An
 * attachment tap stores pendingFileName, requests a download token, and ends in onDownloadResult,
 * which opens the saved file.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.DensityUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadUtil;
import app.download.DownloadCallback;
import app.download.FileUtil;

/**
 * 模組：獎學金管理（家長 / 學生共用）
 * 功能：顯示獎學金公告明細，家長可申請獎學金，學生可推薦獎學金。
 */
public class AwardmgtDetailActivity extends BaseActivity implements ApiCallback, DownloadCallback {

    // ===== UI Members
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble;

    /**
     * Outer card of the detail section; styleButtons gives it a white rounded background once,
     * before any data arrives.
     */
    private LinearLayout detailLayout;

    // 標題區
    private RelativeLayout titleLayout;
    /**
     * Its RelativeLayout rules are changed in updateButtonVisibility to centre the title whenever
     * no apply button is shown; it is also read back as the scholarship name in the completion
     * dialog.
     */
    private AlleTextView titleText;

    // 上方按鈕區
    private LinearLayout topActionBtnLayout;
    /**
     * Shares its click handling, text and visibility with bottomApplyBtn; both are shown or left
     * alone together by updateButtonVisibility.
     */
    private AlleTextView topApplyBtn;          // 家長:我要申請（學生:我要推薦）

    // 內容區
    private LinearLayout schoolYearLayout;
    private AlleTextView schoolYearText;
    private LinearLayout scholarshipNameLayout;
    private AlleTextView scholarshipNameText;
    private LinearLayout organizerLayout;
    private AlleTextView organizerText;
    private LinearLayout applicationDateTimeLayout;
    private AlleTextView applicationDateTimeText;
    private LinearLayout identityLayout;
    private AlleTextView identityText;
    private LinearLayout qualifyLayout;
    private AlleTextView qualifyText;   // 審核條件（純文字）
    private LinearLayout quotaLayout;
    private AlleTextView quotaText;     // 名額
    private LinearLayout moneyLayout;
    private AlleTextView moneyText;     // 獎金

    // 參考網址
    private LinearLayout referenceUrlLayout;
    /**
     * Container for the reference-link rows, rebuilt by bindAttachmentList with kind "url" on each
     * detail reply.
     */
    private LinearLayout referenceUrlListLayout;
    private AlleTextView referenceUrlTitleText;

    // 報名方式（純文字）
    private LinearLayout applyMethodLayout;
    private AlleTextView applyMethodText;

    // 檔案
    private LinearLayout attachmentLayout;
    /**
     * Container for the file rows, rebuilt by bindAttachmentList with kind "attachment" from
     * attachmentList.
     */
    private LinearLayout attachmentListLayout;

    // 報名說明
    private LinearLayout applyIllustrateLayout;
    private AlleTextView applyIllustrateText;

    // 底部按鈕
    private LinearLayout bottomActionBtnLayout;
    private AlleTextView bottomApplyBtn;       // 家長:我要申請（學生:我要推薦）

    // ===== Members
    private final String TAG = "AwardmgtDetailActivity";
    /**
     * One dialog shared by all four requests: each request shows it only if it is not already
     * showing, and any success or failure reply dismisses it.
     */
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ViewStyler viewStyler;

    // ===== Other Members
    private AppGlobals sessionManager;

    /**
     * Set by readIntentData from a key that depends on the entry path; used both in the detail
     * request path and in the apply body.
     */
    private String awardUuid = "";
    /**
     * Filled only for the parent role, from the first element of the child-info reply; it stays
     * empty until that reply arrives, so an apply sent earlier carries an empty std_uuid.
     */
    private String stdUuid = "";
    /**
     * Only one of these two flags can be set per entry path; either one being true makes
     * updateButtonVisibility hide the apply buttons regardless of role.
     */
    private Boolean isRead = false;       // 是否為已讀
    private Boolean isExpired = false;    // 是否已逾報名期限
    /**
     * Index 0 is the label for the editor role and index 1 for the parent role, as chosen in
     * updateButtonVisibility.
     */
    private String[] buttonTexts = new String[]{"我要推薦", "我要申請"};
    /**
     * Holds JSONObjects with keys attachment_name and attachment_uuid; cleared and refilled on
     * each detail reply, then reused when the completion dialog lists the files again.
     */
    private ArrayList attachmentList = new ArrayList();

    /**
     * Written on an attachment tap just before the download request and read when the getDownload
     * reply arrives; a second tap before that reply replaces the name.
     */
    private String pendingFileName = "";  // ← 下載時暫存檔名

    /**
     * The content view must be set before initialize, because findViews and styleButtons look up
     * ids in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awardmgt_detail);

        // 初始化
        initialize();
    }

    /** 初始化 */
    private void initialize() {
        // The margin dimensions read here are cached in fields and reused by every ViewStyler
        // chain later, including those in dialogs and list rows.
        sessionManager = AppGlobals.getInstance();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        viewStyler = ViewStyler.with(this);
        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        margin = viewStyler.getDimen(R.dimen.margin);
        marginDouble = viewStyler.getDimen(R.dimen.margin_double);
        marginPlusHalf = viewStyler.getDimen(R.dimen.margin_plus_half);

        // 讀取 Intent 資料
        readIntentData();

        // Navigation Bar
        setupNavigationBar();

        // Find UI Elements
        findViews();

        // Style Buttons
        styleButtons();

        // Set Listener
        setListeners();

        // 家長角色需要取得學生uuid
        if (AwardmgtHelper.isParent() == true) {
            // The child-info request goes first so stdUuid has a chance to be filled before the
            // parent confirms an application; nothing waits for it, though.
            requestStdUuid();
        }

        // API - 取得明細
        requestScholarshipDetail(awardUuid);
    }

    /**
     * Picks the uuid key by entry path. With requestCode "isRead", an item like {"award_uuid":"X"}
     * gives awardUuid "X" and isRead true; with any other or no requestCode,
     * {"uuid":"Y","isExpired":true} gives awardUuid "Y" and isExpired true. Missing keys fall back
     * to "" and false.
     */
    private void readIntentData() {
        JSONObject mData = AwardmgtHelper.getDetailData();
        String requestCode = getIntent().getStringExtra("requestCode");
        if ("isRead".equals(requestCode)) {
            awardUuid = mData.optString("award_uuid", "");
            isRead = true;
        } else {
            awardUuid = mData.optString("uuid", "");
            isExpired = mData.optBoolean("isExpired", false);
        }
    }

    /** 設置 Navigation Bar */
    private void setupNavigationBar() {
        // Builds the top bar with a fixed title and a white back chevron wired to onBackClick.
        NavigationBar navigationBar = NavigationBar.newInstance();
        ImageView btnBack = NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null, Color.WHITE, this::onBackClick);
        navigationBar.setTitle("獎學金管理");
        navigationBar.setLeftView(btnBack);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // If the container already holds a fragment, as after a recreation restores it, replace
        // swaps it out; otherwise add is used, so the container holds a single bar either way.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (currentFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    /** 返回鍵 */
    private void onBackClick(View view) {
        // Routes the back chevron to goBack, which finishes the activity.
        goBack();
    }

    /** 查找 UI 元件 */
    private void findViews() {
        // Each lookup must succeed here, because later code calls setters on these fields without
        // null checks.
        detailLayout = findViewById(R.id.detailLayout);

        // 標題區
        titleLayout = findViewById(R.id.titleLayout);
        titleText = findViewById(R.id.titleText);

        // 上方按鈕區
        topActionBtnLayout = findViewById(R.id.topActionBtnLayout);
        topApplyBtn = findViewById(R.id.topApplyBtn);

        // 內容區
        schoolYearLayout = findViewById(R.id.schoolYearLayout);
        schoolYearText = findViewById(R.id.schoolYearText);
        scholarshipNameLayout = findViewById(R.id.scholarshipNameLayout);
        scholarshipNameText = findViewById(R.id.scholarshipNameText);
        organizerLayout = findViewById(R.id.organizerLayout);
        organizerText = findViewById(R.id.organizerText);
        applicationDateTimeLayout = findViewById(R.id.applicationDateTimeLayout);
        applicationDateTimeText = findViewById(R.id.applicationDateTimeText);
        identityLayout = findViewById(R.id.identityLayout);
        identityText = findViewById(R.id.identityText);
        qualifyLayout = findViewById(R.id.qualifyLayout);
        qualifyText = findViewById(R.id.qualifyText);
        quotaLayout = findViewById(R.id.quotaLayout);
        quotaText = findViewById(R.id.quotaText);
        moneyLayout = findViewById(R.id.moneyLayout);
        moneyText = findViewById(R.id.moneyText);

        // 參考網址
        referenceUrlLayout = findViewById(R.id.referenceUrlLayout);
        referenceUrlListLayout = findViewById(R.id.referenceUrlListLayout);
        referenceUrlTitleText = findViewById(R.id.referenceUrlTitleText);

        // 報名方式
        applyMethodLayout = findViewById(R.id.applyMethodLayout);
        applyMethodText = findViewById(R.id.applyMethodText);

        // 檔案
        attachmentLayout = findViewById(R.id.attachmentLayout);
        attachmentListLayout = findViewById(R.id.attachmentListLayout);

        // 報名說明
        applyIllustrateLayout = findViewById(R.id.applyIllustrateLayout);
        applyIllustrateText = findViewById(R.id.applyIllustrateText);

        // 底部按鈕
        bottomActionBtnLayout = findViewById(R.id.bottomActionBtnLayout);
        bottomApplyBtn = findViewById(R.id.bottomApplyBtn);
    }

    /** 設置 Listener */
    private void setListeners() {
        // 上方申請 / 推薦按鈕
        topApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that isRapidTap flags are dropped before any role check runs.
                if (sessionManager.isRapidTap() == true) return;

                // The editor role opens the recommend screen, the parent role first asks for
                // confirmation through the "confirm" dialog, and any other role does nothing.
                if (AwardmgtHelper.isEditor()) {
                    Intent intent = new Intent(AwardmgtDetailActivity.this, AwardmgtRecommendActivity.class);
                    startActivity(intent);
                } else if (AwardmgtHelper.isParent()) {
                    callShowDialog(AwardmgtDetailActivity.this, "confirm", null);
                }
            }
        });

        // 底部申請 / 推薦按鈕
        bottomApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionManager.isRapidTap() == true) return;

                // Same branching as the top button, so both buttons behave identically.
                if (AwardmgtHelper.isEditor()) {
                    Intent intent = new Intent(AwardmgtDetailActivity.this, AwardmgtRecommendActivity.class);
                    startActivity(intent);
                } else if (AwardmgtHelper.isParent()) {
                    callShowDialog(AwardmgtDetailActivity.this, "confirm", null);
                }
            }
        });
    }

    /** 將API取得的值，填入view */
    private void handleApiData(JSONArray para, String returnCode) {
        // Dispatches on the returnCode value that the request methods pass in. Any exception is
        // caught and printed, so a malformed reply leaves the views as they already were.
        try {
            switch (returnCode) {
                case "ScholarshipDetail": {
                    // getJSONObject(0) throws on an empty array; the catch then skips all filling
                    // for this reply.
                    JSONObject jObject = para.getJSONObject(0);
                    String awardTitle = jObject.optString("name_display");
                    String schYearSeme = jObject.optString("seyearsem_display");
                    String scholarshipName = jObject.optString("name");
                    String awardUnit = jObject.optString("offerer");
                    String applyDate = jObject.optString("date_display");
                    // Comma-separated identities are joined with the ideographic comma for
                    // display, e.g. "A,B,C" becomes "A、B、C".
                    String condition = jObject.optString("sel_stdreg_display").replace(",", "、");
                    String qualify = jObject.optString("eligible");
                    String quota = jObject.optString("people_display");
                    String money = jObject.optString("cash");
                    String isApply = jObject.optString("apply");
                    String applyText = jObject.optString("apply_display");
                    String explanation = jObject.optString("memo");

                    // 賦值文字
                    titleText.setText(awardTitle);
                    schoolYearText.setText(schYearSeme);
                    scholarshipNameText.setText(scholarshipName);
                    organizerText.setText(awardUnit);
                    applicationDateTimeText.setText(applyDate);
                    identityText.setText(condition);
                    qualifyText.setText(qualify);
                    quotaText.setText(quota);
                    moneyText.setText(money);
                    applyIllustrateText.setText(explanation);

                    // 申請按鈕顯示邏輯
                    updateButtonVisibility(applyText);

                    // 報名方式（純文字）
                    applyMethodText.setText(applyText);

                    // 參考網址
                    ArrayList referenceUrlList = new ArrayList();
                    // Builds up to three link entries from the key pairs urla/urla_name,
                    // urlb/urlb_name and urlc/urlc_name. For example, if urla and urla_name "Form"
                    // are present but urlb_name is empty, only one entry {url_name:"Form",
                    // url_path:<urla>} is added.
                    String[] urlPrefix = new String[]{"a", "b", "c"};
                    for (int i = 0; i < 3; i++) {
                        String prefix = urlPrefix[i];
                        JSONObject object = new JSONObject();

                        // has() checks only that the url key exists, so an entry with an empty url
                        // string but a non-empty name is still kept.
                        if (jObject.has("url" + prefix) == true && !"".equals(jObject.optString("url" + prefix + "_name"))) {
                            String filename = jObject.optString("url" + prefix + "_name");
                            String fileUrl = jObject.optString("url" + prefix);
                            object.put("url_name", filename);
                            object.put("url_path", fileUrl);
                            referenceUrlList.add(object);
                        }
                    }
                    // bindAttachmentList removes old rows first, so a repeated detail reply does
                    // not duplicate the link rows.
                    bindAttachmentList(referenceUrlList, referenceUrlListLayout, "url");

                    // 檔案
                    attachmentList.clear();

                    // Checks attachment1 and attachment2; an entry is added only when both its
                    // _filename and _display values are non-empty, and the _display value is
                    // stored as the uuid later sent to the download endpoint.
                    for (int i = 1; i <= 2; i++) {
                        JSONObject object = new JSONObject();
                        if (!"".equals(jObject.optString("attachment" + i + "_filename"))
                            && !"".equals(jObject.optString("attachment" + i + "_display"))) {
                            object.put("attachment_name", jObject.optString("attachment" + i + "_filename"));
                            object.put("attachment_uuid", jObject.optString("attachment" + i + "_display"));
                            attachmentList.add(object);
                        }
                    }
                    bindAttachmentList(attachmentList, attachmentListLayout, "attachment");
                    break;
                }

                // Takes the uuid of the first child only; an empty array leaves stdUuid unchanged.
                case "StdUuid": {
                    if (para.length() > 0) {
                        JSONObject jObject = para.getJSONObject(0);
                        stdUuid = jObject.optString("uuid", "");
                    }
                    break;
                }

                // The completion dialog opens only when the apply reply carries at least one
                // element.
                case "sendScholarshipApply": {
                    if (para.length() > 0) {
                        showDialog("registrationComplete", para);
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示 Dialog（靜態方法給點擊事件使用）
     *
     * @param alertType Dialog 類型
     * @param para      para
     */
    static void callShowDialog(AwardmgtDetailActivity activity, String alertType, JSONArray para) {
        activity.showDialog(alertType, para);
    }

    /** 顯示 Dialog */
    private void showDialog(String alertType, JSONArray para) {
        // One layout holds both the confirm and the completion panels; alertType decides which
        // panel is made visible, and any other value shows only the title bar and close button.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_awardmgt_detail, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(dialogView);
        dialog.show();

        // 各元件宣告及顯示 / 隱藏設定
        RelativeLayout topTitleLayout = dialogView.findViewById(R.id.topTitleLayout);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);

        switch (alertType) {
            case "confirm":
                // Width is a fraction of the screen width, applied after show(): on a 1080 px wide
                // screen, 1080 × 0.65 = 702 px; height wraps the content.
                dialog.getWindow().setLayout((int) (sessionManager.getScreenWidth() * 0.65), ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout confirmLayout = dialogView.findViewById(R.id.confirmLayout);
                AlleTextView confirmApplyText = dialogView.findViewById(R.id.confirmApplyText);
                AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
                AlleTextView confirmApplyBtn = dialogView.findViewById(R.id.confirmApplyBtn);

                confirmLayout.setVisibility(View.VISIBLE);

                viewStyler.reset()
                        .backgroundColors("#adadad", "#8d8d8d")
                        .cornerRadius(50)
                        .padding(marginHalf, marginHalf, 0, 0)
                        .applyTo(cancelBtn);
                viewStyler.reset()
                        .backgroundColors("#1c7db9", "#0c5d99")
                        .cornerRadius(50)
                        .padding(marginHalf, marginHalf, 0, 0)
                        .applyTo(confirmApplyBtn);

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Dismisses first, then sends the application with the awardUuid and stdUuid held
                // at the moment of the tap.
                confirmApplyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callSendApply(AwardmgtDetailActivity.this, awardUuid, stdUuid);
                    }
                });
                break;

            case "registrationComplete":
                // Wider than the confirm dialog: on a 1080 px screen, 1080 × 0.75 = 810 px.
                dialog.getWindow().setLayout((int) (sessionManager.getScreenWidth() * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout registrationCompleteLayout = dialogView.findViewById(R.id.registrationCompleteLayout);
                ImageView completePic = dialogView.findViewById(R.id.completePic);
                AlleTextView completeText = dialogView.findViewById(R.id.completeText);

                // 報名成功
                TextView scholarshipNameText = dialogView.findViewById(R.id.scholarshipNameText);
                LinearLayout attachmentLayout = dialogView.findViewById(R.id.attachmentLayout);
                AlleTextView attachmentTitleText = dialogView.findViewById(R.id.attachmentTitleText);
                LinearLayout attachmentListLayout = dialogView.findViewById(R.id.attachmentListLayout);
                AlleTextView tipsText = dialogView.findViewById(R.id.tipsText);

                // 按鈕
                AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

                registrationCompleteLayout.setVisibility(View.VISIBLE);

                try {
                    // getJSONObject(0) cannot fail here because the caller shows this dialog only
                    // for a non-empty reply; the name shown comes from the page, not from this
                    // object.
                    JSONObject jObject = para.getJSONObject(0);
                    // 使用頁面上的獎學金標題
                    scholarshipNameText.setText(this.titleText.getText().toString());

                    // 檔案
                    bindAttachmentList(attachmentList, attachmentListLayout, "attachment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                viewStyler.reset()
                        .backgroundColors("#1c7db9", "#0c5d99")
                        .cornerRadius(50)
                        .padding(marginHalf, marginHalf, 0, 0)
                        .applyTo(confirmBtn);
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 關閉dialog
                        dialog.dismiss();
                    }
                });
                break;
        }

        // The close icon dismisses the dialog for every alertType.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // === 依 isExpired / isRead / 身分動態決定按鈕顯示
    private void updateButtonVisibility(String applyText) {
        // 1) 快速判斷：已讀或已逾報名期限 → 不顯示按鈕，標題置中
        if (isExpired || isRead) {
            // Centres the title by adding CENTER_HORIZONTAL and dropping the left-alignment and
            // LEFT_OF rules that anchor it beside the button area; this read-or-expired check runs
            // before any role check, so it wins over both roles. The buttons' visibility is not
            // changed here.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            p.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            p.removeRule(RelativeLayout.LEFT_OF);
            return;
        }

        // 2) 導師端：只有在「可推薦」狀態才顯示「我要推薦」
        if (AwardmgtHelper.isEditor() && AwardmgtHelper.canRecommend(applyText)) {
            // Editor branch: both buttons become visible only when canRecommend accepts the
            // apply_display text, and they get the label at index 0.
            topApplyBtn.setVisibility(View.VISIBLE);
            bottomApplyBtn.setVisibility(View.VISIBLE);

            topApplyBtn.setText(buttonTexts[0]);
            bottomApplyBtn.setText(buttonTexts[0]);
            return;
        }

        // 3) 家長端：只有在「可申請」狀態才顯示「我要申請」
        if (AwardmgtHelper.isParent() && AwardmgtHelper.canApply(applyText)) {
            // Parent branch: shown only when canApply accepts the apply_display text, with the
            // label at index 1.
            topApplyBtn.setVisibility(View.VISIBLE);
            bottomApplyBtn.setVisibility(View.VISIBLE);

            topApplyBtn.setText(buttonTexts[1]);
            bottomApplyBtn.setText(buttonTexts[1]);
            return;
        }

        // 其他狀態 → 不顯示按鈕，標題置中
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        // Reached for any other role or status, with the same title centring as the read/expired
        // case.
        p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        p.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.removeRule(RelativeLayout.LEFT_OF);
    }

    /**
     * 對明細區與按鈕套用圓角底色
     */
    private void styleButtons() {
        // Runs once during setup; the detail card uses the margin dimension as corner radius,
        // while the buttons below use a fixed radius of 50.
        viewStyler.reset()
                .backgroundColor("#ffffff")
                .cornerRadius(margin)
                .padding(marginPlusHalf, marginPlusHalf, 0, marginPlusHalf)
                .applyTo(detailLayout);

        // The array form applies one identical style to both apply buttons.
        viewStyler.reset()
                .backgroundColors("#1c7db9", "#0c5d99")
                .cornerRadius(50)
                .padding(marginHalf, marginHalf, marginDouble, marginDouble)
                .applyTo(new View[]{topApplyBtn, bottomApplyBtn});
    }

    /**
     * 動態產生清單元件
     */
    private void bindAttachmentList(ArrayList attachList, LinearLayout uiList, String messageKind) {
        // Clears the target list, then adds one row per entry. Each entry is handled in its own
        // try, so a bad entry is skipped and the rest are still added. An unknown messageKind adds
        // the row without text, styling or a click handler.
        uiList.removeAllViews();
        for (int i = 0; i < attachList.size(); i++) {
            try {
                // Entries must be JSONObjects; any other element type throws ClassCastException,
                // which the catch below turns into a skipped row.
                JSONObject item = (JSONObject) attachList.get(i);

                // Inflated without a parent, so the row gets its LayoutParams set explicitly
                // further down.
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);

                LinearLayout layout = view.findViewById(R.id.layout);
                AlleTextView nameText = view.findViewById(R.id.nameText);
                ImageView iconImage = view.findViewById(R.id.iconImage);
                ImageView delBtn = view.findViewById(R.id.delBtn);

                // 隱藏 刪除 按鈕
                delBtn.setVisibility(View.GONE);

                String urlPath = "";
                switch (messageKind) {
                    case "url":
                        String urlName = item.optString("url_name");
                        urlPath = item.optString("url_path");

                        // === 圓角與描邊：尺寸/顏色完全由 ViewStyler 控制 ===
                        viewStyler.reset()
                                .cornerRadius(50)
                                .stroke(1, "#bdcde2")
                                .pressedStroke(1, "#bdcde2")
                                .padding(marginQuarter, marginQuarter, margin, margin)
                                .applyTo(layout);

                        iconImage.setImageResource(R.drawable.icon_file_blue2);
                        iconImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3770be")));

                        // 底線與字色
                        nameText.getPaint().setUnderlineText(true);
                        nameText.getPaint().setAntiAlias(true);
                        nameText.getPaint().setDither(true);
                        // getDimension returns pixels, so pxToSp converts back to sp before
                        // calling setTextSize with the sp unit.
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.pxToSp(getResources().getDimension(R.dimen.text_size_content2), this));
                        nameText.setTextColor(Color.parseColor("#3770be"));
                        nameText.setText(urlName);

                        // 寬高自適應，第二項起加上方間距
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                       // The first row sits flush; each later row gets a quarter-margin top gap.
                       if (i > 0) params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_quarter), 0, 0);
                        view.setLayoutParams(params);

                        // 綁在「同一個 layout」（有你設定的描邊與圓角的那個）
                        String finalUrlPath = urlPath;
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sessionManager.isRapidTap() == true) return;

                                // 外部超連結
                                String url = finalUrlPath.replaceAll("&amp;", "&");
                                AppLog.debug(TAG, "here_test = " + url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // When no installed app can open the URI, the exception is caught
                                // and only printed.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;

                    case "attachment":
                        String attachName = item.optString("attachment_name");
                        // This value is what the download endpoint receives as the file uuid.
                        String attachmentUuid = item.optString("attachment_uuid");

                        // === 圓角與描邊：尺寸/顏色完全由 ViewStyler 控制 ===
                        viewStyler.reset()
                                .cornerRadius(50)
                                .stroke(1, "#bdcde2")
                                .pressedStroke(1, "#bdcde2")
                                .padding(marginQuarter, marginQuarter, margin, margin)
                                .applyTo(layout);

                        // Icon + 顏色
                        iconImage.setImageResource(R.drawable.icon_file_blue);
                        iconImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3770be")));

                        // 字型顏色
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.pxToSp(getResources().getDimension(R.dimen.text_size_content2), this));
                        nameText.setTextColor(Color.parseColor("#3770be"));
                        nameText.setText(attachName);

                        // 寬高自適應，第二項起加上方間距
                        LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (i > 0) fileParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_quarter), 0, 0);
                        view.setLayoutParams(fileParams);

                        // 綁在「同一個 layout」（有你設定的描邊與圓角的那個）
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sessionManager.isRapidTap() == true) return;

                                // The name is stored before the request because the getDownload
                                // reply carries only a token, not the file name.
                                setPendingFileName(AwardmgtDetailActivity.this, attachName);

                                // API - Get Download
                                callRequestDownload(AwardmgtDetailActivity.this, attachmentUuid);
                                AppLog.debug(TAG, "filename = " + attachName + "/fileuuid = " + attachmentUuid);
                            }
                        });
                        break;

                    default:
                        break;
                }

                uiList.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // === API 呼叫 ===

    private void requestStdUuid() {
        // 判斷現在是否為跳出 progress dialog 狀態
        if (progressDialog.isShowing() == false) {
            // Non-cancelable so the user cannot dismiss it while the request is pending.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            // The first string is the apiName that onSuccess2 switches on, and "StdUuid" matches
            // the handleApiData case; the path is resolved against getTargetUrlBase() and sent
            // with the access token.
            ApiRequest3 apiRequest = new ApiRequest3(this);
            String url = "web-awardmgt/res/oauth_data/gen/parent/getchildinfo";
            JSONObject jsonObject = new JSONObject();

            apiRequest.request("getStdUuid", sessionManager.getTargetUrlBase(), url, jsonObject, sessionManager.getAccessToken(), "StdUuid", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestScholarshipDetail(String uuid) {
        // 判斷現在是否為跳出 progress dialog 狀態
        if (progressDialog.isShowing() == false) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            ApiRequest3 apiRequest = new ApiRequest3(this);
            // The award uuid is appended to the path; an empty awardUuid yields a path ending in
            // "uuid/".
            String url = "web-awardmgt/res/oauth_data/gen/award/uuid/" + uuid;
            JSONObject jsonObject = new JSONObject();

            apiRequest.request("getScholarshipDetail", sessionManager.getTargetUrlBase(), url, jsonObject, sessionManager.getAccessToken(), "ScholarshipDetail", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得下載服務
     *
     * @param activity   Activity
     * @param fileUuid uuid
     */
    static void callRequestDownload(AwardmgtDetailActivity activity, String fileUuid) {
        // Static pass-through so the attachment row listener can start a download.
        activity.requestDownload(fileUuid);
    }

    private void requestDownload(String fileUuid) {
        // 判斷現在是否為跳出 progress dialog 狀態
        if (progressDialog.isShowing() == false) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            ApiRequest3 apiRequest = new ApiRequest3(this);
            // The reply to this request carries a token, not file content; onSuccess2 hands the
            // token to handleDownloadToken.
            String url = "web-awardmgt/res/oauth_data/gen/award/download/" + fileUuid;
            JSONObject jsonObject = new JSONObject();

            apiRequest.request("getDownload", sessionManager.getTargetUrlBase(), url, jsonObject, sessionManager.getAccessToken(),"getDownload", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 串接送出申請請求 */
    static void callSendApply(AwardmgtDetailActivity activity, String awardUuid, String stdUuid) {
        activity.sendApply(awardUuid, stdUuid);
    }

    /** 送出申請請求 */
    private void sendApply(String awardUuid, String stdUuid) {
        // 判斷現在是否為跳出 progress dialog 狀態
        if (progressDialog.isShowing() == false) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        // Body holds award_uuid and std_uuid; stdUuid may still be empty if the child-info reply
        // has not come back.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("award_uuid", awardUuid);
            jsonObject.put("std_uuid", stdUuid);

            // API
            ApiRequest3 apiRequest = new ApiRequest3(this);
            String url = "web-awardmgt/res/oauth_data/gen/apply/apply_modify";

            // This request passes 1 as the last argument, where the three other requests pass 0.
            apiRequest.request("sendScholarshipApply", sessionManager.getTargetUrlBase(), url, jsonObject, sessionManager.getAccessToken(), "sendScholarshipApply", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // === API 呼叫結束 ===

    // getter method for other classes
    static String getStdUuid(AwardmgtDetailActivity activity) {
        // Static accessors let other classes in the package read this activity's state.
        return activity.stdUuid;
    }

    static String getAwardUuid(AwardmgtDetailActivity activity) {
        return activity.awardUuid;
    }

    static AppGlobals getSessionManager(AwardmgtDetailActivity activity) {
        return activity.sessionManager;
    }

    static void setPendingFileName(AwardmgtDetailActivity activity, String name) {
        // Called from the attachment row listener before callRequestDownload, so the reply can
        // name the file.
        activity.pendingFileName = name;
    }

    private void handleDownloadToken(String path, String filename) {
        // Passes the download token and the stored file name to DownloadUtil; the outcome comes
        // back through onDownloadResult.
        AppLog.debug(TAG, "file token = " + path);
        DownloadUtil.downloadByUuid(
                this,
                path,
                filename
        );
    }

    @Override
    public void onDownloadResult(JSONObject status, final String path) {
        // The callback may arrive off the main thread, so the Toast and the file opening are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AwardmgtDetailActivity.this, "下載完成", Toast.LENGTH_SHORT).show();
                AppLog.debug(TAG, "path = " + path);

                // From Android Q on, the path is parsed as a Uri and opened through
                // FileUtil.openUri; older versions turn it into a File first, and an IOException
                // there is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(AwardmgtDetailActivity.this, uri);
                } else {

                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(AwardmgtDetailActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void goBack() {
        // Finishing this activity returns to whatever screen started it.
        this.finish();
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        // The shared progress dialog is closed for every failing request.
        if (progressDialog.isShowing() == true) {
            progressDialog.dismiss();
        }

        switch (apiName) {
            // Only a failed application shows feedback, a Toast with the server's message, or an
            // empty Toast if none is given; other failures are only logged.
            case "sendScholarshipApply":
                String message = para.optString("message", "");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;

        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject msg, JSONArray para) {
        AppLog.debug(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + msg);

        // Closed on every success, including when another request is still pending.
        if (progressDialog.isShowing() == true) {
            progressDialog.dismiss();
        }

        // The three data replies go through handleApiData, which switches on returnCode; the
        // download reply is handled inline.
        switch (apiName) {
            case "getStdUuid":
            case "sendScholarshipApply":
            case "getScholarshipDetail":
                handleApiData(para, returnCode);
                break;

            case "getDownload": {
                String token = "";
                // An empty reply skips the download; otherwise the token from the first element is
                // paired with the name stored at tap time.
                if (para.length() > 0) {
                    JSONObject jsonObject = para.optJSONObject(0);
                    token = jsonObject.optString("token");

                    String name = pendingFileName;
                    handleDownloadToken(token, name);
                }
            }
            break;
        }
    }
}
