/*
 * Checks the account returned by AccountManager for the school role plus one of two titles.
 */
package app.guard;

import user.UserInfo;

import app.core2.AccountManager;

/**
 * 角色判斷工具類
 */
public abstract class RoleUtils {

    /**
     * 判斷是否為學校端的校長/主任
     */
    public static boolean isPrincipal() {
        AccountManager accountManager = AccountManager.getInstance();
        UserInfo user = accountManager.getCurrentUser();
        // Role must equal "sch" exactly, and the title test is a substring match on the position
        // name.
        return user.getRole().equals("sch") &&
                (user.getPosName().contains("校長") || user.getPosName().contains("主任"));
    }
}
