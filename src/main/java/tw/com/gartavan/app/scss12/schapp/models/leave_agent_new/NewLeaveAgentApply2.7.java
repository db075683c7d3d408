package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.core.AppGlobals;
import app.core.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.api.LeaveAgentApi;

import app.helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.download.FileUtil;

import headshot.PermissionChecker;

import app.core2.AccountManager;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {

    private AlleTextView abroadStartDateText;

    private AlleTextView abroadEndDateText;

    private SwitchCompat abroadSwitch;

    private AlleTextView abroadAddFileText;

    private LinearLayout dayListLayout;

    private LinearLayout attachmentContainer;

    private AlleTextView detailText;

    private LinearLayout substituteLayout;

    private ImageView imageview_sign;

    private SubstituteAdapter adapter;

    private LinearLayout abroadFileLayout;

    private CheckBox confirmCheckBox2;

    private AlleTextView confirmButton;

    private CheckBox confirmCheckBox;

    private AlleTextView clearSubstituteButton;

    private CheckBox[] checkBoxArray;

    private AlertDialog dialog;

    private CheckBox checkBox;

    private AppGlobals apiClient;

    private CheckBox onlyShowAvailableCheckBox;

    private UserInfo userInfo;

    private RadioButton allDayRadio;

    private ProgressDialog loadingDialog;

    private RadioButton morningRadio;

    private ProgressDialog progressDialog;

    private RadioButton afternoonRadio;

    private LayoutInflater inflater;

    private RecyclerView attachRecycler;

    private PermissionChecker personSearcher;

    private LinearLayout contentLayout;

    private PersonAdapter attachAdapter;

    private FileUtil dialogHelper;

    private ViewStyler viewStyler;

    private float cornerRadius;

    private LinearLayout abroadDetailLayout;

    private float marginFull;

    private float marginPlusHalf;

    private ImageView accountImage;

    private CheckBox ignoreCheckBox;

    private AlleTextView nameText;

    private AlleTextView departmentText;

    private LinearLayout extraLayout;

    private CheckBox confirmCheck;

    private AlleTextView abroadText;

    private String amDetachMinute;

    private AlleTextView dayHourText;

    private EditText abroadMemoEdit;

    private String currentSubType;

    private AlleTextView addFileText;

    private AlleTextView firstPhotoText;

    private AlleTextView macReportFilenameText;

    private final String logTag;

    private Map extraParams;

    private ArrayList selectedPersons;

    private String searchKeyword;

    private ArrayList internalPersons;

    private ArrayList externalPersons;

    private Map colorMap;

    private JSONObject formData;

    private JSONObject detailJson;

    private JSONArray extraArray;

    private JSONArray cycleDateArray;

    private JSONArray cycleDates;

    private final int[] buttonColors;

    private boolean cycleEnabled;

    private String cycleWeekdays;

    private boolean altEssential;

    private final HashMap requestParams;

    private JSONArray attachmentArray;

    private JSONArray balanceArray;

    private JSONArray reasonArray;

    private JSONArray allReasonArray;

    private final String[] c14Options;

    private int checkedCount;

    private String pendingType;

    private List cardSelections;

    private final List allPersons;

    private int currentPage;

    private int choiceIndex;

    private JSONObject appConfig;

    private String firstPhotoPath;

    private String secondPhotoPath;

    private int attachmentCount;

    private String downloadFileName;

    private int loadedCount;

    private boolean editMode;

    private JSONObject defaultParams;

    androidx.activity.result.d_2 mediaPickerLauncher;

    private void showCycleSaveNotice() {
        // Confirming goes on to onEditClicked. Cancelling only closes the notice, so the user can
        // submit instead.
        StyledDialogBuilder.with(this)
                .setMessageText("週期假單若不提交，儲存後需個別提交假單\n點擊確定進行儲存或點擊取消並確認資料後直接進行提交")
                .setMessageGravity(Gravity.START)
                .setConfirmButton("確定", v -> onEditClicked(v)).setCancelButton("取消", null)
                .show();
    }

    /**
     * These static accessors give the anonymous listeners and other classes access to private
     * fields. Some return fields whose names differ from the accessor name.
     */
    static String getTeacherId(NewLeaveAgentApply2 r_2) {
        return r_2.amDetachMinute;
    }

    static JSONObject getPersonInfo(NewLeaveAgentApply2 r_2) {
        return r_2.detailJson;
    }

    private void showSubstituteDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_new_leave_agent_apply2_choose_substitute, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(v);
        dialog = builder.create();
        LinearLayout dialog_layout = v.findViewById(R.id.dialog_layout);
        RelativeLayout title_layout = v.findViewById(R.id.title_layout);
        AlleTextView textview_title = v.findViewById(R.id.textview_title);
        ImageView close_button = v.findViewById(R.id.close_button);
        LinearLayout content_layout = v.findViewById(R.id.content_layout);
        AlleTextView cancel_button = v.findViewById(R.id.cancel_button);
        AlleTextView internal_recruitment_button = v.findViewById(R.id.internal_recruitment_button);
        AlleTextView external_recruitment_button = v.findViewById(R.id.external_recruitment_button);
        EditText edittext_search_person = v.findViewById(R.id.edittext_search_person);
        AlleTextView search_button = v.findViewById(R.id.search_button);
        checkBox = v.findViewById(R.id.checkbox_is_substitute_tutor);
        allDayRadio = v.findViewById(R.id.radiobutton_allday);
        morningRadio = v.findViewById(R.id.radiobutton_morning);
        afternoonRadio = v.findViewById(R.id.radiobutton_afternoon);
        onlyShowAvailableCheckBox = v.findViewById(R.id.checkbox_only_show_can_substitute);
        attachRecycler = v.findViewById(R.id.personRecyclerView);
        // The adapter from a previous opening is dropped. Each opening builds its own list, and
        // the fields above are rebound to this dialog's views.
        attachAdapter = null;
        viewStyler.newStyle()
                .backgroundColor("#ffffff")
                .radius(10.0F)
                .applyTo(dialog_layout);
        viewStyler.newStyle()
                .backgroundColor("#007a9f")
                .radii(10.0F, 10.0F, 0.0F, 0.0F)
                .margin(marginPlusHalf)
                .applyTo(title_layout);
        viewStyler.newStyle()
                .backgroundColor("#007a9f")
                .radius(cornerRadius)
                .margin(marginFull)
                .applyTo(internal_recruitment_button);
        viewStyler.newStyle()
                .backgroundColorRes(R.color.white)
                .radius(cornerRadius)
                .stroke(1.0F, "#dcdcdc")
                .pressedStroke(1.0F, "#dcdcdc")
                .margin(marginFull)
                .applyToAll(new View[]{external_recruitment_button, edittext_search_person});
        viewStyler.newStyle()
                .backgroundColors("#05a392", "#058372")
                .radius(cornerRadius)
                .margin(marginFull)
                .applyTo(search_button);
        viewStyler.newStyle()
                .backgroundColors("#c1c1c1", "#a1a1a1")
                .radius(cornerRadius)
                .margin(marginFull)
                .applyTo(cancel_button);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rapid repeated taps are ignored before the button id is checked.
                if (!getLeaveData(NewLeaveAgentApply2.this).isFastClick()) {
                    int fetchId = view.getId();
                    if (fetchId == R.id.cancel_button || fetchId == R.id.close_button) {
                        getSubstituteDialog(NewLeaveAgentApply2.this).dismiss();
                    }
                }
            }
        };
        close_button.setOnClickListener(onClickListener);
        cancel_button.setOnClickListener(onClickListener);
        internal_recruitment_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The active tab is the one made non-clickable. The search button relies on this
                // to know which list to reload.
                internal_recruitment_button.setClickable(false);
                external_recruitment_button.setClickable(true);

                internal_recruitment_button.setTextColor(Color.WHITE);
                getSubmitHelper(NewLeaveAgentApply2.this)
                        .newStyle()
                        .backgroundColor("#007a9f")
                        .radius(getDaysTotal(NewLeaveAgentApply2.this))
                        .margin(getMinutesTotal(NewLeaveAgentApply2.this))
                        .applyTo(internal_recruitment_button);

                external_recruitment_button.setTextColor(Color.parseColor("#afafaf"));
                getSubmitHelper(NewLeaveAgentApply2.this)
                        .newStyle()
                        .backgroundColorRes(R.color.white)
                        .radius(getDaysTotal(NewLeaveAgentApply2.this))
                        .stroke(1.0F, "#dcdcdc")
                        .pressedStroke(1.0F, "#dcdcdc")
                        .margin(getMinutesTotal(NewLeaveAgentApply2.this))
                        .applyTo(external_recruitment_button);

                // 取得校內老師
                getInternalPersons(NewLeaveAgentApply2.this).clear();
                // The search box text is passed to setStartDate before the reload, so the list is
                // filtered by the current keyword.
                setStartDate(NewLeaveAgentApply2.this, edittext_search_person.getText().toString());
                loadInternalTeachers();

            }
        });
        external_recruitment_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                internal_recruitment_button.setClickable(true);
                external_recruitment_button.setClickable(false);

                external_recruitment_button.setTextColor(Color.WHITE);
                getSubmitHelper(NewLeaveAgentApply2.this)
                        .newStyle()
                        .backgroundColor("#007a9f")
                        .radius(getDaysTotal(NewLeaveAgentApply2.this))
                        .margin(getMinutesTotal(NewLeaveAgentApply2.this))
                        .applyTo(external_recruitment_button);

                internal_recruitment_button.setTextColor(Color.parseColor("#afafaf"));
                getSubmitHelper(NewLeaveAgentApply2.this)
                        .newStyle()
                        .backgroundColorRes(R.color.white)
                        .radius(getDaysTotal(NewLeaveAgentApply2.this))
                        .stroke(1.0F, "#dcdcdc")
                        .pressedStroke(1.0F, "#dcdcdc")
                        .margin(getMinutesTotal(NewLeaveAgentApply2.this))
                        .applyTo(internal_recruitment_button);

                // 取得外聘老師
                getExternalPersons(NewLeaveAgentApply2.this).clear();
                setStartDate(NewLeaveAgentApply2.this, edittext_search_person.getText().toString());
                loadExternalTeachers();

            }
        });
        onlyShowAvailableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPersonAdapter(NewLeaveAgentApply2.this).i();
            }
        });
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search re-runs the click of whichever tab is active. This clears that list and
                // reloads it with the new keyword.
                if (!internal_recruitment_button.isClickable()) {
                    internal_recruitment_button.callOnClick();
                    return;
                }
                if (!external_recruitment_button.isClickable()) {
                    external_recruitment_button.callOnClick();
                }
            }
        });

        dialog.show();
        // The window background is made transparent so that the rounded corners of dialog_layout
        // show. The window size can only be set after show().
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is 90% of the screen width and as tall as its content.
        dialog.getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        // 預設是顯示校內
        internal_recruitment_button.callOnClick();
    }


    private void showNoticeDialog(
            String title,
            String message
    ) {
        // A blank title falls back to the generic notice string.
        StyledDialogBuilder.with(this).setTitle(StringUtil.isBlank(title)
                        ? getString(R.string.notice) : title)
                .setMessageText(message)
                .setMessageGravity(Gravity.START)
                .setConfirmButton("我已閱讀", null)
                .show();
    }

    static int getTotalMinutes(NewLeaveAgentApply2 r_2) {
        return r_2.checkedCount;
    }

    static JSONArray getItemsArray(NewLeaveAgentApply2 r_2) {
        return r_2.extraArray;
    }

    private void resetDurationViews() {
        attachmentContainer.removeAllViews();
        // Both arrays are replaced with new empty arrays rather than cleared. Any earlier
        // reference to them keeps the old contents.
        cycleDateArray = new JSONArray();
        cycleDates = new JSONArray();
        // The total shows zero until dates are added again.
        dayHourText.setText("0日 0小時 0分");
        substituteLayout.setVisibility(View.GONE);
    }

    private void showErrorDialog(
            String dialogTitle,
            String messageStr
    ) {
        // Any exception while building or showing the dialog is printed, not rethrown. The dialog
        // cannot be dismissed by tapping outside it.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(messageStr)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static CheckBox getIgnoreCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.ignoreCheckBox;
    }

    static JSONArray getBalanceArray(NewLeaveAgentApply2 r_2) {
        return r_2.balanceArray;
    }

    private void resetAbroadViews() {
        extraLayout.setVisibility(View.GONE);
        abroadText.setVisibility(View.GONE);
        confirmCheck.setChecked(false);
        // The abroad config is replaced with an empty object, and both attachment paths and labels
        // are cleared with it.
        appConfig = new JSONObject();
        clearPhotoPaths();
    }

    private void syncSelectAllCheckBox() {
        boolean allSelected = true;
        // The select-all box is checked only when every weekday box is checked. With an empty
        // array it ends up checked.
        for (CheckBox checkBox : checkBoxArray) {
            if (!checkBox.isChecked()) {
                allSelected = false;
                break;
            }
        }
        confirmCheckBox.setChecked(allSelected);
    }

    static CheckBox getNotifyCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.confirmCheck;
    }

    static ArrayList getSelectedPersons(NewLeaveAgentApply2 r_2) {
        return r_2.selectedPersons;
    }

    private void clearPhotoPaths() {
        // Both paths become empty strings rather than null, so later isBlank checks treat them as
        // unset.
        firstPhotoPath = "";
        secondPhotoPath = "";
        resetFileView(firstPhotoText);
        resetFileView(macReportFilenameText);
    }

    static AlertDialog getSubstituteDialog(NewLeaveAgentApply2 r_2) {
        return r_2.dialog;
    }

    static SubstituteAdapter getSubstituteAdapter(NewLeaveAgentApply2 r_2) {
        return r_2.adapter;
    }

    // Called when one of the nine startup requests finishes
    private void onLoadStep() {
        // The loading dialog closes only when exactly nine startup requests have reported back. In
        // edit mode the form is filled at that point, so populateForm runs after every lookup it
        // may read has loaded. Further calls past nine do nothing.
        loadedCount++;
        // The count is compared with ==, so each startup request must call onLoadStep once. If one
        // never reports, the dialog stays up and the form is never filled.
        if (loadedCount == 9) {
            if (editMode) {
                populateForm();
            }
            loadingDialog.dismiss();
        }
    }

    static List getSelectedSubstitutes(NewLeaveAgentApply2 r_2) {
        return r_2.cardSelections;
    }

    static ImageView getSignatureImage(NewLeaveAgentApply2 r_2) {
        return r_2.imageview_sign;
    }

    private void removeAttachment(String date, View view) {
        attachmentContainer.removeView(view);
        // The two arrays key the same date under different fields, start_date in one and date in
        // the other. Both must be filtered, or the total recalculated next would still count the
        // removed date.
        cycleDateArray = filterArrayByValue(cycleDateArray, "start_date", date);
        cycleDates = filterArrayByValue(cycleDates, "date", date);
        updateTotalDuration();
    }

    static List getAllPersons(NewLeaveAgentApply2 r_2) {
        return r_2.allPersons;
    }

    static SwitchCompat getAbroadSwitch(NewLeaveAgentApply2 r_2) {
        return r_2.abroadSwitch;
    }

    private void readIntentData() {
        Intent intent = getIntent();

        // With no "data" extra, or a blank one, the screen stays in create mode and formData is
        // left untouched.
        String obj2 = intent.hasExtra("data")
                ? intent.getStringExtra("data") : "";
        if (StringUtil.isBlank(obj2)) {
            return;
        }

        try {
            // editMode is set before parsing. A non-blank extra therefore marks edit mode even if
            // the JSON fails to parse.
            editMode = true;
            formData = new JSONObject(obj2);
            // optString returns an empty string when "c14" is absent, so pendingType is never null
            // here.
            pendingType = formData.optString("c14");
            AppLog.log(logTag, "編輯假單 pubparams = " + formData);
        } catch (JSONException e_2) {
            e_2.printStackTrace();
        }
    }

    static PersonAdapter getPersonAdapter(NewLeaveAgentApply2 r_2) {
        return r_2.attachAdapter;
    }

    static int getTotalCount(NewLeaveAgentApply2 r_2) {
        return r_2.choiceIndex;
    }

    private void setAttachmentFile(String path, boolean isFirst) {
        // Images are not limited by size
        if (!isImageFile(path)) {
            File file = new File(path);
            // 10 MB
            if (file.exists() && file.length() > 10485760L) {
                showErrorDialog(getString(R.string.notice), "附件上限為10MB");
                return;
            }
        }
        // lastIndexOf returns -1 when there is no "/", so a bare file name is used whole.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        // The first slot fills firstPhotoText and the second fills macReportFilenameText. Each
        // slot keeps only its latest path.
        if (isFirst) {
            firstPhotoPath = path;
            setPlainText(firstPhotoText, fileName);
            return;
        }
        secondPhotoPath = path;
        setPlainText(macReportFilenameText, fileName);
    }

    private void requestGoAbroadNotice(String nation) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject object = new JSONObject();
            // A teacher id that is not numeric throws inside the try and is only logged.
            object.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            object.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            // Only the exact value "港澳" uses the separate notice endpoint. Every other nation gets
            // the general one.
            if ("港澳".equals(nation)) {
                api.getGoAbroadMacNotice(apiClient.getApiUrl(), object, apiClient.getToken());
                return;
            }
            api.getGoAbroadNotice(apiClient.getApiUrl(), object, apiClient.getToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_getGoAbroadMacNotice failed", e);
        }
    }

    static CheckBox getSubstituteTutorCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.checkBox;
    }

    static int getCurrentPage(NewLeaveAgentApply2 r_2) {
        return r_2.currentPage;
    }

    private void init() {
        apiClient = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getUserInfo();
        (progressDialog = new ProgressDialog(this)).setCancelable(false);
        // This dialog is shown before loadReqClassify and loadDefaults start the requests counted
        // in onLoadStep. It is separate from progressDialog, which is made non-cancelable for the
        // shorter per-action requests.
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        dialogHelper = new FileUtil(this);
        personSearcher = new PermissionChecker(this);
        viewStyler = ViewStyler.get(this);
        // This must run before the startup requests so that editMode and formData are already set
        // when onLoadStep reaches nine.
        readIntentData();
        bindViews();
        applyThemeColors();
        bindClickListeners();
        setupNavigation();
        updateVisibilityByType();
        nameText.setText(userInfo.getName());
        departmentText.setText(userInfo.getDepartment());
        String photoPath = userInfo.getPhotoPath();
        if (!StringUtil.isBlank(photoPath)) {
            String photoUrl = apiClient.getApiUrl() + photoPath;
            Glide.with(this).load(photoUrl)
                    .h(R.drawable.icon_account_default).into(accountImage);
        }
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        defaultParams = ApiResultHelper.getDefaultParams();
        setupDatePickers();
        setupDetailViews();
        setupListeners();
        setupSpinners();
        loadReqClassify();
        loadDefaults();
    }

    private void requestRegRule(String nation) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject object = new JSONObject();
            object.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            // Unlike the notice request, this one sends the nation to the server.
            object.put("nation", nation);
            object.put("angular", "1");
            new LeaveAgentApi(this).getGoAbroadRegRule(apiClient.getApiUrl(), object, apiClient.getToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_getGoAbroadRegRule failed", e);
        }
    }

    static CheckBox getOnlyShowAvailableCheckBox(NewLeaveAgentApply2 r_2) {
        return r_2.onlyShowAvailableCheckBox;
    }

    static int getAttachmentCount(NewLeaveAgentApply2 r_2) {
        return r_2.attachmentCount;
    }

    private boolean isImageFile(String absolutePath) {
        // Blank paths count as non-images. Matching is on the lower-cased extension only, so
        // ".JPG" qualifies.
        if (StringUtil.isBlank(absolutePath)) {
            return false;
        }
        String s_3 = absolutePath.toLowerCase();
        return s_3.endsWith(".jpg")
                || s_3.endsWith(".jpeg")
                || s_3.endsWith(".png")
                || s_3.endsWith(".gif")
                || s_3.endsWith(".webp")
                || s_3.endsWith(".heic")
                || s_3.endsWith(".bmp");
    }

    static RadioButton getAfternoonRadio(NewLeaveAgentApply2 r_2) {
        return r_2.afternoonRadio;
    }

    static AlleTextView getStartTimeText(NewLeaveAgentApply2 r_2) {
        return r_2.abroadAddFileText;
    }

    /**
     * Only the first view is removed. The second argument is not used.
     */
    private void onAttachmentRemoved(String date, View view1, View view2) {
        removeAttachment(date, view1);
    }

    static RadioButton getAllDayRadio(NewLeaveAgentApply2 r_2) {
        return r_2.allDayRadio;
    }

    static AlleTextView getLeaveDaysText(NewLeaveAgentApply2 r_2) {
        return r_2.abroadEndDateText;
    }

    private void openDownloadedFile(String savePath) {
        Toast.makeText(this, "下載完成", Toast.LENGTH_LONG).show();
        AppLog.log(logTag, "download path = " + savePath);
        // From Android 10 on, savePath is parsed as a content Uri. Older versions convert it to a
        // File first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileUtil.openUri(this, Uri.parse(savePath));
            return;
        }
        try {
            File savePath2 = FileUtil.toFile(savePath);
            FileUtil.openFile(this, savePath2);
        } catch (IOException e_2) {
            AppLog.error(logTag, "open downloaded file failed", e_2);
        }
    }

    static RadioButton getMorningRadio(NewLeaveAgentApply2 r_2) {
        return r_2.morningRadio;
    }

    static AlleTextView getReasonText(NewLeaveAgentApply2 r_2) {
        return r_2.abroadStartDateText;
    }

    private void onMediaPicked(Uri uri) {
        // A null uri means the picker closed without a choice, and that is only logged.
        if (uri != null) {
            AppLog.log("PhotoPicker", "Selected URI: " + uri);
            String path = FileUtil.getPath(this, uri);
            // A path that does not point to an existing file is reported as an error and no
            // attachment view is added.
            if (new File(path).exists()) {
                addAttachmentView(path);
                return;
            }
            showErrorDialog(getString(R.string.error), "找不到檔案");
            return;
        }
        AppLog.log("PhotoPicker", "No media selected");
    }

    private void requestDownloadFile(String fileKey, String fileName) {
        // Requests are ignored while a load is in progress, so repeated taps start only one
        // download.
        if (!progressDialog.isShowing()) {
            try {
                // The name is kept for the download callback, which runs after this method
                // returns.
                downloadFileName = fileName;
                String eid = formData.optString("eid");
                // eid is preferred. The record's id is used only when eid is blank.
                String leaveId = StringUtil.isBlank(eid) ? formData.optString("id") : eid;
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                JSONObject object = new JSONObject();
                object.put("eid", leaveId);
                object.put("file_key", fileKey);
                new LeaveAgentApi(this).getReqleaveDownload(apiClient.getApiUrl(), object, apiClient.getToken());
            } catch (Exception e) {
                AppLog.error(logTag, "webapi_getReqleaveDownload failed", e);
            }
        }
    }

    static ArrayList getExternalPersons(NewLeaveAgentApply2 r_2) {
        return r_2.externalPersons;
    }

    static AlleTextView getDetailText(NewLeaveAgentApply2 r_2) {
        return r_2.detailText;
    }

    private void onAbroadToggled(View view) {
        // Turning cycle mode on clears every weekday box, the select-all box and the chosen
        // weekdays. It also empties both date arrays, so no old dates carry over.
        if (abroadSwitch.isChecked()) {
            cycleEnabled = true;
            dayListLayout.setVisibility(View.VISIBLE);
            cycleWeekdays = "";
            confirmCheckBox.setChecked(false);
            for (CheckBox box : checkBoxArray) {
                box.setChecked(false);
            }
            resetDurationViews();
            return;
        }
        // Turning cycle mode off resets the selections, then checks the dates again for
        // overlapping leave.
        resetSelections();
        checkDuplicateLeave();
    }

    static ArrayList getInternalPersons(NewLeaveAgentApply2 r_2) {
        return r_2.internalPersons;
    }
}
