/*
 * Shows a student's growth records as an animated figure: a person image scaled by height, a scale
 * dial rotated by weight, and a dashed height line moved up. When the growth feature is off,
 * onCreate forwards the "pid" extra to HealthRecordActivity and finishes. Otherwise initScreen
 * loads the student, picks a clothing image set from a saved preference, adds the WH block and
 * requests "getWHAndSight". onSuccess2 stores the kept records with one label view each, then
 * showRecord animates from the last index back to index 0. The fields scaleRate and rotateAngle
 * carry each record's values so the next animation starts where the previous one ended.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import app.clinic.LoveClinicHelper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import api.client.ApiRequest;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import app.core2.AccountManager;
import app.core2.StudentRepository;

import app.health.HealthDataHelper;
import app.health.HealthUtil;

import app.listener.ApiCallback;

import app.ui.ViewStyler;

import base.BaseActivity;

import app.date.DateTools;

import headshot.AvatarLoader;

import app.feature.FeatureFlags;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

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

/*
功能介紹
	呈現體位資訊，透過視覺調整身體構成比例，呈現身形變化
*/
public class HealthPlayActivity extends BaseActivity implements ApiCallback {
    /**
     * Simple class name, taken after the last dot, e.g. "a.b.HealthPlayActivity" gives
     * "HealthPlayActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appSession;
    private UserInfo accountInfo;
    private ProgressDialog progressDialog;
    private ConstraintLayout contentLayout; //內容頁面根部
    private LinearLayout blockWhContainer, nextPageLayout, playLayout, dashLineLayout, heightLayout,clinicLayout;
    private LinearLayout whBlock;//WH-block
    private AlleTextView nameText, classText, weightText;
    private RoundedImageView photoImage;
    private ImageView personImage, weightScaleImage;
    /**
     * showRecord reads sixteen entries in four groups of four: 0–3 boy with glasses, 4–7 girl with
     * glasses, 8–11 boy without, 12–15 girl without; within each group the order is bmi_id -1, 0,
     * 1, 2.
     */
    private int[] clothesResIds; //目前要使用的學生服裝
    private String studentId;
    private StudentInfo student;
    /**
     * Height divided by 200, so 150 cm gives 0.75; it is both the person's scale factor and the
     * fraction of contentLayout's height the dashed line is shifted upward. Between calls it holds
     * the previously shown record's value.
     */
    private float scaleRate = 0; //身高轉換比率
    /**
     * Weight times -3 degrees, so 40 kg gives -120, a counter-clockwise turn of the dial.
     */
    private float rotateAngle = 0; //體重轉換角度
    /**
     * Records appended by onSuccess2; index i here matches index i in recordViews and the index
     * captured by each label's click listener.
     */
    private final JSONArray records = new JSONArray();
    /**
     * Holds the AlleTextView labels created in onSuccess2, cast back to AlleTextView in
     * showRecord.
     */
    private List recordViews = new ArrayList();

    private boolean pending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_play);
        // Runs before the feature check, so the activity is registered with AppGlobals even when
        // it forwards and finishes at once.
        AppGlobals.getInstance().pushActivity(this);
        // 取得帳號資訊
        this.accountInfo = AccountManager.getInstance(this).getCurrentUser();

        // When disabled, initScreen never runs and none of the view or student fields are set
        // before finish().
        if (HealthUtil.isHealthGrowupEnabled(this)) {
            this.initScreen();
        } else {
            Intent intent = new Intent(this, HealthRecordActivity.class);
            intent.putExtra("pid", getIntent().getStringExtra("pid"));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Order matters: views must be found before listeners are attached to them, and the student
     * must be loaded before fetchWhAndSight reads its birthday, grade and sex.
     */
    private void initScreen() {
        this.appSession = AppGlobals.getInstance();
        this.progressDialog = new ProgressDialog(this);
        this.loadStudentId();
        this.bindViews();
        this.bindClickListeners();
        this.setupNavigationBar();

        // 使用上次縣勾選的衣服
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means no choice has been saved yet and falls back to yellow, like 0;
        // showClothesDialog stores the chosen index 0–3.
        int lastClothesType = prefs.getInt("clothes_type", -1);
        switch (lastClothesType) {
            case 0:
                this.clothesResIds = HealthDataHelper.YELLOW_CLOTHES;
                break;
            case 1:
                this.clothesResIds = HealthDataHelper.RED_CLOTHES;
                break;
            case 2:
                this.clothesResIds = HealthDataHelper.BLUE_CLOTHES;
                break;
            case 3:
                this.clothesResIds = HealthDataHelper.GREEN_CLOTHES;
                break;
            case -1:
                this.clothesResIds = HealthDataHelper.YELLOW_CLOTHES;
                break;
        }

        // If the pid from the intent finds no student, a non-cancelable alert closes the screen,
        // and the return stops before views are filled or the API is called.
        this.student = StudentRepository.getInstance(this).getStudent(this.studentId);
        if (this.student == null) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage("找不到學生")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        closeScreen();
                    }
                }).show();
            return;
        }

        // 基本資訊
        AvatarLoader.loadStdPhoto(photoImage, this.accountInfo.getSchoolNo(), Integer.valueOf(this.student.getStdId()));
        this.nameText.setText(this.student.getName());
        // The class key is built by string concatenation, e.g. grade "3" and class number "05"
        // give "305".
        ClassInfo cls = HealthDataHelper.getClassInfo(this, this.student.getGrade() + this.student.getClassNo());
        // Sex "1" is labelled as a boy, any other value as a girl; the second line reads like "12號
        // 男生".
        this.classText.setText(
            String.format("%s\n%s號 %s", cls.getClassName(), this.student.getSeatNo(), this.student.getSex().equals("1") ? "男生" : "女生")
        );

        // WH 區塊
        this.whBlock = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_health_block_wh, null);
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius((float) 60).applyTo(this.whBlock.findViewById(R.id.view));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        this.whBlock.setLayoutParams(layoutParams);
        this.blockWhContainer.addView(this.whBlock);

        // Requested only after the WH block is attached, because showRecord fills whBlock when the
        // response arrives.
        this.fetchWhAndSight();

        // 家長登入，檢查有無就醫通知單
        if (FeatureFlags.isEnabled(3) && "par".equals(this.accountInfo.getRole())) {
            this.fetchClinicCount();
        }
    }

    private void loadStudentId() {
        this.studentId = getIntent().getStringExtra("pid");
    }

    /** 衣服按鈕點擊事件 */
    private void onClothesClick(View v) {
        showClothesDialog();
    }

    /** 上一頁按鈕點擊事件 */
    private void onBackClick(View v) {
        this.closeScreen();
    }

    /** 紀錄項目點擊事件 */
    private void onRecordClick(final int index, View v) {
        showRecord(index, false);
    }

    /**
     * 顯示選取紀錄的身形並執行動畫
     * @param selectedIndex 選取的index
     * @param isSkip 動畫結束後是否接著播放前一筆紀錄
     */
    private void showRecord(final int selectedIndex, final boolean isSkip) {
        // The old values are kept before being overwritten, so every animation runs from the
        // figure state currently on screen.
        float lastRate = this.scaleRate;
        float lastAngle = this.rotateAngle;
        try{

            AlleTextView selectedTextView = (AlleTextView) this.recordViews.get(selectedIndex);
            JSONObject record = this.records.optJSONObject(selectedIndex);
            // A missing "wh" or "sight" object becomes empty, so the optString defaults of "0"
            // below apply.
            JSONObject wh = record.has("wh") ? record.optJSONObject("wh") : new JSONObject();
            JSONObject sight = record.has("sight") ? record.optJSONObject("sight") : new JSONObject();

            //體位
            String height = wh.optString("height", "0");
            String weight = wh.optString("weight", "0");
            String bmiId = wh.optString("bmi_id", "0");
            String enear = sight.optString("enear", "0");

            // 更改身形狀態
            this.scaleRate = Float.parseFloat(height) <= 0 ? lastRate : Float.parseFloat(height) / 200;
            // A non-positive weight keeps the previous angle; 50 kg gives -150 degrees.
            this.rotateAngle = Float.parseFloat(weight) <= 0 ? lastAngle : Float.parseFloat(weight) * -3;
            AppLog.debug(logTag, "last_rate = " + lastRate + ", last_angle = " + lastAngle +
                ", next_rate = " + this.scaleRate + ", next_angle = " + this.rotateAngle);

            // 視力眼鏡圖示
            if (enear.equals("1")) {
                if (this.student.getSex().equals("1")) {
                    // 有眼鏡、男生
                    switch (bmiId) {
                        case "-1":
                            this.personImage.setImageResource(this.clothesResIds[0]);
                            break;
                        case "0":
                            this.personImage.setImageResource(this.clothesResIds[1]);
                            break;
                        case "1":
                            this.personImage.setImageResource(this.clothesResIds[2]);
                            break;
                        case "2":
                            this.personImage.setImageResource(this.clothesResIds[3]);
                            break;
                    }
                } else {
                    // 有眼鏡、女生
                    switch (bmiId) {
                        case "-1":
                            this.personImage.setImageResource(this.clothesResIds[4]);
                            break;
                        case "0":
                            this.personImage.setImageResource(this.clothesResIds[5]);
                            break;
                        case "1":
                            this.personImage.setImageResource(this.clothesResIds[6]);
                            break;
                        case "2":
                            this.personImage.setImageResource(this.clothesResIds[7]);
                            break;
                    }
                }
            } else {
                if (this.student.getSex().equals("1")) {
                    // 沒有眼鏡、男生
                    switch (bmiId) {
                        case "-1":
                            this.personImage.setImageResource(this.clothesResIds[8]);
                            break;
                        case "0":
                            this.personImage.setImageResource(this.clothesResIds[9]);
                            break;
                        case "1":
                            this.personImage.setImageResource(this.clothesResIds[10]);
                            break;
                        case "2":
                            this.personImage.setImageResource(this.clothesResIds[11]);
                            break;
                    }
                } else {
                    // 沒有眼鏡、女生
                    switch (bmiId) {
                        case "-1":
                            this.personImage.setImageResource(this.clothesResIds[12]);
                            break;
                        case "0":
                            this.personImage.setImageResource(this.clothesResIds[13]);
                            break;
                        case "1":
                            this.personImage.setImageResource(this.clothesResIds[14]);
                            break;
                        case "2":
                            this.personImage.setImageResource(this.clothesResIds[15]);
                            break;
                    }
                }
            }

            HealthDataHelper.fillHealthBlock(this, record, this.whBlock, 1);

            // 重新繪製 record item text
            for (int i=0 ; i<this.records.length() ; i++) {
                this.bindRecordText((AlleTextView) this.recordViews.get(i), this.records.optJSONObject(i), false);
            }
            this.bindRecordText(selectedTextView, record, true);

            // 體重文字
            this.weightText.setText(Float.parseFloat(weight) <= 0 ? "未測量" : String.format("%sKg", weight));

            // The line moves from -height×lastRate to -height×scaleRate; with a 1000 px content
            // area and a rate going from 0 to 0.8 it rises from 0 to -800 px.
            TranslateAnimation dashLineAnim = new TranslateAnimation(
                0,
                0,
                contentLayout.getHeight()*-1*lastRate,
                contentLayout.getHeight()*-1*this.scaleRate
            );
            dashLineAnim.setDuration(1000);
            // fillAfter keeps the end position after the animation, which is what the next
            // animation's start value assumes.
            AnimationSet dashLineAnimSet = new AnimationSet(false);
            dashLineAnimSet.addAnimation(dashLineAnim);
            dashLineAnimSet.setFillAfter(true);

            // The dial rotates about its own centre from the old angle to the new one.
            RotateAnimation weightScaleAnim = new RotateAnimation(
                lastAngle,
                this.rotateAngle,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
            );
            weightScaleAnim.setDuration(1000);
            AnimationSet weightScaleAnimSet = new AnimationSet(false);
            weightScaleAnimSet.addAnimation(weightScaleAnim);
            weightScaleAnimSet.setFillAfter(true);

            // The pivot is the horizontal centre and the bottom edge, so the figure grows or
            // shrinks upward from its feet.
            ScaleAnimation personAnim = new ScaleAnimation(
                lastRate,
                this.scaleRate,
                lastRate,
                this.scaleRate,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f,
                ScaleAnimation.RELATIVE_TO_SELF,
                1.0f
            );
            personAnim.setDuration(1000);
            AnimationSet personAnimSet = new AnimationSet(false);
            personAnimSet.addAnimation(personAnim);
            personAnimSet.setFillAfter(true);
            // Only this animation carries the listener; the three animations share the same 1000
            // ms duration.
            personAnimSet.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {};
                @Override
                public void onAnimationRepeat(Animation animation) {};
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Chaining steps backward: with three records, starting at index 2 plays 2,
                    // then 1, then 0, about three seconds in all, and stops at index 0.
                    if (selectedIndex > 0 && isSkip){
                        showRecord(selectedIndex-1, true);
                    }
                }
            });

            // All three animations start together.
            this.dashLineLayout.startAnimation(dashLineAnimSet);
            this.weightScaleImage.startAnimation(weightScaleAnimSet);
            this.personImage.startAnimation(personAnimSet);

      } catch (Exception e) {
          e.printStackTrace();
      }
    }

    private void bindViews() {
        this.blockWhContainer = (LinearLayout) findViewById(R.id.linear_block_wh);
        this.photoImage = (RoundedImageView) findViewById(R.id.img_pic);
        this.nameText = (AlleTextView) findViewById(R.id.tv_name);
        this.classText = (AlleTextView) findViewById(R.id.tv_class);
        this.nextPageLayout = (LinearLayout) findViewById(R.id.linear_nextpage);
        this.contentLayout = (ConstraintLayout) findViewById(R.id.constraint_view);
        this.personImage = (ImageView) findViewById(R.id.img_person);
        this.dashLineLayout = (LinearLayout) findViewById(R.id.linear_dashline);
        this.playLayout = (LinearLayout) findViewById(R.id.linear_play);
        this.weightScaleImage = (ImageView) findViewById(R.id.img_weight_scale);
        this.weightText = (AlleTextView) findViewById(R.id.tv_weight_history);
        this.clinicLayout = (LinearLayout) findViewById(R.id.linear_clinic);
        this.heightLayout = (LinearLayout) findViewById(R.id.linear_height);
    }

    private void bindClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Opens the clinic list for the shown student, limited to the "undone" state.
                if (id == R.id.linear_clinic) {
                    Intent intent = new Intent(HealthPlayActivity.this, ClinicListActivity.class);
                    intent.putExtra("stdid",HealthPlayActivity.this.student.getStdId());
                    intent.putExtra("state","undone");
                    startActivity(intent);
                } else if (id == R.id.linear_nextpage) {
                    Intent goHealthRecordintent = new Intent(HealthPlayActivity.this, HealthRecordActivity.class);
                    goHealthRecordintent.putExtra("pid",HealthPlayActivity.this.studentId);
                    HealthPlayActivity.this.startActivity(goHealthRecordintent);
                } else if (id == R.id.linear_play) {
                    HealthPlayActivity.this.scaleRate = 0;
                    HealthPlayActivity.this.rotateAngle = 0;
                    // With no records, length()-1 is -1; recordViews.get throws, and the catch in
                    // showRecord prints the exception.
                    showRecord(HealthPlayActivity.this.records.length()-1, true);
                }
            }
        };

        this.nextPageLayout.setOnClickListener(onClickListener);
        this.playLayout.setOnClickListener(onClickListener);
        this.clinicLayout.setOnClickListener(onClickListener);
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener f1 = (v1) -> {
            onBackClick(v1);
        };
        View.OnClickListener f11 = (v) -> {
            onClothesClick(v);
        };


        // The clothes button is sized to pic_size in both directions and padded by
        // margin_plus_half.
        float width = getResources().getDimension(R.dimen.pic_size);
        float paddingLeft = getResources().getDimension(R.dimen.margin_plus_half);
        ImageView leftButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left,null,null,Color.WHITE,f1);
        ImageView rightButton = NavigationBar.createButton(this,R.drawable.icon_switch_clothes,width,width,Color.WHITE,f11);

        navigationBar.setLeftView(leftButton);
        navigationBar.setRightView(rightButton,paddingLeft);
        navigationBar.setTitle(HealthDataHelper.getInstance().getTitle(this,false));

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A fragment may already sit in the container, for example one restored by the fragment
        // manager; it is replaced instead of stacking a second one. commitAllowingStateLoss lets
        // the commit go through even after the state is saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds a record label: a grade name when gradeid is set and not "0", otherwise the formatted
     * test day. A selected grade label is shown in pink with the height appended.
     */
    private void bindRecordText(AlleTextView tv, JSONObject record, boolean selected) {
        boolean isHeightType = false;
        String text = "";
        String gradeId = record.optString("gradeid");
        JSONObject wh = record.optJSONObject("wh") != null ? record.optJSONObject("wh") : new JSONObject();
        String height = wh.optString("height");
        String testDay = wh.optString("testday");
        if (!StringUtil.isBlank(gradeId) && !"0".equals(gradeId)) {
            String gradeName = gradeId.toLowerCase(Locale.ROOT);
            int newGradeId;
            // Letters a, b and c map to 10, 11 and 12; other values are parsed as numbers. Both
            // index GRADE_NAMES, so "b" reads entry 11 and "7" reads entry 7; a non-numeric value
            // throws.
            switch (gradeName) {
                case "a":
                    newGradeId = Integer.parseInt("10");
                    break;
                case "b":
                    newGradeId = Integer.parseInt("11");
                    break;
                case "c":
                    newGradeId = Integer.parseInt("12");
                    break;
                default:
                    newGradeId = Integer.parseInt(gradeId);
                    break;
            }

            text = HealthDataHelper.GRADE_NAMES[newGradeId] + "年級";
            isHeightType = true;
        } else if (!StringUtil.isBlank(testDay)) {
            // Used only when there is no usable gradeid; a blank test day leaves the label empty.
            text = DateTools.formatDate(testDay, "YYY/MM/dd");
        }

        if (selected) {
            tv.setTextColor(Color.parseColor("#ff1d8e"));
            // Only grade-type labels get the height, e.g. the grade name with "年級" followed by "
            // 152.3cm"; date labels stay as they are.
            text += isHeightType ? (" " + height + "cm") : "";
        } else {
            // Black marks every unselected label.
            tv.setTextColor(Color.BLACK);
        }

        tv.setText(text);
    }

    /**
     * The progress dialog shown here is dismissed in onSuccess2 or onFailure.
     */
    private void fetchWhAndSight() {
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();

        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "getWHAndSight");
            obj.put("pid", this.studentId);
            obj.put("birthday", this.student.getBirthday());
            String gradeId = this.student.getGrade().toLowerCase(Locale.ROOT);
            int newGradeId;
            // Here the letters a, b and c map to 1, 2 and 3, unlike the 10–12 used for label names
            // in bindRecordText.
            switch (gradeId){
                case "a":
                    newGradeId = Integer.parseInt("1");
                    break;
                case "b":
                    newGradeId = Integer.parseInt("2");
                    break;
                case "c":
                    newGradeId = Integer.parseInt("3");
                    break;
                default:
                    newGradeId = Integer.parseInt(this.student.getGrade());
                    break;
            }
            // School year minus grade plus one, e.g. school year 112 and grade 3 give 110.
            obj.put("years",Integer.parseInt(this.accountInfo.getSchoolYear()) - newGradeId + 1);
            // Any sex other than "1" is sent as "2".
            obj.put("sexid",this.student.getSex().equals("1")?"1":"2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This activity is the callback, so the result returns through onSuccess2 or onFailure
        // with the name "getWHAndSight".
        new ApiRequest3(this).request(
            "getWHAndSight",
            this.appSession.getTargetUrlBase(),
            "web-health/service/oauth_data/sshis_app/select",
            obj,
            this.appSession.getAccessToken()
        );
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.confirm, null)
            .show();
    }

    /**
     * A parent sends the account's own student id as a number, and a teacher ("sch") sends the
     * shown student's id; any other role sends no "stdids".
     */
    public void fetchClinicCount(){
        try{

            JSONObject ObjECT = new JSONObject();
            switch (this.accountInfo.getRole()) {
                case "par": //家長登入
                    ObjECT.put("stdids", Integer.parseInt(this.accountInfo.getStudentId()));
                    break;
                case "sch": //老師登入
                    ObjECT.put("stdids", this.student.getStdId());
                    break;
            }
            ObjECT.put("schnos", this.accountInfo.getSchoolNo());
            ObjECT.put("state", "undone");

            String path = "b/love-clinic/{router}/{auth}/list/r/std_clinic_count";
            String base = LoveClinicHelper.getClinicUrl(path);
            new ApiRequest(this.appSession.getTargetUrlBase(), base)
                .setPayload(ObjECT)
                .setAccessToken(this.appSession.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray apiNameCode, JSONObject resultObj) {
                        AppLog.debug("API_SUCCESS","std_clinic_count = "+apiNameCode.toString());
                        // The clinic entry is shown only when the first result's clinicUuids array
                        // is non-empty, and an empty result hides it. onError changes nothing, so
                        // the visibility stays as it was.
                        if (apiNameCode.length() >0 ){
                            JSONObject clinicCount = apiNameCode.optJSONObject(0);
                            if(clinicCount.optJSONArray("clinicUuids").length() > 0 ){
                                clinicLayout.setVisibility(View.VISIBLE);
                            }else{
                                clinicLayout.setVisibility(View.GONE);
                            }
                        }else{
                            clinicLayout.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onError(String errorInfo) {

                    }
                });

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The dialog opens with no item checked. Picking one saves its index, switches the image set
     * and replays from the last record.
     */
    public void showClothesDialog(){
        new AlertDialog.Builder(this)
            .setTitle("選擇學生服裝樣式")
            .setSingleChoiceItems(new String[]{"黃色", "紅色", "藍色", "綠色"}, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // 紀錄選擇的衣服
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HealthPlayActivity.this);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // The saved index is read back by initScreen the next time the screen opens.
                    prefsEditor.putInt("clothes_type", which);
                    prefsEditor.apply();

                    switch (which) {
                        case 0:
                            HealthPlayActivity.this.clothesResIds = HealthDataHelper.YELLOW_CLOTHES;
                            break;
                        case 1:
                            HealthPlayActivity.this.clothesResIds = HealthDataHelper.RED_CLOTHES;
                            break;
                        case 2:
                            HealthPlayActivity.this.clothesResIds = HealthDataHelper.BLUE_CLOTHES;
                            break;
                        case 3:
                            HealthPlayActivity.this.clothesResIds = HealthDataHelper.GREEN_CLOTHES;
                            break;
                    }
                    // scaleRate and rotateAngle are not reset here, so the replay starts from the
                    // figure state currently shown.
                    showRecord(records.length()-1, true);
                }
            }).setNeutralButton("取消", null).show();
    }

    /**
     * Used by the back button and by the missing-student alert.
     */
    public void closeScreen() {
        this.finish();
    }

    /**
     * 職責：
     * 1. 將所有的紀錄有畫面上生成元件
     * 2. 將最後一筆紀錄顯示在畫面上
     *
     * @param apiName getWHAndSight
     */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        this.progressDialog.dismiss();

        // Only "getWHAndSight" is handled; any other name just dismisses the progress dialog.
        switch (apiName) {
            case "getWHAndSight":
                // 清空 heightLayout
                this.heightLayout.removeAllViews();
                // The label list is replaced so its indices line up with the labels about to be
                // added.
                this.recordViews = new ArrayList();

                for (int i=0 ; i<para.length() ; i++) {
                    JSONObject record = para.optJSONObject(i);
                    String gradeId = record.optString("gradeid");
                    String sem = record.optString("sem");

                    // Row 0 is always kept; any other row is kept only if sem is "2" or gradeid is
                    // "0". For example, i = 3 with sem "1" and gradeid "4" is skipped.
                    if (i != 0 && !sem.equals("2") && !gradeId.equals("0")) {
                        continue;
                    }

                    // 如果沒有 WH data 跳過
                    if (!record.has("wh")) {
                        AppLog.debug(logTag, "i = " + i + " 沒有 wh，跳過");
                        continue;
                    }

                    // 建立 Record View
                    this.records.put(record);
                    // The index is taken in records, not in para, so after skipped rows each label
                    // still points at its own record.
                    final int selectedIndex = this.records.length() - 1;
                    AlleTextView tv = new AlleTextView(this);
                    this.bindRecordText(tv, record, false);
                    tv.setTextSize(12);
                    tv.setOnClickListener((v) -> {
                        onRecordClick(selectedIndex, v);
                    });
                    this.heightLayout.addView(tv);
                    this.recordViews.add(tv);
                }

                // This tests the kept records. The empty-data alert appears when nothing came back
                // or every row was filtered out.
                if (this.records.length() > 0) {
                    // Starts at the last kept record and chains back to index 0 through
                    // showRecord.
                    showRecord(this.records.length() - 1, true);
                } else {
                    this.showAlert(
                        getString(R.string.notice),
                        "尚無學生健康資訊，請聯絡學校健康中心確認健康資料，謝謝。"
                    );
                }
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject extra) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra);
        try {
            this.progressDialog.dismiss();
            // A missing "message" falls back to the generic error string; getString throws for a
            // non-string value, and the catch prints the exception.
            String errorMessage = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:timeout" becomes "timeout"; without
            // a colon indexOf returns -1 and the whole message is kept.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            this.showAlert(getString(R.string.error), errorMessage);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
