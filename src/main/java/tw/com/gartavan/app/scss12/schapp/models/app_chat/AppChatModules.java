/*
 * Registers two module codes with AppGlobals in a static block. Calling the empty register()
 * triggers that block once.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;

/** 親師生聯絡網模組代碼對應的畫面 */
public class AppChatModules {
    static {
        AppGlobals.registerModule("app-school-chat", AppChatMainActivity.class);
        AppGlobals.registerModule("app-ai-robot", AIChatActivity.class);
    }

    public static void register() {
    }
}
