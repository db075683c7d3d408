/*
 * Registers the screens for the web-pickup and app-school-security module codes with AppGlobals
 * when this class is loaded.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.app_school_security.main.SchoolSecurityMainActivity;

/** 幼兒接送、幼兒園安防系統模組代碼對應的畫面 */
public class PickupModules {
    static {
        AppGlobals.registerModule("web-pickup", PickupActivity.class);
        AppGlobals.registerModule("app-school-security", SchoolSecurityMainActivity.class);
    }

    /**
     * Calling this forces class initialization, which runs the static registration block once.
     */
    public static void register() {
    }
}
