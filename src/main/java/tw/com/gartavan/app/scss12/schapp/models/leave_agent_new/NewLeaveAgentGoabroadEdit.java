/*
 * Runs one form screen that creates a record or, when a "data" extra holds a prior record as JSON,
 * edits it. The form covers a staff member picked by department, one of three destination choices,
 * place, start and end dates, contact text, memo and file attachments, and it sends the record
 * through LeaveAgentApi as an insert or an update. Choosing destination index 0 or 1 fetches a
 * rule object from the server, and that rule decides which confirmation and attachments submit()
 * requires. Index 2 shows a single general attachment instead. On save, each attachment that is
 * still a local path is uploaded first. Each upload response writes the server path into
 * saveParams and counts down pendingUploads, and saveGoabroad() runs once that count reaches zero.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AccessTokenApi;
import api.FileUploadApi;
import app.api.LeaveAgentApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.UploadResultListener;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import base.BaseActivity;

import app.core2.AccountManager;
import app.core2.ContactRepository;
import flow.FlowViewHolder;
import headshot.PermissionChecker;
import user.ContactInfo;
import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every API call made here reports back through onResultArray (success) or onResult (failure), and
 * the apiName string tells the responses apart. DownloadCallback delivers the finished download to
 * onDownloadResult.
 */
public class NewLeaveAgentGoabroadEdit extends BaseActivity implements UploadResultListener, DownloadCallback {

    /**
     * Simple class name used as the log tag: a name like "a.b.Foo" yields "Foo".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals globals;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;

    private PermissionChecker permissionChecker;
    private FileUtil fileUtil;
    private File cameraFile;
    /**
     * Set only by readIntentData when the "data" extra parses. It picks update over insert in
     * saveGoabroad and keeps the department and person pickers unclickable.
     */
    private boolean editMode = false;
    private JSONObject editData = new JSONObject(); //編輯模式帶入資料
    /**
     * Number of uploads still outstanding for the current submit. It is counted fully in submit()
     * before any upload starts, so the countdown in onResultArray cannot trigger the save early.
     */
    private int pendingUploads = 0;

    private LayoutInflater inflater;
    /**
     * Which attachment slot the next chosen file goes to: 1 is the registration screenshot, 2 the
     * report file, 3 the general file. The matching click handler sets it just before the source
     * chooser opens.
     */
    private int fileSource = 0;
    /**
     * Built fresh by each submit(), and null before the first one. addUploadItem, the upload
     * responses and saveGoabroad all write into the same object.
     */
    private JSONObject saveParams;

    private AlleTextView submitTimeView, deptView, personView, sdateView, edateView;
    private EditText placeEdit, contactEdit, memoEdit;
    private TagFlowLayout tagLayout;
    private LinearLayout  macLayout;
    private LinearLayout signoffFileBlock;
    private AlleTextView  macReminderView;
    private AlleTextView  macConfirmLabel, macLinkView;
    private AlleTextView macRegLabel, macRegRequired, macRegChoose, macRegFilename;
    private AlleTextView macReportLabel, macReportRequired, macReportChoose, macReportFilename;
    private CheckBox     macConfirmCheck;
    private AlleTextView otherChoose, otherFilename;
    /**
     * nation is the raw destination text from editData. nationIndex is -1 for no choice, otherwise
     * an index into nationOptions.
     */
    private String nation = "";
    private int nationIndex = -1;
    private final String[] nationOptions = {"大陸", "港澳", "其他國家"};
    /**
     * Dates are kept as strings from DateTools.formatYmd or editData. showDatePicker reads their
     * first eight characters as year, month and day digits.
     */
    private String startDate = "", endDate = "";
    /**
     * Null until the first rule response arrives, so submit() skips the rule checks until then.
     * clearMacSection replaces it with an empty object, on which every flag reads false.
     */
    private JSONObject regRule;

    /**
     * True only while an edit record with index 0 or 1 is being restored. It suppresses the notice
     * dialog, and applyRegRule uses it to refill the saved attachments once the rule arrives.
     */
    private boolean restoring = false;

    /**
     * deptList comes from the getSchposition response. deptPositions holds the "positions" array
     * of the chosen department and feeds buildDeptTeachers.
     */
    private JSONArray deptList = new JSONArray();
    private String selectedDept = null;
    private JSONArray deptPositions = new JSONArray();

    /**
     * Chosen staff member. These are set by the picker or by fillFromEditData and cleared whenever
     * the department changes.
     */
    private String teaId = null, teaName = null, posName = null;
     /**
      * Holds the save name between requestDownload and the asynchronous goabroad_download response
      * that uses it.
      */
     private String downloadFileName;

    /**
     * Each of these holds either a local path chosen on this device or a server path starting with
     * "/central" restored from editData. addUploadItem uses that prefix to decide whether an
     * upload is needed.
     */
    private String regShotFile = "";
    private String reportFile  = "";
    private String otherFile   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = AppGlobals.getInstance();
        globals.pushActivity(this);
        setContentView(R.layout.activity_new_leave_agent_goabroad_edit);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // One request code returns a picked document Uri in data. The other completes a camera
        // capture into cameraFile and counts only with RESULT_OK. Both paths end in onFileChosen,
        // which routes the file by fileSource.
        if (requestCode == 9973 && data != null) {
            String filePath = FileUtil.getPath(this, data.getData());
            if (new File(filePath).exists()) {
                onFileChosen(filePath);
            } else {
                StyledDialogBuilder.with(this).setMessageText("找不到檔案")
                        .setConfirmButton("確定", null).show();
            }
        } else if (requestCode == 9981 && resultCode == RESULT_OK && cameraFile != null) {
            // The photo is processed in place before its path is stored, so the file uploaded
            // later is the processed one.
            permissionChecker.processPhoto(cameraFile);
            onFileChosen(cameraFile.getAbsolutePath());
        }
    }

    /**
     * filePost travels with the upload. The default branch of onResultArray expects the response
     * apiName to be "uploadData_" followed by this number, and that is how it knows which field
     * the returned path belongs to.
     */
    protected void uploadFile(String filePath, int filePost) {
        try {
            if (globals.isNetworkAvailable(this)) {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                JSONObject para = new JSONObject();
                para.put("file", filePath);
                FileUploadApi webapi = new FileUploadApi(this);
                webapi.uploadFile(globals.getTargetUrlBase(), para, globals.getAccessToken(), filePath, filePost);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            AppLog.error(tag, "webapi_uploadData failed", e);
        }
    }

    //API 回傳結果
    @Override public void onResultArray(JSONArray result, String apiName, JSONObject errResponse) {
        // The progress dialog is dismissed on every response, whatever the api.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppLog.info(tag, "ApiName=" + apiName + " para=" + result + " extra=" + errResponse);
        switch (apiName) {
            case "getSchposition":
                deptList = result;
                break;
            case "go_abroad_reg_rule":
                if (result.length() > 0) {
                    applyRegRule(result.optJSONObject(0));
                }
                break;
            case "goabroad_hk_macao_notice":
            case "goabroad_mainland_notice":
                if (result.length() > 0) {
                    JSONObject notice = result.optJSONObject(0);
                    showNotice(notice.optString("title"), notice.optString("content"));
                }
                break;
            case "goabroad_download":
                // The download uuid arrives in the third argument, not in the result array. An
                // empty string is used when it is missing.
                String uuid = errResponse.has("uuid") ? errResponse.optString("uuid") : "";
                String downloadUrl = globals.getTargetUrlBase() + "/oauth_download/service/binary/" + uuid;
                saveDownload(downloadUrl, downloadFileName);
                break;
            case "goabroad_insert":
            case "goabroad_update":
                // A missing is_success counts as success, so the screen returns RESULT_OK and
                // closes. Only an explicit false keeps the form open and shows the server message.
                if (errResponse.optBoolean("is_success", true)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    StyledDialogBuilder.with(this).setMessageText(errResponse.optString("message"))
                            .setConfirmButton("確定", null).show();
                }
                break;
            default:
                // For example, "uploadData_2" splits into "uploadData" and "2", so filePost is 2
                // and the returned path is stored under report_file.
                String[] parts = apiName.split("_");
                if (parts.length >= 2 && parts[0].equals("uploadData")) {
                    int filePost = Integer.parseInt(parts[1]);
                    String centralPath = extractCentralPath(result);
                    if (centralPath != null && saveParams != null) {
                        try {
                            if (filePost == 1) saveParams.put("reg_shot_file", centralPath);
                            else if (filePost == 2) saveParams.put("report_file", centralPath);
                            else if (filePost == 3) saveParams.put("file", centralPath);
                        } catch (JSONException e) {
                            AppLog.error(tag, "put upload path failed", e);
                        }
                    }
                    // The counter drops even when no path could be extracted, so the save still
                    // runs after the last response.
                    pendingUploads--;
                    if (pendingUploads <= 0) saveGoabroad();
                }
                break;
        }
    }

    //取得下載路徑
    protected void requestDownload(String reg_id, String savename) {
        // An open progress dialog means a request is already running, so a second tap while
        // loading does nothing.
        if(!progressDialog.isShowing()){
            try {
                downloadFileName = savename;
                String eid = editData.optString("eid");
                // Records may carry their key as "eid" or only as "id". The first non-blank one is
                // sent.
                if (isBlank(eid)) eid = editData.optString("id");
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();

                JSONObject para = new JSONObject();
                para.put("eid",eid);
                para.put("file_key",reg_id);
                LeaveAgentApi webapi = new LeaveAgentApi(this);
                webapi.downloadGoabroad(globals.getTargetUrlBase(),para,globals.getAccessToken());
            } catch (Exception e) {
                AppLog.error(tag, "webapi_getGoabroadDownload failed", e);
            }
        }
    }

    //API 失敗回呼
    @Override public void onResult(JSONObject result, String apiName) {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppLog.warn(tag, "fail ApiName=" + apiName + " para=" + result);
    }

    //取得處室職位清單
    protected void fetchSchPosition() {
        try {
            JSONObject para = new JSONObject();
            para.put("angular", "1");
            AccessTokenApi webapi = new AccessTokenApi(this);
            // The "getSchposition" name passed here is the case label that onResultArray uses to
            // store the department list.
            webapi.getSchPosition("getSchposition", globals.getTargetUrlBase(), para, globals.getAccessToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getSchposition failed", e);
        }
    }

    //提交申請或修改
    protected void saveGoabroad() {
        try {
            saveParams.put("teaid", teaId);
            saveParams.put("teaname", teaName);
            saveParams.put("posname", posName);
            // nationIndex must be 0 to 2 here. submit() rejects a negative index before this
            // point. A stored country (日本) under the other-countries choice is kept as it was.
            boolean storedOther = !isBlank(nation) && !nation.equals("大陸") && !nation.equals("港澳");
            saveParams.put("nation", nationIndex == 2 && storedOther ? nation : nationOptions[nationIndex]);
            saveParams.put("place", placeEdit.getText().toString().trim());
            saveParams.put("sdate", startDate);
            saveParams.put("edate", endDate);
            saveParams.put("contactme", contactEdit.getText().toString().trim());
            saveParams.put("memo", memoEdit.getText().toString().trim());
            saveParams.put("angular", "1");
            // reg_confirmed is sent only for index 0 or 1. For index 2 the key is left out
            // entirely.
            Boolean isMac = (nationIndex == 0 || nationIndex == 1);
            if (isMac) {
                saveParams.put("reg_confirmed", macConfirmCheck.isChecked() ? "1" : "0");
            }

            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            LeaveAgentApi webapi = new LeaveAgentApi(this);
            // An update also resends the record's id and original submit_time from editData.
            if (editMode) {
                saveParams.put("id", editData.optString("id"));
                saveParams.put("submit_time", editData.optString("submit_time"));
                webapi.updateGoabroad(globals.getTargetUrlBase(), saveParams, globals.getAccessToken());
            } else {
                webapi.insertGoabroad(globals.getTargetUrlBase(), saveParams, globals.getAccessToken());
            }

        } catch (Exception e) {
            AppLog.error(tag, "webapi_saveGoabroad failed", e);
        }
    }

    private void readIntentData() {
        String dataJson = getIntent().getStringExtra("data");
        // A missing or empty extra leaves the screen in create mode with an empty editData.
        if (dataJson != null && !dataJson.isEmpty()) {
            try {
                editData = new JSONObject(dataJson);
                editMode = true;
                nation = editData.optString("nation");
            } catch (JSONException e) {
                AppLog.error(tag, "parse edit data failed", e);
            }
        }
    }

    private void initNationTags() {
        setupNationAdapter(tagLayout);
    }

    /**
     * The order matters. readIntentData must run before setListeners, because editMode decides
     * whether the pickers get listeners. The tag adapter must exist before fillFromEditData
     * redraws it. fetchSchPosition only starts a request, and its response fills deptList later.
     */
    private void initView() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        inflater = getLayoutInflater();
        permissionChecker = new PermissionChecker(this);
        fileUtil = new FileUtil(this);

        readIntentData();
        bindViews();
        styleDeptPersonViews();
        setupNavigationBar();
        setListeners();
        initNationTags();
        fetchSchPosition();
        if (editMode) { fillFromEditData(); }
    }

    /**
     * Trims the server's full path to the part starting at "/central". For example,
     * ".../data/central/x.png" becomes "/central/x.png". Any missing level (no result, null
     * file_list, empty list, null filefullpath) returns null.
     */
    private String extractCentralPath(JSONArray resultData) {
        try {
            if (resultData.length() > 0) {
                JSONObject first = resultData.getJSONObject(0);
                if (!first.isNull("file_list")) {
                    JSONArray fileList = first.getJSONArray("file_list");
                    if (fileList.length() > 0) {
                        JSONObject fileObj = fileList.getJSONObject(0);
                        if (!fileObj.isNull("filefullpath")) {
                            String fullPath = fileObj.getString("filefullpath");
                            int idx = fullPath.indexOf("/central");
                            return fullPath.substring(idx);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(tag, "extractCentralPath failed", e);
        }
        return null;
    }

    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private boolean isBlank(String value){
        return value == null || value.trim().isEmpty();
    }

    private void bindViews() {
        submitTimeView   = findViewById(R.id.tv_submit_time);
        deptView         = findViewById(R.id.tv_edit_dept);
        personView       = findViewById(R.id.tv_edit_person);
        sdateView        = findViewById(R.id.tv_edit_sdate);
        edateView        = findViewById(R.id.tv_edit_edate);
        placeEdit        = findViewById(R.id.edit_place);
        contactEdit      = findViewById(R.id.edit_contactme);
        memoEdit         = findViewById(R.id.edit_memo);
        tagLayout        = findViewById(R.id.tagflow_abroad_place);

        macLayout        = findViewById(R.id.layout_go_abroad_mac);
        signoffFileBlock = findViewById(R.id.linear_signoff_file_block);
        macReminderView  = findViewById(R.id.tv_mac_reminder);
        macConfirmLabel  = findViewById(R.id.tv_mac_confirm_label);
        macLinkView      = findViewById(R.id.tv_mac_link);
        macRegLabel      = findViewById(R.id.tv_mac_reg_label);
        macRegRequired   = findViewById(R.id.tv_mac_reg_required);
        macRegChoose     = findViewById(R.id.tv_mac_reg_choose);
        macRegFilename   = findViewById(R.id.tv_mac_reg_filename);
        macReportLabel   = findViewById(R.id.tv_mac_report_label);
        macReportRequired= findViewById(R.id.tv_mac_report_required);
        macReportChoose  = findViewById(R.id.tv_mac_report_choose);
        macReportFilename= findViewById(R.id.tv_mac_report_filename);
        macConfirmCheck  = findViewById(R.id.chkBox_mac_confirm);
        otherChoose      = findViewById(R.id.tv_other_choose);
        otherFilename    = findViewById(R.id.tv_other_filename);
    }

    private void styleDeptPersonViews() {
        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .stroke(1, "#CCCCCC")
                .cornerRadius(6)
                .applyTo(new View[]{deptView, personView});
    }

    private void setListeners() {
        // In edit mode the staff member is fixed, so the department and person views get no click
        // handlers.
        if (!editMode) {
            deptView.setOnClickListener(this::onDeptClick);
            personView.setOnClickListener(this::onTeacherClick);
        }
        macLinkView.setOnClickListener(this::onMacLinkClick);
        macRegChoose.setOnClickListener(this::onRegChooseClick);
        macReportChoose.setOnClickListener(this::onReportChooseClick);
        otherChoose.setOnClickListener(this::onOtherChooseClick);
        sdateView.setOnClickListener(this::onSdateClick);
        edateView.setOnClickListener(this::onEdateClick);
    }

    private void setupNavigationBar() {
        float marginDp = getResources().getDimension(R.dimen.margin);
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this,
                R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        navigationBar.setTitle("出國報備註記");
        navigationBar.setRightView(NavigationBar.createTextButton(
                this, "儲存", null, -1, this::onSaveClick), marginDp);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding on a fresh container and replacing on an occupied one keeps a single navigation
        // bar after the activity is recreated.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Copies the stored record into the fields and views, then derives nationIndex from the stored
     * destination text.
     */
    private void fillFromEditData() {
        teaId   = editData.optString("teaid");
        teaName = editData.optString("teaname");
        posName = editData.optString("posname");
        personView.setText(teaName);
        deptView.setText(posName);
        placeEdit.setText(editData.optString("place"));
        contactEdit.setText(editData.optString("contactme"));
        memoEdit.setText(editData.optString("memo"));

        startDate = editData.optString("sdate");
        endDate   = editData.optString("edate");
        if (!isBlank(startDate)) sdateView.setText(DateTools.formatDate(startDate, "YYY-MM-dd"));
        if (!isBlank(endDate))   edateView.setText(DateTools.formatDate(endDate,   "YYY-MM-dd"));

        submitTimeView.setVisibility(View.VISIBLE);
        submitTimeView.setText("提交時間：" + DateTools.formatDate(editData.optString("submit_time"), "YYY-MM-dd HH:mm"));

        // Only the two exact labels map to 0 and 1. Any other value, including an empty one, maps
        // to 2, which keeps the stored country text in saveGoabroad.
        nationIndex = nation.equals("大陸") ? 0 : (nation.equals("港澳") ? 1 : 2);
        if (tagLayout.getAdapter() != null) {
            tagLayout.getAdapter().notifyDataChanged();
        }
        // teaId is already set at this point, so onNationSelected passes its staff check.
        // restoring makes it skip the notice and fill the attachments once the rule response
        // arrives.
        if (nationIndex == 0 || nationIndex == 1) {
            restoring = true;
            onNationSelected(nationIndex);
        } else {
            signoffFileBlock.setVisibility(View.VISIBLE);
            String file = editData.optString("file");
            if (!isBlank(file)) {
                otherFile = file;
                showOtherFileLink(file);
            }
        }
    }

    /**
     * Runs only from applyRegRule during a restore. It comes after onNationSelected has cleared
     * the selections, so the saved server paths survive. They show as download links keyed by
     * their field name.
     */
    private void restoreAttachments() {
        if ("1".equals(editData.optString("reg_confirmed"))) macConfirmCheck.setChecked(true);
        String rs = editData.optString("reg_shot_file");
        if (!isBlank(rs)) {
            regShotFile = rs;
            showFileLink(macRegFilename, rs, "reg_shot_file");
        }
        String rp = editData.optString("report_file");
        if (!isBlank(rp)) {
            reportFile = rp;
            showFileLink(macReportFilename, rp, "report_file");
        }
    }

    /**
     * Shows the stored general attachment as an underlined link. A tap downloads it under the
     * "file" key using only the last path segment as the name.
     */
    private void showOtherFileLink(String filePath) {
        String name = filePath.substring(filePath.lastIndexOf("/") + 1);
        otherFilename.setText(name);
        otherFilename.setTextColor(Color.parseColor("#2f80c8"));
        otherFilename.getPaint().setUnderlineText(true);
        otherFilename.setOnClickListener(v -> onOtherFileClick(name, v));
    }

    /**
     * Each tag view is drawn from the current nationIndex, so notifyDataChanged after any change
     * to that field repaints the selection.
     */
    private void setupNationAdapter(TagFlowLayout tagLayout) {
        List<String> nations = new ArrayList<>(Arrays.asList(nationOptions));
        tagLayout.setAdapter(new TagAdapter<String>(nations) {
            @Override public View getView(FlowViewHolder parent, int position, String s) {
                return createView(parent, position, s);
            }
            @Override public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // nationIndex is set before onNationSelected because that method may reset it to
                // -1 when no staff member is chosen. notifyDataChanged then redraws whichever
                // value remains.
                nationIndex = position;
                onNationSelected(position);
                notifyDataChanged();
            }
            public View createView(FlowViewHolder parent, int position, String text) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView tv = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                tv.setText(text);
                // Only the tag at nationIndex gets the white text, the green stroke and the
                // visible check image. With -1, every tag is drawn unselected.
                if (nationIndex == position) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                } else {
                    tv.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.GONE);
                }
                return view;
            }
        });
    }

    private void onDeptClick(View v) { showDeptPicker(); }

    private void onTeacherClick(View v) { showTeacherPicker(); }

    private void onMacLinkClick(View v) { openMacUrl(); }

    /**
     * Each chooser handler records its slot before opening the shared source dialog.
     */
    private void onRegChooseClick(View v) { fileSource = 1; showSourceChooser(); }

    private void onReportChooseClick(View v) { fileSource = 2; showSourceChooser(); }

    private void onOtherChooseClick(View v) { fileSource = 3; showSourceChooser(); }

    private void onSdateClick(View v) { showDatePicker(true); }

    private void onEdateClick(View v) { showDatePicker(false); }

    private void onFileLinkClick(String fileKey, String filename, View v) {
        requestDownload(fileKey, filename);
    }

    private void onBackClick(View v) { finish(); }

    private void onSaveClick(View v) { submit(); }

    /**
     * The general attachment is requested with the fixed file_key "file", which matches the key it
     * is saved under.
     */
    private void onOtherFileClick(String filename, View v) {
        requestDownload("file", filename);
    }

    private void openMacUrl() {
        // Does nothing before a rule has arrived, after clearMacSection (an empty rule), or when
        // the rule has no mac_url.
        if (regRule == null) return;
        String url = regRule.optString("mac_url");
        if (isBlank(url)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            AppLog.error(tag, "openMacUrl failed", e);
            StyledDialogBuilder.with(this).setMessageText("無法開啟連結").setConfirmButton("確定", null).show();
        }
    }

    private void showSourceChooser() {
        try {
            JSONArray array = new JSONArray();
            array.put(new JSONObject().put("text", "相機"));
            array.put(new JSONObject().put("text", "圖片庫"));
            array.put(new JSONObject().put("text", "上傳附件"));
            StyledDialogBuilder.with(this).setTitle("請選擇來源")
                    .setJsonTextChoices(array, this::onSourceChosen).showChoiceDialog();
        } catch (JSONException e) {
            AppLog.error(tag, "openSourceChooser failed", e);
        }
    }

    private void onSourceChosen(DialogInterface dialog, int which, JSONObject obj) {
        switch (which) {
            case 0:
                if (!PermissionChecker.checkCameraPermission(this)) {
                    cameraFile = permissionChecker.takePhoto();
                } break;
            case 1: fileUtil.pickImage(pickLauncher); break;
            case 2: fileUtil.pickFile("application/*"); break;
        }
    }

    /**
     * Registered in a field initializer so the registration happens during construction, before
     * the activity starts, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher pickLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onPickedUri(uri));

    /**
     * A null uri means the picker was cancelled, and nothing changes.
     */
    private void onPickedUri(Uri uri) {
        if (uri == null) return;
        String filePath = FileUtil.getPath(this, uri);
        if (new File(filePath).exists()) onFileChosen(filePath);
        else StyledDialogBuilder.with(this).setMessageText("找不到檔案")
                .setConfirmButton("確定", null).show();
    }

    /**
     * Stores the local path in the slot chosen by fileSource, and any earlier path in that slot is
     * replaced. With fileSource 0 (no chooser opened yet) the file is ignored.
     */
    private void onFileChosen(String filePath) {
        String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
        switch (fileSource) {
            case 1: regShotFile = filePath; showFileName(macRegFilename, filename); break;
            case 2: reportFile  = filePath; showFileName(macReportFilename, filename); break;
            case 3: otherFile   = filePath; showFileName(otherFilename, filename); break;
        }
    }

    /**
     * A newly chosen local file is shown as plain grey text with no click handler, since it cannot
     * be downloaded yet.
     */
    private void showFileName(AlleTextView view, String filename) {
        view.setText(filename);
        view.setTextColor(Color.parseColor("#5c5c5c"));
        view.getPaint().setUnderlineText(false);
        view.setOnClickListener(null);
    }

    /**
     * A file already on the server is shown as a blue underlined link. A tap downloads it by its
     * field key, such as "reg_shot_file", and saves it under the file's last path segment.
     */
    private void showFileLink(AlleTextView view, String filePath, String fileKey) {
        String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
        view.setText(filename);
        view.setTextColor(Color.parseColor("#2f80c8"));
        view.getPaint().setUnderlineText(true);
        view.setOnClickListener(v -> onFileLinkClick(fileKey, filename, v));
    }

    /**
     * Silently does nothing until the department list has arrived and holds at least one entry.
     */
    private void showDeptPicker() {
        if(deptList == null || deptList.length() == 0){
            return;
        }
        StyledDialogBuilder.with(this).setTitle("選擇處室")
                .setJsonChoices(deptList, "dept_name", this::onDeptSelected).showChoiceDialog();
    }

    /**
     * A staff member belongs to one department, so changing the department clears the chosen
     * person along with their name and position.
     */
    private void onDeptSelected(DialogInterface dialog, int which, JSONObject obj) {
        selectedDept = obj.optString("dept_name");
        deptPositions = obj.optJSONArray("positions") != null ? obj.optJSONArray("positions") : new JSONArray();
        deptView.setText(selectedDept);
        teaId = null; teaName = null; posName = null;
        personView.setText("");
    }

    /**
     * Looks up the staff of the given positions in the local contact store and returns objects
     * holding teaid, teaname and posname.
     */
    private JSONArray buildDeptTeachers(JSONArray positions) {
        JSONArray ret = new JSONArray();
        if (positions == null || positions.length() == 0) return ret;

        HashMap<String, String> posIdNameMap = new HashMap<>();
        StringBuilder posIdStr = new StringBuilder();
        for (int j = 0; j < positions.length(); j++) {
            JSONObject posObj = positions.optJSONObject(j);
            // Positions may use either key spelling, "pos_id" or "posid" and "pos_name" or
            // "posname". Whichever is present is read.
            String posId = posObj.optString(posObj.has("pos_id") ? "pos_id" : "posid");
            String posName = posObj.has("pos_name") ? posObj.optString("pos_name") : posObj.optString("posname");
            // Empty and repeated ids are skipped. For example, ids 12, 12 and 15 produce
            // "'12','15',", and the trailing comma is cut off below.
            if (posId.isEmpty() || posIdNameMap.containsKey(posId)) continue;
            posIdNameMap.put(posId, posName);
            posIdStr.append("'").append(posId).append("',");
        }
        if (posIdStr.length() == 0) return ret;

        // Drops only the final comma, leaving a quoted, comma-separated id list for findByPosIds.
        String posIds = posIdStr.substring(0, posIdStr.length() - 1);
        List<ContactInfo> contacts = ContactRepository.getInstance(this)
                .findByPosIds(posIds, userInfo.getSchoolNo());
        for (ContactInfo c : contacts) {
            try {
                ret.put(new JSONObject()
                        .put("teaid", String.valueOf(c.getTeaId()))
                        .put("teaname", c.getName())
                        .put("posname", posIdNameMap.get(c.getPosId())));
            } catch (JSONException ignored) {}
        }
        return ret;
    }

    /**
     * Opens on the stored date, or on today's date when none is set.
     */
    private void showDatePicker(boolean isStart) {
        String raw = isStart ? startDate : endDate;
        if (isBlank(raw)) raw = DateTools.currentTimestamp(8);
        int year = Integer.parseInt(raw.substring(0, 4));
        // Characters 4 to 6 hold the month, and one is subtracted because DatePickerDialog months
        // are zero-based. Day digits sit at 6 to 8.
        int month = Integer.parseInt(raw.substring(4, 6)) - 1;
        int day = Integer.parseInt(raw.substring(6, 8));
        new DatePickerDialog(this, (view, y, m, d) -> onDatePicked(isStart, view, y, m, d), year, month, day).show();
    }

    private void onDatePicked(boolean isStart, DatePicker view, int y, int m, int d) {
        String date = DateTools.formatYmd(y, m, d);
        if (isStart) {
            startDate = date;
            sdateView.setText(DateTools.formatDate(startDate, "YYY-MM-dd"));
        } else {
            endDate = date;
            edateView.setText(DateTools.formatDate(endDate, "YYY-MM-dd"));
        }
    }

    private void showTeacherPicker() {
        if (selectedDept == null) {
            StyledDialogBuilder.with(this).setMessageText("請先選擇處室")
                    .setConfirmButton("確定", null).show();
            return;
        }
        JSONArray teacherList = buildDeptTeachers(deptPositions);
        StyledDialogBuilder.with(this).setTitle("選擇人員")
                .setJsonChoices(teacherList, "teaname", this::onTeacherSelected).showChoiceDialog();
    }

    private void onTeacherSelected(DialogInterface dialog, int which, JSONObject obj) {
        teaId   = obj.optString("teaid");
        teaName = obj.optString("teaname");
        posName = obj.optString("posname");
        personView.setText(teaName);
    }

    /**
     * Index 0 or 1 switches to the registration section, which needs a staff member, and fetches
     * its rule. Index 2 hides that section and shows the general attachment block.
     */
    private void onNationSelected(int index) {
        boolean isMac = (index == 0 || index == 1);
        if (isMac) {
            // Both server requests send teaid as an integer, so the choice is undone and the tags
            // are redrawn unselected when no staff member is set.
            if (isBlank(teaId)) {
                StyledDialogBuilder.with(this).setMessageText("請先選擇人員")
                        .setConfirmButton("確定", null).show();
                nationIndex = -1;
                if (tagLayout.getAdapter() != null) {
                    tagLayout.getAdapter().notifyDataChanged();
                }
                return;
            }
            String nationLabel = nationOptions[index]; //中文意思
            macConfirmCheck.setChecked(false);
            clearFileSelections();
            signoffFileBlock.setVisibility(View.GONE);
            // The notice is skipped while restoring an edit record. The rule request always runs,
            // because applyRegRule builds the section from its response.
            if (!restoring) requestMacNotice(nationLabel); //提示訊息
            requestRegRule(nationLabel); //登錄規則
        } else {
            clearMacSection();
            signoffFileBlock.setVisibility(View.VISIBLE);
        }
    }

    private void requestMacNotice(String nation) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            // teaId must be numeric here. If parsing fails, the catch logs the error and no
            // request is sent.
            para.put("teaid", Integer.parseInt(teaId));
            para.put("angular", "1");

            LeaveAgentApi webapi = new LeaveAgentApi(this);
            // Only the exact label at index 1 selects the HkMacao notice call, and every other
            // label goes to the Mainland call.
            if ("港澳".equals(nation)) {
                webapi.getGoabroadHkMacaoNotice(globals.getTargetUrlBase(), para, globals.getAccessToken());
            } else {
                webapi.getGoabroadMainlandNotice(globals.getTargetUrlBase(), para, globals.getAccessToken());
            }
        } catch (Exception ex) {
            AppLog.error(tag, "webapi_getGoAbroadMacNotice failed", ex);
        }
    }

    private void showNotice(String title, String content) {
        StyledDialogBuilder.with(this).setTitle(isBlank(title) ? getString(R.string.notice) : title)
                .setMessageText(content).setMessageGravity(Gravity.START)
                .setConfirmButton("我已閱讀", null).show();
    }

    private void requestRegRule(String nation) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            para.put("teaid", Integer.parseInt(teaId));
            para.put("nation", nation);
            para.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getGoAbroadRegRule(globals.getTargetUrlBase(), para, globals.getAccessToken());
        } catch (Exception ex) {
            AppLog.error(tag, "webapi_getGoAbroadRegRule failed", ex);
        }
    }

    /**
     * Stores the rule for submit() and openMacUrl, and builds the section from it: labels from the
     * rule text and "required" markers from the three requires_ flags.
     */
    private void applyRegRule(JSONObject rule) {
        if (rule == null) return;
        regRule = rule;
        boolean requiresConfirm    = rule.optBoolean("requires_confirm");
        boolean requiresRegShot    = rule.optBoolean("requires_reg_shot_file");
        boolean requiresReportFile = rule.optBoolean("requires_report_file");
        boolean required           = rule.optBoolean("required");

        String confirmMessage      = rule.optString("non_required_message");
        String regShotFileLabel    = rule.optString("reg_shot_file_label");
        String reportFileLabel     = rule.optString("report_file_label");
        // The reminder text appears only when the rule is not required and gives a non-blank
        // non_required_message.
        if (!required && !isBlank(confirmMessage)) {
            macReminderView.setText(confirmMessage);
            macReminderView.setVisibility(View.VISIBLE);
        } else {
            macReminderView.setVisibility(View.GONE);
        }
        setRequiredText(macConfirmLabel,
                "是否已完成陸委會動態登錄，並上傳「網站登錄完成畫面截圖」及「通報表」附件。",
                requiresConfirm);
        macRegLabel.setText(regShotFileLabel);
        macRegRequired.setVisibility(requiresRegShot ? View.VISIBLE : View.GONE);
        macReportLabel.setText(reportFileLabel);
        macReportRequired.setVisibility(requiresReportFile ? View.VISIBLE : View.GONE);
        macLayout.setVisibility(View.VISIBLE);
        signoffFileBlock.setVisibility(View.GONE);
        // The flag is reset right after the one restore, so later rule responses in this session
        // leave the user's choices alone.
        if (restoring) {
            restoreAttachments();
            restoring = false;
        }
    }

    /**
     * The empty rule object left here makes every requires_ flag read false, and openMacUrl finds
     * no link.
     */
    private void clearMacSection() {
        macLayout.setVisibility(View.GONE);
        macReminderView.setVisibility(View.GONE);
        macConfirmCheck.setChecked(false);
        regRule = new JSONObject();
        clearFileSelections();
    }

    private void clearFileSelections() {
        regShotFile = "";
        reportFile  = "";
        clearFileView(macRegFilename);
        clearFileView(macReportFilename);
    }

    private void clearFileView(AlleTextView view) {
        view.setText("未選任何檔案");
        view.setTextColor(Color.parseColor("#5c5c5c"));
        view.getPaint().setUnderlineText(false);
        view.setOnClickListener(null);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: person, destination,
     * place, both dates, contact, then the rule-based items for index 0 or 1.
     */
    private void submit() {
        if(isBlank(teaId)){
            showToast("請選擇人員"); return;
        }
        if(nationIndex < 0){
            showToast("請選擇出國地點"); return;
        }
        if(placeEdit.getText().toString().trim().isEmpty()){
            showToast("請填寫抵達國家及城市"); return;
        }
        if(isBlank(startDate) || isBlank(endDate)){
            showToast("請選擇起迄時間"); return;
        }
        if(contactEdit.getText().toString().trim().isEmpty()){
            showToast("請填寫出國聯繫方式"); return;
        }
        Boolean isMac = (nationIndex == 0 || nationIndex == 1);
        // A blank confirmation message from the rule yields an empty toast.
        if (isMac && regRule != null) {
            if (regRule.optBoolean("requires_confirm") && !macConfirmCheck.isChecked()) {
                showToast(regRule.optString("message")); return;
            }
            if (regRule.optBoolean("requires_reg_shot_file") && isBlank(regShotFile)) {
                showToast("請上傳" + regRule.optString("reg_shot_file_label")); return;
            }
            if (regRule.optBoolean("requires_report_file") && isBlank(reportFile)) {
                showToast("請上傳" + regRule.optString("report_file_label")); return;
            }
        }

        // Only the slots for the current destination are considered. Index 0 or 1 uses slots 1 and
        // 2, and index 2 uses slot 3.
        saveParams   = new JSONObject();
        pendingUploads    = 0;
        List<Object[]> uploads = new ArrayList<>();
        if (isMac) {
            addUploadItem(uploads, regShotFile, 1, "reg_shot_file");
            addUploadItem(uploads, reportFile,  2, "report_file");
        } else {
            addUploadItem(uploads, otherFile, 3, "file");
        }
        // With nothing to upload the save runs at once. Otherwise it runs from onResultArray after
        // the last upload response.
        if (pendingUploads == 0) {
            saveGoabroad();
        } else {
            for (Object[] item : uploads) {
                uploadFile((String) item[0], (Integer) item[1]);
            }
        }
    }

    /**
     * Server paths (prefix "/central") go straight into saveParams under their key. Local paths
     * are queued for upload and counted. Blank paths are skipped, so that key is not sent.
     */
    private void addUploadItem(List<Object[]> uploads, String filePath, int filePost, String existingKey) {
        if (isBlank(filePath)) return;
        try {
            if (filePath.startsWith("/central")) {
                saveParams.put(existingKey, filePath);
            } else {
                uploads.add(new Object[]{filePath, filePost});
                pendingUploads++;
            }
        } catch (JSONException ignored) {}
    }

    /**
     * DownloadUtil reports back through onDownloadResult.
     */
    private void saveDownload(String url, String filename) {
        DownloadUtil.downloadToStorage(this, url, filename);
    }

    /**
     * The callback is moved to the UI thread before any toast or view work is done.
     */
    @Override public void onDownloadResult(JSONObject jsonObject, String pathUri) {
        runOnUiThread(() -> openDownloadedFile(pathUri));
    }

    private void openDownloadedFile(String pathUri) {
        Toast.makeText(this, "下載完成", Toast.LENGTH_LONG).show();
        // From Android 10 (API 29) the result is opened as a content Uri. Older versions convert
        // it to a File first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileUtil.openUri(this, Uri.parse(pathUri));
        } else {
            try {
                FileUtil.openFile(this, FileUtil.toFile(pathUri));
            } catch (Exception e) {
                AppLog.error(tag, "open downloaded file failed", e);
            }
        }
    }

    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends a space and a "required" marker. Only the marker is coloured and resized.
     */
    private void setRequiredText(AlleTextView view, String normalText, boolean isRequired) {
        String line = normalText == null ? "" : normalText;
        if (!isRequired) {
            view.setText(line);
            return;
        }
        String text = line + " ※必填";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The +1 skips the space. For example, a 10-character line gives a 14-character text with
        // the spans covering positions 11 to 14.
        int start = line.length() + 1;
        int color = Color.parseColor("#ff4b4b");
        int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_content);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(textSize), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(builder);
    }

}
