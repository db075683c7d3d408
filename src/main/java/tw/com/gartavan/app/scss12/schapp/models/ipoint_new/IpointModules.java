/*
 * Maps both ipoint module codes to IpointListActivity in a static block; calling register() loads
 * the class, which runs it once.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import app.core.AppGlobals;

/** i點數模組代碼對應的畫面 */
public class IpointModules {
    static {
        AppGlobals.registerModule("web-ipoint", IpointListActivity.class);
        AppGlobals.registerModule("app-ipoint2", IpointListActivity.class);
    }

    public static void register() {
    }
}
