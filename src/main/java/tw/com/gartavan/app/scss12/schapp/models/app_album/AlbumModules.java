/*
 * Maps two album module codes to their activities through AppGlobals.registerModule.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.app_album.main.AlbumMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.photomgt.PhotoListActivity;

/** 校園相簿模組代碼對應的畫面 */
public class AlbumModules {
    static {
        AppGlobals.registerModule("app-album", AlbumMainActivity.class);
        AppGlobals.registerModule("web-photomgt", PhotoListActivity.class);
    }

    /**
     * Empty; calling it loads the class so the static block runs once.
     */
    public static void register() {
    }
}
