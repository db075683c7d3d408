/*
 * Shows one pick-up record for a student: avatar, class and name, a sentence with the time and
 * place of the pick-up, and the record's photo when it has one. The record arrives as a JSON
 * string in the "recordData" Intent extra. onCreate parses it, finds the views, installs the top
 * bar and binds everything once. Apart from the avatar and photo loads, no request is made here.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import headshot.AvatarLoader;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.ViewStyler;

import user.UserInfo;

/**
 * 安防接送狀態-接送紀錄詳情
 */

public class SchoolSecurityPickUpRecordDetailActivity extends BaseActivity {

    //***********************************************************************************************
    //Global Variable
    //***********************************************************************************************
    private final String TAG = SchoolSecurityPickUpRecordDetailActivity.class.getName();
    /**
     * The class name without its package, used as the log tag.
     */
    private final String simpleClassName = TAG.substring(TAG.lastIndexOf(".") + 1);

    //Components
    private ProgressDialog loadingDialog;
    private AppGlobals appGlobals;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    //Variables
    private UserInfo user;
    private String userRole = "";

    /**
     * Stays an empty object when the extra is blank or cannot be parsed, so bindRecordDetails then
     * reads only defaults.
     */
    private JSONObject recordData = new JSONObject();
    private String studentId = "";
    private String className = "";
    private String studentName = "";
    private String photoUrl = "";


    //Objects
    private RoundedImageView studentPhoto;
    private AlleTextView studentNameText;

    private AlleTextView contentText;
    private AlleTextView contentPicNoticeText;
    private ImageView contentPic;

    //***********************************************************************************************
    //Activity Life Cycle: onCreate
    //***********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_security_pick_up_record_detail);

        initData();
    }


    //***********************************************************************************************
    //Data
    //***********************************************************************************************
    private void initData() {
        this.appGlobals = AppGlobals.getInstance();
        this.user = AccountManager.getInstance(this).getCurrentUser();
        this.userRole = this.user.getRole();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        //螢幕資訊
        marginHalf = ViewStyler.with(this).getDimen(R.dimen.margin_half);
        margin = ViewStyler.with(this).getDimen(R.dimen.margin);
        marginPlusHalf = ViewStyler.with(this).getDimen(R.dimen.margin_plus_half);
        marginDouble = ViewStyler.with(this).getDimen(R.dimen.margin_double);

        // Must run before bindRecordDetails, which reads every shown value from recordData; the
        // views are looked up before binding for the same reason.
        readRecordData();

        initViews();
        setupTopBar();

        bindRecordDetails();
    }

    private void readRecordData() {
        try {

            String recordDataString = getIntent().getStringExtra("recordData"); //得到傳遞過來的 JSONObject 物件
            // A blank or absent extra gives an empty object. Malformed JSON throws into the catch
            // below and leaves the field's initial empty object.
            recordData = StringUtil.isBlank(recordDataString) ? new JSONObject() : new JSONObject(recordDataString);
            AppLog.debug(simpleClassName, "recordData = " + recordData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //***********************************************************************************************
    //View
    //***********************************************************************************************
    private void initViews() {
        studentPhoto = findViewById(R.id.studentPic);
        studentNameText = findViewById(R.id.studentNameText);

        contentText = findViewById(R.id.contentText);
        contentPicNoticeText = findViewById(R.id.contentPicNoticeText);
        contentPic = findViewById(R.id.contentPic);
    }

    private void setupTopBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(
                NavigationBar.createButton(
                        this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        this::onBackClick
                )
        );
        navigationBar.setTitle("幼兒園安防系統");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar to an empty container and replaces an existing one otherwise.
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }


    //***********************************************************************************************
    //Core
    //***********************************************************************************************
    private void bindRecordDetails() {
        String classid = recordData.optString("classid");
        // optInt returns 0 when stdid is missing or not a number, so studentId becomes "0" and the
        // check below skips the avatar load.
        studentId = String.valueOf(recordData.optInt("stdid"));
        studentName = recordData.optString("std_name");
        className = recordData.optString("classname");

        //顯示頭像
        if (!StringUtil.isBlank(studentId) && !"0".equals(studentId)) {
            // The avatar is looked up by the signed-in user's school number and the numeric
            // student id.
            AvatarLoader.loadStdPhoto(studentPhoto, user.getSchoolNo(), Integer.valueOf(studentId));
        }

        //有班名時顯示班名
        if (StringUtil.isBlank(className)) {
            studentNameText.setText(String.format("%s", studentName));

        } else {
            studentNameText.setText(String.format("%s %s", className, studentName));
        }

        String parPos = recordData.optString("par_pos");
        String status = recordData.optString("status");
        String gen_time = recordData.optString("gen_time");
        String pass_time = recordData.optString("pass_time");
        String con_time = recordData.optString("con_time");
        photoUrl = recordData.optString("photo");

        // Uses the same status rule as the class list: "2" uses pass_time, "1" uses gen_time, "4"
        // or "5" uses con_time, and any other status gives an empty string. Here each time is
        // formatted with style "83".
        String showTime = "2".equals(status)
                ? DateTools.formatByStyle(pass_time, true, "83")
                :
                "1".equals(status)
                        ? DateTools.formatByStyle(gen_time, true, "83")
                        : ("4".equals(status) || "5".equals(status))
                        ? DateTools.formatByStyle(con_time, true, "83")
                        : "";

        // With an unknown status, the sentence holds only par_pos between its fixed words.
        String pickupText = String.format("接送紀錄 %s%s接送", showTime, parPos);
        contentText.setText(pickupText);

        // The notice line is shown for every record, but the picture view is made visible and
        // filled by Glide only when photo is non-blank.
        contentPicNoticeText.setVisibility(View.VISIBLE);
        if (!StringUtil.isBlank(photoUrl)) {
            contentPic.setVisibility(View.VISIBLE);

            //載入圖片
            Glide.with(this).load(photoUrl).into(contentPic);
        }

    }

    private void onBackClick(View view) {
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }


}
