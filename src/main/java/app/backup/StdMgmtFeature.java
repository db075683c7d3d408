/*
 * Decides the title and availability of the student-records module from cached program settings in
 * PrefsHelper and from ClmUtils. The transfer feature requires both the kindergarten-admin check
 * and an admin permission value of "2" or "4".
 */
package app.backup;

import android.content.Context;

import app.common.ClmUtils;
import app.core2.PrefsHelper;
import user.ConfigItem;

/**
 * 學籍管理模組的名稱與幼兒園（學籍自管）功能的開放條件。
 */
public class StdMgmtFeature {
    private static final String DEFAULT_TITLE = "學籍管理";

    /** 模組清單中學籍管理（stdbasicmgt，或 web-stdbasicmgt）的名稱；都沒有時為「學籍管理」。 */
    public static String getStdMgmtTitle(Context context) {
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        ConfigItem item = prefs.findProgram("stdbasicmgt");
        if (item == null) {
            // The plain key wins. The web- key is read only when no "stdbasicmgt" program exists.
            item = prefs.findProgram("web-stdbasicmgt");
        }
        // A program found with a null or empty name still falls back to the default title.
        if (item == null || item.getName() == null || item.getName().isEmpty()) {
            return DEFAULT_TITLE;
        }
        return item.getName();
    }

    /** 幼兒園的園長或主任可在 App 中編輯學籍與辦理移出。 */
    public static boolean hasPreschoolFeature(Context context) {
        return ClmUtils.isKindergartenAdmin();
    }

    /** 幼兒園功能之外，還須有學籍管理的管理權（權限值 2 或 4）才開放轉出與班級管理。 */
    public static boolean isStdMgmtAvailable(Context context) {
        if (!hasPreschoolFeature(context)) {
            // This short-circuit means permission values are never read for users who fail the
            // kindergarten check.
            return false;
        }
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        String auth = prefs.getString("stdbasicmgt");
        String webAuth = prefs.getString("web-stdbasicmgt");
        // Either key is enough. For example, auth "1" and webAuth "4" gives true. Putting the
        // literal first makes a missing (null) value compare false instead of throwing.
        return "2".equals(auth) || "4".equals(auth) || "2".equals(webAuth) || "4".equals(webAuth);
    }
}
