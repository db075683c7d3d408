/*
 * Two activation states, each carrying the same string as its constant name.
 */
package app.msgpush22;

/** 啟用狀態。 */
public enum ActiveState {
    ACTIVE("ACTIVE"),
    INACTIVE("INACTIVE");

    private final String value;

    ActiveState(String value) {
        this.value = value;
    }
}
