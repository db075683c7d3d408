/*
 * Maps six module codes to their screen activities in the AppGlobals module registry. The mapping
 * runs once, in a static block, when the class is first initialized.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_calendar;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage.PrtyfixMain;
import tw.com.gartavan.app.scss12.schapp.models.awardmgt.AwardmgtMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapActivity;
import tw.com.gartavan.app.scss12.schapp.models.equip_lend.LordeToMainActivity;

/** 行事曆、愛心餐、統購維修、獎學金管理、教育地圖、設備借用模組代碼對應的畫面 */
public class CampusModules {
    static {
        AppGlobals.registerModule("app-calendar", CalendarMainActivity.class);
        AppGlobals.registerModule("app-lovemeal", LovemealMainActivity.class);
        AppGlobals.registerModule("web-prtyfix", PrtyfixMain.class);
        AppGlobals.registerModule("web-awardmgt", AwardmgtMainActivity.class);
        AppGlobals.registerModule("web-edumap", EduMapActivity.class);
        AppGlobals.registerModule("web-equip-lend", LordeToMainActivity.class);
    }

    /**
     * Has no body. Calling it forces class initialization, which runs the static block above.
     * Later calls register nothing again.
     */
    public static void register() {
    }
}
