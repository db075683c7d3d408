/*
 * Decides from the current user's position name whether to offer portal settings. At any school a
 * principal, or a name holding both 入口網 and 資訊業務, qualifies. A special school also accepts a name
 * holding both 入口網 and 使用者.
 */
package app.permission;

import app.core.AppGlobals;

import user.UserInfo;

import app.core2.AccountManager;

/**
 *　入口網使用者權限管理
 */
 public abstract class PortalAdminChecker {

    //校長或具入口網資訊業務權限者才有入口網設定
    public static boolean isPortalAdmin(){
        AppGlobals appGlobals = AppGlobals.getInstance();
        UserInfo info = AccountManager.getInstance().getCurrentUser();
        String title = info.getPosName();
        String roleName = info.getPosName();
        boolean isPortalAdmin;

        // Both branches test only the position name read into title.
        if (appGlobals.isSpecialSchool()) {
            //指定學校入口網使用者只要有 入口網 + 使用者 權限就開放
            if (title.contains("入口網") && title.contains("使用者"))
                isPortalAdmin = true;

            else
                isPortalAdmin = title.contains("校長") || (title.contains("入口網") && title.contains("資訊業務"));
        } else {
            //其他學校以校長或 入口網 + 資訊業務 權限開放
            isPortalAdmin = title.contains("校長") || (title.contains("入口網") && title.contains("資訊業務"));
        }

        return  isPortalAdmin;
    }
}
