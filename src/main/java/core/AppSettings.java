package core;

import android.content.Context;

import app.core.AppGlobals;

/**
 * App 設定的唯讀檢視：螢幕寬度（啟動時存入 AppGlobals）與 app_config.json 的開關。
 */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public static AppSettings of(Context context) {
        return INSTANCE;
    }

    /** 螢幕寬（px） */
    public int getScreenWidth() {
        return AppGlobals.getInstance().getScreenWidth();
    }

    /** 點數只開放手動給點（設定檔 ipoint_manual_only） */
    public boolean isManualOnly() {
        return AppGlobals.getInstance().getAppConfig().optBoolean("ipoint_manual_only", false);
    }
}
