/*
 * Maps the web-guard, web-galrebex and web-c_security module codes to their screens in AppGlobals.
 * The mapping is done in the static initializer, and calling the empty register() forces the class
 * to initialize so it runs once.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.c_security.CSecurityMainActivity;

/** 訪客管理、校園出入、校安預警模組代碼對應的畫面 */
public class GuardModules {
    static {
        AppGlobals.registerModule("web-guard", GuardActivity.class);
        AppGlobals.registerModule("web-galrebex", GalreBexMainActivity.class);
        AppGlobals.registerModule("web-c_security", CSecurityMainActivity.class);
    }

    public static void register() {
    }
}
