/*
 * Audience scopes for an item, each carrying its string value, with fromValue mapping a string
 * back to a scope.
 */
package app.msgpush22;

/** 可見對象範圍。 */
public enum AudienceScope {
    EXTERNAL_PUBLIC("EXTERNAL_PUBLIC"),
    INTERNAL_ONLY("INTERNAL_ONLY"),
    PUSH_TARGET_ONLY("PUSH_TARGET_ONLY");

    private final String value;

    AudienceScope(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match; null or any unmatched string, such as "internal_only", yields
     * INTERNAL_ONLY.
     */
    public static AudienceScope fromValue(String value) {
        if (value != null) {
            for (AudienceScope a : values()) {
                if (a.value.equals(value)) return a;
            }
        }
        return INTERNAL_ONLY;
    }
}
