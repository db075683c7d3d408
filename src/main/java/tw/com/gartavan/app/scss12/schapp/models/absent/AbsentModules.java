/*
 * Maps four module codes in AppGlobals to the activities that open them, when this class is first
 * initialized.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.absent_rfid.AbsentRfidMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;

/** 學生出缺席、到校管理、晨間點名模組代碼對應的畫面 */
public class AbsentModules {
    static {
        AppGlobals.registerModule("web-absent", AbsentStdMainActivity.class);
        AppGlobals.registerModule("app-absent2", AbsentMainActivity.class);
        AppGlobals.registerModule("app-absent", AbsentRfidMainActivity.class);
        AppGlobals.registerModule("app-morning_absent", MorningAbsentSchoolActivity.class);
    }

    /**
     * A call to this empty method initializes the class and so runs the static registrations,
     * once.
     */
    public static void register() {
    }
}
