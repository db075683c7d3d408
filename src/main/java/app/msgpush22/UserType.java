/*
 * User kinds with their string values, parsed back from a string through fromValue.
 */
package app.msgpush22;

/** 使用者類型。 */
public enum UserType {
    TEACHER("TEACHER"),
    PARENT("PARENT"),
    STUDENT("STUDENT"),
    /** 未辨識身分（空字串） */
    UNKNOWN("");

    private final String value;

    UserType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The loop also reaches UNKNOWN, so "" matches it directly; null or unmatched strings such as
     * "teacher" also give UNKNOWN.
     */
    public static UserType fromValue(String value) {
        if (value != null) {
            for (UserType t : values()) {
                if (t.value.equals(value)) return t;
            }
        }
        return UNKNOWN;
    }
}
