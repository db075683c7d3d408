/*
 * Presents an enum constant array as a read-only Kotlin list. Membership and index lookups use
 * each constant's ordinal as its array position instead of scanning the array. This holds only
 * when the array is in ordinal order, as getEnumConstants supplies it.
 */
package enums;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    private final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    // Serializes through a proxy that only keeps the enum class.
    private final Object writeReplace() {
        return new EnumEntriesSerialized(this.entries);
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        return containsEntry((Enum) obj);
    }

    public boolean containsEntry(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // With entries [A, B, C], B has ordinal 1 and entries[1] is B, so the result is true. A
        // constant of another enum with ordinal 1 fails the identity check, and ordinal 5 gives
        // null from getOrNull, so both return false.
        return ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
    }

    @Override
    public Enum get(int index) {
        // An out-of-range index is rejected here before the array access.
        AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
        return this.entries[index];
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return ordinalIndexOf((Enum) obj);
    }

    public int indexOfEntry(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return indexOf(element);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        // A constant can only sit at its own ordinal, so the last index always equals the first.
        return indexOfEntry((Enum) obj);
    }

    public int ordinalIndexOf(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        return ArraysKt.getOrNull(this.entries, ordinal) == element ? ordinal : -1;
    }
}
