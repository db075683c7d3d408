/*
 * Upload file categories, a cover image or an attachment, each with a matching string value.
 */
package app.msgpush22;

/** 檔案類別，對應 COVER_IMAGE/ATTACHMENT。 */
public enum FileCategory {
    COVER_IMAGE("COVER_IMAGE"),
    ATTACHMENT("ATTACHMENT");

    private final String value;

    FileCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
