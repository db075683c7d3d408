/*
 * Approval states of an announcement; MsgpushPermissions allows pushing on APPROVED or
 * NO_REVIEW_NEEDED and approving on PENDING.
 */
package app.msgpush22;

/** 審閱狀態，對應 APPROVED/REJECTED/PENDING。 */
public enum ReviewStatus {
    NO_REVIEW_NEEDED("NO_REVIEW_NEEDED"),
    PENDING("PENDING"),
    APPROVED("APPROVED"),
    REJECTED("REJECTED");

    private final String value;

    ReviewStatus(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match; null or unknown strings fall back to NO_REVIEW_NEEDED, one of
     * the two statuses that let canPushAnnouncement proceed.
     */
    public static ReviewStatus fromValue(String value) {
        if (value != null) {
            for (ReviewStatus s : values()) {
                if (s.value.equals(value)) return s;
            }
        }
        return NO_REVIEW_NEEDED;
    }
}
