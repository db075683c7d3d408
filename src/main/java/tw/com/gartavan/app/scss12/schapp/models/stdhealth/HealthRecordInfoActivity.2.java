package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppGlobals;
import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.health.HealthDataHelper;
import app.listener.ApiCallback;
import app.pickup.PickupDialog;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import base.BaseActivity;
import headshot.AvatarLoader;
import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;
import app.date.DateTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Shows a student's health records. Which kind is shown is chosen by
 * {@link #logTag}: "wh", "sshis", "stdhealth" or "bodytest".
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback {

    private String logTag;                  // "wh" / "sshis" / "stdhealth" / "bodytest"
    private String pupilId;                 // id of the student shown

    private LayoutInflater inflater;
    private LinearLayout.LayoutParams itemLayoutParams;

    private ProgressDialog progressDialog;

    private UserInfo account;               // signed-in user
    private StudentInfo currentHealthData;  // student the records belong to

    private JSONArray records;              // records listed on this screen
    private JSONArray bodyTestRecords;      // 體適能

    private HealthRecordAdapter adapter;

    private final List<View> cardViews = new ArrayList<>();

    private Timer timer;
    private AppGlobals loader;

    private RoundedImageView avatar;
    private ImageView icon;
    private AlleTextView emptyHint;
    private AlleTextView nameText;
    private AlleTextView genderText2;
    private AlleTextView classText;
    private AlleTextView liverText;
    private RecyclerView recyclerView;

    private LinearLayout firstSectionLayout;
    private LinearLayout secondSectionLayout;
    private LinearLayout thirdSectionLayout;
    private LinearLayout fourthSectionLayout;
    private LinearLayout fifthSectionLayout;
    private LinearLayout sixthSectionLayout;
    private LinearLayout seventhSectionLayout;
    private LinearLayout eighthSectionLayout;
    private LinearLayout ninthSectionLayout;
    private LinearLayout tenthSectionLayout;

    /**
     * Setup order matters here: the helpers are created first, then the intent extras, the bound
     * views and the tab listeners, and only then is the student looked up. If no student is found,
     * the method returns before any header text, adapter or records are set.
     */
    private void loadHealthRecord() {
        loader = AppGlobals.getInstance();
        account = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        // Weight 1 with WRAP_CONTENT makes views that use these params share the leftover width
        // equally in a horizontal LinearLayout.
        itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        timer = new Timer();
        readIntentExtras();
        bindViews();
        showNavigationBar();
        bindTabClickListeners();
        // Bail early on a missing student — prevents avatar/name NPEs below.
        currentHealthData = StudentRepository.getInstance(this).findStudent(pupilId);
        if (currentHealthData == null) {
            showNoticeDialog(getString(R.string.notice), "找不到學生");
            return;
        }
        AvatarLoader.loadStdPhoto(avatar, account.getIdno(), currentHealthData.getPhotoId());
        nameText.setText(currentHealthData.getName());
        // The class lookup key is built from the grade code and the class number together.
        ClassInfo info = HealthDataHelper.getClassInfo(this, currentHealthData.getGradeCode() + currentHealthData.getClassNo());

        // This renders as the class name, a space, then the seat number followed by 號, such as
        // "<class name> 12號".
        classText.setText(String.format("%s %s號", info.getName(), currentHealthData.getSeatNo()));
        // Only the gender value "1" gives the blue 男生 label. Any other value, including an empty
        // one, gives the pink 女生 label.
        genderText2.setTextColor(Color.parseColor(currentHealthData.getGender().equals("1") ? "#53b0ff" : "#ea8bb0"));
        genderText2.setText(currentHealthData.getGender().equals("1") ? "男生" : "女生");
        adapter = new HealthRecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // A logTag outside these four cases sets up the header and an empty adapter but lists no
        // records.
        switch (logTag) {
            case "wh":
                icon.setImageResource(R.drawable.icon_health_height);
                liverText.setText("健康量測");
                addCategoryCard("視力檢查");
                addCategoryCard("身高體重");
                // Opens the height/weight card by default.
                cardViews.get(1).callOnClick();
                break;
            case "sshis":
                // 身體檢查: one card per check, labelled by sshis_data.check.gradeid.
                icon.setImageResource(R.drawable.icon_health_check2);
                liverText.setText("身體診察");
                recyclerView.setVisibility(View.GONE);
                emptyHint.setVisibility(View.GONE);
                // One card is added per record, in record order. Grades 1, 4, 7 and 10 get a grade
                // label, and any other gradeid gets date1 formatted as a date. A missing
                // sshis_data or check falls back to an empty object, so gradeid is 0 and the date
                // label is used.
                for (int j = 0; j < records.length(); j++) {
                    JSONObject data = records.optJSONObject(j);
                    JSONObject sshis_data = data.has("sshis_data") ? data.optJSONObject("sshis_data") : new JSONObject();
                    JSONObject check = sshis_data.has("check") ? sshis_data.optJSONObject("check") : new JSONObject();
                    int gradeid = check.optInt("gradeid");
                    String date = check.optString("date1");
                    switch (gradeid) {
                        case 1:
                            addCategoryCard("一年級");
                            break;
                        case 4:
                            addCategoryCard("四年級");
                            break;
                        case 7:
                            addCategoryCard("七年級");
                            break;
                        case 10:
                            addCategoryCard("十年級");
                            break;
                        default:
                            addCategoryCard(DateTools.formatDate(date, "YYY/MM/dd"));
                            break;
                    }
                }
                // The first card opens by default.
                cardViews.get(0).callOnClick();
                break;
            case "bodytest":
                icon.setImageResource(R.drawable.icon_bodytest);
                liverText.setText("體適能");
                // loadRecordItems always reads records, so the body-test array must replace it
                // before that call.
                records = bodyTestRecords;
                loadRecordItems("bodytest");
                break;
            case "stdhealth":
                liverText.setText("健康照護");
                loadRecordItems("stdhealth");
                break;
        }
    }

    /**
     * These static accessors hand the section layouts of a given activity to code in the same
     * package.
     */
    static LinearLayout getFourthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.fourthSectionLayout;
    }

    /**
     * Builds the adapter list from records and tags each item with its position under "header". A
     * record that throws is logged and skipped, and the rest are still listed.
     */
    private void loadRecordItems(String purpose) {
        List<Object> recordItems = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject item = records.optJSONObject(i);
                int recordId = item.optInt("id");
                String parReadtime = item.optString("par_readtime");
                String dirTime = item.optString("dir_readtime");
                String prnTime = item.optString("prn_readtime");
                String tlTime = item.optString("tl_readtime");

                // Marks the record read for the first role that matches the user
                // and has no read time yet: parent, director, principal, team leader.
                if (purpose.equals("stdhealth")) {
                    // Because of the else-if chain, each record is marked read for at most one
                    // role. The parent identity is checked before the director, principal and team
                    // leader roles.
                    if (account.getIdentity().equals("par") && StringUtil.isBlank(parReadtime)) {
                        addUnreadRecord(recordId, "parent_read");
                    } else if (HealthDataHelper.DIRECTOR_ROLE.equals(account.getRole()) && StringUtil.isBlank(dirTime)) {
                        addUnreadRecord(recordId, "director");
                    } else if (account.getRole().equals("校長") && StringUtil.isBlank(prnTime)) {
                        addUnreadRecord(recordId, "principle");
                    } else if (HealthDataHelper.TEAM_LEADER_ROLE.equals(account.getRole()) && StringUtil.isBlank(tlTime)) {
                        addUnreadRecord(recordId, "teamleader");
                    }
                }
                // This writes into the JSONObject held by records, so the "header" key stays on
                // the record after this call.
                item.put("header", i);
                recordItems.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If no items were built, the hint keeps its current visibility and the adapter keeps
        // whatever it already showed.
        if (recordItems.size() > 0) {
            emptyHint.setVisibility(View.GONE);
            adapter.updateItems(recordItems, purpose);
        }
    }

    static LinearLayout getSeventhSectionLayout(HealthRecordInfoActivity activity) {
        return activity.seventhSectionLayout;
    }

    private void showTakebackWaitDialog(View view) {
        StyledDialogBuilder.with(this)
                .setMessageText("接回申請已送出，請至「校園出入」查看審核是否通過、領取通行證。")
                .setConfirmButton("確定", null)
                .show();
    }

    static LinearLayout getSecondSectionLayout(HealthRecordInfoActivity activity) {
        return activity.secondSectionLayout;
    }

    /**
     * Removing the click listener stops a second tap from opening the pick-up dialog again after a
     * request is sent.
     */
    private void markTakebackSent(LinearLayout takebackLayout, AlleTextView takebackText) {
        takebackLayout.setOnClickListener(null);
        if (takebackText != null) {
            takebackText.setText("已送出接回申請");
        }
        refreshTakebackState();
    }

    static LinearLayout getSixthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.sixthSectionLayout;
    }

    private void showTakebackDialog(JSONObject item, String stdid, LinearLayout takebackLayout,
                                    AlleTextView takebackText, View view) {
        // markTakebackSent is passed to the dialog as its callback, together with the layout and
        // text it updates.
        PickupDialog dialog = new PickupDialog(this, item, stdid, pupilId, () -> markTakebackSent(takebackLayout, takebackText));
        dialog.show();
    }

    static LinearLayout getFirstSectionLayout(HealthRecordInfoActivity activity) {
        return activity.firstSectionLayout;
    }

    private void onReloadClick(View view) {
        reloadRecord();
    }

    static LinearLayout getEighthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.eighthSectionLayout;
    }

    private void showMessageDialog(String message, String title) {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        LinearLayout layout = view.findViewById(R.id.layout);
        TextView titleText = view.findViewById(com.youth.banner.R.id.title);
        TextView contentText = view.findViewById(R.id.context);
        AlleTextView enterBtn = view.findViewById(R.id.enterBtn);
        ViewStyler.from(this).setBackgroundColor("#ffffff").setCornerRadius(60).apply(layout);
        AlertDialog dialog = builder.create();
        titleText.setText(message);
        contentText.setText(title);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    static LinearLayout getThirdSectionLayout(HealthRecordInfoActivity activity) {
        return activity.thirdSectionLayout;
    }

    /**
     * Builds the advice dialog for "sight", "tooth" or "wh". Any other type leaves remindRes null,
     * so the dialog shows only its fixed layout and the close button.
     */
    private void showHealthRemindDialog(String type, boolean normal, boolean advice) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_health_remind, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlleTextView tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        ImageView img_close = view.findViewById(R.id.img_close);
        AlleTextView tv_title = view.findViewById(R.id.tv_title);
        AlleTextView tv_subtitle = view.findViewById(R.id.tv_subtitle);
        LinearLayout linear_cnt = view.findViewById(R.id.linear_cnt);
        AlertDialog dialog = builder.create();
        JSONObject remindRes = null;
        switch (type) {
            case "sight":
                tv_dialog_title.setText("視力保健建議");
                remindRes = HealthDataHelper.getSightAdvice(this, normal);
                break;
            case "tooth":
                tv_dialog_title.setText("口腔保健建議");
                remindRes = HealthDataHelper.getToothAdvice(this, normal);
                break;
            case "wh":
                tv_dialog_title.setText("健康體位建議");
                // For "wh", normal takes priority over advice. advice alone gives the "fat"
                // advice, and both false gives "thin".
                if (normal) {
                    remindRes = HealthDataHelper.getBodyAdvice(this, "normal");
                } else if (advice) {
                    remindRes = HealthDataHelper.getBodyAdvice(this, "fat");
                } else {
                    remindRes = HealthDataHelper.getBodyAdvice(this, "thin");
                }
                break;
        }
        if (remindRes != null) {
            String title = remindRes.optString("title"); // headline under the dialog title
            String subtitle = remindRes.optString("subtitle");
            JSONArray list = remindRes.optJSONArray("list");
            // A missing list is treated as empty, so no rows are added.
            if (list == null) {
                list = new JSONArray();
            }
            tv_title.setText(title);
            // optString returns "" for a missing key, so a missing subtitle hides the row.
            if (subtitle.isEmpty()) {
                tv_subtitle.setVisibility(View.GONE);
            } else {
                tv_subtitle.setVisibility(View.VISIBLE);
                tv_subtitle.setText(subtitle);
            }
            for (int i = 0; i < list.length(); i++) {
                View item = LayoutInflater.from(this).inflate(R.layout.item_health_remind, null);
                LinearLayout linear_type1 = item.findViewById(R.id.linear_type1);
                TextView tv_index1 = item.findViewById(R.id.tv_index1);
                TextView tv_cnt1 = item.findViewById(R.id.tv_cnt1);
                LinearLayout linear_type2 = item.findViewById(R.id.linear_type2);
                TextView tv_index2 = item.findViewById(R.id.tv_index2);
                TextView tv_cnt2 = item.findViewById(R.id.tv_cnt2);
                ViewStyler.from(this).setBorderWidth(1).setBackgroundColor("#18afbc").apply(tv_index1);
                JSONObject item2 = list.optJSONObject(i);
                int index = item2.optInt("index"); // sequence number
                String cnt = item2.optString("cnt"); // content
                boolean hasSub = item2.optBoolean("85210");
                // Each row has two layouts, and exactly one of them is shown, carrying the index
                // and content.
                if (hasSub) {
                    linear_type1.setVisibility(View.GONE);
                    linear_type2.setVisibility(View.VISIBLE);
                    tv_index2.setText(String.valueOf(index));
                    tv_cnt2.setText(cnt);
                } else {
                    linear_type1.setVisibility(View.VISIBLE);
                    linear_type2.setVisibility(View.GONE);
                    tv_index1.setText(String.valueOf(index));
                    tv_cnt1.setText(cnt);
                }
                linear_cnt.addView(item);
            }
        }
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    static LinearLayout getFifthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.fifthSectionLayout;
    }

    /**
     * Shows or hides the pick-up row for one record. A par_takeback of "0" hides it. Any other
     * value shows the row, and its length decides the text and the tap action.
     */
    private void bindTakebackStatus(JSONObject item, LinearLayout takebackLayout, AlleTextView takebackText) {
        String stdid = item.optString("stdid");
        String par_takeback = item.optString("par_takeback");
        // On this path no click listener is set, so the row's existing listener is left as it was.
        if ("0".equals(par_takeback)) {
            takebackLayout.setVisibility(View.GONE);
            return;
        }
        takebackLayout.setVisibility(View.VISIBLE);
        // A 14-character value means the pick-up request was already sent.
        if (par_takeback != null && par_takeback.length() == 14) {
            if (takebackText != null) {
                takebackText.setText("已申請接回，請至「校園出入」查看是否通過");
            }
            takebackLayout.setOnClickListener(view -> showTakebackWaitDialog(view));
        } else {
            if (takebackText != null) {
                takebackText.setText("護理師通知家長帶回，點此確認接回並填寫到校時間");
            }
            takebackLayout.setOnClickListener(view -> showTakebackDialog(item, stdid, takebackLayout, takebackText, view));
        }
    }

    static LinearLayout getNinthSectionLayout(HealthRecordInfoActivity activity) {
        return activity.ninthSectionLayout;
    }
}
