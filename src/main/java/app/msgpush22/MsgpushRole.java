/*
 * Management roles checked by MsgpushPermissions, each carrying its string value; ADMIN, EDITOR
 * and EDITOR_HOMEROOM count as authenticated there.
 */
package app.msgpush22;

/** 管理身分。 */
public enum MsgpushRole {
    ADMIN("ADMIN"),
    EDITOR("EDITOR"),
    EDITOR_HOMEROOM("EDITOR_HOMEROOM"),
    VIEWER("VIEWER"),
    /** 未載入/未辨識（空字串） */
    UNKNOWN("");

    private final String value;

    MsgpushRole(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
