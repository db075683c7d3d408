/*
 * Sets the shared needs-refresh flag on the AppGlobals instance.
 */
package ui;

import app.core.AppGlobals;

/**
 * 同步資料後通知各模組重新載入。
 */
public class AppStateHelper {
    public static void refresh() {
        AppGlobals.getInstance().setNeedsRefresh(true);
    }
}
