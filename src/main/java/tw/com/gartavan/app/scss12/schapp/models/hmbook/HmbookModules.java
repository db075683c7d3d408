/*
 * Maps module codes to their entry screens through AppGlobals.registerModule; the static block
 * runs once, when the class is initialised.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import app.core.AppGlobals;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.LorneVexListForSchoolActivity;

/** 電子聯絡簿模組代碼對應的畫面 */
public class HmbookModules {
    static {
        AppGlobals.registerModule("web-clm2", HMBookGroupListActivity.class);
        AppGlobals.registerModule("app-clm2", HMBookGroupListActivity.class);
        AppGlobals.registerModule("app-after-school", LorneVexListForSchoolActivity.class);
    }

    /**
     * Has no body. Calling it makes the JVM initialise the class, which runs the registrations
     * above.
     */
    public static void register() {
    }
}
