/*
 * Activity that shows one person's RFID digital cards and entry/exit records, and lets the user
 * bind or cancel cards, change the validity period, replace the headshot and delete the person.
 * Person data comes from Intent extras read in initComponents before any view is filled. Each
 * action then sends an ApiRequest3 or UploadRequest tagged with a name, and onSuccess2 or
 * onFailure switches on that name to refresh the list, chain a follow-up call or finish. tabIndex
 * is shared by the tab callback, the adapter and onResume to choose which list is loaded and how
 * rows look. Card codes reach rfidKey16 by QR scan, NFC or a keyboard-style reader, and confirming
 * the card dialog runs checkRfidStatus and then insertRfid.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import androidx.activity.result.contract.ActivityResultContracts;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiRequest3;
import app.api.UploadRequest;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.ContactRepository;
import app.date.DateTools;
import app.download.FileUtil;
import app.listener.ApiCallback;
import app.permission2.PermissionUtil;
import callback.ResultListener;
import app.ui.ViewStyler;
import base.BaseActivity;
import headshot.PermissionChecker;
import user.ContactInfo;
import user.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.NFClibs.CardReaderFragment;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 衛安 - 人員管理記錄頁
 * 功能：管理常客/志工/外聘教師的 RFID 數位證卡片、查看出入校記錄
 * - getCardList: 查詢卡片列表
 * - searchGuardList: 查詢出入校記錄
 * - getRfidStatus: 檢查卡片狀態
 * - insertRfid: 綁定卡片
 * - deleteRfid: 刪除卡片
 * - updateSol: 更新有效期限
 * - updateSolHeadshot: 更新頭貼
 * - delSol: 刪除人員
 */
public class GuardManageRecord extends BaseActivity implements ApiCallback, AbsentActionListener, ResultListener {

    // ==================== 常數 ====================
    
    private static final int REQUEST_QRCODE = 100;

    // ==================== RecyclerView Adapter ====================

    public class GuardRecordAdapter extends RecyclerView.Adapter {

        /**
         * Adapter for both tabs. Every row's view type is the outer tabIndex, so TYPE_CARD and
         * TYPE_DATE must keep the values 0 and 1 that onTabSelected assigns. Rows are the
         * JSONObjects handed in by bindRecords, including placeholder objects that carry only
         * "empty": true.
         */
        private static final int TYPE_CARD = 0;
        private static final int TYPE_DATE = 1;
        private final LayoutInflater mInflater;
        private List items;

        public GuardRecordAdapter(Context context, List items) {
            mInflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps in a fresh empty list instead of emptying the old one, so the list bindRecords
         * passed in is left as it was. The refresh removes all rows from the screen while the next
         * request runs.
         */
        public void clear() {
            items = new ArrayList();
            notifyDataSetChanged();
        }

        class DateViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView dateText;
            AlleTextView comeTimeText;
            AlleTextView leaveTimeText;

            DateViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                comeTimeText = itemView.findViewById(R.id.come_timeText);
                leaveTimeText = itemView.findViewById(R.id.leave_timeText);
            }
        }

        class CardViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView keyOutText;
            AlleTextView cardText;
            ImageView cardImage;
            CardView cardView;
            ImageView deleteImage;
            CheckBox checkBox;

            CardViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                keyOutText = itemView.findViewById(R.id.rfid_keyout);
                cardText = itemView.findViewById(R.id.cardText);
                cardImage = itemView.findViewById(R.id.cardImg);
                cardView = itemView.findViewById(R.id.cardView);
                deleteImage = itemView.findViewById(R.id.deleteImg);
                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }

        /**
         * Returns the same type for every position, so all rows switch layout together when
         * tabIndex changes.
         */
        @Override
        public int getItemViewType(int position) {
            return tabIndex; // TYPE_CARD(0) = 卡片管理, TYPE_DATE(1) = 出入紀錄
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Date rows use the record layout; any other type, TYPE_CARD included, falls through
            // to the card layout.
            if (viewType == TYPE_DATE) {
                view = mInflater.inflate(R.layout.activity_guard_manage_record_list, parent, false);
                return new DateViewHolder(view);
            } else {
                view = mInflater.inflate(R.layout.activity_guard_manage_record_list2, parent, false);
                return new CardViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every item must be a JSONObject. Placeholders pass through the same code with no
            // other keys, so each field below falls back to an empty string or 0.
            JSONObject data = (JSONObject) items.get(position);
            int viewType = getItemViewType(position);

            if (viewType == TYPE_DATE) {
                // 出入紀錄 ViewHolder
                DateViewHolder dateHolder = (DateViewHolder) holder;
                // Placeholder rows are made INVISIBLE rather than GONE, so they keep their row
                // height but show nothing.
                if (data.optBoolean("empty")) {
                    dateHolder.layout.setVisibility(View.INVISIBLE);
                } else {
                    dateHolder.layout.setVisibility(View.VISIBLE);
                }
                // When a record has both times, the date label is written twice and ends with the
                // leave date. With only one time, it shows that time's date.
                String comeTime = data.has("come_time") ? data.optString("come_time") : "";
                String leaveTime = data.has("leave_time") ? data.optString("leave_time") : "";
                if (!comeTime.equals("")) {
                    dateHolder.dateText.setText(DateTools.formatDate(comeTime, "MM/dd(E)"));
                    dateHolder.comeTimeText.setText(DateTools.formatDate(comeTime, "HH:mm 入校"));
                } else {
                    dateHolder.comeTimeText.setText("");
                }
                if (!leaveTime.equals("")) {
                    dateHolder.dateText.setText(DateTools.formatDate(leaveTime, "MM/dd(E)"));
                    dateHolder.leaveTimeText.setText(DateTools.formatDate(leaveTime, "HH:mm 離校"));
                } else {
                    dateHolder.leaveTimeText.setText("");
                }
            } else if (viewType == TYPE_CARD) {
                // 卡片 ViewHolder
                CardViewHolder cardHolder = (CardViewHolder) holder;
                if (data.optBoolean("empty")) {
                    cardHolder.layout.setVisibility(View.INVISIBLE);
                } else {
                    cardHolder.layout.setVisibility(View.VISIBLE);
                }
                // optInt gives 0 for placeholders. Those rows never get a delete listener because
                // they have no status.
                int cardId = data.optInt("id");
                String keyOut = data.has("rfid_keyout") ? data.optString("rfid_keyout") : "";
                String status = data.has("status") ? data.optString("status") : "";
                String rfidKey16 = data.has("rfid_key16") ? data.optString("rfid_key16") : "";
                String endDate = data.has("edate") ? data.optString("edate") : "";
                cardHolder.checkBox.setVisibility(View.GONE);
                String cardText = "";
                // Status "60" is the only case that gets the green card, a validity text and a
                // visible delete icon. bindRecords collects ids with the same status into cardIds.
                if (status.equals("60")) {
                    cardHolder.cardView.setCardBackgroundColor(Color.parseColor("#1fb28b"));
                    cardHolder.cardImage.setImageResource(R.drawable.icon_card_white);
                    if (endDate.equals("")) {
                        cardText = "可使用";
                    } else {
                        // With an edate, the text shows that date formatted by DateTools; without
                        // one, it simply reads as usable.
                        cardText = String.format("效期至%s", DateTools.formatDate(endDate, "YYY/MM/dd"));
                    }
                    // Visibility is set in both branches because a recycled holder keeps whatever
                    // state its previous row left.
                    cardHolder.deleteImage.setVisibility(View.VISIBLE);
                    // Each bind attaches a new listener holding this row's keyOut and id,
                    // replacing the one a recycled holder carried.
                    cardHolder.deleteImage.setOnClickListener(new DeleteCardClickListener(GuardManageRecord.this, keyOut, cardId));
                } else {
                    // Other statuses split on rfid_key16. No inner code gives the grey "no digital
                    // card" look; an inner code gives the red unusable look.
                    if (rfidKey16.equals("")) {
                        cardHolder.cardView.setCardBackgroundColor(Color.parseColor("#b2b2b2"));
                        cardHolder.cardImage.setImageResource(R.drawable.icon_x_white);
                        cardText = "無數位證";
                    } else {
                        cardHolder.cardView.setCardBackgroundColor(Color.parseColor("#e04f4f"));
                        cardHolder.cardImage.setImageResource(R.drawable.icon_card_white);
                        cardText = "不可使用";
                    }
                    cardHolder.deleteImage.setVisibility(View.GONE);
                }
                if (keyOut.equals("")) {
                    cardHolder.keyOutText.setText("無卡片外觀碼");
                } else {
                    cardHolder.keyOutText.setText(keyOut);
                }
                cardHolder.cardText.setText(cardText);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    // ==================== 欄位宣告 ====================

    // Intent 傳遞的參數
    private int solBasId;
    /**
     * Ids from the Intent. solBasId defaults to 0 when absent, and 0 turns off the validity editor
     * and the underline on the validity text.
     */
    private int reqOutId;
    private String type;
    private String picture;
    private String teaName;
    private String idno;
    private String group;
    private String phone;
    /**
     * Both limit dates are replaced by readIntentExtras. showDatePicker later writes yyyyMMdd
     * values into them while the validity dialog is open, and updateSol sends them.
     */
    private String limitStartDate = "";
    private String limitEndDate = "";
    /**
     * conUser is looked up in ContactRepository and conTime is formatted; together they make the
     * "created by" line in bindViews.
     */
    private String conUser;
    private String conTime;
    /**
     * Parsed from the "solsrgp" extra. Each element's id and group name are used to turn volunteer
     * group ids into names in bindViews.
     */
    private JSONArray groupArray;
    // 系統工具
    private UserInfo userInfo;
    private AppGlobals appGlobals;
    private PermissionChecker permissionChecker;
    private FileUtil fileUtil;
    private ProgressDialog progressDialog;
    private GuardRecordAdapter adapter;
    // 標籤頁狀態
    private int tabIndex;
    // UI - 人員資訊區
    private RoundedImageView pictureImage;
    private AlleTextView nameText;
    private AlleTextView groupText;
    private LinearLayout phoneLayout;
    private AlleTextView phoneText;
    AlleTextView limitText;
    private AlleTextView addText;
    private CardView deleteAllCard;
    private AlleTextView establishText;
    // UI - 日期篩選區
    private LinearLayout dateLayout;
    private LinearLayout startDateLayout;
    private AlleTextView startDateText;
    private LinearLayout endDateLayout;
    private AlleTextView endDateText;
    // UI - 列表區
    private AlleTextView noDataText;
    private RecyclerView recyclerView;
    // UI - 數位證綁定 Dialog
    private AlertDialog cardDialog;
    private AlleTextView dialogCardText;
    private AlleTextView dialogCancelText;
    private AlleTextView dialogConfirmText;
    private EditText cardEdit;
    // UI - 有效期限 Dialog
    private AlertDialog dateDialog;
    private AlleTextView dialogSdateText;
    private AlleTextView dialogEdateText;
    // UI - 頭貼 Dialog
    private AlertDialog headshotDialog;
    // 日期篩選狀態
    private String searchStartDate;
    /**
     * yyyyMMdd bounds sent with searchGuardList. initComponents sets them to 30 days ago and
     * today; the date pickers replace them and reload the list.
     */
    private String searchEndDate;
    // RFID 相關
    private String rfidKeyOut = "";   // 卡片外觀碼（使用者輸入）
    private String rfidKey16 = "";   // 數位證內碼
    private String cardIds = "";    // 可使用卡片的 ID 字串（每個 ID 前加逗號）
    private String barcodeBuffer = "";    // 實體卡片掃描緩衝
    /**
     * soundPool is rebuilt in onResume and released in onPause. cardSoundId is reloaded with it
     * each time, because sound ids belong to one pool.
     */
    SoundPool soundPool;
    int cardSoundId;
    // 檔案/照片
    private File photoFile = null;
    private final boolean enabled = false;
    private String pendingMessage;
    /**
     * Carries the server path from the upload reply into the updateSolHeadshot success branch,
     * where it becomes picture. Deleting the headshot sets it to "" first.
     */
    private String uploadedPath;
    // 其他
    final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Registered in a field initializer, so registration happens while the activity is
     * constructed, before it starts, as AndroidX requires. The picked Uri goes to onPhotoPicked.
     */
    ActivityResultLauncher photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onPhotoPicked(uri));

    /**
     * 頭貼點擊 - 顯示頭貼管理 Dialog
     */
    private void showHeadshotDialog() {
        // A new dialog is inflated on every call and stored in headshotDialog so the shared click
        // handler can dismiss it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_guard_manage_headshot, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        headshotDialog = builder.create();
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.imageView);
        AlleTextView cancelText = (AlleTextView) dialogView.findViewById(R.id.tv_cancel);
        AlleTextView deleteText = (AlleTextView) dialogView.findViewById(R.id.tv_delete);
        AlleTextView editText = (AlleTextView) dialogView.findViewById(R.id.tv_edit);
        // 顯示現有頭貼或預設圖
        String pictureUrl;
        // Shows the current picture from the server base URL plus the stored relative path, or the
        // default icon when picture is blank.
        if (!StringUtil.isBlank(picture)) {
            pictureUrl = appGlobals.getTargetUrlBase().concat(picture);
            Glide.with(this).load(pictureUrl).into(dialogImage);
        } else {
            dialogImage.setImageResource(R.drawable.icon_account_default);
        }
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                // uploadedPath is cleared before an empty path is sent. The updateSolHeadshot
                // success branch copies uploadedPath into picture and shows the default icon for a
                // blank value.
                if (id == R.id.tv_delete) {
                    uploadedPath = "";
                    updateSolHeadshot("");
                } else if (id == R.id.tv_edit) {
                    showPhotoSourceDialog();
                }
                // Every button, cancel included, dismisses the dialog after its action.
                headshotDialog.dismiss();
            }
        };
        cancelText.setOnClickListener(onClick);
        deleteText.setOnClickListener(onClick);
        editText.setOnClickListener(onClick);
        headshotDialog.show();
    }

    // ==================== 功能方法 ====================

    /**
     * 開啟新增卡片頁
     */
    private void openAddCard() {
        // Reuses this activity's own Intent, so the add-card page receives the same person extras.
        // setClass changes that Intent object in place.
        Intent intent = this.getIntent();
        intent.setClass(this, GuardManageRecordAddCard.class);
        startActivity(intent);
    }

    /**
     * 啟動 NFC 讀卡 Fragment
     */
    private void startNfcReader() {
        // NFC is checked again here. NfcAdapter.getDefaultAdapter returns null on devices without
        // NFC, and the catch absorbs the resulting exception. commitAllowingStateLoss lets the
        // transaction go through even after state has been saved.
        boolean isNfcEnabled = false;
        try {
            isNfcEnabled = NfcAdapter.getDefaultAdapter(this).isEnabled();
            if (isNfcEnabled) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.NFCfragment, new CardReaderFragment(this));
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NFC 可用時啟動讀卡
     */
    private void setupNfc() {
        try {
            // The reader starts only when an adapter exists and is switched on. With NFC off,
            // cards can still be bound by QR scan or a keyboard reader.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                FrameLayout nfcLayout = (FrameLayout) findViewById(R.id.NFCfragment);
                startNfcReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化所有 View 元件與設定預設狀態
     */
    private void initComponents() {
        // The current user is fetched here because updateSol later reads the school year and
        // semester from userInfo.
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        progressDialog = new ProgressDialog(this);
        permissionChecker = new PermissionChecker(this);
        fileUtil = new FileUtil(this);

        // readIntentExtras must come before bindViews and setupToolbar, which read type, phone,
        // picture and the limit dates. showCardDialog must run before any card read, because
        // bindRfidKey writes to dialogCardText.
        readIntentExtras();
        bindViews();
        styleAddButton();
        setupToolbar();
        setupTabs();
        setupNfc();
        showCardDialog();
        setClickListeners();
        // 預設查詢區間：起日為 30 天前，迄日為今日
        searchStartDate = DateTools.addDays(DateTools.currentTimestamp(8), -30);
        // currentTimestamp(8) is parsed as yyyyMMdd in showDatePicker and bindViews, so both
        // search bounds use that form.
        searchEndDate = DateTools.currentTimestamp(8);
    }

    /**
     * 照片選取回調（ActivityResultContract）
     */
    private void onPhotoPicked(Uri uri) {
        // A null Uri means the picker was closed without a choice, and nothing is uploaded.
        // Otherwise FileUtil.getPath turns the Uri into a path, and the upload starts only when
        // that file exists.
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String filePath = FileUtil.getPath(this, uri);
            File file = new File(filePath);
            if (file.exists()) {
                AppLog.debug(tag, "file exist!");
                uploadPhoto(filePath);
            } else {
                showMessage("錯誤", "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Wired to the toolbar trash button, which setupToolbar attaches only for sol and vol.
     */
    private void onDeleteClick(View view) {
        showDeleteDialog();
    }

    /**
     * Shared one-button notice: it cannot be cancelled, closes only on confirm and has no
     * follow-up action.
     */
    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QR results come back under REQUEST_QRCODE, and the scan_code extra goes to bindRfidKey.
        // resultCode is not checked here, so only a null data Intent skips binding.
        if (requestCode == REQUEST_QRCODE) {
            if (data != null) {
                String scanCode = data.getStringExtra("scan_code");
                AppLog.debug(tag, "qrcode = " + scanCode);
                this.bindRfidKey(scanCode);
            }
        } else if (requestCode == 9981 && resultCode == RESULT_OK) {
            // 拍照完成回調
            if (photoFile != null) {
                // The camera branch needs RESULT_OK and the photoFile saved by
                // showPhotoSourceDialog. processPhoto runs on the file before its path is
                // uploaded.
                AppGlobals globals = AppGlobals.getInstance();
                AppLog.debug(tag, globals.getScreenWidth() + ", " + photoFile.getAbsolutePath());
                permissionChecker.processPhoto(photoFile);
                uploadPhoto(photoFile.getAbsolutePath());
            } else {
                showMessage("錯誤", "請重新嘗試");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key event; handling stays with the superclass.
        AppLog.debug(tag, String.valueOf(event));
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 顯示日期選擇 Dialog
     * 可用於查詢區間或人員效期的起訖日期
     *
     * @param fieldName 要更新的欄位（"sdate"/"edate"=查詢起訖日期, "limit_sdate"/"limit_edate"=效期起訖日期）
     */
    private void showDatePicker(String fieldName) {
        // The picker opens on today's date. currentTimestamp(8) is read as yyyyMMdd, and the month
        // is lowered by one because DatePickerDialog months run from 0 to 11.
        String today = DateTools.currentTimestamp(8);
        int year = Integer.parseInt(today.substring(0, 4));
        int month = Integer.parseInt(today.substring(4, 6)) - 1;
        int day = Integer.parseInt(today.substring(6, 8));
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                String ys = String.valueOf(y);
                String ms = String.valueOf(m + 1);
                String ds = String.valueOf(d);
                // m is 0-based, so m < 9 means a one-digit month: picking the third month gives m
                // = 2 and "03". Days below 10 get the same leading zero.
                if (m < 9) {
                    ms = "0" + ms;
                }
                if (d < 10) {
                    ds = "0" + ds;
                }
                // selectedDate is an 8-digit yyyyMMdd string. Search bounds reload the entry list
                // at once, while validity bounds only update the dialog labels and wait for its
                // confirm. A field name matching no case drops the date.
                String selectedDate = String.format("%s%s%s", ys, ms, ds);
                switch (fieldName) {
                    case "sdate":
                        searchStartDate = selectedDate;
                        loadGuardList();
                        break;
                    case "edate":
                        searchEndDate = selectedDate;
                        loadGuardList();
                        break;
                    case "limit_sdate":
                        dialogSdateText.setText(DateTools.formatDate(selectedDate, "YYY/MM/dd"));
                        limitStartDate = selectedDate;
                        break;
                    case "limit_edate":
                        dialogEdateText.setText(DateTools.formatDate(selectedDate, "YYY/MM/dd"));
                        limitEndDate = selectedDate;
                        break;
                }
            }
        };
        DatePickerDialog d = new DatePickerDialog(this, listener, year, month, day);
        d.show();
    }

    /**
     * 顯示有效期限設定 Dialog
     * 可修改人員效期的起訖日期
     */
    private void showDateRangeDialog() {
        // Rebuilt on each call. The date labels are kept in fields so showDatePicker can update
        // them after a pick.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_guard_manage_record2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        dateDialog = builder.create();
        LinearLayout sdateLayout = (LinearLayout) dialogView.findViewById(R.id.sdateLinear);
        LinearLayout edateLayout = (LinearLayout) dialogView.findViewById(R.id.edateLinear);
        dialogSdateText = (AlleTextView) dialogView.findViewById(R.id.sdateText);
        dialogEdateText = (AlleTextView) dialogView.findViewById(R.id.edateText);
        AlleTextView cancelText = (AlleTextView) dialogView.findViewById(R.id.cancelText);
        AlleTextView confirmText = (AlleTextView) dialogView.findViewById(R.id.confirmText);
        dialogSdateText.setText(DateTools.formatDate(limitStartDate, "YYY/MM/dd"));
        dialogEdateText.setText(DateTools.formatDate(limitEndDate, "YYY/MM/dd"));
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.sdateLinear:
                        showDatePicker("limit_sdate");
                        break;
                    case R.id.edateLinear:
                        showDatePicker("limit_edate");
                        break;
                    case R.id.cancelText:
                        dateDialog.dismiss();
                        break;
                    case R.id.confirmText:
                        // Confirm does nothing while either date is empty. daysBetween below 0
                        // means the end is before the start, and only an error is shown. Otherwise
                        // updateSol sends both dates, the dialog closes, and a successful reply
                        // finishes the activity.
                        if (!limitStartDate.equals("") && !limitEndDate.equals("")) {
                            long diff = DateTools.daysBetween(limitStartDate, limitEndDate);
                            if (diff < 0) {
                                String title = getString(R.string.notice);
                                String msg = "日期錯誤";
                                showMessage(title, msg);
                            } else {
                                updateSol();
                                dateDialog.dismiss();
                            }
                        }
                        break;
                }
            }
        };
        sdateLayout.setOnClickListener(onClick);
        edateLayout.setOnClickListener(onClick);
        cancelText.setOnClickListener(onClick);
        confirmText.setOnClickListener(onClick);
        dateDialog.show();
    }

    /**
     * 顯示照片來源選擇 Dialog（相機 / 圖片庫）
     */
    private void showPhotoSourceDialog() {
        // The option order fixes the which values below: 0 is the camera and 1 is the gallery.
        String[] options = new String[]{"相機", "圖片庫"};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        // takePhoto's returned file is kept in photoFile for the camera result in
                        // onActivityResult.
                        photoFile = permissionChecker.takePhoto();
                        break;
                    case 1:
                        // The gallery goes through photoPickerLauncher, so its result arrives in
                        // onPhotoPicked instead.
                        fileUtil.pickImage(photoPickerLauncher);
                        break;
                }
            }
        };
        new AlertDialog.Builder(this).setTitle("請選擇").setSingleChoiceItems(options, -1, listener).setNeutralButton("取消", null).show();
    }

    // ==================== 初始化 ====================

    /**
     * 批次綁定所有 View 事件
     */
    private void setClickListeners() {
        // 統一事件監聽器
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a request's progress dialog is showing, so a second
                // action cannot start on top of a pending call.
                if (progressDialog.isShowing()) return;
                switch (view.getId()) {
                    case R.id.date_startLinear:
                        showDatePicker("sdate");
                        break;
                    case R.id.date_endLinear:
                        showDatePicker("edate");
                        break;
                    case R.id.addText:
                        openAddCard();
                        break;
                    case R.id.card_limitText:
                        // Validity editing needs a person record; with solBasId 0 the click is
                        // dropped.
                        if (solBasId == 0) return;
                        showDateRangeDialog();
                        break;
                    case R.id.card_delete_all:
                        // cardIds holds ids each with a leading comma, such as ",7,12";
                        // substring(1) drops the first comma and sends "7,12". A blank string
                        // means no status "60" card was seen, so nothing happens.
                        if (!StringUtil.isBlank(cardIds)) {
                            new AlertDialog.Builder(GuardManageRecord.this)
                                    .setTitle("提示").setMessage("確定將所有卡片註銷?").setCancelable(false)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteCards(cardIds.substring(1));
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                        }
                        break;
                    case R.id.pictureImg:
                        // Only sol and vol people can change their headshot; other types ignore
                        // the tap.
                        if (!type.equals("sol") && !type.equals("vol")) return;
                        showHeadshotDialog();
                        break;
                }
            }
        };
        addText.setOnClickListener(onClick);
        startDateLayout.setOnClickListener(onClick);
        endDateLayout.setOnClickListener(onClick);
        limitText.setOnClickListener(onClick);
        deleteAllCard.setOnClickListener(onClick);
        pictureImage.setOnClickListener(onClick);
    }

    // ==================== UI 設定 ====================

    /**
     * 綁定記錄列表資料到 RecyclerView
     * 根據 tabIndex 決定顯示卡片列表或出入紀錄
     */
    private void bindRecords(JSONArray dataArray) throws JSONException {
        // Builds the row list and also appends the id of every status "60" item to cardIds, in the
        // comma-prefixed form the delete-all action expects.
        List dataList = new ArrayList();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            int id = item.optInt("id");
            String status = item.optString("status");
            if (status.equals("60")) {
                cardIds = cardIds.concat(String.format(",%s", id));
            }
            dataList.add(item);
        }
        // 卡片管理頁在列表尾端補上空白項目
        if (tabIndex == 0) {
            int minCards = 3;
            for (int i =  0; i < minCards; i++) {
                JSONObject empty = new JSONObject();
                empty.put("empty", true);
                dataList.add(empty);
            }
        }
        AppLog.debug(tag, "data = " + dataList);
        // The adapter and layout manager are recreated on every load, replacing whatever list the
        // previous tab left.
        adapter = new GuardRecordAdapter(this, dataList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 綁定所有 View 元件
     */
    private void bindViews() {
        pictureImage = (RoundedImageView) this.findViewById(R.id.pictureImg);
        nameText = (AlleTextView) this.findViewById(R.id.nameText);
        groupText = (AlleTextView) this.findViewById(R.id.groupText);
        phoneLayout = (LinearLayout) this.findViewById(R.id.phoneLinear);
        phoneText = (AlleTextView) this.findViewById(R.id.phoneText);
        limitText = (AlleTextView) this.findViewById(R.id.card_limitText);
        addText = (AlleTextView) this.findViewById(R.id.addText);
        startDateLayout = (LinearLayout) this.findViewById(R.id.date_startLinear);
        startDateText = (AlleTextView) this.findViewById(R.id.date_startText);
        endDateLayout = (LinearLayout) this.findViewById(R.id.date_endLinear);
        endDateText = (AlleTextView) this.findViewById(R.id.date_endText);
        noDataText = (AlleTextView) this.findViewById(R.id.noData);
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        dateLayout = (LinearLayout) this.findViewById(R.id.dateLayout);
        establishText = (AlleTextView) this.findViewById(R.id.establishText);
        deleteAllCard = (CardView) this.findViewById(R.id.card_delete_all);
        // 載入頭貼圖片
        String pictureUrl;
        // The picture source depends on type. req people load a fixed remote image named by idno,
        // with the default icon as placeholder. Other types use the stored picture path on the
        // server base, and a blank path falls back to the default icon.
        if (type.equals("req")) {
            pictureUrl = "https://subteacher.campus-portal.example/central/webapi/2020/public/DB2ADMIN/web-appparser/personal/" + idno + ".png";
            ((RequestBuilder) Glide.with(this).load(pictureUrl).placeholder(R.drawable.icon_account_default)).into(pictureImage);
        } else if (!StringUtil.isBlank(picture)) {
            pictureUrl = appGlobals.getTargetUrlBase().concat(picture);
            Glide.with(this).load(pictureUrl).into(pictureImage);
        } else {
            pictureImage.setImageResource(R.drawable.icon_account_default);
        }
        // 顯示電話（無電話則隱藏）
        if (phone.equals("")) {
            // An empty phone hides the whole row instead of showing a blank number.
            phoneLayout.setVisibility(View.GONE);
        } else {
            phoneText.setText(phone);
        }
        nameText.setText(teaName);
        // 顯示有效期限
        String limitStr = "";
        // With no end date, a person record shows a "no record" text, while a page without
        // solBasId hides the line. Otherwise the first 8 digits of the end date and of today are
        // compared as numbers. Because both are yyyyMMdd, numeric order matches calendar order,
        // and an earlier end date reads as expired.
        if (limitEndDate.equals("")) {
            if (solBasId > 0) {
                limitStr = "人員效期：尚無紀錄";
            } else {
                limitText.setVisibility(View.GONE);
            }
        } else {
            long endDateNum = Long.parseLong(limitEndDate.substring(0, 8));
            long todayNum = Long.parseLong(DateTools.currentTimestamp(8));
            limitStr = endDateNum < todayNum
                    ? "人員效期：已逾期"
                    : String.format("人員效期：%s", DateTools.formatDate(limitEndDate, "YYY/MM/dd"));
        }
        SpannableString spannable = new SpannableString(limitStr);
        // The underline and blue colour mark the text as clickable only when solBasId is set,
        // matching the check in setClickListeners.
        if (solBasId != 0) {
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, spannable.length(), 0);
        }
        limitText.setText(spannable);
        // 顯示建立者資訊
        ContactInfo contact = ContactRepository.getInstance(this).findById(conUser);
        // Name and date stay empty when conUser has no contact, and the line is hidden only when
        // both are empty.
        String contactName = "";
        String createDate = "";
        if (contact != null) {
            contactName = contact.getName();
            createDate = DateTools.formatDate(conTime, "YYY/MM/dd");
        }
        if ((contactName == null || contactName.equals("")) && createDate.equals("")) {
            establishText.setVisibility(View.GONE);
        } else {
            establishText.setText(String.format("%s 於%s建立", contactName, createDate));
        }
        // 顯示志工所屬組別（以 ID 轉換為組別名稱）
        if (type.equals("vol")) {
            // For volunteers, group holds comma-separated ids. Each id is looked up in a map built
            // from groupArray, and the names are joined with "、" in the order given, so "2,5"
            // shows the names of groups 2 and 5.
            HashMap groupMap = new HashMap();
            for (int j = 0; j < this.groupArray.length(); j++) {
                JSONObject groupItem = this.groupArray.optJSONObject(j);
                int savedi = groupItem.optInt("id");
                String savedtext = "";
                if (groupItem.has("group")) {
                    savedtext = groupItem.optString("group");
                }
                groupMap.put(String.valueOf(savedi), savedtext);
            }
            String[] groupIds = group.split(",");
            String groupStr = "";
            for (int k = 0; k < groupIds.length; k++) {
                String name = (String) groupMap.get(groupIds[k]);
                if (groupStr.equals("")) {
                    groupStr = name;
                } else {
                    groupStr = groupStr + "、" + name;
                }
            }
            groupText.setText(groupStr);
        }
    }

    /**
     * 建立數位證綁定 Dialog（QR Code 掃描、實體讀卡機輸入、外觀碼輸入）
     */
    private void showCardDialog() {
        // Built once from initComponents. The fields set here are reused by bindRfidKey and by the
        // confirm handler.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_guard_manage_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        cardDialog = builder.create();
        dialogCardText = (AlleTextView) dialogView.findViewById(R.id.cardText);
        cardEdit = (EditText) dialogView.findViewById(R.id.cardEdit);
        dialogCancelText = (AlleTextView) dialogView.findViewById(R.id.cancelText);
        dialogConfirmText = (AlleTextView) dialogView.findViewById(R.id.confirmText);
        // 按鈕點擊事件
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.cancelText) {
                    cardDialog.dismiss();
                    return;
                } else if (id == R.id.cardText) {
                    // 開啟 QR Code 掃描器
                    if (!PermissionUtil.requestPermissionsIfNeeded(GuardManageRecord.this, null, new String[]{"android.permission.CAMERA"}, null)) {
                        // The scanner starts only when requestPermissionsIfNeeded returns false
                        // for the camera permission. Its result returns through onActivityResult
                        // under REQUEST_QRCODE.
                        Intent intent = new Intent();
                        intent.setClass(GuardManageRecord.this, QRCodeScannerView.class);
                        startActivityForResult(intent, REQUEST_QRCODE);
                    }
                } else if (id == R.id.confirmText) {
                    // The typed outer code is stored before the check so the getRfidStatus reply
                    // can pass it to insertRfid. An empty rfidKey16 stops here with a prompt and
                    // leaves the dialog open.
                    rfidKeyOut = cardEdit.getText().toString();
                    if (rfidKey16.equals("")) {
                        showMessage("提示", "請先讀取數位證");
                        return;
                    }
                    // The dialog is dismissed right after sending; the outcome comes back in
                    // onSuccess2 under getRfidStatus.
                    checkRfidStatus(rfidKey16);
                    cardDialog.dismiss();
                    return;
                } else {
                    return;
                }
            }
        };
        dialogCardText.setOnClickListener(onClick);
        dialogCancelText.setOnClickListener(onClick);
        dialogConfirmText.setOnClickListener(onClick);
        // 點擊空白處取消編輯框焦點
        View layout = dialogView.findViewById(R.id.layout);
        // Tapping blank space moves focus off the text box. This matters because the key listener
        // below buffers reader input only while cardEdit does not have focus.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                cardEdit.clearFocus();
                dialogCardText.requestFocus();
                return true;
            }
        });
        // 實體讀卡機（鍵盤輸入）事件監聽
        cardDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                AppLog.debug("GuardManageAdd", "dispatchKeyEvent: " + event.toString() + ", focus: " + cardEdit.hasFocus());
                // Key-up events that carry a hardware scan code are treated as reader input while
                // the text box is unfocused. Characters collect in barcodeBuffer until Enter,
                // which binds the whole buffer, clears it and the text box, and vibrates for 100
                // ms.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getScanCode() > 0 && !cardEdit.hasFocus()) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        AppLog.debug(tag, "barcode = " + barcodeBuffer);
                        bindRfidKey(barcodeBuffer);
                        barcodeBuffer = "";
                        cardEdit.setText("");
                        // 震動回饋
                        Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(100);
                    } else {
                        // getUnicodeChar returns 0 for keys with no character, such as shift, so
                        // those keys add nothing.
                        char inputChar = (char) event.getUnicodeChar();
                        if (inputChar != 0) {
                            barcodeBuffer = barcodeBuffer + inputChar;
                        }
                    }
                }
                // Every event is still passed to the activity's dispatchKeyEvent, and its result
                // tells the dialog whether the key was consumed.
                return dispatchKeyEvent(event);
            }
        });
    }

    /**
     * 建立標籤頁（卡片管理 / 出入紀錄）
     * 透過 FunctionTag Fragment 顯示
     */
    private void setupTabs() {
        // Both branches create a FunctionTag with the two tab names and start index 0. add is used
        // when the container is empty, and replace when a fragment is already there.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FunctionTag tag = null;
        Fragment f = fragmentManager.findFragmentById(R.id.modeltabLayout);
        JSONArray array = new JSONArray();
        // The tab order must match the indices handled in onTabSelected: 0 for cards, 1 for
        // records.
        String[] tabs = {"卡片管理", "出入紀錄"};
        for (int i = 0; i < tabs.length; i++) {
            try {
                JSONObject item = new JSONObject();
                item.put("tagName", tabs[i]);
                array.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (f == null) {
            tag = FunctionTag.newInstance(array, 0);
            fragmentTransaction.add(R.id.modeltabLayout, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            tag = FunctionTag.newInstance(array, 0);
            fragmentTransaction.replace(R.id.modeltabLayout, tag);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * 建立頂部導航列（返回按鈕 + 標題 + 刪除按鈕）
     * 標題依據 type 決定
     */
    private void setupToolbar() {
        // The trash button is created for every type but attached only for sol and vol. req and
        // other types get just a back button and a title.
        NavigationBar navBar = NavigationBar.newInstance();
        View.OnClickListener backClick = (v) -> onBackClick(v);
        View.OnClickListener deleteClick = (v) -> onDeleteClick(v);
        float iconSize = this.getResources().getDimension(R.dimen.pic_size);
        float iconMargin = this.getResources().getDimension(R.dimen.margin_plus_half);
        ImageView left = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null,
                null, Color.WHITE, backClick);
        ImageView right = NavigationBar.createButton(this, R.drawable.icon_trashcan_white2, iconSize,
                iconSize, Color.WHITE, deleteClick);
        navBar.setLeftView(left);
        String title = "";
        if (this.type.equals("sol")) {
            navBar.setRightView(right, iconMargin);
            title = "常客管理";
        } else if (this.type.equals("vol")) {
            navBar.setRightView(right, iconMargin);
            title = "志工管理";
        } else if (this.type.equals("req")) {
            title = "外聘教師管理";
        } else {
            title = "人員管理";
        }
        navBar.setTitle(title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The same add-or-replace choice as setupTabs, so the bar is not stacked on an existing
        // fragment.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * 從 Intent 讀取 extras 參數
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing int extras default to 0, and missing string extras stay null.
        this.solBasId = intent.getIntExtra("solbasid", 0);
        this.reqOutId = intent.getIntExtra("reqoutid", 0);
        this.type = intent.getStringExtra("type");
        this.picture = intent.getStringExtra("picture");
        this.teaName = intent.getStringExtra("teaname");
        this.idno = intent.getStringExtra("idno");
        this.group = intent.getStringExtra("group");
        this.phone = intent.getStringExtra("phone");
        this.limitStartDate = intent.getStringExtra("limit_sdate");
        this.limitEndDate = intent.getStringExtra("limit_edate");
        this.conUser = intent.getStringExtra("con_user");
        this.conTime = intent.getStringExtra("con_time");
        try {
            // A JSONException from solsrgp is only printed, and groupArray is left unset.
            String jstext = intent.getStringExtra("solsrgp");
            this.groupArray = new JSONArray(jstext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定新增按鈕的樣式
     */
    private void styleAddButton() {
        ViewStyler.with(this).backgroundColor("#4b75af").shape(ViewStyler.OVAL).applyTo(addText);
    }

    /**
     * 記錄讀取到的卡片碼並更新顯示
     */
    void bindRfidKey(String rfidKey) {
        // The only place here that writes rfidKey16. It is called for QR results, the reader key
        // buffer and VibrateAndPlayRunnable. It only records the code; nothing is sent until the
        // card dialog's confirm.
        rfidKey16 = rfidKey;
        dialogCardText.setText("已成功綁定數位證");
    }

    /**
     * NFC 讀卡事件回調（實作 AbsentActionListener 介面）
     */
    @Override
    public void onCardRead(String scannedCode) {
        // Each read is handed to a new thread running RfidScanRunnable with this activity and the
        // scanned code.
        Thread vibrateAndPlayThread = new Thread(new RfidScanRunnable(this, scannedCode));
        vibrateAndPlayThread.start();
    }

    /**
     * 刪除單一卡片 API 請求
     */
    protected void deleteCard(int id) {
        // Sends a single id. deleteCards uses the same endpoint and tag with an "ids" list, so
        // both replies land in the delRfid branch of onSuccess2, which reloads the cards on
        // success.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "deleteRfid");
            param.put("id", id);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("delRfid", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/manage/delete", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void deleteCards(String ids) {
        // ids is the comma-separated list from the delete-all action, without its leading comma.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "deleteRfid");
            param.put("ids", ids);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("delRfid", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/manage/delete", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刪除常客/人員 API 請求
     */
    protected void deleteSol() {
        // Removes the whole person by solBasId; a successful reply closes this page.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "deleteSol");
            param.put("solbasid", solBasId);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("delSol", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/manage/delete", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查詢卡片列表 API 請求
     */
    protected void loadCards() {
        // Cards are fetched by idno. The reply arrives as getCard and goes through bindRecords,
        // which adds the placeholders.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getCardList");
            param.put("idno", idno);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("getCard", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/card/select", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查詢出入校記錄 API 請求（支援日期範圍篩選）
     */
    protected void loadGuardList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // The labels are refreshed from the search bounds before the request, so they show the
            // range just asked for.
            startDateText.setText(DateTools.formatDate(searchStartDate, "YYY/MM/dd"));
            endDateText.setText(DateTools.formatDate(searchEndDate, "YYY/MM/dd"));
            // Types other than sol, vol and req send an empty classify.
            String classify = "";
            if (type.equals("sol")) {
                classify = "01";    // 常客
            } else if (type.equals("vol")) {
                classify = "03";    // 志工
            } else if (type.equals("req")) {
                classify = "02";    // 外聘教師
            }
            JSONObject param = new JSONObject();
            param.put("method", "searchGuardList");
            param.put("classify", classify);
            param.put("key", idno);
            param.put("sdate", searchStartDate);
            param.put("edate", searchEndDate);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("getGuard", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/guard/select", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新頭貼路徑 API 請求
     */
    protected void updateSolHeadshot(String path) {
        try {
            // Used both with a new upload path and with "" to remove the picture. Its success
            // branch reads uploadedPath rather than this argument, so callers must set
            // uploadedPath to the same value first.
            JSONObject param = new JSONObject();
            param.put("method", "updateSolHeadshot");
            param.put("solbasid", solBasId);
            param.put("picture", path);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("updateSolHeadshot", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/manage/update", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 檢查卡片狀態 API 請求
     * @param cardKey16 數位證內碼
     */
    protected void checkRfidStatus(String cardKey16) {
        // The response decides whether
        // the insert needs user confirmation first.
        progressDialog.setMessage(getString(R.string.loading));
        // Uses the insert endpoint but only asks for status; binding happens in a later insertRfid
        // call with the same inner code.
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getRfidStatus");
            param.put("rfid_key16", cardKey16);
            param.put("name", teaName);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("getRfidStatus", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/manage/insert", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 綁定卡片 API 請求（插入記錄）
     * @param keyOut 卡片外觀碼
     * @param key16 數位證內碼
     */
    protected void insertRfid(String keyOut, String key16) {
        // Both solBasId and reqOutId are sent as read from the Intent, and the absent one goes as
        // 0. A positive reply value reloads the card list.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "insertRfid");
            param.put("solbasid", solBasId);
            param.put("reqoutid", reqOutId);
            param.put("rfid_keyout", keyOut);
            param.put("rfid_key16", key16);
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("insertRfid", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/manage/insert", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 標籤頁切換回調
     * @param idx 選中標籤頁索引（0=卡片管理, 1=出入紀錄）
     */
    @Override
    public void onTabSelected(int idx) {
        // The old rows are cleared before tabIndex changes and the matching request is sent. The
        // new adapter comes from bindRecords once the reply arrives. The delete-all card is hidden
        // on both tabs.
        adapter.clear();
        tabIndex = idx;
        switch (idx) {
            case 0:
                dateLayout.setVisibility(View.GONE);
                addText.setVisibility(View.VISIBLE);
                deleteAllCard.setVisibility(View.GONE);
                loadCards();
                break;
            case 1:
                dateLayout.setVisibility(View.VISIBLE);
                addText.setVisibility(View.GONE);
                deleteAllCard.setVisibility(View.GONE);
                loadGuardList();
                break;
        }
    }

    /**
     * 更新人員有效期限 API 請求
     */
    protected void updateSol() {
        // Sends the validity range chosen in the dialog plus the user's school year and semester;
        // success finishes the activity.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "updateSol");
            param.put("solbasid", solBasId);
            param.put("sdate", limitStartDate);
            param.put("edate", limitEndDate);
            param.put("seyear", userInfo.getSchoolYear());
            param.put("sesem", userInfo.getSemester());
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("updateSol", appGlobals.getTargetUrlBase(), "web-guard/service/oauth_data/manage/update", param, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上傳照片 API 請求
     * @param filePath 照片檔案路徑
     */
    protected void uploadPhoto(String filePath) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // Without a network, the spinner is closed and a toast is shown. Otherwise
            // UploadRequest sends the file at filePath, and the reply arrives as upload in
            // onSuccess2, which passes the stored path on to updateSolHeadshot.
            if (appGlobals.isNetworkAvailable(this)) {
                JSONObject param = new JSONObject();
                param.put("file", filePath);
                param.put("db", "false");
                param.put("file", "true");
                UploadRequest request = new UploadRequest(this);
                request.upload("upload", appGlobals.getTargetUrlBase(), "oauth_upload/service/web-appparser/appparser/save", param, appGlobals.getAccessToken(), filePath);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // ==================== 事件回調 ====================

    /**
     * 返回上一頁
     */
    public void goBack() {
        this.finish();
    }

    /**
     * 顯示刪除確認 Dialog
     */
    public void showDeleteDialog() {
        // Confirm calls deleteSol; cancel does nothing.
        new AlertDialog.Builder(this)
                .setTitle("提示").setMessage("確定要刪除此人員")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSol();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * API 請求成功回調
     */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject apiResult, JSONArray valueArray) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + valueArray + " extra = " + apiResult);
        // The spinner is closed before any branch, so the later dismiss calls inside the branches
        // have no further effect. apiName is the tag each request method passed.
        progressDialog.dismiss();
        switch (apiName) {
            case "getCard":
            case "getGuard":
                // Both list calls share this branch. The no-data text follows the raw reply
                // length, so an empty card tab still gets three placeholder rows.
                if (valueArray.length() > 0) {
                    noDataText.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
                bindRecords(valueArray);
                break;
            case "getRfidStatus":
                progressDialog.dismiss();
                // A value of "0" shows the server's msg, or an empty message if there is none, and
                // inserts only after the user confirms; any other value inserts at once.
                // rfidKeyOut and rfidKey16 are the fields set before checkRfidStatus.
                JSONObject object = valueArray.getJSONObject(0);
                if (object.optString("value").equals("0")) {
                    String message = "";
                    if (apiResult.has("msg")) message = apiResult.optString("msg");
                    new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insertRfid(rfidKeyOut, rfidKey16);
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                } else {
                    insertRfid(rfidKeyOut, rfidKey16);
                }
                break;
            case "insertRfid":
                progressDialog.dismiss();
                // A positive value means success and reloads the cards. Otherwise the server's
                // msg, or a default failure text, is shown.
                int value2 = valueArray.optJSONObject(0).optInt("value");
                if (value2 > 0) {
                    Toast.makeText(this, "綁定成功", Toast.LENGTH_SHORT).show();
                    loadCards();
                } else {
                    String message = (apiResult.has("msg")) ? apiResult.optString("msg") : "綁定失敗";
                    String title = getString(R.string.notice);
                    showMessage(title, message);
                }
                break;
            case "updateSol":
                progressDialog.dismiss();
                // Success here finishes the activity instead of refreshing it; delSol below does
                // the same.
                int value3 = valueArray.optJSONObject(0).optInt("value");
                if (value3 > 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String message = (apiResult.has("msg")) ? apiResult.optString("msg") : "綁定失敗";
                    String title = getString(R.string.notice);
                    showMessage(title, message);
                }
                break;
            case "delSol":
                progressDialog.dismiss();
                int value4 = valueArray.optJSONObject(0).optInt("value");
                if (value4 > 0) {
                    Toast.makeText(this, "註銷成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String message = (apiResult.has("msg")) ? apiResult.optString("msg") : "註銷失敗";
                    String title = getString(R.string.notice);
                    showMessage(title, message);
                }
                break;
            case "delRfid":
                progressDialog.dismiss();
                int value5 = valueArray.optJSONObject(0).optInt("value");
                if (value5 > 0) {
                    Toast.makeText(this, "註銷成功", Toast.LENGTH_SHORT).show();
                    loadCards();
                } else {
                    String message = (apiResult.has("msg")) ? apiResult.optString("msg") : "註銷失敗";
                    String title = getString(R.string.notice);
                    showMessage(title, message);
                }
                break;
            case "upload":
                progressDialog.dismiss();
                if (valueArray.length() > 0) {
                    JSONObject valueObject = valueArray.getJSONObject(0);
                    if (!valueObject.isNull("file_list")) {
                        JSONArray fileArray = valueObject.getJSONArray("file_list");
                        if (fileArray.length() > 0) {
                            JSONObject fileObject = fileArray.getJSONObject(0);
                            if (!fileObject.isNull("filefullpath")) {
                                String photoPath = fileObject.getString("filefullpath");
                                // Only the part from "/central" onward is kept, so a full path
                                // ending in "/central/a.png" leaves "/central/a.png", which is
                                // later prefixed with the server base when shown.
                                int position = photoPath.indexOf("/central");
                                uploadedPath = photoPath.substring(position);
                                updateSolHeadshot(uploadedPath);
                            }
                        }
                    }
                }
                break;
            case "updateSolHeadshot":
                progressDialog.dismiss();
                // picture takes uploadedPath, so the header and the next headshot dialog show the
                // new image, or the default icon after a delete.
                picture = uploadedPath;
                if (!StringUtil.isBlank(picture)) {
                    String pictureUrl = appGlobals.getTargetUrlBase().concat(picture);
                    Glide.with(this).load(pictureUrl).into(pictureImage);
                } else {
                    pictureImage.setImageResource(R.drawable.icon_account_default);
                }
                break;
        }
    }

    /**
     * API 請求失敗回調
     */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject apiResult) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + apiResult);
        try {
            progressDialog.dismiss();
            String message;
            // Uses the message field or a generic text, then drops everything up to the first
            // colon: "E1:Timeout" becomes "Timeout". With no colon, indexOf gives -1 and the whole
            // text stays.
            if (apiResult.has("message")) {
                message = apiResult.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            int index = message.indexOf(":");
            message = message.substring(index + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生命週期：暫停
     */
    @Override
    public void onPause() {
        super.onPause();
        // The pool is released on each pause and rebuilt in onResume.
        soundPool.release();
    }

    /**
     * 生命週期：建立
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        // The layout must be set before initComponents, whose findViewById calls need the content
        // view.
        setContentView(R.layout.activity_guard_manage_record);
        initComponents();
    }

    /**
     * 生命週期：顯示
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Allows up to three sounds at once on the system stream. The sound is loaded into each
        // new pool because sound ids are not shared between pools.
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
        cardSoundId = soundPool.load(this, R.raw.card, 1);
        // Cards are reloaded on every resume while the card tab is selected, so returning from the
        // add-card page shows newly bound cards.
        if (tabIndex == 0) {
            loadCards();
        }
    }
}
