/*
 * Holds one value or nothing, for places that cannot carry null. Every absent value is the single
 * shared EMPTY instance. of rejects null, while ofNullable maps null to EMPTY. getValue throws
 * when empty, so callers check isPresent first. Equality and the hash follow the held value, so
 * two empties are equal.
 */
package com.meltarix.portal.android.lib.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, for places (such as Rx streams) that cannot carry null.
 *
 * @param <T> type of the value.
 */
public final class Optional<T> {

    /**
     * Casting this one instance to any Optional<T> in ofNullable and empty is harmless because it
     * holds no T.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        // The NonNull annotation does not stop a Java caller from passing null, so the check is
        // done at runtime.
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? (Optional<T>) EMPTY : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * @return the value; throws when there is none.
     */
    @NonNull
    public T getValue() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // A present value compares with the held value's equals. For example, of("a") equals
        // ofNullable("a"), and an empty equals only another empty.
        return other instanceof Optional && (value == null ? ((Optional<?>) other).value == null
                : value.equals(((Optional<?>) other).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
