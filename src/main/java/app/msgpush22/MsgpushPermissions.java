/*
 * Answers permission questions for msgpush2 screens from a role, an optional announcement and the
 * signed-in account's school role. SchoolType reads that school role from AccountManager's current
 * user on each call, lower-cased, giving "" when there is no user or role. A par or std school
 * role denies the admin, admin-or-editor, manage, edit, push and approve checks.
 * Announcement-level checks combine the role with the announcement's own manage flag and approval
 * status.
 */
package app.msgpush22;

import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;

import app.core2.AccountManager;

/**
 * msgpush2 權限集中工具。
 *
 * <p>學校身分為 par（家長）或 std（學生）時，多數管理權限一律回傳 false。
 * 一般行政單位依每則公告之權限值決定編輯/推送等功能（canEditAnnouncement / canPushAnnouncement）。</p>
 */
public abstract class MsgpushPermissions {
    // ── Roles

    public static boolean isAdmin(MsgpushRole role) {
        // ADMIN counts only when the school role is not par or std, so every check built on
        // isAdmin inherits that denial.
        return role == MsgpushRole.ADMIN && !SchoolType.isParOrStd();
    }

    public static boolean isEditor(MsgpushRole role) {
        return role == MsgpushRole.EDITOR;
    }

    public static boolean isEditorHomeroom(MsgpushRole role) {
        return role == MsgpushRole.EDITOR_HOMEROOM;
    }

    /** 非 EDITOR（含 ADMIN、EDITOR_HOMEROOM、VIEWER、UNKNOWN） */
    public static boolean isNotEditor(MsgpushRole role) {
        return role != MsgpushRole.EDITOR;
    }

    /** 已辨識且非 VIEWER 的身分，且學校身分不是 par/std */
    public static boolean isAuthenticatedStaff(MsgpushRole role) {
        // Staff here means ADMIN, EDITOR or EDITOR_HOMEROOM, that is any role except VIEWER and
        // UNKNOWN, with a school role other than par or std.
        return isAuthenticatedRole(role) && !SchoolType.isParOrStd();
    }

    // ── Pending approval
    /**
     * 公告是否屬於「等待審閱」(PENDING)。
     */
    public static boolean isPendingApproval(Msgpush2AnnouncementEntity a) {
        return a != null && a.getApprovalStatus() == ReviewStatus.PENDING;
    }

    /** 管理者可審閱等待審閱中的公告 */
    public static boolean canApproveAnnouncement(MsgpushRole role, Msgpush2AnnouncementEntity a) {
        if (SchoolType.isParOrStd()) return false;
        return isAdmin(role) && isPendingApproval(a);
    }
    // ── System school profile

    public abstract static class SchoolType{
        public static boolean isParOrStd(){
            // Compares against lower-case strings to match getSchoolType's conversion, so "PAR"
            // also counts.
            String type=getSchoolType();
            return "par".equals(type)||"std".equals(type);
        }
        public static String getSchoolType(){
            UserInfo userInfo= AccountManager.getInstance().getCurrentUser();
            String type=userInfo!=null? userInfo.getRole():null;
            // A missing user or missing role both give "", which isParOrStd treats as not
            // restricted.
            return type!=null? type.toLowerCase() :"";
        }
    }
    /** 目前學校身分是否為 par/std */
    public static boolean isRestrictedSchool() {
        return SchoolType.isParOrStd();
    }

    // ── 公告層級權限
    public static boolean isSenderOrAdmin(MsgpushRole role, Msgpush2AnnouncementEntity a,
                                          String currentUserUuid) {
        // Admins pass whatever the announcement; otherwise the current user uuid must equal the
        // sender uuid, and a null announcement or uuid denies.
        if (isAdmin(role)) return true;
        if (a == null || currentUserUuid == null) return false;
        return currentUserUuid.equals(a.getSenderUuid());
    }

    public static boolean canAdministerAny(MsgpushRole role, Msgpush2AnnouncementEntity a) {
        return canAdminister(role);
    }

    public static boolean canAdminister(MsgpushRole role) {
        return isAdmin(role);
    }

    public static boolean isAdminOrEditor(MsgpushRole role) {
        if (SchoolType.isParOrStd())return false;
        return role == MsgpushRole.ADMIN || role == MsgpushRole.EDITOR;
    }

    public static boolean canManage(MsgpushRole role,
                                    Msgpush2AnnouncementEntity a,
                                    String personUuid) {
        return canManageAnnouncement(role, a, personUuid);
    }

    public static boolean canManageAnnouncement(MsgpushRole role,
                                                Msgpush2AnnouncementEntity a,
                                                String personUuid) {
        if (SchoolType.isParOrStd()) return false;
        // Admin passes; otherwise the answer rests on the announcement's manage flag through
        // hasManageFlag.
        return isAdmin(role) || hasManageFlag(a, personUuid);
    }

    public static boolean canEditAnnouncement(MsgpushRole role,
                                              Msgpush2AnnouncementEntity a) {
        // Adds the authenticated-role check, so VIEWER or UNKNOWN is refused even when the
        // announcement's manage flag is set.
        return canManageAnnouncement(role, a, MsgpushContextHolder.getInstance().getPersonUuid())
                &&isAuthenticatedRole(role);
    }

    //推送與所有者無關,有編輯權即可推送
    public static boolean canPushAnnouncement(MsgpushRole role,
                                              Msgpush2AnnouncementEntity a) {
        if (a == null) return false;
        if(!canManageAnnouncement(role, a, MsgpushContextHolder.getInstance().getPersonUuid()))return false;
        if(!isAuthenticatedRole(role))return false;
        // Push needs manage rights, an authenticated role, an APPROVED or NO_REVIEW_NEEDED status
        // and at least one push audience key. Example: EDITOR on an announcement with canManage
        // true and status PENDING gives false; the same with APPROVED and one audience key gives
        // true.
        ReviewStatus status = a.getApprovalStatus();
        boolean isApprovedOrHomePage = status == ReviewStatus.APPROVED
                || status == ReviewStatus.NO_REVIEW_NEEDED;
        return isApprovedOrHomePage && a.getPushAudienceKeys() != null
                && !a.getPushAudienceKeys().isEmpty();
    }

    public static boolean hasManageFlag(Msgpush2AnnouncementEntity a, String personUuid) {
        // The result comes from the announcement's isCanManage flag; a null announcement gives
        // false.
        return a != null && a.isCanManage();
    }

    private static boolean isAuthenticatedRole(MsgpushRole role) {
        return role != MsgpushRole.VIEWER && role != MsgpushRole.UNKNOWN;
    }
}
