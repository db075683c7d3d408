/*
 * Static helpers for the absence module. They read its permission level, gate the morning-check
 * tab through shared static state, assign colours to leave types, and decide whether a record can
 * be revoked.
 */
package auth;

import org.json.JSONObject;

import app.core2.PrefsHelper;
import user.ConfigItem;

/**
 * 點名（app-absent）模組的權限等級，取自目前身分開放模組的 auth 欄位。
 */
public class AuthHelper {

    /** "0" 表示沒有權限；模組未開放時也是 "0" */
    public static String getAuthStatus() {
        ConfigItem program = PrefsHelper.getInstance().findProgram("app-absent");
        return program == null ? "0" : program.getPermission();
    }

    private static final String[] LIB_COLORS = {"#e8603c", "#4e7bf7", "#619b32", "#f5a623", "#9b59b6", "#1188d9", "#e91e63", "#00897b"};
    /**
     * Shared across the whole process. getTagNames returns only two tabs until setMorningCheck
     * turns this on.
     */
    private static boolean morningCheck = false;

    /** 假別（代碼或名稱）對應的顏色，同一假別固定同一色；空值為灰色 */
    public static String colorOf(String lib) {
        if (lib == null || lib.isEmpty()) {
            return "#9e9e9e";
        }
        // The remainder lies in -7..7, so abs always yields a valid index. For example, "ab"
        // hashes to 3105, and 3105 % 8 = 1 gives "#4e7bf7".
        return LIB_COLORS[Math.abs(lib.hashCode() % LIB_COLORS.length)];
    }

    /** 依學校設定開放晨間關懷頁籤；無權限（"0"）時不開放 */
    public static void setMorningCheck(String authStatus, boolean enabled) {
        morningCheck = enabled && !"0".equals(authStatus);
    }

    /** 出缺席首頁的功能頁籤：點名、請假，開放時加上晨間關懷 */
    public static String[] getTagNames() {
        if (morningCheck) {
            return new String[]{"點名", "請假", "晨間關懷"};
        }
        return new String[]{"點名", "請假"};
    }

    /** 假單未註銷，且權限為導師（"3"）或管理（"4"）以上時可註銷 */
    public static boolean canRevoke(JSONObject record) {
        String status = getAuthStatus();
        // Only statuses "3" and "4" pass, and a record whose del is "1" never passes.
        return !"1".equals(record.optString("del")) && ("3".equals(status) || "4".equals(status));
    }
}
