/*
 * Runs a form screen where a user records a new package for a chosen department and person, picks
 * a package type and storage method from tag rows, and can attach one photo before submitting.
 * Choices from the dialogs and tag rows are written straight into the shared requestData object,
 * which submitPackage checks and sendRequest posts. On confirm, any local photo is uploaded first.
 * pendingUploads counts uploads still running, and onResultArray sends the request once that count
 * falls back to zero. Server replies arrive through the UploadResultListener callbacks:
 * onResultArray on success and onResult with an error message.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import androidx.activity.result.contract.ActivityResultContracts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import api.GuardApi;
import api.FileUploadApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;
import app.core2.ChildAdapter;
import app.core2.ContactRepository;
import app.core2.DeptPositionStore;
import app.core2.TeacherClassStore;

import app.download.FileUtil;

import app.listener.UploadResultListener;

import base.BaseActivity;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import user.ClassInfo;
import user.ContactInfo;
import user.Department;
import user.DeptPosition;
import user.UserInfo;

import flow.FlowViewHolder;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class GuardAddPackage extends BaseActivity implements UploadResultListener {
    /**
     * Simple class name used as the log tag, e.g.
     * "tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddPackage" gives "GuardAddPackage".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    /**
     * Global settings supplying screen size, base URL, access token and the network check. Set in
     * initialize.
     */
    private AppGlobals settings;
    /**
     * Signed-in user. bindViews reads their name and loadPersons reads their school number, so it
     * must be set before either runs.
     */
    private UserInfo userInfo;
    /**
     * Shown while an upload or submit is in progress. The click listener ignores taps while it is
     * showing.
     */
    private ProgressDialog progressDialog;

    private FileUtil filePicker;
    private PermissionChecker cameraHelper;
    // 用來儲存剛啟動相機時建立的檔案路徑
    private File pendingPhotoFile = null;

    private LayoutInflater inflater;

    /**
     * Views looked up in bindViews. Nothing may touch them before initialize has run it.
     */
    private RelativeLayout deptLayout, personLayout;
    private LinearLayout confirmLayout, storageLayout, addPicLayout;
    private AlleTextView deptText, personText, addByText;
    private TagFlowLayout typeFlow, storageFlow;
    private RelativeLayout photoLayout;
    private ImageView photoImage;
    private ImageView deletePhotoImage;

    /**
     * Option lists parsed from the intent extras. They stay empty if parsing fails, so the tag
     * rows then show no options.
     */
    private JSONArray pkgTypes = new JSONArray();
    private JSONArray pkgStorages = new JSONArray();

    /**
     * Index-aligned with the department choice dialog: the position the user taps in that dialog
     * is used directly as an index into this list.
     */
    private List deptList = new ArrayList();
    /**
     * Contacts for the chosen department, replaced by loadPersons each time a department is
     * picked. personJsonList is rebuilt from it on every tap of the person row, and its order
     * after sorting must match the labels shown in the person dialog.
     */
    private List personList = new ArrayList();
    private List personJsonList = new ArrayList();

    /**
     * Local or server paths of the attached photo. The add-picture tap refuses to start another
     * pick once one entry exists, so index 0 is the attachment.
     */
    private final List filePaths = new ArrayList();
    /**
     * Request body shared by every step: dialogs and tag rows put keys, submitPackage checks them,
     * and the upload callback fills in "file".
     */
    private final JSONObject requestData = new JSONObject();

    /**
     * Number of uploads started by the current submit that have not yet reported success. The
     * request is sent when it reaches zero.
     */
    private int pendingUploads = 0;

    /**
     * Checks that department, person and type have been chosen, and a storage method too unless
     * the type is "00". It then asks for confirmation before uploading the photo and sending. Each
     * missing choice shows a prompt and stops, so nothing is sent until all checks pass.
     */
    private void submitPackage() {
        try {
            // Fixed classify value written on every submit attempt, before validation.
            requestData.put("classify", "07");
            // Both keys are set together by the department dialog. The person keys are removed on
            // every department change, so after a change the person check fails until a person is
            // picked again.
            if (!requestData.has("interview_dept_name") || !requestData.has("interview_dept_id")) {
                showMessage("提示", "請選擇單位");
                return;
            }
            if (!requestData.has("interview_name") || !requestData.has("interview_idno")) {
                showMessage("提示", "請選擇人員");
                return;
            }
            if (!requestData.has("pkg_type")) {
                showMessage("提示", "請選擇包裹類別");
                return;
            }
            // For type "00" the storage method is cleared instead of being required. This matches
            // the storage row being hidden for that type.
            if (requestData.optString("pkg_type").equals("00")) {
                requestData.put("pkg_storage_method", null);
            } else if (!requestData.has("pkg_storage_method")) {
                showMessage("提示", "請選擇包裹狀態");
                return;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("提示");
            alertDialog.setMessage("確定新增包裹？");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Reset so a path left over from an earlier attempt is not sent. Uploads
                        // started below fill it in later through onResultArray.
                        requestData.put("file", "");

                        pendingUploads = 0;
                        for (int p=0; p<filePaths.size(); p++) {
                            String para_file = requestData.getString("file");
                            String file_path = (String) filePaths.get(p);
                            AppLog.debug(tag, String.format("para_file = %s, file_path = %s", para_file, file_path));
                            // A path already starting with the server prefix counts as uploaded
                            // and goes straight into "file". Any other path is uploaded with a
                            // 1-based id (the first path gets 1) and counted as pending.
                            if (file_path.startsWith("/central/webapi/")) {
                                requestData.put("file", file_path);
                            } else {
                                uploadFile(file_path, p+1);
                                pendingUploads++;
                            }
                        }

                        // With nothing to upload, the request goes out now. Otherwise the last
                        // upload callback sends it.
                        if (pendingUploads == 0) {
                            sendRequest();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialog.setNegativeButton("取消", null);
            alertDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the two JSON array extras into the option lists. If the first one fails to parse, the
     * second is not attempted and both keep their previous values.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("pkg_type");
        String data2 = intent.getStringExtra("pkg_storage");
        AppLog.debug(tag, "data = "+data+", data2 = "+data2);

        try {
            pkgTypes = new JSONArray(data);
            pkgStorages = new JSONArray(data2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a quoted, comma-separated list of the position ids belonging to the department and
     * asks the contact repository for people in those positions at the user's school. For example,
     * positions P1 and P2 give "'P1','P2',", trimmed to "'P1','P2'".
     */
    private void loadPersons(String deptid) {
        DeptPositionStore store = DeptPositionStore.getInstance(GuardAddPackage.this);
        List posList = store.getAll();
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<posList.size(); i++) {
            DeptPosition pos = (DeptPosition) posList.get(i);
            if (pos.getDeptId().equals(deptid)) {
                builder.append("'");
                builder.append(pos.getPosId());
                builder.append("',");
            }
        }
        String posTeas = builder.toString();
        // Only a non-empty string has a trailing comma to drop. With no matching positions,
        // posTeas stays "" and is passed as is.
        if (!(posTeas.equals(""))) {
            posTeas = posTeas.substring(0, posTeas.length() - 1);
        }
        ContactRepository repo = ContactRepository.getInstance(GuardAddPackage.this);
        personList = repo.findByPosIds(posTeas, userInfo.getSchoolNo());
    }

    /**
     * Order matters: the user is loaded before bindViews uses their name, the intent options
     * before the tag rows are built from them, and the views are bound before listeners and
     * adapters are attached to them.
     */
    private void initialize() {
        settings = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(GuardAddPackage.this).getCurrentUser();
        filePicker = new FileUtil(this);
        cameraHelper = new PermissionChecker(GuardAddPackage.this);
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(GuardAddPackage.this);

        ChildAdapter childAdapter = ChildAdapter.getInstance(GuardAddPackage.this);
        deptList = childAdapter.getDepartments();

        readIntentData();

        bindViews();
        setupNavigationBar();
        setClickListeners();
        setupTypeTags();
        setupStorageTags();
    }

    // Handles the image chosen from the picker
    ActivityResultLauncher pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                if (uri != null) {
                    AppLog.debug("PhotoPicker", "Selected URI: " + uri);

                    // The content uri is turned into a file path. The path is added only if a file
                    // exists there, because the preview, the upload and the large-image dialog all
                    // read it as a local file.
                    String file_path = FileUtil.getPath(GuardAddPackage.this, uri);
                    File file = new File(file_path);
                    if (file.exists()) {
                        AppLog.debug(tag, "file exist!");
                        filePaths.add(file_path);
                        showPhotoPreview(file_path);
                    } else {
                        showMessage("錯誤", "找不到檔案");
                    }
                } else {
                    AppLog.debug("PhotoPicker", "No media selected");
                }
            }
    );

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Camera choice keeps the file returned by takePhoto in pendingPhotoFile for onActivityResult.
     * Gallery choice goes through pickImageLauncher, whose callback adds the path itself.
     */
    private void showPhotoSourceDialog() {
        new AlertDialog.Builder(GuardAddPackage.this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: // 相機
                                pendingPhotoFile = cameraHelper.takePhoto();
                                break;
                            case 1: // 圖片庫
                                filePicker.pickImage(pickImageLauncher); // 呼叫剛剛的圖片選擇器
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    private void bindViews() {
        deptLayout = findViewById(R.id.deptRelative);
        personLayout = findViewById(R.id.personRelative);

        deptText = findViewById(R.id.deptText);
        personText = findViewById(R.id.personText);

        confirmLayout = findViewById(R.id.confirmLinear);

        typeFlow = findViewById(R.id.typeFlowLayout);
        storageLayout = findViewById(R.id.storageLinear);
        storageFlow = findViewById(R.id.storageFlowLayout);

        addPicLayout = findViewById(R.id.linear_add_pic);
        photoLayout = findViewById(R.id.photoRelative);
        photoImage = findViewById(R.id.photoImg);
        deletePhotoImage = findViewById(R.id.delete_photoImg);

        addByText = findViewById(R.id.add_byText);
        addByText.setText("由 "+userInfo.getName()+" 新增");
    }

    /**
     * One listener serves all six clickable views and branches on view id. The isShowing guard
     * drops taps while an upload or submit is running.
     */
    private void setClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!progressDialog.isShowing()) {
                    switch (v.getId()) {
                        case R.id.deptRelative:
                            // Labels are built in deptList order, so the index showChoiceDialog
                            // receives maps back to the same Department.
                            String[] deptArr = new String[deptList.size()];
                            for (int i = 0; i < deptList.size(); i++) {
                                Department dept = (Department) deptList.get(i);
                                deptArr[i] = dept.getName();
                            }
                            showChoiceDialog("選擇單位", "dept", deptArr);
                            break;
                        case R.id.personRelative:
                            // Rebuilt on every tap from the current personList, so it always
                            // reflects the last chosen department.
                            personJsonList = new ArrayList();
                            for (int i=0; i<personList.size(); i++) {
                                try {
                                    JSONObject personObj = new JSONObject();
                                    ContactInfo contactInfo = (ContactInfo) personList.get(i);

                                    DeptPositionStore posStore = DeptPositionStore.getInstance(GuardAddPackage.this);
                                    // the person's own position (posid), not the first of the department
                                    List own = posStore.findByPosId(contactInfo.getPosId());
                                    // A contact whose position id matches nothing gets an empty
                                    // position name.
                                    String posName = own.isEmpty() ? "" : ((DeptPosition) own.get(0)).getPosName();

                                    String classid = "", classname = "";
                                    TeacherClassStore classStore = TeacherClassStore.getInstance(GuardAddPackage.this);
                                    ClassInfo classInfo = classStore.findByTeacherIdText(contactInfo.getTeaId());
                                    if (classInfo != null) {
                                        classid = classInfo.getClassId();
                                        classname = classInfo.getClassName();
                                    }

                                    personObj.put("name", contactInfo.getName());
                                    personObj.put("idno", contactInfo.getIdno());
                                    // A contact with a class name is marked as a class teacher and
                                    // labelled with the class name plus the teacher suffix.
                                    // Otherwise they get their position name and no class fields.
                                    if (StringUtil.isBlank(classname)) {
                                        personObj.put("pos_name", posName);
                                        personObj.put("isClassTeacher", false);
                                    } else {
                                        personObj.put("classid", classid);
                                        personObj.put("classname", classname);
                                        personObj.put("pos_name", classname+"導師");
                                        personObj.put("isClassTeacher", true);
                                    }
                                    personJsonList.add(personObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // If the department name contains any of these unit words, showPos
                            // becomes false and the list keeps the order the repository returned.
                            String[] teamArr = { "教務", "學務", "總務", "輔導", "人事", "會計", "圖書" };
                            boolean showPos = true;
                            String dept_name = requestData.optString("interview_dept_name");
                            for (String arr : teamArr) {
                                if (dept_name.contains(arr)) {
                                    showPos = false;
                                }
                            }

                            // 不屬於上列處室時才依職務名稱排序
                            if (showPos) {
                                // Ordering used when sorting: class teachers before everyone else,
                                // and class teachers by ascending class id. Others go by position
                                // name in reverse order, then by the first character of the name
                                // under the Taiwan collator.
                                Collections.sort(personJsonList, new Comparator() {
                                    public int compare(Object a, Object b) {
                                        JSONObject obj1 = (JSONObject) a;
                                        JSONObject obj2 = (JSONObject) b;

                                        // Class teachers come first and sort ascending by class id.
                                        boolean t1 = obj1.optBoolean("isClassTeacher", false);
                                        if (t1 != obj2.optBoolean("isClassTeacher", false)) return t1 ? -1 : 1;
                                        if (t1) {
                                            // 為班級導師依班級代碼排序
                                            String class1 = obj1.optString("classid");
                                            String class2 = obj2.optString("classid");
                                            int flag = class1.compareTo(class2);
                                            if (flag != 0) {
                                                // Returns only -1, 0 or 1. For example, class ids
                                                // "101" and "102" compare negative, so 101 sorts
                                                // first.
                                                return flag > 0 ? 1 : -1;
                                            }
                                        } else {
                                            // 為非班級導師依職務排序
                                            String pos1 = obj1.optString("pos_name");
                                            String pos2 = obj2.optString("pos_name");
                                            int flag = pos1.compareTo(pos2);
                                            if (flag != 0) {
                                                // The signs are flipped here, so position names sort
                                                // descending. For example, "A" versus "B" compares
                                                // negative and returns 1, putting "B" first.
                                                return flag < 0 ? 1 : -1;
                                            }

                                            Collator sCollator = Collator.getInstance(Locale.TAIWAN);
                                            String n1 = obj1.optString("name"), n2 = obj2.optString("name");
                                            // Only the first character of each name is compared.
                                            // Names sharing a first character tie and return 0,
                                            // and an empty name compares as "".
                                            int flag2 = sCollator.compare( 
                                                    n1.isEmpty() ? "" : n1.substring(0,1), 
                                                    n2.isEmpty() ? "" : n2.substring(0,1) 
                                            );
                                            if (flag2 != 0) {
                                                return flag2 > 0 ? 1 : -1;
                                            }
                                        }
                                        return 0;
                                    }
                                });
                            }

                            // Labels are "position name" joined by a space, in personJsonList's
                            // sorted order. The person branch of showChoiceDialog relies on this
                            // alignment.
                            String[] nameArr = new String[personJsonList.size()];
                            for (int i = 0; i < personJsonList.size(); i++) {
                                JSONObject personObj = (JSONObject) personJsonList.get(i);
                                String pos_name = personObj.optString("pos_name");
                                String name = personObj.optString("name");
                                nameArr[i] = pos_name+" "+name;
                            }

                            showChoiceDialog("選擇人員", "person", nameArr);
                            break;
                        case R.id.linear_add_pic:
                            // Limit of one attachment. A second add is refused with a toast.
                            if (filePaths.size() >= 1) {
                                Toast.makeText(GuardAddPackage.this, "已達附檔上限", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            showPhotoSourceDialog();
                            break;
                        case R.id.delete_photoImg:
                            AlertDialog.Builder deleteAlert = new AlertDialog.Builder(GuardAddPackage.this);
                            deleteAlert.setTitle("確定刪除附檔?");
                            deleteAlert.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0 is removed because the one-attachment limit means it
                                    // is the attached photo. The add button is shown again so
                                    // another can be chosen.
                                    filePaths.remove(0);
                                    photoLayout.setVisibility(View.GONE);
                                    addPicLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            deleteAlert.setNegativeButton("取消",null);
                            AlertDialog alertDialog = deleteAlert.create();
                            alertDialog.show();
                            break;
                        case R.id.photoImg: // 點擊查看大圖
                            new ImagePreviewDialog(
                                    GuardAddPackage.this,
                                    (String) filePaths.get(0)
                            ).show();
                            break;
                        case R.id.confirmLinear:
                            submitPackage();
                            break;
                    }
                }
            }
        };
        deptLayout.setOnClickListener(listener);
        personLayout.setOnClickListener(listener);
        addPicLayout.setOnClickListener(listener);
        confirmLayout.setOnClickListener(listener);
        photoImage.setOnClickListener(listener);
        deletePhotoImage.setOnClickListener(listener);
    }

    private void setupNavigationBar() {
        NavigationBar fragment = NavigationBar.newInstance();

        fragment.setLeftView(NavigationBar.createButton(
                GuardAddPackage.this,
                R.drawable.icon_chevron_left,
                null, null, -1, this::onBackClick
        ));
        fragment.setTitle("新增包裹");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The bar is added into an empty container, or replaces one already there, so the
        // container never holds two bars. commitAllowingStateLoss lets the commit go through even
        // after the state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, fragment);
        } else {
            ft.replace(R.id.modeltopLayout, fragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Hides the add button and shows the photo at no more than one fifth of the screen in each
     * direction. For example, a 1080-pixel-wide screen gives a maximum width of 216. Glide loads
     * the image only if the file is present.
     */
    private void showPhotoPreview(String file_path) {
        AppLog.debug(tag, "file_path_list = " + filePaths);

        photoLayout.setVisibility(View.VISIBLE);
        addPicLayout.setVisibility(View.GONE);

        photoImage.setMaxWidth( settings.getScreenWidth() / 5);
        photoImage.setMaxHeight( settings.getScreenHeight() / 5);
        File imgFile = new File(file_path);
        if (imgFile.exists()) {
            Glide.with(GuardAddPackage.this)
                    .load(imgFile.getAbsolutePath())
                    .into(photoImage);
        }
    }

    /**
     * Storage options go into a tag row. The first option's method is preselected in requestData
     * so it has a value before any tap.
     */
    private void setupStorageTags() {
        List storageList = new ArrayList();
        for (int i=0; i<pkgStorages.length(); i++) {
            JSONObject storageOption = pkgStorages.optJSONObject(i);
            storageList.add(storageOption);
        }
        AppLog.debug(tag, "data = " + storageList);

        try {
            requestData.put("pkg_storage_method", pkgStorages.optJSONObject(0).optString("pkg_storage_method"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Selection is kept in requestData, not in the adapter. onSelected writes the chosen
        // method and redraws, and createItemView then highlights the tag whose method equals the
        // stored value.
        storageFlow.setAdapter(new TagAdapter(storageList) {
            @Override
            public View getView(FlowViewHolder holder, int position, Object t) {
                JSONObject obj = (JSONObject) t;
                return createItemView(holder, position, obj);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                try {
                    JSONObject obj = (JSONObject) storageList.get(position);
                    requestData.put("pkg_storage_method", obj.optString("pkg_storage_method"));
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public View createItemView(FlowViewHolder holder, int position, JSONObject obj) {
                View itemView = inflater.inflate(R.layout.activity_guard_item, holder, false);
                LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.layout);
                ImageView img = (ImageView) itemView.findViewById(R.id.img);
                AlleTextView text = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.text);

                // Missing keys become "". An option without a method therefore matches a request
                // that has no stored method.
                String pkg_storage_method_name = obj.has("pkg_storage_method_name") ? obj.optString("pkg_storage_method_name") : "";
                String pkg_storage_method = obj.has("pkg_storage_method") ? obj.optString("pkg_storage_method") : "";
                String para_pkg_storage_method = requestData.has("pkg_storage_method") ? requestData.optString("pkg_storage_method") : "";

                text.setText(pkg_storage_method_name);
                if (para_pkg_storage_method.equals(pkg_storage_method)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    img.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    img.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return itemView;
            }
        });
    }

    /**
     * Type options go into a tag row, with the first option's type preselected. Picking type "00"
     * hides the storage row and any other type shows it. The visibility changes only on a tap.
     */
    private void setupTypeTags() {
        List typeList = new ArrayList();
        for (int i=0; i<pkgTypes.length(); i++) {
            JSONObject typeOption = pkgTypes.optJSONObject(i);
            typeList.add(typeOption);
        }
        try {
            requestData.put("pkg_type", pkgTypes.optJSONObject(0).optString("pkg_type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        typeFlow.setAdapter(new TagAdapter(typeList) {
            @Override
            public View getView(FlowViewHolder holder, int position, Object t) {
                JSONObject obj = (JSONObject) t;
                return createItemView(holder, position, obj);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                try {
                    JSONObject obj = (JSONObject) typeList.get(position);
                    String pkg_type = obj.optString("pkg_type");
                    requestData.put("pkg_type", pkg_type);

                    // submitPackage mirrors this: for "00" it clears the storage method instead of
                    // asking for one.
                    if (pkg_type.equals("00")) {
                        storageLayout.setVisibility(View.GONE);
                    } else {
                        storageLayout.setVisibility(View.VISIBLE);
                    }
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public View createItemView(FlowViewHolder holder, int position, JSONObject obj) {
                View itemView = inflater.inflate(R.layout.activity_guard_item, holder, false);
                LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.layout);
                ImageView img = (ImageView) itemView.findViewById(R.id.img);
                AlleTextView text = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.text);

                String pkg_type_name = obj.has("pkg_type_name") ? obj.optString("pkg_type_name") : "";
                String pkg_type = obj.has("pkg_type") ? obj.optString("pkg_type") : "";
                // Highlights the tag whose type equals the one stored in requestData, so each
                // redraw moves the highlight to the latest choice.
                String para_pkg_type = requestData.has("pkg_type") ? requestData.optString("pkg_type") : "";

                text.setText(pkg_type_name);
                if (para_pkg_type.equals(pkg_type)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    img.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    img.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return itemView;
            }
        });
    }

    /**
     * Modal notice that can only be closed with the confirm button.
     */
    private void showMessage(String title, String message) {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(GuardAddPackage.this);
        msgBox.setTitle(title);
        msgBox.setMessage(message);
        msgBox.setCancelable(false);
        msgBox.setPositiveButton(R.string.confirm, null);
        msgBox.show();
    }

    /**
     * Single-choice list with nothing preselected (-1). A tap closes it and stores the choice
     * according to type: "dept" indexes deptList and "person" indexes personJsonList. Both rely on
     * arr being built in the same order as those lists.
     */
    private void showChoiceDialog(final String title, String type, String[] arr) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);

        final String trans_type = type;
        alertDialog.setSingleChoiceItems(arr, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    switch (trans_type) {
                        case "dept":
                            Department dept = (Department) deptList.get(which);
                            String name = dept.getName();
                            String deptid = dept.getId();

                            requestData.put("interview_dept_name", name);
                            requestData.put("interview_dept_id", deptid);
                            // A new department invalidates the previous person, so the person keys
                            // are removed and the person label goes back to its prompt. This
                            // forces a new pick before submit.
                            requestData.remove("interview_name");
                            requestData.remove("interview_idno");

                            personText.setText("選擇人員");
                            deptText.setText(arr[which]);
                            // Reloads personList for the new department. The next tap on the
                            // person row builds its list from it.
                            loadPersons(deptid);
                            break;
                        case "person":
                            JSONObject personObj = (JSONObject) personJsonList.get(which);
                            String name2 = personObj.optString("name");
                            String idno2 = personObj.optString("idno");

                            requestData.put("interview_name", name2);
                            requestData.put("interview_idno", idno2);

                            personText.setText(arr[which]);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.setNegativeButton("取消", null);
        alertDialog.show();
    }

    /**
     * Error path of the API callbacks. It closes the progress dialog and shows the server message,
     * or a generic error if the message key is missing.
     */
    @Override
    public void onResult(JSONObject result, String para) {
        try {
            progressDialog.dismiss();
            String errContent = getString(R.string.unkoown_error);
            if (result.has("message")) {
                errContent = result.getString("message");
            }
            // Keeps only the text after the first colon. For example, "E01:Timeout" becomes
            // "Timeout". With no colon, indexOf gives -1, so the start is 0 and the whole message
            // is kept.
            errContent = errContent.substring(errContent.indexOf(":")+1);
            new AlertDialog.Builder(GuardAddPackage.this)
                    .setTitle(R.string.error)
                    .setMessage(errContent)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray result, String para, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = "+para+" para = "+result+" extra = "+extra);
        String funcName = para;
        switch (funcName) {
            case "newGuard":
                progressDialog.dismiss();

                JSONObject jData = result.optJSONObject(0);
                // The value is read as an int (0 if absent) and turned into a string so it can be
                // parsed again just below.
                String value = jData.optInt("value")+"";
                // Success needs a value above 0. Anything else shows the "msg" from extra, or an
                // empty message if extra has none.
                if (Integer.parseInt(value) > 0) {
                    Toast.makeText(GuardAddPackage.this, "新增成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String msg = "";
                    if (extra.has("msg")) {
                        msg = extra.optString("msg");
                    }
                    showMessage(this.getString(R.string.notice), msg);
                }
                break;
            default:
                String[] split = funcName.split("_");
                switch (split[0]) {
                    // 上傳檔案成功
                    case "uploadData":
                        // Counts this upload as finished before reading its reply, whatever the
                        // reply holds.
                        pendingUploads--;

                        // Takes the first file entry's full path, if present, and keeps it from
                        // "/central" on. For example, "abc/central/x.jpg" becomes
                        // "/central/x.jpg", which is then stored as the request's file.
                        if (result.length() > 0) {
                            JSONObject jUpload = result.getJSONObject(0);
                            if (!jUpload.isNull("file_list")) {
                                JSONArray jFile = jUpload.getJSONArray("file_list");
                                if (jFile.length() > 0) {
                                    JSONObject jData2 = jFile.getJSONObject(0);
                                    if (!jData2.isNull("filefullpath")) {
                                        String para_file = requestData.getString("file");
                                        String filefullpath = jData2.getString("filefullpath");
                                        filefullpath = filefullpath.substring(filefullpath.indexOf("/central"));

                                        requestData.put("file", filefullpath);
                                    }
                                }
                            }
                        }

                        // 如果沒有上傳中的檔案則直接送出請求
                        if (pendingUploads == 0) {
                            sendRequest();
                        }
                        break;
                }
                break;
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9981: 相機拍照回傳
        if (requestCode == 9981) {
            if (resultCode == Activity.RESULT_OK) {
                // pendingPhotoFile is null if the camera helper returned no file. The user is
                // asked to try again.
                if (pendingPhotoFile != null) {
                    cameraHelper.processPhoto(pendingPhotoFile);
                    String file_path = pendingPhotoFile.getAbsolutePath();
                    filePaths.add(file_path);
                    showPhotoPreview(file_path);
                } else {
                    showMessage("錯誤", "請重新嘗試");
                }
            }
        }
    }

    /**
     * Posts the finished requestData with the base URL and access token. The reply comes back
     * through onResultArray as "newGuard", or through onResult on error, and both close the
     * progress dialog.
     */
    protected void sendRequest() {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            GuardApi api = new GuardApi(GuardAddPackage.this);
            api.newGuard(settings.getTargetUrlBase(), requestData, settings.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one upload tagged with id, and the reply arrives through onResultArray. With no
     * network, the dialog is closed and a toast is shown without starting an upload.
     */
    protected void uploadFile(String file_path, int id) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            if (settings.isNetworkAvailable(GuardAddPackage.this)) {
                FileUploadApi api = new FileUploadApi(GuardAddPackage.this);

                JSONObject upData = new JSONObject();
                upData.put("file", file_path);

                api.upload(settings.getTargetUrlBase(), upData, settings.getAccessToken(), file_path, id);
            } else {
                progressDialog.dismiss();
                Toast.makeText(GuardAddPackage.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout is set before initialize because bindViews looks up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with AppGlobals before any setup runs.
        AppGlobals.getInstance().pushActivity(GuardAddPackage.this);
        setContentView(R.layout.activity_guard_add_package);
        initialize();
    }
}
