/*
 * Screen for creating or editing a lesson: a class, lesson type, date, start and end time, link,
 * title, description and a list of attached resources, sent to the server in one save call. The
 * class list is requested first, and an edit prefill from the intent runs only after that list
 * arrives. Choices are kept as raw values in lessonJson, and attachments are kept in resourceList
 * alongside their rows on screen. On confirm, each local file resource is uploaded and its sou_cnt
 * is replaced with the server path; saveLesson runs once every upload has reported success, or at
 * once if nothing needs uploading.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.FileUploadApi;
import api.LeaveDayAdapter;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;
import app.date.FastDatePicker;
import app.date.TimePickerDialog2;

import app.download.FileUtil;
import app.listener.UploadResultListener;

import app.core2.AccountManager;

import base.BaseActivity;

import dialog.CameraEditDialog;

import headshot.PermissionChecker;

import callback.ChatMessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class CommLsnAddActivity extends BaseActivity implements UploadResultListener, ChatMessageHandler {
    /**
     * The class name with its package removed, used as the log tag; for a.b.CommLsnAddActivity
     * this gives CommLsnAddActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private FileUtil fileHelper;
    private PermissionChecker cameraHelper;
    private File cameraFile = null; // 宣告變數以傳遞相機回傳的檔案路徑
    private LinearLayout classLayout, typeLayout, dateLayout, startTimeLayout, endTimeLayout, fileLayout;
    private AlleTextView classText, typeText, dateText, startTimeText, endTimeText;
    private EditText linkEdit, nameEdit, contentEdit;
    AlleTextView titleCountText;
    private CardView addFileCard;
    /**
     * Count of uploads started by the current confirm and count of those that returned a file
     * path; saveLesson runs when the two are equal.
     */
    private int uploadTotal = 0;
    private int uploadDone = 0;
    /**
     * Becomes 編輯課程 in edit mode and is used in the confirm question, the top bar title and the
     * result toast or error.
     */
    private String actionLabel = "新增課程";
    private LayoutInflater inflater;
    private String[] classNames = {};
    private String[] typeNames = {};
    private UserInfo configStore;
    private ProgressDialog progressDialog;
    /**
     * Raw selected values (unformatted date and times, type code, class fields) that saveLesson
     * reads; uuid is present only in edit mode.
     */
    private final JSONObject lessonJson = new JSONObject();
    /**
     * Same order as classNames, so index i from the class choice dialog picks classList.get(i).
     */
    private List<JSONObject> classList = new ArrayList<>();
    /**
     * Each attached resource with title, sou_type and sou_cnt; the same objects are shown as rows
     * and removed by reference when a row is deleted.
     */
    private final List<JSONObject> resourceList = new ArrayList<>();
    // The resources sent for upload on the current confirm; the upload index points in here.
    private final List<JSONObject> uploadItems = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_lsn_add);
        // 加入頁面到 Stack
        AppGlobals.getInstance().pushActivity(this);
        // 定義檢視
        initialize();
    }

    /**
     * Checks fields in a fixed order and stops at the first missing one with a notice; only when
     * all pass does it ask for confirmation and then start uploads or the save.
     */
    private void confirmSave() {
        if (StringUtil.isBlank(classText.getText().toString())) {
            showMessage(getString(R.string.notice), "請選擇科目＆班級");
            return;
        }
        if (StringUtil.isBlank(typeText.getText().toString())) {
            showMessage(getString(R.string.notice), "請選擇上課類型");
            return;
        }
        if (StringUtil.isBlank(dateText.getText().toString())) {
            showMessage(getString(R.string.notice), "請選擇上課日期");
            return;
        }
        if (StringUtil.isBlank(startTimeText.getText().toString()) || StringUtil.isBlank(endTimeText.getText().toString())) {
            showMessage(getString(R.string.notice), "請選擇起迄時間");
            return;
        } else if (Long.parseLong(startTimeText.getText().toString().replace(":", "")) > Long.parseLong(endTimeText.getText().toString().replace(":", ""))) {
            showMessage(getString(R.string.notice), "結束時間不可小於開始時間");
            return;
        }
        // A class link is required only when the lesson type code is 01.
        if (StringUtil.isBlank(linkEdit.getText().toString()) && lessonJson.optString("lsn_type").equals("01")) {
            showMessage(getString(R.string.notice), "請輸入上課連結");
            return;
        }
        if (StringUtil.isBlank(nameEdit.getText().toString())) {
            showMessage(getString(R.string.notice), "請輸入課程標題");
            return;
        }
        if (StringUtil.isBlank(contentEdit.getText().toString())) {
            showMessage(getString(R.string.notice), "請輸入課程內容");
            return;
        }
        // 詢問確認
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("是否" + actionLabel + "?")
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //  ---- 上傳檔案
                        uploadTotal = 0;
                        // Counters and uploadItems are reset on every confirm, so a second press
                        // after a failed upload starts from zero.
                        uploadDone = 0;
                        uploadItems.clear();
                        for (int j = 0; j < resourceList.size(); j++) {
                            JSONObject resource = resourceList.get(j);
                            String souCnt = resource.optString("sou_cnt");
                            // Only file resources (02) that do not yet hold a server path are
                            // uploaded; resources loaded for editing or already uploaded keep
                            // their /central/webapi/ path.
                            if (resource.optString("sou_type").equals("02") && !souCnt.startsWith("/central/webapi/")) {
                                // The index passed is the position this resource is about to take
                                // in uploadItems, so the first upload is tagged uploadData_0 and
                                // its reply finds this same object.
                                uploadFile(resource.optString("sou_cnt"), uploadItems.size());
                                uploadItems.add(resource);
                                uploadTotal++;
                            }
                        }
                        // With nothing to upload the save runs here; otherwise it runs from
                        // onResultArray after the last upload replies.
                        if (uploadTotal == 0) {
                            saveLesson();
                        }
                    }
                }).show();
    }

    /**
     * Static bridge used by the photo picker launcher's callback to reach the instance method.
     */
    public static void onPickedUri(CommLsnAddActivity self, Uri uri) {
        self.onPhotoPicked(uri);
    }

    /**
     * A null uri means the user closed the picker without choosing. A chosen uri is turned into a
     * file path, and only an existing file leads on to the title dialog as a 02 resource.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String filePath = FileUtil.getPath(this, uri);
            File file = new File(filePath);

            if (file.exists()) {
                addResourceItem("02", filePath);
            } else {
                showMessage(getString(R.string.error), "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * Fills the form from the JSON in the obj extra; with no extra nothing changes. The uuid is
     * copied only when type is edit, so without it saveLesson sends an empty uuid. Any parse
     * failure is printed and leaves the form partly filled.
     */
    private void loadFromIntent() {
        try {
            Intent intent = getIntent();
            String clsObj = intent.hasExtra("obj") ? intent.getStringExtra("obj") : "";
            String editType = intent.hasExtra("type") ? intent.getStringExtra("type") : "";
            if (!StringUtil.isBlank(clsObj)) {
                JSONObject clsJson = new JSONObject(clsObj);
                String lcName = clsJson.optString("lcname");
                String className = clsJson.optString("clsname");
                String type = clsJson.optString("lsn_type");
                String date = clsJson.optString("lsn_date");
                String startTime = clsJson.optString("lsn_stime");
                String endTime = clsJson.optString("lsn_etime");
                // A missing res_list gives an empty array, so no resource rows are added.
                JSONArray resJson = clsJson.has("res_list") ? clsJson.optJSONArray("res_list") : new JSONArray();
                if (editType.equals("edit")) {
                    lessonJson.put("uuid", clsJson.optString("uuid"));
                }
                lessonJson.put("stc_uuid", clsJson.optString("stc_uuid"));
                lessonJson.put("lcname", lcName);
                lessonJson.put("lename", clsJson.optString("lename"));
                lessonJson.put("scname", clsJson.optString("scname"));
                lessonJson.put("sename", clsJson.optString("sename"));
                lessonJson.put("clsno", clsJson.optString("clsno"));
                lessonJson.put("clsname", className);
                lessonJson.put("lsn_type", type);
                lessonJson.put("lsn_date", date);
                lessonJson.put("lsn_stime", startTime);
                lessonJson.put("lsn_etime", endTime);
                // The date and times are shown formatted, while lessonJson keeps the raw values
                // for the save.
                dateText.setText(DateTools.formatDate(date, "YYY/MM/dd"));
                startTimeText.setText(DateTools.formatTime(startTime));
                endTimeText.setText(DateTools.formatTime(endTime));
                classText.setText(String.format("%s-%s", lcName, className));
                // The type label is looked up by its code in CameraEditDialog.typeMap.
                typeText.setText((CharSequence) CameraEditDialog.typeMap.get(type));
                linkEdit.setText(clsJson.optString("course_link"));
                nameEdit.setText(clsJson.optString("lsn_name"));
                contentEdit.setText(clsJson.optString("lsn_desc"));
                // 資源
                for (int i = 0; i < Objects.requireNonNull(resJson).length(); i++) {
                    addResourceView(resJson.optJSONObject(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views are bound before listeners are attached, and actionLabel is set before setupTopBar
     * reads it for the title. loadClasses only sends the request; classNames stays empty until the
     * reply arrives.
     */
    private void initialize() {
        session = AppGlobals.getInstance();
        configStore = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        fileHelper = new FileUtil(this);
        cameraHelper = new PermissionChecker(this);

        // getStringExtra can return null, which "edit".equals handles without an exception.
        String editType = getIntent().getStringExtra("type");
        if ("edit".equals(editType)) {
            actionLabel = "編輯課程";
        }
        bindViews();
        setClickListeners();
        setupTopBar();
        // 取得選單資料
        loadClasses();
        typeNames = new String[CameraEditDialog.typeList.size()];
        // Type names are built in typeList order, which showChoiceDialog relies on when it maps
        // the chosen index back to typeList.
        for (int i = 0; i < CameraEditDialog.typeList.size(); i++) {
            typeNames[i] = CameraEditDialog.typeList.get(i).optString("name");
        }
    }

    // 顯示選單視窗
    private void showAttachmentMenu() {
        // Choices 0 to 2 produce files (sou_type 02) through the camera, the photo picker or the
        // file picker, and choices 3 and 4 open the title dialog for a 01 link or an 03 YouTube
        // link.
        new AlertDialog.Builder(this)
                .setTitle("請選擇附件")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件", "一般連結", "Youtube 連結"}, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        // 相機
                                        cameraFile = cameraHelper.takePhoto();
                                        break;
                                    case 1:
                                        // 圖片庫
                                        fileHelper.pickImage(pickMediaLauncher);
                                        break;
                                    case 2:
                                        // 附件
                                        fileHelper.pickFile("application/*");
                                        break;
                                    case 3:
                                        // 一般連結
                                        addResourceItem("01", null);
                                        break;
                                    case 4:
                                        // YouTube 連結
                                        addResourceItem("03", null);
                                        break;
                                }
                            }
                        })
                .setNegativeButton("取消", null)
                .show();
    }


    /**
     * Asks for a title and, for link types, a URL; only confirming adds the resource. For 02 the
     * link field is hidden and sou_cnt is the given local path. The local linkEdit here is the
     * dialog's field, not the lesson link field of the same name.
     */
    private void addResourceItem(String type, String link) {
        View addView = inflater.inflate(R.layout.item_lsn_add_res, null);
        EditText titleEdit = addView.findViewById(R.id.edit_title);
        EditText linkEdit = addView.findViewById(R.id.edit_link);
        AlleTextView linkTitle = addView.findViewById(R.id.tv_link);
        if (type.equals("02")) {
            linkTitle.setVisibility(View.GONE);
            linkEdit.setVisibility(View.GONE);
        }
        new AlertDialog.Builder(this)
                .setView(addView)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            String title = titleEdit.getText().toString();
                            String linkText = linkEdit.getText().toString();
                            JSONObject obj = new JSONObject();
                            obj.put("title", title);
                            obj.put("sou_type", type);
                            if (type.equals("02")) {
                                obj.put("sou_cnt", link);
                            } else {
                                obj.put("sou_cnt", linkText);
                            }
                            addResourceView(obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    // Resource Launcher
    ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), (Uri uri) -> onPickedUri(this, uri)
    );

    private void bindViews() {
        classLayout = findViewById(R.id.linear_class);
        classText = findViewById(R.id.tv_class);
        typeLayout = findViewById(R.id.linear_type);
        typeText = findViewById(R.id.tv_type);
        dateLayout = findViewById(R.id.linear_date);
        dateText = findViewById(R.id.tv_date);
        startTimeLayout = findViewById(R.id.linear_stime);
        startTimeText = findViewById(R.id.tv_stime);
        endTimeLayout = findViewById(R.id.linear_etime);
        endTimeText = findViewById(R.id.tv_etime);
        linkEdit = findViewById(R.id.edit_link);
        nameEdit = findViewById(R.id.edit_name);
        titleCountText = findViewById(R.id.tv_title_cnt);
        contentEdit = findViewById(R.id.edit_content);
        addFileCard = findViewById(R.id.card_add_file);
        fileLayout = findViewById(R.id.linear_file);

    }

    private void setClickListeners() {
        // A single listener dispatches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.linear_class:
                        showChoiceDialog("選擇科目＆班級", "class", classNames);
                        break;
                    case R.id.linear_type:
                        showChoiceDialog( "選擇類別", "type", typeNames);
                        break;
                    case R.id.linear_date:
                        // The chosen date value is stored raw in lessonJson and shown formatted as
                        // YYY/MM/dd.
                        new FastDatePicker(CommLsnAddActivity.this, DateTools.currentTimestamp( 8), "",
                                (String value) -> {
                                    dateText.setText(DateTools.formatDate(value,  "YYY/MM/dd"));
                                    try {
                                        lessonJson.put("lsn_date", value);
                                    } catch (Exception ignored) {

                                    }
                                }).show();
                        break;

                    case R.id.linear_stime:
                        // Both time pickers start at 0800; the raw value goes into lessonJson and
                        // the formatted one is shown, and confirmSave compares the shown text.
                        TimePickerDialog2 dlg = new TimePickerDialog2(CommLsnAddActivity.this,  "0800", s -> {
                            startTimeText.setText(DateTools.formatTime(s));
                            try {
                                lessonJson.put("lsn_stime", s);
                            } catch (Exception ignored) {

                            }
                        }
                        );
                        dlg.show();
                        break;

                    case R.id.linear_etime:
                        new TimePickerDialog2(CommLsnAddActivity.this, "0800", s -> {
                            endTimeText.setText(DateTools.formatTime(s));
                            try {
                                lessonJson.put("lsn_etime", s);
                            } catch (Exception ignored) {

                            }
                        }).show();
                        break;

                    case R.id.card_add_file:
                        // 選單視窗
                        showAttachmentMenu();
                        break;
                }
            }
        };

        classLayout.setOnClickListener(listener);
        typeLayout.setOnClickListener(listener);
        dateLayout.setOnClickListener(listener);
        startTimeLayout.setOnClickListener(listener);
        endTimeLayout.setOnClickListener(listener);
        addFileCard.setOnClickListener(listener);
        // 計算文字數量
        CameraEditDialog.bindCounter(titleCountText, contentEdit, "課程內容", 300);
    }


    /**
     * Adds the object to resourceList and a row to fileLayout. The delete icon removes the same
     * object and row, and tapping the card opens sou_cnt as a uri, which is a local path until the
     * upload replaces it.
     */
    private void addResourceView(JSONObject obj) {
        try {
            resourceList.add(obj);
            View itemView = inflater.inflate(R.layout.item_lsn_res, null);
            CardView resCard = itemView.findViewById(R.id.cardview);
            TextView resTitle = itemView.findViewById(R.id.tv_title);
            ImageView delIcon = itemView.findViewById(R.id.img_del);
            resTitle.setText(obj.optString("title"));
            delIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resourceList.remove(obj);
                    fileLayout.removeView(itemView);
                }
            });
            resCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileUtil.openUri(CommLsnAddActivity.this, Uri.parse(obj.optString("sou_cnt")));
                }
            });
            fileLayout.addView(itemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 上方標題列
    private void setupTopBar() {
        // Replaces an existing top bar fragment in the container, or adds one if the container is
        // empty.
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
            TopBarFragment topBarFragment = new TopBarFragment(this);
            if (fragment == null) {
                transaction.add(R.id.modeltopLayout, topBarFragment);
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, topBarFragment);
                transaction.commit();
            }
            // The right-hand 完成 text labels the bar's action, and onConfirmClick below runs
            // confirmSave.
            topBarFragment.setLeftIcon(R.drawable.icon_chevron_left).setRightText("完成").setTitle(actionLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFilterChanged(String fileName, int id) {

    }

    @Override
    public void onResult(JSONObject response, String apiName) {
        try {
            // Only the progress dialog is closed here; list and save results are handled in
            // onResultArray. A failed upload also tells the user, since the save then never runs.
            progressDialog.dismiss();
            if (apiName.startsWith("uploadData")) {
                showMessage(getString(R.string.error), "檔案上傳失敗");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        // Every reply closes the progress dialog before its result is handled.
        AppLog.debug(className, "ApiName = " + apiName + ", para = " + response + ", extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            // Flattens each group's list array into classList; groups of 2 and 3 classes give 5
            // entries, shown as lcname-clsname.
            case "getStc":
                classList = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.optJSONObject(i);
                    JSONArray stcList = jsonObject.has("list") ? jsonObject.optJSONArray("list") : new JSONArray();
                    for (int j = 0; j < Objects.requireNonNull(stcList).length(); j++) {
                        JSONObject stcJson = stcList.optJSONObject(j);
                        classList.add(stcJson);
                    }
                }
                classNames = new String[classList.size()];
                for (int i = 0; i < classList.size(); i++) {
                    JSONObject classJson = classList.get(i);
                    classNames[i] = String.format("%s-%s", classJson.optString("lcname"), classJson.optString("clsname"));
                }
                // The edit prefill runs here, so it happens only after the class list has loaded.
                loadFromIntent();
                break;
            case "setLsn":
                // The save counts as successful only when the first element's value is above 0;
                // the page then closes.
                JSONObject resJson = response.optJSONObject(0);
                if (resJson != null && resJson.optInt("value") > 0) {
                    Toast.makeText(this, actionLabel + "成功", Toast.LENGTH_SHORT).show();
                    this.closePage();
                } else {
                    showMessage(getString(R.string.error), actionLabel + "失敗");
                }
                break;
            default:
                // Upload replies arrive as uploadData_N; for uploadData_2 the index is 2 and the
                // name is uploadData.
                String[] apiNames = apiName.split("_");
                int resIndex = Integer.parseInt(apiNames[1]);
                String funcName = apiNames[0];
                if (funcName.equals("uploadData")) {
                    JSONObject resJson1 = response.optJSONObject(0);
                    JSONArray phArray = resJson1 != null && resJson1.has("file_list") ? resJson1.optJSONArray("file_list") : new JSONArray();
                    if (phArray.length() > 0) {
                        JSONObject phObj = phArray.optJSONObject(0);
                        String filePath = phObj.optString("filefullpath");
                        // Keeps the path from /central onward; a full path ending in
                        // /central/webapi/a.jpg is stored as /central/webapi/a.jpg, which
                        // confirmSave later treats as already uploaded.
                        String shortPath = filePath.substring(filePath.indexOf("/central"));
                        // resIndex points into uploadItems, which keeps the uploaded entry even
                        // if a resource is removed while uploads are pending.
                        JSONObject resObj = uploadItems.get(resIndex);
                        resObj.put("sou_cnt", shortPath);
                        uploadDone++;
                    } else {
                        showMessage(getString(R.string.error), "檔案上傳失敗");
                    }
                    // A failed upload does not increase uploadDone, so the save runs only when all
                    // uploads from this confirm have succeeded.
                    if (uploadDone == uploadTotal) {
                        saveLesson();
                    }
                }
                break;
        }
    }

    // 顯示訊息
    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    // 顯示選單
    private void showChoiceDialog(String title, String tag, String[] items) {
        // The tag decides which state is updated, and index i maps into classList or
        // CameraEditDialog.typeList, which share the order of items.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                try {
                    switch (tag) {
                        case "class":
                            JSONObject classJson = classList.get(i);
                            classText.setText(items[i]);
                            // The class's own uuid field is stored as stc_uuid.
                            lessonJson.put("stc_uuid", classJson.optString("uuid"));
                            lessonJson.put("lcname", classJson.optString("lcname"));
                            lessonJson.put("lename", classJson.optString("lename"));
                            lessonJson.put("scname", classJson.optString("scname"));
                            lessonJson.put("sename", classJson.optString("sename"));
                            lessonJson.put("clsno", classJson.optString("clsno"));
                            lessonJson.put("clsname", classJson.optString("clsname"));
                            break;

                        case "type":
                            JSONObject typeJson = CameraEditDialog.typeList.get(i);
                            typeText.setText(items[i]);
                            // The type's no field is stored as the lsn_type code that confirmSave
                            // checks against 01.
                            lessonJson.put("lsn_type", typeJson.optString("no"));
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void closePage() {
        finish();
    }

    /**
     * The reply is handled under getStc in onResultArray, which fills the class list and then runs
     * the prefill.
     */
    private void loadClasses() {
        // 取得資料
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getStc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LeaveDayAdapter(this).request("getStc", session.getTargetUrlBase(), param, session.getAccessToken());
    }

    // 儲存
    private void saveLesson() {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "updateLsn");
            param.put("uuid", lessonJson.optString("uuid")); // 新增：空字串；編輯：值
            param.put("status", "01");
            param.put("stc_uuid", lessonJson.optString("stc_uuid"));
            param.put("lcname", lessonJson.optString("lcname"));
            param.put("lename", lessonJson.optString("lename"));
            param.put("scname", lessonJson.optString("scname"));
            param.put("sename", lessonJson.optString("sename"));
            param.put("clsno", lessonJson.optString("clsno"));
            param.put("clsname", lessonJson.optString("clsname"));
            param.put("lsn_type", lessonJson.optString("lsn_type"));
            param.put("lsn_date", lessonJson.optString("lsn_date"));
            param.put("lsn_stime", lessonJson.optString("lsn_stime"));
            param.put("lsn_etime", lessonJson.optString("lsn_etime"));
            param.put("course_link", linkEdit.getText().toString());
            param.put("lsn_name", nameEdit.getText().toString());
            param.put("lsn_desc", contentEdit.getText().toString());
            JSONArray resArray = new JSONArray();
            for (JSONObject resItem : resourceList) {
                resArray.put(resItem);
            }
            param.put("res_list", resArray);
            new LeaveDayAdapter(this).submit("setLsn", session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 上傳檔案
    private void uploadFile(String filePath, int resourceIndex) {
        try {
            if (session.isNetworkAvailable(this)) {
                JSONObject filejson = new JSONObject();
                filejson.put("file", filePath);
                new FileUploadApi(this).upload("uploadData_" + resourceIndex, session.getTargetUrlBase(), filejson, session.getAccessToken(), filePath);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirmClick() {
        // Runs when the top bar action is confirmed.
        this.confirmSave();

    }

    /**
     * Handles the two results that add file resources; the photo picker result arrives through its
     * launcher instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9981){ // 相機
            if (resultCode == Activity.RESULT_OK) {
                // cameraFile is set when the camera option is chosen; if it is null, the user is
                // asked to try again.
                if (cameraFile != null) {
                    cameraHelper.processPhoto(cameraFile);
                    addResourceItem("02", cameraFile.getAbsolutePath());
                } else {
                    showMessage(getString(R.string.error), "請重新嘗試");
                }
            }
        }
        // A file picked through 上傳附件 is titled and added like a photo.
        if (requestCode == FileUtil.REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            fileHelper.handleActivityResult(requestCode, resultCode, data);
            // Each picked file gets its own title dialog and becomes a separate 02 resource.
            for (File file : fileHelper.getFiles()) {
                addResourceItem("02", file.getAbsolutePath());
            }
        }
    }
}
