/*
 * Registers three module codes with AppGlobals in a static initializer; the empty register method
 * only forces the class to initialize so that the block runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.announce.NewAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushListActivity;

/** 公告推播（新版 msgpush2、舊版 annpush）與公告管理（代碼取自其服務路徑）模組代碼對應的畫面 */
public class MsgpushModules {
    static {
        AppGlobals.registerModule("app-msgpush2", Msgpush2MainActivity.class);
        AppGlobals.registerModule("web-annpush", AnnpushListActivity.class);
        AppGlobals.registerModule("web-announce", NewAnnounceActivity.class);
    }

    public static void register() {
    }
}
