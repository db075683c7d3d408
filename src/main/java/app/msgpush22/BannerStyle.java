/*
 * Banner display styles keyed by a short code string, with parsing from that code and a Chinese
 * label for display.
 */
package app.msgpush22;

/** 橫幅樣式，對應 value 字串 ""/"1"/"2"/"3"。 */
public enum BannerStyle {
    NORMAL(""),
    NO_TAG("1"),
    BIG_CAROUSEL("2"),
    SMALL_CAROUSEL("3");

    private final String value;

    BannerStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * NORMAL's code is the empty string, so "" matches it in the loop; null or an unknown code
     * such as "4" also falls back to NORMAL.
     */
    public static BannerStyle fromValue(String value) {
        if (value != null) {
            for (BannerStyle s : values()) {
                if (s.value.equals(value)) return s;
            }
        }
        return NORMAL;
    }

    public String getDisplayName() {
        switch (this) {
            case NO_TAG:
                return "NoTag模式";
            case BIG_CAROUSEL:
                return "大圖輪播模式";
            case SMALL_CAROUSEL:
                return "小圖輪播模式";
            default:
                return "一般模式";
        }
    }
}
