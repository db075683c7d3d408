/*
 * Lets the user pick an AI voice and toggle several AI chat options, then saves them to
 * preferences through AttachmentHelper. On creation, setupAll binds the views and reads each
 * stored checkbox state, styles the views, and attaches the listeners and the navigation bar. It
 * then fetches the voice list from the server. Checkbox changes and voice picks are only staged in
 * selectedSettings, and nothing is written until the save button is tapped. Confirming the success
 * dialog finishes the activity, and the new voice name is returned only if the voice changed.
 */
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import api.client.ApiRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 【類別功能 / Class Purpose】
 * AI對話設定Activity
 * \n
 * AI對話設定Activity，讓使用者調整相關AI設定值，如語音、台語模式等
 *
 */
public class AIChatSettingActivity extends BaseActivity {

    private AlleTextView voiceText, saveText, remindTitle;

    private LinearLayout voiceLayout;

    private AppGlobals session;

    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private CheckBox taiwaneseBox, teaLeaveBox, stdLeaveBox, injuriesBox, hmbookMsgBox;

    /**
     * Voices fetched from the server, each given a "text" copy of its name; filled by
     * loadVoiceList and offered in the voice choice dialog.
     */
    private JSONArray voiceList = new JSONArray();

    /**
     * Currently chosen voice: it starts empty, is then set from the stored setting or the first
     * fetched voice, and is replaced when the user picks another voice.
     */
    private JSONObject selectedVoice = new JSONObject();

    /**
     * Set only when the user picks a voice with a different id; finishWithResult uses it to decide
     * whether to return RESULT_OK.
     */
    private boolean voiceChanged = false;

    /**
     * Staged edits keyed by AIChatSettingKey, each value a JSONObject in the stored form. Only
     * keys touched in this session appear, and a later change to the same key overwrites the
     * earlier one.
     */
    private Map selectedSettings = new HashMap<AIChatSettingKey, JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aichat_setting);

        setupAll();
    }

    //region [ private functions ]
    private void initViews(){
        voiceLayout             = findViewById(R.id.linear_voice);
        voiceText       = findViewById(R.id.tv_voice);
        saveText        = findViewById(R.id.tv_save);
        remindTitle     = findViewById(R.id.tv_remind_title);

        taiwaneseBox    = findViewById(R.id.check_box_taiwanese);
        teaLeaveBox     = findViewById(R.id.check_box_tea_leave);
        stdLeaveBox     = findViewById(R.id.check_box_std_leave);
        injuriesBox     = findViewById(R.id.check_box_injuries);
        hmbookMsgBox    = findViewById(R.id.check_box_hmbook_msg);

        // The remindTitle view is shown only when AttachmentHelper.isSupported returns true.
        remindTitle.setVisibility(AttachmentHelper.isSupported(this) ? View.VISIBLE : View.GONE);
        // Array order must match the AIChatSettingKey declaration order after VOICE, because each
        // box is picked by ordinal minus one: TAIWANESE (ordinal 1) maps to index 0, and PARMSG
        // (ordinal 5) maps to index 4.
        CheckBox[] boxs = {taiwaneseBox, teaLeaveBox, stdLeaveBox, injuriesBox, hmbookMsgBox};
        for (AIChatSettingKey key : AIChatSettingKey.all() ) {
            if (key == AIChatSettingKey.VOICE) {
                continue;
            }
            CheckBox box = boxs[key.ordinal() - 1];
            box.setVisibility(AttachmentHelper.isSettingVisible(this, key) ? View.VISIBLE : View.GONE);
            String settingData = AttachmentHelper.getSetting(this, key);
            try {
                // A blank stored value shows unchecked; otherwise the box is checked only when
                // isEnable is the string "1". Malformed JSON is logged and leaves the box as the
                // layout set it.
                if (StringUtil.isBlank(settingData)) {
                    box.setChecked(false);
                } else {
                    box.setChecked("1".equals(new JSONObject(settingData).optString("isEnable")));
                }
            } catch (JSONException e) {
                AppLog.error(tag, e.toString());
            }
        }
    }

    /**
     * Order matters: initViews restores the checkbox states before setupListeners attaches the
     * change listeners, so restoring does not call putSelectedSetting and stage unchanged values.
     * loadVoiceList runs last because its callback writes into voiceText.
     */
    private void setupAll(){
        session = AppGlobals.getInstance();

        initViews();
        setupStyles();
        setupListeners();
        setupNavigationBar();

        loadVoiceList();
    }
    //endregion

    //region [ voice related ]
    private void onVoiceSelected(DialogInterface dialog, int which, JSONObject voise) {
        String newVoiceID = voise.optString("id");
        String newVoiceName = voise.optString("name");
        // Picking the voice already in use changes nothing, so voiceChanged stays false for that
        // pick.
        if (newVoiceID.equals(selectedVoice.optString("id"))) {
            return;
        }
        voiceChanged = true;
        selectedVoice = voise;
        // The whole voice object is staged, so the saved VOICE setting can later be parsed back
        // into selectedVoice together with its name.
        selectedSettings.put(AIChatSettingKey.VOICE, voise);
        voiceText.setText(newVoiceName);
    }
    //endregion

    //region [ button handler ]
    private void onVoiceClick(View v) {
        // Returns without opening the dialog when session.isRapidTap reports a rapid tap.
        if (session.isRapidTap()) {
            return;
        }

        // The non-cancelable choice dialog lists voiceList, which stays empty until loadVoiceList
        // succeeds.
        StyledDialogBuilder.with(this)
                .setTitle("請選擇")
                .setCancelable(false)
                .setJsonTextChoices(voiceList, this::onVoiceSelected)
                .showChoiceDialog();
    }

    private void onConfirmClick(View v) {
        finishWithResult();
    }

    private void onSaveClick(View v) {
        AppLog.debug(tag, "selectedSet = " + selectedSettings);
        // Only staged keys are written, so settings the user never touched keep their stored
        // values.
        Set<AIChatSettingKey> keySet = selectedSettings.keySet();
        for (AIChatSettingKey key: keySet) {
            AttachmentHelper.saveSetting(this, key, (JSONObject) selectedSettings.get(key));
        }

        // The dialog's confirm button calls onConfirmClick, which leads to finishWithResult, so
        // the activity closes after saving.
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.notice))
                .setMessageText("設定成功")
                .setConfirmButton(getString(R.string.confirm), this::onConfirmClick)
                .show();
    }

    /**
     * Leaves without writing anything staged and without setting a result.
     */
    private void onBackClick(View v) {
        finish();
    }
    //endregion

    //region [ initial setup functions ]
    private void setupStyles() {
        ViewStyler.with(this).backgroundColor("#FFFFFF")
                .stroke(1, "#D1D1D1")
                .cornerRadius(10)
                .applyTo(voiceLayout);
        ViewStyler.with(this).backgroundColor("#4688CF")
                .cornerRadius(10)
                .cornerRadii(12, 12, 0, 0)
                .applyTo(saveText);
    }

    private void putSelectedSetting(AIChatSettingKey key, boolean isChecked) {
        // Builds the same {"isEnable":"1"|"0"} form that initViews and
        // AttachmentHelper.getEnabledSettings read back; for example, unchecking stdLeaveBox
        // stages STDLEAVE with {"isEnable":"0"}.
        JSONObject data = new JSONObject();
        try {
            data.put("isEnable", isChecked ? "1" : "0");
        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }
        selectedSettings.put(key, data);
    }

    private void setupListeners() {
        voiceLayout.setOnClickListener(this::onVoiceClick);
        // Each checkbox stages its own key; these box-to-key pairs must agree with the ordinal
        // mapping used in initViews.
        taiwaneseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putSelectedSetting(AIChatSettingKey.TAIWANESE, isChecked);
            }
        });
        teaLeaveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putSelectedSetting(AIChatSettingKey.TEALEAVE, isChecked);
            }
        });
        stdLeaveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putSelectedSetting(AIChatSettingKey.STDLEAVE, isChecked);
            }
        });
        injuriesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putSelectedSetting(AIChatSettingKey.HEALTH_ACC, isChecked);

            }
        });
        hmbookMsgBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putSelectedSetting(AIChatSettingKey.PARMSG, isChecked);
            }
        });
        saveText.setOnClickListener(this::onSaveClick);
    }

    private void setupNavigationBar(){
        NavigationBar navigationBar = NavigationBar.newInstance();

        navigationBar.setMargins(getResources().getDimension(R.dimen.margin_double), getResources().getDimension(R.dimen.margin));

        navigationBar.setLeftView(NavigationBar.createButton(this,R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        navigationBar.setTitle("智慧AI設定");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds the bar when the frame is empty and replaces the existing fragment otherwise;
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        if(fragmentManager.findFragmentById(R.id.frame_navigation_bar) == null)
        {
            fragmentTransaction.add(R.id.frame_navigation_bar, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
        else
        {
            fragmentTransaction.replace(R.id.frame_navigation_bar, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    private void loadVoiceList() {
        JSONObject jsonObject = new JSONObject();

        // Sends a GET with empty params and the session access token; the success callback fills
        // voiceList and sets selectedVoice.
        ApiRequest apiRequest = new ApiRequest(session.getTargetUrlBase(), "web-ai-robot/res/ai_robot/get_voice_list");
        apiRequest.setAccessToken(session.getAccessToken())
                .setParams(jsonObject).executeRequest("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getVoiceList", extra, results));
                        try {
                            for (int j = 0;  j < results.length(); ++j) {
                                JSONObject jObj = results.optJSONObject(j);
                                // Copies name into a "text" field on each entry before adding it
                                // to voiceList for the choice dialog.
                                jObj.put("text", jObj.optString("name"));
                                voiceList.put(jObj);
                            }

                            String strVoiceSetting = AttachmentHelper.getSetting(AIChatSettingActivity.this, AIChatSettingKey.VOICE);
                            // With no stored voice, the first fetched voice is used, or an empty
                            // object when the list is empty, which gives blank text. Otherwise the
                            // stored JSON is used as it is. Example: nothing stored and results
                            // [{"id":"7","name":"A"}] make that entry selectedVoice and show "A".
                            if (StringUtil.isBlank(strVoiceSetting)) {
                                selectedVoice = voiceList.length() > 0 ? voiceList.optJSONObject(0) : new JSONObject();
                            } else {
                                selectedVoice = new JSONObject(strVoiceSetting);
                            }
                            voiceText.setText(selectedVoice.optString("name"));
                        } catch (JSONException e) {
                            AppLog.error(tag, e.toString());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        AppLog.debug(tag, String.format("%s: message = %s", "getVoiceList", message));
                        StyledDialogBuilder.with(AIChatSettingActivity.this)
                                .setTitle(AIChatSettingActivity.this.getString(R.string.error))
                                .setMessageText(message)
                                .setConfirmButton(getString(R.string.confirm), null)
                                .show();
                    }
                });
    }

    private void finishWithResult() {
        // Without a voice change no result is set, so the caller receives Android's default
        // RESULT_CANCELED even if checkbox settings were saved.
        if (voiceChanged) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("voiceName", selectedVoice.optString("name"));
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    //endregion
}
