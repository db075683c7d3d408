/*
 * Shows one homework assignment passed as JSON in the launching Intent, fetches the student's
 * hand-in records, and lets a user whose type is not sch attach files or type an answer and hand
 * the work in. The server reply reaches onResultArray, and renderProcList draws one row per record
 * with createHwkView, which decides from hwk_type, mark_time and the deadline whether that row is
 * editable. Attachments from the camera, gallery or file picker are titled in a dialog, then added
 * both to the last built row's file list and to the shared resList. On submit, every attachment
 * whose sou_cnt is not yet a server path is uploaded first. Each upload reply rewrites that path,
 * and once all of them are counted submitHwkProc posts the homework; a positive reply closes the
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import api.FileUploadApi;
import api.LeaveDayAdapter;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.date.DateTools;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

import app.listener.UploadResultListener;

import base.BaseActivity;

import dialog.CameraEditDialog;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * API replies arrive through onResultArray and onResult, and finished downloads through
 * onDownloadResult; all three are overrides of the two implemented interfaces.
 */
public class CommHwkWriteActivity extends BaseActivity implements UploadResultListener, DownloadCallback {
    /**
     * Simple class name used as the log tag. For a.b.CommHwkWriteActivity, lastIndexOf(".") is 3,
     * so the substring from index 4 gives CommHwkWriteActivity.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private UserInfo sessionManager;
    private AppGlobals appGlobals;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private FileUtil fileHelper;
    private PermissionChecker photoHelper;//相機拍照、圖片庫 的權限
    /**
     * Set only by the 相機 choice in showAttachmentDialog and read in onActivityResult. If it is
     * still null there, an error dialog is shown instead of a title prompt.
     */
    private File photoFile = null;
    /**
     * Compared with uploadedCount after each upload reply; the homework is submitted only when the
     * two are equal. Both are reset to 0 on every tap of the finish button.
     */
    private int pendingUploads = 0;         //  記錄需要上傳的檔案數量
    private int uploadedCount = 0;         //  記錄已經上傳完成的檔案數量
    /**
     * Starts empty, so a missing or unparsable "obj" extra leaves every field read by bindHwkData
     * and createHwkView at its optString default.
     */
    private JSONObject hwkObj= new JSONObject();
    /**
     * Raw list of JSONObject attachments shared by every row. createFileView appends to it, the
     * delete icon removes from it, createHwkView replaces it with a new list, and the upload
     * callback writes server paths back into it by index. The indexes used in uploadData_<i>
     * therefore rely on the list not changing while uploads are in flight.
     */
    private List resList = new ArrayList<>();

    private ImageView backButton;
    private AlleTextView tvSubject, tvTeacher, tvAssignDate, tvDeadline, tvHwkName, tvHwkCnt;
    private LinearLayout fileContainer, recordContainer;
    /**
     * Copied from the tapped row when the finish button is pressed and read later by
     * submitHwkProc. They can be read after asynchronous uploads complete, so they hold the values
     * of the last tap.
     */
    private String uuid, hwkCnt;
    /**
     * The file list of the row built last by createHwkView. New attachments are appended here, and
     * delete icons remove their view from it.
     */
    private LinearLayout currentLayout;

    /**
     * The intent data must be loaded before bindHwkData reads hwkObj, and the views must be found
     * before anything is bound or given a listener. The record request goes out last, and its
     * reply builds the rows in recordContainer.
     */
    private void initAll() {
        appGlobals = AppGlobals.getInstance();
        sessionManager = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        fileHelper = new FileUtil(this);
        photoHelper = new PermissionChecker(this);

        loadHwkFromIntent();
        findViews();
        setupBackButton();
        bindHwkData();

        requestSingleHwkProc();
    }

    /**
     * Without the extra, or with invalid JSON (the exception is only printed), hwkObj keeps its
     * empty default and the screen shows blank texts.
     */
    private void loadHwkFromIntent() {
        if(getIntent().hasExtra("obj")){
            try {
                hwkObj = new JSONObject(getIntent().getStringExtra("obj"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void findViews() {
        backButton      = findViewById(R.id.img_left);
        tvSubject       = findViewById(R.id.tv_stc);
        tvTeacher       = findViewById(R.id.tv_tea);
        tvAssignDate    = findViewById(R.id.tv_assign);
        tvDeadline      = findViewById(R.id.tv_deadline);
        tvHwkName       = findViewById(R.id.tv_name);
        tvHwkCnt        = findViewById(R.id.tv_cnt);
        fileContainer   = findViewById(R.id.linear_file);
        recordContainer = findViewById(R.id.linear_record);
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fills the header from hwkObj and lists the assignment's own resources in fileContainer. Only
     * subject, teacher, dates, name, content and res_list are displayed; the other values read
     * here are not shown.
     */
    private void bindHwkData() {
        String assignDate, assignTime, deadlineDate, deadlineTime, status, subject, scname, cls, clsno, hwkCntRaw, hwkName, hwkType, stcUuid, uuid, tea;
        JSONArray resList;
        int std_count, proc_count, remain_days;

        assignDate = hwkObj.optString("assign_date");
        assignTime = hwkObj.optString("assign_time");
        cls = hwkObj.optString("clsname");
        clsno = hwkObj.optString("clsno");
        tea = hwkObj.optString("tea_name");
        deadlineDate = hwkObj.optString("deadline_date");
        deadlineTime = hwkObj.optString("deadline_time");
        hwkCntRaw = hwkObj.optString("hwk_cnt");
        hwkName = hwkObj.optString("hwk_name");
        hwkType = hwkObj.optString("hwk_type");
        subject = hwkObj.optString("lcname");
        proc_count = hwkObj.optInt("proc_count");
        remain_days = hwkObj.optInt("remain_days");
        scname = hwkObj.optString("scname");
        status = hwkObj.optString("status");
        stcUuid = hwkObj.optString("stc_uuid");
        std_count = hwkObj.optInt("std_count");
        uuid = hwkObj.optString("uuid");
        boolean overdue = hwkObj.optBoolean("overdue");

        // A missing res_list becomes an empty array, so the loop below adds nothing.
        if (hwkObj.has("res_list")) {
            resList = hwkObj.optJSONArray("res_list");
        } else {
            resList = new JSONArray();
        }

        tvSubject.setText(subject);
        tvTeacher.setText(tea);
        // Date and time strings are joined before formatting, so DateTools.formatDate gets one
        // combined string to render as MM/dd HH:mm.
        tvAssignDate.setText(String.format("派發日 %s", DateTools.formatDate(assignDate + assignTime, "MM/dd HH:mm")));
        tvDeadline.setText(String.format("繳交日 %s", DateTools.formatDate(deadlineDate + deadlineTime, "MM/dd HH:mm")));
        tvHwkName.setText(hwkName);
        tvHwkCnt.setText(hwkCntRaw);

        for(int i = 0; i < resList.length(); i++) {
            // is_del false hides the delete icon, and is_save true makes a tap on an uploaded-file
            // entry download it instead of previewing it. Each call also appends to resList, but
            // the first createHwkView call replaces that list.
            fileContainer.addView(createFileView(this, resList.optJSONObject(i), false, true));
        }
    }

    /**
     * Asks the server for this student's records on the homework named by the hwk_uuid extra. The
     * reply comes back to onResultArray under the method name getSingleStdHwkProc.
     */
    private void requestSingleHwkProc() {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getSingleStdHwkProc");
            param.put("hwk_uuid", getIntent().getStringExtra("hwk_uuid"));
            // A par user identifies the student by the std_idno extra and a sch user by std_uuid.
            // Any other type sends only method and hwk_uuid.
            switch (CameraEditDialog.getUserType(this)) {
                case "par":
                    param.put("std_idno", getIntent().getStringExtra("std_idno"));
                    break;
                case "sch":
                    param.put("std_uuid", getIntent().getStringExtra("std_uuid"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LeaveDayAdapter pobj = new LeaveDayAdapter(this);
        pobj.getSingleStdHwkProc("getSingleStdHwkProc", appGlobals.getTargetUrlBase(), param, appGlobals.getAccessToken());
    }

    /**
     * Rebuilds the record rows from scratch, one createHwkView per entry in order, so calling it
     * again does not duplicate rows.
     */
    private void renderProcList(JSONArray procArr) {
        recordContainer.removeAllViews();
        for (int i = 0; i < procArr.length(); i++) {
            JSONObject procObj = procArr.optJSONObject(i);
            recordContainer.addView(createHwkView(CommHwkWriteActivity.this, hwkObj, procObj));
        }

        // Adds a blank row for a new hand-in when there are no records yet, or when the last
        // record's status is 01 (labelled 需訂正 in createHwkView). An empty object makes that row
        // editable unless the user type is sch.
        if(procArr.length() == 0 || procArr.optJSONObject(procArr.length() - 1).optString("status").equals("01"))
            recordContainer.addView(createHwkView(CommHwkWriteActivity.this, hwkObj, new JSONObject()));
    }

    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Posts the hand-in using the uuid and hwkCnt fields set by the finish tap and the current
     * resList. By this point every sou_cnt should already be a server path, because it is called
     * only when no uploads are pending or all have been counted.
     */
    private void submitHwkProc() {
        JSONObject param = new JSONObject();
        try {
            param.put("hwk_uuid", getIntent().getStringExtra("hwk_uuid"));
            param.put("hwk_cnt", hwkCnt);
            // When the row had no uuid, the field is null, and org.json's put with a null value
            // leaves the uuid key out of the request.
            param.put("uuid", uuid);
            JSONArray newResList = new JSONArray();
            // resList is a raw List, so each element is cast back to JSONObject to build the
            // res_list array.
            for (Object o : resList) {
                JSONObject item = (JSONObject) o;
                newResList.put(item);
            }
            param.put("res_list",newResList);
            switch (CameraEditDialog.getUserType(this)) {
                case "par":
                    // For a par user, the student is found from the stored index, parsed as an
                    // int. A sch user adds no student key here.
                    param.put("std_idno", CameraEditDialog.getStdIdno(this, Integer.parseInt(CameraEditDialog.getStdIndex(this))));
                    break;
                case "sch":
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LeaveDayAdapter pobj = new LeaveDayAdapter(this);
        pobj.newHwkProc("newHwkProc", appGlobals.getTargetUrlBase(), param, appGlobals.getAccessToken());
    }

    // 檔案上傳
    private void uploadFile(String path, int i) {
        // Starts an asynchronous upload of the file at path. The reply carries the method name
        // uploadData_i, so onResultArray can put the returned server path back into resList at
        // position i. Without a network, only a toast is shown and no reply arrives.
        try {
            if (appGlobals.isNetworkAvailable(this)) {
                JSONObject param = new JSONObject();
                param.put("file", path);
                FileUploadApi apiU = new FileUploadApi(this);
                // The index is encoded in the method name itself, for example uploadData_2 for the
                // third attachment, because the reply gives no other link to the resList entry.
                apiU.upload("uploadData_" + i, appGlobals.getTargetUrlBase(), param, appGlobals.getAccessToken(), path);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 選擇附件來源的選單
    private void showAttachmentDialog(final String[] options) {
        // The options array decides which sources appear. Photo rows pass 相機 and 圖片庫, and file
        // rows pass only 上傳附件. The chosen label is matched by its text in the switch below.
        new AlertDialog.Builder(this)
                .setTitle("請選擇附件")
                .setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (options[which]) {
                            case "相機":
                                // The returned file is kept so that onActivityResult can process
                                // it and offer it as an attachment.
                                photoFile = photoHelper.takePhoto();
                                break;
                            case "圖片庫":
                                fileHelper.pickImage(photoLauncher);
                                break;
                            case "上傳附件":
                                // No launcher is passed here, so the result comes back through
                                // onActivityResult (FileUtil.REQUEST_PICK_FILE), not photoLauncher.
                                fileHelper.pickFile("application/*");
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 輸入附件標題
    private void showAddResourceDialog(String souUri) {
        // Reuses the add-resource layout with only the title field visible. On confirm, the local
        // path souUri becomes a new attachment in currentLayout and resList, still without a
        // server path, so the next submit uploads it.
        View v = inflater.inflate(R.layout.item_lsn_add_res, null);
        final EditText edit_title = v.findViewById(R.id.edit_title);
        final EditText edit_link = v.findViewById(R.id.edit_link);
        AlleTextView tv_link = v.findViewById(R.id.tv_link);
        tv_link.setVisibility(View.GONE);
        // Only a title is asked for, because the content is already the chosen file's path.
        edit_link.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String title = edit_title.getText().toString();

                            JSONObject res = new JSONObject();
                            res.put("title", title);
                            // "02" marks an uploaded file (a photo or an attachment), so
                            // createFileView loads a preview and does not show a link icon. The
                            // title may be left empty.
                            res.put("sou_type", "02");
                            res.put("sou_cnt", souUri);

                            // is_del true gives the new entry a delete icon, and is_save false
                            // makes a tap preview it rather than download it.
                            currentLayout.addView(createFileView(CommHwkWriteActivity.this, res, true, false));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    /**
     * Builds one hand-in record row from the assignment (hwk_obj) and one record (obj, empty for a
     * new hand-in). It hides every optional control first, then shows only those that fit the
     * homework type, whether the row is editable, and the marking state. It also makes this row's
     * file list the target for new attachments.
     */
    public View createHwkView(Context context, JSONObject hwk_obj, JSONObject obj) {
        AppLog.debug(tag, "hwk_obj = " + hwk_obj + ", obj = " + obj);
        View view = LayoutInflater.from(context).inflate(R.layout.item_hwk3, null);
        CardView cv_upload_file = view.findViewById(R.id.cv_upload_file);
        CardView cv_upload_photo = view.findViewById(R.id.cv_upload_photo);
        AlleTextView tv_time = view.findViewById(R.id.tv_time);
        EditText et_answer = view.findViewById(R.id.et_answer);
        AlleTextView tv_content = view.findViewById(R.id.tv_content);
        LinearLayout ll_file = view.findViewById(R.id.ll_file);
        AlleTextView tv_finish = view.findViewById(R.id.tv_finish);
        AlleTextView tv_finished = view.findViewById(R.id.tv_finished);
        LinearLayout ll_tea = view.findViewById(R.id.ll_tea);
        AlleTextView tv_status = view.findViewById(R.id.tv_status);
        EditText et_memo = view.findViewById(R.id.et_memo);
        AlleTextView tv_memo = view.findViewById(R.id.tv_memo);
        CheckBox cb_revise = view.findViewById(R.id.cb_revise);
        LinearLayout ll_gif_tea = view.findViewById(R.id.ll_gif_tea);
        AlleTextView tv_title_answer = view.findViewById(R.id.tv_title_answer);
        AlleTextView tv_title_memo = view.findViewById(R.id.tv_title_memo);

        // Everything starts hidden, so only the cases below decide what becomes visible.
        cv_upload_file.setVisibility(View.GONE);
        cv_upload_photo.setVisibility(View.GONE);
        tv_time.setVisibility(View.GONE);
        et_answer.setVisibility(View.GONE);
        tv_content.setVisibility(View.GONE);
        tv_finish.setVisibility(View.GONE);
        tv_finished.setVisibility(View.GONE);
        ll_tea.setVisibility(View.GONE);
        et_memo.setVisibility(View.GONE);
        tv_memo.setVisibility(View.GONE);
        cb_revise.setVisibility(View.GONE);
        ll_gif_tea.setVisibility(View.GONE);

        // Both input boxes get a title counter with a limit of 300 characters.
        CameraEditDialog.bindCounter(tv_title_answer, et_answer, "我的答案", 300);
        CameraEditDialog.bindCounter(tv_title_memo, et_memo, "老師評語", 300);

        String hwkType = hwk_obj.optString("hwk_type");
        String deadlineDate = hwk_obj.optString("deadline_date");
        String deadlineTime = hwk_obj.optString("deadline_time");
        String clsname = obj.optString("clsname");
        String delay = obj.optString("delay");
        String grade = obj.optString("grade");
        String handinTime = obj.optString("handin_time");
        String hwkCnt = obj.optString("hwk_cnt");
        String hwkUuid = obj.optString("hwk_uuid");
        String markMemo = obj.optString("mark_memo");
        String markTime = obj.optString("mark_time");
        String no = obj.optString("no");
        JSONArray resList;
        if(obj.has("res_list")){
            resList = obj.optJSONArray("res_list");
        }else {
            resList = new JSONArray();
        }
        String status = obj.optString("status");
        String stcUuid = obj.optString("stc_uuid");
        String stdUuid = obj.optString("std_uuid");
        String stdname = obj.optString("stdname");
        String uuid = obj.optString("uuid");

        boolean isEdit;
        // A row is editable only for a user whose type is not sch, and only when it is a blank new
        // row or an unmarked record whose deadline is still ahead. The deadline is deadline_date
        // and deadline_time joined and parsed as one long, then compared with
        // DateTools.currentTimestamp(12), so both numbers must share a digit layout. For a blank
        // row, the length check short-circuits and no parsing happens.
        if ((obj.length() == 0 || (StringUtil.isBlank(markTime) && Long.parseLong(deadlineDate + deadlineTime) > Long.parseLong(DateTools.currentTimestamp(12)))) && !CameraEditDialog.getUserType(this).equals("sch"))
            isEdit = true;
        else
            isEdit = false;

        // The key joins type and mode. An editable 04 becomes 04_edit, which shows the answer box
        // prefilled with hwk_cnt. A read-only 04 shows the saved text only if it is not blank.
        // Read-only 01, 02 and 05 match no case and show nothing extra.
        switch (hwkType + (isEdit ? "_edit" : "")) {
            case "01_edit":
                cv_upload_photo.setVisibility(View.VISIBLE);
                tv_finish.setVisibility(View.VISIBLE);
                tv_finish.setText("送出");
                break;
            case "02_edit":
                cv_upload_file.setVisibility(View.VISIBLE);
                tv_finish.setVisibility(View.VISIBLE);
                tv_finish.setText("送出");
                break;
            case "03_edit":
                tv_finish.setVisibility(View.VISIBLE);
                tv_finish.setText("我已完成");
                break;
            case "04_edit":
                et_answer.setVisibility(View.VISIBLE);
                et_answer.setText(hwkCnt);
                tv_finish.setVisibility(View.VISIBLE);
                tv_finish.setText("送出");
                break;
            case "05_edit":
                tv_finish.setVisibility(View.VISIBLE);
                tv_finish.setText("我已完成");
                break;
            case "03":
                if (!StringUtil.isBlank(handinTime))
                    tv_finished.setVisibility(View.VISIBLE);
                break;
            case "04":
                if (!StringUtil.isBlank(hwkCnt)) {
                    tv_content.setVisibility(View.VISIBLE);
                    tv_content.setText(hwkCnt);
                }
                break;
        }

        // Starting a new list here means resList holds only the files of the row built last, plus
        // anything added to it later. Earlier rows' entries and the header resources are no longer
        // submitted.
        this.resList = new ArrayList<>();
        for(int i = 0; i < resList.length(); i++)
            ll_file.addView(createFileView(context, resList.optJSONObject(i), isEdit, false));
        // Because rows are built in record order, attachments picked later go into the last row,
        // which is the one renderProcList may add as blank.
        currentLayout = ll_file;

        if (!StringUtil.isBlank(markTime)) {
            // A mark time shows the teacher panel with the optional memo and a status label.
            // Status 01 keeps the layout's default colours, and the other listed codes switch to
            // green text and border. Unknown codes leave the label unchanged.
            ll_tea.setVisibility(View.VISIBLE);
            if (!StringUtil.isBlank(markMemo)) {
                tv_memo.setVisibility(View.VISIBLE);
                tv_memo.setText(markMemo);
            }
            switch (status) {
                case "00":
                    tv_status.setText("已繳交未批改");
                    tv_status.setTextColor(Color.parseColor("#2fa041"));
                    tv_status.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
                case "01":
                    tv_status.setText("需訂正");
                    break;
                case "02":
                    tv_status.setText("已訂正未批改");
                    tv_status.setTextColor(Color.parseColor("#2fa041"));
                    tv_status.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
                case "03":
                    tv_status.setText("訂正完成");
                    tv_status.setTextColor(Color.parseColor("#2fa041"));
                    tv_status.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
                case "04":
                    tv_status.setText("已完成");
                    tv_status.setTextColor(Color.parseColor("#2fa041"));
                    tv_status.setBackgroundResource(R.drawable.pub_green_stroke5);
                    break;
            }
        } else if (!StringUtil.isBlank(handinTime) && !isEdit) {
            // A record that was handed in but not yet marked, and is no longer editable, shows the
            // waiting panel instead.
            ll_gif_tea.setVisibility(View.VISIBLE);
        }

        if(isEdit)
            tv_finish.setVisibility(View.VISIBLE);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cv_upload_photo:
                        showAttachmentDialog(new String[]{"相機", "圖片庫"});
                        break;
                    case R.id.cv_upload_file:
                        showAttachmentDialog(new String[]{"上傳附件"});
                        break;
                    case R.id.tv_finish:
                        // A blank record uuid is sent as null so that the request carries no uuid.
                        // This is the case for the blank row.
                        CommHwkWriteActivity.this.uuid = StringUtil.isBlank(uuid) ? null : uuid;
                        switch (hwkType) {
                            case "01":
                            case "02":
                                // The submitted content depends on the type: empty for file and
                                // photo types, the fixed text 我已完成 for 03 and 05, and the typed
                                // answer for 04.
                                CommHwkWriteActivity.this.hwkCnt = "";
                                break;
                            case "03":
                            case "05":
                                CommHwkWriteActivity.this.hwkCnt = "我已完成";
                                break;
                            case "04":
                                CommHwkWriteActivity.this.hwkCnt = et_answer.getText().toString();
                                break;
                        }

                        //  重設上傳完成與需上傳檔案的數值
                        uploadedCount = 0;
                        // Counters are cleared before counting so that an earlier, unfinished
                        // submit cannot make the totals match too early.
                        pendingUploads = 0;

                        //  遍歷需上傳檔案的陣列，檢查是否尚未上傳伺服器(已上傳的網址以指定字串開頭)
                        for (int i = 0; i < CommHwkWriteActivity.this.resList.size(); i++) {
                            String souCnt = ((JSONObject) CommHwkWriteActivity.this.resList.get(i)).optString("sou_cnt");
                            // Entries whose sou_cnt already starts with /central/webapi/ are
                            // server files and are skipped. Any other value is treated as a local
                            // path, uploaded, and counted as pending.
                            if (!souCnt.startsWith("/central/webapi/")) {
                                uploadFile(souCnt, i);//上傳至伺服器
                                pendingUploads++;       //  待上傳的數量++
                            }
                        }

                        // With nothing to upload, the homework is submitted at once. Otherwise the
                        // submission waits for the upload replies in onResultArray.
                        if (pendingUploads == 0) {
                            //沒有檔案需要上傳
                            submitHwkProc();//繳交作業
                        }
                        break;
                }
            }
        };

        cv_upload_file.setOnClickListener(onClickListener);
        cv_upload_photo.setOnClickListener(onClickListener);
        tv_finish.setOnClickListener(onClickListener);
        return view;
    }

    /**
     * Builds one attachment entry and also registers obj in resList. is_del controls the delete
     * icon, and is_save decides whether tapping an uploaded file downloads it (true) or previews
     * it (false).
     */
    public View createFileView(Context context, JSONObject obj, boolean is_del, boolean is_save) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_file, null);
        LinearLayout layout = view.findViewById(R.id.layout);
        ImageView iv_photo = view.findViewById(R.id.iv_photo);
        AlleTextView tv_name = view.findViewById(R.id.tv_name);
        ImageView iv_del = view.findViewById(R.id.iv_del);

        if (!is_del)
            iv_del.setVisibility(View.GONE);

        // Every entry built here, even a read-only one, is added to the shared list. Which entries
        // get submitted therefore depends on when createHwkView last reset the list.
        resList.add(obj);

        String souType = obj.optString("sou_type");
        String souCnt = obj.optString("sou_cnt");
        String title = obj.optString("title");
        // Server-relative paths are prefixed with the target URL base so that Glide and the
        // viewers get a full address. Local paths from the camera or pickers are used as they are.
        String finalSouCnt = souCnt.startsWith("/central/webapi/") ? AppGlobals.getInstance().getTargetUrlBase().concat(souCnt) : souCnt;
        tv_name.setText(title);
        switch (souType) {
            case "01":
                iv_photo.setImageResource(R.drawable.icon_link);
                break;
            case "02":
                Glide.with(context)
                        .load(finalSouCnt)
                        .into(iv_photo);
                break;
            case "03":
                iv_photo.setImageResource(R.drawable.icon_youtube_blue);
                break;
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types 01 and 03 open sou_cnt as a URI with ACTION_VIEW. Type 02 downloads or
                // previews finalSouCnt. Any other type does nothing when tapped.
                switch (souType) {
                    case "01":
                    case "03":
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(souCnt)));
                        break;
                    case "02":
                        if (is_save)
                            DownloadUtil.downloadToStorage((Activity) context, finalSouCnt, title);
                        else {
                            ImagePreviewDialog dialog = new ImagePreviewDialog(context, finalSouCnt);
                            dialog.show();
                        }
                        break;
                }
            }
        });
        iv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is removed from both the list and currentLayout, matched by identity.
                // This works for entries placed in the current row.
                resList.remove(obj);
                currentLayout.removeView(view);
            }
        });

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initAll, because findViews looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_write);
        AppGlobals.getInstance().pushActivity(this);
        initAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This branch reads photoFile, which only the 相機 option sets through
        // photoHelper.takePhoto(). A cancelled result (not RESULT_OK) is ignored silently.
        if (requestCode == 9981) {
            if (resultCode == Activity.RESULT_OK) {
                if (photoFile != null) {
                    photoHelper.processPhoto(photoFile);
                    showAddResourceDialog(photoFile.getAbsolutePath());
                } else {
                    showErrorDialog(getString(R.string.error), "請重新嘗試");
                }
            }
        }
        // A file picked through 上傳附件 is titled and added like a photo.
        if (requestCode == FileUtil.REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            // FileUtil collects the picked files, and each one gets its own title dialog, so
            // picking several files opens several dialogs.
            fileHelper.handleActivityResult(requestCode, resultCode, data);
            for (File file : fileHelper.getFiles()) {
                showAddResourceDialog(file.getAbsolutePath());
            }
        }
    }

    /**
     * The registration sits in an instance initializer, so it runs when the activity is
     * constructed. AndroidX requires launchers to be registered before the activity reaches
     * STARTED, and pickImage uses this launcher.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoLauncher;
    {
        // 註冊
        photoLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> onPhotoSelected(uri));
    }

    /**
     * The picker's content URI is turned into a file path. The path is offered as an attachment
     * only if that file exists, because the later upload works from the path.
     */
    private void onPhotoSelected(Uri uri) {
        // Callback is invoked after the user selects a media item or closes the
        // photo picker.
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String path = FileUtil.getPath(CommHwkWriteActivity.this, uri);
            File f = new File(path);
            if (f.exists()) {
                showAddResourceDialog(path);//讓使用者輸入 附件名稱
            } else {
                showErrorDialog(getString(R.string.error), "找不到檔案");//彈出AlertDialog
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");//未選擇檔案
        }
    }

    /**
     * Handles every list-shaped API reply. The two named methods are handled and return early.
     * Anything else is expected to be uploadData_<index> from uploadFile.
     */
    @Override
    public void onResultArray(JSONArray jsonArray, String method, JSONObject jsonObject) throws JSONException {
        AppLog.debug(tag, "ApiName = " + method + ", para = " + jsonArray + ", extra = " + jsonObject);
        // The progress dialog is dismissed for every reply before the reply is examined.
        progressDialog.dismiss();

        switch (method) {
            case "newHwkProc":
                // A positive value in the first element counts as success. The screen then closes
                // through the back button's finish(); any other value shows 繳交失敗.
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    backButton.callOnClick();
                    return;
                }
                showErrorDialog(getString(R.string.notice), "繳交失敗");
                return;

            case "getSingleStdHwkProc":
                if (jsonArray.length() > 0) {
                    JSONObject obj = jsonArray.optJSONObject(0);
                    JSONArray procList;
                    if (obj.has("proc_list")) {
                        procList = obj.optJSONArray("proc_list");
                    } else {
                        procList = new JSONArray();
                    }
                    // Only the first element's proc_list is used. An empty reply array leaves the
                    // record area unchanged.
                    renderProcList(procList);
                }
                return;

        }

        //以下為作業繳交後上傳的檔案處理

        //  method method = uploadData_index ，提取出上傳的檔案索引
        String[] ary = method.split("_");
        // Splitting on "_" gives the name and the index. For example, uploadData_3 becomes
        // ["uploadData", "3"], so index is 3.
        int index    = Integer.parseInt(ary[1]);
        String uploadMethod = ary[0];

        if (uploadMethod.equals("uploadData")) {
            JSONObject retV = jsonArray.optJSONObject(0);
            JSONArray file_list;
            if(retV.has("file_list")){
                file_list = retV.optJSONArray("file_list");
            }else{
                file_list = new JSONArray();
            }

            if (file_list.length() > 0) {
                // Only the first returned file is used. Everything before the first /central in
                // filefullpath is dropped, so the stored path starts with the prefix that
                // createHwkView treats as already uploaded.
                JSONObject item = file_list.optJSONObject(0);

                // 取得伺服器回傳的檔案路徑
                String filePath = item.optString("filefullpath");

                // 轉換資源的URL路徑
                filePath = filePath.substring(filePath.indexOf("/central"));
                // The resList entry is updated in place, so submitHwkProc then sends the server
                // path instead of the local one.
                JSONObject res = (JSONObject) resList.get(index);
                res.put("sou_cnt", filePath);

                // 上傳完成數++
                uploadedCount++;
            }


            // 當上傳完成數量與需上傳檔案數量相同，代表所有檔案皆上傳結束且更新完資源檔案URL，可同步本功課內容
            // 將本功課內容同步給系統
            if (uploadedCount == pendingUploads) {
                // A reply with an empty file_list is not counted, so the counts never match and
                // the submit does not happen.
                submitHwkProc();//繳交作業
            }
        }
    }

    /**
     * Object-shaped replies are not examined; they only close the progress dialog, and any error
     * from doing so is printed.
     */
    @Override
    public void onResult(JSONObject jsonObject, String method) {
        try {

            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The UI work is posted with runOnUiThread, so the toast and the file opening run on the main
     * thread even if the download reports from another thread.
     */
    @Override
    public void onDownloadResult(JSONObject obj, String finalStr_path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommHwkWriteActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + finalStr_path);

                // From Android Q on, the reported path is treated as a URI string and opened
                // directly. Older versions first convert it to a File, and an IOException only
                // gets printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 呼叫開啟圖檔 App
                    Uri uri = Uri.parse(finalStr_path);
                    FileUtil.openUri(CommHwkWriteActivity.this, uri);
                } else {
                    // 呼叫開啟圖檔 App
                    File file = null;
                    try {
                        file = FileUtil.toFile(finalStr_path);
                        FileUtil.openFile(CommHwkWriteActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
