/*
 * Reads the current user from AccountManager and reports true only for role sch whose position
 * name holds either of two titles; any other role yields false.
 */
package app.identity;

import app.core2.AccountManager;
import user.UserInfo;

/**
 * 使用者角色判斷工具
 */
public abstract class UserRoleUtil {

    /**
     * 學校帳號（sch）且職稱含「校長」或「主任」時回傳 true
     */
    public static boolean isPrincipalAccount() {
        boolean result;
        UserInfo userInfo = AccountManager.getInstance().getCurrentUser();

        if (userInfo.getRole().equals("sch")) {
            result = userInfo.getPosName().contains("校長") || userInfo.getPosName().contains("主任");
        } else {
            result = false;
        }
        return result;
    }
}
