/*
 * Runs a parent's school pick-up screen: it shows today's delegated ("behalf") pick-up
 * authorization, the latest pick-up records, and, within the configured weekdays and time windows,
 * a flow that ends in a timed pick-up QR code. onViewCreated loads the access-window settings and
 * asks for today's authorization, and onResume reloads the records. The personal button checks the
 * time window, fetches the children, opens a selection dialog and then requests a QR code, which
 * appears in a second dialog with a countdown. Every server reply arrives in onSuccess2 or
 * onFailure and is routed by its API name string. The fields progressDialog, qrDialog,
 * countDownTimer, selectedIds and selectedChildren carry state between these steps.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppGlobals;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.ViewStyler;
import app.ui.OptionSelectListener;
import app.ui.StyledDialogBuilder;

import adapter.ItemHolder;

import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.settings.AccessConfig;

import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityBehalfPickUpApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityPickUpRecordDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core2.AccountManager;
import app.core2.StudentRepository;

import headshot.AvatarLoader;

import user.UserInfo;
import user.StudentInfo;

import app.date.DateTools;

import androidx.activity.result.contract.ActivityResultContracts;

import qrcode.QrCodeGenerator;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Implements ApiCallback, and each ApiRequest3 here is built with this, so every reply returns to
 * onSuccess2 or onFailure in this class.
 */
public class SchoolSecurityParentMainFragment extends Fragment implements ApiCallback {
    /**
     * Keeps the text after the last dot of the fully qualified class name, so a name ending in
     * ".SchoolSecurityParentMainFragment" becomes "SchoolSecurityParentMainFragment". With no dot,
     * lastIndexOf gives -1, +1 gives 0, and the whole name is kept. The result is used as the log
     * tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LinearLayout pickUpBtnLayout;
    private ImageView personalPickUpBtn;// 個人接送
    private ImageView behalfPickUpBtn;// 代理接送
    private LinearLayout behalfPickUpInfoLayout;
    private AlleTextView behalfPickUpInfoText;
    private AlleTextView cancelBehalfPickUpBtn;
    private AlleTextView copyBehalfPickUpLinkBtn;
    private AlleTextView recordCountText;
    private RecyclerView recordRecyclerView;
    /**
     * Built once in initRecordList. onSuccess2 feeds it at most seven records through
     * updateRecordList.
     */
    private RecyclerAdapter recordAdapter;
    /**
     * Replaced each time the child dialog opens. toggleChildSelection refreshes it, and the QR
     * button reads its items, so both act on the most recently opened dialog.
     */
    private RecyclerAdapter childAdapter;
    /**
     * Null whenever no QR dialog is open. onSuccess2 uses that to choose between building a new
     * dialog and updating the open one in place, and onQrDialogDismissed sets it back to null.
     */
    private AlertDialog qrDialog;// 顯示QRCode
    /**
     * Stored as a field, like qrcodePic below, so a later QR reply can update the open dialog
     * without rebuilding it.
     */
    private AlleTextView pickUpTimeText;
    private ImageView qrcodePic;
    /**
     * Created in showPickUpQrDialog and restarted when a refreshed code arrives. It is cancelled
     * on refresh, on dismiss and in onDestroyView.
     */
    private CountDownTimer countDownTimer;// 顯示QRCode有效時間
    private Context context;
    /**
     * Each loading request creates a new instance here. Both callbacks dismiss whichever instance
     * is current, so only the latest loading dialog is tracked.
     */
    private ProgressDialog progressDialog;
    private AppGlobals appConfig;
    private UserInfo userInfo;
    /**
     * These pixel sizes, together with the five below, are read from dimension resources in
     * onViewCreated. They must be loaded before any styling call uses them.
     */
    private float margin;
    private float marginTriple;
    private float marginPlusHalf;
    private float marginHalf;
    private float marginQuarter;
    private float marginDouble;
    private ViewStyler shapeBuilder;
    private float screenBrightness;
    /**
     * Rebuilt by initRelationOptions every time the child dialog opens. Each entry is an object
     * with a single "text" key, which the relation picker displays.
     */
    private JSONArray relationOptions = new JSONArray();
    /**
     * Filled only when the QR button is pressed. The refresh button in the QR dialog reuses it, so
     * a refresh requests a code for the same children.
     */
    private JSONArray selectedChildren = new JSONArray();
    /**
     * Comma-joined ids of the selected children in adapter order, for example "12,15". A blank
     * value stops both the QR button and refresh from sending a request.
     */
    private String selectedIds = "";
    /**
     * Registered in onViewCreated. Launching it opens the behalf application screen, and its
     * result goes to onBehalfLauncherResult.
     */
    private ActivityResultLauncher behalfLauncher;
    /**
     * Parsed from AccessConfig strings in onViewCreated and compared, inclusive at both ends, with
     * the integer nowTime in onPersonalPickUpClick.
     */
    int inTimeStart, inTimeEnd, outTimeStart, outTimeEnd;
    /**
     * todayWeekday is the day-of-week number as text. The weekday check is a substring test of
     * settingsWeekdays against it.
     */
    String settingsWeekdays, todayWeekday;

    /**
     * Takes no arguments. All state is loaded later in onAttach and onViewCreated.
     */
    public static SchoolSecurityParentMainFragment newInstance() {
        return new SchoolSecurityParentMainFragment();
    }

    /**
     * Replaces the adapter's whole data set, so the list shows only the latest reply.
     */
    private void updateRecordList(List record) {
        recordAdapter.setData(record);
    }

    /**
     * The callback forwards every result. onBehalfLauncherResult decides whether a refresh is
     * needed.
     */
    private void registerBehalfLauncher() {
        behalfLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onBehalfLauncherResult(result)
        );
    }

    /**
     * Must run before styleBehalfInfoLayout, setupClickListeners and initRecordList, which all use
     * the fields assigned here.
     */
    private void bindViews(View inflatedView) {
        pickUpBtnLayout = inflatedView.findViewById(R.id.pickUpBtnLayout);
        personalPickUpBtn = inflatedView.findViewById(R.id.personalPickUpBtn);
        behalfPickUpBtn = inflatedView.findViewById(R.id.behalfPickUpBtn);
        behalfPickUpInfoLayout = inflatedView.findViewById(R.id.behalfPickUpInfoLayout);
        behalfPickUpInfoText = inflatedView.findViewById(R.id.behalfPickUpInfoText);
        cancelBehalfPickUpBtn = inflatedView.findViewById(R.id.cancelBehalfPickUpBtn);
        copyBehalfPickUpLinkBtn = inflatedView.findViewById(R.id.copyBehalfPickUpLinkBtn);
        recordCountText = inflatedView.findViewById(R.id.recordCountText);
        recordRecyclerView = inflatedView.findViewById(R.id.recordRecyclerView);
    }

    /**
     * shapeBuilder is shared across every styling call, so reset() clears settings left from the
     * previous use before this layout is styled.
     */
    private void styleBehalfInfoLayout() {
        shapeBuilder.reset()
                .backgroundColor(Color.WHITE)
                .cornerRadius(8)
                .stroke(1, "#FF9294")
                .pressedStroke(1, "#FF9294")
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(behalfPickUpInfoLayout);
    }


    /**
     * Reads the integer system brightness and scales it by 255, so a stored 128 gives about 0.502.
     * If the setting does not exist, it logs the error and returns 0.5.
     */
    private float readScreenBrightness(
            Context context) {
        try {
            int brightness = android.provider.Settings.System
                    .getInt(
                            context.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS);
            // The 255.0f divisor forces float division. Integer division would give 0 for every
            // value below 255.
            return brightness / 255.0f;
        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return 0.5f;
        }
    }

    /**
     * recordAdapter calls this for each row. The row's date comes from con_time, and the time
     * shown depends on status: "1" uses gen_time, "2" uses pass_time, and "4" or "5" use con_time,
     * each formatted with style "4". Any other status leaves the time empty.
     */
    private void bindRecordItem(ItemHolder itemHolder,
                                JSONObject data, int position) {
        LinearLayout layout = itemHolder.getView(R.id.layout);
        CardView recordPoint = itemHolder.getView(R.id.recordPoint);
        AlleTextView recordDateText = itemHolder.getView(R.id.recordDateText);
        AlleTextView recordNameText = itemHolder.getView(R.id.recordNameText);
        AlleTextView recordTimeText = itemHolder.getView(R.id.recordTimeText);
        AlleTextView behalfTag = itemHolder.getView(R.id.behalfTag);
        // optString returns an empty string for a missing key, so an absent field is treated as
        // blank throughout this method.
        String status = data.optString("status");
        String authRel = data.optString("auth_rel");
        String authRelUuid = data.optString("auth_rel_uuid");
        // True only if auth_rel and auth_rel_uuid are both non-blank and auth_rel is exactly "1".
        // A missing uuid makes the record a normal pick-up even when auth_rel is "1".
        boolean isBehalf = (!authRel.isBlank() && !authRelUuid.isBlank()) && "1".equals(authRel);
        String parName = data.optString("par_name");
        String parPos = data.optString("par_pos");
        String conTime = data.optString("con_time");
        String genTime = data.optString("gen_time");
        // Both timestamps are formatted up front, though only the one chosen by status below is
        // displayed.
        genTime = DateTools.formatByStyle(genTime, true, "4");
        String pickTime = data.optString("pass_time");
        pickTime = DateTools.formatByStyle(pickTime, true, "4");
        String date = DateTools.formatByStyle(conTime, true, "34");
        String time = "";
        // Status is compared as text, so a value such as "01" matches none of the branches and the
        // time stays empty.
        if ("1".equals(status)) {
            time = genTime;
        } else {
            if ("2".equals(status)) {
                time = pickTime;
            } else {
                if ("4".equals(status) || "5".equals(status)) {
                    // For statuses "4" and "5" the displayed time is taken from con_time, the same
                    // source as the date, not from gen_time.
                    genTime = DateTools.formatByStyle(conTime, true, "4");
                    time = genTime;
                }
            }
        }


        // The tag is styled on every bind, even when it ends up hidden. reset() stops padding or
        // colors left by other views from carrying over.
        shapeBuilder.reset()
                .backgroundColor("#E49254")
                .cornerRadius(marginQuarter)
                .padding(2, 2, 5, 5)
                .applyTo(behalfTag);
        // RecyclerView reuses row views, so both branches set the dot color, the text color and
        // the tag visibility. Without that, a recycled row would keep the previous record's behalf
        // styling.
        if (isBehalf) {
            recordPoint.setCardBackgroundColor(Color.parseColor("#E49254"));
            recordTimeText.setTextColor(Color.parseColor("#E49254"));
            behalfTag.setVisibility(View.VISIBLE);
        } else {
            recordPoint.setCardBackgroundColor(Color.parseColor("#FF9294"));
            recordTimeText.setTextColor(Color.parseColor("#FF9294"));
            behalfTag.setVisibility(View.GONE);

        }

        recordDateText.setText(date);
        // jsoup's StringUtil.isBlank counts null, empty and whitespace-only strings as blank, so a
        // row without a parent name collapses that line.
        recordNameText.setVisibility(StringUtil.isBlank(parName) ? View.GONE : View.VISIBLE);
        recordNameText.setText(parName);
        recordTimeText.setText(time);


        // The whole record is passed as JSON text under "recordData". The detail screen gets every
        // field, not only the ones shown in the row.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SchoolSecurityPickUpRecordDetailActivity.class);
                intent.putExtra("recordData", data.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * childAdapter calls this for each child row. The whole body is inside a try, so a row that
     * throws, for example when a non-numeric id makes Integer.valueOf fail, is only logged and may
     * be left partly bound.
     */
    private void bindChildItem(ItemHolder itemHolder,
                               JSONObject data, int position) {
        try {
            LinearLayout layout = itemHolder.getView(R.id.layout);
            RoundedImageView childPic = itemHolder.getView(R.id.childPic);
            AlleTextView childClassText = itemHolder.getView(R.id.childClassText);
            AlleTextView childNameText = itemHolder.getView(R.id.childNameText);
            ImageView selectedTag = itemHolder.getView(R.id.selectedTag);
            String stuId = data.optString("id");
            String stuName = data.optString("name");
            String className = data.optString("classname");
            // Set from the saved selection in onSuccess2 and flipped by toggleChildSelection.
            // optBoolean gives false when the key is missing.
            boolean isSelect = data.optBoolean("isSelect");

            childClassText.setText(className);
            childNameText.setText(stuName);

            // Integer.valueOf requires the "id" field to be numeric text. An empty id throws, and
            // the catch below handles it.
            AvatarLoader.loadStdPhoto(childPic, userInfo.getSchoolNo(), Integer.valueOf(stuId));

            // Both branches apply the same corner radius and padding and differ only in their two
            // background colors and tag visibility. The rows are recycled, so every state must be
            // set explicitly.
            if (isSelect) {
                shapeBuilder.reset()
                        .backgroundColors("#FFDCDC", "#DFBCBC")
                        .cornerRadius(16)
                        .padding(margin, margin, marginTriple, marginTriple)
                        .applyTo(layout);

                selectedTag.setVisibility(View.VISIBLE);
            } else {
                shapeBuilder.reset()
                        .backgroundColors("#FFFFFF", "#E8E8E8")
                        .cornerRadius(16)
                        .padding(margin, margin, marginTriple, marginTriple)
                        .applyTo(layout);

                // INVISIBLE, unlike GONE, keeps the tag's layout space, so selecting a child does
                // not shift the row's content.
                selectedTag.setVisibility(View.INVISIBLE);
            }

            // The lambda captures isSelect as it was at bind time. toggleChildSelection calls
            // notifyDataSetChanged, which rebinds the row and attaches a new listener with the
            // flipped value, so repeated taps keep alternating.
            layout.setOnClickListener(v -> {
                toggleChildSelection(data, isSelect, stuId, v);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires bindRecordItem as the row binder for the record layout. Rows appear once
     * updateRecordList supplies data.
     */
    private void initRecordList() {
        recordAdapter = new RecyclerAdapter(
                context,
                R.layout.models_school_security_parent_record_item,
                (itemHolder, data, position) -> bindRecordItem(itemHolder, data, position));
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        recordRecyclerView.setAdapter(recordAdapter);
    }

    /**
     * The personal button goes through the weekday and time gate. The behalf button opens the
     * application screen with no gate.
     */
    private void setupClickListeners() {
        personalPickUpBtn.setOnClickListener(v -> onPersonalPickUpClick(v));
        behalfPickUpBtn.setOnClickListener(v -> onBehalfPickUpClick(v));
    }

    /**
     * Gate for the personal pick-up flow. Only if today's weekday is listed and the current time
     * falls inside either window is the children list requested. Otherwise a dialog lists the
     * allowed days and windows. For example, with inTimeStart 700 and inTimeEnd 830, a nowTime of
     * 830 passes because both ends are inclusive, and 831 fails unless it falls in the out window.
     */
    private void onPersonalPickUpClick(
            View v) {
        try {
            String formatedDate = DateTools.currentTimestamp(12);
            // Integer.parseInt throws NumberFormatException if the formatted time is not numeric.
            // The outer catch only logs it, so no dialog appears.
            int nowTime = Integer.parseInt(DateTools.formatByStyle(formatedDate, true, "42"));
            AppLog.debug(simpleName, "nowTime = " + nowTime);
            AppLog.debug(simpleName, "nowWeek = " + todayWeekday);
            AppLog.debug(simpleName, "settingsWeek = " + settingsWeekdays);
            AppLog.debug(simpleName, "settingsInTimeStime = " + inTimeStart);
            AppLog.debug(simpleName, "settingsInTimeEtime = " + inTimeEnd);
            AppLog.debug(simpleName, "settingsOutTimeStime = " + outTimeStart);
            AppLog.debug(simpleName, "settingsOutTimeEtime = " + outTimeEnd);
            // A blank or null settings string makes this false, which blocks pick-up on every day.
            // With settings "1,2,3,4,5" and todayWeekday "3", contains returns true.
            boolean isWeekdayOk = !StringUtil.isBlank(settingsWeekdays) ? settingsWeekdays.contains(todayWeekday) : false;
            // The window checks below use the same inclusive comparison. Passing either one is
            // enough.
            boolean isInTimeOk = inTimeStart <= nowTime && nowTime <= inTimeEnd;//上學
            boolean isOutTimeOk = outTimeStart <= nowTime && nowTime <= outTimeEnd;//放學
            //是否是上課日
            if (isWeekdayOk) {
                // One request starts the chain: the reply opens the child selection dialog, and
                // that dialog leads to the QR request.
                if (isInTimeOk || isOutTimeOk) {
                    requestCanPickUpChildren();
                } else {
                    //不在上學以及放學時間
                    String reminJson = "\n" + AccessConfig.getWeekdayNames();
                    // The message built here lists the configured weekday names and both windows
                    // as display strings, which come from AccessConfig separately from the
                    // integers used in the check.
                    String settingInTimeDisplay = String.format("%s ~ %s",
                            AccessConfig.getInStartTimeDisplay(),
                            AccessConfig.getInEndTimeDisplay());
                    String settingOutTimeDisplay = String.format("%s ~ %s",
                            AccessConfig.getOutStartTimeDisplay(),
                            AccessConfig.getOutEndTimeDisplay());
                    String message = String.format("目前非開放接送時間，開放時間為%s\n[上學時段] %s\n[放學時段] %s\n請於上述時間使用接送功能\n\n若有非上述時間進出需求，請洽幼兒園或警衛室",
                            reminJson,
                            settingInTimeDisplay,
                            settingOutTimeDisplay);
                    StyledDialogBuilder.with(context)
                            .setCancelable(false)
                            .setMessageText(message)
                            .show();
                }

            } else {
                //不在上課日
                String reminJson = "\n" + AccessConfig.getWeekdayNames();
                // Same message as the out-of-hours branch, so the parent sees identical text
                // whether the day or the time failed the check.
                String settingInTimeDisplay = String.format("%s ~ %s",
                        AccessConfig.getInStartTimeDisplay(),
                        AccessConfig.getInEndTimeDisplay());
                String settingOutTimeDisplay = String.format("%s ~ %s",
                        AccessConfig.getOutStartTimeDisplay(),
                        AccessConfig.getOutEndTimeDisplay());
                String message = String.format("目前非開放接送時間，開放時間為%s\n[上學時段] %s\n[放學時段] %s\n請於上述時間使用接送功能\n\n若有非上述時間進出需求，請洽幼兒園或警衛室",
                        reminJson,
                        settingInTimeDisplay,
                        settingOutTimeDisplay);
                StyledDialogBuilder.with(context)
                        .setCancelable(false)
                        .setMessageText(message)
                        .show();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launching through behalfLauncher instead of startActivity is what lets a successful
     * application come back and refresh the authorization banner.
     */
    private void onBehalfPickUpClick(
            View v) {
        try {
            Intent intent = new Intent(context, SchoolSecurityBehalfPickUpApplyActivity.class);
            behalfLauncher.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the fixed relation list. The choice is written into the dialog's label and saved per
     * school and user, so the next child dialog opens with the same relation already filled in.
     */
    private void showRelationPicker(
            AlleTextView parentPositionText) {

        StyledDialogBuilder.with(context)
                .setCancelable(false)
                .setTitle("請選擇家長關係")
                .setJsonTextChoices(relationOptions, new OptionSelectListener() {
                    @Override
                    public void onSelected(DialogInterface dialog, int index, JSONObject option) {
                        String relationText = option.optString("text");
                        parentPositionText.setText(relationText);
                        // This key format must match the one read in showChildSelectDialog, or the
                        // saved relation would never be restored.
                        String lastRelKey = String.format("schoolSecurityLastRel_%s_%s",
                                userInfo.getSchoolNo(),
                                userInfo.getUserId());
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        sharedPreferences.edit().putString(lastRelKey, relationText).apply();
                    }
                }).showChoiceDialog();
    }

    /**
     * Builds a new array on each call, so opening the dialog repeatedly does not stack duplicate
     * entries. Order matters because entry 0 becomes the default label when nothing is saved.
     */
    private void initRelationOptions() {
        try {
            relationOptions = new JSONArray();
            String[] relationText = new String[]{
                    "爸爸",
                    "媽媽",
                    "叔叔",
                    "阿姨",
                    "舅舅",
                    "舅媽",
                    "阿公",
                    "阿嬤"
            };
            // Each label becomes an object {"text": label}, the shape the choice dialog and
            // showRelationPicker read.
            for (int i = 0; i < relationText.length; i++) {
                JSONObject relation = new JSONObject();
                relation.put("text", relationText[i]);
                relationOptions.put(relation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //APP接送-今日可接送小孩
    private void requestCanPickUpChildren() {
        // Shows a blocking loading dialog and posts the parent's id. The reply arrives in
        // onSuccess2 as "getCanPickUpChildList", where the loading dialog is closed.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            JSONObject requestBody = new JSONObject();
            requestBody.put("parid", userInfo.getUserId());
            String targetPath = "web-pickup/res/pickup_v2/get_child";
            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("getCanPickUpChildList", appConfig.getTargetUrlBase(), targetPath, requestBody, appConfig.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //APP接送-動態取得當日接送學生記錄
    private void requestPickUpRecords() {
        // Posts the current user's student id without a loading dialog, because this runs on every
        // resume and after each successful QR request. The reply is handled as
        // "getStdPickUpRecord".
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("stdid", userInfo.getStudentId());
            String targetPath = "web-pickup/res/pickup_v2/get_std_pickup";
            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("getStdPickUpRecord", appConfig.getTargetUrlBase(), targetPath, requestBody, appConfig.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //選擇要接送的孩子與家長關係
    private void showChildSelectDialog(List childOptions) {
        // Builds the dialog where the parent picks children and a relation. The children arrive
        // with their isSelect flags already set from the saved selection, and pressing the QR
        // button turns the checked rows into selectedIds and selectedChildren before requesting a
        // code.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_school_security_select_pick_up_child, null);
        AlertDialog.Builder dialogViewBuilder = new AlertDialog.Builder(context);
        dialogViewBuilder.setCancelable(false);
        dialogViewBuilder.setView(view);
        AlertDialog dialog = dialogViewBuilder.create();
        //宣告功能通知Dialog的物件
        LinearLayout dialogLayout = view.findViewById(R.id.dialogLayout);
        ConstraintLayout titleLayout = view.findViewById(R.id.titleLayout);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = view.findViewById(R.id.contentLayout);
        RecyclerView childListRecyclerView = view.findViewById(R.id.childListRecyclerView);
        LinearLayout selectParentPositionBtn = view.findViewById(R.id.selectParentPositionBtn);
        AlleTextView parentPositionText = view.findViewById(R.id.parentPositionText);
        AlleTextView generatePickUpQRcodeBtn = view.findViewById(R.id.generatePickUpQRcodeBtn);
        // Same key format as showRelationPicker, so the label restores the last relation that
        // parent chose at this school.
        String lastRelKey = String.format("schoolSecurityLastRel_%s_%s",
                userInfo.getSchoolNo(),
                userInfo.getUserId());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        shapeBuilder.reset()
                .backgroundColor(Color.WHITE)
                .cornerRadius(30)
                .padding(0, 0, marginTriple, marginTriple)
                .applyTo(dialogLayout);
        shapeBuilder.reset()
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(8)
                .stroke(1, "#6E7777")
                .pressedStroke(1, "#6E7777")
                .paddingAll(marginPlusHalf)
                .applyTo(selectParentPositionBtn);

        shapeBuilder.reset()
                .backgroundColors("#FF9193", "#DF7173")
                .cornerRadius(50)
                .padding(marginPlusHalf, marginPlusHalf, 0, 0)
                .applyTo(generatePickUpQRcodeBtn);

        // Must run before the next line, which reads entry 0 as the fallback label when no
        // relation has been saved.
        initRelationOptions();
        parentPositionText.setText(sharedPreferences.getString(lastRelKey,
                relationOptions.optJSONObject(0).optString("text")));
        //初始化
        childAdapter = new RecyclerAdapter(
                context,
                R.layout.dialog_item_school_security_child_list,
                (itemHolder, data, position) -> bindChildItem(itemHolder, data, position));
        // childAdapter now refers to this dialog's adapter, which toggleChildSelection relies on
        // when it calls notifyDataSetChanged.
        childAdapter.setData(childOptions);
        childListRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        childListRecyclerView.setAdapter(childAdapter);

        selectParentPositionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRelationPicker(parentPositionText);
            }
        });
        // Collects the checked rows in adapter order. Checked ids 12 and 15 give selectedIds
        // "12,15" and two objects in selectedChildren, each copying id (as stdid), stdno, idno,
        // name, classname, classno and birthday.
        generatePickUpQRcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    List adapterList = childAdapter.getItems();
                    // Both fields are cleared on every press, so children deselected since the
                    // last press are not carried into the new request.
                    selectedChildren = new JSONArray();
                    selectedIds = "";
                    // The first id is appended without a comma and later ids with a leading comma,
                    // so the string never starts or ends with one.
                    for (int i = 0; i < adapterList.size(); i++) {
                        JSONObject data = (JSONObject) adapterList.get(i);
                        String id = data.optString("id");
                        boolean isSelect = data.optBoolean("isSelect");
                        if (isSelect) {
                            if (StringUtil.isBlank(selectedIds)) {
                                selectedIds += id;
                            } else {
                                selectedIds += "," + id;
                            }
                            JSONObject std = new JSONObject();
                            std.put("stdid", data.optString("id"));
                            std.put("stdno", data.optString("stdno"));
                            std.put("idno", data.optString("idno"));
                            std.put("name", data.optString("name"));
                            std.put("classname", data.optString("classname"));
                            std.put("classno", data.optString("classno"));
                            std.put("birthday", data.optString("birthday"));
                            selectedChildren.put(std);
                        }
                    }
                    // The dialog closes only when at least one child is checked. Otherwise it
                    // stays open behind a prompt to choose a child.
                    if (!StringUtil.isBlank(selectedIds)) {
                        //request 每次獲取最新的 QRcode
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("stdids", selectedIds);
                        requestBody.put("parid", userInfo.getUserId());
                        requestBody.put("par_pos", parentPositionText.getText());
                        requestBody.put("par_name", userInfo.getName());
                        requestBody.put("par_tel", userInfo.getMobile());//家長聯絡電話
                        // onSuccess2 treats the returnCode of "getParentPickUpQRcode" as a JSON
                        // array of students and shows it in the QR dialog, so this text has to be
                        // valid JSON array text.
                        requestPickUpQrCode(requestBody, selectedChildren.toString());
                        dialog.dismiss();
                    } else {
                        StyledDialogBuilder.with(context)
                                .setMessageText("請選擇要接送的孩子")
                                .show();
                    }
                } catch (Exception e) {
                    // On any exception the dialog is closed without sending a request, and the
                    // parent must start again from the personal button.
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        });
        //關閉按鈕
        closeBtn.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // The window is adjusted after show(). The width is 85% of the screen, so a 1080 px screen
        // gives a 918 px dialog, and the transparent window background lets the layout's rounded
        // corners show.
        dialog.show();
        //dialog背景色透明
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //設定dialog寬度
        dialog.getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the QR dialog from a successful reply. It keeps the dialog, the time label, the image
     * view and the timer in fields so a later refresh reply can update this same dialog instead of
     * opening another.
     */
    private void showPickUpQrDialog(JSONObject data) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_school_security_pick_up_qrcode, null);
        AlertDialog.Builder dialogViewBuilder = new AlertDialog.Builder(context);
        dialogViewBuilder.setCancelable(false);
        dialogViewBuilder.setView(view);
        // Assigning qrDialog here, before show(), makes it non-null, so the next QR reply takes
        // the update-in-place branch in onSuccess2.
        qrDialog = dialogViewBuilder.create();
        //宣告功能通知Dialog的物件
        LinearLayout dialogLayout = view.findViewById(R.id.dialogLayout);
        ConstraintLayout titleLayout = view.findViewById(R.id.titleLayout);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = view.findViewById(R.id.contentLayout);
        TextView pickUpSchoolNameText = view.findViewById(R.id.pickUpSchoolNameText);
        TextView pickUpPersonInfoText = view.findViewById(R.id.pickUpPersonInfoText);
        TextView pickUpChildInfoText = view.findViewById(R.id.pickUpChildInfoText);
        pickUpTimeText = view.findViewById(R.id.pickUpTimeText);
        qrcodePic = view.findViewById(R.id.qrcodePic);
        LinearLayout refreshBtn = view.findViewById(R.id.refreshBtn);
        AlleTextView validTimeText = view.findViewById(R.id.validTimeText);
        AlleTextView noticeInfoText = view.findViewById(R.id.noticeInfoText);

        //設置ImageView的大小
        ViewGroup.LayoutParams params = qrcodePic.getLayoutParams();
        // The image is a square at 40% of getScreenWidth(). For 1080 it would be 432 px on each
        // side.
        params.width = (int) (appConfig.getScreenWidth() * 0.4);
        params.height = (int) (appConfig.getScreenWidth() * 0.4);
        qrcodePic.setLayoutParams(params);

        // parPos and parName are captured here and reused by the refresh button, so a refresh
        // keeps the relation from the original request even if the saved relation has changed
        // since.
        String parPos = data.optString("par_pos");
        String parName = data.optString("par_name");
        String qrcode = data.optString("qrcode");
        String genTime = data.optString("gen_time");
        String endTime = data.optString("end_time");

        // When "student_list" is absent, the empty array means the loop below adds nothing and the
        // child text stays empty.
        JSONArray studentList = new JSONArray();
        if (data.has("student_list")) {
            studentList = data.optJSONArray("student_list");
        }
        String stdInfo = "";
        // Produces one "class name" line per student joined by "\n". The blank check means the
        // first line gets no leading newline.
        for (int i = 0; i < studentList.length(); i++) {
            JSONObject studentInfo = studentList.optJSONObject(i);
            String stdClass = studentInfo.optString("classname");// 班級
            String stdName = studentInfo.optString("name");// 學生姓名
            if (!StringUtil.isBlank(stdInfo)) {
                stdInfo += "\n";
            }
            stdInfo += String.format("%s %s", stdClass, stdName);
        }
        shapeBuilder.reset()
                .backgroundColor(Color.WHITE)
                .cornerRadius(30)
                .padding(0, 0, marginTriple, marginTriple)
                .applyTo(dialogLayout);

        pickUpSchoolNameText.setText(userInfo.getSchoolName());
        // Renders as the parent's name followed by the relation in parentheses and the pick-up
        // word, for example a relation of 媽媽 appears inside the parentheses.
        pickUpPersonInfoText.setText(String.format("%s(%s)接送", parName, parPos));
        pickUpChildInfoText.setText(stdInfo);
        // Only gen_time is shown. end_time is read above, but the countdown below is based on the
        // configured duration.
        pickUpTimeText.setText(DateTools.formatByStyle(genTime, false, "82"));
        // The cast requires the context received in onAttach to be an Activity. Any other host
        // context would throw ClassCastException here.
        QrCodeGenerator qrcodeGen = new QrCodeGenerator((Activity) context);
        Bitmap bitmap = qrcodeGen.generate(qrcode);
        Glide.with(context).load(bitmap).into(qrcodePic);
        // The configured value is in minutes and must be numeric text. "5" becomes 5 × 60 × 1000 =
        // 300000 ms, counted down in one-second ticks.
        long validTime = Long.parseLong(AccessConfig.getQrcodeAccessTime()) * 60 * 1000;
        // The timer is held in a field so refresh, dismiss and onDestroyView can cancel it, and
        // onSuccess2 can restart it for a new code.
        countDownTimer = new CountDownTimer(validTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 計算分鐘和秒
                int remainingSeconds = (int) (millisUntilFinished / 1000);
                int minutes = remainingSeconds / 60;
                int seconds = remainingSeconds % 60;

                // 格式化時間字串
                String timeLeftFormatted = String.format("%02d:%02d", minutes, seconds);

                // 更新 UI 元素（例如 TextView）
                validTimeText.setText(timeLeftFormatted);
            }

            // Nothing happens when time runs out. The label keeps the last tick value and the
            // dialog stays open.
            @Override
            public void onFinish() {
            }
        };
        countDownTimer.start();
        // Refresh stops the countdown and asks for a new code for the same selectedIds. Because
        // qrDialog is still set, the reply updates this dialog and restarts the timer. If
        // selectedIds is blank, no request is sent and the timer stays stopped.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    countDownTimer.cancel();
                    if (!StringUtil.isBlank(selectedIds)) {
                        //request 每次獲取最新的 QRcode
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("stdids", selectedIds);
                        requestBody.put("parid", userInfo.getUserId());
                        requestBody.put("par_pos", parPos);
                        requestBody.put("par_name", parName);
                        requestBody.put("par_tel", userInfo.getMobile());//家長聯絡電話
                        requestPickUpQrCode(requestBody, selectedChildren.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //關閉按鈕
        closeBtn.setOnClickListener(v -> onQrCloseClick(v));

        // Every dismissal path, the close button or onDestroyView, ends in onQrDialogDismissed,
        // which cancels the timer and clears qrDialog.
        qrDialog.setOnDismissListener(dialog -> onQrDialogDismissed(dialog));
        qrDialog.show();
        //dialog背景色透明
        qrDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //設定dialog寬度
        qrDialog.getWindow().setLayout((int) (AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    //APP接送-動態取得當日學生可接送資訊
    private void requestPickUpQrCode(JSONObject requestBody, String stdIds) {
        // Shows a loading dialog and posts the pick-up request. The second argument receives
        // selectedChildren as JSON text from both callers, and the reply is handled as
        // "getParentPickUpQRcode".
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            String targetPath = "web-pickup/res/pickup_v2/new_pickup";
            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("getParentPickUpQRcode", appConfig.getTargetUrlBase(), targetPath, requestBody, appConfig.getAccessToken(), stdIds, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //APP刪除授權紀錄
    private void deleteBehalfPickUp(String uuid) {
        // Sends only the authorization uuid and shows no loading dialog. The reply is handled as
        // "delBehalfPickUp", which reloads the banner on success.
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("uuid", uuid);
            String targetPath = "web-pickup/res/pickup_v2/del_auth_rel";
            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("delBehalfPickUp", appConfig.getTargetUrlBase(), targetPath, requestBody, appConfig.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //APP代理接送-取得家長某日期代理接送資訊
    private void requestBehalfPickUpList(boolean isApplyNewBehalfPickUp) {
        // The flag picks the request overload that carries the text "isApplyNewBehalfPickUp".
        // onSuccess2 compares returnCode with that text to decide whether to open the share sheet
        // automatically.
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("parid", userInfo.getUserId());
            String targetPath = "web-pickup/res/pickup_v2/get_auth_rel_list";
            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            if (isApplyNewBehalfPickUp) {
                apiRequest3.request("getBehalfPickUpData", appConfig.getTargetUrlBase(), targetPath, requestBody, appConfig.getAccessToken(), "isApplyNewBehalfPickUp", 1);
            } else {
                apiRequest3.request("getBehalfPickUpData", appConfig.getTargetUrlBase(), targetPath, requestBody, appConfig.getAccessToken(), 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only RESULT_OK triggers a reload, with the flag set, so a new authorization is shared right
     * away. A cancelled application leaves the banner as it is.
     */
    private void onBehalfLauncherResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            requestBehalfPickUpList(true);
        }
    }

    /**
     * Flips the flag in the row's JSON object, which is the same object held in the adapter's
     * list, then updates the saved id list so the next time the children are loaded the same ones
     * are pre-checked.
     */
    private void toggleChildSelection(JSONObject data, boolean isSelect, String stuId,
                                      View v) {
        try {
            // Writing the flipped flag into data is what the QR button later reads. The local
            // isSelect keeps the old value and decides below whether the id is removed or added.
            data.put("isSelect", !isSelect);
            String lastRecordKey = String.format("schoolSecurityLastRecord_%s_%s",
                    userInfo.getSchoolNo(),
                    userInfo.getUserId());
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            List saveList = new ArrayList<>();
            // With no saved key the list starts empty. Otherwise the saved comma string is split,
            // so a saved "12,15" becomes ["12", "15"].
            if (sharedPreferences.contains(lastRecordKey)) {
                saveList = new ArrayList<String>(Arrays.asList(sharedPreferences.getString(lastRecordKey, "").split(",")));
            }
            if (isSelect) {
                //取消
                saveList.remove(stuId);
            } else {
                //選中
                saveList.add(stuId);
            }
            // Joins the list back with commas. After deselecting 15 from ["12", "15"], "12" is
            // saved.
            String savedIds = String.join(",", saveList);
            sharedPreferences.edit().putString(lastRecordKey, savedIds).apply();
            // Rebinds every row, which redraws the selected style and replaces each click listener
            // with one that captures the new flag.
            childAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only dismisses the dialog. The timer and field cleanup happen in the dismiss listener.
     */
    private void onQrCloseClick(View v) {
        qrDialog.dismiss();
    }

    /**
     * Clearing qrDialog makes the next successful QR reply build a fresh dialog instead of writing
     * into views that are no longer shown.
     */
    private void onQrDialogDismissed(DialogInterface dialog) {
        countDownTimer.cancel();
        qrDialog = null;
    }

    /**
     * Builds a link from the server base URL, the authorization uuid and the school number, wraps
     * it in a greeting naming the relation, the parent and the students, and hands it to the
     * system share chooser as plain text.
     */
    private void shareBehalfPickUpLink(String uuid, String relName, String parName, String stdNames,
                                       View v) {
        // The uuid and school number go into the query string as they are, and the whole link is
        // logged below.
        String auth_path = String.format("%s/module/stdpickup/module/stdpickup/pickup/stdpickup001?uuid=%s&schno=%s",
                appConfig.getTargetUrlBase(),
                uuid,
                userInfo.getSchoolNo());
        AppLog.debug(simpleName, "auth_path = " + auth_path);
        String shareText = String.format("%s您好，您已被%s授權%s今日的接送，請點選連結取得接送QRCode，謝謝\n%s",
                relName,
                parName,
                stdNames,
                auth_path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        //要分享的連結
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // Wrapping the intent in createChooser shows the app picker each time instead of reusing a
        // default target.
        startActivity(Intent.createChooser(intent, "分享授權連結"));
    }

    /**
     * Runs only from the confirmation dialog's "是" button.
     */
    private void cancelBehalfPickUpConfirmed(String uuid, View v) {
        deleteBehalfPickUp(uuid);
    }

    /**
     * Non-cancelable confirmation. The "否" button has no listener, so only "是" sends the delete
     * request.
     */
    private void confirmCancelBehalfPickUp(String uuid, View v) {
        StyledDialogBuilder.with(context)
                .setCancelable(false)
                .setMessageText("是否要取消授權？")
                .setConfirmButton("是", view -> cancelBehalfPickUpConfirmed(uuid, view))
                .setCancelButton("否", null).show();
    }

    /**
     * Stores the context and AppGlobals before any view callback, because onViewCreated and every
     * request method read them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(simpleName, "onAttach");
        // appConfig supplies the base URL, access token and screen width used by the requests and
        // dialogs.
        appConfig = AppGlobals.getInstance();
        this.context = context;
    }

    /**
     * Returns the layout unattached (false). Views are bound later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);
        return inflater.inflate(R.layout.fragment_school_security_parent_main, container, false);
    }

    /**
     * The order matters here: user, loading dialog, styler and margins come first, because
     * bindViews, styleBehalfInfoLayout and initRecordList depend on them, and the first request
     * runs last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every request and the preference keys depend on this user, so it must be set before any
        // of them runs.
        userInfo = AccountManager.getInstance(context).getCurrentUser();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        shapeBuilder = ViewStyler.with(context);
        screenBrightness = readScreenBrightness(context);
        marginQuarter = shapeBuilder.getDimen(R.dimen.margin_quarter);
        marginHalf = shapeBuilder.getDimen(R.dimen.margin_half);
        margin = shapeBuilder.getDimen(R.dimen.margin);
        marginPlusHalf = shapeBuilder.getDimen(R.dimen.margin_plus_half);
        marginDouble = shapeBuilder.getDimen(R.dimen.margin_double);
        marginTriple = shapeBuilder.getDimen(R.dimen.margin_triple);
        // The four time settings must be integer strings. Integer.parseInt throws
        // NumberFormatException for anything else.
        inTimeStart = Integer.parseInt(AccessConfig.getInStartTime());
        inTimeEnd = Integer.parseInt(AccessConfig.getInEndTime());
        outTimeStart = Integer.parseInt(AccessConfig.getOutStartTime());
        outTimeEnd = Integer.parseInt(AccessConfig.getOutEndTime());
        // The weekday settings and today's weekday are read once here, not on each click.
        settingsWeekdays = AccessConfig.getWeek();
        todayWeekday = String.valueOf(DateTools.dayOfWeek(DateTools.currentTimestamp(8)));
        // Registration happens here, before the fragment reaches the started state, which
        // ActivityResult registration requires.
        registerBehalfLauncher();
        bindViews(view);
        styleBehalfInfoLayout();
        setupClickListeners();
        initRecordList();
        // Loads today's authorization without the flag, so opening the screen never opens the
        // share sheet by itself.
        requestBehalfPickUpList(false);
    }

    /**
     * Records reload on every resume, including a return from the record detail screen.
     */
    @Override
    public void onResume() {
        AppLog.debug(simpleName, "onResume");
        super.onResume();
        // Only the records are refreshed here. The behalf banner reloads after applications,
        // deletions and view creation.
        requestPickUpRecords();
    }

    /**
     * Cancels the countdown and closes the QR dialog before the view goes, so neither keeps
     * updating views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // dismiss() also runs onQrDialogDismissed, which cancels the timer again and clears the
        // field.
        if (qrDialog != null) {
            qrDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Every successful reply comes through here. The loading dialog is closed first, whichever
     * request opened it, and then the API name string chooses the branch. Names with no matching
     * case are only logged.
     */
    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray JAPara) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + JAPara.toString(4) + " extra = " + extra);
        // Requests that never show the loading dialog leave isShowing false, so this is skipped
        // for them.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The case labels must match the name strings passed to ApiRequest3.request exactly.
        switch (apiName) {
            //APP接送-今日可接送小孩
            case "getCanPickUpChildList": {
                // An empty list shows a "no children today" notice instead of the selection
                // dialog.
                if (JAPara.length() > 0) {
                    //記錄最後一次選取的學生IDs
                    String lastRecordKey = String.format("schoolSecurityLastRecord_%s_%s",
                            userInfo.getSchoolNo(),
                            userInfo.getUserId());
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    List saveList = new ArrayList<>();
                    if (sharedPreferences.contains(lastRecordKey)) {
                        saveList = new ArrayList<String>(Arrays.asList(sharedPreferences.getString(lastRecordKey, "").split(",")));
                    }
                    List childOptions = new ArrayList();
                    for (int i = 0; i < JAPara.length(); i++) {
                        JSONObject childJson = JAPara.optJSONObject(i);
                        // A child is pre-checked only if its id is in the saved list. Saved
                        // "12,15" with children 12 and 20 checks 12 and leaves 20 unchecked.
                        boolean isSelect = saveList.contains(childJson.optString("id"));
                        childJson.put("isSelect", isSelect);
                        // optJSONObject returns the stored object, so the object added here is the
                        // same one that just received isSelect.
                        childOptions.add(JAPara.optJSONObject(i));
                    }
                    showChildSelectDialog(childOptions);
                } else {
                    StyledDialogBuilder.with(context)
                            .setCancelable(false)
                            .setMessageText("今日沒有小孩需要接送喔！")
                            .show();
                }
                break;
            }
            //APP接送-動態取得當日接送學生記錄
            case "getStdPickUpRecord": {
                // An empty reply leaves the current list as it is instead of clearing it.
                if (JAPara.length() > 0) {
                    List recordList = new ArrayList<>();
                    // Shows at most seven records. Ten records show the first seven, and three
                    // records show all three.
                    int length = JAPara.length() < 7 ? JAPara.length() : 7;
                    int index = 0;
                    while (index < length) {
                        recordList.add(JAPara.optJSONObject(index));
                        index++;
                    }
                    updateRecordList(recordList);
                }
                break;
            }
            //APP接送-動態取得當日學生可接送資訊
            case "getParentPickUpQRcode": {
                // A positive "value" means success. Otherwise the server's "msg" text is shown and
                // no QR dialog changes.
                if (JAPara.length() > 0) {
                    JSONObject data = JAPara.optJSONObject(0);
                    // optInt gives 0 when "value" is missing, which falls into the failure branch.
                    int value = data.optInt("value");
                    if (value > 0) {
                        // A non-blank returnCode is parsed as a JSON array and attached as
                        // "student_list" for the dialog's child text. Text that is not an array
                        // throws JSONException out of this method.
                        if (!StringUtil.isBlank(returnCode)) {
                            data.put("student_list", new JSONArray(returnCode));
                        }
                        // Each new code reloads the records, so the list reflects the pick-up just
                        // created.
                        requestPickUpRecords(); //需要重新更新接送記錄
                        // No open dialog means a new one is built. With one open, only the time,
                        // the image and the timer are updated, and the header and child text stay
                        // from the first reply.
                        if (qrDialog == null) {
                            showPickUpQrDialog(data);
                        } else {
                            String qrcode = data.optString("qrcode");
                            String genTime = data.optString("gen_time");
                            pickUpTimeText.setText(DateTools.formatByStyle(genTime, false, "82"));
                            QrCodeGenerator qrcodeGen = new QrCodeGenerator((Activity) context);
                            // The in-place update sets this dimension on the generator, while the
                            // first dialog in showPickUpQrDialog uses the generator's own default.
                            int qrCodeDimension = 2;
                            qrcodeGen.setDimension(qrCodeDimension);
                            Bitmap bitmap = qrcodeGen.generate(qrcode);
                            Glide.with(context).load(bitmap).into(qrcodePic);
                            // start() on the cancelled timer runs it again from the full
                            // configured duration, since the refresh button cancelled it before
                            // sending the request.
                            countDownTimer.start();
                        }
                    } else {
                        // The message comes from the reply's "msg" field as it is, so a missing
                        // field shows an empty dialog.
                        StyledDialogBuilder.with(context)
                                .setMessageText(data.optString("msg"))
                                .show();
                    }
                }
                break;
            }
            //APP代理接送-取得家長某日期代理接送資訊
            case "getBehalfPickUpData": {
                // Only the first entry's "today_list" is used, and only its first authorization is
                // shown. An empty reply or an empty list hides the banner.
                if (JAPara.length() > 0) {
                    // This assumes the entry has a "today_list" array. optJSONArray returns null
                    // when the key is missing.
                    JSONArray todayList = JAPara.optJSONObject(0).optJSONArray("today_list");
                    if (todayList.length() > 0) {
                        //如果有今日授權
                        JSONObject behalfInfo = todayList.optJSONObject(0);
                        String accessStd = behalfInfo.optString("access_std");
                        String relName = behalfInfo.optString("rel_name");
                        String parName = behalfInfo.optString("par_name");
                        String uuid = behalfInfo.optString("uuid");
                        // Splits "access_std" on commas and looks up each id in StudentRepository.
                        // Ids it cannot resolve are skipped rather than shown.
                        String[] accessStdIds = accessStd.split(",");
                        String stdNames = "";
                        for (int i = 0; i < accessStdIds.length; i++) {
                            String stdId = accessStdIds[i];
                            StudentInfo studentInfo = StudentRepository.getInstance().getStudent(stdId);
                            if (studentInfo != null) {
                                // Each name is added after a comma, so ids "3,4" that both resolve
                                // give ",A,B", which the substring below turns into "A,B".
                                stdNames = String.format("%s,%s",
                                        stdNames,
                                        studentInfo.getName());
                            }
                        }
                        // If no id resolves, stdNames stays empty and nothing is cut.
                        if (!StringUtil.isBlank(stdNames)) {
                            stdNames = stdNames.substring(1);// 刪除逗點字串
                        }
                        // The banner text is set first and then read back, so the spans below are
                        // computed on exactly the displayed string.
                        behalfPickUpInfoLayout.setVisibility(View.VISIBLE);
                        behalfPickUpInfoText.setText(String.format("今日已授權%s接送", relName));
                        //特定文字對色
                        String pickUpInfo = behalfPickUpInfoText.getText().toString();
                        SpannableString spannableString = new SpannableString(pickUpInfo);
                        // Colors only the relation name. For "今日已授權阿姨接送", indexOf("已授權") is 2, so
                        // the start is 5, and lastIndexOf("接送") is 7, so the span [5, 7) covers
                        // the two relation characters.
                        int startIndex = pickUpInfo.indexOf("已授權") + 3;
                        int endIndex = pickUpInfo.lastIndexOf("接送");
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3E95C1")),
                                startIndex,
                                endIndex,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        behalfPickUpInfoText.setText(spannableString);
                        // Copied into a final local because the lambda below needs an effectively
                        // final value, and stdNames is reassigned above.
                        String finalStdNames = stdNames;
                        cancelBehalfPickUpBtn.setOnClickListener(v -> confirmCancelBehalfPickUp(uuid, v));
                        copyBehalfPickUpLinkBtn.setOnClickListener(v -> shareBehalfPickUpLink(uuid, relName, parName, finalStdNames, v));
                        // After a new application, the share action is triggered automatically so
                        // the link can be sent at once. Ordinary reloads pass no such returnCode.
                        if ("isApplyNewBehalfPickUp".equals(returnCode)) {
                            copyBehalfPickUpLinkBtn.performClick();
                        }
                    } else {
                        //如果沒有今日授權
                        behalfPickUpInfoLayout.setVisibility(View.GONE);
                    }

                } else {
                    //如果沒有今日授權
                    behalfPickUpInfoLayout.setVisibility(View.GONE);
                }
                break;
            }
            //APP刪除授權紀錄
            case "delBehalfPickUp": {
                // A positive "value" reloads the banner without the flag and shows a success
                // toast. A zero value or an empty reply only shows a failure toast.
                if (JAPara.length() > 0) {
                    JSONObject data = JAPara.optJSONObject(0);
                    int value = data.optInt("value");
                    if (value > 0) {
                        requestBehalfPickUpList(false); //需要重新更新可代理接送資訊
                        Toast.makeText(context, "取消授權成功。", Toast.LENGTH_SHORT).show();
                    } else {
                        //删除失敗
                        Toast.makeText(context, "取消授權失敗。", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //删除失敗
                    Toast.makeText(context, "取消授權失敗。", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Closes any loading dialog and shows an error dialog for any failed request. The text comes
     * from the error's "message" field or, if that is missing, from the unknown-error string
     * resource.
     */
    @Override
    public void onFailure(String apiName, String returnCode, JSONObject errors) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + errors);
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // has() is checked first because getString would throw JSONException for a missing
            // key.
            String message = errors.has("message") ? errors.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "Error: timeout" becomes " timeout" with
            // its leading space. With no colon, indexOf returns -1, and +1 keeps the whole
            // message.
            message = message.substring(message.indexOf(":") + 1);
            StyledDialogBuilder.with(context)
                    .setTitle(getString(R.string.error))
                    .setMessageText(message)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
