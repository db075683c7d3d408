package core;

import android.content.Context;

import app.core.AppGlobals;

/**
 * 首頁版面設定（app_config.json）。
 */
public class HomepageFlags {
    private static HomepageFlags instance;

    public static synchronized HomepageFlags getInstance(Context context) {
        if (instance == null) {
            instance = new HomepageFlags();
        }
        return instance;
    }

    /** 是否隱藏首頁下方分頁 */
    public boolean isHidden() {
        return AppGlobals.getInstance().getAppConfig().optBoolean("hide_tabs", false);
    }
}
