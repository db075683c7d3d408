/*
 * Shows one student's health summary: their BMI and height/weight, fitness test, health check
 * sections, visit counts and call-slip counts, plus a parent pickup banner. initData reads the
 * pupil id from the intent, looks up the student, binds views and starts the loaders. ApiRequest3
 * loaders all report back through onSuccess2 or onFailure, keyed by the API name given to
 * request(); each case stores the raw array in a static field and fills its card. The clinic
 * counts and the pickup banner use ApiRequest with inline callbacks instead. Downloads go through
 * DownloadUtil, which calls onDownloadResult to open the saved file. One progressDialog is shared
 * by every loader and download.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest3;
import app.clinic.LoveClinicHelper;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.SemesterStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;
import app.health.HealthDataHelper;
import app.health.HealthUtil;
import app.listener.ApiCallback;
import app.pickup.PickupDialog;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import api.client.ApiRequest;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import headshot.AvatarLoader;

import app.feature.FeatureFlags;

import user.ClassInfo;
import user.SemesterTerm;
import user.StudentInfo;
import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicListActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 學生健康Model〈健康紀錄〉
 */
public class HealthRecordActivity extends BaseActivity implements ApiCallback, DownloadCallback {
    /**
     * Log tag: the class name after its last dot, so
     * "tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordActivity" becomes
     * "HealthRecordActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Process-wide globals; supplies the API base URL and access token for every request here.
     */
    private AppGlobals session;
    /**
     * Logged-in account; its role ("par" or "sch") decides which student id is sent and whether
     * the pickup banner can appear.
     */
    private UserInfo loginUser;
    /**
     * Shared by all loaders: each one sets a message and shows it, and whichever callback arrives
     * first dismisses it, even if other requests are still pending.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until initData's lookup succeeds; if that lookup fails the activity closes before any
     * loader that reads it runs.
     */
    private StudentInfo student;
    /**
     * Set by readIntentPupilId; stays null when the intent carries neither "pid" nor a resolvable
     * "stdid".
     */
    private String pupilId;

    // 變數
    public static JSONArray healthAccList = new JSONArray();//存放健康E寶資料
    /**
     * These static fields are replaced by each successful response in onSuccess2, so they hold the
     * latest data from any instance of this screen. whSightData is the extra object of the
     * getWHAndSight response and must be stored before showWhData reads its sex-specific
     * percentile maps.
     */
    public static JSONArray whSightList = new JSONArray();//存放身高體重及視力資料
    public static JSONArray bodyTestList = new JSONArray();//存放體適能資料
    public static JSONArray sshisList = new JSONArray();//存放健康檢查資料
    public static JSONObject whSightData = new JSONObject();//存放身高體重與視力的全域變數資料

    //Layout、UI
    private LinearLayout clinicLayout, clinicUndoneLayout;//電子傳喚單
    /**
     * Tiles in the information block; initData hides some of them depending on the school's
     * settings.
     */
    private LinearLayout stdHealthLayout, eyeLayout, eyeSectionLayout, drinkLayout, sportLayout, toothLayout, toothSongLayout, informationLayout;
    /**
     * Summary rows that open HealthRecordInfoActivity; bindViews hides them until their data
     * arrives.
     */
    private LinearLayout checkLayout, physicalLayout;//身體質量指數、體適能
    private LinearLayout bodyCheckLayout, infoLayout1, infoLayout2;//身體檢查
    /**
     * Health check section rows; setSectionStatus restyles each one, and all of them open the
     * detail screen through sectionListener.
     */
    private LinearLayout earSectionLayout, headSectionLayout, chestSectionLayout, bellySectionLayout, spineSectionLayout, reproductionSectionLayout, skinSectionLayout, toothSectionLayout;//健康檢查各區塊
    private LinearLayout urLayout, prLayout, bloodLayout, xrayLayout;//健康檢查的尿、糞、血、X光

    private AlleTextView evaluateText, clinicTotalText, clinicUndoneText;//體位評估、傳喚單
    private AlleTextView nameText, classText, heightStatusText;//姓名、班級
    private AlleTextView eyeStatusText, earStatusText, headStatusText, chestStatusText, bellyStatusText;//健康檢查各區塊狀態
    private AlleTextView spineStatusText, reproductionStatusText, skinStatusText, toothStatusText;//健康檢查各區塊狀態
    private AlleTextView urStatusText, prStatusText, bloodStatusText, xrayStatusText;//尿糞血
    private AlleTextView eyeLabel, earLabel, headLabel, chestLabel, bellyLabel;//分區塊的名稱
    private AlleTextView spineLabel, reproductionLabel, skinLabel, toothLabel, urLabel, prLabel;//其他分區塊名稱
    private AlleTextView sshisStatusText, bodyCheckText;//綜合評估、身體檢查日期
    private AlleTextView heightText, weightText, bmiText, weightStatusText, bmiStatusText;
    private AlleTextView heightUnitText, weightUnitText;

    /**
     * Containers that receive the inflated height/weight card and fitness card.
     */
    private LinearLayout whBlock, bodyTestBlock;
    /**
     * whCardLayout is inflated once in initData; bodyTestCardLayout is re-inflated on every
     * fitness response.
     */
    private LinearLayout whCardLayout, bodyTestCardLayout;//block中的layout
    /**
     * bmiCard is recoloured by BMI status; bodyCheckCard is hidden when the check has neither a
     * grade nor a date.
     */
    private CardView bmiCard, bodyCheckCard;
    private AlleTextView todayCountText, semesterCountText;//健康E寶
    private AlleTextView whSemesterText, bodyTestSemesterText;//學年級
    private RoundedImageView picImage;

    //抓連結
    private void loadLink(String keyword) {
        // Posts the keyword to the link service without an access token; onSuccess2's "getLink"
        // case opens the first returned path.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("keyword", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest = new ApiRequest3(this);
        apiRequest.request("getLink", session.getApiUrl(), "web-app_program/rest/service/link", params);
    }

    //下載歌曲
    private void downloadSong(String path, String title, View view) {
        // The dialog stays up until onDownloadResult dismisses it after the file is saved.
        progressDialog.setMessage("下載中...");
        progressDialog.show();
        // The URL is the API base plus the server path, and the saved name is the title plus the
        // path's extension, taken from the last dot. For example, path "/x/a.mp3" with title "刷牙歌"
        // is saved as "刷牙歌.mp3", so the path is expected to contain a dot.
        DownloadUtil.downloadToStorage(this, String.format("%s%s", session.getApiUrl(), path)
                , String.format("%s%s", title, path.substring(path.lastIndexOf("."), path.length())));
    }

    /**
     * Opens an http link, preferring the YouTube app.
     */
    private void openVideo(String path, View view) {
        Intent mIntent = new Intent("android.intent.action.VIEW");
        mIntent.setPackage("com.google.android.youtube");

        if (mIntent.resolveActivity(getPackageManager()) == null)//如果手機沒有安裝YouTube，便移除上方packge
            mIntent.setPackage(null);
        // The package is settled before the data URI is set, so an intent that no YouTube app can
        // handle falls through to any app that handles ACTION_VIEW for the URI.
        mIntent.setData(Uri.parse(path));
        startActivity(mIntent);
    }

    //下載檔案
    private void downloadFile(String path, String title, View view) {
        // Same naming rule as downloadSong: the title plus the extension after the path's last
        // dot.
        progressDialog.setMessage("下載中...");
        progressDialog.show();
        DownloadUtil.downloadToStorage(this, String.format("%s%s", session.getApiUrl(), path)
                , String.format("%s%s", title, path.substring(path.lastIndexOf("."), path.length())));
    }

    //抓電子傳喚單相關API資料
    private void loadClinicStat() {
        // Reads the call-slip totals for the student. A parse failure here is caught by the outer
        // handler, and then no request is sent.
        try {
            JSONObject params = new JSONObject();

            // Parents send their own linked student id, parsed as an int; school accounts send the
            // viewed student's id. Any other role sends no stdid.
            switch (loginUser.getRole()) {
                case "par":
                    params.put("stdid", Integer.parseInt(loginUser.getStudentId()));
                    break;
                case "sch":
                    params.put("stdid", student.getStdId());
                    break;
            }
            // The path template, with its placeholders, is passed to LoveClinicHelper, and its
            // result becomes the request path.
            String loveClinicUrl = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/stat/r/std_stat");

            ApiRequest apiRequest = new ApiRequest(session.getApiUrl(), loveClinicUrl);
            // A GET with the access token; the callback only updates views when the array has at
            // least one row.
            apiRequest.setPayload(params).setAccessToken(session.getAccessToken()).executeRequest("GET", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject extra) {
                    AppLog.debug("API_SUCCESS", "std_stat = " + result.toString());

                    try {
                        // Only the first row is read. For example, total 3 and undone 0 shows "3"
                        // and hides the undone row, while undone 2 also shows that row with "2".
                        if (result.length() > 0) {
                            int total = result.optJSONObject(0).optInt("total");
                            int undone = result.optJSONObject(0).optInt("undone");

                            clinicLayout.setVisibility(View.VISIBLE);
                            clinicTotalText.setText(String.valueOf(total));

                            if (undone > 0) {
                                clinicUndoneLayout.setVisibility(View.VISIBLE);
                                clinicUndoneText.setText(String.valueOf(undone));
                            } else
                                clinicUndoneLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    AppLog.debug("API_FAIL", "std_stat = " + errorMessage);
                    // An error is shown as a blocking alert, but the clinic row is left as it was.
                    showAlert(getString(R.string.error), errorMessage);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //抓健康E寶資料
    private void loadHealthAcc() {
        // The response comes back in onSuccess2 as "get_health_acc" and fills the today and
        // semester counters.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("method", "getHealthAcc");
            params.put("pid", pupilId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest = new ApiRequest3(this);
        apiRequest.request("get_health_acc", session.getApiUrl(), "web-stdhealth/service/oauth_data/health_acc/select", params, session.getAccessToken());

    }

    /**
     * The request body needs the student's birthday, sex and entry year, so this must only run
     * after student is set. initData only calls it after its null check.
     */
    private void loadWhAndSight() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("method", "getWHAndSight");
            params.put("pid", pupilId);
            params.put("birthday", student.getBirthday());
            // HealthDataHelper works out the entry year from the logged-in school year and the
            // student.
            params.put("years", HealthDataHelper.getEntryYear(loginUser.getSchoolYear(), student));
            // Only "1" is sent as "1"; every other value, including a blank, is sent as "2".
            params.put("sexid", student.getSex().equals("1") ? "1" : "2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest = new ApiRequest3(this);
        apiRequest.request("getWHAndSight", session.getApiUrl(), "web-health/service/oauth_data/sshis_app/select", params, session.getAccessToken());
    }

    //抓資料的API
    private void loadSshis() {
        // Asks for the health check records, using the entry year and the list of check grades
        // reached so far.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("method", "getSshis");
            params.put("pid", pupilId);

            int gradeYear;
            // Letter grades a, b and c map to 10, 11 and 12; any other value must parse as an int.
            // If it does not, the catch below skips the remaining fields, but the request is still
            // sent with only method and pid.
            switch (student.getGrade().toLowerCase(Locale.ROOT)) {
                case "a":
                    gradeYear = 10;
                    break;
                case "b":
                    gradeYear = 11;
                    break;
                case "c":
                    gradeYear = 12;
                    break;
                default:
                    gradeYear = Integer.parseInt(student.getGrade());
                    break;
            }
            // The entry year is the school year minus the grade plus one. For example, school year
            // 112 and grade 8 give 105.
            params.put("years", Integer.parseInt(loginUser.getSchoolYear()) - gradeYear + 1);

            // Check grades the student has reached: a grade above 9 gives "1,4,7,10", 7 to 9 gives
            // "1,4,7", 4 to 6 gives "1,4", 1 to 3 gives "1", and 0 or below gives an empty string.
            // For example, grade 8 sends "1,4,7".
            if (gradeYear > 9) {
                params.put("yno2s", "1,4,7,10");
            } else if (gradeYear > 6) {
                params.put("yno2s", "1,4,7");
            } else if (gradeYear > 3) {
                params.put("yno2s", "1,4");
            } else
                params.put("yno2s", gradeYear > 0 ? "1" : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest = new ApiRequest3(this);
        apiRequest.request("getSshis", session.getApiUrl(), "web-health/service/oauth_data/sshis_app/select", params, session.getAccessToken());

    }

    /**
     * The fitness request is keyed by stdid, not pid; its result fills the fitness card in
     * onSuccess2.
     */
    private void loadBodyTest() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("method", "getStdBodyTest");
            params.put("stdid", student.getStdId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest3 apiRequest = new ApiRequest3(this);
        apiRequest.request("getStdBodyTest", session.getApiUrl(), "web-health/service/oauth_data/sshis_app/select", params, session.getAccessToken());
    }

    /**
     * Runs only from initData's feature-flag-8 branch. It sends no token, and the "getIntro" reply
     * builds the buttons in infoLayout2.
     */
    private void loadIntro() {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            JSONObject params = new JSONObject();
            params.put("method", "getIntro");
            params.put("libno", "02");
            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getIntro", session.getApiUrl(), "web-app_program/rest/service/intro", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化資料
    private void initData() {
        // Order matters: session, user and dialog come first because every later step uses them,
        // readIntentPupilId must run before the student lookup, and bindViews must run before the
        // click binding and the visibility changes.
        session = AppGlobals.getInstance();
        loginUser = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        readIntentPupilId();

        bindViews();//與layout的元件做綁定
        setupNavigationBar();
        bindSectionClicks();//各層layout的點擊事件

        // The information block starts fully visible with the first tile row; the branches below
        // then trim it.
        informationLayout.setVisibility(View.VISIBLE);
        infoLayout1.setVisibility(View.VISIBLE);
        infoLayout2.setVisibility(View.GONE);

        // Only the first matching branch applies. hidesChiayiInfo hides the sport and drink tiles;
        // area code "20" hides the tooth song, tooth and eye tiles; feature flag 8 swaps the fixed
        // tiles for server-loaded intro buttons. Otherwise the whole information block is hidden.
        if (HealthDataHelper.hidesChiayiInfo(this)) {
            sportLayout.setVisibility(View.GONE);
            drinkLayout.setVisibility(View.GONE);
        } else if (loginUser.getAreaCode().equals("20")) {
            toothSongLayout.setVisibility(View.GONE);
            toothLayout.setVisibility(View.GONE);
            eyeLayout.setVisibility(View.GONE);
        } else if (FeatureFlags.isEnabled(8)) {
            infoLayout1.setVisibility(View.GONE);
            loadIntro();
        }
        else
            informationLayout.setVisibility(View.GONE);

        // If no student matches the pid, a dialog that cannot be dismissed closes the screen. The
        // return below skips every loader, so none of them runs with a null student.
        student = StudentRepository.getInstance(this).findByPid(pupilId);

        if (student == null) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.notice))
                    .setMessage("找不到學生").setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeActivity();
                        }
                    }).show();

            return;
        }

        // The photo is fetched by school number and the student id as an Integer.
        AvatarLoader.loadStdPhoto(picImage, loginUser.getSchoolNo(), Integer.valueOf(student.getStdId()));

        nameText.setText(student.getName());
        // The class key joins grade and class number as strings; for example, grade "7" and class
        // "01" give "701".
        ClassInfo classInfo = HealthDataHelper.findClass(this, student.getGrade() + student.getClassNo());
        classText.setText(String.format("%s %s號 %s", classInfo.getClassName(), student.getSeatNo(),
                student.getSex().equals("1") ? "男生" : "女生"));


        //抓Block layout
        whCardLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_health_block_wh, null);

        View view = whCardLayout.findViewById(R.id.view);
        // Gives the card's inner view a white background with 60f corner radius.
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(60f).applyTo(view);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        whCardLayout.setLayoutParams(params1);

        whBlock.addView(whCardLayout);


        // The health visit section is loaded and shown only when HealthDataHelper counts at least
        // one "stdhealth" module for this role.
        if (HealthDataHelper.getModuleCount(this, "stdhealth", loginUser.getRole().equals("par")) > 0) {
            loadHealthAcc();
            stdHealthLayout.setVisibility(View.VISIBLE);
        } else
            stdHealthLayout.setVisibility(View.GONE);

        // Three requests start together; each shows the shared dialog again, and the first reply
        // dismisses it.
        if (HealthDataHelper.getModuleCount(this, "web-health", loginUser.getRole().equals("par")) > 0) {
            loadWhAndSight();
            loadSshis();
            loadBodyTest();
        }

        // Call-slip counts are only loaded when feature flag 3 is on.
        if (FeatureFlags.isEnabled(3))
            loadClinicStat();
    }

    //與layout的元件做綁定
    private void bindViews() {
        // Every view id must exist in activity_health_record, which onCreate sets before initData
        // calls this.
        whBlock = findViewById(R.id.linear_block_wh);
        bodyTestBlock = findViewById(R.id.linear_block_bodytest);
        picImage = findViewById(R.id.img_pic);
        clinicLayout = findViewById(R.id.linear_clinic);
        clinicUndoneLayout = findViewById(R.id.linear_clinic_undone);
        clinicTotalText = findViewById(R.id.tv_clinic_total);
        clinicUndoneText = findViewById(R.id.tv_clinic_undone);

        bmiCard = findViewById(R.id.card_bmi);
        bodyCheckCard = findViewById(R.id.cardview_bodycheck);

        informationLayout = findViewById(R.id.linear_information);
        infoLayout1 = findViewById(R.id.linear_info_layout_1);
        infoLayout2 = findViewById(R.id.linear_info_layout_2);
        toothSongLayout = findViewById(R.id.linear_info_tooth_song);
        toothLayout = findViewById(R.id.linear_info_tooth);
        eyeLayout = findViewById(R.id.linear_info_eye);
        sportLayout = findViewById(R.id.linear_info_chiayi_sport);
        drinkLayout = findViewById(R.id.linear_info_chiayi_drink);
        stdHealthLayout = findViewById(R.id.linear_stdhealth);
        checkLayout = findViewById(R.id.linear_check);
        physicalLayout = findViewById(R.id.linear_physical);
        bodyCheckLayout = findViewById(R.id.linear_bodycheck);

        nameText = findViewById(R.id.tv_name);
        classText = findViewById(R.id.tv_class);

        //身高體重資料
        heightText = findViewById(R.id.tv_height_data);
        heightStatusText = findViewById(R.id.tv_height_status);
        weightText = findViewById(R.id.tv_weight_data);
        weightStatusText = findViewById(R.id.tv_weight_status);
        bmiText = findViewById(R.id.tv_bmi_data);
        bmiStatusText = findViewById(R.id.tv_bmi_status);

        //健康E寶部分
        todayCountText = findViewById(R.id.tv_stdhealth_today_data);
        semesterCountText = findViewById(R.id.tv_stdhealth_sesem_data);

        //體位評估
        evaluateText = findViewById(R.id.tv_evaluate);

        //體檢資料
        bodyCheckText = findViewById(R.id.tv_bodycheck);//檢查日期
        sshisStatusText = findViewById(R.id.tv_sshis_status);//綜合評估
        eyeStatusText = findViewById(R.id.tv_eye_status);//眼科
        earStatusText = findViewById(R.id.tv_ear_status);//耳鼻喉
        headStatusText = findViewById(R.id.tv_head_status);//頭頸
        chestStatusText = findViewById(R.id.tv_chest_status);//胸部
        bellyStatusText = findViewById(R.id.tv_belly_status);//腹部
        spineStatusText = findViewById(R.id.tv_spine_status);//脊椎
        reproductionStatusText = findViewById(R.id.tv_reproduction_status);//泌尿生殖器
        skinStatusText = findViewById(R.id.tv_skin_status);//皮膚
        toothStatusText = findViewById(R.id.tv_tooth_status);//牙齒

        //體檢資料項目
        eyeLabel = findViewById(R.id.tv_eye);//分區塊項目
        earLabel = findViewById(R.id.tv_ear);
        headLabel = findViewById(R.id.tv_head);
        chestLabel = findViewById(R.id.tv_chest);
        bellyLabel = findViewById(R.id.tv_belly);
        spineLabel = findViewById(R.id.tv_spine);
        reproductionLabel = findViewById(R.id.tv_reproduction);
        skinLabel = findViewById(R.id.tv_skin);
        toothLabel = findViewById(R.id.tv_tooth);
        urLabel = findViewById(R.id.tv_ur);
        prLabel = findViewById(R.id.tv_pr);

        //個別學年級
        whSemesterText = findViewById(R.id.tv_seyear_wh);
        bodyTestSemesterText = findViewById(R.id.tv_seyear_bodytest);
        weightUnitText = findViewById(R.id.tv_weight_unit);
        heightUnitText = findViewById(R.id.tv_height_unit);

        urLayout = findViewById(R.id.linear_ur);//尿
        urStatusText = findViewById(R.id.tv_ur_status);
        prLayout = findViewById(R.id.linear_pr);//糞
        prStatusText = findViewById(R.id.tv_pr_status);
        bloodLayout = findViewById(R.id.linear_blood);//血
        bloodStatusText = findViewById(R.id.tv_blood_status);
        xrayLayout = findViewById(R.id.linear_xray);//x光
        xrayStatusText = findViewById(R.id.tv_xray_status);


        eyeSectionLayout = findViewById(R.id.linear_eye);//分區塊layout
        earSectionLayout = findViewById(R.id.linear_ear);
        headSectionLayout = findViewById(R.id.linear_head);
        chestSectionLayout = findViewById(R.id.linear_chest);
        bellySectionLayout = findViewById(R.id.linear_belly);
        spineSectionLayout = findViewById(R.id.linear_spine);
        reproductionSectionLayout = findViewById(R.id.linear_reproduction);
        skinSectionLayout = findViewById(R.id.linear_skin);
        toothSectionLayout = findViewById(R.id.linear_tooth);

        // These four summary rows stay hidden until their data arrives; the matching onSuccess2
        // cases make them visible.
        stdHealthLayout.setVisibility(View.GONE);
        checkLayout.setVisibility(View.GONE);
        physicalLayout.setVisibility(View.GONE);
        bodyCheckLayout.setVisibility(View.GONE);
    }

    //設定NavigationBar
    private void setupNavigationBar() {
        // The back button closes the screen. The book button opens the health Q&A and is only
        // placed on the right when flag 3, area code "20" or FeatureFlags.isEnabled(7, 8) allows
        // it.
        NavigationBar navigationBar = NavigationBar.newInstance();

        ImageView imgBack = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClick);
        ImageView imgQa = NavigationBar.createButton(this, R.drawable.icon_book, getResources().getDimension(R.dimen.pic_size), getResources().getDimension(R.dimen.pic_size), Color.WHITE, this::onQaClick);
        // Gives the book button a fixed view id.
        imgQa.setId(R.id.healthQaBtn);
        navigationBar.setLeftView(imgBack);

        if (FeatureFlags.isEnabled(3) || loginUser.getAreaCode().equals("20") || FeatureFlags.isEnabled(7, 8))
            navigationBar.setRightView(imgQa, getResources().getDimension(R.dimen.margin_plus_half));

        // The bar colour comes from HealthDataHelper's bar style.
        navigationBar.setBarColor(HealthDataHelper.getInstance().getBarStyle(this, false));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar if the container is empty, or replaces an existing fragment, such as one
        // the fragment manager restored after recreation. commitAllowingStateLoss lets the commit
        // go through even after the state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    //取得檢查內容和身體質量指數
    private void showWhData(JSONObject data) {
        // Missing "wh" or "sight" objects become empty ones, so every opt* call below falls back
        // to its default and height and weight read as "0".
        JSONObject whData = data.has("wh") ? data.optJSONObject("wh") : new JSONObject();
        JSONObject sightData = data.has("sight") ? data.optJSONObject("sight") : new JSONObject();
        int gradeid = data.optInt("gradeid");
        String sem = data.optString("sem");

        //wh
        String sexId = whData.optString("sexid");
        String age = whData.optString("age");
        String height = whData.optString("height", "0");
        String weight = whData.optString("weight", "0");
        double bmi = whData.optDouble("bmi2", 0);
        String bmiId = whData.optString("bmi_id");//bmi status id
        String bmiName = whData.optString("bmi_id_name").replace("體重", "");

        double heightStartPr50 = whData.optDouble("bmi_hd_start");
        double heightEndPr50 = whData.optDouble("bmi_hd_end");
        String averageBmi = whData.optString("average_bmi", "0");
        String maxHeight = whData.optString("max_height", "0");//未用到
        String maxWeight = whData.optString("max_weight", "0");//未用到
        String maxBmi = whData.optString("max_bmi", "0");//未用到
        String date1 = whData.optString("date1");

        //sight
        String sightLeft = sightData.optString("sight0l2", "0");//未用到
        String sightRight = sightData.optString("sight0r2", "0");//未用到
        String enear = sightData.optString("enear", "0");//未用到
        String efar = sightData.optString("efar", "0");//未用到
        String esan = sightData.optString("esan", "0");//未用到
        String eweak = sightData.optString("eweak", "0");//未用到

        JSONObject heightMap, weightMap;

        // Sex id "1" uses the male maps from the stored whSightData; any other value uses the
        // female maps.
        if (sexId.equals("1")) {
            heightMap = whSightData.has("male_height_map") ? whSightData.optJSONObject("male_height_map") : new JSONObject();
            weightMap = whSightData.has("male_weight_map") ? whSightData.optJSONObject("male_weight_map") : new JSONObject();
        } else {
            heightMap = whSightData.has("female_height_map") ? whSightData.optJSONObject("female_height_map") : new JSONObject();
            weightMap = whSightData.has("female_weight_map") ? whSightData.optJSONObject("female_weight_map") : new JSONObject();
        }

        // Each pr50 entry pairs an age with a value. The loops keep the value whose age string
        // equals this record's age; the last match wins, and with no match the average stays "0".
        // For example, age "10" and entry {"age":"10","value":"138.5"} give 138.5.
        JSONArray heightArray = heightMap.optJSONArray("pr50") == null ? new JSONArray() : heightMap.optJSONArray("pr50");
        JSONArray weightArray = weightMap.optJSONArray("pr50") == null ? new JSONArray() : weightMap.optJSONArray("pr50");
        String avgHeight = "0";
        String avgWeight = "0";
        for (int i = 0; i < heightArray.length(); i++) {
            JSONObject d = heightArray.optJSONObject(i);
            avgHeight = age.equals(d.optString("age")) ? d.optString("value") : avgHeight;
        }

        for (int i = 0; i < weightArray.length(); i++) {
            JSONObject d = weightArray.optJSONObject(i);
            avgWeight = age.equals(d.optString("age")) ? d.optString("value") : avgWeight;
        }


        // Status is a plain float comparison, so with no matching age (average 0) any positive
        // height or weight reads as above average.
        if (Float.parseFloat(height) > Float.parseFloat(avgHeight))
            heightStatusText.setText("高於平均");
        else if (Float.parseFloat(height) < Float.parseFloat(avgHeight))
            heightStatusText.setText("低於平均");
        else
            heightStatusText.setText("等於平均");

        if (Float.parseFloat(weight) > Float.parseFloat(avgWeight))
            weightStatusText.setText("高於平均");
        else if (Float.parseFloat(weight) < Float.parseFloat(avgWeight))
            weightStatusText.setText("低於平均");
        else
            weightStatusText.setText("等於平均");

        // A blank BMI id hides the card but keeps its space (INVISIBLE); id "0" colours it green
        // and any other id colours it red.
        if (StringUtil.isBlank(bmiId))//bmi狀況，背景顏色改變
            bmiCard.setVisibility(View.INVISIBLE);
        else if (bmiId.equals("0"))
            bmiCard.setCardBackgroundColor(Color.parseColor("#3fc67d"));
        else
            bmiCard.setCardBackgroundColor(Color.parseColor("#ff806b"));

        // The status drops "體重" while the evaluation line keeps the full name. For example, "體重過重"
        // shows "過重" and "評估：體重過重".
        if (StringUtil.isBlank(bmiName)) {
            bmiStatusText.setText("");
            evaluateText.setText("");
        } else {
            bmiStatusText.setText(bmiName.replace("體重", ""));
            evaluateText.setText(String.format("評估：%s", whData.optString("bmi_id_name")));
        }

        //-9 代表未測量
        if (Float.parseFloat(height) == -9) {
            heightText.setText("未測量");
            heightUnitText.setVisibility(View.GONE);
        } else
            heightText.setText(height);

        if (Float.parseFloat(weight) == -9) {
            weightText.setText("未測量");
            weightUnitText.setVisibility(View.GONE);
        } else
            weightText.setText(weight);


        // A negative BMI shows "未測量"; a missing bmi2 defaults to 0 and shows "0.0".
        bmiText.setText(bmi < 0 ? "未測量" : String.valueOf(bmi));

        //量測學年期
        if (gradeid != 0) {
            whSemesterText.setVisibility(View.VISIBLE);
            whSemesterText.setText(String.format("%s年級 %s學期", HealthDataHelper.GRADE_NAMES[gradeid], sem.equals("1") ? "上" : "下"));
        } else if (!StringUtil.isBlank(date1)) {
            whSemesterText.setVisibility(View.VISIBLE);
            whSemesterText.setText(String.format("量測日期 %s", DateTools.formatDate(date1, "YYY/MM/dd")));
        } else {
            whSemesterText.setVisibility(View.GONE);
        }

        // The shared helper fills the card that initData added, passing the whole record and mode
        // 2.
        HealthDataHelper.fillWhBlock(this, data, whCardLayout, 2);
    }

    /**
     * Fills the health check card from the first sshis record; missing groups become empty
     * objects.
     */
    private void showSshisData(JSONObject data) {
        String gradeid = data.optString("gradeid", "0");
        JSONObject sshisData = data.has("sshis_data") ? data.optJSONObject("sshis_data") : new JSONObject();
        JSONObject check = sshisData.has("check") ? sshisData.optJSONObject("check") : new JSONObject();
        JSONObject lab = sshisData.has("lab") ? sshisData.optJSONObject("lab") : new JSONObject();
        JSONObject bloodcheck = sshisData.has("bloodcheck") ? sshisData.optJSONObject("bloodcheck") : new JSONObject();
        JSONObject xray = sshisData.has("xray") ? sshisData.optJSONObject("xray") : new JSONObject();

        // Missing check fields default to 0, which setSectionStatus shows as "正常".
        int someproblem = check.optInt("someproblem");
        String subjects = check.optString("subjects");
        String date1 = check.optString("date1");
        int eye = check.optInt("eye");
        int ent = check.optInt("ent");
        int neck = check.optInt("neck");
        int topheart = check.optInt("chest");
        int gastro = check.optInt("abdomen");
        int spine = check.optInt("spine");
        int uro = check.optInt("urogenital");
        int skin = check.optInt("skin");
        int mouth = check.optInt("mouth");

        int ur = lab.optInt("ur");
        int pr = lab.optInt("pr");
        String urName = lab.optString("ur_name");
        String prName = lab.optString("pr_name");

        int bloodCheckSem = bloodcheck.optInt("bloodcheck_sem");
        int xraySem = xray.optInt("xray_sem");

        // Without a grade, the card shows the diagnosis date, or the whole card is hidden if there
        // is no date. With a grade, letters a, b and c map to 10, 11 and 12 before indexing
        // GRADE_NAMES, as in loadSshis.
        if (StringUtil.isBlank(gradeid) || gradeid.equals("0")) {
            if (!StringUtil.isBlank(date1))
                bodyCheckText.setText(String.format("診斷日期 %s", DateTools.formatDate(date1, "YYY/MM/dd")));
            else
                bodyCheckCard.setVisibility(View.GONE);
        } else {
            int grade;
            switch (gradeid.toLowerCase(Locale.ROOT)) {
                case "a":
                    grade = 10;
                    break;
                case "b":
                    grade = 11;
                    break;
                case "c":
                    grade = 12;
                    break;
                default:
                    grade = Integer.parseInt(gradeid);
                    break;
            }
            bodyCheckText.setText(String.format("%s年級 診斷資料", HealthDataHelper.GRADE_NAMES[grade]));
        }


        // A someproblem value of 1 lists the departments to visit; any other value shows no
        // abnormality.
        if (someproblem == 1) {
            sshisStatusText.setText(String.format("綜合評估：有異狀    須就診科別：%s", subjects));
        } else
            sshisStatusText.setText("綜合評估：無異狀");
        // Each section applies the same rule, so the order of these calls does not matter.
        setSectionStatus(eye, eyeSectionLayout, eyeLabel, eyeStatusText);
        setSectionStatus(ent, earSectionLayout, earLabel, earStatusText);
        setSectionStatus(neck, headSectionLayout, headLabel, headStatusText);
        setSectionStatus(topheart, chestSectionLayout, chestLabel, chestStatusText);
        setSectionStatus(gastro, bellySectionLayout, bellyLabel, bellyStatusText);
        setSectionStatus(spine, spineSectionLayout, spineLabel, spineStatusText);
        setSectionStatus(uro, reproductionSectionLayout, reproductionLabel, reproductionStatusText);
        setSectionStatus(skin, skinSectionLayout, skinLabel, skinStatusText);
        setSectionStatus(mouth, toothSectionLayout, toothLabel, toothStatusText);
        //尿、糞
        urStatusText.setText(urName);
        prStatusText.setText(prName);

        //血、X光
        bloodStatusText.setText(bloodCheckSem == 1 ? "已受檢" : "未受檢");
        xrayStatusText.setText(xraySem == 1 ? "已受檢" : "未受檢");

        // Code 9 hides the urine row, codes 1 and 3 get the red style, and any other code gets the
        // normal white style. Both branches that show the row set all three properties, so an
        // earlier style never carries over.
        if (ur == 9)
            urLayout.setVisibility(View.GONE);
        else if ((ur == 1) || (ur == 3)) {
            urLayout.setVisibility(View.VISIBLE);
            urLabel.setTextColor(Color.WHITE);
            urStatusText.setTextColor(Color.parseColor("#f5ff91"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            urLayout.setVisibility(View.VISIBLE);
            urLabel.setTextColor(Color.BLACK);
            urStatusText.setTextColor(Color.parseColor("#5a5a5a"));
            urLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        // The stool row follows the same code rules as the urine row.
        if (pr == 9)
            prLayout.setVisibility(View.GONE);
        else if ((pr == 1) || (pr == 3)) {
            prLayout.setVisibility(View.VISIBLE);
            prLabel.setTextColor(Color.WHITE);
            prStatusText.setTextColor(Color.parseColor("#f5ff91"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            prLayout.setVisibility(View.VISIBLE);
            prLabel.setTextColor(Color.BLACK);
            prStatusText.setTextColor(Color.parseColor("#5a5a5a"));
            prLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        // These rows only appear when their value is 1, and then they use the normal grey text.
        if (bloodCheckSem == 1) {
            bloodLayout.setVisibility(View.VISIBLE);
            bloodStatusText.setTextColor(Color.parseColor("#5a5a5a"));
        } else
            bloodLayout.setVisibility(View.GONE);

        if (xraySem == 1) {
            xrayLayout.setVisibility(View.VISIBLE);
            xrayStatusText.setTextColor(Color.parseColor("#5a5a5a"));
        } else
            xrayLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds infoLayout2 from the intro list. Clearing it first stops a repeated reply from
     * adding duplicate buttons. Any exception stops the loop, and buttons added so far stay.
     */
    private void showIntroButtons(JSONArray type03) {
        try {
            float margin = ViewStyler.with(this).getDimen(R.dimen.margin);
            float marginDouble = ViewStyler.with(this).getDimen(R.dimen.margin_double);

            infoLayout2.setVisibility(View.VISIBLE);
            infoLayout2.removeAllViews();

            for (int i = 0; i < type03.length(); i++) {
                JSONObject item = type03.optJSONObject(i);
                String type = item.optString("type");
                String title = item.optString("name");
                String url = item.optString("path");

                LinearLayout buttonLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_health_record_intro, null);

                // Width 0 with weight 1 makes all buttons share the row equally; only the first
                // button has no left margin.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                int dp8 = i == 0 ? 0 : Math.round(getResources().getDimension(R.dimen.margin));
                params1.leftMargin = dp8;

                buttonLayout.setLayoutParams(params1);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.setGravity(Gravity.CENTER);

                AlleTextView nameText = buttonLayout.findViewById(R.id.name);
                ImageView imageView = buttonLayout.findViewById(R.id.image);
                // Each button gets a rounded orange gradient with padding.
                ViewStyler.with(this).gradient(new String[]{"#ffd76a", "#d35100"}, GradientDrawable.Orientation.TOP_BOTTOM)
                        .cornerRadius(100F).padding(margin, margin, marginDouble, marginDouble).applyTo(buttonLayout);

                nameText.setText(title);
                // Type "03" downloads a song. Every other type opens http paths as video and
                // downloads any other path as a file. title and url are new locals each pass, so
                // each lambda keeps its own item's values.
                switch (type) {
                    case "03"://歌曲
                        Glide.with(imageView).load(R.drawable.icon_song_w).into(imageView);
                        buttonLayout.setOnClickListener(view -> downloadSong(url, title, view));
                        break;
                    default:
                        Glide.with(imageView).load(R.drawable.icon_play_orange).into(imageView);
                        if (url.startsWith("http"))
                            buttonLayout.setOnClickListener(view -> openVideo(url, view));
                        else
                            buttonLayout.setOnClickListener(view -> downloadFile(url, title, view));
                        break;
                }
                infoLayout2.addView(buttonLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //設定各區塊的顏色與敘述
    private void setSectionStatus(int status, LinearLayout linearLayout, AlleTextView label, AlleTextView statusLabel) {
        // The normal look is restored first, so a section that was red from an earlier call turns
        // plain again.
        label.setTextColor(Color.BLACK);
        statusLabel.setTextColor(Color.parseColor("#5a5a5a"));
        linearLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        // A status of -1 shows "未實施" and 0 shows "正常"; any other value is shown as that many
        // abnormal items with the red style. For example, 2 shows "2項異常".
        if (status == -1) {
            statusLabel.setText("未實施");
        } else if (status == 0) {
            statusLabel.setText("正常");
        } else {
            label.setTextColor(Color.WHITE);
            statusLabel.setTextColor(Color.parseColor("#f4ff91"));
            statusLabel.setText(String.format("%s項異常", status));
            linearLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }
    }


    //各bar的listener
    //體檢相關(wh、身體質量、體適能)
    private final View.OnClickListener infoClickListener = new View.OnClickListener() {
        // Bound to the visit, BMI and fitness rows; the clicked id decides which "type" the detail
        // screen receives, always with the pid.
        public void onClick(View v) {
            Intent intent = new Intent(HealthRecordActivity.this, HealthRecordInfoActivity.class);
            intent.putExtra("pid", pupilId);
            AppLog.debug(simpleName, "pid = " + pupilId);

            switch (v.getId()) {
                case R.id.linear_check://身體質量指數
                    intent.putExtra("type", "wh");
                    break;
                case R.id.linear_physical://體適能
                    intent.putExtra("type", "bodytest");
                    break;
                case R.id.linear_stdhealth://健康e寶
                    intent.putExtra("type", "stdhealth");
                    break;
                case R.id.linear_bodycheck:
                    break;
            }
            startActivity(intent);
        }
    };

    /**
     * Opens the check detail screen as type "sshis", with a "scroll" key naming the section. Urine
     * and stool both map to "lab". bodyCheckLayout also uses this listener and matches no case, so
     * it opens with no scroll key.
     */
    private final View.OnClickListener sectionListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(HealthRecordActivity.this, HealthRecordInfoActivity.class);
            intent.putExtra("pid", pupilId);
            intent.putExtra("type", "sshis");

            switch (v.getId()) {
                case R.id.linear_eye://眼睛
                    intent.putExtra("scroll", "eye");
                    break;
                case R.id.linear_ear://耳鼻喉
                    intent.putExtra("scroll", "ear");
                    break;
                case R.id.linear_head://頭頸
                    intent.putExtra("scroll", "head");
                    break;
                case R.id.linear_chest://胸部
                    intent.putExtra("scroll", "chest");
                    break;
                case R.id.linear_belly://腹部
                    intent.putExtra("scroll", "belly");
                    break;
                case R.id.linear_spine://脊椎四肢
                    intent.putExtra("scroll", "spine");
                    break;
                case R.id.linear_reproduction://泌尿生殖器
                    intent.putExtra("scroll", "reproduction");
                    break;
                case R.id.linear_skin://皮膚
                    intent.putExtra("scroll", "skin");
                    break;
                case R.id.linear_tooth://牙齒
                    intent.putExtra("scroll", "tooth");
                    break;
                case R.id.linear_ur:
                case R.id.linear_pr:
                    intent.putExtra("scroll", "lab");
                    break;
                case R.id.linear_blood:
                    intent.putExtra("scroll", "blood");
                    break;
                case R.id.linear_xray:
                    intent.putExtra("scroll", "xray");
                    break;
            }
            startActivity(intent);
        }
    };


    /**
     * Picks the tooth song by grade, mapping letters a, b and c to 10, 11 and 12 as elsewhere.
     * Grades up to 2 get tee_song1.mp3 and higher grades get tee_song2.mp3; for example, grade 5
     * gets tee_song2.mp3.
     */
    private final View.OnClickListener toothSongClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            progressDialog.setMessage("下載中...");
            progressDialog.show();
            int grade;

            switch (student.getGrade().toLowerCase(Locale.ROOT)) {
                case "a":
                    grade = 10;
                    break;
                case "b":
                    grade = 11;
                    break;
                case "c":
                    grade = 12;
                    break;
                default:
                    grade = Integer.parseInt(student.getGrade());
                    break;
            }

            String song = grade <= 2 ? "tee_song1.mp3" : "tee_song2.mp3";


            // Unlike downloadSong, this path adds its own leading slash after the API base.
            String url = String.format("%s/web-health/public/%s", session.getApiUrl(), song);
            DownloadUtil.downloadToStorage(HealthRecordActivity.this, url, song);
        }
    };

    /**
     * Downloads a fixed tooth video saved as "tee.mp4"; onDownloadResult then opens it and
     * dismisses the dialog.
     */
    private final View.OnClickListener toothListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            progressDialog.setMessage("下載中...");
            progressDialog.show();

            String url = session.getApiUrl().concat("/web-health/public/tee.mp4");
            DownloadUtil.downloadToStorage(HealthRecordActivity.this, url, "tee.mp4");
        }
    };

    /**
     * Passes the viewed student's id to the call-slip list. The click is bound before the student
     * lookup, but a failed lookup closes the screen.
     */
    private void openClinicList(View v) {
        Intent intent = new Intent(this, ClinicListActivity.class);
        intent.putExtra("stdid", student.getStdId());

        startActivity(intent);
    }

    private void onQaClick(View view) {
        openHealthQA();
    }

    private void onBackClick(View view) {
        closeActivity();
    }

    /**
     * Must run after bindViews, because every field used here is assigned there.
     */
    private void bindSectionClicks() {
        stdHealthLayout.setOnClickListener(infoClickListener);
        checkLayout.setOnClickListener(infoClickListener);
        physicalLayout.setOnClickListener(infoClickListener);
        toothSongLayout.setOnClickListener(toothSongClick);
        toothLayout.setOnClickListener(toothListener);
        // Each tile sends its own keyword to loadLink.
        eyeLayout.setOnClickListener(view -> loadLink("health_sight"));
        sportLayout.setOnClickListener(view -> loadLink("chiayi_sport"));
        drinkLayout.setOnClickListener(view -> loadLink("chiayi_drink"));

        eyeSectionLayout.setOnClickListener(sectionListener);
        earSectionLayout.setOnClickListener(sectionListener);
        headSectionLayout.setOnClickListener(sectionListener);
        chestSectionLayout.setOnClickListener(sectionListener);
        bellySectionLayout.setOnClickListener(sectionListener);
        spineSectionLayout.setOnClickListener(sectionListener);
        reproductionSectionLayout.setOnClickListener(sectionListener);
        skinSectionLayout.setOnClickListener(sectionListener);
        toothSectionLayout.setOnClickListener(sectionListener);
        urLayout.setOnClickListener(sectionListener);
        prLayout.setOnClickListener(sectionListener);
        bloodLayout.setOnClickListener(sectionListener);
        xrayLayout.setOnClickListener(sectionListener);
        bodyCheckLayout.setOnClickListener(sectionListener);


        // The clinic row opens the call-slip list.
        clinicLayout.setOnClickListener(this::openClinicList);
    }

    //找出今日待家長接回的健康紀錄，組成接回申請資料
    private JSONObject detectPendingPickup(JSONArray healthArray) {
        // Returns the first record that meets all three tests: the sixth msymptom flag is '1',
        // status is "1", and the first eight characters of dates equal
        // DateTools.currentTimestamp(8). For example, msymptom "000001" passes the first test.
        // Records that fail, or whose student or teacher cannot be found, are skipped, and later
        // records can still match.
        if (healthArray == null) return null;
        try {
            String todayYmd = DateTools.currentTimestamp(8);
            for (int i = 0; i < healthArray.length(); i++) {
                JSONObject h = healthArray.optJSONObject(i);
                if (h == null) continue;
                String msymptom = h.optString("msymptom");
                boolean isEmergency = msymptom.length() > 5 && msymptom.charAt(5) == '1';
                boolean isRead = "1".equals(h.optString("status"));
                String dates = h.optString("dates");
                boolean isToday = dates.length() >= 8 && dates.substring(0, 8).equals(todayYmd);
                if (!isEmergency || !isRead || !isToday) continue;

                // The student is looked up again by pupilId for each matching record.
                StudentInfo st = StudentRepository.getInstance(this).findByPid(pupilId);
                if (st == null) {
                    AppLog.warn(simpleName, "detectPendingPickup: 查無學生 pid=" + pupilId);
                    continue;
                }
                String classId = st.getGrade() + st.getClassNo();
                ClassInfo cls = TeacherClassStore.getInstance(this).findByClassId(classId);
                // A missing class or a teacher id of 0 gives an empty teaid, which skips the
                // record.
                String teaid = cls != null && cls.getTeaid() != 0 ? String.valueOf(cls.getTeaid()) : "";
                String teaname = cls != null ? cls.getTeaname() : "";
                if (teaid.isEmpty()) {
                    AppLog.warn(simpleName, "detectPendingPickup: 查無導師 teaid, classid=" + classId);
                    continue;
                }

                // The application pairs the homeroom teacher as the visitor with the logged-in
                // parent's own details and the record's id, reason and nurse.
                JSONObject pickup = new JSONObject();
                pickup.put("visitor_id", teaid);
                pickup.put("visitor_name", teaname);
                pickup.put("person_schno", loginUser.getSchoolNo());
                pickup.put("idno", loginUser.getIdno());
                pickup.put("name", loginUser.getName());
                pickup.put("phone", loginUser.getMobile());
                pickup.put("stdname", h.optString("stdname"));
                pickup.put("stdid", String.valueOf(st.getStdId()));
                pickup.put("health_id", h.optString("id"));
                pickup.put("reason", buildHealthReason(h));
                pickup.put("par_takeback", h.optString("par_takeback"));
                pickup.put("nurse_idno", h.optString("con_user"));
                return pickup;
            }
        } catch (Exception e) {
            // Any exception is logged, and the method then returns null, so the banner is hidden.
            AppLog.error(simpleName, "detectPendingPickup error", e);
        }
        return null;
    }

    /**
     * Each flag string is read by position: character i set to '1' adds label i from the matching
     * HealthDataHelper array. Reading stops at the shorter of the array and the string. For
     * example, hsymptom "0100" adds HSYMPTOMS[1].
     */
    private String buildHealthReason(JSONObject h) {
        List<String> reasons = new ArrayList<>();
        String hsymptom = h.optString("hsymptom");
        for (int i = 0; i < HealthDataHelper.HSYMPTOMS.length && i < hsymptom.length(); i++)
            if (hsymptom.charAt(i) == '1') reasons.add(HealthDataHelper.HSYMPTOMS[i]);
        String asymptom = h.optString("asymptom");
        for (int i = 0; i < HealthDataHelper.ASYMPTOMS.length && i < asymptom.length(); i++)
            if (asymptom.charAt(i) == '1') reasons.add(HealthDataHelper.ASYMPTOMS[i]);
        StringBuilder reason = new StringBuilder();
        // Symptoms are joined with "、", and injured body parts follow in full-width brackets,
        // giving for example "A、B（C）".
        if (!reasons.isEmpty()) reason.append(TextUtils.join("、", reasons));
        // 列受傷部位
        String bodyparts = h.optString("bodyparts");
        List<String> injuryParts = new ArrayList<>();
        for (int i = 0; i < HealthDataHelper.BODY_PARTS.length && i < bodyparts.length(); i++)
            if (bodyparts.charAt(i) == '1') injuryParts.add(HealthDataHelper.BODY_PARTS[i]);
        if (!injuryParts.isEmpty()) {
            reason.append("（").append(TextUtils.join("、", injuryParts)).append("）");
        }

        // With no symptoms or parts, a default text is used, so the reason is never empty before
        // memos are added.
        if (reason.length() == 0) reason.append("護理師通知家長帶回");
        String memos = h.optString("memos");
        if (memos != null && !memos.trim().isEmpty())
            reason.append("\n醫護叮嚀：").append(memos.trim());
        String reasonStr = reason.toString();
        // The limit of 480 characters is applied after the memo is added, so a long memo is cut at
        // the end.
        if (reasonStr.length() > 480) reasonStr = reasonStr.substring(0, 480);
        return reasonStr;
    }

    /**
     * A "pid" extra takes priority; otherwise "stdid" is turned into a pid through
     * StudentRepository. If neither gives a value, pupilId is left unchanged.
     */
    private void readIntentPupilId() {
        Intent intent = getIntent();

        if (intent.hasExtra("pid")) {
            pupilId = intent.getStringExtra("pid");
        } else if (intent.hasExtra("stdid")) {
            String stdId = intent.getStringExtra("stdid");
            StudentInfo studentInfo = StudentRepository.getInstance(this).getStudent(stdId);

            if (studentInfo != null)
                pupilId = studentInfo.getPid();
        }
    }

    /**
     * Shown when an application already exists; it only tells the parent where to check the
     * result.
     */
    private void showReplyNotice(View v) {
        StyledDialogBuilder.with(this)
                .setMessageText("接回申請已送出，請至「校園出入」查看審核是否通過、領取通行證。")
                .setConfirmButton("確定", null)
                .show();
    }

    /**
     * Removes the listener first, so the dialog cannot be reopened while the banner reloads from
     * the server to show the new state.
     */
    private void markReplySent(LinearLayout bannerLayout, AlleTextView statusText) {
        bannerLayout.setOnClickListener(null);
        if (statusText != null) statusText.setText("已送出接回申請");
        loadPickupBanner();
    }

    /**
     * PickupDialog receives the pickup data and ids, and its callback calls markReplySent with
     * this banner.
     */
    private void openReplyDialog(JSONObject pendingPickup, String stdId, LinearLayout bannerLayout, AlleTextView statusText, View v) {
        new PickupDialog(this, pendingPickup, stdId, pupilId,
                () -> markReplySent(bannerLayout, statusText)).show();
    }

    /**
     * A par_takeback of "0" hides the banner. A value of exactly 14 characters counts as already
     * applied and only shows a notice. Any other value, including an empty one, lets the parent
     * open the pickup dialog.
     */
    private void bindPickupLayout(JSONObject pendingPickup, LinearLayout bannerLayout, AlleTextView statusText) {
        String stdId = pendingPickup.optString("stdid");
        String parTakeback = pendingPickup.optString("par_takeback");
        if ("0".equals(parTakeback)) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        bannerLayout.setVisibility(View.VISIBLE);
        if (parTakeback != null && parTakeback.length() == 14) {
            if (statusText != null) statusText.setText("已申請接回，請至「校園出入」查看是否通過");
            bannerLayout.setOnClickListener(this::showReplyNotice);
        } else {
            if (statusText != null) statusText.setText("護理師通知家長帶回，點此確認接回並填寫到校時間");
            bannerLayout.setOnClickListener(v -> openReplyDialog(pendingPickup, stdId, bannerLayout, statusText, v));
        }
    }

    /**
     * Runs on every onResume and after an application is sent. The banner only appears for a
     * parent account with a pupil id and a special account; every other case hides it.
     */
    private void loadPickupBanner() {
        LinearLayout bannerLayout = findViewById(R.id.pickup_banner_layout);
        AlleTextView statusText = findViewById(R.id.pickup_banner_text);
        if (bannerLayout == null || pupilId == null || pupilId.isEmpty() || loginUser == null || !"par".equals(loginUser.getRole())) {
            if (bannerLayout != null) bannerLayout.setVisibility(View.GONE);
            return;
        }
        if (!HealthUtil.isSpecialAccount(this)) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getAppList");
            params.put("schyears", loginUser.getSchoolYear());
            params.put("sem", loginUser.getSemester());
            params.put("pid", pupilId);
            try {
                SemesterTerm currentSem = SemesterStore.getInstance(this).findByYearAndTerm(
                        loginUser.getSchoolYear(), loginUser.getSemester());
                if (currentSem != null) {
                    // The window runs from 30 days before the semester start to 30 days after its
                    // end, but the end is never earlier than today. For example, if the end date
                    // plus 30 days is before today, today is sent. If the semester lookup fails,
                    // the request goes without dates.
                    params.put("sdate", DateTools.addDays(currentSem.getSemStart(), -30));
                    String edateCandidate = DateTools.addDays(currentSem.getSemEnd(), 30);
                    String todayDate = DateTools.currentTimestamp(8);
                    String edate = edateCandidate.compareTo(todayDate) < 0 ? todayDate : edateCandidate;
                    params.put("edate", edate);
                }
            } catch (Exception ignore) {
            }
            params.put("noti_readtime", "1");

            ApiRequest healthApiRequest = new ApiRequest(
                    session.getApiUrl(), "web-stdhealth/service/oauth_data/health_acc/select");
            // executeAll sends a POST; both success without a pending pickup and any error hide
            // the banner.
            healthApiRequest.setParams(params)
                    .setAccessToken(session.getAccessToken())
                    .executeAll("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray issueList, JSONObject rsp) {
                            JSONObject pendingPickup = detectPendingPickup(issueList);
                            if (pendingPickup == null) {
                                bannerLayout.setVisibility(View.GONE);
                                return;
                            }
                            bindPickupLayout(pendingPickup, bannerLayout, statusText);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.warn(simpleName, "pickup getAppList fail = " + errorMessage);
                            bannerLayout.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            AppLog.error(simpleName, "setupPickupBanner error", e);
            bannerLayout.setVisibility(View.GONE);
        }
    }


    /**
     * A blocking alert with one confirm button; it cannot be cancelled with back or an outside
     * tap.
     */
    private void showAlert(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the global activity stack before the layout is set.
        AppGlobals.getInstance().pushActivity(this);
        // The layout must be set before initData, because bindViews uses findViewById.
        setContentView(R.layout.activity_health_record);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the pickup banner each time the screen returns to the foreground, for example
        // after the pickup dialog or another screen.
        loadPickupBanner();
    }

    //下載完成
    @Override
    public void onDownloadResult(JSONObject data, String path) {
        // The toast and file opening run on the UI thread. On Android Q and above, the path is
        // parsed as a URI; on older versions it is converted to a File first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HealthRecordActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(simpleName, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(HealthRecordActivity.this, uri);
                } else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(HealthRecordActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        progressDialog.dismiss();
    }

    //開啟健康問答跳轉
    public void openHealthQA() {
        // Opens the health Q&A screen; the navigation bar's book button leads here.
        Intent intent = new Intent(this, HealthQAActivity.class);

        startActivity(intent);
    }

    //關閉此Activity
    public void closeActivity() {
        // Used by the back button and by the dialog shown when no student is found.
        finish();
    }

    /**
     * Handles failures from every ApiRequest3 loader: it dismisses the shared dialog and shows the
     * message.
     */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject returnValue) {

        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + returnValue);
        try {
            progressDialog.dismiss();
            // The text after the first colon is kept; for example, "E01:權限不足" shows "權限不足". A
            // message with no colon stays whole, because indexOf gives -1 and +1 gives 0. A
            // missing message uses the unknown-error string.
            String msg = returnValue.has("message") ? returnValue.getString("message")
                    : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);

            showAlert(getString(R.string.error), msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject returnValue, JSONArray para) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + returnValue);
        progressDialog.dismiss();

        // The case names must match the first argument each loader passes to request().
        switch (apiName) {
            case "getLink":
                // Only the first returned path is used, opened the same way as in openVideo.
                String path = para.optJSONObject(0).optString("path");

                try {
                    Intent mIntent = new Intent("android.intent.action.VIEW");
                    mIntent.setPackage("com.google.android.youtube");

                    if (mIntent.resolveActivity(getPackageManager()) == null)//如果手機沒有安裝YouTube，便移除上方packge
                        mIntent.setPackage(null);

                    mIntent.setData(Uri.parse(path));
                    startActivity(mIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "get_health_acc": {
                JSONObject dataObj = para.optJSONObject(0);
                JSONArray accList = dataObj.has("acc_list") ? dataObj.optJSONArray("acc_list") : new JSONArray();
                int todayCount = dataObj.optInt("today_count");
                todayCountText.setText(String.valueOf(todayCount));
                healthAccList = accList;//存放健康e寶資訊到全域變數

                //抓本學期的紀錄筆數
                JSONObject acc = accList.optJSONObject(0) == null ? new JSONObject() : accList.optJSONObject(0);
                JSONArray datalist = acc.has("datalist") ? acc.optJSONArray("datalist") : new JSONArray();
                String seyear = acc.optString("seyear");
                String sesem = acc.optString("sesem");
                if (seyear.equals(loginUser.getSchoolYear()) && sesem.equals(loginUser.getSemester()))
                    semesterCountText.setText(String.valueOf(datalist.length()));

                break;
            }
            case "getWHAndSight":
                // Stored before showWhData runs, because showWhData reads the percentile maps from
                // this field.
                whSightData = returnValue;

                // An empty result leaves the BMI row hidden; otherwise the first record is shown.
                if (para.length() > 0) {
                    whSightList = para;
                    showWhData(para.optJSONObject(0));
                    checkLayout.setVisibility(View.VISIBLE);
                }
                break;
            case "getSshis":
                // Only a non-empty result shows the health check row.
                if (para.length() > 0) {
                    sshisList = para;
                    showSshisData(para.optJSONObject(0));
                    bodyCheckLayout.setVisibility(View.VISIBLE);
                }
                break;
            case "getStdBodyTest":
                if (para.length() > 0) {
                    bodyTestList = para;

                    JSONObject data = para.optJSONObject(0);
                    JSONArray testList = data.has("my_test_list") ? data.optJSONArray("my_test_list") : new JSONArray();
                    JSONObject testData = testList.optJSONObject(0) == null ? new JSONObject() : testList.optJSONObject(0);

                    // The first test entry fills the card, and an empty test list hides the
                    // fitness row.
                    if (testList.length() == 0) {
                        physicalLayout.setVisibility(View.GONE);
                    } else {
                        physicalLayout.setVisibility(View.VISIBLE);

                        LayoutInflater inflater = LayoutInflater.from(this);
                        // A new card is inflated for each reply, and the container is cleared
                        // first so only one card remains.
                        bodyTestCardLayout = (LinearLayout) inflater.inflate(R.layout.item_health_block_bodytest, null);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                        bodyTestCardLayout.setLayoutParams(params2);

                        bodyTestBlock.removeAllViews();
                        bodyTestBlock.addView(bodyTestCardLayout);

                        String seyear = testData.optString("seyear");
                        String sesem = testData.optString("sesem");
                        // The grade label needs the student to find the grade index for the test's
                        // school year.
                        if (student != null) {
                            bodyTestSemesterText.setText(String.format("%s年級 %s學期", HealthDataHelper.GRADE_NAMES[HealthDataHelper.getGradeIndex(seyear, student)],
                                    sesem.equals("1") ? "上" : "下"));
                            bodyTestSemesterText.setVisibility(View.VISIBLE);
                        }

                        HealthDataHelper.fillBodyTestBlock(this, inflater, testData, bodyTestCardLayout, student);
                    }
                } else {
                    physicalLayout.setVisibility(View.GONE);
                }
                break;
            case "getIntro":
                if (para.length() > 0) {
                    showIntroButtons(para);
                }
                break;
        }
    }
}
