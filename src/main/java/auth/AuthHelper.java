package auth;

import org.json.JSONObject;

import app.core.AppGlobals;

/**
 * 點名（app-absent）模組的權限等級，取自目前身分開放模組的 auth 欄位。
 */
public class AuthHelper {

    /** "0" 表示沒有權限；模組未開放時也是 "0" */
    public static String getAuthStatus() {
        Object program = AppGlobals.getInstance().getProgramNameMap().get("app-absent");
        if (program instanceof JSONObject) {
            return ((JSONObject) program).optString("auth", "0");
        }
        return "0";
    }
}
