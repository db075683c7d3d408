/*
 * Reads the integer app_flag from the app config on every call, with 0 when it is absent or not a
 * number, and checks it against a set of values.
 */
package app.feature;

import app.core.AppGlobals;

/**
 * 版本旗標：這個 App 建置屬於哪一個縣市版本（app_config.json 的 app_flag）。
 */
public class FeatureFlags {

    /** 目前的版本旗標 */
    public static int getVersion() {
        return AppGlobals.getInstance().getAppConfig().optInt("app_flag", 0);
    }

    /** 目前版本是否為其中之一 */
    public static boolean isEnabled(int... flags) {
        // Called with no arguments, the loop never runs and the result is false.
        int version = getVersion();
        for (int flag : flags) {
            if (flag == version) return true;
        }
        return false;
    }
}
