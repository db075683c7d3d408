/*
 * Links two module codes to the screens that open them when this class is initialized.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.classmgt.ClassmgtActivity_list;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceMainActivity;

/** 人員權限管理、教室預約模組代碼對應的畫面 */
public class HumanResourceModules {
    static {
        AppGlobals.registerModule("web-people", HumanResourceMainActivity.class);
        AppGlobals.registerModule("web-classmgt", ClassmgtActivity_list.class);
    }

    /**
     * The body is empty; calling it forces class initialization, which runs the static block above
     * once.
     */
    public static void register() {
    }
}
