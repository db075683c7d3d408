/*
 * Publication states as string values; NONE carries the empty string beside the PENDING and
 * VISIBLE codes.
 */
package app.msgpush22;

/** 發布狀態，對應 PENDING/VISIBLE。 */
public enum PublishStatus {
    PENDING("PENDING"),
    VISIBLE("VISIBLE"),
    NONE("");

    private final String value;

    PublishStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
