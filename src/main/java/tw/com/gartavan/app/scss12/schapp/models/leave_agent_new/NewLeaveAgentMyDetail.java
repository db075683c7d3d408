/*
 * Shows the details of one leave request that arrives as JSON in the launching Intent, then
 * fetches more data and lets the user download attachments or withdraw the request. onCreate sets
 * the layout and calls initData, which parses the Intent, looks up the views, fills them from the
 * parsed JSON and wires the click handlers, in that order. bindDetail also starts the server
 * requests for the approval flow and, for some categories, the linked rows. All server replies
 * arrive in onResultArray or onResult and are told apart by an API name. One progress dialog is
 * shared by every request, and the downloader reports back through onDownloadResult.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.LeaveAgentApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.date.DateTools;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;
import app.listener.UploadResultListener;

import base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ModuleEntity;
import user.UserInfo;

/**
 * Serves as its own callback for both the leave API (onResult, onResultArray) and the file
 * downloader (onDownloadResult), so every request started here reports back to this instance.
 */
public class NewLeaveAgentMyDetail extends BaseActivity implements UploadResultListener, DownloadCallback {

    /**
     * Keeps the text after the last dot of the runtime class name, e.g.
     * "a.b.NewLeaveAgentMyDetail" gives "NewLeaveAgentMyDetail", and uses it as the log tag.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals apiConfig;
    /**
     * One dialog is shared by every request; each response handled in onResultArray or onResult
     * dismisses it, and the download methods use isShowing() to refuse a second start.
     */
    private ProgressDialog loadingDialog;
    /**
     * Starts as an empty object so that bindDetail's has()/opt lookups still run if the Intent
     * data fails to parse.
     */
    private JSONObject detailJson = new JSONObject();
    private UserInfo currentUser;
    private LayoutInflater layoutInflater;

    private ImageView accountImage;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private LinearLayout applicationLayout;
    private AlleTextView classNameText;
    private CardView firstCard;
    private AlleTextView typeText;
    private AlleTextView totalText;
    private AlleTextView timeText;
    private AlleTextView reasonTitleText;
    private AlleTextView reasonText;
    private AlleTextView placeTitleText;
    private AlleTextView placeText;
    private AlleTextView altTitleText1;
    private AlleTextView altNameText;
    private AlleTextView altTitleText2;
    private CardView secondCard;
    private AlleTextView altText;
    private AlleTextView holdTitleText1;
    private AlleTextView holdNameText;
    private AlleTextView holdTitleText2;
    private AlleTextView supplyTitleText;
    private AlleTextView supplyText;
    private AlleTextView memoTitleText;
    private AlleTextView memoText;
    private LinearLayout file1Layout;
    AlleTextView file1Text;
    private LinearLayout file2Layout;
    AlleTextView file2Text;
    private LinearLayout file3Layout;
    AlleTextView fileThreeText;
    private AlleTextView categoryText;
    private AlleTextView deleteText;
    private LinearLayout trueDateLayout;
    private AlleTextView trueDateTitleText;
    private AlleTextView trueDateText;
    private LinearLayout compLayout;
    private LinearLayout abroadLayout;
    private AlleTextView abroadDateText;
    private AlleTextView abroadPlaceText;
    private AlleTextView abroadCityText;
    private AlleTextView abroadConnectText;
    private AlleTextView abroadFileText;
    private LinearLayout signOffLayout;
    private LinearLayout macLayout;
    private AlleTextView macRegStatusText;
    private AlleTextView macRegShotText;
    private AlleTextView macReportText;
    private CardView deleteCard;
    private AlleTextView publicToRestText;
    private AlleTextView roadToRestText;
    private AlleTextView publicToPayText;

    /**
     * Filled only when the getReqleave response arrives; download requests send whatever value it
     * holds at that moment.
     */
    private String eid;

    /**
     * Written by downloadAttachment/downloadAbroadFile before they start a request and read later
     * by the getReqleaveDownload branch, so each download must set it before its response comes
     * back.
     */
    private String downloadFileName = "";

    private boolean fromToday = false;

    /**
     * Maps the file slot "1", "2" or "3" to the text after the last dot of that attachment's path;
     * bindDetail fills it.
     */
    private final HashMap fileExtensions = new HashMap();

    /**
     * Holds 33 colours, picked by the numeric category modulo this length, so the same category
     * always gets the same card colour.
     */
    private final String[] cardColors = new String[]{"#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266", "#88b266", "#82EEE0", "#CCCCFF",
            "#89B1B1", "#78ADD8", "#EA95BB", "#9BB957", "#88b2d2", "#C9B16B", "#73bdff",
            "#FD7C6A", "#9F95DB", "#FFBB2F", "#73bdff", "#88b266", "#474b90",
            "#88b266", "#FD7C6A", "#666699", "#4B7272", "#E270A4", "#637832", "#81613D",
            "#2D5A88", "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"};

    /**
     * Lookup from the stored supply code to its display text; bindDetail swaps the code for this
     * text.
     */
    private JSONObject supplyNames = new JSONObject();

    /**
     * Reads the request JSON and the fromToday flag; if parsing throws JSONException, detailJson
     * keeps its empty initial object and every field shows its default.
     */
    private void readIntentData() {

        Intent intent = getIntent();

        String data = intent.getStringExtra("data");
        fromToday = intent.getBooleanExtra("fromToday", false);

        AppLog.debug(simpleClassName, "data = " + data);

        try {
            detailJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters: readIntentData must fill detailJson before bindDetail reads it, and findViews
     * must run before bindDetail and setClickListeners touch any view field.
     */
    private void initData() {

        apiConfig = AppGlobals.getInstance();
        currentUser = AccountManager.getInstance(this).getCurrentUser();
        layoutInflater = LayoutInflater.from(this);
        loadingDialog = new ProgressDialog(this);

        supplyNames = ApiResultHelper.getSupplyNames();

        readIntentData();
        findViews();
        setupNavigationBar();
        bindDetail();
        setClickListeners();


        // The profile header is filled in its own try block, so a failure here is only printed and
        // does not stop the rest of the page.
        try {

            positionText.setText((currentUser.getPosName() == null ? "" : currentUser.getPosName()));
            nameText.setText((currentUser.getName() == null ? "" : currentUser.getName()));

            String picpath = currentUser.getPhotoPath();

            // Only a non-empty photo path is loaded, appended to the server base URL; Glide shows
            // the default account icon if loading fails.
            if (!"".equals(picpath)){
                String picurl = apiConfig.getTargetUrlBase() + picpath;

                AppLog.debug(simpleClassName, "picurl = " + picurl);

                Glide.with(this)
                        .load(picurl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }



    }

    /**
     * Handlers for the two travel-registration file links; each passes the detail JSON key, which
     * is also sent to the server as file_key.
     */
    private void onRegShotClick(View view) {
        downloadAbroadFile("go_abroad_reg_shot_file");
    }

    private void onReportClick(View view) {
        downloadAbroadFile("go_abroad_report_file");
    }

    private void onBackClick(View view) {
        finishPage();
    }

    /**
     * Builds the withdraw dialog; tapping cancel just dismisses it, and tapping confirm with a
     * blank reason does nothing, so the dialog stays open until text is entered.
     */
    private void showCancelDialog() {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_leave_agent_req_del, null);

        AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);

        dialogBuild.setCancelable(true);
        dialogBuild.setView(dialogView);

        AlertDialog dialog = dialogBuild.create();

        EditText reasonEdit = dialogView.findViewById(R.id.edit_reason);

        CardView cancelCard = dialogView.findViewById(R.id.cardview_cancel);
        CardView confirmCard = dialogView.findViewById(R.id.cardview_confirm);

        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String reason = reasonEdit.getText().toString();

                if (!StringUtil.isBlank(reason)) {

                    // If the delete label still reads the text tested here, a revoke is requested;
                    // any other text, including the label bindDetail sets in its second visibility
                    // branch, sends a cancel instead. Both use the detail's "id", which is 0 when
                    // absent.
                    if(deleteText.getText().toString().equals("申請註銷")) {
                        requestRevoke(detailJson.optInt("id"), reason);
                    }else{
                        requestCancel(detailJson.optInt("id"), reason);
                    }

                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    private void downloadFile(String url, String fileName) {
        DownloadUtil.downloadToStorage(this, url, fileName);
    }

    /**
     * Reads every field from detailJson with a default for missing keys, starts the approval-flow
     * request, then sets each view's text and visibility.
     */
    private void bindDetail() {

        int id = detailJson.optInt("id");
        int teaid = detailJson.optInt("teaid");


        String status_desc = "";

        if (detailJson.has("catagory_desc")) {
            status_desc = detailJson.optString("catagory_desc");
        }

        String status = "";

        if (detailJson.has("req_status")) {
            status = detailJson.optString("req_status");
        }

        String posname = "";

        if (detailJson.has("posname")) {
            posname = detailJson.optString("posname");
        }

        String teaName = "";

        if (detailJson.has("teaname")) {
            teaName = detailJson.optString("teaname");
        }

        String classifyName = "";

        if (detailJson.has("reqclassify_name")) {
            classifyName = detailJson.optString("reqclassify_name");
        }

        String classifyNo = "";

        if (detailJson.has("reqclassify_no")) {
            classifyNo = detailJson.optString("reqclassify_no");
        }

        String travelMode = "";

        if(detailJson.has("c14")){
            travelMode = detailJson.optString("c14");
        }

        String startTime = "";

        if (detailJson.has("req_start")) {
            startTime = detailJson.optString("req_start");
        }

        String endTime = "";

        if (detailJson.has("req_end")) {
            endTime = detailJson.optString("req_end");
        }

        String reason = "";

        if (detailJson.has("req_reason")) {
            reason = detailJson.optString("req_reason");
        }

        String place = "";

        if (detailJson.has("req_place")) {
            place = detailJson.optString("req_place");
        }

        String altDeptName = "";

        if (detailJson.has("alt_dept_name")) {
            altDeptName = detailJson.optString("alt_dept_name");
        }

        String altName = "";

        if (detailJson.has("req_alt_name")) {
            altName = detailJson.optString("req_alt_name");
        }

        String supply = "";

        if (detailJson.has("req_supply")) {
            supply = detailJson.optString("req_supply");
        }

        String holdDeptName = "";

        if (detailJson.has("hold_dept_name")) {
            holdDeptName = detailJson.optString("hold_dept_name");
        }

        String holdName = "";

        if (detailJson.has("req_hold_name")) {
            holdName = detailJson.optString("req_hold_name");
        }

        String supplyContent = "";

        if (detailJson.has("req_supply_txt")) {
            supplyContent = detailJson.optString("req_supply_txt");
        }

        String memo = "";

        if (detailJson.has("req_memo")) {
            memo = detailJson.optString("req_memo");
        }

        // The three totals default to "0" because the total line below treats "0" as an empty
        // part.
        String totalDay = "0";

        if (detailJson.has("req_total_day")) {
            totalDay = detailJson.optString("req_total_day");
        }

        String totalHour = "0";

        if (detailJson.has("req_total_hour")) {
            totalHour = detailJson.optString("req_total_hour");
        }

        String totalMin = "0";

        if (detailJson.has("req_total_min")) {
            totalMin = detailJson.optString("req_total_min");
        }

        String file1 = "";

        if (detailJson.has("file1")) {
            file1 = detailJson.optString("file1");
        }

        String file2 = "";

        if (detailJson.has("file2")) {
            file2 = detailJson.optString("file2");
        }

        String file3 = "";

        if (detailJson.has("file3")) {
            file3 = detailJson.optString("file3");
        }

        String specType = detailJson.optString("spec_type");
        // The lookup key joins category and sub-type with an underscore, e.g. category "14" and
        // spec_type "3" give "14_3"; a missing key returns null, and the isBlank check later skips
        // the suffix.
        String spectypeName = (String) NewLeaveAgentActivity.spectypeMap.get(String.format("%s_%s", classifyNo, specType));


        //事實發生日
        String truedate = detailJson.optString("turedate");

        //取得請假類別設定
        JSONObject leaveType = (JSONObject) NewLeaveAgentActivity.leaveTypeMap.get(classifyNo);

        // An unknown category falls back to an empty settings object, so isturedate becomes false
        // and the true-date row is hidden.
        if(leaveType == null) {
            leaveType = new JSONObject();
            AppLog.debug(simpleClassName, "leaveType is null");
        }

        boolean isturedate = leaveType.optBoolean("turedate");
        String turedateDesc = leaveType.optString("turedate_desc", "事實發生日");

        String goAbroadSdate = detailJson.optString("go_abroad_sdate");
        String goAbroadEdate = detailJson.optString("go_abroad_edate");
        String goAbroadNation = detailJson.optString("go_abroad_nation");
        String goAbroadPlace = detailJson.optString("go_abroad_place");
        String goAbroadContactme = detailJson.optString("go_abroad_contactme");
        String goAbroadFile = detailJson.optString("go_abroad_file");

        String goAbroadRegConfirmed = detailJson.optString("go_abroad_reg_confirmed");
        String goAbroadRegShotFile = detailJson.optString("go_abroad_reg_shot_file");
        String goAbroadReportFile = detailJson.optString("go_abroad_report_file");

        String _theObject = detailJson.optString("_object");

        int posCpsHours = detailJson.optInt("pos_cps_hours");
        int travelCpsHours = detailJson.optInt("travel_cps_hours");

        String applyTravelExpenseStatus = detailJson.optString("apply_travel_expense_status");

        // The detail request starts before any views are filled; its reply later overwrites the
        // status label in onResultArray.
        loadLeaveDetail(id);

        ModuleEntity staffAttendanceModule = PrefsHelper.getInstance(this)
                .getModule("app-staff-attendance");

        // When the module is not registered, the version is treated as "0", which never matches
        // the "4" needed by the second delete-card branch.
        String leaveAgentV = staffAttendanceModule == null ? "0" : staffAttendanceModule.getVersion();


        //判斷申請註銷顯示
        if(status.equals("9") && !detailJson.has("import_uuid") && NewLeaveAgentActivity.applyRevokeSetting.equals("1") && currentUser.getTeacherId().equals(String.valueOf(teaid))){
            deleteCard.setVisibility(View.VISIBLE);
        }else if( (status.equals("1") || status.equals("-1") || status.equals("-2") || status.equals("9") ) && !detailJson.has("import_uuid") && !"1".equals(NewLeaveAgentActivity.applyRevokeSetting) && leaveAgentV.equals("4")) {
            deleteCard.setVisibility(View.VISIBLE);
            deleteText.setText("註銷");
        }else{
            deleteCard.setVisibility(View.GONE);
        }

        // Builds the total from only the non-zero parts, e.g. day "1", hour "0", min "30" gives
        // "合計1日30分"; when all three are "0" the line is left empty.
        String leaveTime = "合計";

        if (!totalDay.equals("0")) {
            leaveTime = leaveTime.concat(String.format("%s日", totalDay));
        }
        if (!totalHour.equals("0")) {
            leaveTime = leaveTime.concat(String.format("%s時", totalHour));
        }
        if (!totalMin.equals("0")) {
            leaveTime = leaveTime.concat(String.format("%s分", totalMin));
        }

        if (totalDay.equals("0") && totalHour.equals("0") && totalMin.equals("0")) {
            leaveTime = "";
        }

        if(!StringUtil.isBlank(spectypeName)){
            classifyName = classifyName.concat("-").concat(spectypeName);
        }

        //顯示類別
        if(travelMode.equals("1")){
            classifyName = classifyName.concat(getString(R.string.leave_agent_foreign_travel2));
            abroadLayout.setVisibility(View.GONE); //國內
        }
        else if(travelMode.equals("0")){
            classifyName = classifyName.concat(getString(R.string.leave_agent_dimestic_travel2));
            abroadLayout.setVisibility(View.VISIBLE); //國外

            abroadDateText.setText(String.format("%s-%s", DateTools.formatDate(goAbroadSdate, "YYY-MM-dd(E)"), DateTools.formatDate(goAbroadEdate, "YYY-MM-dd(E)")));
            abroadPlaceText.setText(goAbroadNation);
            abroadCityText.setText(goAbroadPlace);
            abroadConnectText.setText(goAbroadContactme);
            if(!StringUtil.isBlank(goAbroadFile)) {
                // Shows just the last path segment as the link text, e.g. "dir/sub/form.pdf" shows
                // "form.pdf".
                abroadFileText.setText(goAbroadFile.substring(goAbroadFile.lastIndexOf("/") + 1));
                abroadFileText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //設置文件下載下劃線
                signOffLayout.setVisibility(View.VISIBLE);
            }
            else {
                signOffLayout.setVisibility(View.GONE);
            }

            //動態登錄
            if(detailJson.has("go_abroad_reg_confirmed") || !StringUtil.isBlank(goAbroadRegShotFile) || !StringUtil.isBlank(goAbroadReportFile)){
                //有動態資料時
                macLayout.setVisibility(View.VISIBLE);

                // Only the exact value "1" counts as done; blank or any other value shows the
                // not-done text in red.
                boolean registConfirmed = "1".equals(goAbroadRegConfirmed);
                macRegStatusText.setText(registConfirmed ? "✔ 動態登錄已完成" : "動態登錄未完成");
                macRegStatusText.setTextColor(Color.parseColor(registConfirmed ? "#088A2E" : "#FF6969"));

                if(!StringUtil.isBlank(goAbroadRegShotFile)) {
                    macRegShotText.setVisibility(View.VISIBLE);
                    macRegShotText.setText("網站登錄完成畫面截圖：" + goAbroadRegShotFile.substring(goAbroadRegShotFile.lastIndexOf("/") + 1));
                    macRegShotText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //設置文件下載下劃線
                    macRegShotText.setOnClickListener(view -> onRegShotClick(view));
                }
                else {
                    macRegShotText.setVisibility(View.GONE); //無網站登錄完成畫面截圖時隱藏欄位
                }

                if(!StringUtil.isBlank(goAbroadReportFile)) {
                    macReportText.setVisibility(View.VISIBLE);
                    macReportText.setText("通報表：" + goAbroadReportFile.substring(goAbroadReportFile.lastIndexOf("/") + 1));
                    macReportText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //設置文件下載下劃線
                    macReportText.setOnClickListener(view -> onReportClick(view));
                }
                else {
                    macReportText.setVisibility(View.GONE); //無通報表時隱藏欄位
                }
            }
            else {
                //無動態資料時隱藏欄位
                macLayout.setVisibility(View.GONE);
            }
        }
        else {
            abroadLayout.setVisibility(View.GONE);
        }


        // These four categories load linked rows into compLayout and, further down, also hide the
        // memo.
        if (classifyNo.equals("17") || classifyNo.equals("27") || classifyNo.equals("28") || classifyNo.equals("29")) {
            loadComp(teaid, classifyNo, id);
        }

        String dataTime = "";

        // When the first eight characters of start and end match, the end is shown as time only;
        // otherwise both carry a full date. Both strings must be at least eight characters long.
        if (startTime.substring(0, 8).equals(endTime.substring(0, 8))) {
            dataTime = String.format("%s ~ %s", DateTools.formatDate(startTime, "YYY-MM-dd(E)HH:mm"), DateTools.formatDate(endTime, "HH:mm"));
        } else {
            dataTime = String.format("%s ~ %s", DateTools.formatDate(startTime, "YYY-MM-dd(E)HH:mm"), DateTools.formatDate(endTime, "YYY-MM-dd(E)HH:mm"));
        }

        // The true-date row needs both the category setting and a non-blank date; category "14"
        // narrows it further to spec_type "3", and "12" appends the _object value after the date.
        if(!isturedate || StringUtil.isBlank(truedate)) {
            trueDateLayout.setVisibility(View.GONE);
        }else{

            if(classifyNo.equals("14")){
                if(specType.equals("3")){
                    trueDateTitleText.setText(turedateDesc);
                    trueDateText.setText(DateTools.formatDate(truedate, "YYY-MM-dd(E)"));
                }
                else {
                    trueDateLayout.setVisibility(View.GONE);
                }
            }
            else if(classifyNo.equals("12")){
                trueDateTitleText.setText(turedateDesc);
                trueDateText.setText(String.format("%s %s", DateTools.formatDate(truedate, "YYY-MM-dd(E)"), _theObject));
            }
            else {
                trueDateTitleText.setText(turedateDesc);
                trueDateText.setText(DateTools.formatDate(truedate, "YYY-MM-dd(E)"));
            }
        }

        if (reason.equals("")) {
            reasonTitleText.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        }
        if (place.equals("")) {
            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);
        }
        if (altDeptName.equals("") && altName.equals("")){
            altTitleText1.setVisibility(View.GONE);
            altTitleText2.setVisibility(View.GONE);
            altNameText.setVisibility(View.GONE);
        }

        if (supply.equals("")){
            secondCard.setVisibility(View.GONE);
        }else{
            // Replaces the code with its display name; a code missing from supplyNames gives an
            // empty string.
            supply = supplyNames.optString(supply);
        }

        if (holdDeptName.equals("") && holdName.equals("")) {
            holdTitleText1.setVisibility(View.GONE);
            holdTitleText2.setVisibility(View.GONE);
            holdNameText.setVisibility(View.GONE);
        }
        if (supplyContent.equals("")) {
            supplyTitleText.setVisibility(View.GONE);
            supplyText.setVisibility(View.GONE);
        }
        if (classifyNo.equals("17") || classifyNo.equals("27") || classifyNo.equals("28") || classifyNo.equals("29")) {
            memoTitleText.setVisibility(View.GONE);
            memoText.setVisibility(View.GONE);
        }else{
            if(memo.isEmpty() ){
                memoTitleText.setVisibility(View.GONE);
                memoText.setVisibility(View.GONE);
            }else{
                memoTitleText.setVisibility(View.VISIBLE);
                memoText.setVisibility(View.VISIBLE);
            }
        }
        // Sets only the colour of the status label; its text comes later from the getReqleave
        // reply. Unknown statuses get the same colour as "1".
        switch (status){
            case "1":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "2":
                categoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            case "3":
                categoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            case "9":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-1":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-2":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-9":
                categoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            default:
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
        }


        SpannableString spf1 = null;
        if (file1.equals("")) {
            file1Layout.setVisibility(View.GONE);
        } else {
            String [] tempStr = file1.split("/");
            //檔名刪除時間
            String temp = tempStr[tempStr.length-1].substring(18);
            spf1 = new SpannableString(temp);
            spf1.setSpan(new UnderlineSpan(), 0, spf1.length(), 0);
            // The extension comes from the text after the last dot of the whole path, e.g.
            // "up/a.b.pdf" gives "pdf".
            String[] type = file1.split("\\.");
            fileExtensions.put("1",type[type.length - 1]);
        }
        SpannableString spf2 = null;
        if (file2.equals("")) {
            file2Layout.setVisibility(View.GONE);
        } else {
            String [] tempStr = file2.split("/");
            //檔名刪除時間
            String temp = tempStr[tempStr.length-1].substring(18);
            spf2 = new SpannableString(temp);
            spf2.setSpan(new UnderlineSpan(), 0, spf2.length(), 0);
            String[] type = file2.split("\\.");
            fileExtensions.put("2",type[type.length-1]);
        }
        SpannableString spf3 = null;
        if (file3.equals("")) {
            file3Layout.setVisibility(View.GONE);
        } else {
            String [] tempStr = file3.split("/");
            //檔名刪除時間
            String temp = tempStr[tempStr.length-1].substring(18);
            spf3 = new SpannableString(temp);
            spf3.setSpan(new UnderlineSpan(), 0, spf3.length(), 0);
            String[] type = file3.split("\\.");
            fileExtensions.put("3",type[type.length - 1]);
        }

        if(fromToday){
            // The owner's position and name are shown only when the page was opened with fromToday
            // true.
            classNameText.setText(String.format("%s %s",posname,teaName));
        }else{
            classNameText.setVisibility(View.GONE);
        }

        // classifyNo must parse as an int; e.g. "40" gives 40 % 33 = 7, which selects "#CCCCFF".
        firstCard.setCardBackgroundColor(Color.parseColor(cardColors[Integer.parseInt(classifyNo)%cardColors.length]));

        typeText.setText(classifyName);
        totalText.setText(leaveTime);
        timeText.setText(dataTime);
        reasonText.setText(reason);
        placeText.setText(place);
        altNameText.setText(String.format("%s %s", altDeptName, altName));
        altText.setText(supply);
        holdNameText.setText(String.format("%s %s", holdDeptName, holdName));
        supplyText.setText(supplyContent);
        memoText.setText(memo);
        // A slot with no file gets null here, but its layout was already hidden above.
        file1Text.setText(spf1);
        file2Text.setText(spf2);
        fileThreeText.setText(spf3);


        // Each comp-hours line appears only for a positive count; a missing key reads as 0 and
        // hides it.
        if(posCpsHours > 0) {
            publicToRestText.setText(String.format("申請職務可補休時數 %s 時", posCpsHours));
        }
        else {
            publicToRestText.setVisibility(View.GONE);
        }

        if(travelCpsHours > 0) {
            roadToRestText.setText(String.format("申請路程可補休時數 %s 時", travelCpsHours));
        }
        else {
            roadToRestText.setVisibility(View.GONE);
        }

        // Shown only for the exact value "0"; a missing key reads as "" and hides the line.
        publicToPayText.setVisibility(applyTravelExpenseStatus.equals("0") ? View.VISIBLE : View.GONE);

    }

    /**
     * Must run after setContentView; every id comes from activity_new_leave_agent_my_detail.
     */
    private void findViews() {

        accountImage = findViewById(R.id.accountImg);

        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        classNameText = findViewById(R.id.classNameText);
        firstCard = findViewById(R.id.cardView1);
        typeText = findViewById(R.id.typeText);
        totalText = findViewById(R.id.total);
        timeText = findViewById(R.id.timeText);
        reasonTitleText = findViewById(R.id.reason_titleText);
        reasonText = findViewById(R.id.reasonText);
        placeTitleText = findViewById(R.id.place_titleText);
        placeText = findViewById(R.id.placeText);
        altTitleText1 = findViewById(R.id.altText1);
        altNameText = findViewById(R.id.altNameText);
        altTitleText2 = findViewById(R.id.altText2);
        secondCard = findViewById(R.id.cardView2);
        altText = findViewById(R.id.altText);
        holdTitleText1 = findViewById(R.id.holdText1);
        holdNameText = findViewById(R.id.holdNameText);
        holdTitleText2 = findViewById(R.id.holdText2);
        supplyTitleText = findViewById(R.id.supply_titleText);
        supplyText = findViewById(R.id.supplyText);
        memoTitleText = findViewById(R.id.memo_titleText);
        memoText = findViewById(R.id.memoText);
        file1Layout = findViewById(R.id.file1Layout);
        file1Text = findViewById(R.id.file1Text);
        file2Layout = findViewById(R.id.file2Layout);
        file2Text = findViewById(R.id.file2Text);
        file3Layout = findViewById(R.id.file3Layout);
        fileThreeText = findViewById(R.id.file3Text);
        categoryText = findViewById(R.id.catagoryText);
        deleteText = findViewById(R.id.tv_del);

        trueDateLayout = findViewById(R.id.linear_truedate);
        trueDateTitleText = findViewById(R.id.tv_truedate_title);
        trueDateText = findViewById(R.id.tv_truedate);
        compLayout = findViewById(R.id.linear_comp);

        abroadLayout = findViewById(R.id.linear_abroad);
        abroadDateText = findViewById(R.id.tv_abroad_date);
        abroadPlaceText = findViewById(R.id.tv_abroad_place);
        abroadCityText = findViewById(R.id.tv_abroad_city);
        abroadConnectText = findViewById(R.id.tv_abroad_connect);
        abroadFileText = findViewById(R.id.tv_abroad_file);
        signOffLayout = findViewById(R.id.linear_signoff);

        macLayout = findViewById(R.id.linear_mac);
        macRegStatusText = findViewById(R.id.tv_mac_reg_status);
        macRegShotText = findViewById(R.id.tv_mac_reg_shot);
        macReportText = findViewById(R.id.tv_mac_report);

        deleteCard = findViewById(R.id.cardview_del);

        publicToRestText = findViewById(R.id.tv_public_to_rest);
        roadToRestText = findViewById(R.id.tv_road_to_rest);
        publicToPayText = findViewById(R.id.tv_public_to_pay);
    }

    /**
     * One listener serves all five clickable views and picks the action by view id.
     */
    private void setClickListeners() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppLog.debug(simpleClassName, "NewLeaveAgentMyDetail.onClick.eid = " + eid);

                switch (view.getId()) {
                    // Each attachment slot passes its number, which downloadAttachment uses both
                    // as file_key and to find the matching "fileN" path in detailJson.
                    case R.id.file1Layout:

                        downloadAttachment("1");

                        break;
                    case R.id.file2Layout:

                        downloadAttachment("2");

                        break;
                    case R.id.file3Layout:

                        downloadAttachment("3");

                        break;
                    case R.id.tv_abroad_file:

                        downloadAbroadFile("go_abroad_file");

                        break;
                    case R.id.cardview_del:

                        showCancelDialog();

                        break;
                }



            }
        };

        file1Layout.setOnClickListener(clickListener);
        file2Layout.setOnClickListener(clickListener);
        file3Layout.setOnClickListener(clickListener);
        abroadFileText.setOnClickListener(clickListener);
        deleteCard.setOnClickListener(clickListener);


    }

    private void setupNavigationBar() {

        final NavigationBar modelNav = NavigationBar.newInstance();



        // The left button finishes the page; the -1 and null arguments are passed as
        // NavigationBar.createButton expects.
        View leftView = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                view -> onBackClick(view)
        );

        modelNav.setLeftView(leftView);
        modelNav.setTitle(getString(R.string.leave_agent_title));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds the bar the first time and replaces it when the container already holds a fragment,
        // e.g. after the activity is recreated. commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, modelNav);
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, modelNav);
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onDownloadResult(JSONObject response, String path) {

        // Posts to the UI thread so the toast and the viewer launch run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(NewLeaveAgentMyDetail.this, "下載完成", Toast.LENGTH_LONG).show();

                AppLog.debug(simpleClassName, "path = " + path);


                // From Android Q on, the returned path is parsed as a Uri; on older releases it is
                // turned into a File, and an IOException there is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    Uri uri = Uri.parse(path);

                    FileUtil.openUri(NewLeaveAgentMyDetail.this, uri);


                } else {
                    try {
                        File file = FileUtil.toFile(path);

                        FileUtil.openFile(NewLeaveAgentMyDetail.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    /**
     * Error path for API calls: shows the server message, or the unknown-error text, after
     * dropping everything up to the first colon, e.g. "ERR:Timeout" shows "Timeout". A message
     * with no colon is shown whole.
     */
    @Override
    public void onResult(JSONObject jsonObject, String s) {

        try {
            loadingDialog.dismiss();

            String errMsg = getString(R.string.unkoown_error);

            if (jsonObject.has("message")) {
                errMsg = jsonObject.getString("message");
            }

            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extraData) throws JSONException {

        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extraData);

        // Any reply, whatever its API name, dismisses the shared dialog, even while other requests
        // are still pending.
        loadingDialog.dismiss();

        switch (apiName) {

            case "getReqleave":

                // An empty reply leaves eid unset, so later downloads send no request id.
                if (jsonArray.length() == 0) return;

                JSONObject itemObj = jsonArray.getJSONObject(0);

                eid = itemObj.has("eid") ? itemObj.getString("eid") : "";

                String posDesc = "";
                String resultDesc = "";
                String memo = "";

                JSONArray approveFlowArray = itemObj.getJSONArray("approve_flow");

                // Keeps the fields of the last step read; the loop stops at the first step whose
                // result is "0" or "2", so that step is shown, and otherwise the final step is.
                for(int j = 0; j < approveFlowArray.length(); j++) {

                    JSONObject approveFlowItem = approveFlowArray.getJSONObject(j);

                    posDesc = approveFlowItem.optString("pos_desc", "");
                    resultDesc = approveFlowItem.optString("result_desc", "");
                    memo = approveFlowItem.optString("memo", "");

                    String flowResult = approveFlowItem.optString("result", "");

                    if(flowResult.equals("0") || flowResult.equals("2")) {
                        break;
                    }
                }

                // Status "-9" replaces the approval text with the revoker's name and revoke time.
                if("-9".equals(itemObj.optString("req_status"))) {
                    categoryText.setText(String.format("%s %s註銷", itemObj.optString("revoke_tea_name"), DateTools.formatDate(itemObj.optString("revoke_time"), "YYY-MM-dd(E) HH:mm")));
                }
                else {
                    categoryText.setText(String.format("簽核人員 %s %s\n%s", posDesc, resultDesc, memo));
                }

                break;

            case "getComp":

                // An empty list leaves whatever compLayout already holds; otherwise the old rows
                // are cleared before rebuilding.
                if (jsonArray.length() <= 0) break;

                compLayout.removeAllViews();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject itemObject = jsonArray.optJSONObject(i);

                    String classifyName = itemObject.optString("classify_name");
                    String reason = itemObject.optString("reason");
                    String day = itemObject.optString("used_day", "0");
                    String hour = itemObject.optString("used_hour", "0");
                    String min = itemObject.optString("used_min", "0");

                    LinearLayout compItem = (LinearLayout) layoutInflater.inflate(R.layout.item_leave_agent_detail_comp, null);

                    AlleTextView titleText = compItem.findViewById(R.id.tv_title);
                    TextView nameText = compItem.findViewById(R.id.tv_name);
                    TextView reasonText = compItem.findViewById(R.id.tv_reason);
                    TextView timeText = compItem.findViewById(R.id.tv_time);

                    // Only the first row shows its title; later rows use INVISIBLE rather than
                    // GONE, so they keep the title's space and stay aligned.
                    if(i != 0) titleText.setVisibility(View.INVISIBLE);

                    nameText.setText(classifyName);
                    reasonText.setText(String.format("原因：%s", reason));
                    // Drops each part that is "0", e.g. day "0", hour "3", min "0" gives "合計3時".
                    timeText.setText(String.format("合計%s%s%s", day.equals("0") ? "" : (day + "日"), hour.equals("0") ? "" : (hour + "時"), min.equals("0") ? "" : (min + "分")));

                    compLayout.addView(compItem);
                }

                break;

            case "getReqleaveDownload":

                String uuid = "";

                if (extraData.has("uuid")) {
                    uuid = extraData.getString("uuid");
                }

                // The uuid from the extra data is appended to the binary download path; a missing
                // uuid leaves the path ending in the trailing slash.
                String downloadURL = apiConfig.getTargetUrlBase() + "/oauth_download/service/binary/" + uuid;

                // Saves under the name set by the download call that started this request.
                downloadFile(downloadURL, downloadFileName);

                break;

            // Revoke and cancel both report under this name; only a positive "value" shows the
            // success toast and closes the page, and any other reply just leaves the page open.
            case "setDel":
                JSONObject delResult = jsonArray.optJSONObject(0);
                if(delResult != null) {
                    int value = delResult.optInt("value", 0);
                    if(value > 0){
                        Toast.makeText(this, "申請註銷成功", Toast.LENGTH_SHORT).show();
                        finishPage();
                    }
                }
                break;


        }

    }

    /**
     * Requests the linked rows for one leave; the "getComp" tag sends the reply to the matching
     * branch in onResultArray. Errors while building the request are only printed, and the dialog
     * stays up.
     */
    protected void loadComp(int teaid, String classifyNo, int leaveId) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);

            JSONObject json = new JSONObject();

            json.put("method", "select2");
            json.put("teaid", teaid);
            json.put("memoonly", "1");
            json.put("reqclassify_no", classifyNo);
            json.put("leave_id", leaveId);
            json.put("angular", "1");

            leaveAgentApi.queryCpsleaveData("getComp", apiConfig.getTargetUrlBase(), json, apiConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for the full record by id, sent as a string; the reply is handled as "getReqleave".
     */
    protected void loadLeaveDetail(int reqleaveId) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);

            JSONObject json = new JSONObject();
            json.put("reqleave_id", String.valueOf(reqleaveId));
            json.put("angular", "1");

            leaveAgentApi.fetchReqleave(apiConfig.getTargetUrlBase(), json, apiConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void downloadAttachment(String fileNo) {


        // Returns early while any request's dialog is showing, which also blocks a repeated tap
        // while a download is pending.
        if (loadingDialog.isShowing()) return;

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);

            JSONObject json = new JSONObject();
            json.put("eid", eid);
            json.put("file_key", fileNo);


            String fileName = detailJson.optString(String.format("file%s", fileNo));

            // Stores only the last path segment, e.g. "dir/a.pdf" gives "a.pdf", for the
            // getReqleaveDownload branch to use as the file name.
            downloadFileName = fileName.substring(fileName.lastIndexOf("/") +1);

            json.put("angular", "1");

            leaveAgentApi.downloadReqleave(apiConfig.getTargetUrlBase(), json, apiConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as downloadAttachment, but the file key is the detail JSON key itself, not a slot
     * number; failures are logged as errors, not just printed.
     */
    protected void downloadAbroadFile(String key) {

        if (loadingDialog.isShowing()) return;

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);

            JSONObject json = new JSONObject();
            json.put("eid", eid);
            json.put("file_key", key);

            String fileName = detailJson.optString(key);

            downloadFileName = fileName.substring(fileName.lastIndexOf("/") + 1);

            json.put("angular", "1");

            leaveAgentApi.downloadReqleave(apiConfig.getTargetUrlBase(), json, apiConfig.getAccessToken());

        } catch (Exception e) {
            AppLog.error(simpleClassName, "webapi_getReqleaveDownloadAbroad failed", e);
        }

    }

    /**
     * Sends a revoke with method "applyrevoke"; requestCancel sends cancelMode "1" instead, and
     * both tag the reply "setDel".
     */
    protected void requestRevoke(int id, String msg){

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);

            JSONObject json = new JSONObject();
            json.put("method", "applyrevoke");
            json.put("id", id);
            json.put("revoke_apply_reason", msg);
            json.put("angular", "1");

            leaveAgentApi.updateReqleave("setDel", apiConfig.getTargetUrlBase(), json, apiConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void requestCancel(int id, String msg) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);

            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("cancelMode", "1");
            json.put("revoke_apply_reason", msg);
            json.put("angular", "1");

            leaveAgentApi.updateReqleave("setDel", apiConfig.getTargetUrlBase(), json, apiConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Used by the back button and after a successful revoke or cancel.
     */
    public void finishPage() {
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered with AppGlobals before its layout is set; setContentView must
        // come before initData because findViews reads from that layout.
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_leave_agent_my_detail);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
