/*
 * Shows one student's pick-up history and, on request, the student's contacts. The student arrives
 * as a JSON string in the launching intent, which fills the header (photo plus class and name) and
 * supplies the id sent to the server. Records are fetched again on every onResume. A tap on a
 * record opens a detail screen with that record's JSON. The info button asks for contacts and
 * shows a dialog of dialable parents and of siblings. Both requests pass this activity as the
 * ApiRequest3 callback, so their replies come back in onSuccess2 or onFailure, told apart by the
 * api name string given to request.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import app.api.ApiRequest3;

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import headshot.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

import app.listener.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import user.UserInfo;

/**
 * Acts as its own ApiCallback: each ApiRequest3 built here gets `this`, and replies are dispatched
 * by the apiName string used in the matching request call.
 */
public class SchoolSecurityStudentPickUpRecordListActivity extends BaseActivity implements ApiCallback {
    // ==================== 成員變數 ====================
    private AppGlobals session;
    /**
     * Current account from AccountManager; its token is passed to AvatarLoader for the student and
     * sibling photos.
     */
    private UserInfo userAccount;
    /**
     * Built non-cancelable in initData; both callbacks dismiss it only if it is currently showing.
     */
    private ProgressDialog loadingDialog;
    private String accessToken = "";
    /**
     * Simple class name used as the log tag, e.g. "a.b.Foo" gives "Foo"; with no dot, lastIndexOf
     * gives -1, so +1 starts at 0 and keeps the whole name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ViewStyler viewStyler;

    /**
     * Pixel sizes read from dimen resources in initData; the styling calls below use margin,
     * marginDouble, marginTriple and marginQuarter.
     */
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;
    private float marginTriple;

    // ==================== 學生資料 ====================
    private JSONObject studentJson = new JSONObject();
    /**
     * Text form of the numeric id; it stays "" when no student extra is given, but becomes "0"
     * when the JSON lacks "id", because optInt falls back to 0.
     */
    private String studentId = "";
    private String studentIdNo = "";
    private String studentClass = "";
    private String studentName = "";

    // ==================== View ====================
    private RoundedImageView studentPhoto;
    private AlleTextView studentNameText;
    private AlleTextView informationButton;
    private RecyclerView recordListView;

    // ==================== Adapter ====================
    private RecyclerAdapter recordAdapter;
    private RecyclerAdapter parentAdapter;
    private RecyclerAdapter siblingAdapter;

    // ==================== 讀取學生資料 ====================
    private void readStudentData() {
        // If the extra is not valid JSON, the constructor throws before any field is assigned, so
        // every student field keeps its empty default.
        try {
            String studentDataStr = getIntent().getStringExtra("studentData");
            if (!StringUtil.isBlank(studentDataStr)) {
                studentJson = new JSONObject(studentDataStr);
                studentId = String.valueOf(studentJson.optInt("id"));
                studentIdNo = studentJson.optString("idno");
                studentClass = studentJson.optString("classname");
                studentName = studentJson.optString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== 初始化 ====================
    private void initData() {
        // Order matters: student data must be read before setupRecordList uses its fields, and
        // views must be found before they are styled or given listeners.
        session = AppGlobals.getInstance();
        userAccount = AccountManager.getInstance(this).getCurrentUser();
        accessToken = userAccount.getToken();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        viewStyler = ViewStyler.with(this);
        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        margin = viewStyler.getDimen(R.dimen.margin);
        marginPlusHalf = viewStyler.getDimen(R.dimen.margin_plus_half);
        marginDouble = viewStyler.getDimen(R.dimen.margin_double);
        marginTriple = viewStyler.getDimen(R.dimen.margin_triple);

        readStudentData();

        // findViews depends on the layout set in onCreate before initData runs.
        findViews();
        styleInformationButton();
        setupListeners();
        setupNavigationBar();
        setupRecordList();
    }

    // ==================== findViews ====================
    private void findViews() {
        studentPhoto = findViewById(R.id.studentPic);
        studentNameText = findViewById(R.id.studentNameText);
        informationButton = findViewById(R.id.informationBtn);
        recordListView = findViewById(R.id.recordListRecyclerView);
    }

    // ==================== 樣式設定 ====================
    private void styleInformationButton() {
        viewStyler.reset().backgroundColors("#FF9294", "#DF7274").cornerRadius(8f)
                .padding(margin, margin, marginDouble, marginDouble)
                .applyTo(informationButton);
    }

    // ==================== 事件監聽 ====================
    private void setupListeners() {
        informationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops taps that come too quickly, so a double tap does not send two contact
                // requests and open two dialogs.
                if (session.isRapidTap()) return;
                requestContactInformation();
            }
        });
    }

    // ==================== NavigationBar ====================
    private void setupNavigationBar() {
        // The back chevron finishes the activity; the title is fixed text rather than a string
        // resource.
        NavigationBar nb = NavigationBar.newInstance();
        nb.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> onBackClicked(v)));
        nb.setTitle("幼兒園安防系統");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        // If the container already holds a fragment, for example one restored after recreation, it
        // is replaced so only one bar exists.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, nb);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, nb);
            transaction.commit();
        }
    }

    private void onBackClicked(View v) {
        finishActivity();
    }

    /**
     * ACTION_DIAL only opens the dialer with "tel:" plus the number filled in, so no call
     * permission is needed; if no app can handle it, the exception is logged and the tap does
     * nothing.
     */
    private void dialPhone(String phone, View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(tag, "dialPhone: no dialer available", e);
        }
    }

    // ==================== 接送紀錄列表 ====================
    private void setupRecordList() {
        // The photo is loaded only when an id was read; Integer.valueOf reverses the
        // String.valueOf used in readStudentData. The name line is class and name joined by a
        // space, e.g. "A1" and "Lin" give "A1 Lin".
        if (!StringUtil.isBlank(studentId)) {
            AvatarLoader.loadStdPhoto(studentPhoto, userAccount.getToken(), Integer.valueOf(studentId));
        }
        // 設定紀錄學生姓名
        studentNameText.setText(String.format("%s %s", studentClass, studentName));

        // 設定 Adapter
        recordAdapter = new RecyclerAdapter(this, R.layout.models_school_security_parent_record_item, (holder, item, position) ->
                bindRecordItem(holder, item, position)
        );

        // 設定 RecyclerView
        recordListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; rows appear only once updateRecords receives a non-empty
        // reply.
        recordListView.setAdapter(recordAdapter);
    }

    /**
     * Binds one pick-up record row. It derives a proxy flag, picks which time to show from the
     * status, colours the row by the flag and wires a tap to the detail screen.
     */
    private void bindRecordItem(ItemHolder holder, JSONObject item, int position) {
        LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
        CardView recordPoint = (CardView) holder.getView(R.id.recordPoint);
        AlleTextView recordDateText = (AlleTextView) holder.getView(R.id.recordDateText);
        AlleTextView recordNameText = (AlleTextView) holder.getView(R.id.recordNameText);
        AlleTextView recordTimeText = (AlleTextView) holder.getView(R.id.recordTimeText);
        AlleTextView behalfTag = (AlleTextView) holder.getView(R.id.behalfTag);

        String status = item.optString("status");

        String authRel = item.optString("auth_rel");
        String authRelUuid = item.optString("auth_rel_uuid");
        // Proxy pick-up only when auth_rel is exactly "1" and auth_rel_uuid is non-blank; any
        // other combination counts as a normal pick-up.
        boolean isBehalf = !authRel.isBlank() && !authRelUuid.isBlank() && "1".equals(authRel);

        String parName = item.optString("par_name");

        String parPos = item.optString("par_pos");

        String conTime = item.optString("con_time");

        // Times use formatting style "4", while the date header uses style "34" on con_time; both
        // times are formatted up front even if the switch below discards them.
        String genTime = DateTools.formatByStyle(item.optString("gen_time"), true, "4");

        String passTime = DateTools.formatByStyle(item.optString("pass_time"), true, "4");

        String dateText = DateTools.formatByStyle(conTime, true, "34");

        // 依狀態決定顯示的時間
        switch (status) {
            // Status picks the shown time: "1" keeps gen_time, "2" shows pass_time, "4" and "5"
            // show con_time, and anything else, such as "3" or a missing status, shows nothing.
            // For example, status "2" yields the formatted pass_time.
            case "1":
                break;
            case "2":
                genTime = passTime;
                break;
            case "4":
            case "5":
                genTime = DateTools.formatByStyle(conTime, true, "4");
                break;
            default:
                genTime = "";
                break;
        }

        // 樣式設定
        viewStyler.reset().backgroundColor("#E49254").cornerRadius(marginQuarter)
                .padding(2f, 2f, 5f, 5f)
                .applyTo(behalfTag);

        // 資料設定
        if (isBehalf) {
            // Both branches set the colour and the tag visibility, so a recycled holder never
            // keeps the previous row's proxy styling; the orange matches the proxy tag and the
            // pink matches the info button.
            recordPoint.setCardBackgroundColor(Color.parseColor("#E49254"));
            recordTimeText.setTextColor(Color.parseColor("#E49254"));
            behalfTag.setVisibility(View.VISIBLE);
        } else {
            recordPoint.setCardBackgroundColor(Color.parseColor("#FF9294"));
            recordTimeText.setTextColor(Color.parseColor("#FF9294"));
            behalfTag.setVisibility(View.GONE);
        }

        recordDateText.setText(dateText);

        // A blank parent name hides the line instead of leaving an empty gap.
        recordNameText.setVisibility(StringUtil.isBlank(parName) ? View.GONE : View.VISIBLE);
        recordNameText.setText(parName);

        recordTimeText.setText(genTime);
        // 點擊開啟紀錄明細
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole row JSON goes to the detail screen as the "recordData" string extra.
                Intent intent = new Intent(SchoolSecurityStudentPickUpRecordListActivity.this, SchoolSecurityPickUpRecordDetailActivity.class);
                intent.putExtra("recordData", item.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Replaces the list contents; an empty reply never reaches this, so the previous list stays on
     * screen.
     */
    private void updateRecords(JSONArray jsonArray) {
        recordAdapter.setData(jsonArray);
    }

    // ==================== 聯絡資訊 Dialog ====================
    private void showContactDialog(List parentList, List siblingList) {
        // Not cancelable, so back and outside taps do nothing; only closeBtn dismisses the dialog.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_school_security_student_contact_information, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // 產生 view
        LinearLayout dialogLayout = dialogView.findViewById(R.id.dialogLayout);
        ConstraintLayout titleLayout = dialogView.findViewById(R.id.titleLayout);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = dialogView.findViewById(R.id.contentLayout);
        RecyclerView parentListRecyclerView = dialogView.findViewById(R.id.parentListRecyclerView);
        AlleTextView brothersAndSistersListTitleText = dialogView.findViewById(R.id.brothersAndSistersListTitleText);
        RecyclerView brothersAndSistersListRecyclerView = dialogView.findViewById(R.id.brothersAndSistersListRecyclerView);

        // 樣式設定
        viewStyler.reset().backgroundColor(Color.WHITE).cornerRadius(30f)
                .padding(0f, 0f, marginTriple, marginTriple)
                .applyTo(dialogLayout);

        // 資料設定
        titleText.setText(String.format("%s%s 的聯絡人", studentClass, studentName));

        // RecyclerView
        parentAdapter = new RecyclerAdapter(this, R.layout.dialog_item_school_security_parent_list, (holder, item, position) -> bindParentItem(holder, item, position));
        // List items are the JSONObjects copied out of mem_list in onSuccess2.
        parentAdapter.setData(parentList);
        parentListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        parentListRecyclerView.setAdapter(parentAdapter);

        // RecyclerView 有兄弟姊妹才顯示出來
        if (siblingList.size() > 0) {
            brothersAndSistersListTitleText.setVisibility(View.VISIBLE);
            brothersAndSistersListRecyclerView.setVisibility(View.VISIBLE);
        }
        // RecyclerView
        siblingAdapter = new RecyclerAdapter(this, R.layout.dialog_item_school_security_brothers_and_sisters_list, (holder, item, position) -> bindSiblingItem(holder, item, position));
        siblingAdapter.setData(siblingList);
        brothersAndSistersListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        brothersAndSistersListRecyclerView.setAdapter(siblingAdapter);

        // 事件監聽
        closeBtn.setOnClickListener(v -> dialog.dismiss());

        // 顯示
        dialog.show();
        // Window changes are made after show(). The transparent background lets the rounded white
        // dialogLayout show its corners, and the width is 85% of the screen, e.g. 1080 px gives
        // (int) 918.0 = 918.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int screenWidth = (int) (AppGlobals.getInstance().getScreenWidth() * 0.85);
        dialog.getWindow().setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Labels each parent as "name-call" and wires the phone icon to dial the chosen number; any
     * exception is swallowed, so a faulty row may be left partly bound.
     */
    private void bindParentItem(ItemHolder holder, JSONObject item, int position) {
        try {
            // 所有 holder 都在這裡用 holder.findView() 找
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            AlleTextView parentNameText = (AlleTextView) holder.getView(R.id.parentNameText);
            AlleTextView parentPhoneText = (AlleTextView) holder.getView(R.id.parentPhoneText);
            ImageView phoneBtn = (ImageView) holder.getView(R.id.phoneBtn);

            String name = item.optString("name");
            String call = item.optString("call");
            String tel = item.optString("tel");
            String gsm = item.optString("gsm");

            // 用手機號碼，沒有再用電話號碼
            String parentPhone = tel;
            // The mobile number wins whenever it is non-blank; otherwise tel is used, even if that
            // is blank too.
            if (!StringUtil.isBlank(gsm)){
                parentPhone = gsm;
            }

            parentNameText.setText(String.format("%s-%s", name, call));
            parentPhoneText.setText(parentPhone);
            // A separate final local is needed because parentPhone is reassigned, so the lambda
            // cannot capture it.
            String phone = parentPhone;
            phoneBtn.setOnClickListener(v -> dialPhone(phone, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each sibling with a photo, school text (placed in classText) and name; exceptions are
     * swallowed like in bindParentItem.
     */
    private void bindSiblingItem(ItemHolder holder, JSONObject item, int position) {
        try {
            // 所有 holder 都在這裡用 holder.findView() 找
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            RoundedImageView headPic = (RoundedImageView) holder.getView(R.id.headPic);
            AlleTextView classText = (AlleTextView) holder.getView(R.id.classText);
            AlleTextView nameText = (AlleTextView) holder.getView(R.id.nameText);

            int stdId = item.optInt("stdid");
            String broName = item.optString("broname");
            String broSchool = item.optString("broschool");

            // 樣式設定
            viewStyler.reset().backgroundColors("#FFFFFF", "#E8E8E8").cornerRadius(16f)
                    .padding(margin, margin, marginDouble, marginDouble)
                    .applyTo(layout);

            // A missing "stdid" reads as 0, so no photo load is started for that row.
            if (stdId != 0) {
                AvatarLoader.loadStdPhoto(headPic, userAccount.getToken(), stdId);
            }

            // 資料設定
            classText.setText(broSchool);
            nameText.setText(broName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== API 請求 ====================
    private void requestContactInformation() {
        // Sends the student's id and id number as strings; the reply arrives in onSuccess2 under
        // "getContactInformation".
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("stdid", studentId);
            jsonObject.put("stdidno", studentIdNo);

            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("getContactInformation", session.getTargetUrlBase(), "web-pickup/res/pickup_v2/get_contact", jsonObject, session.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the student id is sent; the reply arrives under "getStdPickUpRecord".
     */
    private void requestPickUpRecords() {
        try {
            JSONObject jsonObject = new JSONObject();
            // 幼兒的 id
            jsonObject.put("stdid", studentId);

            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("getStdPickUpRecord", session.getTargetUrlBase(), "web-pickup/res/pickup_v2/get_std_pickup", jsonObject, session.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== 生命週期 ====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initData, since findViews looks up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_security_student_pick_up_record_list);
        initData();
    }

    @Override
    protected void onResume() {
        // Runs on first start and on every return, for example from the detail screen, so the list
        // is refreshed each time the screen becomes visible.
        super.onResume();
        requestPickUpRecords();
    }

    /**
     * Finishes only this activity; used by the navigation bar's back button.
     */
    private void finishActivity() {
        finish();
    }

    // ==================== API Callback ====================
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject object, JSONArray jsonArray) throws JSONException {
        // The loading dialog is dismissed first, whichever request answered; api names not listed
        // in the switch are ignored.
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jsonArray + " extra = " + object);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (apiName) {
            case "getStdPickUpRecord":
                // An empty record array leaves the adapter unchanged.
                if (jsonArray.length() > 0) {
                    updateRecords(jsonArray);
                }
                break;

            case "getContactInformation":
                if (jsonArray.length() > 0) {
                    // Only the first element is read; its mem_list and bro_sis_list arrays are
                    // copied item by item into plain Lists for the dialog adapters.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    JSONArray  memArray = jsonObject.optJSONArray("mem_list");
                    JSONArray  broSisArray = jsonObject.optJSONArray("bro_sis_list");
                    List memList = new ArrayList<>();
                    List broSisList = new ArrayList<>();
                    for (int i = 0; i < memArray.length(); i++) {
                        JSONObject item = memArray.getJSONObject(i);
                        memList.add(item);
                    }

                    for (int i1 = 0; i1 < broSisArray.length(); i1++) {
                        JSONObject item = broSisArray.getJSONObject(i1);
                        broSisList.add(item);
                    }
                    showContactDialog(memList, broSisList);
                }
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject object) {
        // Uses the server "message" when present, otherwise the unknown-error string, and shows
        // the part after the first colon, e.g. "E1: Not found" gives " Not found"; with no colon,
        // indexOf is -1, so the whole text is kept.
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + object);
        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            String errorTitle = getString(R.string.unkoown_error);
            if (object.has("message"))
                errorTitle = object.getString("message");
            String errorMessage = errorTitle.substring(errorTitle.indexOf(":") + 1);
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(errorMessage)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
