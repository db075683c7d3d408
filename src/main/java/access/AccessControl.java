/*
 * Grants management only if the current user's role is "sch" and the stored "web-srvhro" value is
 * "4"; a null for either yields false.
 */
package access;

import app.core2.AccountManager;
import app.core2.PrefsHelper;

/**
 * 榮譽榜（web-srvhro）的管理權：教職員且模組權限為 "4"（與服務學習的管理權同值）。
 */
public class AccessControl {
    public static boolean hasPermission() {
        if (!"sch".equals(AccountManager.getInstance().getCurrentUser().getRole())) {
            return false;
        }
        return "4".equals(PrefsHelper.getInstance().getString("web-srvhro"));
    }
}
