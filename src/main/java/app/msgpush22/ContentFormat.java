/*
 * Body formats for content, plain text or HTML, each carrying its name as a string.
 */
package app.msgpush22;

/** 內文格式。 */
public enum ContentFormat {
    PLAIN("PLAIN"),
    HTML("HTML");

    private final String value;

    ContentFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
