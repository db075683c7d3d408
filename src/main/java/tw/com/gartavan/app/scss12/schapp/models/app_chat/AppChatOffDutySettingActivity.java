/*
 * Loads the signed-in user's auto-reply (off-duty) settings from the chat server, shows them in a
 * switch, two time labels, a hint line and a text box, and posts the edited values back. onCreate
 * binds the views, wires the listeners and the navigation bar, then shows the default times and
 * starts the fetch. A successful fetch overwrites the defaults through applySettings. The time
 * fields startTime and endTime are shared by the picker, the labels, the hint and the save
 * request. Saving checks the content first, then upserts, and closes the screen only when the
 * server accepts.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.date.DateTools;
import app.date.TimePickerDialog2;

import app.ui.StyledDialogBuilder;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 自動回覆設定：
 *
 * <ul>
 *   <li>{@code off-duty/r/self} 取得、{@code off-duty/w/upsert} 儲存。</li>
 *   <li>數字時間 {@code HHmm}；上班時間內不回覆；{@code startTime > endTime} 視為跨日。</li>
 * </ul>
 */
public class AppChatOffDutySettingActivity extends BaseActivity {

    // ==========================================
    // 1. 常數與變數宣告
    // ==========================================
    private final String TAG = "AppChatOffDutySettingActivity";

    private AppGlobals appSession;
    private UserInfo user;
    private ProgressDialog progressDialog;
    private Switch enabledSwitch;
    private AlleTextView startTimeView;
    private AlleTextView endTimeView;
    private AlleTextView rangeHintView;
    private AlleTextView clearButton;
    private EditText contentEdit;
    /**
     * Four-digit HHmm strings that are shown until the server answers. applySettings falls back to
     * these same two values when a stored time is not exactly four characters long.
     */
    private String startTime = "0800";
    private String endTime = "1630";

    // ==========================================
    // 2. 系統與生命週期方法 (Lifecycle)
    // ==========================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = AppGlobals.getInstance();
        appSession.pushActivity(this);
        setContentView(R.layout.activity_app_chat_off_duty_setting);
        initView();
    }

    /**
     * Order matters here: the views must be bound before listeners are attached and before
     * loadData writes labels and starts the request that fills them.
     */
    private void initView() {
        user = AccountManager.getInstance().getCurrentUser();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        bindViews();
        bindListeners();
        setupNavigationBar();
        loadData();
    }

    private void bindViews() {
        enabledSwitch = findViewById(R.id.sw_enabled);
        startTimeView = (AlleTextView) findViewById(R.id.tv_start_time);
        endTimeView = (AlleTextView) findViewById(R.id.tv_end_time);
        rangeHintView = (AlleTextView) findViewById(R.id.tv_range_hint);
        clearButton = (AlleTextView) findViewById(R.id.tv_clear);
        contentEdit = (EditText) findViewById(R.id.et_content);
    }

    private void bindListeners() {
        startTimeView.setOnClickListener(this::onStartTimeClick);
        endTimeView.setOnClickListener(this::onEndTimeClick);
        enabledSwitch.setOnCheckedChangeListener(this::onEnabledChanged);
        clearButton.setOnClickListener(this::onClearClick);
        // Only afterTextChanged does any work. It keeps the clear button's enabled state and color
        // in step with every edit, including edits made by setText.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClick));
        navigationBar.setRightView(NavigationBar.createTextButton(
                this,
                "儲存",
                null,
                Color.WHITE,
                this::onSaveClick), 0f);
        navigationBar.setTitle("自動回覆設定");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // If the top container already holds a fragment, it is replaced rather than stacked, so
        // the screen shows only one navigation bar.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        // A commit that allows state loss does not throw if the activity state has already been
        // saved, but the bar may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSaveClick(View view) {
        save();
    }

    private void onStartTimeClick(View view) {
        showTimePicker(true);
    }

    private void onEndTimeClick(View view) {
        showTimePicker(false);
    }

    /**
     * Turning the switch on or off changes only the hint's closing note, so the labels and the
     * hint are rebuilt without touching the stored times.
     */
    private void onEnabledChanged(CompoundButton buttonView, boolean isChecked) {
        refreshTimeLabels();
    }

    private void onClearClick(View view) {
        hideKeyboard();
        contentEdit.setText("");
        updateSendButton();
    }

    // ==========================================
    // 7. UI 狀態、資料提取與輔助方法 (Helpers & UI)
    // ==========================================
    private void loadData() {
        // The defaults are drawn at once so the screen is never empty. The server values replace
        // them asynchronously when fetchOffDuty succeeds.
        refreshTimeLabels();
        updateSendButton();
        fetchOffDuty();
    }

    private void save() {
        String content = contentEdit.getText().toString().trim();
        boolean enabled = enabledSwitch.isChecked();
        // Blank content is rejected only while auto-reply is on. With the switch off, the settings
        // save with no content, which keeps the times on the server.
        if (enabled && StringUtil.isBlank(content)) {
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.notice))
                    .setMessageText("請輸入自動回覆內容")
                    .show();
            return;
        }
        hideKeyboard();
        upsertOffDuty(enabled, content);
    }

    /**
     * Despite its name, this method only drives the clear button. It is blue and enabled when the
     * trimmed text is non-blank, and gray and disabled otherwise, so text made only of spaces
     * counts as empty.
     */
    private void updateSendButton() {
        String content = contentEdit.getText().toString().trim();
        boolean hasContent = !StringUtil.isBlank(content);
        clearButton.setEnabled(hasContent);
        clearButton.setTextColor(Color.parseColor(hasContent ? "#007AFF" : "#B5B5BA"));
    }

    private void refreshTimeLabels() {
        startTimeView.setText(formatTime(startTime));
        endTimeView.setText(formatTime(endTime));
        rangeHintView.setText(buildRangeHint());
    }

    private String formatTime(String value) {
        // Any blank value or any value not four characters long is shown as the 0800 default. This
        // only affects the label, not the stored field.
        if (StringUtil.isBlank(value) || value.length() != 4) {
            return DateTools.formatTime("0800");
        }
        return DateTools.formatTime(value);
    }

    private String buildRangeHint() {
        String dutyRange;
        // HHmm strings of equal length sort lexically in the same order as numerically. For
        // example, start 2200 and end 0600 give a positive comparison, so the range is worded as
        // running into the next day. Start 0800 and end 1630 give the same-day wording. Equal
        // times also take the same-day branch.
        if (startTime.compareTo(endTime) > 0) {
            dutyRange = String.format("%s 至隔天 %s", formatTime(startTime), formatTime(endTime));
        } else {
            dutyRange = String.format("%s 至 %s", formatTime(startTime), formatTime(endTime));
        }
        String hint = String.format(
                "24 小時制。上班時間 %s 內不會自動回覆；此時間以外（含非上課日整天）家長傳訊息才會收到自動回覆。",
                dutyRange);
        // The null check lets the hint be built even before the switch is bound. Turning
        // auto-reply off keeps the times, and the hint says so.
        if (enabledSwitch != null && !enabledSwitch.isChecked()) {
            hint += "（目前已關閉自動回覆，設定仍會保留。）";
        }
        return hint;
    }

    /**
     * The enabled key wins when both keys exist; a value optBoolean cannot read as a boolean
     * counts as on. With only is_enabled, every value except the string 0 is on, so 1 or an empty
     * string both enable it. With neither key, auto-reply defaults to on.
     */
    private boolean parseEnabled(JSONObject raw) {
        if (raw.has("enabled")) {
            return raw.optBoolean("enabled", true);
        }
        if (raw.has("is_enabled")) {
            return !"0".equals(raw.optString("is_enabled"));
        }
        return true;
    }

    private void showTimePicker(boolean isStartTime) {
        hideKeyboard();
        // The picker opens on the field's current HHmm value. Its callback writes back into the
        // same field, chosen by the flag captured here.
        String defaultValue = isStartTime ? startTime : endTime;
        TimePickerDialog2 timePickerDialog2 = new TimePickerDialog2(
                this,
                defaultValue,
                time -> onTimePicked(isStartTime, time));
        timePickerDialog2.show();
    }

    /**
     * No ordering check is done: a start later than the end is accepted and shown as a range that
     * runs into the next day.
     */
    private void onTimePicked(boolean isStartTime, String time) {
        if (isStartTime) {
            startTime = time;
        } else {
            endTime = time;
        }
        refreshTimeLabels();
    }

    private void hideKeyboard() {
        // A failure to hide the keyboard is only logged, so it never blocks saving or opening the
        // picker.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && contentEdit != null) {
                inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // ==========================================
    // 4. API / Network
    // ==========================================
    private void fetchOffDuty() {
        String api = ChatUtils.buildChatUrl("off-duty/r/self");
        JSONObject payload = new JSONObject();
        // The non-cancelable progress dialog blocks input during the request. Both callbacks
        // dismiss it, so on an error the screen keeps its defaults.
        progressDialog.show();
        new ApiRequest(appSession.getTargetUrlBase(), api)
                .setAccessToken(appSession.getAccessToken())
                .setPayload(payload)
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject extra) {
                        String method = "getMyOffDuty";
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", method, extra, response));
                        hideProgress();
                        // firstObject prefers the first row over a non-empty extra and returns an
                        // empty object rather than null. With nothing found, applySettings keeps
                        // the default times and leaves auto-reply on.
                        JSONObject offDuty = ChatUtils.firstObject(response, extra);
                        applySettings(offDuty);
                    }

                    @Override
                    public void onError(String message) {
                        String method = "getMyOffDuty";
                        AppLog.debug(TAG, String.format("%s: result = %s", method, message));
                        hideProgress();
                    }
                });
    }

    /**
     * The null check never fires for the fetch path, because firstObject always returns an object.
     */
    private void applySettings(JSONObject offDuty) {
        if (offDuty == null) {
            return;
        }
        // Both camelCase and snake_case keys are accepted. optFirstString returns an empty string
        // when neither key is present, so the length test below then picks the default.
        String startTimeField = ChatUtils.optFirstString(offDuty, "startTime", "start_time");
        String endTimeField = ChatUtils.optFirstString(offDuty, "endTime", "end_time");
        // Only an exact four-character string is kept. For example, 900 or 09:00 is replaced by
        // the default time.
        startTime = startTimeField.length() == 4 ? startTimeField : "0800";
        endTime = endTimeField.length() == 4 ? endTimeField : "1630";
        String content = ChatUtils.optFirstString(offDuty, "content");
        // Blank server content does not clear the text box, so anything already typed stays.
        if (!StringUtil.isBlank(content)) {
            contentEdit.setText(content);
        }
        // setChecked fires onEnabledChanged only when the state actually changes; the explicit
        // refresh below covers the case where it does not.
        enabledSwitch.setChecked(parseEnabled(offDuty));
        refreshTimeLabels();
        updateSendButton();
    }

    /**
     * Blank fields are left out of the payload rather than sent empty. In practice only content
     * can be blank here, and only when auto-reply is being turned off.
     */
    private void upsertOffDuty(boolean enabled, String content) {
        String api = ChatUtils.buildChatUrl("off-duty/w/upsert");
        JSONObject payload = new JSONObject();
        try {
            payload.put("enabled", enabled);
            if (!StringUtil.isBlank(startTime)) {
                payload.put("startTime", startTime);
            }
            if (!StringUtil.isBlank(endTime)) {
                payload.put("endTime", endTime);
            }
            if (!StringUtil.isBlank(content)) {
                payload.put("content", content);
            }
        } catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
        progressDialog.show();
        new ApiRequest(appSession.getTargetUrlBase(), api)
                .setAccessToken(appSession.getAccessToken())
                .setParams(payload)
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject extra) {
                        String method = "upsertOffDuty";
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", method, extra, response));
                        hideProgress();
                        // The screen closes only after the server accepts the save.
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        String method = "upsertOffDuty";
                        AppLog.debug(TAG, String.format("%s: result = %s", method, message));
                        hideProgress();
                        // On failure the user stays on the screen with the edits intact, and the
                        // server's message is shown.
                        StyledDialogBuilder.with(AppChatOffDutySettingActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(message)
                                .show();
                    }
                });
    }
}
