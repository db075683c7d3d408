/*
 * Maps a raw app-event source string to one of three enum constants through a companion lookup;
 * any string that matches neither known value falls back to OTHER.
 */
package m2;

public enum AppEventSource {

    MOBILE_APP_INSTALL,
    CUSTOM,
    OTHER;

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {

        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final AppEventSource fromRawValue(String rawValue) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rawValue, "rawValue");
            // The raw value for CUSTOM is CUSTOM_APP_EVENTS, not the constant's name; a null
            // rawValue is rejected before any comparison.
            return kotlin.jvm.internal.Intrinsics.areEqual(rawValue, "MOBILE_APP_INSTALL") ? AppEventSource.MOBILE_APP_INSTALL : kotlin.jvm.internal.Intrinsics.areEqual(rawValue, "CUSTOM_APP_EVENTS") ? AppEventSource.CUSTOM : AppEventSource.OTHER;
        }
    }
}
