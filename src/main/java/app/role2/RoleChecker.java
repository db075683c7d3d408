/*
 * Decides whether the current account counts as role type three or four. A stored override code is
 * checked first; otherwise the decision uses the account's position title, its school code and
 * unit, and numbered feature flags. Most title checks are substring tests, but isPrincipalOffice
 * needs exact title matches for certain units. Both role methods read the current user from
 * AccountManager, so a current user has to exist before they are called.
 */
package app.role2;

import app.feature.FeatureFlags;

import app.core2.PrefsHelper;
import app.core2.ChildAdapter;
import app.core2.AccountManager;

import user.UserInfo;

public abstract class RoleChecker
{
    // A stored value other than "0" overrides the title-based role checks.
    private static String readOverrideCode()
    {
        String code = PrefsHelper.getInstance().getString("app-clm3");
        // Null, empty and "0" all count as no override. For example, a stored "3" makes
        // isRoleTypeThree true and isRoleTypeFour false, whatever the title is.
        return (code == null || code.isEmpty() || code.equals("0")) ? null : code;
    }

    public static boolean hasCodePrefix(String code)
    {
        // Only the first two characters are tested, and a null code throws NullPointerException.
        return code.startsWith("05") || code.startsWith("09") || code.startsWith("71") || code.startsWith("20");
    }

    private static boolean isManagerTitle(String title)
    {
        return title.contains("校長") || title.contains("主任") || title.contains("組長")
                || title.contains("網管") || title.contains("校護") || title.contains("護理師")
                || title.contains("營養師");
    }

    public static boolean isRoleTypeThree()
    {
        String code = readOverrideCode();
        if(code != null)
            return code.equals("3");
        String title = AccountManager.getInstance().getCurrentUser().getPosName();
        // Without an override, flag 3 enables the group-leader titles and flag 16 enables the
        // business titles. Either one is enough.
        return (FeatureFlags.isEnabled(3) && isGroupLeaderTitle(title))
                || (FeatureFlags.isEnabled(16) && isBusinessTitleOnly(title));
    }

    // Only applies to users whose school code ends in "9999"; the allowed titles depend on the unit.
    public static boolean isPrincipalOffice()
    {
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        // For example, a school code "1239999" passes on to the title checks, but "12399990"
        // returns false here.
        if(!user.getSchoolNo().endsWith("9999"))
            return false;
        String title = user.getPosName();
        // These three title words grant the role in any unit, before the unit name is looked up.
        if(title.contains("科長") || title.contains("主任") || title.contains("管理師"))
            return true;
        // The unit name is looked up by the user's unit id, and any unit other than the three
        // below grants nothing.
        String dept = ChildAdapter.getInstance().getDeptName(user.getUnitId());
        if("局本部".equals(dept))
            return "局長".equals(title)
                    || "副局長".equals(title)
                    || "主任秘書".equals(title)
                    || "秘書".equals(title)
                    || "科員".equals(title)
                    || "專門委員".equals(title)
                    || "核稿督學".equals(title);
        if("秘書室".equals(dept))
            return "秘書室主任".equals(title)
                    || "秘書室輔導員".equals(title)
                    || "秘書室督學".equals(title)
                    || "秘書室秘書".equals(title);
        if("督學室".equals(dept))
            return "主任督學".equals(title)
                    || "行政減量專案小組".equals(title);
        return false;
    }

    private static boolean isInfoTeacher(String title)
    {
        return title.contains("資訊") && title.contains("教師");
    }

    private static boolean isBusinessTitle(String title)
    {
        return title.contains("業務") || title.contains("主管") || title.contains("高雄校園通APP");
    }

    public static boolean isRoleTypeFour()
    {
        String code = readOverrideCode();
        if(code != null)
            return code.equals("4");
        String title = AccountManager.getInstance().getCurrentUser().getPosName();
        // When flag 3 is on, only principal titles and isPrincipalOffice count, and the flag 8,
        // 13, 14 and 16 rules below are skipped.
        if(FeatureFlags.isEnabled(3))
            return isPrincipalTitle(title) || isPrincipalOffice();
        // Each of flags 8, 13, 14 and 16 adds one title rule. For example, a title containing both
        // "入口網" and "資訊業務" qualifies if flag 14 is on, and also if only flag 13 is on, because it
        // contains "業務".
        return isManagerTitle(title)
                || isPrincipalOffice()
                || (FeatureFlags.isEnabled(8) && isInfoTeacher(title))
                || (FeatureFlags.isEnabled(13) && isBusinessTitle(title))
                || (FeatureFlags.isEnabled(14) && isEntranceNetInfoBusiness(title))
                || (FeatureFlags.isEnabled(16) && isSupervisorTitle(title));
    }

    private static boolean isGroupLeaderTitle(String title)
    {
        return title.contains("組長")
                || title.contains("網管")
                || title.contains("校護")
                || title.contains("護理師")
                || title.contains("營養師");
    }

    private static boolean isPrincipalTitle(String title)
    {
        return title.contains("校長") || title.contains("主任");
    }

    private static boolean isBusinessTitleOnly(String title)
    {
        return title.contains("業務");
    }

    private static boolean isSupervisorTitle(String title)
    {
        return title.contains("主管");
    }

    public static boolean isRoleCodeOrDefault(String employeeId)
    {
        // Returns true for every employee id when flag 3 is on; otherwise it is true only for the
        // exact id "018888".
        return FeatureFlags.isEnabled(3) || "018888".equals(employeeId);
    }

    private static boolean isEntranceNetInfoBusiness(String title)
    {
        return title.contains("入口網") && title.contains("資訊業務");
    }
}
