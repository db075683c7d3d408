/*
 * Scopes for an item, the whole school or one class, each carrying its string value.
 */
package app.msgpush22;

/** 範圍型別，對應 SCHOOL/CLASS。 */
public enum ScopeType {
    SCHOOL("SCHOOL"),
    CLASS("CLASS");

    private final String value;

    ScopeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
