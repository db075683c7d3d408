/*
 * Lists a student's clinic follow-up notices and runs the upload of a photographed reply slip for
 * one notice. For the "par" role it first loads per-student counts into a horizontal tab strip,
 * auto-selects the first student with notices, and loads that student's list; other roles load one
 * list straight from the intent's "stdid". Uploading is a chain of callbacks: choose a notice,
 * take or pick a photo, compress it, get an upload token, post the file, attach it to the notice,
 * ask for recognition, then open a receipt web page. That chain shares `currentClinic`,
 * `cameraFile` and one progress dialog, which each failure path must dismiss. When the receipt
 * page returns, the list is reloaded, and result code 100 restarts the attach dialog for the same
 * notice.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import app.clinic.ClinicSendFormDialog;
import app.clinic.LoveClinicHelper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import api.client.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import user.RoleInfo;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.RoleRepository;

import app.crypto.CryptoHelper;

import headshot.ImagePreviewDialog;
import headshot.PermissionChecker;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;

import app.download.FileUtil;

import app.health.HealthUtil;

import app.date.DateTools;

import user.UserInfo;

public class ClinicListActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps only the simple class name, the text after the last '.', for use as the log tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private RecyclerAdapter itemAdapter;
    private ConstraintLayout adLayout;
    private ImageView adImage, adCloseButton;
    private CheckBox adConfirmCheckBox;
    private RecyclerView tabRecyclerView;
    private RecyclerAdapter tabAdapter;
    private ProgressDialog progressDialog;
    private PermissionChecker permissionChecker;
    private FileUtil fileUtil;
    /**
     * Maps a student id, stored as an Integer, to that student's name; filled only for parent
     * roles in loadStudentCounts and read by bindTabItem.
     */
    private Map classNames = new HashMap();
    /**
     * Maps a library name, the "v" field of a clinic_count row, to that whole row; only rows whose
     * count "c" is above zero are kept, for openEduMap to pass on.
     */
    private Map clinicLibs = new HashMap();
    /**
     * Photo file returned by the camera helper; the 9981 result reads it, and deleteTempFiles
     * always resets it to null.
     */
    private File cameraFile;
    /**
     * Notice whose reply slip is being uploaded; set by showAttachDialog and read by attachPhoto
     * and the 9990 result.
     */
    private JSONObject currentClinic;
    /**
     * Tab rows for parents: one JSONObject per student whose clinicUuids array is not empty, with
     * an "isSelect" flag on at most one row.
     */
    private List stdClinicList = new ArrayList();


    /**
     * Gallery picker registered as a field initializer so it exists before the activity starts;
     * PickVisualMedia hands the callback null when the user picks nothing.
     */
    private final ActivityResultLauncher photoPicker =
            registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> {
                        handlePickedUri(uri);
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_list);
        // Registers this activity with the app-wide instance before initialize reads the same
        // singleton.
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Camera result: the photo goes to the gallery helper and then into the same
        // compress-and-upload path the gallery pick uses, flagged as a camera file so the original
        // is deleted afterwards.
        if (requestCode == 9981 && resultCode == RESULT_OK) {
            if (cameraFile != null) {
                //加入相簿
                permissionChecker.processPhoto(cameraFile);
                compressAndUpload(cameraFile.getAbsolutePath(), true);
            } else {
                StyledDialogBuilder.with(this)
                        .setTitle(getString(R.string.error))
                        .setMessageText("請重新嘗試")
                        .show();
            }
        } else if (requestCode == 9990) {
            reloadSelectedCategory();
            // Result code 100 from the receipt page reopens the camera/gallery choice for the
            // notice still held in currentClinic.
            if (resultCode == 100 && currentClinic != null) {
                showAttachDialog(currentClinic);
            }
        }
    }

    /**
     * First upload step: asks the clinic service for a one-time upload token, then hands the
     * compressed file to uploadFile. Every failure dismisses the progress dialog and removes the
     * temp files, because nothing later in the chain will.
     */
    private void uploadPhoto(File file, boolean isCamera) {
        try {
            String method = "POST";
            String api = String.format("%s/subClinicPhoto/r/upload_token", LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}"));
            ApiRequest apiRequest = new ApiRequest(appGlobals.getTargetUrlBase(), api)
                    .setAccessToken(appGlobals.getAccessToken());
            apiRequest.executeSyit(method, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject dataObject) {
                    // The token is read from the first array element; an empty array or missing
                    // field gives "" and takes the blank branch below.
                    String token = response.length() > 0 ?
                            response.optJSONObject(0).optString("token", "")
                            : "";
                    if (StringUtil.isBlank(token)) {
                        AppLog.error(logTag, "upload_token 回應無 token = " + response);
                        progressDialog.dismiss();
                        deleteTempFiles(file, isCamera);
                        showError("取得上傳權杖失敗，請重新嘗試");
                        return;
                    }
                    uploadFile(token, file, isCamera);
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "upload_token = " + error);
                    progressDialog.dismiss();
                    deleteTempFiles(file, isCamera);
                    showError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            deleteTempFiles(file, isCamera);
        }
    }

    /**
     * Asks a search service for clinic counts per library; the reply arrives in onSuccess2 under
     * the name "clinic_count" and fills clinicLibs.
     */
    private void requestClinicCount() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", "getClinicPortalLib");
            new ApiRequest3(this)
                    .request("clinic_count", appGlobals.getTargetUrlBase()
                            , "web-schsearch/service/oauth_data/sight/select", payload, appGlobals.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared error handler for ApiRequest3 calls. The text after the first ':' is shown, e.g.
     * "E01:timeout" shows "timeout"; with no colon indexOf gives -1, so the whole message is kept.
     */
    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        try {
            progressDialog.dismiss();
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(message)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject para, JSONArray response) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + response + " extra = " + para);

        switch (ApiName) {
            case "clinic_count":
                // The map is cleared first so a repeat reply replaces, not merges, the earlier
                // libraries.
                clinicLibs.clear();
                if (response.length() > 0) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.optJSONObject(i);
                        String count = jsonObject.optString("c");
                        String lib = jsonObject.optString("v");

                        // Only libraries with a positive count are stored, so openEduMap finds
                        // nothing for a library with zero clinics and sends an empty list.
                        if (Integer.parseInt(count) > 0) {
                            clinicLibs.put(lib, jsonObject);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds helpers and views, then picks the data path by role; findViews must run before either
     * load, since the load callbacks write into its adapters.
     */
    private void initialize() {
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        permissionChecker = new PermissionChecker(this);
        fileUtil = new FileUtil(this);

        findViews();
        setupNavigationBar();

        String role = userInfo.getRole();
        // Parents see the student tab strip, whose reply loads the first student's list; other
        // roles load their own list directly, with 0 as stdid when the intent has none.
        if ("par".equals(role)) {
            tabRecyclerView.setVisibility(View.VISIBLE);
            loadStudentCounts();
        } else {
            loadClinicList(userInfo.getSchoolNo(), getIntent().getIntExtra("stdid", 0));
        }

        String web_edumap = HealthUtil.getSettingValue(this, "web-edumap");
        // The library counts are requested only when the "web-edumap" setting parses to a number
        // above zero; a blank setting skips the parse.
        if (!StringUtil.isBlank(web_edumap) && Integer.parseInt(web_edumap) > 0) {
            requestClinicCount();
        }

        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // The ad panel shows by default; onAdCheckChanged stores false here once the user ticks
        // the confirm box.
        boolean show_clinic_ad = sharedPreference.getBoolean("show_clinic_ad", true);
        adLayout.setVisibility(!show_clinic_ad ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the parent's students as two comma-separated lists in matching order, ids and school
     * numbers. Only roles of type "par" are included, and their names are cached in classNames for
     * the tab labels.
     */
    private void loadStudentCounts() {
        try {
            classNames.clear();
            String stdids = "";
            String schnos = "";
            List<RoleInfo> stdlist = RoleRepository.getInstance().getRoles();

            for (RoleInfo student : stdlist) {
                if ("par".equals(student.getRoleType())) { // 家長身分
                    stdids += student.getStdId() + ",";
                    schnos += student.getSchoolNo() + ",";
                    classNames.put(Integer.valueOf(student.getStdId()), student.getStdName());
                }
            }

            // Drops the trailing comma: ids 101 and 102 give "101,102," and then "101,102". With
            // no parent roles both stay "".
            stdids = StringUtil.isBlank(stdids) ? "" : stdids.substring(0, stdids.length() - 1);
            schnos = StringUtil.isBlank(schnos) ? "" : schnos.substring(0, schnos.length() - 1);
            AppLog.debug(logTag, "stdids = " + stdids);
            AppLog.debug(logTag, "schnos = " + schnos);
            JSONObject payload = new JSONObject();
            payload.put("stdids", stdids);
            payload.put("schnos", schnos);

            String method = "GET";
            String api = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/list/r/std_clinic_count");
            ApiRequest apiRequest = new ApiRequest(appGlobals.getTargetUrlBase(), api)
                    .setPayload(payload)
                    .setAccessToken(appGlobals.getAccessToken());

            apiRequest.executeSyit(method, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject dataObject) {
                    AppLog.debug("API_SUCCESS", "std_clinic_form_count = " + response.toString());
                    try {
                        // Students with an empty clinicUuids array get no tab; the first student
                        // that does get one is marked selected and has its list loaded at once, so
                        // the tab strip and the list start out in step.
                        stdClinicList.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject data = response.optJSONObject(i);
                            JSONArray clinicUuids = data.optJSONArray("clinicUuids");
                            // optJSONArray returns null when the field is absent, so each row is
                            // expected to carry a clinicUuids array.
                            if (clinicUuids.length() > 0) {
                                if (stdClinicList.isEmpty()) {
                                    data.put("isSelect", true);
                                    int stdid = data.optInt("stdid");
                                    String schno = data.optString("schno");
                                    loadClinicList(schno, stdid);
                                }
                                stdClinicList.add(data);
                            }
                        }
                        tabAdapter.setData(stdClinicList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "std_clinic_form_count = " + error);
                    StyledDialogBuilder.with(ClinicListActivity.this)
                            .setTitle(ClinicListActivity.this.getString(R.string.error))
                            .setMessageText(error)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the notices for one student at one school and replaces the whole list through the
     * adapter; both the tabs and the receipt-page return call this.
     */
    private void loadClinicList(String schno, int stdid) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("schno", schno);
            payload.put("stdid", stdid);

            String method = "GET";
            String api = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/list/r/std_clinic_list");
            ApiRequest apiRequest = new ApiRequest(appGlobals.getTargetUrlBase(), api)
                    .setPayload(payload)
                    .setAccessToken(appGlobals.getAccessToken());

            apiRequest.executeSyit(method, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject dataObject) {
                    AppLog.debug("API_SUCCESS", "std_clinic_list = " + response.toString());
                    try {
                        itemAdapter.setData(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "std_clinic_list = " + error);
                    StyledDialogBuilder.with(ClinicListActivity.this)
                            .setTitle(ClinicListActivity.this.getString(R.string.error))
                            .setMessageText(error)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one student tab: every tab after the first gets a left margin, and the selected tab
     * swaps text and background colours so it reads as filled.
     */
    private void bindTabItem(ItemHolder itemHolder, JSONObject jsonObject, int i) {
        try {
            LinearLayout layout = (LinearLayout) itemHolder.getView(R.id.layout);
            AlleTextView tv_name = (AlleTextView) itemHolder.getView(R.id.tv_name);
            AlleTextView tv_count = (AlleTextView) itemHolder.getView(R.id.tv_count);

            boolean isSelect = jsonObject.optBoolean("isSelect", false);
            String schno = jsonObject.optString("schno");
            int stdid = jsonObject.optInt("stdid");
            JSONArray clinicUuids = jsonObject.optJSONArray("clinicUuids");
            // classNames is keyed by Integer, so the int stdid autoboxes to an equal key; a
            // student missing from the map shows a null name.
            String name = (String) classNames.get(stdid);
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            layoutParams.leftMargin = i > 0 ? (int) getResources().getDimension(R.dimen.margin_plus_half) : 0;
            layout.setLayoutParams(layoutParams);

            String txColor = "#14839B";
            String bgColor = "#FFFFFF";
            String badgeBg = "#04637B";
            String badgeTx = "#E8E8E8";
            if (isSelect) {
                txColor = "#FFFFFF";
                bgColor = "#14839B";
                badgeBg = "#E8E8E8";
                badgeTx = "#04637B";
            }

            ViewStyler.with(this)
                    .backgroundColors(bgColor, badgeTx)
                    .cornerRadius(4F)
                    .stroke(1F, "#14839B")
                    .pressedStroke(1F, "#14839B")
                    .padding(4F, 4F, 8F, 8F)
                    .applyTo(layout);

            ViewStyler.with(this)
                    .shape(ViewStyler.OVAL)
                    .backgroundColors(txColor, badgeBg)
                    .applyTo(tv_count);

            tv_name.setTextColor(Color.parseColor(txColor));
            tv_count.setTextColor(Color.parseColor(bgColor));

            tv_name.setText(name);
            // Counts above 99 are capped, e.g. 120 uuids show "99+", while 99 shows "99".
            tv_count.setText(clinicUuids.length() <= 99 ? String.valueOf(clinicUuids.length()) : "99+");

            // The click carries this row's position, school and student so onCategorySelected can
            // move the selection and reload the list.
            layout.setOnClickListener(v -> onCategorySelected(i, schno, stdid, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one notice row: a title span for the detail view, a check-type badge, and buttons
     * whose visibility depends on the re-exam flag, the status, the role and the environment.
     */
    private void bindClinicItem(ItemHolder itemHolder, JSONObject jsonObject, int i) {
        ConstraintLayout layout = (ConstraintLayout) itemHolder.getView(R.id.layout);
        LinearLayout linear_chk_type = (LinearLayout) itemHolder.getView(R.id.linear_chk_type);
        ImageView img_chk_type = (ImageView) itemHolder.getView(R.id.img_chk_type);
        AlleTextView tv_chk_type = (AlleTextView) itemHolder.getView(R.id.tv_chk_type);
        AlleTextView tv_title = (AlleTextView) itemHolder.getView(R.id.tv_title);
        AlleTextView tv_semester = (AlleTextView) itemHolder.getView(R.id.tv_semester);
        AlleTextView tv_content = (AlleTextView) itemHolder.getView(R.id.tv_content);
        LinearLayout btn_location = (LinearLayout) itemHolder.getView(R.id.btn_location);
        LinearLayout btn_qrcode = (LinearLayout) itemHolder.getView(R.id.btn_qrcode);
        LinearLayout btn_photo = (LinearLayout) itemHolder.getView(R.id.btn_photo);
        LinearLayout btn_view_photo = (LinearLayout) itemHolder.getView(R.id.btn_view_photo);

        String portal_sight_name = jsonObject.optString("portal_sight_name");
        String chk_type = jsonObject.optString("chk_type");
        String chk_type_str = jsonObject.optString("chk_type_str");
        String chk_type_noti_str = jsonObject.optString("chk_type_noti_str");
        String state = jsonObject.optString("state").split(" ")[0];
        String seyear = jsonObject.optString("seyear");
        String sesem = jsonObject.optString("sesem");
        String status = jsonObject.optString("status");
        String fin_time = jsonObject.optString("fin_time");
        String deadline = jsonObject.optString("deadline");
        String uuid = jsonObject.optString("uuid");
        String re_exam = jsonObject.optString("re_exam");
        String lib_name = jsonObject.optString("lib_name");
        AppLog.debug(logTag, "fin_time = " + fin_time);
        AppLog.debug(logTag, "fin_time.isblank = " + StringUtil.isBlank(fin_time));
        SpannableString spannableString;
        // Status "2" or "4" counts as finished, so the title is one bold line; other statuses add
        // a second line with the deadline.
        if ("2".equals(status) || "4".equals(status)) {
            String allString = String.format("%s結果通知單", chk_type_noti_str);
            spannableString = new SpannableString(allString);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, allString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            String allString = String.format("%s結果通知單\n請於%s前完成", chk_type_noti_str, DateTools.formatDate(deadline, "YYY.MM.dd"));
            spannableString = new SpannableString(allString);
            // The bold span stops at the newline; the size and the orange colour cover from the
            // newline to the end, so only the deadline line is smaller and highlighted.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, allString.indexOf("\n"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content))
                    , allString.indexOf("\n"), allString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5201"))
                    , allString.indexOf("\n"), allString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(4F)
                .stroke(1F, "#307CB6")
                .pressedStroke(1F, "#307CB6")
                .elevation(5F)
                .applyTo(new View[]{btn_location, btn_qrcode, btn_photo, btn_view_photo});

        ViewStyler.with(this)
                .backgroundColor("#007BA0")
                .cornerRadius(5F)
                .padding(0F, 0F, 4F, 4F)
                .applyTo(linear_chk_type);
        linear_chk_type.setVisibility(View.VISIBLE);
        // The checks run in order, so a type containing "sight" always gets the eye icon; a "bmi"
        // type hides the whole badge, icon included.
        if (chk_type.contains("sight")) {
            Glide.with(this).load(R.drawable.icon_eye_w2).into(img_chk_type);
        } else if (chk_type.contains("tee") || chk_type.contains("check_tee")) {
            Glide.with(this).load(R.drawable.icon_tooth_w).into(img_chk_type);
        } else if (chk_type.contains("bmi")) {
            linear_chk_type.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.icon_bmi_w).into(img_chk_type);
        }
        tv_chk_type.setText(lib_name);
        tv_title.setText(String.format("%s結果通知單", chk_type_noti_str));
        tv_semester.setText(String.format("%s-%s", seyear, sesem));

        boolean isParent = "par".equals(userInfo.getRole());
        // Only re-exam values "1" and "2" show the follow-up area; any other value hides every
        // action button and the content line.
        if ("1".equals(re_exam) || "2".equals(re_exam)) {
            btn_location.setVisibility(View.VISIBLE);
            tv_content.setVisibility(View.VISIBLE);
            boolean hasParReceipt = jsonObject.optBoolean("par_receipt_photo", false);
            // Viewing the uploaded slip is offered only to parents, and only when the row reports
            // par_receipt_photo as true.
            btn_view_photo.setVisibility(isParent && hasParReceipt ? View.VISIBLE : View.GONE);
            switch (status) {
                case "2":
                case "4":
                    btn_qrcode.setVisibility(View.GONE);
                    btn_photo.setVisibility(View.GONE);
                    // Finished re-exams show the completion date and place in green and drop the
                    // QR and upload buttons.
                    tv_content.setText(String.format("%s於%s完成複檢"
                            , DateTools.formatDate(fin_time, "YYY-MM-dd"), portal_sight_name));
                    tv_content.setTextColor(Color.parseColor("#1A8D38"));
                    break;
                case "0":
                case "1":
                case "3":
                    boolean isTest = isTestEnvironment();
                    btn_qrcode.setVisibility(View.VISIBLE);
                    // 家長且為測試環境才顯示回條上傳
                    btn_photo.setVisibility(isParent && isTest ? View.VISIBLE : View.GONE);
                    tv_content.setText(String.format("請於%s前完成複檢", DateTools.formatDate(deadline, "YYY-MM-dd (E)")));
                    tv_content.setTextColor(Color.parseColor("#FF0000"));
                    break;
            }
        } else {
            btn_location.setVisibility(View.GONE);
            btn_qrcode.setVisibility(View.GONE);
            btn_photo.setVisibility(View.GONE);
            btn_view_photo.setVisibility(View.GONE);
            tv_content.setVisibility(View.GONE);
        }

        SpannableString finalSpannableString = spannableString;
        // A row click opens the detail page with the same title span built above; the other
        // buttons pass the full row JSON or its library name.
        layout.setOnClickListener(v -> openClinicDetail(uuid, chk_type, finalSpannableString, v));
        btn_location.setOnClickListener(v -> openEduMap(lib_name, v));
        btn_qrcode.setOnClickListener(v -> showSendFormDialog(jsonObject, v));
        btn_photo.setOnClickListener(v -> onUploadClick(jsonObject, v));
        btn_view_photo.setOnClickListener(v -> onDownloadClick(jsonObject, v));
    }

    /**
     * Treats the server as a test server when its base URL contains "ap40" or "apptest"; a null
     * base URL counts as production.
     */
    private boolean isTestEnvironment() {
        String url = this.appGlobals.getTargetUrlBase();
        return url != null && (url.contains("ap40") || url.contains("apptest"));
    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        tabRecyclerView = (RecyclerView) findViewById(R.id.tabRecyclerView);
        adLayout = (ConstraintLayout) findViewById(R.id.layout_ad);
        adImage = (ImageView) findViewById(R.id.img_ad);
        adCloseButton = (ImageView) findViewById(R.id.img_ad_close);
        adConfirmCheckBox = (CheckBox) findViewById(R.id.chkbox_ad_confirm);

        // Both lists share one adapter class and differ only in the item layout and the bind
        // method; the tab list scrolls horizontally.
        tabAdapter = new RecyclerAdapter(this, R.layout.item_clinic_list_tab, (itemHolder, jsonObject, i) -> bindTabItem(itemHolder, jsonObject, i));
        tabRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tabRecyclerView.setAdapter(tabAdapter);

        itemAdapter = new RecyclerAdapter(this, R.layout.item_clinic2, (itemHolder, jsonObject, i) -> bindClinicItem(itemHolder, jsonObject, i));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemAdapter);

        adImage.setImageResource(LoveClinicHelper.clinicIcon);
        adCloseButton.setOnClickListener(v -> hideAd(v));
        // Ticking the confirm box only stores the preference; closing the panel is separate and
        // done by the close button.
        adConfirmCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAdCheckChanged(buttonView, isChecked));
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null
                , null, -1, v -> onBackClick(v)));
        navigationBar.setTitle(LoveClinicHelper.clinicName);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // If a fragment already sits in the top container, it is replaced rather than stacked;
        // commitAllowingStateLoss lets the commit go ahead even after state was saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Gallery result: the content URI is resolved to a file path and uploaded as a non-camera
     * file, so deleteTempFiles removes only the compressed copy and never the user's picture.
     */
    private void handlePickedUri(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String path = FileUtil.getPath(this, uri);
            File file = new File(path);
            // A URI that does not resolve to an existing file shows an error and starts no upload,
            // so the progress dialog is never opened.
            if (file.exists()) {
                compressAndUpload(path, false);
            } else {
                StyledDialogBuilder.with(this)
                        .setTitle(getString(R.string.error))
                        .setMessageText("找不到檔案")
                        .show();
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * The framing tip is shown before every upload; confirming it opens the attach choice for the
     * same notice.
     */
    private void showPhotoTip(JSONObject clinic) {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("請將回條放平、直向拍攝，並讓整張回條完整入框，可提高辨識準確度")
                .setConfirmButton("確定", v -> onTipConfirm(clinic, v))
                .show();
    }

    /**
     * Stores the notice in currentClinic before showing the choice, because the camera and gallery
     * results arrive later in callbacks that carry no notice of their own.
     */
    private void showAttachDialog(JSONObject clinic) {
        try {
            currentClinic = clinic;
            JSONArray choices = new JSONArray();
            // Choice order sets the index onAttachChoice checks: 0 is the camera, 1 the gallery.
            choices.put(new JSONObject().put("text", "相機"));
            choices.put(new JSONObject().put("text", "圖片庫"));
            StyledDialogBuilder.with(this)
                    .setTitle("請選擇附件")
                    .setJsonTextChoices(choices, (d, which, text) -> onAttachChoice(d, which, text))
                    .showChoiceDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank server messages fall back to the generic unknown-error text.
     */
    private void showError(String error) {
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.error))
                .setMessageText(StringUtil.isBlank(error) ? getString(R.string.unkoown_error) : error)
                .show();
    }

    private void showSendFormDialog(JSONObject clinic, View v) {
        // Rapid-tap guard shared by every row button, so a double tap opens one dialog only.
        if (appGlobals.isRapidTap()) return;
        ClinicSendFormDialog sendFormDialog = new ClinicSendFormDialog(this, clinic);
        sendFormDialog.show();
    }

    private void onAttachChoice(DialogInterface dialog, int which, JSONObject para) {
        // Any index other than 0 is treated as the gallery.
        if (which == 0) {
            // 相機
            cameraFile = permissionChecker.takePhoto();
        } else {
            // 圖片庫
            fileUtil.pickImage(photoPicker);
        }
    }

    private void onTipConfirm(JSONObject clinic, View v) {
        showAttachDialog(clinic);
    }

    /**
     * Stores the inverse of the box: ticked means the ad panel is hidden on the next launch.
     */
    private void onAdCheckChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean("show_clinic_ad", !isChecked);
        editor.apply();
    }

    /**
     * Hides the panel for this screen only; the stored preference is untouched.
     */
    private void hideAd(View v) {
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the progress dialog that the whole upload chain shares, then compresses the image with
     * the arguments 1600 and 80 before requesting a token.
     */
    private void compressAndUpload(String filePath, boolean isCamera) {
        progressDialog.setMessage("照片上傳中...");
        progressDialog.show();

        File compressedFile = PermissionChecker.compressImage(this, filePath, 1600, 80);
        // Compression failure: null is passed as the file, so only the camera original, if any, is
        // deleted.
        if (compressedFile == null) {
            progressDialog.dismiss();
            deleteTempFiles(null, isCamera);
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText("照片處理失敗，請重新嘗試")
                    .show();
            return;
        }

        uploadPhoto(compressedFile, isCamera);
    }

    /**
     * Posts the compressed file to the open file endpoint under the token; a "success" message in
     * the first element moves on to attachPhoto with the same token.
     */
    private void uploadFile(String token, File file, boolean isCamera) {
        String api = "/web-root/open/file/u/" + token;
        new ApiRequest(appGlobals.getTargetUrlBase(), api)
                .setParams(new JSONObject())
                .setSignKey(file.getAbsolutePath())
                .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray data, JSONObject para) {
                        String fileMsg = data.length() > 0 ?
                                data.optJSONObject(0).optString("message", "")
                                : "";
                        // Temp files are removed before the result is checked, so both the success
                        // and failure branches start without them.
                        deleteTempFiles(file, isCamera);
                        if ("success".equals(fileMsg)) {
                            attachPhoto(token);
                        } else {
                            progressDialog.dismiss();
                            showError(StringUtil.isBlank(fileMsg) ? "照片上傳失敗" : fileMsg);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        AppLog.debug("API_FAIL", "upload photo file = " + error);
                        deleteTempFiles(file, isCamera);
                        progressDialog.dismiss();
                        showError(error);
                    }
                });
    }

    /**
     * Links the uploaded file to the notice in currentClinic, sending the upload token as
     * photo_uuid; value 1 keeps the progress dialog open with a new message and moves on to
     * recognition.
     */
    private void attachPhoto(String photoUuid) {
        try {
            String clinicUuid = currentClinic.optString("uuid");
            String chkType = currentClinic.optString("chk_type");

            JSONObject payload = new JSONObject();
            payload.put("clinic_uuid", clinicUuid);
            payload.put("chk_type", chkType);
            payload.put("photo_uuid", photoUuid);
            String method = "POST";
            String api = String.format("%s/subClinicPhoto/u/attach_photo", LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}"));
            ApiRequest apiRequest = new ApiRequest(appGlobals.getTargetUrlBase(), api)
                    .setAccessToken(appGlobals.getAccessToken())
                    .setParams(payload);
            apiRequest.executeSyit(method, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject dataObject) {
                    JSONObject obj = response.length() > 0 ? response.optJSONObject(0) : new JSONObject();
                    if (obj.optInt("value", 0) == 1) {
                        progressDialog.setMessage("AI 辨識中...");
                        // 呼叫 recognize API
                        recognizePhoto(clinicUuid, chkType);
                    } else {
                        progressDialog.dismiss();
                        // Falls back to a fixed message when the reply has no "message" field,
                        // including when the array is empty.
                        String message = obj.has("message") ? obj.optString("message") : "照片綁定失敗，請重新嘗試";
                        showError(message);
                    }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "attach_photo = " + error);
                    progressDialog.dismiss();
                    showError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    /**
     * Asks the server to recognise the attached slip. Every outcome, whether value 1, another
     * value, an error or an exception, ends in openReceiptWeb; only the failures show the toast
     * first.
     */
    private void recognizePhoto(String clinicUuid, String chkType) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("clinic_uuid", clinicUuid);
            payload.put("chk_type", chkType);
            String method = "POST";
            String api = String.format("%s/subClinicPhoto/u/recognize", LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}"));
            ApiRequest apiRequest = new ApiRequest(appGlobals.getTargetUrlBase(), api)
                    .setAccessToken(appGlobals.getAccessToken())
                    .setParams(payload);
            apiRequest.executeSyit(method, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject dataObject) {
                    JSONObject obj = response.length() > 0 ? response.optJSONObject(0) : new JSONObject();
                    if (obj.optInt("value", 0) == 1) {
                        openReceiptWeb(clinicUuid, chkType);
                    } else {
                        // 辨識失敗 → 開 ClinicReceiptWebActivity 讓使用者手動填
                        onRecognizeFailed(clinicUuid, chkType);
                    }
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "recognize = " + error);
                    onRecognizeFailed(clinicUuid, chkType);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onRecognizeFailed(clinicUuid, chkType);
        }
    }

    private void onRecognizeFailed(String clinicUuid, String chkType) {
        Toast.makeText(this, "AI 辨識失敗，請直接於表單填寫", Toast.LENGTH_LONG).show();
        openReceiptWeb(clinicUuid, chkType);
    }

    /**
     * Ends the upload chain: dismisses the shared progress dialog and opens the receipt page with
     * request code 9990, which onActivityResult handles.
     */
    private void openReceiptWeb(String uuid, String chkType) {
        progressDialog.dismiss();
        Intent intent = new Intent(this, ClinicReceiptWebActivity.class);
        intent.putExtra("clinic_uuid", uuid);
        intent.putExtra("chk_type", chkType);
        startActivityForResult(intent, 9990);
    }

    /**
     * Gets a download token for the notice's slip photo and previews it; a blank token means no
     * photo is stored, which is shown as a message and not as an error.
     */
    private void downloadPhoto(JSONObject clinic) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("clinic_uuid", clinic.optString("uuid"));
            payload.put("chk_type", clinic.optString("chk_type"));
            // 1. 取 download_token
            String token_method = "POST";
            String token_api = String.format("%s/subClinicPhoto/r/download_token", LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}"));
            ApiRequest apiRequest = new ApiRequest(appGlobals.getTargetUrlBase(), token_api)
                    .setAccessToken(appGlobals.getAccessToken())
                    .setParams(payload);
            apiRequest.executeSyit(token_method, new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject dataObject) {
                    String token = response.length() > 0 ? response.optJSONObject(0).optString("token", "") : "";

                    if (StringUtil.isBlank(token)) {
                        StyledDialogBuilder.with(ClinicListActivity.this)
                                .setMessageText("尚未上傳回條照片")
                                .setConfirmButton("確定", null)
                                .show();
                        return;
                    }
                    // The format puts no slash between the base URL and the path, so the base URL
                    // is joined as it stands.
                    String imgUrl = String.format("%sweb-root/open/file/d/%s", appGlobals.getTargetUrlBase(), token);
                    ImagePreviewDialog previewDialog = new ImagePreviewDialog(ClinicListActivity.this, imgUrl);
                    previewDialog.show();
                }

                @Override
                public void onError(String error) {
                    AppLog.debug("API_FAIL", "download_token = " + error);
                    StyledDialogBuilder.with(ClinicListActivity.this)
                            .setMessageText(error)
                            .setConfirmButton("確定", null)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUploadClick(JSONObject clinic, View v) {
        if (appGlobals.isRapidTap()) return;
        showPhotoTip(clinic);
    }

    private void onDownloadClick(JSONObject clinic, View v) {
        if (appGlobals.isRapidTap()) return;
        downloadPhoto(clinic);
    }

    /**
     * Opens the result page in an in-app web view. Clicks are ignored while the ad panel is
     * visible, and the login payload, access token included, is encrypted into a single query
     * parameter.
     */
    private void openClinicDetail(String uuid, String chk_type, SpannableString spannableString, View v) {
        if (appGlobals.isRapidTap()) return;
        if (adLayout.getVisibility() == View.VISIBLE) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("client_id", "love-clinic-checkresult");
            payload.put("token", appGlobals.getAccessToken());
            payload.put("is_app", "1");
            payload.put("clinic_uuid", uuid);
            payload.put("chk_type", chk_type);
            String encrpted = CryptoHelper.getInstance().encrypt(payload.toString());
            String urlStr = String.format("%sweb-root/angular/login/v1?param=%s", this.appGlobals.getTargetUrlBase(), encrpted);
            // 記錄時不含存取權杖與登入參數
            JSONObject loggedPayload = new JSONObject(payload.toString());
            loggedPayload.remove("token");
            AppLog.debug(logTag, "jsonObject = " + loggedPayload);
            AppLog.debug(logTag, "urlStr = " + urlStr.substring(0, urlStr.indexOf("?")));

            CustomWebview.getInstance()
                    .setUrl(urlStr)
                    .setTitleSpan(spannableString)
                    .setBackgroundColor("#FFFFFF")
                    .setCloseIconColor("#ACACAC")
                    .setResultCallback(result -> {
                    })
                    .show(this.getSupportFragmentManager(), "clinic_detail");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes EduMapActivity a JSON array with the matching library row, or an empty array when
     * clinicLibs has no entry for that name.
     */
    private void openEduMap(String lib_name, View v) {
        if (appGlobals.isRapidTap()) return;
        JSONArray libs = new JSONArray();
        if (clinicLibs.containsKey(lib_name)) {
            libs.put((JSONObject) clinicLibs.get(lib_name));
        }
        Intent intent = new Intent(this, EduMapActivity.class);
        intent.putExtra("clinicLibList", libs.toString());
        startActivity(intent);
    }

    /**
     * Sets "isSelect" true on the clicked position and false on all others, so exactly one tab is
     * selected, then rebinds the tabs and loads that student's notices.
     */
    private void onCategorySelected(int position, String schno, int stdid, View v) {
        try {
            List<JSONObject> tabList = tabAdapter.getItems();
            for (int i = 0; i < tabList.size(); i++) {
                JSONObject item = tabList.get(i);
                if (i == position) {
                    item.put("isSelect", true);
                } else {
                    item.put("isSelect", false);
                }
            }

            tabAdapter.setData(tabList);
            loadClinicList(schno, stdid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Reloads whatever list is on screen: for parents the first selected tab, and nothing if no
     * tab is selected; for other roles the same school and intent stdid as at startup.
     */
    private void reloadSelectedCategory() {
        if ("par".equals(userInfo.getRole())) {
            List<JSONObject> tabList = tabAdapter.getItems();
            for (JSONObject item : tabList) {
                if (item.optBoolean("isSelect", false)) {
                    String schno = item.optString("schno");
                    int stdid = item.optInt("stdid");
                    loadClinicList(schno, stdid);
                    return;
                }
            }
        } else {
            loadClinicList(userInfo.getSchoolNo(), getIntent().getIntExtra("stdid", 0));
        }
    }

    /**
     * Deletes the given compressed file, and also the camera original when isCamera is set.
     * cameraFile is cleared in every case, so a later 9981 result without a new photo shows the
     * retry error instead of re-uploading.
     */
    private void deleteTempFiles(File compressedFile, boolean isCamera) {
        if (compressedFile != null && compressedFile.exists()) {
            compressedFile.delete();
        }
        if (isCamera && cameraFile != null && cameraFile.exists()) {
            cameraFile.delete();
        }
        cameraFile = null;
    }
}
