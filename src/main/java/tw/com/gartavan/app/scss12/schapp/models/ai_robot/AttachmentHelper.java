/*
 * Static helpers for the AI chat feature. They read and write per-key settings as JSON strings in
 * the default SharedPreferences, decide which settings are visible and whether the feature is
 * supported, and choose robot names, texts and animation files by mode. Mode comes from
 * FeatureFlags.getVersion, and support from FeatureFlags plus the current user's school number.
 * The SharedPreferences instance is cached on first use by getSetting or saveSetting, while the
 * static status value is only stored and returned.
 */
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.core.AppLog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.feature.FeatureFlags;

import app.core2.AccountManager;

import user.UserInfo;

public abstract class AttachmentHelper {
    /**
     * School numbers for which isSupported returns true when FeatureFlags.isEnabled(3) is true;
     * any other school, or no signed-in user, is then unsupported.
     */
    public static final List allowedSchoolCodes = Arrays.asList("014608", "014601", "014679", "019999", "018888");
    /**
     * Cached by initPrefs from the first context passed and shared by every later call.
     */
    private static SharedPreferences prefs;
    private static String TAG = "AIChatUtils";
    /**
     * Holds whatever setStatus last stored; it defaults to 0.
     */
    private static int status;
    /**
     * Mode numbers passed to FeatureFlags.isEnabled as the first check in isSupported.
     */
    private static final int[] requiredModes = {3};

    public AttachmentHelper() {
    }

    public static String getSetting(Context context, AIChatSettingKey key) {
        // Returns the stored JSON string for the key, or an empty string when nothing was saved.
        initPrefs(context);
        return prefs.getString(key.getKey(), "");
    }

    /**
     * Returns the enabled settings joined by commas in enum order, skipping VOICE and TAIWANESE,
     * blank values and values whose JSON fails to parse. Example: tealeave {"isEnable":"1"},
     * stdleave {"isEnable":"0"} and parmsg {"isEnable":"1"} give "tealeave,parmsg". When the
     * feature is unsupported, the result is an empty string.
     */
    public static String getEnabledSettings(Context context) {
        if (!isSupported(context)) {
            return "";
        }
        StringBuilder settingBuidler = new StringBuilder();
        for (AIChatSettingKey key : AIChatSettingKey.all()) {
            if (key == AIChatSettingKey.VOICE || key == AIChatSettingKey.TAIWANESE) {
                continue;
            }
            String settingData = getSetting(context, key);
            if (StringUtil.isBlank(settingData)) {
                continue;
            }
            try {
                final JSONObject jsonObject = new JSONObject(settingData);
                if ("1".equals(jsonObject.optString("isEnable"))) {
                    // A comma goes only between entries, never before the first one.
                    if (settingBuidler.length() > 0) {
                        settingBuidler.append(",");
                    }
                    settingBuidler.append(key.getKey());
                }
            } catch (JSONException e) {
                AppLog.error(TAG, e.toString());
            }
        }
        return settingBuidler.toString();
    }

    public static String getAnimationFile(Context context, String emotion) {
        // In standard mode, each emotion written bare or prefixed with XiaoTong- or ai-robot- maps
        // to its own ai-robot-<emotion>.json file, and anything else maps to the idle file.
        if (isStandardMode(context)) {
            switch (emotion) {
                case "nod":
                case "XiaoTong-nod":
                case "ai-robot-nod":
                    return "ai-robot-nod.json";
                case "talk":
                case "XiaoTong-talk":
                case "ai-robot-talk":
                    return "ai-robot-talk.json";
                case "good":
                case "XiaoTong-good":
                case "ai-robot-good":
                    return "ai-robot-good.json";
                case "question":
                case "XiaoTong-question":
                case "ai-robot-question":
                    return "ai-robot-question.json";
                case "sleep":
                case "XiaoTong-sleep":
                case "ai-robot-sleep":
                    return "ai-robot-sleep.json";
                case "in":
                case "XiaoTong-in":
                case "ai-robot-in":
                    return "ai-robot-in.json";
                case "think":
                case "XiaoTong-think":
                case "ai-robot-think":
                    return "ai-robot-think.json";
                case "relax":
                case "XiaoTong-relax":
                case "ai-robot-relax":
                    return "ai-robot-relax.json";
                default:
                    return "ai-robot-idle.json";
            }
        }
        // Otherwise only in, talk and think keep their own files, question shares the talk file,
        // and every other emotion (sleep, for example) gets the smile file.
        switch (emotion) {
            case "in":
            case "XiaoTong-in":
            case "ai-robot-in":
                return "ai-robot-in.json";
            case "talk":
            case "XiaoTong-talk":
            case "question":
            case "XiaoTong-question":
            case "ai-robot-talk":
            case "ai-robot-question":
                return "ai-robot-talk.json";
            case "think":
            case "XiaoTong-think":
            case "ai-robot-think":
                return "ai-robot-think.json";
            default:
                return "ai-robot-smile.json";
        }
    }

    public static String getRobotName(Context context) {
        return isStandardMode(context) ? "小通" : "小屏";
    }

    public static String getRobotFullName(Context context) {
        return isStandardMode(context) ? "AI智慧員工小通" : "AI語音助理小屏";
    }

    public static String getModuleFileName(Context context) {
        return "ai-robot-module-in.json";
    }

    public static int getStatus() {
        return status;
    }

    public static String getLearningNotice(Context context) {
        return isStandardMode(context) ? "目前小通仍在努力學習與人類對話，如回答不如您的期望，請見諒。" : "目前小屏仍在努力學習與人類對話，如回答不如您的期望，請見諒。";
    }

    public static String getCapabilityText(Context context) {
        return isStandardMode(context) ? "小通會做什麼" : "小屏會做什麼";
    }

    /**
     * Creates the preferences object once; later calls reuse it whatever context they pass.
     */
    private static void initPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * True for every version except 16; the robot names, texts and animation choices above switch
     * on this.
     */
    public static boolean isStandardMode(Context context) {
        return FeatureFlags.getVersion() != 16;
    }

    /**
     * VOICE and TAIWANESE are always visible. TEALEAVE, STDLEAVE, HEALTH_ACC and PARMSG are hidden
     * when the feature is unsupported, and HEALTH_ACC is also hidden outside standard mode.
     */
    public static boolean isSettingVisible(Context context, AIChatSettingKey key) {
        if (key == AIChatSettingKey.TEALEAVE || key == AIChatSettingKey.STDLEAVE) {
            if (!isSupported(context)) {
                return false;
            }
        }
        if (key == AIChatSettingKey.HEALTH_ACC || key == AIChatSettingKey.PARMSG) {
            if (!isSupported(context)) {
                return false;
            }
        }
        return isStandardMode(context) || key != AIChatSettingKey.HEALTH_ACC;
    }

    public static boolean isSupported(Context context) {
        // The requiredModes check must pass first. If flag 3 is then enabled, support also needs a
        // signed-in user whose school number is in allowedSchoolCodes; otherwise the first check
        // alone decides.
        if (!FeatureFlags.isEnabled(requiredModes)) return false;

        if (FeatureFlags.isEnabled(3)) {
            final UserInfo user = AccountManager.getInstance().getCurrentUser();
            return user != null && allowedSchoolCodes.contains(user.getSchoolNo());
        }
        return true;
    }

    /**
     * True for every version except 15.
     */
    public static boolean isNotLiteMode(Context context) {
        return FeatureFlags.getVersion() != 15;
    }

    /**
     * Overwrites the value under key.getKey() with the JSON text. apply writes to disk
     * asynchronously, but getSetting sees the new value at once through the shared preferences
     * object.
     */
    public static void saveSetting(Context context, AIChatSettingKey key, JSONObject dataJson) {
        initPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key.getKey(), dataJson.toString());
        editor.apply();
    }

    public static void setStatus(int status) {
        AttachmentHelper.status = status;
    }
}
