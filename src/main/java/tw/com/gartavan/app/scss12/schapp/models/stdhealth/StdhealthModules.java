/*
 * Links module codes to the screens they open, from a static block that runs once when the class
 * is initialized.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic.ClinicDocMainActivity;

/** 健康照護、愛心診所模組代碼對應的畫面 */
public class StdhealthModules {
    static {
        AppGlobals.registerModule("stdhealth", HealthActivity.class);
        AppGlobals.registerModule("web-health", HealthActivity.class);
        AppGlobals.registerModule("app-love-clinic", ClinicDocMainActivity.class);
    }

    /**
     * Calling this empty method initializes the class, which is what runs the registrations above.
     */
    public static void register() {
    }
}
