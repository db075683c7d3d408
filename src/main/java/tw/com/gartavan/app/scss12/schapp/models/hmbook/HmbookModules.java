package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import app.core.AppGlobals;

/** 電子聯絡簿模組代碼對應的畫面 */
public class HmbookModules {
    static {
        AppGlobals.registerModule("web-clm2", HMBookGroupListActivity.class);
        AppGlobals.registerModule("app-clm2", HMBookGroupListActivity.class);
    }

    public static void register() {
    }
}
