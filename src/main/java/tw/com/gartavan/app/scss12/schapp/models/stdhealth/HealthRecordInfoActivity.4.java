package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.BaseActivity;
import app.core.AppLog;
import feature.FeatureFlags;
import app.health.HealthDataHelper;
import app.listener.ApiCallback;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback  {
    /**
     * Simple class name used as the log tag. For example, "a.b.HealthRecordInfoActivity" gives
     * "HealthRecordInfoActivity". A name with no dot gives lastIndexOf -1, so the whole name is
     * kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo account;
    private String logTag;
    private final List itemList = new ArrayList<>();

    // View
    private LinearLayout earLayout;
    private LinearLayout dateLayout;
    private LinearLayout classLayout;
    private LinearLayout chestLayout;
    private LinearLayout bloodCheckRow;
    private LinearLayout layoutSwim;
    private LinearLayout bodyLayout;
    private LinearLayout hearingLayout;
    private LinearLayout layoutStdHealth;
    private LinearLayout labDetailLayout;
    private LinearLayout doctorLayout;

    private LinearLayout headDetailLayout;
    private LinearLayout nurseLayout;
    private LinearLayout layoutBodyTest;
    private LinearLayout skinLayout;
    private LinearLayout abdomenSection;
    private LinearLayout dentalLayout;
    private LinearLayout earDetailLayout;
    private LinearLayout chestDetailLayout;
    private LinearLayout mouthRow;

    private LinearLayout bloodDetailLayout;
    private LinearLayout eyeDetailLayout;
    private LinearLayout eyeLayout;
    private LinearLayout bodyTestLayout;
    private LinearLayout layoutExam;
    private LinearLayout abdomenRow;

    private AlleTextView dateText;
    private AlleTextView anemiaText;
    private AlleTextView dentalText;
    private AlleTextView eyeStatusText;
    private AlleTextView earStatusText;
    private AlleTextView chestStatusText;
    private AlleTextView medicineText;
    private AlleTextView parasiteLabel;

    private AlleTextView bloodCheckValue;
    private AlleTextView classText2;
    private AlleTextView nurseText;
    private AlleTextView doctorText;
    private AlleTextView bloodTypeText;
    private AlleTextView chestLabelText;

    private AlleTextView bodyText;
    private AlleTextView allergyText;
    private AlleTextView heartText;
    private AlleTextView epilepsyText;
    private AlleTextView dietText;
    private AlleTextView pressureText;
    private AlleTextView mouthValue;

    private AlleTextView bloodTitle;
    private AlleTextView psychText;
    private AlleTextView lungText;
    private AlleTextView visionText;
    private AlleTextView abdomenStatus;
    private AlleTextView abdomenValue;

    private ImageView icon2;

    //Util
    private JSONArray recordArray;
    /**
     * scrollToSection schedules on this timer, so it must be non-null whenever a non-blank scroll
     * target is set.
     */
    private Timer timer;
    /**
     * A blank value means no pending scroll. It is reset to "" after the scheduled task handles
     * it.
     */
    private String scrollTarget;


    /**
     * Returns the container that bindHealthData fills with the skin detail rows.
     */
    static LinearLayout getHearingLayout(HealthRecordInfoActivity activity) {
        return activity.hearingLayout;
    }

    /**
     * Opens one detail section 1000 ms after the call by invoking that section's click handler.
     * The delay is fixed and runs on the Timer's thread. Only the listed keys act; any other key
     * falls through and is still cleared.
     */
    private void scrollToSection() {
        if (!StringUtil.isBlank(scrollTarget)) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The catch covers the whole task. An exception escaping a TimerTask would end
                    // the Timer's thread and make later schedules on it fail. A null section also
                    // lands here, because a switch on a null String throws.
                    try {
                        AppLog.log(getLogTag(HealthRecordInfoActivity.this), "scroll = " + getScrollSection(HealthRecordInfoActivity.this));
                        switch (getScrollSection(HealthRecordInfoActivity.this)) {
                            case "xray":
                                getXrayLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "blood":
                                getBloodLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "lab":
                                getLabLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "tooth":
                                getToothLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "skin":
                                getSkinDetailLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "reproduction":
                                getPrincipalLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "spine":
                                getSpineRow(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "belly":
                                getBellyLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "chest":
                                getChestLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "head":
                                getDirectorLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "ear":
                                getParentReadLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                            case "eye":
                                getReadLayout(HealthRecordInfoActivity.this).callOnClick();
                                break;
                        }

                        // Cleared so a later bind does not open the same section again. If a click
                        // throws, control jumps to the catch first and the target stays set.
                        setScrollTarget(HealthRecordInfoActivity.this, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Returns dateLayout. Its header text, dateText, is set in bindHealthData.
     */
    static LinearLayout getRemarkRow(HealthRecordInfoActivity activity) {
        return activity.dateLayout;
    }

    /**
     * Returns layoutExam, the row that bindHealthData styles with the spine status.
     */
    static LinearLayout getSpineRow(HealthRecordInfoActivity activity) {
        return activity.layoutExam;
    }

    /**
     * Returns bodyLayout, the container of the spine and limb detail rows.
     */
    static LinearLayout getSpineSection(HealthRecordInfoActivity activity) {
        return activity.bodyLayout;
    }

    /**
     * Styles one summary row from a count. -1 shows "not performed", 0 shows "normal", and any
     * other value, negative ones included, shows the count in red. For example, 3 gives "3項異常".
     * The neutral look is applied first, because rows are rebound and would otherwise keep an
     * earlier red style.
     */
    private void applyStatus(int status, LinearLayout row, AlleTextView itemTitle, AlleTextView itemStatus) {
        itemTitle.setTextColor(Color.BLACK);
        itemStatus.setTextColor(Color.parseColor("#5a5a5a"));
        row.setBackgroundResource(R.drawable.pub_bg_white12);

        if (status == -1) {
            itemStatus.setText("未實施");
        } else if (status == 0) {
            itemStatus.setText("正常");
        } else {
            itemTitle.setTextColor(Color.WHITE);
            itemStatus.setTextColor(Color.parseColor("#f4ff91"));
            itemStatus.setText(String.format("%s項異常", status));
            row.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        }
    }

    private void bindHealthData(JSONObject jsonObject) {
        // A missing section becomes an empty container, so every later optInt reads 0 and every
        // optString reads "". With no "check" data, every summary row therefore shows "normal"
        // rather than "not performed".
        JSONObject sub = jsonObject.has("sshis_data") ? jsonObject.optJSONObject("sshis_data") : new JSONObject();
        JSONObject check = sub.has("check") ? sub.optJSONObject("check") : new JSONObject();
        JSONObject lab = sub.has("lab") ? sub.optJSONObject("lab") : new JSONObject();
        JSONObject bloodcheck = sub.has("bloodcheck") ? sub.optJSONObject("bloodcheck") : new JSONObject();
        JSONObject xray = sub.has("xray") ? sub.optJSONObject("xray") : new JSONObject();
        JSONArray disease = sub.has("disease") ? sub.optJSONArray("disease") : new JSONArray();
        JSONObject tee = sub.has("tee") ? sub.optJSONObject("tee") : new JSONObject();

        AppLog.log(className, "check = " + check);

        int problem = check.optInt("someproblem");
        String subjects = check.optString("subjects");
        int eye = check.optInt("eye");
        int ent = check.optInt("ent");
        int neck = check.optInt("neck");
        int chest = check.optInt("chest");
        int abdomen = check.optInt("abdomen");
        int spine = check.optInt("spine");
        int urogenital = check.optInt("urogenital");
        int skin = check.optInt("skin");
        int mouth = check.optInt("mouth");

        int ur = lab.optInt("ur");
        int pr = lab.optInt("pr");
        String urName = lab.optString("ur_name");
        String prName = lab.optString("pr_name");

        int bloodcheckSem = bloodcheck.optInt("bloodcheck_sem");
        int xraySem = xray.optInt("xray_sem");

        // Only 1 counts as abnormal here. Any other value, including a missing one, shows no
        // abnormality.
        if (problem == 1) {
            dateText.setText(String.format("綜合評估：有異狀    須就診科別：%s", subjects));
        } else {
            dateText.setText("綜合評估：無異狀");
        }

        // Argument order is the status count, the row, the title view, then the status view.
        applyStatus(eye, eyeLayout, visionText, eyeStatusText);
        applyStatus(ent, earLayout, dentalText, earStatusText);
        applyStatus(neck, bodyTestLayout, allergyText, anemiaText);
        applyStatus(chest, chestLayout, chestLabelText, chestStatusText);
        applyStatus(abdomen, abdomenRow, abdomenStatus, abdomenValue);
        applyStatus(spine, layoutExam, bodyText, epilepsyText);
        applyStatus(urogenital, dentalLayout, medicineText, psychText);
        applyStatus(skin, skinLayout, pressureText, dietText);
        applyStatus(mouth, mouthRow, heartText, mouthValue);

        nurseText.setText(urName);
        doctorText.setText(prName);
        // Texts are set here, but lines further down decide whether these rows are visible at all.
        bloodCheckValue.setText(bloodcheckSem == 1 ? "已受檢" : "未受檢");
        classText2.setText(xraySem == 1 ? "已受檢" : "未受檢");

        // ur and pr use the same codes. 9 hides the row, 1 or 3 highlight it, and any other value,
        // including a missing 0, shows it neutrally. The same 9 also controls which lab fields are
        // listed further down.
        if (ur == 9) {
            nurseLayout.setVisibility(View.GONE);
        } else if (ur == 1 || ur == 3) {
            nurseLayout.setVisibility(View.VISIBLE);
            lungText.setTextColor(Color.WHITE);
            nurseText.setTextColor(Color.parseColor("#f5ff91"));
            nurseLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            nurseLayout.setVisibility(View.VISIBLE);
            lungText.setTextColor(Color.BLACK);
            nurseText.setTextColor(Color.parseColor("#5a5a5a"));
            nurseLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        if (pr == 9) {
            doctorLayout.setVisibility(View.GONE);
        } else if (pr == 1 || pr == 3) {
            doctorLayout.setVisibility(View.VISIBLE);
            parasiteLabel.setTextColor(Color.WHITE);
            doctorText.setTextColor(Color.parseColor("#f5ff91"));
            doctorLayout.setBackgroundResource(R.drawable.pub_bg_red_gradient3);
        } else {
            doctorLayout.setVisibility(View.VISIBLE);
            parasiteLabel.setTextColor(Color.BLACK);
            doctorText.setTextColor(Color.parseColor("#5a5a5a"));
            doctorLayout.setBackgroundResource(R.drawable.pub_bg_white12);
        }

        // The row shows only for exactly 1, but the blood detail rows further down are filled for
        // any non-zero value. A value of 2 therefore fills details under a hidden row. The same
        // split applies to xraySem.
        if (bloodcheckSem == 1) {
            bloodCheckRow.setVisibility(View.VISIBLE);
            bloodCheckValue.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            bloodCheckRow.setVisibility(View.GONE);
        }

        if (xraySem == 1) {
            classLayout.setVisibility(View.VISIBLE);
            classText2.setTextColor(Color.parseColor("#5a5a5a"));
        } else {
            classLayout.setVisibility(View.GONE);
        }

        // Any one of the three conditions shows the icon. They are checked left to right and stop
        // at the first true one.
        if (HealthDataHelper.isSupported(this) ||
                account.getType().equals("20") ||
                FeatureFlags.isEnabled(7, 8)
        ) {
            icon2.setVisibility(View.VISIBLE);
            // mouth == 0 picks the blue icon and any other count picks the red one. The same test
            // is passed to showRemind on tap.
            if (mouth == 0) {
                icon2.setImageResource(R.drawable.icon_blue_tee_remind);
            } else {
                icon2.setImageResource(R.drawable.icon_red_tee_remind);
            }

            icon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRemind(HealthRecordInfoActivity.this, "tooth", mouth == 0, false);
                }
            });
        } else {
            icon2.setVisibility(View.GONE);
        }

        // Every detail container is emptied before it is filled, so a repeated bind starts from no
        // rows. This includes labDetailLayout, which stays empty when both ur and pr are 9.
        eyeDetailLayout.removeAllViews();
        earDetailLayout.removeAllViews();
        headDetailLayout.removeAllViews();
        chestDetailLayout.removeAllViews();
        abdomenSection.removeAllViews();
        bodyLayout.removeAllViews();
        layoutStdHealth.removeAllViews();

        hearingLayout.removeAllViews();
        layoutSwim.removeAllViews();
        labDetailLayout.removeAllViews();
        bloodDetailLayout.removeAllViews();
        layoutBodyTest.removeAllViews();

        // Keys and labels are parallel arrays. The label at each index names the key at the same
        // index, so adding, removing or reordering a field must change both arrays together. Rows
        // follow array order.
        fillRecordRows(new String[]{
                        "e02",
                        "e04",
                        "e05",
                        "e06",
                        "e07",
                        "e99",
                },
                new String[]{
                        "斜視",
                        "睫毛倒插",
                        "眼球震顫",
                        "眼瞼下垂",
                        "辨色力異常",
                        "眼科其它",
                },
                check,
                eyeDetailLayout);

        fillRecordRows(new String[]{
                        "o02",
                        "o03",
                        "o04",
                        "o05",
                        "o06",
                        "o07",
                        "o09",
                        "o10",
                        "o99",
                },
                new String[]{
                        "耳道畸型",
                        "耳膜破損",
                        "唇顎裂",
                        "構音異常",
                        "耳前瘻管",
                        "耵聹栓塞",
                        "過敏性鼻炎",
                        "扁桃腺腫大",
                        "耳鼻喉其它",
                },
                check,
                earDetailLayout);

        // Display order is the array order, not key order, so n04 is listed before n02.
        fillRecordRows(new String[]{
                        "n04",
                        "n02",
                        "n03",
                        "n05",
                        "n99",
                },
                new String[]{
                        "異常腫塊",
                        "甲狀腺腫",
                        "淋巴腺腫大",
                        "其他異常腫塊",
                        "頭頸其他",
                },
                check,
                headDetailLayout);

        // Chest rows draw on both the c and h keys of check.
        fillRecordRows(new String[]{
                        "c03",
                        "h05",
                        "h01",
                        "h02",
                        "h03",
                        "h06",
                        "c99",
                },
                new String[]{
                        "胸廓異常",
                        "心肺疾病",
                        "心雜音",
                        "心律不整",
                        "呼吸聲異常",
                        "其他心肺疾病",
                        "胸部其他",
                },
                check,
                chestDetailLayout);
        fillRecordRows(new String[]{
                        "h04",
                        "g02",
                        "b99",
                },
                new String[]{
                        "腹部異常腫大",
                        "疝氣",
                        "腹部其他",
                },
                check,
                abdomenSection);

        // Spine rows mix c, l and s keys from check. c02 is also used by the x-ray list, but that
        // list reads it from the xray object.
        fillRecordRows(new String[]{
                        "c02",
                        "l05",
                        "l02",
                        "l03",
                        "l04",
                        "l06",
                        "s06",
                        "l99",
                },
                new String[]{
                        "脊椎側彎",
                        "肢體畸形",
                        "多併指",
                        "蹲距困難",
                        "關節變形",
                        "其他肢體畸形",
                        "水腫",
                        "脊柱四肢其他",
                },
                check,
                bodyLayout);
        fillRecordRows(new String[]{
                        "g01",
                        "g03",
                        "g06",
                        "g05",
                        "g99",
                },
                new String[]{
                        "隱睪",
                        "陰囊腫大",
                        "包皮異常",
                        "精索靜脈曲張",
                        "泌尿生殖其他",
                },
                check,
                layoutStdHealth);
        fillRecordRows(new String[]{
                        "s02",
                        "s01",
                        "s03",
                        "s04",
                        "s08",
                        "s05",
                        "s99",
                },
                new String[]{
                        "癬",
                        "疣",
                        "紫斑",
                        "疥瘡",
                        "濕疹",
                        "異位性皮膚炎",
                        "皮膚其他",
                },
                check,
                hearingLayout);

        fillRecordRows(new String[]{
                        "t01",
                        "t11",
                        "t12",
                        "t13",
                        "t15",
                        "t04",
                        "t05",
                        "t08",
                        "t07",
                        "t99",
                },
                new String[]{
                        "未治療齲齒",
                        "已治療齲齒",
                        "上顎恆牙第一大臼齒齲齒經驗",
                        "下顎恆牙第一大臼齒齲齒經驗",
                        "恆牙臼齒窩溝封填",
                        "口腔衛生不良",
                        "牙結石",
                        "牙齦炎",
                        "咬合不正",
                        "口腔其他",
                },
                check,
                layoutSwim);

        // Both groups are listed when neither code is 9. Otherwise only the group whose code is
        // not 9 is listed, and neither is listed when both are 9. The two arrays in each branch
        // must stay the same length.
        if (ur != 9 && pr != 9) {
            fillRecordRows(new String[]{
                            "pr_name",
                            "prdate",
                            "prdrug_name",
                            "prdate2",
                            "ur_name",
                            "urdate",
                            "ursugar",
                            "urpro",
                            "urblood",
                            "urph",
                            "ur2",
                            "urdate2",
                            "ursugar2",
                            "urpro2",
                            "urblood2",
                            "urph2",
                            "urfollow",
                    },
                    new String[]{
                            "寄生蟲",
                            "寄生蟲檢查日期",
                            "服藥",
                            "寄生蟲複查日期",
                            "尿液",
                            "尿液檢查日期",
                            "尿糖",
                            "尿蛋白",
                            "潛血",
                            "酸鹼度",
                            "尿液複查",
                            "尿液複查日期",
                            "尿糖複查",
                            "尿蛋白複查",
                            "潛血複查",
                            "酸鹼度複查",
                            "追蹤",
                    },
                    lab,
                    labDetailLayout);
        } else if (pr != 9) {
            fillRecordRows(new String[]{
                            "pr_name",
                            "prdate",
                            "prdrug_name",
                            "prdate2",
                    },
                    new String[]{
                            "寄生蟲",
                            "寄生蟲檢查日期",
                            "服藥",
                            "寄生蟲複查日期",
                    },
                    lab,
                    labDetailLayout);
        } else if (ur != 9) {
            fillRecordRows(new String[]{
                            "ur_name",
                            "urdate",
                            "ursugar",
                            "urpro",
                            "urblood",
                            "urph",
                            "ur2",
                            "urdate2",
                            "ursugar2",
                            "urpro2",
                            "urblood2",
                            "urph2",
                            "urfollow",

                    },
                    new String[]{
                            "尿液",
                            "尿液檢查日期",
                            "尿糖",
                            "尿蛋白",
                            "潛血",
                            "酸鹼度",
                            "尿液複查",
                            "尿液複查日期",
                            "尿糖複查",
                            "尿蛋白複查",
                            "潛血複查",
                            "酸鹼度複查",
                            "追蹤",
                    },
                    lab,
                    labDetailLayout);
        }

        AppLog.log(className, "lab = " + lab);

        // Any non-zero semester value lists the blood fields. Only 0, which is also the value when
        // the section is missing, hides the heading instead.
        if (bloodcheckSem != 0) {
            fillRecordRows(new String[]{
                            "hb",
                            "wbc",
                            "rbc",
                            "pl",
                            "mcv",
                            "cl",
                            "cr",
                            "ua",
                            "got",
                            "gpt",
                            "hbsa",
                            "antihb",
                            "hdl",
                            "ldl",
                            "bun",
                            "ac",
                            "pc",
                            "hbeag",
                            "ht",
                            "bloodcheckmemo",
                    },
                    new String[]{
                            "血色素",
                            "白血球",
                            "紅血球",
                            "血小板",
                            "平均血球容積",
                            "總膽固醇",
                            "肌酸酐",
                            "尿酸",
                            "SGOT",
                            "SGPT",
                            "B型肝炎表面抗原",
                            "B型肝炎表面抗體",
                            "高密度膽固醇",
                            "低密度膽固醇",
                            "血尿素氮",
                            "飯後血糖",
                            "空腹血糖",
                            "B型肝炎e抗原",
                            "血球容積比",
                            "備註",
                    },
                    bloodcheck,
                    bloodDetailLayout);
        } else {
            bloodTitle.setVisibility(View.GONE);
        }


        // Any non-zero value lists the x-ray fields. Only 0 hides bloodTypeText instead.
        if (xraySem != 0) {
            // c03 and c02 are read from the xray object here, not from check, even though the
            // chest and spine lists use the same key names.
            fillRecordRows(new String[]{
                            "phthisis",
                            "calcify",
                            "c03",
                            "water",
                            "c02",
                            "bigheart",
                            "brochus",
                            "x99",
                            "memos",
                            "xray",
                    },
                    new String[]{
                            "肺結核病徵",
                            "肺結核鈣化",
                            "胸廓異常",
                            "肋膜腔積水",
                            "脊柱側彎",
                            "心臟肥大",
                            "支氣管擴張",
                            "x光其他",
                            "備註",
                            "胸部x光檢查",
                    },
                    xray,
                    layoutBodyTest);
        } else {
            bloodTypeText.setVisibility(View.GONE);
        }

        // Runs last, so the delayed click acts on sections that are already filled.
        scrollToSection();
    }
}
