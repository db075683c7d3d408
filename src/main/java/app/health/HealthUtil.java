/*
 * Static helpers for the health feature. They pick which health screen class to open, which labels
 * and titles to show, and whether some features are on. Each answer comes from the current user in
 * AccountManager, key lookups in the AppGlobals maps and FeatureFlags checks, read at call time
 * with nothing cached. setModeFlags is the only writer of the two static mode flags.
 */
package app.health;

import android.content.Context;

import app.core.AppGlobals;

import user.UserInfo;
import user.ConfigItem;

import app.feature.FeatureFlags;


import app.core2.PrefsHelper;
import app.core2.AccountManager;

public abstract class HealthUtil {

    /**
     * Both flags are set together by setModeFlags, so at most one of the two is true at a time.
     */
    private static boolean mode4Enabled;
    private static boolean mode3Enabled;


    /**
     * Role "par" chooses between two record activities, and every other role chooses between two
     * health activities. In both branches, the presence of the "health_new_version" key in the
     * permission map selects the stdhealth package over stdhealth_old; the key's value is not
     * read.
     */
    public static Class getHealthActivityClass() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        AppGlobals appGlobals = AppGlobals.getInstance();
        boolean hasPermission = appGlobals.getPermissionMap().containsKey("health_new_version");

        switch (user.getRole()) {
            case "par": {
                if (hasPermission) {
                    return tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity.class;
                }

                return tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class;
            }

            default:
                if (hasPermission) {
                    return tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthActivity.class;
                }
                return tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdHealthActivity.class;
        }
    }

    public static String getRecordTimeLabel() {
        return (FeatureFlags.isEnabled(16))
                ? "抵達健康中心時間"
                : "發生時間";
    }

    /**
     * Returns the empty string unless colName is a key of the program name map and PrefsHelper
     * finds a matching ConfigItem, in which case that item's permission string is returned.
     */
    public static String getSettingValue(Context c, String colName) {
        AppGlobals appGlobals = AppGlobals.getInstance();
        if (!appGlobals.getProgramNameMap().containsKey(colName)) {
            return "";
        }

        ConfigItem item = PrefsHelper.getInstance(c).findProgram(colName);
        if (item != null) {
            return item.getPermission();
        }
        return "";
    }

    /**
     * Flag 3 is checked first, so it wins even when the 6, 7 check would also pass; the last title
     * is the fallback.
     */
    public static String getHealthTitle() {
        if (FeatureFlags.isEnabled(3)) {
            return "寶貝i健康";
        } else if (FeatureFlags.isEnabled(6, 7)) {
            return "健康日誌";
        }

        return "健康照護";
    }

    public static String getNurseTitle() {
        return (FeatureFlags.isEnabled(16))
                ? "常用醫護叮嚀"
                : "常用醫囑";
    }

    /**
     * Any one of the three conditions enables it, and the permission key is looked up even when
     * the flag check alone would already return true.
     */
    public static boolean isHealthGrowupEnabled(Context c) {
        UserInfo user = AccountManager.getInstance(c).getCurrentUser();
        boolean hasPermission = AppGlobals.getInstance().getPermissionMap().containsKey("health_growup");
        return FeatureFlags.isEnabled(7, 9)
                || user.getSchoolNo().equals("319998")
                || hasPermission;
    }

    public static boolean isSpecialAccount(Context c) {
        UserInfo user = AccountManager.getInstance(c).getCurrentUser();
        if (user == null) return false;
        return ("014608".equals(user.getSchoolNo()));
    }

    /**
     * Any value other than "4" or "3", null included, clears both flags.
     */
    public static void setModeFlags(String mode) {
        if ("4".equals(mode)) {
            mode4Enabled = true;
            mode3Enabled = false;
        } else if ("3".equals(mode)) {
            mode4Enabled = false;
            mode3Enabled = true;
        } else {
            mode4Enabled = false;
            mode3Enabled = false;
        }
    }

}
