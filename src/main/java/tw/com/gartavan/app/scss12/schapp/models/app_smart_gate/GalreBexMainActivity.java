/*
 * Shows a visit-registration screen: a tabbed list of visit applications, with a grid of daily
 * counts above the list on the all-school tab. onCreate builds the views through initPage and
 * requests settings, and onResume rebuilds the tabs through setupTabs. The tab selection runs
 * selectTab, which sets currentType and isAllVisitors and starts the list and statistics requests.
 * ApiRequest3 replies come back through onSuccess2 and onFailure, keyed by the API name passed
 * with each request, while the statistics request uses its own ResultCallback. Row buttons start
 * the verify, delete and card-number requests, and a successful verify or delete calls setupTabs
 * again so the current tab reloads; GalreBexStyles holds the person-type list and statistic data
 * that binding reads back.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

import app.core2.AccountManager;
import app.date.DateTools;

import api.client.ApiRequest;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import qrcode.QrCodeGenerator;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Receives ApiRequest3 results through onSuccess2 and onFailure; each request passes a name such
 * as "getVisitorList" that selects the branch handling its reply.
 */
public class GalreBexMainActivity extends BaseActivity implements ApiCallback {

    /**
     * Simple class name used as the log tag in the callbacks, taken after the last dot:
     * "a.b.GalreBexMainActivity" becomes "GalreBexMainActivity".
     */
    private final String className = getClass().getName().substring(getClass()
            .getName().lastIndexOf(".") + 1);

    /**
     * Chooses how rows are bound and which list API loadVisitList calls; both the visitor tab and
     * the all-school tab use VISITOR.
     */
    private enum VisitListType{MY_VISIT, VISITOR}
    private AppGlobals userSession;
    private UserInfo userInfo;
    private ProgressDialog loadingDialog; 
    /**
     * Role string of the current user; "sch" turns on the teacher info line and the extra tabs,
     * and anything else gets a single tab.
     */
    private String userType = "";
    private float marginHalf, margin, marginPlusHalf, marginDouble;

    private LayoutInflater inflater;
    private NavigationBar navigationBar;
    private SchTabLayout tabLayout;
    private String[] pageTitles;
    /**
     * Set only in selectTab, so loadVisitList and bindVisitItem depend on a tab having been
     * selected first; it stays null until then.
     */
    private VisitListType currentType;
    /**
     * Kept across onResume calls so setupTabs re-selects the same tab after returning from another
     * screen or after a verify or delete.
     */
    private int selectedTab = 0;

    private RecyclerView visitRecyclerView;
    private RecyclerAdapter visitAdapter;
    private LinearLayout addButton;
    /**
     * Replaced as a whole in buildStatisticViews from GalreBexStyles rather than appended to.
     */
    private List<JSONObject> statisticList = new ArrayList<>();
    
    private GridLayout statisticsGrid;
    
    private LinearLayout teaInfoLayout;
    private AlleTextView teaInfoText;
    private ImageView questionImage;
    
    /**
     * True only while the all-school tab is selected; during that time list replies in onSuccess2
     * update only the badge, and the rows come from the statistics request.
     */
    private boolean isAllVisitors = false;

    /* ---------- 初始化 ---------- */

    private void initPage() {

        userSession = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // Must be read here, before bindViews below, because bindViews decides the teacher info
        // visibility from userType.
        userType = userInfo.getRole();

        // 建立 loading dialog
        loadingDialog = new ProgressDialog(this);
        // Not cancelable, so the back key cannot dismiss it while a request is running;
        // showLoading later builds its own dialog the same way.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        // Read once here; marginHalf is reused for button and tag padding on every row in
        // bindVisitItem.
        marginHalf = ViewStyler.with(this).getDimen(R.dimen.margin_half);
        margin = ViewStyler.with(this).getDimen(R.dimen.margin);
        marginPlusHalf = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);
        marginDouble = ViewStyler.with(this).getDimen(R.dimen.margin_double);

        // Order matters: bindViews fills the view fields that styleAddButton and setClickListeners
        // use, so it has to run first.
        bindViews();
        styleAddButton();
        setClickListeners();
        setupNavigationBar();

        // RecyclerView setup
        visitAdapter = new RecyclerAdapter(this, R.layout.item_smart_gate_visit_list, this::bindVisitItem);
        visitRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        visitRecyclerView.setAdapter(visitAdapter);
        
        // 設置底部間隔
        visitRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the last item gets extra bottom space of pic_size_4; with 5 items only
                // position 4 receives the offset and the others keep zero.
                int itemCount = parent.getAdapter().getItemCount();
                int itemPosition = parent.getChildAdapterPosition(view);
                
                if (itemPosition == itemCount - 1) {
                    // 最後一項設置底部間隔
                    outRect.bottom = (int) getResources().getDimension(R.dimen.pic_size_4);
                }
            }
        });


    }

    private void openVisitDetail(JSONObject data, View view) {

        // Returns without opening anything when isRapidTap() reports true; the same early return
        // starts every row action below.
        if(userSession.isRapidTap())return;

        // Passes the whole row JSON as a string extra, including the "pageType" key that
        // bindVisitItem adds.
        Intent intent = new Intent(this, GalreBexVisitorApplicationDetailActivity.class);
        intent.putExtra("visitData", data.toString());
        startActivity(intent);
    }
    
    /**
     * Approve without parking: status "1" with car_request "0"; the reply is handled under
     * "verifyVisit".
     */
    private void approveVisit(String uuid, View view) {

        if(userSession.isRapidTap())return;

        requestVerify(uuid, "1", "0");
    }

    /**
     * Reject: status "2"; the empty parking argument is never sent, because requestVerify adds
     * car_request only for status "1".
     */
    private void rejectVisit(String uuid, View view){

        if(userSession.isRapidTap())return;

        requestVerify(uuid, "2", "");
    }

    /**
     * Approve with parking: status "1" with car_request "1".
     */
    private void approvePermit(String uuid, View view) {

        if(userSession.isRapidTap())return;

        requestVerify(uuid, "1", "1");
    }
    
    /**
     * The reply comes back as "delVisit", and on success the tabs are rebuilt so the list reloads.
     */
    private void onDeleteVisit(String uuid, View view){

        if(userSession.isRapidTap())return;

        requestDeleteVisit(uuid);
    }
    
    private void openEditVisit(JSONObject data, View view) {

        if(userSession.isRapidTap())return;

        // Same screen as openVisitDetail; only the extra isEdit flag set to true differs.
        Intent intent = new Intent(this, GalreBexVisitorApplicationDetailActivity.class);
        intent.putExtra("visitData", data.toString());
        intent.putExtra("isEdit", true);
        startActivity(intent);
    }

    /**
     * The QR dialog appears only later, when the "getCardNumber" reply carries a non-blank card
     * number.
     */
    private void showQrCode(String uuid, View view) {

        if(userSession.isRapidTap())return;

        requestCardNumber(uuid);
    }
    
    private void openStatisticDetail(String type,JSONObject data, View view) {
        // Only "visitor_list" and "car_list" open the statistics screen; a tile of any other type
        // does nothing when clicked.
        switch (type) {
            case "visitor_list":
            case "car_list":
                Intent intent = new Intent();
                intent.putExtra("data", data.toString());
                intent.setClass(this, GalreBexStatisticsActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void onBackClick(View view){
        closePage();
    }

    private void showNoticeDialog(View view) {
        // Explains the teacher staff number shown in the teacher info line, which visitors need
        // when they apply.
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.notice))
                .setMessageText("訪客申請時，請提供此教師員工編號，以利完成入校拜訪申請")
                .show();
    }


    private void openSettings(View view) {

        Intent intent = new Intent(this, GalrebexSettingActivity.class);
        startActivity(intent);
    }

    private void openAddVisitor(View view) {

        Intent intent = new Intent(this, GalreBexAddVisitorApplicationActivity.class);
        startActivity(intent);
    }

    /* ---------- 工具 ---------- */

    private void showLoading(String message){

        // A dialog already showing is reused, so overlapping requests share one dialog and the
        // first reply to arrive dismisses it for all of them.
        if(loadingDialog != null && loadingDialog.isShowing()){
            // 已經存在 loading dialog，不再顯示
            return;
        }

        // Replaces the field's previous instance, including the one built in initPage.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(message);

        loadingDialog.show();
    }

    private void dismissLoading(){

        // Does nothing when no dialog is showing, so every callback can call it without checking.
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }
    
    private void closePage() {
        finish();
    }

    private void bindViews() {

        tabLayout = findViewById(R.id.layout_tab);
        visitRecyclerView = findViewById(R.id.visitRecyclerView);
        addButton = findViewById(R.id.addBtn);
        inflater = LayoutInflater.from(this);
        
        statisticsGrid = findViewById(R.id.statisticsGridLayout);
        teaInfoLayout = findViewById(R.id.linear_tea_info);
        teaInfoText = findViewById(R.id.tv_tea_info);
        questionImage = findViewById(R.id.img_question);

        // Only "sch" users see this line, formatted as unit name, then name, then teacher id in
        // parentheses.
        teaInfoLayout.setVisibility("sch".equals(userType) ? View.VISIBLE : View.GONE);
        if ("sch".equals(userType)) {
            String teaInfoTextFull = String.format("%s %s(%s)", userInfo.getUnitName(), userInfo.getName(),
                    userInfo.getTeacherId());
            teaInfoText.setText(teaInfoTextFull);
        }

    }

    private void buildStatisticViews() {
        // 設置GridLayout的行列
        statisticsGrid.setColumnCount(3);

        // 清除之前的視圖
        statisticsGrid.removeAllViews();
        
        AppLog.debug(tag, "statisticCountList = " + GalreBexStyles.getStatisticCountList());
        // Reads the list that GalreBexStyles builds in setStatisticData, so it must run after that
        // call, as loadTodayStatistics does.
        statisticList = GalreBexStyles.getStatisticCountList();
        
        for (int i = 0; i < statisticList.size(); i++) {

            JSONObject statistic = statisticList.get(i);
            View itemView = inflater.inflate(
                    R.layout.item_smart_gate_statistics, null);

            AlleTextView tvCount = itemView
                    .findViewById(R.id.tv_count);
            AlleTextView tvName = itemView
                    .findViewById(R.id.tv_name);

            ViewStyler.with(this)
                    .backgroundColor("#FFFFFF")
                    .cornerRadius(10)
                    .applyTo(itemView);

            String type = statistic.optString("type");
            String name = statistic.optString("name");
            String count = statistic.optString("count");
            String colorHex = statistic.optString("colorHex");
            tvName.setText(name);
            tvCount.setText(count);
            // Color.parseColor throws IllegalArgumentException for an empty or malformed colorHex;
            // optString returns "" when the key is absent.
            tvCount.setTextColor(Color.parseColor(colorHex));

            float itemWidth = getResources().getDimension(R.dimen.margin_quarter);
            
            // 創建GridLayout.LayoutParams
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // The local margin shadows the field: left and top margins use margin_quarter, right
            // and bottom use margin_half.
            int margin = (int) itemWidth;
            int marginRight = (int) getResources().getDimension(R.dimen.margin_half);
            getResources().getDimension(R.dimen.margin);
            
            // Width 0 with a column weight of 1 makes the three columns share the grid's width
            // equally.
            params.width = 0; // 設為0，讓 GridLayout 根據列規格自動調整
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); // 平均分配每列
            params.setMargins(margin, margin, marginRight, marginRight);

            itemView.setLayoutParams(params);

            // 添加到GridLayout
            statisticsGrid.addView(itemView);

            // type and statistic are captured per iteration, so each tile opens its own entry.
            itemView.setOnClickListener(v -> {
                openStatisticDetail(type, statistic, v);
            });
        }
    }

    private void styleAddButton() {

        ViewStyler.with(this)
                .shape(ViewStyler.OVAL)
                .backgroundColors("#55C194", "#35A174")
                .applyTo(addButton);
    }

    private void setClickListeners() {

        addButton.setOnClickListener(this::openAddVisitor);
        questionImage.setOnClickListener(this::showNoticeDialog);
    }

    private void setupNavigationBar() {

        // Builds a new NavigationBar and replaces the instance created in onCreate.
        navigationBar = NavigationBar.newInstance();

        ImageView backImage = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                0xFFFFFFFF, this::onBackClick);
        navigationBar.setLeftView(backImage);
        navigationBar.setTitle("校園出入訪客登記");

        // The settings button is added only for managers.
        if (GalreBexStyles.isManager()) {
            float size = getResources().getDimension(R.dimen.pic_size);
            ImageView image = NavigationBar.createButton(this,
                    R.drawable.icon_setting_blue, size, size, 0xFFFFFFFF, this::openSettings);
            navigationBar.setRightView(image);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the bar the first time and replaces it on later calls, so modeltopLayout holds one
        // bar; commitAllowingStateLoss avoids the IllegalStateException that commit throws after
        // state is saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {

            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        } else {

            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    private void bindVisitItem(ItemHolder holder, JSONObject item, int position) {

        ConstraintLayout layout = (ConstraintLayout) holder.getView(R.id.layout);
        View statusLineView = holder.getView(R.id.statusLineView);

        AlleTextView typeTagText = (AlleTextView) holder.getView(R.id.typeTagText);
        TextView visitorUnitText = (AlleTextView) holder.getView(R.id.visitorUnitText);
        TextView visitorNameText = (AlleTextView) holder.getView(R.id.visitorNameText);
        TextView personNameText = (AlleTextView) holder.getView(R.id.personNameText);
        AlleTextView statusText = (AlleTextView) holder.getView(R.id.statusText);
        TextView dateTimeText = (AlleTextView) holder.getView(R.id.dateTimeText);
        AlleTextView visitTimeText = (AlleTextView) holder.getView(R.id.visitTimeText);

        FlexboxLayout visitorFlexbox = (FlexboxLayout) holder.getView(R.id.visitorFlexbox);
        LinearLayout rejectBtn = (LinearLayout) holder.getView(R.id.rejectBtn);
        LinearLayout approveRejectParkingBtn = (LinearLayout) holder
                .getView(R.id.approveRejectParkingBtn);
        LinearLayout approvePermitBtn = (LinearLayout) holder.getView(R.id.approvePermitBtn);

        FlexboxLayout myVisitBtnFlexbox = (FlexboxLayout) holder.getView(R.id.myVisitBtnFlexbox);
        LinearLayout cancelBtn = (LinearLayout) holder.getView(R.id.cancelBtn);
        LinearLayout editBtn = (LinearLayout) holder.getView(R.id.editBtn);
        LinearLayout qrcodeBtn = (LinearLayout) holder.getView(R.id.qrcodeBtn);

        // Styling is applied on every bind because the adapter reuses holders.
        ViewStyler.with(this)
                .backgroundColors("#ED6363", "#ED6363")
                .cornerRadius(2)
                .paddingAll(marginHalf)
                .applyTo(new View[]{rejectBtn, cancelBtn});

        ViewStyler.with(this)
                .backgroundColors("#55C194", "#35A174")
                .cornerRadius(2)
                .paddingAll(marginHalf)
                .applyTo(new View[]{approveRejectParkingBtn, approvePermitBtn});

        ViewStyler.with(this)
                .backgroundColors("#007CA3", "#005C83")
                .cornerRadius(3)
                .paddingAll(marginHalf)
                .applyTo(qrcodeBtn);
        ViewStyler.with(this)
                .backgroundColors("#E99343", "#E99343")
                .cornerRadius(3)
                .paddingAll(marginHalf)
                .applyTo(editBtn);

        // opt getters return "" or 0 for missing keys, so absent fields show as empty text instead
        // of throwing.
        String status = item.optString("status");
        String personSchName = item.optString("person_sch_name");
        String type = item.optString("person_type");

        String schName = item.optString("sch_name");
        String deptName = item.optString("dept_name");
        String visitorUUID = item.optString("visitor_id");
        String visitorName = item.optString("visitor_name");
        String visitorDisplayName = item.optString("visitor_display_name");
        String startTime = item.optString("start_time");
        String endTime = item.optString("end_time");
        int stayTime = item.optInt("stay_time");
        String unit = item.optString("unit");
        String name = item.optString("name");
        String uuid = item.optString("uuid");
        String reason = item.optString("reason");

        String startDate = DateTools.formatDate(startTime, "yyyyMMdd");
        String now = DateTools.currentTimestamp(8);
        // day relates today to the visit's start date; a status "0" row with negative day is
        // treated as expired by the colour, status text and buttons below.
        int day = DateTools.daysBetween(now, startDate);

        // && binds tighter than ||, so the line is green for status "1", or for status "0" with
        // day >= 0; status "0" with day -1 is grey.
        if ("0".equals(status) && day >= 0 || "1".equals(status)) {
            statusLineView.setBackgroundColor(Color.parseColor("#7CB342"));
        } else {
            statusLineView.setBackgroundColor(Color.parseColor("#A7A7A7"));
        }

        // The person type is mapped through the list stored from the "getSetting" reply, so
        // loadSettings must have answered for the mapping to use it.
        String color = GalreBexStyles.getTypeColor(GalreBexStyles.getPersonType(type));

        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(marginHalf) // 圓角
                .stroke(1, color)
                .pressedStroke(1, color)
                .padding(2, 2, marginHalf, marginHalf)
                .applyTo(typeTagText);

        typeTagText.setTextColor(Color.parseColor(color));
        typeTagText.setText(type);

        // Writes pageType into the row's JSON object itself, so the object the adapter holds and
        // later hands to the detail screens carries it; a rebind overwrites it.
        try {
            item.put("pageType", currentType == VisitListType.MY_VISIT ? "MyVisit" : "visitor");
        } catch (Exception e) {
            AppLog.error(tag, e.toString());
        }

        // My-visit rows show the host school and department; visitor rows show the visitor's unit,
        // or the person's school name on the all-school tab.
        if (currentType == VisitListType.MY_VISIT) {
            visitorUnitText.setText(schName);
            visitorNameText.setText(String.format("%s %s", deptName, visitorDisplayName));
            personNameText.setText(String.format("事由：%s", reason));
        } else {
            if (isAllVisitors) {
                visitorUnitText.setText(personSchName);
            }
            else {
                visitorUnitText.setText(unit);
            }
            visitorNameText.setText(name);
            personNameText.setText(String.format("拜訪%s %s (%s)", deptName, visitorName, reason));
        }


        // ======= 狀態判斷 =======
        if ("0".equals(status) && day < 0) {
            statusText.setTextColor(Color.parseColor(GalreBexStyles.getStatusInfo("999")[1]));
            statusText.setText(GalreBexStyles.getStatusInfo("999")[0]);
        } else {
            statusText.setTextColor(Color.parseColor(GalreBexStyles.getStatusInfo(status)[1]));
            statusText.setText(GalreBexStyles.getStatusInfo(status)[0]);
        }

        // Hidden first because holders are reused; only the VISITOR and PAR cases below show it
        // again.
        visitTimeText.setVisibility(View.GONE);

        switch (GalreBexStyles.getPersonType(type)) {
            case VISITOR:
            case PAR:
                visitTimeText.setVisibility(View.VISIBLE);
                dateTimeText.setText(DateTools.formatDate(startTime, "YYY-MM-dd HH:mm"));
                // Over 30 minutes shows hours with one decimal: 90 gives "1.5小時", while 30 gives
                // "30分鐘".
                if (stayTime > 30) {
                    visitTimeText.setText(String.format("%.1f小時", (double) stayTime / 60));
                } else {
                    visitTimeText.setText(String.format("%s分鐘", stayTime));
                }
                break;
            case DAYCARE:
                dateTimeText.setText(DateTools.formatDate(startTime, "YYY-MM-dd HH:mm") + " ~ "
                        + DateTools.formatDate(endTime, "YYY-MM-dd HH:mm"));
                break;
            case WORK:
            case MEETING:
            case LESSON:
                dateTimeText.setText(DateTools.formatDate(startTime, "YYY-MM-dd") + " ~ "
                        + DateTools.formatDate(endTime, "YYY-MM-dd"));
                break;
        }

        // Every button is hidden before the branches below show some, so a recycled holder keeps
        // none from its previous row.
        myVisitBtnFlexbox.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        editBtn.setVisibility(View.GONE);
        qrcodeBtn.setVisibility(View.GONE);
        visitorFlexbox.setVisibility(View.GONE);
        rejectBtn.setVisibility(View.GONE);
        approveRejectParkingBtn.setVisibility(View.GONE);
        approvePermitBtn.setVisibility(View.GONE);

        if (currentType == VisitListType.MY_VISIT) {
            myVisitBtnFlexbox.setVisibility(View.VISIBLE);

            // Pending and not expired: edit and cancel. Approved: the QR button, plus edit only
            // while endTime is later than now.
            if ("0".equals(status) && day >= 0) {
                editBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                cancelBtn.setOnClickListener(v -> onDeleteVisit(uuid, v));
            } else if ("1".equals(status)) {
                qrcodeBtn.setVisibility(View.VISIBLE);
                qrcodeBtn.setOnClickListener(v -> showQrCode(uuid, v));

                // This is a plain string comparison, which orders correctly only when both strings
                // use the same fixed-width digit layout.
                editBtn.setVisibility(endTime.compareTo(DateTools.currentTimestamp(14)) > 0 ? View.VISIBLE : View.GONE);
            }
            // The edit listener is set for every my-visit row, even when the button stays hidden.
            editBtn.setOnClickListener(v -> openEditVisit(item, v));
        } else {

            visitorFlexbox.setVisibility(View.VISIBLE);

            // Review buttons appear only for pending applications that have not expired.
            if ("0".equals(status) && day >= 0) {

                approveRejectParkingBtn.setVisibility(View.VISIBLE);
                approvePermitBtn.setVisibility(View.VISIBLE);
                rejectBtn.setVisibility(View.VISIBLE);

                rejectBtn.setOnClickListener(v -> rejectVisit(uuid, v));
                approveRejectParkingBtn.setOnClickListener(v -> approveVisit(uuid, v));
                approvePermitBtn.setOnClickListener(v -> approvePermit(uuid, v));
            }
        }

        // list卡片整張 click 開啟詳細
        layout.setOnClickListener(view -> openVisitDetail(item, view));
    }

    /**
     * The title decides the mode, not the position, because the tab set differs by role: position
     * 0 is "全校訪客" for managers and "我的拜訪" otherwise.
     */
    private void selectTab(int position) {

        selectedTab = position;
        String selectedTitle = pageTitles[position];
        
        statisticsGrid.setVisibility("全校訪客".equals(selectedTitle) ? View.VISIBLE : View.GONE);
        
        this.isAllVisitors = "全校訪客".equals(selectedTitle);
        
        switch (selectedTitle) {
            case "我的拜訪":
                currentType = VisitListType.MY_VISIT;
                loadVisitList();
                break;
            case "我的訪客":
                currentType = VisitListType.VISITOR;
                loadVisitList();
                break;
            case "全校訪客":
                currentType = VisitListType.VISITOR;
                // Statistics go first: that call shows the shared dialog, so the showLoading in
                // loadVisitList finds it showing and adds none.
                loadTodayStatistics();
                loadVisitList();
                break;
        }

    }

    /* ---------- API Method ---------- */


    // 刪除拜訪
    private void requestDeleteVisit(String uuID) {

        showLoading("資料讀取中...");

        try {

            JSONObject para = new JSONObject();
            // Same endpoint as verification; the method "setResign" selects deletion, and the
            // reply is routed as "delVisit".
            para.put("method", "setResign");
            para.put("uuid", uuID);

            ApiRequest3 apiRequest = new ApiRequest3(this);

            apiRequest.request("delVisit", userSession.getApiUrl(),
                    "web-galrebex/res/apply/set_apply", para, userSession.getAccessToken(), 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 審核通過或是拒絕
    private void requestVerify(String uuid, String status, String parking) {

        showLoading("資料讀取中...");

        try {

            JSONObject para = new JSONObject();
            para.put("method", "setVerify");
            para.put("uuid", uuid);
            para.put("status", status);
            // car_request is sent only with status "1", so a rejection carries no parking value.
            if ("1".equals(status)) {
                para.put("car_request", parking);
            }

            ApiRequest3 apiRequest = new ApiRequest3(this);

            apiRequest.request("verifyVisit", userSession.getApiUrl(), "web-galrebex/res/apply/set_apply", para,
                    userSession.getAccessToken(), 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestCardNumber(String applyUUID) {

        showLoading("資料讀取中...");

        try {

            JSONObject para = new JSONObject();
            // Only the application uuid is sent; the reply is routed as "getCardNumber".
            para.put("apply_uuid", applyUUID);

            ApiRequest3 apiRequest = new ApiRequest3(this);

            apiRequest.request("getCardNumber", userSession.getApiUrl(), "web-galrebex/res/card/get_card", para,
                    userSession.getAccessToken(), 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSettings() {
        showLoading("資料讀取中...");

        try {
            // Sent with no parameters; the reply stores the person-type list under "getSetting".
            JSONObject para = new JSONObject();

            ApiRequest3 apiRequest = new ApiRequest3(this);

            apiRequest.request("getSetting", userSession.getApiUrl(), "web-galrebex/res/setting/get_setting", para,
                    userSession.getAccessToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTodayStatistics() {
        // 顯示 loading 對話框
        loadingDialog.show();
        
        // 創建 API 請求參數
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getTodayStatisticList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Uses ApiRequest with its own callback instead of onSuccess2; results fill the list and
        // extra holds the counts.
        new ApiRequest(userSession.getApiUrl(), "web-galrebex/" + "res/apply/get_list")
                .setParams(para)
                .setAccessToken(userSession.getAccessToken())
                .executeAllNormal("POST", new ApiRequest.ResultCallback() {

                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        // 打印日誌
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s",
                                "getStatisticList", extra, results));

                        loadingDialog.dismiss();

                        // An empty result leaves the grid as it was and clears the list; the
                        // dialog is closed.
                        if (results.length() == 0) {
                            visitAdapter.setData(new JSONArray());
                            return;
                        }

                        // Must run before buildStatisticViews, which reads the counts back from
                        // GalreBexStyles.
                        GalreBexStyles.setStatisticData(extra);

                        buildStatisticViews();
                        visitAdapter.setData(results);
                    }

                    @Override
                    public void onError(String msg) {
                        // 隱藏 loading 對話框
                        loadingDialog.dismiss();
                        // 顯示錯誤對話框
                        StyledDialogBuilder.with(GalreBexMainActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(msg)
                                .setConfirmButton(getString(R.string.confirm), null)
                                .show();
                    }
                });
    }
    
    private void loadVisitList() {
        
        showLoading("資料讀取中...");

        try {

            JSONObject para = new JSONObject();
            para.put("method", "getPersonalList");

            String api;
            // VISITOR sends the teacher id as visitor_id and MY_VISIT sends the user's idno; the
            // api name picks the branch in onSuccess2.
            if(currentType == VisitListType.VISITOR){
                api = "getVisitorList";
                para.put("visitor_id", userInfo.getTeacherId());
            } else{
                api = "getMyVisitList";
                para.put("idno", userInfo.getIdno());
            }

            ApiRequest3 apiRequest = new ApiRequest3(this);

            apiRequest.request(api, userSession.getApiUrl(), "web-galrebex/res/apply/get_list", para,
                            userSession.getAccessToken(), 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根據不同身分的使用者建立不同的Lable
     */
    public void setupTabs() {

        tabLayout.setVisibility(View.VISIBLE);

        // Non-"sch" users get a single hidden tab, so their only mode is my visits.
        if (!"sch".equals(userType)) {
            pageTitles = new String[] { "我的拜訪" };
            tabLayout.setVisibility(View.GONE);
        } else {
            if (GalreBexStyles.isManager()) {
                pageTitles = new String[] { "全校訪客", "我的拜訪", "我的訪客" };
            } else {
                pageTitles = new String[] { "我的拜訪", "我的訪客" };
            }
        }

        tabLayout.setTabs(pageTitles);

        tabLayout.setSelectedTextColor(Color.parseColor("#7B7CA6"));
        tabLayout.setSelectedBgColor(Color.parseColor("#FFFFFF"));
        tabLayout.setUnselectedTextColor(Color.parseColor("#7E7D7F"));
        tabLayout.setUnselectedBgColor(Color.parseColor("#E8EAEB"));
        tabLayout.setIndicatorColor(Color.parseColor("#6C71A6"));
        tabLayout.setIndicatorHeight(4);
        tabLayout.setTextSize(14);
        tabLayout.setBoldSelected(false);
        tabLayout.setBadgeTextSize(11f);

        tabLayout.setOnTabSelectedListener(this::selectTab);
        // Re-selects the remembered index, so returning to the screen keeps the same tab.
        tabLayout.selectTab(selectedTab);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates and sets up a bar before setContentView; setupNavigationBar later replaces this
        // instance.
        navigationBar = NavigationBar.newInstance();
        navigationBar.setupBar(this);

        setContentView(R.layout.activity_smart_gate_main);

        initPage();
        // Loads the person-type list that bindVisitItem maps type names and colours through.
        loadSettings();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the lists reload after returning from the add, edit or detail
        // screens.
        setupTabs();
    }


    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray para) {

        AppLog.debug(className, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = "
                + para + " extra = " + extra);

        dismissLoading();

        switch (ApiName) {
            case "getMyVisitList":
            case "getVisitorList":

                // verify_count becomes a badge: on tab 2 for managers, otherwise on tab 1.
                int verifyCount = extra.optInt("verify_count");
                int index;
                if(!"sch".equals(userType)){
                    index = 1;
                } else if(GalreBexStyles.isManager()){
                    index = 2;
                } else{
                    index = 1;
                }
                tabLayout.setBadge(index,verifyCount);

                // On the all-school tab the rows come from the statistics request, so this reply
                // only updates the badge.
                if(isAllVisitors) break;

                if (para.length() > 0) {
                    visitAdapter.setData(para);
                } else {
                    visitAdapter.setData(new JSONArray());
                }

                break;
            case "getSetting":

                if (para.length() > 0) {

                    // Stores the person_type_list of the first element; an empty reply leaves the
                    // stored list unchanged.
                    JSONArray personType = para.optJSONObject(0).optJSONArray("person_type_list");
                    GalreBexStyles.setPersonTypeList(personType);
                }
                break;

            case "getCardNumber":
                if (para.length() > 0) {
                    JSONObject data = para.optJSONObject(0);
                    String cardNumber = data.optString("card_number");
                    // jsoup's isBlank is true for null, empty or whitespace-only text, and each of
                    // these shows the failure toast.
                    if (StringUtil.isBlank(cardNumber)) {
                        Toast.makeText(this, "入校QR碼獲取失敗", Toast.LENGTH_SHORT).show();
                    } else {
                        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(this);
                        Bitmap bitmap = qrCodeGenerator.generate(cardNumber);
                        // Not cancelable, so the QR dialog closes only through its own controls.
                        StyledDialogBuilder.with(this)
                                .setCancelable(false)
                                .setTitle("入校QR碼")
                                .setImage(bitmap)
                                .show();
                    }
                } else {
                    Toast.makeText(this, "入校QR碼獲取失敗", Toast.LENGTH_SHORT).show();
                }
                break;

            case "verifyVisit":
                if (para.length() > 0) {
                    JSONObject data = para.optJSONObject(0);
                    // optInt returns 0 when "value" is missing, which counts as failure.
                    int value = data.optInt("value");
                    if (value > 0) {
                        Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();
                        // Rebuilding the tabs re-selects the current tab and reloads its list.
                        setupTabs();
                    } else {
                        Toast.makeText(this, "審核失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "審核失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            case "delVisit":
                if (para.length() > 0) {
                    JSONObject data = para.optJSONObject(0);
                    int value = data.optInt("value");
                    if (value > 0) {
                        Toast.makeText(this, "註銷成功", Toast.LENGTH_SHORT).show();
                        setupTabs();
                    } else {
                        Toast.makeText(this, "註銷失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "註銷失敗", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(className,
                "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);

        dismissLoading();

        try {
            // 從JSONObject中取出message欄位
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);

            // Keeps the text after the first colon: "E1:timeout" becomes "timeout"; with no colon,
            // indexOf gives -1, so the whole message is kept.
            String msg = message.substring(message.indexOf(":") + 1);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
