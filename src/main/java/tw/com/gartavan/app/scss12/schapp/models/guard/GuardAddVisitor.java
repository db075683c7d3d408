/*
 * Collects a guard-desk visitor record in one form and sends it to the server, either as a new
 * entry or, in edit mode, as an update. Every choice the user makes (reason, department, person,
 * temperature, card key, photo path) and every typed field ends up in the shared JSONObject para,
 * which the API calls send. Intent extras seed para during onCreate, and a getGuard reply refills
 * para and the form. The card key arrives from the NFC reader fragment, from the QR scanner
 * screen, or from a hardware scanner typing into dispatchKeyEvent. On confirm, a local photo is
 * uploaded first and fileNum counts the pending uploads; the visitor is submitted only once that
 * count returns to zero in onResultArray.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ParseException;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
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

import app.listener.UploadResultListener;

import app.permission2.PermissionUtil;

import base.BaseActivity;

import callback.ResultListener;

import flow.FlowViewHolder;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import user.ClassInfo;
import user.ContactInfo;
import user.Department;
import user.DeptPosition;
import user.UserInfo;

import app.download.FileUtil;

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

import tw.com.gartavan.app.scss12.schapp.NFClibs.CardReaderFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Acts as its own result listener. The API helpers are given this, their replies are routed by
 * method name in onResultArray or go to onResult for errors, and onCardRead receives keys from the
 * NFC fragment.
 */
public class GuardAddVisitor extends BaseActivity implements UploadResultListener, ResultListener {

    /**
     * Short tag for log output: the part of the fully qualified class name after the last dot, so
     * a.b.GuardAddVisitor gives GuardAddVisitor.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private LinearLayout addPicLayout, confirmLayout, photoLayout, rootLayout;
    private ImageView photoImage, idnoImage, deletePhotoImage;
    private EditText phoneEdit, idnoEdit, carEdit, nameEdit, personCountEdit;
    private TagFlowLayout reasonFlowLayout;
    private AlleTextView personCountMaxButton, personCountMinButton, add_byText, confirmText;
    private AlleTextView deptText, personText, remindText, temperatureText;
    private RelativeLayout deptLayout, personLayout, photoRelative, temperatureLayout;
    /**
     * Card-binding area. Its visibility also decides whether validateAndSave demands a card key
     * and whether bindRfidKey accepts one.
     */
    private CardView nfcCard;

    private AppGlobals appConfig;
    private UserInfo userInfo;
    private PermissionChecker cameraHelper;
    private FileUtil photoHelper;
    private LayoutInflater inflater;
    private ProgressDialog dialog;
    /**
     * Kept from launching the camera until the 9981 branch of onActivityResult processes and
     * attaches it; null there means the user is asked to try again.
     */
    private File cameraFile = null;
    /**
     * Created in onResume only while null and released in onDestroy; soundID is only valid for
     * this pool.
     */
    private SoundPool soundPool;
    private FrameLayout nfcFragment;
    /**
     * Reason tags taken from the reason extra, each a JSONObject read for its reason code and
     * reason_name.
     */
    private JSONArray reasonData = new JSONArray();
    /**
     * Raw lists. classifyData holds Department items for the department picker, and deptData holds
     * the ContactInfo items of the chosen department. personData holds the JSONObjects built from
     * deptData, in the order shown in the person picker. fileData holds the one attachment path.
     */
    private List classifyData = new ArrayList<>(), deptData = new ArrayList<>(),
            personData = new ArrayList<>(), fileData = new ArrayList<>();
    /**
     * The form state that is sent. It is filled from the object extra, the lookup reply, the
     * pickers and the fields, and passed as is to newGuard, updateVisitor and queryVisitor, so
     * keys added for one call are still present for the next.
     */
    private JSONObject para = new JSONObject();
    /**
     * fileNum is the number of uploads still outstanding for the current confirm; soundID is the
     * clip loaded into soundPool.
     */
    private int soundID, fileNum = 0;
    /**
     * Characters received from a hardware scanner since its last Enter key.
     */
    private String scanBuffer = "";

    /**
     * Decides whether fillFormFromData runs at start and whether submitVisitor goes through
     * updateReservation instead of newGuard.
     */
    private boolean editMode;    //是否為編輯模式
    private boolean isReservation;               //是否為預約

    // 選取照片的 launcher
    ActivityResultLauncher photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result -> handlePickedPhoto(result));

    /**
     * The reader fragment is attached only when the device has an NFC adapter that is switched on.
     * Any exception from the adapter query is logged and the screen still opens without card
     * reading.
     */
    private void initNfc() {
        //偵測nfc功能
        try {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                nfcFragment = findViewById(R.id.NFCfragment);
                startNfcCardReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first problem with a blocking alert.
     * Reason, department and person are read from para, not from views, because only para holds
     * them. Nothing is sent here: the confirm button either submits at once or leaves submission
     * to the upload replies.
     */
    private void validateAndSave() {
        try {
            String phone = phoneEdit.getText().toString();
            String idno = idnoEdit.getText().toString();
            String name = nameEdit.getText().toString();
            String car = carEdit.getText().toString();
            String count = personCountEdit.getText().toString();

            // 1. 未選擇事由
            if (!para.has("reason")) {
                showAlert("提示", "請選擇事由");
                return;
            } else if (para.optString("reason").equals("06") && idno.equals("")) {
                // Reason code 06 makes the ID number mandatory, as the alert text states.
                showAlert("提示", "事由為「租借場地」時，身分證字號為必填欄位");
                return;
            }
            //2. 未選擇單位或人員
            if (!para.has("interview_dept_name") || !para.has("interview_dept_id")) {
                // Both the name and the id must be present for department and for person. Picking
                // a new department removes the person keys, so a person chosen for an earlier
                // department fails here.
                showAlert("提示", "請選擇單位");
                return;
            } else if (!para.has("interview_name") || !para.has("interview_idno")) {
                showAlert("提示", "請選擇人員");
                return;
            }
            //3. 電話與身分證字號未填寫
            if (phone.equals("") && idno.equals("")) {
                // At least one of phone and ID number is needed, and any one given must be exactly
                // 10 characters long. A 9-character phone fails, and an empty phone passes as long
                // as the ID has 10 characters.
                showAlert("提示", "請輸入手機號碼或身分證字號");
                return;
            } else if ((phone.length() != 0 && phone.length() != 10)) {
                showAlert("提示", "請輸入完整手機號碼");
                return;
            } else if (idno.length() != 0 && idno.length() != 10) {
                showAlert("提示", "請輸入完整身分證字號");
                return;
            }
            //4. 到訪人數
            if (count.equals("") || count.equals("0")) {
                // The count must be neither empty nor the string 0. The focus listener turns
                // blanks and negative values into 0, which is rejected here.
                showAlert("提示", "請選擇來訪人數");
                return;
            }

            //5. NFC驗證
            if (!para.has("rfid_key16") && nfcCard.getVisibility() == View.VISIBLE) {
                // A card key is demanded only while the card area is visible. readIntentExtras
                // hides that area when fromRest is set, so those entries save without a key.
                showAlert("提示", "請綁定訪客卡\n" + GuardActivity.getBindHint());
                return;
            }

            //所有狀況排除，開始塞其他欄位
            para.put("phone", phone);
            // Typed values are written only after every check has passed. classify is fixed to 00
            // for every record saved here, which replaces any classify taken from a lookup reply.
            para.put("idno", idno);
            para.put("name", name);
            para.put("car", car);
            para.put("visitor_count", count);
            para.put("classify", "00");
            AppLog.debug(logTag, "para = " + para);

            //驗證確定後開始送資料
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(editMode ? "確定編輯訪客？" : "確定新增訪客？")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                //若有選取照片，則上傳
                                //送出前將其重置為空字串
                                if (!fileData.isEmpty() || photoRelative.getVisibility() != View.VISIBLE) {
                                    // file is cleared when a new attachment is queued or the
                                    // preview is hidden, meaning the photo was deleted. An
                                    // unchanged server photo in edit mode keeps its path, because
                                    // fillFormFromData never puts it in fileData.
                                    para.put("file", "");
                                }
                                // Reset on each confirm so that only uploads started by this click
                                // are counted down in onResultArray.
                                fileNum = 0;
                                for (int i = 0; i < fileData.size(); i++) {
                                    //取得檔案存放路徑
                                    String file = (String) fileData.get(i);
                                    AppLog.debug(logTag, String.format("para_file = %s, file_path = %s", para.getString("file"), file));
                                    // Paths under /central/webapi/ are already on the server and
                                    // need no upload; any other path is a local file that must be
                                    // sent first.
                                    if (file.startsWith("/central/webapi/")) {
                                        //已上傳的檔案，直接使用路徑
                                        para.put("file", file);
                                    } else {
                                        //執行檔案上傳
                                        uploadFile(file, i + 1);
                                        //檔案數量加1
                                        fileNum = fileNum + 1;
                                    }
                                }
                                //當fileNum為0(沒有需上傳的照片)，直接將表單送出
                                if (fileNum == 0) {
                                    // With nothing to upload, the form is sent now; otherwise the
                                    // uploadData reply calls submitVisitor when fileNum is back at
                                    // 0. For example, one camera photo raises fileNum to 1, and
                                    // its reply lowers it to 0 and submits.
                                    submitVisitor();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launch extras. It must run after bindViews, because it writes remindText and hides
     * nfcCard and photoLayout. It must run before setupNavigationBar and fillFormFromData, which
     * read editMode, isReservation and para.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String dataStr = intent.getStringExtra("reason");         //取得事由清單
        String rfid_key16 = intent.hasExtra("rfid_key16") ? intent.getStringExtra("rfid_key16") : "";    //取得識別碼
        String object = intent.hasExtra("object") ? intent.getStringExtra("object") : "";
        editMode = intent.getBooleanExtra("edit_mode", false);             //取得編輯模式
        isReservation = intent.getBooleanExtra("reservation", false);    //取得預約狀態
        boolean fromRest = intent.getBooleanExtra("fromRest", false);

        AppLog.debug(logTag, "data = " + dataStr + "rfid_key16 = " + rfid_key16);
        //解析傳入資料
        try {
            // A malformed reason extra raises JSONException here, which skips the object, card key
            // and fromRest handling below.
            reasonData = new JSONArray(dataStr);
            // The object extra replaces para completely, which is why the card key is added after
            // it, so that the key survives.
            if (!object.equals("")) {
                //物件轉JSON放入para中
                para = new JSONObject(object);
                AppLog.debug(logTag, "待審資料：" +  para);
            }
            if (!rfid_key16.equals("")) {
                //若訪客卡號不為空則放入para_rfid_key16(識別號)
                para.put("rfid_key16", rfid_key16);
                remindText.setText("已成功綁定數位證");
            }
            // Hiding the card area also switches off the card requirement in validateAndSave and
            // makes bindRfidKey ignore later reads.
            if (fromRest) {
                //hide container
                nfcCard.setVisibility(View.GONE);
                photoLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 依單位代號載入該單位人員
     * */
    private void loadDepartmentsByType(String typeId) {

        // Collects the position ids mapped to the chosen department id into a quoted,
        // comma-separated list for the contact lookup; positions 12 and 15 give '12','15'.
        List teacherDeptPostion = DeptPositionStore.getInstance(this).getAll();

        StringBuilder deptID = new StringBuilder();
        // 轉陣列成字串
        for (int i = 0; i < teacherDeptPostion.size(); i++) {
            DeptPosition dpe = (DeptPosition) teacherDeptPostion.get(i);
            if (dpe.getDeptId().equals(typeId)) {
                deptID.append("'").append(dpe.getPosId()).append("',");
            }
        }
        String deptArray = deptID.toString();
        // 移除最后一个逗号
        if (!deptArray.equals("")) {
            // Strips the trailing comma. When no position matches, the list stays empty and is
            // passed on as it is.
            deptArray = deptArray.substring(0, deptArray.length() - 1);
        }

        //利用ContactRepository取得單位人員資訊
        deptData = ContactRepository.getInstance(this).findByPosIds(deptArray, userInfo.getSchoolNo());
    }


    /*
     *   處理掃描、解碼資料
     * */
    private void bindRfidKey(String decodedValue) {
        // Keys are dropped while the card area is hidden, so a screen opened with fromRest never
        // stores one from NFC, QR or hardware scans.
        if (nfcCard.getVisibility() == View.GONE) {
            return;
        }

        //將資料塞到para
        try {
            //掃描到的卡號放入para的rfid_key16(識別號)
            para.put("rfid_key16", decodedValue);                   //讀取到卡號
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //顯示綁定成功
        remindText.setText("已成功綁定數位證");
    }

    /**
     * Starts a visitor lookup whenever the text is exactly 10 characters long after a change; this
     * includes a setText to a 10-character value. The same factory serves the phone field and the
     * ID field, so either value can become the keyword.
     */
    @NonNull
    private TextWatcher createPhoneTextWatcher() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 10) {
                    queryVisitor(s.toString());        //"getVisitor"
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Copies para values that are not blank into the views and leaves a view as it is when para
     * has nothing for it. It runs at start in edit mode and again after each getGuard reply.
     */
    private void fillFormFromData() {
        // Phone and ID are set only when they differ from the current text, since setText fires
        // the 10-character watcher and would start another lookup for the same value.
        if (!idnoEdit.getText().toString().equals(para.optString("idno")) && !StringUtil.isBlank(para.optString("idno"))) {
            idnoEdit.setText(para.optString("idno"));
        }
        if ((!phoneEdit.getText().toString().equals(para.optString("phone"))) && !StringUtil.isBlank(para.optString("phone"))) {
            phoneEdit.setText(para.optString("phone"));
        }

        if (!StringUtil.isBlank(para.optString("interview_dept_name"))) {
            deptText.setText(para.optString("interview_dept_name"));
        }
        if (!StringUtil.isBlank(para.optString("interview_name"))) {
            personText.setText(para.optString("interview_name"));
        }
        if (!StringUtil.isBlank(para.optString("name"))) {
            nameEdit.setText(para.optString("name"));
        }
        if (!StringUtil.isBlank(para.optString("visitor_count"))) {
            personCountEdit.setText(para.optString("visitor_count"));
        }
        if (!StringUtil.isBlank(para.optString("car"))) {
            carEdit.setText(para.optString("car"));
        }
        if (!StringUtil.isBlank(para.optString("temperature"))) {
            temperatureText.setText(para.optString("temperature"));
        }
        // A stored file is a server path, so it is loaded from the target URL base plus the path,
        // and the add-photo area is hidden.
        String path = para.optString("file");
        if (!StringUtil.isBlank(path)) {
            photoRelative.setVisibility(View.VISIBLE);
            //隱藏新增照片
            addPicLayout.setVisibility(View.GONE);
            //設置預覽照片最大範圍
            photoImage.setMaxWidth(appConfig.getScreenWidth() / 5);
            photoImage.setMaxHeight(appConfig.getScreenHeight() / 5);

            Glide.with(this)
                    .load(appConfig.getTargetUrlBase() + path)
                    .into(photoImage);
        }
    }

    /**
     * Singletons and helpers come first because bindViews reads userInfo. Each following call
     * relies on what the earlier ones have set up.
     */
    private void initComponents() {
        appConfig = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        photoHelper = new FileUtil(this);
        cameraHelper = new PermissionChecker(this);
        dialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        // Department list for the picker. Its order is the order of the choice indexes used in
        // showChoiceList.
        classifyData = ChildAdapter.getInstance(this).getDepartments();

        bindViews();
        readIntentExtras();
        setupNavigationBar();
        bindListeners();
        initNfc();
        // Runs after readIntentExtras because it renders reasonData and highlights the tag that
        // matches the reason in para.
        setupReasonFlowLayout();
        //編輯模式才須塞資料
        if (editMode) {
            fillFormFromData();
        }
    }

    /**
     * Photo picker callback; a null uri means the picker was closed without a choice.
     */
    private void handlePickedPhoto(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            //將Uri 轉 File
            String path = FileUtil.getPath(this, uri);
            // FileUtil.getPath resolves the content uri to a file path, and only a file that
            // exists on disk is accepted.
            File file = new File(path);
            if (file.exists()) {
                AppLog.debug(logTag, "file exist!");
                // A new list replaces any earlier attachment, so at most one file is held.
                fileData = new ArrayList<>();
                fileData.add(path);
                showPhotoPreview(path);
            } else {
                showAlert("錯誤", "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    private void onNavigationBackClick(View v) {
        exitPage();
    }

    /**
     * Offers a temperature on two wheels, whole degrees 34 to 43 and tenths 0 to 9. Both wheels
     * start at index 0, so the default reading is 34.0.
     */
    private void showTemperaturePickerDialog() {
        String[] mintues = new String[10];
        String[] Seconds = new String[10];
        for (int i = 0; i < 10; i++) {
            // Index i stands for degree i + 34, so left index 2 with right index 5 gives 36.5.
            mintues[i] = String.valueOf(i + 34);
            Seconds[i] = String.valueOf(i);
        }

        // 1. customize layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_wheel_picker, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 2. 將dialogView 設定給 AlertDialog
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        AlleTextView positiveBtn = dialogView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = dialogView.findViewById(R.id.negativeBtn);
        NumberPicker npLeft = dialogView.findViewById(R.id.main_picker_left);
        NumberPicker npCenter = dialogView.findViewById(R.id.main_picker_center);

        // 初始化第一個 dropdown 的選項
        npLeft.setMinValue(0);
        // The pickers work on indexes 0 to 9, and setDisplayedValues below shows the matching
        // strings.
        npLeft.setMaxValue(mintues.length - 1);

        // 初始化第二個 dropdown 的選項
        npCenter.setMinValue(0);
        npCenter.setMaxValue(Seconds.length - 1);

        //設置文字
        npLeft.setDisplayedValues(mintues);
        npCenter.setDisplayedValues(Seconds);

        //預設選擇第一個位置
        npLeft.setValue(0);
        npCenter.setValue(0);

        // 讓選項旋轉
        npLeft.setWrapSelectorWheel(true);
        npCenter.setWrapSelectorWheel(true);


        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int valueLeft = npLeft.getValue();
                    int valueCenter = npCenter.getValue();
                    // The text is built from the displayed strings, not the indexes, and is stored
                    // in para as a string.
                    String temperature = mintues[valueLeft] + "." + Seconds[valueCenter];

                    temperatureText.setText(temperature);
                    para.put("temperature", temperature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        //顯示dialog
        alertDialog.show();
    }

    /**
     * Closes on tap and starts the chosen source. The photo reaches the form later, through
     * onActivityResult for the camera or through handlePickedPhoto for the gallery.
     */
    private void showPhotoSourceChoice() {
        final String[] items = {"相機", "圖片庫"};
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int index) {
                        // 點選後立即關閉對話框
                        d.dismiss();
                        switch (index) {
                            case 0:
                                // 啟動相機
                                cameraFile = cameraHelper.takePhoto();
                                break;
                            case 1:
                                // 啟動圖片庫 Photo Picker
                                photoHelper.pickImage(photoPickerLauncher);
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    //  View 相關
    private void bindViews() {
        // Looks up every view once. It must run before anything that reads the fields and before
        // the listeners are attached.
        rootLayout = findViewById(R.id.layout);
        personCountMaxButton = findViewById(R.id.person_count_maxText);
        personCountMinButton = findViewById(R.id.person_count_minText);

        addPicLayout = findViewById(R.id.linear_add_pic);
        photoLayout = findViewById(R.id.linear_photo);

        phoneEdit = findViewById(R.id.phoneEdit);
        idnoEdit = findViewById(R.id.idnoEdit);
        carEdit = findViewById(R.id.carEdit);
        nameEdit = findViewById(R.id.nameEdit);
        personCountEdit = findViewById(R.id.person_countEdit);

        reasonFlowLayout = findViewById(R.id.reasonFlowLayout);

        deptLayout = findViewById(R.id.deptRelative);
        personLayout = findViewById(R.id.personRelative);
        confirmLayout = findViewById(R.id.confirmLinear);

        deptText = findViewById(R.id.deptText);
        personText = findViewById(R.id.personText);
        remindText = findViewById(R.id.remindText);

        photoRelative = findViewById(R.id.photoRelative);
        photoImage = findViewById(R.id.photoImg);
        deletePhotoImage = findViewById(R.id.delete_photoImg);
        add_byText = findViewById(R.id.add_byText);
        idnoImage = findViewById(R.id.idnoImg);
        nfcCard = findViewById(R.id.card_nfc);
        temperatureLayout = findViewById(R.id.temperatureRelative);
        temperatureText = findViewById(R.id.temperatureText);
        confirmText = findViewById(R.id.tv_confirm);

        //設定提醒
        if (para.has("rfid_key16")) {
            //已綁定訪客卡
            remindText.setText("已成功綁定數位證");
        } else {
            // With no card key in para, the bind hint from GuardActivity is shown;
            // readIntentExtras replaces it when a key comes in with the extras.
            remindText.setText(GuardActivity.getBindHint());
        }

        //設定新增訪客人員
        add_byText.setText("由 " + userInfo.getName() + " 新增");
    }

    //  事件監聽
    private void bindListeners() {
        // One listener serves every clickable view and dispatches on the view id. Clicks are
        // ignored while the progress dialog is showing, so nothing changes during a lookup, upload
        // or submit.
        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View v) {
                // 檢查ProgressDialog是否正在顯示
                if (!dialog.isShowing()) {
                    try {
                        switch (v.getId()) {
                            case R.id.card_nfc:
                                // 開啟相機掃描QRcode (訪客QRcode), requestCode = 100
                                if (PermissionUtil.requestPermissionsIfNeeded(GuardAddVisitor.this, null, new String[]{Manifest.permission.CAMERA}, null))
                                    break;
                                // Reached only when the permission helper returns false. Request
                                // code 100 marks a card QR scan, and onActivityResult binds its
                                // scan_code as the card key.
                                Intent intent1 = new Intent();
                                intent1.setClass(GuardAddVisitor.this, QRCodeScannerView.class);
                                intent1.putExtra("requestCode", 100);
                                startActivityForResult(intent1, 100);
                                break;
                            case R.id.confirmLinear:
                                // 點擊確認按鈕後，進行表單驗證後送出
                                validateAndSave();
                                break;
                            case R.id.delete_photoImg:
                                // 點擊刪除照片依舊可以重新上傳
                                //建立警告對話框
                                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(GuardAddVisitor.this);
                                //設置對話框標題
                                deleteDialog.setTitle("確定刪除附檔?");
                                //設置正面按鈕
                                deleteDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //隱藏預覽照片，顯示新增照片
                                        if (!fileData.isEmpty()) {
                                            // Removing index 0 empties the one-slot list, and the
                                            // hidden preview then makes validateAndSave clear file
                                            // on the next save.
                                            fileData.remove(0);
                                        }
                                        photoRelative.setVisibility(View.GONE);
                                        addPicLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                                //設置反面按鈕
                                deleteDialog.setNegativeButton("取消", null);
                                //建立並顯示對話框
                                deleteDialog.create().show();
                                break;
                            case R.id.deptRelative:
                                // 單位選擇
                                // 1. 準備要顯示的單位名稱
                                String[] deptArray = new String[classifyData.size()];
                                // Names are built in classifyData order, so the picked index maps
                                // straight back to the Department.
                                for (int i = 0; i < classifyData.size(); i++) {
                                    Department ci = (Department) classifyData.get(i);
                                    deptArray[i] = ci.getName();
                                }
                                showChoiceList("選擇單位", "dept", deptArray);
                                break;
                            case R.id.idnoImg:
                                // 開啟相機掃描QRcode (訪客QRcode), requestCode = 200
                                if (PermissionUtil.requestPermissionsIfNeeded(GuardAddVisitor.this, null, new String[]{Manifest.permission.CAMERA}, null))
                                    break;
                                // Request code 200 marks an ID scan, and its result goes into the
                                // ID field rather than into para.
                                Intent intent2 = new Intent();
                                intent2.setClass(GuardAddVisitor.this, QRCodeScannerView.class);
                                intent2.putExtra("requestCode", 200);
                                startActivityForResult(intent2, 200);
                                break;
                            case R.id.linear_add_pic:
                                // 新增照片(相機、圖片庫)
                                if (fileData.size() >= 1) {
                                    //提示已達附檔上限
                                    Toast.makeText(GuardAddVisitor.this, "已達附檔上限", Toast.LENGTH_SHORT).show();
                                } else {
                                    // 顯示選項：相機、圖片庫
                                    showPhotoSourceChoice();
                                }
                                break;
                            case R.id.personRelative:
                                // 選擇人員
                                // 1. 將deptData資料(名字/身分證字號)放進 personData 準備顯示至顯示頁面上
                                //取得人員陣列
                                personData = new ArrayList<>();
                                // Rebuilds personData from deptData each time the picker opens,
                                // one JSONObject per contact holding name, idno and a display
                                // pos_name.
                                for (int i = 0; i < deptData.size(); i++) {
                                    //取得人員jo
                                    JSONObject jo = new JSONObject();
                                    // A teacher id that is not a number throws
                                    // NumberFormatException. The outer catch logs it, and no
                                    // person list is shown on that click.
                                    ContactInfo ci = (ContactInfo) deptData.get(i);

                                    //定義變數
                                    int userID = Integer.parseInt(ci.getTeaId());
                                    // the person's own position (posid), not the first of the department
                                    List own = DeptPositionStore.getInstance(GuardAddVisitor.this).findByPosId(ci.getPosId());
                                    // Uses the first position record for the contact's own
                                    // position id, or an empty title when there is none.
                                    String deptname = own.isEmpty() ? "" : ((DeptPosition) own.get(0)).getPosName();
                                    // 用 userID 查詢導師班級
                                    ClassInfo ci2 = TeacherClassStore.getInstance(GuardAddVisitor.this).findByTeacherId(userID);
                                    // A contact found as a class teacher gets the class id and
                                    // name; everyone else gets empty strings.
                                    String classid = ci2 != null ? ci2.getClassId() : "";
                                    String classname = ci2 != null ? ci2.getClassName() : "";
                                    try {
                                        jo.put("name", ci.getName());          // 姓名
                                        jo.put("idno", ci.getIdno());          // 身分證
                                        // A class teacher is shown as the class name followed by
                                        // "導師"; anyone else is shown with the name of his own
                                        // position.
                                        if (StringUtil.isBlank(classname)) {
                                            // 沒有導師班級，顯示職稱
                                            jo.put("pos_name", deptname);   // 職稱（顯示用）
                                            // isClassTeacher drives the grouping done by the
                                            // comparator below.
                                            jo.put("isClassTeacher", false);
                                        } else {
                                            // 有導師班級，顯示班級
                                            jo.put("classid", classid);     // 班級代碼
                                            jo.put("classname", classname); // 班級名稱
                                            jo.put("pos_name", classname + "導師"); // 顯示用
                                            jo.put("isClassTeacher", true);
                                        }
                                        personData.add(jo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                /* 2. 單位名稱含下列處室時不排序，
                                 *    其他單位：導師依 classid 排序，
                                 *    其餘依職稱反向排序，再依姓氏排序
                                 * */
                                // 判斷單位是否為列表中的處室
                                String[] deptlist = {"教務", "學務", "總務", "輔導", "人事", "會計", "圖書"};
                                // type 0 means the chosen department name contains one of the
                                // listed office words. In that case no sorting is done and the
                                // list keeps the deptData order.
                                int type = 1;
                                for (int i = 0; i < deptlist.length; i++) {
                                    if (para.optString("interview_dept_name").contains(deptlist[i])) {
                                        type = 0;
                                    }
                                }
                                // 依單位類型處理排序
                                if (type != 0) {
                                    //實作Comparator的compare()函式來定義自訂排序方法，比較o1和o2兩個物件大小。
                                    Collections.sort(personData, new Comparator<JSONObject>() {
                                        @Override
                                        public int compare(JSONObject o1, JSONObject o2) {
                                            // Class teachers come first, ordered by classid
                                            // ascending; others by pos_name descending, then the
                                            // first character of the name under Taiwan collation.
                                            boolean t1 = o1.optBoolean("isClassTeacher", false);
                                            if (t1 != o2.optBoolean("isClassTeacher", false)) return t1 ? -1 : 1;
                                            if (t1) {
                                                // classid 由小到大
                                                int i = o1.optString("classid").compareTo(o2.optString("classid"));
                                                // Class ids compare as strings, so 301 comes before
                                                // 302, and 1001 would come before 301.
                                                if (i != 0) return i > 0 ? 1 : -1;
                                                return 0;
                                            } else {
                                                // 職稱反向排序
                                                int a = o1.optString("pos_name").compareTo(o2.optString("pos_name"));
                                                // The sign is flipped to give descending order:
                                                // pos_name B against A gives compareTo greater than
                                                // 0, which is returned as -1, so B comes first.
                                                if (a != 0) return a < 0 ? 1 : -1;

                                                // Only the first character of each name is compared,
                                                // under Taiwan collation. Names sharing that
                                                // character compare as equal and keep their order
                                                // from deptData, because Collections.sort is stable.
                                                Collator ca = Collator.getInstance(Locale.TAIWAN);
                                                String n1 = o1.optString("name"), n2 = o2.optString("name");
                                                int pos = ca.compare(n1.isEmpty() ? "" : n1.substring(0, 1), n2.isEmpty() ? "" : n2.substring(0, 1));
                                                if (pos != 0) return pos > 0 ? 1 : -1;
                                                return 0;
                                            }
                                        }
                                    });
                                }
                                // 取得數據集的大小
                                int dataSize = personData.size();
                                // people[i] is built from personData[i], so the index picked in
                                // showChoiceList points at the same JSONObject.
                                String[] people = new String[dataSize];
                                for (int i = 0; i < dataSize; i++) {
                                    // 取得人員 JSONObject
                                    JSONObject jo = (JSONObject) personData.get(i);
                                    // 取得 職稱 + 名稱
                                    String pos_name = jo.optString("pos_name") + " " + jo.optString("name");
                                    // 將 pos + name 值加入到陣列中
                                    people[i] = pos_name;
                                }
                                // 顯示排列好的名單
                                showChoiceList("選擇人員", "person", people);
                                break;
                            case R.id.photoImg:
                                // 顯示照片(可放大檢視)
                                if (!fileData.isEmpty()) {
                                    // Only paths in fileData can be previewed here. A photo loaded
                                    // from the server in edit mode is not in that list, so tapping
                                    // it does nothing.
                                    ImagePreviewDialog previewDialog = new ImagePreviewDialog(GuardAddVisitor.this, (String) fileData.get(0));
                                    previewDialog.show();
                                }
                                break;
                            case R.id.person_count_maxText:
                                // 來訪人數，點擊後數字增加
                                String max_countStr = personCountEdit.getText().toString();
                                // An empty field counts as 0, so the first tap shows 1.
                                int max_count = Integer.parseInt(max_countStr.equals("") ? "0" : max_countStr);
                                personCountEdit.setText(String.valueOf(max_count + 1));
                                break;
                            case R.id.person_count_minText:
                                // 來訪人數，點擊後數字減少
                                String min_countStr = personCountEdit.getText().toString();
                                int min_count = Integer.parseInt(min_countStr.equals("") ? "0" : min_countStr);
                                // This button never takes the count below 0.
                                if (min_count > 0) {
                                    personCountEdit.setText(String.valueOf(min_count - 1));
                                }
                                break;
                            case R.id.temperatureRelative:
                                showTemperaturePickerDialog();
                                break;
                        }
                    } catch (ParseException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        deptLayout.setOnClickListener(onClick);
        personLayout.setOnClickListener(onClick);
        personCountMaxButton.setOnClickListener(onClick);
        personCountMinButton.setOnClickListener(onClick);
        addPicLayout.setOnClickListener(onClick);
        confirmLayout.setOnClickListener(onClick);
        nfcCard.setOnClickListener(onClick);
        photoImage.setOnClickListener(onClick);
        deletePhotoImage.setOnClickListener(onClick);
        idnoImage.setOnClickListener(onClick);
        temperatureLayout.setOnClickListener(onClick);

        //到訪人數值設置0
        personCountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the field for typing. On losing focus, a blank value or any
                // text with a minus sign is reset to 0.
                if (hasFocus) {
                    personCountEdit.setText("");
                } else {
                    String countStr = personCountEdit.getText().toString();
                    if (countStr.equals("") || countStr.contains("-")) {
                        personCountEdit.setText("0");
                    }
                }
            }
        });

        // The phone field and the ID field get separate watcher instances, and both send their
        // text as the lookup keyword.
        phoneEdit.addTextChangedListener(createPhoneTextWatcher());
        idnoEdit.addTextChangedListener(createPhoneTextWatcher());
    }

    /**
     * Puts a new CardReaderFragment into the NFCfragment container, and the fragment reports keys
     * back through onCardRead. commitAllowingStateLoss lets the commit go ahead even after the
     * activity state has been saved.
     */
    private void startNfcCardReader() {
        try {
            NfcAdapter nfcAdatpter = NfcAdapter.getDefaultAdapter(GuardAddVisitor.this);
            // It is called only from initNfc, which has already checked that the adapter exists
            // and is switched on.
            if (nfcAdatpter.isEnabled()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                CardReaderFragment cardReaderFragment = new CardReaderFragment(this);
                ft.replace(R.id.NFCfragment, cardReaderFragment);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  UI 設置與顯示
    private void setupNavigationBar() {
        // Builds a new bar on each call and puts it in modeltopLayout, adding it the first time
        // and replacing the existing one otherwise.
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener navigationBackBtnCallback = view -> {
            onNavigationBackClick(view);
        };
        navigationBar.setLeftView(NavigationBar.createButton(GuardAddVisitor.this, R.drawable.icon_chevron_left, null, null, -1, navigationBackBtnCallback));

        String title;
        // The edit title and the 確定修改 button text appear only in edit mode without a reservation;
        // editing a reservation keeps the add labels.
        if (editMode && !isReservation) {
            title = "編輯訪客";
            confirmText.setText("確定修改");
        } else {
            title = "新增訪客";
        }
        navigationBar.setTitle(title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows a local image no larger than a fifth of the screen in each direction, for example at
     * most 216 pixels wide on a 1080-pixel screen. If the file no longer exists, the preview area
     * still shows but no image is loaded.
     */
    private void showPhotoPreview(String imagePath) {
        AppLog.debug(logTag, "file_path_list = " + fileData);

        //顯示預覽照片
        photoRelative.setVisibility(View.VISIBLE);
        //隱藏新增照片
        addPicLayout.setVisibility(View.GONE);
        //設置預覽照片最大範圍
        photoImage.setMaxWidth(appConfig.getScreenWidth() / 5);
        photoImage.setMaxHeight(appConfig.getScreenHeight() / 5);

        //將檔案路徑轉換成物件
        File file = new File(imagePath);
        if (file.exists()) {
            //檔案存在的話，藉由Glide將檔案物件內的圖片，設置到指定的Imageview物件上
            Glide.with(this)
                    .load(file.getAbsolutePath())
                    .into(photoImage);
        }

    }

    /**
     * Feeds reasonData into the tag layout. The list is final because the adapter callbacks below
     * index it by position.
     */
    private void setupReasonFlowLayout() {
        final List<JSONObject> reasonList = new ArrayList<>();
        for (int i = 0; i < reasonData.length(); i++) {
            // optJSONObject returns null for an entry that is not an object, and such an entry is
            // added to the list as null.
            reasonList.add(reasonData.optJSONObject(i));
        }

        reasonFlowLayout.setAdapter(new TagAdapter<JSONObject>(reasonList) {
            @Override
            public View getView(FlowViewHolder h, int pos, JSONObject obj) {
                return createReasonView(h, pos, obj);
            }

            @Override
            public void onSelected(int position, View view) {
                // Stores the chosen code and redraws the whole layout. createReasonView picks the
                // highlight by comparing each tag with the reason in para, so the old highlight
                // clears and the new one appears.
                super.onSelected(position, view);
                // 在選中項目時執行的操作
                try {
                    JSONObject selectedItem = reasonList.get(position);
                    para.put("reason", selectedItem.optString("reason"));
                    notifyDataChanged();    //刷新reasonFlowLayout以更新顯示
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @SuppressLint("SetTextI18n")
            public android.view.View createReasonView(FlowViewHolder h, int pos, JSONObject obj) {
                View view = inflater.inflate(R.layout.activity_guard_item, h, false);
                LinearLayout linear = (LinearLayout) view.findViewById(R.id.layout);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                AlleTextView tv = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);

                String reasonName = obj.has("reason_name") ? obj.optString("reason_name") : "";            //事由名稱
                String reason = obj.has("reason") ? obj.optString("reason") : "";                        //事由代號
                String reasonThis = para.has("reason") ? para.optString("reason") : "";                //已選擇的事由代號

                tv.setText(reasonName);
                // A tag without a reason code is also highlighted while para has no reason, since
                // both sides then default to an empty string.
                if (reasonThis.equals(reason)) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    img.setVisibility(View.VISIBLE);
                    linear.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    tv.setTextColor(Color.parseColor("#a8a8a8"));
                    img.setVisibility(View.GONE);
                    linear.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }

                return view;
            }
        });
    }

    /**
     * Modal alert with a single confirm button. It cannot be cancelled by tapping outside, so each
     * validation message must be acknowledged.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Single-choice picker whose tapped index is mapped back by type: dept indexes classifyData
     * and person indexes personData. The data array must therefore follow the order of the
     * matching list.
     */
    private void showChoiceList(String title, final String type, final String[] data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(data, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 被點選後立即關閉對話框
                dialog.dismiss();
                try {
                    String id;
                    String name;
                    switch (type) {
                        case "dept":
                            Department ci = (Department) classifyData.get(which);     //取得單位
                            name = ci.getName();                            //取得單位名稱
                            id = ci.getId();              //取得單位代號

                            //放入所選單位
                            para.put("interview_dept_name", name);
                            para.put("interview_dept_id", id);

                            //避免先前選取人員後再次選取單位，造成抓取ID不相符的狀況
                            para.remove("interview_name");
                            para.remove("interview_idno");

                            //將personText重設為"選擇人員"
                            personText.setText("選擇人員");
                            //將deptText設置為選取項目
                            deptText.setText(data[which]);

                            //依照選取單位加入人員
                            loadDepartmentsByType(id);
                            break;
                        case "person":
                            //para中加入所選人員資料
                            JSONObject jo = (JSONObject) personData.get(which);     //取得人員資料
                            name = jo.optString("name");                            //取得人員名稱
                            String idno = jo.optString("idno");                     //取得人員身分證字號
                            // Only name and idno are stored in para; the pos_name text shown in
                            // personText is for display only.
                            para.put("interview_name", name);
                            para.put("interview_idno", idno);

                            //顯示所選的職稱與姓名
                            personText.setText(data[which]);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    // region 接口實現
    @Override
    public void onResult(JSONObject json, String method) {
        // Closes the progress dialog and shows the reply message under the error title, or the
        // unknown-error string when the reply has no message.
        try {
            dialog.dismiss();
            // Everything after the first colon is kept, so code:text shows text. A message without
            // a colon is shown whole, because indexOf returns -1 and the cut starts at 0.
            String message = json.has("message") ? json.getString("message") : getString(R.string.unkoown_error);
            //截取message中冒號後的錯誤訊息
            message = message.substring(message.indexOf(":") + 1);
            //頁面提示錯誤訊息
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the key read from a card. The work is posted to the UI thread, where it vibrates
     * for 100 ms, plays the loaded clip and binds the key.
     */
    @Override
    public void onCardRead(String path) {
        // 於 UI 執行緒震動、發聲並綁定卡號
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                        soundPool.play(soundID, 15, 15, 1, 0, 1);
                        bindRfidKey(path);  //解碼結果綁到數位證上
                    }
                });
            }
        });
        th.start();
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String method, JSONObject para_extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + method + " para = " + jsonArray + " extra = " + para_extra);
        // Dispatches on the method name reported with the reply; any name not matched below is
        // treated as an upload reply.
        switch (method) {
            case "getGuard":
                dialog.dismiss();
                // An empty result leaves the form as typed. Only the first element is used, an
                // element that is not an object counts as an empty object, and only the keys
                // present in it overwrite para.
                if (jsonArray.length() > 0) {
                    JSONObject json = jsonArray.optJSONObject(0) == null ? new JSONObject() : jsonArray.optJSONObject(0);
                    //將查詢結果塞進para中
                    if (json.has("classify")) {
                        para.put("classify", json.optString("classify"));
                    }
                    if (json.has("name")) {
                        para.put("name", json.optString("name"));
                    }
                    if (json.has("idno")) {
                        para.put("idno", json.optString("idno"));
                    }
                    if (json.has("phone")) {
                        para.put("phone", json.optString("phone"));
                    }
                    if (json.has("car")) {
                        para.put("car", json.optString("car"));
                    }
                    if (json.has("reason")) {
                        para.put("reason", json.optString("reason"));
                    }
                    if (json.has("interview_idno")) {
                        para.put("interview_idno", json.optString("interview_idno"));
                    }
                    if (json.has("interview_name")) {
                        para.put("interview_name", json.optString("interview_name"));
                    }
                    if (json.has("interview_dept_id")) {
                        para.put("interview_dept_id", json.optString("interview_dept_id"));
                    }
                    if (json.has("interview_dept_name")) {
                        para.put("interview_dept_name", json.optString("interview_dept_name"));
                    }
                    if (json.has("visitor_count")) {
                        para.put("visitor_count", json.optString("visitor_count"));
                    }
                    if (json.has("file")) {
                        para.put("file", json.optString("file"));
                    }
                    // refresh redraws the reason tags so that the reason from the reply is
                    // highlighted, and the views are then filled from para.
                    reasonFlowLayout.refresh();
                    fillFormFromData();
                }
                break;
            //新增訪客、修改訪客設定
            case "newGuard":
            case "setGuard":
                dialog.dismiss();
                // A value above 0 means success: a toast is shown and the screen closes. Otherwise
                // the msg from the extra is shown, or an empty message when there is none.
                int result = jsonArray.optJSONObject(0).optInt("value");
                if (result > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    //若有回傳錯誤訊息，則顯示
                    String message = para_extra.has("msg") ? para_extra.optString("msg") : "";
                    showAlert(getString(R.string.notice), message);
                }
                break;
            //上傳檔案結果
            default:
                // Only the part before the first underscore is matched, so a method named
                // uploadData_1 lands in the uploadData case.
                String[] para_array = method.split("_");
                switch (para_array[0]) {
                    case "uploadData":
                        //解析檔案上傳結果
                        fileNum = fileNum - 1;
                        // The count is lowered before the reply is parsed, so a reply that carries
                        // no file path still counts as finished.
                        if (jsonArray.length() > 0) {
                            JSONObject jo = jsonArray.getJSONObject(0);
                            if (!jo.isNull("file_list")) {
                                JSONArray file_jr = jo.getJSONArray("file_list");
                                //取得個別檔案資訊
                                if (file_jr.length() > 0) {
                                    JSONObject file_jo = file_jr.getJSONObject(0);
                                    if (!file_jo.isNull("filefullpath")) {
                                        //將上傳成功的檔案路徑放到para中屬性為file的鍵值
                                        String old_file_path = para.getString("file");
                                        String file_path = file_jo.getString("filefullpath");
                                        // Keeps the path from /central onward, the same form as
                                        // paths already stored on the server;
                                        // .../central/webapi/a.jpg becomes /central/webapi/a.jpg.
                                        file_path = file_path.substring(file_path.indexOf("/central"));
                                        para.put("file", file_path);
                                    }
                                }
                            }
                        }

                        //當fileNum結果為0時，表示檔案全數上傳完成，開始送出訪客資料
                        if (fileNum == 0)
                            submitVisitor(); //呼叫api送出資料
                }
                break;
        }
    }
    // endregion

    public void exitPage() {
        // Closes the screen without a prompt. Both the navigation back button and the hardware
        // back key end up here.
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //實體機的返回鍵
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back closes the screen, and the event is still passed on to the framework.
            exitPage();
            return super.dispatchKeyEvent(event);
        }
        //非key in 輸入欄位狀態時啟動
        //掃描器逐字元輸出，因此會有複數的 keyEvent
        if (phoneEdit.hasFocus() ||
                idnoEdit.hasFocus() ||
                nameEdit.hasFocus() ||
                personCountEdit.hasFocus() ||
                carEdit.hasFocus()) {
            // While any of the five text fields has focus, keys are typed into that field and are
            // not buffered.
            return super.dispatchKeyEvent(event);
        }
        // Only key-down events with a non-zero scan code are buffered; events with scan code 0 are
        // passed on untouched.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // enter, process data and clear buffer.
                AppLog.debug(logTag, "barcode = " + scanBuffer);
                // Enter ends one scan: the keys A, B, 1 followed by Enter bind AB1 as the card key
                // and empty the buffer.
                bindRfidKey(scanBuffer);
                scanBuffer = "";
                ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            } else {
                // append ascii value to buffer
                // 每次掃描輸出一個字元
                AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: " + event);
                char key = (char) event.getUnicodeChar();
                // Keys that produce no character, such as shift, give 0 and are skipped.
                if (key != 0) {
                    scanBuffer += key;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // Any touch while a view has focus hides the keyboard and asks the root layout to take
        // focus. When focus leaves the count field, its reset-to-0 rule runs, and once no text
        // field is focused, dispatchKeyEvent collects scanner input again.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // 隱藏軟件盤
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // 讓根佈局取得焦點
            rootLayout.requestFocus();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //利用requestCode與resultCode解析回傳資料
        super.onActivityResult(requestCode, resultCode, data);

        // Scan results: request 100 binds the scanned code as the card key, and request 200 puts
        // it in the ID field. A null data, as when the scanner is left without a result, does
        // nothing.
        switch (requestCode) {
            case 100:
                // 掃描QRcode (訪客QRcode)
                if (data == null) break;
                //掃描成功發聲
                soundPool.play(soundID, 15, 15, 1, 0, 1);
                //若成功解碼繼續往下執行
                String barcode = data.getStringExtra("scan_code");
                AppLog.debug(logTag, "qrcode = " + barcode);
                bindRfidKey(barcode);   //解碼結果綁到數位證上
                break;
            case 200:
                // 掃描身分證
                if (data == null) break;
                // A 10-character ID set through setText fires the watcher and starts a visitor
                // lookup.
                barcode = data.getStringExtra("scan_code");
                AppLog.debug(logTag, "barcode = " + barcode);
                // 將解碼資料放進 idnoEdit
                idnoEdit.setText(barcode);
                break;
        }

        switch (requestCode) {
            // Camera result. cameraFile must still hold the file from showPhotoSourceChoice,
            // otherwise the user is asked to try again.
            case 9981:
                // 相機拍照結果
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        //成功取得相機照片
                        AppLog.debug(logTag, AppGlobals.getInstance().getScreenWidth() + ", " + cameraFile.getAbsolutePath());

                        //處理相機檔案
                        cameraHelper.processPhoto(cameraFile);

                        // Replaces the list so that the photo is the only attachment, the same
                        // rule handlePickedPhoto follows.
                        fileData = new ArrayList<>();
                        fileData.add(cameraFile.getAbsolutePath());

                        showPhotoPreview(cameraFile.getAbsolutePath());

                    } else
                        showAlert("錯誤", "請重新嘗試");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);

        // The layout is set before initComponents, since every findViewById call there needs it.
        setContentView(R.layout.activity_guard_add_visitor);
        initComponents();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The SoundPool is created in the first onResume and released in onDestroy; soundID
        // belongs to that pool.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built only while null, so the pool is not recreated each time onResume runs again after
        // the scanner or camera returns.
        if (soundPool == null) {
            // Allows up to 3 simultaneous streams on the system audio stream.
            soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
            soundID = soundPool.load(this, R.raw.card, 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the pool; soundID is of no use after this.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }


    // 任務執行：Tasks (非同步)
    protected void queryVisitor(String phone) {

        // Shows the progress dialog, which also blocks clicks through bindListeners, and sends
        // para with method and keyword set. Both keys remain in para afterwards.
        try {
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
            para.put("method", "getVisitor");
            //keyword 為手機號碼或身分證字號
            para.put("keyword", phone);
            new GuardApi(this).queryVisitor(appConfig.getTargetUrlBase(), para, appConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void submitVisitor() {
        // Edit mode sends through updateReservation instead; a new visitor is posted with
        // newGuard, and the reply arrives in onResultArray.
        if (editMode) {
            // 編輯模式改呼叫 updateReserve
            updateReservation();
            return;
        }
        try {
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
            new GuardApi(this).newGuard(appConfig.getTargetUrlBase(), para, appConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateReservation() {

        try {
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
            // Overwrites any earlier method value in para, and disableNoti is set to 1 only when
            // the record being edited is not a reservation.
            para.put("method", "updateReserve");
            if (!isReservation)
                para.put("disableNoti", "1");
            new GuardApi(this).updateVisitor(appConfig.getTargetUrlBase(), para, appConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * file_index numbers the file within this confirm, starting at 1. Without a network the dialog
     * closes and a toast appears. The caller has already counted this file in fileNum, so no
     * submit follows from this confirm.
     */
    protected void uploadFile(String file_path, int file_index) {
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        try {
            if (appConfig.isNetworkAvailable(this)) {
                FileUploadApi fd = new FileUploadApi(this);
                JSONObject json = new JSONObject();
                json.put("file", file_path);
                fd.upload(appConfig.getTargetUrlBase(), json, appConfig.getAccessToken(), file_path, file_index);
            } else {
                dialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
