/*
 * Maps homepage module codes to the activities that open them by calling AppGlobals.registerModule
 * in a static initializer. The registrations run once, when the class is first initialized.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtListNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasyStdListActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;

/** 首頁加入的模組（行事曆、教學課表、訊息通知、繳費查詢）代碼對應的畫面 */
public class HomepageModules {
    static {
        AppGlobals.registerModule("dailymgt", DailymgtNewActivity.class);
        AppGlobals.registerModule("web-lsnmgt", LsnmgtListNewActivity.class);
        AppGlobals.registerModule("web-msg_hub", QualaTroActivity.class);
        AppGlobals.registerModule("payeasy", PayeasyStdListActivity.class);
    }

    /**
     * This method has no body. Calling it forces the class to initialize, which runs the static
     * registrations exactly once.
     */
    public static void register() {
    }
}
