/*
 * Shows and saves four per-class on/off settings: signing, messages, an automatic time with a
 * chosen clock time, and a parent future view, all kept on a server as titled text entries.
 * loadSettings finds the current class and adds its id to the setting keys, builds the navigation
 * bar and binds the switches, then asks the server for the stored texts. The "getText" reply in
 * onSuccess2 sets the switches and shows or hides rows. Saving sends all four entries in one
 * insert request, and a successful insert reloads the texts. The keys must carry the class suffix
 * before any request goes out, because both the request and the reply parsing use them.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.date.DateTools;

import user.UserInfo;
import user.ClassInfo;

import app.core2.AccountManager;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HMBookTeaSettingActivity extends BaseActivity implements UploadResultListener, ApiCallback {

    /**
     * Keeps the part of the full class name after its last dot, or the whole name if there is no
     * dot, and uses it as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;

    private RelativeLayout signLayout, messageLayout ,autoTimeLayout ,futureViewLayout;

    private Switch signSwitch , messageSwitch ,autoTimeSwitch, futureViewSwitch ;

    private UserInfo session;

    private AlleTextView timeText;

    private TimePickerDialog timePicker;

    /**
     * Of these keys, loadSettings adds "_" plus the class id to the sign-disable, message-enable,
     * auto-time-enable and future-view keys. The three teacher keys stay as they are and are only
     * read from the reply to decide which rows are shown.
     */
    private String teacherSignKey = "clm2_teacher_sign";
    private String signDisableKey = "clm2_sign_disable";
    private String teacherMessageKey = "clm2_teacher_message";
    private String messageEnableKey = "clm2_message_enable";
    private String teacherAutoTimeKey = "clm2_teacher_auto_time";
    private String autoTimeEnableKey = "clm2_auto_time_enable";
    private String futureViewKey = "clm2_par_future_view";
    /**
     * Stays empty if loadSettings finds no class, and in that case no request is ever made.
     */
    private String classNo = "" ;
    /**
     * For class "301" this becomes "clm2_auto_time_enable_301_time", the reply entry that holds
     * the saved HHmm time.
     */
    private String autoTimeKey = "" ;

    private final String nonce = DateTools.currentTimestamp(8);

    /**
     * Shared with the picker: it sets the picker's starting hour and minute, and each picked time
     * is parsed back into it, so reopening the picker starts at the last pick instead of the
     * current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
    /**
     * Filled by the picker or by the "getText" reply, and sent inside text_content_1 on save. It
     * is empty if neither has set it.
     */
    private String selectedTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appGlobals = AppGlobals.getInstance();
        appGlobals.pushActivity(this);

        setContentView(R.layout.models_hm_book_tea_setting);

        loadSettings();
    }

    private void loadSettings(){
        session = AccountManager.getInstance(this).getCurrentUser();
        ClassInfo classInfo = AccountManager.getInstance().getClassInfo();

        // With no class, an error dialog whose button finishes the activity is shown, and the
        // method returns before the views are bound or anything is requested.
        if (classInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("班級資料異常")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    }).show();
            return;
        }
        classNo = classInfo.getClassId() ;

        // Example: class "301" turns "clm2_sign_disable" into "clm2_sign_disable_301", and the
        // other three keys change the same way.
        signDisableKey = signDisableKey + String.format("_%s",classNo) ;
        messageEnableKey = messageEnableKey + String.format("_%s",classNo);
        autoTimeEnableKey = autoTimeEnableKey + String.format("_%s",classNo);
        futureViewKey = futureViewKey + String.format("_%s",classNo);

        autoTimeKey = String.format("clm2_auto_time_enable_%s_time",classInfo.getClassId());

        AppLog.debug(tag,"KEY_CLM2_SIGN_DISABLE = " + signDisableKey);
        AppLog.debug(tag,"KEY_CLM2_MESSAGE_ENABLE = " + messageEnableKey);
        AppLog.debug(tag,"KEY_CLM2_AUTO_TIME_ENABLE = " + autoTimeEnableKey);
        AppLog.debug(tag,"KEY_CLM2_PAR_FUTURE_VIEW = " + futureViewKey );


        // The bar and the views must exist before loadTexts, since the reply handler writes to the
        // switches and layouts.
        setupNavigationBar();
        bindViews();

        setupAutoTimeListener();
        // 載入所有開關狀態
        loadTexts();

    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onSaveClick(View view) {
        save();
    }


    private void bindViews() {
        signLayout = findViewById(R.id.relative_sign);
        messageLayout = findViewById(R.id.relative_message);
        autoTimeLayout = findViewById(R.id.relative_auto_time);
        futureViewLayout = findViewById(R.id.relative_par_future_view);

        signSwitch = findViewById(R.id.switch_sign);
        messageSwitch = findViewById(R.id.switch_message);
        autoTimeSwitch = findViewById(R.id.switch_auto_time);
        futureViewSwitch = findViewById(R.id.switch_par_future_view);

        timeText = findViewById(R.id.tv_time);
    }

    /**
     * Only turning the switch on opens the picker. Turning it off leaves selectedTime as it was,
     * so a later save sends "0" along with the old time.
     */
    private void setupAutoTimeListener() {

        autoTimeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoTimeSwitch.isChecked()) {
                    // The picker result is padded to four digits: 9:30 becomes "09" + "30" =
                    // "0930".
                    timePicker = TimePickerDialog.newInstance((view, hour, minute, second) -> {
                        String hour_str = String.valueOf(hour);
                        String min_str = String.valueOf(minute);
                        if (hour < 10) {
                            hour_str = "0" + hour_str;
                        }

                        if (minute < 10) {
                            min_str = "0" + min_str;
                        }

                        selectedTime = hour_str + min_str;

                        try {
                            // Parsing "0930" with HHmm puts 09:30 into calendar. Only its hour and
                            // minute are read later, as the next picker default.
                            calendar.setTime(timeFormat.parse(selectedTime));
                            timeText.setText(DateTools.formatTime(selectedTime));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

                    // In the picker library's order (hour, minute, second interval), a 30-minute
                    // step means only :00 and :30 can be picked, and the next two lines limit the
                    // range to 14:00 through 22:00.
                    timePicker.setTimeInterval(1, 30, 10);
                    timePicker.setMinTime(14, 0, 0);
                    timePicker.setMaxTime(22, 0, 0);

                    // Cancelling only drops the dialog reference. The switch stays checked and
                    // selectedTime keeps its old value.
                    timePicker.setOnCancelListener(dialog -> {
                        AppLog.debug("TimePicker", "Dialog was cancelled");
                        timePicker = null;
                    });
                    timePicker.show(getSupportFragmentManager(), "sTimePickerDialog");
                }
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar nbar = NavigationBar.newInstance();
        // 元件監聽功能 Start===================================================
        View.OnClickListener goBackFunction = (View view) -> onBackClick(view);
        // The right-side icon-and-text button runs save.
        View.OnClickListener goBackFunction2 = (View view) -> onSaveClick(view);
        // 元件監聽功能 End===================================================

        // 資源圖 Start=====================================
        float size = getResources().getDimension(R.dimen.pic_size);
        float titleSize = getResources().getDimension(R.dimen.text_size_title);
        float padding_top = getResources().getDimension(R.dimen.margin_plus_half);
        Integer fontColor = Color.WHITE;
        ImageView ig1 = NavigationBar.createButton(this,
                R.drawable.icon_chevron_left,
                null, null,
                fontColor,
                goBackFunction);

        LinearLayout ll3 = NavigationBar.createIconTextButton(this,
                R.drawable.icon_content_save,
                size,
                size,
                fontColor,
                "儲存",
                titleSize,
                fontColor,
                goBackFunction2
        );
        // 資源圖 End=====================================
        nbar.setLeftView(ig1);
        nbar.setRightView(ll3,padding_top);
        nbar.setTitle("設定");

        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        // A fragment already in the container is replaced rather than stacked on.
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        if (fManager.findFragmentById(R.id.modeltopLayout) == null) {
            fTransaction.add(R.id.modeltopLayout, nbar);
            fTransaction.commitAllowingStateLoss();
        } else {
            fTransaction.replace(R.id.modeltopLayout, nbar);
            fTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Posts the class number to the select endpoint. Because ApiRequest3 is given this activity,
     * the reply arrives in onSuccess2 under "getText". A JSON error while building the request is
     * only printed.
     */
    protected void loadTexts() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("clsno", classNo);
            final ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("getText",
                    appGlobals.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/text/select",
                    parameters,
                    appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a "texts" array with one title/content entry per switch and posts it to the insert
     * endpoint. The reply comes back in onSuccess2 as "insertText".
     */
    protected void saveTexts() {
        JSONObject parameters = new JSONObject();
        try {
            JSONArray paraAry = new JSONArray();

            JSONObject para = new JSONObject();
            // The stored key means "disabled", so a checked sign switch is saved as "0" and an
            // unchecked one as "1".
            para.put("text_content", signSwitch.isChecked() ? "0" : "1");
            para.put("text_title", signDisableKey);
            paraAry.put(para);

            para = new JSONObject();
            para.put("text_content", messageSwitch.isChecked() ? "1" : "0");
            para.put("text_title", messageEnableKey);
            paraAry.put(para);

            para = new JSONObject();
            para.put("text_content", autoTimeSwitch.isChecked() ? "1" : "0");
            para.put("text_title", autoTimeEnableKey);
            // Adds the user id and the HHmm time, e.g. "T01,1430", alongside the auto-time on/off
            // value.
            para.put("text_content_1", String.format("%s,%s",session.getId(),selectedTime));
            paraAry.put(para);

            para = new JSONObject();
            para.put("text_content", futureViewSwitch.isChecked() ? "1" : "0");
            para.put("text_title", futureViewKey);
            paraAry.put(para);

            parameters.put("texts", paraAry);

            final ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("insertText",
                    appGlobals.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/text/insert",
                    parameters,
                    appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        saveTexts();
    }

    public void goBack() {
        this.finish();
    }

    @Override
    public void onSuccess2(String apiName, String s, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.debug(tag,"ApiName = " + apiName + " returnCode = " + s + " para = " + jsonArray  + " extra = " + jsonObject );
        switch (apiName) {
            case "getText":
                // The filtered object is read as a flat map from setting title to value.
                // optBoolean gives false when a key is missing.
                JSONObject text = HMBookListActivity.filterByRole(this,jsonObject);
                boolean signDisable = text.optBoolean(signDisableKey);
                boolean messageEnable = text.optBoolean(messageEnableKey);
                boolean futureViewVal = text.optBoolean(futureViewKey);

                // The switch shows the opposite of the disable flag, so a missing key leaves the
                // sign switch on.
                signSwitch.setChecked(!signDisable);
                messageSwitch.setChecked(messageEnable);
                futureViewSwitch.setChecked(futureViewVal);

                boolean teacherSign = text.optBoolean(teacherSignKey);
                boolean teacherMessage = text.optBoolean(teacherMessageKey);

                // The sign row is shown only when the teacher sign flag is true. The message row's
                // visibility is never changed here.
                if (teacherSign) {
                    signLayout.setVisibility(View.VISIBLE);
                } else {
                    signLayout.setVisibility(View.GONE);
                }

                // The auto-time row needs three things: the teacher flag, a logged-in account, and
                // the class key present in the reply. has() checks that the key exists even when
                // its value is false.
                if (text.optBoolean(teacherAutoTimeKey) && AccountManager.getInstance(this).isLoggedIn()) {
                    if (text.has(autoTimeEnableKey)) {
                        autoTimeLayout.setVisibility(View.VISIBLE);

                        boolean autoTime = text.optBoolean(autoTimeEnableKey) ;
                        autoTimeSwitch.setChecked(autoTime);

                        // Only when auto time is on is the saved time read back. optString returns
                        // "" if the time entry is missing.
                        if (autoTime) {
                            selectedTime = text.optString(autoTimeKey);
                            timeText.setText(DateTools.formatTime(selectedTime));
                        } else {
                            timeText.setText("");
                        }
                    } else{
                        autoTimeLayout.setVisibility(View.GONE);
                    }

                } else{
                    autoTimeLayout.setVisibility(View.GONE);
                }

                break;
            // Reloading after a successful insert makes the switches match what the server now
            // holds.
            case "insertText":
                loadTexts();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                break;
        }

    }

    @Override
    public void onResult(JSONObject jsonObject, String s) {

    }

    @Override
    public void onResultArray(JSONArray jsonArray, String s, JSONObject jsonObject) {
        // Array results are only logged.
        AppLog.debug(tag,"ApiName = " + s + " para = " + jsonArray  + " extra = " + jsonObject );
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(tag,"ApiName = " + apiName + " returnCode = " + returnCode  + " para = " + para );
        String message;
        try {
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Drops everything up to and including the first colon: "E01:Timeout" becomes
            // "Timeout". With no colon, indexOf gives -1 and substring(0) keeps the whole text.
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            if("getText".equals(apiName)){
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press (repeat count 0) finishes the activity and consumes the event.
        // Repeats and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
