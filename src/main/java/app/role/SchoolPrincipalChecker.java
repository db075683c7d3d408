/*
 * Passes only when the current user's role equals "sch" and the position name contains 校長 or 主任.
 */
package app.role;

import user.UserInfo;

import app.core2.AccountManager;

/**
 *　學校主任使用者權限管理
 */
 public abstract class SchoolPrincipalChecker {

    //身分為學校 (sch) 且職稱含 校長 或 主任 才開放
    public static boolean isSchoolPrincipal(){
        UserInfo info = AccountManager.getInstance().getCurrentUser();
        boolean isPortalAdmin;

        isPortalAdmin = info.getRole().equals("sch") &&
                (info.getPosName().contains("校長") || info.getPosName().contains("主任"));

        return  isPortalAdmin;
    }
}
