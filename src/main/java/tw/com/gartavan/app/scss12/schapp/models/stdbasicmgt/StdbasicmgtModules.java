/*
 * Calling register() loads this class, whose static block maps web-stdbasicmgt to
 * StdBasicListActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import app.core.AppGlobals;

/** 學籍管理模組代碼對應的畫面 */
public class StdbasicmgtModules {
    static {
        AppGlobals.registerModule("web-stdbasicmgt", StdBasicListActivity.class);
    }

    public static void register() {
    }
}
