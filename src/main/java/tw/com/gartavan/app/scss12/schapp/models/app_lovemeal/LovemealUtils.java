/*
 * Holds process-wide static state for the meal module: a role string, school-type flags, a
 * cross-school flag and a stored JSON pack, plus an access check for the milk feature.
 * resolveRole(Context) must run before getRole, isNormal, isPreschool, isSpecial, isBureau or
 * isCrossSchool return meaningful values, because those getters only read fields that it writes.
 * setMealPack must run before getMealPack returns non-null. All values persist across calls and
 * activities until they are overwritten.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Context;

import app.core.AppLog;
import app.core.AppGlobals;

import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.core2.RoleRepository;
import app.core2.StudentRepository;

import ui.SchoolLevels;

import app.feature.FeatureFlags;

import java.util.Collection;

import user.RoleInfo;
import user.StudentInfo;
import user.UserInfo;

import org.json.JSONObject;

public abstract class LovemealUtils {

    /**
     * Read by isFlagEnabled only while feature flag 3 is on, and set through setDebugMode.
     */
    private static boolean debugMode = false;
    private static JSONObject mealPack = null;
    private static boolean normal = false;
    private static boolean preschool = false;
    private static boolean special = false;
    // 9999 教育局
    private static boolean bureau = false;

    /**
     * Returns whatever setMealPack stored last. A null result is logged but still returned, so
     * callers must handle null.
     */
    protected static JSONObject getMealPack() {
        if (mealPack == null) {
            AppLog.debug(tag, "getMealPack null");

        }
        return mealPack;

    }

    /**
     * Last result computed by hasLovemilkAccess. It is kept between calls, so a call that finds no
     * student reuses it.
     */
    private static boolean lovemilkAccess = false;

    /**
     * Access needs feature flag 3, a student at preschool, elementary or junior level, and a
     * "lovemilk" key in the session permission map. The student comes from the first role whose
     * user id matches: its student id for "std"; for "par", the session's child id. If no student
     * is found, the value stored by an earlier call is returned again.
     */
    public static boolean hasLovemilkAccess() {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        AppGlobals session = AppGlobals.getInstance();
        SchoolLevels.load();
        String studentId = "";
        Collection<RoleInfo> roles = RoleRepository.getInstance().getRoles();
        RoleInfo roleInfo;
        // Only the "std" and "par" roles choose a student, so any other role leaves studentId
        // empty. Both branches find the same role entry; for "par" that entry only decides whether
        // the session's child id is used.
        if ("std".equals(user.getRole())) {
            roleInfo = roles.stream()
                    .filter(r -> r.getUserId().equals(user.getUserId()))
                    .findFirst()
                    .orElse(null);
            if (roleInfo != null) {
                studentId = roleInfo.getStdId();
            }
        } else if ("par".equals(user.getRole())) {
            roleInfo = roles.stream()
                    .filter(r -> r.getUserId().equals(user.getUserId()))
                    .findFirst()
                    .orElse(null);
            if (roleInfo != null) {
                studentId = session.getChildId();
            }
        }

        StudentInfo student = StudentRepository.getInstance().getStudent(studentId);
        if (student != null) {
            boolean hasPreschool = SchoolLevels.hasLevel(student.getSchoolLevel(), SchoolLevels.Level.PRESCHOOL);
            boolean hasElementary = SchoolLevels.hasLevel(student.getSchoolLevel(), SchoolLevels.Level.ELEMENTARY);
            boolean hasJunior = SchoolLevels.hasLevel(student.getSchoolLevel(), SchoolLevels.Level.JUNIOR);
            // Example: a junior-level student whose session permission map lacks "lovemilk" yields
            // false, and that false is stored for later calls.
            lovemilkAccess = (hasPreschool || hasElementary || hasJunior)
                    && session.getPermissionMap().containsKey("lovemilk");
        }

        // The flag is checked after the stored value is updated. With flag 3 off, the result is
        // false, yet lovemilkAccess can still be stored as true.
        return FeatureFlags.isEnabled(3) && lovemilkAccess;
    }

    /**
     * With flag 3 on, the result follows setDebugMode, which is false by default; with flag 3 off,
     * the result is always true.
     */
    public static boolean isFlagEnabled() {
        if (FeatureFlags.isEnabled(3)) {
            return debugMode;
        }
        return true;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    protected static boolean isPreschool() {
        return preschool;
    }

    protected static boolean isBureau() {
        return bureau;

    }

    protected static boolean isSpecial() {
        return special;
    }

    protected static boolean isNormal() {
        return normal;
    }

    private static boolean crossSchool = false;

    protected static boolean isCrossSchool() {
        return crossSchool;
    }

    protected static void setMealPack(JSONObject messagePack) {
        mealPack = messagePack;
    }

    private static String role = "";

    protected static String getRole() {
        return role;
    }

    private static String tag = "LovemealUtils";

    /**
     * Returns true when a role is assigned and false otherwise; on false, role keeps its previous
     * value. The "app-lovemeal" preference is read as a group type and compared with "3" and "4".
     */
    protected static boolean resolveRole(Context context) {
        UserInfo user = AccountManager.getInstance(context).getCurrentUser();
        String userGroupType = PrefsHelper.getInstance(context).getString("app-lovemeal");
        String schoolCode = user.getSchoolNo();
        String roleType = user.getRole();

        // Only the branch taken assigns anything, and preschool and special are never set to false
        // here, so values from an earlier call remain. Every branch except the first sets normal
        // to true.
        if (FeatureFlags.isEnabled(3)) {
            normal = false;
            preschool = true;
        } else if (schoolCode.startsWith("20")) {
            normal = true;
        } else if (FeatureFlags.isEnabled(6)) {
            normal = true;
            special = true;
        } else if (FeatureFlags.isEnabled(10)) {
            normal = true;
        } else {
            normal = true;
        }

        // Cross-school applies under flag 3 for every role except "sch".
        if (FeatureFlags.isEnabled(3)
                && !"sch".equals(roleType)) {
            crossSchool = true;
        } else {
            crossSchool = false;
        }

        bureau = schoolCode.endsWith("9999");
        // The checks run in order and the first match wins. Example: a school code ending in 9999
        // with group type "4" gives bureau_manage. The same code with group "3" matches none of
        // the later branches, since all of them require a non-bureau school, so the method returns
        // false.
        if (bureau && "4".equals(userGroupType)) {//局端
            AppLog.debug(tag, "我是局端_管理權");
            role = "bureau_manage";
        } else if (!bureau && "sch".equals(roleType)
                && "4".equals(userGroupType)) {//校端管理
            AppLog.debug(tag, "我是校端管理權 (校長,主任等等");
            role = "sch_manage";
        } else if (!bureau && "3".equals(userGroupType)
                && AccountManager.getInstance().isHomeroomTeacher()) {//校端編輯
            AppLog.debug(tag, "我是校端編輯權 (導師");
            role = "sch_edit";
        } else if (!bureau && "par".equals(roleType)) {//家長
            AppLog.debug(tag, "我是家長");
            role = "par";
        } else if (!bureau && "std".equals(roleType)) {//學生
            AppLog.debug(tag, "我是學生");
            role = "std";
        } else if (!bureau && "crd".equals(roleType)) {//民眾
            AppLog.debug(tag, "我是民眾");
            role = "par";
        } else {
            AppLog.debug(tag, "都不是，掰掰");
            return false;
        }

        return true;

    }
}
