/*
 * Serialized form of an enum entries list that keeps only the enum class, taken from the array's
 * component type, and not the constants themselves. On deserialization it is replaced by a fresh
 * list built from the class's current constants.
 */
package enums;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesSerialized implements Serializable {
    private static final long serialVersionUID = 0;
    private final Class<?> enumClass;

    private static final Companion Companion = new Companion(null);

    public EnumEntriesSerialized(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        // For a Color[] array of constants the component type is the Color class.
        Class<?> componentType = entries.getClass().getComponentType();
        Intrinsics.checkNotNull(componentType);
        this.enumClass = componentType;
    }

    // Rebuilds the entries list from the enum class's constants on deserialization.
    private final Object readResolve() {
        Object[] enumConstants = this.enumClass.getEnumConstants();
        // getEnumConstants returns null for a class that is not an enum, and this check throws
        // rather than passing that null on.
        Intrinsics.checkNotNullExpressionValue(enumConstants, "getEnumConstants(...)");
        return EnumEntriesKt.enumEntries((Enum[]) enumConstants);
    }

    private static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
